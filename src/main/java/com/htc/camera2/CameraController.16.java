package com.htc.camera2;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.SystemClock;
import com.htc.camera2.hdr.AutoHdrParameter;

public class CameraController {

    /**
     * These two sessions are static and shared by every instance.
     */
    private static CameraCaptureSession mCaptureSession;
    private static CameraCaptureSession mVideoPreviewSession;
    private static final Object mcameraAPI2StateLock = new Object();
    private Handler mBackgroundHandler;
    private CameraDevice mCameraDevice;
    private long mCaptureTimer;
    private String mFlashMode;
    private String mFocusMode;
    private long mFocusStartTimer;
    private Boolean mIsAutoExposureLocked;
    private RefCountedAutoCloseable<ImageReader> mJpegImageReader;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private RefCountedAutoCloseable<ImageReader> mRawImageReader;
    /**
     * This is a frame count, not a time, despite the timer-style method names.
     */
    private int m_FrameInvalidCount;
    private cameraAPI2State mStateAPI2;
    private ShutterCallback CB_Shutter;
    private PictureRAWImageCallback CB_Raw;
    private PictureCallback CB_PostView;
    private PictureCallback CB_Jpeg;
    private CaptureHandle m_CaptureHandle;
    private CameraCaptureSession.CaptureCallback mPreviewCaptureCallback;
    private final CameraCaptureSession.CaptureCallback mCaptureCallback;
    private TakePictureParams mTakePictureParams;
    private final CaptureSessionType mCaptureSessionType;
    private final CameraType mCameraType;

    public interface ShutterCallback {
        /**
         * Called as the shutter closes.
         *
         * @param playSound - boolean to know if the caller should play the standard
         *                  shutter sound
         */
        public void onShutter(boolean playSound);
    }

    public interface PictureRAWImageCallback {
        /**
         * Called when a RAW image has been taken.
         *
         * @param rawImageData - the RAW image
         * @param cameraController the camera controller that took the picture
         */
        public void onPictureTakenRAWImage(Image rawImageData, CameraController cameraController);
    }

    public interface PictureCallback {
        /**
         * Called when a picture has been taken.
         *
         * @param pictureInfo - the picture info of present picture
         * @param cameraController the camera controller that took the picture
         */
        public void onPictureTaken(PictureInfo pictureInfo, CameraController cameraController);
    }

    private void finishedCaptureLocked() {
        LOG.V("CameraController", "finishedCaptureLocked()");
        try {
            if (mPreviewRequestBuilder != null &&
                    mCaptureSession != null) {
                // Reset the precapture trigger and restore the preview AE mode
                LOG.V("CameraController", "finishedCaptureLocked() - mCaptureSession, set AE_MODE and PRECAPTURE_TRIGGER");

                // The capture path leaves PRECAPTURE_TRIGGER_START in this shared builder, so it
                // goes back to IDLE before the builder feeds the repeating request again.
                // Otherwise every preview frame would restart the AE precapture sequence.
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, false));
                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);

                setFocusMode(mFocusMode);
                if(mFocusMode == "continuous-picture"){
                    if (!FeatureConfig.isEnableReprocessableCaptureSession(mCameraType)) {
                        LOG.V("CameraController", "finishedCaptureLocked() - mCaptureSession, set AF_TRIGGER_CANCEL");
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                        mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                    }
                    LOG.V("CameraController", "finishedCaptureLocked() - mCaptureSession, setRepeatingRequest AF_TRIGGER_IDLE");
                    // A trigger left in a repeating request fires on every frame. CANCEL is sent
                    // once as a single capture, and the repeating request then carries IDLE.
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                    mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                }

            }else if(mPreviewRequestBuilder != null &&
                     mVideoPreviewSession != null){
                LOG.V("CameraController", "finishedCaptureLocked() - mVideoPreviewSession, set AE_MODE and PRECAPTURE_TRIGGER");
                setFocusMode(mFocusMode);
                if(mFocusMode == "continuous-picture"){
                    if (!FeatureConfig.isEnableReprocessableCaptureSession(mCameraType)) {
                        LOG.V("CameraController", "finishedCaptureLocked() - mVideoPreviewSession, set AF_TRIGGER_CANCEL");
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                        mVideoPreviewSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                    }
                    LOG.V("CameraController", "finishedCaptureLocked() - mVideoPreviewSession, setRepeatingRequest AF_TRIGGER_IDLE");
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
                    mVideoPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                }
                // Only the video-session branch sets STATE_PREVIEW here. The capture-session
                // branch leaves mStateAPI2 unchanged.
                mStateAPI2 = cameraAPI2State.STATE_PREVIEW;
            }else{
                LOG.W("CameraController", "finishedCaptureLocked() mPreviewRequestBuilder or mCaptureSession or mVideoPreviewSession is null)");
            }
        }
        catch (CameraAccessException | RuntimeException e) {
            // Exceptions are logged and swallowed, so the preview may stay in its capture settings
            // without the caller knowing.
            LOG.E("CameraController", "finishedCaptureLocked() exception", e);
        }
    }

    // Take a picture through a normal or video capture session
    private void takePictureCaptureSession(ShutterCallback shutter, PictureRAWImageCallback raw, PictureCallback postview, PictureCallback jpeg)
    {
        // The callbacks are replaced before the state check, so an early return below still leaves
        // these new callbacks in place.
        CB_Shutter      = shutter;
        CB_Raw          = raw;
        CB_PostView     = postview;
        CB_Jpeg         = jpeg;

        // The lock is static, so state changes are serialized across all CameraController
        // instances, which also share the static sessions.
        synchronized (mcameraAPI2StateLock)
        {
            if (mStateAPI2 != cameraAPI2State.STATE_PREVIEW) {
                LOG.W("CameraController", "takePictureCaptureSession() - not STATE_PREVIEW, current state is " + mStateAPI2);
                return;
            }
            if(mCaptureSessionType.equals(CaptureSessionType.CaptureSession_Video)){
                if(mPreviewRequestBuilder == null ||
                   mVideoPreviewSession == null){
                    LOG.W("CameraController", "takePictureCaptureSession() - mPreviewRequestBuilder or mVideoPreviewSession is null");
                    return;
                }
            }else{
                if(mPreviewRequestBuilder == null ||
                   mCaptureSession == null){
                    LOG.W("CameraController", "takePictureCaptureSession() - mPreviewRequestBuilder or mCaptureSession is null");
                    return;
                }
            }
            try
            {
                LOG.V("CameraController", "takePictureCaptureSession() - trigger AE");
                if(mCaptureSessionType.equals(CaptureSessionType.CaptureSession_Video)){
                    // In a video session AE is forced ON regardless of mFlashMode, and no
                    // precapture is run.
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                    mVideoPreviewSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                }else{
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, true));
                    mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                }

                // Only flash mode "on" outside video takes the precapture path. Every other case
                // captures at once.
                if (mFlashMode == "on" && !mCaptureSessionType.equals(CaptureSessionType.CaptureSession_Video)) {
                    // This is how to tell the camera to trigger Precapture
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                    // mPreviewCaptureCallback follows the precapture sequence
                    mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);

                    // The wait for precapture is bounded by hitTimeoutLocked, which allows 5 s
                    // from here.
                    mStateAPI2 = cameraAPI2State.STATE_WAITING_PRECAPTURE;
                    startTimerLocked();
                }
                else {
                    LOG.V("CameraController", "takePictureCaptureSession() without flashlight");
                    captureStillPictureLocked();
                    // Set state to wait for still picture
                    mStateAPI2 = cameraAPI2State.STATE_PHOTO_CAPTURING;
                }
            }
            catch (CameraAccessException | IllegalStateException e)
            {
                LOG.E("CameraController", "takePictureCaptureSession() trigger AE exception", e);
            }
            catch (Exception e)
            {
                LOG.E("CameraController", "takePictureCaptureSession() exception:", e);
            }
        }
    }

    private void takePictureReprocessableCaptureSession(ShutterCallback shutter, PictureRAWImageCallback raw, PictureCallback postview, PictureCallback jpeg, CaptureHandle mCaptureHandle)
    {
        // The state is read outside mcameraAPI2StateLock, and the callbacks are stored only after
        // this check passes.
        if ( mStateAPI2 != cameraAPI2State.STATE_PREVIEW ) {
            LOG.E("CameraController", "takePictureReprocessableCaptureSession() - state is not STATE_PREVIEW, return");
            return;
        }

        CB_Shutter      = shutter;
        CB_Raw          = raw;
        CB_PostView     = postview;
        CB_Jpeg         = jpeg;

        m_CaptureHandle = mCaptureHandle;

        // Check flashlight
        if(IsNeedFlashLight())
        {
            synchronized (mcameraAPI2StateLock) {

                // If AE is locked, unlock it first
                if (mIsAutoExposureLocked && IsNeedFlashLight())
                {
                    // The method returns without capturing here. Only the capture timer is
                    // started.
                    changeAutoExposureLockByTakePicture();

                    startTimerLocked();

                    LOG.V("CameraController", "takePictureReprocessableCaptureSession() - need unloack AE");
                    return;
                }

                if (FeatureConfig.isSuperResolutionSupported(mCameraType)) {
                    // Turn on the torch before capturing
                    try{
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
                        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                        // The first repeating request switches to AE on and AF auto. The second
                        // adds the torch, which stays in the builder and so stays lit on every
                        // later preview frame until something changes FLASH_MODE.
                        mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
                        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                    }
                    catch(CameraAccessException | IllegalStateException e)
                    {
                        LOG.E("CameraController", "takePictureReprocessableCaptureSession() - FLASH_MODE_TORCH exception ", e);
                    }

                    // State and timer are set even if enabling the torch threw, so the timeout in
                    // hitTimeoutLocked still bounds the wait.
                    mStateAPI2 = cameraAPI2State.STATE_ENABLE_AUTOHDR_TORCH;
                    startTimerLocked();
                }
                else if ((mCameraType == CameraType.Front && FeatureConfig.isRetinaFlashlightTorchModePreferred())
                         || (Scene) this.getCamera2Parameter("scene") != Scene.Auto)
                {
                    LOG.V("CameraController", "takePictureReprocessableCaptureSession() - FLASH_MODE_TORCH");
                    try{
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
                        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                        mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
                        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                    }
                    catch(CameraAccessException | IllegalStateException e)
                    {
                        LOG.E("CameraController", "takePictureReprocessableCaptureSession() - FLASH_MODE_TORCH exception ", e);
                    }

                    mStateAPI2 = cameraAPI2State.STATE_ENABLE_AUTOHDR_TORCH;
                    startTimerLocked();
                }
                else
                {
                    LOG.V("CameraController", "takePictureReprocessableCaptureSession() - AE precapture");
                    try{
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                        mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback, mBackgroundHandler);
                        // The START trigger goes out once through capture(). It is cleared in the
                        // builder right away so that later repeating requests do not start
                        // precapture again. State and timer change only if the capture call
                        // succeeded.
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CameraMetadata.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                        mStateAPI2 = cameraAPI2State.STATE_WAITING_PRECAPTURE;
                        startTimerLocked();
                    }
                    catch (CameraAccessException | IllegalStateException e) {
                        LOG.E("CameraController", "takePictureReprocessableCaptureSession() - Scene.Auto exception ", e);
                    }
                }
            }

            // This runs after the lock is released, for every flash branch except the AE-unlock
            // early return above, which skips it.
            if(FeatureConfig.isRetinaFlashlightSupported())
                setFlashlightMode(FlashMode.Torch);
        }
        else {
            prepareTakePictureByMode();
        }
    }

    /**
     * Starts the capture timer.
     */
    private void startTimerLocked()
    {
        mCaptureTimer = SystemClock.elapsedRealtime();
    }

    /**
     * Checks whether the timer started in startTimerLocked has now timed out.
     */
    private boolean hitTimeoutLocked()
    {
        // elapsedRealtime is monotonic, so wall-clock changes do not affect the timeout. For
        // example, a timer started at 10,000 ms times out once the clock passes 15,000 ms.
        return (SystemClock.elapsedRealtime() - mCaptureTimer) > 5000L;
    }

    /**
     * Starts Focus timer
     */
    private void startFocusTimer() {
        mFocusStartTimer = SystemClock.elapsedRealtime();
    }

    /**
     * Checks whether the timer started in startFocusTimer has now timed out.
     */
    private boolean hitFocusTimeout() {
        // This uses the same 5 s limit as hitTimeoutLocked, measured from startFocusTimer.
        return  (SystemClock.elapsedRealtime() - mFocusStartTimer) > 5000L;
    }

    /**
     * Counts one more invalid frame.
     */
    private void startFrameValidTimer() {
        // This counts calls, not time. Nothing in these methods resets it.
        m_FrameInvalidCount++;
    }

    /**
     * Checks whether enough invalid frames have been counted by startFrameValidTimer.
     */
    private boolean hitFrameValidTimeout() {
        // This becomes true on the fifth counted frame and stays true until the counter is reset.
        return  m_FrameInvalidCount >= 5;
    }


    private void captureStillPictureLocked()
    {
        try
        {
            LOG.W("CameraController", "captureStillPictureLocked()");

            if (null == mCameraDevice) {
                return;
            }
            if(mCaptureSessionType.equals(CaptureSessionType.CaptureSession_Video)){
                if(mPreviewRequestBuilder == null ||
                   mVideoPreviewSession == null){
                    LOG.W("CameraController", "captureStillPictureLocked() mPreviewRequestBuilder or mVideoPreviewSession is null");
                    return;
                }
            }else{
                if(mPreviewRequestBuilder == null ||
                   mCaptureSession == null){
                    LOG.W("CameraController", "captureStillPictureLocked() mPreviewRequestBuilder or mCaptureSession is null");
                    return;
                }
            }
            // This is the CaptureRequest.Builder that we use to take a picture.
            CaptureRequest.Builder captureBuilder;
            if(mCaptureSessionType.equals(CaptureSessionType.CaptureSession_Video)){
                // VIDEO_SNAPSHOT is used so the still can be taken while the video session keeps
                // running.
                captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_VIDEO_SNAPSHOT);
            }else{
                captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            }
            // The second argument is fixed to true for reprocessable and video sessions. For the
            // plain capture session it comes from the ISO-boost feature flag.
            if(mCaptureSessionType.equals(CaptureSessionType.ReprocessableCaptureSession))
            {
                captureBuilder.addTarget(mJpegImageReader.get().getSurface());
                setupTakePictureRequest(captureBuilder,
                                        true);
            }
            else if(mCaptureSessionType.equals(CaptureSessionType.CaptureSession)){
                captureBuilder.addTarget(mJpegImageReader.get().getSurface());
                // Only the plain capture session also writes the RAW reader. The other session
                // types write JPEG only.
                captureBuilder.addTarget(mRawImageReader.get().getSurface());
                setupTakePictureRequest(captureBuilder,
                                        FeatureConfig.isUseIsoBoostForProMode());
            }else{
                captureBuilder.addTarget(mJpegImageReader.get().getSurface());
                setupTakePictureRequest(captureBuilder,
                                        true);
            }
            // General settings for all jpegs
            setupGeneralJpegRequest(captureBuilder);

            if(mCaptureSessionType.equals(CaptureSessionType.ReprocessableCaptureSession)) {

                ReprocessTagInfo JpegInfo  = new ReprocessTagInfo();
                JpegInfo.captureHandle = m_CaptureHandle;

                // The tag carries the current capture handle, so capture callbacks can read it
                // back with CaptureRequest.getTag().
                captureBuilder.setTag(JpegInfo);
            }

            CaptureRequest CaptureRQ = captureBuilder.build();

            if(mCaptureSessionType.equals(CaptureSessionType.CaptureSession_Video)){
                // Capture
                mVideoPreviewSession.capture(CaptureRQ, mCaptureCallback, null);
            }else{
                LOG.W("CameraController", "captureStillPictureLocked() stopRepeating");
                // Repeating preview is stopped before the still capture in non-video sessions. In
                // video sessions it keeps running.
                mCaptureSession.stopRepeating();

                // Capture
                LOG.W("CameraController", "captureStillPictureLocked() capture");
                // A null handler delivers mCaptureCallback on the calling thread's Looper.
                mCaptureSession.capture(CaptureRQ, mCaptureCallback, null);
            }

            // For a manual shutter longer than 0.7 s, restart the preview immediately
            if ( !mCaptureSessionType.equals(CaptureSessionType.ReprocessableCaptureSession) ) {
                if (mCaptureSessionType.equals(CaptureSessionType.CaptureSession)) {
                    // manualShutterSpeed is in nanoseconds, so the threshold is 700,000,000 ns.
                    // For example, a 1 s exposure (1,000,000,000 ns) restarts preview right away,
                    // while a 0.5 s exposure does not.
                    if (mTakePictureParams != null && mTakePictureParams.manualShutterSpeed != null
                            && mTakePictureParams.manualShutterSpeed > 0.7 * Math.pow(10, 9)) {
                        LOG.V("CameraController", "captureStillPictureLocked() long time capture. restart preview immediately");
                        finishedCaptureLocked();
                    }
                }
            }
        }
        catch (CameraAccessException | IllegalStateException e)
        {
            // The failure is only logged. The caller gets no signal and the state it set is left
            // as is.
            LOG.E("CameraController", "captureStillPictureLocked() exception" + e);
        }

    }

    // Tag attached to reprocessable capture requests
    private class ReprocessTagInfo
    {
        int     nID             = 0;
        long    tagId           = -1;

        // BurstShot
        boolean isTriggerByBurstShot = false;
        Cam2CacheImageManager.ImageResult  imageResult_Jpeg    = null;
        long                         jpegTimeStamp    = 0;

        CaptureHandle           captureHandle    = null;    // Recording current captureHandle

        AutoHdrParameter        autoHdrParameter = null;
        ExtraExifInfo           extraExifInfo    = null;
    }

}
