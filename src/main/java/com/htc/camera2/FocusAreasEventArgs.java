/*
 * Event data holding a focus-area list; the given list is stored as is, not copied.
 */
package com.htc.camera2;

import android.graphics.RectF;

import com.htc.camera2.base.EventArgs;

import java.util.List;

public class FocusAreasEventArgs extends EventArgs
{
	// Public members.
	public List<RectF> focusAreas;

	// Constructor.
	public FocusAreasEventArgs(List<RectF> focusAreas)
	{
		this.focusAreas = focusAreas;
	}
}
