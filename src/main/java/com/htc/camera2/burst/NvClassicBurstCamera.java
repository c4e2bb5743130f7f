/*
 * Runs a burst in which the shutter callback, not the JPEG, takes the next picture.
 * startBurstShots switches to burst capture mode and takes the first picture from Ready. Each
 * shutter for the current session takes another while TakingBurstShots holds; any other outcome
 * calls onResetStates, which restores the capture mode. setCaptureMode and resetCaptureMode are
 * paired through m_IsCaptureModeChanged, so each applies parameters at most once per change.
 */
package com.htc.camera2.burst;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraThread;
import com.htc.camera2.Handle;
import com.htc.camera2.LOG;
import com.htc.camera2.component.PanoramaController2;

/**
 * Represents NVIDIA camera which supports old-fashion burst-shots capture. [Internal class-use only.]
 */
final class NvClassicBurstCamera extends ClassicBurstCameraBase
{
	//////////////////////////////////////////////////////
	//
	// MEMBERS
	//
	//////////////////////////////////////////////////////
	
	private boolean m_IsCaptureModeChanged;
	/**
	 * The panorama component, fetched again on every mode change. The scene mode is touched only
	 * when it exists and panorama is inactive.
	 */
	private PanoramaController2 PanoramaController2;
	
	//////////////////////////////////////////////////////
	//
	// CONSTRUCTOR
	//
	//////////////////////////////////////////////////////
	
	/**
	 * Initialize new NV classic-burst-camera instance.
	 * @param cameraThread Associated camera thread.
	 */
	NvClassicBurstCamera(CameraThread cameraThread)
	{
		super("NV Classic Burst Camera", cameraThread);
	}
	
	// On one-shot shutter received here to decide to take next picture
	@Override
	protected boolean onOneShotShutterReceived(Handle sessionHandle)
	{
		// call super
		if (!super.onOneShotShutterReceived(sessionHandle))
			return false;
		
		// check state
		switch(this.burstCameraState.getValue())
		{
			// TakingOneShot is accepted, so a lone shot's shutter also ends in onResetStates,
			// restoring the capture mode if it was changed.
			case TakingBurstShots:
			case TakingOneShot:
			case StoppingBurstShots:
				break;
				
			default:
				return false;
		}
		
		// check session
		if (!this.isCurrentSession(sessionHandle))
			return false;
		
		// call method
		boolean continuePicture = this.burstCameraState.checkValueEquality(BurstCameraState.TakingBurstShots);
		// The next capture is issued at the shutter, so it does not wait for the previous
		// picture's JPEG.
		if (continuePicture)
		{
			// This is a no-op once the mode is set. It matters when the burst began during
			// TakingOneShot, because startBurstShots did not set the mode then.
			setCaptureMode();
			continuePicture = this.takePicture(true);
			if(!continuePicture)
			{
				LOG.E(TAG, "onOneShotShutterReceived() - Fail to take next picture, stop capturing");
				// StoppingBurstShots leaves continuePicture false, so the reset below runs in this
				// same call.
				this.burstCameraState.setValue(propertyOwnerKey, BurstCameraState.StoppingBurstShots);
				LOG.W(TAG, "onOneShotShutterReceived() - Complete burst-shots");
			}
		}
		
		if (!continuePicture)
		{
			this.onResetStates();
		}
		
		// complete
		return true;
	}

	
	// Reset to initial state
	@Override
	protected void onResetStates()
	{
		// The capture mode is restored before the base reset runs.
		this.resetCaptureMode();		
		super.onResetStates();
	}
	
	private void resetCaptureMode()
	{
		CameraController cameraController;
		// This only restores the mode if setCaptureMode changed it. The flag is cleared even
		// without a controller.
		if(m_IsCaptureModeChanged)
		{
			cameraController = this.getCameraController();
			PanoramaController2 = this.getCameraThreadComponent(PanoramaController2.class);
			if(cameraController != null)
			{
				LOG.V(TAG, "resetCaptureMode() - Reset capture mode");
				// With capture-mode values available, the mode is restored to zsl; otherwise only
				// the scene mode goes back to auto.
				if(cameraController.getStringCameraParameter("capture-mode-values") == null)
				{
					if(PanoramaController2 != null && !PanoramaController2.isPanoramaActive.getValue())
						cameraController.setSceneMode("auto");
				}
				else
					cameraController.setCameraParameter("capture-mode","zsl");
				if(PanoramaController2 != null && !PanoramaController2.isPanoramaActive.getValue())
					cameraController.setSceneMode("auto");
				
				cameraController.doSetCameraParameters();	
			}
			else
			{
				LOG.W(TAG, "resetCaptureMode() - No camera controller to reset capture mode");
			}
			m_IsCaptureModeChanged = false;
		}	
	}
	
	private void setCaptureMode()
	{
		CameraController cameraController;
		// Unlike the reset, the flag is set only when a controller existed, so a missing
		// controller lets later calls retry.
		if(!m_IsCaptureModeChanged)
		{
			cameraController = this.getCameraController();
			PanoramaController2 = this.getCameraThreadComponent(PanoramaController2.class);
			if(cameraController != null)
			{
				LOG.V(TAG, "setCaptureMode() - Set capture mode to 'contiburst'");
				if(cameraController.getStringCameraParameter("capture-mode-values") == null)
				{
					if(PanoramaController2 != null && !PanoramaController2.isPanoramaActive.getValue())
						cameraController.setSceneMode("burst");
				}
				else
					cameraController.setCameraParameter("capture-mode","contiburst");
				if(PanoramaController2 != null && !PanoramaController2.isPanoramaActive.getValue())
					cameraController.setSceneMode("burst");
				// Parameters are applied immediately so the following takePicture runs in burst
				// mode.
				cameraController.doSetCameraParameters();		
				m_IsCaptureModeChanged = true;
			}
			else
			{
				LOG.W(TAG, "setCaptureMode() - No camera controller to set capture mode");
			}
		}	
	}
	
	//////////////////////////////////////////////////////
	//
	// OPERATION METHODS
	//
	//////////////////////////////////////////////////////	
	
	
	/** 
	 * Start capturing burst-shots.
	 * @return True if burst capturing has been started successfully, false otherwise.
	 */
	public boolean startBurstShots()
	{
		LOG.V(TAG, "startBurstShots()");
		this.threadAccessCheck();
		
		// check state
		if (!this.isRunning())
		{
			LOG.E(TAG, "startBurstShots() - Component is not running");
			return false;
		}
		switch (this.burstCameraState.getValue())
		{
			// Calling this again during a burst returns true and issues no extra capture.
			case TakingBurstShots:
			{
				LOG.W(TAG, "startBurstShots() - Burst-shots is already started");
				return true;
			}
			// No picture is taken here. The state becomes TakingBurstShots, and the pending
			// one-shot's shutter starts the chain.
			case TakingOneShot:
			{
				LOG.W(TAG, "startBurstShots() - Taking one-shot, start burst-shots later");
				break;
			}
			case Ready:
			{
				// start capturing
				setCaptureMode();
				// If this fails, the state stays Ready while the capture mode stays changed until
				// the next onResetStates.
				if (!this.takePicture(true))
				{
					return false;
				}
				break;
			}
			// Any other state, such as StoppingBurstShots, rejects the start.
			default:
			{
				LOG.E(TAG, "startBurstShots() - Current burst camera state is " + this.burstCameraState.getValue());
				return false;
			}
		}
		
		// set state
		this.burstCameraState.setValue(propertyOwnerKey, BurstCameraState.TakingBurstShots);
		
		// complete
		return true;
	}
}
