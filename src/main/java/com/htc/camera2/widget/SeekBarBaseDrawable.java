/*
 * Draws the SeekBar background as a single grey line with round caps across the vertical center of
 * its bounds. Both ends are inset by the margin_m dimension. Line thickness is read from a
 * dimension resource once, in the constructor.
 */
package com.htc.camera2.widget;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.htc.camera2.R;

public class SeekBarBaseDrawable  extends Drawable
{
	private int m_Level = 0;
	private int m_LineWidth = 0;
	private Paint m_LinePaint;
	private Resources m_resources;
	
	public SeekBarBaseDrawable(Resources r)
	{
		super();
		m_LineWidth =  (int) r.getDimension(R.dimen.seek_bar_base_line_width);
		m_LinePaint = new Paint();
		m_LinePaint.setColor(Color.rgb(0x88, 0x88, 0x88));
		m_LinePaint.setStrokeWidth(m_LineWidth);
		m_LinePaint.setStrokeCap(Paint.Cap.ROUND);
		m_resources = r;
	}
	
	@Override
	public void draw(Canvas canvas) {	
		// The margin is read from resources on every draw rather than cached.
		Rect bound = this.getBounds();
		//Center Line
		canvas.drawLine(bound.left + (int) m_resources.getDimension(R.dimen.margin_m), bound.centerY(), bound.right - (int) m_resources.getDimension(R.dimen.margin_m), bound.centerY(), m_LinePaint);
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}
	public void setLevels(int max){
		m_Level = max;
	}	
	
}
