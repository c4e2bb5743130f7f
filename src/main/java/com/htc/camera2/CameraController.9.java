package com.htc.camera2;

import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import com.htc.lib3.media.HtcMediaRecorderUtils;
import java.util.Arrays;
import java.util.List;

public class CameraController
{
	/**
	 * Static, so the chosen API applies to every CameraController. V2 paths read
	 * mCachedCameraParameters or mCameraCharacteristics, and V1 paths read Camera.Parameters.
	 */
	private static CameraAPI mCameraAPI = CameraAPI.V1;
	
	private volatile Camera mCamera;
	private Camera.Parameters mCameraParameters = null;
	private CameraCharacteristics mCameraCharacteristics;

	private List<String> mSupportedSceneModes;
	private List<String> mSupportedFlashModes;
	private List<String> mSupportedFocusModes;
	private List<String> mSupportedWhiteBalance;
	private List<String> mSupportedEffects;
	private List<String> mSupportedAntibanding;
	private String mDefaultFlashMode;
	private String mDefaultFocusMode;
	private Boolean mAutoFocusSupported;
	private HTCCameraParameter mCachedCameraParameters;
	
	private SupportState zoeSupportedStatus;
	
	private final CameraType mCameraType;
	
	/**
	 * Slider description for one setting. Every field is 0 until set. step is a float because the
	 * exposure compensation step is fractional.
	 */
	public static class SettingInfo
	{
		private int min_value = 0;
		private int max_value = 0;
		private float step = 0;
		private int default_value = 0;
		private int current_value = 0;	//Real parameter value of camera
		
		public int getMin() { return min_value; }
		public int getMax() { return max_value; }
		
		public void setMin(int value) { min_value = value; }
		public void setMax(int value) { max_value = value; }
		public void setStep(float value) { step = value; }
		public void setDefault(int value) { default_value = value; }
		public void setCurrent(int value) { current_value = value; }
		
		@Override
		public String toString()
		{
			String printString = "min: "+min_value;
			printString += ", max: "+max_value;
			printString += ", step: "+step;
			printString += ", default: "+default_value;
			printString += ", current: "+current_value;
			return printString;
		}
	}
	
	/**
     * @brief Get specified setting UI information.
     * @param setting The specified setting.
     * @return The instance of SettingsInfo, or null for an unknown setting.
     */
    public SettingInfo getSettingsInfo(String setting)
    {
    	SettingInfo settingInfo = null;
    	if(mCameraAPI == CameraAPI.V2){
    		settingInfo = getSettingsInfoAPI2(setting);
        } 
    	else 
    	{
    		settingInfo = new SettingInfo();
			
			//"exposure-compensation"
			if(setting.equals("exposure-compensation"))
			{
				// min and max are compensation indices, and step converts an index to EV. For
				// example, -4..4 with step 0.5 spans -2 to +2 EV. If one of these calls throws,
				// the fields not yet set stay 0.
				try
				{
					settingInfo.setMin(mCameraParameters.getMinExposureCompensation());
					settingInfo.setMax(mCameraParameters.getMaxExposureCompensation());
					settingInfo.setStep(mCameraParameters.getExposureCompensationStep());
					
					//Default is 0
					settingInfo.setDefault(0);
					
					settingInfo.setCurrent(mCameraParameters.getExposureCompensation());
				}
				catch(Exception settingError){ LOG.E("CameraController", "exposure-compensation: set value failed !!", settingError);}
			}
			//"saturation"
			else if(setting.equals("saturation"))
			{
				try
				{
					int min = mCameraParameters.getInt("saturation-min");
					int max = mCameraParameters.getInt("saturation-max");
					LOG.V("CameraController", "saturation-min:" + min + ",saturation-max:" + max);
					settingInfo.setMin(min);
					settingInfo.setMax(max);
				}
				catch(Exception e)
				{
					// If the vendor range keys are missing or not numeric, the range falls back to
					// 0..25. Saturation and contrast then use default and current 5 with a step of
					// 5.
					settingInfo.setMin(0);
					settingInfo.setMax(25);
					LOG.E("CameraController", "saturation: set min, max value failed !!", e);
				}
				
				//Set the interval of saturation
				settingInfo.setStep(5);
				
				//Set the default value of saturation
				try
				{
					int intValue = mCameraParameters.getInt("saturation-def");
					LOG.V("CameraController", "saturation-def:" + intValue);
					settingInfo.setDefault(intValue);
				}
				catch(Exception e)
				{
					settingInfo.setDefault(5);
					LOG.E("CameraController", "saturation: set default value failed !!", e);
				}
				
				//Set the current value of saturation
				try
				{
					int intValue = mCameraParameters.getInt("saturation");
					LOG.V("CameraController", "current saturation:" + intValue);
					settingInfo.setCurrent(intValue);
				}
				catch(Exception e)
				{
					settingInfo.setCurrent(5);
					LOG.E("CameraController", "saturation: set current value failed !!", e);
				}
			}
			//"contrast"
			else if(setting.equals("contrast"))
			{
				try
				{
					int min = mCameraParameters.getInt("contrast-min");
					int max = mCameraParameters.getInt("contrast-max");
					LOG.V("CameraController", "contrast-min:" + min + ",contrast-max:" + max);
					settingInfo.setMin(min);
					settingInfo.setMax(max);
				}
				catch(Exception e)
				{
					settingInfo.setMin(0);
					settingInfo.setMax(25);
					LOG.E("CameraController", "contrast: set min, max value failed !!", e);
				}
				
				//Set the interval of contrast
				settingInfo.setStep(5);
				
				//Set the default value of contrast
				try
				{
					String strValue = mCameraParameters.get("contrast-def");
					int intValue = Integer.parseInt(strValue);
					LOG.V("CameraController", "contrast-def int: "+intValue);
					settingInfo.setDefault(intValue);
				}
				catch(Exception e)
				{
					settingInfo.setDefault(5);
					LOG.E("CameraController", "contrast: set default value failed !!", e);
				}
				
				//Set the current value of contrast
				try
				{
					int intValue = mCameraParameters.getInt("contrast");
					LOG.V("CameraController", "current contrast:" + intValue);
					settingInfo.setCurrent(intValue);
				}
				catch(Exception e)
				{
					settingInfo.setCurrent(5);
					LOG.E("CameraController", "contrast: set current value failed !!", e);
				}
			}
    		//"sharpness"
			else if(setting.equals("sharpness"))
			{
				try
				{
					int min = mCameraParameters.getInt("sharpness-min");
					int max = mCameraParameters.getInt("sharpness-max");
					LOG.V("CameraController", "sharpness-min:" + min + ",sharpness-max:" + max);
					settingInfo.setMin(min);
					settingInfo.setMax(max);
				}
				catch(Exception e)
				{
					settingInfo.setMin(0);
					settingInfo.setMax(25);
					LOG.E("CameraController", "sharpness: set min, max value failed !!", e);
				}
				
				//Set the interval of sharpness
				settingInfo.setStep(5);
				
				//Set the default value of sharpness
				try
				{
					int intValue = mCameraParameters.getInt("sharpness-def");
					LOG.V("CameraController", "sharpness-def:" + intValue);
					settingInfo.setDefault(intValue);
				}
				catch(Exception e)
				{
					// Sharpness shares the 0..25 fallback range with saturation and contrast, but
					// defaults to 15.
					settingInfo.setDefault(15);
					LOG.E("CameraController", "sharpness: set default value failed !!", e);
				}
				
				//Set the current value of sharpness
				try
				{
					int intValue = mCameraParameters.getInt("sharpness");
					LOG.V("CameraController", "current sharpness:" + intValue);
					settingInfo.setCurrent(intValue);
				}
				catch(Exception e)
				{
					settingInfo.setCurrent(15);
					LOG.E("CameraController", "sharpness: set current value failed !!", e);
				}
			}
			//"taking-picture-zoom"
			else if(setting.equals("taking-picture-zoom"))
			{
				try
				{
					settingInfo.setMin(0);
					settingInfo.setMax(mCameraParameters.getMaxZoom());
				}
				catch(Exception settingError)
				{
					//Get maxZoom failed
					settingInfo.setMin(0);
					// The fallback range is 0..30 in steps of 1 when the maximum zoom cannot be
					// read.
					settingInfo.setMax(30);
				}
				
				settingInfo.setStep(1);
				
				//Set default = 0
				settingInfo.setDefault(0);
				
				//Set current value of taking-picture-zoom
				try
				{
					int currentZoom = mCameraParameters.getInt("taking-picture-zoom");
					settingInfo.setCurrent(currentZoom);
				}
				catch(Exception e)
				{
					settingInfo.setCurrent(0);
				}
			}
			else
			{
				// Any setting name not matched above returns null, not an empty SettingInfo.
				settingInfo = null;
			}
    	}
		return settingInfo;       
    }
	
    /**
     * Only a front camera can report true. The main camera always gets false.
     */
    private boolean supportLiveFaceBeauty()
	{
		String LiveFaceBeautySupported = "";
		boolean ret = false;
		//Front camera only
		if (!mCameraType.isMainCamera())
		{
			if(mCameraAPI == CameraAPI.V2)
			{
				if(mCachedCameraParameters != null)
				{
					// MTK platforms publish this flag under a different key.
					if (DisplayDevice.isMTKPlatform())
					{
						LiveFaceBeautySupported = mCachedCameraParameters.get("face-beauty-supported");
					}
					else
					{
						LiveFaceBeautySupported = mCachedCameraParameters.get("live-facebeauty-supported");
					}
					
					if ("true".equals(LiveFaceBeautySupported))
					{
						ret = true;
					}
					else
					{
						LOG.W("CameraController", "(API2)Live FaceBeauty is not supported.");
						ret = false;
					}
						
				}
				else
				{
					LOG.W("CameraController", "(API2)supportLiveFaceBeauty() no cached parameter. Ignore");
					ret = false;
				}
			}
			else
			{
				// The first query fetches the parameters from mCamera and keeps them in
				// mCameraParameters for later calls.
				if (mCameraParameters == null)
				{
					mCameraParameters = mCamera.getParameters();
				}
				
				if (DisplayDevice.isMTKPlatform())
				{
					LiveFaceBeautySupported = mCameraParameters.get("face-beauty-supported");
				}
				else
				{
					LiveFaceBeautySupported = mCameraParameters.get("live-facebeauty-supported");
				}
				
				if ("true".equals(LiveFaceBeautySupported))
				{
					ret = true;
				}
				else
				{
					LOG.W("CameraController", "Live FaceBeauty is not supported.");
					ret = false;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Reads the same vendor key as supportLiveFaceBeauty(). The main camera, and V2 without cached
	 * parameters, always get false.
	 */
	private boolean supportMakeUpLevel()
	{
		String LiveFaceBeautySupported = "";
		boolean ret = false;
		//Front camera only
		if (!mCameraType.isMainCamera())
		{
			if(mCameraAPI == CameraAPI.V2)
			{
				if(mCachedCameraParameters != null)
				{
					if (DisplayDevice.isMTKPlatform())
					{
						LiveFaceBeautySupported = mCachedCameraParameters.get("face-beauty-supported");
					}
					else
					{
						LiveFaceBeautySupported = mCachedCameraParameters.get("live-facebeauty-supported");
					}
					
					// The result is the inverse of the live face beauty flag, so on a front camera
					// exactly one of supportLiveFaceBeauty() and supportMakeUpLevel() is true
					// whenever parameters are available. A missing flag counts as not "true",
					// which makes make-up level supported.
					if (!"true".equals(LiveFaceBeautySupported))
					{
						LOG.W("CameraController", "(API2)make up level is supported.");
						ret = true;
					}
					else
					{
						ret = false;
					}
				}
				else
				{
					LOG.W("CameraController", "(API2)supportMakeUpLevel() no cached parameter. Ignore");
					ret = false;
				}
			}
			else
			{
				if (mCameraParameters == null)
				{
					mCameraParameters = mCamera.getParameters();
				}
				
				if (DisplayDevice.isMTKPlatform())
				{
					LiveFaceBeautySupported = mCameraParameters.get("face-beauty-supported");
				}
				else
				{
					LiveFaceBeautySupported = mCameraParameters.get("live-facebeauty-supported");
				}
				
				if (!"true".equals(LiveFaceBeautySupported))
				{
					LOG.W("CameraController", "make up level is supported.");
					ret = true;
				}
				else
				{
					ret = false;
				}
			}
		}
		return ret;
	}
	
	private boolean supportPhotoHDR()
	{
		String PhotoHDRSupported = "";
		boolean ret = true;
		
		// HDR counts as supported when the HDR scene mode is listed. The vendor "hdr-supported"
		// flag is consulted only when it is not.
		if(!isSceneModeSupported(Camera.Parameters.SCENE_MODE_HDR))
		{
			if(mCameraAPI == CameraAPI.V2)
			{
				if(mCachedCameraParameters != null)
				{
					PhotoHDRSupported = mCachedCameraParameters.get("hdr-supported");
					if (!"true".equals(PhotoHDRSupported))
					{
						LOG.W("CameraController", "(API2)Photo HDR is not supported.");
						ret = false;
					}
				}
				else
				{
					LOG.W("CameraController", "(API2)supportPhotoHDR() no cached parameter. Ignore");
					ret = false;
				}
			}
			else
			{
				if (mCameraParameters == null)
				{
					mCameraParameters = mCamera.getParameters();
				}
				
				PhotoHDRSupported = mCameraParameters.get("hdr-supported");
				if (!"true".equals(PhotoHDRSupported))
				{
					LOG.W("CameraController", "Photo HDR is not supported.");
					ret = false;
				}
			}
		}
		return ret;
	}
	
	private boolean supportSlowMotion()
	{
		String SlowMotionSupported = "";
		// Defaults to supported but ends false unless the flag reads exactly "true". On V2 it also
		// ends false when there are no cached parameters. The 720p, 1080p, video HDR and
		// stabilization checks follow the same rule.
		boolean ret = true;
		
		if(mCameraAPI == CameraAPI.V2)
		{
			if(mCachedCameraParameters != null)
			{
				SlowMotionSupported = mCachedCameraParameters.get("video-slow-motion-supported");
				if(!"true".equals(SlowMotionSupported))
				{
					LOG.W("CameraController", "(API2) Video slow motion is not supported.");
					ret = false;
				}
			}
			else
			{
				LOG.W("CameraController", "(API2)supportSlowMotion() no cached parameter. Ignore");
				ret = false;
			}
		}
		else
		{
			if (mCameraParameters == null)
			{
				mCameraParameters = mCamera.getParameters();
			}
			
			SlowMotionSupported = mCameraParameters.get("video-slow-motion-supported");
			if (!"true".equals(SlowMotionSupported))
			{
				LOG.W("CameraController", "Video slow motion is not supported.");
				ret = false;
			}
		}
		
		return ret;
	}
	
	private boolean supportSmileFromFace()
	{
		String SmileSupported = "";
		boolean ret = false;
		
		if(mCameraAPI == CameraAPI.V2)
		{
			if(mCachedCameraParameters != null)
			{
				SmileSupported = mCachedCameraParameters.get("smileinfo-byface-supported");
				LOG.W("CameraController", "(API2)smileinfo-byface-supported:" + SmileSupported);
				// This flag is compared with "1", not "true" like the other feature flags.
				ret = "1".equals(SmileSupported);
			}
			else
			{
				LOG.W("CameraController","(API2);supportSlowMotion() no cached parameter. Ignore");
				ret = false;
			}
		}
		else
		{
			if (mCameraParameters == null)
			{
				mCameraParameters = mCamera.getParameters();
			}
			
			SmileSupported = mCameraParameters.get("smileinfo-byface-supported");
			LOG.W("CameraController", "smileinfo-byface-supported:" + SmileSupported);
			ret = "1".equals(SmileSupported);
		}
		
		return ret;
	}
	
	private boolean supportVideo720p60fps()
	{
		String v720p60fpsSupported = "";
		boolean ret = true;
		
		if(mCameraAPI == CameraAPI.V2)
		{
			if(mCachedCameraParameters != null)
			{
				v720p60fpsSupported = mCachedCameraParameters.get("video-720p60fps-supported");
				if(!"true".equals(v720p60fpsSupported))
				{
					LOG.W("CameraController", "(API2)Video 720p 60fps is not supported.");
					ret = false;
				}
			}
			else
			{
				LOG.W("CameraController", "(API2)supportVideo720p60fps() no cached parameter. Ignore");
				ret = false;
			}
		}
		else
		{
			if (mCameraParameters == null)
			{
				mCameraParameters = mCamera.getParameters();
			}
			
			v720p60fpsSupported = mCameraParameters.get("video-720p60fps-supported");
			if (!"true".equals(v720p60fpsSupported))
			{
				LOG.W("CameraController", "Video 720p 60fps is not supported.");
				ret = false;
			}
		}
		
		return ret;
	}
	
	private boolean supportVideo1080p60fps()
	{
		String v1080p60fpsSupported = "";
		boolean ret = true;
		
		if(mCameraAPI == CameraAPI.V2)
		{
			if(mCachedCameraParameters != null)
			{
				v1080p60fpsSupported = mCachedCameraParameters.get("video-1080p60fps-supported");
				if(!"true".equals(v1080p60fpsSupported))
				{
					LOG.W("CameraController", "(API2)Video 1080p 60fps is not supported.");
					ret = false;
				}
			}
			else
			{
				LOG.W("CameraController", "(API2)supportVideo1080p60fps() no cached parameter. Ignore");
				ret = false;
			}
		}
		else
		{
			if (mCameraParameters == null)
			{
				mCameraParameters = mCamera.getParameters();
			}
			
			v1080p60fpsSupported = mCameraParameters.get("video-1080p60fps-supported");
			if (!"true".equals(v1080p60fpsSupported))
			{
				LOG.W("CameraController", "Video 1080p 60fps is not supported.");
				ret = false;
			}
		}
		
		return ret;
	}
	
	private boolean supportVideoHDR()
	{
		String vHDRSupported = "";
		boolean ret = true;
		
		if(mCameraAPI == CameraAPI.V2)
		{
			if(mCachedCameraParameters != null)
			{
				vHDRSupported = mCachedCameraParameters.get("video-hdr-supported");
				if(!"true".equals(vHDRSupported))
				{
					LOG.W("CameraController", "(API2)Video HDR is not supported.");
					ret = false;
				}
			}
			else
			{
				LOG.W("CameraController", "(API2)supportVideoHDR() no cached parameter. Ignore");
				ret = false;
			}
		}
		else
		{
			if (mCameraParameters == null)
			{
				mCameraParameters = mCamera.getParameters();
			}
			
			vHDRSupported = mCameraParameters.get("video-hdr-supported");
			if (!"true".equals(vHDRSupported))
			{
				LOG.W("CameraController", "Video HDR is not supported.");
				ret = false;
			}
		}
		
		return ret;
	}
	
	private boolean supportOis()
	{
		String ois_support = "";
		boolean ret = false;
		
		if (mCameraAPI == CameraAPI.V2)
		{
			boolean bSupportOis = false;
			if(mCameraCharacteristics != null)
			{
				List<int[]> SupprotOis = Arrays.asList(mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION));
				// Arrays.asList wraps the whole int[] as one element, so get(0) is the array of
				// stabilization modes. More than one entry means a mode other than the single
				// default is offered.
				if (SupprotOis == null || SupprotOis.get(0).length <= 1)
				{
					bSupportOis = false;
				}
				else
				{
					bSupportOis = true;
				}
			}
			
			if (bSupportOis)
			{
				ret = true;
			}
			else
			{
				LOG.W("CameraController", "(API2)OIS is not supported.");
				ret = false;
			}
		}
		else
		{
			if (mCameraParameters == null)
			{
				mCameraParameters = mCamera.getParameters();
			}
			
			ois_support = mCameraParameters.get("ois_support");
			if ("true".equals(ois_support))
			{
				ret = true;
			}
			else
			{
				LOG.W("CameraController", "OIS is not supported.");
				ret = false;
			}
		}
		
		return ret;
	}
	
	public boolean supportFlashLight()
	{
		boolean ret = false;
		
		if (mCameraAPI == CameraAPI.V2)
		{
			LOG.W("CameraController", "supportFlashLight() - API2.");
			ret = false;
			if(mCameraCharacteristics != null)
			{
				Boolean isFlashSupported = mCameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
				ret = isFlashSupported.booleanValue();
				LOG.V("CameraController", "supportFlashLight() :", isFlashSupported);
			}
		}
		else
		{
			// In V1, flash support depends only on the list built by setSupportedList(). An empty
			// list, including a cleared off-only list, means no flash.
			if (mSupportedFlashModes == null || mSupportedFlashModes.size() == 0)
			{
				ret = false;
			}
			else
			{
				ret = true;
			}
		}
		
		return ret;
	}
	
	private boolean supportVideoStabilization()
	{
		String vstab_support = "";
		boolean ret = true;
		
		if (mCameraAPI == CameraAPI.V2)
		{
			if(mCachedCameraParameters != null)
			{
				vstab_support = mCachedCameraParameters.get("video-stabilization-supported");
				if(!"true".equals(vstab_support))
				{
					LOG.W("CameraController", "(API2)Video Stabilization is not supported.");
					ret = false;
				}
			}
			else
			{
				LOG.W("CameraController", "(API2)supportVideoStabilization() no cached parameter. Ignore");
				ret = false;
			}
		}
		else
		{
			if (mCameraParameters == null)
			{
				mCameraParameters = mCamera.getParameters();
			}
			
			vstab_support = mCameraParameters.get("video-stabilization-supported");
			if (!"true".equals(vstab_support))
			{
				LOG.W("CameraController", "Video Stabilization is not supported.");
				ret = false;
			}
		}
		return ret;
	}
	
    /**
     * A SUPPORT status is returned as cached. A front camera with any other status re-reads the
     * string the main camera stored each time it is asked, defaulting to "false". A main camera
     * returns whatever checkZoeSupportedInternal() parsed.
     */
    public SupportState isZoeSupported()
    {
        SupportState zoeSupported = null;
        
        if (zoeSupportedStatus != null)
        {
            if (zoeSupportedStatus == SupportState.SUPPORT)
            {
                zoeSupported = zoeSupportedStatus;
            }
            else if (mCameraType == CameraType.Front)
            {
                //Front camera reads the status stored by the main camera
                String supported_status = new CameraFeatureFile(CameraApplication.current(), CameraType.Main).getStringValue("zoe-supported", "false");
                zoeSupported = parseSupportedStatus(supported_status);  //Always check latest ZOE status
            }
            else
            {
                //mainCamera always return callback status, let caller decide.
                zoeSupported = zoeSupportedStatus;
            }
        }
        else
        {
            //The case of zoeSupportedStatus is not set yet.
            if (mCameraType.isMainCamera() || zoeSupportedStatus != SupportState.SUPPORT)
            {
                zoeSupported = SupportState.NOT_SUPPORT;
            }
            else
            {
                //frontCamera, not ready
                zoeSupported = SupportState.NOT_READY;
            }
        }
        
        return zoeSupported;
    }
    
    private void checkZoeSupportedInternal()
	{
		// Runs the check only while no status is cached. On V2 with no cached parameters the
		// status stays null, so a later call tries again.
		if(zoeSupportedStatus == null)
		{
			String zoe_support = "";
			
			if (mCameraAPI == CameraAPI.V2)
			{
				if(mCachedCameraParameters != null)
				{
					zoe_support = mCachedCameraParameters.get("zoe-supported");
					// On non-MTK platforms the hardware flag is replaced by "false" when the
					// recorder's ZOE_STORY format equals Integer.MIN_VALUE. Both the parsed status
					// and the stored string then say not supported.
					if (!DisplayDevice.isMTKPlatform() && HtcMediaRecorderUtils.OutputFormat.ZOE_STORY == Integer.MIN_VALUE)
	        		{
						zoe_support = "false";
	        		}
					
					zoeSupportedStatus = parseSupportedStatus(zoe_support);
					
					// Only the main camera writes the raw string. isZoeSupported() on the front
					// camera reads this entry back.
					if (mCameraType == CameraType.Main)
					{
						CameraFeatureFile cameraFeatureFile = new CameraFeatureFile(CameraApplication.current(), CameraType.Main);
						cameraFeatureFile.setStringValue("zoe-supported", zoe_support);
					}
				}
				else
				{
					LOG.W("CameraController", "checkZoeSupportedInternal() no cached parameter. Ignore");
				}	
			}
			else
			{
				if (mCameraParameters == null)
				{
					mCameraParameters = mCamera.getParameters();
				}
				
				zoe_support = mCameraParameters.get("zoe-supported");
				if (!DisplayDevice.isMTKPlatform() && HtcMediaRecorderUtils.OutputFormat.ZOE_STORY == Integer.MIN_VALUE)
        		{
					zoe_support = "false";
        		}
				
				zoeSupportedStatus = parseSupportedStatus(zoe_support);
				
				if(mCameraType == CameraType.Main)
				{
					CameraFeatureFile cameraFeatureFile = new CameraFeatureFile(CameraApplication.current(), CameraType.Main);
					cameraFeatureFile.setStringValue("zoe-supported", zoe_support);
				}
			}
			 
		}
	}

    /**
     * "true" maps to SUPPORT and "na" to NOT_READY. "false", null and any other string map to
     * NOT_SUPPORT.
     */
    private SupportState parseSupportedStatus(String supported_status)
    {
        SupportState zoeSupport = SupportState.NOT_SUPPORT;
        if ("true".equals(supported_status))
        {
            zoeSupport = SupportState.SUPPORT;
        }
        else if ("false".equals(supported_status))
        {
        	zoeSupport = SupportState.NOT_SUPPORT;
        }
        else if ("na".equals(supported_status))
        {
            //base feature not ready
            zoeSupport = SupportState.NOT_READY;
        }
        else
        {
            zoeSupport = SupportState.NOT_SUPPORT;
        }
        return zoeSupport;
    }

	private void setSupportedList()
	{
		// The V2 lists are filled by setSupportedListAPI2(); the code below only handles V1
		// parameters.
		if (mCameraAPI == CameraAPI.V2) {
			setSupportedListAPI2();
		} else {
			// With no parameters, every supported list and default keeps its previous value.
			if (mCameraParameters == null)
	    	{
				LOG.E("CameraController", "setSupportedList() - mCameraParameters = null");
	    		return;
	    	}
			
			mSupportedFlashModes = mCameraParameters.getSupportedFlashModes();
			if (mSupportedFlashModes == null || mSupportedFlashModes.size() == 0)
			{
				LOG.W("CameraController", "setSupportedList() - Not support flash mode (" + mCameraType + ")"  + (mSupportedFlashModes != null ? ", Size: 0" : ""));
			}
			else if(mSupportedFlashModes.size() == 1 && mSupportedFlashModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))
			{
				LOG.W("CameraController", "setSupportedList() - Not support flash mode (" + mCameraType + "), only off supported");
				// A list holding only "off" is emptied, so the V1 branch of supportFlashLight()
				// treats this camera as having no flash.
				mSupportedFlashModes.clear();
			}
			
			// Records whatever flash mode the parameters hold at the moment this runs.
			// mDefaultFocusMode is recorded the same way.
			mDefaultFlashMode = mCameraParameters.getFlashMode();
			
			mSupportedFocusModes = mCameraParameters.getSupportedFocusModes();
			if (mSupportedFocusModes == null || mSupportedFocusModes.size() == 0)
			{
				mAutoFocusSupported = false;
				LOG.E("CameraController", "setSupportedList() - SupportedList.FocusModes == null");
			}
			else if ((mSupportedFocusModes.size() == 1 && mSupportedFocusModes.get(0).equals(Camera.Parameters.FOCUS_MODE_FIXED)) ||
					 (mSupportedFocusModes.size() == 1 && mSupportedFocusModes.get(0).equals(Camera.Parameters.FOCUS_MODE_INFINITY)))
			{
				// A single fixed or infinity focus mode means the lens cannot be focused, so auto
				// focus is reported as unsupported.
				LOG.V("CameraController", "setSupportedList() - mAutoFocusSupported is false");
				mAutoFocusSupported = false;
			}
			else
			{
				mAutoFocusSupported = true;
				LOG.V("CameraController", "setSupportedList() - mAutoFocusSupported is true");
			}
			
			mDefaultFocusMode = mCameraParameters.getFocusMode();
			
			mSupportedWhiteBalance = mCameraParameters.getSupportedWhiteBalance();
			if (mSupportedWhiteBalance == null || mSupportedWhiteBalance.size() == 0)
			{
				LOG.W("CameraController", "setSupportedList() - No supported white balance (" + mCameraType + ")");
			}
	        
	        mSupportedEffects = mCameraParameters.getSupportedColorEffects();
			if (mSupportedEffects == null || mSupportedEffects.size() == 0)
			{
				LOG.W("CameraController", "setSupportedList() - No supported effects (" + mCameraType + ")");
			}
	        
	        mSupportedAntibanding = mCameraParameters.getSupportedAntibanding();
			if (mSupportedAntibanding == null || mSupportedAntibanding.size() == 0)
			{
				LOG.W("CameraController", "setSupportedList() - No supported anti-banding (" + mCameraType + ")");
			}
	        
	        mSupportedSceneModes = mCameraParameters.getSupportedSceneModes();
			if (mSupportedSceneModes == null || mSupportedSceneModes.size() == 0)
			{
				LOG.W("CameraController", "setSupportedList() - No supported scene mode (" + mCameraType + ")");
			}
			else
			{
				boolean bSupportManualMode = false;
				for(int idxMode=0; idxMode<mSupportedSceneModes.size(); idxMode++)
				{
					//Check whether manual scene mode is already supported
					if(mSupportedSceneModes.get(idxMode).equals("manual"))
					{
						bSupportManualMode = true;
						break;
					}
				}
				// "manual" is appended when absent, so it is listed for every camera that reports
				// at least one scene mode. A null or empty list is left without it.
				if(!bSupportManualMode)
				{
					mSupportedSceneModes.add("manual");
				}
			}
		}
	}
}
