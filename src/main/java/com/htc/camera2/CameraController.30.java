package com.htc.camera2;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.location.Location;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import com.htc.camera2.hdr.AutoHdrParameter;
import com.htc.camera2.hdr.AutoHdrQtype;
import com.htc.camera2.hdr.ImageUtil;
import com.htc.camera2.hdr.PhotoSolidEngine;
import com.htc.camera2.io.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CameraController {

    private Location mLocation;

    // Handle acquire frame
    private final Semaphore m_Wait2ndFramesReadySemaphore;
    /**
     * Handoff slot written by the sub-camera callback and read by the thread waiting on
     * m_Wait2ndFramesReadySemaphore.
     */
    private Cam2CacheImageManager.ImageResult m_TmpInputImageResult_Sub;
    private CameraDevice mCameraDevice_Sub;
    private HTCCamera mCameraActivity = null;
    private Cam2CacheImageManager mCacheImageManager_Sub;
    private Handler mBackgroundHandler_Sub;

    private RefCountedAutoCloseable<ImageReader> mYUVImageReader_Sub;
    private static CameraCaptureSession mCaptureSession_Sub = null;

    private final CameraType mCameraType;
    private int mRetinaFlashlightColor;



    /**
     * Encodes NV21 data given as separate Y and VU arrays. A null parameter only logs, and every
     * failure is caught and logged, so the caller never sees an exception.
     */
    public void EncodeNV21OnService(byte[] ImageBuf_Y, int ImageBuf_Y_offset,
                                    byte[] ImageBuf_VU, int ImageBuf_VU_offset,
                                    int width, int height, int rowStride_Y,
                                    AutoHdrParameter autoHdrParameter) {
        LOG.W("CameraController", "EncodeNV21OnService()+");
        try {
            if(autoHdrParameter==null)
            {
                LOG.W("CameraController", "EncodeNV21OnService() autoHdrParameter is null");
            }
            else
            {
                LOG.W("CameraController", "EncodeNV21OnService() startEncodeNV21Thread");
                CameraApplication.current().startEncodeNV21Thread();

                int[] rowStride = {rowStride_Y,rowStride_Y};

                // NV21 holds a full-size Y plane plus an interleaved VU plane of half that size,
                // both laid out with the Y row stride. With stride 4032 and height 3024 that is
                // 12,192,768 + 6,096,384 = 18,289,152 bytes.
                byte[] jpegData = new byte[rowStride[0]*height*3/2];

                LOG.W("CameraController", "EncodeNV21OnService() orientation:" + autoHdrParameter.getCaptureOrientation());
                LOG.W("CameraController", "EncodeNV21OnService() ImageBuf_Y_offset:" + ImageBuf_Y_offset +" ImageBuf_VU_offset:"+ImageBuf_VU_offset);
                // Each source array must hold at least rowStride*height bytes (Y) or half that
                // (VU) past its offset. Otherwise arraycopy throws, the catch below logs it, and
                // nothing is saved.
                System.arraycopy(ImageBuf_Y, ImageBuf_Y_offset, jpegData, 0, rowStride[0]*height);
                System.arraycopy(ImageBuf_VU, ImageBuf_VU_offset, jpegData, rowStride[0]*height, rowStride[0]*height/2);

                // Mirroring works on the copy, so the caller's Y and VU arrays are never modified.
                if(autoHdrParameter.getSaveMirror()) {
                    LOG.W("CameraController", "EncodeNV21OnService() mirror image");
                    mirror_image(jpegData, rowStride[0], height, rowStride[0]-width,
                            rowStride[0]*height, autoHdrParameter.getCaptureOrientation());
                }

                LOG.W("CameraController", "EncodeNV21OnService() SaveNV21Image");

                CameraApplication.EncodeNV21_ExifInfo exifinfo =  CameraApplication.current(). new EncodeNV21_ExifInfo();
                //update exif info. And determine which ISO to use
                int ISO = autoHdrParameter.getTotalCaptureResult().get(CaptureResult.SENSOR_SENSITIVITY );
                // These values are unboxed into primitives. A result that lacks any of these keys
                // throws here, and the whole save is skipped through the catch.
                int ISP_ISO = autoHdrParameter.getTotalCaptureResult().get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
                long ExposureTime = autoHdrParameter.getTotalCaptureResult().get(CaptureResult.SENSOR_EXPOSURE_TIME);
                // For low-light captures the sensor metadata is replaced. With ALLOW_TUNING at 0
                // the stored low-light parameters are used. Otherwise fixed values are used: ISO
                // 100, boost 100 and an exposure of 0.1 s, which is 100,000,000 ns.
                if(autoHdrParameter.getQType()==AutoHdrQtype.LowLightAEX || autoHdrParameter.getQType()==AutoHdrQtype.PhotoSolid_LowLightAEX )
                {ISO = PhotoSolidEngine.ALLOW_TUNING ==0?autoHdrParameter.getLowLightAEXParams().Iso : 100;
                    ISP_ISO = PhotoSolidEngine.ALLOW_TUNING ==0?autoHdrParameter.getLowLightAEXParams().Iso_ISP : 100;
                    ExposureTime = PhotoSolidEngine.ALLOW_TUNING ==0? autoHdrParameter.getLowLightAEXParams().Exposure_Time : (long)(0.1f * Math.pow(10, 9));
                }
                Float FocalLength = autoHdrParameter.getTotalCaptureResult().get(CaptureResult.LENS_FOCAL_LENGTH);
                Float FNumber = autoHdrParameter.getTotalCaptureResult().get(CaptureResult.LENS_APERTURE);

                // The post-RAW boost is in ISO units where 100 means no boost, so the reported ISO
                // is the product divided by 100. For example, 400 with a boost of 200 gives 800.
                exifinfo.ISO = ISO*ISP_ISO/100;
                exifinfo.ExposureTime = ExposureTime;
                // Fallback lens values apply only when the result does not report them.
                exifinfo.FocalLength = FocalLength==null?1.80f:FocalLength;
                exifinfo.FNumber = FNumber==null?4.28f:FNumber;

                // This overload passes a fixed timestamp. The Image overload passes the image's
                // own timestamp instead.
                CameraApplication.current().SaveNV21Image(autoHdrParameter.getSaveFileCandidatePath(),
                        width, height, rowStride, jpegData, autoHdrParameter.getCaptureCreationTime(), autoHdrParameter.getCaptureOrientation(),
                        1234567890L, mLocation, exifinfo);
            }
        }
        catch(Exception err)
        {
            LOG.E("CameraController", "EncodeNV21OnService() exception:" + err);
        }
        LOG.W("CameraController", "EncodeNV21OnService()-");
    }

    /**
     * Same flow as the array overload, but the NV21 buffer is built from a YUV_420_888 image. Both
     * a null image and a null parameter are logged and skipped.
     */
    public void EncodeNV21OnService(Image encodeJpegImage, AutoHdrParameter autoHdrParameter) {
        LOG.W("CameraController", "EncodeNV21OnService()+");
        try {
            if(encodeJpegImage == null)
            {
                LOG.W("CameraController", "EncodeNV21OnService() encodeJpegImage is null");
            }
            else if(autoHdrParameter==null)
            {
                LOG.W("CameraController", "EncodeNV21OnService() autoHdrParameter is null");
            }
            else
            {
                LOG.W("CameraController", "EncodeNV21OnService() startEncodeNV21Thread");
                CameraApplication.current().startEncodeNV21Thread();

                int width = encodeJpegImage.getWidth();
                int height = encodeJpegImage.getHeight();
                int[] rowStride = new int[2];
                // The Y plane row stride is reused for the chroma rows, which matches the single
                // buffer size computed next.
                rowStride[0] = rowStride[1] = encodeJpegImage.getPlanes()[0].getRowStride();

                byte[] jpegData = new byte[rowStride[0]*height*3/2];

                LOG.W("CameraController", "EncodeNV21OnService() orientation:" + autoHdrParameter.getCaptureOrientation());

                LOG.W("CameraController", "EncodeNV21OnService() getYUV");
                // The converted data must fill the stride-based buffer, because mirroring and
                // saving index it by rowStride[0].
                ImageUtil.convert_Yuv420_888_to_Nv21_buffer(encodeJpegImage, jpegData, true);

                if(autoHdrParameter.getSaveMirror()) {
                    LOG.W("CameraController", "EncodeNV21OnService() mirror image");
                    mirror_image(jpegData, rowStride[0], height, rowStride[0]-width,
                            rowStride[0]*height, autoHdrParameter.getCaptureOrientation());
                }

                LOG.W("CameraController", "EncodeNV21OnService() SaveNV21Image");

                CameraApplication.EncodeNV21_ExifInfo exifinfo =  CameraApplication.current(). new EncodeNV21_ExifInfo();
                //update exif info. And determine which ISO to use
                int ISO = autoHdrParameter.getTotalCaptureResult().get(CaptureResult.SENSOR_SENSITIVITY );
                int ISP_ISO = autoHdrParameter.getTotalCaptureResult().get(CaptureResult.CONTROL_POST_RAW_SENSITIVITY_BOOST);
                long ExposureTime = autoHdrParameter.getTotalCaptureResult().get(CaptureResult.SENSOR_EXPOSURE_TIME);
                if(autoHdrParameter.getQType()==AutoHdrQtype.LowLightAEX || autoHdrParameter.getQType()==AutoHdrQtype.PhotoSolid_LowLightAEX )
                {ISO = PhotoSolidEngine.ALLOW_TUNING ==0?autoHdrParameter.getLowLightAEXParams().Iso : 100;
                    ISP_ISO = PhotoSolidEngine.ALLOW_TUNING ==0?autoHdrParameter.getLowLightAEXParams().Iso_ISP : 100;
                    ExposureTime = PhotoSolidEngine.ALLOW_TUNING ==0? autoHdrParameter.getLowLightAEXParams().Exposure_Time : (long)(0.1f * Math.pow(10, 9));
                }
                Float FocalLength = autoHdrParameter.getTotalCaptureResult().get(CaptureResult.LENS_FOCAL_LENGTH);
                Float FNumber = autoHdrParameter.getTotalCaptureResult().get(CaptureResult.LENS_APERTURE);

                exifinfo.ISO = ISO*ISP_ISO/100;
                exifinfo.ExposureTime = ExposureTime;
                exifinfo.FocalLength = FocalLength==null?1.80f:FocalLength;
                exifinfo.FNumber = FNumber==null?4.28f:FNumber;

                CameraApplication.current().SaveNV21Image(autoHdrParameter.getSaveFileCandidatePath(),
                        width, height, rowStride, jpegData, autoHdrParameter.getCaptureCreationTime(), autoHdrParameter.getCaptureOrientation(),
                        encodeJpegImage.getTimestamp(), mLocation, exifinfo);
            }
        }
        catch(Exception err)
        {
            LOG.E("CameraController", "EncodeNV21OnService() exception:" + err);
        }
        LOG.W("CameraController", "EncodeNV21OnService()-");
    }

    /** buffer:input image buffer
     *  stride:row stride
     *  height:vertical height
     *  padding, strideArray[0]-width
     *  Y_len:rowstride x height */
    private void mirror_image(byte[] buffer, int stride, int height, int padding, int Y_len, int orientation) {
        byte tmp;
        int nBuffer_Index = 0;
        byte[] CbCr_buffer = buffer;
        int nCbCr_buffer_index = 0;

        // Invalid sizes only log. The buffer is returned unchanged.
        if(buffer==null || stride<=0 || height<=0 || Y_len<=0)
            LOG.W("CameraController", "mirror_image parameter invalid. Ignore.");
        else {
            // Padding is not range checked. If it is at least stride, width is zero or negative
            // and the loops below do nothing.
            int width = stride-padding;

            // At 0 or 180 each row is reversed in place. Only the first width bytes of a row move,
            // and the stride padding is left untouched.
            if (orientation == 0 || orientation == 180) {
                //////////////////// Do Y only ////////////////////////////////////////////////////////////////
                // 0. go to position nBuffer_Index
                // 1. swap array[ w-1-n] <->  array[n] n is column index
                // 2.  nBuffer_Index +=stride to next line. Repeat 1 2 until height is processed.
                ////////////////////////////////////////////////////////////////////////////////////////////
                for (int i = 0; i < height; i++) {
                    for (int j = 0; j < width >>1; j++) {
                        tmp = buffer[nBuffer_Index + width - j - 1];
                        buffer[nBuffer_Index + width - j - 1] = buffer[nBuffer_Index + j];
                        buffer[nBuffer_Index + j] = tmp;
                    }
                    nBuffer_Index += stride;
                }

                ////////////////////////////////////////////////////////////////////////////////////////////
                // Do uv interleave mode. nCbCr_buffer_index is help position finding if Cb and Cr is interleaves
                ////////////////////////////////////////////////////////////////////////////////////////////
                nCbCr_buffer_index += Y_len;
                // The interleaved VU plane has height/2 rows, each stride bytes long, starting
                // right after the Y plane.
                for (int i = 0; i < height>>1; i++) {
                    // Chroma bytes are swapped as V,U pairs so each pair keeps its order while the
                    // pair positions reverse. With width 8, j takes 0 and 2: bytes 0,1 trade with
                    // 6,7 and bytes 2,3 trade with 4,5.
                    for (int j = 0; j < width >>1; j += 2) {
                        tmp = CbCr_buffer[nCbCr_buffer_index + width - j -2];
                        CbCr_buffer[nCbCr_buffer_index + width - j -2] = CbCr_buffer[nCbCr_buffer_index+j];
                        CbCr_buffer[nCbCr_buffer_index+j] = tmp;
                        tmp = CbCr_buffer[nCbCr_buffer_index + width - j -1];
                        CbCr_buffer[nCbCr_buffer_index + width - j -1] = CbCr_buffer[nCbCr_buffer_index+j+1];
                        CbCr_buffer[nCbCr_buffer_index+j+1] = tmp;
                    }
                    nCbCr_buffer_index += stride;
                }
            } else {
                // For orientations other than 0 and 180 the mirror runs along the other buffer
                // axis, so whole rows are swapped top to bottom instead of bytes within a row.
                int SwapIndex = (height - 1) * stride ;
                // Do Y only
                for (int i = 0; i < height/2; i++) {
                    for (int j = 0; j < width; j++) {
                        tmp = buffer[i * stride + j];
                        buffer[i * stride + j] = buffer[SwapIndex + j];
                        buffer[SwapIndex + j] = tmp;
                    }
                    SwapIndex -= stride;
                }
                nCbCr_buffer_index = Y_len;
                // The chroma plane has height/2 rows, so only height/4 row pairs are swapped. With
                // height 3024, the luma loop swaps 1512 pairs and this one swaps 756. An odd
                // middle row stays in place.
                SwapIndex = (height/2 -1)*stride;
                for (int i = 0; i < height/4; i++) {
                    for (int j = 0; j < width; j++) {
                        tmp = CbCr_buffer[nCbCr_buffer_index + j+ i * stride];
                        CbCr_buffer[nCbCr_buffer_index + j+ i * stride ] = CbCr_buffer[nCbCr_buffer_index + SwapIndex + j];
                        CbCr_buffer[nCbCr_buffer_index + SwapIndex + j] = tmp;
                    }
                    SwapIndex -= stride;
                }
            }
        }
    }

    // True only when every capture result has an edge mode other than EDGE_MODE_OFF
    private boolean isAllImagesHadProcessDenoise(List<CaptureResult> listCaptureResult) {
        boolean bRet = false;
        Integer Edge_Mode;
        boolean bAllProcessed = true;

        try {
            // A null or empty list yields false, as does any exception.
            if (listCaptureResult == null) {
                LOG.W("CameraController", "isAllImagesHadProcessDenoise() listCaptureResult is null");
            } else if (listCaptureResult.size() == 0) {
                LOG.W("CameraController", "isAllImagesHadProcessDenoise() listCaptureResult is empty");
            } else {
                for (int i = 0; i < listCaptureResult.size(); i++) {
                    // The loop stops at the first frame whose edge mode is missing or
                    // EDGE_MODE_OFF.
                    Edge_Mode = listCaptureResult.get(i).get(CaptureResult.EDGE_MODE);
                    if(Edge_Mode == null)
                    {
                        LOG.W("CameraController", "isAllImagesHadProcessDenoise() index:"+i+" EdgeMode is null");
                        bAllProcessed = false;
                        break;
                    }
                    else if(Edge_Mode == CaptureResult.EDGE_MODE_OFF)
                    {
                        LOG.W("CameraController", "isAllImagesHadProcessDenoise() index:"+i+" EdgeMode is EDGE_MODE_OFF");
                        bAllProcessed = false;
                        break;
                    }
                }
                if (bAllProcessed) {
                    bRet = true;
                }
            }
        } catch (Exception ex) {
            LOG.W("CameraController", "isAllImagesHadProcessDenoise() exception:" + ex);
        }
        return bRet;
    }

    private void setFlashlightMode(final FlashMode flashMode) {
        LOG.V("CameraController", "setFlashlightMode() - flashMode: " + flashMode);
        // Only the front camera with retina flashlight support reacts. Modes other than Off and
        // Torch are ignored.
        if (FeatureConfig.isRetinaFlashlightSupported() && mCameraType == CameraType.Front) {
            switch (flashMode) {
                case Off:
                    if (mCameraActivity != null) {
                        mCameraActivity.invokeAsync(new Runnable() {
                            @Override
                            public void run() {
                                mCameraActivity.hideRetinaFlashlight();
                            }
                        });
                    }
                    break;
                case Torch:
                    if (mCameraActivity != null) {
                        mCameraActivity.invokeAsync(new Runnable() {
                            @Override
                            public void run() {
                                // The color is read when the runnable runs, not when it is posted.
                                mCameraActivity.showRetinaFlashlight(mRetinaFlashlightColor);
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void TriggerCaptureBurst_Sub(List<CaptureRequest> listCaptureRequest) {
        LOG.W("CameraController", "TriggerCaptureBurst_Sub()");
        try {
            // A burst is sent only when the device, session and YUV reader all exist. Otherwise
            // the request list is dropped with a log line.
            if (mCameraDevice_Sub == null) {
                LOG.W("CameraController", "TriggerCaptureBurst_Sub() mCameraDevice_Sub is null. Ignore");
            } else if (mCaptureSession_Sub == null) {
                LOG.W("CameraController", "TriggerCaptureBurst_Sub() mCaptureSession_Sub is null. Ignore");
            } else if (mYUVImageReader_Sub == null) {
                LOG.W("CameraController", "TriggerCaptureBurst_Sub() mYUVImageReader_Sub is null. Ignore");
            } else {
                mCaptureSession_Sub.captureBurst(listCaptureRequest, new CameraCaptureSession.CaptureCallback() {
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                        // Completed results go to the sub cache manager. Null results and a
                        // missing manager are only logged.
                        if (mCacheImageManager_Sub != null && result != null) {
                            mCacheImageManager_Sub.feedCaptureResult(result);
                        }
                        logAutoHDRInputFramesMetadata("takeAutoHdrByMode_Sub() - onCaptureCompleted", result);
                    }
                    @Override
                    public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                        // Failures are logged only. No retry is made and nothing is reported to
                        // the caller.
                        LOG.E("CameraController", "TriggerCaptureBurst_Sub() - onCaptureFailed Request:" + failure.getRequest() + " reason:" + failure.getReason());
                    }
                }, mBackgroundHandler_Sub);

            }
        } catch (Exception ex) {
            LOG.E("CameraController", "TriggerCaptureBurst_Sub() exception:" + ex);
        }
    }

    private void acquireSubCamFrames(final Cam2CacheImageManager.ImageResult imageResult_Main) {
        LOG.W("CameraController", "acquireSubCamFrames()");
        // On camera types without dual-camera support this does nothing, and
        // imageResult_Main.ImageResult_Sub is left unset.
        if (FeatureConfig.isEnableDualCam(mCameraType)) {
            if (mCacheImageManager_Sub == null) {
                LOG.E("CameraController", "acquireSubCamFrames() mCacheImageManager_Sub is null");
            } else if (imageResult_Main == null) {
                LOG.E("CameraController", "acquireSubCamFrames() imageResult_Main is null");
            } else if (imageResult_Main.listImage == null) {
                LOG.E("CameraController", "acquireSubCamFrames() imageResult_Main.listImage is null");
            } else if (imageResult_Main.listImage.size() <= 0) {
                LOG.E("CameraController", "acquireSubCamFrames() imageResult_Main.listImage has no element");
            } else {
                List<Long> timestamp_Sub = new ArrayList<>();
                for (Image image : imageResult_Main.listImage) {
                    timestamp_Sub.add(image.getTimestamp());
                }
                // Sub frames are requested by the timestamps of the main frames, one per main
                // image, so the two lists can be matched.
                mCacheImageManager_Sub.acquireImagesAsync(102, timestamp_Sub.size(), timestamp_Sub, new Cam2CacheImageManager.OnImagesAvailabledCallback() {
                    @Override
                    public void onAvailabled(Cam2CacheImageManager.ImageResult imageResult_Input) {
                        for (CaptureResult result : imageResult_Input.listCaptureResult) {
                            logAutoHDRInputFramesMetadata("acquireSubCamFrames() - acquire frames:", result);
                        }
                        // The result is published before the permit is released, so the waiting
                        // thread sees it once tryAcquire returns.
                        m_TmpInputImageResult_Sub = imageResult_Input;
                        m_Wait2ndFramesReadySemaphore.release();
                    }
                });

                try {
                    LOG.W("CameraController", "acquireSubCamFrames() - tryAcquire");
                    // Blocks the caller for up to 2 s. The return value is ignored, so a timeout
                    // falls through to the null check below.
                    m_Wait2ndFramesReadySemaphore.tryAcquire(2000, TimeUnit.MILLISECONDS);
                } catch (Exception ex) {
                    LOG.W("CameraController", "acquireSubCamFrames() - tryAcquire ex:" + ex);
                }
                if (m_TmpInputImageResult_Sub == null) {
                    LOG.E("CameraController", "acquireSubCamFrames() m_TmpInputImageResult_2n is null");
                } else if (m_TmpInputImageResult_Sub.listImage == null) {
                    LOG.E("CameraController", "acquireSubCamFrames() m_TmpInputImageResult_2n.listImage is null");
                } else {
                    LOG.W("CameraController", "acquireSubCamFrames() - Successs!!  m_TmpInputImageResult_Sub size:" + m_TmpInputImageResult_Sub.listImage.size());
                    imageResult_Main.ImageResult_Sub = m_TmpInputImageResult_Sub;
                    // Clearing the handoff field means the next call starts from null and cannot
                    // reuse an earlier sub result.
                    m_TmpInputImageResult_Sub = null;
                }
            }
        } else {
            LOG.W("CameraController", "acquireSubCamFrames() DualCam not supported for " + mCameraType);
        }
    }

    private void EncodeSubCamImage(Cam2CacheImageManager.ImageResult inputImageResult_Main, int nSubCamIndex, AutoHdrParameter autoHdrParameter_Main) {
        // Sub-camera frames are encoded only when this debug option is on.
        if(DebugModeParamsManager.isDualCam_EncodeSubCamFrame())
        {
            try {
                if (inputImageResult_Main == null) {
                    LOG.W("CameraController", "EncodeSubCamImage() - inputImageResult_Main is null. Ignore");
                } else if (inputImageResult_Main.ImageResult_Sub == null) {
                    LOG.W("CameraController", "EncodeSubCamImage() - ImageResult_Sub is null. Ignore");
                } else if (inputImageResult_Main.ImageResult_Sub.listImage == null) {
                    LOG.W("CameraController", "EncodeSubCamImage() - ImageResult_Sub.listImage is null. Ignore");
                } else if (inputImageResult_Main.ImageResult_Sub.listImage.size() <= nSubCamIndex) {
                    LOG.W("CameraController", "EncodeSubCamImage() - listImage_Sub size is not enough. " + inputImageResult_Main.ImageResult_Sub.listImage.size());
                } else if (autoHdrParameter_Main == null) {
                    LOG.W("CameraController", "EncodeSubCamImage() - autoHdrParameter_Main is null. Ignore");
                } else {
                    LOG.W("CameraController", "EncodeSubCamImage() - clone autoHdrParameter");
                    // Working on a clone keeps the main capture's path and mirror setting
                    // unchanged.
                    AutoHdrParameter mSubAutoHdrParameter = (AutoHdrParameter) autoHdrParameter_Main.clone();
                    Path SaveFilePath = autoHdrParameter_Main.getSaveFileCandidatePath();
                    LOG.W("CameraController", "EncodeSubCamImage() - 2nd path:" + SaveFilePath.directoryPath + "/" + SaveFilePath.fileName);
                    //new saveFileCandidatePath
                    Path dubFramePath = new Path(SaveFilePath.directoryPath, SaveFilePath.fileName.replace(".jpg", "_sub.jpg"));
                    mSubAutoHdrParameter.setSaveFileCandidatePath(dubFramePath);
                    mSubAutoHdrParameter.setSaveMirror(false);
                    LOG.W("CameraController", "EncodeSubCamImage() - get image");
                    Image subImage = inputImageResult_Main.ImageResult_Sub.listImage.get(nSubCamIndex);
                    LOG.W("CameraController", "EncodeSubCamImage() - EncodeNV21OnService");
                    EncodeNV21OnService(subImage, mSubAutoHdrParameter);
                    LOG.W("CameraController", "EncodeSubCamImage() - stopAcquireImages 2nd frame");
                    // This runs even when encoding fails, because EncodeNV21OnService catches its
                    // own exceptions. An exception earlier in this block skips it.
                    mCacheImageManager_Sub.stopAcquireImages(inputImageResult_Main.ImageResult_Sub);
                }
            } catch (Exception ex) {
                LOG.E("CameraController", "EncodeSubCamImage() - wait 2nd frame timeout:" + ex);
            }
        }

    }
}
