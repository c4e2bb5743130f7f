/*
 * Chooses video recording resolutions and the matching preview sizes for each camera type. A
 * static table, loaded from the camera config file when the class loads, caches each type's
 * resolution list. getResolutionList fills a missing entry from the supported video sizes of the
 * open camera controller or the dual camera controller, sorted largest first, and swaps in the
 * shared MMS or service lists depending on the start mode. getResolution picks from a supported
 * list: first the settings value or a requested key, then a config or screen-based default, and
 * finally the first entry. getPreviewSize finds the supported preview size nearest the video size,
 * capped by the screen and, for front cameras, by feature-table limits.
 */
package com.htc.camera2;

import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.dualcamera.IDualCameraController;
import com.htc.camera2.imaging.ImageUtility;
import com.htc.camera2.imaging.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * Default implementation of {@link IVideoResolutionProvider}.
 */
public class DefaultVideoResolutionProvider implements IVideoResolutionProvider 
{
	// Private members.
	private static final String TAG = "DefaultVideoResolutionProvider";
	/**
	 * Never null, because the constructor throws IllegalArgumentException on null.
	 */
	protected final HTCCamera cameraActivity;
	/**
	 * Looked up again from the camera thread's component manager on each cache miss in
	 * getResolutionList, and may be null.
	 */
	private IDualCameraController m_DualCameraController;
	/**
	 * Shared by all instances and keyed by camera type. It is set in the static initializer, and
	 * getResolutionList adds a list for any type that has none.
	 */
	private static Hashtable<CameraType, List<Resolution>> m_DefaultResolutions;
	/**
	 * Read once at class load; when true, the preview size simply copies the video size and no
	 * camera is consulted.
	 */
	private static final boolean SAME_SIZE_FOR_PREVIEW_AND_VIDEO = FeatureTable.current().getBoolean(FeatureTable.SAME_SIZE_FOR_PREVIEW_AND_VIDEO, false);
	private static final String[] m_ResolutionSettingKeys = new String[]{
	"pref_capture_resolution_video_main",
	"pref_capture_resolution_video_3D",
	"pref_capture_resolution_video_2nd"
	};
	
	// For MMS/Service camcorder related video resolution.
	private static final ArrayList<Resolution> m_MmsResolutions = new ArrayList<Resolution>();
	/**
	 * Filled in the static initializer when the config file has lists for both main and front
	 * cameras, and otherwise lazily by getResolutionList. The same object is returned to every
	 * caller.
	 */
	private static final ArrayList<Resolution> m_ServiceResolutions = new ArrayList<Resolution>();
	
	
	// Static initializer.
	static
	{
		// initialize default resolutions
		DefaultVideoResolutionProvider.initializeDefaultResolutions();
	}
	
	// Constructor.
	public DefaultVideoResolutionProvider(HTCCamera cameraActivity)
	{
		if (cameraActivity == null)
		{
			Debugger.printArgumentNullLog("cameraActivity");
			throw new IllegalArgumentException();
		}
		this.cameraActivity = cameraActivity;
	}
	
	
	// Get size of video preview.
	@Override
	public Size getPreviewSize(CameraType cameraType, Resolution videoResolution)
	{
		Size previewSize;
		
		// no recording resolution
		if (videoResolution == null)
			previewSize = null;
			
		// use same size for preview and video
		else if (SAME_SIZE_FOR_PREVIEW_AND_VIDEO)
			previewSize = new Size(videoResolution.getWidth(), videoResolution.getHeight());
		
		else
		{
			// get camera controller
			CameraController cameraController = this.cameraActivity.getCameraThread().getCameraController();
			// Preview sizes are read from the controller, so it must be open on the requested
			// camera type; otherwise the result is null.
			if (cameraController != null && cameraController.getCameraType() == cameraType)
			{
				boolean isLimitMaxSizeForFront = false;
				// get max allowed size, limited further for front camera
				int maxVideoPreviewWidth = ScreenResolution.CURRENT.actualWidth;
				int maxVideoPreviewHeight = ScreenResolution.CURRENT.actualHeight;
				if (cameraType.isFrontCamera())
				{
					int maxFrontPreviewWidth = FeatureTable.current().getInt(FeatureTable.MAX_FRONT_CAMERA_PREVIEW_WIDTH, 0);
					int maxFrontPreviewHeight = FeatureTable.current().getInt(FeatureTable.MAX_FRONT_CAMERA_PREVIEW_HEIGHT, 0);
					// Front limits apply only when both feature values are positive, since the
					// default of 0 means no limit. Example: a 1920x1080 screen with a 1280x720
					// front limit gives a 1280x720 cap.
					isLimitMaxSizeForFront = maxFrontPreviewWidth > 0 && maxFrontPreviewHeight > 0;
					if(isLimitMaxSizeForFront)
					{
						maxVideoPreviewWidth = Math.min(maxVideoPreviewWidth, maxFrontPreviewWidth);
						maxVideoPreviewHeight = Math.min(maxVideoPreviewHeight, maxFrontPreviewHeight);
					}
				}
				// compare preview size and video size
				int maxVideoPreviewArea = maxVideoPreviewWidth * maxVideoPreviewHeight;
				// Areas choose the branch. Example: 3840x2160 video (8294400 pixels) against a
				// 1920x1080 cap (2073600 pixels) searches near the cap, while 1280x720 video
				// searches near its own size.
				int videoSizeArea = videoResolution.width * videoResolution.height;
				// find preview size
				List<Size> previewSizeList = cameraController.getSupportedPreviewSizes();
				if(previewSizeList == null)
				{
					LOG.E(TAG, "getPreviewSize() - No preview size list for " + cameraType);
					previewSize = null;
				}
				else
				{
					AspectRatio videoRatio = AspectRatio.getAspectRatio(videoResolution);
					Size result = null;
					// Video size is greater than the screen resolution
					if(videoSizeArea > maxVideoPreviewArea)
					{
						// Passes false as the last argument only when front limits are in effect,
						// and null otherwise.
						result = ImageUtility.findNearestSize_ImagingSize(maxVideoPreviewWidth, maxVideoPreviewHeight,
														previewSizeList, videoRatio, isLimitMaxSizeForFront ? false : null);
					}
					else
					{
						result = ImageUtility.findNearestSize_ImagingSize(videoResolution.width, videoResolution.height,
								previewSizeList, videoRatio, null);
					}
					// Copies the match into a new Size, or returns null when no nearest size was
					// found.
					previewSize = (result != null) ? new Size(result.width, result.height) : null;
				}
			}
			else
			{
				LOG.E(TAG, "getPreviewSize() - No camera controller for " + cameraType);
				previewSize = null;
			}
		}
		
		// return result
		return previewSize;
	}
	
	
	// Get video resolution.
	@Override
	public Resolution getResolution(CameraType cameraType, List<Resolution> supportedResolutionList, Resolution defaultResolution, ResolutionOptions options)
	{
		// get supported resolution
		Resolution resolution = null;
		// A null or empty list logs an error and returns null.
		if(supportedResolutionList == null)
			LOG.E(TAG, "getResolution() - No resolution list specified");
		else if(supportedResolutionList.size() == 0)
			LOG.E(TAG, "getResolution() - Empty resolution list");
		else 
		{
			// skip settings when service mode requests low video quality
			if (defaultResolution == null &&  !(this.cameraActivity.isServiceMode() && (this.cameraActivity.RequestVideoQualityLevel() == 1))) 
				defaultResolution = this.getResolutionFromSettings(this.getResolutionSettingsKey(cameraType));
			
			// A resolution key requested by the activity overrides the settings value when it
			// equals a key in this type's cached list; if several match, the last one wins.
			if((this.cameraActivity.getRequestVideoResolution()!=null) && (m_DefaultResolutions.get(cameraType)!=null)) {
				
				for (Resolution re: m_DefaultResolutions.get(cameraType)) {
					if (this.cameraActivity.getRequestVideoResolution().equals(re.getKeyName())) {
						defaultResolution = re;
					}
				}
			}
			
			// Returns the supported list's own equal instance. When nothing matches, control falls
			// through to the default selection.
			if (defaultResolution != null) {
				for(Resolution supportedResolution : supportedResolutionList) {
					if(supportedResolution.equals(defaultResolution))
						return supportedResolution;
				}
			}
			
			// Taking index 0 as the maximum assumes the list is ordered largest first, as
			// getResolutionList produces.
			if(FeatureConfig.isDefaultMaxMainVideoResolution())
			{
				// use max resolution
				resolution = supportedResolutionList.get(0);
			}
			else
			{
				// get default resolution
				Resolution videoResolution = this.getDefaultVideoResolution(cameraType, options);						
				// The screen-based mapping is used only when getDefaultVideoResolution returns
				// null.
				if(videoResolution == null)
				{
					switch(cameraType)
					{
						case Main:
						case Front:
							// Main and front cameras share this mapping. For example, an FHD
							// screen picks 1080p, and an HD or WXGA screen picks 720p.
							switch(DisplayDevice.SCREEN_RESOLUTION)
							{
								case FHD:
									videoResolution = Resolution.Video_1080p;
									break;
								case QHD:
									videoResolution = Resolution.Video_QHD;
									break;
								case HD:
								case WXGA:
									videoResolution = Resolution.Video_720p;
									break;
								case WVGA:
									videoResolution = Resolution.Video_WVGA;
									break;
								case HVGA:
									videoResolution = Resolution.Video_HVGA480;
									break;
								case QVGA:
									videoResolution = Resolution.Video_QVGA;
									break;
								default:
									LOG.E(TAG, "getResolution() - Unknown screen resolution : " + DisplayDevice.SCREEN_RESOLUTION);
									videoResolution = null;
									break;
							}
							break;
						case Main3D:
							videoResolution = Resolution.Video_720P_3D;
							break;
						default:
							LOG.E(TAG, "getResolution() - Unknown camera type : " + cameraType);
							videoResolution = null;
							break;
					}
				}
	
				// match in supported resolution list
				for(Resolution supportedResolution : supportedResolutionList)
				{
					if(supportedResolution.equals(videoResolution))
					{
						resolution = supportedResolution;
						break;
					}
				}
				// When the default is null or not in the list, the first entry is used, so a
				// non-empty list always yields one of its entries.
				if(resolution == null)
				{
					LOG.E(TAG, "getResolution() - Cannot find default resolution in list : " + ((videoResolution) != null ? videoResolution.getKeyName() : "Null"));
					resolution = supportedResolutionList.get(0);
				}
			}
		}
		
		// return result
		return resolution;
	}
	
	/**
	 * The config-file default wins. Otherwise it returns the first entry no wider than 1920 from
	 * the cached or queried list. Example: [3840x2160, 1920x1080, 1280x720] gives 1920x1080; if
	 * every width exceeds 1920, the last entry is returned.
	 */
	private Resolution getDefaultVideoResolution(CameraType cameraType, ResolutionOptions options)
	{
		Resolution resolution = CameraConfigFileReader.getDefaultVideoResolution(cameraType);
		if(resolution != null)
		{
			return resolution;
		}
		else
		{
			List<Resolution> list = m_DefaultResolutions.get(cameraType);
			if(list == null)
				list = this.getResolutionList(cameraType, options);
			
			int size = list.size();
			// return first resolution not wider than 1080p
			for(int i = 0; i < size; i++)
			{
				resolution = list.get(i);
				if(resolution.width <= 1920)
					return resolution;
			}
			
			LOG.W(TAG, "getDefaultVideoResolution() - All resolutions are larger than 1080p");
			return list.get(list.size() - 1);
		}
	}
	
	
	// Get video resolution from settings.
	protected final Resolution getResolutionFromSettings(String settingKey)
	{
		// get value from settings
		Resolution resolution = null;
		// A null key, as for an unknown camera type, or a setting value that is absent gives null.
		if(settingKey != null)
		{
			String keyname = this.cameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getString(settingKey);
			resolution = (keyname != null ? Resolution.getResolution(keyname) : null);
		}
		
		// return result
		return resolution;
	}
	
	
	// Get list of supported video resolution.
	@Override
	public List<Resolution> getResolutionList(CameraType cameraType, ResolutionOptions options)
	{
		// The camera is queried only on a cache miss, and a non-empty result is then cached for
		// that type for the life of the process.
		List<Resolution> result = m_DefaultResolutions.get(cameraType);

		if (result == null || result.size() == 0)
		{	
			try
			{
				// get camera controller
				CameraController cameraController = this.cameraActivity.getCameraThread().getCameraController();
				CameraController dualCameraController = null;
				// The dual controller is used only when the main controller is not open on the
				// requested type.
				this.m_DualCameraController = this.cameraActivity.getCameraThread().getComponentManager().getComponent(IDualCameraController.class);
				if(this.m_DualCameraController!=null)
					dualCameraController = this.m_DualCameraController.cameraController.getValue();
				
				if (cameraController != null && cameraController.getCameraType() == cameraType)
				{
					result = this.getResolutionList(cameraController);
					if(result != null && result.size() > 0)
						m_DefaultResolutions.put(cameraType, result);
					else
						LOG.E(TAG, "getResolutionList() - Fail to get resolution list for " + cameraType);
				}
				else if (dualCameraController != null && dualCameraController.getCameraType() == cameraType)
				{
					result = this.getResolutionList(dualCameraController);
					if(result != null && result.size() > 0)
						m_DefaultResolutions.put(cameraType, result);
					else
						LOG.E(TAG, "getResolutionList() - Fail to get resolution list for " + cameraType);
				}
				else
					LOG.E(TAG, "getResolutionList() - No camera controller for " + cameraType);
				
			}catch (Exception e){
				// Any exception is logged, and the method goes on with whatever the cache holds.
				LOG.E(TAG, "fail to update resolution", e);
			}
		}
		
		// The start mode can replace the result. MMS video returns the MMS list, and a generic
		// service camcorder returns the service list unless it has no video quality or requests
		// level 1.
		switch(cameraActivity.getStartMode())
		{
			case MmsVideo:
				// Built once from the cached list, adding service variants only for the QVGA and
				// QCIF sizes the camera supports; QVGA also requires the MMS QVGA feature.
				if(m_MmsResolutions == null || m_MmsResolutions.size() == 0)
				{
					if(FeatureConfig.isSupportMMSVideoQVGA())
					{
						LOG.V(TAG, "Contoso - getResolutionList() - FeatureConfig.isSupportMMSVideoQVGA():"+FeatureConfig.isSupportMMSVideoQVGA());
						if(m_DefaultResolutions.get(cameraType).contains(Resolution.Video_QVGA))
							m_MmsResolutions.add(Resolution.Video_QVGA_Service);
					}
					if(m_DefaultResolutions.get(cameraType).contains(Resolution.Video_QCIF))
						m_MmsResolutions.add(Resolution.Video_QCIF_Service);
					return m_MmsResolutions;
				}
				else
					return m_MmsResolutions;
			case GenericServiceCamcorder:
				if(cameraActivity.hasVideoQuality())// Can swap resolution list from cameraActivity.
				{
					if(cameraActivity.RequestVideoQualityLevel() == 1)
					{
						return m_DefaultResolutions.get(cameraType);
					}
					else
					{
						// Built once, containing the QCIF service variant only when the camera
						// supports QCIF.
						if(m_ServiceResolutions == null || m_ServiceResolutions.size() == 0)
						{
							if(m_DefaultResolutions.get(cameraType).contains(Resolution.Video_QCIF))
								m_ServiceResolutions.add(Resolution.Video_QCIF_Service);
							return m_ServiceResolutions;
						}
						else
							return m_ServiceResolutions;
					}
				}
				else
				{
					return m_DefaultResolutions.get(cameraType);
				}
			default:
				break;
		}
		
		// Other start modes get the cached list, which stays null if no list was found.
		return m_DefaultResolutions.get(cameraType);
	}
	
	
	// Get list of supported video resolution.
	private List<Resolution> getResolutionList(CameraController cameraController)
	{
		ArrayList<Resolution> resultList;
		if(cameraController == null)
		{
			Debugger.printArgumentNullLog("cameraController");
			resultList = null;
		}
		else
		{
			CameraType cameraType = cameraController.getCameraType();
			List<Size> videoSizeListTemp = cameraController.getSupportedVideoSizes();
			// Each supported size is logged before conversion.
			for(int i = 0; i < videoSizeListTemp.size(); i++) {
				Size ts= videoSizeListTemp.get(i);
				LOG.V(TAG, "getResolutionList(", cameraType, ") - ", ts.width+"x"+ts.height);
			}
			// convert supported video size list to resolution
			resultList = new ArrayList<Resolution>();
			// Only sizes that equal a known Resolution are kept; all other sizes are dropped.
			for(int i = 0; i < videoSizeListTemp.size(); i++)
			{
				Size videoSize = videoSizeListTemp.get(i);
				int width = videoSize.width;
				int height = videoSize.height;
				// The VGA check for a VGA second camera stands apart from the else-if chain that
				// follows.
				LOG.W(TAG,"width : "+width+" , height : "+height);
				// convert to resolution
				if(DisplayDevice.isVGA2ndCamera() && cameraType.isFrontCamera() && isResolutionEquals(Resolution.Video_VGA, width, height))
					resultList.add(Resolution.Video_VGA);
				
				// UHD (4K) resolution
				if (isResolutionEquals(Resolution.Video_3840x2160, width, height) && !DisplayDevice.isMTKPlatform())
				{
					// For 4K, 3840x2160 is kept only off MTK platforms, and 3840x2176 only on
					// them.
					resultList.add(Resolution.Video_3840x2160);
				}else if(isResolutionEquals(Resolution.Video_3840x2176, width, height) && DisplayDevice.isMTKPlatform()) {
					resultList.add(Resolution.Video_3840x2176);
				}else if (isResolutionEquals(Resolution.Video_1080p, width, height))
				{
					resultList.add(Resolution.Video_1080p);
				}
				else if (isResolutionEquals(Resolution.Video_720p, width, height))
				{
					resultList.add(Resolution.Video_720p);
				}
				else if(isResolutionEquals(Resolution.Video_QVGA, width, height))
				{
					resultList.add(Resolution.Video_QVGA);
				}
				else if(isResolutionEquals(Resolution.Video_QCIF, width, height))
				{
					resultList.add(Resolution.Video_QCIF);
				}
				else if(isResolutionEquals(Resolution.Video_QHD, width, height))
				{
					// QHD and WVGA video sizes are kept only when the screen has that same
					// resolution.
					if(DisplayDevice.SCREEN_RESOLUTION == ScreenResolution.QHD)
						resultList.add(Resolution.Video_QHD);
				}
				else if(isResolutionEquals(Resolution.Video_WVGA, width, height))
				{
					if(DisplayDevice.SCREEN_RESOLUTION == ScreenResolution.WVGA)
						resultList.add(Resolution.Video_WVGA);
				}
			}
			// Sorts by descending pixel count. Collections.sort is stable, so entries with equal
			// areas keep their order.
			Collections.sort(resultList, new ResolutionComparator());
		}
		
		// return result list
		return resultList;
	}
	
	// Get settings key name of given camera type.
	@Override
	public String getResolutionSettingsKey(CameraType cameraType)
	{
		// Each known camera type has its own settings key. Any other type logs an error and
		// returns null, which makes getResolutionFromSettings return null as well.
		String settingKey;
		switch(cameraType)
		{
			case Main:
				settingKey = "pref_capture_resolution_video_main";
				break;
			case Front:
				settingKey = "pref_capture_resolution_video_2nd";
				break;
			case Main3D:
				settingKey = "pref_capture_resolution_video_3D";
				break;
			default:
				LOG.E(TAG, "getResolutionSettingsKey() - Unknown camera type : " + cameraType);
				settingKey = null;
				break;
		}
		return settingKey;
	}
	
	
	// Initialize default resolution list.
	private static void initializeDefaultResolutions()
	{
		// Runs once at class load. A null config table is replaced by an empty one, so later
		// lookups return null instead of failing.
		m_DefaultResolutions = CameraConfigFileReader.getVideoResolutionTable();
		if(m_DefaultResolutions == null)
			m_DefaultResolutions = new Hashtable<CameraType, List<Resolution>>();
		List<Resolution> mainList = m_DefaultResolutions.get(CameraType.Main);
		List<Resolution> frontList = m_DefaultResolutions.get(CameraType.Front);

		LOG.V(TAG, "m_DefaultResolutions.get(CameraType.Main).size() :"+(mainList != null ? mainList.size() : 0));

		// Both lists must be non-empty before the service lists are pre-filled; otherwise
		// getResolutionList builds them on demand.
		if(mainList == null || mainList.size() == 0 || frontList == null || frontList.size() == 0)
		{
			LOG.V(TAG, "config file no data");
		}
		else
		{
			LOG.V(TAG, "read from config file");

			// Add service resolutions to MMS and service resolution lists
			if(FeatureConfig.isSupportMMSVideoQVGA())
			{	
				m_MmsResolutions.add(Resolution.Video_QVGA_Service);
			}
			m_MmsResolutions.add(Resolution.Video_QCIF_Service);
			m_ServiceResolutions.add(Resolution.Video_QCIF_Service);
		}
	}
	
	
	private boolean isResolutionEquals(Resolution r, int width, int height)
	{
		return r.width == width && r.height == height;
	}
	
	
	// Get configured maximum duration of video recording.
	@Override
	public Duration getLimitedDuration()
	{
		// This default provider sets no time limit on recording.
		return Duration.INFINITE;
	}

	
	
	//
	// Nested classes.
	//
	
	/**
	 * Utility class for compare Resolution over their pixel number.
	 */
	private static class ResolutionComparator implements Comparator<Resolution>
	{
		/**
		 * Orders by descending area, so the larger area compares as smaller. Example: 1920x1080
		 * against 1280x720 returns -1, so 1080p sorts first.
		 */
		@Override
		public int compare(Resolution lhs, Resolution rhs) 
		{
			if(lhs != null && rhs != null)
			{
				if(lhs.getHeight() * lhs.getWidth() < rhs.getHeight() * rhs.getWidth())
					return 1;
				if(lhs.getHeight() * lhs.getWidth() == rhs.getHeight() * rhs.getWidth())
					return 0;
				return -1;
			}
			LOG.W(TAG, "compare() - Failed to campare.");
			return -1;
		}
	}
}
