package com.htc.camera2;

import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Handler;
import android.view.Surface;
import java.util.List;

/**
 * The camera controller. Other module in camera can manipulate camera hardware by this.
 */
public class CameraController {
    
    // ================================================================================================================
    // Declaration
    // ================================================================================================================
    
    /**
     * The current camera API.
     */
    static private CameraAPI mCameraAPI = CameraAPI.V1;
    
    /**
     * The camera object. It may be null.
     */
    private volatile Camera mCamera;
    
    /**
     * Last mode accepted by setFocusMode, after any fallback to the default.
     */
    private String mFocusMode;
    
    /**
     * Last range chosen by setPreviewFpsRange, on the same scale as the supported ranges.
     */
    private Range<Integer> mPreviewFpsRange;
    
    private final CameraType mCameraType;
    
    /**
     * Cached Parameters object. Setters edit this copy and fetch a new one from the camera only
     * when it is null.
     */
    private Camera.Parameters mCameraParameters = null;
    /**
     * Static, so the capture sessions and the API choice it guards are shared by every controller
     * instance.
     */
    static private final Object mcameraAPI2StateLock = new Object();
    private String mDefaultFocusMode;
    private List<String> mSupportedFocusModes;
    private List<Camera.Area> mFocusAreas;
    private List<Camera.Area> mMeteringAreas;
    /**
     * Null until isDualCameraSupported is first called.
     */
    private Boolean mIsDualCameraSupported;
    private Boolean mIsPictureCAFSupported;
    private Surface mMediaRecorderSurface;
    /**
     * Final, so its width and height are changed in place rather than replaced.
     */
    private final com.htc.camera2.imaging.Size mVideoSize;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private Handler mBackgroundHandler;
    private CameraCaptureSession.CaptureCallback mPreviewCaptureCallback;
    /**
     * Static and shared across instances; access is guarded by mcameraAPI2StateLock.
     */
    static private CameraCaptureSession mCaptureSession;
    static private CameraCaptureSession mVideoPreviewSession;
    /**
     * Rebuilt every time a request is sent to the high-speed session.
     */
    private List<CaptureRequest> mSlowMotionRequest;
    private CameraConstrainedHighSpeedCaptureSession mPreviewSessionHighSpeed;
    
    // ================================================================================================================
    // Accessor
    // ================================================================================================================
    
    /**
     * Set camera video size. The size is only stored when camera API2 is in use.
     * 
     * @param width video width.
     * @param height video height.
     */
    public void setVideoSizeParameter(final int width, final int height) {
        throwIfClosed();
        
        LOG.V("CameraController", "setVideoSizeParameter() - " + width + "x" + height);
        
        // Under API1 the size is not stored.
        if (mCameraAPI == CameraAPI.V2) {
            mVideoSize.width = width;
            mVideoSize.height = height;
        }
            
        if (mCamera == null) {
            LOG.W("CameraController", "setVideoSizeParameter() - No camera object");
            return;
        }
        
    }
    
    /**
     * Always fetches fresh parameters from the camera before choosing a range.
     */
    public void setPreviewFpsRange(int min, int max) {
        setPreviewFpsRange(true,min, max);
    }
    
    public void setPreviewFpsRange(boolean updateParameters, int min, int max) {
        int fitIndex = -1;
        int MaxRange = -1;
        int BigestIndex = -1;
        int drvBigestRange = -1;
        int drvRange =-1;
        List<int[]> lpreviewFPSRange;
        
        LOG.V("CameraController", "setPreviewFpsRange app request min:"+min+",max:"+max);
        throwIfClosed();

        if (mCameraAPI == CameraAPI.V2) {
            LOG.W("CameraController", "setPreviewFpsRange() - API2. Ignore");
            return;
        } 
        if (mCamera == null) {
            return;
        }
        
        // With updateParameters false, a Parameters object cached earlier is reused, so earlier
        // unapplied edits to it are kept. Only this object changes; the camera sees the new range
        // once the parameters are applied to it.
        if (updateParameters || mCameraParameters == null) {
            mCameraParameters = mCamera.getParameters();
        }
        if(mCameraParameters == null){
            return;
        }
        // Camera.Parameters reports these ranges in frames per second times 1000, so min and max
        // must use the same scale for the comparisons to make sense.
        lpreviewFPSRange = mCameraParameters.getSupportedPreviewFpsRange();
        if(lpreviewFPSRange != null && lpreviewFPSRange.size() > 0){
            BigestIndex = lpreviewFPSRange.size() -1;
            // Pick the widest supported range and the range overlapping the request the most
            for(int i = lpreviewFPSRange.size() -1; i >= 0; i--) {
                int drvMin = lpreviewFPSRange.get(i)[0];
                int drvMax = lpreviewFPSRange.get(i)[1];
                if((drvRange = (drvMax-drvMin)) > drvBigestRange){
                    drvBigestRange = drvRange;
                    BigestIndex = i;
                }
                // A supported range counts as a fit when either end of the request falls inside it
                // or the request encloses it. Its score is the width of the overlap. The loop runs
                // from the last entry down and uses a strict "greater than", so on a tie the
                // higher index wins. The same holds for the widest range above.
                if(((min >= drvMin) && (min <= drvMax))  || ((max >= drvMin) && (max <= drvMax)) || ((min < drvMin) && (max > drvMax))){
                    int fpsRange = Math.min(max, drvMax) - Math.max(min, drvMin);
                    if(fpsRange > MaxRange){
                        MaxRange = fpsRange;
                        fitIndex = i;
                    }
                }
                LOG.V("CameraController", "SupportedPreviewFpsRange Idx "+i+":"+drvMin+","+drvMax+",fitIndex:"+fitIndex);
            }
            // If nothing overlaps, or the request is 0..0, the widest supported range is used as
            // it stands. So 0..0 means "no preference".
            if(fitIndex < 0 || (min == 0 && max == 0)){
                mPreviewFpsRange = new Range<Integer>(lpreviewFPSRange.get(BigestIndex)[0], lpreviewFPSRange.get(BigestIndex)[1]);
            } else {
                // The request is clamped into the chosen supported range. For example, with
                // supported ranges [15,15], [7,30] and [30,30] and a request of 10..60, index 1
                // has the largest overlap (20). The result is max(min(10,30),7)=10 and
                // min(max(60,7),30)=30, so 10..30.
                mPreviewFpsRange = new Range<Integer>(Math.max(Math.min(min, lpreviewFPSRange.get(fitIndex)[1]),lpreviewFPSRange.get(fitIndex)[0]),
                        Math.min(Math.max(max, lpreviewFPSRange.get(fitIndex)[0]),lpreviewFPSRange.get(fitIndex)[1]));
            }
            try {
                LOG.W("CameraController", "setPreviewFpsRange(" + mCameraType + ") - min:" + String.valueOf(mPreviewFpsRange.minimum) + ",max:" + String.valueOf(mPreviewFpsRange.maximum));
                // mPreviewFpsRange is already updated at this point, so it keeps the chosen range
                // even if setting it throws.
                mCameraParameters.setPreviewFpsRange(mPreviewFpsRange.minimum, mPreviewFpsRange.maximum);
            }catch(Exception ex){
                LOG.E("CameraController", "setPreviewFpsRange(" + mCameraType + ") - exception:"+ex);
            }
        } else {
            LOG.W("CameraController", "getSupportedPreviewFpsRange null or zero size");
        }
    }

    /**
     * Set camera focus areas.
     *
     * @param areas Focus area list.
     */
    public final void setFocusAreas(List<Camera.Area> areas) {
        // The auto-focus check comes before throwIfClosed, so without auto focus this returns
        // quietly even on a closed controller.
        if (!hasAutoFocus()) {
            return;
        }
        
        throwIfClosed();
        // The areas are stored even when no session is ready, and an empty list is treated the
        // same as null.
        mFocusAreas = areas;
        
        if (mCameraAPI == CameraAPI.V2) {
            synchronized (mcameraAPI2StateLock) {
                LOG.V("CameraController", "setFocusAreas() - API2.");
                try {
    
                    if (mCaptureSession != null && mPreviewRequestBuilder != null) {
                        if (mFocusAreas == null || mFocusAreas.size() == 0) {
                            // reset focus areas
                            LOG.V("CameraController", "setFocusAreas() - reset");
                            if(!FeatureConfig.isEnableReprocessableCaptureSession(mCameraType))
                            {
                                // The cancel trigger must go out in a request of its own. It is
                                // then put back to IDLE so that later requests built from the
                                // shared builder do not cancel AF again. If the capture throws,
                                // the reset back to IDLE is skipped.
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                                mCaptureSession.capture(mPreviewRequestBuilder.build(),mPreviewCaptureCallback, mBackgroundHandler);
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                            }
    
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
    
                            // Reset focus areas
                            MeteringRectangle[] rectangles = CameraAreasToMeteringRectangles(null);
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, rectangles);
                            
                            mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                            
    
                        } else {
                            // set focus areas
                            LOG.V("CameraController", "setFocusAreas() - set roi");
                            MeteringRectangle[] rectangles = CameraAreasToMeteringRectangles(areas);
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, rectangles);
                            
                            mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                        }
                        
                        // After the regions are sent, AF mode and AF regions are set to null on
                        // the shared builder and one more request is sent that way. Later requests
                        // from this builder start from that state.
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,null);
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS,null);
                        mCaptureSession.capture(mPreviewRequestBuilder.build(),mPreviewCaptureCallback, mBackgroundHandler);
                        
                    } else if (mVideoPreviewSession != null && mPreviewRequestBuilder != null) {
                        // for video preview session
                        if (mFocusAreas == null || mFocusAreas.size() == 0) {
                            // reset focus areas
                            if (mVideoPreviewSession instanceof CameraConstrainedHighSpeedCaptureSession) {
                                LOG.V("CameraController", "setFocusAreas() - reset CameraConstrainedHighSpeedCaptureSession process");
                                
                                if(!FeatureConfig.isEnableReprocessableCaptureSession(mCameraType))
                                {
                                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                                    mSlowMotionRequest = mPreviewSessionHighSpeed.createHighSpeedRequestList(mPreviewRequestBuilder.build());
                                    mPreviewSessionHighSpeed.captureBurst(mSlowMotionRequest, mPreviewCaptureCallback, mBackgroundHandler);
                                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                                    LOG.V("CameraController", "setFocusAreas() - set AF_TRIGGER_CANCEL");
                                }
    
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
    
                                // Reset focus areas
                                MeteringRectangle[] rectanglesSlowMotion = CameraAreasToMeteringRectangles(null);
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, rectanglesSlowMotion);
                                mSlowMotionRequest = mPreviewSessionHighSpeed.createHighSpeedRequestList(mPreviewRequestBuilder.build());
                                mPreviewSessionHighSpeed.captureBurst(mSlowMotionRequest, mPreviewCaptureCallback, mBackgroundHandler);
                            } else {
                                LOG.V("CameraController", "setFocusAreas() - reset");
                                if(!FeatureConfig.isEnableReprocessableCaptureSession(mCameraType))
                                {
                                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                                    mVideoPreviewSession.capture(mPreviewRequestBuilder.build(),mPreviewCaptureCallback, mBackgroundHandler);
                                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                                    LOG.V("CameraController", "setFocusAreas() - set AF_TRIGGER_CANCEL");
                                }
    
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
    
                                // Reset focus areas
                                MeteringRectangle[] rectangles = CameraAreasToMeteringRectangles(null);
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, rectangles);
                               mVideoPreviewSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                            }
    
                        } else {
                            // set focus areas
                            if (mVideoPreviewSession instanceof CameraConstrainedHighSpeedCaptureSession) {
                                LOG.V("CameraController", "setFocusAreas() - set roi CameraConstrainedHighSpeedCaptureSession process");
                                MeteringRectangle[] rectangles = CameraAreasToMeteringRectangles(areas);
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, rectangles);
    
                                mSlowMotionRequest = mPreviewSessionHighSpeed.createHighSpeedRequestList(mPreviewRequestBuilder.build());
                                mPreviewSessionHighSpeed.captureBurst(mSlowMotionRequest, mPreviewCaptureCallback, mBackgroundHandler);
                            } else {
                                LOG.V("CameraController", "setFocusAreas() - set roi");
                                MeteringRectangle[] rectangles = CameraAreasToMeteringRectangles(areas);
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, rectangles);
                                mVideoPreviewSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                            }
                        }
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,null);
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS,null);
                        if (mVideoPreviewSession instanceof CameraConstrainedHighSpeedCaptureSession) {
                            mSlowMotionRequest = mPreviewSessionHighSpeed.createHighSpeedRequestList(mPreviewRequestBuilder.build());
                            mPreviewSessionHighSpeed.captureBurst(mSlowMotionRequest,mPreviewCaptureCallback, mBackgroundHandler);
                        } else {
                            mVideoPreviewSession.capture(mPreviewRequestBuilder.build(),mPreviewCaptureCallback, mBackgroundHandler);
                        }                        
                    } else {
                        LOG.W("CameraController", "setFocusAreas() - API2. parameter is invalid");
                    }
    
                } catch (CameraAccessException e) {
                    LOG.E("CameraController", "setFocusAreas()- API2. exception:", e);
                } catch (IllegalStateException e) {
                    LOG.E("CameraController", "setFocusAreas()- API2. exception:", e);
                }
            }
            
        } else {
            if (mCamera == null) {
                LOG.W("CameraController", "setFocusAreas() - No camera object");
                return;
            }
            
            if (mCameraParameters == null) {
                mCameraParameters = mCamera.getParameters();
            }
            mCameraParameters.setFocusAreas(areas);
        }
        
    }

    /**
     * Set camera metering areas.
     *
     * @param areas Metering area list.
     */
    public final void setMeteringAreas(List<Camera.Area> areas) {
        
        throwIfClosed();
        mMeteringAreas = areas;
        
        if (mCameraAPI == CameraAPI.V2) {
            synchronized (mcameraAPI2StateLock) {
                LOG.W("CameraController", "setMeteringAreas() - API2.");
                try {
                    if (mCaptureSession != null && mPreviewRequestBuilder != null) {
                        if (mMeteringAreas == null || mMeteringAreas.size() == 0) {
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS,CameraAreasToMeteringRectangles(null));
                        }else{
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS,CameraAreasToMeteringRectangles(areas));
                        }
                        // Unlike focus areas, metering areas replace the repeating request, so the
                        // new regions stay in effect for every later preview frame.
                        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,mBackgroundHandler);
                    } else if (mVideoPreviewSession != null && mPreviewRequestBuilder != null) {
                        if (mMeteringAreas == null || mMeteringAreas.size() == 0) {
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS,CameraAreasToMeteringRectangles(null));
                        }else{
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS,CameraAreasToMeteringRectangles(areas));
                        }
                        if (mVideoPreviewSession instanceof CameraConstrainedHighSpeedCaptureSession) {
                            mSlowMotionRequest = mPreviewSessionHighSpeed.createHighSpeedRequestList(mPreviewRequestBuilder.build());
                            mPreviewSessionHighSpeed.setRepeatingBurst(mSlowMotionRequest, mPreviewCaptureCallback,mBackgroundHandler);
                            LOG.W("CameraController", "setMeteringAreas() CameraConstrainedHighSpeedCaptureSession");
                        } else {
                            mVideoPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(),mPreviewCaptureCallback, mBackgroundHandler);
                        }
                    } else {
                        LOG.W("CameraController", "setMeteringAreas() - API2. parameter is invalid");
                    }
                } catch (CameraAccessException e) {
                    LOG.E("CameraController", "setMeteringAreas()- API2. exception:", e);
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    LOG.E("CameraController", "setMeteringAreas()- API2. exception:", e);
                    e.printStackTrace();
                }
            }
            
        } else {
            if (mCamera == null) {
                LOG.W("CameraController", "setMeteringAreas() - No camera object");
                return;
            }
            
            if (mCameraParameters == null) {
                mCameraParameters = mCamera.getParameters();
            }
            mCameraParameters.setMeteringAreas(areas);
        }
    }

    public void setFocusMode(String value) {
        setFocusMode(value, true);
    }
    
    public void setFocusMode(String value, boolean applyImmediately) {
        throwIfClosed();
        LOG.V("CameraController", "setFocusMode(", value,") applyImmediately:", applyImmediately);
        
        // An unknown or unsupported mode, or a missing supported list, falls back to the default
        // mode. With no default, nothing is stored and nothing changes.
        if (mSupportedFocusModes == null || !mSupportedFocusModes.contains(value)) {
            // fall back to the default focus mode
            if (mDefaultFocusMode != null) {
                value = mDefaultFocusMode;
                LOG.W("CameraController", "setFocusMode() - Not supported focus mode");
            } else {
                LOG.W("CameraController", "setFocusMode() - No supported focus mode");
                return;
            }
        }
        mFocusMode = value;
        
        if (mCameraAPI == CameraAPI.V2) {
            synchronized (mcameraAPI2StateLock) {
                LOG.W("CameraController", "setFocusMode() - API2.");
                try {
                    if (mCaptureSession != null && mPreviewRequestBuilder != null) {
                        
                        boolean bSupportedMode = true;
                        
                        if(value.equals(Camera.Parameters.FOCUS_MODE_AUTO)){
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_AUTO);
                        }else if(value.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        }else if(value.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)){
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                        }else if(value.equals(Camera.Parameters.FOCUS_MODE_EDOF)){
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_EDOF);
                        }else if(value.equals(Camera.Parameters.FOCUS_MODE_MACRO)){
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_MACRO);
                        }else{
                            bSupportedMode = false;
                        }

                        
                        // With applyImmediately false, only the builder is updated; the mode goes
                        // out with the next request built from it.
                        if(bSupportedMode && applyImmediately)
                            mCaptureSession.capture(mPreviewRequestBuilder.build(),mPreviewCaptureCallback, mBackgroundHandler);
                    } else if (mVideoPreviewSession != null && mPreviewRequestBuilder != null) {
                        // set values to request
                        boolean bSupportedMode = true;

                        if(value.equals(Camera.Parameters.FOCUS_MODE_AUTO)){
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_AUTO);
                        }else if(value.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        }else if(value.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)){
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                        }else if(value.equals(Camera.Parameters.FOCUS_MODE_EDOF)){
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_EDOF);
                        }else if(value.equals(Camera.Parameters.FOCUS_MODE_MACRO)){
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_MACRO);
                        }else{
                            bSupportedMode = false;
                        }

                        if(bSupportedMode && applyImmediately){
                            if (mVideoPreviewSession instanceof CameraConstrainedHighSpeedCaptureSession) {
                                mSlowMotionRequest = mPreviewSessionHighSpeed.createHighSpeedRequestList(mPreviewRequestBuilder.build());
                                mPreviewSessionHighSpeed.captureBurst(mSlowMotionRequest, mPreviewCaptureCallback, mBackgroundHandler);
                                LOG.V("CameraController", "setFocusMode() - API2. CameraConstrainedHighSpeedCaptureSession process");
                            } else {
                                mVideoPreviewSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                            }
                        }
                    } else {
                        LOG.V("CameraController", "setFocusMode() - API2. mCaptureSession or mPreviewRequestBuilder not ready: ", mCaptureSession == null);
                    }
                } catch (IllegalStateException e) {
                    LOG.E("CameraController", "setFocusMode()- API2. exception:", e);
                } catch (CameraAccessException e) {
                    LOG.E("CameraController", "setFocusMode()- API2. exception:", e);
                }
            }
        } else {
            if (mCamera == null) {
                LOG.W("CameraController", "setFocusMode() - No camera object");
                return;
            }
            
            if (mCameraParameters == null) {
                mCameraParameters = mCamera.getParameters();
            }
            // Under API1 only the cached Parameters object is changed.
            mCameraParameters.setFocusMode(value);
        }
        
        
    }

    /**
     * Checks if dual camera is supported.
     *
     * @return Whether dual camera support or not.
     */    
    public final boolean isDualCameraSupported(){
        
        // The answer is cached for the life of this object, and only the exact string "true"
        // counts as supported.
        if (mIsDualCameraSupported == null) {
            String isSupported = getStringCameraParameter("dual-camera-supported");
            if ("true".equals(isSupported)) {
                mIsDualCameraSupported = true;
            } else {
                mIsDualCameraSupported = false;
            }
        }
        return mIsDualCameraSupported;
    }
    
    public final boolean isPictureCAFSupported() {
        // The result is cached on first call; calling this before mSupportedFocusModes is set
        // caches false for good.
        if (mIsPictureCAFSupported == null) {
            if (mSupportedFocusModes != null)
                mIsPictureCAFSupported = mSupportedFocusModes.contains("continuous-picture");
            else
                mIsPictureCAFSupported = false;
        }
        return mIsPictureCAFSupported;
    }

    /**
     * Set media recorder surface.
     *
     * @param surface Media recorder surface.
     */    
    public void setMediaRecorderSurface(Surface surface) {
        // Unlike the other setters, this does not check whether the controller is closed.
        mMediaRecorderSurface = surface;
        LOG.V("CameraController", "setMediaRecorderSurface() - API2");
    }
}
