package com.htc.camera2;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CameraController
{
    /**
     * Defaults to the Camera1 path. Every public method here branches on this static, so it
     * applies to all instances.
     */
    private static CameraAPI mCameraAPI = CameraAPI.V1;
    /**
     * Guards the Camera2 session and request builder across the setters that rebuild and resend
     * the preview request.
     */
    private static final Object mcameraAPI2StateLock = new Object();
    private static final Object mListPrePreviewPropsLock = new Object();
    /**
     * Static queue of request keys set before a preview session exists. It is shared by all
     * instances and guarded by mListPrePreviewPropsLock.
     */
    private static List<PropPair> mListPrePreviewProps = new ArrayList<PropPair>();
    /**
     * Unboxed in changeAutoExposureLockByTakePicture, so setAutoExposureLock must have run before
     * that method is called.
     */
    private Boolean mIsAutoExposureLocked;
    private Boolean mIsAutoWhiteBalanceLocked;
    private Boolean mRecordingHint;
    private Boolean mVideoStabilization;
    private Integer mExposureCompensation;
    private Integer mZoom;
    /**
     * Both sessions are static, so a session opened through one instance is seen by every
     * instance.
     */
    private static CameraCaptureSession mCaptureSession;
    private static CameraCaptureSession mVideoPreviewSession;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private CameraConstrainedHighSpeedCaptureSession mPreviewSessionHighSpeed; // slow motion
    private List<CaptureRequest> mSlowMotionRequest; // slow motion
    private HTCCameraParameter mCachedCameraParameters;
    private CameraCharacteristics mCameraCharacteristics;
    private boolean mNeedUpdateFocusDistance;
    /**
     * Lazily fetched from mCamera on first use and then reused. The Camera1 setters below change
     * only this cached copy and never call setParameters themselves.
     */
    private Camera.Parameters mCameraParameters = null;

    // Record camera parameters modified by setCameraParameter
    private final Hashtable<String, Object> mModifiedParameters = new Hashtable<String, Object>();
    /**
     * Cleared when changeAutoExposureLockByTakePicture locks AE again, so that relock happens at
     * most once per unlock.
     */
    private boolean mIsPreviewCBUnlock;

    /**
     * Auto focus move callback
     */
    @SuppressWarnings("deprecation")
    private Camera.AutoFocusMoveCallback mAutoFocusMoveCallbackAdapter;

    public final List<com.htc.camera2.imaging.Size> getSupportedVideoSizes()
    {
        List<com.htc.camera2.imaging.Size> list;
        // On Camera2 the result is an empty list when no cached parameters exist, unless the
        // preview-size fallback below replaces it.
        if(mCameraAPI == CameraAPI.V2)
        {
            list = new ArrayList<com.htc.camera2.imaging.Size>();
            if(mCachedCameraParameters != null)
            {
                List<android.util.Size> listSize = mCachedCameraParameters.getSupportedVideoSizes();
                if(listSize != null)
                {
                    for(android.util.Size size : listSize)
                    {
                        list.add(new com.htc.camera2.imaging.Size(size));
                        LOG.V("CameraController", "getSupportedVideoSizes() API2 :", size);
                    }
                }
            }
            //if null supportedVideoSize, get PreviewSize instead.
            if(mCachedCameraParameters != null && mCachedCameraParameters.getSupportedVideoSizes() == null){
                LOG.V("CameraController", "supportedVideoSize is null, getSupportedPreviewSizes instead.");
                list = getSupportedPreviewSizes();
            }
        }
        else
        {
            // camera1
            if(mCameraParameters == null)
            {
                // mCamera must be open here whenever the cache is still empty.
                mCameraParameters = mCamera.getParameters();
            }

            if(mCameraParameters != null)
            {
                LOG.V("CameraController", "supportedVideoSize:" + mCameraParameters.getSupportedVideoSizes());
            }
            //if null supportedVideoSize, get PreviewSize instead.
            if(mCameraParameters.getSupportedVideoSizes() == null){
                LOG.V("CameraController", "supportedVideoSize is null, getSupportedPreviewSizes instead.");
                list = getSupportedPreviewSizes();
            }else{
                list = ConvertListSize(mCameraParameters.getSupportedVideoSizes());
            }
        }
        return list;
    }

    public final void setAutoFocusMoveCallback(AutoFocusMoveCallback cb)
    {
        // Stored before the API check, so the callback is kept on Camera2 even though no Camera1
        // adapter is registered.
        mAutoFocusMoveCallback = cb;
        if(mCameraAPI == CameraAPI.V2)
        {
            LOG.E("CameraController","setAutoFocusMoveCallback() - API2. Ignore");
        }
        else
        {
            // The adapter is built once and reads mAutoFocusMoveCallback at each event. Passing
            // null later silences forwarding without unregistering the adapter.
            if(mAutoFocusMoveCallbackAdapter == null)
            {
                mAutoFocusMoveCallbackAdapter = new Camera.AutoFocusMoveCallback()
                {
                    @Override
                    public void onAutoFocusMoving(boolean start, Camera camera)
                    {
                        if(mAutoFocusMoveCallback != null)
                        {
                            // Marked only when a listener exists, so focus-distance updates are
                            // requested only when someone is notified.
                            mNeedUpdateFocusDistance = true;
                            mAutoFocusMoveCallback.onAutoFocusMoving(start, CameraController.this);
                        }
                    }
                };
            }

            if (mCamera != null)
            {
                try
                {
                    mCamera.setAutoFocusMoveCallback(mAutoFocusMoveCallbackAdapter);
                }
                catch (Exception ex)
                {
                    LOG.E("CameraController", "setAutoFocusMoveCallback failed!!", ex);
                }
            }
        }
    }

    /**
     * Unlocks AE before taking a picture when flash light is needed,
     * or locks it again when it was unlocked by the preview callback.
     */
    public void changeAutoExposureLockByTakePicture()
    {
        synchronized (mcameraAPI2StateLock)
        {
            try
            {
                // mCaptureSession is null while closeCamera has been called.
                if (mCaptureSession != null && mPreviewRequestBuilder != null)
                {
                    // AE is unlocked only when it is currently locked and flash is needed.
                    // Otherwise the method only undoes an unlock made by the preview callback.
                    if (mIsAutoExposureLocked && IsNeedFlashLight())
                    {
                        LOG.V("CameraController", "changeAutoExposureLockByTakePicture()");
                        // If AE lock is true, set it to unlock
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);

                        // Leave the result for capture callback
                        mStateAPI2 = cameraAPI2State.STATE_WAITING_AEUNLOCK;
                        // mStateAPI2 is set before the request is sent so the capture callback is
                        // already waiting for the AE unlock when the first result arrives.
                        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                mBackgroundHandler);
                    }
                    else
                    {
                        // AE lock was released by the preview callback, lock it again
                        if (mIsPreviewCBUnlock)
                        {
                            mIsPreviewCBUnlock = false;
                            mIsAutoExposureLocked = true;
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, mIsAutoExposureLocked);
                            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                    mBackgroundHandler);
                        }

                    }
                }
                else
                {
                    LOG.E("CameraController",
                            "changeAutoExposureLockByTakePicture()- mCaptureSession or mPreviewRequestBuilder is null");
                }

            }
            catch (CameraAccessException | IllegalStateException ex)
            {
                LOG.E("CameraController", "changeAutoExposureLockByTakePicture()- API2. exception:", ex);
            }
        }
    }

    public final boolean setAutoExposureLock(boolean toggle)
    {
        throwIfClosed();
        LOG.V("CameraController", "setAutoExposureLock(" + toggle + ")");

        // Recorded before any session check, so the wanted state survives when no session exists
        // yet.
        mIsAutoExposureLocked = toggle;

        if(mCameraAPI == CameraAPI.V2)
        {
            synchronized (mcameraAPI2StateLock)
            {
                LOG.W("CameraController","setAutoExposureLock()+ API2.");
                try
                {
                    // mCaptureSession is null while closeCamera has been called.
                    if (mCaptureSession != null && mPreviewRequestBuilder != null)
                    {
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, toggle);
                        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                mBackgroundHandler);
                    }
                    else if(mVideoPreviewSession != null && mPreviewRequestBuilder != null)
                    {
                        //AE lock is not applied to CameraConstrainedHighSpeedCaptureSession
                        if(!(mVideoPreviewSession instanceof CameraConstrainedHighSpeedCaptureSession))
                        {
                            // Only a plain video session gets the AE lock. High-speed sessions are
                            // skipped above.
                            if(mCaptureSessionType.equals(CaptureSessionType.CaptureSession_Video)){
                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, toggle);
                                mVideoPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(),
                                        mPreviewCaptureCallback,
                                        mBackgroundHandler);
                            }
                        }
                    }else
                    {
                        LOG.E("CameraController", "setAutoExposureLock()- mCaptureSession or mPreviewRequestBuilder is null");
                    }

                }
                catch (CameraAccessException | IllegalStateException ex)
                {
                    LOG.E("CameraController", "setAutoExposureLock()- API2. exception:", ex);
                }
            }

        }
        else
        {
            // camera1
            if (mCamera == null)
            {
                LOG.W("CameraController", "setAutoExposureLock() - No camera object");
                return false;
            }

            if (mCameraParameters == null)
            {
                mCameraParameters = mCamera.getParameters();
            }

            if(mCameraParameters.isAutoExposureLockSupported())
            {

                mCameraParameters.setAutoExposureLock(toggle);
                return true;

            }
            else
            {
                // Auto exposure lock not supported
                return false;
            }
        }

        // Camera2 reports true even when no session existed and nothing was sent.
        return true;
    }

    public final boolean setAutoWhiteBalanceLock(boolean toggle)
    {
        throwIfClosed();
        LOG.V("CameraController", "setAutoWhiteBalanceLock(" + toggle + ")");

        mIsAutoWhiteBalanceLocked = toggle;

        if(mCameraAPI == CameraAPI.V2)
        {
            synchronized (mcameraAPI2StateLock)
            {
                LOG.W("CameraController","setAutoWhiteBalanceLock()+ API2.");
                try
                {

                    if (mCaptureSession != null  && mPreviewRequestBuilder != null)
                    {
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, toggle);
                        // Sent as a single capture rather than a repeating request. The builder
                        // keeps the AWB lock, so later repeating requests built from it carry it
                        // too.
                        mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                    }
                    else
                    {
                        LOG.E("CameraController", "setAutoWhiteBalanceLock()- mCaptureSession or mPreviewRequestBuilder is null");
                    }

                }
                catch (CameraAccessException | IllegalStateException ex)
                {
                    LOG.E("CameraController", "setAutoWhiteBalanceLock()- API2. exception:", ex);
                }
            }
        }
        else
        {
            // camera1
            if (mCamera == null)
            {
                LOG.W("CameraController", "setAutoWhiteBalanceLock() - No camera object");
                return false;
            }

            if (mCameraParameters == null)
            {
                mCameraParameters = mCamera.getParameters();
            }

            if(mCameraParameters.isAutoWhiteBalanceLockSupported())
            {

                mCameraParameters.setAutoWhiteBalanceLock(toggle);
                return true;
            }
            else
            {
                // Auto white balance lock not supported
                return false;
            }
        }
        return true;
    }

    private int m_nFinalEVBeforeCapture = 0;
    public void setExposureCompensation(final int value)
    {
        throwIfClosed();

        mExposureCompensation = value;

        // Kept apart from mExposureCompensation so the last EV is still known at capture time.
        m_nFinalEVBeforeCapture = value;
        if(mCameraAPI == CameraAPI.V2)
        {
            synchronized (mcameraAPI2StateLock)
            {
                LOG.V("CameraController","setExposureCompensation()+ API2. value:"+value);
                try
                {
                    // The supported range is only logged. The value is passed on without clamping.
                    if(mCameraCharacteristics != null)
                    {
                        android.util.Range<Integer> cRange = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
                        LOG.V("CameraController","setExposureCompensation()+ API2. Range: [", cRange.getLower(),",", cRange.getUpper(),"]");
                    }

                    //case 1.before startPreview
                    if(mCaptureSession == null && mVideoPreviewSession == null || mPreviewRequestBuilder == null)
                    {
                        // Reached when neither session exists, or when the builder is missing,
                        // since && binds tighter than ||. The value is queued to be applied once
                        // preview starts.
                        synchronized (mListPrePreviewPropsLock)
                        {
                            if(mListPrePreviewProps != null)
                            {
                                // An EV of 0 clears manualEV, so a neutral EV is never carried as
                                // a manual setting.
                                if(value==0)
                                {
                                    mTakePictureParams.manualEV = null; // clear the value
                                    mListPrePreviewProps.add(new PropPair(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value));
                                }
                                else
                                {
                                    // The chained assignment stores the value in manualEV and
                                    // queues the same value.
                                    mListPrePreviewProps.add(new PropPair(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                                            mTakePictureParams.manualEV = value));
                                }

                            }
                            LOG.E("CameraController", "setExposureCompensation()- mCaptureSession or mPreviewRequestBuilder is null");
                            return;
                        }
                    }


                    // With custom ISO and shutter speed the EV is pushed straight into the running
                    // preview.
                    if (isUseCustomIsoShutterspeed()) {
                        if (value == 0) {
                            mTakePictureParams.manualEV = null;

                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,value);
                        } else {
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                                    mTakePictureParams.manualEV = value);
                        }
                        if(mCaptureSession != null)
                        {
                            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                        }
                        else if(mVideoPreviewSession != null)
                        {
                            //handle with CaptureSession_SlowMotion
                            if(mVideoPreviewSession instanceof CameraConstrainedHighSpeedCaptureSession){
                                // A constrained high-speed session takes only request lists made
                                // by createHighSpeedRequestList, so the request is rebuilt as a
                                // list and sent as a repeating burst.
                                mSlowMotionRequest = mPreviewSessionHighSpeed.createHighSpeedRequestList(mPreviewRequestBuilder.build());
                                mPreviewSessionHighSpeed.setRepeatingBurst(mSlowMotionRequest, mPreviewCaptureCallback, mBackgroundHandler);
                                LOG.V("CameraController", "setExposureCompensation() - CameraConstrainedHighSpeedCaptureSession process");
                            }else{
                                mVideoPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                            }
                        }
                        return;
                    }

                    // When a manual shutter speed or ISO is set outside the custom mode, the EV is
                    // only remembered for capture and the preview request is left unchanged.
                    if (mTakePictureParams.manualShutterSpeed!=null ||
                            mTakePictureParams.manualISO!=null)
                    {
                        if(value==0)
                            mTakePictureParams.manualEV = null; // clear the value
                        else
                        {
                            mTakePictureParams.manualEV = value;
                        }
                        return;
                    }

                    //case 2.CameraCaptureSession
                    if(value==0)
                    {
                        mTakePictureParams.manualEV = null; // clear the value
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, value);
                    }
                    else
                    {
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION,
                                mTakePictureParams.manualEV = value);
                    }

                    if(mCaptureSession != null)
                    {
                        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                    }
                    else if(mVideoPreviewSession != null)
                    {
                        //handle with CaptureSession_SlowMotion
                        if(mVideoPreviewSession instanceof CameraConstrainedHighSpeedCaptureSession){
                            mSlowMotionRequest = mPreviewSessionHighSpeed.createHighSpeedRequestList(mPreviewRequestBuilder.build());
                            mPreviewSessionHighSpeed.setRepeatingBurst(mSlowMotionRequest, mPreviewCaptureCallback, mBackgroundHandler);
                            LOG.V("CameraController", "setExposureCompensation() - CameraConstrainedHighSpeedCaptureSession process");
                        }else{
                            mVideoPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                        }
                    }

                }
                catch (CameraAccessException | IllegalStateException ex)
                {
                    LOG.E("CameraController", "setExposureCompensation()- API2. exception:", ex);
                }
            }

        }
        else
        {
            // camera1
            if (mCamera == null)
            {
                LOG.W("CameraController", "setExposureCompensation() - No camera object");
                return;
            }

            if (mCameraParameters == null)
            {
                mCameraParameters = mCamera.getParameters();
            }
            // The Camera1 path does not check the device's exposure compensation range.
            mCameraParameters.setExposureCompensation(value);
        }
    }

    public final void setRecordingHint(boolean hint)
    {
        throwIfClosed();
        // Stored even on Camera2, where the hint is not applied.
        mRecordingHint = hint;

        if(mCameraAPI == CameraAPI.V2)
        {
            LOG.W("CameraController","setRecordingHint() - API2. Ignore");
        }
        else
        {
            // camera1
            if (mCamera == null)
            {
                LOG.W("CameraController", "setRecordingHint() - No camera object");
                return;
            }

            if (mCameraParameters == null)
            {
                mCameraParameters = mCamera.getParameters();
            }
            mCameraParameters.setRecordingHint(hint);
        }
    }

    public void setCameraParameter(String key, String value)
    {
        throwIfClosed();

        if (key == null)
        {
            return;
        }

        // Recorded before the API and camera checks, so the key is kept on Camera2 and with no
        // camera. Hashtable.put rejects null, so value must not be null.
        mModifiedParameters.put(key, value);

        if(mCameraAPI == CameraAPI.V2)
        {
            LOG.W("CameraController","setCameraParameter() - API2. Ignore:" + key);
        }
        else
        {
            if (mCamera == null)
            {
                LOG.W("CameraController", "setCameraParameter() - No camera object");
                return;
            }

            if (mCameraParameters == null)
            {
                mCameraParameters = mCamera.getParameters();
            }
            mCameraParameters.set(key, value);
        }
    }

    public void setCameraParameter(String key, int value)
    {
        throwIfClosed();

        if (key == null)
        {
            return;
        }
        // Same recording rule as the String overload. The int is stored boxed.
        mModifiedParameters.put(key, value);

        if(mCameraAPI == CameraAPI.V2)
        {
            LOG.W("CameraController","setCameraParameter() - API2. Ignore" + key);
        }
        else
        {
            if (mCamera == null)
            {
                LOG.W("CameraController", "setCameraParameter() - No camera object");
                return;
            }

            if (mCameraParameters == null)
            {
                mCameraParameters = mCamera.getParameters();
            }
            mCameraParameters.set(key, value);
        }
    }

    public final String getStringCameraParameter(String key)
    {
        String ret = null;
        if(mCameraAPI == CameraAPI.V2)
        {
            // On Camera1, mCamera must be open when the parameter cache is still empty.
            ret = getStringCameraParameterAPI2(key);
        }
        else
        {
            if (mCameraParameters == null)
            {
                mCameraParameters = mCamera.getParameters();
            }
            ret = mCameraParameters.get(key);
        }
        return ret;
    }

    public final int getIntCameraParameter(String key)
    {
        int res = 0;
        if(mCameraAPI == CameraAPI.V2)
        {
            res = getIntCameraParameterAPI2(key);
        }
        else
        {
            if (mCameraParameters == null)
            {
                mCameraParameters = mCamera.getParameters();
            }
            res = mCameraParameters.getInt(key);
        }
        return res;
    }

    public final List<Camera.Size> getSizeListCameraParameter(String key)
    {
        List<Camera.Size> resSizeList = null;
        if(mCameraAPI == CameraAPI.V2)
        {
            LOG.W("CameraController","getSizeListCameraParameter() - API2. Ignore");
        }
        else
        {
            if (mCameraParameters == null)
            {
                mCameraParameters = mCamera.getParameters();
            }
            // A missing key returns null. A list where every entry is malformed returns an empty
            // list.
            String res = mCameraParameters.get(key);
            if (res != null)
            {
                // parse "WxH,WxH,..." entries, skipping malformed ones
                final String[] resSplit = res.split(",");
                resSizeList = new ArrayList<Camera.Size>();
                for (int i = 0; i < resSplit.length; i++)
                {
                    String s = resSplit[i];
                    // Only a lowercase 'x' separates width from height. For example,
                    // "640x480,bad,1280X720" yields one size, 640x480.
                    int delimit = s.indexOf('x');
                    if (delimit < 0)
                    {
                        continue;
                    }
                    String w = s.substring(0, delimit);
                    String h = s.substring(delimit + 1);
                    int width = 0;
                    int height = 0;
                    try
                    {
                        width = Integer.parseInt(w);
                        height = Integer.parseInt(h);
                    }
                    catch (NumberFormatException ex)
                    {
                        continue;
                    }
                    // The size is created through mCamera, so mCamera must be non-null here.
                    resSizeList.add(mCamera.new Size(width, height));
                }
            }

        }
        return resSizeList;
    }

    public void setVideoStabilization(boolean enable)
    {
        throwIfClosed();

        if(mCameraAPI == CameraAPI.V2)
        {
            LOG.W("CameraController","setVideoStabilization() - API2. Ignore");
        }
        else
        {
            // Unsupported devices leave mVideoStabilization unchanged, and no call is made.
            if (isVideoStabilizationSupported())
            {
                mVideoStabilization = enable;

                if (mCamera == null)
                {
                    LOG.W("CameraController", "setVideoStabilization() - No camera object");
                    return;
                }

                if (mCameraParameters == null)
                {
                    mCameraParameters = mCamera.getParameters();
                }
                mCameraParameters.set("video-stabilization", enable ? "true" : "false");
                LOG.V("CameraController", "setVideoStabilization (" + (enable ? "true" : "false") + ")");
            }
        }
    }

    public final void resetZoom()
    {
        // Reapplies the last requested zoom. A zoom that was never set falls back to 0.
        if (mZoom == null)
            setZoom(0);
        else
            setZoom(mZoom);
    }

    public final void setZoom(int value)
    {
        setZoom(value, true);
    }

    /**
     * Volatile, so a camera swapped on one thread is seen by the others without locking.
     */
    private volatile Camera mCamera;
    private final CaptureSessionType mCaptureSessionType;
    private Handler mBackgroundHandler;

    private TakePictureParams mTakePictureParams;

    private AutoFocusMoveCallback mAutoFocusMoveCallback;

    private cameraAPI2State mStateAPI2;

    private CameraCaptureSession.CaptureCallback mPreviewCaptureCallback;

    /**
     * Property pair
     */
    private static class PropPair {
        /**
         * Key and value to apply to the preview request once a session starts.
         */
        public android.hardware.camera2.CaptureRequest.Key key = null;
        public Object value = null;
        /**
         * Stays 0 when built with the two-argument constructor.
         */
        public int nCustomKeyID = 0;

        public PropPair(android.hardware.camera2.CaptureRequest.Key k, Object v) {
            key = k;
            value = v;
        }
        public PropPair(android.hardware.camera2.CaptureRequest.Key k, Object v, int _nCustomKeyID) {
            key = k;
            value = v;
            nCustomKeyID = _nCustomKeyID;
        }
    }

    /**
     * Auto-focus move callback
     */
    public interface AutoFocusMoveCallback
    {
        /**
         * Delivered on the Camera1 path through the adapter built in setAutoFocusMoveCallback.
         */
        void onAutoFocusMoving(boolean start, CameraController camera);

        public void onAutoFocusFinishedAPI2(CameraController camera);

        public void onAutoFocusMovingAPI2(boolean bStart, CameraController camera);
    }
}
