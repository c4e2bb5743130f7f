package com.htc.camera2.capturemode;

/**
 * Raised when the capture mode changes; the inherited captureMode is the new mode.
 */
public class CaptureModeChangeEventArgs
	extends CaptureModeEventArgs
{
	//
	// Fields
	//
	/**
	 * The old capture mode.
	 */
	public final CaptureMode oldCaptureMode;
	
	/**
	 * To to indicate if re-starting preview or non preview is required.
	 */
	public final boolean restartingPreview;
	
	/**
	 * To indicate whether if showing transparent preview cover excepted or not.
	 */
	public final boolean isDefaultTransparentPreviewCoverExcepted;

	/**
	 * Indicate if this capture mode changed successfully
	 */
	public final boolean isSuccessful;

	//
	// Constructor
	//
	public CaptureModeChangeEventArgs(CaptureMode oldCaptureMode, CaptureMode newCaptureMode,
			boolean restartingPreview)
	{
		// Defaults: transparent preview cover not excepted, and the change successful.
		this(oldCaptureMode, newCaptureMode, restartingPreview, false, true);
	}
	public CaptureModeChangeEventArgs(CaptureMode oldCaptureMode, CaptureMode newCaptureMode,
			boolean restartingPreview, boolean isDefaultTransparentPreviewCoverExcepted)
	{
		this(oldCaptureMode, newCaptureMode, restartingPreview, isDefaultTransparentPreviewCoverExcepted, true);
	}

	public CaptureModeChangeEventArgs(CaptureMode oldCaptureMode, CaptureMode newCaptureMode,
									  boolean restartingPreview, boolean isDefaultTransparentPreviewCoverExcepted, boolean isSuccessful) {

		// The new mode is passed up as captureMode, and the old mode is kept in this class.
		super(newCaptureMode);
		this.oldCaptureMode = oldCaptureMode;
		this.restartingPreview = restartingPreview;
		this.isDefaultTransparentPreviewCoverExcepted = isDefaultTransparentPreviewCoverExcepted;
		this.isSuccessful = isSuccessful;

	}
}
