/*
 * Drives continuous capture by writing the "contiburst-state" camera parameter as capturing or
 * done around a single burst takePicture call. A capture ends when an HTC callback of type 8 with
 * argument 3 reports burst-done, or when a timeout message cancels the picture and forces that
 * same path. startBurstShots must move the state from Ready to TakingBurstShots before
 * stopBurstShots can switch it to StoppingBurstShots. In StoppingBurstShots, onBurstDoneReceived
 * clears both timeouts and resets the counters through onResetStates. burstCameraState, the
 * shutter count, the burst-done flag and the cached auto-burst state are shared across these
 * calls.
 */
package com.htc.camera2.burst;

import android.os.Message;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraThread;
import com.htc.camera2.Handle;
import com.htc.camera2.HtcCallbackEventArgs;
import com.htc.camera2.LOG;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;

/**
 * Base class for burst camera using auto-burst.
 */
public abstract class AutoBurstCameraBase extends BurstCameraBase
{
// message IDs
private static final int MSG_HTC_TIMEOUT = 10001;
/**
 * Sent with zero delay by stopBurstShots when no shutter has arrived yet, so the capture is
 * cancelled as soon as the handler runs.
 */
private static final int MSG_SHUTTER_TIMEOUT = 10002;


/**
 * Last value written to the camera parameter; null after camera closing, so setAutoBurstState
 * cannot skip the next write as a duplicate.
 */
private AutoBurstState m_AutoBurstState;
/**
 * Set when burst-done arrives during TakingBurstShots after at least one shutter; stopBurstShots
 * then replays the done handling instead of arming a timeout.
 */
private boolean m_IsBurstDoneReceived;

/**
 * Initialize instance.
 * @param name Component name.
 * @param thread Camera thread.
 */
protected AutoBurstCameraBase(String name, CameraThread thread)
{
	super(name, true, thread, false);
	this.burstCameraState.enableLogs(4);
	this.numberOfTakenPictures.enableLogs(4);
	this.numberOfReceivedShutters.enableLogs(4);
	this.numberOfReceivedJpegs.enableLogs(4);
	// keep number of taken pictures in sync with received shutters
	this.numberOfReceivedShutters.addChangedCallback(new PropertyChangedCallback<Integer>()
	{
		@Override
		public void onPropertyChanged(Property<Integer> property, PropertyChangedEventArgs<Integer> e)
		{
			// One burst takePicture call produces many shutters, so the taken count is overwritten
			// with each new shutter count; for example, the third shutter sets it to 3.
			AutoBurstCameraBase.this.numberOfTakenPictures.setValue(AutoBurstCameraBase.this.propertyOwnerKey, e.newValue);
		}
	});
}


/**
 * Get auto-burst state.
 * @return Auto-burst state.
 */
protected final AutoBurstState getAutoBurstState()
{
	return this.m_AutoBurstState;
}


@Override
protected void handleMessage(Message msg)
{
	switch (msg.what)
	{
		// HTC call-back timeout
		case MSG_HTC_TIMEOUT:
			{
				LOG.E(TAG, "handleMessage() - HTC call-back timeout");
				CameraController cameraController = this.getCameraController();
				if (cameraController != null)
					cameraController.cancelTakePicture();
				// By now stopBurstShots has set StoppingBurstShots, so this call clears both
				// timeouts and resets the states.
				this.onBurstDoneReceived();
				break;
			}
		// Shutter timeout
		case MSG_SHUTTER_TIMEOUT:
			{
				LOG.E(TAG, "handleMessage() - shutter call-back timeout");
				CameraController cameraController = this.getCameraController();
				if (cameraController != null)
					cameraController.cancelTakePicture();
				this.onBurstDoneReceived();
				break;
			}
		default:
			super.handleMessage(msg);
			break;
	}
}


@Override
protected void initializeOverride()
{
	super.initializeOverride();
	
	// attach events
	CameraThread thread = this.getCameraThread();
	thread.cameraClosingEvent.addHandler(new EventHandler<EventArgs>()
	{
		@Override
		public void onEventReceived(Event<EventArgs> source, Object sender, EventArgs e)
		{
			// Forces the next setAutoBurstState call to write the parameter again rather than
			// returning early.
			AutoBurstCameraBase.this.m_AutoBurstState = null;
		}
	});
	thread.HtcCallbackReceivedEvent.addHandler(new EventHandler<HtcCallbackEventArgs>()
	{
		@Override
		public void onEventReceived(Event<HtcCallbackEventArgs> source, Object sender, HtcCallbackEventArgs e)
		{
			AutoBurstCameraBase.this.onHtcCallbackReceived(e);
		}
	});
}


/**
 * Called when burst-done call-back is received.
 */
protected void onBurstDoneReceived()
{
	// check state
	if (this.getSessionHandle() == null)
	{
		LOG.W(TAG, "onBurstDoneReceived() - Not capturing, ignore call-back");
		return;
	}
	switch (this.burstCameraState.getValue())
	{
		case TakingBurstShots:
			this.m_IsBurstDoneReceived = true;
			// With zero shutters there is no break, so control falls through to StoppingBurstShots
			// and the session completes at once. With one or more shutters, capture continues
			// until stopBurstShots.
			if (this.numberOfReceivedShutters.getValue() < 1)
			{
				this.burstCameraState.setValue(this.propertyOwnerKey, BurstCameraState.StoppingBurstShots);
				LOG.W(TAG, "onBurstDoneReceived() - no shutter callback received");
			}
			else
			{
				LOG.W(TAG, "onBurstDoneReceived() - Taking burst-shots, save state");
				return;
			}
		case StoppingBurstShots:
			LOG.W(TAG, "onBurstDoneReceived()");
			break;
		// Other states leave the pending timeout messages in place.
		default:
			LOG.E(TAG, "onBurstDoneReceived() - Current burst camera state is " + this.burstCameraState);
			return;
	}
	// reset timeout
	this.removeMessages(MSG_HTC_TIMEOUT);
	this.removeMessages(MSG_SHUTTER_TIMEOUT);
	// reset state
	this.onResetStates();
}


@Override
protected boolean onBurstShotShutterReceived(Handle sessionHandle)
{
	// call
	if (!super.onBurstShotShutterReceived(sessionHandle))
		return false;
	// A shutter arrived, so the pending no-shutter timeout is no longer needed.
	this.removeMessages(MSG_SHUTTER_TIMEOUT);
	// check if is doing the last shot
	if (this.burstCameraState.checkValueEquality(BurstCameraState.StoppingBurstShots) && this.numberOfReceivedShutters.checkValueEquality(1)
		&& this.m_AutoBurstState == AutoBurstState.Capturing)
	{
		// The first shutter has arrived after the stop, while the cached state is still Capturing.
		// Done is written and a burst-done wait is armed, the same as the stop path taken when a
		// shutter has already arrived.
		LOG.V(TAG, "onBurstShotShutterReceived() - Stop burst shots");
		// 5 * 1000 gives 5000 ms to wait for burst-done before the capture is cancelled.
		long timeout = 5 * 1000;
		this.sendMessage(this, MSG_HTC_TIMEOUT, timeout);
		this.setAutoBurstState(AutoBurstState.Done, true);
	}
	return true;
}


/**
 * Called when HTC call-back is received.
 * @param e Event data.
 */
protected void onHtcCallbackReceived(HtcCallbackEventArgs e)
{
	// call-back type 8 with argument 3 is treated as burst-done
	if (e.type == 8 && e.arg1 == 3)
		this.onBurstDoneReceived();
}


@Override
protected void onResetStates()
{
	// Cleared before the base reset so the next session does not inherit a stale burst-done.
	this.m_IsBurstDoneReceived = false;
	super.onResetStates();
}


/**
 * Called to set auto-burst state.
 * @param cameraController Camera controller.
 * @param state New state.
 * @param immediateUpdate Whether to update camera parameters immediately or not.
 */
protected void onSetAutoBurstState(CameraController cameraController, AutoBurstState state, boolean immediateUpdate)
{
	// set capturing state
	cameraController.setCameraParameter("contiburst-state", state.parameterValue);
	// When false, only setCameraParameter is called here and doSetCameraParameters is not.
	if(immediateUpdate)
		cameraController.doSetCameraParameters();
}


/**
 * Set auto-burst state.
 * @param state New state.
 * @param immediateUpdate Whether to update camera parameters immediately or not.
 * @return Success or failure.
 */
protected final boolean setAutoBurstState(AutoBurstState state, boolean immediateUpdate)
{
	LOG.V(TAG, "setAutoBurstState(", state, ")");
	// check current state
	if (this.m_AutoBurstState == state)
		return true;
	// get camera controller
	CameraController cameraController = this.getCameraController();
	// On failure the cached state is not updated, so a later call with the same state tries again.
	if (cameraController == null)
	{
		LOG.W(TAG, "setAutoBurstState() - No camera controller to set capture state");
		return false;
	}
	// set capturing state
	LOG.V(TAG, "setAutoBurstState() - Set capture state to '" + state.parameterValue + "'");
	// The cache is updated only after this call returns, so an exception leaves the old value in
	// place.
	this.onSetAutoBurstState(cameraController, state, immediateUpdate);
	// update state
	this.m_AutoBurstState = state;
	return true;
}


@Override
public boolean startBurstShots()
{
	// check state
	this.threadAccessCheck();
	if (!this.isRunning())
	{
		LOG.E(TAG, "startBurstShots() - Component is not running");
		return false;
	}
	// take one shot / start burst shots
	LOG.V(TAG, "startBurstShots()");
	// Only Ready starts a new capture. TakingOneShot requests no picture, and its in-flight shot
	// is relabelled as burst by the state change below.
	switch (this.burstCameraState.getValue())
	{
		case Ready:
			// set burst state
			if (!this.setAutoBurstState(AutoBurstState.Capturing, true))
			{
				LOG.E(TAG, "startBurstShots() - Fail to set auto-burst state");
				return false;
			}
			// take picture
			if (!this.takePicture(true))
				return false;
			break;
		case TakingBurstShots:
			LOG.V(TAG, "startBurstShots() - Already taking burst shots");
			break;
		case TakingOneShot:
			LOG.V(TAG, "startBurstShots() - Taking one shot, start burst shots later");
			break;
		default:
			LOG.E(TAG, "startBurstShots() - Current burst camera state is " + this.burstCameraState);
			return false;
	}
	// Reached for Ready, TakingBurstShots and TakingOneShot.
	this.burstCameraState.setValue(this.propertyOwnerKey, BurstCameraState.TakingBurstShots);
	return true;
}
@Override
public void stopBurstShots()
{
	// check state
	this.threadAccessCheck();
	if (!this.isRunning())
	{
		LOG.E(TAG, "stopBurstShots() - Component is not running");
		return;
	}
	// stop burst shots
	LOG.V(TAG, "stopBurstShots()");
	switch (this.burstCameraState.getValue())
	{
		case TakingBurstShots:
			{
				LOG.W(TAG, "stopBurstShots() - Stop burst shots");
				// With at least one shutter, Done is written and the code then either waits for
				// burst-done or replays the one already received.
				if (this.numberOfReceivedShutters.getValue() > 0)
				{
					this.setAutoBurstState(AutoBurstState.Done, true);
					// set timeout
					if (!this.m_IsBurstDoneReceived)
					{
						long timeout = 5 * 1000;
						this.sendMessage(this, MSG_HTC_TIMEOUT, timeout);
					}
					else
					{
						// post burst-done call-back
						LOG.W(TAG, "stopBurstShots() - Burst-done call-back is received");
						// Deferred so the replay runs after StoppingBurstShots is set below.
						// Called directly, it would see TakingBurstShots with shutters above zero
						// and return without completing.
						this.invokeAsync(new Runnable()
						{
							@Override
							public void run()
							{
								AutoBurstCameraBase.this.onBurstDoneReceived();
							}
						});
					}
				}
				else
				{
					LOG.W(TAG, "stopBurstShots() - First shutter call-back has not been received, stop burst shots later");
					// Queued before the state change, but handled only after it, so the timeout
					// handler finds StoppingBurstShots and completes the session.
					this.sendMessage(this, MSG_SHUTTER_TIMEOUT, 0L);
					this.setAutoBurstState(AutoBurstState.Done, true);
				}
				// Later shutter, burst-done and timeout handling all rely on this state.
				this.burstCameraState.setValue(this.propertyOwnerKey, BurstCameraState.StoppingBurstShots);
				break;
			}
		case StoppingBurstShots:
			LOG.W(TAG, "stopBurstShots() - Already stopping burst shots");
			break;
		case TakingOneShot:
		case Ready:
		// No capture is in progress, so the call is only logged.
		default:
			LOG.W(TAG, "stopBurstShots() - Current burst camera state is " + this.burstCameraState);
			break;
	}
}
}
