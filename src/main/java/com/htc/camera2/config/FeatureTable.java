package com.htc.camera2.config;

import com.htc.camera2.DisplayDevice;
import com.htc.camera2.Duration;
import com.htc.camera2.LOG;
import com.htc.camera2.Resolution;
import com.htc.camera2.viewfinder.PreviewRenderingPolicy;

/**
 * Feature definition table.
 */
public class FeatureTable
{
	// Public constants
	/// Preview rendering policy
	static public final int CAMERA_PREVIEW_RENDERING_POLICY = generateFeatureId();
	/// True if Burst feature enabled
	static public final int CAN_ENABLE_BURST = generateFeatureId();
	/// True if Human joint feature enabled
	static public final int CAN_ENABLE_HUMAN_JOINT = generateFeatureId();
	/// True if manual capturing is enabled
	static public final int CAN_ENABLE_MANUAL_CAPTURE = generateFeatureId();
	/// True if Panorama plus feature enabled
	static public final int CAN_ENABLE_PANORAMA_PLUS = generateFeatureId();
	/// True if Photo booth enabled
	static public final int CAN_ENABLE_PHOTO_BOOTH = generateFeatureId();
	/// True if RAW photo feature enabled, otherwise, disabled
	static public final int CAN_ENABLE_RAW_PHOTO = generateFeatureId();
	/// True if split capture (simple edit) enabled
	static public final int CAN_ENABLE_SPLIT_CAPTURE = generateFeatureId();
	/// True if UFocus is supported
	static public final int CAN_ENABLE_UFOCUS = generateFeatureId();
	/// True if AP SemiPersistent is allowed
	static public final int CAN_ENABLE_SEMI_PERSISTENT = generateFeatureId();
	/// True if AP Instant Launch Pre-Launch is allowed
	static public final int CAN_ENABLE_INSTANT_LAUNCH_PRELAUNCH = generateFeatureId();
	 /// True if split capture is using 720p settings
	static public final int DEFAULT_720P_SPLIT_CAPTURE_RECORDING = generateFeatureId();	
	/// Different minimum backlight while recording and standby
	static public final int DIFFERENT_MIN_BACKLIGHT_IN_VIDEORECORDING = generateFeatureId();
	/// Disable dual lens in panorama mode
	static public final int DISABLE_DUAL_LENS_IN_PANORAMA_MODE = generateFeatureId();
	/// Disable Live makeup in 4K2K front camera video recording
	static public final int DISABLE_LIVE_MAKEUP_IN_4K2K_FRONTCAM_RECORDING = generateFeatureId();
	/// Disable Live makeup in front camera video recording on demand
	static public final int DISABLE_LIVE_MAKEUP_IN_FRONTCAM_RECORDING_ON_DEMAND = generateFeatureId();
	/// Disable callback postview in action screen (disable postview data)
	static public final int DISABLE_POSTVIEW_CALLBACK_IN_ACTION_SCREEN = generateFeatureId();
	/// Disable split video in split capture mode
	static public final int DISABLE_SPLITVIDEO_IN_SPLITCAPTUREMODE = generateFeatureId();
	/// Disable ZSL in dualcamera (fusion3d/refocus)
	static public final int DISABLE_ZSL_IN_DUAL_CAMERA = generateFeatureId();
	/// Switch ZSL at AP side
	static public final int SWITCH_ZSL_AT_AP_SIDE = generateFeatureId();
	/// Battery temperature control
	static public final int ENABLE_BATTERY_TEMPERATURE_CONTROL = generateFeatureId();
	/// Use fixed photo resolution and ratio for PanoramaPlus
	static public final int FIXED_PHOTO_RESOLUTION_IN_PANORAMA_PLUS = generateFeatureId();
	/// Is Panorama plus scene detection needed
	static public final int IS_PANORAMA_PLUS_SCENE_NEEDED = generateFeatureId();
	/// Is Manual scene detection needed
	static public final int IS_QUERY_MANUAL_SCENE_NEEDED = generateFeatureId();
	/// front camera preview max height
	static public final int MAX_FRONT_CAMERA_PREVIEW_HEIGHT = generateFeatureId();
	/// front camera preview max width
	static public final int MAX_FRONT_CAMERA_PREVIEW_WIDTH = generateFeatureId();
	/// Default Duration when recording in split capture mode
	static public final int MAX_RECORDING_DURATION_IN_SPLIT_CAPTURE = generateFeatureId();
	/// Needs to set dual lens param
	static public final int NEED_SET_DUAL_LENS_PARAM = generateFeatureId();	
	/// Open front camera first in human joint
	static public final int OPEN_FRONT_CAMERA_FIRST_IN_HUMAN_JOINT = generateFeatureId();
	/// Play shutter sound on shutter callback in selfie countdown
	static public final int PLAY_SHUTTER_SOUND_ON_SHUTTER_CALLBACK_IN_SELFIE_COUNTDOWN = generateFeatureId();
	/// Sweep panorama takes input frames from preview source
	static public final int SWEEPPANORAMA_INPUT_WITH_PREVIEW_SOURCE = generateFeatureId();
	/// Preview and video recording with same size
	static public final int SAME_SIZE_FOR_PREVIEW_AND_VIDEO = generateFeatureId();
	/// Sensor sampling rate in 360 panorama
	static public final int SENSOR_SAMPLING_RATE_IN_PAN360 = generateFeatureId() ;
	/// ENABE ZOE FEATURE
	static public final int ENABE_ZOE = generateFeatureId() ;
	/// Default enable lock focus feature in video recording
	static public final int DEFAULT_LOCK_FOCUS_IN_VIDEO = generateFeatureId();
	/// Enable 1080p video stabilization
	static public final int ENABLE_1080P_VIDEO_STABILIZATION = generateFeatureId();	
	/// Show sensor focus indicator
	static public final int SHOW_SENSOR_FOCUS_INDICATOR = generateFeatureId();
	/// Whether the sensor does not support ZSL
	static public final int NON_ZSL_SENSOR = generateFeatureId();
	/// Apply 4M resolution count limit for special case
	static public final int RESOLUTION_COUNT_LIMIT_4M_APPLY_FOR_SPECIAL_CASE = generateFeatureId();
	/// Enable auto review during burst shot
	static public final int ENABLE_AUTO_REVIEW_WHEN_BURST = generateFeatureId();
	/// Support zooming during recording video
	static public final int ENABLE_ZOOMING_DURING_VIDEO_RECORDING = generateFeatureId();
	/// Show grayed-out UI while capturing HDR
	static public final int SHOW_GRAY_OUT_UI_FOR_HDR_CAPTURING = generateFeatureId();
	/// Enable simple ZOE feature
	static public final int ENABLE_SIMPLE_ZOE = generateFeatureId();
	/// Enable Camera api2 for PRO mode
	static public final int ENABLE_CAMERA_API2_FOR_PRO_MODE = generateFeatureId();
	/// If cancel AF action when burst shot
	static public final int CANCEL_AF_WHEN_BURST = generateFeatureId();
	/// Whether use 720P size as front camera preview
	static public final int USE_720P_AS_FRONT_CAM_PREVIEW = generateFeatureId();
	/// Launch time criteria for BI
	static public final int BI_LAUNCH_TIME_CRITERIA = generateFeatureId();
	/// New flashlight usage policy
	static public final int NEW_FLASHLIGHT_USAGE_POLICY = generateFeatureId();
	/// Battery temperature threshold for burst
	static public final int BATTERY_TEMPERATURE_THRESHOLD_FOR_BURST = generateFeatureId();
	/// Is front camera live makeup default on
	static public final int IS_FRONT_CAM_LIVE_MAKE_UP_DEFAULT_ON = generateFeatureId();
	/// Enable new type of slow motion
	static public final int ENABLE_NEW_SLOWMOTION = generateFeatureId();
	/// Disable touch auto exposure in Camera App
	static public final int DISABLE_TOUCH_AUTO_EXPOSURE = generateFeatureId();
	/// Is touch auto exposure supported in Camera App
	static public final int IS_TOUCH_AUTO_EXPOSURE_SUPPORTED = generateFeatureId();
	/// touch auto exposure default value, true means auto, false means manual.
	static public final int TOUCH_AUTO_EXPOSURE_DEFAULT = generateFeatureId();
	/// Enable Selfie Panorama mode
	static public final int CAN_ENABLE_SELFIE_PANORAMA = generateFeatureId();
	/// control auto backlight delay
	static public final int IS_CONTROL_AUTO_BACKLIGHT_DELAY = generateFeatureId();
	/// whether additional third menu is supported
	static public final int IS_ADDITIONAL_THIRD_MENU_SUPPORTED = generateFeatureId();
	/// use analog sensitivity range
	static public final int USE_ANALOG_SENSITIVITY_RANGE = generateFeatureId();
	/// video snapshot size must be same as video size
	static public final int IS_VIDEO_SNAPSHOT_SIZE_SYNC_WITH_VIDEO = generateFeatureId();
	/// is local guide supported
	static public final int IS_LOCAL_GUIDE_SUPPORTED = generateFeatureId();
	/// iso boost for pro mode.
	static public final int USE_ISO_BOOST_FOR_PRO_MODE = generateFeatureId();
	/// Enable Camera api2 for all mode
	static public final int ENABLE_CAMERA_API2_FOR_ALL_MODE = generateFeatureId();
	/// True if split capture is capable to use dual panel
	static public final int CAN_SHOW_DUALPANEL = generateFeatureId();
	/// Slow motion preview is 30 FPS
	static public final int SLOWMOTION_PREVIEW_IS_30FPS = generateFeatureId();
	/// Use 1080p as default slow motion resolution size
	static public final int SLOWMOTION_DEFAULT_RESOLUTION_SIZE_1080P = generateFeatureId();
	/// Control YUV denoise
	static public final int Is_CONTROL_YUV_DENOISE = generateFeatureId();
	/// Define active CPU core for image processing
	static public final int IMAGE_PROCESSING_CPU_ACTIVE_CORES = generateFeatureId();
	/// Define active core mask for image processing
	static public final int IMAGE_PROCESSING_CPU_ACTIVE_MASK = generateFeatureId();
	/// True if we want to change original UI of AutoHDR to default value when we select to disable AutoHDR
	static public final int ALLOW_CHANGE_AUTOHDR_TO_NONE = generateFeatureId();
	/// Define max queue size of AutoHDR for main camera
	static public final int AUTO_HDR_QUEUE_SIZE_MAIN = generateFeatureId();
	/// Define max queue size of AutoHDR for front camera
	static public final int AUTO_HDR_QUEUE_SIZE_FRONT = generateFeatureId();
	/// define maximum additional input number for photosolid
	static public final int PHOTOSOLID_ADDITIONAL_INPUT_NUM = generateFeatureId();
	/// check SD card capability asynchronously
	static public final int CHECK_SD_CARD_CAPABILITY_ASYNC = generateFeatureId();
	/// define whether HDR and MakeUp can be enabled simultaneously.
	static public final int IS_SUPPORT_HDR_AND_MAKEUP_ENABLED_SIMULTANEOUSLY = generateFeatureId();
	/// shopping camera
	static public final int IS_SUPPORT_SHOPPINGCAMERA = generateFeatureId();
	/// Using Retina Flashlight in torch mode
	static public final int IS_RETINA_FLASHLIGHT_TORCH_MODE_PREFERRED = generateFeatureId();
	/// Enable reprocessable capture session if supported
	static public final int IS_ENABLE_REPROCESSABLE_CAPTURE_SESSION_IF_SUPPORTED = generateFeatureId();
	/// is front camera mfnr supported 
    static public final int IS_FRONT_CAMERA_MFNR_SUPPORTED = generateFeatureId();
	
	
	// Constants
	/// Enumeration for feature definition type.
	public enum FeatureType
	{
		/// The feature definition can be inherited by sub-table.
		INHERITABLE,
		/// The feature definition will only applies to the table which defined it, not the sub-table.
		NOT_INHERITABLE,
		/// The feature definition is skipped by sub-tables, which keep looking up further ancestors
		TRANSPARENT,
	}
	
	
	// Public classes
	/**
	 * Default values for some features.
	 */
	static public final class DefaultValues
	{
		/// Preview rendering policy
		public static final PreviewRenderingPolicy CAMERA_PREVIEW_RENDERING_POLICY = PreviewRenderingPolicy.OPENGL_IF_NEEDED;
		/// Default recording duration when split capture
		public static final Duration MAX_RECORDING_DURATION_IN_SPLIT_CAPTURE = Duration.fromMinutes(6);
		/// default count of active CPU cores
		public static final int IMAGE_PROCESSING_CPU_ACTIVE_CORES = Runtime.getRuntime().availableProcessors();
		/// default active core mask
		public static final int IMAGE_PROCESSING_CPU_ACTIVE_MASK = (int)Math.pow(2, IMAGE_PROCESSING_CPU_ACTIVE_CORES)-1;
	}
	
	
	// Private classes
	private static final class FeatureInfo
	{
		/**
		 * Controls how sub-tables treat this entry during lookup. The table holding the entry
		 * always reads its own value, whatever the type.
		 */
		public FeatureType type;
		/**
		 * May be null, which every getter turns into the caller's default.
		 */
		public Object value;
	}
	
	
	// Private static fields
	private static volatile FeatureTable m_Current;
	/**
	 * Count of IDs handed out so far, and the array size every table gets.
	 */
	private static volatile int m_NextFeatureId;
	
	
	// Private fields
	private boolean m_IsCompleted;
	/**
	 * Sized when the instance is built. The feature ID constants are declared first, so all IDs
	 * exist before any table does. An ID generated after a table was created would be out of range
	 * for it, and set() would reject it. IDs follow declaration order and change when constants
	 * are added or reordered, so they must not be persisted.
	 */
	private final FeatureInfo[] m_Values = createInternalTable();
	/**
	 * Null for a root table, where parent lookups stop.
	 */
	private final FeatureTable m_Parent;
	private final int m_ProjectId;
	private final int m_SkuId;
	
	
	// Constructor
	/**
	 * Create FeatureTable instance.
	 * @param projectId Project ID.
	 * @param skuId SKU identifier.
	 */
	public FeatureTable(int projectId, int skuId)
	{
		// No parent, so only entries set on this table are ever found.
		this(null, projectId, skuId);
	}
	/**
	 * Create FeatureTable instance with parent table.
	 * @param parent Parent table.
	 * @param projectId Project ID.
	 * @param skuId SKU identifier.
	 */
	public FeatureTable(FeatureTable parent, int projectId, int skuId)
	{
		m_Parent = parent;
		m_ProjectId = projectId;
		m_SkuId = skuId;
	}
	
	
	// Public methods
	/**
	 * Complete this feature table.
	 */
	public void complete()
	{
		// From now on set() throws; nothing in this class clears the flag again.
		m_IsCompleted = true;
	}
	
	
	// Private static methods
	private static synchronized FeatureInfo[] createInternalTable()
	{
		// Synchronized on the class like generateFeatureId(), so the size read matches the last ID
		// handed out.
		return new FeatureInfo[m_NextFeatureId];
	}
	
	
	/**
	 * Get current feature table.
	 * @return Feature table.
	 */
	public static synchronized FeatureTable current()
	{
		// Built once on the first call and reused afterwards. Later changes to the customization
		// values are not picked up.
		if(m_Current == null)
		{
			// read project id from customized value
			int projId = DisplayDevice.getCustomizationReader("Camera").readInteger("feature_version", 15003);
			// 0 marks an unknown project. No builder can be registered for 0, so the fallback
			// table below is used.
			if(projId != 0)
				LOG.V("FeatureTable", "Project ID : ", projId);
			else
				LOG.E("FeatureTable", "Unknown project");
			
			// read sku id
			int skuId = projId != 0 ? DisplayDevice.getCustomizationReader("System").readInteger("sku_id", 0) : 0;
			// The SKU is read only for a known project; otherwise it stays 0.
			LOG.V("FeatureTable", "SKU ID : ", skuId);
			
			// find builder
			FeatureTableBuilder builder = FeatureTableBuilder.findBuilder(projId);
			
			// create feature table
			if(builder != null)
			{
				LOG.V("FeatureTable", "Use builder ", builder, " for project ", projId, " and SKU ", skuId);
				// findBuilder() matched this builder by projId, so create() accepts the ID and
				// does not throw for it.
				m_Current = builder.create(projId, skuId);
			}
			else
			{
				LOG.E("FeatureTable", "No table builder");
				// Empty table with no parent: every getter returns the caller's default.
				m_Current = new FeatureTable(projId, skuId);
			}
		}
		return m_Current;
	}
	
	
	/**
	 * Called only from the static field initializers. IDs start at 0 and rise by one in
	 * declaration order, e.g. CAMERA_PREVIEW_RENDERING_POLICY is 0 and CAN_ENABLE_BURST is 1.
	 */
	private static synchronized int generateFeatureId()
	{
		return m_NextFeatureId++;
	}
	
	
	/**
	 * Resolves a feature. This table's own entry wins whatever its type. Otherwise the nearest
	 * INHERITABLE ancestor entry is used; NOT_INHERITABLE stops the search and TRANSPARENT is
	 * passed over. Unknown IDs and unset features give null.
	 */
	private Object get(int featureId)
	{
		Object value = null;
		// An out-of-range ID gives null here rather than throwing, unlike set().
		if(featureId >= 0 && featureId < m_Values.length)
		{
			FeatureInfo info = m_Values[featureId];
			if(info == null)
			{
				// use parent's feature, follow the rule that is defined in FeatureTable and FeatureType.
				FeatureTable parent = m_Parent;
				while(parent != null)
				{
					// All tables share one array length, so an ID valid here is valid in every
					// ancestor.
					info = parent.m_Values[featureId];
					if(info != null)
					{
						FeatureType type = info.type;
						// E.g. parent NOT_INHERITABLE and grandparent INHERITABLE gives null.
						// Parent TRANSPARENT and grandparent INHERITABLE gives the grandparent's
						// value.
						if(type == FeatureType.INHERITABLE)
							break;
						else if(type == FeatureType.NOT_INHERITABLE)
							return value;
						else //FeatureType.TRANSPARENT:
							info = null;
					}
					parent = parent.m_Parent;
				}
			}
			// A null info here means no ancestor supplied an inheritable entry.
			value = info != null ? info.value : null;
		}
		return value;
	}
	
	
	/**
	 * Get boolean value of feature by its identifier.
	 * @param featureId Feature ID.
	 * @param defaultValue Default value.
	 * @return Feature value. Otherwise, default value will be returned.
	 */
	public boolean getBoolean(int featureId, boolean defaultValue)
	{
		Object value = get(featureId);
		// A type mismatch, such as an Integer stored for a boolean feature, falls back to the
		// default instead of throwing.
		if(value instanceof Boolean)
			return (Boolean)value;
		return defaultValue;
	}
	
	
	/**
	 * Get enum value of feature by its identifier.
	 * @param featureId Feature ID.
	 * @param enumType Expected enum type.
	 * @param defaultValue Default value.
	 * @return Feature value. Otherwise, default value will be returned.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Enum<T>> T getEnum(int featureId, Class<T> enumType, T defaultValue)
	{
		Object value = get(featureId);
		// isAssignableFrom also accepts subclasses, so enum constants with their own bodies still
		// match.
		if(value != null && enumType.isAssignableFrom(value.getClass()))
			return (T)value;
		return defaultValue;
	}
	
	
	/**
	 * Get integer value of feature by its identifier.
	 * @param featureId Feature ID.
	 * @param defaultValue Default value.
	 * @return Feature value. Otherwise, default value will be returned.
	 */
	public int getInt(int featureId, int defaultValue)
	{
		Object value = get(featureId);
		// Only Integer matches; a stored Long or Short returns the default.
		if(value instanceof Integer)
			return (Integer)value;
		return defaultValue;
	}
	
	
	/**
	 * Get object value of feature by its identifier.
	 * @param featureId Feature ID.
	 * @param expectedType Expected object type of value.
	 * @param defaultValue Default value.
	 * @return Feature value. Otherwise, default value will be returned.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getObj(int featureId, Class<T> expectedType, T defaultValue)
	{
		Object value = get(featureId);
		// Same matching rule as getEnum; a stored null returns the default.
		if(value != null && expectedType.isAssignableFrom(value.getClass()))
			return (T)value;
		return defaultValue;
	}
	
	
	/**
	 * Get resolution value of feature by its identifier.
	 * @param featureId Feature ID.
	 * @param defaultValue Default value.
	 * @return Feature value. Otherwise, default value will be returned.
	 */
	public Resolution getResolution(int featureId, Resolution defaultValue)
	{
		Object value = get(featureId);
		if(value instanceof Resolution)
			return (Resolution)value;
		return defaultValue;
	}
	
	
	/**
	 * Get SKU identifier of current table.
	 * @return Value of SKU identifier.
	 */
	public int getSkuId()
	{
		return m_SkuId;
	}
	
	
	/**
	 * Set feature definition.
	 * @param featureId Feature ID.
	 * @param value Feature value of defination.
	 * @return This FeatureTable object.
	 */
	public FeatureTable set(int featureId, Object value)
	{
		// A plain set is inheritable, so child tables see the value unless they set their own.
		return set(featureId, value, FeatureType.INHERITABLE);
	}
	
	
	/**
	 * Set feature definition.
	 * @param featureId Feature ID.
	 * @param value Feature value of defination.
	 * @param type Value indicates how to define this feature.
	 * @return This FeatureTable object.
	 */
	public FeatureTable set(int featureId, Object value, FeatureType type)
	{
		// The ID is checked before completeness, so a bad ID reports IllegalArgumentException even
		// on a completed table.
		if(featureId < 0 || featureId >= m_Values.length)
			throw new IllegalArgumentException("Invalid feature ID");
		if(m_IsCompleted)
        {
			// IllegalAccessError is an Error, so catch(Exception) blocks do not catch it.
			throw new IllegalAccessError("Cannot modify feature table after calling complete()");
		}
		// Replaces any earlier entry for this ID; the last call wins.
		FeatureInfo info = new FeatureInfo();
		info.value = value;
		info.type = type;
		m_Values[featureId] = info;
		return this;
	}
}
