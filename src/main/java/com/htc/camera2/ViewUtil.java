package com.htc.camera2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Helpers for view layout and appearance.
 */
public final class ViewUtil
{
	// Attributes read from a text appearance style, in ascending ID order as obtainStyledAttributes needs.
	private static final int[] TYPEFACE_ATTRS = new int[] { android.R.attr.typeface, android.R.attr.textStyle, android.R.attr.fontFamily };


	// Constructor
	private ViewUtil()
	{}


	/**
	 * Show image view as disabled (half transparent).
	 * @param imageView Image view.
	 */
	public static void disableImageView(ImageView imageView)
	{
		imageView.setEnabled(false);
		imageView.setAlpha(0.5f);
	}


	/**
	 * Show image view as enabled (opaque).
	 * @param imageView Image view.
	 */
	public static void enableImageView(ImageView imageView)
	{
		imageView.setEnabled(true);
		imageView.setAlpha(1.0f);
	}


	/**
	 * Get typeface which is defined in given text appearance style.
	 * @param styleId Style resource ID.
	 * @return Typeface, or default typeface if style cannot be read.
	 */
	public static Typeface getTypefaceFromStyle(int styleId)
	{
		Context context = CameraApplication.current();
		if(context == null)
			return Typeface.DEFAULT;
		TypedArray array = context.obtainStyledAttributes(styleId, TYPEFACE_ATTRS);
		try
		{
			int style = array.getInt(1, Typeface.NORMAL);
			String family = array.getString(2);
			if(family != null)
				return Typeface.create(family, style);
			switch(array.getInt(0, 0))
			{
				case 1:
					return Typeface.create(Typeface.SANS_SERIF, style);
				case 2:
					return Typeface.create(Typeface.SERIF, style);
				case 3:
					return Typeface.create(Typeface.MONOSPACE, style);
				default:
					return Typeface.defaultFromStyle(style);
			}
		}
		finally
		{
			array.recycle();
		}
	}


	/**
	 * Set layout height of view.
	 * @param view View.
	 * @param height Height in pixels, or one of the ViewGroup.LayoutParams constants.
	 */
	public static void setHeight(View view, int height)
	{
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if(params == null)
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
		else
			params.height = height;
		view.setLayoutParams(params);
	}


	/**
	 * Set layout margins of view.
	 * @param view View.
	 * @param left Left margin.
	 * @param top Top margin.
	 * @param right Right margin.
	 * @param bottom Bottom margin.
	 */
	public static void setMargin(View view, int left, int top, int right, int bottom)
	{
		// Only layout parameters of parents which support margins can hold them.
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if(!(params instanceof ViewGroup.MarginLayoutParams))
		{
			LOG.W("ViewUtil", "setMargin() - No margin layout parameters for " + view);
			return;
		}
		((ViewGroup.MarginLayoutParams)params).setMargins(left, top, right, bottom);
		view.setLayoutParams(params);
	}


	/**
	 * Set layout width of view.
	 * @param view View.
	 * @param width Width in pixels, or one of the ViewGroup.LayoutParams constants.
	 */
	public static void setWidth(View view, int width)
	{
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if(params == null)
			params = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		else
			params.width = width;
		view.setLayoutParams(params);
	}
}
