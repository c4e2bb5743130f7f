package com.htc.camera2;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.os.Handler;
import com.htc.camera2.hdr.AutoHdrParameter;
import com.htc.camera2.hdr.AutoHdrQtype;

public class CameraController {

    private static CameraAPI mCameraAPI = CameraAPI.V1;
    private static final Object mcameraAPI2StateLock = new Object();
    private CaptureRequest.Key<int[]> mCaptureRequest_HTC_Scene;
    private CaptureRequest.Key<int[]> mCaptureRequest_QType;
    private CaptureRequest.Key<int[]> mCaptureRequest_PhotoSolid_Parameters;
    private CaptureRequest.Key<long[]> mCaptureRequest_LowLight_AEX_ExposureTime;
    private CaptureRequest.Key<int[]> mCaptureRequest_LowLight_AEX_Sensitivity;
    private CaptureRequest.Key<int[]> mCaptureRequest_Hdr_DRchecker_Result;
    private CaptureRequest.Key<byte[]> mCaptureRequest_QC_Reprocess_Flag;
    private CaptureRequest.Key<int[]> mCaptureRequest_FrontCam_FaceBeauty_Strength;
    private CaptureRequest.Key<int[]> mCaptureRequest_Smile_Capture;
    private final CameraType mCameraType;


    /**
     * Static, so one session is shared by every CameraController.
     */
    private static CameraCaptureSession mCaptureSession;
    private RefCountedAutoCloseable<ImageReader> mJpegImageReader;
    private RefCountedAutoCloseable<ImageReader> mYUVImageReader;
    private RefCountedAutoCloseable<ImageWriter> mImageWriter;
    private CameraDevice mCameraDevice;
    private CaptureRequest.Builder mPreviewRequestBuilder;
    private Handler mBackgroundHandler;
    private Cam2CacheImageManager mCacheImageManager;
    private Camera2Parameters m_Camera2Parameters;
    public TotalCaptureResult mLastTotalCaptureResult;

    private final CameraCaptureSession.CaptureCallback mJPEGReprocessCaptureCallback;



    /**
     * Per-request state carried through the reprocess capture as its tag. A tagId of -1 and a
     * jpegTimeStamp of 0 mean "not set yet".
     */
    private class ReprocessTagInfo{
        int nID = 0;
        long tagId = -1L;
        boolean isTriggerByBurstShot = false;
        Cam2CacheImageManager.ImageResult imageResult_Jpeg = null;
        long jpegTimeStamp = 0l;
        CaptureHandle captureHandle = null;

        AutoHdrParameter autoHdrParameter = null;
        ExtraExifInfo extraExifInfo = null;
    }

    /**
     * Encodes an already captured image to JPEG by queueing it to the image writer and issuing a
     * reprocess request. A null image or tag returns without any cleanup.
     */
    public void runReprocessJpeg(Image image, ReprocessTagInfo objTag)
    {
        LOG.W("CameraController","runReprocessJpeg()+" );

        if (image == null){
            LOG.W("CameraController","runReprocessJpeg() image is null" );
            return;
        }

        if (objTag == null){
            LOG.W("CameraController","runReprocessJpeg() objTag is null" );
            return;
        }

        // This one static lock covers every instance, because the capture session is static and
        // shared.
        synchronized (mcameraAPI2StateLock) {
            boolean bSuccess = false;

            // A labeled block lets each check bail out to the shared failure handling below, with
            // no exception and no early return.
            queueBlock:
            {
                if (mImageWriter != null && mCameraDevice != null && mCaptureSession != null && mYUVImageReader != null) {

                    if (mCaptureSession.isReprocessable() == false) {
                        LOG.W("CameraController", "runReprocessJpeg() mCaptureSession is not Reprocessable");
                        bSuccess = false;
                        break queueBlock;
                    }

                    // The frame's own metadata from autoHdrParameter takes precedence; the most
                    // recent preview result is only the default.
                    TotalCaptureResult jpegTotalCaptureResult = mLastTotalCaptureResult;

                    if (objTag.autoHdrParameter != null) {
                        LOG.W("CameraController", "runReprocessJpeg() get totalCaptureResult from autoHdrParameter");
                        jpegTotalCaptureResult = (TotalCaptureResult) objTag.autoHdrParameter.getTotalCaptureResult();
                    }

                    if (jpegTotalCaptureResult == null) {
                        LOG.W("CameraController", "runReprocessJpeg() jpegTotalCaptureResult is null. Ignore");
                        bSuccess = false;
                        break queueBlock;
                    }

                    // The input must match the YUV reader's size exactly. A mismatch is not
                    // scaled; it goes to the failure path.
                    if (image.getWidth() != mYUVImageReader.get().getWidth() || image.getHeight() != mYUVImageReader.get().getHeight()) {
                        LOG.W("CameraController", "runReprocessJpeg() resolution does not match. Ignore");
                        LOG.W("CameraController", "runReprocessJpeg() Image W:" + image.getWidth() + " H:" + image.getHeight());
                        LOG.W("CameraController", "runReprocessJpeg() mYUVImageReader W:" + mYUVImageReader.get().getWidth() + " H:" + mYUVImageReader.get().getHeight());
                        bSuccess = false;
                        break queueBlock;
                    }

                    LOG.W("CameraController", "runReprocessJpeg() queueInputImage id" + objTag.nID
                    );
                    Image imageTemp = image;

                    if (mImageWriter.get() == null) {
                        LOG.W("CameraController", "runReprocessJpeg() mImageWriter.get() is null. Ignore");
                        bSuccess = false;
                        break queueBlock;
                    }

                    // The timestamp is read before queueing because the writer takes over the
                    // image once it is queued. It is kept for the tag and the log.
                    long jpegTimeStamp = 0l;
                    try {
                        jpegTimeStamp = imageTemp.getTimestamp();
                        mImageWriter.get().queueInputImage(imageTemp);
                    } catch (Exception ex) {
                        LOG.E("CameraController", "runReprocessJpeg() mImageWriter queueInputImage exception: ex");
                        bSuccess = false;
                        break queueBlock;
                    }

                    try {
                        // The reprocess request is built from the capture result of the frame
                        // being encoded, so the request starts from that frame's settings.
                        CaptureRequest.Builder JpegReqeust = mCameraDevice.createReprocessCaptureRequest(jpegTotalCaptureResult);
                        setupGeneralJpegRequest(JpegReqeust);

                        // ============= Clear AF trigger, mode and regions ==============
                        JpegReqeust.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                        JpegReqeust.set(CaptureRequest.CONTROL_AF_MODE, null);
                        JpegReqeust.set(CaptureRequest.CONTROL_AF_REGIONS, null);

                        // ============= Add QType setting ============
                        if (this.mCaptureRequest_QType != null && objTag.autoHdrParameter != null) {
                            JpegReqeust.set(this.mCaptureRequest_QType, objTag.autoHdrParameter.getQType_FrameValid());
                            LOG.V("CameraController", "runReprocessJpeg() set QType_FrameValid");
                        }

                        // ============= Add Capture Result setting ============
                        if (this.mCaptureRequest_PhotoSolid_Parameters != null && objTag.autoHdrParameter != null) {
                            JpegReqeust.set(this.mCaptureRequest_PhotoSolid_Parameters, objTag.autoHdrParameter.getCaptureResult_MFNR());
                            LOG.V("CameraController", "runReprocessJpeg() set PhotoSolid_Parameters");
                        }

                        // ============= Add HDR setting ============
                        if (this.mCaptureRequest_LowLight_AEX_ExposureTime != null && objTag.autoHdrParameter != null) {
                            JpegReqeust.set(this.mCaptureRequest_LowLight_AEX_ExposureTime, objTag.autoHdrParameter.getCaptureResult_AEX_Exp_Time());
                            LOG.V("CameraController", "runReprocessJpeg() set LowLight_AEX_ExposureTime");
                        }

                        if (this.mCaptureRequest_LowLight_AEX_Sensitivity != null && objTag.autoHdrParameter != null) {
                            JpegReqeust.set(this.mCaptureRequest_LowLight_AEX_Sensitivity, objTag.autoHdrParameter.getCaptureResult_AEX_Sensitivity());
                            LOG.V("CameraController", "runReprocessJpeg() set LowLight_AEX_Sensitivity");
                        }

                        if (this.mCaptureRequest_Hdr_DRchecker_Result != null && objTag.autoHdrParameter != null) {
                            JpegReqeust.set(this.mCaptureRequest_Hdr_DRchecker_Result, objTag.autoHdrParameter.getCaptureResult_DRResult());
                            LOG.V("CameraController", "runReprocessJpeg() set Hdr_DRchecker_Result");
                        }

                        // ============= Add Scene setting ===========
                        if (mCaptureRequest_HTC_Scene != null) {
                            Scene scene = (Scene)getCamera2Parameter("scene");
                            // The scene goes in slot 0 as its enum ordinal, and the other three
                            // slots are 0. Reordering Scene changes the value sent.
                            JpegReqeust.set(this.mCaptureRequest_HTC_Scene, new int[]{scene.ordinal(), 0, 0, 0});
                            LOG.V("CameraController", "runReprocessJpeg() set scene");
                        }

                        // ============= Add QC_Reprocess_Flag setting on non-MTK platforms ===========
                        if (!DisplayDevice.isMTKPlatform()) {
                            if (mCaptureRequest_QC_Reprocess_Flag != null) {
                                // The flag array is {1, 0, 0, 0}, and it is sent only on non-MTK
                                // platforms that define the key.
                                JpegReqeust.set(this.mCaptureRequest_QC_Reprocess_Flag, new byte[]{1, 0, 0, 0});
                                LOG.V("CameraController", "runReprocessJpeg() set QC_Reprocess_Flag");
                            }
                        }

                        //================= Add NR setting ====================
                        boolean disableDenoise = true;
                        if (FeatureConfig.isEnableReprocessableCaptureSession(mCameraType)) {
                            // Use EDGE_MODE != OFF or QType != None for check.
                            if (objTag.autoHdrParameter == null || objTag.autoHdrParameter.getQType().equals(AutoHdrQtype.None) && objTag.autoHdrParameter.getTotalCaptureResult().get(CaptureResult.EDGE_MODE) == 0) {
                                disableDenoise = false;
                            }
                        }

                        // A missing autoHdrParameter (the burst path) always lands here, so the
                        // flag cleared above has no effect for it. Driver-side denoise runs only
                        // with a parameter, the feature on, QType None and EDGE_MODE 0.
                        if (objTag.autoHdrParameter == null || disableDenoise) {
                            String sDebugMsg = "";
                            if (objTag.autoHdrParameter != null) {
                                sDebugMsg = ", Q type: " + objTag.autoHdrParameter.getQType().name();
                            } else {
                                sDebugMsg = ", Burst Shot";
                            }
                            LOG.V("CameraController", "runReprocessJpeg() Disable noise reduction mode on camera driver side" + sDebugMsg);
                            JpegReqeust.set(CaptureRequest.EDGE_MODE, CameraMetadata.EDGE_MODE_OFF);
                            JpegReqeust.set(CaptureRequest.NOISE_REDUCTION_MODE, CameraMetadata.NOISE_REDUCTION_MODE_OFF);
                        } else {
                            // Denoise on camera driver side
                            LOG.V("CameraController", "runReprocessJpeg() Enable noise reduction mode on camera driver side");
                            JpegReqeust.set(CaptureRequest.EDGE_MODE, CameraMetadata.EDGE_MODE_FAST);
                            JpegReqeust.set(CaptureRequest.NOISE_REDUCTION_MODE, CameraMetadata.NOISE_REDUCTION_MODE_FAST);
                        }

                        if (objTag.extraExifInfo != null) {
                            LOG.V("CameraController", "runReprocessJpeg() set Extra Exif. ISO:", objTag.extraExifInfo.ISO);
                            JpegReqeust.set(CaptureRequest.SENSOR_SENSITIVITY, objTag.extraExifInfo.ISO);

                            LOG.V("CameraController", "runReprocessJpeg() set Extra Exif. ISP_ISO:", objTag.extraExifInfo.ISP_ISO);
                            JpegReqeust.set(CaptureRequest.CONTROL_POST_RAW_SENSITIVITY_BOOST, objTag.extraExifInfo.ISP_ISO);

                            LOG.V("CameraController", "runReprocessJpeg() set Extra Exif. ExposureTime:", objTag.extraExifInfo.ExposureTime );
                            JpegReqeust.set(CaptureRequest.SENSOR_EXPOSURE_TIME, objTag.extraExifInfo.ExposureTime);
                        } else {
                            LOG.V("CameraController", "runReprocessJpeg() no Extra Exif");
                        }

                        // The callback gets this ReprocessTagInfo back through the tag, so any
                        // field it reads must be set before capture().
                        JpegReqeust.setTag(objTag);
                        JpegReqeust.addTarget(mJpegImageReader.get().getSurface());

                        LOG.W("CameraController", "runReprocessJpeg() encode - tagId: " + objTag.tagId + " imgTimestamp:" + jpegTimeStamp
                        );
                        // Stored before capture() so the callback sees the timestamp of the queued
                        // image.
                        objTag.jpegTimeStamp = jpegTimeStamp;
                        mCaptureSession.capture(JpegReqeust.build(), this.mJPEGReprocessCaptureCallback, this.mBackgroundHandler);
                        // Success only means the request was submitted; errors after this point
                        // reach the callback, not the failure path.
                        bSuccess = true;

                    } catch (CameraAccessException e) {
                        LOG.E("CameraController", "runReprocessJpeg() CameraAccessException:" + e);
                        bSuccess = false;
                    }
                } else {
                    LOG.W("CameraController", "runReprocessJpeg() mImageWriter or mCameraDevice or mCaptureSession is null. Ignore");
                    bSuccess = false;
                }
            }


            // Every failed step breaks out of queueBlock to here, still under the lock. The image
            // may go to the service encoder, and the cache manager's hold on the JPEG result is
            // released.
            if (bSuccess == false) {

                if (FeatureConfig.isEnableForegroundService()) {
                    LOG.W("CameraController", "runReprocessJpeg() fail. send to service encode");
                    // This runs before the burst-shot close below, so the service still receives
                    // an open image.
                    EncodeNV21OnService(image, objTag.autoHdrParameter);
                }
                // Only burst-shot images are closed on failure; any other image is left to its
                // caller.
                if (objTag.isTriggerByBurstShot) {
                    LOG.W("CameraController", "runReprocessJpeg() release image");
                    image.close();
                }

                if (mCacheImageManager != null){
                    LOG.W("CameraController", "runReprocessJpeg() release image");
                    mCacheImageManager.stopAcquireImages(objTag.imageResult_Jpeg);
                    mCacheImageManager.dumpCacheImage();
                }
                else{
                    LOG.W("CameraController", "runReprocessJpeg() mCacheImageManager is null. ");
                }

            }
        }

        LOG.W("CameraController","runReprocessJpeg()-" );
    }

    /**
     * Does nothing unless the V2 API is active. The value must have the key's type ("scene" Scene,
     * "front-cam-mirror-image" and "front-cam-live-makeup" int, "smile_capture" boolean), or the
     * cast throws.
     */
    public void setCamera2Parameter(String key, Object value, boolean applyImmediately) {
        if (mCameraAPI != CameraAPI.V2) {
            LOG.E("CameraController", "setCamera2Parameter() - CameraAPI is not V2, return");
            return;
        }

        // Scenes are remapped before locking, and the mapped value is the one stored and applied.
        // Hdr and AutoHdr map to SuperResolution, while Auto and UnKnown map to
        // SuperResolutionNoEffect.
        if ( FeatureConfig.isSuperResolutionSupported(this.mCameraType) ) {
            if("scene".equals(key)){
                if(value instanceof Scene) {
                    Scene scene = (Scene) value;
                    switch(scene){
                        case AutoHdr:
                        case Hdr:
                           value = Scene.SuperResolution;
                           break;
                        case Auto:
                            value = Scene.SuperResolutionNoEffect;
                            break;
                        case UnKnown:
                            LOG.E("CameraController", "setCamera2Parameter() - scene is UnKnown");
                            value = Scene.SuperResolutionNoEffect;
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        synchronized (mcameraAPI2StateLock) {
            switch (key) {
                case "scene":
                    m_Camera2Parameters.set(key, (Scene) value);
                    setCamera2Scene((Scene) value, applyImmediately);
                    break;
                case "front-cam-mirror-image":
                    m_Camera2Parameters.set(key, (int) value);
                    break;
                // Without the key nothing is stored, so a later get returns the previous value.
                case "front-cam-live-makeup":
                    if (mCaptureRequest_FrontCam_FaceBeauty_Strength != null) {
                        m_Camera2Parameters.set(key, (int) value);
                        mPreviewRequestBuilder.set(mCaptureRequest_FrontCam_FaceBeauty_Strength, new int[]{(int) value, 0, 0, 0});
                        // With applyImmediately false, the value sits in the preview builder until
                        // the next preview update.
                        if (applyImmediately)
                            doSetPreviewRequestCamera2Parameter();
                    }
                    else {
                        LOG.W("CameraController", "setCamera2Parameter() - mCaptureRequest_FrontCam_FaceBeauty_Strength is null");
                    }
                    break;
                case "smile_capture":
                    if (mCaptureRequest_Smile_Capture != null) {
                        m_Camera2Parameters.set(key, (boolean) value);

                        // The flag is sent as a 4-int array, for example true gives {1, 0, 0, 0}.
                        int[] val = new int[4];
                        val[0] = (boolean) value ? 1 : 0;
                        LOG.V("CameraController", "setCamera2Parameter() Camera2Parameters.KEY_SMILE_CAPTURE " + val[0]);
                        mPreviewRequestBuilder.set(mCaptureRequest_Smile_Capture, val);
                        if (applyImmediately)
                            doSetPreviewRequestCamera2Parameter();
                    }
                    else {
                        LOG.W("CameraController", "setCamera2Parameter() - mCaptureRequest_Smile_Capture is null");
                    }
                    break;
                // Unknown keys are logged and ignored; nothing is stored.
                default:
                    LOG.E("CameraController", "Not supported Camera2Parameter");
            }
        }
    }

    /**
     * Returns null when parameters are not created yet. "supported_af_mode" is computed on each
     * call rather than stored, and reads take no lock.
     */
    public Object getCamera2Parameter(String key) {
        Object obj = null;
        if (m_Camera2Parameters == null) {
            LOG.E("CameraController", "getCamera2Parameter() - m_Camera2Parameters is null, return");
            return null;
        }

        switch (key) {
            case "supported_af_mode":
                obj = getCamera2SupportedFocusMode();
                break;
            default:
                obj = m_Camera2Parameters.get(key);
        }

        return obj;
    }


}
