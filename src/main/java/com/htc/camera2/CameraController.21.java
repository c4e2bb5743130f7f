package com.htc.camera2;

import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.Face;
import android.hardware.camera2.params.MeteringRectangle;
import com.htc.camera2.wrapper.HtcWrapCamera;
import java.util.ArrayList;
import java.util.List;

public class CameraController {
	/**
	 * Exposure time is in nanoseconds and compensation is in EV stops. A positive compensation
	 * means the scene is brighter than the chosen settings can absorb. All fields stay 0 when
	 * nothing could be computed.
	 */
	public class PreviewExposureCompensationResult
	{
	    public double dExposureCompensation = 0;
	    public double dTargetExposureTime = 0;
	    public double dTargetISO = 0;
	
	    @Override
	    public String toString() {
	        return String.format("ExpComp:%f ExpTime: %f ISO: %f", dExposureCompensation,
	                             dTargetExposureTime, dTargetISO);
	    }
	}
	private CameraCharacteristics mCameraCharacteristics = null;
	private HTCCameraParameter mCachedCameraParameters = null;
	private HtcWrapCamera mHtcWrapCamera = null;
	/**
	 * Static, so the flag is shared by every CameraController instance.
	 */
	private static boolean mReadyToCaptureAPI2 = false;
	private final com.htc.camera2.imaging.Size mPreviewSize;
	private final com.htc.camera2.imaging.Size mPictureSize;
	private TakePictureParams mTakePictureParams = null;
	private Range<Double> m_RangeEVLimitation = null;
	private Range<Double> RangeSv = null;
	private Range<Double> RangeTv = null;
	private Range<Double> RangeEV = null;
	private Range<Double> RangeISO = null;
	private Range<Double> RangeExposureTime = null;
	private android.util.Rational mEV_Step = null;


    /**
     * Each range is built only when it is missing or when a rebuild is forced. A null ISO,
     * exposure or AE compensation range returns at once, so the ranges after it are not built
     * either. With force, those ranges keep their earlier values.
     */
    public void CalculateSvTvBvRange(boolean bForceToRecalculate) {
        //calculate Sv
        if (RangeSv == null || bForceToRecalculate == true) {
            android.util.Range<Integer> ISORange = getISORange();

            if (ISORange == null) {
                LOG.V("CameraController", "CalculateSvTvBvRange()  RangeSv : ISORange is null");
                return;
            }

            // Sv = log2(0.32 * ISO), so ISO 100 gives log2(32) = 5 and ISO 800 gives 8.
            RangeSv = new Range<Double>(Math.log(0.32 * (double)ISORange.getLower()) / Math.log(2),
                                        Math.log(0.32 * (double)ISORange.getUpper()) / Math.log(2));

            LOG.V("CameraController", "CalculateSvTvBvRange() RangeSv:[", RangeSv.minimum, ",", RangeSv.maximum, "]");
        }

        // calculate Tv
        if (RangeTv == null || bForceToRecalculate == true) {
            android.util.Range<Long> ExposureTimeRange = getExposureTimeRange();

            if (ExposureTimeRange == null) {
                LOG.V("CameraController", "CalculateSvTvBvRange()  RangeTv : ExposureTimeRange is null");
                return;
            }

            // If either exposure bound is zero, the division would be infinite. In that case
            // RangeTv stays unchanged: null on first use, or the old value on a forced rebuild.
            if (ExposureTimeRange.getUpper() != 0 && ExposureTimeRange.getLower() != 0) {
                // Tv = log2(1e9 / ns). The longest exposure gives the smallest Tv, so the minimum
                // comes from getUpper(). Example: 8,000,000 ns (1/125 s) gives log2(125), about
                // 6.97.
                RangeTv = new Range<Double>(Math.log(Math.pow(10, 9) / (double)ExposureTimeRange.getUpper()) / Math.log(2),
                                            Math.log(Math.pow(10, 9) / (double)ExposureTimeRange.getLower()) / Math.log(2));
            }

            if (RangeTv != null) {
                LOG.V("CameraController", "CalculateSvTvBvRange() RangeTv:[", RangeTv.minimum, ",", RangeTv.maximum, "]");
            }
        }

        // calculate EV
        if (RangeEV == null || bForceToRecalculate == true) {
            android.util.Range<Integer> EVRange = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);

            if (EVRange == null) {
                LOG.V("CameraController", "CalculateSvTvBvRange()  EVRange : EVRange is null");
                return;
            }

            RangeEV = new Range<Double>((double)EVRange.getLower(), (double)EVRange.getUpper());
            LOG.V("CameraController", "CalculateSvTvBvRange() RangeEV:[", RangeEV.minimum, ",", RangeEV.maximum, "]");
        }

        // calculate ISO
        if (RangeISO == null || bForceToRecalculate == true) {
            android.util.Range<Integer> range = getISORange();

            if (range == null) {
                LOG.V("CameraController", "CalculateSvTvBvRange()  RangeISO : range is null");
                return;
            }

            RangeISO = new Range<Double>((double)range.getLower(), (double)range.getUpper());
            LOG.V("CameraController", "CalculateSvTvBvRange() RangeISO:[", RangeISO.minimum, ",", RangeISO.maximum, "]");
        }

        // calculate ExposureTime
        if (RangeExposureTime == null || bForceToRecalculate == true) {
            android.util.Range<Long> range = getExposureTimeRange();

            if (range == null) {
                LOG.V("CameraController", "CalculateSvTvBvRange()  RangeExposureTime : range is null");
            } else {
                RangeExposureTime = new Range<Double>((double)range.getLower(), (double)range.getUpper());
                LOG.V("CameraController", "CalculateSvTvBvRange() RangeExposureTime:[", RangeExposureTime.minimum, ",", RangeExposureTime.maximum, "]");
            }
        }
    }

    /**
     * Returns zeros, and leaves m_RangeEVLimitation as it was, when a needed range is still null
     * or the exposure time is zero.
     */
    private PreviewExposureCompensationResult CalPreviewExposureCompensation(double CurrExposureTime,
                                                                            double CurrISO,
                                                                            double CurrEV,
                                                                            double TargetExposureTime,
                                                                            double TargetISO,
                                                                            boolean bSetBothExpTimeISO)
    {
        PreviewExposureCompensationResult Ret = new PreviewExposureCompensationResult();

        try {
            // The exposure time arrives in nanoseconds and is turned into seconds for
            // calSensorBrightness. Adding CurrEV makes the user's compensation part of the scene
            // brightness. Example: 1/125 s (8,000,000 ns) at ISO 100 with EV 0 gives a Bv of about
            // 6.97 - 5 = 1.97.
            double CurrBv = calSensorBrightness((double)CurrExposureTime / (double)Math.pow(10, 9), CurrISO) + CurrEV;

            if (RangeSv == null || RangeTv == null) {
                CalculateSvTvBvRange(false);
            }

            // Three cases. If both values are fixed, only the leftover compensation is computed.
            // If the exposure time changed, ISO is solved from it. Otherwise the exposure time is
            // solved from the ISO. The exposure times are compared as exact doubles.
            if (bSetBothExpTimeISO == true) {
                Ret = CalExposureCompensationByTvSv(CurrBv, TargetExposureTime, TargetISO);
            } else if (CurrExposureTime != TargetExposureTime) {
                Ret = CalExposureCompensationBySv(CurrBv, TargetExposureTime, RangeSv);
                // With manual EV, each step scales the ISO by 2^(manualEV * step). Example:
                // manualEV 3 with a 1/3 step doubles the ISO. The result is then clamped to the
                // ISO range again.
                if (mTakePictureParams.manualEV != null && mEV_Step != null) {
                    LOG.V("CameraController", "CalPreviewExposureCompensation() ISO:", Ret.dTargetISO);// ISO
                    Ret.dTargetISO *= Math.pow(2, mTakePictureParams.manualEV * mEV_Step.doubleValue());
                    LOG.V("CameraController", "CalPreviewExposureCompensation()  cal ISO:", Ret.dTargetISO);// ISO

                    if (RangeISO != null) {
                        if (Ret.dTargetISO > RangeISO.maximum) {
                            Ret.dTargetISO = RangeISO.maximum;
                        } else if (Ret.dTargetISO < RangeISO.minimum) {
                            Ret.dTargetISO = RangeISO.minimum;
                        }
                    }
                }
            } else {
                Ret = CalExposureCompensationByTv(CurrBv, TargetISO, RangeTv);
                if (mTakePictureParams.manualEV != null && mEV_Step != null) {
                    LOG.V("CameraController", "CalPreviewExposureCompensation() EV: ", mTakePictureParams.manualEV, "ExposureTime:", Ret.dTargetExposureTime);// ExposureTime
                    // Same EV scaling as the ISO branch, applied to the solved exposure time and
                    // clamped to the exposure range.
                    Ret.dTargetExposureTime *= Math.pow(2, mTakePictureParams.manualEV * mEV_Step.doubleValue());
                    
                    if (RangeExposureTime != null) {
                        if (Ret.dTargetExposureTime > RangeExposureTime.maximum) {
                            Ret.dTargetExposureTime = RangeExposureTime.maximum;                            
                        } else if (Ret.dTargetExposureTime < RangeExposureTime.minimum) {
                            Ret.dTargetExposureTime = RangeExposureTime.minimum;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.V("CameraController", "CalPreviewExposureCompensation() exception:", e);
        }

        return Ret;
    }

    private PreviewExposureCompensationResult CalExposureCompensationByTvSv(double CurrBv,
                                                                            double SpecifyExposureTime,
                                                                            double SpecifyISO)
    {
        PreviewExposureCompensationResult dRet = new PreviewExposureCompensationResult();

        if (SpecifyExposureTime == 0) {
            LOG.E("CameraController", "CalExposureCompensationBySv SpecifyExposureTime == 0");
        } else {
            // Both values are fixed, so nothing is clamped. All of the gap between the current and
            // the chosen brightness becomes compensation. Example: CurrBv 2 with 1/125 s at ISO
            // 100 (Bv about 1.97) gives about +0.03.
            double SpecifySv = Math.log(0.32 * SpecifyISO) / Math.log(2);
            double SpecifyTv = Math.log(Math.pow(10, 9) / SpecifyExposureTime) / Math.log(2);
            double d = SpecifyTv - CurrBv; // It's useless currently
            double SpecifyBv = SpecifyTv - SpecifySv;

            dRet.dTargetISO = SpecifyISO;
            dRet.dTargetExposureTime = SpecifyExposureTime;
            dRet.dExposureCompensation = CurrBv - SpecifyBv;
            // No EV freedom is left when both exposure time and ISO are pinned.
            m_RangeEVLimitation = new Range<Double>(0.0, 0.0);
        }

        return dRet;
    }

    private PreviewExposureCompensationResult CalExposureCompensationByTv(double CurrBv, double SpecifyISO, Range<Double> rangeTv) {
        PreviewExposureCompensationResult dRet = new PreviewExposureCompensationResult();

        if (rangeTv != null) {
            double SpecifySv = Math.log(0.32 * SpecifyISO) / Math.log(2);
            // Tv = Bv + Sv. Example: Bv 2 at ISO 100 (Sv 5) gives Tv 7, which is 1e9 / 128 =
            // 7,812,500 ns.
            double TargetTv = CurrBv + SpecifySv;

            dRet.dTargetISO = SpecifyISO;

            dRet.dTargetExposureTime = Math.pow(10, 9) / Math.pow(2, TargetTv);

            if (RangeExposureTime != null) {
                if (dRet.dTargetExposureTime < RangeExposureTime.minimum) {
                    dRet.dTargetExposureTime = RangeExposureTime.minimum;
                } else if (dRet.dTargetExposureTime > RangeExposureTime.maximum) {
                    dRet.dTargetExposureTime = RangeExposureTime.maximum;
                }
            }

            // Compensation stays 0 while TargetTv is inside rangeTv. Above the maximum it is
            // positive, because the scene is too bright for the shortest exposure.
            if (TargetTv - rangeTv.maximum > 0) {
                dRet.dExposureCompensation = TargetTv - rangeTv.maximum;
            } else if (TargetTv - rangeTv.minimum < 0) {
                dRet.dExposureCompensation = TargetTv - rangeTv.minimum;
            }

            // m_RangeEVLimitation is the EV offset still reachable from TargetTv. One side is
            // pinned to 0 when the target already lies beyond that limit.
            if (rangeTv.maximum < TargetTv) {
                m_RangeEVLimitation = new Range<Double>(rangeTv.minimum - TargetTv, 0.0);
            } else if (rangeTv.minimum > TargetTv) {
                m_RangeEVLimitation = new Range<Double>(0.0, rangeTv.maximum - TargetTv);
            } else {
                m_RangeEVLimitation = new Range<Double>(rangeTv.minimum - TargetTv, rangeTv.maximum - TargetTv);
            }
        }

        return dRet;
    }

    private PreviewExposureCompensationResult CalExposureCompensationBySv(double CurrBv, double SpecifyExposureTime, Range<Double> rangeSv) {
        PreviewExposureCompensationResult dRet = new PreviewExposureCompensationResult();

        if (rangeSv != null) {
            if (SpecifyExposureTime == 0) {
                LOG.E("CameraController", "CalExposureCompensationBySv SpecifyExposureTime == 0");
            } else {
                double SpecifyTv = Math.log(Math.pow(10, 9) / SpecifyExposureTime) / Math.log(2);

                double TargetSv = SpecifyTv - CurrBv;

                dRet.dTargetExposureTime = SpecifyExposureTime;
                // Inverse of Sv = log2(0.32 * ISO), that is ISO = 2^Sv / 0.32. Example: Sv 5 gives
                // 32 / 0.32 = 100.
                dRet.dTargetISO = Math.pow(2, (TargetSv - (Math.log(0.32) / Math.log(2))));

                if (RangeISO != null) {
                    if (dRet.dTargetISO < RangeISO.minimum) {
                        dRet.dTargetISO = RangeISO.minimum;
                    } else if (dRet.dTargetISO > RangeISO.maximum) {
                        dRet.dTargetISO = RangeISO.maximum;
                    }
                }

                // The sign matches the Tv case. A TargetSv above the maximum means a dark scene,
                // which gives negative compensation.
                if (TargetSv - rangeSv.maximum > 0) {
                    dRet.dExposureCompensation = rangeSv.maximum - TargetSv;
                } else if (TargetSv - rangeSv.minimum < 0) {
                    dRet.dExposureCompensation =  rangeSv.minimum - TargetSv;
                }

                if (rangeSv.maximum < TargetSv) {
                    m_RangeEVLimitation = new Range<Double>(rangeSv.minimum - TargetSv, 0.0);
                } else if (rangeSv.minimum > TargetSv) {
                    m_RangeEVLimitation = new Range<Double>(0.0, rangeSv.maximum - TargetSv);
                } else {
                    m_RangeEVLimitation =  new Range<Double>(rangeSv.minimum - TargetSv, rangeSv.maximum - TargetSv);
                }
            }
        }

        return dRet;
    }

    /**
     * Bv = log2(1/t) - log2(0.32 * ISO), with t in seconds. A zero exposure time returns 0 instead
     * of an infinite value.
     */
    public double calSensorBrightness(double dExposureTime, double dISO)//in sec
    {
        double dRet = 0;

        if (dExposureTime != 0) {
            dRet = (Math.log(1 / dExposureTime) - Math.log(0.32 * dISO)) / Math.log(2);
        }
        return dRet;
    }
	
    /**
     * A null mode and any mode other than on or auto both give plain auto exposure with no flash.
     */
    public Integer getAEEnableAPI2Value(String FlashMode, boolean bIsForCapture)
    {
        Integer nRet = CameraMetadata.CONTROL_AE_MODE_ON;

        if (FlashMode != null) {
            // TBD: check mode is in SupportedMode
            if (FlashMode.equals(Camera.Parameters.FLASH_MODE_ON)) {
                nRet = CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH;
            } else if (FlashMode.equals(Camera.Parameters.FLASH_MODE_AUTO)) {
                nRet = CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH;
            } else {
                nRet = CameraMetadata.CONTROL_AE_MODE_ON;//flash off
            }
        } else {
            LOG.W("CameraController", "getAEEnableAPI2Value() FlashMode == null");
        }

        return nRet;
    }

    /**
     * Without cached parameters, only a warning is logged and the initial default is returned.
     */
    public final String getStringCameraParameterAPI2(String key) {
        String srtRet = "";

        if (mCachedCameraParameters != null) {
            srtRet = mCachedCameraParameters.get(key);
        } else {
            LOG.W("CameraController", "getStringCameraParameterAPI2() mCameraCharacteristics is null for key:" + key);
        }

        return srtRet;
    }
	
    public final int getIntCameraParameterAPI2(String key) {
        int nRet = 0;

        if (mCachedCameraParameters != null) {
            nRet = mCachedCameraParameters.getInt(key);
        } else {
            LOG.W("CameraController", "getIntCameraParameterAPI2() mCameraCharacteristics is null for key:" + key);
        }

        return nRet;
    }
	
    public boolean ReadyToCaptureAPI2() {
        return mReadyToCaptureAPI2;
    }
	
    /**
     * A null array counts as not containing the mode.
     */
    private boolean contains(int[] modes, int mode) {
        boolean z = false;

        if (modes != null) {
            for (int i : modes) {
                if (i == mode) {
                    return true;
                }
            }

            return z;
        }

        return z;
    }
	
    /**
     * Maps camera1 areas (-1000..1000) into the zoom crop rectangle. Example: with a crop 4000
     * wide at left 0, left -1000 maps to 0 and left 0 maps to 2000. An area 200 wide becomes 400
     * pixels wide.
     */
    private MeteringRectangle[] CameraAreasToMeteringRectangles(List<Camera.Area> reference) {
    	MeteringRectangle[] transformed = null;
        if (reference == null) {
        	// A null list gives one all-zero rectangle. Weight 0 is the camera2 "don't care"
        	// value. An empty list, or no zoom crop, returns null instead.
        	transformed = new MeteringRectangle[]{new MeteringRectangle(0, 0, 0, 0, 0)};
        	return transformed;
        }

        Rect rectSensorActiveArraySize = null;
        Rect rectSensor = null;
        int nXShift = 0, nYShift = 0;

        if (mCameraCharacteristics != null) {
            rectSensorActiveArraySize = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

            if (mTakePictureParams != null && mTakePictureParams.rectZoomCrop != null) {
                rectSensor = mTakePictureParams.rectZoomCrop;
                nXShift = rectSensor.left;
                nYShift = rectSensor.top;
            }
        }

        if (rectSensor != null) {
            if (reference.size() > 0) {
            	transformed = new MeteringRectangle[reference.size()];
                int nNewX = 0, nNewY = 0, nNewWidth = 0, nNewHeight = 0;

                for (int i = 0; i < reference.size(); i++) {
                    Camera.Area source = reference.get(i);

                    if (rectSensor != null) {
                        nNewX = (int)((source.rect.left + 1000) * rectSensor.width() / 2000) + nXShift;
                        nNewY = (int)((source.rect.top + 1000) * rectSensor.height() / 2000) + nYShift;
                    }

                    nNewWidth = (int)(rectSensor.width() * source.rect.width() / 2000);
                    nNewHeight = (int)(rectSensor.height() * source.rect.height() / 2000);
                    // Shrink width/height so the rectangle stays inside the active array
                    if (nNewX + nNewWidth >= rectSensorActiveArraySize.width()) {
                        nNewWidth = rectSensorActiveArraySize.width() - 1 - nNewX;
                    } // if
                    if (nNewY + nNewHeight >= rectSensorActiveArraySize.height()) {
                        nNewHeight = rectSensorActiveArraySize.height() - 1 - nNewY;
                    } // if

                    LOG.V("CameraController", "CameraAreasToMeteringRectangles() ",
                            " rectSensor.width:", rectSensor.width(),
                            " ectSensor.height:", rectSensor.height(),
                            " nXShift:", nXShift,
                            " nYShift:", nYShift,
                            " nNewX:", nNewX,
                            " nNewY:", nNewY,
                            " nNewWidth:", nNewWidth,
                            " nNewHeight:", nNewHeight);
                    transformed[i] = new MeteringRectangle(nNewX, nNewY, nNewWidth, nNewHeight, source.weight);
                }
            }
        } else {
            LOG.V("CameraController", "CameraAreasToMeteringRectangles() rectSensor is null");
        }

        return transformed;
    }

    /**
     * Returns null when srcFaces is null (the exception is caught) or when the cropped sensor area
     * is empty.
     */
    private Camera.Face[] ConvertCam2FaceToCam1(Face[] srcFaces, byte[] srcSmileDegree, byte[] srcSmileConfidence)
    {
    	Camera.Face[] retFaces = null;

        try {
            int nIndex = 0;
            int nXShift = 0, nYShift = 0;
            Rect rectSensor = new Rect(0, 0, 0, 0);

            if (mCameraCharacteristics != null) {
                rectSensor = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

                if (mPreviewSize != null) {
                    AspectRatio aspSensor = AspectRatio.getAspectRatio(rectSensor.width(), rectSensor.height());
                    AspectRatio aspPreview = AspectRatio.getAspectRatio(mPreviewSize);

                    // The active array is cropped around its center to the preview aspect ratio,
                    // and the face bounds are shifted by the cropped margin. Example: a 4000x3000
                    // array with a 16:9 preview gives nYShift = (3000 - 4000 / 1.778) / 2 = 375.
                    if (aspSensor != aspPreview) {
                        if (aspSensor.ratio > aspPreview.ratio) { // crop left and right
                            nXShift = (int)(rectSensor.width() - (rectSensor.height() * aspPreview.ratio)) / 2;
                            rectSensor.left = rectSensor.left + nXShift;
                            rectSensor.right = rectSensor.right - nXShift;
                        } else {    // crop top and bottom
                            if (aspPreview.ratio != 0) {
                                nYShift = (int)(rectSensor.height() - (rectSensor.width() / aspPreview.ratio)) / 2;
                                rectSensor.top = rectSensor.top + nYShift;
                                rectSensor.bottom = rectSensor.bottom - nYShift;
                            }
                        }
                    }
                }
            }

            int nSensorWidth = rectSensor.width();
            int nSensroHeight = rectSensor.height();

            if (nSensorWidth > 0 && nSensroHeight > 0) {
                retFaces = new Camera.Face[srcFaces.length];

                for (nIndex = 0; nIndex < srcFaces.length; nIndex++) {
                    retFaces[nIndex] = new Camera.Face();
                    retFaces[nIndex].score = srcFaces[nIndex].getScore();
                    // A face without an id (-1) gets its array index, so ids stay distinct.
                    retFaces[nIndex].id = (srcFaces[nIndex].getId() != -1 ? srcFaces[nIndex].getId() : nIndex);
                    retFaces[nIndex].leftEye = srcFaces[nIndex].getLeftEyePosition();
                    retFaces[nIndex].rightEye = srcFaces[nIndex].getRightEyePosition();
                    retFaces[nIndex].mouth = srcFaces[nIndex].getMouthPosition();

                    // map sensor coordinates of the cropped area to the camera1 range (-1000~1000)
                    retFaces[nIndex].rect = new Rect(
                            (srcFaces[nIndex].getBounds().left - nXShift) * 2000 / nSensorWidth - 1000,
                            (srcFaces[nIndex].getBounds().top - nYShift) * 2000 / nSensroHeight - 1000,
                            (srcFaces[nIndex].getBounds().right - nXShift) * 2000 / nSensorWidth - 1000,
                            (srcFaces[nIndex].getBounds().bottom - nYShift) * 2000 / nSensroHeight - 1000);

                    // Smile data is added only when both arrays have an entry for this face.
                    if (srcSmileDegree != null && srcSmileDegree.length > nIndex &&
                            srcSmileConfidence != null && srcSmileConfidence.length > nIndex &&
                            mHtcWrapCamera != null) {
                        mHtcWrapCamera.AddSmileInfo(retFaces[nIndex], srcSmileDegree[nIndex], srcSmileConfidence[nIndex]);
                    }
                }
            } else {
                LOG.V("CameraController", "ConvertCam2FacetoCam1() width or height is wrong");
            }
        } catch (Exception e) {
            LOG.E("CameraController", "ConvertCam2FacetoCam1() exception: ", e);
        }

        return retFaces;
    }

    /**
     * Returns four ints per face: left, top, width and height in active-array pixels. Left and top
     * are shifted by the crop margin for the picture aspect ratio; width and height are not
     * scaled. A null srcFaces is caught and null is returned.
     */
    public int[] getFaceCoordinates(Face[] srcFaces) {
        int[] faceCoordinates = null;
        int nXShift = 0, nYShift = 0;
        try {
            if (mCameraCharacteristics != null) {
                Rect rectSensor = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

                if (mPictureSize != null) {
                    AspectRatio aspSensor = AspectRatio.getAspectRatio(rectSensor.width(), rectSensor.height());
                    AspectRatio aspPicture = AspectRatio.getAspectRatio(mPictureSize);
                    LOG.V("CameraController", "mPictureSize: " + mPictureSize);
                    if (aspSensor != aspPicture) {
                        if (aspSensor.ratio > aspPicture.ratio) { // crop left and right
                            nXShift = (int)(rectSensor.width() - (rectSensor.height() * aspPicture.ratio)) / 2;
                        } else {    // crop top and bottom
                            if (aspPicture.ratio != 0) {
                                nYShift = (int)(rectSensor.height() - (rectSensor.width() / aspPicture.ratio)) / 2;
                            }
                        }
                    }
                }
            } 
            faceCoordinates = new int[srcFaces.length*4];
            for (int i=0;i<srcFaces.length;i++) {
                LOG.V("CameraController", String.format("srcFaces[%d]: %s", i, srcFaces[i]));
                faceCoordinates[i*4] = srcFaces[i].getBounds().left - nXShift;
                faceCoordinates[i*4+1] = srcFaces[i].getBounds().top - nYShift;
                faceCoordinates[i*4+2] = srcFaces[i].getBounds().right - srcFaces[i].getBounds().left;
                faceCoordinates[i*4+3] = srcFaces[i].getBounds().bottom - srcFaces[i].getBounds().top;
            }
        } catch (Exception ex) {
            LOG.E("CameraController", "getFaceCoordinates() exception: ", ex);
        }
        return faceCoordinates;
    }

    /**
     * Keeps the input order. A null list throws, because there is no guard here.
     */
    public List<com.htc.camera2.imaging.Size> ConvertListSize(List<Camera.Size> sizeList) {
        List<com.htc.camera2.imaging.Size> listRet = new ArrayList<com.htc.camera2.imaging.Size>();

        for(Camera.Size sizeTmp : sizeList ) {
            listRet.add(ConvertSize(sizeTmp));
        }
        return listRet;
    }

}
