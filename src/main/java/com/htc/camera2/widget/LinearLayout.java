package com.htc.camera2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * LinearLayout which lets a listener draw over its children.
 */
public class LinearLayout extends android.widget.LinearLayout
{
	/**
	 * Listener to draw over the layout.
	 */
	public interface OnDrawListener
	{
		/**
		 * Called after the children have been drawn.
		 * @param canvas Canvas of the layout.
		 */
		void onDraw(Canvas canvas);
	}


	// Fields
	private OnDrawListener m_OnDrawListener;


	// Constructors
	public LinearLayout(Context context)
	{
		super(context);
	}
	public LinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	public LinearLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}


	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		if(m_OnDrawListener != null)
			m_OnDrawListener.onDraw(canvas);
	}


	/**
	 * Set listener to draw over the layout.
	 * @param listener Listener, or null to remove.
	 */
	public void setOnDrawListener(OnDrawListener listener)
	{
		m_OnDrawListener = listener;
		invalidate();
	}
}
