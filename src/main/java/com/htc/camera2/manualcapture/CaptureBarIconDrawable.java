package com.htc.camera2.manualcapture;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Capture button icon which draws the drawable given last, so the icon can be swapped in place.
 */
public class CaptureBarIconDrawable extends Drawable {

	private Drawable m_Drawable;
	private int m_Alpha = 255;
	private ColorFilter m_ColorFilter;

	@Override
	public void draw(Canvas canvas) {
		if (m_Drawable == null)
			return;
		m_Drawable.setBounds(getBounds());
		m_Drawable.setAlpha(m_Alpha);
		m_Drawable.setColorFilter(m_ColorFilter);
		m_Drawable.draw(canvas);
	}

	@Override
	public int getIntrinsicHeight() {
		return (m_Drawable != null ? m_Drawable.getIntrinsicHeight() : -1);
	}

	@Override
	public int getIntrinsicWidth() {
		return (m_Drawable != null ? m_Drawable.getIntrinsicWidth() : -1);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		m_Alpha = alpha;
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		m_ColorFilter = colorFilter;
	}

	/**
	 * Set drawable to draw as icon.
	 * @param drawable Drawable, or null to draw nothing.
	 */
	public void setDrawable(Drawable drawable) {
		m_Drawable = drawable;
	}
}
