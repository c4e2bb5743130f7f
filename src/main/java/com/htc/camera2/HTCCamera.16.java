package com.htc.camera2;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import com.htc.camera2.actionscreen.ActionScreen;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.component.UIComponentFactory;
import com.htc.camera2.component.UIComponentManager;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.debug.Profiler;
import com.htc.camera2.media.MediaInfo;
import com.htc.camera2.property.Property;
import com.htc.camera2.slowmotionvideo.SlowmotionVideoCaptureMode;
import com.htc.camera2.viewer.ImageViewer;
import com.htc.camera2.viewer.Viewer;
import java.util.LinkedList;

/**
 * Represent HTC Camera as activity
 */
public abstract class HTCCamera extends Activity
        implements IAsyncOperationExecutor, IBaseObject, PropertyChangedCallback, IComponentOwner, com.htc.camera2.property.PropertyChangedCallback {


	/**
	 * Property represents current state of camera preview.
	 */
	public static final PropertyKey<CameraPreviewState> PROPERTY_CAMERA_PREVIEW_STATE = new PropertyKey<>("CameraPreviewState", CameraPreviewState.class, HTCCamera.class, CameraPreviewState.STOPPED);

	// Private fields
	private ActionScreen mActionScreen;
	private IAutoFocusController mAutoFocusController;
	private CameraThread mCameraThread = null;
	private ICaptureModeManager mCaptureModeManager;
	private ICaptureUIBlockManager mCaptureUIBlockManager;
	private UIComponentFactory mComponentFactory;
	private UIComponentManager mComponentManager;
	private Handle mContiAFDisableHandle;
	private CaptureHandle mCurrentPhotoCaptureHandle;
	private CaptureHandle mCurrentVideoCaptureHandle;
	private boolean mIsRecordingInPhotoMode;
	private boolean mIsStorageSlotLocked;
	private Thread mMainThread;
	/**
	 * Elapsed realtime, in ms, of a picture request made while the previous capture was
	 * completing. Null when none is pending.
	 */
	private Long mPendingTakingPictureStartTime;
	/**
	 * Session that was current when the action screen was last prepared.
	 */
	private SessionHandle mPreparedActionScreenSessionHandle;
	private Handle mRecordingBlockHandle;
	private Handle mRecordingLockHandle;
	private IUIRotationManager mRotationManager;
	private Handle mTakingPictureBlockHandle;
	private Handle mTakingPictureLockHandle;
	private Viewer mViewer;
	/**
	 * Number of outstanding lockZoom calls. Zoom is locked while this is above 0.
	 */
	private int mZoomLockCounter;
	private volatile Handle mTakePictureStartProfTimer;
	private volatile Handle mTakePictureEndProfTimer;
	private CameraStartMode mStartMode;
	private SessionHandle mSessionHandle;
	private final Object mPropertyOwnerKey;
	private final Runnable mCloseActionScreenRunnable;
	private boolean mIdle;
	private IntentManager mIntentManager;
	private MainHandler mUIHandler;

	/**
	 * Property represents current camera mode
	 */
	public final Property<CameraMode> cameraMode;

	/**
	 * Property represents current camera type (i.e. front or back).<br/>
	 * Property is read-only in public scope.
	 * Use {@link #switchMode(CameraType, CameraMode)} to switch camera type.
	 */
	public final Property<CameraType> cameraType;

	/**
	 * Property represents which system camera API is using.<br/>
	 * Property is read-only in public scope.
	 * Use {@link #switchMode(CameraType, CameraMode, CameraAPI, CaptureSessionType)} to update.
	 */
	public final Property<CameraAPI> cameraAPI;

	/**
	 * Indicate activity paused or not
	 */
	public final Property<Boolean> isActivityPaused;

	/**
	 * Property represents whether zoom is locked or not.
	 * Use {@link #lockZoom()} and {@link #unlockZoom()} to lock/unlock zoom.
	 */
	public final Property<Boolean> isZoomLocked;

	/**
	 * Property represents source of last triggered taking picture.
	 */
	public final Property<String> lastTakingPictureTriggerSource;

	/**
	 * Property represents recording state.
	 */
	public final Property<RecordingState> recordingState;

	/**
	 * Property represents taking picture state.
	 */
	public final Property<TakingPictureState> takingPictureState;

	/**
	 * Property represents range of zoom value.
	 * If null, zoom range is not available.
	 */
	public final Property<Range<Integer>> zoomRange;

	/**
	 * Property represents current zoom value.
	 */
	public final Property<Integer> zoomValue;


	// Complete current capture
	private void completeCapture(CaptureHandle captureHandle, long actionScreenDelay) {
		// check handle
		if (null == captureHandle) {
			LOG.E("HTCCamera", "completeCapture() - Null capture handle");
			return;
		} else {
			LOG.V("HTCCamera", "completeCapture() - Handle : ", captureHandle, ", camera mode : ", captureHandle.cameraMode);
		}

		// complete capture in UI thread
		if (Thread.currentThread() != mMainThread) {
			// Capture completion touches UI state, so a call from another thread is reposted to
			// the UI handler with the same handle and delay, and this call stops here. Without a
			// handler the completion is dropped.
			if (this.mUIHandler != null) {
				LOG.V("HTCCamera", "completeCapture() - Called from another thread");
				MessageHandler.sendObtainMessage(this.mUIHandler, 10106, 0, 0,
						new Object[] { captureHandle, actionScreenDelay });
			} else {
				LOG.E("HTCCamera", "completeCapture() - Cannot show action screen because there is no handler");
			}
			return;
		}

		// check whether handle is the current one
		switch (captureHandle.cameraMode) {
		case Photo:
			// A completion for a handle that is no longer current is ignored. onActionScreenClosed
			// clears the current handle, so a late or repeated completion for a finished capture
			// ends here.
			if (mCurrentPhotoCaptureHandle != captureHandle) {
				LOG.E("HTCCamera", "completeCapture() - Invalid photo capture handle");
				LOG.E("HTCCamera", "completeCapture() - Current photo capture handle : " + mCurrentPhotoCaptureHandle);
				return;
			}
			break;
		case Video:
			if (mCurrentVideoCaptureHandle != captureHandle) {
				LOG.E("HTCCamera", "completeCapture() - Invalid video capture handle");
				LOG.E("HTCCamera", "completeCapture() - Current video capture handle : " + mCurrentVideoCaptureHandle);
				return;
			}
			break;
		default:
			break;
		}

		// check is pending to take picture immediately or not
		boolean isPendingToTakePictureImmediately = (mPendingTakingPictureStartTime != null && (SystemClock.elapsedRealtime()
				- mPendingTakingPictureStartTime) <= 800);

		// check whether action screen needs to to be displayed
		if (cameraMode.isValueEquals(captureHandle.cameraMode) && needsActionScreen() && !isPendingToTakePictureImmediately
				&& mPreparedActionScreenSessionHandle == mSessionHandle) {
			// open action screen later
			if (actionScreenDelay > 0) {
				// The repost carries a delay of 0, so when the message returns it opens the action
				// screen instead of waiting again.
				MessageHandler.sendObtainMessageDelayed(this.mUIHandler, 10106, 0, 0, new Object[] {
						captureHandle, (long) 0L }, actionScreenDelay);
				return;
			}

			// unblock UI
			switch (captureHandle.cameraMode) {
			case Photo:
				// The block handle is nulled after unblocking so a later pass does not unblock the
				// same handle twice.
				mCaptureUIBlockManager.unblockCaptureUI(mTakingPictureBlockHandle);
				mTakingPictureBlockHandle = null;
				break;
			case Video:
				mCaptureUIBlockManager.unblockCaptureUI(mRecordingBlockHandle);
				mRecordingBlockHandle = null;
				break;
			default:
				break;
			}

			// keep state
			if (mCameraThread != null) {
				// Reviewing is chosen from the current camera mode, not from the handle's mode,
				// and only while a camera thread exists.
				if (cameraMode.getValue() == CameraMode.Photo){
					takingPictureState.setValue(mPropertyOwnerKey, TakingPictureState.Reviewing);
				}else {
					recordingState.setValue(mPropertyOwnerKey, RecordingState.Reviewing);
				}
			}

			// open
			if (this.mActionScreen != null) {
				this.mActionScreen.open();
				// open() may not reach Opening or Opened. In that case the code falls through to
				// onActionScreenClosed, so rotation locks and current handles are still released.
				if (this.mActionScreen.state.getValue() == UIState.Opening || this.mActionScreen.state.getValue() == UIState.Opened)
					return;
				LOG.V("HTCCamera", "Action Screen is not open");
			} else {
				LOG.E("HTCCamera", "completeCapture() - No action screen to open");
			}
			onActionScreenClosed(captureHandle);
			return;
		}

		// unblock UI
		switch (captureHandle.cameraMode) {
		case Photo:
			mCaptureUIBlockManager.unblockCaptureUI(mTakingPictureBlockHandle);
			mTakingPictureBlockHandle = null;
			break;
		case Video:
			mCaptureUIBlockManager.unblockCaptureUI(mRecordingBlockHandle);
			mRecordingBlockHandle = null;
			break;
		default:
			break;
		}
		//Reset the start timing and set the end timing to complete.
		if (!isPendingToTakePictureImmediately) {
			// A pending picture request is kept only inside the 800 ms window, so
			// onActionScreenClosed can take the next picture straight away. For example, a request
			// made 500 ms ago survives, while one made 900 ms ago is cleared.
			mPendingTakingPictureStartTime = null;
		}

		// The end profiling timer is taken only when a start timer exists.
		if (mTakePictureStartProfTimer != null) {
			mTakePictureEndProfTimer = Profiler.startTimer("HtcCamera.takePicture.End");
			Profiler.checkInterval(mTakePictureStartProfTimer, mTakePictureEndProfTimer);
		}

		// use default action
		onActionScreenClosed(captureHandle);
	}

	/**
	 * Close action screen
	 */
	public final void closeActionScreen() {
		// close action screen
		if (Thread.currentThread() == mMainThread) {
			if (this.mActionScreen == null) {
				LOG.V("HTCCamera", "No action screen to close");
				return;
			}
			// On the main thread the action screen is closed directly. Other threads hand the
			// close to the UI handler.
			this.mActionScreen.close(false);
		} else if (this.mUIHandler != null) {
			// close action screen in UI thread
			this.invokeAsync(mCloseActionScreenRunnable);
		} else {
			LOG.E("HTCCamera", "Cannot close action screen because there is no handler");
		}
	}

	// Callback when capture started
	private void onCaptureStarted(CaptureEventArgs e) {
		LOG.V("HTCCamera", "onCaptureStarted() - Capture handle : '", ((CaptureHandle) e.captureHandle).name, "'");
		LOG.V("HTCCamera", "onCaptureStarted() - Camera mode : ", e.cameraMode);

		// check handle
		boolean isVideoSnapshot = false;
		if (e.cameraMode == CameraMode.Photo) {
			if (e.captureHandle != mCurrentPhotoCaptureHandle) {
				LOG.E("HTCCamera", "onCaptureStarted() - Invalid handle");
				LOG.E("HTCCamera", "onCaptureStarted() - Current capture handle : "
						+ ((mCurrentPhotoCaptureHandle != null) ? ((CaptureHandle) mCurrentPhotoCaptureHandle).name : "null") + "'");
				return;
			}
			// A photo capture while the camera is in Video mode is a video snapshot. It skips
			// action screen and viewer preparation, so the recording UI stays in place.
			if (cameraMode.isValueEquals(CameraMode.Video)) {
				LOG.W("HTCCamera", "onCaptureStarted() - Video snapshot");
				isVideoSnapshot = true;
			}
		} else {
			if (e.captureHandle != mCurrentVideoCaptureHandle) {
				LOG.E("HTCCamera", "onCaptureStarted() - Invalid handle");
				LOG.E("HTCCamera", "onCaptureStarted() - Current capture handle : "
						+ ((mCurrentVideoCaptureHandle != null) ? ((CaptureHandle) mCurrentVideoCaptureHandle).name : "null") + "'");
				return;
			}
		}

		// prepare action screen
		if (!isVideoSnapshot) {
			this.prepareActionScreen((CaptureHandle) e.captureHandle);
		}

		// prepare viewer
		if (!isVideoSnapshot) {
			this.prepareViewer((CaptureHandle) e.captureHandle);
		}

		// notify recording started
		if (e.cameraMode == CameraMode.Video) {
			// The recording-started notice is sent only for video captures that passed the handle
			// check.
			this.onRecordingStarted((CaptureHandle) e.captureHandle);
		}
	}

	// Callback when capture stopped
	private void onCaptureStopped(CaptureEventArgs e) {
		if (e.cameraMode == CameraMode.Video) {
			this.onRecordingStopped((CaptureHandle) e.captureHandle);
		}
	}

	// Callback when capture failed
	private void onCaptureFailed(CaptureEventArgs e) {
		// Only this callback accepts null event arguments. A null is logged and ignored.
		if (e == null) {
			LOG.E("HTCCamera", "onCaptureFailed() - No event arguments");
		} else if (e.cameraMode == CameraMode.Photo) {
			this.onTakingPictureFailed(e);
		} else {
			this.onRecordingFailed(e);
		}
	}

	/**
	 * Prepare action screen model to be used to display captured picture/video.
	 *
	 * @param captureHandle
	 *            Capture operation handle
	 */
	public final void prepareActionScreen(final CaptureHandle captureHandle) {
		// On the main thread, the current session is recorded before any early return.
		// completeCapture shows the action screen only when this matches mSessionHandle, and
		// onActionScreenClosed restarts the preview when it differs.
		if (Thread.currentThread() == mMainThread) {
			// update prepared action screen session handle
			this.mPreparedActionScreenSessionHandle = this.mSessionHandle;

			// check needs action screen or not
			if (!this.needsActionScreen() || this.mIdle) {
				LOG.V("HTCCamera", "prepareActionScreen() - Action screen is not needed");
				return;
			}

			// check activity state
			if (isActivityPaused.getValue().booleanValue()) {
				LOG.W("HTCCamera", "prepareActionScreen() - Activity is paused");
				return;
			}

			// get component
			if (this.mActionScreen == null) {
				this.mActionScreen = this.mComponentManager.getComponent(ActionScreen.class);
			}
			if (this.mActionScreen != null) {
				this.mActionScreen.prepare(captureHandle);
			} else {
				LOG.E("HTCCamera", "No available action screen, re-invoke preparing action screen.");
				// The component manager returned no action screen, so preparation runs again after
				// 50 ms. It keeps retrying until a component is returned.
				invokeAsync(new Runnable() {
					public void run() {
						prepareActionScreen(captureHandle);
					}
				}, 50);
			}
		} else if (this.mUIHandler != null) {
			// prepare action screen in UI thread
			this.invokeAsync(new Runnable() {
				public void run() {
					prepareActionScreen(captureHandle);
				}
			});
		} else {
			LOG.E("HTCCamera", "Cannot prepare action screen because there is no handler");
		}
	}


	/**
	 * Callback when action screen start open.
	 */
	private void onActionScreenOpening() {
		// close capture-mode-specific UI
		this.closeCaptureUI();
	}

	// Callback when action screen closed
	private void onActionScreenClosed(CaptureHandle captureHandle) {
		LOG.V("HTCCamera", "onActionScreenClosed() - Start");
		LOG.V("HTCCamera", "onActionScreenClosed() - Capture handle : '", captureHandle.name, "'");
		LOG.V("HTCCamera", "onActionScreenClosed() - Camera mode : ", captureHandle.cameraMode);
		LOG.V("HTCCamera", "onActionScreenClosed() - Current mode is " + cameraMode.getValue());
		// unlock rotation
		if (this.mRotationManager != null) {
			switch (captureHandle.cameraMode) {
			case Photo:
				// Clearing the current handle here invalidates it for completeCapture and
				// onCaptureStarted. This happens only when a rotation manager exists.
				this.mRotationManager.unlockRotation(this.mTakingPictureLockHandle);
				this.mTakingPictureLockHandle = null;
				this.mCurrentPhotoCaptureHandle = null;
				break;
			case Video:
				this.mRotationManager.unlockRotation(this.mRecordingLockHandle);
				this.mRecordingLockHandle = null;
				this.mCurrentVideoCaptureHandle = null;
				break;
			default:
				break;
			}
		}

		// switch back to normal capture UI
		if (cameraMode.isValueEquals(CameraMode.Video) && captureHandle.cameraMode == CameraMode.Photo) {
			// A video snapshot has finished. Only the picture state goes back to Ready, and the
			// preview and capture UI are left untouched.
			LOG.V("HTCCamera", "onActionScreenClosed() - Complete video snapshot");
			takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Ready);
			this.mPendingTakingPictureStartTime = null;
		}
		else {
			// While the preview is not STARTED, both picture and recording states are held at
			// Preparing.
			if(this.getProperty(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE) != CameraPreviewState.STARTED) {
				takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Preparing);
				recordingState.setValue(this.mPropertyOwnerKey, RecordingState.Preparing);
			}
			// check power / activity state
			if (isPowerWarning()) {
				// On a power warning the method returns before openCaptureUI, and the pending
				// picture request is dropped.
				LOG.W("HTCCamera", "onActionScreenClosed() - Power warning");
				this.mPendingTakingPictureStartTime = null;
				return;
			} else if (isActivityPaused.getValue().booleanValue()) {
				LOG.W("HTCCamera", "onActionScreenClosed() - Activity is paused");
				// While paused, a finished video still restores continuous auto-focus and, when
				// recording began in photo mode, returns to Photo. The capture UI is not reopened.
				if (cameraMode.isValueEquals(CameraMode.Video)&&captureHandle.cameraMode == CameraMode.Video) {
					// enable continuous auto focus
					if (this.mContiAFDisableHandle != null && this.mAutoFocusController != null) {
						LOG.W("HTCCamera", "onActionScreenClosed() - Enable continuous auto-focus");
						this.mAutoFocusController.enableContinuousAutoFocus(this.mContiAFDisableHandle);
						this.mContiAFDisableHandle = null;
					}
					// switch back to photo mode
					if (this.mIsRecordingInPhotoMode) {
						LOG.W("HTCCamera", "onActionScreenClosed() - Switch back to photo mode");
						// The flag is cleared only when the switch succeeds, so a later close
						// tries the switch again.
						if (this.switchMode(null, CameraMode.Photo)) {
							this.mIsRecordingInPhotoMode = false;
						} else {
							LOG.W("HTCCamera", "onActionScreenClosed() - Fail to switch back to photo mode");
						}
					}
				}
				return;
			} else if (!this.mIdle && (
					(this.getProperty(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE) != CameraPreviewState.STARTED) ||
					cameraMode.getValue() == CameraMode.Video)) {
				// need take picture immediately, don't start preview.
				if (this.mPendingTakingPictureStartTime != null && cameraMode.isValueEquals(CameraMode.Photo) ) {
					// resume preview and take picture
					LOG.W("HTCCamera", "onActionScreenClosed() - Take picture immediately");
					// The pending request is cleared before takePicture so it is used only once.
					// If takePicture fails, execution falls through to restart the preview.
					mPendingTakingPictureStartTime = null;
					takingPictureState.setValue(this.mPropertyOwnerKey, TakingPictureState.Ready);
					if (takePicture(this.lastTakingPictureTriggerSource.getValue())) {
						return;
					}
					LOG.E("HTCCamera", "onActionScreenClosed() - Cannot take picture");
				}
				if (cameraMode.isValueEquals(CameraMode.Video)) {
					// enable continuous auto focus
					if (this.mContiAFDisableHandle != null && this.mAutoFocusController != null) {
						LOG.W("HTCCamera", "onActionScreenClosed() - Enable continuous auto-focus");
						this.mAutoFocusController.enableContinuousAutoFocus(this.mContiAFDisableHandle);
						this.mContiAFDisableHandle = null;
					}
					// switch back to photo mode
					if (this.mIsRecordingInPhotoMode) {
						LOG.W("HTCCamera", "onActionScreenClosed() - Switch back to photo mode");
						if (this.switchMode(null, CameraMode.Photo)) {
							this.mIsRecordingInPhotoMode = false;
						} else {
							LOG.W("HTCCamera", "onActionScreenClosed() - Fail to switch back to photo mode");
						}
					}
				}
				// The preview restart depends on state. A changed session or slow-motion capture
				// mode restarts the preview with (false, current type). A reprocessable V2 session
				// passes whether an action screen is not needed. Otherwise a plain resume is used.
				if (this.mPreparedActionScreenSessionHandle != null && this.mPreparedActionScreenSessionHandle != this.mSessionHandle) {
					// session changed, restart preview
					startPreview(false, cameraType.getValue());
				} else if (FeatureConfig.isEnableCaptureSessionForSlowMotion() && mCaptureModeManager != null && mCaptureModeManager.captureMode.getValue() instanceof SlowmotionVideoCaptureMode){
					startPreview(false, cameraType.getValue());
				} else if (FeatureConfig.isEnableReprocessableCaptureSession(cameraType.getValue()) && this.cameraAPI.getValue() == CameraAPI.V2) {
					startPreview(! needsActionScreen());
				} else {
					// resume preview
					startPreview();
				}
			}
			// open capture UI
			this.openCaptureUI();
			LOG.V("HTCCamera", "onActionScreenClosed() - End");
		}
	}

	/**
	 * Prepare viewer model to be used to display captured picture/video.
	 *
	 * @param captureHandle
	 *            Capture operation handle
	 */
	public final void prepareViewer(final CaptureHandle captureHandle) {
		if (Thread.currentThread() == mMainThread) {
			// check IsViewerSupported or not
			if (!this.IsViewerSupported() || this.mIdle) {
				LOG.V("HTCCamera", "prepareViewer() - Viewer is not needed");
				return;
			}

			// check activity state
			if (isActivityPaused.getValue().booleanValue()) {
				LOG.W("HTCCamera", "prepareViewer() - Activity is paused");
				return;
			}

			// get component
			if (this.mViewer == null) {
				this.mViewer = this.mComponentManager.getComponent(ImageViewer.class);
			}
			if (this.mViewer != null) {
				this.mViewer.prepare(captureHandle);
			} else {
				LOG.E("HTCCamera", "No available viewer");
			}
		} else if (this.mUIHandler != null) {
			// prepare viewer in UI thread
			this.invokeAsync(new Runnable() {
				public void run() {
					prepareViewer(captureHandle);
				}
			});
		} else {
			LOG.E("HTCCamera", "Cannot prepare viewer because there is no handler");
		}
	}


	public boolean IsViewerSupported() {
		return true;
	}

	public final boolean isServiceMode() {
		return mStartMode.isServiceMode;
	}


	public final Uri getRequestedUri() {
		return (mIntentManager != null) ? mIntentManager.getSaveUri() : null;
	}

	/**
	 * Returns 0 without an intent manager, while the MMS limit returns -1.
	 */
	public long getVideoMaximumSizeFromRequester() {
		return (mIntentManager != null) ? mIntentManager.getVideoMaximum_Size() : 0L;
	}

	// Get MMS maximum size from camera requester
	public long getMmsMaximumSizeFromRequester() {
		// check intent manager
		return (mIntentManager != null) ? mIntentManager.getMMS_MaximumSize() : -1;
	}

	// Check whether quality of video has been set by requester
	public boolean hasVideoQuality() {
		// check intent manager
		return (mIntentManager != null) ? mIntentManager.hasVideoQuality() : false;
	}

	public final String getRequestVideoResolution() {
		return  (mIntentManager != null) ? mIntentManager.getRequestVideoResolution() : null;
	}

	public final boolean isStorageSlotLocked() {
		return this.mIsStorageSlotLocked;
	}

	public final void changeZoom(int newLevel) {
		// Throws when called off the main thread.
		threadAccessCheck();
		// check state
		if (this.isZoomLocked.getValue())	{
			LOG.W("HTCCamera", "changeZoom() - Zoom is locked");
			return;
		} else if (mCameraThread == null) {
			LOG.W("HTCCamera", "changeZoom() - There is no camera thread");
			return;
		}

		// check value
		Range<Integer> range = this.zoomRange.getValue();
		if (range != null) {
			// The requested level is clamped to the zoom range. With a range of 0 to 60, 75
			// becomes 60 and -3 becomes 0. With no range, the value passes through unclamped.
			if (newLevel < range.minimum) {
				newLevel = range.minimum;
			} else if (newLevel > range.maximum) {
				newLevel = range.maximum;
			}
		}else{
			LOG.W("HTCCamera", "changeZoom() - zoomRange is null");
		}

		// The property is updated before the camera thread applies the level.
		this.zoomValue.setValue(this.mPropertyOwnerKey, newLevel);

		// apply zoom in camera thread
		mCameraThread.changeZoom(newLevel);
	}


	/**
	 * Lock zoom.<br/>
	 * Calling {@link #changeZoom(int)} has no effect when zoom is locked.
	 */
	public final void lockZoom() {
		LOG.V("HTCCamera", "lockZoom() - start");
		threadAccessCheck();
		// Zoom locks nest. Only the first lock resets zoom and publishes the locked state.
		// zoomValue becomes the range minimum, or 0 when no range is set.
		this.mZoomLockCounter++;
		if (this.mZoomLockCounter > 1) {
			return;
		}
		if (mCameraThread != null) {
			this.mCameraThread.resetZoom(true);
		} else {
			LOG.W("HTCCamera", "lockZoom() - There is no camera thread");
		}
		this.isZoomLocked.setValue(this.mPropertyOwnerKey, true);
		this.zoomValue.setValue(this.mPropertyOwnerKey, this.zoomRange.isNull()?0:this.zoomRange.getValue().minimum);
		LOG.V("HTCCamera", "lockZoom() - end");
	}

	/**
	 * Unlock zoom.<br/>
	 * See {@link #lockZoom()} for more information.
	 */
	public final void unlockZoom() {
		LOG.V("HTCCamera", "unlockZoom() - start");
		threadAccessCheck();
		// An unlock without a matching lock is logged with a stack trace, and the counter never
		// goes below 0.
		if (mZoomLockCounter == 0) {
			LOG.W("HTCCamera", "unlockZoom() - Counter is 0");
			Debugger.printStackTrace("unlockZoom()");
			return;
		}
		this.mZoomLockCounter--;
		// Only the last outstanding unlock clears the locked state.
		if (this.mZoomLockCounter > 0) {
			return;
		}
		this.isZoomLocked.setValue(this.mPropertyOwnerKey, false);
		LOG.V("HTCCamera", "unlockZoom() - end");
	}

	/**
	 * Every caller must be on the main thread, otherwise a RuntimeException is thrown.
	 */
	private void threadAccessCheck() {
		if (Thread.currentThread() != mMainThread)
			throw new RuntimeException("cross-thread access");
	}

	/**
	 * Get camera thread.
	 *
	 * @return CameraThread instance associated with this HTCCamera, or null if there is none.
	 */
	public final CameraThread getCameraThread() {
		return mCameraThread;
	}

	@Override
	public final UIComponentFactory getComponentFactory() {
		return this.mComponentFactory;
	}

	@Override
	public final UIComponentManager getComponentManager() {
		return this.mComponentManager;
	}

	public final boolean startAlbum(MediaInfo mediaInfo) {
		return startAlbum(new Intent(), mediaInfo);
	}

	public final boolean startAlbum(MediaInfo mediaInfo, LinkedList<Long> uriNumber) {
		return startAlbum(new Intent(), mediaInfo, uriNumber);
	}
}
