package com.htc.camera2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Seek bar laid out and dragged along the X axis.
 */
public class HorizontalSeekBar extends SeekBar
{
	// Constructors
	public HorizontalSeekBar(Context context)
	{
		super(context);
	}
	public HorizontalSeekBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	public HorizontalSeekBar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}
}
