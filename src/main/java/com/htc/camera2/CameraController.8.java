package com.htc.camera2;

import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.util.Size;
import android.util.SizeF;
import java.util.List;

/**
 * Wraps both the legacy Camera and the camera2 API. The API choice and both capture sessions are
 * static, so every instance shares them, and the session fields are read under
 * mcameraAPI2StateLock.
 */
public class CameraController {
    private static CameraAPI mCameraAPI = CameraAPI.V1;

    private static CameraCaptureSession mCaptureSession;
    private static CameraCaptureSession mVideoPreviewSession;
    private static final Object mcameraAPI2StateLock = new Object();

    private CameraCharacteristics mCameraCharacteristics;

    private final com.htc.camera2.imaging.Size mPictureSize;
    private boolean mIsPictureSizeChanged;

    private boolean mIsViewAngleChanged;
    private Integer mZoom;
    private final ContiBurstSupportMode mContiBurstSupportMode;

    public enum ContiBurstSupportMode {
        Auto, Take
    }

    private Camera.Parameters mCameraParameters = null;
    private HTCCamera mCameraActivity = null;
    private Handler mBackgroundHandler;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private CameraConstrainedHighSpeedCaptureSession mPreviewSessionHighSpeed;
    private List<CaptureRequest> mSlowMotionRequest;
    private CameraCaptureSession.CaptureCallback mPreviewCaptureCallback;
    private HTCCameraParameter mCachedCameraParameters;
    private Range<Integer> mBrightnessRange;
    private Range<Integer> mContrastRange;
    private Range<Integer> mSaturationRange;
    private Range<Integer> mSharpnessRange;
    private Range<Integer> mManualFocusRange;
    private Integer mDefaultBrightness;
    private Integer mDefaultContrast;
    private Integer mDefaultSaturation;
    private Integer mDefaultSharpness;

    private volatile Camera mCamera;

    public final void setZoom(int level, boolean applyToDriver) {
        try {
            throwIfClosed();
        } catch (Exception ex) {
            LOG.E("CameraController", "setZoom Error due to Camera is closed");
            return;
        }

        // The level is recorded before any session check, so it is kept even when it cannot be
        // applied yet. A closed camera returns earlier, so mZoom is left unchanged.
        mZoom = level;
        if (CameraAPI.V1 == mCameraAPI) {
            if (mCamera == null) {
                LOG.W("CameraController", "setZoom() - No camera object");
            } else {
                if (null == mCameraParameters) {
                    mCameraParameters = mCamera.getParameters();
                }
                // Legacy path: this only changes the cached Parameters. It reaches the camera when
                // they are next pushed.
                mCameraParameters.setZoom(level);
            }
        } else {
            synchronized(mcameraAPI2StateLock) {
                try {
                    LOG.V("CameraController", "API2 setZoom:", level);
                    if ((mCaptureSession == null && mVideoPreviewSession == null) || mPreviewRequestBuilder == null) {
                        LOG.E("CameraController", "setZoom()- API2. mCaptureSession or mPreviewRequestBuilder is null");
                        return;
                    }

                    float maxZoom = mCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

                    Rect zoomRect = null;
                    if (mCameraCharacteristics != null) {
                        zoomRect = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                        // Crop regions are given in active-array coordinates, whose origin is the
                        // array's top-left corner, so the rectangle is shifted to start at (0,0)
                        // before its centre and size are taken.
                        zoomRect.offset(-zoomRect.left, -zoomRect.top);
                    } else {
                        LOG.V("CameraController", "API2 setZoom mCameraCharacteristics is null. Ignore");
                    }
                    int centerX = zoomRect.centerX();
                    int centerY = zoomRect.centerY();
                    int width = zoomRect.width();
                    int height = zoomRect.height();

                    if (mCameraActivity != null && mCameraActivity.zoomRange != null && mCameraActivity.zoomRange.getValue() != null) {
                        if (0 == mCameraActivity.zoomRange.getValue().maximum) {
                            LOG.W("CameraController", "API2 setZoom mCameraActivity.zoomRange.maximum is 0. Ignore");
                            return;
                        }
                        // Spreads the UI zoom steps linearly from 1x up to the sensor's max
                        // digital zoom. For example, maxZoom 4.0 with a UI maximum of 60 gives a
                        // step of 0.05, so level 30 becomes 2.5x and level 0 always stays at 1x.
                        float zoomStep = (maxZoom - 1) / mCameraActivity.zoomRange.getValue().maximum;
                        float zoom = 1 + level * zoomStep;

                        // The crop keeps 1/zoom of each side. At 2.5x on a 4000x3000 array that is
                        // 0.4, giving 1600x1200; the +0.5F rounds to the nearest pixel.
                        float cropFactor = 1 / zoom; // Mapped to the [0~1]
                        zoomRect.left = 0;
                        zoomRect.top = 0;

                        zoomRect.right = (int)((width * cropFactor) + 0.5F);
                        zoomRect.bottom = (int)((height * cropFactor) + 0.5F);

                        // Re-centres the shrunk rectangle on the array centre. Continuing the
                        // example, a centre of (2000,1500) gives L1200, T900, R2800,
                        // B1200+900=2100.
                        zoomRect.offset(centerX - zoomRect.centerX(), centerY - zoomRect.centerY()); //update new ROI

                        if (mCameraActivity == null || mCameraActivity.zoomRange == null) {
                            LOG.W("CameraController", "API2 setZoom mTakePictureParams or mTakePictureParams.rectZoomCrop is null. Ignore");
                            return;
                        }

                        LOG.V("CameraController", "setZoom() Level:", level, " Crop region:", String.format("[L:%4d,T:%4d,R:%4d,B:%4d]", zoomRect.left, zoomRect.top, zoomRect.right, zoomRect.bottom));
                        // The crop is stored for still capture as well as preview, so pictures
                        // match the zoomed preview.
                        mTakePictureParams.rectZoomCrop = zoomRect;
                        mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
                        // With applyToDriver false, the crop only sits in the builder and the
                        // take-picture params. It is sent the next time a request is built from
                        // mPreviewRequestBuilder.
                        if (applyToDriver) {
                            if (mCaptureSession != null) {
                                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                            } else if (mVideoPreviewSession != null) {
                                // A constrained high-speed session accepts only the burst list
                                // made by createHighSpeedRequestList, repeated as a burst, not a
                                // single repeating request.
                                if (mVideoPreviewSession instanceof CameraConstrainedHighSpeedCaptureSession) {
                                    mSlowMotionRequest = mPreviewSessionHighSpeed.createHighSpeedRequestList(mPreviewRequestBuilder.build());
                                    mPreviewSessionHighSpeed.setRepeatingBurst(mSlowMotionRequest, mPreviewCaptureCallback, mBackgroundHandler);
                                    LOG.W("CameraController", "setZoom() - CameraConstrainedHighSpeedCaptureSession process");
                                } else {
                                    mVideoPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                                }
                            }
                        }
                    } else {
                        LOG.W("CameraController", "API2 setZoom mCameraActivity or  mCameraActivity.zoomRange is null. Ignore");
                        return;
                    }
                } catch (CameraAccessException e) {
                    LOG.E("CameraController", "setZoom()- API2. exception:", e);
                } catch (IllegalStateException e) {
                    LOG.E("CameraController", "setZoom()- API2. exception:", e);
                }
            }
        }
    }

    /**
     * Returns null on camera2 because there are no Parameters to read.
     */
    public Camera.Size getPreviewSizeParameter() {
        if (CameraAPI.V2 == mCameraAPI) {
            LOG.W("CameraController", "setGEParam() - API2. Ignore");
            return null;
        }
        return mCameraParameters.getPreviewSize();
    }
    /**
     * Returns 0 on camera2 instead of a format.
     */
    public final int getPreviewFormat() {
        if (CameraAPI.V2 == mCameraAPI) {
            LOG.W("CameraController", "setGEParam() - API2. Ignore");
            return 0;
        }
        return mCameraParameters.getPreviewFormat();
    }

    /**
     * Get current horizontal view angle
     */
    public final float getHorizontalViewAngle() {
        float horizontalViewAngle = 0;
        if (mCameraAPI.equals(CameraAPI.V2)) {
            if (mCameraCharacteristics != null) {
                horizontalViewAngle = calculateSensorFOV(0); // horizontal
            }
        } else {
            // Legacy path: when the picture size has also changed, the parameters are pushed
            // before being re-read, so the driver reports angles for the new size. Reading first
            // would return angles for the old size. mIsPictureSizeChanged is not cleared here.
            if (mIsViewAngleChanged) {
                if (mIsPictureSizeChanged) {
                    doSetCameraParameters();
                }
                mCameraParameters = mCamera.getParameters();

                mIsViewAngleChanged = false;
            }
            horizontalViewAngle = mCameraParameters.getHorizontalViewAngle();
        }
        return horizontalViewAngle;
    }

    /**
     * Get current vertical view angle
     */
    public final float getVerticalViewAngle() {
        float verticalViewAngle = 0;
        if (mCameraAPI.equals(CameraAPI.V2)) {
            if (mCameraCharacteristics != null) {
                verticalViewAngle = calculateSensorFOV(1); // vertical
            }
        } else {
            if (mIsViewAngleChanged) {
                if (mIsPictureSizeChanged) {
                    doSetCameraParameters();
                }
                mCameraParameters = mCamera.getParameters();

                mIsViewAngleChanged = false;
            }
            verticalViewAngle = mCameraParameters.getVerticalViewAngle();
        }
        return verticalViewAngle;
    }

    /**
     * Field of view in degrees; orientation 0 is horizontal, 1 is vertical.
     */
    private float calculateSensorFOV(int orientation) {
        float dFOV = 0.0f;
        if (mCameraCharacteristics == null) {
            return dFOV;
        }
        float[] maxFocus = mCameraCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        SizeF size = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        Size pixelSize = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE);
        Rect pre = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        int preW = pre.width();
        int preH = pre.height();

        /* FOV = 2*ATAN(sensorSize/(2*focusLength)) */
        float focus = maxFocus[0];
        float w = size.getWidth();//sensor physical size
        float h = size.getHeight();


        // realRatio is the active array's aspect and ratio is the picture's. Whichever side the
        // picture crops away shrinks the matching sensor dimension. For a 16:9 array with a 4:3
        // picture, realCrop is 1.333/1.778 = 0.75 on the width. For a 4:3 array with a 16:9
        // picture, imageCrop is 0.75 on the height.
        float realRatio = (float) preW / preH;
        float ratio = (float) mPictureSize.width / mPictureSize.height;
        float realCrop  = realRatio > ratio ? ratio / realRatio : 1F;
        float imageCrop = realRatio < ratio ? realRatio / ratio : 1F;
        // 114.591552734375 is 2 * 180 / PI, converting radians to degrees
        if (orientation  == 1) {
            dFOV = (float) (114.591552734375 * Math.atan((h * imageCrop / (2 * focus))));
        } else if (orientation == 0) {
            dFOV = (float) (114.591552734375 * Math.atan((w * realCrop / (2 * focus))));
        }
        return dFOV;
    }

    /**
     * Computed once and never reset here. When camera2 has no characteristics, both bounds read as
     * 0 without throwing, so the cached range is (0, 0) rather than the (-12, 12) default.
     */
    public Range<Integer> getBrightnessRange() {
        if (null == mBrightnessRange) {
            try {
                mBrightnessRange = new Range<Integer>(getMinExposureCompensation(), getMaxExposureCompensation());
            } catch (Throwable t) {
                LOG.E("CameraController", "getBrightnessRange() - Cannot get brightness range, use default (-12, 12)", t);
                mBrightnessRange = new Range<Integer>(-12, 12);
            }
        }
        return mBrightnessRange;
    }

    /**
     * Two key naming schemes are tried in turn, min/max suffix first and then prefix, before
     * falling back to (0, 10). The saturation and sharpness getters follow the same order with
     * their own defaults.
     */
    public Range<Integer> getContrastRange() {
        if (null == mContrastRange) {
            try {
                mContrastRange = new Range<Integer>(getIntCameraParameter("contrast-min"), getIntCameraParameter("contrast-max"));
            } catch (Throwable t) {
                LOG.V("CameraController", "getContrastRange() - try new parameters");

                try {
                    mContrastRange = new Range<Integer>(getIntCameraParameter("min-contrast"), getIntCameraParameter("max-contrast"));
                } catch (Throwable t2) {

                    LOG.E("CameraController", "getContrastRange() - Cannot get contrast range, use default (0, 10)", t);
                    mContrastRange = new Range<Integer>(0, 10);
                }
            }
        }
        return mContrastRange;
    }

    public Range<Integer> getSaturationRange() {
        if (null == mSaturationRange) {
            try {
                mSaturationRange = new Range<Integer>(getIntCameraParameter("saturation-min"), getIntCameraParameter("saturation-max"));
            } catch (Throwable t) {
                LOG.V("CameraController", "getSaturationRange() - try new parameters");

                try {
                    mSaturationRange = new Range<Integer>(getIntCameraParameter("min-saturation"), getIntCameraParameter("max-saturation"));
                } catch (Throwable t2) {

                    LOG.E("CameraController", "getSaturationRange() - Cannot get saturation range, use default (0, 10)", t);
                    mSaturationRange = new Range<Integer>(0, 10);
                }
            }
        }
        return mSaturationRange;
    }

    public Range<Integer> getSharpnessRange() {
        if (null == mSharpnessRange) {
            try {
                mSharpnessRange = new Range<Integer>(getIntCameraParameter("sharpness-min"), getIntCameraParameter("sharpness-max"));
            } catch (Throwable t) {
                LOG.V("CameraController", "getSharpnessRange() - try new parameters");

                try {
                    mSharpnessRange = new Range<Integer>(getIntCameraParameter("min-sharpness"), getIntCameraParameter("max-sharpness"));
                } catch (Throwable t2) {

                    LOG.E("CameraController", "getSharpnessRange() - Cannot get sharpness range, use default (0, 30)", t);
                    mSharpnessRange = new Range<Integer>(0, 30);
                }
            }
        }
        return mSharpnessRange;
    }

    /**
     * camera2 always gets a fresh (0, 0) range that is never cached. On the legacy API the result
     * stays null when the focus keys cannot be read, and the read is retried on the next call.
     */
    public Range<Integer> getManualFocusRange() {
        if (CameraAPI.V2 == mCameraAPI) {
            LOG.W("CameraController", "getManualFocusRange() - API2. Ignore");
            return new Range<Integer>(0, 0);
        } else {
            if (null == mManualFocusRange) {
                try {
                    mManualFocusRange = new Range<Integer>(getIntCameraParameter("min-focus"), getIntCameraParameter("max-focus"));
                } catch (Throwable t) {
                    LOG.W("CameraController", "getManualFocusRange() - Cannot get manual focus range");
                }
            }
            return mManualFocusRange;
        }
    }

    public int getDefaultBrightness() {
        if (null == mDefaultBrightness) {
            if (null == mBrightnessRange) {
                getBrightnessRange();
            }
            // Uses the midpoint with integer division, which truncates toward zero: (-12+12)/2 = 0
            // and (-3+2)/2 = 0.
            mDefaultBrightness = (mBrightnessRange.minimum + mBrightnessRange.maximum)/2;
        }
        return mDefaultBrightness;
    }

    public int getDefaultContrast() {
        if (null == mDefaultContrast) {
            if (null == mContrastRange) {
                getContrastRange();
            }
            try {
                // A "-def" key from the driver wins. Otherwise the midpoint of the range is used,
                // e.g. 5 for (0, 10) and 15 for (0, 30).
                mDefaultContrast = getIntCameraParameter("contrast-def");
            } catch (Throwable t) {
                LOG.W("CameraController", "getDefaultContrast() - Cannot get default contrast value");
                mDefaultContrast = (mContrastRange.minimum + mContrastRange.maximum)/2;
            }
        }
        return mDefaultContrast;
    }

    public int getDefaultSaturation() {
        if (null == mDefaultSaturation) {
            if (null == mSaturationRange) {
                getSaturationRange();
            }
            try {
                mDefaultSaturation = getIntCameraParameter("saturation-def");
            } catch (Throwable t) {
                LOG.W("CameraController", "getDefaultSaturation() - Cannot get default saturation value");
                mDefaultSaturation = (mSaturationRange.minimum + mSaturationRange.maximum)/2;
            }
        }
        return mDefaultSaturation;
    }

    public int getDefaultSharpness() {
        if (null == mDefaultSharpness) {
            if (null == mSharpnessRange) {
                getSharpnessRange();
            }
            try {
                mDefaultSharpness = getIntCameraParameter("sharpness-def");
            } catch (Throwable t) {
                LOG.W("CameraController", "getDefaultSharpness() - Cannot get default sharpness value");
                mDefaultSharpness = (mSharpnessRange.minimum + mSharpnessRange.maximum)/2;
            }
        }
        return mDefaultSharpness;
    }

    public final ContiBurstSupportMode getContiBurstSupportMode() {
        return mContiBurstSupportMode;
    }

    /**
     * The first platform check forces Auto, and a device failing the second check gets Take.
     * Otherwise only the literal value "take" selects Take; a missing or any other value means
     * Auto.
     */
    private ContiBurstSupportMode getDriverContiBurstSupportMode() {
        ContiBurstSupportMode mode;
        if (DisplayDevice.isMTKPlatform()) {
            mode = ContiBurstSupportMode.Auto;
        } else if (!DisplayDevice.isHtcDevice()) {
            mode = ContiBurstSupportMode.Take;
        } else {
            if (CameraAPI.V2 == mCameraAPI) {
                LOG.W("CameraController", "getDriverContiBurstSupportMode() - API2");
                // camera2 has no live Parameters, so the cached parameter set is consulted, and it
                // falls back to Auto when that set is absent.
                if (null != mCachedCameraParameters) {
                    String strAuto = mCachedCameraParameters.get("contiburst-support-mode");
                    if ("take".equals(strAuto)) {
                        return ContiBurstSupportMode.Take;
                    }
                }
                return ContiBurstSupportMode.Auto;
            } else {
                if (null == mCameraParameters) {
                    mCameraParameters = mCamera.getParameters();
                }
                String strAuto = mCameraParameters.get("contiburst-support-mode");
                mode = ("take".equals(strAuto) ? ContiBurstSupportMode.Take : ContiBurstSupportMode.Auto);
            }
        }
        return mode;
    }

    /**
     * Returns 0 on camera2 when characteristics are not loaded. The legacy path loads Parameters
     * lazily on first use, as the other getters below do.
     */
    public final int getMinExposureCompensation() {
        int iEV = 0;
        if (CameraAPI.V2 == mCameraAPI) {
            if (mCameraCharacteristics != null) {
                android.util.Range<Integer> iEVRange = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                iEV = iEVRange.getLower();
            } else {
                LOG.V("CameraController", "getMinExposureCompensation() API2  mCameraCharacteristics is null");
            }
        } else {
            if (mCameraParameters == null) {
                mCameraParameters = mCamera.getParameters();
            }
            iEV = mCameraParameters.getMinExposureCompensation();
        }
        return iEV;
    }
    public final float getExposureCompensationSetp() {
        // This value is returned only on camera2 when no characteristics are loaded, and is
        // roughly a sixth of an EV.
        float gEV = 0.166f;
        if (CameraAPI.V2 == mCameraAPI) {
            if (mCameraCharacteristics != null) {
                android.util.Rational  ev = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
                gEV = ev.floatValue();
            } else {
                LOG.V("CameraController", "getExposureCompensationSetp() API2  mCameraCharacteristics is null");
            }
        } else {
            if (mCameraParameters == null) {
                mCameraParameters = mCamera.getParameters();
            }
            gEV = mCameraParameters.getExposureCompensationStep();
        }
        return gEV;
    }
    public final int getMaxExposureCompensation() {
        int iEV = 0;
        if (CameraAPI.V2 == mCameraAPI) {
            if (mCameraCharacteristics != null) {
                android.util.Range<Integer> iEVRange = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                iEV = iEVRange.getUpper();
            } else {
                LOG.V("CameraController", "getMinExposureCompensation() API2  mCameraCharacteristics is null");
            }
        } else {
            if (mCameraParameters == null) {
                mCameraParameters = mCamera.getParameters();
            }
            iEV = mCameraParameters.getMaxExposureCompensation();
        }
        return iEV;
    }
    public final int getMaxFocusSteps(String key) {
        int maxFocusStep = 200;

        // camera2 returns fixed limits, 200 here and 10 in getMinFocusSteps, and ignores key.
        if (CameraAPI.V2 == mCameraAPI) {
            maxFocusStep = 200;
        } else {
            if (mCameraParameters == null) {
                mCameraParameters = mCamera.getParameters();
            }

            maxFocusStep = mCameraParameters.getInt(key);
        }
        return maxFocusStep;
    }

    public final int getMinFocusSteps(String key) {
        int minFocusStep = 10;

        if (CameraAPI.V2 == mCameraAPI) {
            minFocusStep = 10;
        } else {
            if (mCameraParameters == null) {
                mCameraParameters = mCamera.getParameters();
            }

            minFocusStep = mCameraParameters.getInt(key);
        }
        return minFocusStep;
    }

    public final int getMaxColorTemperature(String key) {
        int maxColorTemperature = 0;

        // camera2 reads the cached parameter set and returns 0 when it is absent.
        if (CameraAPI.V2 == mCameraAPI) {
            if (mCachedCameraParameters != null) {
                maxColorTemperature = mCachedCameraParameters.getInt(key);
            }
        } else {
            if (mCameraParameters == null) {
                mCameraParameters = mCamera.getParameters();
            }

            maxColorTemperature = mCameraParameters.getInt(key);
        }
        return maxColorTemperature;
    }

    public final int getMinColorTemperature(String key) {
        int minColorTemperature = 0;

        if (CameraAPI.V2 == mCameraAPI) {
            if (mCachedCameraParameters != null) {
                minColorTemperature = mCachedCameraParameters.getInt(key);
            }
        } else {
            if (mCameraParameters == null) {
                mCameraParameters = mCamera.getParameters();
            }
            minColorTemperature = mCameraParameters.getInt(key);
        }
        return minColorTemperature;
    }

    private TakePictureParams mTakePictureParams;

}
