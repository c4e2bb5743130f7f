package com.htc.camera2.manualcapture;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.htc.camera2.imaging.Size;
import com.htc.camera2.widget.ShadowTextRenderer;

/**
 * Capture bar indicator: an icon followed by the shutter speed, as text or as a drawable. Both are
 * centred vertically and placed at their offsets from the left edge.
 */
public class CaptureBarIndicatorDrawable extends Drawable {

	private final Drawable m_Icon;
	private final int m_IconOffset;
	private final int m_TextOffset;
	private Drawable m_ShutterDrawable;
	private Integer m_Alpha;
	private ColorFilter m_ColorFilter;
	private boolean m_HasColorFilter;
	private final ShadowTextRenderer m_TextRenderer = new ShadowTextRenderer();
	private final Size m_TextSize = new Size();

	/**
	 * @param icon Icon drawn first.
	 * @param iconOffset Distance from left edge to icon.
	 * @param textOffset Distance from left edge to shutter speed.
	 */
	public CaptureBarIndicatorDrawable(Drawable icon, int iconOffset, int textOffset) {
		m_Icon = icon;
		m_IconOffset = iconOffset;
		m_TextOffset = textOffset;
		// The text is as tall as half of the icon.
		if (icon != null && icon.getIntrinsicHeight() > 0)
			m_TextRenderer.setTextSize(icon.getIntrinsicHeight() / 2f);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		if (m_Icon != null) {
			int w = m_Icon.getIntrinsicWidth();
			int h = m_Icon.getIntrinsicHeight();
			int left = bounds.left + m_IconOffset;
			int top = bounds.top + (bounds.height() - h) / 2;
			m_Icon.setBounds(left, top, left + w, top + h);
			m_Icon.draw(canvas);
		}
		if (m_ShutterDrawable != null) {
			int w = m_ShutterDrawable.getIntrinsicWidth();
			int h = m_ShutterDrawable.getIntrinsicHeight();
			int left = bounds.left + m_TextOffset;
			int top = bounds.top + (bounds.height() - h) / 2;
			m_ShutterDrawable.setBounds(left, top, left + w, top + h);
			m_ShutterDrawable.draw(canvas);
		} else {
			m_TextRenderer.getBounds(m_TextSize);
			m_TextRenderer.draw(canvas, bounds.left + m_TextOffset, bounds.top + (bounds.height() - m_TextSize.height) / 2);
		}
	}

	@Override
	public int getIntrinsicHeight() {
		int height = (m_Icon != null ? m_Icon.getIntrinsicHeight() : 0);
		if (m_ShutterDrawable != null)
			return Math.max(height, m_ShutterDrawable.getIntrinsicHeight());
		m_TextRenderer.getBounds(m_TextSize);
		return Math.max(height, m_TextSize.height);
	}

	@Override
	public int getIntrinsicWidth() {
		int width = (m_Icon != null ? m_IconOffset + m_Icon.getIntrinsicWidth() : 0);
		if (m_ShutterDrawable != null)
			return Math.max(width, m_TextOffset + m_ShutterDrawable.getIntrinsicWidth());
		m_TextRenderer.getBounds(m_TextSize);
		return Math.max(width, m_TextOffset + m_TextSize.width);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		m_Alpha = alpha;
		if (m_Icon != null)
			m_Icon.setAlpha(alpha);
		if (m_ShutterDrawable != null)
			m_ShutterDrawable.setAlpha(alpha);
		m_TextRenderer.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		m_ColorFilter = colorFilter;
		m_HasColorFilter = true;
		if (m_Icon != null)
			m_Icon.setColorFilter(colorFilter);
		if (m_ShutterDrawable != null)
			m_ShutterDrawable.setColorFilter(colorFilter);
	}

	/**
	 * Show shutter speed as text.
	 * @param shutter Shutter speed text.
	 */
	public void setShutter(String shutter) {
		m_ShutterDrawable = null;
		m_TextRenderer.setText(shutter);
	}

	/**
	 * Show shutter speed as drawable.
	 * @param drawable Drawable.
	 */
	public void setShutterDrawable(Drawable drawable) {
		m_ShutterDrawable = drawable;
		if (drawable != null && m_Alpha != null)
			drawable.setAlpha(m_Alpha);
		if (drawable != null && m_HasColorFilter)
			drawable.setColorFilter(m_ColorFilter);
	}
}
