package com.htc.camera2.burst;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CameraType;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.LOG;
import com.htc.camera2.OneValueEventArgs;
import com.htc.camera2.PictureInfo;
import com.htc.camera2.SessionHandle;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.imaging.JpegEventArgs;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;

/**
 * Implementation of IBurstCamera.
 */
public abstract class BurstCameraBase extends IBurstCamera
{
// private variables
private Handle m_JpegTimerHandle;
/**
 * One handle per capture run; callbacks carrying any other handle are ignored. Null when idle.
 */
private Handle m_SessionHandle;
private IOperationTimeoutController m_TimeoutController;


/// JPEG timeout call-back.
private final IOperationTimeoutController.TimeoutCallback m_JpegTimeoutCallback = new IOperationTimeoutController.TimeoutCallback()
{
	@Override
	public void onTimeout(Handle timerHandle, String tag, long startTime, long timeout, Object userState)
	{
		// Ignore a timer that was stopped or replaced after it fired. userState holds {session
		// handle, shot index}.
		if (BurstCameraBase.this.m_JpegTimerHandle != timerHandle)
			return;
		Object[] userStateArray = (Object[])userState;
		BurstCameraBase.this.onJpegTimeout(((Handle)(userStateArray[0])), (Integer)(userStateArray[1]));
	}
};


// Constructor
protected BurstCameraBase(String name, boolean hasHandler, CameraThread thread, boolean hasWorkerThread)
{
	super(name, hasHandler, thread, hasWorkerThread);
}


/**
 * Get session handle.
 * @return Session handle.
 */
protected final Handle getSessionHandle()
{
	return m_SessionHandle;
}


@Override
protected void initializeOverride()
{
	super.initializeOverride();
	CameraThread thread = this.getCameraThread();
	// Runs stop first, then completes a stopping burst, so a burst still running is fully reset
	// within this single event.
	thread.cameraClosingEvent.addHandler(new EventHandler<EventArgs>()
	{
		@Override
		public void onEventReceived(Event<EventArgs> source, Object sender, EventArgs e)
		{
			// stop burst-shots
			if (BurstCameraBase.this.burstCameraState.equals(BurstCameraState.TakingBurstShots))
			{
				LOG.W(BurstCameraBase.this.TAG, "onEventReceived() - Camera is closing during taking burst-shots, stop burst-shots");
				BurstCameraBase.this.stopBurstShots();
			}
			if (BurstCameraBase.this.burstCameraState.equals(BurstCameraState.StoppingBurstShots))
			{
				LOG.W(BurstCameraBase.this.TAG, "onEventReceived() - Camera is closing, complete burst-shots directly");
				BurstCameraBase.this.onResetStates();
			}
			// change state
			if(BurstCameraBase.this.burstCameraState.equals(BurstCameraState.Ready))
				BurstCameraBase.this.burstCameraState.setValue(BurstCameraBase.this.propertyOwnerKey, BurstCameraState.Unavailable);
		}
	});
	thread.cameraOpenEvent.addHandler(new EventHandler<EventArgs>()
	{
		@Override
		public void onEventReceived(Event<EventArgs> source, Object sender, EventArgs e)
		{
			// Only Photo mode on the Main camera can become Ready, and only from Unavailable, so a
			// capture in progress is never overridden.
			if (BurstCameraBase.this.getCameraMode() == CameraMode.Photo && BurstCameraBase.this.getCameraType() == CameraType.Main
				&& BurstCameraBase.this.burstCameraState.isValueEquals(BurstCameraState.Unavailable))
			{
				BurstCameraBase.this.burstCameraState.setValue(BurstCameraBase.this.propertyOwnerKey, BurstCameraState.Ready);
			}
		}
	});
	thread.mode.addChangedCallback(new PropertyChangedCallback<CameraMode>()
	{
		@Override
		public void onPropertyChanged(Property<CameraMode> property, PropertyChangedEventArgs<CameraMode> e)
		{
			if (e.newValue == CameraMode.Photo)
			{
				if (BurstCameraBase.this.getCameraType() == CameraType.Main
					&& BurstCameraBase.this.burstCameraState.isValueEquals(BurstCameraState.Unavailable))
				{
					BurstCameraBase.this.burstCameraState.setValue(BurstCameraBase.this.propertyOwnerKey, BurstCameraState.Ready);
				}
			}
			else if (BurstCameraBase.this.burstCameraState.isValueEquals(BurstCameraState.Ready))
			{
				BurstCameraBase.this.burstCameraState.setValue(BurstCameraBase.this.propertyOwnerKey, BurstCameraState.Unavailable);
			}
		}
	});
	// Covers a camera that is already open when the component initializes, since the open event
	// will not fire again.
	if (this.getCameraController() != null && this.getCameraMode() == CameraMode.Photo && this.getCameraType() == CameraType.Main)
		this.burstCameraState.setValue(this.propertyOwnerKey, BurstCameraState.Ready);
}


/**
 * Check whether given session handle indicating current session or not.
 * @param handle Session handle.
 * @return True if given handle indicates current session, otherwise false.
 */
protected final boolean isCurrentSession(Handle handle)
{
	// Reference comparison: a null handle counts as current when no session exists.
	return (m_SessionHandle == handle);
}


/**
 * Called when JPEG data is received during taking burst-shots.
 * @param sessionHandle Session handle.
 * @param rawData JPEG raw data.
 * @return True if JPEG call-back can be handled by this component, otherwise false.
 */
protected boolean onBurstShotJpegReceived(Handle sessionHandle, byte[] rawData)
{
	// check whether can handle JPEG call-back or not
	if (!this.isCurrentSession(sessionHandle))
	{
		LOG.W(TAG, "onBurstShotJpegReceived() - Different sessions, ignore call-back");
		return false;
	}
	switch (this.burstCameraState.getValue())
	{
		case TakingBurstShots:
		case StoppingBurstShots:
			break;
		default:
			LOG.W(TAG, "onBurstShotJpegReceived() - Current burst camera state is " + this.burstCameraState);
			return false;
	}
	// raise event.
	int index = this.numberOfReceivedJpegs.increase(this.propertyOwnerKey) - 1;
	this.jpegReceivedEvent.raise(this, new JpegEventArgs(index, rawData));
	return true;
}


/**
 * Called when shutter call-back is received during taking burst-shots.
 * @param sessionHandle Session handle.
 * @return True if shutter call-back can be handled by this component, otherwise false.
 */
protected boolean onBurstShotShutterReceived(Handle sessionHandle)
{
	return this.onOneShotShutterReceived(sessionHandle);
}


/**
 * Called when JPEG timeout.
 * @param sessionHandle Session handle.
 * @param index Shot index.
 * @return True if timeout can be handled by this component, otherwise false.
 */
protected boolean onJpegTimeout(Handle sessionHandle, int index)
{
	// check whether can handle timeout or not
	boolean bRet = true;
	if (!this.isCurrentSession(sessionHandle))
	{
		LOG.V(TAG, "onJpegTimeout() - Different sessions, ignore timeout");
		return false;
	}
	// notify timeout
	this.m_JpegTimerHandle = null;
	this.jpegTimeoutEvent.raise(this, new OneValueEventArgs<Integer>(index));
	this.reset();
	return bRet;
}


/**
 * Called when JPEG data bundled with one-shot is received.
 * @param sessionHandle Session handle.
 * @param rawData JPEG raw data.
 * @return True if JPEG call-back can be handled by this component, otherwise false.
 */
protected boolean onOneShotJpegReceived(Handle sessionHandle, byte[] rawData)
{
	// check whether can handle JPEG call-back or not
	if (sessionHandle != this.m_SessionHandle)
	{
		LOG.W(TAG, "onOneShotJpegReceived() - Different sessions, ignore call-back");
		return false;
	}
	switch (this.burstCameraState.getValue())
	{
		case TakingOneShot:
		case TakingBurstShots:
		case StoppingBurstShots:
			break;
		default:
			LOG.W(TAG, "onOneShotJpegReceived() - Current burst camera state is " + this.burstCameraState);
			return false;
	}
	// stop timeout timer
	this.stopJpegTimeoutTimer();
	// raise event
	int index = this.numberOfReceivedJpegs.increase(this.propertyOwnerKey) - 1;
	this.jpegReceivedEvent.raise(this, new JpegEventArgs(index, rawData));
	// change state
	if (this.burstCameraState.checkValueEquality(BurstCameraState.TakingOneShot))
	{
		if (this.getCameraController() != null)
			this.burstCameraState.setValue(this.propertyOwnerKey, BurstCameraState.Ready);
		else
		{
			// no camera controller, reset all states
			this.onResetStates();
		}
	}
	return true;
}


/**
 * Called when shutter call-back is received during taking picture.
 * @param sessionHandle Session handle.
 * @return True if shutter call-back can be handled by this component, otherwise false.
 */
protected boolean onOneShotShutterReceived(Handle sessionHandle)
{
	// check whether can handle shutter or not
	if (sessionHandle != this.m_SessionHandle)
	{
		LOG.W(TAG, "onOneShotShutterReceived() - Different sessions, ignore call-back");
		return false;
	}
	switch (this.burstCameraState.getValue())
	{
		case TakingOneShot:
		case TakingBurstShots:
		case StoppingBurstShots:
			break;
		default:
			LOG.W(TAG, "onOneShotShutterReceived() - Current burst camera state is " + this.burstCameraState);
			return false;
	}
	// raise event
	int index = numberOfReceivedShutters.increase(this.propertyOwnerKey) - 1;
	this.shutterReceivedEvent.raise(this, new OneValueEventArgs<Integer>(index));
	return true;
}


/**
 * Called before taking one shot.
 * @return Success or failure.
 */
protected boolean onPrepareTakingOneShot()
{
	return true;
}


/**
 * Called to reset all states.
 */
protected void onResetStates()
{
	// Called from timeouts, camera close and completion paths; the session handle is dropped last
	// so late callbacks from this run are rejected.
	this.numberOfTakenPictures.setValue(this.propertyOwnerKey, 0);
	this.numberOfReceivedShutters.setValue(this.propertyOwnerKey, 0);
	this.numberOfReceivedJpegs.setValue(this.propertyOwnerKey, 0);
	if (this.getCameraController() != null && this.getCameraMode() == CameraMode.Photo && this.getCameraType() == CameraType.Main)
		this.burstCameraState.setValue(this.propertyOwnerKey, BurstCameraState.Ready);
	else
		this.burstCameraState.setValue(this.propertyOwnerKey, BurstCameraState.Unavailable);
	this.m_SessionHandle = null;
}


@Override
public void reset()
{
	// check state
	this.threadAccessCheck();
	if (!this.isRunning())
	{
		LOG.E(TAG, "reset() - Component is not running");
		return;
	}
	// stop taking pictures
	switch (this.burstCameraState.getValue())
	{
		// A stopping burst is left to finish through its own burst-done path.
		case StoppingBurstShots:
			LOG.W(TAG, "reset() - Stopping burst shots");
			break;
		case TakingBurstShots:
			// A running burst is stopped rather than reset, so the device is told to stop first.
			this.stopBurstShots();
			break;
		case TakingOneShot:
		case Ready:
			this.onResetStates();
			break;
		default:
			break;
	}
}


/**
 * Start JPEG timeout timer.
 * @param sessionHandle Session handle.
 * @param index Shot index.
 */
protected final void startJpegTimeoutTimer(Handle sessionHandle, int index)
{
	if (this.m_TimeoutController == null)
		return;
	// Keep at most one pending JPEG timer.
	if (this.m_JpegTimerHandle != null)
		this.m_TimeoutController.stopTimer(this.m_JpegTimerHandle);
	long timeout = 10 * 1000;
	// 10 s per shot; the tag reads like "JPEG[3]".
	this.m_JpegTimerHandle = this.m_TimeoutController.startTimer("JPEG[" + index + "]", timeout, this.m_JpegTimeoutCallback, this, new Object[] { sessionHandle, index });
}


/**
 * Stop JPEG timeout timer.
 */
protected final void stopJpegTimeoutTimer()
{
	if (this.m_TimeoutController != null && this.m_JpegTimerHandle != null)
	{
		this.m_TimeoutController.stopTimer(this.m_JpegTimerHandle);
		this.m_JpegTimerHandle = null;
	}
}


@Override
public boolean takeOneShot()
{
	// check state
	this.threadAccessCheck();
	if (!this.isRunning())
	{
		LOG.E(TAG, "takeOneShot() - Component is not running");
		return false;
	}
	// One-shots start only from Ready, never during a burst.
	if (!this.burstCameraState.checkValueEquality(BurstCameraState.Ready))
	{
		LOG.E(TAG, "takeOneShot() - Current burst camera state is " + this.burstCameraState);
		return false;
	}
	// prepare
	if (!this.onPrepareTakingOneShot())
	{
		LOG.E(TAG, "takeOneShot() - Fail to prepare taking picture");
		return false;
	}
	// take picture
	if (!this.takePicture(false))
		return false;
	// start timeout timer
	this.startJpegTimeoutTimer(this.m_SessionHandle, this.numberOfTakenPictures.getValue() - 1);
	// change state
	this.burstCameraState.setValue(this.propertyOwnerKey, BurstCameraState.TakingOneShot);

	return true;
}


/**
 * Take picture.
 * @param isBurst True to take burst shots call-back otherwise take one-shot call-back.
 * @return True if taking picture process can start successfully, otherwise false.
 */
protected final boolean takePicture(final boolean isBurst)
{
	// get camera controller
	CameraController cameraController = this.getCameraController();
	if (cameraController == null)
	{
		LOG.E(TAG, "takePicture() - No camera device");
		return false;
	}
	// take picture
	LOG.V(TAG, "takePicture(", isBurst, ")");
	final HTCCamera camera = this.getCameraActivity();
	// Held while checking preview readiness and issuing takePicture so the preview resource cannot
	// change in between.
	synchronized (camera.getPreviewResourceLock())
	{
		if (!camera.isPreviewResourceReady())
		{
			LOG.E(TAG, "takePicture() - Preview resource is unavailable");
			return false;
		}
		// An existing session is reused, so a burst started during a one-shot shares its handle.
		boolean isNewSession = (this.m_SessionHandle == null);
		if (isNewSession)
			this.m_SessionHandle = new SessionHandle();
		final Handle sessionHandle = this.m_SessionHandle;
		try
		{
			// Burst captures skip the post-capture review.
			if (isBurst)
			{
				// disable review
				cameraController.disableReview();
			}
			cameraController.takePicture(new CameraController.ShutterCallback()
			{
				@Override
				public void onShutter(boolean bCaptureReject)
				{
					LOG.V(BurstCameraBase.this.TAG, "Shutter call-back - Start");
					
					// The flag and handle are captured per call, so each callback is routed by how
					// its capture was started.
					if (isBurst)
						BurstCameraBase.this.onBurstShotShutterReceived(sessionHandle);
					else
						BurstCameraBase.this.onOneShotShutterReceived(sessionHandle);
					LOG.V(BurstCameraBase.this.TAG, "Shutter call-back - End");
				}
			}, null, new CameraController.PictureCallback()
			{
				@Override
				public void onPictureTaken(PictureInfo info, CameraController cameraController)
				{
					final byte[] rawData = info.data;
					LOG.V(BurstCameraBase.this.TAG, "JPEG call-back - Start");
					if (isBurst)
					{
						BurstCameraBase.this.onBurstShotJpegReceived(sessionHandle, rawData);
					}
					else
					{
						// One-shot JPEGs are always handled on the camera thread; burst JPEGs run
						// on the delivering thread.
						if (Thread.currentThread() != BurstCameraBase.this.getCameraThread())
						{
							BurstCameraBase.this.invokeAsync(new Runnable()
							{
								@Override
								public void run()
								{
									BurstCameraBase.this.onOneShotJpegReceived(sessionHandle, rawData);
								}
							});
						}
						else
						{
							BurstCameraBase.this.onOneShotJpegReceived(sessionHandle, rawData);
						}
					}
					LOG.V(BurstCameraBase.this.TAG, "JPEG call-back - End");
				}
			});
		}
		catch (Throwable ex)
		{
			LOG.E(BurstCameraBase.this.TAG, "takePicture() - Fail to take picture", ex);
			// Only a session created by this call is discarded; an existing one survives the
			// failure.
			if (isNewSession)
				this.m_SessionHandle = null;
			return false;
		}
	}
	// Counted only after the capture started without throwing.
	this.numberOfTakenPictures.increase(this.propertyOwnerKey);
	return true;
}
}
