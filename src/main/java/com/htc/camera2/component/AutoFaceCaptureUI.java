/*
 * Drives hands-free capture on the front camera in two ways: automatic shots triggered by face
 * position and smile detection, and voice commands recognized through an HfmClient speech service.
 * Face data flows from the object tracker's detectedObjects into checkFaceStable, which tracks
 * face positions and per-face smile runs and posts delayed MSG_TRIGGER_FACE_CAPTURE messages that
 * end in triggerFaceCapture. That method either takes a picture directly or, during a self-timer
 * countdown, focuses on the faces and hands the shutter index to AutoFaceCaptureController. Voice
 * flows from reserveHFMService through the client's callbacks to voiceCommand, then
 * onSelectCommandComplete, triggerVoiceCommand and a capture or record request. Camera state
 * changes arrive as callbacks registered in initializeOverride, and much of the work is serialized
 * through handleMessage with delays such as 700, 1500 and 3000 ms.
 */
package com.htc.camera2.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.htc.camera2.AutoFocusEventArgs;
import com.htc.camera2.AutoFocusMode;
import com.htc.camera2.BubbleToastPriority;
import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.Duration;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.FlashMode;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.HtcSpeakConfidenceUtility;
import com.htc.camera2.IAutoFocusController;
import com.htc.camera2.IBubbleToastManager;
import com.htc.camera2.ICameraTelephonyManager;
import com.htc.camera2.IObjectTracker;
import com.htc.camera2.IProcessingDialogManager;
import com.htc.camera2.IStableFace;
import com.htc.camera2.IUIRotationManager;
import com.htc.camera2.IVoiceHfmClient;
import com.htc.camera2.LOG;
import com.htc.camera2.ObjectTrackingInfo;
import com.htc.camera2.ObjectTrackingInfoType;
import com.htc.camera2.R;
import com.htc.camera2.RecordingState;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.UIState;
import com.htc.camera2.Util;
import com.htc.camera2.base.DynamicPropertyChangedListener;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.effect.NegativeEffect;
import com.htc.camera2.effect.PanoramaScene;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.input.KeyEventArgs;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.Path;
import com.htc.camera2.media.IThumbnailImagePool;
import com.htc.camera2.media.MediaInfo;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.selfiepanorama.ISelfiePanoramaController;
import com.htc.camera2.selfiepanorama.SelfiePanoramaCaptureMode;
import com.htc.camera2.shoppingcamera.ShoppingCaptureMode;
import com.htc.hfm.Speech;
import com.htc.lib1.hfmclient.HfmClient;
import com.htc.lib1.hfmclient.HfmDownloadClient;
import com.htc.lib1.useragree.HtcUserAgreeDialog;
import com.htc.lib1.useragree.OnUserClickListener;
import com.htc.lib1.useragree.UserAgreeContent;

import dalvik.system.PathClassLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Component built with the activity's camera thread that owns face-triggered and voice-triggered
 * capture. It extends IStableFace and drives its isStableFace property: false whenever faces
 * change count or move, and true again 700 ms later through MSG_UNLOCK_FACE_STABLE if capture is
 * still possible.
 */
public final class AutoFaceCaptureUI extends IStableFace implements IVoiceHfmClient
{
	// Constants.
	private static final int MSG_DISABLE_VOICE_HFM_CLIENT = 10403;
	/**
	 * Message codes handled by this component's handleMessage. Some of the same numbers are also
	 * posted to m_Controller or m_MtkController with other arguments (for example
	 * MSG_UPDATE_VOICE_CMD carrying a shutter index), so a code's meaning depends on which handler
	 * receives it.
	 */
	private static final int MSG_HIDE_AUTO_CAPTURE_TOAST = 10012;
	private static final int MSG_HIDE_VOICE_COMMAND_TOAST = 10013;
	private static final int MSG_HIDE_USER_AGREE_TOAST = 10014;
	private static final int MSG_ON_CAN_CAPTURE_VOICE = 10404;
	private static final int MSG_ON_SHUTTER_CALLBACK = 10004;
	private static final int MSG_PHOTO_SAVE_STARTED = 10000;
	private static final int MSG_PHOTO_SAVE_STOPPED = 10001;
	private static final int MSG_RESERVE_HFMSERVICE = 10008;
	private static final int MSG_TRIGGER_FACE_CAPTURE = 10003;
	private static final int MSG_UPDATE_VOICE_CMD = 10011;
	private static final int MSG_UNLOCK_FACE_STABLE = 10005;
	private static final int MSG_CLEAR_LAST_FACE_RECTS = 10006;
	private static final int MSG_UNLOCK_AUTOCAPTURE = 10007;
	private static final int MSG_TRIGGER_MTKSMILE_CAPTURE = 10009;
	private static final int MSG_UNLOCK_MTK_AUTOCAPTURE = 10010;

	/**
	 * Static, so it is shared by every instance: built once from the first speech-service APK path
	 * found in getIHFMServiceHMSClass and reused by every later lookup.
	 */
	private static PathClassLoader mIHFMServiceHMSClassLoader = null;

	/**
	 * Result of the last user-agreement dialog, static so it outlives this component. It starts
	 * true, so canShowUserAgreeToast stays false until a user has declined at least once.
	 */
	private static boolean isUserAgree = true;

	// Private static fields.
	private static boolean hasShownDownloadDialog = false;
	/**
	 * When true, the combined photo-and-video toast lists both capture and record commands; when
	 * false, reserveHFMService picks one list by the current camera mode.
	 */
	private static boolean isMultiSupportMode = false;

	// Private fields.
	private volatile boolean m_CanCapture;
	/**
	 * Looked up by component name in linkToController; enter, exit, enableShutterSound,
	 * updateBurstMode, updateAutoFaceCaptureState and the focus callbacks post messages to it.
	 */
	private AutoFaceCaptureController m_Controller;
	private ICaptureModeManager m_CaptureModeManager;
	private IBubbleToastManager m_BubbleToastManager;
	private IEffectManager m_effectManager;
	private IObjectTracker m_objectTracker;
	private int m_LastDetectedFaceCount ;
	/**
	 * Bounds of the faces seen on the previous tracker update, in list order. checkFaceStable
	 * compares its size and centres with each new list; clearing it after a capture, or 2000 ms
	 * after a smile trigger, sends the next update down the rebuild path.
	 */
	private ArrayList<RectF> m_LastFaceRects = new ArrayList<RectF>();
	/**
	 * Set from MSG_PHOTO_SAVE_STOPPED's arg1; startAlbum passes it minus one as last_selfie_index.
	 */
	private int m_PictureCount;	
	private final Property<Boolean> isEntered;
    /**
     * Reset to -1 when taking a picture starts, then set by MSG_ON_SHUTTER_CALLBACK; the focus
     * callbacks forward it to the controller when pre-capture focus ends.
     */
    private int m_ShutterIndex;
	private long m_PhotoSavingStartedTime;
	/**
	 * Set to -1 when a picture starts, to the photo count when saving starts, and compared against
	 * the actual count when saving stops; above 1 it selects the burst path.
	 */
	private int m_ExpectedPhotoCount;
	private Handle m_ProcessingDialogHandle;
	private Handle m_AutoCaptureToastHandle;
	private Handle m_VoiceCommandToastHandle;
	private Handle m_UserAgreeToastHandle;
	private Handle m_UIRotationHandle ;
	private Handle m_DisableCaptureHandle;
	/**
	 * Handle of the focus request issued during a self-timer countdown. Only focus events carrying
	 * this exact handle continue the capture; it is cleared when one arrives, when the timer
	 * stops, or when picture taking begins.
	 */
	private Handle mPreCaptureAFHandle;
	private IUIRotationManager m_UIRotationManager;
	private MtkSmileCallbackController m_MtkController;
	private boolean mIsHoldFocusKey = false;
	private boolean mIsFaceCapturing = false;
	/**
	 * False while a finger is on the screen. Restored by MSG_UNLOCK_AUTOCAPTURE 2000 ms after
	 * release, when taking-picture state becomes Starting, or at Ready when no touch remains.
	 */
	private boolean mCanAutoCapture = true; 
	/**
	 * Rate gate for MSG_TRIGGER_MTKSMILE_CAPTURE: cleared after each trigger and set again by
	 * MSG_UNLOCK_MTK_AUTOCAPTURE 1000 ms later, or 2000 ms later during a self-timer countdown;
	 * also reset when the activity pauses.
	 */
	private boolean mCanMtkAutoCapture = true;
	/**
	 * True when the current shot belongs to a self-timer countdown, so onPhotoSaveStarted leaves
	 * the action screen disabled after a single photo.
	 */
	private boolean mTakePictureDuringCountdown = false;
	/**
	 * Parallel to the face list index by index: a flag meaning this face's current smile already
	 * triggered a capture, and (next field) a signed counter where positive values count
	 * consecutive smiling updates and negative values consecutive non-smiling ones.
	 */
	private ArrayList<Boolean> m_ThisSmileCaptured = new ArrayList<Boolean>();
	private ArrayList<Integer> m_SmileFrameCountList = new ArrayList<Integer>();	
	/**
	 * Set when any face reaches its second consecutive smiling update without having been
	 * captured; consumed at the end of checkFaceStable to post one capture.
	 */
	private boolean mNeedCaptureThisSmile;
	/**
	 * One handle per pending HfmClient.abort(). onAbortComplete removes one per completion and
	 * requests commands again when the list empties. While it is non-empty canSelectVoiceCommand
	 * returns false and MSG_UPDATE_VOICE_CMD keeps polling instead of releasing the service.
	 */
	private final ArrayList<Handle> m_VoiceCaptureHandles = new ArrayList<Handle>();

	// +++ Agree Voice capture
	private HfmClient mHFMClient;
	private HfmDownloadClient mHfmDownloadClient;
	private String[] mRecordCommands;
	private String[] mHiddenRecordCommands;
	private String[] mCaptureCommands;
	private String[] mHiddenCaptureCommands;
	/**
	 * Array passed to selectCommand, built in reserveHFMService in the order capture, record,
	 * hidden capture, hidden record; the hidden lists are recognized but never appear in the toast
	 * text.
	 */
	private String[] mStrCommands;
	/**
	 * Each toast is shown once; these flags are reset when the activity pauses, the camera type,
	 * camera mode or capture mode changes, the settings menu opens, or (for the auto toast) the
	 * auto-capture setting is turned off.
	 */
	private boolean m_Is1stVoiceCaptureToastShown;
	private boolean m_Is1stAutoCaptureToastShown;
	private String mStrCommandToast;
    private float[] m_AccelerometerValues = new float[3];
    /**
     * Count of consecutive accelerometer updates in which no axis changed by more than 0.5; above
     * 20, checkFaceMoving widens its movement threshold fourfold.
     */
    private int m_HandShakeStableTime = 0;
    /**
     * Stays -1 until the first accelerometer update copies deviceOrientation;
     * isUnder4DimenThreshold treats -1 as not aligned.
     */
    private int m_CurrentOri = -1;
    /**
     * Guards showDownloadLangeConfirm against opening a second download dialog; every button and
     * the cancel listener clear it.
     */
    private boolean m_isShownDownloadDialog = false;
	// --- Agree Voice capture

    private boolean m_IsKeyguardLocked = false;
    /**
     * Snapshot of the keyguard taken when the activity resumes; startAlbum uses both flags to
     * choose the PIN-bypass album action.
     */
    private boolean m_IsKeyguardSecure = false;
    private IAutoFocusController mAutoFocusController;

	/**
	 * Set once reserveService has been called, whatever it returns, and cleared by
	 * releaseHFMService or showGotNewVersion. mbHFMServiceReady is set only when
	 * onReserveServiceComplete reports 1 and cleared on any other result or on release. Both must
	 * be true before commands are selected.
	 */
	private boolean mbHFMServiceReserved = false;
	private boolean mbHFMServiceReady = false;
    /**
     * Tracks registration of mPermissionReceiver so it is registered at most once and unregistered
     * on the next other reservation result or in deinitializeOverride.
     */
    private boolean m_IsPermissionIntentReceiverRegistered;

	// Constructor.
	AutoFaceCaptureUI(HTCCamera cameraActivity) {
		super("Auto-Face-Capture UI", true, cameraActivity, cameraActivity.getCameraThread(), false);
		this.disableAutoInflateView();
		// Whether enter() has run; enter and exit ignore calls for which setValue returns false,
		// so repeated enter or exit calls do nothing.
		this.isEntered = Property.create("AutoFaceCaptureUI.IsEntered", 2, this.propertyOwnerKey, false);
	}


	/** Check whether something can be captured now.
	 * @return true if something can be captured now, false otherwise.
	 */
	public boolean canCapture()
	{
		// True from the start of a self-timer countdown until the countdown stops or exit() runs.
		return this.m_CanCapture;
	}

	@Override
	protected void deinitializeOverride() {
		this.m_Controller = null;
		this.m_BubbleToastManager = null;
		m_MtkController = null;

		// The queued MSG_UPDATE_VOICE_CMD releases the reserved speech service once no abort is
		// pending; the permission receiver is unregistered only if reserveHFMService registered
		// it.
		this.sendMessage(AutoFaceCaptureUI.this, MSG_UPDATE_VOICE_CMD, 0, 0, null, true);
		if(this.mHFMClient != null)
		{
			this.mHFMClient.close();
		}
		if (m_IsPermissionIntentReceiverRegistered)
		{
			getCameraActivity().unregisterReceiver(mPermissionReceiver);
			m_IsPermissionIntentReceiverRegistered = false;
		}
		super.deinitializeOverride();
	}
	
	public void enter()
	{
		LOG.V(TAG, "Enter");
		// Under the V1 camera API the controllers are linked and told saving started; if linking
		// fails isEntered is reset, so a later updateAutoFaceCaptureState can try again.
		if (!this.isEntered.setValue(true))
			return;
		if (getCameraActivity().cameraAPI.getValue().equals(CameraAPI.V1)) {
			if (this.linkToController()) {
				this.sendMessage(this.m_Controller, MSG_PHOTO_SAVE_STARTED);
			}
			else {
				LOG.E(TAG, "Cannot link to controller");
				this.isEntered.setValue(false);
			}
		}
	}


	public void exit()
	{
		LOG.V(TAG, "Exit");
		if(!this.isEntered.setValue(false))
			return;

		// Clearing m_CanCapture here ends any capture window opened by a self-timer start.
		this.m_CanCapture = false;
		if (getCameraActivity().cameraAPI.getValue().equals(CameraAPI.V1))
		{
			if (this.m_Controller != null)
				this.sendMessage(this.m_Controller, MSG_PHOTO_SAVE_STOPPED);
			else
				LOG.E(TAG, "No controller to notify");
		}
	}
	

	// Handle message.
	@Override
	protected void handleMessage(Message msg)
	{
		switch(msg.what)
		{
		case MSG_PHOTO_SAVE_STARTED:
			// A pending face trigger is dropped so no new auto capture starts while a photo is
			// being saved; the shutter sound is switched back on afterwards.
			this.removeMessages(MSG_TRIGGER_FACE_CAPTURE);
			this.onPhotoSaveStarted((CaptureHandle)msg.obj, msg.arg1);
			this.enableShutterSound(true);
			break;
			
		case MSG_PHOTO_SAVE_STOPPED:
			Object[] args = (Object[])msg.obj;
			// obj is an Object[] of CaptureHandle, bucket ID, Path and Integer orientation, in
			// that order; arg1 is the saved photo count.
			this.m_PictureCount = msg.arg1;
			LOG.V(TAG, "MSG_PHOTO_SAVE_STOPPED last_selfie_index:"+this.m_PictureCount);
			this.onPhotoSaveStopped((CaptureHandle)args[0], msg.arg1, (String)args[1], (Path)args[2], (Integer)args[3]);
			break;
		case MSG_TRIGGER_FACE_CAPTURE:
			triggerFaceCapture();
			// Re-queues itself 3000 ms later while canTriggerFaceCapture holds, which includes
			// takingPictureState being Ready, so the loop ends once a capture is under way or any
			// other condition fails.
			if(canTriggerFaceCapture())
				sendMessage(this, MSG_TRIGGER_FACE_CAPTURE, 0, 0, null, 3000, true);
			break;
		case MSG_ON_SHUTTER_CALLBACK:
			LOG.V(TAG, "MSG_ON_SHUTTER_CALLBACK:"+msg.arg1);
			this.m_ShutterIndex = msg.arg1;
			// Shutter index 1 sends burst mode 3 to the controller; every shutter callback
			// re-enables the self-timer on the activity.
			if (this.m_ShutterIndex == 1) {
				this.updateBurstMode(3);
			}
			this.getCameraActivity().enableSelfTimer();
			break;
		case MSG_UNLOCK_FACE_STABLE:
			{
				this.isStableFace.setValue(this.propertyOwnerKey, true);
			}
			break;
		case MSG_CLEAR_LAST_FACE_RECTS:
			this.m_LastFaceRects.clear();
			break;
		case MSG_UNLOCK_AUTOCAPTURE:
			mCanAutoCapture = true;
			// After the 2000 ms touch delay, repeats the usual stable-then-trigger sequence if
			// capture is possible: faces count as stable after 700 ms and a capture is attempted
			// at 1500 ms.
			if(canTriggerFaceCapture()){
				sendMessage(this, MSG_UNLOCK_FACE_STABLE, 0, 0, null, 700, true);
				sendMessage(this, MSG_TRIGGER_FACE_CAPTURE, 0, 0, null, 1500, true);
			}
			break;
		case MSG_RESERVE_HFMSERVICE:
			{
				// Posted by onReserveServiceComplete: commands are requested again and the voice
				// toast retried now that the ready state is known.
				sendMessage(this, MSG_DISABLE_VOICE_HFM_CLIENT, 0, 0, null, true);
				showVoiceCommandToast(true);
			}
			break;
		case MSG_TRIGGER_MTKSMILE_CAPTURE:
			// Both gates must be open: the touch gate mCanAutoCapture and the per-trigger rate
			// gate mCanMtkAutoCapture.
			if(mCanAutoCapture == false || mCanMtkAutoCapture == false)
			{
				LOG.V(TAG, "MSG_MTK_FACE_CAPTURE - mCanMtkAutoCapture:" + mCanMtkAutoCapture);
				break;
			}
			triggerFaceCapture();
			mCanMtkAutoCapture = false;
			if(getCameraActivity().isSelfTimerStarted.getValue()){
				sendMessage(this, MSG_UNLOCK_MTK_AUTOCAPTURE, 0, 0, null, 2000, true);
			}else{
				sendMessage(this, MSG_UNLOCK_MTK_AUTOCAPTURE, 0, 0, null, 1000, true);
			}
			break;
		case MSG_UNLOCK_MTK_AUTOCAPTURE:
			mCanMtkAutoCapture = true;
			break;
		case MSG_UPDATE_VOICE_CMD:
			{
				// Polls every 200 ms until every pending abort has completed, and only then
				// releases the speech service, so release waits for outstanding aborts.
				if(m_VoiceCaptureHandles.size() == 0)
				{
					releaseHFMService();
				}
				else
				{
					sendMessage(this, MSG_UPDATE_VOICE_CMD, 0, 0, null, 200, true);
				}
			}
			break;
		case MSG_HIDE_AUTO_CAPTURE_TOAST:
			showAutoCaptureToast(false);
			break;  
		case MSG_HIDE_VOICE_COMMAND_TOAST:
			showVoiceCommandToast(false);
			break;
		case MSG_HIDE_USER_AGREE_TOAST:
			if(this.m_UserAgreeToastHandle != null && this.m_BubbleToastManager != null)
				this.m_BubbleToastManager.closeBubbleToast(this.m_UserAgreeToastHandle);
			this.m_UserAgreeToastHandle = null;
			break;


		case MSG_DISABLE_VOICE_HFM_CLIENT:
			// voiceCommand re-checks support and, if selection is allowed, asks the client to
			// listen for mStrCommands.
			voiceCommand();
			break;
		case MSG_ON_CAN_CAPTURE_VOICE:
			// The command string was already matched against mStrCommands in
			// onSelectCommandComplete.
			String strForAutoCapture= (String)msg.obj;
			triggerVoiceCommand(strForAutoCapture);
			break;


		default:
			super.handleMessage(msg);
			break;
		}
	}
	

	// Initialize.
	@SuppressWarnings("unchecked")
	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();
		this.m_CaptureModeManager = this.getUIComponent(ICaptureModeManager.class);
		m_objectTracker = this.getUIComponent(IObjectTracker.class);
		this.m_BubbleToastManager = this.getUIComponent(IBubbleToastManager.class);
		this.m_effectManager = this.getUIComponent(IEffectManager.class);

		this.m_UIRotationManager = this.getUIComponent(IUIRotationManager.class);

		this.m_Is1stVoiceCaptureToastShown = false;
        this.m_Is1stAutoCaptureToastShown = false;
		voiceCapturedEvent         = Event.create(this, "AutoFaceCaptureUI.voiceCaptured");
		voiceCapturingEvent         = Event.create(this, "AutoFaceCaptureUI.voiceCapturing");

		faceCapturedEvent         = Event.create(this, "AutoFaceCaptureUI.faceCaptured");
		faceCapturingEvent         = Event.create(this, "AutoFaceCaptureUI.faceCapturing");

        final HTCCamera cameraActivity = this.getCameraActivity();
		cameraActivity.accelerometerValues.addChangedCallback(new PropertyChangedCallback<float[]>() {
			@Override
			public void onPropertyChanged(Property<float[]> property,PropertyChangedEventArgs<float[]> e) {
				onAccelerometerValuesChanged(e.newValue);
			}
		});
		// Holding the focus key suppresses face capture, voice command selection and the voice
		// toast until the key-up handler below clears the flag.
		cameraActivity.keyDownEvent.addHandler(new EventHandler<KeyEventArgs>(){
			@Override
			public void onEventReceived(Event<KeyEventArgs> event,
					Object sender, KeyEventArgs eventArgs) {
				if(eventArgs.keyEvent.getKeyCode() == KeyEvent.KEYCODE_FOCUS)
				{
					mIsHoldFocusKey = true;
				}
				
			}	
		});
		cameraActivity.keyUpEvent.addHandler(new EventHandler<KeyEventArgs>(){
			@Override
			public void onEventReceived(Event<KeyEventArgs> event,
					Object sender, KeyEventArgs eventArgs) {
				if(eventArgs.keyEvent.getKeyCode() == KeyEvent.KEYCODE_FOCUS)
				{
					mIsHoldFocusKey = false;
				}
			}
		});
		cameraActivity.isActivityPausing.addChangedCallback(new PropertyChangedCallback<Boolean>(){
			@Override
			public void onPropertyChanged(Property<Boolean> property,
					PropertyChangedEventArgs<Boolean> e) 
			{
				LOG.V(TAG, "isActivityPausing:"+e.newValue);
				// When the activity starts pausing, any picture the controller is taking is
				// cancelled.
				if(e.newValue)
				{
					if(m_Controller != null)
					{
						m_Controller.cancelTakingPicture();
					}
				}
			}	
		});
		cameraActivity.isPreviewStarted.addChangedCallback(new PropertyChangedCallback<Boolean>(){
			@Override
			public void onPropertyChanged(Property<Boolean> property,
					PropertyChangedEventArgs<Boolean> e) {
				LOG.V(TAG, "isPreviewStarted:"+e.newValue);
		        // Preview start resets voice recognition: any listening is aborted and tracked by
		        // a handle, the service is reserved with a version check, commands are requested,
		        // both toasts are tried, and enter/exit is synced with the enabled state.
		        if (e.newValue) {
					if(mHFMClient != null)
					{
						Handle handle = new Handle("VoiceCaptureAbort");
						m_VoiceCaptureHandles.add(handle);
						mHFMClient.abort();
					}
					reserveHFMService(true);
					sendMessage(AutoFaceCaptureUI.this, MSG_DISABLE_VOICE_HFM_CLIENT, 0, 0, null, true);
					showVoiceCommandToast(true);
					showAutoCaptureToast(true);
					updateAutoFaceCaptureState();
				}
			 	else
				{
					// Preview stop aborts listening, cancels queued face triggers and the
					// stable-face unlock, marks faces unstable and hides both toasts.
					if(mHFMClient != null)
					{
						Handle handle = new Handle("VoiceCaptureAbort");
						m_VoiceCaptureHandles.add(handle);
						mHFMClient.abort();
					}
					removeMessages(MSG_TRIGGER_FACE_CAPTURE);
					removeMessages(MSG_DISABLE_VOICE_HFM_CLIENT);
					removeMessages(MSG_UNLOCK_FACE_STABLE);
					isStableFace.setValue(propertyOwnerKey, false);
					showAutoCaptureToast(false);
					showVoiceCommandToast(false);
				}
			}
		});
        cameraActivity.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>(){
            @Override
            public void onPropertyChanged(Property<Boolean> property,
                                          PropertyChangedEventArgs<Boolean> e)
            {
                // On pause queued face and voice messages are dropped, the first-toast flags reset
                // so toasts show again after resume, the MTK gate reopens, and
                // MSG_UPDATE_VOICE_CMD releases the speech service once aborts drain.
                if(e.newValue)
                {
                    removeMessages(MSG_TRIGGER_FACE_CAPTURE);
                    removeMessages(MSG_DISABLE_VOICE_HFM_CLIENT);
                    removeMessages(MSG_CLEAR_LAST_FACE_RECTS);
					m_Is1stVoiceCaptureToastShown = false;
					m_Is1stAutoCaptureToastShown = false;

					mCanMtkAutoCapture = true;

					sendMessage(AutoFaceCaptureUI.this, MSG_UPDATE_VOICE_CMD, 0, 0, null, true);
                }
                else
                {
                    m_IsKeyguardLocked = getCameraActivity().isKeyguardLocked();
                    m_IsKeyguardSecure = getCameraActivity().isKeyguardSecure();
                    LOG.V(TAG, "m_IsKeyguardLocked + m_IsKeyguardSecure"+m_IsKeyguardLocked+":"+m_IsKeyguardSecure+" isSecureCamera:"+getCameraActivity().isSecureCamera());
                }
            }
        });
		// Toggling the front auto-capture setting shows or hides the auto-capture toast; a second
		// listener on the same key further down updates the entered state.
		this.dynamicPropertyChangedListeners.add(new DynamicPropertyChangedListener<Boolean>(cameraActivity, "Settings.IsFrontAutoFaceCaptureEnabled")
		{
			@Override
			protected void onPropertyChanged(PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e)
			{
				showAutoCaptureToast(e.newValue);
			}
		});
		cameraActivity.isSwitchingCamera.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
			{
				if(e.newValue)
				{
					showAutoCaptureToast(false);
					showVoiceCommandToast(false);
					removeMessages(MSG_TRIGGER_FACE_CAPTURE);
					removeMessages(MSG_DISABLE_VOICE_HFM_CLIENT);
					removeMessages(MSG_UNLOCK_FACE_STABLE);
				}
			}
		});
		cameraActivity.cameraMode.addChangedCallback(new PropertyChangedCallback<CameraMode>() {
			@Override
			public void onPropertyChanged(
					Property<CameraMode> property,
					PropertyChangedEventArgs<CameraMode> e) {
				showVoiceCommandToast(true);
				showAutoCaptureToast(true);
			}
			
		});
		cameraActivity.switchingCameraSlidingEvent.addHandler(new EventHandler<EventArgs>(){
			@Override
			public void onEventReceived(Event<EventArgs> event,Object sender, EventArgs eventArgs) 
			{
				showAutoCaptureToast(false);
				showVoiceCommandToast(false);
			}
				
		});
		cameraActivity.actionScreenState.addChangedCallback(new PropertyChangedCallback<UIState>()
		{
			@Override
			public void onPropertyChanged(Property<UIState> property, PropertyChangedEventArgs<UIState> e) 
			{
				LOG.V(TAG, "actionScreenState:"+e.newValue);
				if(e.newValue == UIState.Opening)
				{
					showAutoCaptureToast(false);
					showVoiceCommandToast(false);
				}
			}
		});
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_TOUCH_ON_SCREEN,
				new com.htc.camera2.base.PropertyChangedCallback<Boolean>() {

					@Override
					public void onPropertyChanged(Object sender, PropertyKey<Boolean> key,
							PropertyChangeEventArgs<Boolean> e) {
						LOG.V(TAG, "PROPERTY_IS_TOUCH_ON_SCREEN:"+e.newValue);
						// A touch blocks auto capture at once and marks faces unstable; on release
						// the 2000 ms unlock is queued, and a new touch before then cancels it.
						if(e.newValue)
						{
							mCanAutoCapture = false;
							isStableFace.setValue(propertyOwnerKey, false);
							removeMessages(MSG_UNLOCK_AUTOCAPTURE);
						}
						else
						{
							sendMessage(AutoFaceCaptureUI.this, MSG_UNLOCK_AUTOCAPTURE, 0, 0, null, 2000, true);
						}

					}
				});
		mAutoFocusController = AutoFaceCaptureUI.this.getUIComponent(IAutoFocusController.class);		
		// Focus events matter only for the self-timer path in triggerFaceCapture; without this
		// controller that path posts the shutter index straight to m_Controller.
		if(mAutoFocusController != null){
		  // Event.
		  mAutoFocusController.autoFocusCanceledEvent.addHandler(new EventHandler<AutoFocusEventArgs>() {
				@Override
				public void onEventReceived(Event<AutoFocusEventArgs> event, Object source, AutoFocusEventArgs data) {
					onAutoFocusCanceled(data);
				}
			});
		  mAutoFocusController.autoFocusFinishedEvent.addHandler(new EventHandler<AutoFocusEventArgs>() {
				@Override
				public void onEventReceived(Event<AutoFocusEventArgs> event, Object source, AutoFocusEventArgs data) {
					onAutoFocusFinished(data);
				}
			});
		}
		else{
			LOG.W(TAG, "linkToOptionalServiceComponents() - Cannot find IAutoFocusController interface");
		}

		IEffectManager effectManager = AutoFaceCaptureUI.this.getUIComponent(IEffectManager.class);		
		// Bind to properties.
		cameraActivity.cameraType.addChangedCallback(new PropertyChangedCallback<CameraType>()
		{
			@Override
			public void onPropertyChanged(Property<CameraType> property, PropertyChangedEventArgs<CameraType> e)
			{
				// A camera switch can change whether auto capture is enabled, and the reset flags
				// let both toasts show again for the new camera.
				updateAutoFaceCaptureState();
				m_Is1stVoiceCaptureToastShown = false;
				m_Is1stAutoCaptureToastShown = false;
			}
		});
		cameraActivity.cameraMode.addChangedCallback(new PropertyChangedCallback<CameraMode>()
		{
			@Override
			public void onPropertyChanged(Property<CameraMode> property, PropertyChangedEventArgs<CameraMode> e)
			{
				updateAutoFaceCaptureState();
				m_Is1stVoiceCaptureToastShown = false;
				m_Is1stAutoCaptureToastShown = false;
			}
		});
		
		cameraActivity.settingsMenuState.addChangedCallback(new PropertyChangedCallback<UIState>(){
			@Override
			public void onPropertyChanged(Property<UIState> property,
										  PropertyChangedEventArgs<UIState> e) {
				LOG.V(TAG, "settingsMenuState:"+e.newValue);
				if(e.newValue == UIState.Opened)
				{
					m_Is1stVoiceCaptureToastShown = false;
					m_Is1stAutoCaptureToastShown = false;
				}
			}
		});

		// Monitor dialog change
		cameraActivity.hasDialog.addChangedCallback(mDialogChangeLisentner);
			
		cameraActivity.hasPopupBubble.addChangedCallback(mDialogChangeLisentner);

		// A new self-timer interval re-evaluates the enabled state and re-sends it to the
		// controllers.
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_SELF_TIMER_INTERVAL, new com.htc.camera2.base.PropertyChangedCallback<Duration>() {
            @Override
            public void onPropertyChanged(Object owner, PropertyKey<Duration> key, PropertyChangeEventArgs<Duration> e) {
                updateAutoFaceCaptureState();
            }
        });

		// The self-timer and taking-picture listeners are registered only outside service mode,
		// where triggerFaceCapture also refuses to run.
		if (!cameraActivity.isServiceMode())
		{
			cameraActivity.isSelfTimerStarted.addChangedCallback(new PropertyChangedCallback<Boolean>()
			{
				@Override
				public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
				{
					if (!AutoFaceCaptureUI.this.isAutoFaceCaptureEnabled())
						return;
					boolean isStarted = e.newValue;
					if (isStarted)
					{
						// Countdown start: burst mode 0 goes to the controller, canCapture becomes
						// true and UI rotation stays locked until the countdown ends.
						AutoFaceCaptureUI.this.updateBurstMode(0);
						AutoFaceCaptureUI.this.mTakePictureDuringCountdown = true;
						AutoFaceCaptureUI.this.m_CanCapture = true;
						AutoFaceCaptureUI.this.lockRotation();
					}
					else
					{
						mPreCaptureAFHandle = null;
						AutoFaceCaptureUI.this.m_CanCapture = false;
						// At countdown end the shutter sound is muted when the camera has no
						// autofocus and the feature table does not request the sound on the
						// shutter callback.
						if (!cameraActivity.hasAutoFocus.getValue() && !FeatureTable.current().getBoolean(FeatureTable.PLAY_SHUTTER_SOUND_ON_SHUTTER_CALLBACK_IN_SELFIE_COUNTDOWN, false))
						{
							LOG.V(TAG, "enableShutterSound = false");
							AutoFaceCaptureUI.this.enableShutterSound(false);
						}
						// If a face capture is still in flight, the action screen is re-enabled
						// later by the Ready state instead.
						if (!mIsFaceCapturing) {
							AutoFaceCaptureUI.this.getCameraActivity().enableActionScreen();
						}
						AutoFaceCaptureUI.this.unlockRotation();
					}
					// In both cases any face trigger or face-rect clear queued before the change
					// is dropped.
					removeMessages(MSG_TRIGGER_FACE_CAPTURE);
					removeMessages(MSG_CLEAR_LAST_FACE_RECTS);
				}
			});
			cameraActivity.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>()
			{
				@Override
				public void onPropertyChanged(Property<TakingPictureState> property, PropertyChangedEventArgs<TakingPictureState> e)
				{
					LOG.V(TAG, "takingPictureState:"+e.newValue);
					switch (e.newValue)
					{
					case TakingPicture:
						if(AutoFaceCaptureUI.this.isAutoFaceCaptureEnabled())
						{
							mPreCaptureAFHandle = null;
							// -1 marks a shot in progress until onPhotoSaveStarted stores the real
							// count; the capture-disable handle is held until the Ready state
							// returns it.
							AutoFaceCaptureUI.this.m_ExpectedPhotoCount = -1;
							if (FeatureConfig.IsShowGrayOutUIForHDRCapturing()) {
								AutoFaceCaptureUI.this.m_DisableCaptureHandle = cameraActivity.disableCapture("Auto-Face-Capture UI");
							}
						}
						break;
					case Starting:
						{
							// Starting clears the shutter index, reopens auto capture and hides
							// both toasts while the shot begins.
							AutoFaceCaptureUI.this.m_ShutterIndex = -1;
							mCanAutoCapture = true;
							showAutoCaptureToast(false);
							showVoiceCommandToast(false);
						}
						break;
					case Ready:
						// Ready ends a face capture: the action screen disabled by
						// triggerFaceCapture is re-enabled, voice commands are requested again,
						// and any HDR capture-disable handle is returned.
						if(mIsFaceCapturing)
						{
							cameraActivity.enableActionScreen();
						}
						mIsFaceCapturing = false;
						sendMessage(AutoFaceCaptureUI.this, MSG_DISABLE_VOICE_HFM_CLIENT, 0, 0, null, true);
						showVoiceCommandToast(true);
						// Auto capture is restored here only if no finger is on the screen;
						// otherwise the touch-release path restores it after 2000 ms.
						if(!getCameraActivity().getProperty(HTCCamera.PROPERTY_IS_TOUCH_ON_SCREEN))
							mCanAutoCapture = true;
						if(FeatureConfig.IsShowGrayOutUIForHDRCapturing() && AutoFaceCaptureUI.this.m_DisableCaptureHandle != null)
						{
							cameraActivity.enableCapture(AutoFaceCaptureUI.this.m_DisableCaptureHandle);
							AutoFaceCaptureUI.this.m_DisableCaptureHandle = null;
						}
						break;
					default:
						break;
					}
				}
			});
		}
		cameraActivity.recordingState.addChangedCallback(new PropertyChangedCallback<RecordingState>() {
			@Override
			public void onPropertyChanged(Property<RecordingState> property, PropertyChangedEventArgs<RecordingState> e) {
				LOG.V(TAG, "recordingState:"+e.newValue);
				switch (e.newValue) {
					case Starting:
						// Recording start aborts any listening; Ready requests the commands again
						// and retries the voice toast.
						if(mHFMClient != null)
						{
							Handle handle = new Handle("VoiceCaptureAbort");
							m_VoiceCaptureHandles.add(handle);
							mHFMClient.abort();
						}
						break;
					case Ready:
						sendMessage(AutoFaceCaptureUI.this, MSG_DISABLE_VOICE_HFM_CLIENT, 0, 0, null, true);
						showVoiceCommandToast(true);
						break;
					default:
						break;
				}
			}
		});
		// [Effect]
		if (effectManager != null) {			
			effectManager.currentScene.addChangedCallback(new PropertyChangedCallback<EffectBase>()
			{
				@Override
				public void onPropertyChanged(Property<EffectBase> property, PropertyChangedEventArgs<EffectBase> e)
				{
					LOG.V(TAG, "currentScene:"+e.newValue);
					// A scene change can enable or disable auto capture; with the preview running,
					// listening is aborted and the service re-reserved so the command lists and
					// toast text are rebuilt for the new scene.
					updateAutoFaceCaptureState();
					if(getCameraActivity().isPreviewStarted.getValue())
					{
						if(mHFMClient != null)
						{
							Handle handle = new Handle("VoiceCaptureAbort");
							m_VoiceCaptureHandles.add(handle);
							mHFMClient.abort();
						}
						reserveHFMService(true);
						sendMessage(AutoFaceCaptureUI.this, MSG_DISABLE_VOICE_HFM_CLIENT, 0, 0, null, true);
					}
				}
			});
		}
		// [Effect]
		// Config Changed
		this.dynamicPropertyChangedListeners.add(new DynamicPropertyChangedListener<Boolean>(cameraActivity, "Settings.IsFrontAutoFaceCaptureEnabled")
		{
			@Override
			protected void onPropertyChanged(PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e)
			{
				updateAutoFaceCaptureState();
				// Turning auto capture off cancels queued triggers and unlocks, marks faces
				// unstable and lets the toast show again if it is turned back on.
				if(!e.newValue)
				{
					removeMessages(MSG_TRIGGER_FACE_CAPTURE);
					removeMessages(MSG_UNLOCK_FACE_STABLE);
					isStableFace.setValue(propertyOwnerKey, false);
					m_Is1stAutoCaptureToastShown = false;
				}
			}
		});

		this.dynamicPropertyChangedListeners.add(new DynamicPropertyChangedListener<Boolean>(cameraActivity, "Settings.IsVoiceCaptureEnabled")
		{
			@Override
			protected void onPropertyChanged(PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e)
			{
				LOG.V(TAG, "isVoiceCaptureEnabled:" + e.newValue);
				// Enabling voice capture with the preview running opens the user-agreement dialog,
				// whose answer decides reservation; any other change queues MSG_UPDATE_VOICE_CMD,
				// which releases the service once no abort is pending.
				if(e.newValue && getCameraActivity().isPreviewStarted.getValue())
				{
					AutoFaceCaptureUI.this.showUserAgreeDialog();
				}
				else
				{
					AutoFaceCaptureUI.this.sendMessage(AutoFaceCaptureUI.this, MSG_UPDATE_VOICE_CMD, 0, 0, null, true);
				}
			}
		});

		cameraActivity.isCaptureUIOpen.addChangedCallback(new PropertyChangedCallback<Boolean>() {
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> args) {
				updateAutoFaceCaptureState();
			}
		});
		
		if (this.m_CaptureModeManager != null)
		{
			this.m_CaptureModeManager.captureMode.addChangedCallback(new PropertyChangedCallback<CaptureMode>() {
				@Override
				public void onPropertyChanged(Property<CaptureMode> property,
											  PropertyChangedEventArgs<CaptureMode> e) {
					LOG.V(TAG, "captureMode:", e.newValue);
					m_Is1stVoiceCaptureToastShown = false;
					m_Is1stAutoCaptureToastShown = false;
					// The supported-mode listener is moved from the old capture mode to the new
					// one so it always watches the current mode only; it is also attached to the
					// mode current at start-up below.
					if(e.oldValue != null){
						e.oldValue.isPhotoModeSupported.removeChangedCallback(mPhotoVideoSupportedModeLisentner);
						e.oldValue.isVideoModeSupported.removeChangedCallback(mPhotoVideoSupportedModeLisentner);
					}
					if(e.newValue != null){
						e.newValue.isPhotoModeSupported.addChangedCallback(mPhotoVideoSupportedModeLisentner);
						e.newValue.isVideoModeSupported.addChangedCallback(mPhotoVideoSupportedModeLisentner);
					}
				}
			});
			this.m_CaptureModeManager.captureMode.getValue().isPhotoModeSupported.addChangedCallback(mPhotoVideoSupportedModeLisentner);		
			this.m_CaptureModeManager.captureMode.getValue().isVideoModeSupported.addChangedCallback(mPhotoVideoSupportedModeLisentner);
		}
		if(m_objectTracker!=null){
			m_objectTracker.detectedObjects.addChangedCallback(new PropertyChangedCallback<List<ObjectTrackingInfo>>() {
				@Override
				public void onPropertyChanged(
						Property<List<ObjectTrackingInfo>> property,
						PropertyChangedEventArgs<List<ObjectTrackingInfo>> e) {			
						// Tracker updates feed checkFaceStable only when auto capture is enabled
						// and taking-picture state is Ready or Starting, so faces seen during a
						// shot do not change smile counts.
						if(isAutoFaceCaptureEnabled() && (getCameraActivity().takingPictureState.isValueEquals(TakingPictureState.Ready) || getCameraActivity().takingPictureState.isValueEquals(TakingPictureState.Starting)))
						checkFaceStable(e.newValue);
				}		
			});
		}
		enableShutterSound(true);
	}

	private void showUserAgreeDialog()
	{	
		// Result 1 counts as agreement and any other value as refusal; the follow-up is chosen by
		// mLocaleResult, which isVoiceCaptureSupported stored earlier. An exception from the
		// launch is logged and settings stay unchanged.
		UserAgreeContent userAgreeContent_PhotoCamera = new UserAgreeContent(
				getCameraActivity().getString(R.string.txt_title_enable_network_and_geo_tag),
				"",
				getCameraActivity().getString(R.string.txt_dont_ask_again),
				"",
				"");
		try
		{
			HtcUserAgreeDialog.launchUserAgreeDialog(getCameraActivity(), new OnUserClickListener()
			{
				@Override
				public void onUserClick(int result)
				{
					LOG.V(TAG, "showUserAgreeDialog result = " + result + ", mLocaleResult: " + mLocaleResult);
					if (result != 1)
					{
						isUserAgree = false;
						LOG.V(TAG, "showUserAgreeDialog isUserAgree = false");

						// On refusal, 0 keeps voice capture on and reserves without a version
						// check; 1 and 3 turn it off with RejectDownload, 2 turns it off with
						// NotSupport, and 4 only records Downloading. These statuses feed
						// canShowUserAgreeToast.
						switch (mLocaleResult)
						{
						case 0:
							getSettings().setProperty(CameraSettings.PROPERTY_IS_VOICE_CAPTURE_ENABLED, true);
							reserveHFMService(false);
							break;
						case 1:
							LOG.W(TAG, "notAgree - need download htcspeaker");
							getSettings().setProperty(CameraSettings.PROPERTY_IS_VOICE_CAPTURE_ENABLED, false);
							setReadOnlyProperty(PROPERTY_VOICE_CLIENT_STATUS, VoiceClientState.RejectDownload);
							break;
						case 2:
							LOG.W(TAG, "notAgree - no support htcspeaker");
							getSettings().setProperty(CameraSettings.PROPERTY_IS_VOICE_CAPTURE_ENABLED, false);
							setReadOnlyProperty(PROPERTY_VOICE_CLIENT_STATUS, VoiceClientState.NotSupport);
							break;
						case 3:
							LOG.W(TAG, "notAgree - need download new htcspeaker");
							getSettings().setProperty(CameraSettings.PROPERTY_IS_VOICE_CAPTURE_ENABLED, false);
							setReadOnlyProperty(PROPERTY_VOICE_CLIENT_STATUS, VoiceClientState.RejectDownload);
							break;
						case 4:
							LOG.W(TAG, "notAgree - language downloading");
							setReadOnlyProperty(PROPERTY_VOICE_CLIENT_STATUS, VoiceClientState.Downloading);
							break;
						default:
							LOG.W(TAG, "notAgree - unsupported system language mLocaleResult:" +mLocaleResult);
							break;
						}
					}
					else
					{
						isUserAgree = true;
						LOG.V(TAG, "showUserAgreeDialog isUserAgree = true");

						// On agreement, 0 and 5 reserve with a version check; 1 and 3 open the
						// language-pack download prompt and set the static hasShownDownloadDialog
						// so showGotNewVersion does not prompt again; 4 records Downloading.
						switch (mLocaleResult)
						{
						case 0:
						case 5:
							reserveHFMService(true);
							break;
						case 1:
						case 3:
							LOG.W(TAG, "Agree - showDownloadLangeConfirm");
							hasShownDownloadDialog = true;
							showDownloadLangeConfirm();
							break;
						case 4:
							LOG.W(TAG, "Agree - language downloading");
							setReadOnlyProperty(PROPERTY_VOICE_CLIENT_STATUS, VoiceClientState.Downloading);
							break;
						default:
							LOG.W(TAG, "Agree - unsupported system language mLocaleResult:" +mLocaleResult);
							break;
						}
						
					}
				}
			}, 	userAgreeContent_PhotoCamera);

		}
		catch (Exception e)
		{
			LOG.E(TAG, "exception !!! " + e);
		}
	}
	
	//***** private methods
	
	// Link to the auto-face-capture controllers.
	private boolean linkToController()
	{
		// Both controllers must be found; if either link is missing both are looked up again, and
		// the result is true only when both exist.
		if (this.m_Controller == null || this.m_MtkController == null)
		{
			this.m_Controller = (AutoFaceCaptureController)this.getCameraThread().getComponentManager().getComponent("Auto Face Capture Controller");
			this.m_MtkController = (MtkSmileCallbackController)this.getCameraThread().getComponentManager().getComponent("Mtk SmileCallback Controller");
			return (this.m_Controller != null && this.m_MtkController != null);
		}
		return true;
	}
	
	/**
	 * A change in photo or video support of the current capture mode lets the voice toast show
	 * again, since reserveHFMService builds different command lists for each combination.
	 */
	PropertyChangedCallback mPhotoVideoSupportedModeLisentner = new PropertyChangedCallback<Boolean>()
	{
		@Override
		public void onPropertyChanged(Property<Boolean> property,
				PropertyChangedEventArgs<Boolean> e) {
			LOG.V(TAG, "mPhotoVideoSupportedModeLisentner new value:",e.newValue);
			m_Is1stVoiceCaptureToastShown = false;
		}
		
	};

	PropertyChangedCallback mDialogChangeLisentner = new PropertyChangedCallback<Boolean>()
	{
		@Override
		public void onPropertyChanged(Property<Boolean> property,
				PropertyChangedEventArgs<Boolean> e) {
			LOG.V(TAG, "hasDialog:"+String.valueOf(e.newValue));
			// When the last dialog or popup bubble closes, commands are requested again and either
			// the user-agree toast or the normal toasts are shown. When one opens, queued face and
			// voice messages are dropped, toasts hidden and listening aborted.
			if(!e.newValue)
			{
				sendMessage(AutoFaceCaptureUI.this, MSG_DISABLE_VOICE_HFM_CLIENT, 0, 0, null, true);
				if(canShowUserAgreeToast())
				{
					showUserAgreeToast();
				} 
				else {
					showVoiceCommandToast(true);
					showAutoCaptureToast(true);
				}
			}
			else {
				removeMessages(MSG_TRIGGER_FACE_CAPTURE);
				removeMessages(MSG_ON_CAN_CAPTURE_VOICE);
				removeMessages(MSG_DISABLE_VOICE_HFM_CLIENT);
				showAutoCaptureToast(false);
				showVoiceCommandToast(false);
				if(mHFMClient != null)
				{
					Handle handle = new Handle("VoiceCaptureAbort");
					m_VoiceCaptureHandles.add(handle);
					mHFMClient.abort();
				}
			}
		}
	};		
	// Determine whether to enable shutter sound.
	private void enableShutterSound(boolean ifEnable) {
		// Posts code MSG_HIDE_VOICE_COMMAND_TOAST with the Boolean flag as its object to the
		// controller's queue; nothing is sent if the controllers cannot be linked.
		if (this.linkToController()) {
			this.sendMessage(this.m_Controller, MSG_HIDE_VOICE_COMMAND_TOAST, 0, 0, ifEnable);
		}
		else {
			LOG.E(TAG, "enableShutterSound() - No controller to enable shutter sound");
		}
	}

	private boolean canSelectVoiceCommand(){
		// Gate for selectCommand: focus key up, service reserved and ready, no dialog, activity
		// not paused, client status Support, voice setting on, and no abort outstanding. The toast
		// variant below is the same gate without the abort check, so the toast can show while an
		// abort completes.
		boolean bCanSelect = (!mIsHoldFocusKey) 
							&& mbHFMServiceReserved
							&& mbHFMServiceReady
							&& (!this.getCameraActivity().hasDialog.getValue()) 
							&& this.getCameraActivity().recordingState.equals(RecordingState.Ready) 
							&& this.getCameraActivity().takingPictureState.equals(TakingPictureState.Ready) 
							&& !this.getCameraActivity().isActivityPaused.getValue()
							&& VoiceClientState.Support.equals(getProperty(PROPERTY_VOICE_CLIENT_STATUS))
							&& getSettings().getProperty(CameraSettings.PROPERTY_IS_VOICE_CAPTURE_ENABLED) 
							&& (m_VoiceCaptureHandles.size() == 0);

		LOG.V(TAG, "canSelect() - " +bCanSelect);
		return bCanSelect;
	}

	private boolean canSelectVoiceCommandForToast(){
		boolean bCanSelect = (!mIsHoldFocusKey)
							&& mbHFMServiceReserved
							&& mbHFMServiceReady
							&& (!this.getCameraActivity().hasDialog.getValue()) 
							&& this.getCameraActivity().recordingState.equals(RecordingState.Ready) 
							&& this.getCameraActivity().takingPictureState.equals(TakingPictureState.Ready) 
							&& !this.getCameraActivity().isActivityPaused.getValue()
							&& VoiceClientState.Support.equals(getProperty(PROPERTY_VOICE_CLIENT_STATUS))
							&& getSettings().getProperty(CameraSettings.PROPERTY_IS_VOICE_CAPTURE_ENABLED);

		LOG.V(TAG, "canSelectForToast() - " +bCanSelect);
		return bCanSelect;
	}

	private boolean canShowUserAgreeToast(){
		boolean bCanShow = false;
		// The toast is offered only when DisplayDevice.ishtcChina() is true, the user declined the
		// agreement, voice capture is off and the status is RejectDownload or NotSupport, matching
		// the refusal branches of showUserAgreeDialog.
		if(DisplayDevice.ishtcChina() && 
			!isUserAgree &&
			!getSettings().getProperty(CameraSettings.PROPERTY_IS_VOICE_CAPTURE_ENABLED) &&
			(VoiceClientState.RejectDownload.equals(getProperty(PROPERTY_VOICE_CLIENT_STATUS)) ||
			VoiceClientState.NotSupport.equals(getProperty(PROPERTY_VOICE_CLIENT_STATUS))))
		{
				bCanShow = true;
		}
		LOG.V(TAG, "showUserAgreeToast() - DisplayDevice.ishtcChina(): "+DisplayDevice.ishtcChina()+" isUserAgree:"+isUserAgree+" voiceClientStatus:"+getProperty(PROPERTY_VOICE_CLIENT_STATUS)+" canShowToast:"+bCanShow);
		return bCanShow;
	}

	// Determine whether now can trigger face(auto) capture.
	private boolean canTriggerFaceCapture()
	{
		// Also requires at least one tracked object; this is the condition that re-arms the
		// 700/1500 ms timers and the 3000 ms retry loop.
		boolean bCanTrigger = getCameraActivity().takingPictureState.isValueEquals(TakingPictureState.Ready)
				&& !mIsHoldFocusKey
				&& mCanAutoCapture
				&& !this.getCameraActivity().hasDialog.getValue()
				&& this.isAutoFaceCaptureEnabled() 
				&& !this.getCameraActivity().isSelfTimerStarted.getValue()
				&& !this.getCameraActivity().isActivityPaused.getValue()
				&& this.m_objectTracker != null
				&& this.m_objectTracker.detectedObjects.getValue().size() > 0;
		LOG.V(TAG, "canTriggerFaceCapture() - canTrigger:",bCanTrigger," takingPictureState:", this.getCameraActivity().takingPictureState, " mCanAutoCapture:",mCanAutoCapture );
		return bCanTrigger;
	}

	private boolean checkFaceMoving(RectF rectLast, RectF rectNow)
	{
		boolean bFaceMoving = false;		
		if(rectLast != null && rectNow != null){
			// Null bounds on either side count as not moving. The base limit on centre shift along
			// either axis is 0.016; when the device is within 20 degrees of an axis orientation
			// and has been still for more than 20 accelerometer updates it becomes 0.064. A shift
			// of 0.03 thus counts as moving only while the device is not steady.
			float  Threshold = 0.016f;
			float fxOff = Math.abs(rectLast.centerX() - rectNow.centerX());
			float fyOff = Math.abs(rectLast.centerY() - rectNow.centerY());
			if(isUnder4DimenThreshold() && m_HandShakeStableTime > 20.0f){
				Threshold = Threshold*4.0f;
			}
			LOG.V(TAG, "checkFaceMoving() - Threshold:", Threshold ," fxOff:", fxOff," fyOff:", fyOff);
			bFaceMoving = (fxOff > Threshold) || (fyOff > Threshold);
		}
		return bFaceMoving;
	}

	private void checkFaceStable( List<ObjectTrackingInfo> infoList){
		int nowDetectedFaceCount = infoList.size();
		// This keeps the size from before any clearing below, so within this call the loop's
		// comparison still takes the rebuild branch for every face.
		m_LastDetectedFaceCount = m_LastFaceRects.size();
		// A change in face count resets tracking: faces become unstable, the 700 ms stable and
		// 1500 ms trigger timers are re-armed if capture is possible, and the per-face lists are
		// rebuilt in the loop.
		if(nowDetectedFaceCount != m_LastDetectedFaceCount){
			LOG.V(TAG, "checkFaceStable() - now face Count:"+nowDetectedFaceCount+",Previous Count:"+m_LastDetectedFaceCount);
			isStableFace.setValue(propertyOwnerKey, false);
			if(canTriggerFaceCapture()){
				sendMessage(this, MSG_UNLOCK_FACE_STABLE, 0, 0, null, 700, true);	
				sendMessage(this, MSG_TRIGGER_FACE_CAPTURE, 0, 0, null, 1500, true);
			}
			m_SmileFrameCountList.clear();
			m_LastFaceRects.clear();
			m_ThisSmileCaptured.clear();
		}

		boolean isSmiled = false;
		for (int faceIdx = 0; faceIdx < nowDetectedFaceCount; faceIdx++) {
			if(nowDetectedFaceCount != m_LastDetectedFaceCount){
				// Rebuild branch: stores Face-type bounds and fresh smile state (count 0, not
				// captured) for each entry; no smile is judged on this update.
				if(infoList.get(faceIdx).type==ObjectTrackingInfoType.Face)
					m_LastFaceRects.add(infoList.get(faceIdx).bounds);
				m_SmileFrameCountList.add(0);
				m_ThisSmileCaptured.add(false);
			}else{
				LOG.V(TAG, "checkFaceStable() - faceIdx:" + faceIdx + ", smileDegree:" + infoList.get(faceIdx).smileDegree + ", smileScore" + infoList.get(faceIdx).smileScore +", SmileFrameCount:"+m_SmileFrameCountList.get(faceIdx));
				// A face whose centre moved makes faces unstable and restarts the 700/1500 ms
				// sequence, so a capture waits for the faces to hold still.
				if(checkFaceMoving(m_LastFaceRects.get(faceIdx),infoList.get(faceIdx).bounds) == true){
					isStableFace.setValue(propertyOwnerKey,  false);
					if(canTriggerFaceCapture()){
						sendMessage(this, MSG_UNLOCK_FACE_STABLE, 0, 0, null, 700, true);
						sendMessage(this, MSG_TRIGGER_FACE_CAPTURE, 0, 0, null, 1500, true);
					}
				}
				int thisFaceSmileFrames = m_SmileFrameCountList.get(faceIdx);
				// A face smiles when smileDegree exceeds 50 and smileScore exceeds 500. The
				// counter jumps to 1 from a negative run or increments, so two smiling updates
				// give 1 then 2, and the second marks one capture for this smile.
				if (infoList.get(faceIdx).smileDegree > 50 && infoList.get(faceIdx).smileScore > 500){
					m_SmileFrameCountList.set(faceIdx, thisFaceSmileFrames < 0 ? 1 : ++thisFaceSmileFrames);
					isSmiled = true;	
					if(m_ThisSmileCaptured.get(faceIdx) == false && m_SmileFrameCountList.get(faceIdx) > 1){
						mNeedCaptureThisSmile = true;
						m_ThisSmileCaptured.set(faceIdx, true);
					}
					LOG.V(TAG, "checkFaceStable() - index:" + faceIdx + ", mNeedCaptureThisSmile:" + mNeedCaptureThisSmile +", SmileFrameCount:"+m_SmileFrameCountList.get(faceIdx) );
				}else{
					// A non-smile turns a positive run into -1 or keeps decrementing; after three
					// non-smiling updates (-1, -2, -3) the face may trigger again on its next
					// smile.
					m_SmileFrameCountList.set(faceIdx, thisFaceSmileFrames > 0 ? -1 : --thisFaceSmileFrames);
					if(m_SmileFrameCountList.get(faceIdx) < -2)
						m_ThisSmileCaptured.set(faceIdx, false);
				}
				// The stored bounds are updated in place so the next update measures movement from
				// this position.
				m_LastFaceRects.get(faceIdx).set(infoList.get(faceIdx).bounds);
			}
		}
		// One capture is queued per update even if several faces reach the threshold together;
		// clearing the rects 2000 ms later forces a rebuild, so smile states start over.
		if(isAutoFaceCaptureEnabled() && !this.getCameraActivity().hasDialog.getValue()){
			if(isSmiled == true){
				if(mNeedCaptureThisSmile == true)
				{
					mNeedCaptureThisSmile = false;
					sendMessage(this, MSG_TRIGGER_FACE_CAPTURE, 0, 0, null, true);
					sendMessage(this, MSG_CLEAR_LAST_FACE_RECTS, 0, 0, null, 2000, true); // clear it for renew face stable  
				}
			}
		}
		// With no faces left, any pending face trigger is cancelled.
		if(nowDetectedFaceCount <= 0 )
			removeMessages(MSG_TRIGGER_FACE_CAPTURE);
	}	
	
	// Check whether auto-face-capture is enabled.
	private boolean isAutoFaceCaptureEnabled()
	{
		// Capability.
		if (!AutoFaceCaptureController.isSupported(this.getCameraActivity()))
			return false;
		
		// Camera type.
		if (!this.getCameraActivity().cameraType.getValue().isFrontCamera())
			return false;
		
		// Camera mode.
		if (this.getCameraActivity().cameraMode.equals(CameraMode.Video))
			return false;	
		
		
		// Settings.
		CameraSettings setting = this.getSettings();
		// Checks run in order and the first failure returns false: controller support, front
		// camera, camera mode, this setting, an active selfie panorama, then a panorama scene or
		// the negative effect. With no effect manager both effect values stay null and pass.
		if (!setting.getProperty(CameraSettings.PROPERTY_IS_FRONT_FACE_AUTO_CAPTURE_ENABLED))
			return false;

		// Selfie panorama
		ISelfiePanoramaController SelfiePanoramaController = this.getCameraActivity().getComponentManager().getComponent(ISelfiePanoramaController.class);
		boolean isSelfiePanoramaActive = (SelfiePanoramaController != null && SelfiePanoramaController.isSelfiePanoramaActive.getValue());
		if (isSelfiePanoramaActive)
		{
			return false;
		}
		
		//effect
		EffectBase effect = null;
		EffectBase currentEffect = null;
		if(this.m_effectManager != null){
			effect = this.m_effectManager.currentScene.getValue();
		}
		if(this.m_effectManager != null){
			currentEffect = this.m_effectManager.currentEffect.getValue();
		}
		if(effect instanceof PanoramaScene || currentEffect instanceof NegativeEffect )
			return false;		
		return true;
	}
	/**
	 * Finds the APK path of the speech service, trying com.htc.hfm and then com.htc.HTCSpeaker,
	 * and loads com.htc.hfm.IHfmServiceHMS through a PathClassLoader. Lookup and load failures are
	 * logged and give null, which isVoiceCaptureSupported treats as unsupported.
	 */
	private Class<?> getIHFMServiceHMSClass(Context appContext)
	{
		Class<?> ihfmHmsClass = null;
		String apkName = "";
		LOG.V(TAG, "getIHFMServiceHMSClass: +++");
		try
		{
			apkName = appContext.getPackageManager().getApplicationInfo("com.htc.hfm", 0).sourceDir;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			LOG.E(TAG, "Failed to get apk name, NameNotFound: " + e.getMessage());
		}
		catch (NullPointerException e)
		{
			LOG.E(TAG, "Failed to get apk name, NullPointer: " + e.getMessage());
		}

		if (apkName == null || apkName.isEmpty())
		{
			LOG.E(TAG, "getIHFMServiceHMSClass: get apk name from HtcSpeak");
			try
			{
				apkName = appContext.getPackageManager().getApplicationInfo("com.htc.HTCSpeaker", 0).sourceDir;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				LOG.E(TAG, "Failed to get apk name, NameNotFound: " + e.getMessage());
			}
			catch (NullPointerException e)
			{
				LOG.E(TAG, "Failed to get apk name, NullPointer: " + e.getMessage());
			}
		}

		if (apkName != null && !apkName.isEmpty())
		{
			try
			{
				// The loader is created only on the first successful path lookup; later calls
				// reuse it even if a different APK path is found.
				if (mIHFMServiceHMSClassLoader == null)
				{
					LOG.V(TAG, "new mIHFMServiceHMSClassLoader");
					mIHFMServiceHMSClassLoader = new PathClassLoader(apkName, ClassLoader.getSystemClassLoader());
				}

				ihfmHmsClass = Class.forName("com.htc.hfm.IHfmServiceHMS", true, mIHFMServiceHMSClassLoader);
			}
			catch (Exception e)
			{
				LOG.E(TAG, "Failed to get apk name, " + e.getMessage());
			}
		}
		else
		{
			LOG.E(TAG, "apk name is null or empty.");
		}

		return ihfmHmsClass;
	}

	/**
	 * More than a query: it may create the HfmClient, route volume keys to STREAM_MUSIC, record
	 * mLocaleResult and the client status, switch the voice setting off, and open the new-version
	 * prompt, so reserveHFMService and voiceCommand repeat these side effects each call.
	 */
	private boolean isVoiceCaptureSupported(){
		boolean bRet = true;
        if(!FeatureConfig.canEnableVoiceCapture())
		{
			bRet = false;
			// The supported property is set false here; the selfie-panorama check below makes the
			// result false without changing the property.
			setReadOnlyProperty(PROPERTY_IS_VOICE_CAPTURE_SUPPORTED, bRet);
		}

 		// Selfie panorama
		ISelfiePanoramaController SelfiePanoramaController = this.getCameraActivity().getComponentManager().getComponent(ISelfiePanoramaController.class);
		boolean isSelfiePanoramaActive = (SelfiePanoramaController != null && SelfiePanoramaController.isSelfiePanoramaActive.getValue());
		if (isSelfiePanoramaActive)
		{
			 bRet = false;
		}

		// The client is created once and reused, and only when support has not already been ruled
		// out above.
		if(bRet && (this.mHFMClient == null)){
			getCameraActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC); 
			Bundle appInfo=new Bundle();
			appInfo.putInt("audio_stream_type",AudioManager.STREAM_MUSIC);
			this.mHFMClient = new HfmClient(mHfmCallback, getCameraActivity(), appInfo,"com.htc.camera2","com.htc.camera2.hfm",0, 1004);
		}		

		if (bRet)
		{
			Locale tmpL = Locale.getDefault();
			mLocaleResult = 1;
			mLocaleResult = HfmClient.isSupportedLocaleEx(getCameraActivity(), tmpL);
	
			// 2: the system language is not supported
			if (mLocaleResult != 2)
			{
				setReadOnlyProperty(PROPERTY_IS_VOICE_CAPTURE_SUPPORTED, true);
			}
			else
			{
				setReadOnlyProperty(PROPERTY_IS_VOICE_CAPTURE_SUPPORTED, false);
				bRet = false;
				LOG.W(TAG, "isVoiceCaptureSupported() - isSupported:"+ bRet + " Locale:"+mLocaleResult);
			}

			// Each locale result becomes a client status: 0 Support, 1 NotInstall (also switching
			// voice capture off), 3 GotNewVersion plus the update prompt, 4 Downloading, 5
			// SupportWithoutPermission. Result 2 changes no status and has already made the return
			// value false.
			switch (mLocaleResult) // send locale result
			{
			case 0:
				setReadOnlyProperty(PROPERTY_VOICE_CLIENT_STATUS, VoiceClientState.Support);
				break;
			case 1:
				setReadOnlyProperty(PROPERTY_VOICE_CLIENT_STATUS, VoiceClientState.NotInstall);
				getSettings().setProperty(CameraSettings.PROPERTY_IS_VOICE_CAPTURE_ENABLED, false);
				break;
			case 3:
				setReadOnlyProperty(PROPERTY_VOICE_CLIENT_STATUS, VoiceClientState.GotNewVersion);
				showGotNewVersion();
				break;
			case 4:
				setReadOnlyProperty(PROPERTY_VOICE_CLIENT_STATUS, VoiceClientState.Downloading);
				break;
			case 5:
				setReadOnlyProperty(PROPERTY_VOICE_CLIENT_STATUS, VoiceClientState.SupportWithoutPermission);
				break;
			default:
				LOG.W(TAG, "isVoiceCaptureSupported() - unsupported system language mLocaleResult:" +mLocaleResult);
				break;
			}
		}
		LOG.W(TAG, "isVoiceCaptureSupported() -PROPERTY_VOICE_CLIENT_STATUS:"+getProperty(PROPERTY_VOICE_CLIENT_STATUS));

		if(bRet)
		{
			// Even with a supported locale, voice capture is unsupported when the service class
			// cannot be loaded.
			Class<?> iHfmServiceClass = getIHFMServiceHMSClass(getCameraActivity());
			if (iHfmServiceClass == null)
			{
				LOG.W(TAG, "isVoiceCaptureSupported() IHFMServiceHMS does not exist!");
				bRet = false;
				setReadOnlyProperty(PROPERTY_IS_VOICE_CAPTURE_SUPPORTED, bRet);
			}
		}
		
        // Any call state other than idle makes the result false; the state comes from
        // TelephonyManager, or from the camera's own telephony component when the small call-UI
        // dialog feature is on.
        if(!FeatureConfig.isSupportSmallPhoneCallUIDialog()){
            TelephonyManager tm = (TelephonyManager)getCameraActivity().getSystemService(Context.TELEPHONY_SERVICE);
            if(bRet && (tm != null)){
                if(tm.getCallState() != TelephonyManager.CALL_STATE_IDLE){
                    bRet = false;
                    LOG.W(TAG, "isVoiceCaptureSupported() - fase, phone CallState:" +tm.getCallState());
                }
            }
        }else{
            CameraTelephonyManager mCameraTelephonyManager = (CameraTelephonyManager) getCameraActivity().getComponentManager().getComponent(ICameraTelephonyManager.class);
            if(mCameraTelephonyManager != null){
                int call_state = mCameraTelephonyManager.getCallState();
                if(call_state != TelephonyManager.CALL_STATE_IDLE){
                    bRet = false;
                }
                LOG.V(TAG, "isVoiceCaptureSupported() - false, phone CallState:",call_state);
            }
        }
		LOG.V(TAG, "isVoiceCaptureSupported() - isSupported:",bRet);
		return bRet;
	}

    /**
     * True when the orientation is within 20 degrees of 0, 90, 180, 270 or 359 and is not -1. For
     * example 85 gives |85-90| = 5, so true; 45 is at least 45 from every target, so false.
     */
    private boolean isUnder4DimenThreshold() {
        return (((Math.abs(m_CurrentOri - 359) < 20) || (Math.abs(m_CurrentOri + 0) < 20) ||
                (Math.abs(m_CurrentOri - 90) < 20) || (Math.abs(m_CurrentOri - 180) < 20) || (Math.abs(
                m_CurrentOri - 270) < 20)) && (-1 != m_CurrentOri));
    }

	private void lockRotation()
	{
		if(this.m_UIRotationManager == null)
		{
			this.m_UIRotationManager = this.getUIComponent(IUIRotationManager.class);
			if(this.m_UIRotationManager == null)
			{
				LOG.E(TAG, "lockRotation() - No IUIRotationManager interface");
				return;
			}
		}
		// At most one rotation lock is held; a second lock request only logs, and unlockRotation
		// releases the single handle.
		if(this.m_UIRotationHandle != null)
		{
			LOG.W(TAG, "lockRotation() - Already locked");
		}
		else
		{
			LOG.V(TAG, "lockRotation() - Lock rotation");
			this.m_UIRotationHandle = this.m_UIRotationManager.lockRotation("AutoFaceCapture", null);
		}
	}


	private void unlockRotation()
	{
		if(this.m_UIRotationManager == null)
		{
			LOG.W(TAG, "unlockRotation() - NO UIRotationManager");
		}
		else if(this.m_UIRotationHandle == null)
		{
			LOG.V(TAG, "unlockRotation() - No locked rotation");
		}
		else
		{
			LOG.V(TAG, "unlockRotation() - Unlock rotation");
			this.m_UIRotationManager.unlockRotation(this.m_UIRotationHandle);
			this.m_UIRotationHandle = null;
		}
	}
	
    private void onAccelerometerValuesChanged(float[] values)
    {
		HTCCamera cameraActivity = this.getCameraActivity();
    	// Orientation is refreshed on every accelerometer update, so isUnder4DimenThreshold always
    	// sees the latest value.
    	this.m_CurrentOri = cameraActivity.deviceOrientation.getValue();
    	boolean IsChanged = false;
        for (int i = 0; i < values.length; i++) {
        	 // One axis changing by more than 0.5 resets the stillness count. From (0, 9.8, 0) to
        	 // (0.3, 9.6, 0.1) no axis moves more than 0.5, so the count increments.
        	 if ( Math.abs(this.m_AccelerometerValues[i] - values[i]) > 0.5f) {
        		IsChanged = true;
        		break;
        	}
        }

        if(IsChanged)
        {
        	this.m_HandShakeStableTime = 0;
        }
        else
        {
        	this.m_HandShakeStableTime ++;
        }
        // Exactly three values are copied as the baseline for the next comparison.
        System.arraycopy(values, 0, this.m_AccelerometerValues, 0, 3);
    }

    // Called when auto focus canceled, but we want to take picture even when face not focused
    private void onAutoFocusCanceled(AutoFocusEventArgs e) {
		// Only the focus request issued by triggerFaceCapture continues the shot; a cancelled
		// focus still takes the picture, sending the stored shutter index to the controller.
		if(e.handle ==  mPreCaptureAFHandle) {
            mPreCaptureAFHandle = null;
            sendMessage(this.m_Controller, MSG_UPDATE_VOICE_CMD, this.m_ShutterIndex, 0, null, true);
             
            LOG.V(TAG, "onAutoFocusCanceled() - takenextPicture:"+this.m_ShutterIndex);
		}	
	}

    // Called when auto focus finished, then take the next picture
    private void onAutoFocusFinished(AutoFocusEventArgs e) {
    	if(e.handle == mPreCaptureAFHandle) {
			mPreCaptureAFHandle = null;
	        sendMessage(this.m_Controller, MSG_UPDATE_VOICE_CMD, this.m_ShutterIndex, 0, null, true);
            LOG.V(TAG, "onAutoFocusFinished() - takenextPicture:"+this.m_ShutterIndex);
    	}
	}

    // Called when photo saving started or just completed.
	private void onPhotoSaveStarted(CaptureHandle captureHandle, int photoCount)
	{
		// Disable action screen when taking pictures.
		if (photoCount > 1)
		{
			// A multi-photo save disables the action screen and shows a processing dialog until
			// onPhotoSaveStopped closes it; a single photo is completed at once.
			this.getCameraActivity().disableActionScreen();
			// Show processing dialog.
			IProcessingDialogManager dialogManager = this.getUIComponent(IProcessingDialogManager.class);
			if (dialogManager != null)
				this.m_ProcessingDialogHandle = dialogManager.showProcessingDialog(R.string.saving_photos);
			else
				LOG.E(TAG, "onPhotoSaveStarted() - No IProcessingDialogManager interface");
			this.getCameraActivity().notifyProcessingTakenPictures();
		}
		else
		{
			// Notify picture taken.
			this.getCameraActivity().completeTakingPicture(captureHandle);
			// During a self-timer countdown the action screen stays disabled; the self-timer stop
			// listener re-enables it.
			if(!mTakePictureDuringCountdown)
				this.getCameraActivity().enableActionScreen();
		}
		// Update timestamp.
		this.m_ExpectedPhotoCount = photoCount;
		// The start time is used only for the saving-time log in onPhotoSaveStopped.
		this.m_PhotoSavingStartedTime = System.nanoTime();
		LOG.V(TAG, "onPhotoSaveStarted() - Photo count:", this.m_ExpectedPhotoCount, ", timestamp:", this.m_PhotoSavingStartedTime);
	}
	/**
	 * Closes the processing dialog if one was opened and, for multi-photo saves, completes the
	 * picture and may open the album; a count mismatch is only logged.
	 */
	private void onPhotoSaveStopped(CaptureHandle captureHandle, int photoCount, String bucketID, Path filePath, int photoOrientation)
	{
		// Check photo count.
		if (this.m_ExpectedPhotoCount != photoCount)
			LOG.W(TAG, "onPhotoSaveStopped() - Expected photo count : " + this.m_ExpectedPhotoCount + ", actual photo count : " + photoCount);
		// Close dialog.
		if (this.m_ProcessingDialogHandle != null)
		{
			IProcessingDialogManager dialogManager = this.getUIComponent(IProcessingDialogManager.class);
			if (dialogManager != null)
				dialogManager.closeProcessingDialog(this.m_ProcessingDialogHandle);
			else
				LOG.E(TAG, "onPhotoSaveStopped() - No IProcessingDialogManager interface");
			this.m_ProcessingDialogHandle = null;
		}
		
		boolean showSDCardWarningDialog = false;
		long savingTime = System.nanoTime() - this.m_PhotoSavingStartedTime;
		LOG.V(TAG, "onPhotoSaveStopped() - File saving time:", savingTime);

		// Single photos were already completed in onPhotoSaveStarted, so only multi-photo saves
		// are finished here.
		if (this.m_ExpectedPhotoCount > 1)
		{
			// Prepare media info.
			HTCCamera cameraActivity = this.getCameraActivity();
			BurstMediaInfo mediaInfo = new BurstMediaInfo();
			mediaInfo.fileFormat = FileFormat.Jpeg;
			mediaInfo.filePath = filePath;
			mediaInfo.orientation = photoOrientation;
			mediaInfo.photoCount = photoCount;
			mediaInfo.bucketID = bucketID;
			// Start auto-review.
			if(!showSDCardWarningDialog)
			{
				this.startAlbum(mediaInfo);
				// Notify picture taken.
				cameraActivity.completeTakingPicture(captureHandle);
				// Enable action screen after taking pictures.
				cameraActivity.enableActionScreen();
			}
		}
	}
	/**
	 * Opens the album on a burst of selfies. It returns early when the activity is pausing, paused
	 * or idle, the review duration is zero or less, there is one photo or fewer, burst auto-review
	 * is off, or no file path exists.
	 */
	private void startAlbum(BurstMediaInfo mediaInfo)
	{
		// Pre-condition.
		Duration reviewDuration;
		if (this.getCameraActivity().cameraType.getValue().isFrontCamera())
			reviewDuration = this.getSettings().frontReviewDuration.getValue();
		else
			reviewDuration = this.getSettings().mainReviewDuration.getValue();
		HTCCamera cameraActivity = this.getCameraActivity();
		if (cameraActivity.isActivityPausing.getValue() || cameraActivity.isActivityPaused.getValue() || cameraActivity.isIdle())
			return;
		if (reviewDuration.getSeconds() <= 0 || mediaInfo.photoCount <= 1 || !FeatureConfig.IsEnterAutoReviewWhenBurst())
			return;
		if (mediaInfo.filePath == null)
		{
			LOG.E(TAG, "startAlbum() - No file path to start auto-review");
			return;
		}
		Intent intent = new Intent();
		// A locked secure keyguard or a secure camera selects the PIN-bypass album action; the
		// same check picks the call below.
		if ((m_IsKeyguardLocked && m_IsKeyguardSecure) || cameraActivity.isSecureCamera())
			intent.setAction("com.htc.album.action.VIEW_SELFIE_FROM_CAMERA_BYPASS_PIN_CODE");
		else
			intent.setAction("com.htc.album.action.VIEW_SELFIE_FROM_CAMERA");
		intent.putExtra("key_bucket_id", mediaInfo.bucketID);
		// last_selfie_index is zero-based: a burst saving 5 photos sends 4.
		intent.putExtra("last_selfie_index", this.m_PictureCount - 1);
		LOG.V(TAG, "startAlbum() - m_PictureCount:"+this.m_PictureCount);
		if ((m_IsKeyguardLocked && m_IsKeyguardSecure) || cameraActivity.isSecureCamera()) {
		final IThumbnailImagePool thumbPool = this.getComponent(IThumbnailImagePool.class);
		// The locked path passes the numbers of URIs saved while the keyguard was locked; when the
		// pool returns null no album opens.
		LinkedList<Uri> uris = thumbPool.getSavedUrisWhenKeyGuardLocked();
		if (uris == null)
			LOG.V(TAG, "uris == null");
		else {
			LinkedList<Long> uriNumbers = Util.extractUriNumber(uris);
			this.getCameraActivity().startAlbum(intent, mediaInfo, uriNumbers);
		}
		} else {
			cameraActivity.startAlbum(intent, mediaInfo);
		}
	}

	/**
	 * Shows the auto-capture hint once per reset of its flag, only with auto capture enabled, no
	 * self-timer, no recording starting or running, and the action screen closed; otherwise any
	 * open toast is closed.
	 */
	private void showAutoCaptureToast(boolean isVisible){
		boolean canShowToast = (isVisible
			&& !m_Is1stAutoCaptureToastShown
			&& isAutoFaceCaptureEnabled()
			&& !this.getCameraActivity().isSelfTimerStarted.getValue()
			&& this.getCameraActivity().recordingState.getValue() != RecordingState.Starting
			&& this.getCameraActivity().recordingState.getValue() != RecordingState.Started
			&& this.getCameraActivity().actionScreenState.getValue().equals(UIState.Closed)
		);

		LOG.V(TAG, "showAutoCaptureToast() - isVisible:" +isVisible +" canShowToast:" + canShowToast + " m_Is1stAutoCaptureToastShown:"+m_Is1stAutoCaptureToastShown);
		if (this.m_BubbleToastManager != null) {
			if(canShowToast)
			{
				if( m_AutoCaptureToastHandle != null){
					this.m_BubbleToastManager.closeBubbleToast(m_AutoCaptureToastHandle);
					m_AutoCaptureToastHandle = null;
					removeMessages(MSG_HIDE_AUTO_CAPTURE_TOAST);
				}

				// Any toast still open is closed first and its pending hide dropped, so the 3000
				// ms hide always belongs to the latest toast.
				m_AutoCaptureToastHandle = this.m_BubbleToastManager.showBubbleToast(this.getResources().getString(R.string.auto_capture_toast),BubbleToastPriority.Normal,2);
				sendMessage(this, MSG_HIDE_AUTO_CAPTURE_TOAST, 0, 0, null, 3000, true);

				m_Is1stAutoCaptureToastShown = true;
			}
			else
			{
				if (m_AutoCaptureToastHandle != null)
					this.m_BubbleToastManager.closeBubbleToast(m_AutoCaptureToastHandle);
				m_AutoCaptureToastHandle = null;
			}
		}
		else
			LOG.W(TAG, "showAutoCaptureToast() - No m_BubbleToastManager interface");

	}


	/**
	 * Creates the download client once and starts its callback, then shows at most one download
	 * dialog. Negative or cancel turns voice capture off with RejectDownload; positive starts the
	 * language-pack download for the current locale, turns voice capture on and records
	 * Downloading.
	 */
	private void showDownloadLangeConfirm() {
		if( mHfmDownloadClient == null ) {
		mHfmDownloadClient = new HfmDownloadClient( getCameraActivity(), mDownloadCallback );
		mHfmDownloadClient.startDownloadCallback();
		}
		String dlgContent = getCameraActivity().getResources().getString( R.string.voice_capture_item );
	    if( m_isShownDownloadDialog == true ) {
			LOG.V( TAG, "showDownloadLangeConfirm() DownloadDialog is show. Ignore." );
			return;
		}
	    m_isShownDownloadDialog = true;
		mHfmDownloadClient.showDownloadDialog( getCameraActivity(), dlgContent, new DialogInterface.OnClickListener() {	
			@Override
			public void onClick( DialogInterface arg0, int arg1 ) {
				LOG.V(TAG, "click Negative Button" );
				getSettings().setProperty(CameraSettings.PROPERTY_IS_VOICE_CAPTURE_ENABLED, false);
				setReadOnlyProperty(PROPERTY_VOICE_CLIENT_STATUS, VoiceClientState.RejectDownload);
		        m_isShownDownloadDialog = false;
			}
		},
		new DialogInterface.OnClickListener() {
				@Override
				public void onClick( DialogInterface dialog, int which ) {
				  LOG.V(TAG, "click Positive Button");
                  // The download client is dropped by mDownloadCallback after a download finishes,
                  // so a late click does nothing.
                  if( mHfmDownloadClient == null ) {
			    	LOG.V(TAG, "mHfmDownloadClient is null. Ignore.");
				    return;
				  }
				  // start download country pack
				  mHfmDownloadClient.startDownloadLangPack(getCameraActivity(), Locale.getDefault());
				  getSettings().setProperty(CameraSettings.PROPERTY_IS_VOICE_CAPTURE_ENABLED, true);
				  setReadOnlyProperty(PROPERTY_VOICE_CLIENT_STATUS, VoiceClientState.Downloading);
				  m_isShownDownloadDialog = false;
			  }
			  },
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				LOG.V(TAG, "onCancel");
				getSettings().setProperty(CameraSettings.PROPERTY_IS_VOICE_CAPTURE_ENABLED, false);
				setReadOnlyProperty(PROPERTY_VOICE_CLIENT_STATUS, VoiceClientState.RejectDownload);
				m_isShownDownloadDialog = false;
			}
		});
	}

	/**
	 * Opens the update prompt only when the status is GotNewVersion, voice capture is on, the UI
	 * is idle (no focus key, no dialog, not paused) and the static hasShownDownloadDialog is still
	 * false.
	 */
	private void showGotNewVersion()
	{
		boolean bCanShow = (!mIsHoldFocusKey)
							&& (!this.getCameraActivity().hasDialog.getValue()) 
							&& this.getCameraActivity().recordingState.equals(RecordingState.Ready) 
							&& this.getCameraActivity().takingPictureState.equals(TakingPictureState.Ready) 
							&& !this.getCameraActivity().isActivityPaused.getValue()
							&& VoiceClientState.GotNewVersion.equals(getProperty(PROPERTY_VOICE_CLIENT_STATUS))
							&& (getSettings().getProperty(CameraSettings.PROPERTY_IS_VOICE_CAPTURE_ENABLED) == true)
							&& (hasShownDownloadDialog == false);
		LOG.V(TAG, "showGotNewVersion() - Force to show update dialog, canShow:", bCanShow);
									
		if (bCanShow)
		{
			if (DisplayDevice.ishtcChina()){
				showUserAgreeDialog();
			}
			else
			{
				LOG.W(TAG, "showGotNewVersion() - showDownloadLangeConfirm LocaleResult:" +mLocaleResult);

				// Clearing the reserved flag lets reserveHFMService reserve again once the new
				// version is in place.
				mbHFMServiceReserved = false;
				hasShownDownloadDialog = true;
				showDownloadLangeConfirm();				
			}
		}
	}

	/**
	 * Shows the voice command hint built by reserveHFMService for 7000 ms, under
	 * canSelectVoiceCommandForToast and the same UI checks as the auto-capture toast.
	 */
	private void showVoiceCommandToast(boolean isVisible){
		boolean canShowToast = (isVisible 
			&& !m_Is1stVoiceCaptureToastShown
			&& canSelectVoiceCommandForToast()
			&& !this.getCameraActivity().isSelfTimerStarted.getValue()
			&& this.getCameraActivity().recordingState.getValue() != RecordingState.Starting
			&& this.getCameraActivity().recordingState.getValue() != RecordingState.Started
			&& this.getCameraActivity().actionScreenState.getValue().equals(UIState.Closed)
		);

		LOG.V(TAG, "showVoiceCommandToast() - isVisible:" +isVisible +" canShowToast:" + canShowToast + " Is1stVoiceCaptureToastShown:"+m_Is1stVoiceCaptureToastShown +" bHFMServiceReserved:"+mbHFMServiceReserved+" bHFMServiceReady:"+mbHFMServiceReady+" isVoiceCaptureEnabled:"+getSettings().getProperty(CameraSettings.PROPERTY_IS_VOICE_CAPTURE_ENABLED));
		if (this.m_BubbleToastManager != null) {
			if(canShowToast)
			{
				if(!mStrCommandToast.isEmpty()){
					if( m_VoiceCommandToastHandle != null){
						this.m_BubbleToastManager.closeBubbleToast(m_VoiceCommandToastHandle);
						m_VoiceCommandToastHandle = null;
						removeMessages(MSG_HIDE_VOICE_COMMAND_TOAST);
					}
					// Shopping and selfie-panorama capture modes never show the hint.
					if ((m_CaptureModeManager != null) && (m_CaptureModeManager.captureMode.getValue() instanceof ShoppingCaptureMode) ) {
						LOG.V(TAG, "showVoiceCommandToast() - cannot shown due to Shopping camera");
					}
                     else if ((m_CaptureModeManager != null) && (m_CaptureModeManager.captureMode.getValue() instanceof SelfiePanoramaCaptureMode) ) {
						LOG.V(TAG, "showVoiceCommandToast() - cannot shown due to Selfie panorama");
					}
					else {
						m_VoiceCommandToastHandle = this.m_BubbleToastManager.showBubbleToast(mStrCommandToast,BubbleToastPriority.Normal,2);
						sendMessage(this, MSG_HIDE_VOICE_COMMAND_TOAST, 0, 0, null, 7000, true);
						LOG.V(TAG, "showVoiceCommandToast() shown");
					
					}
				} 
				// The shown flag is set even when the toast was suppressed or the text is empty,
				// so no later call retries until the flag is reset.
				m_Is1stVoiceCaptureToastShown = true;
			}
			else if(!isVisible){
				// Only an explicit hide closes the toast; a show request that fails its checks
				// leaves any visible toast alone.
				if (m_VoiceCommandToastHandle != null)
				{
					this.m_BubbleToastManager.closeBubbleToast(m_VoiceCommandToastHandle);
					removeMessages(MSG_HIDE_VOICE_COMMAND_TOAST);

					LOG.V(TAG, "showVoiceCommandToast() cancelToast");
				}
				m_VoiceCommandToastHandle = null;
			}
		}
		else
			LOG.W(TAG, "showVoiceCommandToast() - No m_BubbleToastManager interface");
	}

	/**
	 * Replaces any open user-agree toast with the message matching the current refusal status and
	 * hides it after 3000 ms.
	 */
	private void showUserAgreeToast(){
		if (this.m_BubbleToastManager != null) {
			if( m_UserAgreeToastHandle != null){
				this.m_BubbleToastManager.closeBubbleToast(m_UserAgreeToastHandle);
				m_UserAgreeToastHandle = null;
				removeMessages(MSG_HIDE_USER_AGREE_TOAST);
			}
			if(VoiceClientState.RejectDownload.equals(getProperty(PROPERTY_VOICE_CLIENT_STATUS))){
				m_UserAgreeToastHandle = this.m_BubbleToastManager.showBubbleToast(this.getResources().getString(R.string.need_download_htcspeaker),BubbleToastPriority.Highest,2);
			}
			else if(VoiceClientState.NotSupport.equals(getProperty(PROPERTY_VOICE_CLIENT_STATUS))){
				m_UserAgreeToastHandle = this.m_BubbleToastManager.showBubbleToast(this.getResources().getString(R.string.no_support_htcspeaker),BubbleToastPriority.Highest,2);
			}
			
			sendMessage(this, MSG_HIDE_USER_AGREE_TOAST, 0, 0, null, 3000, true);
			LOG.V(TAG, "showUserAgreeToast() shown");
		}else
			LOG.W(TAG, "showUserAgreeToast() - No m_BubbleToastManager interface");
		
	}
	/**
	 * Each guard returns without side effects: a face capture already running, auto capture
	 * disabled, a finger on screen, focus key held, touch gate closed, service mode, paused or
	 * idle activity, or camera mode other than Photo.
	 */
	private void triggerFaceCapture()
	{
		LOG.W(TAG, "triggerFaceCapture()");
		// Check state.
		if (mIsFaceCapturing) {
			LOG.W(TAG, "triggerFaceCapture() - Is fact capturing, skip");
			return;
		}
		if (!this.isAutoFaceCaptureEnabled())
		{
			LOG.W(TAG, "triggerFaceCapture() - auto-face-capture is not enabled");
			return;
		}
		if (getCameraActivity().getProperty(HTCCamera.PROPERTY_IS_TOUCH_ON_SCREEN))
		{
			LOG.W(TAG, "triggerFaceCapture() - isTouchOnScreen skip capture");
			return;
		}
		if (mIsHoldFocusKey)
		{
			LOG.W(TAG, "triggerFaceCapture() - HoldFocusKey skip capture");
			return;
		}
		if(!mCanAutoCapture){
			LOG.W(TAG, "triggerFaceCapture() - user touch skip capture");
			return;
		}
		// Check state.
		HTCCamera cameraActivity = this.getCameraActivity();
		if (cameraActivity.isServiceMode())
		{
			LOG.W(TAG, "triggerFaceCapture() - isServiceMode return");
			return;
		}
		if (cameraActivity.isActivityPaused.getValue() || cameraActivity.isIdle())
		{
			LOG.W(TAG, "triggerFaceCapture() - Activity is paused or idle");
			return;
		}
		if (!cameraActivity.cameraMode.isValueEquals(CameraMode.Photo))
		{
			LOG.W(TAG, "triggerFaceCapture() - Current camera mode is " + cameraActivity.cameraMode.getValue());
			return;
		}
		// start action screen countdown timer
		cameraActivity.resetScreenSaveTimer();
		this.enableShutterSound(true);
        // The action screen is disabled before the shot; the Ready state, a failed takePicture, or
        // the self-timer stop listener re-enables it.
        if(cameraActivity.needsActionScreen())
            cameraActivity.disableActionScreen();
		if (cameraActivity.isSelfTimerStarted.getValue())
		{
			boolean bDisableCaptureByFlashLigth = false;
			// During a countdown on an MTK platform, any flash mode other than Off skips the early
			// shot, as does a non-ZSL sensor.
			if(DisplayDevice.isMTKPlatform() && (getCameraThread().flashMode.getValue() != FlashMode.Off)){
				bDisableCaptureByFlashLigth = true;
			}
			LOG.V(TAG, "triggerFaceCapture() DisableCaptureByFlashLigth:",bDisableCaptureByFlashLigth);
			if(!FeatureConfig.isNonZSLSensor() && !bDisableCaptureByFlashLigth)
			{
				mTakePictureDuringCountdown = true;
				if (mAutoFocusController != null){
					// The focus targets the last face rects; its completion or cancel event,
					// matched by mPreCaptureAFHandle, sends the shutter index to the controller.
					if(FeatureConfig.supportSameFeaturesForAllCameras() && cameraActivity.isContinuousAFSupported.getValue())
						mPreCaptureAFHandle = mAutoFocusController.autoFocus(AutoFocusMode.Face, m_LastFaceRects);
					else
						mPreCaptureAFHandle = mAutoFocusController.autoFocus(AutoFocusMode.BeforeCapture, m_LastFaceRects);
				}
				else {
					// Without a focus controller the shutter index goes to the controller at once.
					this.sendMessage(this.m_Controller, MSG_UPDATE_VOICE_CMD, this.m_ShutterIndex, 0, null, true);
					LOG.V(TAG, "triggerFaceCapture() takenextPicture:"+this.m_ShutterIndex);
				}
			}
		}
		else
		{
			// Outside a countdown the picture is taken directly; the capturing event precedes the
			// attempt and the captured event follows it whether or not it succeeded.
			mTakePictureDuringCountdown = false;
			faceCapturingEvent.raise(this, EventArgs.empty);
			// Start capturing.
			if (!cameraActivity.takePicture("Auto face Capture"))
			{
				LOG.E(TAG, "triggerFaceCapture() - Cannot take picture");
				cameraActivity.enableActionScreen();
			}
			else 	{
				mIsFaceCapturing = true;
				LOG.V(TAG, "triggerFaceCapture() - takingPictureState:" + cameraActivity.takingPictureState.getValue());
				// Clearing the face rects makes the next tracker update rebuild face and smile
				// state from scratch.
				m_LastFaceRects.clear();
			}
			faceCapturedEvent.raise(this, EventArgs.empty);
		}
	}

	/**
	 * Raises the picture event first; if any handler marks it handled, the activity's takePicture
	 * is skipped. A failed takePicture restarts voice recognition through resetHfmClient.
	 */
	private void triggerVoiceCapture() {
			LOG.W(TAG, "triggerVoiceCapture()");
			HTCCamera cameraActivity = this.getCameraActivity();
			voiceCapturingEvent.raise(this, EventArgs.empty);
			com.htc.camera2.base.EventArgs args = new com.htc.camera2.base.EventArgs();
			this.raiseEvent(IVoiceHfmClient.EVENT_TRIGGER_VOICE_TAKE_PICTURE, args);
			if (args.isHandled())
				LOG.W(TAG, "triggerVoiceCapture() - Event triggerVoiceTakePicture is handled");
			else{
				if (!cameraActivity.takePicture("voice capture"))
				{
					LOG.E(TAG, "triggerVoiceCapture() - Cannot take picture");
					resetHfmClient();
				}
			}

			voiceCapturedEvent.raise(this, EventArgs.empty);	
		}

	/**
	 * Same restart sequence as preview start: abort any listening under a handle, reserve with a
	 * version check, request commands, retry both toasts and resync enter/exit.
	 */
	private void resetHfmClient(){
		if(this.mHFMClient != null)
		{
			Handle handle = new Handle("VoiceCaptureAbort");
			m_VoiceCaptureHandles.add(handle);
			mHFMClient.abort();
		}
		reserveHFMService(true);
		sendMessage(AutoFaceCaptureUI.this, MSG_DISABLE_VOICE_HFM_CLIENT, 0, 0, null, true);
		showVoiceCommandToast(true);
		showAutoCaptureToast(true);
		updateAutoFaceCaptureState();
	}

	 /**
	  * Raises the record event first; if it is not handled and the activity cannot start
	  * recording, voice recognition is restarted.
	  */
	 private void triggerVoiceRecord() {
			LOG.W(TAG, "triggerVoiceRecord()");
			HTCCamera cameraActivity = this.getCameraActivity();					
			com.htc.camera2.base.EventArgs args = new com.htc.camera2.base.EventArgs();
			this.raiseEvent(IVoiceHfmClient.EVENT_TRIGGER_VOICE_RECORD, args);
			if (args.isHandled())
				LOG.W(TAG, "triggerVoiceRecord() - Event triggerVoiceRecord is handled");
			else if (!cameraActivity.triggerRecord())
			{
				LOG.E(TAG, "triggerVoiceCapture() - Cannot trigger record");
				resetHfmClient();
			}							
		}

	private void triggerVoiceCommand(String strCommandforAutoCapture)
	{
		String cmd = strCommandforAutoCapture;
		LOG.W(TAG, "triggerVoiceCommand():"+cmd);

		// With a finger on screen the command is dropped and listening resumes after 1000 ms.
		if ( this.getCameraActivity().getProperty(HTCCamera.PROPERTY_IS_TOUCH_ON_SCREEN)) {
			LOG.W(TAG, "triggerVoiceCommand() - isTouchOnScreen skip capture");
			sendMessage(AutoFaceCaptureUI.this, MSG_DISABLE_VOICE_HFM_CLIENT, 0, 0, null, 1000, true);
		} else {
			HTCCamera cameraActivity = this.getCameraActivity();
			// start action screen countdown timer
			cameraActivity.resetScreenSaveTimer();
			if ((m_CaptureModeManager != null) && m_CaptureModeManager.captureMode.getValue().isPhotoModeSupported.getValue())
			{
				// When both photo and video are supported the command decides the action, checked
				// in the order capture, record, hidden capture, hidden record; an unmatched
				// command does nothing.
				if(m_CaptureModeManager.captureMode.getValue().isVideoModeSupported.getValue() )
				{	
					int i = 0;			
						for(i=0;i<mCaptureCommands.length;i++){
							if(cmd.equals(mCaptureCommands[i])){
								triggerVoiceCapture();
							return;
								}
							}
						for(i=0;i<mRecordCommands.length;i++){
							if(cmd.equals(mRecordCommands[i])){
								triggerVoiceRecord();
								return;
							}
						}
						for(i=0;i<mHiddenCaptureCommands.length;i++){
							if(cmd.equals(mHiddenCaptureCommands[i])){
									triggerVoiceCapture();
								return;
								}
							}
						for(i=0;i<mHiddenRecordCommands.length;i++){
							if(cmd.equals(mHiddenRecordCommands[i])){
								triggerVoiceRecord();
								return;
							}
						}
						LOG.W(TAG, "triggerVoiceCommand() no matched command !!!");
						return;
				}
				else
				{
					// Photo-only modes take a picture for any recognized command, video-only modes
					// record.
					triggerVoiceCapture();
				}
			} else if ((m_CaptureModeManager != null) && m_CaptureModeManager.captureMode.getValue().isVideoModeSupported.getValue())
			{		
				triggerVoiceRecord();
			}	
		}		
	}



	/**
	 * Brings isEntered in line with isAutoFaceCaptureEnabled, then sends the enabled flag to the
	 * controller, and on MTK platforms also to the MTK controller, under code
	 * MSG_HIDE_AUTO_CAPTURE_TOAST.
	 */
	private void updateAutoFaceCaptureState()
	{
		boolean isEnabled = this.isAutoFaceCaptureEnabled();
		
		if (!this.isEntered.getValue() && isEnabled)
		{
			this.enter();
		}
		if (this.isEntered.getValue() && !isEnabled)
		{
			this.exit();
		}
		
		if (this.linkToController())
		{
			this.sendMessage(this.m_Controller, MSG_HIDE_AUTO_CAPTURE_TOAST,0,0,isEnabled,true);
			if(DisplayDevice.isMTKPlatform()){
				this.sendMessage(this.m_MtkController, MSG_HIDE_AUTO_CAPTURE_TOAST,0,0,isEnabled,true);
			}
		}
	}
	
	
	// Set burst mode state.
	private void updateBurstMode(int mode)
	{
		// The mode goes to the controller in arg1: 0 at countdown start, 3 after shutter index 1.
		if (this.linkToController())
			this.sendMessage(this.m_Controller, MSG_ON_SHUTTER_CALLBACK, mode, 0, null, true);
		else
			LOG.E(TAG, "updateBurstMode() - No controller");
	}
	
	private void reserveHFMService(boolean checkVersion) {
		LOG.V(TAG, "reserveHFMService() - checkVersion: " +checkVersion);
		// Reservation requires the voice setting on and isVoiceCaptureSupported true; that check
		// also creates the client used below.
		if( (getSettings().getProperty(CameraSettings.PROPERTY_IS_VOICE_CAPTURE_ENABLED) == true) && isVoiceCaptureSupported()) {
			// Reserves only once per release and never while a language pack is downloading.
			if ((mbHFMServiceReserved == false) && (!VoiceClientState.Downloading.equals(getProperty(PROPERTY_VOICE_CLIENT_STATUS)))){
					if(mHFMClient != null) {
						LOG.V(TAG, "do reserveHFMService()");
						mReserveResult = mHFMClient.reserveService(false, checkVersion);
						
						// -72: permission needs to be requested
						if (mReserveResult == -72)
						{
							if (!m_IsPermissionIntentReceiverRegistered)
							{
								IntentFilter permissionFilter = new IntentFilter("com.htc.HTCSpeaker.SEND_PERMISSION_STATUS");
								try
								{
									getCameraActivity().registerReceiver(mPermissionReceiver, permissionFilter);
									m_IsPermissionIntentReceiverRegistered = true;
									LOG.V(TAG, "reserveHFMService() - register PermissionReceiver");
								}
								catch (Exception ex)
								{
									LOG.E(TAG, "permissionFilter registerReceiver failed!!", ex);
								}
							}
						}
						// -73: permission could not be granted
						else if (mReserveResult == -73)
						{
							LOG.W(TAG, "HTCSpeaker is older version and can not pop up the Permission Dialog to request permission");
							getSettings().setProperty(CameraSettings.PROPERTY_IS_VOICE_CAPTURE_ENABLED, false);																		
						}
						else
						{
							if (m_IsPermissionIntentReceiverRegistered)
							{
								getCameraActivity().unregisterReceiver(mPermissionReceiver);
								m_IsPermissionIntentReceiverRegistered = false;
								LOG.V(TAG, "reserveHFMService() - unregister PermissionReceiver");
							}
						}
		
						// The flag is set whatever the reservation result, so a failed reservation
						// is not retried until releaseHFMService or showGotNewVersion clears it.
						mbHFMServiceReserved = true;
					} else {
						LOG.W(TAG, "reserveHFMService() - mHFMClient is null");
					}
			} else {
				LOG.V(TAG, "mbHFMServiceReserved is true, skip reserveHFMService()");
			}
			LOG.V(TAG, "reserveHFMService() - mbHFMServiceReserved:",mbHFMServiceReserved, " mbHFMServiceReady:", mbHFMServiceReady, " mReserveResult:", mReserveResult);

			// Command lists and toast text are rebuilt on every call, even when reservation was
			// skipped, so they follow the current capture mode and camera mode.
			mCaptureCommands = getCameraActivity().getResources().getStringArray(R.array.voice_capture_commands_list);
			mHiddenCaptureCommands = getCameraActivity().getResources().getStringArray(R.array.voice_capture_hidden_commands_list);
			mRecordCommands = getCameraActivity().getResources().getStringArray(R.array.voice_record_commands_list);
			mHiddenRecordCommands = getCameraActivity().getResources().getStringArray(R.array.voice_record_hidden_commands_list);		
			EffectBase effect = null;
			if(this.m_effectManager != null){
				effect = this.m_effectManager.currentScene.getValue();
			}		
			if((m_CaptureModeManager != null) && m_CaptureModeManager.captureMode.getValue().isPhotoModeSupported.getValue() && (mCaptureCommands.length > 0))
			{
				if(m_CaptureModeManager.captureMode.getValue().isVideoModeSupported.getValue() && (mRecordCommands.length > 0))
				{
					// Combined layout: capture, record, hidden capture, hidden record, each copied
					// at an offset equal to the total length of the lists before it.
					mStrCommands = new String[mCaptureCommands.length + mRecordCommands.length + mHiddenCaptureCommands.length + mHiddenRecordCommands.length];
					for (int i = 0, size = mCaptureCommands.length; i < size; i++)
					{
						mStrCommands[i] = mCaptureCommands[i];
					}
					for (int i = mCaptureCommands.length, size = i + mRecordCommands.length; i < size; i++)
					{
						mStrCommands[i] = mRecordCommands[i-mCaptureCommands.length];
					}
					for (int i = mCaptureCommands.length + mRecordCommands.length, size = i + mHiddenCaptureCommands.length; i < size; i++)
					{
						mStrCommands[i] = mHiddenCaptureCommands[i-mCaptureCommands.length - mRecordCommands.length];
					}
					for (int i = mCaptureCommands.length + mRecordCommands.length + mHiddenCaptureCommands.length, size = i + mHiddenRecordCommands.length; i < size; i++)
					{
						mStrCommands[i] = mHiddenRecordCommands[i-mCaptureCommands.length - mRecordCommands.length -mHiddenCaptureCommands.length];
					}
					String strCapture;
					if(mCaptureCommands.length == 1){
						// Toast lists quote each word: for capture commands a, b, c, the second
						// argument holds "a","b" and the third "c"; a single command uses the
						// one-command string.
						strCapture = String.format(getCameraActivity().getResources().getString(R.string.voice_capture_one_command_toast),"\""+mCaptureCommands[0] + "\"");
					} else {
						StringBuffer str1 = new StringBuffer("");
						for (int i = 0; i < mCaptureCommands.length - 1 ; i++) {
							if(i == mCaptureCommands.length - 2)
								str1.append("\""+mCaptureCommands[i] + "\"");
							else
								str1.append("\""+mCaptureCommands[i] + "\",");
						}
						String str2 = "\""+mCaptureCommands[mCaptureCommands.length-1] + "\"";					
						strCapture = String.format(getCameraActivity().getResources().getString(R.string.voice_capture_toast), str1, str2);
					}
					String strRecord;
					if(mRecordCommands.length == 1){
						strRecord = String.format(getCameraActivity().getResources().getString(R.string.voice_record_one_command_toast),"\""+mRecordCommands[0] + "\"");
					} else {
						StringBuffer str1 = new StringBuffer("");
						for (int i = 0; i < mRecordCommands.length - 1; i++) {
							if(i == mRecordCommands.length - 2)
								str1.append("\""+mRecordCommands[i] + "\"");
							else
								str1.append("\""+mRecordCommands[i] + "\",");
						}
						String str2 = "\""+mRecordCommands[mRecordCommands.length-1] + "\"";
						strRecord = String.format(getCameraActivity().getResources().getString(R.string.voice_record_toast), str1, str2);
					}

					// Both lines are shown together only in multi-support mode; otherwise the
					// toast matches the current camera mode.
					if(isMultiSupportMode){
						mStrCommandToast = strCapture + "\n" +strRecord;
					} else {
						if(getCameraActivity().cameraMode.getValue().equals(CameraMode.Photo)){
							mStrCommandToast = strCapture;
						}else{
							mStrCommandToast = strRecord;
						}
					}

					LOG.V(TAG, "reserveHFMService() - photo and video toast");
				} 
				else
				{
					// Photo-only layout: visible capture commands followed by hidden ones; with
					// exactly one command in total, the one-command toast is used.
					mStrCommands = new String[mCaptureCommands.length + mHiddenCaptureCommands.length];
					for (int i = 0, size = mCaptureCommands.length; i < size; i++)
					{
						mStrCommands[i] = mCaptureCommands[i];
					}
					for (int i = mCaptureCommands.length, size = i + mHiddenCaptureCommands.length; i < size; i++)
					{
						mStrCommands[i] = mHiddenCaptureCommands[i-mCaptureCommands.length];
					}
					if(mStrCommands.length == 1){
						mStrCommandToast = String.format(getCameraActivity().getResources().getString(R.string.voice_capture_one_command_toast),mStrCommands[0]);
					} else {
						StringBuffer str1 = new StringBuffer("");
						for (int i = 0; i < mCaptureCommands.length - 1; i++) {
							if(i == mCaptureCommands.length - 2)
								str1.append("\""+mCaptureCommands[i] + "\"");
							else
								str1.append("\""+mCaptureCommands[i] + "\",");
						}
						String str2 = "\""+mCaptureCommands[mCaptureCommands.length-1] + "\"";
						mStrCommandToast = String.format(getCameraActivity().getResources().getString(R.string.voice_capture_toast), str1, str2);
					}
					LOG.V(TAG, "reserveHFMService() - photo toast");
				}

			}else if((m_CaptureModeManager != null) && m_CaptureModeManager.captureMode.getValue().isVideoModeSupported.getValue() && (mRecordCommands.length > 0)){
				// Video-only layout, used only when photo is unsupported and record commands
				// exist: visible record commands followed by hidden ones.
				mStrCommands = new String[mRecordCommands.length + mHiddenRecordCommands.length];
				
				for (int i = 0, size = mRecordCommands.length; i < size; i++)
				{
					mStrCommands[i] = mRecordCommands[i];
				}
				for (int i = mRecordCommands.length, size = i + mHiddenRecordCommands.length; i < size; i++)
				{
					mStrCommands[i] = mHiddenRecordCommands[i-mRecordCommands.length];
				}
				if(mRecordCommands.length == 1){
						mStrCommandToast = String.format(getCameraActivity().getResources().getString(R.string.voice_record_one_command_toast),mRecordCommands[0]);
				}else {
					StringBuffer str1 = new StringBuffer("");
					for (int i = 0; i < mRecordCommands.length - 1; i++) {
						if(i == mRecordCommands.length - 2)
							str1.append("\""+mRecordCommands[i] + "\"");
						else
							str1.append("\""+mRecordCommands[i] + "\",");
					}
					String str2 = "\""+mRecordCommands[mRecordCommands.length-1] + "\"";
					mStrCommandToast = String.format(getCameraActivity().getResources().getString(R.string.voice_record_toast), str1, str2);
				}

				LOG.V(TAG, "reserveHFMService() - video toast");
			}
		}
	}
	
	/**
	 * Releases the service only if it was reserved and the client exists; the ready flag is
	 * cleared in every case, so no command selection follows.
	 */
	private void releaseHFMService() {
		LOG.V(TAG, "releaseHFMService() - mbHFMServiceReserved:"+ mbHFMServiceReserved+", mbHFMServiceReady:"+mbHFMServiceReady);
		if (mbHFMServiceReserved == true) {
			if(mHFMClient != null) {
				mHFMClient.releaseService();
				mbHFMServiceReserved = false;
			} else {
				LOG.W(TAG, "releaseHFMService() - mHFMClient is null");
			}
		}
		mbHFMServiceReady = false;
		
	}

	private void voiceCommand()
	{
		// isVoiceCaptureSupported runs its side effects each time, including the call-state check,
		// before the selection gate is tested.
		boolean bCanVoiceCommand = isVoiceCaptureSupported();
		if(bCanVoiceCommand) {
			if(canSelectVoiceCommand() == false)
			{
				LOG.W(TAG, " voiceCommand canSelectVoiceCommand false");
				return;
			}
			if(mHFMClient != null) {
				// Every combined command is sent as a text-built Speech; onSelectCommandComplete
				// reports the recognized text.
				Speech[] commands = new Speech[mStrCommands.length];
				for (int i = 0, size = mStrCommands.length; i < size; i++)
				{
					LOG.V(TAG, "command:" + mStrCommands[i]);
					commands[i] = Speech.createSpeechFromText(mStrCommands[i]);
				}
				mHFMClient.selectCommand(commands);
			} else {
				LOG.W(TAG, "Hfm voiceCommand() mHFMClient is null");
			}
		}
	}

	/**
	 * Download result 0 sets status Support, aborts any listening and re-reserves unless the
	 * activity is pausing or paused; -1 or any other code sets NotInstall.
	 */
	private final HfmDownloadClient.DownloadCallback mDownloadCallback = new HfmDownloadClient.DownloadCallback() {
		@Override 
		public void onDownloadFinish(int error_code, String path) {
			LOG.V( TAG, "onDownloadFinish: " + error_code + ", " + path );
			if ( error_code == 0 ) {
				LOG.V(TAG, "onDownloadFinish() - completed");
				setReadOnlyProperty(PROPERTY_VOICE_CLIENT_STATUS, VoiceClientState.Support);
				if(mHFMClient != null){
					Handle handle = new Handle("VoiceCaptureAbort");
					m_VoiceCaptureHandles.add(handle);
					mHFMClient.abort();
				}  
				if (!getCameraActivity().isActivityPausing.getValue() && !getCameraActivity().isActivityPaused.getValue())
					reserveHFMService(true);
			}
			else if (error_code == -1 ) {
				LOG.E(TAG, "onDownloadFinish() - fail");
				setReadOnlyProperty(PROPERTY_VOICE_CLIENT_STATUS, VoiceClientState.NotInstall);
			}
			else
			{
				LOG.E(TAG, "onDownloadFinish() - unknown error");
				setReadOnlyProperty(PROPERTY_VOICE_CLIENT_STATUS, VoiceClientState.NotInstall);
			}

			// The download client is always stopped and dropped, and the static flag reset, so the
			// next prompt creates a fresh client.
			if( mHfmDownloadClient != null)
				mHfmDownloadClient.stopDownloadCallback();
			mHfmDownloadClient = null;
			hasShownDownloadDialog = false;
		}
	};

	/**
	 * Last result of HfmClient.isSupportedLocaleEx, stored by isVoiceCaptureSupported and read by
	 * the agreement dialog and showGotNewVersion.
	 */
	private int mLocaleResult = 0;
	private int mReserveResult = 0; 
	/**
	 * Callbacks from the speech client. Reservation and selection results feed back into the
	 * message queue, so command selection restarts after reservation, after a failed selection and
	 * after aborts complete.
	 */
	private final HfmClient.Callback mHfmCallback = new HfmClient.Callback()
	{
		@Override
		public void onReserveServiceComplete(int ress)
		{
			// Only result 1 makes the service ready and configures the client: no notification
			// sound, no default retry, and a confidence level for the current locale.
			if (ress == 1)
			{
				mbHFMServiceReady = true;
				mHFMClient.setNotificationSoundEnabled(false);
				mHFMClient.setDefaultRetryEnabled(false);			
				mHFMClient.setConfidenceLevel(HtcSpeakConfidenceUtility.getConfidence(Locale.getDefault()));				
			}
			else if (ress == 2)
			{
				mbHFMServiceReady = false;
			}
			else if (ress == -72)
			{
				LOG.W(TAG, "HfmCallback onReserveServiceComplete: ERROR_PERMISSION_NEED_REQUEST");
				
				mbHFMServiceReady = false;
			}
			else if (ress == -73)
			{
				LOG.W(TAG, "HfmCallback onReserveServiceComplete: ERROR_PERMISSION_GRANT_FAIL");
				
				mbHFMServiceReady = false;
			}
			else
			{
				mbHFMServiceReady = false;
			}
			LOG.V(TAG, "HfmCallback onReserveServiceComplete: " + ress + ", mbHFMServiceReady:" + mbHFMServiceReady);
			// Queued for every result, so the command request and voice toast re-check readiness
			// after each reservation.
			sendMessage(AutoFaceCaptureUI.this, MSG_RESERVE_HFMSERVICE, 0, 0, null, true);
		}

		@Override
		public void onReleaseServiceComplete(int ress)
		{
			mbHFMServiceReady = false;
			LOG.V(TAG, "HfmCallback onReleaseServiceComplete: " + ress + ",mbHFMServiceReady:"+mbHFMServiceReady);
		}
		@Override
		public void onSpeakComplete(int ress)
		{
			LOG.V(TAG, "HfmCallback onSpeakComplete: " + ress);
		}
		@Override
		public void onSelectCommandComplete(int ress, String strCommand)
		{
			LOG.V(TAG, "HfmCallback onSelectCommandComplete: " + ress + ",command:"+strCommand);
			// A command not in mStrCommands is ignored; a null command with result -51 requests
			// selection again.
			if (strCommand != null)
			{
				for (int i = 0, size = mStrCommands.length; i < size; i++)
				{
					if (strCommand.equals(mStrCommands[i]))
					{
						sendMessage(AutoFaceCaptureUI.this, MSG_ON_CAN_CAPTURE_VOICE, 0, 0, strCommand, true);
						return;
					}
				}
			}
			else if (ress == -51)
			{
				sendMessage(AutoFaceCaptureUI.this, MSG_DISABLE_VOICE_HFM_CLIENT, 0, 0, null, true);
				LOG.V(TAG, "HfmCallback request again");
			}
		}
		@Override
		public void onAbortComplete(int ress)
		{
			LOG.V(TAG, "HfmCallback onAbortComplete: " + ress);
			switch(ress) {
			// Result 4 drops all pending abort handles and requests commands again after 1000 ms.
			case 4:
				m_VoiceCaptureHandles.clear();
				sendMessage(AutoFaceCaptureUI.this, MSG_DISABLE_VOICE_HFM_CLIENT, 0, 0, null, 1000, true);
				LOG.V(TAG, "HfmCallback SUCCESS_USER_ABORT request again");
				break;
			default:
				break;
			}
			 // Otherwise one handle is removed per completed abort; removing the last one requests
			 // commands at once.
			 if(m_VoiceCaptureHandles.size() > 0) {
				Handle handle = m_VoiceCaptureHandles.get(m_VoiceCaptureHandles.size() - 1);
				if(m_VoiceCaptureHandles.remove(handle)) {
					if(m_VoiceCaptureHandles.size() == 0) {
						sendMessage(AutoFaceCaptureUI.this, MSG_DISABLE_VOICE_HFM_CLIENT, 0, 0, null, true);
						LOG.V(TAG, "HfmCallback onAbortComplete() - request again");
					}
				} else {
					LOG.W(TAG, "HfmCallback onAbortComplete() - failed to remove handle.");
				}
			}	
		}
		@Override
		public void onTimeout()
		{
			LOG.E(TAG, "HfmCallback onTimeout, should not called since 0 timeout");

		}
		@Override
		public void onInterrupt()
		{
			LOG.V(TAG, "HfmCallback onInterrupt");
		}
		
		@Override
		public void onCancelReservationComplete(int ress)
		{
			LOG.V(TAG, "HfmCallback onCancelReservationComplete");

		}
		@Override
		public void onHfmShutdown()
		{
			LOG.V(TAG, "HfmCallback onHfmShutdown");
		}

		@Override
		public void onWakeUpModeComplete(int ress) {
			LOG.V(TAG, "HfmCallback onWakeUpModeComplete");
		}
	};
	
	/**
	 * Media info for a burst save, adding the bucket ID and photo count that startAlbum needs.
	 */
	private final class BurstMediaInfo extends MediaInfo
	{
		public volatile String bucketID;
		public volatile int photoCount;
		
		public BurstMediaInfo()
		{
		}
	}
	
	/**
	 * Registered by reserveHFMService after result -72. Status 1 re-checks the locale: 0 reserves,
	 * 1 and 3 open the download prompt, others only log; any other status, including a missing
	 * extra (default 2), switches voice capture off.
	 */
	private final BroadcastReceiver mPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null){
                String action = intent.getAction();

                if ("com.htc.HTCSpeaker.SEND_PERMISSION_STATUS".equals(action))
                {
                    LOG.V(TAG, "receive ACTION_SEND_PERMISSION_STATUS");
					int localeResult = -1;
                    int ret = intent.getIntExtra("Status", 2);
                    if(ret == 1) 
					{
					    LOG.V(TAG, "user grant permission");
												
					    Locale tmpL = Locale.getDefault();
					    localeResult = HfmClient.isSupportedLocaleEx(getCameraActivity(), tmpL);
					    switch (localeResult) 
						{
							case 0:
								reserveHFMService(true);
								break;
								
							case 1:
							case 3:
								LOG.W(TAG, "onReceive() - showDownloadLangeConfirm localeResult:"+localeResult);
								hasShownDownloadDialog = true;
								showDownloadLangeConfirm();
								break;
								
							default:
								LOG.W(TAG, "onReceive() - unsupported system language localeResult:" +localeResult);
								break;
					    }
                    }
                    else
                    {
                        LOG.V(TAG, "user deny permission");
                        getSettings().setProperty(CameraSettings.PROPERTY_IS_VOICE_CAPTURE_ENABLED, false);
                    }

					LOG.V(TAG, "onReceive - mbHFMServiceReady:"+mbHFMServiceReady+", localeResult: "+localeResult);
                }
            }
        }
    };
}
