/*
 * Drives a burst by chaining one takePicture call per received JPEG. startBurstShots takes the
 * first picture from Ready and sets TakingBurstShots. Each JPEG for the current session then takes
 * the next picture until the state leaves TakingBurstShots or a capture fails. Stopping works
 * through the state: the base stopBurstShots sets StoppingBurstShots, and the next JPEG callback
 * sees it and calls onResetStates. m_StartTime, recorded when the burst starts, is used to pace
 * captures to getBurstFPS when that value is positive.
 */
package com.htc.camera2.burst;

import com.htc.camera2.CameraThread;
import com.htc.camera2.Handle;
import com.htc.camera2.LOG;

/**
 * Represents burst camera which supports old-fashion burst-shots capture. [Internal class-use only.]
 */
class ClassicBurstCamera extends ClassicBurstCameraBase
{
    //////////////////////////////////////////////////////
	//
	// MEMBERS
	//
	//////////////////////////////////////////////////////
	
	private long m_StartTime;
	
	
	//////////////////////////////////////////////////////
	//
	// CONSTRUCTOR
	//
	//////////////////////////////////////////////////////
	
	/**
	 * Initialize new classic-burst-camera instance.
	 * @param name Camera name.
	 * @param cameraThread Associated camera thread.
	 */
	ClassicBurstCamera(String name, CameraThread cameraThread)
	{
		super(name, cameraThread);
		
	}
	
	
	//////////////////////////////////////////////////////
	//
	// OVERRIDE
	//
	//////////////////////////////////////////////////////
	
	// On Burst JPEG received
	@Override
	protected boolean onBurstShotJpegReceived(Handle sessionHandle, byte[] jpegRawData)
	{
		// call super
		if (!super.onBurstShotJpegReceived(sessionHandle, jpegRawData))
			return false;
		
		// check state
		switch(this.burstCameraState.getValue())
		{
			// StoppingBurstShots is accepted as well, so the last JPEG after a stop request still
			// reaches the onResetStates call below. Any other state returns false to report the
			// JPEG as unhandled.
			case TakingBurstShots:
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
		// continuePicture is true only while TakingBurstShots holds. In StoppingBurstShots it
		// stays false, no capture is issued, and control falls through to the reset.
		if (continuePicture)
		{	
			// sleep to keep capture interval at burst FPS
			if(getBurstFPS() > 0)
			{
				// Nanoseconds elapsed since startBurstShots; dividing by 1,000,000 below turns it
				// into milliseconds.
				long totalCaptureInterval = System.nanoTime() - m_StartTime;
				LOG.V(TAG, "onBurstShotJpegReceived():[" + (this.numberOfTakenPictures.getValue() - 1) + "] Average capture interval = " + (totalCaptureInterval / 1000000L) / this.numberOfTakenPictures.getValue() + " ms");
				int fpsDelayTime = 1000 / getBurstFPS();
				// Target timing is n pictures in n * (1000 / fps) ms, using integer division.
				// Example: fps 10 gives 100 ms; after 5 pictures with 420 ms elapsed, sleepTime =
				// 500 - 420 = 80 ms. If capture is already behind schedule, sleepTime is zero or
				// less and no sleep happens.
				long sleepTime = this.numberOfTakenPictures.getValue() * fpsDelayTime - (totalCaptureInterval / 1000000L);
				if(sleepTime > 0)
				{
					try
					{
						LOG.V(TAG, "Sleep:" + sleepTime);
						// This blocks the thread running the callback. An interrupt is swallowed,
						// so the next capture just starts early.
						Thread.sleep(sleepTime);
					}
					catch(InterruptedException e)
					{
					}
				}
			}
			// The next capture's JPEG re-enters this method, which is what keeps the burst going.
			continuePicture = this.takePicture(true);
			if(!continuePicture)
			{
				LOG.E(TAG, "onBurstShotJpegReceived() - Fail to take next picture, stop capturing");
				// Moving to StoppingBurstShots leaves continuePicture false, so the reset below
				// runs within this same call.
				this.burstCameraState.setValue(propertyOwnerKey, BurstCameraState.StoppingBurstShots);
			}
		}
		
		if (!continuePicture)
		{
			LOG.W(TAG, "onBurstShotJpegReceived() - Complete burst-shots");
			this.onResetStates();
		}
		
		// complete
		return true;
	}


	// On one-shot JPEG received 
	@Override
	protected boolean onOneShotJpegReceived(Handle sessionHandle, byte[] jpegRawData)
	{
		// call super
		if (!super.onOneShotJpegReceived(sessionHandle, jpegRawData))
			return false;
		
		// check state
		switch(this.burstCameraState.getValue())
		{
			case TakingBurstShots:
			case StoppingBurstShots:
			case TakingOneShot:
				break;
				
			default:
				return false;
		}
		
		// check session
		if (!this.isCurrentSession(sessionHandle))
			return false;
		
		// take next picture
		if (this.burstCameraState.checkValueEquality(BurstCameraState.TakingBurstShots))
		{
			// This also starts a burst that was requested during TakingOneShot. startBurstShots
			// set TakingBurstShots without taking a picture, so the pending one-shot's JPEG issues
			// the first burst capture here.
			if (!this.takePicture(true))
			{
				LOG.E(TAG, "onOneShotJpegReceived() - Fail to take next picture, stop capturing");
				this.burstCameraState.setValue(propertyOwnerKey, BurstCameraState.StoppingBurstShots);
				LOG.W(TAG, "onOneShotJpegReceived() - Complete burst-shots");
			}
			else
			{
				// On success the burst continues, so the method returns without resetting.
				return true;
			}
		}
		
		// complete
		this.onResetStates();
		// Reached for a finished one-shot, a StoppingBurstShots state, or a failed next capture.
		return true;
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
			// No picture is taken here. The state still becomes TakingBurstShots, and
			// onOneShotJpegReceived starts the chain when the one-shot's JPEG arrives.
			case TakingOneShot:
			{
				LOG.W(TAG, "startBurstShots() - Taking one-shot, start burst-shots later");
				break;
			}
			case Ready:
			{
				// start capturing
				m_StartTime = System.nanoTime(); 
				// The start time is recorded before the first capture, so pacing counts that
				// capture's duration. If it fails, the method returns false and the state stays
				// Ready.
				if (!this.takePicture(true))
					return false;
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
