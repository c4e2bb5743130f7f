package com.htc.camera2;

import android.graphics.RectF;

import com.htc.camera2.event.EventArgs;

import java.util.List;

// Class definition
/**
 * Represent event data class of Focus operation.
 */
public class AutoFocusEventArgs extends EventArgs
{
	// Public fields
	public final RectF[] focusAreas;
	public final RectF[] meteringAreas;
	public final boolean isSuccessful;
	public final AutoFocusMode focusMode;
	public final Handle handle;
	/**
	 * Indicate whether we need focusing sound or not
	 */
	public final boolean needFocusingSound;
	/**
	 * Indicate whether need focus animation or not.
	 */
	public final boolean needFocusAnimation;
	
	
	// Constructor
	/**
	 * Initialize new AutoFocusEventArgs instance.
	 * @param focusAreas The areas which is focused.
	 * @param focusMode Focus mode.
	 * @param handle Instance-specific key.
	 */
	public AutoFocusEventArgs(List<RectF> focusAreas, AutoFocusMode focusMode, Handle handle)
	{
		this(focusAreas, focusMode, true, true, handle);
	}
	/**
	 * Initialize new AutoFocusEventArgs instance.
	 * @param focusAreas The areas which is focused.
	 * @param focusMode Focus mode.
	 * @param needFocusingSound Indicate whether we need focusing sound or not.
	 * @param needFocusAnimation Indicate whether need focus animation or not.
	 * @param handle Instance-specific key.
	 */
	public AutoFocusEventArgs(List<RectF> focusAreas, AutoFocusMode focusMode, boolean needFocusingSound, boolean needFocusAnimation, Handle handle)
	{
		this(focusAreas, focusMode, needFocusingSound, needFocusAnimation, handle, false);
	}
	/**
	 * Initialize new AutoFocusEventArgs instance.
	 * @param focusAreas The areas which is focused.
	 * @param focusMode Focus mode.
	 * @param handle Instance-specific key.
	 * @param isSuccessful Indicate whether focus operation is successful or not.
	 */
	public AutoFocusEventArgs(List<RectF> focusAreas, AutoFocusMode focusMode, Handle handle, boolean isSuccessful)
	{
		this(focusAreas, focusAreas, focusMode, true, true, handle, isSuccessful);
	}
	/**
	 * Initialize new AutoFocusEventArgs instance.
	 * @param focusAreas The areas which is focused.
	 * @param focusMode Focus mode.
	 * @param needFocusingSound Indicate whether we need focusing sound or not.
	 * @param needFocusAnimation Indicate whether need focus animation or not.
	 * @param isSuccessful Indicate whether focus operation is successful or not.
	 * @param handle Instance-specific key.
	 */
	public AutoFocusEventArgs(List<RectF> focusAreas, AutoFocusMode focusMode, boolean needFocusingSound, boolean needFocusAnimation, Handle handle, boolean isSuccessful)
	{
		this(focusAreas, focusAreas, focusMode, needFocusingSound, needFocusAnimation, handle, isSuccessful);
	}
	/**
	 * Initialize new AutoFocusEventArgs instance.
	 * @param focusAreas The areas which is focused.
	 * @param meteringAreas The metering areas.
	 * @param focusMode Focus mode.
	 * @param needFocusingSound Indicate whether we need focusing sound or not.
	 * @param needFocusAnimation Indicate whether need focus animation or not.
	 * @param isSuccessful Indicate whether focus operation is successful or not.
	 * @param handle Instance-specific key.
	 */
	public AutoFocusEventArgs(List<RectF> focusAreas, List<RectF> meteringAreas, AutoFocusMode focusMode, boolean needFocusingSound, boolean needFocusAnimation, Handle handle, boolean isSuccessful)
	{
		// focus area
		if(focusAreas != null)
		{
			this.focusAreas = new RectF[focusAreas.size()];
			focusAreas.toArray(this.focusAreas);
		}
		else
			this.focusAreas = new RectF[0];
		// metering area
		if(meteringAreas != null)
		{
			this.meteringAreas = new RectF[meteringAreas.size()];
			meteringAreas.toArray(this.meteringAreas);
		}
		else
			this.meteringAreas = new RectF[0];
		// other fields
		this.focusMode = focusMode;
		this.isSuccessful = isSuccessful;
		this.handle = handle;
		this.needFocusingSound = needFocusingSound;
		this.needFocusAnimation = needFocusAnimation;
	}
}
