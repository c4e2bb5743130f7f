package com.htc.camera2;

import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Size;
import com.htc.camera2.DualCam.DualCamRefocusParams;
import com.htc.camera2.hdr.AutoHdrParameter;
import com.htc.camera2.hdr.AutoHdrQtype;
import com.htc.camera2.hdr.ImageUtil;
import com.htc.camera2.hdr.PhotoSolidEngine;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs still captures for the auto-HDR modes on a Camera2 session. It either picks frames from the
 * cached YUV stream or fires its own capture burst, then restores preview flash, AE and focus.
 * Camera capture callbacks here are delivered on mBackgroundHandler.
 */
public class CameraController {
    /**
     * Read only when PhotoSolidEngine.ALLOW_TUNING is 1. When true, prepareTakePictureByMode only
     * arms the wait-for-frame-valid state instead of capturing at once.
     */
    public static boolean simulateFrameValid = false;

    private HTCCamera mCameraActivity = null;

    /**
     * Static, so every instance and the static mCaptureSession share one lock. It covers each
     * set-build-submit sequence on mPreviewRequestBuilder, so two threads cannot interleave set()
     * and build() and submit a request with mixed flash or AE values.
     */
    private static final Object mcameraAPI2StateLock = new Object();

    /**
     * Set to true just before a capture burst is submitted and back to false once that burst's
     * input frames are delivered. The _Sub flag follows the sub camera's burst. Both are public
     * and read outside this class.
     */
    public boolean m_bNeedYUVGetNextImage;
    public boolean m_bNeedYUVGetNextImage_Sub;

    private int m_FrameInvalidCount;

    /**
     * Number of HDR results expected from the current burst, taken from Total_Frame_Number.
     * nCurrentHDRIndex counts completions up to it.
     */
    public int m_nTotalHDR;
    private CacheHdrInfoManager mCacheHdrInfoManager;

    private String mFlashMode;
    private String mFocusMode;

    private Integer mExposureCompensation;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private RefCountedAutoCloseable<ImageReader> mYUVImageReader;
    private RefCountedAutoCloseable<ImageReader> mYUVImageReader_Sub;

    private AutoHdrParameter m_AutoHdrParameter;

    /**
     * Latest full preview result. It is copied into autoHdrParameter as the shot's default
     * metadata, and the HDR path refuses to capture while it is null.
     */
    public TotalCaptureResult mLastTotalCaptureResult;
    /**
     * Non-zero only while an HDR burst is still delivering results. A new HDR capture is ignored
     * until it returns to 0.
     */
    public int nCurrentHDRIndex;

    private Cam2CacheImageManager mCacheImageManager;
    private Cam2CacheImageManager mCacheImageManager_Sub;

    private CameraCaptureSession.CaptureCallback mPreviewCaptureCallback;

    /**
     * Static: the session is shared by all instances, which is why it is used under the static
     * lock.
     */
    private static CameraCaptureSession mCaptureSession;
    private Handler mBackgroundHandler;
    private Integer mRotation;

    private long mCaptureTime_TouchDeviceStart;
    private long mCaptureTime_TouchDeviceEnd;

    private boolean m_bDumpAllImages;
    private cameraAPI2State mStateAPI2;

    private CameraCharacteristics mCameraCharacteristics;

    private PictureCallback CB_Jpeg;
    private ShutterCallback CB_Shutter;
    private CaptureHandle m_CaptureHandle;

    private CameraDevice mCameraDevice_Sub;

    private CameraDevice mCameraDevice;

    private final CameraType mCameraType;

    private Camera2Parameters m_Camera2Parameters;


    /**
     * Per-frame record of an HDR burst result: its sensor timestamp and the AE compensation the
     * frame reports, filled in completion order.
     */
    public class HDRFrame{

        public long nTimeStamp;
        public int nEV;
        public HDRFrame(){
            nTimeStamp = 0;
            nEV = 0;
            clean();
        }

        public void clean() {
            nTimeStamp = 0;
            nEV = 0;
        }
    }

    /**
     * Per-frame record of a burst result, used by the None, PhotoSolid and AEX paths. The
     * timestamps later select the matching cached images.
     */
    public class AEXFrame{

        public long nTimeStamp;
        public int nISO;
        public long lExp;

        public AEXFrame(){
            nTimeStamp = 0;
            nISO = 0;
            lExp = 0;
            clean();
        }

        public void clean() {
            nTimeStamp = 0;
            nISO = 0;
            lExp = 0;
        }
    }

    /**
     * Manual exposure values to carry into the reprocessed JPEG. Only the LowLightAEX path fills
     * it.
     */
    private class ExtraExifInfo {
        int ISO;
        int ISP_ISO;
        long ExposureTime;
        ExtraExifInfo(){
            ISO = 0;
            ISP_ISO = 0;
            ExposureTime = 0;
        }
    }

    /**
     * Everything the reprocess task needs for one JPEG. It is built in the cache callback and
     * handed to runReprocessJpeg on mBackgroundHandler. tagId stays -1 until a cached input's
     * TagId is copied in, and fields a path does not set stay null.
     */
    private class ReprocessTagInfo {
        int nID;
        long tagId;
        boolean isTriggerByBurstShot;
        Cam2CacheImageManager.ImageResult imageResult_Jpeg;
        long jpegTimeStamp;
        CaptureHandle captureHandle;
        AutoHdrParameter autoHdrParameter;
        ExtraExifInfo extraExifInfo;
        ReprocessTagInfo(){
            nID = 0;
            tagId = -1;
            isTriggerByBurstShot = false;
            imageResult_Jpeg = null;
            jpegTimeStamp = 0;
            captureHandle = null;
            autoHdrParameter = null;
            extraExifInfo = null;
        }
    }

    /**
     * Wraps the legacy Camera.Size in the app's own Size type.
     */
    public com.htc.camera2.imaging.Size ConvertSize( Camera.Size sizeSrc )
    {
        return new com.htc.camera2.imaging.Size(sizeSrc);
    }
    /**
     * Converts element by element and keeps the order. An empty list gives an empty list; a null
     * list throws NullPointerException from the for-each.
     */
    public List<com.htc.camera2.imaging.Size> ConvertListSize_UtilSize( List<android.util.Size> sizeList )
    {
        List<com.htc.camera2.imaging.Size> listRet = new ArrayList<com.htc.camera2.imaging.Size>();
        for( android.util.Size sizeTmp : sizeList )
        {
            com.htc.camera2.imaging.Size size = ConvertSize(sizeTmp);
            listRet.add( size );
        }
        return listRet;
    }
    public com.htc.camera2.imaging.Size ConvertSize( android.util.Size sizeSrc )
    {
        return new com.htc.camera2.imaging.Size(sizeSrc);
    }

    public void setCameraActivity(HTCCamera activity) {
        this.mCameraActivity = activity;
    }

    /**
     * Counts requests, then results, in the PhotoSolid_LowLightAEX burst so the first one can be
     * treated differently. The same field is used first while building requests and then inside
     * onCaptureCompleted, and it is reset to 0 before each pass.
     */
    private int m_nIgnoreFrameBeforeCaptureBurst;

    /**
     * Shared by the None, PhotoSolid, PhotoSolid_LowLightAEX and LowLightAEX burst paths. Non-zero
     * means a burst is still delivering results, and none of these paths will start another until
     * it is back to 0.
     */
    private int mCurrentCaptureBurstFrameIndex;
    /**
     * Number of results the current burst must deliver before its cached images are requested.
     * Each path sets it just before building its burst.
     */
    private int mCaptureBurstFrameCount;

    /**
     * Parameters of the last shot whose cache images should be dumped. It is set together with
     * m_bDumpAllImages, and only when dumping all cache images is enabled.
     */
    private AutoHdrParameter m_DumpImage_AutoHdrParameter;

    /**
     * Starts a capture for the current mode. In tuning builds it either arms the frame-valid wait
     * (when simulateFrameValid is set) or captures PhotoSolid at once. Otherwise it only moves to
     * the waiting state and leaves the capture to whatever acts on that state.
     */
    private void prepareTakePictureByMode() {
        LOG.W("CameraController", "prepareTakePictureByMode() +");
        CaptureHandle captureHandle = m_CaptureHandle;
        // ALLOW_TUNING is compared with 1 here. The capture code treats 0 as "use the
        // autoHdrParameter values" and anything else as "use the PhotoSolidEngine tuning
        // constants".
        if( PhotoSolidEngine.ALLOW_TUNING == 1 )
        {
            if(simulateFrameValid)
            {
                // The invalid-frame count restarts at 0 for each new wait, so frames counted
                // before this capture do not shorten it.
                m_FrameInvalidCount = 0;
                mStateAPI2 = cameraAPI2State.STATE_PREVIEW_WAITING_FOR_FRAME_VALID_TO_CAPTURE;
            }
            else
            {
                try {
                    // A clone is passed because takeAutoHdrByMode writes into its parameter
                    // (Input_Num, Merge_Num, capture times, metadata). Capturing with
                    // m_AutoHdrParameter itself would carry those edits into the next shot.
                    takeAutoHdrByMode(AutoHdrQtype.PhotoSolid, (AutoHdrParameter) m_AutoHdrParameter.clone());
                } catch (CloneNotSupportedException e) {
                    // If cloning fails, nothing is captured and no shutter or picture callback is
                    // sent.
                    e.printStackTrace();
                }
            }
        }
        else
        {
            // Repeated calls while already waiting return at once, so a second press does not
            // restart the wait. The closing log line is skipped on this path.
            if (mStateAPI2 == cameraAPI2State.STATE_PREVIEW_WAITING_FOR_FRAME_VALID_TO_CAPTURE)
            {
                return;
            }
            mStateAPI2 = cameraAPI2State.STATE_PREVIEW_WAITING_FOR_FRAME_VALID_TO_CAPTURE;
        }

        LOG.W("CameraController", "prepareTakePictureByMode() -");
    }

    /**
     * Takes one picture in the given mode. First, free-buffer checks may reject the shot or lower
     * it to a single frame. Then the scene, the config and engine availability can also force
     * None. Finally one switch case either takes frames from the cache or fires its own burst, and
     * restores preview flash, AE and focus before the output image is requested. Buffer rejections
     * report onShutter(true) and a picture with null data and -1. With a null mCacheImageManager
     * all checks are skipped and the switch is never entered, so neither callback fires.
     */
    public void takeAutoHdrByMode(AutoHdrQtype mode, AutoHdrParameter autoHdrParameter) {

        // Called before any decision, so it happens even when the shot is rejected further down.
        if( mCacheImageManager != null )
        {
            mCacheImageManager.stopDropFrameCount();
        }

        // Orientation, creation time and mirroring are attached to the parameter only when the
        // foreground service is enabled; otherwise they are not set here.
        if( FeatureConfig.isEnableForegroundService() ) {
            LOG.W("CameraController", "takeAutoHdrByMode() set rotation");
            autoHdrParameter.setCaptureOrientation(mRotation);
            autoHdrParameter.setCaptureCreationTime(m_CaptureHandle.creationTime);
            if (mCameraType != null && mCameraType.isFrontCamera()) {
                // Mirroring is turned on only when front-cam-mirror-image is exactly 1.
                autoHdrParameter.setSaveMirror( ((Integer)m_Camera2Parameters.get("front-cam-mirror-image")) == 1 );
            }
        }

        LOG.W("CameraController", "takeAutoHdrByMode() - mode: "+mode);
        // A Merge_Num of 0 gives PhotoSolid nothing to merge. The whole PhotoSolid parameter set
        // is replaced with the defaults of a fresh AutoHdrParameter, not only Merge_Num.
        if( mode.equals(AutoHdrQtype.PhotoSolid) && autoHdrParameter.getPhotoSolidParams().Merge_Num == 0 ) {
            LOG.E("CameraController", "takeAutoHdrByMode() - Wrong PhotoSolid Merge_Num!!! Apply default params");
            autoHdrParameter.setPhotoSolidParams(new AutoHdrParameter().getPhotoSolidParams());
        }
        // Taken once here, so every callback below reports against the handle that was current
        // when this capture began, even if m_CaptureHandle is replaced meanwhile.
        CaptureHandle captureHandle = m_CaptureHandle;

        // Timing is recorded only in dump builds: touch start, touch end and now, with now taken
        // from elapsedRealtimeNanos.
        if( FeatureConfig.isDumpAllCacheImage() ){
            autoHdrParameter.setCaptureTimeParams(autoHdrParameter.new CaptureTimeParams(mCaptureTime_TouchDeviceStart,mCaptureTime_TouchDeviceEnd,SystemClock.elapsedRealtimeNanos()));
        }

        boolean bIgnoreQtypeForZSL = false;

        // Any scene other than Auto, Hdr and AutoHdr always takes a single plain frame, and the
        // cached frame then need not match a Q type.
        Scene currentScene = (Scene) getCamera2Parameter("scene");
        if( currentScene.equals(Scene.Auto) == false &&
            currentScene.equals(Scene.Hdr) == false &&
            currentScene.equals(Scene.AutoHdr) == false )
        {
            LOG.W("CameraController", "takeAutoHdrByMode() - Current scene should always take mode: None, ignore Q type");
            mode = AutoHdrQtype.None;
            bIgnoreQtypeForZSL = true;
        }

        if( mode.equals(AutoHdrQtype.None) &&
            autoHdrParameter.getQType().equals(mode) == false )
        {
            //If it is not None at first then we may use ZSL images
            bIgnoreQtypeForZSL = true;
        }

        // Set only in the None and PhotoSolid cases, from isNeedToTriggerCaptureBurst.
        boolean bForceToTriggerCaptureBurst = false;
        if( mCacheImageManager != null )
        {
            // Number of cache buffers not held by any pending task. It is read once, and every
            // threshold below is compared with this one value.
            int nUnusedImagesSize = mCacheImageManager.getUnusedImageSize();
            LOG.W("CameraController", "takeAutoHdrByMode() - UnusedImage:" + nUnusedImagesSize);
            boolean bRejectCapture = false;
            // General floor: at or below FORCE_REJECT_THRESHOLD free buffers the shot is rejected
            // in every mode, unless the rule just below lets a plain JPEG through.
            if (nUnusedImagesSize <= Cam2CacheImageManager.FORCE_REJECT_THRESHOLD)
            {
                bRejectCapture = true;
            }

            // When both the config and the cache manager allow a direct JPEG, the general floor is
            // lifted and only the mode-specific checks below decide.
            if (FeatureConfig.allowChangeAutoHdrToNone())
            {
                if (mCacheImageManager.allowCaptureJpegForReCaptureQtypeNone())
                    bRejectCapture = false;
            }

            if( bRejectCapture == false )
            {
                if( mode.equals(AutoHdrQtype.PhotoSolid) ||
                    mode.equals(AutoHdrQtype.PhotoSolid_LowLightAEX) )
                {
                    // These checks apply only when PhotoSolid may not be lowered to None. If it
                    // may, low buffers lower the mode further down instead of rejecting.
                    if( mCacheImageManager.allowChangeToNoneFromPhotoSolid() == false ) {
                        // At or below the PhotoSolid reject threshold there are not enough free
                        // buffers for a PhotoSolid input set.
                        if (nUnusedImagesSize <= mCacheImageManager.getForceRejectThredhold_PhotoSolid())
                        {
                            bRejectCapture = true;
                        }
                        if( bRejectCapture )
                        {
                            LOG.W("CameraController", "takeAutoHdrByMode() - Reject by FORCE_REJECT_THRESHOLD_PHOTOSOLID");
                        }
                        else
                        {
                            int nInput = 0;
                            if( PhotoSolidEngine.ALLOW_TUNING == 0 ) {
                                nInput = autoHdrParameter.getPhotoSolidParams().Input_Num;
                            } else {
                                nInput = PhotoSolidEngine.PHOTOSOLID_input_num;
                            }
                            // Buffers this capture may take while leaving the PhotoSolid threshold
                            // free. Example: 10 unused and a threshold of 4 give a limit of 6.
                            int nLimitCaptureSize = nUnusedImagesSize - mCacheImageManager.getForceRejectThredhold_PhotoSolid();
                            // With direct JPEG allowed, the amount kept back is the output reserve
                            // plus the pool reserve instead. Example: 10 unused with reserves 2
                            // and 3 give a limit of 5.
                            if (FeatureConfig.allowChangeAutoHdrToNone())
                                nLimitCaptureSize = nUnusedImagesSize - (mCacheImageManager.getForceRejectThredhold_ReserveOutput()+
                                        mCacheImageManager.getForceRejectThredhold_ReservePool());

                            // The limit is never below 2 frames, since one frame cannot be merged.
                            // This can push the limit above what the buffers allow, which the next
                            // check catches.
                            if( nLimitCaptureSize <= 1 )
                            {
                                nLimitCaptureSize = 2;
                            }

                            // Rejects when taking nLimitCaptureSize would leave fewer buffers than
                            // both reserves together. Example: 6 unused with reserves 2 + 3 gives
                            // a raw limit of 1, raised to 2; 6 - 2 = 4 is below 5, so the shot is
                            // rejected. With the reserve-based limit the test can only fire after
                            // that raise to 2.
                            if( nUnusedImagesSize - nLimitCaptureSize < (mCacheImageManager.getForceRejectThredhold_ReserveOutput()+
                                                                         mCacheImageManager.getForceRejectThredhold_ReservePool()))
                            {
                                bRejectCapture = true;
                                LOG.W("CameraController", "takeAutoHdrByMode() - Reject by photosolid FORCE_REJECT_THRESHOLD_RESERVE");
                            }
                        }
                    }
                }
                else if(mode.equals(AutoHdrQtype.Hdr))
                {
                    // As for PhotoSolid, HDR is rejected for low buffers only when it may not be
                    // lowered to None.
                    if( mCacheImageManager.allowChangeToNoneFromHdr() == false )
                    {
                        if( nUnusedImagesSize <= mCacheImageManager.getForceRejectThredhold_HDR() )
                        {
                            bRejectCapture = true;
                        }
                        if( bRejectCapture )
                        {
                            LOG.W("CameraController", "takeAutoHdrByMode() - Reject by FORCE_REJECT_THRESHOLD_HDR");
                        }
                    }
                }
            }

            // A rejection closes nothing. It only puts preview back to its normal flash and AE
            // state and tells the caller the shot produced no picture.
            if( bRejectCapture )
            {
                LOG.W("CameraController", "takeAutoHdrByMode() - Force to reject this capture");

                try
                {
                    // After this, the camera will go back to the normal state of preview.
                    synchronized( mcameraAPI2StateLock ) {
                        // The one-off capture with FLASH_MODE_OFF is submitted before the
                        // repeating request is replaced, so a request with flash off goes out at
                        // once.
                        mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                        mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                mBackgroundHandler);
                        setFlashlightMode(FlashMode.Off);
                        // Flash and AE are both set on the shared preview builder before build(),
                        // so the new repeating request carries the user's AE mode with flash off.
                        mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, true));
                        mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                mBackgroundHandler);
                    }
                    // Runs after the lock is released but inside the try. If a session call above
                    // throws, focus is not restored here.
                    setFocusMode(mFocusMode);
                }
                catch( CameraAccessException e )
                {
                    LOG.E( "CameraController", "takeAutoHdrByMode() - FLASH_MODE_TORCH exception", e );
                }
                catch( IllegalStateException e )
                {
                    LOG.E( "CameraController", "takeAutoHdrByMode() - FLASH_MODE_TORCH exception", e );
                }

                LOG.W("CameraController", "takeAutoHdrByMode() - Reject. onShutter");
                // onShutter(true) marks the shutter of a rejected shot; the successful paths below
                // pass false.
                if( CB_Shutter != null ) {
                    CB_Shutter.onShutter(true);
                }

                LOG.W("CameraController", "takeAutoHdrByMode() - Reject. CB_Jpeg");
                // Null data with -1 is the "no picture" result used by every rejection and
                // closed-session path in this method.
                if( CB_Jpeg != null ) {
                    CB_Jpeg.onPictureTaken(new PictureInfo(null,
                            -1,
                            captureHandle), CameraController.this);
                }
                return;
            }

            // Checked only after a shot survived the reject checks. When HDR may be lowered and
            // the buffers are at or below the single-shot threshold, HDR becomes a single frame.
            if( mCacheImageManager.allowChangeToNoneFromHdr() &&
                mode.equals(AutoHdrQtype.Hdr) &&
                nUnusedImagesSize <= mCacheImageManager.getForceSingleShotThredhold_HDR() )
            {
                LOG.W("CameraController", "takeAutoHdrByMode() - final mode: jpeg");
                LOG.W("CameraController", "takeAutoHdrByMode() - Force to change mode from HDR to None");
                // With direct JPEG allowed, the cache is bypassed altogether: flash is turned off,
                // preview restored, and captureStillPictureLocked takes the picture.
                if (FeatureConfig.allowChangeAutoHdrToNone() && mCacheImageManager.allowCaptureJpegForReCaptureQtypeNone())
                {
                    LOG.W("CameraController", "takeAutoHdrByMode() - take jpeg directly.");
                    try
                    {
                        LOG.W("CameraController", "takeAutoHdrByMode() - take jpeg directly. turn off flash");
                        synchronized( mcameraAPI2StateLock ) {
                            mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                            mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                    mBackgroundHandler);
                            setFlashlightMode(FlashMode.Off);
                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, true));
                            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                    mBackgroundHandler);
                        }
                        setFocusMode(mFocusMode);
                    }
                    catch( CameraAccessException e )
                    {
                        LOG.E( "CameraController", "takeAutoHdrByMode() - FLASH_MODE_TORCH exception", e );
                    }
                    catch( IllegalStateException e )
                    {
                        LOG.E( "CameraController", "takeAutoHdrByMode() - FLASH_MODE_TORCH exception", e );
                    }
                    LOG.W("CameraController", "takeAutoHdrByMode() - take jpeg directly. trigger");
                    captureStillPictureLocked();
                    // Returns so none of the cache-based paths run for this shot.
                    return;
                }
                // Otherwise the single frame comes from the cache, without requiring a Q-type
                // match.
                mode = AutoHdrQtype.None;
                bIgnoreQtypeForZSL = true;
            }

            if( mode.equals(AutoHdrQtype.PhotoSolid) ||
                mode.equals(AutoHdrQtype.PhotoSolid_LowLightAEX) )
            {
                // Frames the PhotoSolid input needs: the parameter's Input_Num normally, or the
                // engine's tuning constant in tuning builds.
                int nTakePhotoSize = 0;
                if (PhotoSolidEngine.ALLOW_TUNING == 0) {
                    nTakePhotoSize = autoHdrParameter.getPhotoSolidParams().Input_Num;
                } else {
                    nTakePhotoSize = PhotoSolidEngine.PHOTOSOLID_input_num;
                }
                if( mCacheImageManager.allowChangeToNoneFromPhotoSolid() ) {
                    // At or below the single-shot threshold PhotoSolid gives way to one frame,
                    // either a direct JPEG or a cached None frame.
                    if( nUnusedImagesSize <= mCacheImageManager.getForceSingleShotThredhold_PhotoSolid() )
                    {
                        LOG.W("CameraController", "takeAutoHdrByMode() - final mode: jpeg");
                        LOG.W("CameraController", "takeAutoHdrByMode() - Force to change mode from " + mode + " to None");

                        if (FeatureConfig.allowChangeAutoHdrToNone() && mCacheImageManager.allowCaptureJpegForReCaptureQtypeNone())
                        {
                            LOG.W("CameraController", "takeAutoHdrByMode() - take jpeg directly.");
                            try
                            {
                                LOG.W("CameraController", "takeAutoHdrByMode() - take jpeg directly. turn off flash");

                                synchronized (mcameraAPI2StateLock) {
                                    mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                                    mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                            mBackgroundHandler);
                                    setFlashlightMode(FlashMode.Off);
                                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, true));
                                    mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                            mBackgroundHandler);
                                }
                                setFocusMode(mFocusMode);
                            }
                            catch( CameraAccessException e )
                            {
                                LOG.E( "CameraController", "takeAutoHdrByMode() - FLASH_MODE_TORCH exception", e );
                            }
                            catch( IllegalStateException e )
                            {
                                LOG.E( "CameraController", "takeAutoHdrByMode() - FLASH_MODE_TORCH exception", e );
                            }

                            LOG.W("CameraController", "takeAutoHdrByMode() - take jpeg directly. trigger FOFOFO");
                            captureStillPictureLocked();
                            return;
                        }
                        mode = AutoHdrQtype.None;
                        bIgnoreQtypeForZSL = true;
                    }
                    else if( nUnusedImagesSize - nTakePhotoSize < mCacheImageManager.getForceSingleShotThredhold_PhotoSolid() )
                    {
                        // Not enough buffers for the full input but more than the threshold: the
                        // input is cut to what stays above it. Example: 9 unused, 8 wanted and a
                        // threshold of 3 give Input_Num 6, and a Merge_Num of 8 becomes 6.
                        int nLimitCaptureSize = nUnusedImagesSize - mCacheImageManager.getForceSingleShotThredhold_PhotoSolid();
                        // A cut below 2 frames is raised to 2, the fewest that can still be
                        // merged.
                        if( nLimitCaptureSize <= 1 )
                        {
                            nLimitCaptureSize = 2;
                        }
                        LOG.W("CameraController", "takeAutoHdrByMode() - Set limit size:"+nLimitCaptureSize);
                        autoHdrParameter.getPhotoSolidParams().Input_Num = nLimitCaptureSize;
                        // Merge_Num is kept no larger than Input_Num, since merging cannot use
                        // frames that were not taken.
                        if( nLimitCaptureSize < autoHdrParameter.getPhotoSolidParams().Merge_Num )
                        {
                            autoHdrParameter.getPhotoSolidParams().Merge_Num = nLimitCaptureSize;
                        }
                    }
                }
                else
                {
                    // Without the lowering option, PhotoSolid still runs with fewer frames instead
                    // of being rejected, as long as it passed the reject checks above.
                    if ( (nUnusedImagesSize - nTakePhotoSize) < mCacheImageManager.getForceRejectThredhold_PhotoSolid() )
                    {
                        int nLimitCaptureSize = nUnusedImagesSize - mCacheImageManager.getForceRejectThredhold_PhotoSolid();

                        // Same formula and the same raise to 2 as the reject check above, so the
                        // count trimmed here equals the count that check accepted.
                        if( FeatureConfig.allowChangeAutoHdrToNone() )
                            nLimitCaptureSize = nUnusedImagesSize - (mCacheImageManager.getForceRejectThredhold_ReserveOutput()+
                                    mCacheImageManager.getForceRejectThredhold_ReservePool());

                        if( nLimitCaptureSize <= 1 )
                        {
                            nLimitCaptureSize = 2;
                        }
                        LOG.W("CameraController", "takeAutoHdrByMode() - Set limit size:"+nLimitCaptureSize+" nUnused:"+nUnusedImagesSize);
                        autoHdrParameter.getPhotoSolidParams().Input_Num = nLimitCaptureSize;
                        if( nLimitCaptureSize < autoHdrParameter.getPhotoSolidParams().Merge_Num )
                        {
                            autoHdrParameter.getPhotoSolidParams().Merge_Num = nLimitCaptureSize;
                        }
                    }
                }
            }
        }
        //--------------------------------------------------------------------
        if(FeatureConfig.isForceSingleShotOnAutoHDR() )
        {
            // This config overrides every mode decision above. It is applied after the buffer
            // checks, so a shot already rejected stays rejected and everything else becomes a
            // single frame.
            mode = AutoHdrQtype.None;
            bIgnoreQtypeForZSL = true;
            LOG.V( "CameraController", "takeAutoHdrByMode() -isForceSingleShotOnAutoHDR should always take mode: None, ignore Q type");
        }
        //--------------------------------------------------------------------
        try
        {
            // If no engine or thread is free for the chosen mode, the exception only lowers the
            // shot to a single frame; the shot is not rejected.
            selectAvailableEngine(mode);
        }
        catch( Exception error )
        {
            LOG.W("CameraController", "takeAutoHdrByMode() - No available thread or engine. Ignore Q type, take single shot, Exception: "+error);
            mode = AutoHdrQtype.None;
            bIgnoreQtypeForZSL = true;
        }

        LOG.W("CameraController", "takeAutoHdrByMode() - final mode: "+mode);

        // Default metadata for the shot. Most paths replace it with the result of the frame
        // actually used once the cache returns it.
        autoHdrParameter.setTotalCaptureResult(mLastTotalCaptureResult);

        // A fresh refocus parameter set is attached only in dual-camera mode. Later steps test it
        // for null to decide whether to encode the sub-camera image and run refocus.
        if( FeatureConfig.isEnableDualCam(mCameraType)) {
            autoHdrParameter.setDualCamRefocusParams(new DualCamRefocusParams());
        }

        try {
            // Every switch case depends on the cache manager, so without it the shot ends here
            // with neither a shutter nor a picture callback.
            if( mCacheImageManager == null )
            {
                LOG.E( "CameraController", "takeAutoHdrByMode() - mCacheImageManager is null. Ignore!" );
            }
            else
            {
                // A case that finds a burst still running just breaks and sends no callback for
                // this shot.
                switch( mode ) {
                    //---------------------------------------------------------------------
                    //                          None
                    //---------------------------------------------------------------------
                    case None:
                    {
                        // The cache manager can demand a fresh burst. Together with flash and the
                        // denoise retry flag, this sends None through its own one-frame burst
                        // instead of the cache.
                        bForceToTriggerCaptureBurst = mCacheImageManager.isNeedToTriggerCaptureBurst();
                        if( autoHdrParameter.getFlashRequired() ||
                            bForceToTriggerCaptureBurst ||
                            autoHdrParameter.getForceCaptureBurstForDenoise()
                            )
                        {
                            if( bForceToTriggerCaptureBurst )
                            {
                                LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.None force to trigger CaptureBurst" );
                                mCacheImageManager.dumpCacheImage();
                            }
                            if( autoHdrParameter.getForceCaptureBurstForDenoise() )
                            {
                                LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.None force to trigger CaptureBurst by parameter" );
                            }

                            // Another burst is still counting results. Starting a second one would
                            // overwrite the shared counter, so this shot is dropped.
                            if( mCurrentCaptureBurstFrameIndex != 0 )
                            {
                                LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.None previous task is not ready. Ignore" );
                                break;
                            }

                            LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.None acquire input frames on Torch " );
                            // The None burst takes exactly one frame.
                            mCaptureBurstFrameCount = 1;
                            this.mCurrentCaptureBurstFrameIndex = 0;

                            // One slot per expected result. The callback writes into slot
                            // mCurrentCaptureBurstFrameIndex, so the array length must match
                            // mCaptureBurstFrameCount.
                            final AEXFrame[] listAEXTimeStamp = new AEXFrame[mCaptureBurstFrameCount];
                            for( int frameIndex = 0; frameIndex < listAEXTimeStamp.length; frameIndex++ )
                            {
                                if( listAEXTimeStamp[frameIndex] == null )
                                {
                                    listAEXTimeStamp[frameIndex] = new AEXFrame();
                                }
                                listAEXTimeStamp[frameIndex].clean();
                            }

                            List<CaptureRequest> listCaptureRequest_AEX = new ArrayList<CaptureRequest>();
                            final CaptureRequest.Builder mAEXRequestBuilder;
                            // A still-capture template that targets only the YUV reader; the
                            // images are later fetched from the cache by their timestamps.
                            mAEXRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                            mAEXRequestBuilder.addTarget(mYUVImageReader.get().getSurface());
                            setupCaptureBurstRequest(mAEXRequestBuilder);

                            // CONTROL_AE_MODE_ON is set because the torch value of FLASH_MODE only
                            // takes effect when AE is ON or OFF, not in the auto-flash AE modes.
                            if( autoHdrParameter.getFlashRequired() )
                            {
                                mAEXRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                                mAEXRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                                // With the torch on, AF is switched to AUTO. Without flash, the
                                // burst keeps preview's AF mode.
                                mAEXRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                            }
                            else
                            {
                                mAEXRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, mPreviewRequestBuilder.get( CaptureRequest.CONTROL_AF_MODE ));

                            }
                            // Null clears any AF region, so the burst does not carry a touch-focus
                            // region.
                            mAEXRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, null);

                            // build() snapshots the builder each time, so the requests are
                            // identical copies.
                            for( int frameIndex = 0; frameIndex < mCaptureBurstFrameCount; frameIndex++ ) {
                                listCaptureRequest_AEX.add(mAEXRequestBuilder.build());
                            }
                            //----------- Set double cam Request --------
                            if(FeatureConfig.isEnableDualCam(mCameraType)){
                                // The sub-camera burst mirrors the main burst: same frame count,
                                // same template and cleared AF regions, but without the torch
                                // settings. It is triggered before the main burst.
                                List<CaptureRequest> listCaptureRequest_Sub = new ArrayList<CaptureRequest>();
                                CaptureRequest.Builder RequestBuilder_Sub = mCameraDevice_Sub.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                                RequestBuilder_Sub.addTarget(mYUVImageReader_Sub.get().getSurface());
                                setupCaptureBurstRequest( RequestBuilder_Sub );
                                RequestBuilder_Sub.set(CaptureRequest.CONTROL_AF_REGIONS, null);

                                for( int frameIndex = 0; frameIndex < this.mCaptureBurstFrameCount; frameIndex++ ) {
                                    listCaptureRequest_Sub.add(RequestBuilder_Sub.build());
                                }
                                m_bNeedYUVGetNextImage_Sub = true;
                                TriggerCaptureBurst_Sub(listCaptureRequest_Sub);
                            }
                            //--------------------------------------------------------------------

                            m_bNeedYUVGetNextImage = true;
                            // The flag is already true before captureBurst, so it is set when the
                            // first frame arrives. Each completed result fills the next slot in
                            // arrival order.
                            mCaptureSession.captureBurst(listCaptureRequest_AEX, new CameraCaptureSession.CaptureCallback() {
                                @Override
                                public void onCaptureCompleted(CameraCaptureSession session,
                                                               CaptureRequest request,
                                                               TotalCaptureResult result) {
                                    // Every result is passed to the cache manager first, before
                                    // its timestamp is recorded.
                                    if( mCacheImageManager != null && result != null ) {
                                        mCacheImageManager.feedCaptureResult(result);
                                    }

                                    logAutoHDRInputFramesMetadata("takeAutoHdrByMode() - AutoHDR.None onCaptureCompleted", result);
                                    // The sensor timestamp is the key later used to find this
                                    // frame's image in the cache.
                                    listAEXTimeStamp[mCurrentCaptureBurstFrameIndex].nTimeStamp = result.get(CaptureResult.SENSOR_TIMESTAMP);

                                    mCurrentCaptureBurstFrameIndex++;
                                    // When the count reaches the expected total, the counter drops
                                    // back to 0, which also lets the next burst start.
                                    if( mCurrentCaptureBurstFrameIndex == mCaptureBurstFrameCount ) {
                                        mCurrentCaptureBurstFrameIndex = 0;

                                        List<Long> timestamp = new ArrayList<Long>();
                                        for (int timestampIndex = 0; timestampIndex < listAEXTimeStamp.length; timestampIndex++) {
                                            timestamp.add(listAEXTimeStamp[timestampIndex].nTimeStamp);
                                        }

                                        LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None acquire input frames");
                                        // The images of the burst are requested by their recorded
                                        // timestamps, one per result.
                                        mCacheImageManager.acquireImagesAsync(101,
                                                mCaptureBurstFrameCount, timestamp, new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                            @Override
                                            public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Input ) {
                                                LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None id:" +
                                                        imageResult_Input.TaskID +
                                                        " State:" +
                                                        imageResult_Input.ResultState +
                                                        " Size:" +
                                                        imageResult_Input.listImage.size());

                                                // Cleared as soon as the images arrive, before
                                                // checking whether they are usable.
                                                m_bNeedYUVGetNextImage = false;

                                                for( int i = 0; i < imageResult_Input.listImage.size(); i++ ) {
                                                    if( imageResult_Input != null && imageResult_Input.listCaptureResult != null ) {
                                                        logAutoHDRInputFramesMetadata("takeAutoHdrByMode() - AutoHDR.None get",
                                                                imageResult_Input.listCaptureResult.get(i));
                                                        if( imageResult_Input.listCaptureResult.size() != 0 ) {
                                                            // The result of the last listed frame wins; with the
                                                            // one-frame None burst that is frame 0.
                                                            autoHdrParameter.setTotalCaptureResult(imageResult_Input.listCaptureResult.get(i));
                                                        }
                                                    }
                                                    LOG.W("CameraController", "takeAutoHdrByMode() time:" + imageResult_Input.listImage.get(i).getTimestamp());
                                                }

                                                // Dumps the cache state after the acquisition, so
                                                // the dump reflects what this shot took.
                                                mCacheImageManager.dumpCacheImage();

                                                // Checked before taking the lock so a closed camera
                                                // costs no locking, and checked again inside because
                                                // the session can close while waiting for the lock.
                                                if( mCaptureSession != null &&
                                                        mPreviewRequestBuilder != null &&
                                                        mStateAPI2 != cameraAPI2State.STATE_CLOSED )
                                                {
                                                    synchronized (mcameraAPI2StateLock)
                                                    {
                                                        try
                                                        {
                                                            if( mCaptureSession != null &&
                                                                    mPreviewRequestBuilder != null &&
                                                                    mStateAPI2 != cameraAPI2State.STATE_CLOSED )
                                                            {
                                                                // Restores preview after the burst: one capture with
                                                                // flash off, flash light off, AE from the user's
                                                                // flash mode, a new repeating request, then focus.
                                                                // Exceptions are only logged, and the shot goes on.
                                                                mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                                                                mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                                                        mBackgroundHandler);
                                                                setFlashlightMode(FlashMode.Off);
                                                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, true));
                                                                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                                                        mBackgroundHandler);
                                                                setFocusMode(mFocusMode);
                                                            }
                                                            else
                                                            {
                                                                LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None session is closed before set flash mode");
                                                            }
                                                        }
                                                        catch( CameraAccessException e )
                                                        {
                                                            LOG.E( "CameraController", "takeAutoHdrByMode() - AutoHDR.None FLASH_MODE_TORCH exception", e );
                                                        }
                                                        catch( IllegalStateException e )
                                                        {
                                                            LOG.E( "CameraController", "takeAutoHdrByMode() - AutoHDR.None FLASH_MODE_TORCH exception", e );
                                                        }
                                                    }

                                                    //If is when DualCam Recapture, Cache SubCam Frames.
                                                    if(FeatureConfig.isEnableDualCam(mCameraType))
                                                    {
                                                        LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None acquireSubCamFrames");
                                                        // Dual-camera only: sub-camera frames are fetched
                                                        // for imageResult_Input. The code below accepts
                                                        // ImageResult_Sub or its list being null.
                                                        acquireSubCamFrames(imageResult_Input);

                                                        if( imageResult_Input.ImageResult_Sub != null &&
                                                                imageResult_Input.ImageResult_Sub.listImage != null )
                                                        {
                                                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None acquireSubCamFrames size:" + imageResult_Input.ImageResult_Sub.listImage.size());
                                                        }
                                                        else
                                                        {
                                                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None acquireSubCamFrames null");
                                                        }
                                                        m_bNeedYUVGetNextImage_Sub = false;
                                                    }


                                                    LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None onShutter");

                                                    if (CB_Shutter != null) {
                                                        // The shutter is reported after preview is restored
                                                        // and before the output image is requested.
                                                        CB_Shutter.onShutter(false);
                                                    }

                                                    // Called before the result is checked, so the
                                                    // candidate path is set even for a shot that then
                                                    // fails.
                                                    setAutoHdrCandidatePath(autoHdrParameter);


                                                    // ResultState -2 (logged as RESULT_IMAGE_NOT_FOUND)
                                                    // and an empty list are both failures. Each failure
                                                    // site in this method passes its own number to
                                                    // onCacheImageAcquiredError.
                                                    if (imageResult_Input.ResultState == -2 ||
                                                            imageResult_Input.listImage.size() == 0)
                                                    {
                                                        LOG.E("CameraController", "takeAutoHdrByMode() -  AutoHDR.None ResultState = RESULT_IMAGE_NOT_FOUND. Reject Capture" );
                                                        onCacheImageAcquiredError( imageResult_Input, null, 1, captureHandle );
                                                    }
                                                    else
                                                    {
                                                        // Dump settings are recorded only for a shot that
                                                        // has its input frames.
                                                        if( FeatureConfig.isDumpAllCacheImage() ) {
                                                            m_DumpImage_AutoHdrParameter = autoHdrParameter;
                                                            m_bDumpAllImages = true;
                                                        }

                                                        LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None acquire jpeg frames");

                                                        // One output image is requested, located by the
                                                        // first input frame's timestamp. The input's pixels
                                                        // are copied into it below.
                                                        mCacheImageManager.acquireImagesAsync(200,
                                                                1,
                                                                Long.valueOf(imageResult_Input.listImage.get(0).getTimestamp()),
                                                                new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                                                    @Override
                                                                    public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Output ) {
                                                                        if (imageResult_Input != null &&
                                                                                imageResult_Output != null &&
                                                                                imageResult_Input.listImage != null &&
                                                                                imageResult_Output.listImage != null) {
                                                                            // No output image means no JPEG. The error handler
                                                                            // gets both results, and this callback ends without
                                                                            // reaching stopAcquireImages.
                                                                            if (imageResult_Output.listImage.size() == 0) {
                                                                                CameraController.this.onCacheImageAcquiredError(imageResult_Input, imageResult_Output, captureHandle);
                                                                                return;
                                                                            }
                                                                            Image imgSrc = imageResult_Input.listImage.get(0);
                                                                            final Image imgDest = imageResult_Output.listImage.get(0);
                                                                            // The first input frame becomes the picture: its YUV
                                                                            // data is copied into the output image, which is
                                                                            // what gets reprocessed into the JPEG.
                                                                            ImageUtil.copyYUV420Image(imgSrc, imgDest);
                                                                            // The base index is always 0 here, matching the
                                                                            // single input frame.
                                                                            int nBaseIndex=0;

                                                                            // Dual-camera refocus runs only when a refocus
                                                                            // parameter set was attached above, and it runs
                                                                            // before the reprocess task is queued.
                                                                            if(autoHdrParameter.getDualCamRefocusParams()!=null){
                                                                                EncodeSubCamImage(imageResult_Input, nBaseIndex, autoHdrParameter);
                                                                                processDualCamRefocus(nBaseIndex, autoHdrParameter,imageResult_Input,imageResult_Output);
                                                                            }

                                                                            final ReprocessTagInfo tagInfo = new ReprocessTagInfo();
                                                                            tagInfo.imageResult_Jpeg = imageResult_Output;
                                                                            tagInfo.tagId = imageResult_Input.TagId;
                                                                            tagInfo.captureHandle = captureHandle;
                                                                            tagInfo.autoHdrParameter = autoHdrParameter;
                                                                            // Reprocessing is queued on the background handler
                                                                            // so this callback returns at once. Without a
                                                                            // handler no JPEG is produced and only a warning is
                                                                            // logged.
                                                                            if (mBackgroundHandler != null) {
                                                                                mBackgroundHandler.post(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        runReprocessJpeg(imgDest, tagInfo);
                                                                                    }
                                                                                });
                                                                            }
                                                                            else
                                                                            {
                                                                                LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.None (Flash) mBackgroundHandler is null" );
                                                                            }
                                                                        }
                                                                        // Runs after the copy and after the task is queued.
                                                                        // It also runs when one of the results or lists was
                                                                        // null; only the empty-output case returns before
                                                                        // it.
                                                                        mCacheImageManager.stopAcquireImages(imageResult_Input);
                                                                    }
                                                                }
                                                        );
                                                    }
                                                }
                                                else
                                                {
                                                    // The camera closed while the frames were being
                                                    // gathered: the acquisition is stopped and the
                                                    // caller gets the "no picture" result.
                                                    LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.None session is closed" );
                                                    if( mCacheImageManager != null )
                                                    {
                                                        mCacheImageManager.stopAcquireImages(imageResult_Input);
                                                        if( CB_Jpeg != null ) {
                                                            CB_Jpeg.onPictureTaken(new PictureInfo(null,
                                                                    -1,
                                                                    captureHandle), CameraController.this);
                                                        }
                                                        else
                                                        {
                                                            LOG.E( "CameraController", "takeAutoHdrByMode() - AutoHDR.None CB_Jpeg is null" );
                                                        }
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onCaptureFailed( CameraCaptureSession session,
                                                             CaptureRequest request,
                                                             CaptureFailure failure ) {
                                    // Failures are only logged and do not advance
                                    // mCurrentCaptureBurstFrameIndex.
                                    LOG.E("CameraController", "takeAutoHdrByMode() - AutoHDR.None onCaptureFailed Request:" + failure.getRequest() +
                                            " reason:" + failure.getReason());
                                }
                            }, mBackgroundHandler);
                        }
                        else
                        {
                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None acquire input frames. IngoreQType:" + bIgnoreQtypeForZSL);

                            // Criteria for the cached preview frame: frame valid only when the
                            // parameter asks for it; AF converged unless pre-capture AF timed out
                            // or the front camera is used; Q type None unless the Q type is
                            // ignored; and edge mode.
                            Cam2CacheImageManager.CompareImageInfo compareImageInfo = mCacheImageManager.new CompareImageInfo();
                            compareImageInfo.bNeed_FrameValid = (autoHdrParameter.getFrameValid() == 1);
                            compareImageInfo.bNeed_AFCoverged = !autoHdrParameter.getPreCaptureAFTimeout() && !mCameraType.isFrontCamera();
                            compareImageInfo.bNeed_MatchQType = !bIgnoreQtypeForZSL;
                            compareImageInfo.Qtype = AutoHdrQtype.None;
                            compareImageInfo.bNeed_EdgeMode = true;

                            // One matching cached frame is requested instead of firing a burst.
                            mCacheImageManager.acquireImagesAsync(1,
                                    1,
                                    compareImageInfo,
                                    new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                        @Override
                                        public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Input )
                                        {
                                            LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.None id:" +
                                                    imageResult_Input.TaskID +
                                                    " State:" +
                                                    imageResult_Input.ResultState +
                                                    " Size:" +
                                                    imageResult_Input.listImage.size() );

                                            mCacheImageManager.dumpCacheImage();

                                            // The result list may be null or empty; the parameter
                                            // then keeps its previous metadata.
                                            if(imageResult_Input!=null && imageResult_Input.listCaptureResult!=null &&
                                                    imageResult_Input.listCaptureResult.size()!=0) {
                                                logAutoHDRInputFramesMetadata("takeAutoHdrByMode() - AutoHDR.None get",
                                                        imageResult_Input.listCaptureResult.get(0));
                                                if (imageResult_Input.listCaptureResult.size() != 0) {
                                                    autoHdrParameter.setTotalCaptureResult(imageResult_Input.listCaptureResult.get(0));
                                                }
                                            }

                                            if( mCaptureSession != null &&
                                                mPreviewRequestBuilder != null &&
                                                mStateAPI2 != cameraAPI2State.STATE_CLOSED )
                                            {
                                                synchronized (mcameraAPI2StateLock)
                                                {
                                                    try
                                                    {
                                                        // The frame is used only if it exists and every
                                                        // result in the list went through denoise. Otherwise
                                                        // the shot is retried with a burst.
                                                        if (imageResult_Input.listImage.size() > 0 &&
                                                            isAllImagesHadProcessDenoise(imageResult_Input.listCaptureResult))
                                                        {
                                                            if( mCaptureSession != null &&
                                                                mPreviewRequestBuilder != null &&
                                                                mStateAPI2 != cameraAPI2State.STATE_CLOSED )
                                                            {
                                                                mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                                                                mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                                                        mBackgroundHandler);
                                                                setFlashlightMode(FlashMode.Off);
                                                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, true));
                                                                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                                                        mBackgroundHandler);
                                                                setFocusMode(mFocusMode);
                                                            }
                                                            else
                                                            {
                                                                LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None session is closed before set flash mode");
                                                            }
                                                        }
                                                        else
                                                        {
                                                            // The retry stops this acquisition first, then
                                                            // reruns takeAutoHdrByMode with the denoise flag,
                                                            // which sends the None case into its one-frame burst
                                                            // branch.
                                                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None not all process CPP, re-capture");
                                                            mCacheImageManager.stopAcquireImages(imageResult_Input);
                                                            if (mBackgroundHandler != null) {
                                                                // Posted rather than called directly, so the retry
                                                                // runs after this callback returns and the lock is
                                                                // released.
                                                                mBackgroundHandler.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None re-capture");
                                                                        // The flag stays set on the parameter, so the retry
                                                                        // takes the burst branch, which does not run this
                                                                        // denoise check again.
                                                                        autoHdrParameter.setForceCaptureBurstForDenoise(true);
                                                                        // The mode passed is the parameter's own Q type, so
                                                                        // the retry repeats the scene, buffer and engine
                                                                        // checks from the start.
                                                                        takeAutoHdrByMode(autoHdrParameter.getQType(), autoHdrParameter);
                                                                    }
                                                                });
                                                            }
                                                            // Returning here skips the shutter and picture
                                                            // callbacks; the retried capture sends them.
                                                            return;
                                                        }
                                                    }
                                                    catch( CameraAccessException e )
                                                    {
                                                        LOG.E( "CameraController", "takeAutoHdrByMode() - FLASH_MODE_TORCH exception", e );
                                                    }
                                                    catch( IllegalStateException e )
                                                    {
                                                        LOG.E( "CameraController", "takeAutoHdrByMode() - FLASH_MODE_TORCH exception", e );
                                                    }
                                                }//synchronized (mcameraAPI2StateLock)

                                                if (FeatureConfig.isEnableDualCam(mCameraType))
                                                {
                                                    LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None acquireSubCamFrames");
                                                    acquireSubCamFrames(imageResult_Input);

                                                    if (imageResult_Input.ImageResult_Sub != null &&
                                                        imageResult_Input.ImageResult_Sub.listImage != null) {
                                                        LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None acquireSubCamFrames size:" + imageResult_Input.ImageResult_Sub.listImage.size());
                                                    } else {
                                                        LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None acquireSubCamFrames null");
                                                    }
                                                    m_bNeedYUVGetNextImage_Sub = false;
                                                }


                                                LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.None onShutter" );

                                                if (CB_Shutter != null) {
                                                    CB_Shutter.onShutter(false);
                                                }


                                                setAutoHdrCandidatePath(autoHdrParameter);


                                                if (imageResult_Input.ResultState == -2 ||
                                                    imageResult_Input.listImage.size() == 0)
                                                {
                                                    LOG.E("CameraController", "takeAutoHdrByMode() -  AutoHDR.None ResultState = RESULT_IMAGE_NOT_FOUND. Reject Capture" );
                                                    // Same failure rule as in the burst path, with its
                                                    // own number.
                                                    onCacheImageAcquiredError( imageResult_Input, null, 10, captureHandle );
                                                }
                                                else
                                                {
                                                    if( FeatureConfig.isDumpAllCacheImage() ) {
                                                        m_DumpImage_AutoHdrParameter = autoHdrParameter;
                                                        m_bDumpAllImages = true;
                                                    }

                                                    LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.None acquire jpeg frames");

                                                    mCacheImageManager.acquireImagesAsync(200,
                                                            1,
                                                            Long.valueOf(imageResult_Input.listImage.get(0).getTimestamp()),
                                                            new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                                                @Override
                                                                public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Output ) {
                                                                    LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.None JPEG id:" +
                                                                            imageResult_Output.TaskID +
                                                                            " State:" +
                                                                            imageResult_Output.ResultState +
                                                                            " Size:" +
                                                                            imageResult_Output.listImage.size() );

                                                                    mCacheImageManager.dumpCacheImage();

                                                                    if( imageResult_Input != null &&
                                                                        imageResult_Output != null &&
                                                                        imageResult_Input.listImage != null &&
                                                                        imageResult_Output.listImage != null )
                                                                    {
                                                                        if( imageResult_Output.listImage.size() == 0 )
                                                                        {
                                                                            onCacheImageAcquiredError( imageResult_Input, imageResult_Output, captureHandle );
                                                                            return;
                                                                        }
                                                                        Image imgSrc = imageResult_Input.listImage.get(0);
                                                                        final Image imgDest = imageResult_Output.listImage.get(0);
                                                                        ImageUtil.copyYUV420Image( imgSrc, imgDest );
                                                                        int nBaseIndex = 0;

                                                                        if(autoHdrParameter.getDualCamRefocusParams()!=null){
                                                                            EncodeSubCamImage(imageResult_Input, nBaseIndex, autoHdrParameter);
                                                                            processDualCamRefocus(nBaseIndex, autoHdrParameter,imageResult_Input,imageResult_Output);
                                                                        }

                                                                        final ReprocessTagInfo tagInfo = new ReprocessTagInfo();
                                                                        tagInfo.imageResult_Jpeg = imageResult_Output;
                                                                        tagInfo.tagId = imageResult_Input.TagId;
                                                                        tagInfo.captureHandle = captureHandle;
                                                                        tagInfo.autoHdrParameter = autoHdrParameter;

                                                                        if( mBackgroundHandler != null )
                                                                        {
                                                                            mBackgroundHandler.post( new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    runReprocessJpeg( imgDest, tagInfo );
                                                                                }
                                                                            } );
                                                                        }
                                                                        else
                                                                        {
                                                                            LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.None mBackgroundHandler is null" );
                                                                        }
                                                                    }
                                                                    // As in the burst path, the acquisition is stopped
                                                                    // last, after the copy and the queued reprocess
                                                                    // task.
                                                                    mCacheImageManager.stopAcquireImages(imageResult_Input);
                                                                }//public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Output )
                                                            }//new Cam2CacheImageManager.OnImagesAvailabledCallback()
                                                    );//mCacheImageManager.acquireImagesAsync
                                                }
                                            }//if( mCaptureSession != null && mPreviewRequestBuilder != null && ...
                                            else
                                            {
                                                // The session closed, or the preview builder went
                                                // away, while waiting for the frame.
                                                LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.None session is closed" );
                                                if( mCacheImageManager != null )
                                                {
                                                    mCacheImageManager.stopAcquireImages(imageResult_Input);
                                                    if( CB_Jpeg != null ) {
                                                        CB_Jpeg.onPictureTaken(new PictureInfo(null,
                                                                -1,
                                                                captureHandle), CameraController.this);
                                                    }
                                                    else
                                                    {
                                                        LOG.E( "CameraController", "takeAutoHdrByMode() - AutoHDR.None CB_Jpeg is null" );
                                                    }
                                                }
                                            }
                                        }//public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Input )
                                    });

                        }
                        break;
                    }
                    //---------------------------------------------------------------------
                    //                          HDR
                    //---------------------------------------------------------------------
                    case Hdr: {
                        // One input frame cannot make HDR. The same parameter is re-run as None,
                        // which repeats all the checks above for a single shot.
                        if( autoHdrParameter.getHdrParams().Input_Num <= 1 )
                        {
                            LOG.W( "CameraController", "takeAutoHdrByMode() AutoHDR.Hdr input number =1. Trigger SingleShot!!" );
                            takeAutoHdrByMode( AutoHdrQtype.None, autoHdrParameter );
                            break;
                        }

                        // A previous HDR burst is still delivering results; this shot is dropped
                        // without callbacks.
                        if( nCurrentHDRIndex != 0 )
                        {
                            LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr previous task is not ready. Ignore" );
                            break;
                        }

                        m_nTotalHDR = autoHdrParameter.getHdrParams().Total_Frame_Number;
                        nCurrentHDRIndex = 0;

                        // Sized by Total_Frame_Number. The callback fills it by completion count
                        // and acquires the images once that count is reached.
                        final HDRFrame[] hdrframe = new HDRFrame[m_nTotalHDR];
                        for( int frameIndex = 0; frameIndex < hdrframe.length; frameIndex++ )
                        {
                            hdrframe[frameIndex] = new HDRFrame();
                            hdrframe[frameIndex].clean();
                        }

                        List<CaptureRequest> listCaptureRequest_HDR = new ArrayList<CaptureRequest>();
                        final CaptureRequest.Builder mHDRRequestBuilder;


                        // All HDR frames share one builder. Each build() snapshots it, so later
                        // settings do not change earlier requests.
                        mHDRRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                        mHDRRequestBuilder.addTarget(mYUVImageReader.get().getSurface());
                        setupCaptureBurstRequest(mHDRRequestBuilder);

                        // EV values here are counted in compensation steps of this size, the same
                        // units as mExposureCompensation.
                        android.util.Rational EV_Step = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
                        // Counts as 0 when no manual compensation is set.
                        int manualEvCompensation = mExposureCompensation == null ? 0 : mExposureCompensation;
                        int normal_EV = autoHdrParameter.getHdrParams().EV_Normal;
                        int positive_EV = autoHdrParameter.getHdrParams().EV_Positive;
                        int negative_EV = autoHdrParameter.getHdrParams().EV_Negative;
                        LOG.V("CameraController", "takeAutoHdrByMode() Original PositiveEV: " + autoHdrParameter.getHdrParams().EV_Positive + ", NormalEV: " + autoHdrParameter.getHdrParams().EV_Normal + ", NegativeEV: " + autoHdrParameter.getHdrParams().EV_Negative);

                        // The positive EV must still be above the user's manual compensation, or
                        // the bright frame would be no brighter. It then falls back to +3 EV in
                        // steps. Example: a step of 1/2 gives (int)(3.0 / 0.5) = 6.
                        if( positive_EV - manualEvCompensation <= 0 )
                        {
                            positive_EV = (int)(3.0/EV_Step.doubleValue());
                            LOG.E( "CameraController", "takeAutoHdrByMode() - positive_EV is wrong, set to default" );
                        }
                        // Likewise the negative EV must stay below the manual compensation. It
                        // falls back to -3 EV in steps, -6 for a step of 1/2; the cast truncates
                        // toward zero.
                        if( negative_EV - manualEvCompensation >= 0 )
                        {
                            negative_EV = (int)(-3.0/EV_Step.doubleValue());
                            LOG.E( "CameraController", "takeAutoHdrByMode() - negative_EV is wrong, set to default" );
                        }

                        // Same torch rule as the other bursts. AE is set OFF again for frame 1
                        // below, and the torch setting still applies with AE OFF.
                        if( autoHdrParameter.getFlashRequired() )
                        {
                            mHDRRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                            mHDRRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                            mHDRRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                        }
                        else
                        {
                            mHDRRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, mPreviewRequestBuilder.get( CaptureRequest.CONTROL_AF_MODE ));
                        }
                        // Clears any touch-focus region for all HDR frames.
                        mHDRRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, null);

                        // Rejected before any request is sent. All three exposures derive from the
                        // last preview result, which autoHdrParameter was given above.
                        if( mLastTotalCaptureResult == null )
                        {
                            LOG.E("CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr mLastTotalCaptureResult is null. Reject Capture");
                            // No frames were taken yet, so the error handler gets null for both
                            // results.
                            onCacheImageAcquiredError(null, null, 11, captureHandle);
                            break;
                        }

                        // Sensor ISO and ISP boost are read only for the log line below.
                        Integer SENSOR_ISO = autoHdrParameter.getTotalCaptureResult().get(CaptureResult.SENSOR_SENSITIVITY);
                        Integer ISP_ISO = autoHdrParameter.getTotalCaptureResult().get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
                        // All three frames start from the same preview ISO and exposure. Each is
                        // then moved separately toward its own EV.
                        int ISO_1 = calTotalISO( autoHdrParameter.getTotalCaptureResult() );
                        long ExpoTime_1 = mLastTotalCaptureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                        int ISO_2 = calTotalISO( autoHdrParameter.getTotalCaptureResult() );
                        long ExpoTime_2 = mLastTotalCaptureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                        int ISO_3 = calTotalISO( autoHdrParameter.getTotalCaptureResult() );
                        long ExpoTime_3 = mLastTotalCaptureResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);

                        // While isBrightnessChanged(true) reports no change, the values computed
                        // for the last HDR shot are reused. Back-to-back shots then get identical
                        // exposures and skip the calculation below.
                        if( mCacheHdrInfoManager.isBrightnessChanged( true ) == false )
                        {
                            LOG.W( "CameraController", "takeAutoHdrByMode() AutoHDR.Hdr use keep value ");
                            ISO_1 = mCacheHdrInfoManager.ISO_1;
                            ExpoTime_1 = mCacheHdrInfoManager.ExposureTime_1;
                            LOG.W( "CameraController", "takeAutoHdrByMode() Cached value: ISO_1:"+ISO_1+" ExpoTime_1:"+ExpoTime_1);
                            ISO_2 = mCacheHdrInfoManager.ISO_2;
                            ExpoTime_2 = mCacheHdrInfoManager.ExposureTime_2;
                            LOG.W( "CameraController", "takeAutoHdrByMode() Cached value: ISO_2:"+ISO_2+" ExpoTime_2:"+ExpoTime_2);
                            ISO_3 = mCacheHdrInfoManager.ISO_3;
                            ExpoTime_3 = mCacheHdrInfoManager.ExposureTime_3;
                            LOG.W( "CameraController", "takeAutoHdrByMode() Cached value: ISO_3:"+ISO_3+" ExpoTime_3:"+ExpoTime_3);
                            // The cached parameter's DR result also replaces this shot's HDR
                            // parameters, so the cached exposures and HDR settings stay paired.
                            if( mCacheHdrInfoManager.autoHdrParameter != null )
                            {
                                int[] oriDRResult = mCacheHdrInfoManager.autoHdrParameter.getCaptureResult_DRResult();
                                // Indexes 4 and 5 are read only for logging, and only when the
                                // array holds at least six values.
                                if( oriDRResult.length >= 6 )
                                {
                                    final int DR_RESULT_INDEX_WATERFALL_BLACK_SHOT_COUNT = 4;
                                    final int DR_RESULT_INDEX_CONTRAST = 5;
                                    LOG.W( "CameraController", "takeAutoHdrByMode() Cached value: Skip:"+oriDRResult[DR_RESULT_INDEX_WATERFALL_BLACK_SHOT_COUNT]+" Contrast:"+oriDRResult[DR_RESULT_INDEX_CONTRAST]);
                                }
                                autoHdrParameter.setHdrParams( mCacheHdrInfoManager.autoHdrParameter.getCaptureResult_DRResult() );
                            }
                            else
                            {
                                LOG.W( "CameraController", "takeAutoHdrByMode() mCacheHdrInfoManager.autoHdrParameter is null" );
                            }
                        }
                        else
                        {
                            // New values are computed from the preview exposure and stored at the
                            // end of this block.
                            LOG.W( "CameraController", "takeAutoHdrByMode() Original " +
                                    " Sensor_ISO:" + SENSOR_ISO +
                                    " ISP_ISO:" + ISP_ISO +
                                    " ISO:" + ISO_1 +
                                    " ExposureTime:" + ExpoTime_1 );

                            //====== Modify ISO_1, ExpoTime_1 ======
                            if (ISO_1 < 1 && ExpoTime_1 < 1) { //invalid ISO, ExposureTime
                                // Frame 1 is left unchanged only when both ISO and exposure are
                                // below 1. A zero in just one of them still goes through the
                                // branches below.
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame1 ISO, ExposureTime wrong value" );
                            } else if (ISO_1 < 100) {
                                // Frame 1, ISO below 100: exposure time moves toward 1/60 s, which
                                // is 10^9 / 60 = 16,666,666 ns after the cast.
                                long targetExposureTime = (long) (Math.pow(10, 9) / 60);
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame1 targetExposureTime:" + targetExposureTime +
                                        " positive_EV:" + positive_EV );
                                // If the preview exposure is already at or above 1/60 s, the
                                // target stays 1/60 s. Otherwise the target is capped at the
                                // exposure that gives the full positive EV.
                                if (ExpoTime_1 < targetExposureTime) {
                                    if ((long) (ExpoTime_1 * EV_Table_Calculator.getValue(positive_EV)) < targetExposureTime) {
                                        targetExposureTime = (long) (ExpoTime_1 * EV_Table_Calculator.getValue(positive_EV));
                                    }
                                    LOG.W( "CameraController", "takeAutoHdrByMode() Frame1 adjust targetExposureTime:" + targetExposureTime );
                                }
                                // Whatever part of positive_EV the change in exposure time did not
                                // supply, as getEV reports for the time ratio, goes onto ISO. If
                                // the time went down, EV_Diff grows and ISO makes up for it.
                                int EV_Diff = positive_EV - EV_Table_Calculator.getEV(targetExposureTime / (float) ExpoTime_1);
                                // The compound *= narrows the product back to int, truncating any
                                // fraction.
                                ISO_1 *= EV_Table_Calculator.getValue(EV_Diff);
                                ExpoTime_1 = targetExposureTime;
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame1 EV_Diff:" + EV_Diff +
                                        " ISO_1:" + ISO_1 +
                                        " ExpoTime_1:" + ExpoTime_1 );
                            } else if (ISO_1 <= 200) {
                                // Frame 1, ISO from 100 to 200: the exposure target is 1/30 s
                                // (33,333,333 ns), and never more than the full positive EV
                                // allows.
                                long targetExposureTime = (long) (Math.pow(10, 9) / 30);
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame1 targetExposureTime:" + targetExposureTime +
                                        " positive_EV:" + positive_EV );
                                if ((long) (ExpoTime_1 * EV_Table_Calculator.getValue(positive_EV)) < targetExposureTime) {
                                    targetExposureTime = (long) (ExpoTime_1 * EV_Table_Calculator.getValue(positive_EV));
                                }
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame1 adjust targetExposureTime:" + targetExposureTime );
                                // Unlike the branch for ISO below 100, ISO here is only ever
                                // raised; a negative EV_Diff is ignored.
                                int EV_Diff = positive_EV - EV_Table_Calculator.getEV(targetExposureTime / (float) ExpoTime_1);
                                if (EV_Diff > 0) { //Need to compensate EV
                                    ISO_1 *= EV_Table_Calculator.getValue(EV_Diff);
                                }

                                ExpoTime_1 = targetExposureTime;
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame1 EV_Diff:" + EV_Diff +
                                        " ISO_1:" + ISO_1 +
                                        " ExpoTime_1:" + ExpoTime_1 );
                            } else {
                                // Frame 1, ISO above 200: ISO is raised to the next step (500,
                                // 1000, 1600, else the sensor maximum), and exposure time takes
                                // any remaining EV. Example: ISO_1 = 400 aims at 500.
                                int targetISO;

                                if (ISO_1 < 500) {
                                    targetISO = 500;
                                } else if (ISO_1 < 1000) {
                                    targetISO = 1000;
                                } else if (ISO_1 < 1600) {
                                    targetISO = 1600;
                                } else {
                                    //target ISO = max ISO
                                    targetISO = getMaxISO();
                                }
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame1 targetISO:" + targetISO +
                                        " positive_EV:" + positive_EV );
                                // Never above the ISO the full positive EV gives. Example: ISO_1 =
                                // 400 with a multiplier of 1.1 caps the target at (int)440.0 =
                                // 440.
                                if ((int) (ISO_1 * EV_Table_Calculator.getValue(positive_EV)) < targetISO) {
                                    targetISO = (int) (ISO_1 * EV_Table_Calculator.getValue(positive_EV));
                                }
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame1 adjust targetISO:" + targetISO );
                                int EV_Diff = positive_EV - EV_Table_Calculator.getEV(targetISO / (float) ISO_1);
                                // Exposure time is only ever lengthened here; the *= narrows the
                                // product back to long.
                                if (EV_Diff > 0) { //Need to compensate EV
                                    ExpoTime_1 *= EV_Table_Calculator.getValue(EV_Diff);
                                }
                                ISO_1 = targetISO;
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame1 EV_Diff:" + EV_Diff +
                                        " ISO_1:" + ISO_1 +
                                        " ExpoTime_1:" + ExpoTime_1 );
                            }


                            // Frame 2 is changed only when normal_EV is below 0; otherwise it
                            // keeps the preview ISO and exposure.
                            if (normal_EV < 0) {
                                //====== Modify ISO_2, ExpoTime_2 ======
                                if (ISO_2 < 1 && ExpoTime_2 < 1) { //invalid ISO, ExposureTime
                                    LOG.W( "CameraController", "takeAutoHdrByMode() Frame2 ISO, ExposureTime wrong value" );
                                } else if (ISO_2 > 200) {
                                    // Frame 2, ISO above 200: ISO is lowered toward 200 but by no
                                    // more than normal_EV asks, and exposure time takes the rest.
                                    int targetISO = 200;
                                    LOG.W( "CameraController", "takeAutoHdrByMode() Frame2 targetISO:" + targetISO +
                                            " normal_EV:" + normal_EV );
                                    // With a negative EV the scaled ISO is smaller. If it is still
                                    // above 200, it becomes the target instead of 200.
                                    if ((int) (ISO_2 * EV_Table_Calculator.getValue(normal_EV)) > targetISO) {
                                        targetISO = (int) (ISO_2 * EV_Table_Calculator.getValue(normal_EV));
                                    }
                                    LOG.W( "CameraController", "takeAutoHdrByMode() Frame2 adjust targetISO:" + targetISO );
                                    int EV_Diff = normal_EV - EV_Table_Calculator.getEV(targetISO / (float) ISO_2);
                                    // Applied whatever its sign, unlike the frame 1 branches.
                                    ExpoTime_2 *= EV_Table_Calculator.getValue(EV_Diff);
                                    ISO_2 = targetISO;
                                    LOG.W( "CameraController", "takeAutoHdrByMode() Frame2 EV_Diff:" + EV_Diff +
                                            " ISO_2:" + ISO_2 +
                                            " ExpoTime_2:" + ExpoTime_2 );
                                } else {
                                    // Frame 2, ISO at 200 or below: exposure time is cut, but
                                    // never below the sensor's shortest supported exposure.
                                    long targetExposureTime = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE).getLower();
                                    LOG.W( "CameraController", "takeAutoHdrByMode() Frame2 targetExposureTime:" + targetExposureTime +
                                            " normal_EV:" + normal_EV );
                                    // When the scaled time is at or above the shortest exposure it
                                    // is used as is. Below it, the shortest exposure is kept and
                                    // ISO takes the rest.
                                    if (!(ExpoTime_2 * EV_Table_Calculator.getValue(normal_EV) < targetExposureTime)) {
                                        targetExposureTime = (long) (ExpoTime_2 * EV_Table_Calculator.getValue(normal_EV));
                                    }
                                    LOG.W( "CameraController", "takeAutoHdrByMode() Frame2 adjust targetExposureTime:" + targetExposureTime );
                                    // Only a remaining negative difference is applied to ISO, so
                                    // ISO here can only go down.
                                    int EV_Diff = normal_EV - EV_Table_Calculator.getEV(targetExposureTime / (float) ExpoTime_2);
                                    if (EV_Diff < 0) { //Need to compensate EV
                                        ISO_2 *= EV_Table_Calculator.getValue(EV_Diff);
                                    }

                                    ExpoTime_2 = targetExposureTime;
                                    LOG.W( "CameraController", "takeAutoHdrByMode() Frame2 EV_Diff:" + EV_Diff +
                                            " ISO_2:" + ISO_2 +
                                            " ExpoTime_2:" + ExpoTime_2 );
                                }
                            }

                            //====== Modify ISO_3, ExpoTime_3 ======
                            if (ISO_3 < 1 && ExpoTime_3 < 1) { //invalid ISO, ExposureTime
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame3 ISO, ExposureTime wrong value" );
                            } else if (ISO_3 > 200) {
                                // Frame 3 follows the frame 2 rules with negative_EV. Unlike frame
                                // 2, it is always adjusted.
                                int targetISO = 200;
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame3 targetISO:" + targetISO +
                                        " negative_EV:" + negative_EV );
                                if ((int) (ISO_3 * EV_Table_Calculator.getValue(negative_EV)) > targetISO) {
                                    targetISO = (int) (ISO_3 * EV_Table_Calculator.getValue(negative_EV));
                                }
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame3 adjust targetISO:" + targetISO );
                                int EV_Diff = negative_EV - EV_Table_Calculator.getEV(targetISO / (float) ISO_3);
                                // Exposure time takes the rest whatever its sign.
                                ExpoTime_3 *= EV_Table_Calculator.getValue(EV_Diff);
                                ISO_3 = targetISO;
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame3 EV_Diff:" + EV_Diff +
                                        " ISO_3:" + ISO_3 +
                                        " ExpoTime_3:" + ExpoTime_3 );
                            } else {
                                // Frame 3, ISO at 200 or below: the time is cut, down to the
                                // sensor's shortest exposure at most.
                                long targetExposureTime = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE).getLower();
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame3 targetExposureTime:" + targetExposureTime + " negative_EV:" + negative_EV );
                                if (!(ExpoTime_3 * EV_Table_Calculator.getValue(negative_EV) < targetExposureTime)) {
                                    targetExposureTime = (long) (ExpoTime_3 * EV_Table_Calculator.getValue(negative_EV));
                                }
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame3 adjust targetExposureTime:" + targetExposureTime );
                                int EV_Diff = negative_EV - EV_Table_Calculator.getEV(targetExposureTime / (float) ExpoTime_3);
                                if (EV_Diff < 0) { //Need to compensate EV
                                    ISO_3 *= EV_Table_Calculator.getValue(EV_Diff);
                                }

                                ExpoTime_3 = targetExposureTime;
                                LOG.W( "CameraController", "takeAutoHdrByMode() Frame3 EV_Diff:"+EV_Diff+
                                        " ISO_3:"+ISO_3+
                                        " ExpoTime_3:"+ExpoTime_3 );
                            }

                            // The unmodified preview ISO and exposure are stored next to the three
                            // results and the parameter. The reuse branch above reads these values
                            // back.
                            mCacheHdrInfoManager.cacheHdrInfo(
                                    calTotalISO( autoHdrParameter.getTotalCaptureResult() ),
                                    autoHdrParameter.getTotalCaptureResult().get(CaptureResult.SENSOR_EXPOSURE_TIME),
                                    ISO_1,
                                    ExpoTime_1,
                                    ISO_2,
                                    ExpoTime_2,
                                    ISO_3,
                                    ExpoTime_3,
                                    autoHdrParameter );

                        }

                        //===== frame 1 =======
                        mHDRRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                        // AE is switched off once here and stays off for frames 2 and 3 because
                        // the builder is reused. Manual sensitivity and exposure time only take
                        // effect with AE off.
                        SetISOWithBoost( mHDRRequestBuilder, ISO_1 );
                        mHDRRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, ExpoTime_1);
                        // Frame order matters: index 1 is frame 2, the normal exposure, whose
                        // result the callback later takes as the shot's metadata.
                        listCaptureRequest_HDR.add(mHDRRequestBuilder.build());

                        //===== frame 2 =======
                        SetISOWithBoost( mHDRRequestBuilder, ISO_2 );
                        mHDRRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, ExpoTime_2);
                        listCaptureRequest_HDR.add(mHDRRequestBuilder.build());

                        //===== frame 3 =======
                        SetISOWithBoost( mHDRRequestBuilder, ISO_3 );
                        mHDRRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, ExpoTime_3);
                        listCaptureRequest_HDR.add(mHDRRequestBuilder.build());


                        //----------- Set double cam Request --------
                        if(FeatureConfig.isEnableDualCam(mCameraType)){
                            // The sub camera gets the same three manual exposures in the same
                            // order, on its own builder with AE off from the first frame.
                            List<CaptureRequest> listCaptureRequest_Sub = new ArrayList<CaptureRequest>();
                            CaptureRequest.Builder RequestBuilder_Sub = mCameraDevice_Sub.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                            RequestBuilder_Sub.addTarget(mYUVImageReader_Sub.get().getSurface());
                            setupCaptureBurstRequest( RequestBuilder_Sub );
                            RequestBuilder_Sub.set(CaptureRequest.CONTROL_AF_REGIONS, null);
                            RequestBuilder_Sub.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                            SetISOWithBoost( RequestBuilder_Sub, ISO_1 );
                            RequestBuilder_Sub.set(CaptureRequest.SENSOR_EXPOSURE_TIME, ExpoTime_1);
                            listCaptureRequest_Sub.add(RequestBuilder_Sub.build());
                            //===== frame 2 =======
                            SetISOWithBoost( RequestBuilder_Sub, ISO_2 );
                            RequestBuilder_Sub.set(CaptureRequest.SENSOR_EXPOSURE_TIME, ExpoTime_2);
                            listCaptureRequest_Sub.add(RequestBuilder_Sub.build());

                            //===== frame 3 =======
                            SetISOWithBoost( RequestBuilder_Sub, ISO_3 );
                            RequestBuilder_Sub.set(CaptureRequest.SENSOR_EXPOSURE_TIME, ExpoTime_3);
                            listCaptureRequest_Sub.add(RequestBuilder_Sub.build());

                            // As in the other paths, the sub flag is set and the sub burst
                            // triggered before the main burst.
                            m_bNeedYUVGetNextImage_Sub = true;
                            TriggerCaptureBurst_Sub(listCaptureRequest_Sub);
                        }
                        //--------------------------------------------------------------------

                        LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr captureBurst" );
                        // Set before captureBurst, so it is already true when the first HDR frame
                        // arrives.
                        m_bNeedYUVGetNextImage = true;
                        // Copied into a final local so the nested callback can pass it on to
                        // processHDR.
                        final int manualEv = manualEvCompensation;
                        mCaptureSession.captureBurst(listCaptureRequest_HDR, new CameraCaptureSession.CaptureCallback() {
                            @Override
                            public void onCaptureCompleted( CameraCaptureSession session,
                                                            CaptureRequest request,
                                                            TotalCaptureResult result )
                            {
                                if( mCacheImageManager != null && result != null )
                                {
                                    mCacheImageManager.feedCaptureResult(result);
                                }
                                logAutoHDRInputFramesMetadata("takeAutoHdrByMode() - AutoHDR.Hdr onCaptureCompleted", result);
                                LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr onCaptureCompleted get TimeStamp:" + result.get(CaptureResult.SENSOR_TIMESTAMP ));
                                LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr onCaptureCompleted get FrameNum:" + result.getFrameNumber() );

                                // Each result fills the next slot by completion count, recording
                                // the AE compensation and timestamp reported for that frame.
                                hdrframe[nCurrentHDRIndex].nEV = result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
                                hdrframe[nCurrentHDRIndex].nTimeStamp = result.get(CaptureResult.SENSOR_TIMESTAMP);

                                nCurrentHDRIndex++;
                                // After the last expected result the counter returns to 0, and the
                                // images are requested by the recorded timestamps.
                                if( nCurrentHDRIndex == m_nTotalHDR )
                                {
                                    nCurrentHDRIndex = 0;

                                    List<Long> timestamp = new ArrayList<Long>();
                                    for( int i = 0; i < hdrframe.length; i++ )
                                    {
                                        timestamp.add( hdrframe[i].nTimeStamp );
                                    }

                                    LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr acquire input frames" );
                                    mCacheImageManager.acquireImagesAsync(
                                            101,
                                            m_nTotalHDR,
                                            timestamp,
                                            new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                                @Override
                                                public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Input ) {
                                                    LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr id:" +
                                                            imageResult_Input.TaskID +
                                                            " State:" +
                                                            imageResult_Input.ResultState +
                                                            " Size:" +
                                                            imageResult_Input.listImage.size() );

                                                    for( int i = 0; i < imageResult_Input.listImage.size(); i++ ) {
                                                        LOG.W( "CameraController", "takeAutoHdrByMode() time:" + imageResult_Input.listImage.get( i ).getTimestamp() );
                                                    }
                                                    m_bNeedYUVGetNextImage = false;

                                                    mCacheImageManager.dumpCacheImage();

                                                    if( imageResult_Input.listCaptureResult != null &&
                                                        imageResult_Input.listCaptureResult.size() >= 3 )// index = 1 is second frame
                                                    {
                                                        // Index 1 holds the result of the normal-exposure
                                                        // frame, so that frame's metadata stands for the
                                                        // whole shot.
                                                        autoHdrParameter.setTotalCaptureResult( imageResult_Input.listCaptureResult.get( 1 ) );
                                                    }

                                                    if( mCaptureSession != null &&
                                                        mPreviewRequestBuilder != null &&
                                                        mStateAPI2 != cameraAPI2State.STATE_CLOSED )
                                                    {
                                                        synchronized( mcameraAPI2StateLock )
                                                        {

                                                            try
                                                            {
                                                                if( mCaptureSession != null &&
                                                                    mPreviewRequestBuilder != null &&
                                                                    mStateAPI2 != cameraAPI2State.STATE_CLOSED )
                                                                {
                                                                    mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                                                                    mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                                                            mBackgroundHandler);
                                                                    setFlashlightMode(FlashMode.Off);
                                                                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, true));
                                                                    mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                                                            mBackgroundHandler);
                                                                    setFocusMode(mFocusMode);
                                                                }
                                                                else
                                                                {
                                                                    LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr session is closed before set flash mode");
                                                                }
                                                            }
                                                            catch( CameraAccessException e )
                                                            {
                                                                LOG.E( "CameraController", "takeAutoHdrByMode() - FLASH_MODE_TORCH exception", e );
                                                            }
                                                            catch( IllegalStateException e )
                                                            {
                                                                LOG.E( "CameraController", "takeAutoHdrByMode() - FLASH_MODE_TORCH exception", e );
                                                            }

                                                        }

                                                        //If is when DualCam Recapture, Cache SubCam Frames.
                                                        if(FeatureConfig.isEnableDualCam(mCameraType))
                                                        {
                                                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr acquireSubCamFrames");
                                                            acquireSubCamFrames(imageResult_Input);

                                                            if( imageResult_Input.ImageResult_Sub != null &&
                                                                imageResult_Input.ImageResult_Sub.listImage != null )
                                                            {
                                                                LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr acquireSubCamFrames size:" + imageResult_Input.ImageResult_Sub.listImage.size());
                                                            }
                                                            else
                                                            {
                                                                LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr acquireSubCamFrames null");
                                                            }
                                                            m_bNeedYUVGetNextImage_Sub = false;
                                                        }


                                                        LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr onShutter" );
                                                        if( CB_Shutter != null ) {
                                                            CB_Shutter.onShutter( false );
                                                        }

                                                        if(FeatureConfig.isEnableDualCam(mCameraType)) {
                                                            // The sub-camera images are requested by the main
                                                            // images' timestamps; this callback only logs their
                                                            // metadata.
                                                            if( mCacheImageManager_Sub != null )
                                                            {
                                                                List<Long> timestamp_Sub = new ArrayList<Long>();
                                                                for( Image image : imageResult_Input.listImage )
                                                                {
                                                                    timestamp_Sub.add( image.getTimestamp() );
                                                                }
                                                                mCacheImageManager_Sub.acquireImagesAsync(
                                                                        102,
                                                                        timestamp_Sub.size(),
                                                                        timestamp_Sub,
                                                                        new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                                                            @Override
                                                                            public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Input ) {
                                                                                for( CaptureResult result : imageResult_Input.listCaptureResult ) {
                                                                                    logAutoHDRInputFramesMetadata( "takeAutoHdrByMode() - AutoHDR.Hdr ACQUIRE_CLOSEST_TIMESTAMP ", result );
                                                                                }
                                                                            }
                                                                        } );
                                                            }
                                                        }

                                                        setAutoHdrCandidatePath(autoHdrParameter);

                                                        LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr unused:" + mCacheImageManager.getUnusedImageSize() );
                                                        // This shot's output image takes one more buffer. If
                                                        // that leaves the HDR reject threshold or fewer, the
                                                        // next HDR shot would be rejected, so the user is
                                                        // told now. Example: 6 unused and a threshold of 5
                                                        // give 6 - 1 = 5, so the dialog is shown.
                                                        if( mCacheImageManager.getUnusedImageSize() - 1 <= mCacheImageManager.getForceRejectThredhold_HDR() )
                                                        {
                                                            LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr can not trigger next HDR, show toast" );
                                                            // mCameraActivity must be set through
                                                            // setCameraActivity before an HDR shot reaches this
                                                            // point.
                                                            mCameraActivity.showHdrProcessBusyDialog();
                                                        }

                                                        if( imageResult_Input.ResultState == -2 ||
                                                                imageResult_Input.listImage.size() == 0 )
                                                        {
                                                            LOG.E( "CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr ResultState = RESULT_IMAGE_NOT_FOUND. Reject Capture" );
                                                            onCacheImageAcquiredError( imageResult_Input, null, 2, captureHandle );
                                                        }
                                                        else
                                                        {
                                                            if( FeatureConfig.isDumpAllCacheImage() ) {
                                                                m_DumpImage_AutoHdrParameter = autoHdrParameter;
                                                                m_bDumpAllImages = true;
                                                            }

                                                            LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr acquire jpeg frames" );

                                                            mCacheImageManager.acquireImagesAsync( 200,
                                                                    1,
                                                                    Long.valueOf(imageResult_Input.listImage.get(0).getTimestamp()),
                                                                    new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                                                        @Override
                                                                        public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Output ) {
                                                                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr JPEG id:" +
                                                                                    imageResult_Output.TaskID +
                                                                                    " State:" +
                                                                                    imageResult_Output.ResultState +
                                                                                    " Size:" +
                                                                                    imageResult_Output.listImage.size());
                                                                            mCacheImageManager.dumpCacheImage();
                                                                            // This callback does not stop the acquisition; both
                                                                            // results go to processHDR or to the error handler.
                                                                            if (imageResult_Input != null && imageResult_Output != null) {
                                                                                if (imageResult_Output.listImage.size() == 0) {
                                                                                    onCacheImageAcquiredError(imageResult_Input, imageResult_Output, captureHandle);
                                                                                } else {
                                                                                    LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr JPEG JpegTimeEtamp:"+imageResult_Output.listImage.get(0).getTimestamp() );
                                                                                    // manualEv is the compensation in effect when the
                                                                                    // burst was built. It is passed along with the
                                                                                    // recorded HDR frames.
                                                                                    processHDR(imageResult_Input,
                                                                                            imageResult_Output,
                                                                                            autoHdrParameter,
                                                                                            hdrframe,
                                                                                            captureHandle,
                                                                                            manualEv);

                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                    );
                                                        }

                                                    }
                                                    else
                                                    {
                                                        LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr session is closed" );
                                                        if( mCacheImageManager != null )
                                                        {
                                                            mCacheImageManager.stopAcquireImages( imageResult_Input );
                                                            if( CB_Jpeg != null ) {
                                                                CB_Jpeg.onPictureTaken( new PictureInfo( null,
                                                                        -1,
                                                                        captureHandle ),
                                                                        CameraController.this );
                                                            }
                                                            else
                                                            {
                                                                LOG.E( "CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr CB_Jpeg is null" );
                                                            }
                                                        }
                                                    }
                                                }//public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Input )
                                            },//new Cam2CacheImageManager.OnImagesAvailabledCallback() {}
                                            1 );
                                }//if( nCurrentHDRIndex == m_nTotalHDR )
                            }//public void onCaptureCompleted( CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result )

                            @Override
                            public void onCaptureFailed( CameraCaptureSession session,
                                                         CaptureRequest request,
                                                         CaptureFailure failure ) {
                                LOG.E("CameraController", "takeAutoHdrByMode() - AutoHDR.Hdr onCaptureFailed Request:" + failure.getRequest() +
                                        " reason:" + failure.getReason());
                            }
                        }, mBackgroundHandler);

                        break;
                    }
                    //---------------------------------------------------------------------
                    //                      PhotoSolid
                    //---------------------------------------------------------------------

                    case PhotoSolid:
                    {
                        // PhotoSolid uses its own burst when flash is needed, the cache demands
                        // it, a denoise retry asked for it, or the debug setting forces it.
                        // Otherwise it takes frames from the cache.
                        bForceToTriggerCaptureBurst = mCacheImageManager.isNeedToTriggerCaptureBurst();

                        if( autoHdrParameter.getFlashRequired() ||
                            bForceToTriggerCaptureBurst ||
                            autoHdrParameter.getForceCaptureBurstForDenoise() ||
                            DebugModeParamsManager.isAutoHDR_ForceCaptureBurstPhotoSolid()
                            )
                        {
                            if( bForceToTriggerCaptureBurst )
                            {
                                LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid force to trigger CaptureBurst" );
                                mCacheImageManager.dumpCacheImage();
                            }
                            if( autoHdrParameter.getForceCaptureBurstForDenoise() )
                            {
                                LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid force to trigger CaptureBurst by parameter" );
                            }

                            // Same shared-counter rule as the None burst.
                            if( mCurrentCaptureBurstFrameIndex != 0 )
                            {
                                LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid previous task is not ready. Ignore" );
                                break;
                            }

                            LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid acquire input frames on Torch " );
                            // Burst length is the PhotoSolid input count. In normal builds this is
                            // Input_Num, possibly cut by the buffer checks above; in tuning builds
                            // it is the engine constant.
                            mCaptureBurstFrameCount = PhotoSolidEngine.ALLOW_TUNING == 0 ? autoHdrParameter.getPhotoSolidParams().Input_Num : PhotoSolidEngine.PHOTOSOLID_input_num;
                            this.mCurrentCaptureBurstFrameIndex = 0;

                            final AEXFrame[] listAEXTimeStamp = new AEXFrame[mCaptureBurstFrameCount];
                            for( int frameIndex = 0; frameIndex < listAEXTimeStamp.length; frameIndex++ )
                            {
                                if( listAEXTimeStamp[frameIndex] == null )
                                {
                                    listAEXTimeStamp[frameIndex] = new AEXFrame();
                                }
                                listAEXTimeStamp[frameIndex].clean();
                            }

                            List<CaptureRequest> listCaptureRequest_AEX = new ArrayList<CaptureRequest>();
                            final CaptureRequest.Builder mAEXRequestBuilder;
                            mAEXRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                            mAEXRequestBuilder.addTarget(mYUVImageReader.get().getSurface());
                            setupCaptureBurstRequest(mAEXRequestBuilder);

                            if( autoHdrParameter.getFlashRequired() )
                            {
                                mAEXRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                                mAEXRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                                mAEXRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                            }
                            else
                            {
                                mAEXRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, mPreviewRequestBuilder.get( CaptureRequest.CONTROL_AF_MODE ));

                            }
                            mAEXRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, null);

                            for( int frameIndex = 0; frameIndex < mCaptureBurstFrameCount; frameIndex++ ) {
                                listCaptureRequest_AEX.add(mAEXRequestBuilder.build());
                            }

                            //----------- Set double cam Request --------
                            if(FeatureConfig.isEnableDualCam(mCameraType)){
                                List<CaptureRequest> listCaptureRequest_Sub = new ArrayList<CaptureRequest>();
                                CaptureRequest.Builder RequestBuilder_Sub = mCameraDevice_Sub.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                                RequestBuilder_Sub.addTarget(mYUVImageReader_Sub.get().getSurface());
                                setupCaptureBurstRequest( RequestBuilder_Sub );
                                RequestBuilder_Sub.set(CaptureRequest.CONTROL_AF_REGIONS, null);

                                for( int frameIndex = 0; frameIndex < this.mCaptureBurstFrameCount; frameIndex++ ) {
                                    listCaptureRequest_Sub.add(RequestBuilder_Sub.build());
                                }
                                m_bNeedYUVGetNextImage_Sub = true;
                                TriggerCaptureBurst_Sub(listCaptureRequest_Sub);
                            }
                            //--------------------------------------------------------------------

                            m_bNeedYUVGetNextImage = true;
                            mCaptureSession.captureBurst(listCaptureRequest_AEX, new CameraCaptureSession.CaptureCallback() {
                                @Override
                                public void onCaptureCompleted( CameraCaptureSession session,
                                                                CaptureRequest request,
                                                                TotalCaptureResult result ) {
                                    if( mCacheImageManager != null && result != null ) {
                                        mCacheImageManager.feedCaptureResult(result);
                                    }

                                    logAutoHDRInputFramesMetadata("takeAutoHdrByMode() - AutoHDR.PhotoSolid onCaptureCompleted", result);
                                    // ISO and exposure are recorded with each timestamp, but only
                                    // the timestamps are passed on below.
                                    listAEXTimeStamp[mCurrentCaptureBurstFrameIndex].nISO = result.get(CaptureResult.SENSOR_SENSITIVITY);
                                    listAEXTimeStamp[mCurrentCaptureBurstFrameIndex].lExp = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                                    listAEXTimeStamp[mCurrentCaptureBurstFrameIndex].nTimeStamp = result.get(CaptureResult.SENSOR_TIMESTAMP);

                                    mCurrentCaptureBurstFrameIndex++;
                                    if( mCurrentCaptureBurstFrameIndex == mCaptureBurstFrameCount ) {
                                        mCurrentCaptureBurstFrameIndex = 0;

                                        List<Long> timestamp = new ArrayList<Long>();
                                        for( int timestampIndex = 0; timestampIndex < listAEXTimeStamp.length; timestampIndex++ ) {
                                            timestamp.add(listAEXTimeStamp[timestampIndex].nTimeStamp);
                                        }

                                        LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid acquire input frames");
                                        // The burst's images are requested by their recorded
                                        // timestamps.
                                        mCacheImageManager.acquireImagesAsync(101,
                                                mCaptureBurstFrameCount, timestamp, new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                            @Override
                                            public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Input ) {
                                                LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid id:" +
                                                        imageResult_Input.TaskID +
                                                        " State:" +
                                                        imageResult_Input.ResultState +
                                                        " Size:" +
                                                        imageResult_Input.listImage.size());
                                                m_bNeedYUVGetNextImage = false;

                                                for( int i = 0; i < imageResult_Input.listImage.size(); i++ ) {
                                                    LOG.W("CameraController", "takeAutoHdrByMode() time:" + imageResult_Input.listImage.get(i).getTimestamp());
                                                }

                                                mCacheImageManager.dumpCacheImage();

                                                // The first frame's result becomes the shot's
                                                // metadata.
                                                if( imageResult_Input.listCaptureResult != null &&
                                                        imageResult_Input.listCaptureResult.size() >= 1 ) {
                                                    autoHdrParameter.setTotalCaptureResult(imageResult_Input.listCaptureResult.get(0));
                                                }

                                                if( mCaptureSession != null &&
                                                        mPreviewRequestBuilder != null &&
                                                        mStateAPI2 != cameraAPI2State.STATE_CLOSED )
                                                {
                                                    synchronized (mcameraAPI2StateLock)
                                                    {
                                                        try
                                                        {
                                                            if( mCaptureSession != null &&
                                                                mPreviewRequestBuilder != null &&
                                                                mStateAPI2 != cameraAPI2State.STATE_CLOSED )
                                                            {
                                                                mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                                                                mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                                                        mBackgroundHandler);
                                                                setFlashlightMode(FlashMode.Off);
                                                                mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, true));
                                                                mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                                                        mBackgroundHandler);
                                                                setFocusMode(mFocusMode);
                                                            }
                                                            else
                                                            {
                                                                LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid session is closed before set flash mode");
                                                            }
                                                        }
                                                        catch( CameraAccessException e )
                                                        {
                                                            LOG.E( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid FLASH_MODE_TORCH exception", e );
                                                        }
                                                        catch( IllegalStateException e )
                                                        {
                                                            LOG.E( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid FLASH_MODE_TORCH exception", e );
                                                        }

                                                    }

                                                    //If is when DualCam Recapture, Cache SubCam Frames.
                                                    if(FeatureConfig.isEnableDualCam(mCameraType))
                                                    {
                                                        LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid acquireSubCamFrames");
                                                        acquireSubCamFrames(imageResult_Input);

                                                        if( imageResult_Input.ImageResult_Sub != null &&
                                                                imageResult_Input.ImageResult_Sub.listImage != null )
                                                        {
                                                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid acquireSubCamFrames size:" + imageResult_Input.ImageResult_Sub.listImage.size());
                                                        }
                                                        else
                                                        {
                                                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid acquireSubCamFrames null");
                                                        }
                                                        m_bNeedYUVGetNextImage_Sub = false;
                                                    }


                                                    LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid onShutter" );
                                                    if( CB_Shutter != null ) {
                                                        CB_Shutter.onShutter( false );
                                                    }

                                                    setAutoHdrCandidatePath(autoHdrParameter);


                                                    if( imageResult_Input.ResultState == -2 ||
                                                            imageResult_Input.listImage.size() == 0 )
                                                    {
                                                        LOG.E( "CameraController", "takeAutoHdrByMode() -  AutoHDR.PhotoSolid ResultState = RESULT_IMAGE_NOT_FOUND. Reject Capture" );

                                                        onCacheImageAcquiredError( imageResult_Input, null, 3, captureHandle );
                                                    }
                                                    else
                                                    {
                                                        if( FeatureConfig.isDumpAllCacheImage() ) {
                                                            m_DumpImage_AutoHdrParameter = autoHdrParameter;
                                                            m_bDumpAllImages = true;
                                                        }

                                                        LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid acquire jpeg frames" );

                                                        // One output image is requested, located by the
                                                        // first input frame's timestamp.
                                                        mCacheImageManager.acquireImagesAsync( 200,
                                                                1,
                                                                Long.valueOf(imageResult_Input.listImage.get( 0 ).getTimestamp()),
                                                                new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                                                    @Override
                                                                    public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Output ) {
                                                                        LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid JPEG id:" +
                                                                                imageResult_Output.TaskID +
                                                                                " State:" +
                                                                                imageResult_Output.ResultState +
                                                                                " Size:" +
                                                                                imageResult_Output.listImage.size() );

                                                                        mCacheImageManager.dumpCacheImage();

                                                                        if( imageResult_Input != null && imageResult_Output != null )
                                                                        {
                                                                            if( imageResult_Output.listImage.size() == 0 ) {
                                                                                onCacheImageAcquiredError( imageResult_Input, imageResult_Output, captureHandle );
                                                                            }
                                                                            else
                                                                            {
                                                                                LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid JPEG JpegTimeEtamp:"+imageResult_Output.listImage.get(0).getTimestamp() );
                                                                                // processPhotoSolid receives both results; this
                                                                                // callback does not stop the acquisition itself.
                                                                                processPhotoSolid( imageResult_Input,
                                                                                        imageResult_Output,
                                                                                        autoHdrParameter,
                                                                                        captureHandle );
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                        );
                                                    }

                                                }
                                                else
                                                {
                                                    LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid session is closed" );
                                                    if( mCacheImageManager != null )
                                                    {
                                                        mCacheImageManager.stopAcquireImages( imageResult_Input );
                                                        if( CB_Jpeg != null ) {
                                                            CB_Jpeg.onPictureTaken( new PictureInfo( null,
                                                                    -1,
                                                                    captureHandle ),
                                                                    CameraController.this );
                                                        }
                                                        else
                                                        {
                                                            LOG.E( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid CB_Jpeg is null" );
                                                        }
                                                    }
                                                }
                                            }
                                        } );
                                    }
                                }

                                @Override
                                public void onCaptureFailed( CameraCaptureSession session,
                                                             CaptureRequest request,
                                                             CaptureFailure failure ) {
                                    LOG.E("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid onCaptureFailed Request:" + failure.getRequest() +
                                            " reason:" + failure.getReason());
                                }
                            }, mBackgroundHandler);
                        }
                        else
                        {
                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid acquire input frames. No need flash");

                            // Same input-count rule as the burst branch.
                            int nInput=0;
                            if( PhotoSolidEngine.ALLOW_TUNING == 0 ) {
                                nInput = autoHdrParameter.getPhotoSolidParams().Input_Num;
                            } else {
                                nInput = PhotoSolidEngine.PHOTOSOLID_input_num;
                            }

                            // Frames must match the PhotoSolid Q type here, unlike the None path,
                            // where the match can be waived.
                            Cam2CacheImageManager.CompareImageInfo compareImageInfo = mCacheImageManager.new CompareImageInfo();
                            compareImageInfo.bNeed_FrameValid = (autoHdrParameter.getFrameValid()==1);
                            compareImageInfo.bNeed_AFCoverged = !autoHdrParameter.getPreCaptureAFTimeout() && !mCameraType.isFrontCamera();
                            compareImageInfo.bNeed_MatchQType = true;
                            compareImageInfo.Qtype = AutoHdrQtype.PhotoSolid;
                            compareImageInfo.bNeed_EdgeMode = true;

                            // Asks the cache for nInput matching frames. It may return fewer,
                            // which is handled below.
                            mCacheImageManager.acquireImagesAsync(100,
                                  nInput,
                                  compareImageInfo,
                                    new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                      @Override
                                      public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Input ) {
                                          LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid  id:" +
                                                  imageResult_Input.TaskID +
                                                  " State:" +
                                                  imageResult_Input.ResultState +
                                                  " Size:" +
                                                  imageResult_Input.listImage.size());

                                          for( int i = 0; i < imageResult_Input.listImage.size(); i++ ) {
                                              if( imageResult_Input!=null && imageResult_Input.listCaptureResult!=null ) {
                                                  logAutoHDRInputFramesMetadata( "takeAutoHdrByMode() - AutoHDR.PhotoSolid get", imageResult_Input.listCaptureResult.get( i ) );
                                              }
                                              LOG.W("CameraController", "takeAutoHdrByMode() Image time:"+imageResult_Input.listImage.get(i).getTimestamp());
                                          }

                                          mCacheImageManager.dumpCacheImage();

                                          if( imageResult_Input.listCaptureResult != null &&
                                              imageResult_Input.listCaptureResult.size() >= 1 ) {
                                              autoHdrParameter.setTotalCaptureResult(imageResult_Input.listCaptureResult.get(0));
                                          }

                                          if( mCaptureSession != null &&
                                                  mPreviewRequestBuilder != null &&
                                                  mStateAPI2 != cameraAPI2State.STATE_CLOSED )
                                          {
                                              synchronized( mcameraAPI2StateLock )
                                              {
                                                  try
                                                  {
                                                      // At least two frames are needed, all denoised. A
                                                      // single frame, or any frame without denoise, leads
                                                      // to a retry.
                                                      if (imageResult_Input.listImage.size() > 1 &&
                                                          isAllImagesHadProcessDenoise(imageResult_Input.listCaptureResult))
                                                      {
                                                          if( mCaptureSession != null &&
                                                                  mPreviewRequestBuilder != null &&
                                                                  mStateAPI2 != cameraAPI2State.STATE_CLOSED )
                                                          {
                                                              mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                                                              mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                                                      mBackgroundHandler);
                                                              setFlashlightMode(FlashMode.Off);
                                                              mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, true));
                                                              mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                                                      mBackgroundHandler);
                                                              setFocusMode(mFocusMode);
                                                          }
                                                          else
                                                          {
                                                              LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid session is closed before set flash mode");
                                                          }
                                                      }
                                                      else
                                                      {
                                                          LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid not all process CPP, re-capture");
                                                          mCacheImageManager.stopAcquireImages(imageResult_Input);
                                                          if (mBackgroundHandler != null) {
                                                              mBackgroundHandler.post(new Runnable() {
                                                                  @Override
                                                                  public void run() {
                                                                      LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid re-capture 2 frame");
                                                                      // The flag sends the retry through the burst branch
                                                                      // instead of the cache.
                                                                      autoHdrParameter.setForceCaptureBurstForDenoise(true);
                                                                      // The retry merges 2 frames from the fresh burst.
                                                                      autoHdrParameter.getPhotoSolidParams().Merge_Num = 2;
                                                                      takeAutoHdrByMode(autoHdrParameter.getQType(), autoHdrParameter);
                                                                  }
                                                              });
                                                          }
                                                          // Returning skips the shutter and picture callbacks;
                                                          // the retried capture sends them.
                                                          return;
                                                      }
                                                  }
                                                  catch( CameraAccessException e )
                                                  {
                                                      LOG.E( "CameraController", "takeAutoHdrByMode() - FLASH_MODE_TORCH exception", e );
                                                  }
                                                  catch( IllegalStateException e )
                                                  {
                                                      LOG.E( "CameraController", "takeAutoHdrByMode() - FLASH_MODE_TORCH exception", e );
                                                  }

                                              }

                                            if(FeatureConfig.isEnableDualCam(mCameraType))
                                            {
                                                LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid acquireSubCamFrames");
                                                acquireSubCamFrames(imageResult_Input);

                                                if( imageResult_Input.ImageResult_Sub != null &&
                                                        imageResult_Input.ImageResult_Sub.listImage != null )
                                                {
                                                    LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid acquireSubCamFrames size:" + imageResult_Input.ImageResult_Sub.listImage.size());
                                                }
                                                else
                                                {
                                                    LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid acquireSubCamFrames null");
                                                }
                                            }

                                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid onShutter");
                                            if( CB_Shutter != null ) {
                                                CB_Shutter.onShutter( false );
                                            }

                                            setAutoHdrCandidatePath(autoHdrParameter);


                                              // ResultState 2 (logged as
                                              // RESULT_OK_LESS_THAN_ACQUIRE) means fewer frames
                                              // than asked. Input_Num becomes the count received
                                              // and Merge_Num is capped at it. Example: 5 received
                                              // with Merge_Num 6 gives Input 5, Merge 5. The
                                              // two-frame check above means both stay at 2 or
                                              // more.
                                              if( imageResult_Input.ResultState == 2 )
                                              {
                                                  int nAvailableFrames = imageResult_Input.listImage.size();
                                                  autoHdrParameter.getPhotoSolidParams().Input_Num = nAvailableFrames;
                                                  if( nAvailableFrames < autoHdrParameter.getPhotoSolidParams().Merge_Num )
                                                  {
                                                      autoHdrParameter.getPhotoSolidParams().Merge_Num = nAvailableFrames;
                                                  }
                                                  LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid RESULT_OK_LESS_THAN_ACQUIRE " +
                                                          " Input:" + autoHdrParameter.getPhotoSolidParams().Input_Num +
                                                          " Merge:" + autoHdrParameter.getPhotoSolidParams().Merge_Num);
                                              }
                                              else if( imageResult_Input.ResultState == -2 ||
                                                      imageResult_Input.listImage.size() == 0 )
                                              {
                                                  LOG.E("CameraController", "takeAutoHdrByMode() -  AutoHDR.PhotoSolid ResultState = RESULT_IMAGE_NOT_FOUND. Reject Capture" );
                                                  onCacheImageAcquiredError( imageResult_Input, null, 9, captureHandle );
                                                  // Returns so no output image is requested for a
                                                  // failed input. Every other state goes on with the
                                                  // frames as received.
                                                  return;
                                              }

                                              if( FeatureConfig.isDumpAllCacheImage() ) {
                                                  m_DumpImage_AutoHdrParameter = autoHdrParameter;
                                                  m_bDumpAllImages = true;
                                              }

                                              LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid acquire jpeg frames" );

                                              mCacheImageManager.acquireImagesAsync( 200,
                                                      1,
                                                      Long.valueOf(imageResult_Input.listImage.get(0).getTimestamp()),
                                                      new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                                          @Override
                                                          public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Output ) {
                                                              LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid JPEG id:" +
                                                                      imageResult_Output.TaskID +
                                                                      " State:" +
                                                                      imageResult_Output.ResultState +
                                                                      " Size:" +
                                                                      imageResult_Output.listImage.size());

                                                              mCacheImageManager.dumpCacheImage();

                                                              if( imageResult_Input != null && imageResult_Output != null )
                                                              {
                                                                  if( imageResult_Output.listImage.size() == 0 ) {
                                                                      onCacheImageAcquiredError( imageResult_Input, imageResult_Output, captureHandle );
                                                                  }
                                                                  else
                                                                  {
                                                                      LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid JPEG JpegTimeEtamp:"+imageResult_Output.listImage.get(0).getTimestamp());
                                                                      processPhotoSolid( imageResult_Input,
                                                                              imageResult_Output,
                                                                              autoHdrParameter,
                                                                              captureHandle );
                                                                  }
                                                              }
                                                          }
                                                      }
                                              );

                                          }
                                          else
                                          {
                                              LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid session is closed" );
                                            if( mCacheImageManager != null )
                                            {
                                                mCacheImageManager.stopAcquireImages(imageResult_Input);

                                                if( CB_Jpeg != null ) {
                                                    CB_Jpeg.onPictureTaken(new PictureInfo(null,
                                                            -1,
                                                            captureHandle), CameraController.this);
                                                }
                                                else
                                                {
                                                    LOG.E( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid CB_Jpeg is null" );
                                                }
                                            }
                                          }
                                      }//public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Input )
                                    }//new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                            );//mCacheImageManager.acquireImagesAsync(
                        }
                        break;
                    }
                    //---------------------------------------------------------------------
                    //                          PhotoSolid_LowLightAEX
                    //---------------------------------------------------------------------
                    case PhotoSolid_LowLightAEX:{
                        // Shares the burst counter with the other burst paths.
                        if( mCurrentCaptureBurstFrameIndex != 0 )
                        {
                            LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX previous task is not ready. Ignore" );
                            break;
                        }

                        // Input frames to keep. One more request than this is sent below.
                        mCaptureBurstFrameCount = PhotoSolidEngine.ALLOW_TUNING == 0 ? autoHdrParameter.getPhotoSolidParams().Input_Num : PhotoSolidEngine.PHOTOSOLID_input_num;
                        this.mCurrentCaptureBurstFrameIndex = 0;

                        final AEXFrame[] listAEXTimeStamp = new AEXFrame[mCaptureBurstFrameCount];
                        for( int frameIndex = 0; frameIndex < listAEXTimeStamp.length; frameIndex++ )
                        {
                            if( listAEXTimeStamp[frameIndex] == null )
                            {
                                listAEXTimeStamp[frameIndex] = new AEXFrame();
                            }
                            listAEXTimeStamp[frameIndex].clean();
                        }

                        List<CaptureRequest> listCaptureRequest_AEX = new ArrayList<CaptureRequest>();
                        final CaptureRequest.Builder mAEXRequestBuilder;
                        mAEXRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                        mAEXRequestBuilder.addTarget(mYUVImageReader.get().getSurface());
                        setupCaptureBurstRequest(mAEXRequestBuilder);

                        // Counts requests as they are built, so that only the first one keeps auto
                        // exposure.
                        m_nIgnoreFrameBeforeCaptureBurst = 0;
                        int ISO = 0;
                        int ISO_ISP = 0;
                        long ExposureTime = 0;
                        // Sends mCaptureBurstFrameCount + 1 requests; the extra first one is the
                        // frame skipped later. Example: Input_Num 4 gives 5 requests and 4 kept
                        // frames.
                        for( int frameIndex = 0; frameIndex < mCaptureBurstFrameCount+1; frameIndex++ ) {
                            // Manual values come from the LowLightAEX parameters, or ISO 100, ISP
                            // 100 and 0.1 s in tuning builds. The same values result on every
                            // pass.
                            ISO = PhotoSolidEngine.ALLOW_TUNING == 0 ? autoHdrParameter.getLowLightAEXParams().Iso : 100;
                            ISO_ISP = PhotoSolidEngine.ALLOW_TUNING == 0 ? autoHdrParameter.getLowLightAEXParams().Iso_ISP : 100;
                            // 10^9 * 0.1f is computed in double, with 0.1f widened to slightly
                            // above 0.1. The cast gives 100,000,001 ns, not exactly 100,000,000.
                            ExposureTime = PhotoSolidEngine.ALLOW_TUNING == 0 ? autoHdrParameter.getLowLightAEXParams().Exposure_Time : (long) (Math.pow(10, 9) * 0.1f);

                            LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX set ISO:" + ISO + " ISP_ISO:" + ISO_ISP + " ExpTime:" + ExposureTime);

                            // Unlike the other bursts, AE is not set ON for the torch here. The
                            // torch applies because AE is OFF from the second request on; the
                            // first request keeps whatever AE mode setupCaptureBurstRequest left.
                            if( autoHdrParameter.getFlashRequired() )
                            {
                                mAEXRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                                mAEXRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                            }
                            else
                            {
                                mAEXRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, mPreviewRequestBuilder.get( CaptureRequest.CONTROL_AF_MODE ));

                            }
                            mAEXRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, null);

                            // The first frame keeps auto exposure and is dropped as dirty
                            if( m_nIgnoreFrameBeforeCaptureBurst++ >= 1 ) {
                                // Once set, these values stay on the builder, so every request
                                // after the first is manual.
                                mAEXRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, ISO);
                                mAEXRequestBuilder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, ISO_ISP);
                                mAEXRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, ExposureTime);
                                mAEXRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                            }

                            listCaptureRequest_AEX.add(mAEXRequestBuilder.build());
                        }
                        //----------- Set double cam Request --------
                        if(FeatureConfig.isEnableDualCam(mCameraType)){
                            List<CaptureRequest> listCaptureRequest_Sub = new ArrayList<CaptureRequest>();
                            CaptureRequest.Builder RequestBuilder_Sub = mCameraDevice_Sub.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                            RequestBuilder_Sub.addTarget(mYUVImageReader_Sub.get().getSurface());
                            setupCaptureBurstRequest( RequestBuilder_Sub );
                            RequestBuilder_Sub.set(CaptureRequest.CONTROL_AF_REGIONS, null);
                            // The sub camera follows the same rule: its first request keeps auto
                            // exposure, and the rest use the same manual values.
                            m_nIgnoreFrameBeforeCaptureBurst = 0;
                            for( int frameIndex = 0; frameIndex < this.mCaptureBurstFrameCount+1; frameIndex++ ) {
                                if (m_nIgnoreFrameBeforeCaptureBurst++ >= 1) {
                                    RequestBuilder_Sub.set(CaptureRequest.SENSOR_SENSITIVITY, ISO);
                                    RequestBuilder_Sub.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, ISO_ISP);
                                    RequestBuilder_Sub.set(CaptureRequest.SENSOR_EXPOSURE_TIME, ExposureTime);
                                    RequestBuilder_Sub.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                                }
                                listCaptureRequest_Sub.add(RequestBuilder_Sub.build());
                            }
                            m_bNeedYUVGetNextImage_Sub = true;
                            TriggerCaptureBurst_Sub(listCaptureRequest_Sub);
                        }
                        //--------------------------------------------------------------------
                        m_nIgnoreFrameBeforeCaptureBurst=0;
                        // The counter was reset just above after being used while building.
                        // onCaptureCompleted reuses it to skip the first result, the auto-exposure
                        // frame.
                        m_bNeedYUVGetNextImage = true;
                        LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX captureBurst" );
                        mCaptureSession.captureBurst(listCaptureRequest_AEX, new CameraCaptureSession.CaptureCallback() {
                            @Override
                            public void onCaptureCompleted( CameraCaptureSession session,
                                                            CaptureRequest request,
                                                            TotalCaptureResult result ) {
                                if( mCacheImageManager != null && result != null ) {
                                    mCacheImageManager.feedCaptureResult(result);
                                }

                                logAutoHDRInputFramesMetadata("takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX onCaptureCompleted", result);
                                // Only the first result is skipped. It does not advance
                                // mCurrentCaptureBurstFrameIndex, so the mCaptureBurstFrameCount
                                // slots hold exactly the manual frames.
                                if( m_nIgnoreFrameBeforeCaptureBurst++ < 1 ) {
                                    LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX dirty frame. Ignore" );
                                } else {

                                    listAEXTimeStamp[mCurrentCaptureBurstFrameIndex].nISO = result.get(CaptureResult.SENSOR_SENSITIVITY);
                                    listAEXTimeStamp[mCurrentCaptureBurstFrameIndex].lExp = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                                    listAEXTimeStamp[mCurrentCaptureBurstFrameIndex].nTimeStamp = result.get(CaptureResult.SENSOR_TIMESTAMP);

                                    mCurrentCaptureBurstFrameIndex++;
                                    if( mCurrentCaptureBurstFrameIndex == mCaptureBurstFrameCount ) {
                                        mCurrentCaptureBurstFrameIndex = 0;

                                        List<Long> timestamp = new ArrayList<Long>();
                                        for( int timestampIndex = 0; timestampIndex < listAEXTimeStamp.length; timestampIndex++ ) {
                                            timestamp.add(listAEXTimeStamp[timestampIndex].nTimeStamp);
                                        }

                                        LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX acquire input frames");
                                        mCacheImageManager.acquireImagesAsync( 101,
                                          mCaptureBurstFrameCount, timestamp,
                                          new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                            @Override
                                            public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Input ) {
                                                LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX id:" +
                                                        imageResult_Input.TaskID +
                                                        " State:" +
                                                        imageResult_Input.ResultState +
                                                        " Size:" +
                                                        imageResult_Input.listImage.size());
                                                m_bNeedYUVGetNextImage = false;

                                                    // Moves the second kept frame to index 0, the frame
                                                    // whose timestamp later selects the output image.
                                                    // The swap needs at least two images and is skipped
                                                    // otherwise.
                                                    int nSwitchIndex = 1;
                                                    if( nSwitchIndex != 0 && imageResult_Input.listImage.size() > nSwitchIndex )
                                                    {
                                                        LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX switch index["+nSwitchIndex+"] to [0]" );
                                                        Image img = imageResult_Input.listImage.set(0, imageResult_Input.listImage.get(nSwitchIndex));
                                                        imageResult_Input.listImage.set(nSwitchIndex, img);
                                                    }

                                                for( int i = 0; i < imageResult_Input.listImage.size(); i++ ) {
                                                    LOG.W("CameraController", "takeAutoHdrByMode() time:" + imageResult_Input.listImage.get(i).getTimestamp());
                                                }

                                                mCacheImageManager.dumpCacheImage();


                                                // listCaptureResult is not swapped, so its index 1
                                                // is the result of the image now at listImage index
                                                // 0.
                                                if( imageResult_Input.listCaptureResult != null &&
                                                        imageResult_Input.listCaptureResult.size() >= 2 ) {
                                                    autoHdrParameter.setTotalCaptureResult(imageResult_Input.listCaptureResult.get(1));
                                                }
                                                if( mCaptureSession != null &&
                                                        mPreviewRequestBuilder != null &&
                                                        mStateAPI2 != cameraAPI2State.STATE_CLOSED )
                                                {
                                                    synchronized (mcameraAPI2StateLock) {
                                                        try {
                                                        if( mCaptureSession != null &&
                                                            mPreviewRequestBuilder != null &&
                                                            mStateAPI2 != cameraAPI2State.STATE_CLOSED )
                                                        {
                                                            mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                                                            mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                                                    mBackgroundHandler);
                                                            setFlashlightMode(FlashMode.Off);
                                                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, true));
                                                            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                                                    mBackgroundHandler);
                                                            setFocusMode(mFocusMode);
                                                        }
                                                        else
                                                        {
                                                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX session is closed before set flash mode");
                                                        }
                                                        } catch( CameraAccessException | IllegalStateException e ) {
                                                            LOG.E( "CameraController", "takeAutoHdrByMode() - FLASH_MODE_TORCH exception", e );
                                                        }
                                                    }

                                                    //If is when DualCam Recapture, Cache SubCam Frames.
                                                    if(FeatureConfig.isEnableDualCam(mCameraType)) {
                                                        LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX acquireSubCamFrames");
                                                        acquireSubCamFrames(imageResult_Input);

                                                        if( imageResult_Input.ImageResult_Sub != null &&
                                                                imageResult_Input.ImageResult_Sub.listImage != null )
                                                        {
                                                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX acquireSubCamFrames size:" + imageResult_Input.ImageResult_Sub.listImage.size());
                                                        }
                                                        else
                                                        {
                                                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX acquireSubCamFrames null");
                                                        }
                                                        m_bNeedYUVGetNextImage_Sub = false;
                                                    }

                                                    LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX onShutter");
                                                    if( CB_Shutter != null ) {
                                                        CB_Shutter.onShutter(false);
                                                    }

                                                    setAutoHdrCandidatePath(autoHdrParameter);


                                                    if( imageResult_Input.ResultState == -2 ||
                                                      imageResult_Input.listImage.size() == 0 ) {
                                                        LOG.E("CameraController", "takeAutoHdrByMode() -  AutoHDR.PhotoSolid_LowLightAEX ResultState = RESULT_IMAGE_NOT_FOUND. Reject Capture");
                                                        onCacheImageAcquiredError(imageResult_Input, null, 4, captureHandle);
                                                    } else {
                                                        if( FeatureConfig.isDumpAllCacheImage() ) {
                                                            m_DumpImage_AutoHdrParameter = autoHdrParameter;
                                                            m_bDumpAllImages = true;
                                                        }

                                                        LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX acquire jpeg frames");

                                                        mCacheImageManager.acquireImagesAsync( 200,
                                                          1,
                                                          Long.valueOf(imageResult_Input.listImage.get(0).getTimestamp()),
                                                          new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                                            @Override
                                                            public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Output ) {
                                                                LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX JPEG id:" +
                                                                        imageResult_Output.TaskID +
                                                                        " State:" +
                                                                        imageResult_Output.ResultState +
                                                                        " Size:" +
                                                                        imageResult_Output.listImage.size());

                                                                mCacheImageManager.dumpCacheImage();

                                                                if( imageResult_Input != null && imageResult_Output != null ) {
                                                                    if( imageResult_Output.listImage.size() == 0 ) {
                                                                        onCacheImageAcquiredError(imageResult_Input, imageResult_Output, captureHandle);
                                                                    }
                                                                    else
                                                                    {
                                                                        LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX JPEG JpegTimeEtamp:"+imageResult_Output.listImage.get(0).getTimestamp());
                                                                        processPhotoSolid( imageResult_Input,
                                                                                imageResult_Output,
                                                                                autoHdrParameter,
                                                                                captureHandle );
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        );
                                                    }
                                                }
                                                else
                                                {
                                                    LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX session is closed");
                                                    if( mCacheImageManager != null )
                                                    {
                                                        mCacheImageManager.stopAcquireImages(imageResult_Input);

                                                        if( CB_Jpeg != null ) {
                                                            CB_Jpeg.onPictureTaken(new PictureInfo(null,
                                                                    -1,
                                                                    captureHandle), CameraController.this);
                                                        }
                                                        else
                                                        {
                                                            LOG.E( "CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX CB_Jpeg is null" );
                                                        }
                                                    }
                                                }
                                            }//onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Input )
                                          }//new Cam2CacheImageManager.OnImagesAvailabledCallback()
                                        );//mCacheImageManager.acquireImagesAsync

                                    }//if( mCurrentCaptureBurstFrameIndex == mCaptureBurstFrameCount )
                                }//if( m_nIgnoreFrameBeforeCaptureBurst++ < 1 )-else
                            }//public void onCaptureCompleted( CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result )

                            @Override
                            public void onCaptureFailed( CameraCaptureSession session,
                                                         CaptureRequest request,
                                                         CaptureFailure failure ) {
                                LOG.E("CameraController", "takeAutoHdrByMode() - AutoHDR.PhotoSolid_LowLightAEX onCaptureFailed Request:" + failure.getRequest() +
                                        " reason:" + failure.getReason());
                            }
                        }, mBackgroundHandler);
                        break;
                    }
                    //---------------------------------------------------------------------
                    //                          LowLightAEX
                    //---------------------------------------------------------------------
                    case LowLightAEX: {

                        if( mCurrentCaptureBurstFrameIndex != 0 )
                        {
                            LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX previous task is not ready. Ignore" );
                            break;
                        }

                        // LowLightAEX takes one manual frame, with no skipped first frame.
                        mCaptureBurstFrameCount = 1;
                        this.mCurrentCaptureBurstFrameIndex = 0;

                        final AEXFrame[] listAEXTimeStamp = new AEXFrame[mCaptureBurstFrameCount];
                        for( int frameIndex = 0; frameIndex < listAEXTimeStamp.length; frameIndex++ )
                        {
                            if( listAEXTimeStamp[frameIndex] == null )
                            {
                                listAEXTimeStamp[frameIndex] = new AEXFrame();
                            }
                            listAEXTimeStamp[frameIndex].clean();
                        }

                        List<CaptureRequest> listCaptureRequest_AEX = new ArrayList<CaptureRequest>();
                        final CaptureRequest.Builder mAEXRequestBuilder;
                        mAEXRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                        mAEXRequestBuilder.addTarget(mYUVImageReader.get().getSurface());
                        setupCaptureBurstRequest(mAEXRequestBuilder);

                        int ISO = 0;
                        int ISO_ISP = 0;
                        long ExposureTime = 0;
                        for( int frameIndex = 0; frameIndex < mCaptureBurstFrameCount; frameIndex++ ) {
                            ISO = PhotoSolidEngine.ALLOW_TUNING == 0 ? autoHdrParameter.getLowLightAEXParams().Iso : 100;
                            ISO_ISP = PhotoSolidEngine.ALLOW_TUNING == 0 ? autoHdrParameter.getLowLightAEXParams().Iso_ISP : 100;
                            ExposureTime = PhotoSolidEngine.ALLOW_TUNING == 0 ? autoHdrParameter.getLowLightAEXParams().Exposure_Time : (long) (Math.pow(10, 9) * 0.1f);

                            // As in PhotoSolid_LowLightAEX, the torch relies on AE being OFF
                            // rather than ON.
                            if( autoHdrParameter.getFlashRequired() )
                            {
                                mAEXRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                                mAEXRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
                            }
                            else
                            {
                                mAEXRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, mPreviewRequestBuilder.get( CaptureRequest.CONTROL_AF_MODE ));

                            }
                            mAEXRequestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, null);

                            // Every request is fully manual, with ISP boost set alongside sensor
                            // ISO.
                            mAEXRequestBuilder.set(CaptureRequest.SENSOR_SENSITIVITY, ISO);
                            mAEXRequestBuilder.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, ISO_ISP);
                            mAEXRequestBuilder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, ExposureTime);
                            mAEXRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);

                            listCaptureRequest_AEX.add(mAEXRequestBuilder.build());
                        }
                        //----------- Set double cam Request --------
                        if(FeatureConfig.isEnableDualCam(mCameraType)){
                            List<CaptureRequest> listCaptureRequest_Sub = new ArrayList<CaptureRequest>();
                            CaptureRequest.Builder RequestBuilder_Sub = mCameraDevice_Sub.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                            RequestBuilder_Sub.addTarget(mYUVImageReader_Sub.get().getSurface());
                            setupCaptureBurstRequest( RequestBuilder_Sub );
                            RequestBuilder_Sub.set(CaptureRequest.CONTROL_AF_REGIONS, null);
                            RequestBuilder_Sub.set(CaptureRequest.SENSOR_SENSITIVITY, ISO);
                            RequestBuilder_Sub.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, ISO_ISP);
                            RequestBuilder_Sub.set(CaptureRequest.SENSOR_EXPOSURE_TIME, ExposureTime);
                            RequestBuilder_Sub.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF);
                            // The sub-camera builder is set once before the loop, so its requests
                            // are identical copies.
                            for( int frameIndex = 0; frameIndex < this.mCaptureBurstFrameCount; frameIndex++ ) {
                                listCaptureRequest_Sub.add(RequestBuilder_Sub.build());
                            }
                            m_bNeedYUVGetNextImage_Sub = true;
                            TriggerCaptureBurst_Sub(listCaptureRequest_Sub);
                        }
                        //--------------------------------------------------------------------


                        m_bNeedYUVGetNextImage = true;
                        mCaptureSession.captureBurst(listCaptureRequest_AEX, new CameraCaptureSession.CaptureCallback() {
                            @Override
                            public void onCaptureCompleted( CameraCaptureSession session,
                                                            CaptureRequest request,
                                                            TotalCaptureResult result ) {
                                if( mCacheImageManager != null && result != null ) {
                                    mCacheImageManager.feedCaptureResult(result);
                                }

                                logAutoHDRInputFramesMetadata("takeAutoHdrByMode() - AutoHDR.LowLightAEX onCaptureCompleted", result);
                                listAEXTimeStamp[mCurrentCaptureBurstFrameIndex].nISO = result.get(CaptureResult.SENSOR_SENSITIVITY);
                                listAEXTimeStamp[mCurrentCaptureBurstFrameIndex].lExp = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
                                listAEXTimeStamp[mCurrentCaptureBurstFrameIndex].nTimeStamp = result.get(CaptureResult.SENSOR_TIMESTAMP);

                                mCurrentCaptureBurstFrameIndex++;
                                if( mCurrentCaptureBurstFrameIndex == mCaptureBurstFrameCount ) {
                                    mCurrentCaptureBurstFrameIndex = 0;

                                    List<Long> timestamp = new ArrayList<Long>();
                                    for( int timestampIndex = 0; timestampIndex < listAEXTimeStamp.length; timestampIndex++ ) {
                                        timestamp.add(listAEXTimeStamp[timestampIndex].nTimeStamp);
                                    }

                                    LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX acquire input frames");
                                    mCacheImageManager.acquireImagesAsync(101,
                                      mCaptureBurstFrameCount, timestamp,
                                      new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                        @Override
                                        public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Input ) {
                                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX id:" +
                                                    imageResult_Input.TaskID +
                                                    " State:" +
                                                    imageResult_Input.ResultState +
                                                    " Size:" +
                                                    imageResult_Input.listImage.size());
                                            m_bNeedYUVGetNextImage = false;

                                            for( int i = 0; i < imageResult_Input.listImage.size(); i++ ) {
                                                LOG.W("CameraController", "takeAutoHdrByMode() time:" + imageResult_Input.listImage.get(i).getTimestamp());
                                            }

                                            mCacheImageManager.dumpCacheImage();



                                            if( imageResult_Input.listCaptureResult != null &&
                                                    imageResult_Input.listCaptureResult.size() >= 1 ) {
                                                autoHdrParameter.setTotalCaptureResult(imageResult_Input.listCaptureResult.get(0));
                                            }

                                            if( mCaptureSession != null &&
                                                    mPreviewRequestBuilder != null &&
                                                    mStateAPI2 != cameraAPI2State.STATE_CLOSED )
                                            {
                                                synchronized (mcameraAPI2StateLock) {
                                                    try {
                                                        if( mCaptureSession != null &&
                                                            mPreviewRequestBuilder != null &&
                                                            mStateAPI2 != cameraAPI2State.STATE_CLOSED )
                                                        {
                                                            mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                                                            mCaptureSession.capture(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                                                    mBackgroundHandler);
                                                            setFlashlightMode(FlashMode.Off);
                                                            mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, getAEEnableAPI2Value(mFlashMode, true));
                                                            mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mPreviewCaptureCallback,
                                                                    mBackgroundHandler);
                                                            setFocusMode(mFocusMode);
                                                        }
                                                        else
                                                        {
                                                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX session is closed before set flash mode");
                                                        }
                                                    } catch( CameraAccessException | IllegalStateException e ) {
                                                            LOG.E( "CameraController", "takeAutoHdrByMode() - FLASH_MODE_TORCH exception", e );
                                                        }
                                                    }

                                                //If is when DualCam Recapture, Cache SubCam Frames.
                                                if(FeatureConfig.isEnableDualCam(mCameraType)) {
                                                    LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX acquireSubCamFrames");
                                                    acquireSubCamFrames(imageResult_Input);

                                                    if( imageResult_Input.ImageResult_Sub != null &&
                                                            imageResult_Input.ImageResult_Sub.listImage != null )
                                                    {
                                                        LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX acquireSubCamFrames size:" + imageResult_Input.ImageResult_Sub.listImage.size());
                                                    }
                                                    else
                                                    {
                                                        LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX acquireSubCamFrames null");
                                                    }
                                                    m_bNeedYUVGetNextImage_Sub = false;
                                                }

                                                LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX onShutter");
                                                if (CB_Shutter != null) {
                                                    CB_Shutter.onShutter(false);
                                                }

                                                setAutoHdrCandidatePath(autoHdrParameter);

                                                if( imageResult_Input.ResultState == -2 ||
                                                      imageResult_Input.listImage.size() == 0 ) {
                                                    LOG.E("CameraController", "takeAutoHdrByMode() -  AutoHDR.LowLightAEX ResultState = RESULT_IMAGE_NOT_FOUND. Reject Capture");
                                                    onCacheImageAcquiredError(imageResult_Input, null, 5, captureHandle);
                                                } else {
                                                    if( FeatureConfig.isDumpAllCacheImage() ) {
                                                        m_DumpImage_AutoHdrParameter = autoHdrParameter;
                                                        m_bDumpAllImages = true;
                                                    }

                                                    LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX acquire jpeg frames");

                                                    mCacheImageManager.acquireImagesAsync( 200,
                                                      1,
                                                      Long.valueOf(imageResult_Input.listImage.get(0).getTimestamp()),
                                                      new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                                                        @Override
                                                        public void onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Output ) {
                                                            LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX JPEG id:" +
                                                                    imageResult_Output.TaskID +
                                                                    " State:" +
                                                                    imageResult_Output.ResultState +
                                                                    " Size:" +
                                                                    imageResult_Output.listImage.size());

                                                            mCacheImageManager.dumpCacheImage();

                                                            if( imageResult_Input != null && imageResult_Output != null && imageResult_Input.listImage!= null && imageResult_Output.listImage!= null) {
                                                                if( imageResult_Output.listImage.size() == 0 ) {
                                                                    onCacheImageAcquiredError(imageResult_Input, imageResult_Output, captureHandle);
                                                                    return;
                                                                }
                                                                Image imgSrc = imageResult_Input.listImage.get(0);
                                                                final Image imgDest = imageResult_Output.listImage.get(0);
                                                                ImageUtil.copyYUV420Image( imgSrc, imgDest );
                                                                final int nBaseIndex = 0;

                                                                if(autoHdrParameter.getDualCamRefocusParams()!=null){
                                                                    EncodeSubCamImage(imageResult_Input, nBaseIndex, autoHdrParameter);
                                                                    processDualCamRefocus(nBaseIndex, autoHdrParameter,imageResult_Input,imageResult_Output);
                                                                }

                                                                final ReprocessTagInfo tagInfo = new ReprocessTagInfo();
                                                                tagInfo.imageResult_Jpeg = imageResult_Output;
                                                                tagInfo.tagId = imageResult_Input.TagId;
                                                                tagInfo.captureHandle = captureHandle;
                                                                tagInfo.extraExifInfo = new ExtraExifInfo();
                                                                // Recomputed with the same expressions as the
                                                                // request, so the EXIF values are the requested
                                                                // ones.
                                                                int ISO = PhotoSolidEngine.ALLOW_TUNING == 0 ? autoHdrParameter.getLowLightAEXParams().Iso : 100;
                                                                int ISO_ISP = PhotoSolidEngine.ALLOW_TUNING == 0 ? autoHdrParameter.getLowLightAEXParams().Iso_ISP : 100;
                                                                long ExposureTime = PhotoSolidEngine.ALLOW_TUNING == 0 ? autoHdrParameter.getLowLightAEXParams().Exposure_Time : (long) (Math.pow(10, 9) * 0.1f);
                                                                tagInfo.extraExifInfo.ISO = ISO;
                                                                tagInfo.extraExifInfo.ISP_ISO = ISO_ISP;
                                                                tagInfo.extraExifInfo.ExposureTime = ExposureTime;

                                                                tagInfo.autoHdrParameter = autoHdrParameter;

                                                                if( mBackgroundHandler != null ) {
                                                                    mBackgroundHandler.post(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            runReprocessJpeg(imgDest,tagInfo);
                                                                        }
                                                                    });
                                                                }
                                                                else
                                                                {
                                                                    LOG.W( "CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX mBackgroundHandler is null" );
                                                                }
                                                            }
                                                            // Same ordering as the None path: stopped after the
                                                            // copy and the queued reprocess task.
                                                            mCacheImageManager.stopAcquireImages(imageResult_Input);
                                                        }
                                                    }
                                                    );
                                                }
                                            }
                                            else
                                            {
                                                LOG.W("CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX session is closed");
                                                if( mCacheImageManager != null )
                                                {
                                                    mCacheImageManager.stopAcquireImages(imageResult_Input);

                                                    if( CB_Jpeg != null ) {
                                                        CB_Jpeg.onPictureTaken(new PictureInfo(null,
                                                                -1,
                                                                captureHandle), CameraController.this);
                                                    }
                                                    else
                                                    {
                                                        LOG.E( "CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX CB_Jpeg is null" );
                                                    }
                                                }
                                            }
                                        }//onAvailabled( Cam2CacheImageManager.ImageResult imageResult_Input );
                                      }//new Cam2CacheImageManager.OnImagesAvailabledCallback()
                                    );//mCacheImageManager.acquireImagesAsync
                                }//if( mCurrentCaptureBurstFrameIndex == mCaptureBurstFrameCount )
                            }//public void onCaptureCompleted( CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result ) {

                            @Override
                            public void onCaptureFailed( CameraCaptureSession session,
                                                         CaptureRequest request,
                                                         CaptureFailure failure ) {
                                LOG.E("CameraController", "takeAutoHdrByMode() - AutoHDR.LowLightAEX onCaptureFailed Request:" + failure.getRequest() +
                                        " reason:" + failure.getReason());
                            }
                        }, mBackgroundHandler);
                        break;
                    }

                    // Any other Q type captures nothing and sends no callback.
                    default: {
                        LOG.W( "CameraController", "takeAutoHdrByMode() - mode is not supported. Ignore!" );
                        break;
                    }
                }
            }
        }
        catch( Exception error )
        {
            // Any exception while building or submitting requests is only logged; nothing is sent
            // to the shutter or picture callbacks.
            LOG.E( "CameraController", "takeAutoHdrByMode() - exception: "+error );
        }

    }//takeAutoHdrByMode

}
