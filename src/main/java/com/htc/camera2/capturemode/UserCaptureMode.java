/*
 * Wraps one internal capture mode and stands in for it, either cloning it from a template mode or
 * rebuilding it from settings saved under this mode's id. The constructor tries the categories in
 * a fixed order: Zoe, split-capture, UFocus, photo booth, panorama, human-joint, dual-camera, RAW,
 * then a plain main or front camera mode, and the first match wins. The chosen mode's properties
 * are bound onto this object, and enter, exit and release are forwarded to it. Default effect,
 * scene and video-scene classes are kept in an EffectContext, applied while entered and closed on
 * exit. saveStates writes everything back under the keys listed in Settings.
 */
package com.htc.camera2.capturemode;

import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraType;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.base.IPropertyOwner;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.data.BindingManager;
import com.htc.camera2.data.PropertyBinding;
import com.htc.camera2.data.PropertySetter;
import com.htc.camera2.dualcamera.DualCaptureMode;
import com.htc.camera2.dualcamera.HumanJointCaptureMode;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.EffectContext;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.effect.VideoSceneBase;
import com.htc.camera2.panorama.PanoramaCaptureMode;
import com.htc.camera2.panorama.PanoramaType;
import com.htc.camera2.photopattern.IPhotoBoothController;
import com.htc.camera2.photopattern.PhotoBoothPattern;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rawphoto.RawPhotoCaptureMode;
import com.htc.camera2.splitcapture.SplitCaptureMode;
import com.htc.camera2.splitcapture.SplitCaptureType;
import com.htc.camera2.ufocus.IUFocusController;
import com.htc.camera2.ufocus.UFocusType;
import com.htc.camera2.zoe.ZoeCaptureMode;

import java.util.ArrayList;

/**
 * Represent a user-defined capture mode in HTC Camera.
 */
public class UserCaptureMode extends CaptureMode implements IDuoCameraEmbeddedCaptureMode
{
	//
	// Nested class
	//
	
	/**
	 * Specify settings of a user-defined capture mode in persistent data.
	 */
	static private class Settings extends CameraSettings
	{
		//
		// Fields
		//
		
		// Private static fields
		static {
			// These are the only keys the constructor reads and saveStates writes. The strings
			// must stay exactly as written, including "defaut-photo-booth-pattern" and
			// "defualt-panorama-type", or modes saved earlier lose those values on reload.
			addPrivateKeys(new String[] {
				"camera-mode",
				"camera-type",
				
				"default-effect",
				"default-scene",
				"default-split-primary-ratio",
				"default-split-primary-ratio-bottom",
				"default-split-primary-ratio-top",
				"default-video-scene",
				
				"display-name",
				
				"is-dual-camera-mode",
				"is-human-joint-mode",
				"is-raw-photo-mode",
				"is-zoe-mode",
				"default-split-capture-type",
				"defaut-photo-booth-pattern",
				"defualt-panorama-type",
				"default-ufocus-type"
				,"is-duo-default"
			});
		}
		
		
		//
		// Constructor
		//
		
		/**
		 * Initialize Settings instance.
		 * @param cameraActivity HTCCamera instance.
		 * @param settingsName Name of settings.
		 */
		public Settings(HTCCamera cameraActivity, String settingsName)
		{
			// The settings name comes from getSettingsName, so each user mode has its own store,
			// for example "user-mode-3" for id "3".
			super(cameraActivity, settingsName);
		}
	}
	
	
	//
	// Private fields
	//
	private CameraType m_CameraType;
	/**
	 * The camera type and mode are taken from the activity, from settings or from the detected
	 * category. Every special category forces Main/Photo, except photo booth, which uses
	 * Front/Photo. saveStates persists both values.
	 */
	private CameraMode m_CameraMode;
	
	// Effect
	private CloseableHandle m_EffectContextHandle = CloseableHandle.INVALID;
	/**
	 * Holds the default effect, scene and video-scene classes applied by setupDefaultEffectScene.
	 * m_EffectContextHandle starts INVALID, and a new context is applied only while that handle is
	 * not valid. restoreDefaultEffectScene closes it.
	 */
	private EffectContext m_EffectContext = new EffectContext();
	/**
	 * The effect manager is looked up lazily in several places and may stay null if the component
	 * is absent, so each use checks it first.
	 */
	private IEffectManager m_EffectManager;
	private final String m_Id;
	// Sub-internal modes
	private CaptureMode m_DefaultCaptureMode;
	
	/**
	 * This is non-null only when the internal mode is a UFocus mode. onEnter applies it to the
	 * internal mode each time, and saveStates persists it.
	 */
	private UFocusType m_DefaultUFocusType = null;
	// Settings
	private final Settings m_Settings;
	/**
	 * This is set only for panorama modes, with None treated as no panorama. updateDefaultSettings
	 * replaces it with the current panoramaType property value.
	 */
	private PanoramaType	m_DefaultPanoramaType = null;
	/**
	 * When the observed Boolean turns true while this mode is Entered, this applies the default
	 * effect context with no extra update flags.
	 */
	private final PropertyChangedCallback<Boolean> m_IsCameraOpenCallback = new PropertyChangedCallback<Boolean>()
	{
		@Override
		public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e)
		{
			if(e.newValue && state.equals(CaptureMode.State.Entered))
				setupDefaultEffectScene(0);
		}
	};
	//
	// Event handler
	//
	
	// onPropertyChanged(Property,PropertyChangedEventArgs)
	private final com.htc.camera2.property.PropertyChangedCallback<Boolean> m_IsPreviewStartedCallback = new com.htc.camera2.property.PropertyChangedCallback<Boolean>()
	{
		@Override
		public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
		{
			// Registered at the end of the constructor and removed in onRelease. A repeated
			// preview start does not stack contexts, because setupDefaultEffectScene skips the
			// work while its handle is still valid.
			if(e.newValue && state.equals(CaptureMode.State.Entered))
				setupDefaultEffectScene(0);
		}
		
	};
	
	
	//
	// Constructor
	//
	
	/**
	 * Initialize UserCaptureMode instance.
	 * @param cameraActivity HTCCamera instance.
	 * @param id Id of capture mode.
	 * @param templateCaptureMode Template capture mode. Null to load capture mode from settings.
	 */
	public UserCaptureMode(HTCCamera cameraActivity, String id, CaptureMode templateCaptureMode)
	{
		// The base name embeds the id, for example "User Capture Mode (3)".
		super("User Capture Mode (" + id + ")", cameraActivity);
		
		// save ID
		m_Id = id;
		
		// private settings
		m_EffectContextUpdateMode = EffectContextUpdateMode.NONE;
		
		// public settings
		this.canChangeDefaultSettings.setValue(this.propertyOwnerKey, true);
		
		// load Settings
		m_Settings = (Settings)this.getCustomSettings();
		
		// check capture mode type
		boolean isNewMode = (templateCaptureMode != null);
		
		// reload settings for new mode
		if(isNewMode)
		{
			// A new mode starts from a copy of the activity's current settings, written into this
			// mode's own store.
			m_Settings.copyFrom(cameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS));
		}
		
		// apply template mode
		CaptureMode defaultCaptureMode = null;
		if(isNewMode)
		{
			// UserCaptureMode.clone throws, so a user-mode template contributes a clone of its
			// internal mode instead. Either way, the clone uses this mode's settings name.
			defaultCaptureMode = (templateCaptureMode instanceof UserCaptureMode)
				? ((UserCaptureMode)templateCaptureMode).m_DefaultCaptureMode.clone(this.getSettingsName()) 
				: templateCaptureMode.clone(this.getSettingsName());
			// These are provisional values for a new mode. Any category matched below overrides
			// them.
			m_CameraType = cameraActivity.cameraType.getValue();
			m_CameraMode = cameraActivity.cameraMode.getValue();
		}
		boolean isDefaultCaptureModeFound = false;
		
		// find Zoe mode
		boolean isZoeMode = false;
		if(!isNewMode)
		{
			// When reloading, each category is recognised by its saved flag or key. When creating,
			// it is recognised by the runtime type of the cloned template.
			isZoeMode = m_Settings.getBoolean("is-zoe-mode", false);
			if(isZoeMode)
			{
				defaultCaptureMode = new ZoeCaptureMode(cameraActivity, this.getSettingsName());
				m_CameraType = CameraType.Main;
				m_CameraMode = CameraMode.Photo;
			}
		}
		else
		{
			isZoeMode = (defaultCaptureMode instanceof ZoeCaptureMode);
		}
		if(isZoeMode)
		{
			LOG.V(TAG, "This is Zoe capture mode");
			isDefaultCaptureModeFound = true;
		}
		if(!isDefaultCaptureModeFound)
		{
			// find split-capture mode
			if(!isNewMode)
			{
				// The per-edge ratios default to 0.5. The older single ratio defaults to -1 and is
				// ignored unless positive.
				SplitCaptureType splitCaptureType = m_Settings.getEnum("default-split-capture-type", SplitCaptureType.class, null);
				float defaultSplitPrimaryRatioBottom = m_Settings.getFloat("default-split-primary-ratio-bottom", 0.5f);
				float defaultSplitPrimaryRatioTop = m_Settings.getFloat("default-split-primary-ratio-top", 0.5f);
				float defaultSplitPrimaryRatio = m_Settings.getFloat("default-split-primary-ratio", -1);
				// Example: a stored single ratio of 0.3 sets both bottom and top to 0.3. A stored
				// -1, which saveStates always writes, leaves the separate top and bottom values in
				// use.
				if(defaultSplitPrimaryRatio > 0)
					defaultSplitPrimaryRatioBottom = defaultSplitPrimaryRatioTop = defaultSplitPrimaryRatio;
				if(splitCaptureType != null)
				{					
					// The 6-second and 15-second split-video types are both reduced to SplitPhoto.
					// Every other type is kept unchanged.
					switch (splitCaptureType) {
					case SplitVideo_6_Seconds:
						this.splitCaptureType.setValue(this.propertyOwnerKey, SplitCaptureType.SplitPhoto);
						break;
					case SplitVideo_15_Seconds:
						this.splitCaptureType.setValue(this.propertyOwnerKey, SplitCaptureType.SplitPhoto);
						break;
					default:
						this.splitCaptureType.setValue(this.propertyOwnerKey, splitCaptureType);
						break;
					}
					// The loaded ratios become both the default and the current ratios of the new
					// split mode. The capture type set above becomes its default type.
					defaultCaptureMode = new SplitCaptureMode(cameraActivity, this.getSettingsName()); 
					defaultCaptureMode.setProperty(SplitCaptureMode.PROPERTY_DEFAULT_SPLIT_PRIMARY_RATIO_BOTTOM, defaultSplitPrimaryRatioBottom);
					defaultCaptureMode.setProperty(SplitCaptureMode.PROPERTY_DEFAULT_SPLIT_PRIMARY_RATIO_TOP, defaultSplitPrimaryRatioTop);
					defaultCaptureMode.setProperty(SplitCaptureMode.PROPERTY_SPLIT_PRIMARY_RATIO_BOTTOM, defaultSplitPrimaryRatioBottom);
					defaultCaptureMode.setProperty(SplitCaptureMode.PROPERTY_SPLIT_PRIMARY_RATIO_TOP, defaultSplitPrimaryRatioTop);
					defaultCaptureMode.setProperty(SplitCaptureMode.PROPERTY_DEFAULT_CAPTURE_TYPE, this.splitCaptureType.getValue());
					m_CameraType = CameraType.Main;
					m_CameraMode = CameraMode.Photo;
					LOG.V(TAG, "Set default primary ratio: ", defaultSplitPrimaryRatio);
					LOG.V(TAG, "Set default capture type: ", this.splitCaptureType.getValue());
				}
			}
			else if(defaultCaptureMode != null)
			{
				// For a cloned template, the template's current ratios are promoted to its
				// defaults, so they survive the default restores done on later exits.
				SplitCaptureType splitCaptureType = defaultCaptureMode.splitCaptureType.getValue();
				float defaultSplitPrimaryRatioBottom = defaultCaptureMode.getProperty(SplitCaptureMode.PROPERTY_SPLIT_PRIMARY_RATIO_BOTTOM);
				float defaultSplitPrimaryRatioTop = defaultCaptureMode.getProperty(SplitCaptureMode.PROPERTY_SPLIT_PRIMARY_RATIO_TOP);
				defaultCaptureMode.setProperty(SplitCaptureMode.PROPERTY_DEFAULT_SPLIT_PRIMARY_RATIO_BOTTOM, defaultSplitPrimaryRatioBottom);
				defaultCaptureMode.setProperty(SplitCaptureMode.PROPERTY_DEFAULT_SPLIT_PRIMARY_RATIO_TOP, defaultSplitPrimaryRatioTop);
				if(splitCaptureType != null)
				{
					switch (splitCaptureType) {
					case SplitVideo_6_Seconds:
						this.splitCaptureType.setValue(this.propertyOwnerKey, SplitCaptureType.SplitPhoto);
						break;
					case SplitVideo_15_Seconds:
						this.splitCaptureType.setValue(this.propertyOwnerKey, SplitCaptureType.SplitPhoto);
						break;
					default:
						this.splitCaptureType.setValue(this.propertyOwnerKey, splitCaptureType);
						break;
					}
					defaultCaptureMode.setProperty(SplitCaptureMode.PROPERTY_DEFAULT_CAPTURE_TYPE, this.splitCaptureType.getValue());
					m_CameraType = CameraType.Main;
					m_CameraMode = CameraMode.Photo;
				}
			}
		}
		// This reads this mode's own splitCaptureType property. Binding to the internal mode
		// happens only later, so here it holds only the value set by one of the branches above.
		boolean isSplitCapture = !splitCaptureType.isNull();
		if(isSplitCapture)
		{
			LOG.V(TAG, "This is split-capture mode");
			isDefaultCaptureModeFound = true;
		}
		if(!isDefaultCaptureModeFound)
		{
			if(!isNewMode)
			{
				UFocusType ufocusType = m_Settings.getEnum("default-ufocus-type", UFocusType.class, null);
				if(ufocusType != null)
				{					
					// The named cases and the default case all store the value that was read, so
					// the property always ends up equal to ufocusType.
					switch (ufocusType) {
					case SingleLens:
						this.ufocusType.setValue(this.propertyOwnerKey, UFocusType.SingleLens);
						break;
					case DualLens:
						this.ufocusType.setValue(this.propertyOwnerKey, UFocusType.DualLens);
						break;
					default:
						this.ufocusType.setValue(this.propertyOwnerKey, ufocusType);
						break;
					}
					// The type is also kept in m_DefaultUFocusType, because onEnter hands it to
					// the UFocus mode as its capture type.
					defaultCaptureMode = new UFocusCaptureMode(cameraActivity, this.getSettingsName()); 
					m_DefaultUFocusType = ufocusType;
					m_CameraType = CameraType.Main;
					m_CameraMode = CameraMode.Photo;
					LOG.V(TAG, "Set default capture type: ", this.ufocusType.getValue());
				}
			}
			else if(defaultCaptureMode != null)
			{
				UFocusType ufocusType = defaultCaptureMode.ufocusType.getValue();
				if(ufocusType != null)
				{
					switch (ufocusType) {
					case SingleLens:
						this.ufocusType.setValue(this.propertyOwnerKey, UFocusType.SingleLens);
						break;
					case DualLens:
						this.ufocusType.setValue(this.propertyOwnerKey, UFocusType.DualLens);
						break;
					default:
						this.ufocusType.setValue(this.propertyOwnerKey, ufocusType);
						break;
					}
					m_DefaultUFocusType = ufocusType;
					m_CameraType = CameraType.Main;
					m_CameraMode = CameraMode.Photo;
				}
			}
		}
		boolean isUFocus = !ufocusType.isNull();
		if(isUFocus)
		{
			LOG.V(TAG, "This is ufocus mode");
			isDefaultCaptureModeFound = true;
		}
		if(!isDefaultCaptureModeFound)
		{
			// find photobooth mode
			if(!isNewMode)
			{				
				// A missing key gives null, which skips photo booth entirely. The saved name is
				// matched by exact string equality against the names of the supported patterns.
				String capturePattern = m_Settings.getString("defaut-photo-booth-pattern");
				if(capturePattern != null)
				{
					PhotoBoothPattern pattern = null;
					try
					{
						// If no supported name matches, nothing is set and detection continues
						// with later categories. If the lookup throws anything, the default
						// pattern is used and a front-camera photo booth mode is still created.
						ArrayList<PhotoBoothPattern> supportedPatterns = IPhotoBoothController.getSupportedPattern();
						String patternName = null;
						for(int i = 0; i < supportedPatterns.size(); i++)
						{
							patternName = supportedPatterns.get(i).getName();
							if(capturePattern.compareTo(patternName) == 0)
							{
								pattern = supportedPatterns.get(i);
								LOG.V(TAG, "photobooth pattern :"+pattern.getName());
								break;
							}
						}
						if(pattern != null)
						{
							this.defaultPhotoBoothPattern.setValue(this.propertyOwnerKey, pattern);
							defaultCaptureMode = new PhotoBoothCaptureMode(cameraActivity, this.getSettingsName()); 
							((PhotoBoothCaptureMode)defaultCaptureMode).setCapturePattern(this.defaultPhotoBoothPattern.getValue().getName(), true);
							// Photo booth is the only category here that selects the front camera.
							m_CameraType = CameraType.Front;
							m_CameraMode = CameraMode.Photo;
						}
					}
					catch (Throwable e) {
						this.defaultPhotoBoothPattern.setValue(this.propertyOwnerKey, IPhotoBoothController.DEFAULTPATTERN);
						if(!(defaultCaptureMode instanceof PhotoBoothCaptureMode))
							defaultCaptureMode = new PhotoBoothCaptureMode(cameraActivity, this.getSettingsName());
						((PhotoBoothCaptureMode)defaultCaptureMode).setCapturePattern(this.defaultPhotoBoothPattern.getValue().getName(), true);
						m_CameraType = CameraType.Front;
						m_CameraMode = CameraMode.Photo;
						LOG.E(TAG, "Unknown photoBooth Pattern : "+capturePattern);
					}
				}
			}
			else if(defaultCaptureMode != null && !defaultCaptureMode.defaultPhotoBoothPattern.isNull())
			{
				// A new mode takes the controller's current pattern, or the default pattern when
				// no controller exists. It writes that pattern to both this object and the cloned
				// template.
				IPhotoBoothController m_PhotoBoothController = cameraActivity.getComponentManager().getComponent(IPhotoBoothController.class);
				PhotoBoothPattern mphotoBoothPattern;
				if(m_PhotoBoothController != null)
				{
					mphotoBoothPattern = m_PhotoBoothController.currentPattern.getValue();
				}
				else
				{
					mphotoBoothPattern = IPhotoBoothController.DEFAULTPATTERN;
				}
				this.defaultPhotoBoothPattern.setValue(this.propertyOwnerKey, mphotoBoothPattern);
				defaultCaptureMode.defaultPhotoBoothPattern.setValue(defaultCaptureMode.propertyOwnerKey, mphotoBoothPattern);
			}
		}
		// Any non-null pattern counts as photo booth, whether it came from the saved settings, the
		// fallback or a template.
		boolean isPhotoBoothCapture = !defaultPhotoBoothPattern.isNull();
		if(isPhotoBoothCapture)
		{
			LOG.V(TAG, "This is photobooth mode "+((PhotoBoothCaptureMode)defaultCaptureMode).defaultPhotoBoothPattern);
			isDefaultCaptureModeFound = true;
		}
		if(!isDefaultCaptureModeFound)
		{
			// find panorama mode
			if(!isNewMode)
			{				
				PanoramaType panoramaType = m_Settings.getEnum("defualt-panorama-type", PanoramaType.class, null);
				// A missing key and PanoramaType.None both mean the mode is not panorama.
				if(panoramaType != null && panoramaType != PanoramaType.None)
				{	
					switch(panoramaType)
					{
					
					case PanoramaPlus:
						this.panoramaType.setValue(this.propertyOwnerKey, PanoramaType.PanoramaPlus);
						break;
					default:
						this.panoramaType.setValue(this.propertyOwnerKey, panoramaType);
						break;
					}
					defaultCaptureMode = new PanoramaCaptureMode(cameraActivity, this.getSettingsName()); 
					((PanoramaCaptureMode)defaultCaptureMode).setPanoramaType(this.panoramaType.getValue());
					// The resolved type is remembered so that onEnter can reapply it and
					// saveStates can persist it.
					m_DefaultPanoramaType = this.panoramaType.getValue();
					m_CameraType = CameraType.Main;
					m_CameraMode = CameraMode.Photo;
				}
			}
			else if(defaultCaptureMode != null)
			{
				PanoramaType panoramaType = defaultCaptureMode.panoramaType.getValue();
				LOG.V(TAG, "This is panorama mode "+panoramaType);
				if( panoramaType != null && panoramaType != PanoramaType.None)
				{
					switch(panoramaType)
					{
				
					case PanoramaPlus:
						this.panoramaType.setValue(this.propertyOwnerKey, PanoramaType.PanoramaPlus);
						break;
					default:
						this.panoramaType.setValue(this.propertyOwnerKey, panoramaType);
						break;
					}
					((PanoramaCaptureMode)defaultCaptureMode).setPanoramaType(this.panoramaType.getValue());
					m_DefaultPanoramaType = this.panoramaType.getValue();
					m_CameraType = CameraType.Main;
					m_CameraMode = CameraMode.Photo;
				}
			}
		}
		// None counts as no panorama, matching the checks in both branches above.
		boolean isPanorama = !this.panoramaType.isNull() && this.panoramaType.getValue() != PanoramaType.None;
		if(isPanorama)
		{
			LOG.V(TAG, "This is panorama mode "+this.panoramaType.getValue().toString());
			isDefaultCaptureModeFound = true;
		}
		
		boolean isHumanJointMode = false;
		if(!isDefaultCaptureModeFound)
		{
			// find human-joint mode
			if(!isNewMode)
			{
				// Human-joint, dual-camera and RAW are each detected by a boolean flag when
				// reloading, defaulting to false. When creating, they are detected by template
				// type.
				isHumanJointMode = m_Settings.getBoolean("is-human-joint-mode", false);
				if(isHumanJointMode)
				{
					defaultCaptureMode = new HumanJointCaptureMode(cameraActivity, this.getSettingsName());
					m_CameraType = CameraType.Main;
					m_CameraMode = CameraMode.Photo;
				}
			}
			else
			{
				isHumanJointMode = (defaultCaptureMode instanceof HumanJointCaptureMode);
			}
		}
		
		if(isHumanJointMode)
		{
			LOG.V(TAG, "This is human-joint mode");
			isDefaultCaptureModeFound = true;
		}
		
		// find Dualcamera capture mode
		boolean isDualCameraMode = false;
		if(!isDefaultCaptureModeFound)
		{
			if(!isNewMode)
			{
				// Dual-camera detection also suppresses effect setup below, since that branch is
				// skipped when isDualCameraMode is true.
				isDualCameraMode = m_Settings.getBoolean("is-dual-camera-mode", false);
				if(isDualCameraMode)
				{
					defaultCaptureMode = new DualCaptureMode(cameraActivity, this.getSettingsName());
					m_CameraType = CameraType.Main;
					m_CameraMode = CameraMode.Photo;
				}
			}
			else
			{
				isDualCameraMode = (defaultCaptureMode instanceof DualCaptureMode);
			}
		}
		
		if(isDualCameraMode)
		{
			LOG.V(TAG, "This is dual-camera mode");
			isDefaultCaptureModeFound = true;
		}
		
		// find RAW photo mode
		boolean isRawPhotoMode = false;
		if(!isDefaultCaptureModeFound)
		{
			if(!isNewMode)
			{
				isRawPhotoMode = m_Settings.getBoolean("is-raw-photo-mode", false);
				if(isRawPhotoMode)
				{
					defaultCaptureMode = new RawPhotoCaptureMode(cameraActivity, this.getSettingsName());
					m_CameraType = CameraType.Main;
					m_CameraMode = CameraMode.Photo;
				}
			}
			else
			{
				isRawPhotoMode = (defaultCaptureMode instanceof RawPhotoCaptureMode);
			}
		}
		if(isRawPhotoMode)
		{
			LOG.V(TAG, "This is raw photo mode");
			isDefaultCaptureModeFound = true;
		}
		
		// find camera mode
		if(!isDefaultCaptureModeFound)
		{
			if(!isNewMode)
			{
				// This is the fallback when no special category matched. Missing keys give Main
				// and Photo, while a new mode keeps the activity's values. The camera type then
				// selects the main or front wrapper class.
				m_CameraType = m_Settings.getEnum("camera-type", CameraType.class, CameraType.Main);
				m_CameraMode = m_Settings.getEnum("camera-mode", CameraMode.class, CameraMode.Photo);
			}
			if(m_CameraType.isMainCamera())
			{
				LOG.V(TAG, "This is main camera mode");
				defaultCaptureMode = new MainCameraCaptureMode(cameraActivity, m_CameraMode, this.getSettingsName());
			}
			else
			{
				LOG.V(TAG, "This is Selfie mode");
				defaultCaptureMode = new FrontCameraCaptureMode(cameraActivity, m_CameraMode, this.getSettingsName());
			}
		}
		// bind to default capture mode
		if(defaultCaptureMode != null)
		{
			LOG.V(TAG, "Default capture mode : ", defaultCaptureMode);
			// Binding makes this object's listed properties follow the internal mode.
			// m_DefaultCaptureMode is assigned only when a mode was found.
			this.bindToInternalCaptureMode(defaultCaptureMode);
			m_DefaultCaptureMode = defaultCaptureMode;
		}
		else
			LOG.E(TAG, "Cannot find default capture mode");
		
		
		// get effect manager
		if(!isZoeMode)
		{
			if(isSplitCapture)
			{
				// For split capture, the default effect class is snapshot from the effect that is
				// current right now. The scene classes are left untouched.
				m_EffectManager = cameraActivity.getComponentManager().getComponent(IEffectManager.class);
				if(m_EffectManager != null)
				{
					if(!this.splitCaptureType.equals(SplitCaptureType.DualCamera)) {
                        m_EffectContext.defaultEffectClass = (Class<? extends EffectBase>) m_EffectManager.currentEffect.getValue().getClass();
                    }
				}
			}
			else if(!isDualCameraMode)
			{
				if(!isNewMode)
				{
					// Saved names are mapped back to classes by the effect manager. If the saved
					// scene resolves to a VideoSceneBase subclass, it becomes the default video
					// scene, "default-video-scene" is not read, and defaultSceneClass is not set.
					m_EffectManager = cameraActivity.getComponentManager().getComponent(IEffectManager.class);
					String photoEffectName = m_Settings.getString("default-effect", null);
					String photoSceneName = m_Settings.getString("default-scene", null);
					String videoSceneName = m_Settings.getString("default-video-scene", null);	
					if(m_EffectManager != null)
					{
						Class<? extends EffectBase> photoSceneClass = m_EffectManager.findEffectClass(photoSceneName);
						m_EffectContext.defaultEffectClass = m_EffectManager.findEffectClass(photoEffectName);	
						if(photoSceneClass != null && VideoSceneBase.class.isAssignableFrom(photoSceneClass))
							m_EffectContext.defaultVideoSceneClass = m_EffectManager.findEffectClass(photoSceneName);	
						else
						{
							m_EffectContext.defaultSceneClass = m_EffectManager.findEffectClass(photoSceneName);	
							m_EffectContext.defaultVideoSceneClass = m_EffectManager.findEffectClass(videoSceneName);	
						}
					}
				}
				else
				{
					// A new mode snapshots the classes of the effect, scene and video scene that
					// are current right now.
					m_EffectManager = cameraActivity.getComponentManager().getComponent(IEffectManager.class);
					if(m_EffectManager!= null)
					{
						m_EffectContext.defaultEffectClass = (Class<? extends EffectBase>)m_EffectManager.currentEffect.getValue().getClass();
						m_EffectContext.defaultSceneClass = (Class<? extends EffectBase>)m_EffectManager.currentScene.getValue().getClass();
						m_EffectContext.defaultVideoSceneClass = (Class<? extends EffectBase>)m_EffectManager.currentVideoScene.getValue().getClass();
					}
				}
			}
		}

		// listen to event
		m_DefaultCaptureMode.state.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback<State>()
		{
			// Once the internal mode reaches Released, this wrapper releases itself too, so it
			// never outlives the mode it forwards to.
			@Override
			public void onPropertyChanged(Property<State> property, PropertyChangedEventArgs<State> e)
			{
				if(e.newValue == State.Released)
					UserCaptureMode.this.onDefaultCaptureModeReleased();
			}
		});
		
		// update default duo-camera state
		if(isNewMode)
		{
			// For a template that can switch to duo camera, the default duo state is whether the
			// UFocus controller is active now. It is false when there is no controller. The new
			// mode is then saved immediately.
			if((templateCaptureMode instanceof IDuoCameraEmbeddedCaptureMode) && templateCaptureMode.getProperty(IDuoCameraEmbeddedCaptureMode.PROPERTY_CAN_SWITCH_TO_DUO_CAMERA))
			{
				IUFocusController ufocusController = this.getCameraActivity().getComponentManager().getComponent(IUFocusController.class);
				m_DefaultCaptureMode.setProperty(IDuoCameraEmbeddedCaptureMode.PROPERTY_IS_DEFAULT_DUO_CAMERA, (ufocusController != null) && ufocusController.getProperty(IUFocusController.PROPERTY_IS_UFOCUS_ACTIVE));
			}
			// save settings
			this.saveStates();
		}
		else
		{
			if(m_DefaultCaptureMode instanceof IDuoCameraEmbeddedCaptureMode)
			{
				// A reloaded mode restores its default duo state from the flag that saveStates
				// wrote.
				m_DefaultCaptureMode.setProperty(IDuoCameraEmbeddedCaptureMode.PROPERTY_IS_DEFAULT_DUO_CAMERA, m_Settings.getBoolean("is-duo-default"));
			}
		}
		
		// This registration is undone in onRelease.
		cameraActivity.isPreviewStarted.addChangedCallback(m_IsPreviewStartedCallback);
	}


	// Bind to internal capture mode
	private void bindToInternalCaptureMode(CaptureMode captureMode)
	{
		// Each listed property of this mode is tied to the internal mode's property under this
		// mode's owner key. The read-only ones are included, so callers see the internal mode's
		// capabilities.
		this.splitCaptureType.bind(captureMode.splitCaptureType, this.propertyOwnerKey);
		this.panoramaType.bind(captureMode.panoramaType, this.propertyOwnerKey);
		this.defaultPhotoBoothPattern.bind(captureMode.defaultPhotoBoothPattern, this.propertyOwnerKey);
		
		// override read-only properties
		this.isDualCameraMode.bind(captureMode.isDualCameraMode, this.propertyOwnerKey);
		this.isPhotoModeSupported.bind(captureMode.isPhotoModeSupported, this.propertyOwnerKey);
		this.isPhotoSceneSupported.bind(captureMode.isPhotoSceneSupported, this.propertyOwnerKey);
		this.isVideoModeSupported.bind(captureMode.isVideoModeSupported, this.propertyOwnerKey);
		this.isVideoSceneSupported.bind(captureMode.isVideoSceneSupported, this.propertyOwnerKey);
		this.needRestartPreviewAfterEntering.bind(captureMode.needRestartPreviewAfterEntering, this.propertyOwnerKey);
		this.use3DPreviewRendering.bind(captureMode.use3DPreviewRendering, this.propertyOwnerKey);
		this.isZoeMode.bind(captureMode.isZoeMode, this.propertyOwnerKey);
		
		// Dual-camera embedded related properties (in case the default capture mode is also implemented IDuoCameraEmbeddedCaptureMode)
		if(captureMode instanceof IDuoCameraEmbeddedCaptureMode)
		{
			// The duo-switch capability flows from the internal mode to this object through
			// setReadOnlyProperty, because it is read-only here. BindingManager.clearBindings in
			// onRelease removes this binding.
			BindingManager.addBinding(new PropertyBinding<>(
					captureMode, PROPERTY_CAN_SWITCH_TO_DUO_CAMERA,
					this, PROPERTY_CAN_SWITCH_TO_DUO_CAMERA, 
					new PropertySetter<Boolean>()
					{

						@Override
						public boolean setProperty(IPropertyOwner sender, PropertyKey<Boolean> propertyKey, Boolean newValue)
						{
							return UserCaptureMode.this.setReadOnlyProperty(propertyKey, newValue);

						}
					})
				);
		}
	}

	/**
	 * Throws RuntimeException.
	 * @see com.htc.camera2.capturemode.CaptureMode#clone(java.lang.String)
	 */
	@Override
	public UserCaptureMode clone(String preferredSettingsName)
	{
		// Because of this, the constructor clones the internal mode of a user-mode template rather
		// than the template itself.
		throw new RuntimeException("Not supported.");
	}
	
	
	/**
	 * Get default internal capture mode.
	 * @return Default internal capture mode.
	 */
	public final CaptureMode getDefaultCaptureMode() 
	{
		return m_DefaultCaptureMode;
	}

	

	/**
	 * Get display name of this capture mode.
	 * @return Display name of this capture mode.
	 */
	@Override 
	public String getDisplayName()
	{
		// Returns an empty string when no name has been saved.
		return m_Settings.getString("display-name", "");
	}
	
	
	/**
	 * Get ID of this capture mode.
	 * @return ID of this capture mode.
	 */
	public final String getId()
	{
		return m_Id;
	}
	
	
	/**
	 * Get name of capture mode-related settings.
	 * @return Name of capture mode-related settings.
	 */
	private String getSettingsName()
	{
		// Example: id "3" gives "user-mode-3". This name is shared by this mode's Settings and by
		// the internal mode created or cloned for it.
		return "user-mode-" + m_Id;
	}
	

	/**
	 * Get resource ID of specific image of this capture mode on UI.
	 * @param usage Usage of image.
	 * @return Resource ID.
	 */
	@Override
	public int getImageResourceId(ImageUsage usage)
	{
		// Returns 0 when there is no internal mode, for example after release.
		return m_DefaultCaptureMode != null ? m_DefaultCaptureMode.getImageResourceId(usage) : 0;
	}


	/**
	 * Check whether this capture mode is user-defined mode or not.
	 */
	@Override
	public boolean isUserDefined()
	{
		return true;
	}
	
	
	/**
	 * Called to create custom settings. 
	 */
	@Override
	protected CameraSettings onCreateCustomSettings(String preferredName)
	{
		// Reuses the internal mode's custom settings when it has any, so both read one store.
		// Otherwise, including during construction, it creates a Settings under this mode's name.
		CameraSettings settings = m_DefaultCaptureMode != null ? m_DefaultCaptureMode.getCustomSettings() : null;
		return settings != null ? settings : new Settings(this.getCameraActivity(), this.getSettingsName()); 
	}

	
	// Called when default capture mode is released.
	private void onDefaultCaptureModeReleased()
	{
		// release this capture mode
		if(!this.state.equals(State.Released) && !this.state.equals(State.Releasing))
		{
			LOG.W(TAG, "onDefaultCaptureModeReleased() - Release capture mode because default capture mode is released");
			this.release();
		}
	}
	

	@Override
	protected boolean onEnter(CaptureMode prevMode, int flags) 
	{
		// Entering fails when construction found no internal mode.
		if(m_DefaultCaptureMode == null)
		{
			LOG.E(TAG, "onEnter() - No default capture mode");
			return false;
		}
		
		
		// activate DualCamera
		if((m_DefaultCaptureMode instanceof IDuoCameraEmbeddedCaptureMode) && m_DefaultCaptureMode.getProperty(IDuoCameraEmbeddedCaptureMode.PROPERTY_CAN_SWITCH_TO_DUO_CAMERA))
		{
			// Duo camera is switched on or off before the internal mode is entered, based on its
			// saved default duo state.
			if(m_DefaultCaptureMode.getProperty(IDuoCameraEmbeddedCaptureMode.PROPERTY_IS_DEFAULT_DUO_CAMERA))
			{
				((IDuoCameraEmbeddedCaptureMode)m_DefaultCaptureMode).activateDuoCamera();
			}
			else
			{
				((IDuoCameraEmbeddedCaptureMode)m_DefaultCaptureMode).deactivateDuoCamera();
			}
		}
			
		// Only after a successful enter are the stored defaults (split type, UFocus type, photo
		// booth pattern, panorama type) reapplied to the internal mode. This undoes changes the
		// user made during the previous session.
		if(m_DefaultCaptureMode.enter(prevMode, flags))
		{
			if(m_DefaultCaptureMode instanceof SplitCaptureMode)
			{
				SplitCaptureType defalutCaptureType = m_DefaultCaptureMode.getProperty(SplitCaptureMode.PROPERTY_DEFAULT_CAPTURE_TYPE);
				((SplitCaptureMode)m_DefaultCaptureMode).setCaptureType(defalutCaptureType);
			}
			if(m_DefaultCaptureMode instanceof UFocusCaptureMode)
			{
				((UFocusCaptureMode)m_DefaultCaptureMode).setCaptureType(m_DefaultUFocusType);
			}
			if(m_DefaultCaptureMode instanceof PhotoBoothCaptureMode)
			{
				((PhotoBoothCaptureMode)m_DefaultCaptureMode).setCapturePattern(this.defaultPhotoBoothPattern.getValue().getName());
			}
			if(m_DefaultCaptureMode instanceof PanoramaCaptureMode)
			{
				
				((PanoramaCaptureMode)m_DefaultCaptureMode).setPanoramaType(m_DefaultPanoramaType);
			}
			if(m_DefaultCaptureMode instanceof MultiCameraModesCaptureMode)
			{
				// For multi-mode wrappers, the camera mode currently in use is recorded so that a
				// later saveStates persists it.
				m_CameraMode = this.getCameraActivity().cameraMode.getValue();
			}
			// setup EffectContext
			if(this.getCameraActivity().getProperty(HTCCamera.PROPERTY_IS_CAMERA_OPEN))
				this.setupDefaultEffectScene(0);
			return true;
		}
		LOG.E(TAG, "onEnter() - Fail to enter default capture mode");
		return false;
	}

	@Override
	protected void onExit(CaptureMode nextMode, int flags) 
	{
		if(m_DefaultCaptureMode != null)
		{
			// After the internal mode exits, a split mode's saved default type is copied back to
			// this mode's property.
			m_DefaultCaptureMode.exit(nextMode, flags);
			if(m_DefaultCaptureMode instanceof SplitCaptureMode)
			{
				SplitCaptureType defalutCaptureType = m_DefaultCaptureMode.getProperty(SplitCaptureMode.PROPERTY_DEFAULT_CAPTURE_TYPE);
				this.splitCaptureType.setValue(this.propertyOwnerKey, defalutCaptureType);
			}
		}
		
		int updateFlags = 0;
		// Only bit 1 of the exit flags is translated, into bit 2 of the restore flags. Example:
		// flags 3 gives updateFlags 2, and flags 2 gives 0.
		if((flags & 1) != 0)
			updateFlags |= 2;
		this.restoreDefaultEffectScene(updateFlags);
	}

	@Override
	protected void onRelease()
	{
		// remove events
		this.getCameraActivity().isPreviewStarted.removeChangedCallback(m_IsPreviewStartedCallback);
		
		// internal mode
		if(m_DefaultCaptureMode != null)
		{
			// Clearing the field makes later calls such as getImageResourceId return their empty
			// results.
			m_DefaultCaptureMode.release();
			m_DefaultCaptureMode = null;
		}
		
		// unbind from opponent
		BindingManager.clearBindings(this);
		
		// call super
		super.onRelease();
	}
	
	

	// Restore default effect and scene.
	private void restoreDefaultEffectScene(int updateFlags)
	{
		// Closes the handle returned by setEffectContext in setupDefaultEffectScene, passing the
		// given update flags through.
		CloseableHandle.close(m_EffectContextHandle, updateFlags);
	}
	
	
	// Save settings
	final void saveStates()
	{
		
		// The names stay null when there is no effect manager or a class is not found, and null is
		// then stored under the key.
		String effectName = null;
		String sceneName = null;
		String videoSceneName = null;
		if(m_EffectManager == null)
			m_EffectManager = this.getCameraActivity().getComponentManager().getComponent(IEffectManager.class);
		if(m_EffectManager != null)
		{
			EffectBase effect = m_EffectManager.findEffect(m_EffectContext.defaultEffectClass); 
			EffectBase scene = m_EffectManager.findEffect(m_EffectContext.defaultSceneClass); 
			EffectBase videoScene = m_EffectManager.findEffect(m_EffectContext.defaultVideoSceneClass);
			effectName = (effect != null) ? effect.getName() : null;
			sceneName = (scene != null) ? scene.getName() : null;
			videoSceneName = (videoScene != null) ? videoScene.getName() : null;
		}
		m_Settings.set("camera-mode", m_CameraMode);
		m_Settings.set("camera-type", m_CameraType);
		m_Settings.set("default-effect", effectName);
		m_Settings.set("default-scene", sceneName);
		m_Settings.set("default-video-scene", videoSceneName);
		
		// instanceof is false for null, so with no internal mode all three flags are saved as
		// false.
		m_Settings.set("is-dual-camera-mode", m_DefaultCaptureMode instanceof DualCaptureMode);
		m_Settings.set("is-human-joint-mode", m_DefaultCaptureMode instanceof HumanJointCaptureMode);
		m_Settings.set("is-raw-photo-mode", m_DefaultCaptureMode instanceof RawPhotoCaptureMode);
		m_Settings.set("is-zoe-mode", this.isZoeMode.getValue());
		if(m_DefaultCaptureMode != null && m_DefaultCaptureMode instanceof SplitCaptureMode)
		{
			SplitCaptureType defalutCaptureType = m_DefaultCaptureMode.getProperty(SplitCaptureMode.PROPERTY_DEFAULT_CAPTURE_TYPE);
			m_Settings.set("default-split-capture-type", defalutCaptureType);
		}
		if(m_DefaultCaptureMode != null && m_DefaultCaptureMode instanceof SplitCaptureMode)
		{
			float defaultRatioBottom = ((SplitCaptureMode)m_DefaultCaptureMode).getProperty(SplitCaptureMode.PROPERTY_SPLIT_PRIMARY_RATIO_BOTTOM);
			float defaultRatioTop = ((SplitCaptureMode)m_DefaultCaptureMode).getProperty(SplitCaptureMode.PROPERTY_SPLIT_PRIMARY_RATIO_TOP);
			LOG.V(TAG, "saveStates() - Default ratio (top,bottom): (", defaultRatioTop, ", ", defaultRatioBottom, ")");
			m_Settings.set("default-split-primary-ratio-bottom", defaultRatioBottom);
			m_Settings.set("default-split-primary-ratio-top", defaultRatioTop);
			// Writing -1 makes the constructor ignore the single legacy ratio on reload and use
			// the separate top and bottom values.
			m_Settings.set("default-split-primary-ratio", -1f);
		}
		// The keys below are written only when they apply. A value stored by an earlier save is
		// not cleared when the condition is false.
		if(m_DefaultUFocusType!= null )
		{
			m_Settings.set("default-ufocus-type",m_DefaultUFocusType);
		}
		
		if(m_DefaultCaptureMode instanceof IDuoCameraEmbeddedCaptureMode)
		{
			m_Settings.set("is-duo-default",m_DefaultCaptureMode.getProperty(IDuoCameraEmbeddedCaptureMode.PROPERTY_IS_DEFAULT_DUO_CAMERA));
		}
		if(!this.defaultPhotoBoothPattern.isNull())
		{
			m_Settings.set("defaut-photo-booth-pattern", this.defaultPhotoBoothPattern.getValue().getName());
		}
		if(m_DefaultPanoramaType != null && m_DefaultPanoramaType != PanoramaType.None)
		{
			m_Settings.set("defualt-panorama-type", m_DefaultPanoramaType);
		}
	}
	
	
	/**
	 * Set display name to this capture mode.
	 * @param displayName Display name.
	 */
	public final void setDisplayName(String displayName)
	{
		m_Settings.set("display-name", displayName);
	}
	

	// Setup EffectContext
	private void setupDefaultEffectScene(int updateFlags)
	{
		// For Zoe or dual-camera modes, bits 0x2 and 0x8 are added. Example: 0 becomes 10 (0xA),
		// and 5 becomes 15 (0xF).
		if(isZoeMode.getValue() || this.isDualCameraMode.getValue())
			updateFlags |= 0xa;
	
		if(m_EffectManager == null)
			m_EffectManager = this.getCameraActivity().getComponentManager().getComponent(IEffectManager.class);
		// The context is applied only while no handle is active, so repeated calls between setup
		// and restore do nothing.
		if(m_EffectManager != null && !CloseableHandle.isValid(m_EffectContextHandle))
		{
			m_EffectContext.clearEffectsAndScenes();
	        // The camera type comes from this mode's cameraType property and is skipped when that
	        // property is null.
	        CameraType camType = this.cameraType.getValue();
	        if(camType != null)
	        	m_EffectContext.setCameraType(camType);
			m_EffectContextHandle = m_EffectManager.setEffectContext(m_EffectContext, updateFlags);
		}
	}
	
	@Override
	public void updateDefaultSettings()
	{
		// Zoe modes keep their defaults: nothing is changed or saved.
		if(isZoeMode.getValue())
		{
			LOG.W(TAG, "updateDefaultSettings() - No need to update default effect/scene for Zoe mode");
			return;
		}
		m_DefaultPanoramaType = this.panoramaType.getValue();
		if(m_DefaultCaptureMode instanceof SplitCaptureMode)
		{
			// For split capture, the current capture type and ratios become the new defaults that
			// onExit and onEnter restore.
			m_DefaultCaptureMode.setProperty(SplitCaptureMode.PROPERTY_DEFAULT_CAPTURE_TYPE, this.splitCaptureType.getValue());
			float newDefaultBottom = m_DefaultCaptureMode.getProperty(SplitCaptureMode.PROPERTY_SPLIT_PRIMARY_RATIO_BOTTOM);
			float newDefaultTop = m_DefaultCaptureMode.getProperty(SplitCaptureMode.PROPERTY_SPLIT_PRIMARY_RATIO_TOP);
			m_DefaultCaptureMode.setProperty(SplitCaptureMode.PROPERTY_DEFAULT_SPLIT_PRIMARY_RATIO_BOTTOM, newDefaultBottom);
			m_DefaultCaptureMode.setProperty(SplitCaptureMode.PROPERTY_DEFAULT_SPLIT_PRIMARY_RATIO_TOP, newDefaultTop);
		}
		
		// The default duo state is refreshed from whether the UFocus controller is active now, and
		// is false without a controller.
		if((m_DefaultCaptureMode instanceof IDuoCameraEmbeddedCaptureMode) && m_DefaultCaptureMode.getProperty(IDuoCameraEmbeddedCaptureMode.PROPERTY_CAN_SWITCH_TO_DUO_CAMERA))
		{
			IUFocusController ufocusController = this.getCameraActivity().getComponentManager().getComponent(IUFocusController.class);
			m_DefaultCaptureMode.setProperty(IDuoCameraEmbeddedCaptureMode.PROPERTY_IS_DEFAULT_DUO_CAMERA, (ufocusController != null) && ufocusController.getProperty(IUFocusController.PROPERTY_IS_UFOCUS_ACTIVE));
		}
		
		// The effect manager may still be null here. It is assigned only by the constructor,
		// setupDefaultEffectScene or saveStates. When it is null, nothing below runs, including
		// saveStates.
		if(m_EffectManager != null)
		{
			if(m_DefaultCaptureMode instanceof MultiCameraModesCaptureMode)
			{
				m_CameraMode = this.getCameraActivity().cameraMode.getValue();
				((MultiCameraModesCaptureMode)m_DefaultCaptureMode).setDefaultCameraMode(m_CameraMode);
			}
			// The effect, scene and video scene that are current now become the defaults.
			m_EffectContext.defaultEffectClass = (Class<? extends EffectBase>)m_EffectManager.currentEffect.getValue().getClass();
			m_EffectContext.defaultSceneClass = (Class<? extends EffectBase>)m_EffectManager.currentScene.getValue().getClass();
			m_EffectContext.defaultVideoSceneClass = (Class<? extends EffectBase>)m_EffectManager.currentVideoScene.getValue().getClass();
			
			// While entered, the old context is closed and then reapplied with flags 5 so the new
			// defaults take effect. It is reapplied only if preview is running, otherwise the
			// preview callback applies it later.
			if(this.state.equals(CaptureMode.State.Entered))
			{
				this.restoreDefaultEffectScene(5);
				if(this.getCameraActivity().isPreviewStarted.getValue())
					this.setupDefaultEffectScene(5);
			}
			this.saveStates();
		}
		else
			LOG.E(TAG, "updateDefaultSettings() - No IEffectManager interface");
		
	}


	/**
	 * Duo activation for this mode goes to the internal mode in onEnter. These methods do nothing
	 * on the wrapper itself.
	 */
	@Override
	public void activateDuoCamera()
	{
		
	}


	@Override
	public void deactivateDuoCamera()
	{
		
	}
}
