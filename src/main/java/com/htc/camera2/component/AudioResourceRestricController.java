/*
 * Warns the user with a toast when video recording cannot get audio because a wifi call or another
 * high-priority process holds the audio resource. Initialization posts a setup message to itself,
 * and setup installs two paths: a trigger on preview start that checks the audio owner on the
 * shared background worker, and a captureFailedEvent handler added on the camera thread once it
 * runs. Both paths post MSG_SHOW_TOAST back to this component with the toast type in arg1.
 * Switching to a capture mode without video removes any pending toast message.
 */
package com.htc.camera2.component;

import android.os.Message;

import com.htc.camera2.CameraThread;
import com.htc.camera2.CaptureEventArgs;
import com.htc.camera2.CaptureFailedReason;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.IAudioManager;
import com.htc.camera2.ISharedBackgroundWorker;
import com.htc.camera2.IToastManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.trigger.Trigger;

public class AudioResourceRestricController extends UIComponent
{

	/**
	 * Runs on the shared background worker; only a wifi-calling owner or another high-priority
	 * owner leads to a toast, and any other result posts nothing.
	 */
	private final Runnable m_checkOwnAudioResourceHighPriorityProcessRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			IAudioManager audioManager = getUIComponent(IAudioManager.class);
			if(audioManager != null)
			{
				IAudioManager.ProcessType mOwnProcess = audioManager.checkOwnAudioResourceProcess();
				if(mOwnProcess == IAudioManager.ProcessType.Kineto_SmartWifi)
				{
					// audio resource is held by wifi calling process
					sendMessage( AudioResourceRestricController.this, MSG_SHOW_TOAST, TOAST_TYPE_WIFI_CALL, TOAST_SHOW_TIME_2SEC, null, DELAY_TIME_FOR_TOAST_2SEC, true );
				}
				else if(mOwnProcess == IAudioManager.ProcessType.Other_HightPriority_Process)
				{
					// Posted with DELAY_TIME_FOR_TOAST_2SEC, so switching to a mode without video
					// within those 2000 ms removes it before it shows.
					sendMessage( AudioResourceRestricController.this, MSG_SHOW_TOAST, TOAST_TYPE_NO_AUDIO_RES, TOAST_SHOW_TIME_2SEC, null, DELAY_TIME_FOR_TOAST_2SEC, true );
				}
			}
		}
	};
	
	
	AudioResourceRestricController( HTCCamera cameraActivity )
	{
		// call base
		super("AudioResourceRestricController", true, cameraActivity, 0);

	}
	
	@Override
	protected void handleMessage(Message msg)
	{
		switch (msg.what) 
		{
		    case MSG_SHOW_TOAST:
		    {
		    	// Only arg1 is read; it is TOAST_TYPE_WIFI_CALL or TOAST_TYPE_NO_AUDIO_RES, which
		    	// showToast maps to a string.
		    	int type = msg.arg1;
		    	showToast(type);
		    	break;
		    }
		    case MSG_SETUP_CALLBACK:
		    {
		    	setupCallback();
		    	break;
		    }
			default:
			{
				super.handleMessage( msg );
				break;
			}
		}
	}
	
	@Override
	protected void initializeOverride()
	{
		// call base
		super.initializeOverride();
		// Setup is deferred through this component's own message queue rather than run inline
		// during initialization.
		sendMessage(this, MSG_SETUP_CALLBACK);
	}

	private void setupCallback() 
	{
		HTCCamera camera = getCameraActivity();
		// check audio resource process when preview starts in a mode supporting video,
		// a toast is sent to notify user if the resource is held by another process
		legacyTriggers.add(new Trigger(camera.isPreviewStarted, true)
		{
		    @Override
		    protected void onEnter()
		    {
		    	// request to check audio resource priority process
				ICaptureModeManager captureModeManager = getUIComponent(ICaptureModeManager.class);
				// The audio-owner check is queued only when the current capture mode supports
				// video; photo-only modes never query the owner.
				if(captureModeManager != null && captureModeManager.captureMode.getValue().isVideoModeSupported.getValue())
				{
					ISharedBackgroundWorker sharedBackgroundWorker = getCameraActivity().getComponentManager().getComponent(ISharedBackgroundWorker.class);
					sharedBackgroundWorker.enqueueTask(m_checkOwnAudioResourceHighPriorityProcessRunnable);
				}
		    }
		});
		
		// remove pending notify message as user changes to a mode without video
		ICaptureModeManager captureModeManager = getUIComponent(ICaptureModeManager.class);
		if(captureModeManager != null)
		{
			captureModeManager.captureMode.addChangedCallback(new PropertyChangedCallback<CaptureMode>()
			{
				@Override
				public void onPropertyChanged( Property<CaptureMode> sender, PropertyChangedEventArgs<CaptureMode> e )
				{
					// A mode without video cannot be blocked by the audio owner, so any pending or
					// delayed toast message is dropped.
					if(!e.newValue.isVideoModeSupported.getValue())
					{
						removeMessages(AudioResourceRestricController.this, MSG_SHOW_TOAST);
					}
				}
			});
		}
		// Capture-failure handlers are installed only after isCameraThreadRunning becomes true,
		// through onCameraThreadRunning.
		legacyTriggers.add(new Trigger(camera.isCameraThreadRunning, true)
		{
		    @Override
		    protected void onEnter()
		    {
		    	onCameraThreadRunning();
		    }
		});
	}

	private void showToast(int type)
	{
		ICaptureModeManager captureModeManager = getUIComponent(ICaptureModeManager.class);
		IToastManager toastManager = getUIComponent(IToastManager.class);
		// Both managers are required; if either is missing only a warning is logged and no toast
		// appears.
		if(toastManager != null && captureModeManager != null)
		{
			CaptureMode mode = captureModeManager.captureMode.getValue();
			// The mode is read again when the toast is due, so a mode that no longer supports
			// video shows nothing. Example: a mode with both photo and video and
			// TOAST_TYPE_WIFI_CALL shows unable_to_record_video_during_call, while a video-only
			// mode with the same type shows unable_to_perform_action_during_call.
			if(mode.isVideoModeSupported.getValue())
			{
				if(mode.isPhotoModeSupported.getValue())
				{
					if(type == TOAST_TYPE_WIFI_CALL)
					{
						toastManager.showToast(R.string.unable_to_record_video_during_call);
					}
					else
					{
						toastManager.showToast(R.string.unable_to_record_video_due_to_unavailabe_audio_resource);
					}
				}
				else
				{
					if(type == TOAST_TYPE_WIFI_CALL)
					{
						toastManager.showToast(R.string.unable_to_perform_action_during_call);
					}
					else
					{
						toastManager.showToast(R.string.unable_to_perform_action_due_to_unavailabe_audio_resource);
					}
				}
			}
			
		}
		else
		{
			LOG.W(TAG, "showToast - No IToastManager interface");
		}
	}
	
	private void onCameraThreadRunning()
	{
		// install event handlers in camera thread
		getCameraThread().invokeAsync(new Runnable(){
			@Override
			public void run()
			{
				LOG.V(TAG, "onCameraThreadRunning() - Setup event handlers in camera thread");
				CameraThread cameraThread = getCameraThread();
				// The handler is added inside the camera-thread runnable and forwards failures
				// back to this component as MSG_SHOW_TOAST with no delay.
				cameraThread.captureFailedEvent.addHandler(new EventHandler<EventArgs>(){
					@Override
					public void onEventReceived(Event<EventArgs> event, Object source, EventArgs data)
					{
						CaptureEventArgs args = (CaptureEventArgs)data;
						// The cast relies on captureFailedEvent carrying CaptureEventArgs; only
						// the WifiCalling and NoAudioResource reasons map to a toast, and other
						// reasons post nothing.
						if(args.failedReason == CaptureFailedReason.WifiCalling )
						{
							sendMessage(AudioResourceRestricController.this, MSG_SHOW_TOAST, TOAST_TYPE_WIFI_CALL, 0, null, true);
						}
						else if(args.failedReason == CaptureFailedReason.NoAudioResource)
						{
							sendMessage(AudioResourceRestricController.this, MSG_SHOW_TOAST, TOAST_TYPE_NO_AUDIO_RES, 0, null, true);
						}
					}
				});
			}
		});
	}	
	
	private static final int DELAY_TIME_FOR_TOAST_2SEC = 2000;//2sec  
	
	private static final int MSG_SHOW_TOAST = 10000;
	private static final int MSG_SETUP_CALLBACK = 10100;
	private static final int TOAST_TYPE_WIFI_CALL = 2;
	private static final int TOAST_TYPE_NO_AUDIO_RES = 1;
	private static final int TOAST_SHOW_TIME_2SEC = 0; //Toast.LENGTH_SHORT
}
