/*
 * Binds the camera activity to a remote dual-lens service and hands it the paths of saved
 * dual-lens still images. It aborts the service while video mode, recording, Zoe or an outstanding
 * suspension handle is active, and resumes it afterward. Callbacks registered in
 * initializeOverride turn activity pause and resume into MSG_SERVICE_UNBIND and MSG_SERVICE_BIND
 * messages for handleMessage, and turn camera-state changes into suspend or resume calls. Saved
 * paths wait in m_FilePathQueue until startDualLensService finds no still capture or recording in
 * progress. Unbinding on pause waits until every started capture in m_OnGoingCaptures has saved
 * its last media, failed or been canceled.
 */
package com.htc.camera2.duallens;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CaptureEventArgs;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.LOG;
import com.htc.camera2.RecordingState;
import com.htc.camera2.SessionHandle;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.io.MediaSaveEventArgs;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.trigger.Trigger;
import com.htc.camera2.zoe.IZoeController;
import com.htc.duallensservice.IDuallensService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

final class DualLensServiceManager extends IDualLensServiceManager
{
	//
	// CONSTRUCTOR
	//
	DualLensServiceManager(CameraThread cameraThread)
	{
		// The message queue (true) is what lets handleMessage receive the bind and unbind messages
		// posted from the activity's pause callback.
		super("Dual-lens Service Manager", true, cameraThread, false);
	}
	
	
	//
	// PRIVATE CONSTANTS
	//
	private static final int MSG_SERVICE_UNBIND = 10001;
	private static final int MSG_SERVICE_BIND = 10002;
	
	
	//
	// PRIVATE FIELDS
	//
	private DualLensServiceConnection m_DualLensServiceConnection;
	/**
	 * Null until the connection callback reaches onServiceBound; cleared on unbind or disconnect,
	 * and every service call checks it first.
	 */
	private IDuallensService m_DualLensService;
	private IZoeController m_ZoeController;
	/**
	 * Result of the activity's bindService; unbindService only calls the activity's unbindService
	 * when this is true.
	 */
	private boolean m_IsServiceBound;
	/**
	 * Set by the bind and unbind messages; while true, the last tracked capture to finish triggers
	 * unbinding.
	 */
	private boolean m_IsActivityPaused;
	
	/**
	 * Image paths waiting for initalizeEngine; filled by onMediaSaved and drained by
	 * startDualLensService only when no capture or recording is busy.
	 */
	private final Queue<String> m_FilePathQueue = new LinkedList<String>();
	/**
	 * Captures that have started but have not yet saved their last media, failed or been canceled.
	 */
	private final ArrayList<CaptureHandle> m_OnGoingCaptures = new ArrayList<CaptureHandle>();
	/**
	 * Outstanding tokens from suspendDualLensService; canResumeDualLensService refuses while any
	 * remain.
	 */
	private final ArrayList<Handle> m_SuspensionHandles = new ArrayList<Handle>();
	
	
	//
	// PRIVATE METHODS
	//
	private void bindService()
	{
		// ignore if bind already
		if(this.m_DualLensServiceConnection != null)
			return;
		
		final Intent intent = new Intent("com.htc.duallensservice.ConnectRemoteService");
		intent.setPackage("com.htc.albumgp");
		try
		{
			// startService returns null when no matching service exists, and binding is skipped in
			// that case.
			if(this.getCameraActivity().startService(intent) != null)
			{
				// bind to the started service
				LOG.V(TAG, "bindService() - Bind dual-lens service");
				// The connection is stored before binding, so later bindService calls return early
				// even if binding returned false, until unbindService clears it.
				this.m_DualLensServiceConnection = new DualLensServiceConnection();
				this.m_IsServiceBound = this.getCameraActivity().bindService(intent, this.m_DualLensServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				LOG.W(TAG, "bindService() - Fail to start dual-lens service");
		}
		catch(Throwable ex)
		{
			LOG.E(TAG, "bindService() - Fail to start dual-lens service", ex);
		}
	}
	
	
	/**
	 * Returns false if any suspension token is held, Zoe is active or the camera mode is Video, in
	 * that order of checks.
	 */
	private boolean canResumeDualLensService()
	{
		// check suspension handles
		if(this.m_SuspensionHandles.size() > 0)
		{
			LOG.W(TAG, "canResumeDualLensService() - Service is suspended by other component");
			return false;
		}
		// check Zoe
		if(this.m_ZoeController != null && this.m_ZoeController.isZoeActive.getValue())
		{
			LOG.W(TAG, "canResumeDualLensService() - Zoe is active");
			return false;
		}
		// check camera mode
		if(this.getCameraMode().equals(CameraMode.Video))
		{
			LOG.W(TAG, "canResumeDualLensService() - Camera mode is video");
			return false;
		}
		// pass
		return true;
	}
	
	
	/**
	 * Unbinding first forces a resume, so the remote service is not left aborted after this
	 * component goes away.
	 */
	@Override
	protected void deinitializeOverride()
	{
		// unbind service
		this.unbindService();
		
		// call super
		super.deinitializeOverride();
	}
	
	
	@Override
	protected void handleMessage(Message msg)
	{
		switch(msg.what)
		{
			case MSG_SERVICE_BIND:
				// The paused flag is cleared before binding, so a later capture completion does
				// not unbind the fresh connection.
				this.m_IsActivityPaused = false;
				this.bindService();
				break;
				
			case MSG_SERVICE_UNBIND:
				this.m_IsActivityPaused = true;
				// With captures still pending, unbinding is left to onMediaSaved or
				// onCaptureFailedOrCanceled once the list empties.
				if(this.m_OnGoingCaptures.size() == 0)
				{
					LOG.V(TAG, "handleMessage() - Activity is paused, unbind service");
					this.unbindService();
				}
				else
					LOG.W(TAG, "handleMessage() - Activity is paused but not all media are saved, unbind service later");
				break;
				
			default:
				super.handleMessage(msg);
				break;
		}
	}
	
	
	/**
	 * The Zoe controller is fetched before any callback is added, because canResumeDualLensService
	 * and the Zoe callback read it; bindService runs last, after every handler is in place.
	 */
	@Override
	protected void initializeOverride()
	{
		// call super
		super.initializeOverride();
		
		// get component
		this.m_ZoeController = this.getCameraThreadComponent(IZoeController.class);
		
		// prepare
		final CameraThread cameraThread = this.getCameraThread();
		
		// bind/unbind service when activity is resumed/paused
		this.getCameraActivity().invokeAsync(new Runnable()
		{
			@Override
			public void run()
			{
				// add callback
				HTCCamera cameraActivity = DualLensServiceManager.this.getCameraActivity();
				// This callback is registered inside invokeAsync on the activity, and it only
				// posts messages so that binding state changes on this component's own queue.
				cameraActivity.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>()
				{
					@Override
					public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
					{
						if(e.newValue)
						{
							// Removing the opposite pending message means only the latest pause
							// state is acted on; a quick pause then resume leaves just
							// MSG_SERVICE_BIND.
							DualLensServiceManager.this.removeMessages(MSG_SERVICE_BIND);
							DualLensServiceManager.this.sendMessage(DualLensServiceManager.this, MSG_SERVICE_UNBIND, true);
						}
						else
						{
							DualLensServiceManager.this.removeMessages(MSG_SERVICE_UNBIND);
							DualLensServiceManager.this.sendMessage(DualLensServiceManager.this, MSG_SERVICE_BIND, true);
						}
					}
				});
				
				// unbind if activity is already paused
				if(cameraActivity.isActivityPaused.getValue())
					DualLensServiceManager.this.sendMessage(DualLensServiceManager.this, MSG_SERVICE_UNBIND);
			}
		});
		
		// Resume/suspend service when camera mode is changed
		cameraThread.mode.addChangedCallback(new PropertyChangedCallback<CameraMode>() 
		{
			@Override
			public void onPropertyChanged(Property<CameraMode> property, PropertyChangedEventArgs<CameraMode> e)
			{
				// Any mode other than Video requests a resume, but resumeDualLensServiceInternal
				// still checks canResumeDualLensService, so Zoe or a held token keeps it
				// suspended.
				if(e.newValue == CameraMode.Video)
					DualLensServiceManager.this.suspendDualLensServiceInternal();
				else
					DualLensServiceManager.this.resumeDualLensServiceInternal(false);
			}
		});
		
		// Suspend/resume service when video recording starts/ends
		cameraThread.recordingState.addChangedCallback(new PropertyChangedCallback<RecordingState>()
		{
			@Override
			public void onPropertyChanged(Property<RecordingState> property, PropertyChangedEventArgs<RecordingState> e)
			{
				switch(e.newValue)
				{
					// Only Ready resumes and only Starting suspends; the other recording states
					// leave the service as it is.
					case Ready:
						DualLensServiceManager.this.resumeDualLensServiceInternal(false);
						break;
						
					case Starting:
						DualLensServiceManager.this.suspendDualLensServiceInternal();
						break;
						
					default:
						break;
				}
			}
		});
		
		// Resume dual-lens service when still picture capturing is completed
		this.legacyTriggers.add(new Trigger(cameraThread.takingPictureState, TakingPictureState.Ready)
		{
			@Override
			protected void onEnter()
			{
				// Resuming here also drains paths that startDualLensService deferred while the
				// picture was being taken.
				DualLensServiceManager.this.resumeDualLensServiceInternal(false);
			}
		});
		
		// Resume/suspend service when Zoe is started/stopped
		if(this.m_ZoeController != null)
		{
			this.m_ZoeController.isZoeActive.addChangedCallback(new PropertyChangedCallback<Boolean>()
			{
				@Override
				public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
				{
					if(e.newValue)
						DualLensServiceManager.this.suspendDualLensServiceInternal();
					else
						DualLensServiceManager.this.resumeDualLensServiceInternal(false);
				}
			});
		}
		
		// clean up on-going captures when capture failed/canceled
		cameraThread.captureCanceledEvent.addHandler(new EventHandler<CaptureEventArgs>()
		{
			@Override
			public void onEventReceived(Event<CaptureEventArgs> event, Object sender, CaptureEventArgs e)
			{
				DualLensServiceManager.this.onCaptureFailedOrCanceled(e.captureHandle);
			}
		});
		cameraThread.captureFailedEvent.addHandler(new EventHandler<CaptureEventArgs>()
		{
			@Override
			public void onEventReceived(Event<CaptureEventArgs> event, Object sender, CaptureEventArgs e)
			{
				DualLensServiceManager.this.onCaptureFailedOrCanceled(e.captureHandle);
			}
		});
		
		// add new on-going capture
		cameraThread.captureStartedEvent.addHandler(new EventHandler<CaptureEventArgs>()
		{
			@Override
			public void onEventReceived(Event<CaptureEventArgs> event, Object sender, CaptureEventArgs e)
			{
				// Each started capture is tracked until its last media is saved or it fails or is
				// canceled.
				DualLensServiceManager.this.m_OnGoingCaptures.add(e.captureHandle);
			}
		});
		
		// handle file path when media is saved
		cameraThread.addEventHandler(CameraThread.EVENT_MEDIA_SAVED, new com.htc.camera2.base.EventHandler<MediaSaveEventArgs>()
		{
			@Override
			public void onEventReceived(Object sender, EventKey<MediaSaveEventArgs> eventKey, MediaSaveEventArgs e)
			{
				DualLensServiceManager.this.onMediaSaved(e);
			}
		});
		
		// bind service
		this.bindService();
	}
	
	
	private void onCaptureFailedOrCanceled(CaptureHandle captureHandle)
	{
		// Null or untracked handles return early, so only the end of a tracked capture can trigger
		// unbinding.
		if(captureHandle == null || !this.m_OnGoingCaptures.remove(captureHandle))
			return;
		if(this.m_IsActivityPaused && this.m_OnGoingCaptures.size() == 0)
		{
			LOG.W(TAG, "onCaptureFailedOrCanceled() - Activity is paused and all media are saved, unbind service");
			this.unbindService();
		}
	}
	
	
	private void onServiceBound(IDuallensService service)
	{
		LOG.W(TAG, "onServiceBound() - Dual-lens service connected");
		this.m_DualLensService = service;
		// A service that connects while in video mode, with Zoe active or with a token held is
		// aborted at once.
		if(!this.canResumeDualLensService())
			this.suspendDualLensServiceInternal();
	}
	
	
	/**
	 * The finally block runs on every early return as well, so unbinding after pause happens even
	 * when the saved media is not a dual-lens image.
	 */
	private void onMediaSaved(MediaSaveEventArgs e)
	{
		// update on-going captures
		if(e.captureHandle != null && e.isLastMediaInCapture)
			this.m_OnGoingCaptures.remove(e.captureHandle);
		
		try
		{
			// check media info
			if(e.mediaInfo.isImage() == false)
				return;
			if(e.mediaInfo.filePath == null)
				return;
			if(e.mediaInfo.isDualLens == null || e.mediaInfo.isDualLens == false)
				return;
			
			// check file name
			if(e.isLastMediaInCapture)
			{
				// For the last media of a capture, burst files are skipped unless they are the
				// cover; for example a name ending in "_BURST_COVER.jpg" passes both patterns and
				// is kept.
				if(e.mediaInfo.filePath.fileName.matches(".+_BURST.+")
						&& !e.mediaInfo.filePath.fileName.matches(".+_COVER\\..+"))
					return;
			}
			else
			{
				// For media that is not the last of its capture, only cover files pass, and cover
				// files whose names start with "ZOE_" are skipped.
				if(!e.mediaInfo.filePath.fileName.matches(".+_COVER\\..+")
						|| e.mediaInfo.filePath.fileName.matches("^ZOE_.+"))	// ignore Zoe image
					return;
			}
			
			// check service
			if(this.m_DualLensService == null)
			{
				LOG.W(TAG, "onMediaSaved() - No dual-lens service");
				return;
			}
			
			// handle media
			this.m_FilePathQueue.add(e.mediaInfo.getFullPath());
			this.startDualLensService();
		}
		finally
		{
			// unbind service if all media saved on paused
			if(this.m_IsActivityPaused && this.m_OnGoingCaptures.size() == 0)
			{
				LOG.W(TAG, "onMediaSaved() - Activity is paused and all media are saved, unbind service");
				this.unbindService();
			}
		}
	}
	
	
	@Override
	public void resumeDualLensService(Handle handle)
	{
		this.threadAccessCheck();
		LOG.V(TAG, "resumeDualLensService() - Handle : ", handle);
		if(handle == null)
		{
			LOG.W(TAG, "resumeDualLensService() - Null handle");
			return;
		}
		// A null or unknown handle returns early, so a repeated resume cannot release a suspension
		// held by another caller.
		if(!this.m_SuspensionHandles.remove(handle))
		{
			LOG.W(TAG, "resumeDualLensService() - Invalid handle");
			return;
		}
		// Only the removal of the last token resumes; for example, with two tokens the first
		// resume just shrinks the list to one.
		if(this.m_SuspensionHandles.size() == 0)
			this.resumeDualLensServiceInternal(false);
	}
	
	
	private void resumeDualLensServiceInternal(boolean forceResume)
	{
		if(this.m_DualLensService == null)
			return;
		// forceResume bypasses the suspension checks; unbindService uses it so the service is
		// resumed before disconnecting.
		if(forceResume || this.canResumeDualLensService())
		{
			try
			{
				LOG.V(TAG, "resumeDualLensServiceInternal()");
				this.m_DualLensService.resume();
			}
			catch(Throwable ex)
			{
				LOG.E(TAG, "resumeDualLensServiceInternal() - Fail to resume dual-lens service", ex);
			}
			// After resuming, any paths queued while the service was suspended are delivered.
			this.startDualLensService();
		}
		else
			LOG.W(TAG, "resumeDualLensServiceInternal() - Resume service later");
	}
	
	
	@Override
	public boolean setDualLensServiceState(final String operation)
	{
		// This function can be called from another thread
		if(!this.isDependencyThread())
        {
            LOG.V(TAG, "setWarpOperation(", operation, ") - Called from another thread");
            // Off the dependency thread, the call re-runs itself through invokeAsync, and the
            // returned value is that of invokeAsync, not of forceWarp.
            return this.invokeAsync(new Runnable()
            {
                @Override
                public void run()
                {
                    DualLensServiceManager.this.setDualLensServiceState(operation);
                }
            });
        }
		
        // check service status
		if(this.m_DualLensService == null)
		{
			LOG.W(TAG, "setWarpOperation() - No dual-lens service");
			return false;
		}
		
		// call service
		try
		{
			LOG.V(TAG, "setWarpOperation(", operation, ")");
			this.m_DualLensService.forceWarp(operation);
			return true;
		}
		catch(RemoteException ex)
		{
			LOG.E(TAG, "setWarpOperation() - Fail to set warp operation", ex);
		}
		return false;
	}
	
	
	/**
	 * Returns without touching the queue when the service is missing or a capture or recording is
	 * busy, so a later media save or resume retries the same paths.
	 */
	private void startDualLensService()
	{
		// check file path queue
		if(this.m_FilePathQueue.size() == 0)
			return;
		
		// check service
		if(this.m_DualLensService == null)
		{
			LOG.W(TAG, "startDualLensService() - No dual-lens service");
			return;
		}
		
		final CameraThread cameraThread = this.getCameraThread();
		
		// check take picture state
		switch(cameraThread.takingPictureState.getValue())
		{
			case Processing:
			case TakingPicture:
			case Starting:
				LOG.W(TAG, "startDualLensService() - Taking picture state is " + cameraThread.takingPictureState + ", start service later");
				return;
			default:
				break;
		}
		
		// check recording state
		switch(cameraThread.recordingState.getValue())
		{
			case Pausing:
			case Resuming:
			case Starting:
			case Started:
			case Stopping:
				LOG.W(TAG, "startDualLensService() - Recording state is " + cameraThread.recordingState + ", start service later");
				return;
			default:
				break;
		}
		
		// call service
		while(this.m_FilePathQueue.size() > 0)
		{
			// Each path is removed before the call, so a path whose call throws is logged and
			// dropped, not retried.
			final String filePath = this.m_FilePathQueue.poll();
			try
			{
				LOG.V(TAG, "startDualLensService() - File path : ", filePath);
				this.m_DualLensService.initalizeEngine(filePath, "CameraShot");
			}
			catch(Throwable e)
			{
				LOG.E(TAG, "startDualLensService() - Fail to notify dual-lens service", e);
			}
		}
	}
	
	
	@Override
	public Handle suspendDualLensService()
	{
		this.threadAccessCheck();
		SessionHandle handle;
		// When the component is not running, no token is created and null is returned.
		if(!this.isRunning())
		{
			LOG.W(TAG, "suspendDualLensService() - Component is not running");
			handle = null;
		}
		else
		{
			handle = new SessionHandle("DualLensServiceSuspension");
			this.m_SuspensionHandles.add(handle);
			LOG.V(TAG, "suspendDualLensService() - Handle : ", handle, ", handle count : ", this.m_SuspensionHandles.size());
			// Only the first token aborts the service; further tokens just add to the count.
			if(this.m_SuspensionHandles.size() == 1)
				this.suspendDualLensServiceInternal();
		}
		return handle;
	}
	
	
	private void suspendDualLensServiceInternal()
	{
		if(this.m_DualLensService != null)
		{
			try
			{
				LOG.V(TAG, "suspendDualLensServiceInternal()");
				// Failures from abort are logged and swallowed, so callers proceed as if the
				// service were suspended.
				this.m_DualLensService.abort();
			}
			catch(Throwable ex)
			{
				LOG.E(TAG, "suspendDualLensServiceInternal() - Fail to abort dual-lens service", ex);
			}
		}
	}
	
	
	private void unbindService()
	{
		if(this.m_DualLensServiceConnection != null)
		{
			// resume service
			this.resumeDualLensServiceInternal(true);
			
			// unbind service
			if(this.m_IsServiceBound)
			{
				try
				{
					LOG.V(TAG, "unbindService() - Unbind dual-lens service");
					this.getCameraActivity().unbindService(this.m_DualLensServiceConnection);
				}
				catch(Throwable ex)
				{
					LOG.E(TAG, "unbindService() - Fail to unbind service", ex);
				}
				finally
				{
					this.m_IsServiceBound = false;
				}
			}
			
			// clear fields
			this.m_DualLensServiceConnection = null;
			this.m_DualLensService = null;
		}
	}
	
	
	//
	// NESTED CLASSES
	//
	private final class DualLensServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is converted on the calling thread, and the rest of the work is posted to
			// this component's thread.
			final IDuallensService dualLensService = IDuallensService.Stub.asInterface(service);
			DualLensServiceManager.this.invokeAsync(new Runnable()
			{
				@Override
				public void run()
				{
					// The identity check discards callbacks from a connection that has since been
					// unbound or replaced.
					if(DualLensServiceManager.this.m_DualLensServiceConnection == DualLensServiceConnection.this)
						DualLensServiceManager.this.onServiceBound(dualLensService);
				}
			});
		}
		
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the service reference is cleared; the connection stays set, so bindService will
			// not rebind until unbindService runs.
			LOG.W(DualLensServiceManager.this.TAG, "onServiceConnected() - Dual-lens service disconnected");
			DualLensServiceManager.this.invokeAsync(new Runnable()
			{
				@Override
				public void run()
				{
					DualLensServiceManager.this.m_DualLensService = null;
				}
			});
		}
	}
}
