package com.htc.camera2;

import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import java.util.ArrayList;
import java.util.List;

public class CameraController
{
  // ------------------------------------------------
  // Inner class
  // ------------------------------------------------
  
  // Pending request property, applied once the preview request exists
  private static class PropPair
  {
    public CaptureRequest.Key key  = null;
    public Object             value  = null;
    /**
     * 0 means a standard key. Non-zero IDs mark vendor keys that need separate handling when
     * applied.
     */
    public int                nCustomKeyID = 0;     // ID for a custom key which is not in CaptureRequest.Key
    
    public PropPair(CaptureRequest.Key key, Object value)
    {
      this.key = key;
      this.value = value;
    }
    
    public PropPair(CaptureRequest.Key key, Object value, int nCustomKeyID)
    {
      this.key = key;
      this.value = value;
      this.nCustomKeyID = nCustomKeyID;
    }
  }

  private final CaptureSessionType  mCaptureSessionType;
  private final CameraType          mCameraType;

  private volatile android.hardware.Camera     mCamera;

  // CameraParameters and relative cached variables:
  private Camera.Parameters         mCameraParameters = null;
  private static CameraAPI                    mCameraAPI = CameraAPI.V1;
  private HTCCameraParameter        mCachedCameraParameters;      // API2

  private CaptureRequest.Builder    mPreviewRequestBuilder;
  private CameraCaptureSession.CaptureCallback mPreviewCaptureCallback;
  private Handler                   mBackgroundHandler;

  private CaptureRequest.Key<int[]> mCaptureRequestKey_WhiteBalance;
  private Long                      mCam2ShutterSpeedThreshold;
  private TakePictureParams         mTakePictureParams;

  private Boolean                   mAutoFocusSupported;
  private String                    mDefaultFlashMode;
  private String                    mDefaultFocusMode;
  private String                    mFlashMode;
  private List<Camera.Area>         mFocusAreas;
  private Boolean                   mIsAutoExposureLocked;
  private List<String>              mSupportedAntibanding;
  private List<String>              mSupportedEffects;
  private List<String>              mSupportedFlashModes;
  private List<String>              mSupportedFocusModes;
  private List<String>              mSupportedSceneModes;
  private List<String>              mSupportedWhiteBalance;
  private String                    mWhiteBalance;

  // API2 ONLY
  private static CameraCaptureSession mCaptureSession;
  private final static Object       mcameraAPI2StateLock = new Object();
  private final static Object       mListPrePreviewPropsLock = new Object();
  /**
   * Static and guarded by mListPrePreviewPropsLock. Holds properties set before the preview
   * request builder exists.
   */
  private static List<PropPair>     mListPrePreviewProps = new ArrayList<PropPair>();

  
  // ------------------------------------------------------------------------------------------------
  // Picture Taking:
  

  private void setupTakePictureRequest(CaptureRequest.Builder builder, boolean useIsoBoost) 
  {
    // Set manual settings according to the stored parameters
    boolean bNeedAWBModeOff = false;
    boolean bNeedAFModeOff  = false;
    boolean bNeedAEModeOff  = false;
    boolean bHasManualSetting = false;

    // With no stored parameters or no builder, the builder is left untouched and the capture
    // proceeds with its current settings.
    if (mTakePictureParams ==  null)
    {
      LOG.E( "CameraController", "setupTakePictureRequest() mTakePictureParams is null" );
    }
    else if (builder == null)
    {
      LOG.E( "CameraController", "setupTakePictureRequest() builder is null" );
    }
    else
    {
      // Manual white balance needs the custom key. Without it the value is skipped and AWB stays
      // auto.
      if (mTakePictureParams.manualWhitebalance != null && mCaptureRequestKey_WhiteBalance != null)
      {
        LOG.V( "CameraController", "setupTakePictureRequest() manualWhitebalance:", mTakePictureParams.manualWhitebalance );
        builder.set(mCaptureRequestKey_WhiteBalance, mTakePictureParams.manualWhitebalance);
        
        // Set the flag since the AWB value is given
        bNeedAWBModeOff = true;
        bHasManualSetting = true;
      }

      if (mTakePictureParams.manualEV != null)
      {
        LOG.V( "CameraController", "setupTakePictureRequest() manualEV:", mTakePictureParams.manualEV );
        // Apply the desired exposure compensation setting:
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mTakePictureParams.manualEV);
        bHasManualSetting = true;
      }

      // Only one of the three exposure branches runs. ISO plus shutter together take precedence
      // over either one alone.
      if ((mTakePictureParams.manualISO != null) && (mTakePictureParams.manualShutterSpeed != null))
      {
        // Turn off AE since manual ISO/shutter speed is given:
        LOG.V( "CameraController", "setupTakePictureRequest() manualISO:", mTakePictureParams.manualISO, 
               " manualShutterSpeed:", mTakePictureParams.manualShutterSpeed );
        if (useIsoBoost) {
          SetISOWithBoost(builder, mTakePictureParams.manualISO);
        }
        else
          builder.set(CaptureRequest.SENSOR_SENSITIVITY, mTakePictureParams.manualISO);
        builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, mTakePictureParams.manualShutterSpeed);
        
        // This overrides any manualEV applied above, so exposure compensation is ignored once both
        // ISO and shutter speed are fixed.
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,0);
        
        // Set the flag since the AE value is given
        bNeedAEModeOff = true;
        bHasManualSetting = true;
      }
      else if (mTakePictureParams.manualISO != null)
      {
        LOG.V( "CameraController", "setupTakePictureRequest() manualISO:", mTakePictureParams.manualISO, 
            " manualISO_TargetShutterSpeed:", mTakePictureParams.manualISO_TargetShutterSpeed);
        if (useIsoBoost)
          SetISOWithBoost(builder, mTakePictureParams.manualISO);
        else      
          builder.set(CaptureRequest.SENSOR_SENSITIVITY, mTakePictureParams.manualISO);
        // With ISO alone, the exposure time comes from manualISO_TargetShutterSpeed rather than
        // the user. The manual EV is kept here, unlike the ISO plus shutter branch.
        builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, mTakePictureParams.manualISO_TargetShutterSpeed);

        // Apply the manual EV, or 0 if none is given
        LOG.V( "CameraController", "setupTakePictureRequest() set manualEV:", mTakePictureParams.manualEV );
        if (mTakePictureParams.manualEV != null) {
          builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mTakePictureParams.manualEV);          
        } else {
          builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,0);          
        }
        
        // Turn off auto exposure modes:
        // Set the flag since the AE value is given
        bHasManualSetting = true;
        
        bNeedAEModeOff = true;
      }
      else if (mTakePictureParams.manualShutterSpeed != null)
      {
        // Auto-unboxes, so a null manualShutterSpeed_TargetISO throws NullPointerException here.
        // This applies even when custom ISO/shutter speed is off.
        int nApplyISO = mTakePictureParams.manualShutterSpeed_TargetISO;
        // With custom ISO/shutter speed, scale the target ISO down for shutter speeds above the threshold
        if ( isUseCustomIsoShutterspeed( ))
        {
          // check if shutter speed is over threshold, then apply setting ISO.
          if (mCam2ShutterSpeedThreshold != null)
          {
            // The non-zero check matters: a zero shutter speed would divide to infinity, and the
            // int cast would turn that into Integer.MAX_VALUE. A shutter at or below the threshold
            // keeps the target ISO unchanged.
            if (mTakePictureParams.manualShutterSpeed.longValue() != 0L && mTakePictureParams.manualShutterSpeed > mCam2ShutterSpeedThreshold) {
              // Computed in double so the product cannot overflow a long, then truncated toward
              // zero. The ISO scales down in proportion to how far the shutter exceeds the
              // threshold. Example: target ISO 800, threshold 125000000, shutter 500000000 gives
              // 800 * 125000000 / 500000000 = 200.
              nApplyISO = (int)(mTakePictureParams.manualShutterSpeed_TargetISO.doubleValue() * mCam2ShutterSpeedThreshold.longValue() / mTakePictureParams.manualShutterSpeed.longValue());
              LOG.V( "CameraController", "setupTakePictureRequest() nApplyISO:", nApplyISO );
            } else {
              LOG.W( "CameraController", "setupTakePictureRequest() mCam2ShutterSpeedThreshold:"+mCam2ShutterSpeedThreshold );
            }
          }
          else
          {
            LOG.W( "CameraController", "setupTakePictureRequest() mCam2ShutterSpeedThreshold is null");
          }
        }
        
        LOG.V( "CameraController", "setupTakePictureRequest() manualShutterSpeed:", mTakePictureParams.manualShutterSpeed,  
                    " manualShutterSpeed_TargetISO:", mTakePictureParams.manualShutterSpeed_TargetISO, " nApplyISO:", nApplyISO );
        builder.set(CaptureRequest.SENSOR_SENSITIVITY, nApplyISO);
        builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, mTakePictureParams.manualShutterSpeed);

        // Apply the manual EV, or 0 if none is given
        LOG.V( "CameraController", "setupTakePictureRequest() set manualEV:", mTakePictureParams.manualEV );
        if (mTakePictureParams.manualEV != null) {
          builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, mTakePictureParams.manualEV);
        } else {
          builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,0);          
        }
        // Set the flag since the AE value is given
        bHasManualSetting = true;
        
        bNeedAEModeOff = true;
      }
      
      if (mTakePictureParams.manualFocusDistance != null)
      {
        LOG.V( "CameraController", "setupTakePictureRequest() manualFocusDistance:", mTakePictureParams.manualFocusDistance );
        builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, mTakePictureParams.manualFocusDistance);
        
        // Set the flag since the AF value is given
        bNeedAFModeOff = true;
        bHasManualSetting = true;
      }
      
      if (mTakePictureParams.rectZoomCrop != null)
      {
        LOG.V( "CameraController", "setupTakePictureRequest() rectZoomCrop:", mTakePictureParams.rectZoomCrop );
        builder.set(CaptureRequest.SCALER_CROP_REGION, mTakePictureParams.rectZoomCrop);
        
        bHasManualSetting = true;
      }
      
      if (mCaptureSessionType.equals(CaptureSessionType.CaptureSession_Video))
      {
        // get flash mode from the preview request and then set it to take picture request
        builder.set(CaptureRequest.FLASH_MODE, mPreviewRequestBuilder.get(CaptureRequest.FLASH_MODE));
      }
      else
      {
        // mFlashMode must be non-null. Every value other than "off" maps to a single flash.
        if (mFlashMode.equals("off"))
        {
          builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
        }
        else
        {
          builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_SINGLE);
        }
      }
      
      
      
      LOG.V( "CameraController", "setupTakePictureRequest()",
             " AWB_OFF:", bNeedAWBModeOff,
             " AF_OFF:", bNeedAFModeOff,
             " AE_OFF:", bNeedAEModeOff,
             " CONTROL_MODE_OFF:", bHasManualSetting );

      // AWB mode is always written. Without a manual white balance this forces auto, replacing any
      // AWB mode already in the builder.
      builder.set(CaptureRequest.CONTROL_AWB_MODE, bNeedAWBModeOff ? CaptureRequest.CONTROL_AWB_MODE_OFF : CaptureRequest.CONTROL_AWB_MODE_AUTO);
               
      // When there is no manual focus and no focus areas, the builder's existing AF mode is left
      // as is.
      if (bNeedAFModeOff)
      {
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
      }
      else if (mFocusAreas != null)
      {
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
      }

      // In a video session AE mode is never written, so manual ISO/shutter values rely on the AE
      // mode already in the builder.
      if (!mCaptureSessionType.equals(CaptureSessionType.CaptureSession_Video))
        builder.set(CaptureRequest.CONTROL_AE_MODE, bNeedAEModeOff ? CaptureRequest.CONTROL_AE_MODE_OFF : getAEEnableAPI2Value(mFlashMode, true).intValue() );

      // AE lock is only copied for video sessions.
      if (mIsAutoExposureLocked != null && mCaptureSessionType.equals(CaptureSessionType.CaptureSession_Video))
      {
        builder.set(CaptureRequest.CONTROL_AE_LOCK, mIsAutoExposureLocked);
      }
    }
  }
  
  // -----------------------------

  public SettingInfo getSettingsInfoAPI2(String setting)
  {
    // With no cached parameters this returns an all-zero SettingInfo, not null. Null is returned
    // only for an unrecognised setting name. A null setting throws.
    SettingInfo info = new SettingInfo();

    if (mCachedCameraParameters != null)
    {
      LOG.V( "CameraController", "getSettingsInfoAPI2()" );
      if (setting.equals("exposure-compensation"))
      {
        try
        {
          // If a getter throws, the fields set before it keep their values and the rest stay 0.
          info.setMin( mCachedCameraParameters.getMinExposureCompensation());
          info.setMax( mCachedCameraParameters.getMaxExposureCompensation());
          info.setStep( mCachedCameraParameters.getExposureCompensationStep());
          info.setDefault( 0 );
          
          info.setCurrent( mCachedCameraParameters.getExposureCompensation());
        }
        catch(Exception e)
        {
          LOG.E( "CameraController", "exposure-compensation: set value failed !!", e );
        }
      }
      else if (setting.equals("saturation"))
      {
        int min = 0;
        int max = 0;

        // set min, max value
        try
        {
          min = mCachedCameraParameters.getInt("saturation-min");
          max = mCachedCameraParameters.getInt("saturation-max");
          LOG.V( "CameraController", "saturation-min:" +min+",saturation-max:"+max);
          info.setMin(min);
          info.setMax(max);
        }
        catch (Exception e)
        {
          // Fallback range when the keys are missing or unparsable. The step is fixed at 5
          // whatever range is reported.
          min = 0;
          max = 25;
          info.setMin(min); 
          info.setMax(max);
          LOG.E( "CameraController", "saturation: set min, max value failed !!", e );
        }

        // set step value
        info.setStep(5);

        // set default value
        try
        {
          int def = mCachedCameraParameters.getInt("saturation-def");
          LOG.V( "CameraController", "saturation-def:" +def);
          info.setDefault(def);
        }
        catch (Exception e)
        {
          // Default and current fall back to 5 for saturation and contrast, but to 15 for
          // sharpness.
          info.setDefault(5);      
          LOG.E( "CameraController", "saturation: set default value failed !!", e );
        }

        // set current value
        try
        {
          int cur  = mCachedCameraParameters.getInt("saturation");
          LOG.V( "CameraController", "current saturation:" +cur);
          info.setCurrent(cur);
        }
        catch (Exception e)
        {
          info.setCurrent(5);
          LOG.E( "CameraController", "saturation: set current value failed !!", e );
        }
      }
      else if (setting.equals("contrast"))
      {
        int min = 0;
        int max = 0;

        // set min, max value
        try
        {
          min = mCachedCameraParameters.getInt("contrast-min");
          max = mCachedCameraParameters.getInt("contrast-max");
          LOG.V( "CameraController", "contrast-min:" +min+",contrast-max:"+max);
          info.setMin(min);
          info.setMax(max);
        }
        catch (Exception e)
        {
          min = 0;
          max = 25;
          info.setMin(min); 
          info.setMax(max);
          LOG.E( "CameraController", "contrast: set min, max value failed !!", e );
        }

        // set step value
        info.setStep(5);

        // set default value
        try
        {
          String def = mCachedCameraParameters.get("contrast-def");
          // Read as a string and parsed, so a missing or non-numeric value throws and falls back
          // to 5.
          int defInt = Integer.parseInt(def);
          LOG.V( "CameraController", "contrast-def int: " +defInt);
          info.setDefault(defInt);
        }
        catch (Exception e)
        {
          info.setDefault(5);      
          LOG.E( "CameraController", "contrast: set default value failed !!", e );
        }

        // set current value
        try
        {
          int cur  = mCachedCameraParameters.getInt("contrast");
          LOG.V( "CameraController", "current contrast:" +cur);
          info.setCurrent(cur);
        }
        catch (Exception e)
        {
          info.setCurrent(5);
          LOG.E( "CameraController", "contrast: set current value failed !!", e );
        }
      }    
      else if (setting.equals("sharpness"))
      {
        int min = 0;
        int max = 0;

        // set min, max value
        try
        {
          min = mCachedCameraParameters.getInt("sharpness-min");
          max = mCachedCameraParameters.getInt("sharpness-max");
          LOG.V( "CameraController", "sharpness-min:" +min+",sharpness-max:"+max);
          info.setMin(min);
          info.setMax(max);
        }
        catch (Exception e)
        {
          min = 0;
          max = 25;
          info.setMin(min);
          info.setMax(max);
          LOG.E( "CameraController", "sharpness: set min, max value failed !!", e );
        }

        // set step value
        info.setStep(5);

        // set default value
        try
        {
          int def = mCachedCameraParameters.getInt("sharpness-def");
          LOG.V( "CameraController", "sharpness-def:" +def);
          info.setDefault(def);
        }
        catch (Exception e)
        {
          info.setDefault(15);      
          LOG.E( "CameraController", "sharpness: set default value failed !!", e );
        }

        // set current value
        try
        {
          int cur  = mCachedCameraParameters.getInt("sharpness");
          LOG.V( "CameraController", "current sharpness:" +cur);
          info.setCurrent(cur);
        }
        catch (Exception e)
        {
          info.setCurrent(15);
          LOG.E( "CameraController", "sharpness: set current value failed !!", e );
        }
      }
      else if (setting.equals("taking-picture-zoom"))
      {
        try
        {
          info.setMin(0);
          info.setMax( mCachedCameraParameters.getMaxZoom());
        }
        catch(Exception e)
        {
          info.setMin(0);
          // Fallback zoom range 0..30 when getMaxZoom fails.
          info.setMax(30);
        }

        info.setStep(1);
        info.setDefault( 0 );

        try
        {
          info.setCurrent( mCachedCameraParameters.getInt("taking-picture-zoom"));
        }
        catch(Exception e)
        {
          info.setCurrent( 0 );
        }
      }
      else 
      {
        // An unknown setting name returns null, so callers must check.
        info = null;
      }
    }
    else
    {
      LOG.V( "CameraController", "getSettingsInfoAPI2() mCachedCameraParameters is null. Ignore." );
    }
     
    return info;
  }
  
  /**
   * Value holder for a slider-style setting. Only min and max have getters. The step is a float,
   * the other values are ints.
   */
  public static class SettingInfo 
  {
      private int min_value = 0; 
      private int max_value = 0; 
      private float step = 0; // camera 2 is float 
      private int default_value = 0; 
      private int current_value = 0;
      public SettingInfo()
      {
      }
      public int getMin()
      {
        return min_value;
      }
      public int getMax()
      {
        return max_value;
      }
        
      public void setMin(int min)
      {
        min_value = min;
      }
      public void setMax(int max)
      {
        max_value = max;
      }
      public void setStep(float value)
      {
        step = value;
      }
      public void setDefault(int value)
      {
        default_value = value;
      }
      public void setCurrent(int value)
      {
        current_value = value;
      }
      @Override
      public String toString()
      {
        String s = "min: " + this.min_value;
        s += ", max: " + this.max_value;
        s += ", step: " + this.step;
        s += ", default: " + this.default_value;
        s += ", current: " + this.current_value;          
        return s;
      }
  }
  
  

  /**
  * SetSupportedList()
  *    Initialize the supported lists according parameters to be used.
  */
  private void setSupportedListAPI2()
  {
    // Only runs for the V2 API with cached parameters, otherwise every supported list keeps its
    // previous value.
    if (mCameraAPI != CameraAPI.V2)
    {
      LOG.E( "CameraController", "setSupportedListAPI2() - mCameraAPI is not V3. Ignore" );
    }
    else if (mCachedCameraParameters == null)
    {
      LOG.E( "CameraController", "setSupportedListAPI2() - mCachedCameraParameters = null" );
    }
    else
    {
      //
      // Flash Modes
      //
      mSupportedFlashModes = mCachedCameraParameters.getSupportedFlashModes();
  
      if ((mSupportedFlashModes == null) || (mSupportedFlashModes.size() == 0))
      {
        LOG.W( "CameraController", "setSupportedList() - Not support flash mode (" + mCameraType + ")" + ((mSupportedFlashModes!=null)?", Size: 0":"") );
      }
      else if ((mSupportedFlashModes.size() == 1) && (mSupportedFlashModes.get(0).equals( "off" )))
      {
        LOG.W( "CameraController", "setSupportedList() - Not support flash mode (" + mCameraType + "), only off supported" );
        // A list holding only "off" is cleared, so callers see the same empty list as a camera
        // with no flash.
        mSupportedFlashModes.clear();
      }
  
      mDefaultFlashMode = mCachedCameraParameters.getFlashMode();
  
      //
      // Focus Modes
      //
      if (FeatureConfig.isEnableReprocessableCaptureSession( mCameraType ))
      {
        // Unchecked cast: the parameter must actually hold a List of String or a later access
        // fails.
        mSupportedFocusModes = (List<String>) getCamera2Parameter("supported_af_mode");
      }
      else
        mSupportedFocusModes = mCachedCameraParameters.getSupportedFocusModes();
      
      if ((mSupportedFocusModes == null) || (mSupportedFocusModes.size() == 0))
      {
        mAutoFocusSupported = false;
        LOG.E( "CameraController", "setSupportedList() - SupportedList.FocusModes == null" );
      }
      else if (((mSupportedFocusModes.size() == 1) && (mSupportedFocusModes.get(0).equals( "fixed" ))) 
             ||((mSupportedFocusModes.size() == 1) && (mSupportedFocusModes.get(0).equals( "infinity" ))))
      {
        mAutoFocusSupported = false;
        LOG.V( "CameraController", "setSupportedList() - mAutoFocusSupported is false" );
      }
      else
      {
        mAutoFocusSupported = true;
        LOG.V( "CameraController", "setSupportedList() - mAutoFocusSupported is true" );
      }
  
      mDefaultFocusMode = mCachedCameraParameters.getFocusMode();
  
      //
      // White balance
      //
      mSupportedWhiteBalance = mCachedCameraParameters.getSupportedWhiteBalance();
      if ((mSupportedWhiteBalance == null) || (mSupportedWhiteBalance.size() == 0))
        LOG.W( "CameraController", "setSupportedList() - No supported white balance (" + mCameraType + ")" );
  
      //
      // Effects
      //
      mSupportedEffects = mCachedCameraParameters.getSupportedColorEffects();
      if ((mSupportedEffects == null) || (mSupportedEffects.size() == 0))
        LOG.W( "CameraController", "setSupportedList() - No supported effects (" + mCameraType + ")" );
  
      //
      // Anti-banding
      //
      mSupportedAntibanding = mCachedCameraParameters.getSupportedAntibanding();
      if ((mSupportedAntibanding == null) || (mSupportedAntibanding.size() == 0))
        LOG.W( "CameraController", "setSupportedList() - No supported anti-banding (" + mCameraType + ")" );
      
      
      //
      // Scene mode
      //
      mSupportedSceneModes = mCachedCameraParameters.getSupportedSceneModes();
      if ((mSupportedSceneModes == null) || (mSupportedSceneModes.size() == 0))
        LOG.W( "CameraController", "setSupportedList() - No supported scene mode (" + mCameraType + ")" );
    }
  }
  

  public void setColorTemperature(String key, String val)
  {
    throwIfClosed();
    // The caller's value is stored before "auto" is rewritten to "-1".
    mWhiteBalance = val;
    if (mCameraAPI == CameraAPI.V2)
    {
      LOG.E( "CameraController", "setColorTemperature() - API2. value:"+val );
      try
      {
        // "auto" is passed to the custom white balance handling as -1
        val = val.equals("auto")?"-1":val;
        if (mCaptureRequestKey_WhiteBalance == null) 
        { 
          GetAPI2CustomCaptureRequestKeys();
        }
        // With no session or builder yet, the setting is queued and applied once the preview
        // request exists.
        if (mCaptureSession != null && mPreviewRequestBuilder != null)
        {
          synchronized (mcameraAPI2StateLock)
          {
            if (mCaptureRequestKey_WhiteBalance != null)
            {
              if (val.equals("-1")) // auto case
              {
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
                // mTakePictureParams must be non-null on both paths. Clearing manualWhitebalance
                // makes the next still capture fall back to auto AWB.
                mTakePictureParams.manualWhitebalance = null;
              }
              else
              {
                // Only the first element carries the temperature, and the other three stay 0.
                int[] Paramvalue = new int[4];
                Paramvalue[0] = Integer.valueOf(val);
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF);
                // The same array is shared with mTakePictureParams, so still captures use the same
                // white balance as the preview.
                mPreviewRequestBuilder.set(mCaptureRequestKey_WhiteBalance, mTakePictureParams.manualWhitebalance = Paramvalue);
              }
              
              
  
              // The repeating request is rebuilt so preview frames pick up the new AWB. This is
              // done under mcameraAPI2StateLock to serialise with other preview updates.
              mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
            }
            else
            {
              LOG.W( "CameraController", "setColorTemperature() - API2. mCaptureRequestKey_WhiteBalance is null" );
            }
  
          }
        }
        else
        {
          LOG.W( "CameraController", "setColorTemperature() - API2. mPreviewRequestBuilder or mCaptureSession is null" );
          // The queue and its lock are static, so pending properties are shared by every
          // controller. Entries are appended, so repeated calls before preview queue every value
          // in order.
          if (mListPrePreviewProps != null)
          {
            synchronized (mListPrePreviewPropsLock)
            {
              if (val.equals("-1")) // auto case
              {
                mListPrePreviewProps.add(new PropPair(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO));
                mTakePictureParams.manualWhitebalance = null;
              }
              else
              {
                int[] Paramvalue = new int[4];
                Paramvalue[0] = Integer.valueOf(val);
                mListPrePreviewProps.add(new PropPair(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF));
                // Custom ID 1 marks the vendor white-balance key, which is not a standard
                // CaptureRequest.Key.
                mListPrePreviewProps.add(new PropPair(mCaptureRequestKey_WhiteBalance, mTakePictureParams.manualWhitebalance=Paramvalue, 1));               
              }
            }
          }
        }
      }
      catch (CameraAccessException e)
      {
        LOG.E( "CameraController", "setColorTemperature()- API2. exception:", e );
      }
      catch (IllegalStateException e)
      {
        LOG.E( "CameraController", "setColorTemperature()- API2. exception:", e );
      }
    }
    else
    {
      // V1 path: parameters are fetched lazily, which requires mCamera to be open. The change is
      // only applied to the cached Parameters object here.
      if (mCameraParameters == null) mCameraParameters = mCamera.getParameters();
      mCameraParameters.set(key,val);
    }
  
    
  }
  
}
