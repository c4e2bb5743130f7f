/*
 * Adds continuous one-shot handling to auto burst through camera parameters. Entering Capturing in
 * onSetAutoBurstState writes the contiburst-one-shot capture mode, or a burst scene mode, and sets
 * m_IsCaptureModeChanged. onResetStates uses that flag to restore normal and auto once and apply
 * the parameters. During TakingBurstShots, a one-shot shutter moves to Capturing early. A one-shot
 * JPEG ensures Capturing, restarts preview silently and takes the next picture, stopping the burst
 * on any failure.
 */
package com.htc.camera2.burst;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraPreviewStartResult;
import com.htc.camera2.CameraThread;
import com.htc.camera2.Handle;
import com.htc.camera2.LOG;
import com.htc.camera2.component.PanoramaController2;

/**
 * Represents QCT camera which supports auto burst-shots capture. [Internal class-use only.]
 */
class QctAutoBurstCamera extends AutoBurstCameraBase
{
	//////////////////////////////////////////////////////
	//
	// MEMBERS
	//
	//////////////////////////////////////////////////////
	
	private boolean m_IsCaptureModeChanged;
	private PanoramaController2 PanoramaController2;
	
	//////////////////////////////////////////////////////
	//
	// CONSTRUCTOR
	//
	//////////////////////////////////////////////////////
	
	/**
	 * Initialize new QCT auto-burst-camera instance.
	 * @param cameraThread Associated camera thread.
	 */
	QctAutoBurstCamera(CameraThread cameraThread)
	{
		super("QCT Auto Burst Camera", cameraThread);
	}
	
	//////////////////////////////////////////////////////
	//
	// OVERRIDE
	//
	//////////////////////////////////////////////////////

	
	// On one-shot JPEG received
	@Override
	protected boolean onOneShotJpegReceived(Handle sessionHandle, byte[] jpegRawData)
	{
		// call super
		if (!super.onOneShotJpegReceived(sessionHandle, jpegRawData))
			return false;
		
		// take next picture
		if (this.burstCameraState.checkValueEquality(BurstCameraState.TakingBurstShots))
		{
			// Three steps run in order: enter Capturing, restart preview, take the picture. The
			// first failure skips the later steps.
			boolean isSucceeded = true;
			if (this.getAutoBurstState() != AutoBurstState.Capturing)
				isSucceeded = this.setAutoBurstState(AutoBurstState.Capturing, true);
			
			if (isSucceeded)
				isSucceeded = (this.getCameraThread().startPreviewSilently() == CameraPreviewStartResult.Successful);	

			if (isSucceeded)
				isSucceeded = this.takePicture(true);
			
			if (!isSucceeded)
			{
				LOG.W(TAG, "onOneShotJpegReceived() - Fail to take picture, stop capturing");
				// Stopping goes through the inherited stopBurstShots rather than resetting here.
				this.stopBurstShots();
			}
		}
		
		// complete
		return true;
	}


	// On one-shot shutter received
	@Override
	protected boolean onOneShotShutterReceived(Handle sessionHandle)
	{
		// call super
		if (!super.onOneShotShutterReceived(sessionHandle))
			return false;
		
		// switch to capturing state
		if (this.burstCameraState.checkValueEquality(BurstCameraState.TakingBurstShots) && this.getAutoBurstState() != AutoBurstState.Capturing)
		{
			// The shutter switches to Capturing before its JPEG arrives. The result is ignored;
			// the JPEG path checks it again.
			this.setAutoBurstState(AutoBurstState.Capturing, true);
		}
		
		// complete
		return true;
	}
	
	
	// Reset to initial state
	@Override
	protected void onResetStates() 
	{
		CameraController cameraController;
		// This only restores the mode after onSetAutoBurstState changed it.
		if(m_IsCaptureModeChanged )
		{
			cameraController = this.getCameraController();
			PanoramaController2 = this.getCameraThreadComponent(PanoramaController2.class);
			if(cameraController != null)
			{
				LOG.V(TAG, "onResetStates() - Reset capture mode");
				// With no capture-mode values listed, only the scene mode is restored. Scene mode
				// changes require the panorama component to exist and panorama to be inactive.
				if (cameraController.getStringCameraParameter("capture-mode-values") == null)
				{
					if(PanoramaController2 != null && !PanoramaController2.isPanoramaActive.getValue())
						cameraController.setSceneMode("auto");
				}
				else	
					cameraController.setCameraParameter("capture-mode","normal");
				
				if(PanoramaController2 != null && !PanoramaController2.isPanoramaActive.getValue())
					cameraController.setSceneMode("auto");
				
				cameraController.doSetCameraParameters();
			}
			else
			{
				LOG.E(TAG, "onResetStates() - No camera controller to reset capture mode");
			}
			// The flag is cleared even without a controller, so the restore is not retried.
			m_IsCaptureModeChanged = false;
		}		
		// The base reset runs only after the capture mode is restored.
		super.onResetStates(); 
	}
	
	
	@Override
	protected void onSetAutoBurstState(CameraController cameraController, AutoBurstState newState, boolean isCoveredByState)
	{	
		// Only entering Capturing writes parameters; other states go straight to the base
		// implementation.
		if (newState == AutoBurstState.Capturing)
		{
			PanoramaController2 = this.getCameraThreadComponent(PanoramaController2.class);
			
			LOG.V(TAG, "onSetAutoBurstState() - Set capture mode to 'contiburst-one-shot'");
			
			if (cameraController.getStringCameraParameter("capture-mode-values") == null)
			{
				if(PanoramaController2 != null && !PanoramaController2.isPanoramaActive.getValue())
					cameraController.setSceneMode("burst");
			}
			else
			{
				cameraController.setCameraParameter("capture-mode","contiburst-one-shot");
			}
			if(PanoramaController2 != null && !PanoramaController2.isPanoramaActive.getValue())
				cameraController.setSceneMode("burst");
			
			// Marks that the next onResetStates must undo these parameters.
			m_IsCaptureModeChanged = true;
		}
		
		super.onSetAutoBurstState(cameraController, newState, isCoveredByState);
	}
}
