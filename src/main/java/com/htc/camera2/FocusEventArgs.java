/*
 * Event data for a focus result: mode, success flag, and focus and metering rectangles copied into
 * fixed arrays.
 */
package com.htc.camera2;

import android.graphics.RectF;

import com.htc.camera2.base.EventArgs;

import java.util.List;

public class FocusEventArgs extends EventArgs
{
	// Public members
	public final RectF[] focusAreas;
	public final RectF[] meteringAreas;
	public final AutoFocusMode focusMode;
	public final boolean isSuccessful;


	// Constructor
	public FocusEventArgs(AutoFocusMode focusMode, List<RectF> focusAreas, List<RectF> meteringAreas, boolean successful)
	{
		// Copy focus areas
		if (focusAreas != null)
		{
			// Sizing the array to the list makes toArray fill it in place, so later list changes
			// don't reach the event, though the RectF objects stay shared.
			this.focusAreas = new RectF[focusAreas.size()];
			focusAreas.toArray(this.focusAreas);
		}
		else
			this.focusAreas = new RectF[0];

		// Copy metering areas
		if (meteringAreas != null)
		{
			this.meteringAreas = new RectF[meteringAreas.size()];
			meteringAreas.toArray(this.meteringAreas);
		}
		else
			this.meteringAreas = new RectF[0];

		// Other properties
		this.focusMode = focusMode;
		this.isSuccessful = successful;
	}
}
