/*
 * Text view whose color setters, when color multiplication is on, keep the requested colors in
 * m_OriginalColors and show the theme multiply color from ColorMultiplyRenderer instead; otherwise
 * they pass straight to TextView.
 */
package com.htc.camera2.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view with color-multiplied algorithm.
 */
public class ColorMultiplyTextView extends TextView
{
	protected ColorMultiplyTextView(){
		super(null);
	}
	
	public ColorMultiplyTextView(Context context){
		super(context);
	}
	
	public ColorMultiplyTextView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
    // Private fields
    private boolean m_ApplyColorMultiplication;
    private ColorStateList m_OriginalColors;


    //setTextColor
    @Override
    public void setTextColor(ColorStateList colors)
    {
        if (!m_ApplyColorMultiplication){
        	super.setTextColor(colors);
        } else {
        	m_OriginalColors = colors;
        }
    }
	
	
    /*
	 * (non-Javadoc)
	 * @see android.widget.TextView#setTextColor(int)
	 */
	@Override
	public void setTextColor(int color)
	{
		if (!m_ApplyColorMultiplication){
			super.setTextColor(color);
		} 
		else 
		{
			// Applying the int first lets getTextColors() return it as a color state list to keep,
			// before the multiply color replaces it on screen.
			super.setTextColor(color);
            m_OriginalColors = getTextColors();
			super.setTextColor(ColorMultiplyRenderer.getMultiplyColor(getContext()));
		}
	}
}
