package com.htc.camera2.burst;

import com.htc.camera2.CameraThread;
import com.htc.camera2.LOG;

/**
 * Base class of classic-burst-camera. [Internal class-use only.]
 */
public abstract class ClassicBurstCameraBase extends BurstCameraBase
{
	//////////////////////////////////////////////////////
	//
	// MEMBERS
	//
	//////////////////////////////////////////////////////
	
	private Integer m_BurstFps;
	
	
	//////////////////////////////////////////////////////
	//
	// CONSTRUCTOR
	//
	//////////////////////////////////////////////////////
	
	/**
	 * Initialize new classic-burst-camera base instance.
	 * @param name Camera name.
	 * @param cameraThread Associated camera thread.
	 */
	protected ClassicBurstCameraBase(String name, CameraThread cameraThread)
	{
		// Classic burst cameras run with a handler and without a worker thread.
		super(name, true, cameraThread, false);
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
		LOG.V(TAG, "stopBurstShots()");
		
		// check state
		if (!this.isRunning())
		{
			LOG.E(TAG, "stopBurstShots() - Component is not running");
			return;
		}
		switch (this.burstCameraState.getValue())
		{
			case TakingBurstShots:
			{
				// Only the state changes here; capture stops when the next callback sees
				// StoppingBurstShots and resets states.
				this.burstCameraState.setValue(propertyOwnerKey, BurstCameraState.StoppingBurstShots);
				break;
			}
			case StoppingBurstShots:
			{
				LOG.W(TAG, "stopBurstShots() - Stopping burst-shots");
				break;
			}
			default:
			{
				LOG.W(TAG, "stopBurstShots() - No need to stop burst-shots");
				break;
			}
		}
	}
	
	// Burst FPS, 0 means auto
	public int getBurstFPS()
	{
		//auto
		m_BurstFps = 0;
		// Returns 0 on every call; FPS pacing in subclasses runs only for a positive value.
		return m_BurstFps;
	}
}
