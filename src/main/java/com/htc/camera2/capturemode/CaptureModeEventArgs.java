/*
 * Carries the capture mode an event concerns: CaptureMode passes itself on state changes, and
 * CaptureModeChangeEventArgs passes the new mode.
 */
package com.htc.camera2.capturemode;

import com.htc.camera2.base.EventArgs;

public class CaptureModeEventArgs
	extends EventArgs
{
	//
	// Fields
	//
	public final CaptureMode captureMode;
	//
	// Constructor
	//
	public CaptureModeEventArgs(CaptureMode captureMode)
	{
		// Stored as given, with no null check.
		this.captureMode = captureMode;
	}
}
