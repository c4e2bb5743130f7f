package com.htc.camera2;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;
import com.htc.camera2.hdr.AutoHdrParameter;
import com.htc.camera2.hdr.AutoHdrQtype;
import com.htc.camera2.superphoto.CustomParameters;
import java.util.List;

public class CameraController {

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static CameraCaptureSession mCaptureSession;
    private static final Object mcameraAPI2StateLock = new Object();
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private final CameraType mCameraType;
    private Handler mBackgroundHandler;
    private CaptureRequest.Key<int[]> mCaptureRequest_SwithcYuvPP;
    // for HDR
    private AutoHdrQtype m_CurrentQtype;
    private int          m_CurrentFrameValid;
    public CaptureResult.Key<int[]> mCaptureResultKey_Q_Type_and_Frame_Valid;
    private CaptureResult.Key<int []> mCaptureResultKey_Hdr_DRcheckerResult = null;
    private CameraCharacteristics mCameraCharacteristics;
    private CameraCaptureSession.CaptureCallback mPreviewCaptureCallback;
    private AutoHdrParameter m_AutoHdrParameter;
    private CacheHdrInfoManager mCacheHdrInfoManager;
    private CameraCharacteristics.Key<long[]> mCameraCharacteristicsKey_Denoise_ExpTime_Threshold = null;
    private CameraCharacteristics.Key<int []> mCameraCharacteristicsKey_BurstShot_Skip_Duration = null;
    private Integer mBurstShotSkipDuration;
    private boolean mEnabledSwitchYuvPP;
    private boolean mIsVideoAPI21080p60fpsSupported = false;

    private CaptureResult.Key<int [] > mCaptureResultKey_PhotoSolid_Parameters;
    private CaptureResult.Key<long [] > mCaptureResultKey_LowLight_AEX_ExposureTime;
    private CaptureResult.Key<int [] > mCaptureResultKey_LowLight_AEX_Sensitivity;
    private CaptureResult.Key<int [] > mCaptureResultKey_SuperPhoto_Parameters;
    private CameraCharacteristics.Key<int []> mCameraCharacteristicsKey_UseCustomISOAndShutter = null;
    private CaptureResult.Key<int [] > mCaptureResultKey_lcdFlash_Color;
    private int mRetinaFlashlightColor;
    private CameraCharacteristics.Key<int []> mCameraCharacteristicsKey_SupportVideo1080P60FPS = null;

    private CustomParameters mCustomParameters;

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // HDR
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void GetAutoHdrCustomCaptureResult(CaptureResult captureResult)
    {
        // Rebuilds the HDR, PhotoSolid, low-light and SuperPhoto parameters from one capture
        // result. It returns early with no state change when the result is null or reprocessable
        // sessions are disabled for this camera.
        if(captureResult == null)
        {
            LOG.E("CameraController","GetAutoHdrCustomCaptureResult() - captureResult is null.");
            return ;
        }


        if(!FeatureConfig.isEnableReprocessableCaptureSession(mCameraType))
        {
            return ;
        }


        if (m_AutoHdrParameter != null) {
            m_CurrentQtype = m_AutoHdrParameter.getQType();

        }

        if (m_AutoHdrParameter != null) {
            m_CurrentFrameValid = m_AutoHdrParameter.getFrameValid();
        }

        boolean bOldPreCaptureAFTimeout = false;
        if(m_AutoHdrParameter != null)
            bOldPreCaptureAFTimeout = m_AutoHdrParameter.getPreCaptureAFTimeout();

        // A fresh parameter object is built for each result. Only the pre-capture AF timeout flag
        // carries over, so Q type and frame valid are read above first and serve as the previous
        // frame's values for the change logs.
        m_AutoHdrParameter = new AutoHdrParameter();

        m_AutoHdrParameter.setPreCaptureAFTimeout(bOldPreCaptureAFTimeout);

        // Key lookup is retried on every result for as long as any of these keys is still null.
        if(mCaptureResultKey_Q_Type_and_Frame_Valid == null || mCaptureResultKey_Hdr_DRcheckerResult == null ||
           mCaptureResultKey_PhotoSolid_Parameters == null || mCaptureResultKey_LowLight_AEX_ExposureTime == null ||
           mCaptureResultKey_LowLight_AEX_Sensitivity == null)
            GetAPI2CustomCaptureRequestKeys();

        if(mCaptureResultKey_Q_Type_and_Frame_Valid!=null)
        {
            int tmpArray[] = captureResult.get(mCaptureResultKey_Q_Type_and_Frame_Valid);

            if(tmpArray == null)
                LOG.E("CameraController","GetAutoHdrCustomCaptureResult() - Q type parameter queried from driver is null");
            else
            {
                m_AutoHdrParameter.setQTypeFrameValidParam(tmpArray);

                // m_CurrentQtype is null on the first result, so no change is logged then.
                if(m_CurrentQtype != null && m_CurrentQtype != m_AutoHdrParameter.getQType())
                    LOG.W("CameraController","GetAutoHdrCustomCaptureResult() Q type changed. " + m_CurrentQtype.ordinal() + " to " + m_AutoHdrParameter.getQType().ordinal());
                // FrameValid is compared only when the driver array has at least two entries.
                if(tmpArray.length >= 2 && m_CurrentFrameValid != m_AutoHdrParameter.getFrameValid())
                    LOG.W("CameraController","GetAutoHdrCustomCaptureResult() FrameValid changed. " + m_CurrentFrameValid + " to " + m_AutoHdrParameter.getFrameValid());
            }
        }

        if(mCaptureResultKey_Hdr_DRcheckerResult!=null)
        {
            int tmpArray[] = captureResult.get(mCaptureResultKey_Hdr_DRcheckerResult);

            if(tmpArray == null)
                LOG.E("CameraController","GetAutoHdrCustomCaptureResult() - Hdr parameter queried from driver is null");
            else
            {
                m_AutoHdrParameter.setHdrParams(tmpArray);
            }
        }

        if(mCaptureResultKey_PhotoSolid_Parameters!=null)
        {
            int tmpArray[] = captureResult.get(mCaptureResultKey_PhotoSolid_Parameters);

            if(tmpArray == null)
                LOG.E("CameraController","GetAutoHdrCustomCaptureResult() - PhotoSolid parameter queried from driver is null");
            else
            {
                m_AutoHdrParameter.setPhotoSolidParams(tmpArray);
            }
        }

        if((mCaptureResultKey_LowLight_AEX_ExposureTime !=null) && (mCaptureResultKey_LowLight_AEX_Sensitivity !=null))
        {
            long tmpArray[] =  captureResult.get(mCaptureResultKey_LowLight_AEX_ExposureTime);
            int iso[] =  captureResult.get(mCaptureResultKey_LowLight_AEX_Sensitivity);


            if(tmpArray == null)
            {
               LOG.E("CameraController","GetAutoHdrCustomCaptureResult() - Lowlight AEX exposureTime queried from driver is null");
            }

            if(iso == null)
            {
                LOG.E("CameraController","GetAutoHdrCustomCaptureResult() - Lowlight Iso queried from driver is null");
            }

            // Low-light values are applied only as a pair. If either array is missing, neither is
            // set.
            if(tmpArray != null && iso != null)
            {
                m_AutoHdrParameter.setLowLightAEXParams(tmpArray,iso);
            }
        }

        m_AutoHdrParameter.setFlashRequired(IsNeedFlashLight());

        if(FeatureConfig.isSuperResolutionSupported(mCameraType) && (mCaptureResultKey_SuperPhoto_Parameters !=null))
        {
            int tmpArray[] = captureResult.get(mCaptureResultKey_SuperPhoto_Parameters);

            if(tmpArray == null)
                LOG.E("CameraController","GetAutoHdrCustomCaptureResult() - SuperPhoto parameter queried from driver is null");
            else
            {
                mCustomParameters.setSuperPhotoTuningParameter(tmpArray);
            }
            // The flash flag is set on the tuning parameter even when this result had no
            // SuperPhoto array, so it updates the previously stored parameter.
            mCustomParameters.getSuperPhotoTuningParameter().setFlashRequired(IsNeedFlashLight());
        }

        // Expects SENSOR_EXPOSURE_TIME in every result. Unboxing a missing value throws here.
        mCacheHdrInfoManager.updateCurrentISOExposureTime(calTotalISO(captureResult),
                captureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME).longValue(),
                m_AutoHdrParameter.getQType()
        );

        if (mCameraType == CameraType.Front && FeatureConfig.isRetinaFlashlightSupported() && (mCaptureResultKey_lcdFlash_Color != null)){
            int tmpArray[] = captureResult.get(mCaptureResultKey_lcdFlash_Color);
            if (tmpArray == null) {
                LOG.E("CameraController", "GetAutoHdrCustomCaptureResult() - LcdFlash color queried from driver is null");
            } else if (tmpArray.length > 0) {
                // Only a color change is logged. The stored color is still rewritten on every
                // result.
                if (tmpArray[0] != mRetinaFlashlightColor) {
                    LOG.V("CameraController", "GetAutoHdrCustomCaptureResult() - LcdFlash color: " + String.format("0x%02X", tmpArray[0]));
                }
                mRetinaFlashlightColor = tmpArray[0];
            }
        }

    }

    /**
     * Scans the characteristics keys for vendor keys by name substring. It keeps only the first
     * match for each key.
     */
    private void GetAPI2CustomCharacteristicKeys()
    {
        if(mCameraCharacteristics == null)
        {
            LOG.V("CameraController","GetAPI2CustomCharacteristicKeys() mCameraCharacteristics is null");
            return ;
        }

        List<CameraCharacteristics.Key<?> > valueAllCameraCharacteristicsKeyList = mCameraCharacteristics.getKeys();
        for(CameraCharacteristics.Key<?> keyItem : valueAllCameraCharacteristicsKeyList)
        {
            if(mCameraCharacteristicsKey_UseCustomISOAndShutter ==null &&
                keyItem.getName().contains("com.htc.qcamera3.pro_mode.custom_key"))
            {
                mCameraCharacteristicsKey_UseCustomISOAndShutter = (CameraCharacteristics.Key<int []>)keyItem;
            }

            if(mCameraCharacteristicsKey_Denoise_ExpTime_Threshold ==null &&
                    keyItem.getName().contains("com.htc.camera3.params.exp_time.threshold"))
            {
                mCameraCharacteristicsKey_Denoise_ExpTime_Threshold = (CameraCharacteristics.Key<long []>)keyItem;
                LOG.V("CameraController","GetAPI2CustomCharacteristicKeys() mCameraCharacteristicsKey_Denoise_ExpTime_Threshold" +
                        " main: "+getDenoiseExpTimeThreshold(CameraType.Main) + " front: "+getDenoiseExpTimeThreshold(CameraType.Front));
            }

            // stop scanning once the burst key was found on an earlier key
            if(mCameraCharacteristicsKey_BurstShot_Skip_Duration != null)
                break;

            if(keyItem.getName().contains("com.htc.camera3.params.burst_time")) {
                mCameraCharacteristicsKey_BurstShot_Skip_Duration = (CameraCharacteristics.Key<int[]>) keyItem;

                int returnValue[] = mCameraCharacteristics.get(mCameraCharacteristicsKey_BurstShot_Skip_Duration);

                if(returnValue != null )
                {
                    LOG.V("CameraController","GetAPI2CustomCharacteristicKeys() mCameraCharacteristicsKey_BurstShot_Skip_DurationSkipDuration:"+returnValue[0]);
                }
            }

            if(FeatureConfig.enableVideoAPI2() && mCameraCharacteristicsKey_SupportVideo1080P60FPS ==null ) {
                if(keyItem.getName().contains("com.htc.camera3.params.support_fastvideo_FHD"))
                {
                    mCameraCharacteristicsKey_SupportVideo1080P60FPS = (CameraCharacteristics.Key<int[]>) keyItem;
                    int returnValue[] = mCameraCharacteristics.get(mCameraCharacteristicsKey_SupportVideo1080P60FPS);

                    if(returnValue != null )
                    {
                        LOG.V("CameraController","GetAPI2CustomCharacteristicKeys() mCameraCharacteristicsKey_SupportVideo1080P60FPS:"+returnValue[0]);
                        // Only exactly 1 enables 1080p60. Any other value disables it.
                        if (returnValue[0] == 1){
                            mIsVideoAPI21080p60fpsSupported = true;
                        }else{
                            mIsVideoAPI21080p60fpsSupported = false;
                        }
                    }
                }else {
                    // Every non-matching key sets the flag to false until the video key is found.
                    // After that, the outer null check skips this block, so the last value set
                    // stays.
                    mIsVideoAPI21080p60fpsSupported = false;
                }
            }
        }

        LOG.V("CameraController","GetAPI2CustomCharacteristicKeys() mCameraCharacteristicsKey_UseCustomISOAndShutter found: "+ (mCameraCharacteristicsKey_UseCustomISOAndShutter != null));
        LOG.V("CameraController","GetAPI2CustomCharacteristicKeys() mCameraCharacteristicsKey_Denoise_ExpTime_Threshold found: "+ (mCameraCharacteristicsKey_Denoise_ExpTime_Threshold != null));
        LOG.V("CameraController","GetAPI2CustomCharacteristicKeys() mCameraCharacteristicsKey_BurstShot_Skip_Duration found: "+ (mCameraCharacteristicsKey_BurstShot_Skip_Duration != null));
        LOG.V("CameraController","GetAPI2CustomCharacteristicKeys() mCameraCharacteristicsKey_SupportVideo1080P60FPS found: "+ (mCameraCharacteristicsKey_SupportVideo1080P60FPS != null));

    }

    /**
     * Returns the burst skip duration in nanoseconds. The first successful lookup, or the
     * fallback, is cached for every later call.
     */
    private int getBurstShotSkipDuration_ns()
    {
        int nRet = 0;

        try
        {
            boolean bFoundValue = true;

            if(mBurstShotSkipDuration != null)
            {
                nRet = mBurstShotSkipDuration;
            }
            else
            {

                if(mCameraCharacteristics == null)
                {
                    LOG.W("CameraController","getBurstShotSkipDuration() mCameraCharacteristics is null");
                    bFoundValue = false;
                }
                else if(mCameraCharacteristicsKey_BurstShot_Skip_Duration == null)
                {
                    LOG.W("CameraController","getBurstShotSkipDuration() mCameraCharacteristicsKey_BurstShot_Skip_Duration is null");
                    bFoundValue = false;
                }
                else
                {
                    int returnValue[] = mCameraCharacteristics.get(mCameraCharacteristicsKey_BurstShot_Skip_Duration);

                    if(returnValue == null )
                    {
                        LOG.W("CameraController","getBurstShotSkipDuration() return value is null");
                        bFoundValue = false;
                    }
                    else if(returnValue.length < 1)
                    {
                        LOG.W("CameraController","getBurstShotSkipDuration() return value size is wrong");
                        bFoundValue = false;
                    }
                    else
                    {
                        mBurstShotSkipDuration = returnValue[0];
                        LOG.W("CameraController","getBurstShotSkipDuration() got mBurstShotSkipDuration " + mBurstShotSkipDuration);
                    }
                }

                // The fallback is stored in mBurstShotSkipDuration, so later calls return 90
                // without asking the characteristics again, even if the key is found afterwards.
                if(bFoundValue == false)
                    mBurstShotSkipDuration = 90;

                nRet = mBurstShotSkipDuration;
            }
        }
        catch(Exception ex)
        {
            LOG.E("CameraController","getBurstShotSkipDuration() exception : " + ex);
        }


        // Converts milliseconds to nanoseconds, so the default of 90 gives 90,000,000 ns. The
        // product is an int, so values above 2147 ms wrap. If an exception is caught, nRet stays 0
        // and the method returns 0.
        return nRet * 1000000;
    }

    /**
     * Index 0 is used for main cameras and index 1 for all others. A null key, a null array or
     * fewer than two entries yields 0.
     */
    private long getDenoiseExpTimeThreshold(CameraType camType)
    {
        long nRet = 0;

        try
        {
            if(mCameraCharacteristics == null)
                LOG.W("CameraController","getDenoiseExpTimeThreshold() mCameraCharacteristics is null");
            else if(mCameraCharacteristicsKey_Denoise_ExpTime_Threshold == null)
                LOG.W("CameraController","getDenoiseExpTimeThreshold() mCameraCharacteristicsKey_Denoise_ExpTime_Threshold is null");
            else
            {
                long returnValue[] = mCameraCharacteristics.get(mCameraCharacteristicsKey_Denoise_ExpTime_Threshold);

                if(returnValue == null )
                    LOG.W("CameraController","getDenoiseExpTimeThreshold() return value is null");
                else if(returnValue.length < 2)
                    LOG.W("CameraController","getDenoiseExpTimeThreshold() return value size is wrong");
                else
                {
                    if(camType.isMainCamera())
                        nRet = returnValue[0];
                    else
                        nRet = returnValue[1];
                }
            }
        }
        catch(Exception ex)
        {
            LOG.E("CameraController","getDenoiseExpTimeThreshold() exception : " + ex);
        }

        // A threshold of 0 makes every exposure count as at or above it. In that case denoise is
        // always enabled and YUV PP switching is always disabled.
        return nRet;
    }

    /**
     * Turns edge and noise reduction on when exposure is at or above the per-camera threshold, and
     * off below it. It does nothing unless app-side YUV denoise control is enabled.
     */
    private void adjustDenoiseSetting(CameraType camType, CaptureResult result)
    {
        if (FeatureConfig.isControlYuvDenoiseOnApp() == false)
            return;

        if(result == null || camType == null)
            return;

        Long exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);

        if(exposureTime == null)
            LOG.E("CameraController","adjustDenoiseSetting - Exposure time is null.");
        else
        {
            long currExposureTime = exposureTime.longValue();

            Integer NoiseReductionMode = mPreviewRequestBuilder.get(CaptureRequest.NOISE_REDUCTION_MODE);

            boolean bCurrDenoiseDisabled = true;

            // A builder with no noise reduction mode is treated as denoise off, so the enable path
            // runs when exposure is at or above the threshold.
            if(NoiseReductionMode != null )
                bCurrDenoiseDisabled = NoiseReductionMode.equals(CameraMetadata.NOISE_REDUCTION_MODE_OFF);

            // A new repeating request is sent only when the wanted state differs from the builder.
            // Frames that need no change cost nothing.
            if(currExposureTime >= getDenoiseExpTimeThreshold(camType))
            {
                if(bCurrDenoiseDisabled == true)
                    setAPI2Denoise(true);
            }
            else
            {
                if(bCurrDenoiseDisabled == false)
                    setAPI2Denoise(false);
            }
        }

    }

    private void setAPI2Denoise(boolean enable )
    {

        LOG.W("CameraController", "setAPI2Denoise()+ enable:" + enable);

        try
        {
            // The lock and mCaptureSession are static, so all instances share them.
            synchronized(mcameraAPI2StateLock) {
                if (null == mCaptureSession || null == mPreviewRequestBuilder) {
                    LOG.V("CameraController", "setAPI2Denoise() mCaptureSession or mPreviewRequestBuilder is null. Ignore");
                } else {
                    if (enable) {
                        // Edge mode and noise reduction always change together.
                        mPreviewRequestBuilder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_FAST);
                        mPreviewRequestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);

                    } else {
                        mPreviewRequestBuilder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_OFF);
                        mPreviewRequestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_OFF);
                    }
                    mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(),
                            mPreviewCaptureCallback, mBackgroundHandler);
                }
            }
        }
        catch(CameraAccessException e)
        {
            LOG.E("CameraController","setAPI2Denoise() - exception",e);

        }
        catch (IllegalStateException e) {
            LOG.E("CameraController","setAPI2Denoise() - exception",e);
        }
        LOG.V("CameraController","setAPI2Denoise()-");

    }

    private void adjustSwitchYuvPPSetting(CameraType camType, CaptureResult result)
    {
        if(FeatureConfig.isEnabledSwitchYuvPP() == false)
            return;

        if(result == null || camType == null)
            return;

        Long exposureTime = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);

        if(exposureTime == null)
            LOG.E("CameraController","adjustSwitchYuvPPSetting - Exposure time is null.");
        else
        {
            long currExposureTime = exposureTime.longValue();

            // This runs opposite to denoise. Exposure at or above the threshold turns the switch
            // off, and shorter exposure turns it on.
            if(currExposureTime >= getDenoiseExpTimeThreshold(camType))
            {
                if(mEnabledSwitchYuvPP)
                    setAPI2SwitchYuvPP(false,true);
            }
            else
            {
                if(mEnabledSwitchYuvPP == false)
                    setAPI2SwitchYuvPP(true,true);
            }
        }
    }

    private void setAPI2SwitchYuvPP(boolean enable, boolean applyImmediately)
    {
        LOG.W("CameraController","setAPI2SwitchYuvPP()+ enable:"+enable + " apply:"+applyImmediately);

        try
        {
            synchronized (mcameraAPI2StateLock) {
                // The flag is updated before the session check. If the request can't be applied,
                // the adjust logic still treats the new state as current and won't retry.
                mEnabledSwitchYuvPP = enable;

                if (null == mCaptureSession || null == mPreviewRequestBuilder) {
                    LOG.V("CameraController", "setAPI2SwitchYuvPP() mCaptureSession or mPreviewRequestBuilder is null. Ignore");
                } else if(mCaptureRequest_SwithcYuvPP != null) {
                    // Only element 0 carries the on/off value. The other three stay 0.
                    int value[] = new int[4];
                    value[0] = enable ? 1 : 0;

                    mPreviewRequestBuilder.set(mCaptureRequest_SwithcYuvPP, value);

                    // With applyImmediately false, the builder is changed but the running
                    // repeating request keeps its old value until the next rebuild.
                    if(applyImmediately)
                        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(),
                        mPreviewCaptureCallback, mBackgroundHandler);
                } else {
                    LOG.V("CameraController", "setAPI2SwitchYuvPP() mCaptureRequest_SwithcYuvPP is null. Ignore");
                }
            }
        }
        catch(CameraAccessException e)
        {
            LOG.E("CameraController","setAPI2SwitchYuvPP() - exception",e);

        }
        catch (IllegalStateException e) {
            LOG.E("CameraController","setAPI2SwitchYuvPP() - exception",e);
        }
        LOG.V("CameraController","setAPI2SwitchYuvPP()-");

    }

    /**
     * Returns false when the characteristics, the key or its value is missing.
     */
    private boolean isUseCustomIsoShutterspeed()
    {
        boolean bRet = false;

        if(mCameraCharacteristics != null) {
            if(mCameraCharacteristicsKey_UseCustomISOAndShutter != null) {

                int retValue[] = mCameraCharacteristics.get(mCameraCharacteristicsKey_UseCustomISOAndShutter);

                if(retValue == null)
                {
                    LOG.V("CameraController","isUseCustomIsoShutterspeed() retValue is null");
                }
                else
                {
                    // Only a value of 1 enables custom ISO and shutter. An empty array throws
                    // here, because only the null case is checked.
                    if(retValue[0] == 1)
                        bRet = true;
                    else
                        bRet = false;
                }
            }
        }
        else
        {
            LOG.V("CameraController","isUseCustomIsoShutterspeed() mCameraCharacteristics is null");
        }

        return bRet;
    }
}
