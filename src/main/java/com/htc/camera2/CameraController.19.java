package com.htc.camera2;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import java.util.List;

public class CameraController
{
    /**
     * Shared by every instance. Once 11 request-key scans have run (counts 0 through 10 pass the
     * check), no instance scans again, and nothing here resets this count.
     */
    private static int nCheckCustomCaptureRequestKeysCount = 0;
    /**
     * Result-key scan counter, shared by all instances. It has the same limit of 11 passes as the
     * request scan and is also never reset here.
     */
    private static int nCheckCustomCaptureRequltKeysCount = 0;
    private CaptureRequest.Builder mPreviewRequestBuilder;

    // API2 request and result custom keys

    private CaptureRequest.Key<int[]> mCaptureRequestKey_WhiteBalance;
    private CaptureRequest.Key<int[]> mCaptureRequestKey_ISO;
    private CaptureRequest.Key<long[]> mCaptureRequestKey_ExposureTime;

    private CaptureRequest.Key<int[]> mCaptureRequest_HTC_Scene;

    private CaptureRequest.Key<int[]> mCaptureRequest_AutoHDR_Scene;

    private CaptureRequest.Key<int[]> mCaptureRequest_QType;
    private CaptureRequest.Key<int[]> mCaptureRequest_PhotoSolid_Parameters;
    private CaptureRequest.Key<long[]> mCaptureRequest_LowLight_AEX_ExposureTime;
    private CaptureRequest.Key<int[]> mCaptureRequest_LowLight_AEX_Sensitivity;
    private CaptureRequest.Key<int[]> mCaptureRequest_Hdr_DRchecker_Result;
    private CaptureRequest.Key<byte[]> mCaptureRequest_QC_Reprocess_Flag;

    private CaptureRequest.Key<int[]> mCaptureRequest_FrontCam_Mirror_Image;

    private CaptureRequest.Key<int[]> mCaptureRequest_FrontCam_FaceBeauty_Strength;

    private CaptureRequest.Key<int[]> mCaptureRequest_Smile_Capture;

    private CaptureRequest.Key<int[]> mCaptureRequest_SwithcYuvPP;

    // ---------------------------------------------------------------------

    private void GetAPI2CustomCaptureRequestKeys()
    {
        // Returning here does not use up a retry, because the counter is only incremented further
        // down.
        if (mPreviewRequestBuilder == null)
        {
            LOG.W("CameraController", "GetAPI2CustomCaptureRequestKeys() - API2. mPreviewRequestBuilder is null");
            return;
        }

        // A request is built only so its key list can be read. CaptureRequest.getKeys() lists the
        // keys present in that request, so a vendor key is found only if the builder already
        // carries it.
        CaptureRequest CapRequest = mPreviewRequestBuilder.build();
        if (CapRequest == null)
        {
            LOG.W("CameraController", "GetAPI2CustomCaptureRequestKeys() - API2. CapRequest is null");
            return;
        }

        // The reprocess-flag key counts as required only off the MTK platform. On MTK, the
        // remaining keys alone mark the lookup as complete.
        if (mCaptureRequestKey_WhiteBalance != null && mCaptureRequestKey_ISO != null && mCaptureRequestKey_ExposureTime != null && mCaptureRequest_HTC_Scene != null
                && mCaptureRequest_AutoHDR_Scene != null && mCaptureRequest_QType != null && mCaptureRequest_PhotoSolid_Parameters != null
                && mCaptureRequest_LowLight_AEX_ExposureTime != null && mCaptureRequest_LowLight_AEX_Sensitivity != null
                && mCaptureRequest_Hdr_DRchecker_Result != null
                && (DisplayDevice.isMTKPlatform() || mCaptureRequest_QC_Reprocess_Flag != null)
                && mCaptureRequest_FrontCam_Mirror_Image != null && mCaptureRequest_FrontCam_FaceBeauty_Strength != null && mCaptureRequest_Smile_Capture != null
                && mCaptureRequest_SwithcYuvPP != null)
        {
            // Once every key is known, nothing is re-scanned and no retry is used.
            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() key is exist. Ignore.");
        }
        else if (nCheckCustomCaptureRequestKeysCount <= 10)
        {
            // vendor keys are looked up by name, with a limited number of retries
            nCheckCustomCaptureRequestKeysCount++;
            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() check count:", nCheckCustomCaptureRequestKeysCount);
            List<CaptureRequest.Key<?>> listAllRequestKeys = CapRequest.getKeys();
            for (CaptureRequest.Key<?> keyItem : listAllRequestKeys)
            {
                // Request keys must match by exact name. The element type in each cast is
                // unchecked and depends on the key name, so a mismatch would only surface when a
                // value of that key is read.
                if (keyItem.getName().equals("com.htc.qcamera3.pro_mode.mwb.cct"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureRequest.Key<int[]> key = (CaptureRequest.Key<int[]>) keyItem;
                    mCaptureRequestKey_WhiteBalance = key;
                }

                if (keyItem.getName().equals("com.htc.qcamera3.pro_mode.sensitivity.value"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureRequest.Key<int[]> key = (CaptureRequest.Key<int[]>) keyItem;
                    mCaptureRequestKey_ISO = key;
                }

                if (keyItem.getName().equals("com.htc.qcamera3.pro_mode.exp_time.value"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureRequest.Key<long[]> key = (CaptureRequest.Key<long[]>) keyItem;
                    mCaptureRequestKey_ExposureTime = key;
                }

                if (keyItem.getName().equals("com.htc.camera3.params.scene"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureRequest.Key<int[]> key = (CaptureRequest.Key<int[]>) keyItem;
                    mCaptureRequest_HTC_Scene = key;
                }

                if (keyItem.getName().equals("com.htc.camera3.params.autohdr.scene"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureRequest.Key<int[]> key = (CaptureRequest.Key<int[]>) keyItem;
                    mCaptureRequest_AutoHDR_Scene = key;
                }

                if (keyItem.getName().equals("com.htc.camera3.params.Qtype"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureRequest.Key<int[]> key = (CaptureRequest.Key<int[]>) keyItem;
                    mCaptureRequest_QType = key;
                }

                if (keyItem.getName().equals("com.htc.camera3.params.MFNR"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureRequest.Key<int[]> key = (CaptureRequest.Key<int[]>) keyItem;
                    mCaptureRequest_PhotoSolid_Parameters = key;
                }

                if (keyItem.getName().equals("com.htc.camera3.params.AEX.exp_time"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureRequest.Key<long[]> key = (CaptureRequest.Key<long[]>) keyItem;
                    mCaptureRequest_LowLight_AEX_ExposureTime = key;
                }

                if (keyItem.getName().equals("com.htc.camera3.params.AEX.sensitivity"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureRequest.Key<int[]> key = (CaptureRequest.Key<int[]>) keyItem;
                    mCaptureRequest_LowLight_AEX_Sensitivity = key;
                }
                if (keyItem.getName().equals("com.htc.camera3.params.autohdr.DRresult"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureRequest.Key<int[]> key = (CaptureRequest.Key<int[]>) keyItem;
                    mCaptureRequest_Hdr_DRchecker_Result = key;
                }
                // This lookup is skipped on MTK, matching the platform condition in the
                // completeness check above.
                if (!DisplayDevice.isMTKPlatform())
                {
                    if (keyItem.getName().equals("org.codeaurora.qcamera3.hal_private_data.reprocess_flags"))
                    {
                        @SuppressWarnings("unchecked")
                        CaptureRequest.Key<byte[]> key = (CaptureRequest.Key<byte[]>) keyItem;
                        mCaptureRequest_QC_Reprocess_Flag = key;
                    }
                }

                if (keyItem.getName().equals("com.htc.camera3.params.MirrorImage"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureRequest.Key<int[]> key = (CaptureRequest.Key<int[]>) keyItem;
                    mCaptureRequest_FrontCam_Mirror_Image = key;
                }

                if (keyItem.getName().equals("com.htc.camera3.params.Beauty.strength"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureRequest.Key<int[]> key = (CaptureRequest.Key<int[]>) keyItem;
                    mCaptureRequest_FrontCam_FaceBeauty_Strength = key;
                }

                if (keyItem.getName().equals("com.htc.camera3.params.ASC.enable"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureRequest.Key<int[]> key = (CaptureRequest.Key<int[]>) keyItem;
                    mCaptureRequest_Smile_Capture = key;
                }

                if (keyItem.getName().equals("com.htc.camera3.params.switch_yuv_pp_request"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureRequest.Key<int[]> key = (CaptureRequest.Key<int[]>) keyItem;
                    mCaptureRequest_SwithcYuvPP = key;
                }
            }

            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequestKey_WhiteBalance found: " + (mCaptureRequestKey_WhiteBalance != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequestKey_ISO found: " + (mCaptureRequestKey_ISO != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequestKey_ExposureTime found: " + (mCaptureRequestKey_ExposureTime != null));

            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequest_HTC_Scene found: " + (mCaptureRequest_HTC_Scene != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequest_AutoHDR_Scene found: " + (mCaptureRequest_AutoHDR_Scene != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequest_QType found: " + (mCaptureRequest_QType != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequest_PhotoSolid_Parameters found: " + (mCaptureRequest_PhotoSolid_Parameters != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequest_LowLight_AEX_ExposureTime found: " + (mCaptureRequest_LowLight_AEX_ExposureTime != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequest_LowLight_AEX_Sensitivity found: " + (mCaptureRequest_LowLight_AEX_Sensitivity != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequest_Hdr_DRchecker_Result found: " + (mCaptureRequest_Hdr_DRchecker_Result != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequest_QC_Reprocess_Flag found: " + (mCaptureRequest_QC_Reprocess_Flag != null));

            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequest_FrontCam_Mirror_Image found: " + (mCaptureRequest_FrontCam_Mirror_Image != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequest_FrontCam_FaceBeauty_Strength found: " + (mCaptureRequest_FrontCam_FaceBeauty_Strength != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequest_Smile_Capture found: " + (mCaptureRequest_Smile_Capture != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureRequestKeys() - mCaptureRequest_SwithcYuvPP found: " + (mCaptureRequest_SwithcYuvPP != null));
        }
    }

    /**
     * Range keys and values are static, so every instance sees the key and range last read by any
     * instance.
     */
    private static CaptureResult.Key<long[]> mCaptureRequltKey_expTime_range = null;
    /**
     * This holds whatever the result returned, even null or fewer than two entries. Readers must
     * check it before indexing.
     */
    private static long[] m_rangevalue_expTime_range = null;

    private static CaptureResult.Key<int[]> mCpatureResultKey_sensitivity_range = null;
    private static int[] m_rangevalue_sensitivity_range = null;

    private static CaptureResult.Key<int[]> mCaptureRequltKey_laser_hand_covered = null;

    /**
     * This field and mCaptureResultKey_SwithcYuvPP are public and assigned only by the scan below.
     * They stay null until a result containing them has been scanned.
     */
    public CaptureResult.Key<int[]> mCaptureResultKey_Q_Type_and_Frame_Valid;

    private CaptureResult.Key<int[]> mCaptureResultKey_Hdr_DRcheckerResult;

    private CaptureResult.Key<int[]> mCaptureResultKey_PhotoSolid_Parameters;

    private CaptureResult.Key<long[]> mCaptureResultKey_LowLight_AEX_ExposureTime;

    private CaptureResult.Key<int[]> mCaptureResultKey_LowLight_AEX_Sensitivity;

    private CaptureResult.Key<byte[]> mCaptureResultKey_Smile_Degree;

    private CaptureResult.Key<byte[]> mCaptureResultKey_Smile_Confidence;

    private CaptureResult.Key<int[]> mCaptureResultKey_SuperPhoto_Parameters;

    public CaptureResult.Key<int[]> mCaptureResultKey_SwithcYuvPP;

    private CaptureResult.Key<int[]> mCaptureResultKey_lcdFlash_Color;

    /**
     * This takes vendor result keys and the exposure and sensitivity ranges from a capture result.
     * It does work only while a key is still missing and retries remain. After that, the range
     * values are no longer refreshed from later results.
     */
    private void GetAPI2CustomCaptureResultKeys(CaptureResult result)
    {
        // A null result returns before the counter, so it does not consume a retry.
        if (result == null)
        {
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() - result is null");
            return;
        }

        // The scan runs if any key, static or per-instance, is still null. The shared static
        // counter can stop a new instance from ever filling its own per-instance keys.
        if ((mCaptureRequltKey_expTime_range == null || mCpatureResultKey_sensitivity_range == null
                || mCaptureRequltKey_laser_hand_covered == null || mCaptureResultKey_Q_Type_and_Frame_Valid == null
                || mCaptureResultKey_Hdr_DRcheckerResult == null || mCaptureResultKey_PhotoSolid_Parameters == null
                || mCaptureResultKey_LowLight_AEX_ExposureTime == null
                || mCaptureResultKey_LowLight_AEX_Sensitivity == null || mCaptureResultKey_Smile_Degree == null
                || mCaptureResultKey_Smile_Confidence == null || mCaptureResultKey_SuperPhoto_Parameters == null
                || mCaptureResultKey_SwithcYuvPP == null || mCaptureResultKey_lcdFlash_Color == null)
                && nCheckCustomCaptureRequltKeysCount <= 10)
        {
            // vendor keys are looked up by name, with a limited number of retries
            nCheckCustomCaptureRequltKeysCount++;
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() check count:", nCheckCustomCaptureRequltKeysCount);
            List<CaptureResult.Key<?>> valueAllCaptureResultKeyList = result.getKeys();
            for (CaptureResult.Key<?> keyItem : valueAllCaptureResultKeyList)
            {
                // Result keys match by substring, not by exact name. The null guard keeps the
                // first matching key and ignores later matches. So a longer name that contains one
                // of these strings would be taken if it came first in the list.
                if (mCaptureRequltKey_expTime_range == null
                        && keyItem.getName().contains("com.htc.qcamera3.pro_mode.exp_time.range"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureResult.Key<long[]> key = (CaptureResult.Key<long[]>) keyItem;
                    mCaptureRequltKey_expTime_range = key;
                }

                if (mCpatureResultKey_sensitivity_range == null
                        && keyItem.getName().contains("com.htc.qcamera3.pro_mode.sensitivity.range"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureResult.Key<int[]> key = (CaptureResult.Key<int[]>) keyItem;
                    mCpatureResultKey_sensitivity_range = key;
                }

                if (mCaptureRequltKey_laser_hand_covered == null
                        && keyItem.getName().contains("com.htc.qcamera3.pro_mode.laser_hand_cover"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureResult.Key<int[]> key = (CaptureResult.Key<int[]>) keyItem;
                    mCaptureRequltKey_laser_hand_covered = key;
                }

                if (mCaptureResultKey_Q_Type_and_Frame_Valid == null
                        && keyItem.getName().contains("com.htc.camera3.params.Qtype"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureResult.Key<int[]> key = (CaptureResult.Key<int[]>) keyItem;
                    mCaptureResultKey_Q_Type_and_Frame_Valid = key;
                }

                if (mCaptureResultKey_Hdr_DRcheckerResult == null
                        && keyItem.getName().contains("com.htc.camera3.params.autohdr.DRresult"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureResult.Key<int[]> key = (CaptureResult.Key<int[]>) keyItem;
                    mCaptureResultKey_Hdr_DRcheckerResult = key;
                }

                if (mCaptureResultKey_PhotoSolid_Parameters == null
                        && keyItem.getName().contains("com.htc.camera3.params.MFNR"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureResult.Key<int[]> key = (CaptureResult.Key<int[]>) keyItem;
                    mCaptureResultKey_PhotoSolid_Parameters = key;
                }

                if (mCaptureResultKey_LowLight_AEX_ExposureTime == null
                        && keyItem.getName().contains("com.htc.camera3.params.AEX.exp_time"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureResult.Key<long[]> key = (CaptureResult.Key<long[]>) keyItem;
                    mCaptureResultKey_LowLight_AEX_ExposureTime = key;
                }

                if (mCaptureResultKey_LowLight_AEX_Sensitivity == null
                        && keyItem.getName().contains("com.htc.camera3.params.AEX.sensitivity"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureResult.Key<int[]> key = (CaptureResult.Key<int[]>) keyItem;
                    mCaptureResultKey_LowLight_AEX_Sensitivity = key;
                }

                if (mCaptureResultKey_Smile_Degree == null
                        && keyItem.getName().contains("com.htc.camera3.params.smile_degree"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureResult.Key<byte[]> key = (CaptureResult.Key<byte[]>) keyItem;
                    mCaptureResultKey_Smile_Degree = key;
                }

                if (mCaptureResultKey_Smile_Confidence == null
                        && keyItem.getName().contains("com.htc.camera3.params.smile_confidence"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureResult.Key<byte[]> key = (CaptureResult.Key<byte[]>) keyItem;
                    mCaptureResultKey_Smile_Confidence = key;
                }

                if (mCaptureResultKey_SuperPhoto_Parameters == null
                        && keyItem.getName().contains("com.htc.camera3.params.Visidon"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureResult.Key<int[]> key = (CaptureResult.Key<int[]>) keyItem;
                    mCaptureResultKey_SuperPhoto_Parameters = key;
                }

                if (mCaptureResultKey_SwithcYuvPP == null
                        && keyItem.getName().contains("com.htc.camera3.params.switch_yuv_pp_result"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureResult.Key<int[]> key = (CaptureResult.Key<int[]>) keyItem;
                    mCaptureResultKey_SwithcYuvPP = key;
                }

                if (mCaptureResultKey_lcdFlash_Color == null
                        && keyItem.getName().contains("com.htc.camera3.params.lcd_flash_color"))
                {
                    @SuppressWarnings("unchecked")
                    CaptureResult.Key<int[]> key = (CaptureResult.Key<int[]>) keyItem;
                    mCaptureResultKey_lcdFlash_Color = key;
                }
            }

            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() - mCaptureRequltKey_expTime_range found: " + (mCaptureRequltKey_expTime_range != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() - mCpatureResultKey_sensitivity_range found: " + (mCpatureResultKey_sensitivity_range != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() - mCaptureRequltKey_laser_hand_covered found: " + (mCaptureRequltKey_laser_hand_covered != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() - mCaptureResultKey_Q_Type_and_Frame_Valid != null : " + (mCaptureResultKey_Q_Type_and_Frame_Valid != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() - mCaptureResultKey_Hdr_DRcheckerResult != null : " + (mCaptureResultKey_Hdr_DRcheckerResult != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() - mCaptureResultKey_PhotoSolid_Parameters != null : " + (mCaptureResultKey_PhotoSolid_Parameters != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() - mCaptureResultKey_LowLight_AEX_ExposureTime != null : " + (mCaptureResultKey_LowLight_AEX_ExposureTime != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() - mCaptureResultKey_LowLight_AEX_Sensitivity != null : " + (mCaptureResultKey_LowLight_AEX_Sensitivity != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() - mCaptureResultKey_Smile_Degree != null : " + (mCaptureResultKey_Smile_Degree != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() - mCaptureResultKey_Smile_Confidence != null : " + (mCaptureResultKey_Smile_Confidence != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() - mCaptureResultKey_SuperPhoto_Parameters != null : " + (mCaptureResultKey_SuperPhoto_Parameters != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() - mCaptureResultKey_SwithcYuvPP != null : " + (mCaptureResultKey_SwithcYuvPP != null));
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() - mCaptureResultKey_lcdFlash_Color != null : " + (mCaptureResultKey_lcdFlash_Color != null));

            // Ranges are read only in a pass where their key is known. If the key is missing, the
            // static value from an earlier pass or instance stays as it was.
            if (mCaptureRequltKey_expTime_range != null)
            {
                m_rangevalue_expTime_range = result.get(mCaptureRequltKey_expTime_range);
                // A usable range needs at least two entries. A short or null array is only logged
                // and is still stored.
                if (m_rangevalue_expTime_range == null || m_rangevalue_expTime_range.length < 2)
                {
                    LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() m_rangevalue_expTime_range is wrong! null(" + (m_rangevalue_expTime_range == null) + ")");
                }
            }
            if (mCpatureResultKey_sensitivity_range != null)
            {
                m_rangevalue_sensitivity_range = result.get(mCpatureResultKey_sensitivity_range);
                if (m_rangevalue_sensitivity_range == null || m_rangevalue_sensitivity_range.length < 2)
                {
                    LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() m_rangevalue_sensitivity_range is wrong! null(" + (m_rangevalue_sensitivity_range == null) + ")");
                }
            }
            // The range calculation runs after every scan pass, whether or not the range keys or
            // values were found.
            LOG.V("CameraController", "GetAPI2CustomCaptureResultKeys() update CalculateSvTvBvRange");
            CalculateSvTvBvRange(true);
        }
    }
}
