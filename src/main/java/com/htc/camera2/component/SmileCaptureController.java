/*
 * Switches smile capture on or off in the camera driver and forwards smile detections to a
 * SmileCaptureUI. Two messages on the camera thread carry the state: one attaches the UI, the
 * other sets m_IsEnabled and writes the driver parameters. Two camera-thread events trigger
 * detection: an HTC callback with type 1 and arg1 1 (only when smile-from-face is unsupported),
 * and the MTK smile callback. Each posts message 10001 to the UI, but only while enabled and with
 * a UI attached.
 */
package com.htc.camera2.component;

import android.os.Message;

import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraThread;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HtcCallbackEventArgs;
import com.htc.camera2.LOG;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;

/**
 * Represents the component for Smile-Capture controlling.
 */
final class SmileCaptureController extends CameraThreadComponent
{
	
	// Update smile-capture state.
	private static final int MSG_QUEUE_NOTIFY_TAKE_PHOTO = 10002;
	// Attach smile-capture UI.
	private static final int MSG_QUEUE_START_SMILE_CAPTURE = 10001;
	/**
	 * Written only by updateSmileCaptureState. It gates both event handlers, so detections are
	 * ignored until an enable message arrives.
	 */
	private boolean m_IsEnabled;
	private SmileCaptureUI m_UI;
	
	/**
	 * Initialize new SmileCaptureController instance.
	 * @param cameraThread Associated camera thread.
	 */
	SmileCaptureController(CameraThread cameraThread)
	{
		super("Smile-Capture Controller", true, cameraThread);
	}

	
	@Override
	protected void deinitializeOverride()
	{
		// Dropping the UI means any later detection only logs an error.
		m_UI = null;
		super.deinitializeOverride();
	}
	
	
	@Override
	protected void handleMessage(Message msg)
	{
		switch(msg.what)
		{
			// attach UI to notify
			case MSG_QUEUE_START_SMILE_CAPTURE:
				// msg.obj must be a SmileCaptureUI, and it replaces any UI attached before.
				m_UI = (SmileCaptureUI) msg.obj;
				break;
				
			// update smile-capture state
			case MSG_QUEUE_NOTIFY_TAKE_PHOTO:
				// msg.obj must be a Boolean. Passing true applies the legacy-API parameters to the
				// device at once.
				this.updateSmileCaptureState(((Boolean)msg.obj).booleanValue(), true);
				break;
			
			default:
				super.handleMessage(msg);
				break;
		}
	}
	
	
	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();
		
		// attach to events
		final CameraThread cameraThread = this.getCameraThread();
		cameraThread.HtcCallbackReceivedEvent.addHandler(new EventHandler<HtcCallbackEventArgs>()
		{
			@Override
			public void onEventReceived(Event<HtcCallbackEventArgs> event, Object sender, HtcCallbackEventArgs e)
			{
				CameraController cameraController = getCameraController();
				if (cameraController != null && !cameraController.isSmileFromFaceSupported() && e.type == 1 && e.arg1 == 1 && m_IsEnabled)
				{
					if (m_UI != null)
					{
						// The message is sent to the UI's queue rather than this component's, so
						// handling it is up to the UI.
						sendMessage(m_UI, 10001, true);
					}
					else
					{
						LOG.E(TAG, "No UI to notify auto smile-capture");
					}
				}
			}
		});
		cameraThread.mtkSmileCallbackEvent.addHandler(new EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs e)
			{
				if(m_IsEnabled)
				{
					LOG.V(TAG, "onEventReceived - mtkSmileCallbackEvent");
					if (m_UI != null)
					{
						sendMessage(m_UI, 10001, true);
					}
					else
					{
						LOG.E(TAG, "No UI to notify auto smile-capture");
					}
				}
			}
		});
	}
	
	
	private void updateSmileCaptureState(boolean enabled, boolean updateCameraSettings)
	{
		LOG.V(TAG, "updateSmileCaptureState(", enabled, ")");
		m_IsEnabled = enabled;

		// check camera controller
		CameraController cameraController = this.getCameraController();
		if (cameraController == null)
		{
			LOG.E(TAG, "updateSmileCaptureState() - No camera controller");
			return;
		}
		
		// The Camera2 API takes a single boolean, while the legacy API chooses one of three option
		// values. Blink detection applies only when smile capture is off, the device supports
		// blink detection and the preference is on.
		if (cameraController.getCameraAPI() == CameraAPI.V2) {
			cameraController.setCamera2Parameter("smile_capture", enabled, true);
		}
		else {
			// enable smile capture, blink detection, or neither
			if (enabled)
			{
				cameraController.setCameraParameter("ola-sbd-options", "120");
				LOG.W(TAG, "updateSmileCaptureState() - Enable smile-capturer");
			}
			else if (DisplayDevice.supportBlinkDetect() && this.getSettings().getBoolean("pref_blink detection", false))
			{
				cameraController.setCameraParameter("ola-sbd-options", "103");
				LOG.W(TAG, "updateSmileCaptureState() - Enable blink");
			}
			else
			{
				cameraController.setCameraParameter("ola-sbd-options", "100");
				LOG.W(TAG, "updateSmileCaptureState() - None");
			}
			// apply settings to device
			if (updateCameraSettings)
			{
				// A failure is logged and not rethrown, and m_IsEnabled keeps the new value.
				try
				{
					cameraController.doSetCameraParameters();
				}
				catch (Throwable ex)
				{
					LOG.E(TAG, "updateSmileCaptureState() - Cannot apply settings", ex);
				}
			}
		}
	}
}
