/*
 * Image view that draws its image either normally or through ColorMultiplyRenderer with a stored
 * multiply color. The color starts as the renderer's color for the context and can be replaced.
 */
package com.htc.camera2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ColorMultiplyImageView extends ImageView
{
	// Constructor
    public ColorMultiplyImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.m_Color = ColorMultiplyRenderer.getMultiplyColor(context);
    }
    
    
    // Apply or remove color multiply
    public final void applyColorMultiplication(boolean apply)
    {
        m_ApplyColorMultiplication = apply;
        invalidate();
    }
    
    
    @Override
    protected void onDraw(final Canvas canvas)
    {
        if(!m_ApplyColorMultiplication)
            super.onDraw(canvas);
        else
        {
            // The destination covers the whole view, and the callback draws the normal image
            // inside the renderer's pass.
            RectF destinationRect = new RectF(0, 0, getWidth(), getHeight());
            ColorMultiplyRenderer.render(getContext(), canvas, destinationRect, new Runnable()
            {
                @Override
                public void run()
                {
                    ColorMultiplyImageView.super.onDraw(canvas);
                }
            }, this.m_Color);
        }
    }
    
    
    // Set multiply color
    public void setMultiplyColor(int color)
    {
        // Does not invalidate, so a new color shows on the next redraw.
        this.m_Color = color;
    }

    
    private boolean m_ApplyColorMultiplication;
    private int m_Color;
}
