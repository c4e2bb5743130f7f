/*
 * Draws a filled center dot and a stroked ring around one movable center point. The point moves
 * through setCenterPoint, which touches call when allowed and padding changes call again. Once the
 * view has a width, x is clamped between the paddings. The view then redraws and the listener
 * receives the new point. Sizes come from dimension resources stored in static fields shared by
 * all instances.
 */
package com.htc.camera2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.htc.camera2.R;
import com.htc.camera2.debug.Debugger;

public final class EffectControlCircle extends View
{
	public interface OnCenterPointChangedListener
	{
		void onCenterChanged(EffectControlCircle sender, Point point);
	}
	public static int MIN_BORDER_RADIUS = 40;
	private static int CENTER_RADIUS = 40;
	private static int CIRCLE_BORDER_WIDTH = 5;

	public EffectControlCircle(Context context, AttributeSet attr)
	{
		super(context, attr);
		// These assignments overwrite static fields, so each new instance resets the sizes for
		// every instance; MIN_BORDER_RADIUS takes the center-radius dimension.
		CENTER_RADIUS = context.getResources().getDimensionPixelSize(R.dimen.effect_circle_center_radius);
		MIN_BORDER_RADIUS = context.getResources().getDimensionPixelSize(R.dimen.effect_circle_center_radius);
		CIRCLE_BORDER_WIDTH = context.getResources().getDimensionPixelSize(R.dimen.effect_circle_border_width);
		
		m_PaintBorder.setARGB(100, 230, 230, 230);
		m_PaintBorder.setStyle(Paint.Style.STROKE);
		m_PaintBorder.setAntiAlias(true);
		m_PaintBorder.setStrokeWidth(CIRCLE_BORDER_WIDTH);
		m_PaintCenter.setARGB(100, 230, 230, 230);
		m_PaintCenter.setAntiAlias(true);
	}
	
	public final Point getCenterPoint()
	{
		// Returns a copy, so callers cannot move the internal center.
		return new Point(m_Center);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		if(m_ShowCenter){
			canvas.drawCircle(m_Center.x, m_Center.y, CENTER_RADIUS, m_PaintCenter);
		}
		if(m_ShowBorder){
			canvas.drawCircle(m_Center.x, m_Center.y, m_BorderRadius, m_PaintBorder);
		}
        
	}
	
	// Handle the touch event
	@Override
	public boolean onTouchEvent(MotionEvent mv){
		// Only single-pointer touches move the center, and only while m_AllowUserChangeCenter is
		// true; returning true claims every event regardless.
		if (m_AllowUserChangeCenter && mv.getPointerCount() == 1) {
			setCenterPoint(new Point((int) mv.getX(), (int) mv.getY()));
		}

		super.onTouchEvent(mv);		// consume all events
		return true;
	}

	public void setBorderRadius(int aBorderRadius)
	{
		this.m_BorderRadius = aBorderRadius;
		invalidate(); 
	}
	
	public void setBorderVisibility(boolean visible)
	{
		m_ShowBorder = visible;
		invalidate();
	}
	
	public void setCenterPoint(Point aCenter)
	{
		if(aCenter==null)
		{
			Debugger.printArgumentNullLog("center");
			throw new IllegalArgumentException("center in NULL in setCenterPoint()"); 
		}
		// Clamping happens only once the width is positive, and y is never clamped; with width
		// 1080 and paddings 20 and 30, x 1070 becomes 1050 and x 5 becomes 20. The caller's Point
		// is changed in place and passed to the listener.
		int w = getWidth();
		if (w > 0)
		{
			int l = getPaddingLeft();
			int r = getPaddingRight();
			if (aCenter.x < l)
				aCenter.x = l;
			if (aCenter.x > w - r)
				aCenter.x = w - r;
			
		}
		m_Center.set(aCenter.x, aCenter.y);
		invalidate(); 
		if( m_OnCenterPointChangedListener!=null )
			m_OnCenterPointChangedListener.onCenterChanged(this, aCenter);
	}
	public void setCenterPointVisibility(boolean visible)
	{
		m_ShowCenter = visible;
		invalidate(); 
	}
	
	@Override public void setPadding(int l, int t, int r, int b)
	{
		super.setPadding(l, t, r, b);
		// Field initializers run after the View constructor, so a call made from there sees
		// m_Center as null. Otherwise the center is re-applied so it is clamped to the new
		// padding.
		if (m_Center != null)
			setCenterPoint(new Point(m_Center.x, m_Center.y));
	}
	
	
	public void setOnCenterPointChangedListener(OnCenterPointChangedListener listener )
	{
		this.m_OnCenterPointChangedListener = listener;
	}
	
	/**
	 * Ring radius in pixels until setBorderRadius changes it.
	 */
	private int m_BorderRadius = 200;
	private Point m_Center = new Point();
	private final Paint m_PaintBorder = new Paint();
	private final Paint m_PaintCenter = new Paint();
	private boolean m_ShowBorder = true;
	private boolean m_ShowCenter = true;
	private OnCenterPointChangedListener m_OnCenterPointChangedListener;
	
	private boolean m_AllowUserChangeCenter;
	
}
