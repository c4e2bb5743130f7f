/*
 * Front-camera capture mode that, on entry, switches the activity into front photo or front video
 * according to bits of its mode flag, restores the last saved photo scene, and registers property
 * callbacks that act until exit. The constructors pick the camera API and capture session type
 * from the same bits plus feature checks, and onEnter reuses that API choice for photo.
 * prepareEffectContext picks the default scene from controller scene-mode support and stored
 * settings; when the controller is missing or the mode is not photo it raises
 * m_NeedToRefreshEffectContext, which the preview-state callback consumes by calling
 * refreshEffectContext once preview reaches STARTED.
 */
package com.htc.camera2.capturemode;

import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraPreviewState;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureSessionType;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.IBubbleToastManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.RecordingState;
import com.htc.camera2.Util;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.effect.AutoHdrScene;
import com.htc.camera2.effect.AutoScene;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.EffectContext;
import com.htc.camera2.effect.HdrScene;
import com.htc.camera2.effect.HdrVideoScene;
import com.htc.camera2.effect.SceneEffectBase;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;

import java.util.List;

/**
 * 
 * Front Camera Oriented Capture Mode
 *
 */
public class FrontCameraCaptureModeImpl extends MultiCameraModesCaptureMode {

	// Static.
	static
	{
		// Registers the three keys this class reads and writes as private settings keys; it runs
		// once at class load, before any instance stores them.
		CameraSettings.addPrivateKeys(new String[]{"is-frontcam-support-video-hdr","one-time-notification-front-showed","frontcam-current-photoscene"});
	}
	
	// Constructor.
	FrontCameraCaptureModeImpl(FrontCameraCaptureModeImpl captureMode, String preferredSettingsName, int cameraModeFlag) {
		super(captureMode, preferredSettingsName);
		// Field initializers have already run after super() returns, so this assignment replaces
		// the default of 8.
		this.m_CameraModeFlag = cameraModeFlag;
		// Bit 8 with reprocessable sessions enabled for the front camera wins over bit 4; if
		// neither branch matches, V1 is used and the session type stays as the base class left it.
		// E.g. flag 12 with both features on yields V2 with ReprocessableCaptureSession.
		if(FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Front) && (m_CameraModeFlag&8) != 0){
			this.cameraAPI.setValue(CameraAPI.V2);
			this.captureSessionType.setValue(CaptureSessionType.ReprocessableCaptureSession);
		} else if(FeatureConfig.enableVideoAPI2() && (m_CameraModeFlag&4) != 0){
			this.cameraAPI.setValue(CameraAPI.V2);
			this.captureSessionType.setValue(CaptureSessionType.CaptureSession_Video);
		} else {
			this.cameraAPI.setValue(CameraAPI.V1);
		}
		setCameraModeFlag(m_CameraModeFlag);
	}
	/**
	 * Same API and session selection as the clone constructor, for a mode built fresh and bound to
	 * the front camera.
	 */
	FrontCameraCaptureModeImpl(String name, HTCCamera cameraActivity, CameraMode initMode, String preferredSettingsName, int cameraModeFlag) {
		super(name, cameraActivity, CameraType.Front, initMode, preferredSettingsName);
		this.m_CameraModeFlag = cameraModeFlag;
		if(FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Front) && (m_CameraModeFlag&8) != 0){
			this.cameraAPI.setValue(CameraAPI.V2);
			this.captureSessionType.setValue(CaptureSessionType.ReprocessableCaptureSession);
		} else if(FeatureConfig.enableVideoAPI2() && (m_CameraModeFlag&4) != 0){
			this.cameraAPI.setValue(CameraAPI.V2);
			this.captureSessionType.setValue(CaptureSessionType.CaptureSession_Video);
		} else {
			this.cameraAPI.setValue(CameraAPI.V1);
		}
		setCameraModeFlag(m_CameraModeFlag);
	}
	
	// Fields.
	private IBubbleToastManager m_BubbleToastManager;
	/**
	 * True only between a successful onEnter and onExit; the callbacks check it before acting.
	 */
	private boolean m_IsEntered = false;
	private boolean m_IsMainCameraSupportVideoHDR = false;
	private boolean m_IsHdrEnabled = false;
	private CameraSettings m_Settings;
	/**
	 * Bit field read by onEnter: bit value 4 leads to a switch to front video, 8 to front photo.
	 */
	private int m_CameraModeFlag = 8;
	/**
	 * Set when prepareEffectContext could not finish (no controller yet) or ran outside photo
	 * mode; cleared only after a refresh made while the activity is in photo mode.
	 */
	private boolean m_NeedToRefreshEffectContext;
	
	// Called on recording state change; no action needed.
	private final PropertyChangedCallback<RecordingState> m_RecordingStatePropertyChangedCallback = new PropertyChangedCallback<RecordingState>()
	{
		@Override
		public void onPropertyChanged(Property<RecordingState> property, PropertyChangedEventArgs<RecordingState> e)
		{
		}
	};
	
	// PropertyChangedCallback for CameraPreviewState.
	private final com.htc.camera2.base.PropertyChangedCallback<CameraPreviewState> m_CameraPreviewStatePropertyChangedCallback = 
			new com.htc.camera2.base.PropertyChangedCallback<CameraPreviewState>()
	{
		@Override
		public void onPropertyChanged(Object object, PropertyKey<CameraPreviewState> propertyKey, PropertyChangeEventArgs<CameraPreviewState> e)
		{
			// Refreshes only while entering or entered; outside photo mode the flag is left set,
			// so each later STARTED transition refreshes again.
			if(e.newValue.equals(CameraPreviewState.STARTED) && (state.equals(CaptureMode.State.Entering) 
					|| state.equals(CaptureMode.State.Entered)) && m_NeedToRefreshEffectContext)
			{
				//FrontCameraCapturemode may need some setting to update when camera thread refresh effect context
				refreshEffectContext();	
				if(getCameraActivity().cameraMode.getValue().equals(CameraMode.Photo)) {
					m_NeedToRefreshEffectContext= false;  
				}
			}
		}
	};
	
	// called on preview changed from property manager.
	private final PropertyChangedCallback<Boolean> m_PreviewStartedPropertyChangedCallback = new PropertyChangedCallback<Boolean>() {

		@Override
		public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {

			// Runs on every isPreviewStarted change while entered; the HDR detection inside
			// linkComponents only acts while its settings key reads null.
			if(m_IsEntered)
				linkComponents();
		}
		
	};
	
	// Called on reset capture mode to default
	private final PropertyChangedCallback<Boolean> m_IsResetToDefaultPropertyChangedCallback = new PropertyChangedCallback<Boolean>() {

		@Override
		public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)   
		{
			// Only a change to true resets; the saved scene becomes an empty string, which onEnter
			// and prepareEffectContext treat as nothing to restore.
			if(e.newValue){
				if(m_Settings != null)
				{
					m_Settings.set("one-time-notification-front-showed", "false");
					m_Settings.set("frontcam-current-photoscene", "");
					m_Settings.set("pref_videolive_face_beautifier",false);
					if(FeatureConfig.isDefaultLiveMakeUpOn()){
						m_Settings.set("pref_live_face_beautifier",true);
						m_Settings.set("pref_live_face_beautifier_current_status",true);
					}
				}
			}
		}
		
	};
	
	// Property changed callback from CM, when photo effect change, save for next restart.
	private final PropertyChangedCallback <EffectBase> m_photoEffectPropertyChangedCallback = new PropertyChangedCallback <EffectBase>(){
		
		@Override
		public void onPropertyChanged(Property <EffectBase> property, PropertyChangedEventArgs<EffectBase> e)
		{
			if(m_IsEntered) {
				if(getCameraActivity().cameraMode.getValue().equals(CameraMode.Photo)) {
					
					// Any HdrScene instance, including subclasses, counts as HDR enabled.
					if(e.newValue instanceof HdrScene)
					{
						m_IsHdrEnabled = true;
					}
					else
					{
						m_IsHdrEnabled = false;
					}
					// Service-mode starts do not save the scene, so the name saved by a normal
					// start is left as it was.
					if(m_Settings != null && !getCameraActivity().getStartMode().isServiceMode) {
						m_Settings.set("frontcam-current-photoscene", ((SceneEffectBase)e.newValue).getName());
						LOG.V(TAG,"save current scene - " + e.newValue);
					}
				}
			}
		}
	};

	//Override.
	@Override
	protected boolean onEnter(CaptureMode prevMode, int flags)
	{
		boolean isNeedSwitchToVideoMode = false;
		boolean isNeedSwitchToPhotoMode = false;
		// Bits are read before entering; with both 4 and 8 set, video is chosen here.
		if((m_CameraModeFlag & 4) != 0){
			isNeedSwitchToVideoMode = true;
		}else if((m_CameraModeFlag & 8) != 0){
			isNeedSwitchToPhotoMode = true;
		}
		
		boolean success = super.onEnter(prevMode, flags);
		if(success)
		{
			if(isNeedSwitchToVideoMode){
				if(FeatureConfig.enableVideoAPI2()){
					// With the video API2 feature on, the switch uses V2 and a video session;
					// otherwise V1 with no session.
					success = this.getCameraActivity().switchMode(CameraType.Front, CameraMode.Video, true, CameraAPI.V2, CaptureSessionType.CaptureSession_Video);
				}else{
					success = this.getCameraActivity().switchMode(CameraType.Front, CameraMode.Video, true, CameraAPI.V1, CaptureSessionType.None);		
				}
			}else if(isNeedSwitchToPhotoMode){
				CaptureSessionType captureSessionType = CaptureSessionType.None;
				// A reprocessable session is requested only if the constructor actually chose V2;
				// otherwise the stored API is kept with session type None.
				if(FeatureConfig.isEnableReprocessableCaptureSession(CameraType.Front) && this.cameraAPI.getValue() == CameraAPI.V2){
					captureSessionType = CaptureSessionType.ReprocessableCaptureSession;
				}
				success = this.getCameraActivity().switchMode(CameraType.Front, CameraMode.Photo, this.cameraAPI.getValue(), captureSessionType);
			}
		}
		if (success)
			isNeedCleanEffectAndSceneForNewIntent.setValue(propertyOwnerKey, false);
		
		if(success)
		{
			// save control settings
			this.m_Settings = getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS);
			// Service mode starts from AutoScene; the restore below is skipped when the start mode
			// is a service mode.
			if (this.getCameraActivity().isServiceMode())
				this.m_EffectManager.setCurrentScene(AutoScene.class);
			// Restores only for photo-mode entries outside service mode; a missing or empty saved
			// name leaves the current scene unchanged.
			if(isNeedSwitchToPhotoMode && this.m_Settings != null && !getCameraActivity().getStartMode().isServiceMode) {
				// restore current effect
				String prefValue = this.m_Settings.getString("frontcam-current-photoscene");
				if(prefValue != null && !prefValue.isEmpty())
				{
					if (m_EffectManager != null) {
						final Class<? extends EffectBase> sceneClass = this.m_EffectManager.findEffectClass(prefValue);
						this.m_EffectManager.setCurrentScene(sceneClass);					
					}
				}
				LOG.V(TAG,"PREF_FRONTCAM_CURRENTSCENE:"+prefValue);
			}
			
			// Callbacks are added only after a successful entry.
			setupCallbacks();
		}
		
		m_IsEntered = success;	// prevent the async processing after onEnter has been failed
		return success;
	}
	
	//Setup callbacks when entered
	private void setupCallbacks(){
		HTCCamera cameraActivity = this.getCameraActivity();
		// Setup callback.
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE, this.m_CameraPreviewStatePropertyChangedCallback);
		cameraActivity.recordingState.addChangedCallback(this.m_RecordingStatePropertyChangedCallback);
		cameraActivity.isPreviewStarted.addChangedCallback(m_PreviewStartedPropertyChangedCallback);
		// Removed before adding so a repeated entry does not register the reset callback twice.
		cameraActivity.isResettingToDefault.removeChangedCallback(m_IsResetToDefaultPropertyChangedCallback);
		cameraActivity.isResettingToDefault.addChangedCallback(m_IsResetToDefaultPropertyChangedCallback);
		
		// Without an effect manager, scene changes are not tracked or saved.
		if(this.m_EffectManager != null){
			this.m_EffectManager.currentScene.addChangedCallback(this.m_photoEffectPropertyChangedCallback);
		}
		
	}
	
	//Link to other components
	private void linkComponents(){
		//link to component
				if (m_BubbleToastManager == null)
					this.m_BubbleToastManager = this.getCameraActivity().getComponentManager().getComponent(IBubbleToastManager.class);
				if (this.m_BubbleToastManager == null)
					LOG.E(TAG, "linkToCompoents() - cannot find interface IBubbleToastManager");
				
				// check front camera video hdr support for one-time notification
				String prefValue = getCustomSettings().getString("is-frontcam-support-video-hdr");
				if(prefValue == null){
					LOG.V(TAG, "linkToCompoents() - readPrefValue PREF_IS_MAINCAM_SUPPORT_VIDEO_HDR");
					boolean isFrontCamSupportVideoHDR = false;
					if(m_EffectManager != null)
					{
						final List<EffectBase> videoscenes = m_EffectManager.videosceneList.getValue();
						// The first HdrVideoScene ends the scan; an empty list leaves support
						// false.
						for(EffectBase scene:videoscenes)
						{
							if(scene instanceof HdrVideoScene)
							{
								isFrontCamSupportVideoHDR = true;
								break;
							}
						}
					}
					if(m_Settings != null)
					{
						m_Settings.set("is-frontcam-support-video-hdr", Boolean.toString(isFrontCamSupportVideoHDR));
						// The stored notification value mirrors support: "true" when HDR video was
						// found, "false" otherwise.
						if(!isFrontCamSupportVideoHDR)
							m_Settings.set("one-time-notification-front-showed", "false");
						else
							m_Settings.set("one-time-notification-front-showed", "true");
					}
					ICaptureModeManager cm = this.getCameraActivity().getComponentManager().getComponent(ICaptureModeManager.class);
					if(cm != null)
					{
						List<CaptureMode> captureModelist = cm.captureModeList.getValue();
						for(CaptureMode mode:captureModelist)
						{
							// Only the first main-camera mode in the list is queried.
							if(Util.isMainCameraMode(mode))
							{
								m_IsMainCameraSupportVideoHDR = ((MainCameraCaptureMode)mode).isMainCameraCaptureModeSupportVideoHDR();
								break;
							}
						}
						
					}
				}
	}
	
	@Override
	protected void onExit(CaptureMode nextMode, int flags)
	{
		// Base exit runs first, then the flag is cleared so callbacks still queued stop acting
		// before they are detached.
		super.onExit(nextMode, flags);
		this.m_IsEntered = false;
		// Remove callback.
		this.getCameraActivity().recordingState.removeChangedCallback(this.m_RecordingStatePropertyChangedCallback);
		this.getCameraActivity().isPreviewStarted.removeChangedCallback(m_PreviewStartedPropertyChangedCallback);
		if(this.m_EffectManager != null)
			this.m_EffectManager.currentScene.removeChangedCallback(this.m_photoEffectPropertyChangedCallback);
		getCameraActivity().removePropertyChangedCallback(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE, this.m_CameraPreviewStatePropertyChangedCallback);
	}
	@Override
	public FrontCameraCaptureModeImpl clone(String preferredSettingsName)
	{
		// The clone keeps this instance's flag, so it selects the same API and session type.
		return new FrontCameraCaptureModeImpl(this, preferredSettingsName, m_CameraModeFlag);
	}
	@Override
	public String getDisplayName()
	{
		// Photo label when the activity's current mode is Photo, video label for any other mode.
		return (this.getCameraActivity().cameraMode.getValue().equals(CameraMode.Photo) ? 
		         this.getCameraActivity().getString(R.string.default_capture_mode_front_camera_photo) : this.getCameraActivity().getString(R.string.default_capture_mode_front_camera_video));
	}	
	@Override
	public String getDisplayName(CameraMode mode)
	{
		// Same choice as above, but for the given mode instead of the activity's current one.
		return  (mode.equals(CameraMode.Photo) ? 
		         this.getCameraActivity().getString(R.string.default_capture_mode_front_camera_photo) : this.getCameraActivity().getString(R.string.default_capture_mode_front_camera_video));
	}
	@Override
	public String getCaptialDisplayName() {
		return (this.getCameraActivity().cameraMode.getValue().equals(CameraMode.Photo) ? 
		         this.getCameraActivity().getString(R.string.default_capture_mode_front_camera_photo_capital) : this.getCameraActivity().getString(R.string.default_capture_mode_front_camera_video_capital));
	}
	@Override
	public int getImageResourceId(ImageUsage usage) 
	{
		// Get image resource ID.
		int imageResourceId = 0;
		// Usages without a case return 0.
		switch (usage)
		{
			case CAMERA_MENU:
			case CAROUSEL_MENU:
				imageResourceId = R.drawable.camera_btn_base_stroke;
				break;
			case BANNER_SLIDEMENU_ICON:
				imageResourceId = R.drawable.camera_icon_btn_selfie;
				break;
			case BANNER_SLIDEMENU_VIDEO_ICON:
				imageResourceId = R.drawable.camera_icon_btn_selfie_video;
				break;
			default:
				break;
		}
		
		// Complete.
		return imageResourceId;
	}


	@Override
	protected CameraSettings onCreateCustomSettings(String preferredName) {
		// A null name falls back to "front"; the video face beautifier defaults off, the live ones
		// default on only when the feature config enables it.
		CameraSettings defaultSettings = new CameraSettings(getCameraActivity(), preferredName != null ? preferredName : "front");
		defaultSettings.setDefaultValue("pref_videolive_face_beautifier", false);
		if(FeatureConfig.isDefaultLiveMakeUpOn()){
			defaultSettings.setDefaultValue("pref_live_face_beautifier",true);
			defaultSettings.setDefaultValue("pref_live_face_beautifier_current_status",true);
		}
		return defaultSettings;
	}
	
	@Override
	protected void prepareEffectContext(EffectContext effectContext) {
		CameraController cameraController = this.getCameraActivity().getCameraThread().getCameraController();
		// No controller yet: the context is left untouched and a refresh is requested for the next
		// preview start.
		if(cameraController == null)
			this.m_NeedToRefreshEffectContext = true;
		else 
		{
			CameraSettings settings = getCameraActivity().getProperty(HTCCamera.PROPERTY_SETTINGS);
			// With autohdr supported, AutoHdrScene becomes the default and support is recorded,
			// writing the setting only when it is not already true.
			if(cameraController.isSceneModeSupported("autohdr"))
			{
				effectContext.defaultSceneClass = AutoHdrScene.class;
				// set autoHdr supported
				if(settings != null)
				{
					boolean isSupport = settings.getBoolean("pref_camera_front_autohdr_support");
					if(isSupport == false)
						settings.set("pref_camera_front_autohdr_support",true);
					LOG.V(TAG,"prepareEffectContext() - set AutoHdr default supported");
				}
				else
				{
					LOG.W(TAG, "prepareEffectContext() - Camera Settings is Null");
				}
			}
			else
			{
				if(settings != null)
				{
					settings.set("pref_camera_front_autohdr_support",false);
					LOG.V(TAG,"prepareEffectContext() - set autoHdr default not supported !");	
				}
				else
				{
					LOG.W(TAG, "prepareEffectContext() - Camera Settings is Null");
				}
			}
			// restore default scene
			if(settings != null && !this.getCameraActivity().getStartMode().isServiceMode)
			{
				// Photo mode restores the saved scene only if it resolves to an effect; other
				// modes get a new AutoScene and request another refresh.
				if(this.getCameraActivity().cameraMode.getValue().equals(CameraMode.Photo))
				{
					
					// restore current effect
					String prefValue = settings.getString("frontcam-current-photoscene");
					if(prefValue != null && !prefValue.isEmpty() && m_EffectManager != null)
					{
						//set current scene
						final Class<? extends EffectBase> sceneClass = this.m_EffectManager.findEffectClass(prefValue);
						EffectBase restoreScene = this.m_EffectManager.findEffect(sceneClass);
						if(restoreScene != null)
						effectContext.frontCameraScene = restoreScene;
						
						LOG.V(this.TAG, "prepareEffectContext() - " + restoreScene);
						
					}
				}
				else
				{
					effectContext.frontCameraScene = new AutoScene(this.getCameraActivity());
					m_NeedToRefreshEffectContext = true;
				}
			}
			LOG.V(TAG, "prepareEffectContext() - default Scene is :"+effectContext.frontCameraScene);
		}
	}
}
