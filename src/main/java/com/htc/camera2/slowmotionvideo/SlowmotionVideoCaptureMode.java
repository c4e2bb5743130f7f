/*
 * Capture mode that enters slow-motion video: it finds the ISlowmotionVideoController component,
 * calls its enter, and switches the activity to main-camera video. Entry can happen before the
 * realtime components exist. In that case onEnter records the previous mode and sets a retry flag,
 * and a callback on the realtime-components-created property finishes entry once they appear. The
 * flags m_IsEnter and m_Retry, shared by onEnter, onExit and that callback, decide whether a
 * postponed entry still runs. On exit the controller's exit is called, except when the next mode
 * is another slow-motion mode.
 */
package com.htc.camera2.slowmotionvideo;

import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureSessionType;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;

public class SlowmotionVideoCaptureMode extends CaptureMode {
	
	/**Controller linkage, link when enter() is called*/
	private ISlowmotionVideoController m_SlowmotionVideoController;
	/**
	 * Set when entry is postponed because the components were not yet created; cleared on exit and
	 * after the postponed attempt.
	 */
	private boolean m_Retry = false;
	/**
	 * True between onEnter and onExit, so a postponed entry is dropped if the mode was left in the
	 * meantime.
	 */
	private boolean m_IsEnter = false;
	private CaptureMode mPrevMode = null;
	/**
	 * Flags from the last entry, or -1 when the mode is not entered.
	 */
	private int mSlowmotionFlag = -1;

	public SlowmotionVideoCaptureMode(HTCCamera cameraActivity,	String name) {
		super("Slow Motion Video Mode", cameraActivity, name);
		// With the capture-session feature on, the mode uses camera API V2 with a video preview
		// session; otherwise it uses V1.
		if (FeatureConfig.isEnableCaptureSessionForSlowMotion()) {
			cameraAPI.setValue(CameraAPI.V2);
			captureSessionType.setValue(CaptureSessionType.VideoPreviewSession);
		} else {
			cameraAPI.setValue(CameraAPI.V1);
		}
		// Only this constructor registers the retry callback and disables photo capture; the copy
		// constructor used by clone does neither.
		initialize(cameraActivity);
	}
	
	protected SlowmotionVideoCaptureMode(CaptureMode other, String name) {
		super(other, name);
		if (FeatureConfig.isEnableCaptureSessionForSlowMotion()) {
			cameraAPI.setValue(CameraAPI.V2);
			captureSessionType.setValue(CaptureSessionType.VideoPreviewSession);
		} else {
			cameraAPI.setValue(CameraAPI.V1);
		}
	}
	
	public SlowmotionVideoCaptureMode(HTCCamera cameraActivity){
		this(cameraActivity, null);
	}

	@Override
	public CaptureMode clone(String name) {
		return new SlowmotionVideoCaptureMode(this, name);
	}

	@Override
	protected boolean onEnter(CaptureMode prevMode, int flags) {
		m_IsEnter = true;
		
		boolean result;
		
		if (linkToComponents())
			result = enterSlowMotionVideoMode(flags, prevMode);
		else{
			// If the components are not yet created, the controller may still appear, so entry is
			// postponed and reported as successful; once they exist, a missing controller is a
			// real failure.
			if (!getCameraActivity().getProperty(HTCCamera.PROPERTY_IS_REALTIME_COMPONENTS_CREATED)){
				LOG.W(TAG, "onEnter() - ISlowmotionVideoController interface is not ready, enter later");
				mPrevMode = prevMode;
				m_Retry = true;
				result = true;
			}else{
				LOG.E(TAG, "onEnter() - No ISlowmotionVideoController  interface");
				result = false;
			}
		}
		
		return result;
	}
	
	@Override
	protected void onExit(CaptureMode nextMode, int flags) {		
		m_IsEnter = false;
		m_Retry = false;
		mSlowmotionFlag = -1;
		// A null next mode releases this mode and exits the controller only if one was already
		// linked; switching to another slow-motion mode leaves the controller running.
		if (nextMode == null || nextMode instanceof SlowmotionVideoCaptureMode){
			// Release mode
			if (nextMode == null) {
				if (m_SlowmotionVideoController != null)
					m_SlowmotionVideoController.exit(flags);
			}
			else
				LOG.W(TAG, "onExit() - Same SlowmotionVideoCaptureMode, skip");
		}else{
			// Exit to other capture mode
			if (linkToComponents()){
				// When leaving for a different mode, flags 0 is passed to the controller rather
				// than the caller's flags.
				m_SlowmotionVideoController.exit(0);
			}
			else {
				LOG.E(TAG, "Cannot link to next capture mode");
			}
		}
				
	}

	@Override
	public String getDisplayName() {
		return this.getCameraActivity().getString(R.string.default_capture_mode_slowmotion_video);
	}
	
	@Override
	public String getCaptialDisplayName() {
		return this.getCameraActivity().getString(R.string.default_capture_mode_slowmotion_video_capital);
	}

	@Override
	public int getImageResourceId(ImageUsage usage) {
		int resId = 0;
		
		switch (usage){		
		case CAROUSEL_MENU:
		case CAMERA_MENU:
		case PRIMARY_CAPTURE_BUTTON:
			resId = R.drawable.camera_btn_record_on;
			break;
		case BANNER_SLIDEMENU_VIDEO_ICON:
			resId = R.drawable.camera_icon_btn_slow_motion;
			break;
		}
		
		return resId;
	}

	private boolean enterSlowMotionVideoMode(int flags, CaptureMode prevMode){
		HTCCamera cameraActivity = this.getCameraActivity();
		mPrevMode = prevMode;
		mSlowmotionFlag = flags;
		
		// Only bit 0 of the caller's flags is passed on: for example, flags 5 (binary 101) become
		// 1 and flags 4 become 0, while the full value stays in mSlowmotionFlag.
		flags = 0;
		boolean result;
		// Pass bit 0 of the mode flags on to the controller
		if ((mSlowmotionFlag & 1) != 0)
			flags |= 1;
		if (FeatureConfig.isEnableCaptureSessionForSlowMotion()) {
			CaptureSessionType sessionType = CaptureSessionType.None;
			// With the session feature on, the session type follows the current API:
			// VideoPreviewSession for V2, None otherwise.
			if (cameraAPI.getValue() == CameraAPI.V2) {
				sessionType = CaptureSessionType.VideoPreviewSession;
			}
			// In both branches the controller's enter runs before the mode switch, so the
			// controller receives the previous mode first.
			m_SlowmotionVideoController.enter(flags, prevMode);
			result = getCameraActivity().switchMode(CameraType.Main, CameraMode.Video,true,false,cameraAPI.getValue(), sessionType);
		} else {
			// Without the session feature, the third switchMode argument is true only when the
			// current camera mode is not Video.
			m_SlowmotionVideoController.enter(flags, prevMode);
			// Switch to video mode first
			result = cameraActivity.switchMode(CameraType.Main, CameraMode.Video, !getCameraActivity().cameraMode.getValue().equals(CameraMode.Video));
		}
		return result;		
		
	}
	
	private boolean linkToComponents(){
		LOG.V(TAG, "linkToComponents");
		// The lookup result is cached, so once the controller is found, later calls reuse it
		// without asking the component manager again.
		if (m_SlowmotionVideoController == null)
			m_SlowmotionVideoController = getCameraActivity().getComponentManager().getComponent(ISlowmotionVideoController.class);
		return m_SlowmotionVideoController != null;
	}

	
	private void initialize(HTCCamera cameraActivity) {
		// Photo capture is marked unsupported for this mode.
		this.isPhotoModeSupported.setValue(propertyOwnerKey, false);
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_REALTIME_COMPONENTS_CREATED, new PropertyChangedCallback<Boolean>() {

			@Override
			public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e) {
				// Acts only when the property becomes true while an entry is pending; a change to
				// false, or a change with nothing pending, does nothing.
				if (e.newValue && m_Retry){
					if (linkToComponents() && m_IsEnter){
						int flags = 0;
						// Bit 0 is set when preview has not started, and enterSlowMotionVideoMode
						// passes exactly that bit on to the controller.
						if(!getCameraActivity().isPreviewStarted.getValue()){
							flags |= 1;
						}
						LOG.W(TAG, "- isRealtimeComponentsCreated  " + getCameraActivity().cameraType.getValue());
						enterSlowMotionVideoMode(flags, mPrevMode);
					}else{
						LOG.E(TAG, "onPropertyChanged() - No SlowmotionVideoController interface");
						// Reached when no controller is found or the mode is no longer entered;
						// the mode then releases itself instead of entering.
						release();
					}
					// Cleared in both branches, so a postponed entry is attempted at most once.
					m_Retry = false;
				}
			}
		});
		
	}
}
