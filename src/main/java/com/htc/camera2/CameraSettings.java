/*
 * Defines the camera app's settings store: a Settings subclass that fills shared default values
 * and a private preference key set once at class load, then binds preference keys to typed values
 * for each instance. PropertyKey constants are tied to preferences through BindingManager
 * bindings. The Property fields are tied to preferences through PreferenceBinder objects that
 * release later unbinds. Each constructor runs the base setup, turns on logging for some keys,
 * binds everything, subscribes to the activity's new-intent event and clears the launch-only
 * preferences; the same clearing runs again on every new intent. preinitialize has an empty body,
 * so calling it only forces class initialization, which runs the static block.
 */
package com.htc.camera2;

import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.data.BindingManager;
import com.htc.camera2.data.BindingMode;
import com.htc.camera2.data.BooleanPreferenceBinding;
import com.htc.camera2.data.DurarionPreferenceBinding;
import com.htc.camera2.data.EnumPreferenceBinding;
import com.htc.camera2.data.FloatPreferenceBinding;
import com.htc.camera2.data.PropertyBinding;
import com.htc.camera2.data.StringPreferenceBinding;
import com.htc.camera2.dualcamera.HumanJointMaskType;
import com.htc.camera2.preferences.BooleanPreferenceBinder;
import com.htc.camera2.preferences.DurationPreferenceBinder;
import com.htc.camera2.preferences.EnumPreferenceBinder;
import com.htc.camera2.preferences.FlashModePreferenceBinder;
import com.htc.camera2.preferences.FloatPreferenceBinder;
import com.htc.camera2.preferences.IntegerPreferenceBinder;
import com.htc.camera2.preferences.PreferenceBinder;
import com.htc.camera2.preferences.StringPreferenceBinder;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyBindingMode;
import com.htc.camera2.selfiepanorama.SelfiePanoramaCaptureType;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings data for Camera
 */
public class CameraSettings extends Settings
{
	// Constants
    public static final boolean m_SimpleCameraFlag = FeatureConfig.isSimpleCamera();
	
	// Property keys
	public static final PropertyKey<Float> PROPERTY_BRIGHTNESS = new PropertyKey<Float>("Brightness", Float.class, CameraSettings.class, 1, 0f);
	/**
	 * Each key is built from a name string, its value type, CameraSettings as owning class, the
	 * constant 1 and the key's default; bindPreferences pairs every key declared here with exactly
	 * one preference key through a typed binding.
	 */
	public static final PropertyKey<CameraHwKeyType> PROPERTY_CAMERA_HWKEY_CONTROLTYPE = new PropertyKey<CameraHwKeyType>("CameraHwKeyControlType", CameraHwKeyType.class, CameraSettings.class, 1, CameraHwKeyType.SELFIE);
	public static final PropertyKey<Float> PROPERTY_FRONT_FACE_BEAUTIFIER_LEVEL = new PropertyKey<Float>("FrontFaceBeautifierLevel", Float.class, CameraSettings.class, 1, 0f);
	/**
	 * ISO and white balance are plain strings defaulting to "auto", not enums; the front keys bind
	 * to the preference keys ending in _2nd, and the main keys bind to the ones without that
	 * suffix.
	 */
	public static final PropertyKey<String> PROPERTY_FRONT_ISO = new PropertyKey<String>("FrontIso", String.class, CameraSettings.class, 1, "auto");
	/**
	 * Bound through DurarionPreferenceBinding to pref_camera_self_timer_front, so the value stored
	 * for that preference drives this key.
	 */
	public static final PropertyKey<Duration> PROPERTY_FRONT_SELF_TIMER_INTERVAL = new PropertyKey<Duration>("FrontSelfTimerInterval", Duration.class, CameraSettings.class, 1, Duration.ZERO);
	public static final PropertyKey<String> PROPERTY_FRONT_WHITE_BALANCE = new PropertyKey<String>("FrontWhiteBalance", String.class, CameraSettings.class, 1, "auto");
	/**
	 * Enum-valued keys are bound with EnumPreferenceBinding, which takes the enum class as an
	 * extra argument next to the preference key.
	 */
	public static final PropertyKey<HumanJointMaskType> PROPERTY_HUMAN_JOINT_MASK_TYPE = new PropertyKey<HumanJointMaskType>("HumanJointMaskType", HumanJointMaskType.class, CameraSettings.class, 1,HumanJointMaskType.ORIGINAL);
	public static final PropertyKey<Boolean> PROPERTY_IS_AUTO_FOCUS_ENABLED = new PropertyKey<Boolean>("IsAutoFocusEnabled", Boolean.class, CameraSettings.class, 1, true);
	public static final PropertyKey<Boolean> PROPERTY_IS_CAMERA_HWKEY_HINT_SHOWN = new PropertyKey<Boolean>("IsCameraHwKeyHintShown", Boolean.class, CameraSettings.class, 1, false);
	public static final PropertyKey<Boolean> PROPERTY_IS_CONTINUOUS_BURST_ENABLED = new PropertyKey<Boolean>("IsContinuousBurstEnabled", Boolean.class, CameraSettings.class, 1, true);
	public static final PropertyKey<Boolean> PROPERTY_IS_CONTINUOUS_BURST_LIMITED = new PropertyKey<Boolean>("IsContinuousBurstLimited", Boolean.class, CameraSettings.class, 1, true);
	public static final PropertyKey<Boolean> PROPERTY_IS_FACE_DETECTION_ENABLED = new PropertyKey<Boolean>("IsFaceDetectionEnabled", Boolean.class, CameraSettings.class, 1, true);
	public static final PropertyKey<Boolean> PROPERTY_IS_FRONT_FACE_AUTO_CAPTURE_ENABLED = new PropertyKey<Boolean>("IsFrontAutoFaceCaptureEnabled", Boolean.class, CameraSettings.class, 1, false);
	public static final PropertyKey<Boolean> PROPERTY_IS_FRONT_TAP_TO_CAPTURE_ENABLED = new PropertyKey<Boolean>("IsFrontTapToCaptureEnabled", Boolean.class, CameraSettings.class, 1, true);
	public static final PropertyKey<Boolean> PROPERTY_IS_GEO_TAGGING_ENABLED = new PropertyKey<Boolean>("IsGeoTaggingEnabled", Boolean.class, CameraSettings.class, 1, true);
	public static final PropertyKey<Boolean> PROPERTY_IS_TOUCH_AUTO_EXPOSURE_ENABLED = new PropertyKey<Boolean>("IsTouchAutoExposureEnabled", Boolean.class, CameraSettings.class, 1, false);
	public static final PropertyKey<Boolean> PROPERTY_IS_GRID_VISIBLE = new PropertyKey<Boolean>("IsGridVisible", Boolean.class, CameraSettings.class, 1, false);
	public static final PropertyKey<Boolean> PROPERTY_IS_LIVE_BEAUTY_ENABLED = new PropertyKey<Boolean>("IsLiveBeautyEnabled", Boolean.class, CameraSettings.class, 1, false);
	public static final PropertyKey<Boolean> PROPERTY_IS_VIDEOLIVE_BEAUTY_ENABLED = new PropertyKey<Boolean>("IsVideoLiveBeautyEnabled", Boolean.class, CameraSettings.class, 1, false);
    /**
     * The stored name is IsLiveMakeUpOn rather than one matching the constant; bindPreferences
     * ties it to pref_live_face_beautifier_current_status.
     */
    public static final PropertyKey<Boolean> PROPERTY_LIVE_BEAUTY_CUSTOM_STATUS = new PropertyKey<Boolean>("IsLiveMakeUpOn", Boolean.class, CameraSettings.class, 1, false);
	public static final PropertyKey<Boolean> PROPERTY_IS_MAIN_FACE_AUTO_CAPTURE_ENABLED = new PropertyKey<Boolean>("IsMainAutoFaceCaptureEnabled", Boolean.class, CameraSettings.class, 1, false);
	public static final PropertyKey<Boolean> PROPERTY_IS_MAIN_TAP_TO_CAPTURE_ENABLED = new PropertyKey<Boolean>("IsMainTapToCaptureEnabled", Boolean.class, CameraSettings.class, 1, false);
	public static final PropertyKey<Boolean> PROPERTY_IS_SMILE_CAPTURE_ENABLED = new PropertyKey<Boolean>("IsSmileCaptureEnabled", Boolean.class, CameraSettings.class, 1, false);
	public static final PropertyKey<Boolean> PROPERTY_IS_VOICE_CAPTURE_ENABLED = new PropertyKey<Boolean>("IsVoiceCaptureEnabled", Boolean.class, CameraSettings.class, 1, false);
    public static final PropertyKey<Boolean> PROPERTY_IS_PHOTO_LAB_SETTING_SHOWN = new PropertyKey<Boolean>("IsPhotoLabSettingShown", Boolean.class, CameraSettings.class, 1, false);

	public static final PropertyKey<Float> PROPERTY_MAIN_FACE_BEAUTIFIER_LEVEL = new PropertyKey<Float>("MainFaceBeautifierLevel", Float.class, CameraSettings.class, 1, 0f);
	public static final PropertyKey<String> PROPERTY_MAIN_ISO = new PropertyKey<String>("MainIso", String.class, CameraSettings.class, 1, "auto");
	public static final PropertyKey<Duration> PROPERTY_MAIN_SELF_TIMER_INTERVAL = new PropertyKey<Duration>("MainSelfTimerInterval", Duration.class, CameraSettings.class, 1, Duration.ZERO);
	public static final PropertyKey<String> PROPERTY_MAIN_WHITE_BALANCE = new PropertyKey<String>("MainWhiteBalance", String.class, CameraSettings.class, 1, "auto");
	public static final PropertyKey<PhotoSizeMode> PROPERTY_PHOTO_SIZE_MODE = new PropertyKey<PhotoSizeMode>("PhotoSizeMode", PhotoSizeMode.class, CameraSettings.class, 1, PhotoSizeMode.Regular);
	public static final PropertyKey<PhotoSizeMode> PROPERTY_PHOTO_SIZE_MODE_FRONT = new PropertyKey<PhotoSizeMode>("PhotoSizeModeFront", PhotoSizeMode.class, CameraSettings.class, 1, PhotoSizeMode.Regular);
	public static final PropertyKey<Boolean> PROPERTY_RECORD_WITH_AUDIO = new PropertyKey<Boolean>("RecordWithAudio", Boolean.class, CameraSettings.class, 1, true);
    public static final PropertyKey<Boolean> PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED = new PropertyKey<Boolean>("IsHdAudioRecordingEnabled", Boolean.class, CameraSettings.class, 1, false);

	public static final PropertyKey<SelfiePanoramaCaptureType> PROPERTY_SELFIE_PANORAMA_CAPTURE_TYPE = new PropertyKey<SelfiePanoramaCaptureType>("SelfiePanoramaCaptureType",SelfiePanoramaCaptureType.class,CameraSettings.class,1,SelfiePanoramaCaptureType.wide);

	/**
	 * Free space is kept as a string, with "-1" as the default both in this key and in the static
	 * default map; it is bound to pref_sd_card_approximate_free_space.
	 */
	public static final PropertyKey<String> PROPERTY_SD_CARD_APPROXIMATE_FREE_SPACE = new PropertyKey<String>("SdCardApproximateFreeSpace", String.class, CameraSettings.class, 1, "-1");

	public static final PropertyKey<Boolean> PROPERTY_IS_CACHED_CAM_PARAMS = new PropertyKey<Boolean>("IsCacheCamParams", Boolean.class, CameraSettings.class, 1, false);
	/**
	 * Paired with PROPERTY_IS_CACHED_CAM_PARAMS; bindPreferences binds both, as a string and as a
	 * boolean, to their own preference keys.
	 */
	public static final PropertyKey<String> PROPERTY_CAM_PARAMS = new PropertyKey<String>("CameraParams", String.class, CameraSettings.class, 1, "");
    // Private Fields
    private PreferenceBinder<?>[] m_PreferenceBinders;
	/**
	 * Owner token passed to every Property.create call, to each PreferenceBinder and to the
	 * review-duration bind. It must stay declared above the property fields, because Java runs
	 * field initializers in textual order and a later declaration would still be null when those
	 * properties are created.
	 */
	private final Object m_PropertyOwnerKey = new Object();

    /**
     * Runs once when the class is initialized. GLOBAL_DEFALUT_VALUES and PRIVATE_PREFERENCE_KEYS
     * are neither declared nor imported here, so they come from the base class, and what is added
     * applies to all instances.
     */
    static
    {
        // This lock on the shared default map is the same one taken by updateGlobalDefaultValue
        // and resetToDefault, so the fill here, the geo-tag refresh and the reset snapshot do not
        // interleave with one another.
        synchronized(GLOBAL_DEFALUT_VALUES)
        {
            // General
            GLOBAL_DEFALUT_VALUES.put("pref_auto_5_shots", true);
            GLOBAL_DEFALUT_VALUES.put("pref_camera_autoface_capture_front", false);
            GLOBAL_DEFALUT_VALUES.put("pref_camera_auto_focus", true);
            GLOBAL_DEFALUT_VALUES.put("pref_camera_brightness", 0f);
            GLOBAL_DEFALUT_VALUES.put("pref_camera_hwkey_control", CameraHwKeyType.SELFIE);
            GLOBAL_DEFALUT_VALUES.put("pref_camera_contrast", 0f);
            GLOBAL_DEFALUT_VALUES.put("pref_camera_iso", "auto");
            GLOBAL_DEFALUT_VALUES.put("pref_camera_iso_2nd", "auto");
            GLOBAL_DEFALUT_VALUES.put("pref_camera_saturation", 0f);
            GLOBAL_DEFALUT_VALUES.put("pref_camera_shaprness", 0f);
            GLOBAL_DEFALUT_VALUES.put("pref_smile_capture", false);
            GLOBAL_DEFALUT_VALUES.put("pref_continuous_burst", true);
            GLOBAL_DEFALUT_VALUES.put("pref_continuous_burst_auto_review", true);
            // m_SimpleCameraFlag is read once at class load. On simple camera builds the burst
            // limit defaults to false; otherwise it defaults to true.
            if(m_SimpleCameraFlag){
                GLOBAL_DEFALUT_VALUES.put("pref_continuous_burst_limit", false);
            }else{
                GLOBAL_DEFALUT_VALUES.put("pref_continuous_burst_limit", true);
            }
            GLOBAL_DEFALUT_VALUES.put("pref_face_beautifier_front", true);
            GLOBAL_DEFALUT_VALUES.put("pref_face_detection", true);
            // Unlike the other enum defaults, flash mode stores the value field of FlashMode.Off
            // rather than the constant, and its Property is bound through the dedicated
            // FlashModePreferenceBinder.
            GLOBAL_DEFALUT_VALUES.put("pref_camera_flash_mode", FlashMode.Off.value);
            // These defaults are taken from FeatureConfig at class load; only the geo-tagging
            // entry is re-read later, by updateGlobalDefaultValue.
            GLOBAL_DEFALUT_VALUES.put("pref_front_camera_skin_beautifier_level", FeatureConfig.getSelfieSkinLevel());
            GLOBAL_DEFALUT_VALUES.put("pref_camera_geo_tagging", FeatureConfig.enableGeoTagByDefault());
            GLOBAL_DEFALUT_VALUES.put("pref_touch_auto_exposure", FeatureConfig.enableTouchAutoExposureByDefault());
            GLOBAL_DEFALUT_VALUES.put("pref_grid", false);
            GLOBAL_DEFALUT_VALUES.put("pref_camera_hwkey_hint", false);
            GLOBAL_DEFALUT_VALUES.put("pref_human_joint_mask_type", HumanJointMaskType.ORIGINAL);
            GLOBAL_DEFALUT_VALUES.put("pref_camera_image_ratio", true);
			//for live face beautifier
            GLOBAL_DEFALUT_VALUES.put("pref_live_face_beautifier", false);
            GLOBAL_DEFALUT_VALUES.put("pref_live_face_beautifier_current_status", false);
            GLOBAL_DEFALUT_VALUES.put("pref_videolive_face_beautifier", false);
            // The lock-focus default comes from FeatureConfig, while the lockFocusInVideo property
            // itself is created with true.
            GLOBAL_DEFALUT_VALUES.put("pref_lock_focus_in_video", FeatureConfig.isDefaultLockFocusInVideo());

            GLOBAL_DEFALUT_VALUES.put("pref_main_camera_skin_beautifier_level", 0f);

            // manual mode progress
            GLOBAL_DEFALUT_VALUES.put("pref_exposure_progress", -1);
            // Manual-mode progress values default to -1 here, matching the -1 defaults of the
            // manual*Progress properties near the end of the class.
            GLOBAL_DEFALUT_VALUES.put("pref_focus_progress", -1);
            GLOBAL_DEFALUT_VALUES.put("pref_iso_progress", -1);
            GLOBAL_DEFALUT_VALUES.put("pref_shutter_progress", -1);
            GLOBAL_DEFALUT_VALUES.put("pref_wb_progress", -1);

            // custom scene id
            GLOBAL_DEFALUT_VALUES.put("pref_custom_scene_last_id", 0);
            // Custom scene slots are registered with null values. The keys still exist in the map,
            // so resetToDefault includes them when it collects every key.
            GLOBAL_DEFALUT_VALUES.put("pref_custom_scene_1", null);
            GLOBAL_DEFALUT_VALUES.put("pref_custom_scene_2", null);
            GLOBAL_DEFALUT_VALUES.put("pref_custom_scene_3", null);

            // Object Tracking
            GLOBAL_DEFALUT_VALUES.put("pref_object_tracking", false);

            // Hidden
            GLOBAL_DEFALUT_VALUES.put("pref_capture_resolution_photo_2nd", null);
            // Resolution keys default to null here and in their Property fields, which are created
            // with (String)null.
            GLOBAL_DEFALUT_VALUES.put("pref_capture_resolution_photo_3D", null);
            GLOBAL_DEFALUT_VALUES.put("pref_capture_resolution_photo_main", null);
            GLOBAL_DEFALUT_VALUES.put("pref_photo_size_mode", PhotoSizeMode.Max);
            GLOBAL_DEFALUT_VALUES.put("pref_photo_size_mode_front", PhotoSizeMode.Max);
            GLOBAL_DEFALUT_VALUES.put("pref_play_shutter_sound", true);
            GLOBAL_DEFALUT_VALUES.put("pref_camera_record_with_audio", true);
            GLOBAL_DEFALUT_VALUES.put("pref_capture_resolution_video_2nd", null);
            GLOBAL_DEFALUT_VALUES.put("pref_capture_resolution_video_3D", null);
            GLOBAL_DEFALUT_VALUES.put("pref_capture_resolution_video_main", null);
            
            // Simple camera builds default the front review duration to zero; other builds use 5
            // seconds. The main review duration below defaults to zero either way.
            if(m_SimpleCameraFlag){
            	GLOBAL_DEFALUT_VALUES.put("pref_camera_review_duration_front", Duration.ZERO);
            }else{
                GLOBAL_DEFALUT_VALUES.put("pref_camera_review_duration_front", Duration.fromSeconds(5L));
            }
            GLOBAL_DEFALUT_VALUES.put("pref_camera_review_duration_main", Duration.ZERO);
            GLOBAL_DEFALUT_VALUES.put("pref_save_mirror_image", true);
            // The front self-timer defaults to 2 seconds and the main one to zero. The main one is
            // also the launch-only key that resetPreferencesAfterLaunch clears.
            GLOBAL_DEFALUT_VALUES.put("pref_camera_self_timer_front", Duration.fromSeconds(2L));
            GLOBAL_DEFALUT_VALUES.put("pref_camera_self_timer_main", Duration.ZERO);
            GLOBAL_DEFALUT_VALUES.put("pref_stereo_recording", true);
            GLOBAL_DEFALUT_VALUES.put("pref_camera_tap_capture", false);
            GLOBAL_DEFALUT_VALUES.put("pref_camera_tap_capture_front", false);
            GLOBAL_DEFALUT_VALUES.put("pref_video_stabilization", false);
            GLOBAL_DEFALUT_VALUES.put("pref_camera_voice_capture", false);
            // Chooses VolumeKeyType.Capture when FeatureConfig.isDefaultVolumeToCapture returns
            // true, otherwise None; the volumeKeyControlType property's own default applies the
            // same test.
            GLOBAL_DEFALUT_VALUES.put("pref_volumekey_control", FeatureConfig.isDefaultVolumeToCapture() ? VolumeKeyType.Capture : VolumeKeyType.None);
            GLOBAL_DEFALUT_VALUES.put("pref_long_press_edge_sensor", EdgeSensorKeyType.Switch);
            GLOBAL_DEFALUT_VALUES.put("pref_volumekey_hint", false);
            GLOBAL_DEFALUT_VALUES.put("pref_camera_white_balance", "auto");
            GLOBAL_DEFALUT_VALUES.put("pref_camera_white_balance_2nd", "auto");
            GLOBAL_DEFALUT_VALUES.put("pref_zoe_enable", false);

            // The zoe capture duration defaults to 3 seconds, built with Duration.fromSeconds like
            // the other non-zero durations.
            GLOBAL_DEFALUT_VALUES.put("pref_zoe_capture_duration", Duration.fromSeconds(3L));

            // Photo Lab
            GLOBAL_DEFALUT_VALUES.put("pref_photo_lab_setting_shown", false);

            // HD audio and selfie panorama
			GLOBAL_DEFALUT_VALUES.put("pref_hd_audio_recording",false);
            // Stored as the enum constant, matching the default of
            // PROPERTY_SELFIE_PANORAMA_CAPTURE_TYPE.
            GLOBAL_DEFALUT_VALUES.put("pref_selfie_panorama_capture_type", SelfiePanoramaCaptureType.wide);
            // For Audio Zoom
            GLOBAL_DEFALUT_VALUES.put("pref_audio_zoom", true);
            GLOBAL_DEFALUT_VALUES.put("pref_audio_zoom_user_selected", true);
            GLOBAL_DEFALUT_VALUES.put("pref_hd_audio_recording_user_selected", false);
            GLOBAL_DEFALUT_VALUES.put("pref_audio_sound_block_shown", true);

            // For Edge sensor guide message
            GLOBAL_DEFALUT_VALUES.put("pref_edge_sensor_message_shown", true);
            GLOBAL_DEFALUT_VALUES.put("pref_has_edge_sensor_simple_mode_usage_tips_shown", false);
            GLOBAL_DEFALUT_VALUES.put("pref_has_edge_sensor_advanced_mode_usage_tips_shown", false);

            //For 1080P 60fps.
            GLOBAL_DEFALUT_VALUES.put("pref_1080p_60fps", false);

            // For cache SD card free space
            GLOBAL_DEFALUT_VALUES.put("pref_sd_card_approximate_free_space", "-1");

            // For cache camera params
            GLOBAL_DEFALUT_VALUES.put("pref_is_cached_cam_params", false);
            GLOBAL_DEFALUT_VALUES.put("pref_cam_params", "");
        }

        // Private Preference Definitions
        synchronized(PRIVATE_PREFERENCE_KEYS)
        {
            // When camera options are not in global settings, these six keys join the private set;
            // otherwise they are left out. The same flag decides in bindPreferences whether front
            // tap-to-capture gets its own key.
            if(!FeatureConfig.isCameraOptionInGlobalSettings())
            {
                PRIVATE_PREFERENCE_KEYS.add("pref_camera_autoface_capture_main");
                PRIVATE_PREFERENCE_KEYS.add("pref_camera_autoface_capture_front");
                PRIVATE_PREFERENCE_KEYS.add("pref_smile_capture");
                PRIVATE_PREFERENCE_KEYS.add("pref_lock_focus_in_video");
                PRIVATE_PREFERENCE_KEYS.add("pref_camera_tap_capture");
                PRIVATE_PREFERENCE_KEYS.add("pref_camera_voice_capture");
            }

			// Every key from here to the end of the block is added to the private set regardless
			// of that flag.
			PRIVATE_PREFERENCE_KEYS.add("pref_camera_brightness");
            PRIVATE_PREFERENCE_KEYS.add("pref_camera_contrast");
            PRIVATE_PREFERENCE_KEYS.add("pref_camera_iso");
            PRIVATE_PREFERENCE_KEYS.add("pref_camera_iso_2nd");
            PRIVATE_PREFERENCE_KEYS.add("pref_camera_saturation");
            PRIVATE_PREFERENCE_KEYS.add("pref_camera_shaprness");
            PRIVATE_PREFERENCE_KEYS.add("pref_continuous_burst");
            PRIVATE_PREFERENCE_KEYS.add("pref_continuous_burst_auto_review");
            PRIVATE_PREFERENCE_KEYS.add("pref_continuous_burst_limit");
            PRIVATE_PREFERENCE_KEYS.add("pref_face_detection");
            PRIVATE_PREFERENCE_KEYS.add("pref_camera_flash_mode");
            PRIVATE_PREFERENCE_KEYS.add("pref_front_camera_skin_beautifier_level");
            PRIVATE_PREFERENCE_KEYS.add("pref_human_joint_mask_type");
			//for live face beautifier
            PRIVATE_PREFERENCE_KEYS.add("pref_live_face_beautifier");
            PRIVATE_PREFERENCE_KEYS.add("pref_live_face_beautifier_current_status");
            PRIVATE_PREFERENCE_KEYS.add("pref_videolive_face_beautifier");
            PRIVATE_PREFERENCE_KEYS.add("pref_main_camera_skin_beautifier_level");

            // manual mode progress
            PRIVATE_PREFERENCE_KEYS.add("pref_exposure_progress");
            PRIVATE_PREFERENCE_KEYS.add("pref_focus_progress");
            PRIVATE_PREFERENCE_KEYS.add("pref_iso_progress");
            PRIVATE_PREFERENCE_KEYS.add("pref_shutter_progress");
            PRIVATE_PREFERENCE_KEYS.add("pref_wb_progress");
            PRIVATE_PREFERENCE_KEYS.add("pref_custom_scene_last_id");
            PRIVATE_PREFERENCE_KEYS.add("pref_custom_scene_1");
            PRIVATE_PREFERENCE_KEYS.add("pref_custom_scene_2");
            PRIVATE_PREFERENCE_KEYS.add("pref_custom_scene_3");

            // Hidden
            PRIVATE_PREFERENCE_KEYS.add("pref_photo_size_mode");
            // Photo size mode has separate main and front keys, each bound to its own PropertyKey
            // in bindPreferences.
            PRIVATE_PREFERENCE_KEYS.add("pref_photo_size_mode_front");
            PRIVATE_PREFERENCE_KEYS.add("pref_capture_resolution_photo_2nd");
            PRIVATE_PREFERENCE_KEYS.add("pref_capture_resolution_photo_3D");
            PRIVATE_PREFERENCE_KEYS.add("pref_capture_resolution_photo_main");
            PRIVATE_PREFERENCE_KEYS.add("pref_capture_resolution_video_2nd");
            PRIVATE_PREFERENCE_KEYS.add("pref_capture_resolution_video_3D");
            PRIVATE_PREFERENCE_KEYS.add("pref_capture_resolution_video_main");
            PRIVATE_PREFERENCE_KEYS.add("pref_camera_review_duration_front");
            PRIVATE_PREFERENCE_KEYS.add("pref_camera_review_duration_main");
            PRIVATE_PREFERENCE_KEYS.add("pref_camera_self_timer_front");
            PRIVATE_PREFERENCE_KEYS.add("pref_camera_self_timer_main");
			PRIVATE_PREFERENCE_KEYS.add("pref_hd_audio_recording");
            PRIVATE_PREFERENCE_KEYS.add("pref_video_scene");
            PRIVATE_PREFERENCE_KEYS.add("pref_camera_white_balance");
            PRIVATE_PREFERENCE_KEYS.add("pref_camera_white_balance_2nd");
            PRIVATE_PREFERENCE_KEYS.add("pref_selfie_panorama_capture_type");
        }
    }


    // Public Methods
    public CameraSettings(HTCCamera cameraActivity, String name)
    {
		// Volatility follows the activity: the result of isServiceMode is passed as isVolatile to
		// the three-argument constructor.
		this(cameraActivity, name, cameraActivity.isServiceMode());
    }

    /**
	 * Initialize new CameraSettings instance.
	 * @param cameraActivity Context.
	 * @param name Name.
	 * @param isVolatile Whether the settings are volatile.
	 */
	public CameraSettings(HTCCamera cameraActivity, String name, boolean isVolatile)
	{
		// Order matters. Java runs this super call, then every field initializer of this class,
		// including the Property fields and m_NewIntentHandler, and only then the rest of this
		// body. As a result bindPreferences can read this.contrast and the others, and
		// addEventHandler receives a handler that already exists.
		super(cameraActivity, name, isVolatile);

		// enable property logs
		this.enablePropertyLogs(PROPERTY_IS_GEO_TAGGING_ENABLED, 1);
        // Logging is turned on for six keys, each with the same argument 1: geo-tagging, HD audio,
        // touch exposure, both photo size modes and selfie panorama type.
        this.enablePropertyLogs(PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED, 1);
		this.enablePropertyLogs(PROPERTY_IS_TOUCH_AUTO_EXPOSURE_ENABLED, 1);
		this.enablePropertyLogs(PROPERTY_PHOTO_SIZE_MODE, 1);
		this.enablePropertyLogs(PROPERTY_PHOTO_SIZE_MODE_FRONT, 1);

		this.enablePropertyLogs(PROPERTY_SELFIE_PANORAMA_CAPTURE_TYPE,1);

		// bind preferences
		bindPreferences();
		
		// add event handler
		cameraActivity.addEventHandler(HTCCamera.EVENT_NEW_INTENT, m_NewIntentHandler);

        // reset settings
        this.resetPreferencesAfterLaunch();
	}
	
	// Bind preferences.
	private final void bindPreferences()
	{
		//
		// General
		//
        BindingManager.addBinding(new FloatPreferenceBinding(this, "pref_camera_brightness", this, PROPERTY_BRIGHTNESS));
        // From here on, each BindingManager binding ties one preference key of this settings
        // object to one PropertyKey on this same object. The binding class is chosen by the value
        // type: float, enum, string, duration or boolean.
        BindingManager.addBinding(new EnumPreferenceBinding<CameraHwKeyType>(this, "pref_camera_hwkey_control",CameraHwKeyType.class, this, PROPERTY_CAMERA_HWKEY_CONTROLTYPE));
        BindingManager.addBinding(new FloatPreferenceBinding(this, "pref_front_camera_skin_beautifier_level", this, PROPERTY_FRONT_FACE_BEAUTIFIER_LEVEL));
        // Front ISO uses pref_camera_iso_2nd, while main ISO further down uses pref_camera_iso;
        // white balance and self-timer follow the same front/main split.
        BindingManager.addBinding(new StringPreferenceBinding(this, "pref_camera_iso_2nd", this, PROPERTY_FRONT_ISO));
        BindingManager.addBinding(new DurarionPreferenceBinding(this, "pref_camera_self_timer_front", this, PROPERTY_FRONT_SELF_TIMER_INTERVAL));
        BindingManager.addBinding(new StringPreferenceBinding(this, "pref_camera_white_balance_2nd", this, PROPERTY_FRONT_WHITE_BALANCE));
        BindingManager.addBinding(new EnumPreferenceBinding<HumanJointMaskType>(this, "pref_human_joint_mask_type",HumanJointMaskType.class, this, PROPERTY_HUMAN_JOINT_MASK_TYPE));
        BindingManager.addBinding(new BooleanPreferenceBinding(this, "pref_camera_auto_focus", this, PROPERTY_IS_AUTO_FOCUS_ENABLED));
        BindingManager.addBinding(new BooleanPreferenceBinding(this, "pref_continuous_burst", this, PROPERTY_IS_CONTINUOUS_BURST_ENABLED));
        BindingManager.addBinding(new BooleanPreferenceBinding(this, "pref_continuous_burst_limit", this, PROPERTY_IS_CONTINUOUS_BURST_LIMITED));
        BindingManager.addBinding(new BooleanPreferenceBinding(this, "pref_face_detection", this, PROPERTY_IS_FACE_DETECTION_ENABLED));
        BindingManager.addBinding(new BooleanPreferenceBinding(this, "pref_camera_hwkey_hint", this, PROPERTY_IS_CAMERA_HWKEY_HINT_SHOWN));
        BindingManager.addBinding(new BooleanPreferenceBinding(this, "pref_camera_voice_capture", this, PROPERTY_IS_VOICE_CAPTURE_ENABLED));

        // Photo Lab
        BindingManager.addBinding(new BooleanPreferenceBinding(this, "pref_photo_lab_setting_shown", this, PROPERTY_IS_PHOTO_LAB_SETTING_SHOWN));

		// Main tap-to-capture is always bound to pref_camera_tap_capture. Which key front
		// tap-to-capture uses is decided by the FeatureConfig test just below.
		BindingManager.addBinding(new BooleanPreferenceBinding(this, "pref_camera_tap_capture", this, PROPERTY_IS_MAIN_TAP_TO_CAPTURE_ENABLED));
		BindingManager.addBinding(new BooleanPreferenceBinding(this, "pref_smile_capture", this, PROPERTY_IS_SMILE_CAPTURE_ENABLED));
		BindingManager.addBinding(new BooleanPreferenceBinding(this, "pref_camera_autoface_capture_main", this, PROPERTY_IS_MAIN_FACE_AUTO_CAPTURE_ENABLED));
		BindingManager.addBinding(new BooleanPreferenceBinding(this, "pref_camera_autoface_capture_front", this, PROPERTY_IS_FRONT_FACE_AUTO_CAPTURE_ENABLED));
        //Remove original front camera's tap-to-capture key,and map global key to front camera's tap-to-capture.
		if(!FeatureConfig.isCameraOptionInGlobalSettings())
		{
			// Options not in global settings: the front camera keeps its own
			// pref_camera_tap_capture_front key.
			BindingManager.addBinding(new BooleanPreferenceBinding(this, "pref_camera_tap_capture_front", this, PROPERTY_IS_FRONT_TAP_TO_CAPTURE_ENABLED));
		}
		else 
		{
			// Global-settings case: front tap-to-capture is bound to the same
			// pref_camera_tap_capture key as the main camera, so both properties are tied to that
			// one preference.
			BindingManager.addBinding(new BooleanPreferenceBinding(this, "pref_camera_tap_capture", this, PROPERTY_IS_FRONT_TAP_TO_CAPTURE_ENABLED));
		}

        // live beauty preference binders
        BindingManager.addBinding(new BooleanPreferenceBinding(this, "pref_live_face_beautifier", this, PROPERTY_IS_LIVE_BEAUTY_ENABLED));
        // The live-beauty status preference feeds the key whose stored name is IsLiveMakeUpOn.
        BindingManager.addBinding(new BooleanPreferenceBinding(this, "pref_live_face_beautifier_current_status", this, PROPERTY_LIVE_BEAUTY_CUSTOM_STATUS));
		BindingManager.addBinding(new BooleanPreferenceBinding(this, "pref_videolive_face_beautifier", this, PROPERTY_IS_VIDEOLIVE_BEAUTY_ENABLED));

        // live preview
        BindingManager.addBinding(new BooleanPreferenceBinding(this, "pref_camera_geo_tagging", this, PROPERTY_IS_GEO_TAGGING_ENABLED));
        BindingManager.addBinding(new BooleanPreferenceBinding(this, "pref_touch_auto_exposure", this, PROPERTY_IS_TOUCH_AUTO_EXPOSURE_ENABLED));
        BindingManager.addBinding(new BooleanPreferenceBinding(this, "pref_grid", this, PROPERTY_IS_GRID_VISIBLE));

        // main camera all mode
        BindingManager.addBinding(new FloatPreferenceBinding(this, "pref_main_camera_skin_beautifier_level", this, PROPERTY_MAIN_FACE_BEAUTIFIER_LEVEL));
        // Main-camera ISO and white balance bind to the preference keys without the _2nd suffix.
        BindingManager.addBinding(new StringPreferenceBinding(this, "pref_camera_iso", this, PROPERTY_MAIN_ISO));
        BindingManager.addBinding(new DurarionPreferenceBinding(this, "pref_camera_self_timer_main", this, PROPERTY_MAIN_SELF_TIMER_INTERVAL));
        BindingManager.addBinding(new StringPreferenceBinding(this, "pref_camera_white_balance", this, PROPERTY_MAIN_WHITE_BALANCE));

        // photo size mode
        BindingManager.addBinding(new EnumPreferenceBinding<PhotoSizeMode>(this, "pref_photo_size_mode", PhotoSizeMode.class, this, PROPERTY_PHOTO_SIZE_MODE));
        // Photo size modes are enums, so they use EnumPreferenceBinding with PhotoSizeMode.class.
        BindingManager.addBinding(new EnumPreferenceBinding<PhotoSizeMode>(this, "pref_photo_size_mode_front", PhotoSizeMode.class, this, PROPERTY_PHOTO_SIZE_MODE_FRONT));

        // Hidden
        BindingManager.addBinding(new BooleanPreferenceBinding(this, "pref_camera_record_with_audio", this, PROPERTY_RECORD_WITH_AUDIO));
        // Both audio preferences are bound to boolean keys; only HD audio also has property
        // logging turned on in the constructor.
        BindingManager.addBinding(new BooleanPreferenceBinding(this, "pref_hd_audio_recording", this, PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED));

        // panorama
        BindingManager.addBinding(new EnumPreferenceBinding<SelfiePanoramaCaptureType>(this, "pref_selfie_panorama_capture_type",SelfiePanoramaCaptureType.class,this,PROPERTY_SELFIE_PANORAMA_CAPTURE_TYPE));

        // cache SD card approximate free space
        BindingManager.addBinding(new StringPreferenceBinding(this, "pref_sd_card_approximate_free_space", this, PROPERTY_SD_CARD_APPROXIMATE_FREE_SPACE));

        // Cached camera params
        BindingManager.addBinding(new BooleanPreferenceBinding(this, "pref_is_cached_cam_params", this, PROPERTY_IS_CACHED_CAM_PARAMS));
        // After this binding, the Property fields are tied to their preference keys through
        // PreferenceBinder objects, each built with m_PropertyOwnerKey and kept in
        // m_PreferenceBinders so that release can unbind them one by one.
        BindingManager.addBinding(new StringPreferenceBinding(this, "pref_cam_params", this, PROPERTY_CAM_PARAMS));
		
		// bind properties
		m_PreferenceBinders = new PreferenceBinder<?>[]{
			//
			// General
			//
			new FloatPreferenceBinder(this, "pref_camera_contrast", this.contrast, m_PropertyOwnerKey),
				new FlashModePreferenceBinder(this, "pref_camera_flash_mode", this.flashMode, m_PropertyOwnerKey),
				new StringPreferenceBinder(this, "pref_capture_resolution_photo_2nd", this.frontPhotoResolutionKey, m_PropertyOwnerKey),
				new DurationPreferenceBinder(this, "pref_camera_review_duration_front", this.frontReviewDuration, m_PropertyOwnerKey),
				new StringPreferenceBinder(this, "pref_capture_resolution_video_2nd", this.frontVideoResolutionKey, m_PropertyOwnerKey),
	
			//
			// Features
			//
			new BooleanPreferenceBinder(this, "pref_auto_5_shots", this.isAutoFiveShotsEnabled, m_PropertyOwnerKey),
			new BooleanPreferenceBinder(this, "pref_continuous_burst_auto_review", this.isContinuousBurstAutoReview, m_PropertyOwnerKey),
			new BooleanPreferenceBinder(this, "pref_face_beautifier_front", this.isFrontFaceBeautifierEnabled, m_PropertyOwnerKey),
			new BooleanPreferenceBinder(this, "pref_object_tracking", this.isObjectTrackingEnabled, m_PropertyOwnerKey),
			new BooleanPreferenceBinder(this, "pref_save_mirror_image", this.isSaveMirrorImageEnabled, m_PropertyOwnerKey),
			new BooleanPreferenceBinder(this, "pref_play_shutter_sound", this.isShutterSoundEnabled, m_PropertyOwnerKey),
			new BooleanPreferenceBinder(this, "pref_stereo_recording", this.isStereoRecordingEnabled, m_PropertyOwnerKey),
			new BooleanPreferenceBinder(this, "pref_video_stabilization", this.isVideoStabilizationEnabled, m_PropertyOwnerKey),
			new BooleanPreferenceBinder(this, "pref_volumekey_hint", this.isVolumeKeyHintShown, m_PropertyOwnerKey),
			new BooleanPreferenceBinder(this, "pref_camera_image_ratio", this.isWideRatioPhoto, m_PropertyOwnerKey),
			new BooleanPreferenceBinder(this, "pref_lock_focus_in_video", this.lockFocusInVideo, m_PropertyOwnerKey),
	
			//
			// camera audio zoom
			//
			new BooleanPreferenceBinder(this, "pref_audio_zoom", this.isAudioZoomEnabled, m_PropertyOwnerKey),
			new BooleanPreferenceBinder(this, "pref_audio_zoom_user_selected", this.isAudioZoomUserSelectedEnabled, m_PropertyOwnerKey),
			new BooleanPreferenceBinder(this, "pref_hd_audio_recording_user_selected", this.isHdAudioUserSelectedEnabled, m_PropertyOwnerKey),
			new BooleanPreferenceBinder(this, "pref_audio_sound_block_shown", this.isAudioSoundBlockShownEnabled, m_PropertyOwnerKey),
	
			//
			// camera edge sensor message
			//
			new BooleanPreferenceBinder(this, "pref_edge_sensor_message_shown", this.isEdgeSensorMessageShownEnabled, m_PropertyOwnerKey),
	
			//
			// 1080p 60fps
			//
			new BooleanPreferenceBinder(this, "pref_1080p_60fps", this.isVideo1080P60FPSEnabled, m_PropertyOwnerKey),
	
			//
			// Hidden
			//
			new StringPreferenceBinder(this, "pref_capture_resolution_photo_3D", this.main3DPhotoResolutionKey, m_PropertyOwnerKey),
			new StringPreferenceBinder(this, "pref_capture_resolution_video_3D", this.main3DVideoResolutionKey, m_PropertyOwnerKey),
			new DurationPreferenceBinder(this, "pref_camera_review_duration_main", this.mainReviewDuration, m_PropertyOwnerKey),
			new StringPreferenceBinder(this, "pref_capture_resolution_photo_main", this.mainPhotoResolutionKey, m_PropertyOwnerKey),
			new StringPreferenceBinder(this, "pref_capture_resolution_video_main", this.mainVideoResolutionKey, m_PropertyOwnerKey),
			new IntegerPreferenceBinder(this, "pref_exposure_progress", this.manualExposureProgress, m_PropertyOwnerKey),
			new IntegerPreferenceBinder(this, "pref_focus_progress", this.manualFocusProgress, m_PropertyOwnerKey),
			new IntegerPreferenceBinder(this, "pref_iso_progress", this.manualISOProgress, m_PropertyOwnerKey),
			new IntegerPreferenceBinder(this, "pref_shutter_progress", this.manualShutterProgress, m_PropertyOwnerKey),
			new IntegerPreferenceBinder(this, "pref_wb_progress", this.manualWhiteBalanceProgress, m_PropertyOwnerKey),
			new IntegerPreferenceBinder(this, "pref_custom_scene_last_id", this.manualCustomSceneLastID, m_PropertyOwnerKey),
			new StringPreferenceBinder(this, "pref_custom_scene_1", this.manualCustomScene1, m_PropertyOwnerKey),
			new StringPreferenceBinder(this, "pref_custom_scene_2", this.manualCustomScene2, m_PropertyOwnerKey),
			new StringPreferenceBinder(this, "pref_custom_scene_3", this.manualCustomScene3, m_PropertyOwnerKey),
			new FloatPreferenceBinder(this, "pref_camera_saturation", this.saturation, m_PropertyOwnerKey),
			new FloatPreferenceBinder(this, "pref_camera_shaprness", this.sharpness, m_PropertyOwnerKey),
			new EnumPreferenceBinder<VolumeKeyType>(this, "pref_volumekey_control", this.volumeKeyControlType, m_PropertyOwnerKey, VolumeKeyType.class),
			new EnumPreferenceBinder<EdgeSensorKeyType>(this, "pref_long_press_edge_sensor", this.edgeSensorKeyType, m_PropertyOwnerKey, EdgeSensorKeyType.class),
			new DurationPreferenceBinder(this, "pref_zoe_capture_duration", this.zoeCaptureDuration, m_PropertyOwnerKey)
									};
		
		// bind properties
		if(!FeatureConfig.useSeparateWhiteBalanceSettings())
        {
            // Only when FeatureConfig.useSeparateWhiteBalanceSettings returns false are the main
            // and front white balance keys joined TWO_WAY, so a change to either is carried to the
            // other. Each key also keeps its own preference binding, to pref_camera_white_balance
            // or pref_camera_white_balance_2nd.
            PropertyBinding<String> binding = new PropertyBinding<String>(this, PROPERTY_MAIN_WHITE_BALANCE,this, PROPERTY_FRONT_WHITE_BALANCE,BindingMode.TWO_WAY);
            BindingManager.addBinding(binding);
        }
		// When this flag is set, the front and main review durations are bound two-way. The owner
		// key is passed for both sides because both properties were created with it.
		if(FeatureConfig.isFrontCamMainCamReviewDurationSync())
		{
			frontReviewDuration.bind(mainReviewDuration, m_PropertyOwnerKey, m_PropertyOwnerKey, PropertyBindingMode.TwoWay);
		}
	}
	
	// [Facade Interface] Force updating global default values based on runtime features
	protected static void updateGlobalDefaultValue()
	{
		// Overwrites only the geo-tagging default by re-reading
		// FeatureConfig.enableGeoTagByDefault under the same lock as the static block; every other
		// default keeps its class-load value.
		synchronized(GLOBAL_DEFALUT_VALUES)
		{
			// reset default value of geo-tagging
			GLOBAL_DEFALUT_VALUES.put("pref_camera_geo_tagging", FeatureConfig.enableGeoTagByDefault());
		}
	}

    // [Facade Interface] Preinitialize.
    public static void preinitialize()
    {}

    /**
     * Protected, so a subclass can override it and receives the launch-only keys. A null or empty
     * list gives a count of 0, and nothing is removed. Example: the list from
     * resetPreferencesAfterLaunch holds one key, so the count is 1 and a one-element array holding
     * pref_camera_self_timer_main is passed to remove.
     */
    protected void onResetPreferencesAfterLaunch(List<String> launchOnlyPrefKeyList)
    {
        // clear persistent data
        int count = launchOnlyPrefKeyList != null ? launchOnlyPrefKeyList.size() : 0;
        if(count > 0)
        {
            // remove takes a String array, so the list is copied into an array sized exactly to
            // count.
            String[] persistentKeys = new String[count];
            launchOnlyPrefKeyList.toArray(persistentKeys);
            this.remove(persistentKeys);
        }
    }

    /**
     * Called from the constructor and from m_NewIntentHandler, so the main self-timer preference
     * is cleared on every launch and on every new intent. The front self-timer is not in the list
     * and is left as stored.
     */
    private void resetPreferencesAfterLaunch()
    {
        // get pref key list which need to be reset
        List<String> launchOnlyPrefKeyList = new ArrayList<String>();
        // To make another preference launch-only, add its key to this list;
        // onResetPreferencesAfterLaunch removes every entry.
        launchOnlyPrefKeyList.add("pref_camera_self_timer_main");

        // reset settings
        this.onResetPreferencesAfterLaunch(launchOnlyPrefKeyList);
    }

	// [Overrides Facade Interface] Release resources.
	@Override
	public void release()
	{
		// release preference binders
		for(PreferenceBinder<?> binder : m_PreferenceBinders)
			binder.unbind();
		
		// remove event handler
		((HTCCamera)this.getContext()).removeEventHandler(HTCCamera.EVENT_NEW_INTENT, m_NewIntentHandler);
		
		// super
		super.release();
	}

	// [Facade Interface] Reset to default.
	public final void resetToDefault()
	{
		// Removes every key that has a registered default, including keys whose default is null.
		// Keys missing from the default map, such as pref_camera_autoface_capture_main and
		// pref_video_scene, are not touched.
		synchronized(GLOBAL_DEFALUT_VALUES)
		{
			// The array is sized and filled while the lock is held, so the snapshot cannot be
			// changed in between by the other code paths that take this lock.
			String[] keys = new String[GLOBAL_DEFALUT_VALUES.size()];
			GLOBAL_DEFALUT_VALUES.keySet().toArray(keys);
			this.remove(keys);
		}
	}

    // Handle Intent event.
    private final EventHandler<IntentEventArgs> m_NewIntentHandler = new EventHandler<IntentEventArgs>()
    {
        // Registered for HTCCamera.EVENT_NEW_INTENT in the constructor and removed in release; it
        // ignores the sender and the event arguments and only re-runs the launch-only reset.
        @Override
        public void onEventReceived(Object sender, EventKey<IntentEventArgs> key, IntentEventArgs e)
        {
            CameraSettings.this.resetPreferencesAfterLaunch();
        }
    };

	// Facade Interface.
	public final Property<Float> contrast = Property.create("Settings.Contrast", 2, m_PropertyOwnerKey, 0.0f);
	/**
	 * Each Property field below is created with m_PropertyOwnerKey as owner and is tied to one
	 * preference key by an entry in m_PreferenceBinders, for example contrast to
	 * pref_camera_contrast and flashMode to pref_camera_flash_mode.
	 */
	public final Property<FlashMode> flashMode = Property.create("Settings.FlashMode",
            2,
            m_PropertyOwnerKey,
            FlashMode.Off);

	/**
	 * The (String)null cast gives the null default a String type, so Property.create yields a
	 * Property<String>; the same cast is used for every null-default string property here.
	 */
	public final Property<String> frontPhotoResolutionKey = Property.create("Settings.FrontPhotoResolutionKey", 0, m_PropertyOwnerKey, (String)null);

		// front
	public final Property<Duration> frontReviewDuration = Property.create("Settings.FrontReviewDuration", 2, m_PropertyOwnerKey, Duration.ZERO);
	/**
	 * Bound to pref_capture_resolution_video_2nd, whose entry in the static default map is null as
	 * well.
	 */
	public final Property<String> frontVideoResolutionKey = Property.create("Settings.FrontVideoResolutionKey", 0, m_PropertyOwnerKey, (String)null);

		// features
	public final Property<Boolean> isAutoFiveShotsEnabled = Property.create("Settings.IsAutoFiveShotsEnabled", 2, m_PropertyOwnerKey, false);
	public final Property<Boolean> isContinuousBurstAutoReview = Property.create("Settings.IsContinuousBurstAutoReview", 2, m_PropertyOwnerKey, true);
	public final Property<Boolean> isFrontFaceBeautifierEnabled = Property.create("Settings.IsFrontFaceBeautifierEnabled", 2, m_PropertyOwnerKey, true);
	public final Property<Boolean> isObjectTrackingEnabled = Property.create("Settings.IsObjectTrackingEnabled", 2, m_PropertyOwnerKey, false);
	public final Property<Boolean> isSaveMirrorImageEnabled = Property.create("Settings.IsSaveMirrorImageEnabled", 2, m_PropertyOwnerKey, true);
	public final Property<Boolean> isShutterSoundEnabled = Property.create("Settings.IsShutterSoundEnabled", 2, m_PropertyOwnerKey, true);
	public final Property<Boolean> isStereoRecordingEnabled = Property.create("Settings.IsStereoRecordingEnabled", 2, m_PropertyOwnerKey, true);
	public final Property<Boolean> isVideoStabilizationEnabled = Property.create("Settings.IsVideoStabilizationEnabled", 2, m_PropertyOwnerKey, false);
	public final Property<Boolean> isVolumeKeyHintShown = Property.create("Settings.isVolumeKeyHintShown", 2, m_PropertyOwnerKey, false);
	public final Property<Boolean> isWideRatioPhoto = Property.create("Settings.IsWideRatioPhoto", 2, m_PropertyOwnerKey, false);
	/**
	 * Bound to pref_lock_focus_in_video, which becomes a private key when camera options are not
	 * in global settings.
	 */
	public final Property<Boolean> lockFocusInVideo = Property.create("Settings.LockFocusInVideo", 2, m_PropertyOwnerKey, true);
	public final Property<Boolean> isAudioZoomEnabled = Property.create("Settings.isAudioZoomEnabled", 2, m_PropertyOwnerKey, true);
	public final Property<Boolean> isAudioZoomUserSelectedEnabled = Property.create("Settings.isAudioZoomUserSelectedEnabled", 2, m_PropertyOwnerKey, true);
	public final Property<Boolean> isHdAudioUserSelectedEnabled = Property.create("Settings.isHdAudioUserSelectedEnabled", 2, m_PropertyOwnerKey, false);
	public final Property<Boolean> isAudioSoundBlockShownEnabled = Property.create("Settings.isAudioSoundBlockShownEnabled", 2, m_PropertyOwnerKey, true);
	public final Property<Boolean> isEdgeSensorMessageShownEnabled = Property.create("Settings.isEdgeSensorMessageShownEnabled", 2, m_PropertyOwnerKey, true);
	public final Property<Boolean> isVideo1080P60FPSEnabled = Property.create("Settings.is1080P60FPSEnabled", 2, m_PropertyOwnerKey, false);

		// main (back)
	public final Property<String> main3DPhotoResolutionKey = Property.create("Settings.Main3DPhotoResolutionKey", 0, m_PropertyOwnerKey, (String)null);
	public final Property<String> main3DVideoResolutionKey = Property.create("Settings.Main3DVideoResolutionKey", 0, m_PropertyOwnerKey, (String)null);
	public final Property<String> mainPhotoResolutionKey = Property.create("Settings.MainPhotoResolutionKey", 0, m_PropertyOwnerKey, (String)null);
	/**
	 * When FeatureConfig.isFrontCamMainCamReviewDurationSync returns true, this is bound two-way
	 * to frontReviewDuration in bindPreferences.
	 */
	public final Property<Duration> mainReviewDuration = Property.create("Settings.MainReviewDuration", 2, m_PropertyOwnerKey, Duration.ZERO);
	public final Property<String> mainVideoResolutionKey = Property.create("Settings.MainVideoResolutionKey", 0, m_PropertyOwnerKey, (String)null);
	/**
	 * The manual controls default to -1 both here and in the static map, while the custom scene
	 * last id defaults to 0 in both places.
	 */
	public final Property<Integer> manualExposureProgress = Property.create("Settings.ManualExposureProgress", 2, m_PropertyOwnerKey, -1);
	public final Property<Integer> manualFocusProgress = Property.create("Settings.ManualFocusProgress", 2, m_PropertyOwnerKey, -1);
	public final Property<Integer> manualISOProgress = Property.create("Settings.ManualISOProgress", 2, m_PropertyOwnerKey, -1);
	public final Property<Integer> manualShutterProgress = Property.create("Settings.ManualShutterProgress", 2, m_PropertyOwnerKey, -1);
	public final Property<Integer> manualWhiteBalanceProgress = Property.create("Settings.ManualWhiteBalanceProgress", 2, m_PropertyOwnerKey, -1);
	public final Property<Integer> manualCustomSceneLastID = Property.create("Settings.ManualCustomSceneLastID", 2, m_PropertyOwnerKey, 0);
	/**
	 * The three custom scene slots are strings with null defaults, bound to pref_custom_scene_1
	 * through pref_custom_scene_3.
	 */
	public final Property<String> manualCustomScene1 = Property.create("Settings.ManualCustomScene1", 0, m_PropertyOwnerKey, (String)null);
	public final Property<String> manualCustomScene2 = Property.create("Settings.ManualCustomScene2", 0, m_PropertyOwnerKey, (String)null);
	public final Property<String> manualCustomScene3 = Property.create("Settings.ManualCustomScene3", 0, m_PropertyOwnerKey, (String)null);
	public final Property<Float> saturation = Property.create("Settings.Saturation", 2, m_PropertyOwnerKey, 0.0f);
	public final Property<Float> sharpness = Property.create("Settings.Sharpness", 2, m_PropertyOwnerKey, 0.0f);
	/**
	 * Applies the same FeatureConfig.isDefaultVolumeToCapture test as the pref_volumekey_control
	 * default and is bound with an EnumPreferenceBinder that takes VolumeKeyType.class.
	 */
	public final Property<VolumeKeyType> volumeKeyControlType = Property.create("Settings.VolumeKeyControlType", 2, m_PropertyOwnerKey, FeatureConfig.isDefaultVolumeToCapture() ? VolumeKeyType.Capture : VolumeKeyType.None );
	/**
	 * Defaults to EdgeSensorKeyType.Switch, the same as pref_long_press_edge_sensor in the static
	 * map.
	 */
	public final Property<EdgeSensorKeyType> edgeSensorKeyType = Property.create("Settings.EdgeSensorKeyType", 2, m_PropertyOwnerKey, EdgeSensorKeyType.Switch );

	/**
	 * Bound to pref_zoe_capture_duration by the last entry in m_PreferenceBinders.
	 */
	public final Property<Duration> zoeCaptureDuration = Property.create("Settings.ZoeCaptureDuration", 2, m_PropertyOwnerKey, Duration.ZERO);

}
