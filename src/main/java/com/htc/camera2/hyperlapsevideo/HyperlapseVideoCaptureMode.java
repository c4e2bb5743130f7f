/*
 * Switches the camera into hyperlapse video recording by finding the IHyperlapseVideoController
 * component, telling it to enter or exit, and switching the main camera into Video mode. When
 * onEnter runs before realtime components are created, it sets a retry flag instead of failing.
 * The property callback registered in initialize then finishes the entry with the stored previous
 * mode. m_IsEnter, m_Retry, mPrevMode and mHyperlapseFlag are shared by onEnter, onExit and that
 * callback, and onExit resets them. Zoom is locked on entry and unlocked on each exit.
 */
package com.htc.camera2.hyperlapsevideo;

import android.view.View;
import android.view.ViewStub;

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
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;

public class HyperlapseVideoCaptureMode extends CaptureMode
{


	// Private members
	private IHyperlapseVideoController m_HyperlapseVideoController;
	/**
	 * Set when onEnter had to defer entry; the realtime-components callback consumes and clears
	 * it.
	 */
	private boolean m_Retry = false ;
	/**
	 * True between onEnter and onExit; deferred entry runs only while this holds.
	 */
	private boolean m_IsEnter = false ;
	private CaptureMode mPrevMode = null;
	private int mHyperlapseFlag = -1;
	private View mLayoutView;
	private boolean mIsCameraThreadRunning = false;

	//=============================================================================================
	// Constructor / Destructor
	//=============================================================================================

	public HyperlapseVideoCaptureMode(HTCCamera camera,String name)
	{
		super("Hyper lapse Video Mode", camera, name);

		// With reprocessable sessions on the main camera the mode uses Camera API V2 with a video
		// preview callback session, otherwise API V1 with no session type.
		if( FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Main) ) {
			this.cameraAPI.setValue(CameraAPI.V2);
			this.captureSessionType.setValue(CaptureSessionType.CaptureSession_VideoPreviewCallback);
		} else {
			this.cameraAPI.setValue(CameraAPI.V1);
			this.captureSessionType.setValue(CaptureSessionType.None);
		}

		initialize(camera);
		if(mCaptureModeIntroduction == null){
			mCaptureModeIntroduction = new HyperlapseVideoIntroUI(this);
		}
	}

	/**
	 * The base constructor copies state from the source; unlike the named public constructor, this
	 * one does not call initialize.
	 */
	protected HyperlapseVideoCaptureMode(CaptureMode cloneSource, String newName)
	{
		super(cloneSource, newName);

		if( FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Main) ) {
			this.cameraAPI.setValue(CameraAPI.V2);
			this.captureSessionType.setValue(CaptureSessionType.CaptureSession_VideoPreviewCallback);
		} else {
			this.cameraAPI.setValue(CameraAPI.V1);
			this.captureSessionType.setValue(CaptureSessionType.None);
		}
		if(mCaptureModeIntroduction == null){
			mCaptureModeIntroduction = new HyperlapseVideoIntroUI(this);
		}
	}

	public HyperlapseVideoCaptureMode(HTCCamera camera)
	{
		// Delegates to the named constructor with a null name, so initialize runs there and the
		// API settings below are applied a second time.
		this(camera, null);

		if( FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Main) ) {
			this.cameraAPI.setValue(CameraAPI.V2);
			this.captureSessionType.setValue(CaptureSessionType.CaptureSession_VideoPreviewCallback);
		} else {
			this.cameraAPI.setValue(CameraAPI.V1);
			this.captureSessionType.setValue(CaptureSessionType.None);
		}

		if(mCaptureModeIntroduction == null){
			mCaptureModeIntroduction = new HyperlapseVideoIntroUI(this);
		}
	}




	// Implementation of CaptureMode
	@Override
	public CaptureMode clone(String newName)
	{
		return new HyperlapseVideoCaptureMode(this, newName);
	}

	// Implementation of CaptureMode
	@Override
	protected boolean onEnter(CaptureMode prevMode, int flags)
	{
		m_IsEnter = true ;

		boolean isSuccess = false;
		// Three outcomes: the controller is found and entry runs now; the controller is missing
		// but realtime components are not yet created, so entry is deferred and reported as
		// success; or the controller is missing after creation and false is returned.
		if (linkToComponents()) {
			return enterHyperLapseVideoMode(flags, prevMode) ;
		} else if (!this.getCameraActivity()
				.getProperty(HTCCamera.PROPERTY_IS_REALTIME_COMPONENTS_CREATED)) {
			// HyperlapseVideoController interface is not UI component ready. Enter later.
			LOG.W(TAG, "onEnter() - IHyperlapseVideoController interface is not ready, enter later");
			m_Retry = true;
			isSuccess = true;
		} else
			LOG.E(TAG, "onEnter() - No IHyperlapseVideoController  interface");
		return isSuccess;
	}

	// Implementation of CaptureMode
	@Override
	protected void onExit(CaptureMode prevMode, int flags)
	{
		m_IsEnter = false ;
		m_Retry = false ;
		mHyperlapseFlag = -1 ;
		// A different mode type exits the controller with flag 0, a null argument passes the exit
		// flags through, and another HyperlapseVideoCaptureMode leaves the controller untouched.
		if(prevMode != null && !(prevMode instanceof HyperlapseVideoCaptureMode)) {
			if (linkToComponents())
				m_HyperlapseVideoController.exit(0);
			else
				LOG.E(TAG, "Cannot link to next capture mode");
		}else if(prevMode == null) {
			if (m_HyperlapseVideoController != null)
				m_HyperlapseVideoController.exit(flags);
		}else {
			LOG.W(TAG, "onExit() - Same HyperlapseVideoCaptureMode, skip");
		}
		// Balances the lockZoom call in enterHyperLapseVideoMode.
		this.getCameraActivity().unlockZoom();

	}

	@Override
	public String getDisplayName()
	{
		return this.getCameraActivity().getString(R.string.default_capture_mode_hyperlapse_video);
	}

	@Override
	public String getCaptialDisplayName()
	{
		return this.getCameraActivity().getString(R.string.default_capture_mode_hyperlapse_video_capital);
	}

	@Override
	public int getImageResourceId(ImageUsage usage)
	{
		// Usages not listed below return 0.
		int resourceId = 0;

		switch (usage)
		{
			case BANNER_SLIDEMENU_VIDEO_ICON:
				resourceId = R.drawable.camera_icon_btn_hyperlapse;
				break;

			case PRIMARY_CAPTURE_BUTTON:
			case CAROUSEL_MENU:
			case CAMERA_MENU:
				resourceId = R.drawable.camera_btn_record_on;
				break;

		}
		return resourceId;
	}

	private boolean enterHyperLapseVideoMode(int flags, CaptureMode prevMode)
	{
		boolean isSuccess = false;
		HTCCamera camera = this.getCameraActivity();

		// Stored so the deferred path in the realtime-components callback can reuse the previous
		// mode.
		mPrevMode = prevMode ;
		mHyperlapseFlag = flags ;

		// Pass the lowest enter flag on to the controller.
		int bgFlags = 0;
		// Only bit 0 is forwarded: flags 5 (binary 101) gives bgFlags 1, flags 2 gives 0.
		if ((mHyperlapseFlag & 1) != 0)
		{
			bgFlags |= 1;
		}

		this.getCameraActivity().lockZoom();
		// The controller enters before switchMode runs; the third switchMode argument is true only
		// when the current camera mode is not already Video.
		m_HyperlapseVideoController.enter(bgFlags, prevMode) ;
		// Camera would be recreated if mode is changed.
		if( FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Main) )
			isSuccess = this.getCameraActivity().switchMode(CameraType.Main, CameraMode.Video,
					!getCameraActivity().cameraMode.getValue().equals(CameraMode.Video), CameraAPI.V2, CaptureSessionType.CaptureSession_VideoPreviewCallback) ;
		else
			isSuccess = camera.switchMode(
				CameraType.Main, CameraMode.Video, !getCameraActivity().cameraMode.getValue().equals(CameraMode.Video));

		return isSuccess;
	}

	private boolean linkToComponents()
	{
		boolean isSuccess = true;
		LOG.V(TAG,"linkToComponents") ;
		// The lookup result is cached, so once found the controller is not looked up again.
		if (m_HyperlapseVideoController == null)
			m_HyperlapseVideoController = this.getCameraActivity().getComponentManager().getComponent(IHyperlapseVideoController.class);

		if (m_HyperlapseVideoController == null) {
			isSuccess = false;
		}
		return isSuccess;
	}

	private void initialize(HTCCamera camera)
	{
		// Marks this mode as hyperlapse video without photo support, under this mode's owner key.
		this.isHyperlapseVideoMode.setValue(this.propertyOwnerKey, true);
		this.isPhotoModeSupported.setValue(this.propertyOwnerKey, false);

		camera.addPropertyChangedCallback(
				HTCCamera.PROPERTY_IS_REALTIME_COMPONENTS_CREATED,
				new PropertyChangedCallback<Boolean>() {
					@Override
					public void onPropertyChanged(final Object sender, final PropertyKey<Boolean> key, final PropertyChangeEventArgs<Boolean> e) {
						// Acts only on the change to true, and only when onEnter deferred entry.
						if (e.newValue && m_Retry) {

							if (linkToComponents() && m_IsEnter) {
								int flag = 0 ;

								// Bit 0 is set when preview has not started, giving flag 1, which
								// enterHyperLapseVideoMode forwards to the controller.
								if (!getCameraActivity().isPreviewStarted.getValue())
									flag |= 1  ;

								LOG.W(TAG, "- isRealtimeComponentsCreated  " + getCameraActivity().cameraType.getValue());
								enterHyperLapseVideoMode(flag, mPrevMode);
							} else {
								LOG.E(TAG, "onPropertyChanged() - No HyperlapseVideoController interface");
								release();
							}
							// Cleared whether or not entry succeeded, so the retry runs at most
							// once per deferral.
							m_Retry = false;
						}
					}
				});

		// Re-create the intro UI when settings are reset to default.
		camera.isResettingToDefault.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback<Boolean>() {
			@Override
			public void onPropertyChanged(Property<Boolean> sender, PropertyChangedEventArgs<Boolean> e) {
				if(e.newValue){
					createIntroUI();
				}
			}
		});
	}

	private void createIntroUI(){
		// Unlike the constructors, this path also registers the new intro UI with the component
		// manager.
		if(mCaptureModeIntroduction == null) {
			mCaptureModeIntroduction = new HyperlapseVideoIntroUI(this);
			this.getCameraActivity().getComponentManager().addComponent(mCaptureModeIntroduction);
		}
	}

	@Override
	public View getIntroUIBaseView(){
		// The first lookup finds the ViewStub, which is inflated once; the inflated view is
		// cached, so later calls skip findViewById.
		if(mLayoutView == null) {
			mLayoutView = this.getCameraActivity().findViewById(R.id.hyperlapse_info_view);
			if(mLayoutView != null)
				mLayoutView = ((ViewStub) mLayoutView).inflate();
		}
		// Returns null when the layout is missing, and the lookup is tried again on the next call.
		if(mLayoutView == null){
			LOG.W(TAG,"Can not get base layout");
			return null;
		}
		return mLayoutView;
	}


}
