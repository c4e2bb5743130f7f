package com.htc.camera2;
import android.app.Activity;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.component.IBatteryTemperatureManager;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.mainbar.ISlideableMenuUI;
import com.htc.camera2.manualcapture.ManualCaptureUI;
import com.htc.camera2.property.Property;
import com.htc.camera2.rawphoto.RawPhotoCaptureMode;
import com.htc.camera2.selfiepanorama.ISelfiePanoramaController;
import com.htc.camera2.ui.IViewfinder;
import com.htc.camera2.zoe.IZoeController;
import com.htc.camera2.zoe.ZoeCaptureMode;

public abstract class HTCCamera extends Activity implements IAsyncOperationExecutor, IBaseObject, PropertyChangedCallback, IComponentOwner, com.htc.camera2.property.PropertyChangedCallback
{

	// Properties
	private static final double SCREEN_DIAGONAL_LENGTH = Math.sqrt(DisplayDevice.SCREEN_WIDTH * DisplayDevice.SCREEN_WIDTH + DisplayDevice.SCREEN_HEIGHT * DisplayDevice.SCREEN_HEIGHT);
	public static final PropertyKey<CameraPreviewState>	PROPERTY_CAMERA_PREVIEW_STATE		= new PropertyKey<CameraPreviewState>(	   "CameraPreviewState",	CameraPreviewState.class,	HTCCamera.class, CameraPreviewState.STOPPED);
	public static final PropertyKey<Boolean>			PROPERTY_IS_CAMERA_THREAD_RUNNING	= new PropertyKey<Boolean>(				"IsCameraThreadRunning", Boolean.class, 			HTCCamera.class, Boolean.valueOf(false));
	public static final PropertyKey<CameraSettings>	PROPERTY_SETTINGS					= new PropertyKey<CameraSettings>("Settings",					CameraSettings.class,				HTCCamera.class, 2, null);
	// Variables
	private boolean mHTCCameraHasAllPermission = false;
	private CameraThread mCameraThread = null;
	private boolean mEnableSensorFocus, mIsTouchScreen, mIdle, mCanTriggerEvAdjustment;
	private boolean mIsPinchZoomed, mIsTouchFocus, mIsUIReady, mIsSipExist, mCloseTouchEvent;
	private ScaleGestureDetector mScaleDetector;
	private MainHandler mUIHandler;
	private ISlideableMenuUI mSlideableMenuUI;
	private IViewfinder mViewfinder;
	private IBatteryTemperatureManager mBatteryTempManager;
	private PointF mTouchDownPoint;
	private int mSensorFocusDisabledCounter, mTouchFocusDisabledCounter, mBaseZoom;
	public int mFocusingState;
	private IAutoFocusController mAutoFocusController;
	private ICaptureModeManager mCaptureModeManager;
	private IZoeController mZoeController;
	private long mLastTouchDownTime;
	private Handle m_FocusLockHandle, m_AecLockHandle;
	private boolean m_NeedTapCapture;
	boolean m_CancelFocusFromTouch;

	private float mInitSpan;
	private PointF m_TouchCaptureFingerDownPoint;
	private boolean mManualEvHasAdjusted;

	// Properties
	public final Property<CameraMode>				cameraMode;
	public final Property<CameraType>				cameraType;
	public final Property<AutoFocusMode>			focusMode;
	public final Property<Boolean>					hasDialog;
	public final Property<Boolean>					hasPopupBubble;
	public final Property<Boolean>					isAutoFocusing;
	public final Property<Boolean>					isCaptureUIBlocked;
	public final Property<Boolean>					isSelfTimerStarted;
	public final Property<UIState>					settingsMenuState;

	/**
	 * Releases the locks taken by lock2A. The focus handle is passed even when null. Both handles
	 * are cleared even if no controller is reachable, so no stale handle outlives the call.
	 */
	private void unlock2A()
	{
		LOG.V("HTCCamera", "unlock2A()");
		MessageHandler.removeMessages(mUIHandler, 10108);
		if (this.mAutoFocusController != null)
		{
			this.mAutoFocusController.unlockAutoFocus(this.m_FocusLockHandle);
		}
		this.m_FocusLockHandle = null;

		if (this.m_AecLockHandle != null)
		{
			IImageSettingsController imageSettingsController = this.mCameraThread != null ? this.mCameraThread.getComponentManager().getComponent(IImageSettingsController.class) : null;
			if (imageSettingsController != null)
			{
				imageSettingsController.unlockAutoExposure(this.m_AecLockHandle);
			}
			this.m_AecLockHandle = null;
		}
	}

	/**
	 * Keeps both lock handles for unlock2A. AE is locked only while the camera thread and its
	 * image settings component exist.
	 */
	private void lock2A()
	{
		LOG.V("HTCCamera", "lock2A()");
		if (this.mAutoFocusController != null)
		{
			this.m_FocusLockHandle = this.mAutoFocusController.lockAutoFocus("Long touch Focus");
		}

		IImageSettingsController imageSettingsController = this.mCameraThread != null ? this.mCameraThread.getComponentManager().getComponent(IImageSettingsController.class) : null;
		if (imageSettingsController != null)
		{
			this.m_AecLockHandle = imageSettingsController.lockAutoExposure("Long touch Focus");
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Until all permissions are granted, touches get only the Activity's default handling.
		if(!mHTCCameraHasAllPermission) {
			return super.onTouchEvent(event);
		} 
		else {
			return handleTouchEvent(event);
		}
	}
	
	public final boolean handleTouchEvent(MotionEvent event) {
		// Cancel focusing if touch down during focusing
		if (DisplayDevice.canCancelFocus() && getFocusingState() == 1 && event.getAction() == MotionEvent.ACTION_DOWN) {
			// The flag is true only for the duration of cancelAutoFocus(), so only that call sees
			// the cancel as touch-driven.
			m_CancelFocusFromTouch = true;
			cancelAutoFocus();
			m_CancelFocusFromTouch = false;
			LOG.W("HTCCamera", "handleTouchEvent() - UnBlock Capture UI, touch down and cancel focus");
		}

		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			// Whether this gesture may adjust EV is fixed at touch down from the blocked state.
			if(isCaptureUIBlocked.getValue()) {
				mCanTriggerEvAdjustment = false;
			}
			else {
				mCanTriggerEvAdjustment = true;
			}
		}

		boolean isZoeMode = false;
		// Zoe counts only in Zoe capture mode while its controller reports recording mode. Only
		// then may touches pass a blocked UI.
		if(mCaptureModeManager != null && mCaptureModeManager.captureMode.getValue() instanceof ZoeCaptureMode && mZoeController != null) {
			isZoeMode = mZoeController.isRecordingMode.getValue();
		}
		// if UI blocked, don't try to focus or take picture
		if (isCaptureUIBlocked.getValue() && !m_NeedTapCapture && !isZoeMode){
			LOG.W("HTCCamera", "handleTouchEvent() - UI Block !!!");
			if(mTouchDownPoint == null)
				mTouchDownPoint = new PointF(event.getX(), event.getY());

			if(event.getAction() != MotionEvent.ACTION_MOVE) {
				MessageHandler.removeMessages(mUIHandler, 10108);
				MessageHandler.removeMessages(mUIHandler, 10300);
				MessageHandler.removeMessages(mUIHandler, 10112);
			}

			return true;

		}else if (mIsSipExist){
			LOG.I("HTCCamera", "handleTouchEvent() - SIP is shown, UI Block !!!");
			if(mTouchDownPoint != null)
				mTouchDownPoint = null;

			return true;
		} else if (isActionScreenOpen()) {
			LOG.W("HTCCamera", "handleTouchEvent() - Action screen is opened");
			if(mTouchDownPoint != null)
				mTouchDownPoint = null;
			return true;
		}

		// Multi-finger input goes to pinch zoom only on the main camera with no self timer
		// running. Pending touch focus is dropped so a pinch does not also focus.
		if ((event.getPointerCount() != 1) && !isSelfTimerStarted.getValue() && cameraType.getValue().isMainCamera() && mScaleDetector != null)
		{
			if (MessageHandler.hasMessages(mUIHandler, 10300))
			{
				LOG.V("HTCCamera", "handleTouchEvent() - Remove MSG_TOUCH_FOCUS");
				MessageHandler.removeMessages(mUIHandler, 10300);
			}

			// Reset span before the first pinch
			if (!mScaleDetector.isInProgress())
			{
				LOG.V("HTCCamera", "handleTouchEvent() - set mInitSpan to 0 ");
				mInitSpan = 0;
				mBaseZoom = 0;
			}
			mScaleDetector.onTouchEvent(event);
		}

		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				// A down point recorded while the UI was blocked is kept, not replaced.
				if(mTouchDownPoint == null) {
					mTouchDownPoint = new PointF(event.getX(), event.getY());
				}
				// This check also closes a settings menu that is open or opening, so a tap while
				// the menu is up dismisses it and never focuses.
				mIsTouchFocus = isTouchRegionCanTriggerTouchFocus(event);
				if (!isTouchRegionCanTriggerTouchFocus(event))
				{
					LOG.V("HTCCamera", "handleTouchEvent() - touch upon menubar, skip touch-focus");
					break;
				}

				mCloseTouchEvent = false;
				mLastTouchDownTime = SystemClock.elapsedRealtime();
				LOG.V("HTCCamera", "handleTouchEvent() : ACTION_DOWN");

				if(getCameraThread()!=null && getCameraThread().getCameraController()!=null) getCameraThread().getCameraController().setCaptureTime_TouchDeviceStart(SystemClock.elapsedRealtimeNanos()); //time stamp

				LOG.V("HTCCamera", "handleTouchEvent() : ACTION_DOWN - send MSG_TOUCH_FOCUS");

				if (!isActionScreenOpen())
				{
					mManualEvHasAdjusted = false;
					if (!isAdjustExposurenabled())
					{
						LOG.V("HTCCamera", "handleTouchEvent() ACTION_DOWN isAdjustExposurenabled = false");
						// 10112 fires after 100 ms and 10300 (touch focus, with { x, y }) after
						// 300 ms. ACTION_UP consumes whichever is still pending and runs it at
						// once, so a quick tap still unlocks and focuses.
						MessageHandler.sendUniqueObtainMessageDelayed(mUIHandler, 10112, 0, 0, null, 100L);
						// touch position is passed as { x, y }
						MessageHandler.sendUniqueObtainMessageDelayed(mUIHandler, 10300, 0, 0, new Object[]{(int) event.getX(), (int) event.getY()}, 300L);
					}
					else
					{
						LOG.V("HTCCamera", "handleTouchEvent() ACTION_DOWN isAdjustExposurenabled = true");
						if (event.getMetaState() != 1)
						{
							// 10701 fires after 1000 ms unless ACTION_UP or a manual EV adjustment
							// on move removes it first.
							MessageHandler.sendUniqueObtainMessageDelayed(mUIHandler, 10701, 0, 0, event, 1000L);
						}
					}
				}

				// tap to capture
				if (isTapCaptureEnabled())
				{
					// Tap capture is armed only while focusing or with touch focus pending.
					// Otherwise the break also skips the raw photo notification below.
					if (!isAutoFocusing() && cameraType.getValue().isMainCamera() && !MessageHandler.hasMessages(mUIHandler, 10300))
					{
						LOG.W("HTCCamera", "handleTouchEvent() : ACTION_DOWN - isAutoFocusing() is false.");
						break;
					}
					// A second down while already armed keeps the first finger-down point.
					if (m_NeedTapCapture)
					{
						LOG.W("HTCCamera", "handleTouchEvent() : ACTION_DOWN - m_NeedTapCapture is already set to true.");
						break;
					}
					LOG.V("HTCCamera", "handleTouchEvent() : ACTION_DOWN - set m_NeedTapCapture to true.");
					m_NeedTapCapture = true;
					m_TouchCaptureFingerDownPoint = new PointF(event.getX(), event.getY());
				}

				// notify ManualCaptureUI of the touch down in raw photo mode
				if (mCaptureModeManager != null && mCaptureModeManager.captureMode.getValue() instanceof RawPhotoCaptureMode)
				{
					ManualCaptureUI manualCaptureUI = getComponentManager().getComponent(ManualCaptureUI.class);
					if (manualCaptureUI != null)
						MessageHandler.sendObtainMessage(manualCaptureUI.getHandler(), 1039, 0, 0, null);
					else
						LOG.W("HTCCamera", "handleTouchEvent() : ACTION_DOWN - ManualCaptureUI is null.");
				}

				break;
			case MotionEvent.ACTION_UP:
				LOG.V("HTCCamera", "handleTouchEvent() : ACTION_UP");

				if(getCameraThread()!=null && getCameraThread().getCameraController()!=null) getCameraThread().getCameraController().setCaptureTime_TouchDeviceEnd(SystemClock.elapsedRealtimeNanos()); //time stamp

				this.finishAdjustExposureCompensation();

				// Released within 100 ms: 10112 is still queued, so manual EV is reset and
				// disabled before unlock2A runs below.
				if(MessageHandler.hasMessages(mUIHandler, 10112)) {
					resetManualExposureCompensate();
					disableManualExposureCompensate();
				}

				// mCloseTouchEvent is cleared only on a down inside the focus region. While it is
				// set, ACTION_UP leaves messages, tap state and the down point untouched.
				if (!mCloseTouchEvent)
				{

					MessageHandler.removeMessages(mUIHandler, 10108);

					if (MessageHandler.hasMessages(mUIHandler, 10112))
					{
						LOG.V("HTCCamera", "handleTouchEvent() : ACTION_UP - There is pending unlock2A, trigger it now");
						MessageHandler.removeMessages(mUIHandler, 10112);
						unlock2A();
					}
					MessageHandler.removeMessages(mUIHandler, 10701);

					// manualEV
					if (!isTapCaptureEnabled())
					{
						// Manual EV is toggled on release only when tap capture is off, so one tap
						// never does both.
						if (!isAdjustExposurenabled() && !mIsPinchZoomed)
						{
							if (isAllowToEnableManualEV(event.getX(), event.getY()))
							{
								LOG.V("HTCCamera", "handleTouchEvent() : ACTION_UP isAllowToEnableManualEV = true");
								this.resetManualExposureCompensate();
								this.disableManualExposureCompensate();
								this.enableManualExposureCompensate();
							}
							else
							{
								LOG.V("HTCCamera", "handleTouchEvent() : ACTION_UP isAllowToEnableManualEV = false");
							}
						}
						else if (isAdjustExposurenabled())
						{
							if (isAllowToDisableManualEV(event.getX(), event.getY()))
							{
								LOG.V("HTCCamera", "handleTouchEvent() : ACTION_UP isAllowToDisableManualEV = true");
								this.resetManualExposureCompensate();
								this.disableManualExposureCompensate();
								reTouchScreen(null, false);
							}
							else
							{
								LOG.V("HTCCamera", "handleTouchEvent() : ACTION_UP isAllowToDisableManualEV = false");
							}
						}
					}

					// Touch Focus
					if (MessageHandler.hasMessages(mUIHandler, 10300))
					{
						LOG.V("HTCCamera", "handleTouchEvent() : ACTION_UP - There is pending touch focus, trigger it now");
						MessageHandler.removeMessages(mUIHandler, 10300);

						// The pending message is consumed even when a positive disable counter
						// suppresses focus.
						if (mTouchFocusDisabledCounter <= 0){
							takeFocus((int) event.getX(), (int) event.getY());
						}else {
							LOG.W("HTCCamera", "handleTouchEvent() : ACTION_DOWN - Will not take focus due to Touch Focus is disabled.");
						}
					}
					
					// tap to capture
					if (isTapCaptureEnabled())
					{
						if (!mIsPinchZoomed)
						{
							// A running self timer also triggers capture on release. A pinch
							// during the gesture suppresses both.
							if (m_NeedTapCapture || isSelfTimerStarted.getValue())
							{
								LOG.V("HTCCamera", "handleTouchEvent() : ACTION_UP - m_NeedTapCapture is true || isSelfTimerStarted, take picture.");
								this.takePicture("Tap Capture");
							}
						}
						else
						{
							LOG.V("HTCCamera", "handleTouchEvent() : ACTION_UP - ,isPinchZoomed is " + this.mIsPinchZoomed);
						}
						LOG.V("HTCCamera", "handleTouchEvent() : ACTION_UP - set m_NeedTapCapture to false.");
						// Tap state is always cleared on release, so the next gesture starts
						// unarmed.
						m_NeedTapCapture = false;
						m_TouchCaptureFingerDownPoint = null;
					}

					mTouchDownPoint = null;
					mIsPinchZoomed = false;
				}

				break;

			case MotionEvent.ACTION_MOVE:
				if (this.isAdjustExposurenabled()){
					this.cancelTouchFocusIfNecessary(event);
				}

				if (!mIsPinchZoomed && isAllowToAdjustManualEV(event.getX(), event.getY()))
				{
					MessageHandler.removeMessages(mUIHandler, 10701);
					this.adjustExposureCompensationIfPossible(event);
				}

				if (!mCloseTouchEvent && m_NeedTapCapture)
				{
					// Tap capture is cancelled once the finger drifts at least 7% of the screen
					// diagonal from where it went down. On a 1080 x 1920 screen the diagonal is
					// about 2203 px, so the limit is about 154 px.
					double distance = Util.distanceBetweenP2P(m_TouchCaptureFingerDownPoint, new PointF(event.getX(), event.getY()));
					double ratio = distance / SCREEN_DIAGONAL_LENGTH;
					if (ratio >= 0.07)
					{
						m_NeedTapCapture = false;
					}
				}

				break;
		}

		// Handled touches still reach the Activity's default handling.
		return super.onTouchEvent(event);
	}

	/**
	 * The main setting applies to the main camera, or to any camera when camera options live in
	 * global settings. The front setting applies only to the front camera and only otherwise.
	 * Photo mode is required, and an active selfie panorama turns it off.
	 */
	public boolean isTapCaptureEnabled()
	{
		CameraSettings settings = this.getProperty(PROPERTY_SETTINGS);

		ISelfiePanoramaController SelfiePanoramaController = this.getComponentManager().getComponent(ISelfiePanoramaController.class);
		boolean isSelfiePanoramaActive = (SelfiePanoramaController!=null && SelfiePanoramaController.isSelfiePanoramaActive.getValue())?true:false;
		boolean canTapCapture = !isSelfiePanoramaActive;

		LOG.V("HTCCamera", "isTapCaptureEnabled()");

		return (settings.getProperty(CameraSettings.PROPERTY_IS_MAIN_TAP_TO_CAPTURE_ENABLED) && (this.cameraType.getValue().isMainCamera() || FeatureConfig.isCameraOptionInGlobalSettings()) ||
				!FeatureConfig.isCameraOptionInGlobalSettings() && settings.getProperty(CameraSettings.PROPERTY_IS_FRONT_TAP_TO_CAPTURE_ENABLED) && this.cameraType.getValue().isFrontCamera())
				&& this.cameraMode.isValueEquals(com.htc.camera2.CameraMode.Photo)
				&& canTapCapture;
	}

	/**
	 * Bounds are in raw screen coordinates with edges excluded. Null bounds reject every touch,
	 * while a missing viewfinder skips the bounds test.
	 */
	private boolean isTouchRegionCanTriggerTouchFocus(MotionEvent motionEvent)
	{
		boolean isTouchRegionCanTriggerTouchFocus = true;
		if (mViewfinder != null)
		{
			Rect viewfinderBounds = mViewfinder.getViewFinderBounds();
			if (viewfinderBounds == null || (motionEvent.getRawX() <= viewfinderBounds.left || motionEvent.getRawX() >= viewfinderBounds.right)
					|| (motionEvent.getRawY() <= viewfinderBounds.top || motionEvent.getRawY() >= viewfinderBounds.bottom))
			{
				isTouchRegionCanTriggerTouchFocus = false;
			}
		}

		UIState state = settingsMenuState.getValue();
		// Closing also rejects the touch but leaves the menu alone.
		if (!state.equals(UIState.Closed))
		{
			if(mSlideableMenuUI != null && (state.equals(UIState.Opened) || state.equals(UIState.Opening))) {
				mSlideableMenuUI.closeSlideableMenu();
			}
			return false;
		}

		return isTouchRegionCanTriggerTouchFocus;
	}

	/**
	 * Check if camera is allowed to capture burst shot due to battery temperature
	 * @return true: burstshot able to take pictures; false: burstshot is disabled
	 */
	public boolean canTriggerBurstshot()
	{
		// No battery temperature manager means no temperature limit.
		if(mBatteryTempManager != null){
			return mBatteryTempManager.canDoBurstShot();
		}else {
			return true;
		}
	}

	/**
	 * Check if camera is allowed to capture 4k2k video due to battery temperature
	 * @return true: 4k2k able to take video; false: 4k2k video is disabled
	 */
	public boolean canTrigger4K2KRecord(){
		if(mBatteryTempManager != null){
			return mBatteryTempManager.canDo4K2KVideo();
		}else {
			return true;
		}
	}

	public boolean canTriggerFullHDRecord(){
		if(mBatteryTempManager != null){
			return mBatteryTempManager.canDoFULLHDVideo();
		}else {
			return true;
		}
	}

	/**
	 * Checks whether triggering focus is allowed.
	 * @return True means allowed to trigger focus, otherwise not.
	 */
	public boolean canTriggerFocus()
	{
		// Focus needs a running camera thread. The checks run in order and the first failure
		// returns false.
		if (this.mCameraThread == null || !this.getProperty(PROPERTY_IS_CAMERA_THREAD_RUNNING))
		{
			return false;
		}

		// Zoe recording bypasses the UI-block, picture-state and preview-state checks
		boolean isZoeRecording = mZoeController != null && mZoeController.isRecordingMode.getValue();

		if (isCaptureUIBlocked.getValue() && !isZoeRecording)
		{
			return false;
		}
		else if (!mCameraThread.takingPictureState.isValueEquals(TakingPictureState.Ready) && !isZoeRecording)
		{
			return false;
		}
		else if (isSelfTimerStarted.getValue())
		{
			return false;
		}
		else if (mIdle || isActionScreenOpen() || hasPopupBubble.getValue() || hasDialog.getValue() || mIsSipExist)
		{
			return false;
		}
		else if (!mIsUIReady)
		{
			return false;
		}
		else if (this.getProperty(PROPERTY_CAMERA_PREVIEW_STATE) != CameraPreviewState.STARTED && !isZoeRecording)
		{
			return false;
		}
		return true;
	}
	
	public boolean canSensorFocus()
	{
		if (this.mCameraThread == null)
		{
			return false;
		}
		else if (this.mSensorFocusDisabledCounter > 0)
		{
			return false;
		}
		else if (!this.getProperty(PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_AUTO_FOCUS_ENABLED))
		{
			return false;
		}
		else if (!this.canTriggerFocus())
		{
			return false;
		}
		// Sensor focus must be enabled, and no touch may be in progress.
		return this.mEnableSensorFocus && !this.mIsTouchScreen;
	}
	
	public boolean canFaceFocus()
	{
		// Face focus is refused in Touch focus mode.
		return this.canSensorFocus() && !this.focusMode.isValueEquals(AutoFocusMode.Touch);
	}

	public int getFocusingState()
	{
		return this.mFocusingState;
	}

}
