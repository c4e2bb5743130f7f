package com.htc.camera2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.lens.sdk.LensApi;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.event.Event;
import com.htc.camera2.property.Property;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.IViewfinder;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib2.configuration.HtcWrapConfiguration;

public abstract class HTCCamera extends Activity implements IAsyncOperationExecutor, IBaseObject, PropertyChangedCallback, IComponentOwner, com.htc.camera2.property.PropertyChangedCallback {
	public static final PropertyKey<CameraPreviewState> PROPERTY_CAMERA_PREVIEW_STATE = new PropertyKey<>("CameraPreviewState", CameraPreviewState.class, HTCCamera.class, CameraPreviewState.STOPPED);
	public static final PropertyKey<Boolean> PROPERTY_IS_CAMERA_THREAD_RUNNING = new PropertyKey<>("IsCameraThreadRunning", Boolean.class, HTCCamera.class, false);
	

	public static final EventKey<EventArgs> EVENT_RESUMING = new EventKey<>("Resuming", EventArgs.class, HTCCamera.class);

	public final Property<CameraMode> cameraMode;
	public final Property<CameraAPI> cameraAPI;
	public final Property<CameraType> cameraType;
	public final Property<CaptureSessionType> captureSessionType;
	public final Property<TakingPictureState> takingPictureState;
	public final Property<RecordingState> recordingState;
	public final Property<Boolean> isActivityPaused;
	public final Property<Boolean> isCaptureUIBlocked;
	public final Property<Boolean> isSwitchingCamera;
	@Deprecated
	public final Property<Boolean> isPreviewStarted;
	public final Event<OneValueEventArgs<CameraType>> switchingCameraEvent;
	
	
	private IViewfinder mViewfinder;
	private ICaptureUIBlockManager mCaptureUIBlockManager;
	private Handle mAutoFocusingBlockHandle;
	private Handle mSwitchingModeBlockHandle;

	private BroadcastReceiver mAutoTestReceive;
	private final BroadcastReceiver mPartitonReceiver;
	private final BroadcastReceiver mControlIntentReceiver;
	private boolean mIdle, mFocused, mIsOnResumeCompleted;
	private float mHtcFontscale;
	private boolean mActivityOnPause;
	private boolean mAlbumStartedSuccess;
	private boolean mForceHideKeyguard;
	private boolean mEnableSensorFocus;
	private boolean mNeed_doOnResume;
	private boolean mHasAudioFocusForVideo;
	private boolean mIsSipExist;
	private IAudioManager mAudioManager;
	private boolean mHideKeyguardWhenEnterAlbum;
	
	private boolean mIsBackQuit;
	
	private boolean mHasToClearThumbnail;
	
	private IntentManager mIntentManager;
	
	
	private boolean mStart, mResume;
	
	private final Object mPropertyOwnerKey;
	
	private CameraThread mCameraThread = null;
	public int mFocusingState;
	
	public Cam2CacheImageManager mCacheImageManager = null;
	public Cam2CacheImageManager mCacheImageManager_Front = null;
	
	private LensApi mLensApi;
	static boolean mIsThemeChanged = false;
	
	private boolean mHTCCameraHasAllPermission = false;
	
	private boolean mCheckingPermission = false;
	private boolean mCheckingPermissionAgain  = false;
	private boolean mReceiveNewIntent = false;
	private Object mPermissionCheckLock = new Object();
	private Thread mMainThread;
	private Intent mNewIntent;
	public final boolean switchMode(CameraMode cameraMode, CameraAPI cameraAPI, CaptureSessionType captureSessionType) {
		if (mCameraThread != null)
			return switchMode(this.cameraType.getValue(), cameraMode, true, cameraAPI, captureSessionType);
		else
			return false;
	}
	public final boolean switchMode(CameraType cameraType, CameraMode cameraMode, CameraAPI cameraAPI, CaptureSessionType captureSessionType) {
		return switchMode(cameraType, cameraMode, true, cameraAPI, captureSessionType);
	}

	public final boolean switchMode(CameraType cameraType, CameraMode cameraMode, boolean startPreviewImmediately, CameraAPI cameraAPI, CaptureSessionType captureSessionType) {
		return switchMode(cameraType, cameraMode, true, startPreviewImmediately, cameraAPI, captureSessionType);
	}

	/**
	 * Null cameraType, cameraMode or cameraAPI keeps the current value. captureSessionType has no
	 * null fallback and is stored as given.
	 */
	public final boolean switchMode(CameraType cameraType, CameraMode cameraMode, boolean openCameraFirst, boolean startPreviewImmediately, CameraAPI cameraAPI, CaptureSessionType captureSessionType) {
		final String TAG = "HTCCamera";
		LOG.V(TAG, "switchMode(", cameraType, ", ", cameraMode, ", ", openCameraFirst, ", ", startPreviewImmediately, ", ", cameraAPI, ", ", captureSessionType, ")");
		
		showHideHdrProcessingToast(false);
		
		// While focusing state is 1, the switch is refused if focus cannot be cancelled. Otherwise
		// the focus is cancelled or its UI block released first.
		if (mFocusingState == 1) {
			if (!DisplayDevice.canCancelFocus()) {
				LOG.W(TAG, "switchMode() - change camera mode when focusing, but device can't cancel focus");
				return false;
			}
			
			// Focus is cancelled only on API V1 or when the target camera has no reprocessable
			// capture session.
			if ( (cameraAPI == CameraAPI.V1) || (!FeatureConfig.isEnableReprocessableCaptureSession(cameraType))) {	
				LOG.W(TAG, "switchMode() - change camera mode when focusing, cancel focus");
				cancelAutoFocus();
				LOG.W(TAG, "switchMode() - UnBlock Capture UI - change camera mode and cancel focus");
			}
			
			// Releases the autofocus block so the blocked-UI check below does not abort this
			// switch.
			if ((cameraAPI == CameraAPI.V2) && (isCaptureUIBlocked.getValue()) && (mCaptureUIBlockManager != null)) {
				LOG.V(TAG, "switchMode() - change camera mode V1 to V2 in focusing");
				mCaptureUIBlockManager.unblockCaptureUI(mAutoFocusingBlockHandle);
				mAutoFocusingBlockHandle = null;
				LOG.V(TAG, "switchMode() - UnBlock Capture UI for below switchMode flow");
			}
		}
		
		// Every break out of this block makes the method return false.
		checkSwitchMode: {
			if (mCameraThread == null) {
				LOG.E(TAG, "switchMode() - No camera thread");
				break checkSwitchMode;
			}
			// Switching is allowed only while taking-picture state is Preparing or Ready. Any
			// other state reaches the default case below.
			switch (this.takingPictureState.getValue()) {
			case Preparing:
			case Ready:
				// Recording state Starting is allowed only when focusing state is 4. Otherwise it
				// falls through to the default case and is rejected.
				switch (this.recordingState.getValue()) {
				case Preparing:
				case Ready:
					break;
				case Starting:
					if (mFocusingState == 4) {
						break;
					}
				default:
					LOG.E(TAG, "switchMode() - Recording");
					break checkSwitchMode;
				}
				
				boolean needSwitchCamera, needSwitchMode, needSwitchCameraAPI;
				
				if (cameraAPI == null) {
					cameraAPI = this.cameraAPI.getValue();
					needSwitchCameraAPI = false;
				}
				else {
					if (cameraAPI != this.cameraAPI.getValue()) {
						needSwitchCameraAPI = true;
					}
					else
						needSwitchCameraAPI = false;
					// A session type change counts as an API change only when reprocessable
					// sessions are enabled for the target camera.
					if (FeatureConfig.isEnableReprocessableCaptureSession(cameraType)) {
						needSwitchCameraAPI |= (captureSessionType != this.captureSessionType.getValue());
					}
				}
				
				if (cameraType == null) {
					cameraType = this.cameraType.getValue();
					needSwitchCamera = false;
				}
				else {
					if (!cameraType.isSupported) {
						LOG.E(TAG, "switchMode() - Camera '" + cameraType + "' is not supported");
						break checkSwitchMode;
					}
					if (this.cameraType.getValue() != cameraType) {
						needSwitchCamera = true;
					}
					else
						needSwitchCamera = false;
				}
				
				if (cameraMode == null) {
					cameraMode = this.cameraMode.getValue();
					needSwitchMode = false;
				}
				else if (cameraMode != this.cameraMode.getValue()) {
					needSwitchMode = true;
				}
				else
					needSwitchMode = false;
				
				// A changed camera API or session type requires reopening the camera and resetting the mode
				if (needSwitchCameraAPI) {
					needSwitchCamera = true;
					needSwitchMode = true;
				}

				// A request that changes nothing succeeds here, before the blocked-UI check, so it
				// returns true even while capture UI is blocked.
				if (!needSwitchCamera && !needSwitchMode &&!needSwitchCameraAPI) {
					return true;
				}
				
				// Read before resetPreviewState() below, so a camera change can restart preview if
				// it was running.
				boolean wasPreviewStarted;
				switch (getProperty(PROPERTY_CAMERA_PREVIEW_STATE)) {
				case STARTING:
				case STARTED:
					wasPreviewStarted = true;
					break;
				default:
					wasPreviewStarted = false;
					break;
				}

				if (this.isCaptureUIBlocked.getValue()) {
					LOG.E(TAG, "switchMode() - Capture UI is blocked");
					break checkSwitchMode;
				}
				
				if (mCaptureUIBlockManager != null) {
					// Capture UI stays blocked for the rest of the switch and is released just
					// before returning true.
					mSwitchingModeBlockHandle = mCaptureUIBlockManager.blockCaptureUI("Switching camera mode", 0);
				}
				
				if (this.getProperty(PROPERTY_IS_CAMERA_THREAD_RUNNING)) {
					leaveQuickLaunchState();
				}

				// Runs for every real switch, including a mode-only change.
				resetFocusMode();
				
				// The old camera is closed before the zoom reset and before the new type is
				// stored.
				if (needSwitchCamera) {
					LOG.printPerformanceStartLog((cameraType.isMainCamera()) ? "SWITCH_TO_MAIN_CAMERA" : "SWITCH_TO_FRONT_CAMERA");
					this.isSwitchingCamera.setValue(this.mPropertyOwnerKey, true);
					this.switchingCameraEvent.raise(this, new OneValueEventArgs<>(cameraType));
					
					this.resetPreviewState();
					this.isPreviewStarted.setValue(this.mPropertyOwnerKey, false);
					
					
					if (this.getProperty(PROPERTY_IS_CAMERA_THREAD_RUNNING)) {
						mCameraThread.closeCamera();
						
					}

					mCameraThread.resetZoom(true);
				}

				// The mode change calls take no camera arguments, so the new type, API and session
				// must be stored first.
				this.cameraType.setValue(this.mPropertyOwnerKey, cameraType);
				this.cameraAPI.setValue(this.mPropertyOwnerKey, cameraAPI);
				this.captureSessionType.setValue(this.mPropertyOwnerKey, captureSessionType);

				if (needSwitchMode) {
					switch (cameraMode) {
					case Photo:
						changetoCameraMode(false, startPreviewImmediately);
						break;
					case Video:
						changetoVideoMode(false, startPreviewImmediately);
						break;
					default:
						LOG.E(TAG, "switchMode() - Try switching to unknown mode : " + cameraMode);
						
						// No mode change runs for an unknown mode, so preview on the new camera is
						// started here.
						if (needSwitchCamera && getProperty(PROPERTY_IS_CAMERA_THREAD_RUNNING)) {
							startPreview(cameraType);
						}
						
						break;
					}



					unlock2A();

					// When preview is deferred, the new camera is still opened now because the
					// mode change did not do it.
					if (needSwitchCamera && this.getProperty(PROPERTY_IS_CAMERA_THREAD_RUNNING) && (!startPreviewImmediately)) {
						LOG.V(TAG, "switchMode() - Switch mode and camera without restarting preview, open camera first");
						mCameraThread.openCamera(cameraType, cameraAPI, captureSessionType);
					}
				}
				else if (needSwitchCamera) {
					if (this.getProperty(PROPERTY_IS_CAMERA_THREAD_RUNNING)) {
						LOG.V(TAG, "switchMode() - Open new camera");
						// openCameraFirst true passes 0 and false passes 1.
						mCameraThread.openCamera(cameraType, openCameraFirst ? 0 : 1, cameraAPI, captureSessionType);
						
						// Preview that was running before the switch is restarted even if the
						// caller did not ask for it.
						if (!startPreviewImmediately)
							startPreviewImmediately = wasPreviewStarted;
						if (startPreviewImmediately) {
							LOG.V(TAG, "switchMode() - Start preview for camera change");
							this.startPreview(cameraType);
						}
					}
				}

				updateSelfTimerInterval();

				checkCameraFocusType();
			
				if (mCaptureUIBlockManager != null) {
					mCaptureUIBlockManager.unblockCaptureUI(mSwitchingModeBlockHandle);
					mSwitchingModeBlockHandle = null;
				}

				return true;
			
			default:
				LOG.E(TAG, "switchMode() - Taking picture");
				break checkSwitchMode;
			}
		}
		return false;
	}

	private void onRotationChanged(UIRotation rotation) {
	}

	
	@Override
	public void onStart() {
		// Without permissions, only the framework callback runs and by-pass state is not checked.
		if(!mHTCCameraHasAllPermission)
		{
			LOG.W("HTCCamera", "onStart() - no permission granted!");
			super.onStart();
			return;
		}
		super.onStart();
		LOG.W("HTCCamera", "onStart() - start");
        mStart=true;
        checkByPassState();
        LOG.W("HTCCamera", "onStart() - end");
	}
	
	@Override
	public void onRestart() {
		LOG.W("HTCCamera", "onRestart() - start");
		super.onRestart();
		
		// Permissions are re-checked on restart unless the restart came with a new intent. That
		// intent flag is cleared on every restart.
		if(mCheckingPermissionAgain && !mReceiveNewIntent) {
			mCheckingPermissionAgain = false;
			checkPermissions();
		}
		
		mReceiveNewIntent = false;
		LOG.W("HTCCamera", "onRestart() - end");
	}
	
	@Override
	@SuppressLint("HtcSynchronizedInUI")
	public void onResume() {
		// A null main thread is treated as missing permissions, and resume work is skipped.
		if(mMainThread == null)
		{
			LOG.W("HTCCamera", "onResume() - no permission granted!");
			super.onResume();
			return;
		}
		
		super.onResume();
		
		// Resume work is skipped while a permission check is in progress.
		synchronized (mPermissionCheckLock) {
			if(!mCheckingPermission) {
				onResume_l();
			}
		}
		
		// Lens is resumed even when resume work was skipped.
		if(mLensApi != null) {
			mLensApi.onResume();
		}	
	}
	
	private void onResume_l() {
		LOG.W("HTCCamera", "onResume() - start");
		
		if (FeatureConfig.isEnableForegroundService()) {
			if (CameraApplication.current().mCacheImageManager != null) {
				LOG.W("HTCCamera", "onResume() - mCacheImageManager resetDropFrameCount");
				CameraApplication.current().mCacheImageManager.resetDropFrameCount(0);
			}
			if (CameraApplication.current().mCacheImageManager_Front != null) {
				LOG.W("HTCCamera", "onResume() - mCacheImageManager_Front resetDropFrameCount");
				CameraApplication.current().mCacheImageManager_Front.resetDropFrameCount(0);
			}
		}
		
		setNavBarAutoRotate(true, 0);
		
		LOG.V("HTCCamera", "onResume() - start mFocused:"+ mFocused+ " mForceHideKeyguard:"+mForceHideKeyguard+" mResume:"+mResume+" mHideKeyguardWhenEnterAlbum:"+mHideKeyguardWhenEnterAlbum+" mHasToClearThumbnail:"+mHasToClearThumbnail);

		this.mAlbumStartedSuccess = false;
		this.mResume = true;

		checkByPassState();
		
		CameraApplication app = CameraApplication.current();
		
		// The flag is static, so a theme change seen by any instance is handled by the next resume
		// and then cleared. The update is posted to the next animation frame.
		if (mIsThemeChanged) {
			
			getWindow().getDecorView().postOnAnimation(new Runnable() {
				
				@Override
				public void run() {
					HtcCommonUtil.notifyChange(HTCCamera.this, 4);
					app.updateTheme();

				}
			});
			
			mIsThemeChanged = false;
		}
		
		// A changed font scale recreates the activity on the next animation frame.
		if (HtcWrapConfiguration.checkHtcFontscaleChanged(this, mHtcFontscale)) {
			
			getWindow().getDecorView().postOnAnimation(new Runnable() {

				@Override
				public void run() {
					HTCCamera.this.recreate();
				}

			});
		}
		
		// Zero resources disable the transition animation.
		this.overridePendingTransition(0, 0);
		
		Intent i = new Intent("com.htc.eas.intent.pauseSync");
		i.putExtra("com.htc.eas.extra.tag", "com.android.camera.HTCCamera");
		this.sendBroadcast(i);
		
		this.broadcastStopVoiceRecording();
        if (this.cameraMode.getValue() == CameraMode.Video) {
        	broadcastStopFM();
			// Audio focus is requested only once until mHasAudioFocusForVideo is cleared.
			if (FeatureConfig.requestAudioFocusInVideoMode() && (mAudioManager != null) && (!mHasAudioFocusForVideo)) {
				mAudioManager.requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN);
				mHasAudioFocusForVideo = true;
				LOG.V("HTCCamera", "onResume() - Request audio focus for video");
			}
			stopNotesRecording();
        } else if (DisplayDevice.isHalfPCB()) {
        	broadcastStopFM();
        }
		

		this.suspendBackgroundEncoding();

		this.setMaxBrightness();
		
		this.mIsSipExist = false;
		LOG.W("HTCCamera", "onResume() - mFocusingState = NO_FOCUSING");
		// Focusing state resets to 0 on each resume, so switchMode() no longer sees an in-progress
		// focus.
		mFocusingState = 0;
		this.raiseEvent(HTCCamera.EVENT_RESUMING, EventArgs.EMPTY);
		this.isActivityPaused.setValue(this.mPropertyOwnerKey, false);
		this.mActivityOnPause = false;
		// Lets doOnResume_after_preview() run once for this resume.
		this.mNeed_doOnResume = true;
		
		LOG.W("HTCCamera", "onResume() - mIdle = "+mIdle);
		
		// When not idle, the screen is kept on. When idle, the viewfinder is activated directly.
		if (!mIdle) {

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			resetScreenSaveTimer();
		} else {
			LOG.V("HTCCamera", "Start viewfinder directly, Activate, mFocused:" + mFocused);
			// A still-image launch on API 26 or later activates even without window focus.
			if(mNewIntent != null && mNewIntent.getAction()!= null && mNewIntent.getAction().equals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA) && Build.VERSION.SDK_INT >= 26) {
				LOG.V("HTCCamera", "onResume() - activate for 2nd launch from lock screen in Android O");
				activate();
			}
			else if (mFocused) {
				activate();
			}
		}
		
		updateStatusBarState();

		this.launchingVideoEditor(false);

		if (mViewfinder.getProperty(IViewfinder.PROPERTY_IS_PREVIEW_RESOURCE_READY)) {
			this.notifyIceViewCameraReady(true);
			this.performActionsOnPreviewSurfaceCreated();
		}
		
		mIsBackQuit = false;
		
		final DevicePolicyManager dpm = ((DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE));			
		// When the device policy disables the camera, a toast is shown and the activity finishes
		// asynchronously. mIsOnResumeCompleted then stays false.
		if(dpm.getCameraDisabled(null)) {
			LOG.V("HTCCamera", "Camera is disabled by DevicePolicyManager");
			Toast mtoast = Toast.makeText(this, R.string.forbidden_camera, Toast.LENGTH_LONG);
			mtoast.show();
			invokeAsync(new Runnable() {
				@Override
				public void run() {
					finish();
				}				
			}, 1L);
		} else {
			this.mIsOnResumeCompleted = true;
			LOG.V("HTCCamera", "onResume() - end mFocused:" + mFocused + " mForceHideKeyguard:"+mForceHideKeyguard+" mResume:"+mResume+" mHideKeyguardWhenEnterAlbum:"+mHideKeyguardWhenEnterAlbum+" mHasToClearThumbnail:"+mHasToClearThumbnail);
			LOG.W("HTCCamera", "onResume() - end");
		}
		
	}
	
	/**
	 * Runs once per resume. The flag set in onResume_l() is cleared on the first call.
	 */
	private void doOnResume_after_preview() {
		LOG.W("HTCCamera", "doOnResume_after_preview() - start");
		
		if (this.mNeed_doOnResume == false) {
			LOG.W("HTCCamera", "doOnResume_after_preview() - not need to do");
			return;
		}

		this.mNeed_doOnResume = false;

		this.mIntentManager.resetLaunchedby();
		
	    IntentFilter filter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
	    filter.addAction(Intent.ACTION_DEVICE_STORAGE_OK);

	    IntentFilter filter2 = new IntentFilter("com.htc.camera2.intent.action.CLOSE_CAMERA");

	    IntentFilter filter_autotest = new IntentFilter();
	    filter_autotest.addAction("com.htc.arale.runner.intent.action.DOACTION");
	    filter_autotest.addAction("com.htc.arale.runner.intent.action.GETVALUE");

		// All three registrations share one try, so if one throws, those after it are skipped.
		try {
			this.registerReceiver(this.mPartitonReceiver, filter);
			// Only senders holding the given permission can deliver these broadcasts.
			this.registerReceiver(this.mControlIntentReceiver, filter2, "com.htc.camera2.permission.CONTROL", null);
			this.registerReceiver(mAutoTestReceive, filter_autotest, "htc.permission.AUTOTEST_INTENT", null);
			} catch (Exception e) {
			LOG.E("HTCCamera", "registerReceiver failed!!", e);
		}


		this.mEnableSensorFocus = false;

		this.closeActionScreen();
		this.openCaptureUI();

		LOG.W("HTCCamera", "doOnResume_after_preview() - end");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}
}
