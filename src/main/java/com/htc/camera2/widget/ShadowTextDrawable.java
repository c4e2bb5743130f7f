package com.htc.camera2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.htc.camera2.imaging.Size;

/**
 * Draws the renderer's text centred in the bounds; the intrinsic size is the measured text size.
 */
public class ShadowTextDrawable extends Drawable
{
	

	
	// Fields
	protected final ShadowTextRenderer m_Renderer = new ShadowTextRenderer();
	/**
	 * Scratch size shared by draw and the intrinsic getters; each call overwrites it.
	 */
	protected final Size m_TextSize = new Size();


	// Constructor
	public ShadowTextDrawable()
	{
		// nothing
	}
	public ShadowTextDrawable(CharSequence text)
	{
		m_Renderer.setText(text);
	}


	@Override
	public void draw(Canvas canvas)
	{
		Rect bounds = getBounds();
		m_Renderer.getBounds(m_TextSize);
		// Empty text draws nothing. Example: bounds 100 wide, text 60 gives x = left + 20; text
		// wider than the bounds gets a negative offset, splitting the overflow evenly.
		if (!m_TextSize.isEmpty())
		{
			int x = bounds.left + (bounds.width() - m_TextSize.width) / 2;
			int y = bounds.top + (bounds.height() - m_TextSize.height) / 2;
			m_Renderer.draw(canvas, x, y);
		}
	}


	@Override
	public int getIntrinsicHeight()
	{
		m_Renderer.getBounds(m_TextSize);
		return m_TextSize.height;
	}
	@Override
	public int getIntrinsicWidth()
	{
		m_Renderer.getBounds(m_TextSize);
		return m_TextSize.width;
	}
	@Override
	public int getOpacity()
	{
		return PixelFormat.UNKNOWN;
	}
	
	
	/**
	 * Get text to render.
	 * @return Text to be rendered.
	 */
	public String getText()
	{
		return m_Renderer.getText();
	}


	@Override
	public void setAlpha(int alpha)
	{
		// do nothing
	}

	/**
	 * Set text color.
	 * @param color Text color.
	 */
	public void setColor(int color)
	{
		m_Renderer.setColor(color);
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
		// do nothing
	}
	
	
	/**
	 * Set style of shadow.
	 * @param shadow_radius Radius of shadow.
	 * @param shadow_dx Offset of shadow in X-axis.
	 * @param shadow_dy Offset of shadow in Y-axis.
	 * @param shadow_color Color of shadow.
	 */
	public void setShadowStyle(float shadow_radius, float shadow_dx, float shadow_dy, int shadow_color)
	{
		m_Renderer.setShadowStyle(shadow_radius, shadow_dx, shadow_dy, shadow_color);
	}
	/**
	 * Set whether has shadow or not.
	 * @param hasShadow True to have shadow.
	 */
	public void setShadow(boolean hasShadow)
	{
		m_Renderer.setShadow(hasShadow);
	}
	/**
	 * Set whether has stroke or not.
	 * @param hasStroke True to have stroke.
	 */
	public void setStroke(boolean hasStroke)
	{
		m_Renderer.setStroke(hasStroke);
	}
	

	/**
	 * Set text to render.
	 * @param text Text to be rendered.
	 */
	public void setText(CharSequence text)
	{
		m_Renderer.setText(text);
	}
	
	/**
	 * Set text appearance.
	 * @param context Context.
	 * @param resId Resource ID of text appearance style.
	 */
	public void setTextAppearance(Context context, int resId)
	{
		m_Renderer.setTextAppearance(context, resId);
	}
	/**
	 * Set text size.
	 * @param size Text size.
	 */
	public void setTextSize(float size)
	{
		m_Renderer.setTextSize(size);
	}
	
	
	/**
	 * Set type face.
	 * @param typeface Target type face.
	 */
	public void setTypeface(Typeface typeface)
	{
		m_Renderer.setTypeface(typeface);
	}
}
