package com.htc.camera2;

import java.util.Date;

/**
 * Represents a capture unit which can do capture operation.
 */
public class CaptureHandle extends SessionHandle
{

	//
	// FIELDS
	//

	/**
	 * Mode of current capture.
	 */
	public final CameraMode cameraMode;
	
	/**
     * type of current capture.
     */
    public final CameraType cameraType;
	
	/**
	 * Time when this capture is created.
	 */
	public final Date captureTime;

	/**
	 * indicate capture reject or not
	 */
	private boolean bCaptureReject;


	//
	// CONSTRUCTOR
	//

	public CaptureHandle(CameraMode cameraMode, CameraType cameraType)
	{
		super("Capture");
		this.cameraMode = cameraMode;
		this.cameraType = cameraType;
		// captureTime is built from the inherited creationTime, so both mark the same instant.
		this.captureTime = new Date(this.creationTime);
		// A new capture starts as not rejected; only setCaptureReject changes that.
		bCaptureReject = false;
	}


	//
	// PUBLIC/INTERNAL METHODS
	//
	
	/** Set capture reject flag **/
	public void setCaptureReject( boolean reject )
	{
		bCaptureReject = reject;
	} 
	
	/** Is capture is rejected **/
	public boolean isCaptureReject( )
	{
		return bCaptureReject; 
	}
}
