package com.htc.camera2;

import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import java.util.ArrayList;
import java.util.List;

/**
 * Applies manual camera settings through either API1 parameters or API2 capture requests, chosen
 * by mCameraAPI. The API2 sessions, the custom ranges and the pending list are static, so every
 * instance shares them.
 */
public class CameraController {
    private static CameraAPI mCameraAPI = CameraAPI.V1;
    private static CameraCaptureSession mCaptureSession;
    private static CameraCaptureSession mVideoPreviewSession;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private CameraCaptureSession.CaptureCallback mPreviewCaptureCallback;

    private Handler mBackgroundHandler;
    private volatile Camera mCamera;
    private Camera.Parameters mCameraParameters = null;

    private TakePictureParams mTakePictureParams;
    private String mFlashMode;
    private List<Camera.Area> mFocusAreas;

    private CameraCharacteristics mCameraCharacteristics;
    private CaptureRequest.Key<int[]> mCaptureRequestKey_ISO;
    private CaptureRequest.Key<long[]> mCaptureRequestKey_ExposureTime;
    private static int[] m_rangevalue_sensitivity_range = null;
    private static long[] m_rangevalue_expTime_range = null;
    private static final Object mcameraAPI2StateLock = new Object();

    /**
     * A key and value held until a preview request exists. nCustomKeyID is nonzero only for the
     * custom ISO and exposure-time keys.
     */
    private static class PropPair {
        public CaptureRequest.Key key= null;
        public Object value= null;
        public int nCustomKeyID = 0;

        public PropPair(CaptureRequest.Key key, Object value) {
            this.key = key;
            this.value = value;
        }

        public PropPair(CaptureRequest.Key key, Object value, int nCustomKeyID) {
            this.key = key;
            this.value = value;
            this.nCustomKeyID = nCustomKeyID;
        }
    }

    /**
     * Settings made before any session exists, guarded by mListPrePreviewPropsLock.
     */
    private static List<PropPair> mListPrePreviewProps = new ArrayList<>();
    private static final Object mListPrePreviewPropsLock = new Object();


    /**
     * @par focus in/out
     * @param key     setparameter for API1
     * @param value   setparameter for API1; focus step for API2, "-1" means auto focus
     */
    public void setFocusStep(String key, String value) {
        if (mCameraAPI == CameraAPI.V2) {
            LOG.V("CameraController", "setFocusStep", value);

            try {
                float fFocusDistance;

                // The capture session is tried first. The video preview session is used only when
                // there is no capture session, and its repeating request is sent without the
                // preview callback.
                if ((mCaptureSession != null) && (mPreviewRequestBuilder != null)) {
                    // The builder and mTakePictureParams are changed together under this lock, so
                    // a built request never mixes a half-applied setting.
                    synchronized (mcameraAPI2StateLock) {
                        // Any value other than "-1" is read as a step. "50" becomes 100/50 = 2.0
                        // and "200" becomes 0.5. "0" gives Infinity, because this is float
                        // division and does not throw.
                        if (value.equals("-1")) {
                            // Auto restores continuous AF only when no focus areas are set. With
                            // areas set, the current AF mode is left as it is and only the stored
                            // manual distance is cleared.
                            if (mFocusAreas == null) {
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            }
                            mTakePictureParams.manualFocusDistance = null;
                        } else {
                            // focus distance in diopters derived from the step value
                            fFocusDistance = 100 / Float.valueOf(value);
                            LOG.V("CameraController", "setFocusStep value:", fFocusDistance);
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                            mTakePictureParams.manualFocusDistance = fFocusDistance;
                            mPreviewRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, mTakePictureParams.manualFocusDistance);
                        }
                        // Builder edits reach the running preview only through a new repeating
                        // request. So the request is rebuilt and resent under the same lock that
                        // guards the edits.
                        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                    }
                    return;
                }

                if ((mVideoPreviewSession != null) && (mPreviewRequestBuilder != null)) {
                    synchronized (mcameraAPI2StateLock) {
                        if (value.equals("-1")) {
                            if (mFocusAreas == null) {
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            }
                            mTakePictureParams.manualFocusDistance = null;
                        } else {
                            fFocusDistance = 100 / Float.valueOf(value);
                            LOG.V("CameraController", "setFocusStep value:", fFocusDistance);
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF);
                            mTakePictureParams.manualFocusDistance = fFocusDistance;
                            mPreviewRequestBuilder.set(CaptureRequest.LENS_FOCUS_DISTANCE, mTakePictureParams.manualFocusDistance);
                        }
                        mVideoPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
                    }
                    return;
                }

                LOG.E("CameraController", "setFocusStep()- mCaptureSession or mPreviewRequestBuilder is null");
                // no session yet: keep the settings to apply once preview starts
                if(mListPrePreviewProps != null) {
                    synchronized (mListPrePreviewPropsLock) {
                        if (value.equals("-1")) {
                            mListPrePreviewProps.add(new PropPair(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE));
                            mTakePictureParams.manualFocusDistance = null;
                        } else {
                            fFocusDistance = 100 / Float.valueOf(value);
                            LOG.V("CameraController", "setFocusStep value:", fFocusDistance);
                            mListPrePreviewProps.add(new PropPair(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF));
                            mTakePictureParams.manualFocusDistance = fFocusDistance;
                            mListPrePreviewProps.add(new PropPair(CaptureRequest.LENS_FOCUS_DISTANCE, mTakePictureParams.manualFocusDistance));
                        }
                    }
                }
            } catch (CameraAccessException | IllegalStateException e) {
                LOG.E("CameraController", "setFocusStep()- API2. exception:", e);
                e.printStackTrace();
            }

        } else {
            if (mCameraParameters == null) {
                // Parameters are fetched once and then cached. set() changes only this cached
                // copy, which reaches the camera only when passed back through setParameters, and
                // this method does not do that.
                mCameraParameters = mCamera.getParameters();
            }
            mCameraParameters.set(key, value);
        }
    }

    /**
     * @par shutter speed
     * @param key     setparameter for API1
     * @param value   setparameter for API1; exposure time in seconds for API2, "-1" means auto
     */
    public void setShutterSpeed(String key, String value) {

        if (mCameraAPI == CameraAPI.V2) {
            LOG.V("CameraController", "setShutterSpeed:", value);

            try {
                long lExposureValue;

                // A custom key takes a four-element array whose first element holds the value,
                // with auto sent as -1 in that slot. Without custom keys, auto goes through
                // CONTROL_AE_MODE instead.
                if (isUseCustomIsoShutterspeed()) {
                    // seconds to nanoseconds
                    lExposureValue = (long) (Float.valueOf(value)* Math.pow(10, 9));
                    LOG.V("CameraController", "setShutterSpeed lExposureValue:", lExposureValue);

                    // The key is looked up lazily. If it is still null, the session branch returns
                    // without changing the request or mTakePictureParams.
                    if (mCaptureRequestKey_ExposureTime == null) {
                        GetAPI2CustomCaptureRequestKeys();
                    }

                    if ((mCaptureSession != null) && (mPreviewRequestBuilder != null)) {
                        synchronized (mcameraAPI2StateLock) {
                            if (mCaptureRequestKey_ExposureTime == null) {
                                LOG.V("CameraController", "setShutterSpeed()- API2. mCaptureRequestKey_ExposureTime is null");
                                return;
                            }

                            if (value.equals("-1")) {
                                LOG.V("CameraController", "setShutterSpeed()- API2. set Auto");
                                mTakePictureParams.manualShutterSpeed = null;
                                mPreviewRequestBuilder.set(mCaptureRequestKey_ExposureTime, new long[]{-1L, 0, 0, 0});
                                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                            } else {
                                LOG.V("CameraController", "setShutterSpeed()- API2. set Value");
                                mTakePictureParams.manualShutterSpeed = lExposureValue;
                                mPreviewRequestBuilder.set(mCaptureRequestKey_ExposureTime, new long[]{lExposureValue, 0, 0, 0});
                                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                            }
                        }
                        return;
                    }

                    LOG.V("CameraController", "setShutterSpeed()- API2. mCaptureSession or mPreviewRequestBuilder is null");
                    if(mListPrePreviewProps != null) {
                        synchronized (mListPrePreviewPropsLock) {
                            if (value.equals("-1")) {
                                LOG.V("CameraController", "setShutterSpeed()- API2. set Auto");
                                // Queued custom-key entries are tagged 3 here and 2 in setISO.
                                // Entries for standard keys keep the default 0.
                                mListPrePreviewProps.add(new PropPair(mCaptureRequestKey_ExposureTime, new long[]{-1L, 0, 0, 0}, 3));
                            } else {
                                LOG.V("CameraController", "setShutterSpeed()- API2. set Value");
                                mListPrePreviewProps.add(new PropPair(mCaptureRequestKey_ExposureTime, new long[]{lExposureValue, 0, 0, 0}, 3));
                            }
                        }
                    }
                } else {
                    CalculateSvTvBvRange(false);

                    if ((mCaptureSession != null) && (mPreviewRequestBuilder != null)) {
                        synchronized (mcameraAPI2StateLock) {
                            lExposureValue = (long) (Float.valueOf(value)* Math.pow(10, 9));
                            LOG.V("CameraController", "setShutterSpeed lExposureValue:", lExposureValue);
                            // In this branch only "-1" touches the preview, by restoring the AE
                            // mode. A manual value is only recorded in mTakePictureParams and the
                            // preview request stays unchanged.
                            if (value.equals("-1")) {
                                LOG.V("CameraController", "setShutterSpeed()- API2. set Auto");
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, false));
                                mTakePictureParams.manualShutterSpeed = null;
                                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                            } else {
                                LOG.V("CameraController", "setShutterSpeed()- API2. set Value");
                                mTakePictureParams.manualShutterSpeed = lExposureValue;
                            }
                        }
                        return;
                    }

                    LOG.V("CameraController", "setShutterSpeed()- API2. mCaptureSession or mPreviewRequestBuilder is null");
                    if(mListPrePreviewProps != null) {
                        synchronized (mListPrePreviewPropsLock) {
                            // Only auto queues an entry. A manual value is stored in
                            // mTakePictureParams and nothing is added to the list.
                            if (value.equals("-1")) {
                                LOG.V("CameraController", "setShutterSpeed()- API2. set Auto");
                                mListPrePreviewProps.add(new PropPair(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, false)));
                                mTakePictureParams.manualShutterSpeed = null;
                            } else {
                                LOG.V("CameraController", "setShutterSpeed()- API2. set Value");
                                lExposureValue = (long) (Float.valueOf(value) * Math.pow(10, 9));
                                LOG.V("CameraController", "setShutterSpeed lExposureValue:", lExposureValue);
                                mTakePictureParams.manualShutterSpeed = lExposureValue;
                            }
                        }
                    }
                }
            } catch (CameraAccessException | IllegalStateException  e) {
                LOG.E("CameraController", "setShutterSpeed()- API2. exception:", e);
                e.printStackTrace();
            }

        } else {
            if (mCameraParameters == null) {
                mCameraParameters = mCamera.getParameters();
            }
            mCameraParameters.set(key, value);
        }
    }

    public boolean checkHdrStatus() {
        String isAppliedHdr = "";
        boolean ret = false;

        // With no camera open this returns false without logging. Only the exact string "true"
        // counts as applied, and a missing key yields null, which counts as not applied.
        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();
            if (params != null) {
                isAppliedHdr = params.get("hdr-checker-status");
            } else {
                LOG.E("CameraController", "checkHdrStatus() - cannot get CameraParameters! ");
            }

            if ("true".equals(isAppliedHdr)) {
                ret = true;
            } else {
                LOG.W("CameraController", "checkHdrStatus() Hdr is not Applied.");
                ret = false;
            }
        }

        return ret;
    }

    /**
     * @par  ISO
     * @param key   setparameter for API1
     * @param value setparameter for API1; ISO value for API2, "-1" means auto
     */
    public void setISO(String key, String value) {
        if (mCameraAPI == CameraAPI.V2) {
            LOG.V("CameraController", "setISO:", value);

            try {
                if (isUseCustomIsoShutterspeed()) {
                    if (mCaptureRequestKey_ISO == null) {
                        GetAPI2CustomCaptureRequestKeys();
                    }

                    if ((mCaptureSession != null) && (mPreviewRequestBuilder != null)) {
                        synchronized (mcameraAPI2StateLock) {
                            if (mCaptureRequestKey_ISO == null) {
                                LOG.W("CameraController", "setISO()- API2. mCaptureRequestKey_ISO is null");
                                return;
                            }

                            if (value.equals("-1")) {
                                LOG.V("CameraController", "setISO()- API2. set Auto");
                                mTakePictureParams.manualISO = null;
                                // "-1" passes straight through, so auto is sent as {-1, 0, 0, 0}.
                                // Integer.valueOf rejects non-integer input such as "100.5" with
                                // NumberFormatException, which is not caught here.
                                mPreviewRequestBuilder.set(mCaptureRequestKey_ISO, new int[]{Integer.valueOf(value), 0, 0, 0});
                                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                            } else {
                                LOG.V("CameraController", "setISO()- API2. set Value");
                                mTakePictureParams.manualISO = Integer.valueOf(value);
                                mPreviewRequestBuilder.set(mCaptureRequestKey_ISO, new int[]{Integer.valueOf(value), 0, 0, 0});
                                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                            }
                        }
                        return;
                    }
                    LOG.V("CameraController", "setISO()- API2. mCaptureSession or mPreviewRequestBuilder is null");

                    if(mListPrePreviewProps != null) {
                        synchronized (mListPrePreviewPropsLock) {
                            if (value.equals("-1")) {
                                LOG.V("CameraController", "setISO()- API2. set Auto");
                                mListPrePreviewProps.add(new PropPair(mCaptureRequestKey_ISO, new int[]{Integer.valueOf(value), 0, 0, 0}, 2));
                            } else {
                                LOG.V("CameraController", "setISO()- API2. set Value");
                                mListPrePreviewProps.add(new PropPair(mCaptureRequestKey_ISO, new int[]{Integer.valueOf(value), 0, 0, 0}, 2));
                            }
                        }
                    }
                } else {
                    CalculateSvTvBvRange(false);

                    if ((mCaptureSession != null) && (mPreviewRequestBuilder != null)) {
                        synchronized (mcameraAPI2StateLock) {
                            // As in setShutterSpeed, a manual ISO is only recorded, and the
                            // preview request changes only for auto.
                            if (value.equals("-1")) {
                                LOG.V("CameraController", "setISO()- API2. set Auto");
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, false));
                                mTakePictureParams.manualISO = null;
                                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                            } else {
                                LOG.V("CameraController", "setISO()- API2. set Value");
                                mTakePictureParams.manualISO = Integer.valueOf(value);
                            }
                        }
                        return;
                    }
                    LOG.V("CameraController", "setISO()- API2. mCaptureSession or mPreviewRequestBuilder is null");

                    if(mListPrePreviewProps != null) {
                        synchronized (mListPrePreviewPropsLock) {
                            if (value.equals("-1")) {
                                LOG.V("CameraController", "setISO()- API2. set Auto");
                                mListPrePreviewProps.add(new PropPair(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, false)));
                                mTakePictureParams.manualISO = null;
                            } else {
                                LOG.V("CameraController", "setISO()- API2. set Value");
                                mTakePictureParams.manualISO = Integer.valueOf(value);
                            }
                        }
                    }
                }
            } catch (CameraAccessException | IllegalStateException e) {
                LOG.E("CameraController", "setISO()- API2. exception:", e);
                e.printStackTrace();
            }
        } else {
            if (mCameraParameters == null) {
                mCameraParameters = mCamera.getParameters();
            }
            mCameraParameters.set(key, value);
        }
    }

    /**
     * @retval return the ISO value range
     */
    public android.util.Range<Integer> getISORange() {
        android.util.Range<Integer> result = null;

        // Returns null when no characteristics are set.
        if (mCameraCharacteristics == null) {
            LOG.V("CameraController", "getISORange() mCameraCharacteristics is null");
        } else {
            result = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);

            // The custom array overrides the characteristic only when it has at least two entries
            // and its first and last entries differ; middle entries are ignored. Otherwise the
            // characteristic value is returned, and that is null when the key is absent.
            if ((m_rangevalue_sensitivity_range != null) &&
                    (m_rangevalue_sensitivity_range.length >= 2)) {
                LOG.V("CameraController", "getISORange() get from custom key");

                if (m_rangevalue_sensitivity_range[0] == m_rangevalue_sensitivity_range[m_rangevalue_sensitivity_range.length-1]) {
                    LOG.V("CameraController", "getISORange() wrong range value. max = min");
                } else {
                    // Range rejects lower > upper, so the two ends are ordered first: {3200, 100}
                    // gives [100, 3200].
                    result = new android.util.Range<>(Math.min(m_rangevalue_sensitivity_range[0], m_rangevalue_sensitivity_range[m_rangevalue_sensitivity_range.length-1]),
                            Math.max(m_rangevalue_sensitivity_range[0], m_rangevalue_sensitivity_range[m_rangevalue_sensitivity_range.length-1]));
                }
            } else {
                LOG.V("CameraController", "getISORange() m_rangevalue_sensitivity_range length is wrong! null:",
                        m_rangevalue_sensitivity_range == null);
            }
        }

        return result;
    }

    /**
     * @retval return the ExposureTime value range
     */
    public android.util.Range<Long> getExposureTimeRange() {
        android.util.Range<Long> result = null;

        if (mCameraCharacteristics == null) {
            LOG.V("CameraController", "getExposureTimeRange() mCameraCharacteristics is null");
        } else {
            result = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);

            // This follows the same rules as getISORange. Only the first and last entries are
            // used, equal ends fall back to the characteristic value, and either order works
            // because the ends are sorted before the Range is built.
            if ((m_rangevalue_expTime_range != null) &&
                    (m_rangevalue_expTime_range.length >= 2)) {
                LOG.V("CameraController", "getExposureTimeRange() get from custom key");

                if (m_rangevalue_expTime_range[0] == m_rangevalue_expTime_range[m_rangevalue_expTime_range.length-1]) {
                    LOG.V("CameraController", "getExposureTimeRange() wrong range value. max = min");
                } else {
                    result = new android.util.Range<>(Math.min(m_rangevalue_expTime_range[0], m_rangevalue_expTime_range[m_rangevalue_expTime_range.length-1]),
                            Math.max(m_rangevalue_expTime_range[0], m_rangevalue_expTime_range[m_rangevalue_expTime_range.length-1]));
                }
            } else {
                LOG.V("CameraController", "getExposureTimeRange() m_rangevalue_expTime_range length is wrong! null:",
                        m_rangevalue_expTime_range == null);
            }
        }

        return result;
    }
}
