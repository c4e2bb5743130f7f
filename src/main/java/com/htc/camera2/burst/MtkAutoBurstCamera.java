/*
 * Adds continuous-shot handling to auto burst, configured through camera parameters and cancelled
 * through a reflected Camera.cancelContinuousShot method. The constructor resolves that method
 * once. Entering Capturing in onSetAutoBurstState writes the continuous-shot parameters and sets
 * m_IsCaptureModeChanged. onResetStates undoes them only when that flag is set, cancelling
 * continuous shot before applying parameters. When DisplayDevice.isMTKPlatform() is true, each
 * burst JPEG also runs shutter handling, and stopBurstShots runs burst-done handling directly.
 * During TakingBurstShots, each one-shot JPEG ensures Capturing, restarts preview silently and
 * takes the next picture.
 */
package com.htc.camera2.burst;

import android.hardware.Camera;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraPreviewStartResult;
import com.htc.camera2.CameraThread;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.Handle;
import com.htc.camera2.LOG;
import com.htc.camera2.component.PanoramaController2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Represents MTK camera which supports auto burst-shots capture. [Internal class-use only.]
 */
class MtkAutoBurstCamera extends AutoBurstCameraBase
{
	//////////////////////////////////////////////////////
	//
	// MEMBERS
	//
	//////////////////////////////////////////////////////
	
	private Method m_cancelContinuousShot;
	/**
	 * The android.hardware.Camera class found by reflection. If the lookup fails it stays null and
	 * m_cancelContinuousShot is never resolved.
	 */
	private Class<?> m_camera;
	/**
	 * Set when onSetAutoBurstState writes continuous-shot parameters, so onResetStates restores
	 * them once per change.
	 */
	private boolean m_IsCaptureModeChanged;
	private PanoramaController2 PanoramaController2;
	
	
	//////////////////////////////////////////////////////
	//
	// CONSTRUCTOR
	//
	//////////////////////////////////////////////////////
	
	/**
	 * Initialize new MTK auto-burst-camera instance.
	 * @param cameraThread Associated camera thread.
	 */
	MtkAutoBurstCamera(CameraThread cameraThread)
	{
		super("MTK Auto Burst Camera", cameraThread);
		try 
		{
			m_camera = Class.forName("android.hardware.Camera");
		} 
		catch (ClassNotFoundException e1) 
		{
			e1.printStackTrace();
		}
		if(m_camera != null)
		{
			try 
			{
				// Stays null when the method is absent, which turns cancelContinuousShot into a
				// no-op.
				m_cancelContinuousShot = m_camera.getMethod("cancelContinuousShot");
			} 
			catch (NoSuchMethodException e) 
			{
				e.printStackTrace();
				LOG.V(TAG, "Reflect cancelContinuousShot failed");
			}
		}
	}
	
	/**
	 * Does nothing unless the platform check passes, the camera is non-null and the method was
	 * resolved. Invocation failures are logged rather than thrown, so the caller's reset
	 * continues.
	 */
	private void cancelContinuousShot(Camera mCamera)
	{
		if(DisplayDevice.isMTKPlatform())
		{
			if(mCamera != null && m_cancelContinuousShot != null)
			{
				LOG.W(TAG, "cancelContinuousShot())");
				try 
				{
					m_cancelContinuousShot.invoke(mCamera);
				} 
				catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) 
				{
					LOG.E(TAG, "cancelContinuousShot() failed", e);				
				}
			}
		}		
	}
	
	//////////////////////////////////////////////////////
	//
	// OVERRIDE
	//
	//////////////////////////////////////////////////////
	
	// On burst JPEG received
	@Override
	protected boolean onBurstShotJpegReceived(Handle sessionHandle, byte[] jpegRawData)
	{
		// on MTK platform, trigger burst shutter handling when JPEG is received
		if (DisplayDevice.isMTKPlatform())
			this.onBurstShotShutterReceived(sessionHandle);
		
		// Shutter handling runs before the base JPEG handling, so on that platform each JPEG
		// stands in for its shutter callback.
		return super.onBurstShotJpegReceived(sessionHandle, jpegRawData);		
	}

	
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
			// first failure skips the later steps and stops the burst.
			boolean isSucceeded = true;
			if (this.getAutoBurstState() != AutoBurstState.Capturing)
				isSucceeded = this.setAutoBurstState(AutoBurstState.Capturing, true);
			
			if (isSucceeded)
				isSucceeded = (this.getCameraThread().startPreviewSilently(false) == CameraPreviewStartResult.Successful);	

			if (isSucceeded)
				isSucceeded = this.takePicture(true);
			
			if (!isSucceeded)
			{
				LOG.W(TAG, "onOneShotJpegReceived() - Fail to take picture, stop capturing");
				// On that platform with a controller present, stopBurstShots also runs
				// onBurstDoneReceived immediately.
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
			// The first shutter during a burst switches to Capturing before its JPEG arrives. The
			// result is ignored here; the JPEG path checks it.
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
		if(m_IsCaptureModeChanged)
		{
			cameraController  = this.getCameraController();
			PanoramaController2 = this.getCameraThreadComponent(PanoramaController2.class);
			if(cameraController != null)
			{
				LOG.V(TAG, "onResetStates() - Reset capture mode");
				// If the device lists no capture-mode values, only the scene mode is restored;
				// otherwise capture-mode goes back to normal. The scene mode is changed only when
				// the panorama component exists and panorama is inactive.
				if(cameraController.getStringCameraParameter("capture-mode-values") == null)
				{
					if(PanoramaController2 != null && !PanoramaController2.isPanoramaActive.getValue())
						cameraController.setSceneMode("auto");
				}
				else
					cameraController.setCameraParameter("capture-mode","normal");
				
				if(PanoramaController2 != null && !PanoramaController2.isPanoramaActive.getValue())
					cameraController.setSceneMode("auto");
				
				// cancel continuous shot before restoring normal capture mode
				cancelContinuousShot(cameraController.getCamera());
				
				// cap-mode is restored after the cancel, and all changes are applied together by
				// doSetCameraParameters.
				cameraController.setCameraParameter("cap-mode", "normal");				
				
				cameraController.doSetCameraParameters();	
			}
			else
			{
				LOG.E(TAG, "onResetStates() - No camera controller to reset capture mode");
			}
			// The flag is cleared even when no controller was found, so the restore is not
			// retried.
			m_IsCaptureModeChanged = false;
		}
		// The base reset runs only after the capture parameters are restored.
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
			
			if(cameraController.getStringCameraParameter("capture-mode-values") == null)
			{
				if(PanoramaController2 != null && !PanoramaController2.isPanoramaActive.getValue())
					cameraController.setSceneMode("burst");
			}
			else
			{
				cameraController.setCameraParameter("capture-mode","contiburst-one-shot");
			}
			if(PanoramaController2 != null && !PanoramaController2.isPanoramaActive.getValue())
				cameraController.setSceneMode("continuous-shot");
			
			cameraController.setCameraParameter("cap-mode", "continuousshot");
			cameraController.setCameraParameter("burst-num", 268435455);
			
			// Marks that the next onResetStates must undo these parameters.
			m_IsCaptureModeChanged = true;
		}
		
		super.onSetAutoBurstState(cameraController, newState, isCoveredByState);
	}


	//////////////////////////////////////////////////////
	//
	// OPERATION METHODS
	//
	//////////////////////////////////////////////////////
	
	/**
	 * Stop capturing burst-shots.
	 */
	public void stopBurstShots()
	{
		// call super
		super.stopBurstShots();
		
		// on MTK platform, handle burst done directly
		CameraController cameraController = this.getCameraController();
		if (cameraController != null && DisplayDevice.isMTKPlatform())
		{
			this.onBurstDoneReceived();
		}
	}
}
