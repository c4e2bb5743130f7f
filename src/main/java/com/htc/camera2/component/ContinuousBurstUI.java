/*
 * Drives the app-side part of continuous burst capture. It decides per shot between 1-shot, 5-shot
 * and continuous mode from the current scene, the auto-detected scene and how long the capture
 * button is held. It then relays that choice to a ContinuousBurstController found by name on the
 * camera thread, and reacts to that controller's save-started and save-stopped messages. Activity
 * property callbacks, a delayed long-press message and the controller messages all meet in
 * handleMessage. They share the m_State, m_BurstMode and m_CanCapture fields. After a multi-photo
 * burst is saved, it builds media info for the cover picture and may open the album for
 * auto-review.
 */
package com.htc.camera2.component;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;

import com.htc.camera2.AutoDetectedScene;
import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.ExternalCommandEventArgs;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IAutoSceneController;
import com.htc.camera2.ICaptureBar;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IProcessingDialogManager;
import com.htc.camera2.IToastManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.Resolution;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.Util;
import com.htc.camera2.base.DynamicPropertyChangedListener;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.dualcamera.DualCaptureMode;
import com.htc.camera2.effect.AutoHdrScene;
import com.htc.camera2.effect.AutoScene;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.NoneEffect;
import com.htc.camera2.effect.SmartSceneDetectorScene;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.io.DCFPath;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.ISDCardUI;
import com.htc.camera2.io.Path;
import com.htc.camera2.mainbar.IExpandableMenuUI;
import com.htc.camera2.media.IThumbnailImagePool;
import com.htc.camera2.media.ImageMediaInfo;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rawphoto.IRawPhotoController;
import com.htc.camera2.trigger.Trigger;
import com.htc.camera2.ufocus.IUFocusController;
import com.htc.camera2.ui.IThumbnailImageButton;

import java.util.LinkedList;
import java.util.Locale;

/**
 * UI component for continuous burst.
 */
public final class ContinuousBurstUI extends UIComponent
{
	/**
	 * Media info for a saved burst: the base image info plus the bucket ID and photo count that
	 * startAlbum reads when it builds the review intent.
	 */
	private final class BurstMediaInfo extends ImageMediaInfo
	{
		public volatile String bucketID;
		public volatile int photoCount;
	}
	
	
	/**
	 * Handle to the capture bar's AutoHDR animation; it is closed before a new one is taken, so at
	 * most one is held at a time.
	 */
	private CaptureBar.AutoHDRAnimationHandle m_AutoHDRAnimationHandle;
	private IAutoSceneController m_AutoSceneController;
	/**
	 * Volatile because canCapture may read it outside the message thread. It is set true only when
	 * a burst-capable shot starts in STATE_UNDEFINED, and cleared on release, exit, pause and
	 * overheat.
	 */
	private volatile boolean m_CanCapture;
	private ICaptureBar m_CaptureBar;
	private ContinuousBurstController m_Controller;
	/**
	 * Photo count reported at save start; reset to -1 each time a burst-capable shot starts, and
	 * compared with the count at save stop only for logging.
	 */
	private int m_ExpectedPhotoCount;
	private IExpandableMenuUI m_ExpandableMenuUI;
	private IThumbnailImageButton m_ThumbnailButton;
	private IThumbnailImageButton.Appearance m_ThumbnailButtonAppearance;
	private CloseableHandle m_ThumbnailButtonAppHandle;
	/**
	 * Delay in milliseconds before a held capture button counts as a long press; defaults to 500
	 * and falls back to 500 on negative input.
	 */
	private int m_LongPressTimeout;
	/**
	 * Records whether the shutter callback arrived during the current shot, so updateBurstMode can
	 * still show the WDR dialog if 1-shot mode is chosen after the callback.
	 */
	private boolean m_IsShutterReceived;
	/**
	 * One of the BURST_MODE_ values; UNDEFINED means the long-press decision is still pending
	 * while the button is held.
	 */
	private int m_BurstMode = BURST_MODE_UNDEFINED;
	/**
	 * Processing dialog currently shown, either the WDR one for 1-shot or the saving one for
	 * multi-photo bursts; null when none is shown, which is what prevents a second dialog.
	 */
	private Handle m_ProcessingDialogHandle;
	/**
	 * System.nanoTime() at save start, subtracted at save stop to measure how long saving took.
	 */
	private long m_PhotoSavingStartedTime;
	private IRawPhotoController m_RawPhotoController;
	private ICaptureModeManager m_CaptureModeManager;
	private ISDCardUI m_SDCardUI;
	/**
	 * Capture progress of this component, one of the STATE_ values; the max-picture-count command
	 * is accepted only in STATE_UNDEFINED.
	 */
	private int m_State = STATE_UNDEFINED;
	private IToastManager m_ToastManager;
	/**
	 * Keyguard flags captured at initialization and on each resume; startAlbum uses them to pick
	 * the album action that bypasses the PIN when the device is locked securely.
	 */
	private boolean m_IsKeyguardLocked = false;
	private boolean m_IsKeyguardSecure = false;
	private IUFocusController m_UFocusController;
	private ICaptureResolutionManager m_ResolutionManager;
	/**
	 * An internal message to indicate following logic is caused by long-pressed the capture button or not.
	 */
	private static final int MSG_ON_CAPTURE_BUTTON_LONG_PRESSED = 10002;
	/**
	 * An internal message to notify that shutter callback is received.
	 */
	private static final int MSG_ON_SHUTTER_CALLBACK = 10003;
	/**
	 * An internal message to notify the start of burst capture.
	 */
	private static final int MSG_ON_BURST_CAPTURE_STARTED = 10010;
	/**
	 * An internal message to start AutoHDR animation
	 */
	private static final int MSG_START_AUTOHDR_ANIMATION = 10020;
	/**
	 * Message from controller to notify that photo saving started.
	 */
	private static final int MSG_PHOTO_SAVE_STARTED = 10000;
	/**
	 * Message from controller to notify that photo saving stopped.
	 */
	private static final int MSG_PHOTO_SAVE_STOPPED = 10001;
	// messages sent to controller
	private static final int MSG_ENTERED = 10000;
	/**
	 * MSG_ENTERED and MSG_EXITED reuse the values 10000 and 10001 of the save messages. That works
	 * because these are sent to the controller, while the save messages are received by this
	 * component's handleMessage.
	 */
	private static final int MSG_EXITED = 10001;
	/**
	 * The burst mode travels in arg1.
	 */
	private static final int MSG_SET_BURST_MODE = 10004;
	/**
	 * The maximum picture count travels in arg1.
	 */
	private static final int MSG_SET_MAX_PICTURE_COUNT = 10005;
	private static final int MSG_STOP_PLAY_SHUTTER_SOUND = 10006;
	/**
	 * Sent from startLongPressTimer with arg1 set to the long-press timeout minus 100 ms, for
	 * example 400 for a 500 ms timeout.
	 */
	private static final int MSG_START_PLAY_SHUTTER_SOUND = 10013;
	// burst modes
	private static final int BURST_MODE_UNDEFINED = 0;
	/**
	 * 1-shot is chosen for a short press, for AutoDetectedScene.None on long press, or on
	 * overheat.
	 */
	private static final int BURST_MODE_1_SHOT = 1;
	private static final int BURST_MODE_5_SHOT = 2;
	private static final int BURST_MODE_CONTINUOUS = 3;
	// states
	private static final int STATE_UNDEFINED = 0;
	/**
	 * Set when a burst-capable shot starts from STATE_UNDEFINED; onCaptureButtonLongPressed acts
	 * only in this state.
	 */
	private static final int STATE_APP_CAPTURING = 1;
	private static final int STATE_STOPPING_BY_RELEASE = 2;
	private static final int STATE_APP_SAVING = 2;
	/**
	 * Maximum picture count when continuous burst is limited.
	 */
	private static final int DEFAULT_MAX_PICTURE_COUNT_WHEN_BURST_LIMITED = 20;
	/**
	 * Saving time (in nanoseconds) regarded as low SD card performance.
	 */
	private static final long SD_CARD_LOW_SPEED_SAVING_TIME = 10000000000L;
	
	
	/**
	 * Initialize new ContinuousBurstUI instance.
	 * @param cameraActivity Camera activity.
	 */
	public ContinuousBurstUI(HTCCamera cameraActivity)
	{
		super("Continuous Burst UI", true, cameraActivity, 0);
	}
	
	
	/**
	 * Check whether continuous burst can be started or not.
	 * @return
	 * 		True if continuous burst can be started;
	 * 		Otherwise, false.
	 */
	public boolean canCapture()
	{
		// A plain read of the volatile flag; no checks are done here.
		return m_CanCapture;
	}
	
	
	/**
	 * Check whether continuous burst can currently be used or not.
	 * @return
	 * 		True as current environment has met continuous burst requirements;
	 * 		Otherwise, false.
	 */
	private boolean canUseContinuousBurst()
	{
		// Runs a chain of early-return checks; the first failing condition returns false. Only the
		// V1 camera API, the main camera, Photo mode, the burst setting enabled, no self-timer and
		// no effect pass.
		final HTCCamera cameraActivity = this.getCameraActivity();
		
		// check camera API
		if(!cameraActivity.cameraAPI.getValue().equals(CameraAPI.V1))
			return false;
		
		// check camera type
		if(this.getCameraType() != CameraType.Main)
			return false;
		
		// check camera mode
		if(this.getCameraMode() != CameraMode.Photo)
			return false;
		
		//check continuous burst setting
		if(!this.getSettings().getProperty(CameraSettings.PROPERTY_IS_CONTINUOUS_BURST_ENABLED))
			return false;
		
		//check self-timer
		if(cameraActivity.getProperty(HTCCamera.PROPERTY_HAS_SELF_TIMER))
			return false;
		
		//check effect
		if( !(cameraActivity.currentEffect.getValue() instanceof NoneEffect))
			return false;
		
		
		//check scene
		EffectBase currentScene = cameraActivity.currentScene.getValue();
		// A null scene passes; otherwise only AutoScene, AutoHdrScene or SmartSceneDetectorScene
		// are accepted.
		if( currentScene != null && 
				!((currentScene instanceof AutoScene) ||
				(currentScene instanceof AutoHdrScene)||
				(currentScene instanceof SmartSceneDetectorScene)
				))
		{
			LOG.V(TAG , "currentScene is not AutoScene or AutoHdrScene");
			return false;
		}
		
		// check if dual capture mode is active or not
		CaptureMode currentCaptureMode = null;
		if (this.m_CaptureModeManager != null) 
		{
			currentCaptureMode = this.m_CaptureModeManager.captureMode.getValue();
		}
		
		// Without a capture mode manager the dual-capture check is skipped, not failed.
		if (currentCaptureMode != null && currentCaptureMode instanceof DualCaptureMode) 
		{
			return false;
		}
		
		// RAW photo or an active UFocus also blocks burst; a missing controller for either one
		// counts as inactive.
		if(this.m_RawPhotoController != null && this.m_RawPhotoController.getProperty(IRawPhotoController.PROPERTY_IS_RAW_PHOTO_ENABLED))
			return false;
		else if (this.m_UFocusController != null
				&& this.m_UFocusController.getProperty(IUFocusController.PROPERTY_IS_UFOCUS_ACTIVE).booleanValue()) {
			return false;
		}
		
		return true;
	}


	/**
	 * Drops the controller reference so the next linkToController looks it up again, and destroys
	 * this component's properties before the base class deinitializes.
	 */
	@Override
	protected void deinitializeOverride() 
	{
		// release controller
		this.m_Controller = null;

		// destroy properties
		Property.destroyAllProperties(this);

		// call super
		super.deinitializeOverride();
	}
	
	
	/** 
	 * Whether continuous burst mode is entered or not.
	 */
	private final Property<Boolean> isEntered = Property.create("ContinuousBurstUI.IsEntered", 2, this, false);

	
	/**
	 * Called when entered continuous burst mode.
	 */
	public void enter()
	{
		LOG.V(TAG, "Enter");

		// Nothing further happens unless setValue returns true, so a repeated enter does not
		// disable the self-timer or notify the controller again.
		if(!this.isEntered.setValue(true)) return;

		// Only the V1 API path talks to the controller, matching canUseContinuousBurst, which
		// rejects other APIs.
		if(this.getCameraActivity().cameraAPI.getValue().equals(CameraAPI.V1))
		{
			final HTCCamera cameraActivity = this.getCameraActivity();
			cameraActivity.disableSelfTimer();

			// linkToController may look up the controller lazily here, and on first link it also
			// pushes the max picture count before MSG_ENTERED.
			if(this.linkToController())
				this.sendMessage(this.m_Controller, MSG_ENTERED);
			else
				LOG.E(TAG, "Cannot link to controller");
		}
	}
	
	
	/**
	 * Called when leaved continuous burst mode.
	 */
	public void exit()
	{
		LOG.V(TAG, "Exit");

		// Mirrors enter: it only proceeds when the property actually changes to false.
		if(!this.isEntered.setValue(false)) return;

		if(this.getCameraActivity().cameraAPI.getValue().equals(CameraAPI.V1))
		{
			this.m_CanCapture = false;

			final HTCCamera cameraActivity = this.getCameraActivity();
			cameraActivity.enableSelfTimer();

			// Cancels a pending long-press decision and AutoHDR highlight, so neither fires after
			// leaving burst mode.
			this.removeMessages(MSG_ON_CAPTURE_BUTTON_LONG_PRESSED);
			this.removeMessages(MSG_START_AUTOHDR_ANIMATION);
			if(this.m_Controller != null)
				this.sendMessage(this.m_Controller, MSG_EXITED);
			else
				LOG.E(TAG, "No controller to notify");
		}
	}
	
	
	/**
	 * Handle component specific message.
	 * @param msg Message to handle.
	 */
	@Override
	protected void handleMessage(Message msg)
	{
		// Receives both internal delayed messages and the controller's save notifications; unknown
		// codes fall through to the base class.
		switch(msg.what)
		{
			// on capture button long pressed
			case MSG_ON_CAPTURE_BUTTON_LONG_PRESSED:
				this.onCaptureButtonLongPressed((Boolean)msg.obj);
				break;
				
			// on photo started
			case MSG_PHOTO_SAVE_STARTED:
				this.onPhotoSaveStarted((CaptureHandle)msg.obj, msg.arg1);
				break;
				
			// on photo stopped
			case MSG_PHOTO_SAVE_STOPPED:
			{
				// Layout expected from the controller: [0] capture handle, [1] bucket ID, [2] file
				// path, [3] boxed orientation; arg1 carries the photo count.
				Object[] objs = (Object[])msg.obj;
				onPhotoSaveStopped((CaptureHandle)objs[0], msg.arg1, (String)objs[1], (Path)objs[2], (int)objs[3]);
				break;
			}
				
			// receive shutter callback
			case MSG_ON_SHUTTER_CALLBACK:
				// Shutter callbacks that arrive after the picture state has left TakingPicture are
				// ignored and do not set m_IsShutterReceived.
				if(!this.getCameraActivity().takingPictureState.isValueEquals(TakingPictureState.TakingPicture))
				{
					LOG.W(TAG, "MSG_ON_SHUTTER_CALLBACK - Receive shutter callback but not taking picture");
					break;
				}
				m_IsShutterReceived = true;
				// In 1-shot mode the shutter callback shows the WDR processing dialog once; it is
				// closed later in onPhotoSaveStarted or onPhotoSaveStopped.
				if(m_BurstMode == BURST_MODE_1_SHOT)
				{
					if(m_ProcessingDialogHandle == null)
					{
						m_ProcessingDialogHandle = showWdrProcessingDialog();
					}else {
						
						LOG.W(TAG, "MSG_ON_SHUTTER_CALLBACK - WDR processing is already shown.");
					}
				}
				break;
				
			// on burst capture started
			case MSG_ON_BURST_CAPTURE_STARTED:
				this.onBurstCaptureStarted();
				break;
				
			case MSG_START_AUTOHDR_ANIMATION:
				// Closes any previous highlight handle before taking a new one from the capture
				// bar, which is looked up lazily.
				if(m_AutoHDRAnimationHandle != null)
				{
					CloseableHandle.close(m_AutoHDRAnimationHandle);
					m_AutoHDRAnimationHandle = null;
				}
				
				if(m_CaptureBar == null)
				{
					m_CaptureBar = this.getComponent(ICaptureBar.class);
				}
				
				if(m_CaptureBar != null)
				{
					m_AutoHDRAnimationHandle = (CaptureBar.AutoHDRAnimationHandle) m_CaptureBar.getAutoHdrAnimationHandle();
					if(m_AutoHDRAnimationHandle != null)
					{
						LOG.V(TAG, "m_AutoHDRAnimationHandle.setHighlight(true)");
						m_AutoHDRAnimationHandle.setHighlight(true);
					}
				}
				
				break;
				
			default:
				super.handleMessage(msg);
				break;
		}
	}
	
	
	/**
	 * Initialize component.
	 */
	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();
		
		// Reads the persisted timeout with 500 ms as the default. startLongPressTimer later
		// overwrites it with 500 or 1100 whenever a capture bar is found.
		this.m_LongPressTimeout = this.getSettings().getInt("pref_continuous_burst_long_press_timeout", 500);
		if(this.m_LongPressTimeout < 0)
			this.m_LongPressTimeout = 500;
		this.m_ExpandableMenuUI = this.getUIComponent(IExpandableMenuUI.class);

		final HTCCamera cameraActivity = this.getCameraActivity();
		
		// add event handler
		cameraActivity.externalCommendReceivedEvent.addHandler(new EventHandler<ExternalCommandEventArgs>()
		{
			// Handles three debug commands: help, the long-press timeout, and the max picture
			// count; other commands are left unhandled for other listeners.
			@Override
			public void onEventReceived(Event<ExternalCommandEventArgs> event, Object sender, ExternalCommandEventArgs e)
			{
				// prepare
				String command = e.command;

				// help
				if(command.equals("help"))
				{
					e.response(TAG, "set_conti_burst_long_press_timeout TIMEOUT(Milliseconds)");
					e.response(TAG, "set_max_conti_burst_pictures PICTURE_COUNT");
				}

				// set continuous burst long-press timeout
				else if(command.equals("set_conti_burst_long_press_timeout"))
				{					
					// No argument resets the timeout to 500 ms; a negative value also becomes 500,
					// and a non-numeric one is reported without changing anything.
					if(e.arguments.length == 0) {
						m_LongPressTimeout = 500;
					} else  {
						try
						{
							m_LongPressTimeout = Integer.parseInt(e.arguments[0]);
							if(m_LongPressTimeout < 0)
								m_LongPressTimeout = 500;
						}
						catch(Throwable ex)
						{
							LOG.W(TAG, "onEventReceived() - Invalid timeout argument from external command");
							e.response(TAG, "Invalid timeout '" + e.arguments[0] + "'");
							e.setHandled();
							return;
						}
					}
					// The new timeout is persisted so initializeOverride reads it back next time.
					getSettings().set("pref_continuous_burst_long_press_timeout", m_LongPressTimeout);
					e.response(TAG, "Long-press timeout has been changed to " + m_LongPressTimeout + " ms");
					e.setHandled();
				}
				
				// set maximum picture count
				else if(command.equals("set_max_conti_burst_pictures"))
				{
					// Max picture count is only changed while no capture or save is in progress.
					if(m_State == STATE_UNDEFINED)
					{
						
						if(e.arguments.length == 0)
						{
							e.response(TAG, "No picture count specified");
							e.setHandled();
							return;
						}
						int pictureCount;
						try
						{
							pictureCount = Integer.parseInt(e.arguments[0]);
							// Zero or negative counts become 20; for example "0" sends 20 to the
							// controller.
							if(pictureCount <= 0)
								pictureCount = 20; 
						}
						catch(Throwable ex)
						{
							LOG.W(TAG, "onEventReceived() - Invalid picture count from external command");
							e.response(TAG, "Invalid picture count '" + e.arguments[0] + "'");
							e.setHandled();
							return;
						}
						if(linkToController())
						{
							sendMessage(m_Controller, MSG_SET_MAX_PICTURE_COUNT, pictureCount, 0, null);
							e.response(TAG, "Maximum picture count has been changed to " + pictureCount);
						}
						else
							e.response(TAG, "Cannot change maximum picture count due to no controller");
					}
					else
						e.response(TAG, "Cannot change maximum picture count due to current state");
					e.setHandled();
				}
			}
		});
		
		// add property changed callback
		cameraActivity.isPhotoCaptureButtonPressed.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			// Tracks the capture button: pressing starts the long-press timer, and releasing
			// cancels it and resolves the shot.
			@Override
			public void onPropertyChanged(Property<Boolean> sender, PropertyChangedEventArgs<Boolean> e) 
			{
				// sync camera API
				if(!getCameraActivity().cameraAPI.getValue().equals(CameraAPI.V1))
					return;
				
								
				if(e.newValue)
				{
					// The timer starts only while no burst mode is decided yet, so a press during
					// an ongoing burst does not restart it.
					if( (m_BurstMode == BURST_MODE_UNDEFINED)) 
					{
						LOG.V(TAG, "isPhotoCaptureButtonPressed - ContinuousBurstController.BURST_MODE_UNDEFINED");
						startLongPressTimer();
					}
				}
				else
				{
					// Release handling mirrors the overheat branch of onCaptureButtonLongPressed.
					LOG.V(TAG, "Release capture button");
					removeMessages(MSG_ON_CAPTURE_BUTTON_LONG_PRESSED);
	
					AutoDetectedScene autoDetectedScene = getCameraActivity().autoDetectedScene.getValue();
					// Released before the long-press fired, so the shot becomes a single picture
					// and the state returns to UNDEFINED.
					if(m_BurstMode == BURST_MODE_UNDEFINED)
					{
						if(getCameraActivity().currentScene.getValue() instanceof SmartSceneDetectorScene || 
								autoDetectedScene == AutoDetectedScene.ContinuousBurst)
						{
							LOG.W(TAG, "Set burst mode to 1-shot");
							updateBurstMode(BURST_MODE_1_SHOT);
							m_State = STATE_UNDEFINED;
						}
						else if((getCameraActivity().currentScene.getValue() instanceof AutoHdrScene) ||
								autoDetectedScene == AutoDetectedScene.AutoHdrContinuousBurst)
						{
							LOG.W(TAG, "Set AutoHDR mode to 1-shot");
							updateBurstMode(BURST_MODE_1_SHOT);
							m_State = STATE_UNDEFINED;
						}
					}
					// Releasing during a continuous burst moves to the stopping state rather than
					// straight to UNDEFINED.
					if((m_State == STATE_APP_CAPTURING) && (autoDetectedScene == AutoDetectedScene.ContinuousBurst || autoDetectedScene == AutoDetectedScene.AutoHdrContinuousBurst))
					{
						m_State = STATE_STOPPING_BY_RELEASE;
					}
					// Capture is disabled and the controller told to stop the shutter sound it may
					// have started ahead of the long press.
					m_CanCapture = false;
					if(linkToController())
						sendMessage(m_Controller, MSG_STOP_PLAY_SHUTTER_SOUND);
					else
						LOG.E(TAG, "No controller to stop playing shutter sound");
				}
				
			}
		});

		// add dynamic property changed listener
		this.dynamicPropertyChangedListeners.add(new DynamicPropertyChangedListener<Boolean>(cameraActivity, "Settings.IsContinuousBurstLimited")
		{
			// Pushes 20 when burst is limited, otherwise the controller's unlimited count, each
			// time the setting changes.
			@Override
			protected void onPropertyChanged(PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e)
			{
				if(linkToController())
					sendMessage(m_Controller, MSG_SET_MAX_PICTURE_COUNT, e.newValue ? DEFAULT_MAX_PICTURE_COUNT_WHEN_BURST_LIMITED : ContinuousBurstController.DEFAULT_UNLIMITED_PICTURE_COUNT, 0, null);
			}
		});

		// add trigger
		this.legacyTriggers.add(new Trigger(cameraActivity.isResettingToDefault, true)
		{
			// Reset-to-default restores the feature-configured picture count and the 500 ms
			// timeout, and persists the timeout.
			@Override
			protected void onEnter()
			{
				if(linkToController())
					sendMessage(m_Controller, MSG_SET_MAX_PICTURE_COUNT, FeatureConfig.getBurstContinueousShotCount(), 0, null);
				m_LongPressTimeout = 500;
				getSettings().set("pref_continuous_burst_long_press_timeout", m_LongPressTimeout);
			}
		});
		
		// add property changed callback
		cameraActivity.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>()
		{
			// Main entry point: the picture state decides when burst mode is entered, exited, or
			// when the long-press timer is cancelled.
			@Override
			public void onPropertyChanged(Property<TakingPictureState> sender, PropertyChangedEventArgs<TakingPictureState> e)
			{
				switch(e.newValue)
				{
					case TakingPicture:

						// Shots that fail the burst requirements leave all burst state untouched.
						if(!canUseContinuousBurst())
							return;
						m_IsShutterReceived = false;
						final HTCCamera cameraActivity = getCameraActivity();
						
						LOG.V(TAG, "currentScene = " + cameraActivity.currentScene.getValue());
						int burstMode;
						// The smart scene detector always allows burst: held means undecided,
						// released means 1-shot.
						if(cameraActivity.currentScene.getValue() instanceof SmartSceneDetectorScene)
						{
							LOG.V(TAG, "takingPictureState.onPropertyChanged() - currentScene == SmartSceneDetectorScene");
							if( getCameraActivity().isPhotoCaptureButtonPressed.getValue())
							{
								burstMode = BURST_MODE_UNDEFINED;
							}
							else
							{
								burstMode = BURST_MODE_1_SHOT;
							}
							
						}
						else 
						{
							final AutoDetectedScene autoDetectedScene = cameraActivity.autoDetectedScene.getValue();
							LOG.V(TAG, "takingPictureState - AutoDetectedScene = " + autoDetectedScene);
							// Only burst-related auto scenes continue; any other scene returns
							// before entering burst mode.
							switch(autoDetectedScene)
							{
								case ContinuousBurst:
									if( getCameraActivity().isPhotoCaptureButtonPressed.getValue())
									{
										burstMode = BURST_MODE_UNDEFINED;
										LOG.V(TAG, "takingPictureState - ContinuousBurst:BURST_MODE_UNDEFINED");
									}
									else
									{
										burstMode = BURST_MODE_1_SHOT;
										LOG.V(TAG, "takingPictureState - ContinuousBurst:BURST_MODE_1_SHOT");
									}
									
									break;
									
								// FiveShots is fixed at 5-shot regardless of whether the button is
								// still held.
								case FiveShots:
									burstMode = BURST_MODE_5_SHOT;
									break;
									
								case AutoHdrContinuousBurst:
									if( getCameraActivity().isPhotoCaptureButtonPressed.getValue())
									{
										burstMode = BURST_MODE_UNDEFINED;
										LOG.V(TAG, "takingPictureState - AutoHdrContinuousBurst:BURST_MODE_UNDEFINED");
									}
									else
									{
										burstMode = BURST_MODE_1_SHOT;
										LOG.V(TAG, "takingPictureState - AutoHdrContinuousBurst:BURST_MODE_1_SHOT");
									}
									break;
									
								default:
									LOG.V(TAG, "takingPictureState - return");
									return;
							}
							
						}
						
						// enter continuous burst
						LOG.V(TAG, "Press capture button");
						// Entering happens once per shot; a second TakingPicture while entered
						// skips the mode update.
						if(!isEntered.getValue())
						{
							enter();
							
							// Starts the timer if the button is held and the press callback did
							// not already queue a long-press message.
							if( cameraActivity.isPhotoCaptureButtonPressed.getValue()
									&& !hasMessages(MSG_ON_CAPTURE_BUTTON_LONG_PRESSED))
							{
								startLongPressTimer();
							}

							// update continuous burst mode
							updateBurstMode(burstMode);
														
							LOG.V(TAG, "takingPictureState - updateBurstMode() = " + burstMode);
							// enable capture
							if(m_State == STATE_UNDEFINED)
							{
								// Capturing is only armed from the idle state; a leftover saving
								// or stopping state keeps m_CanCapture as it is.
								m_CanCapture = true;							
								m_State = STATE_APP_CAPTURING;
							}
							
						}
						// Reset so a mismatch at save stop shows when save start was never
						// received.
						m_ExpectedPhotoCount = -1;
						break;
					
					case Preparing:
					case Ready:
						// exit continuous burst
						if(isEntered.getValue())  {
							// 1-shot shots end here, so the state is reset; multi-photo bursts are
							// reset at save stop instead.
							if(m_BurstMode == BURST_MODE_1_SHOT) {
								m_State = STATE_UNDEFINED;
							}
							exit();
						}
						break;
					// Once reviewing or processing, a pending long-press must not switch the mode.
					case Reviewing:
					case Processing:
						removeMessages(MSG_ON_CAPTURE_BUTTON_LONG_PRESSED);
						break;
				}
			}
		});
		
		// add trigger
		this.legacyTriggers.add(new Trigger(cameraActivity.isActivityPaused, true)
		{
			// On pause capture is disabled and any pending long-press is dropped.
			@Override
			protected void onEnter()
			{
				m_CanCapture = false;
				removeMessages(MSG_ON_CAPTURE_BUTTON_LONG_PRESSED);
			}
		});		
		
		cameraActivity.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Property<Boolean> sender, PropertyChangedEventArgs<Boolean> e) 
			{
				// Re-reads keyguard state on resume, since the lock may have changed while paused.
				if(!e.newValue)
				{
					m_IsKeyguardLocked = getCameraActivity().isKeyguardLocked();
					m_IsKeyguardSecure = getCameraActivity().isKeyguardSecure();
					LOG.V(TAG, "isActivityPaused => m_IsKeyguardLocked:" + m_IsKeyguardLocked + " m_IsKeyguardSecure:" + m_IsKeyguardSecure + " isSecureCamera:" +
							  			                                                                    getCameraActivity().isSecureCamera()
							   
					);
				}
			}
		});
		
		// get AutoScene controller
		this.m_AutoSceneController = this.getUIComponent(IAutoSceneController.class);
		// A missing manager is only logged; canUseContinuousBurst then skips the dual-capture
		// check.
		this.m_CaptureModeManager = this.getUIComponent(ICaptureModeManager.class);
		if (this.m_CaptureModeManager == null) {
			LOG.W(TAG, "initializeOverride() - Cannot find ICaptureModeManager interface");
		}
		
		this.m_RawPhotoController = this.getUIComponent(IRawPhotoController.class);
		if(this.m_RawPhotoController == null)
			LOG.W(TAG, "initializeOverride() - Cannot find IRawPhotoController interface");
		
		// Initial keyguard state, later refreshed on each resume.
		this.m_IsKeyguardLocked = this.getCameraActivity().isKeyguardLocked();
		this.m_IsKeyguardSecure = this.getCameraActivity().isKeyguardSecure();
		
		LOG.V(TAG, "m_IsKeyguardLocked:" + m_IsKeyguardLocked + " m_IsKeyguardSecure:" + m_IsKeyguardSecure + " isSecureCamera:" +
																this.getCameraActivity().isSecureCamera()
		   
		);
		
		// May be null; canUseContinuousBurst treats a null UFocus controller as inactive.
		this.m_UFocusController = this.getComponent(IUFocusController.class);
		
		m_ToastManager = this.getUIComponent(IToastManager.class);
	}
	
	
	/**
	 * Link to continuous burst controller.
	 * @return True if linked sucessfully or already linked, otherwise false.
	 */
	private boolean linkToController()
	{
		// check current controller
		if(this.m_Controller == null) 
		{
			// get controller
			this.m_Controller = (ContinuousBurstController)this.getCameraThread().getComponentManager().getComponent("Continuous Burst Controller");
			// On first successful lookup the current limit setting is pushed, so the controller
			// has a picture count before any other message.
			if(this.m_Controller != null) 
			{
				// update setting
				this.sendMessage(this.m_Controller, MSG_SET_MAX_PICTURE_COUNT, this.getSettings().getProperty(CameraSettings.PROPERTY_IS_CONTINUOUS_BURST_LIMITED) ? DEFAULT_MAX_PICTURE_COUNT_WHEN_BURST_LIMITED : ContinuousBurstController.DEFAULT_UNLIMITED_PICTURE_COUNT, 0, null);
			}
		}

		// check result
		return this.m_Controller != null;
	}
	
	
	/**
	 * Called when really start to capture.
	 */
	private void onBurstCaptureStarted()
	{
		// Lazily fetches the thumbnail button and creates an Appearance object only when the
		// button exists.
		if(this.m_ThumbnailButton == null)
			this.m_ThumbnailButton = this.getComponent(IThumbnailImageButton.class);
		if(this.m_ThumbnailButton != null)
		{
			if(this.m_ThumbnailButtonAppearance == null)
				this.m_ThumbnailButtonAppearance = new IThumbnailImageButton.Appearance();
		}
	}
	
	
	/**
	 * Called when long-press capture button.
	 * @param isOverheat Indicate that overheat or not.
	 */
	private void onCaptureButtonLongPressed(boolean isOverheat)
	{
		// check state
		if(!this.isEntered.getValue())
		{
			// A delayed long-press message can arrive after exit; it is ignored then.
			LOG.W(TAG, "onCaptureButtonLongPressed() - Not entered");
			return;
		}

		// Acts only while capturing; any other state means the shot already ended.
		if(this.m_State != STATE_APP_CAPTURING)
		{
			LOG.E(TAG, "onCaptureButtonLongPressed() - Current state is " + this.m_State);
			return;
		}

		// check device temperature
		if(isOverheat) 
		{
			// notify UI
			if(m_ToastManager != null) {
				m_ToastManager.showToast(R.string.unable_to_takeburst_because_your_phone_is_overheating);
			}else {
				
				LOG.W(TAG, "onCaptureButtonLongPressed() -canTriggerBurstshot() is false - No IToastManager interface");
			}

			// enter 1-shot mode
			final AutoDetectedScene autoDetectedScene = this.getCameraActivity().autoDetectedScene.getValue();
			// Overheat at timer start is treated like an early release: 1-shot if undecided,
			// stopping if already continuous.
			if(this.m_BurstMode == BURST_MODE_UNDEFINED)
			{
				if(this.getCameraActivity().currentScene.getValue() instanceof SmartSceneDetectorScene || 
						autoDetectedScene == AutoDetectedScene.ContinuousBurst)
				{
					LOG.W(TAG, "Set burst mode to 1-shot");
					updateBurstMode(BURST_MODE_1_SHOT);
					m_State = STATE_UNDEFINED;
				}
				else if(this.getCameraActivity().currentScene.getValue() instanceof AutoHdrScene || 
						autoDetectedScene == AutoDetectedScene.AutoHdrContinuousBurst)
				{
					LOG.W(TAG, "Set burst mode to 1-shot");
					updateBurstMode(BURST_MODE_1_SHOT);
					m_State = STATE_UNDEFINED;
				}
			}
			if(m_State == STATE_APP_CAPTURING && (autoDetectedScene == AutoDetectedScene.ContinuousBurst || autoDetectedScene == AutoDetectedScene.AutoHdrContinuousBurst))
			{
				m_State = STATE_STOPPING_BY_RELEASE;
			}
			this.m_CanCapture = false;
			if(this.linkToController())
				this.sendMessage(this.m_Controller, MSG_STOP_PLAY_SHUTTER_SOUND);
			else
				LOG.E(TAG, "No controller to stop playing shutter sound");
		}
		else if(this.linkToController())
		{
			final int burstMode;
			
			// Long press turns smart-scene and burst scenes into continuous mode, FiveShots into
			// 5-shot and None into 1-shot; other scenes log and return.
			if(getCameraActivity().currentScene.getValue() instanceof SmartSceneDetectorScene)
			{
				// set continuous mode
				LOG.V(TAG, "onCaptureButtonLongPressed() - currentScene == SmartSceneDetectorScene");
				burstMode = BURST_MODE_CONTINUOUS;
			}
			else
			{
				switch(getCameraActivity().autoDetectedScene.getValue())
				{
					case ContinuousBurst:
						burstMode = BURST_MODE_CONTINUOUS;
						break;
		
					case FiveShots:
						// set 5-shot mode
						burstMode = BURST_MODE_5_SHOT;
						break;
						
					case None:
						// set 1-shot mode
						burstMode = BURST_MODE_1_SHOT;
						break;
						
					case AutoHdrContinuousBurst:
						burstMode = BURST_MODE_CONTINUOUS;
						LOG.V(TAG, "onCaptureButtonLongPressed() - AutoHDR Burst is supported");
						break;
						
					default:
						LOG.E(TAG, "onCaptureButtonLongPressed() - Unsupported scene : " + getCameraActivity().autoDetectedScene.getValue());
						return;
				}
			}
			
			LOG.W(TAG, "onCaptureButtonLongPressed() - Set burst mode to : " + burstMode);
			
			// Continuous mode cancels the activity's take-picture profiling timer before the mode
			// is applied.
			if(burstMode == BURST_MODE_CONTINUOUS)
				this.getCameraActivity().cancelTakePictureProfTimer(); 
			
			this.updateBurstMode(burstMode);
		}
		else
			LOG.E(TAG, "onCaptureButtonLongPressed() - No controller");
	}
	
	
	/**
	 * Raised when started photo saving.
	 * @param captureHandle Handle to capture operation.
	 * @param photoCount Picture count.
	 */
	@SuppressWarnings("deprecation")
	private void onPhotoSaveStarted(CaptureHandle captureHandle, int photoCount)
	{
		// More than one photo means a real burst: it blocks the action screen and shows a saving
		// dialog until onPhotoSaveStopped. One photo completes the picture right away.
		if(photoCount > 1)
		{
			// update state
			this.m_State = STATE_APP_SAVING;
			
			// disable action screen
			this.getCameraActivity().disableActionScreen();
			
			// show processing dialog
			IProcessingDialogManager processingDialogManager = this.getUIComponent(IProcessingDialogManager.class);
			if(processingDialogManager != null)
			{
				this.m_ProcessingDialogHandle = processingDialogManager.showProcessingDialog(R.string.saving_photos);
			}
			else
				LOG.E(TAG, "onPhotoSaveStarted() - No IProcessingDialogManager interface");
			// Notifies the activity that taken pictures are being processed while the dialog is
			// up.
			this.getCameraActivity().notifyProcessingTakenPictures();
		}
		else
		{
			// update state
			this.m_State = STATE_UNDEFINED;
			
			//dismiss WDR processing dialog
			if(m_ProcessingDialogHandle != null)
			{
				LOG.V(TAG, "onPhotoSaveStarted() - hide WDR processing UI.");
				// hide processing dialog
				IProcessingDialogManager processingDialogManager = this.getUIComponent(IProcessingDialogManager.class);
				if(processingDialogManager != null)
					processingDialogManager.closeProcessingDialog(m_ProcessingDialogHandle);
				else
					LOG.E(TAG, "onPhotoSaveStarted() - No IProcessingDialogManager interface");
				m_ProcessingDialogHandle = null;
			}
			
			// Single shots complete here, so onPhotoSaveStopped has nothing more to do for them.
			this.getCameraActivity().completeTakingPicture(captureHandle);
		}

		// save photo info
		this.m_ExpectedPhotoCount = photoCount;
		// Start time for the saving-time measurement done at save stop.
		this.m_PhotoSavingStartedTime = System.nanoTime();
		LOG.V(TAG, "onPhotoSaveStarted() - Photo count:", this.m_ExpectedPhotoCount, ", timestamp:", this.m_PhotoSavingStartedTime);
	}
	
	
	/**
	 * Raised when stopped photo saving.
	 * @param captureHandle Handle to capture operation.
	 * @param photoCount Picture count.
	 * @param bucketID Bucket ID.
	 * @param filePath File path
	 * @param photoOrientation Photo orientation.
	 */
	@SuppressWarnings("deprecation")
	private void onPhotoSaveStopped(CaptureHandle captureHandle, int photoCount, String bucketID, Path filePath, int photoOrientation)
	{
		// show against the holding of photo count
		if(this.m_ExpectedPhotoCount != photoCount)
			LOG.W(TAG, "onPhotoSaveStopped() - Expected photo count : " + this.m_ExpectedPhotoCount + ", actual photo count : " + photoCount);

		// The dialog from save start or the WDR shot is closed first, whatever the photo count.
		if(m_ProcessingDialogHandle != null)
		{
			// hide processing dialog
			IProcessingDialogManager processingDialogManager = this.getUIComponent(IProcessingDialogManager.class);
			if(processingDialogManager != null)
				processingDialogManager.closeProcessingDialog(m_ProcessingDialogHandle);
			else
				LOG.E(TAG, "onPhotoSaveStopped() - No IProcessingDialogManager interface");
			m_ProcessingDialogHandle = null;
		}
		
		// release thumbnail button
		this.m_ThumbnailButtonAppHandle = CloseableHandle.close(this.m_ThumbnailButtonAppHandle);
		
		// calculate saving time
		boolean sdCardLowSpeedWarningShown = false;
		// Elapsed nanoseconds; for example 12,000,000,000 is 12 s, which meets the 10 s low-speed
		// threshold.
		long savingTime = System.nanoTime() - this.m_PhotoSavingStartedTime;
		LOG.V(TAG, "onPhotoSaveStopped() - File saving time:", savingTime);
		
		// show auto-review
		if(this.m_ExpectedPhotoCount > 1)
		{
			// get activity
			final HTCCamera cameraActivity = this.getCameraActivity();

			// update state
			this.m_State = STATE_UNDEFINED;

			// get thumbnail image pool
			IThumbnailImagePool thumbnailImagePool = this.getComponent(IThumbnailImagePool.class);
			// Points review at the burst cover file. For main counter 23, 10000+23 is "10023",
			// substring(1) gives "0023", and the path becomes IMAG0023_BURST002_COVER.jpg. This
			// rewrite only happens when a thumbnail pool exists.
			if(thumbnailImagePool != null && filePath instanceof DCFPath)
			{
				// generate cover picture path
				filePath = new Path(filePath.directoryPath, "IMAG" + String.format(Locale.US, "%d", 10000 + ((DCFPath)filePath).fileNumber.mainCounter).substring(1) + "_BURST002_COVER.jpg");
			}

			// prepare media info
			final BurstMediaInfo mediaInfo = new BurstMediaInfo();
			// Built for multi-photo bursts only; the anonymous dismiss listener below captures it,
			// since filePath itself is reassigned.
			mediaInfo.fileFormat = FileFormat.Jpeg;
			mediaInfo.filePath = filePath;
			mediaInfo.orientation = photoOrientation;
			mediaInfo.photoCount = photoCount;
			mediaInfo.bucketID = bucketID;
			
			// The resolution manager is looked up lazily on the camera thread side and cached.
			if(m_ResolutionManager == null)
			{
				m_ResolutionManager = getCameraThreadComponent(ICaptureResolutionManager.class);
			}
			
			if(m_ResolutionManager != null)
			{
				Resolution photoResolution = m_ResolutionManager.photoResolution.getValue();
				if(photoResolution != null)
				{
					// Pixel size follows UI rotation: a 4000x3000 resolution becomes 3000x4000 in
					// portrait.
					if(this.getUIRotation().isLandscape())
						mediaInfo.pixelSize = new Size(photoResolution.getWidth(), photoResolution.getHeight());
					else
						mediaInfo.pixelSize = new Size(photoResolution.getHeight(), photoResolution.getWidth());
				}
			}
			
			// After a slow save, the album, picture completion and action screen are deferred
			// until the SD card warning is dismissed.
			if(savingTime >= SD_CARD_LOW_SPEED_SAVING_TIME)
			{
				if(this.m_SDCardUI == null)
					this.m_SDCardUI = this.getUIComponent(ISDCardUI.class);
				if(this.m_SDCardUI != null)
				{
					LOG.V(TAG, "onPhotoSaveStopped() - Notify SD card performance low: Burst");
					// If the warning is not shown, the flag stays false and the same steps run
					// immediately below.
					sdCardLowSpeedWarningShown = this.m_SDCardUI.notifySDCardPerformanceLow(new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog) 
						{
							startAlbum(mediaInfo);
							cameraActivity.completeTakingPicture(captureHandle);
							cameraActivity.enableActionScreen();
						}
					});
				}
				else
					LOG.W(TAG, "onPhotoSaveStopped() - Cannot find ISDCardUI");
			}

			// Completing the picture and re-enabling the action screen happen exactly once, on one
			// of the two paths.
			if(!sdCardLowSpeedWarningShown)
			{
				this.startAlbum(mediaInfo);
				cameraActivity.completeTakingPicture(captureHandle);
				cameraActivity.enableActionScreen();
			}
		}
	}
	
	
	/**
	 * Show processing dialog if current scene is WDR scene.
	 * @return Handle to processing dialog, or null if not shown.
	 */
	private Handle showWdrProcessingDialog()
	{
		// Returns null when there is no auto-scene controller, the scene is not WDR, or there is
		// no dialog manager.
		LOG.V(TAG, "showWdrProcessingDialog()");
		Handle processingDialogHandle = null;
		if(this.m_AutoSceneController != null)
		{
			boolean isWdrScene = this.m_AutoSceneController.isWdrScene.getValue();
			if(isWdrScene)
			{
				LOG.V(TAG, "showWdrProcessingDialog() - isWdrScene is true, show processing UI.");
				
				IProcessingDialogManager processingDialogManager = this.getUIComponent(IProcessingDialogManager.class);
				if(processingDialogManager != null)
					processingDialogHandle = processingDialogManager.showProcessingDialog(R.string.processing_image);
				else
					LOG.E(TAG, "showWdrProcessingDialog() - No IProcessingDialogManager interface");
			}
		}
		else
			LOG.W(TAG, "showWdrProcessingDialog() - Cannot find IAutoSceneController interface.");
		return processingDialogHandle;
	}
	
	
	/**
	 * Start the timer to detect long-press on capture button or not.
	 */
	private void startLongPressTimer()
	{
		// Picks the timeout from the trigger: 1100 ms when the hardware camera button is pressed,
		// else 500 ms. This overrides any value set by command or setting.
		if(this.m_CaptureBar == null)
			this.m_CaptureBar = this.getComponent(ICaptureBar.class);
		if(this.m_CaptureBar != null)
		{
			this.m_LongPressTimeout = (this.m_CaptureBar.getProperty(ICaptureBar.PROPERTY_IS_HW_CAMERA_BUTTON_PRESSED) ? 1100 : 500);
		}
		
		// Overheat is sampled now and carried in the message, so onCaptureButtonLongPressed sees
		// the state at press time.
		boolean isOverheat = !this.getCameraActivity().canTriggerBurstshot();
		// Queued with m_LongPressTimeout as its delay argument, so a release before then can
		// remove it via removeMessages.
		this.sendMessage(this, MSG_ON_CAPTURE_BUTTON_LONG_PRESSED, 0, 0, isOverheat, this.m_LongPressTimeout, true);

		// The shutter sound is scheduled 100 ms before the long press resolves, and never when
		// overheating.
		if(!isOverheat && this.linkToController())
			this.sendMessage(this.m_Controller, MSG_START_PLAY_SHUTTER_SOUND, this.m_LongPressTimeout - 100, 0, null, true);
		LOG.V(TAG, "startLongPressTimer() m_LongPressTimeout:", m_LongPressTimeout);
	}
	
	/**
	 * Start album to review burst photos if auto-review is allowed.
	 * @param mediaInfo Burst media info.
	 */
	private void startAlbum(BurstMediaInfo mediaInfo)
	{
		// get activity
		final HTCCamera cameraActivity = this.getCameraActivity();
		// Each guard returns silently: paused or idle activity, auto-review off, or fewer than two
		// photos.
		if(cameraActivity.isActivityPausing.getValue() || cameraActivity.isActivityPaused.getValue() || cameraActivity.isIdle())
		{
			return;
		}

		if(!this.getSettings().isContinuousBurstAutoReview.getValue())
		{
			return;
		}
		
		if(mediaInfo.photoCount <= 1)
		{
			return;
		}
		
		// The feature flag decides whether review opens at all; without a file path only an error
		// is logged.
		if(FeatureConfig.IsEnterAutoReviewWhenBurst())
		{
			LOG.V(TAG, "isContinuousBurstAutoReview:" + this.getSettings().isContinuousBurstAutoReview.getValue());
			if(mediaInfo.filePath != null)
			{
				Intent intent = new Intent();
				// Locked secure devices and secure camera use the PIN-bypass action. That action
				// needs the URIs saved while locked, and the album opens only if the thumbnail
				// pool supplies them.
				if((m_IsKeyguardLocked && m_IsKeyguardSecure) || cameraActivity.isSecureCamera()){
					intent.setAction("com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA_BYPASS_PIN_CODE");
					IThumbnailImagePool thumbnailImagePool = this.getComponent(IThumbnailImagePool.class);
					LinkedList<Uri> uris = (thumbnailImagePool != null ? thumbnailImagePool.getSavedUrisWhenKeyGuardLocked() : null);
					LOG.V(TAG, "[Bypasspincode]uris for Gallery use");
					if(uris==null)
					{
						LOG.V(TAG, "uris == null");
					}else {
						for(int i=0;i<uris.size();i++)
						{
							LOG.V(TAG, "uri[i]:" + uris.get(i).toString());
						}
						// The numbers extracted from those URIs are passed to the album together
						// with the bucket ID.
						LinkedList<Long> numbers = Util.extractUriNumber(uris);
						intent.putExtra("key_bucket_id", mediaInfo.bucketID);
						cameraActivity.startAlbum(intent, mediaInfo, numbers);
					}
				}else {
					// The normal path needs only the bucket ID and media info.
					intent.setAction("com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA");
					intent.putExtra("key_bucket_id", mediaInfo.bucketID);
					cameraActivity.startAlbum(intent, mediaInfo);
				}
			}
			else
				LOG.E(TAG, "onPhotoSaveStopped() - No file path to start auto-review");
		}
		
	}
	
	
	/**
	 * Update continuous burst mode.
	 * @param burstMode Burst mode.
	 */
	private void updateBurstMode(int burstMode)
	{
		this.m_BurstMode = burstMode;
		
		// Covers the order where the shutter callback arrived before 1-shot was decided; the
		// callback handler covers the other order, and the null check prevents a second dialog.
		LOG.V(TAG, "updateBurstMode() = " + burstMode);
		// start processing UI for 1-shot HDR capture
		if(m_IsShutterReceived && this.m_BurstMode == BURST_MODE_1_SHOT) {
			if(m_ProcessingDialogHandle == null)
			{
				m_ProcessingDialogHandle = showWdrProcessingDialog();
			}else {
				
				LOG.W(TAG, "updateBurstMode() - WDR processing is already shown.");
			}
		}
		
		// notify controller
		if(this.linkToController())
			this.sendMessage(this.m_Controller, MSG_SET_BURST_MODE, burstMode, 0, null, true);
		else
			LOG.E(TAG, "updateBurstMode() - No controller");
	}
}
