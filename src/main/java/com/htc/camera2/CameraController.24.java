package com.htc.camera2;
import android.media.Image;
import android.os.Handler;
import com.htc.camera2.hdr.AutoHdrParameter;
import com.htc.camera2.hdr.AutoHdrQtype;
import com.htc.camera2.hdr.ImageUtil;
import com.htc.camera2.hdr.PhotoSolidEngine;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class CameraController {

//========================================= PhotoSolid=================================================//
    private ExecutorService m_SingleThreadExecutor = null;
    private PhotoSolidEngine[] m_PhotoSolidEngine = null;
    private int m_nNumEncodeOnService = 0;
    /**
     * When false, frames are fed straight from each Image. When true, mNV21Buf is fed for every
     * input index.
     */
    private static boolean inputYuvByteArray = false;

    private byte[] mNV21Buf = null;
    private int mNV21RowStride;
    private int mNV21Width;
    private int mNV21Height;

    private Handler mBackgroundHandler;
    private long m_StartProcessTime = 0l;

    /**
     * Exposure values to be carried with the reprocess request for low-light AEX captures.
     */
    private class ExtraExifInfo {
        int ISO = 0;
        int ISP_ISO = 0;
        long ExposureTime = 0l;
    }

    /**
     * Data handed from the PhotoSolid worker to runReprocessJpeg for one capture.
     */
    private class ReprocessTagInfo {
        int nID = 0;
        long tagId = -1L;
        boolean isTriggerByBurstShot = false;

        Cam2CacheImageManager.ImageResult imageResult_Jpeg = null;
        long jpegTimeStamp = 0l;
        CaptureHandle captureHandle = null;
        AutoHdrParameter autoHdrParameter = null;
        ExtraExifInfo extraExifInfo = null;
    }

    private PictureCallback CB_Jpeg = null;

    private Cam2CacheImageManager mCacheImageManager;
    private cameraAPI2State mStateAPI2;

    /**
     * Merges the input frames into encodeJpegImage on m_SingleThreadExecutor using one
     * PhotoSolidEngine slot. It then posts JPEG reprocessing to mBackgroundHandler, or releases
     * the buffers itself when there is no handler.
     */
    private void processPhotoSolid(final Cam2CacheImageManager.ImageResult imageResult_Input, final Cam2CacheImageManager.ImageResult imageResult_Jpeg, final AutoHdrParameter autoHdrParameter, final CaptureHandle captureHandle) {

        // Returning here releases nothing and fires no callback.
        if ((imageResult_Input == null) || (imageResult_Input.listImage == null)) {
            LOG.W("CameraController", "processPhotoSolid() - ImageResult is null");
            return;
        }
        if ((imageResult_Jpeg == null) || (imageResult_Jpeg.listImage == null)) {
            LOG.W("CameraController", "processPhotoSolid() - ImageResult is null");
            return;
        }
        // The current time serves as an id that tags this run in the logs and is passed to the
        // engine.
        final long engineFlag = System.currentTimeMillis();

        LOG.W("CameraController", "processPhotoSolid() - flag: " + engineFlag);

        int[] id = null;
        try {
            id = selectAvailableEngine(AutoHdrQtype.PhotoSolid);
        } catch (Exception ex) {
            LOG.W("CameraController", "processPhotoSolid() - Exception:" + ex);
            onCacheImageAcquiredError(imageResult_Input, null, 6, captureHandle);
            return;
        }

        // id[0] indexes m_PhotoSolidEngine.
        final int engineId = id[0];
        final int threadId = id[1];

        m_PhotoSolidEngine[engineId] = new PhotoSolidEngine(engineFlag, imageResult_Input, imageResult_Jpeg);
        Runnable runnable = new Runnable() {

            public void run() {

                // The start time is taken on the worker thread, so time spent queued on the
                // executor is not counted in Spent.
                m_StartProcessTime = System.currentTimeMillis();
                LOG.W("CameraController", "processPhotoSolid() - start capture PhotoSolid[" + engineId + "], flag: " + engineFlag);
                boolean bIsCanceled = false;
                try {
                    if (FeatureConfig.isEnableForegroundService()) {
                        if (mStateAPI2 == cameraAPI2State.STATE_CLOSED) {
                            // Post-increment: runs that see 0 and 1 pass and the third and later
                            // are rejected. This only happens while the foreground service is
                            // enabled and the camera is closed. The counter is not reset here.
                            if (m_nNumEncodeOnService++ >= 2) {
                                LOG.V("CameraController", "processPhotoSolid() reject due to camera closed");
                                bIsCanceled = true;
                                // Returning from inside try still runs the finally block. There
                                // bIsCanceled releases both image results, deinitializes the
                                // engine and reports an empty picture.
                                return;
                            }
                            LOG.V("CameraController", "processPhotoSolid() camera closed. allow "+ m_nNumEncodeOnService + "/2");
                        }
                    }

                    List<Image> inputImages = imageResult_Input.listImage;
                    Image encodeJpegImage = imageResult_Jpeg.listImage.get(0);
                    final long JpegTimestamp = encodeJpegImage.getTimestamp();

                    for (int nInputIndex = 0; nInputIndex < inputImages.size(); nInputIndex++) {
                        int number_input;
                        // ALLOW_TUNING == 1 takes the static PhotoSolidEngine constants. Otherwise
                        // values come from the per-capture autoHdrParameter.
                        if (PhotoSolidEngine.ALLOW_TUNING == 1) {
                            number_input = PhotoSolidEngine.PHOTOSOLID_input_num;
                        } else {
                            number_input = autoHdrParameter.getPhotoSolidParams().Input_Num;
                        }
                        Image image = inputImages.get(nInputIndex);
                        // Frames past number_input are neither dumped nor fed. They only advance
                        // the loop.
                        if (nInputIndex < number_input && inputYuvByteArray == false) {
                            if (PhotoSolidEngine.DUMP_FRAMES) {
                                String dump_name = String.format("PhotoSolid_%dx%d_%d_%d.yuv", image.getWidth(), image.getHeight(), nInputIndex,
                                        JpegTimestamp);
                                ImageUtil.DumpNV21YUVFrame(dump_name, image);
                            }
                            // These fields are set before the nInputIndex == 0 block in the same
                            // iteration, so the engine is initialized with the first frame's size
                            // and stride. When inputYuvByteArray is true they are not touched
                            // here.
                            mNV21RowStride = image.getPlanes()[0].getRowStride();
                            mNV21Width = image.getWidth();
                            mNV21Height = image.getHeight();
                        }

                        if (nInputIndex == 0) {
                            if (PhotoSolidEngine.ALLOW_TUNING == 1) {
                                m_PhotoSolidEngine[engineId].m_InitParam.version = 0;
                                m_PhotoSolidEngine[engineId].m_InitParam.format = PhotoSolidEngine.ImageFormat.YVU420_SEMIPLANAR.value;
                                m_PhotoSolidEngine[engineId].m_InitParam.width = mNV21Width;
                                m_PhotoSolidEngine[engineId].m_InitParam.height = mNV21Height;
                                m_PhotoSolidEngine[engineId].m_InitParam.number_input = number_input;
                                m_PhotoSolidEngine[engineId].m_InitParam.number_merge = PhotoSolidEngine.PHOTOSOLID_merge_num;
                                m_PhotoSolidEngine[engineId].m_InitParam.obc = PhotoSolidEngine.PHOTOSOLID_obc;
                                m_PhotoSolidEngine[engineId].m_InitParam.y_nr_level[0] = PhotoSolidEngine.PHOTOSOLID_y_nr_level;
                                m_PhotoSolidEngine[engineId].m_InitParam.y_nr_level_with_detail[0] = PhotoSolidEngine.PHOTOSOLID_y_nr_level_with_detail;
                                m_PhotoSolidEngine[engineId].m_InitParam.c_nr_level[0] = PhotoSolidEngine.PHOTOSOLID_c_nr_level;
                                m_PhotoSolidEngine[engineId].m_InitParam.gain = PhotoSolidEngine.PHOTOSOLID_gain;
                                m_PhotoSolidEngine[engineId].m_InitParam.gamma = PhotoSolidEngine.PHOTOSOLID_gamma;
                                m_PhotoSolidEngine[engineId].m_InitParam.saturation = PhotoSolidEngine.PHOTOSOLID_saturation;
                                m_PhotoSolidEngine[engineId].m_InitParam.sharpness[0] = PhotoSolidEngine.PHOTOSOLID_sharpness;
                                m_PhotoSolidEngine[engineId].m_InitParam.y_stride = mNV21RowStride;
                                // Both strides come from plane 0, so the chroma plane is assumed
                                // to share the Y row stride of the semiplanar YVU layout.
                                m_PhotoSolidEngine[engineId].m_InitParam.uv_stride = mNV21RowStride;
                                m_PhotoSolidEngine[engineId].m_InitParam.auto_scaling = PhotoSolidEngine.PHOTOSOLID_auto_scaling;
                                m_PhotoSolidEngine[engineId].m_InitParam.contrast = PhotoSolidEngine.PHOTOSOLID_contrast;
                            } else {
                                m_PhotoSolidEngine[engineId].m_InitParam.version = autoHdrParameter.getPhotoSolidParams().Version;
                                m_PhotoSolidEngine[engineId].m_InitParam.format = PhotoSolidEngine.ImageFormat.YVU420_SEMIPLANAR.value;
                                m_PhotoSolidEngine[engineId].m_InitParam.width = mNV21Width;
                                m_PhotoSolidEngine[engineId].m_InitParam.height = mNV21Height;
                                m_PhotoSolidEngine[engineId].m_InitParam.number_input = autoHdrParameter.getPhotoSolidParams().Input_Num;
                                m_PhotoSolidEngine[engineId].m_InitParam.gain = autoHdrParameter.getPhotoSolidParams().Gain;
                                m_PhotoSolidEngine[engineId].m_InitParam.gamma = autoHdrParameter.getPhotoSolidParams().Gamma;
                                m_PhotoSolidEngine[engineId].m_InitParam.saturation = autoHdrParameter.getPhotoSolidParams().Saturation;
                                m_PhotoSolidEngine[engineId].m_InitParam.number_merge = autoHdrParameter.getPhotoSolidParams().Merge_Num;
                                m_PhotoSolidEngine[engineId].m_InitParam.obc = autoHdrParameter.getPhotoSolidParams().Obc;
                                // Tuning_Parameters columns map as 0 = y_nr_level, 1 = c_nr_level,
                                // 2 = sharpness and 3 = y_nr_level_with_detail. The order differs
                                // from the order of these lines.
                                m_PhotoSolidEngine[engineId].m_InitParam.y_nr_level = getArrayColumn(m_PhotoSolidEngine[engineId].m_InitParam.y_nr_level, autoHdrParameter.getPhotoSolidParams().Tuning_Parameters, 0);
                                m_PhotoSolidEngine[engineId].m_InitParam.y_nr_level_with_detail = getArrayColumn(m_PhotoSolidEngine[engineId].m_InitParam.y_nr_level_with_detail, autoHdrParameter.getPhotoSolidParams().Tuning_Parameters, 3);
                                m_PhotoSolidEngine[engineId].m_InitParam.c_nr_level = getArrayColumn(m_PhotoSolidEngine[engineId].m_InitParam.c_nr_level, autoHdrParameter.getPhotoSolidParams().Tuning_Parameters, 1);
                                m_PhotoSolidEngine[engineId].m_InitParam.sharpness = getArrayColumn(m_PhotoSolidEngine[engineId].m_InitParam.sharpness, autoHdrParameter.getPhotoSolidParams().Tuning_Parameters, 2);
                                m_PhotoSolidEngine[engineId].m_InitParam.y_stride = mNV21RowStride;
                                m_PhotoSolidEngine[engineId].m_InitParam.uv_stride = mNV21RowStride;
                                // Only the non-tuning path forces auto scaling off. The tuning
                                // path takes PHOTOSOLID_auto_scaling.
                                m_PhotoSolidEngine[engineId].m_InitParam.auto_scaling = 0;
                                m_PhotoSolidEngine[engineId].m_InitParam.contrast = autoHdrParameter.getPhotoSolidParams().Contrast;
                            }
                            // initialize and setParams get the same parameter object, and only
                            // once, on the first frame.
                            m_PhotoSolidEngine[engineId].initialize(m_PhotoSolidEngine[engineId].m_InitParam);
                            m_PhotoSolidEngine[engineId].setParams(m_PhotoSolidEngine[engineId].m_InitParam);
                        }
                        if (nInputIndex < number_input && inputYuvByteArray == true) {
                            m_PhotoSolidEngine[engineId].feedYuvData(mNV21Buf, nInputIndex, number_input);
                        }else if(nInputIndex < number_input && inputYuvByteArray ==false){
                            m_PhotoSolidEngine[engineId].feedImageByteBuffer(image, nInputIndex, number_input);
                        }
                        // This block only runs when the input list reaches number_input frames.
                        // With fewer frames, nothing is generated or deinitialized here.
                        if (nInputIndex == number_input - 1) {
                            final long tagId = imageResult_Input.TagId;
                            m_PhotoSolidEngine[engineId].preProcessing(encodeJpegImage);
                            if (mCacheImageManager != null) {
                                // Input frames go back to the cache manager once all are fed,
                                // before the output is generated.
                                mCacheImageManager.stopAcquireImages(m_PhotoSolidEngine[engineId].m_InputImageResult);
                                mCacheImageManager.dumpCacheImage();
                            }
                            m_PhotoSolidEngine[engineId].generatePhotoSolidOutput();
                            LOG.W("CameraController", "PhotoSolidEngine[" + engineId + "] - generatePhotoSolidOutput(), " + engineFlag);

                            // The base index picks the reference frame for the dual-camera
                            // sub-image encode and refocus below.
                            int nBaseIndex = m_PhotoSolidEngine[engineId].getPhotoSolidBaseIndex();
                            LOG.W("CameraController", "PhotoSolidEngine[" + engineId + "] - BaseIndex(), " + nBaseIndex);

                            if (PhotoSolidEngine.DUMP_FRAMES) {
                                String dump_name = String.format("PhotoSolid_Result_%dx%d_%d.yuv", encodeJpegImage.getWidth(),
                                        encodeJpegImage.getHeight(), JpegTimestamp);
                                ImageUtil.DumpNV21YUVFrame(dump_name, encodeJpegImage);
                            }
                            if (autoHdrParameter.getDualCamRefocusParams() != null) {
                                //Encode Subcamera source
                                EncodeSubCamImage(m_PhotoSolidEngine[engineId].m_InputImageResult, nBaseIndex, autoHdrParameter);
                                processDualCamRefocus(nBaseIndex, autoHdrParameter, imageResult_Input, imageResult_Jpeg);
                            }

                            final ReprocessTagInfo tagInfo = new ReprocessTagInfo();
                            tagInfo.nID = engineId;
                            // This is the engine's output result, not the imageResult_Jpeg
                            // argument.
                            tagInfo.imageResult_Jpeg = m_PhotoSolidEngine[engineId].m_OutputImageResult;
                            tagInfo.tagId = tagId;
                            tagInfo.captureHandle = captureHandle;
                            tagInfo.jpegTimeStamp = JpegTimestamp;
                            // Extra EXIF values are only filled for the low-light AEX type. In
                            // tuning mode ISO and ISP ISO are fixed at 100 and the exposure at
                            // about 0.1 s.
                            if (autoHdrParameter.getQType() == AutoHdrQtype.PhotoSolid_LowLightAEX) {
                                tagInfo.extraExifInfo = new ExtraExifInfo();
                                int ISO;
                                if (PhotoSolidEngine.ALLOW_TUNING == 0) {
                                    ISO = autoHdrParameter.getLowLightAEXParams().Iso;
                                } else {
                                    ISO = 100;
                                }
                                int ISO_ISP;
                                if (PhotoSolidEngine.ALLOW_TUNING == 0) {
                                    ISO_ISP = autoHdrParameter.getLowLightAEXParams().Iso_ISP;
                                } else {
                                    ISO_ISP = 100;
                                }
                                final long ExposureTime;
                                if (PhotoSolidEngine.ALLOW_TUNING == 0) {
                                    ExposureTime = autoHdrParameter.getLowLightAEXParams().Exposure_Time;
                                } else {
                                    final double PowerNum = 9.0;
                                    final double Base = 10.0;
                                    final float ExposureTimeSec = 0.1f;
                                    // 0.1f is not exactly 0.1, so 0.1f * 10^9 is about
                                    // 100000001.49 and the long cast gives 100000001 ns, roughly
                                    // 0.1 s.
                                    double mult = ExposureTimeSec * (Math.pow(Base, PowerNum));
                                    ExposureTime = (long) mult;
                                }
                                tagInfo.extraExifInfo.ISO = ISO;
                                tagInfo.extraExifInfo.ISP_ISO = ISO_ISP;
                                tagInfo.extraExifInfo.ExposureTime = ExposureTime;
                            }
                            tagInfo.autoHdrParameter = autoHdrParameter;

                            if (mBackgroundHandler != null) {
                                mBackgroundHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        runReprocessJpeg(encodeJpegImage, tagInfo);
                                    }
                                });
                            } else {
                                // Without a handler no reprocess happens, and the output result is
                                // returned to the cache manager here.
                                LOG.W("CameraController", "processPhotoSolid() - mBackgroundHandler is null");
                                if (FeatureConfig.isEnableForegroundService()) {
                                    EncodeNV21OnService(encodeJpegImage, autoHdrParameter);
                                }
                                // tagInfo is created above and this flag is not set, so it is
                                // false here.
                                if (tagInfo.isTriggerByBurstShot) {
                                    LOG.W("CameraController", "processPhotoSolid() - release burst encodeJpegImage");
                                    encodeJpegImage.close();
                                }
                                if (mCacheImageManager != null) {
                                    LOG.W("CameraController", "processPhotoSolid() - release image");
                                    mCacheImageManager.stopAcquireImages(tagInfo.imageResult_Jpeg);
                                    mCacheImageManager.dumpCacheImage();
                                } else {
                                    LOG.W("CameraController", "processPhotoSolid() - mCacheImageManager is null. ");
                                }
                            }

                            // The posted reprocess task reads only encodeJpegImage and tagInfo.
                            // Both were captured before the engine is deinitialized and its slot
                            // cleared.
                            m_PhotoSolidEngine[engineId].deInitialize();

                            final Long spentTime = System.currentTimeMillis() - m_StartProcessTime;
                            LOG.W("CameraController", "processPhotoSolid() - finish capture PhotoSolid[" + engineId + "], flag: " + engineFlag + ", Spent: " + spentTime + " ms");
                        }
                    }
                } catch (Exception ex) {
                    LOG.E("CameraController", "processPhotoSolid() - exception:" + ex);
                    // Error code 7 marks a failure during processing. Code 6 marks a failure to
                    // pick an engine.
                    onCacheImageAcquiredError(imageResult_Input, imageResult_Jpeg, 7, captureHandle);
                    m_PhotoSolidEngine[engineId].deInitialize();
                } finally {
                    if (bIsCanceled) {
                        LOG.V("CameraController", "processPhotoSolid() deInitialize");

                        m_PhotoSolidEngine[engineId].deInitialize();

                        LOG.V("CameraController", "processPhotoSolid() canceled. release buffer+");
                        if (mCacheImageManager != null) {
                            mCacheImageManager.stopAcquireImages(imageResult_Input);
                            mCacheImageManager.stopAcquireImages(imageResult_Jpeg);
                            mCacheImageManager.dumpCacheImage();
                        }
                        // report an empty picture to the callback
                        if (CB_Jpeg != null) {
                            // A null picture with timestamp -1 tells the callback that this
                            // capture produced no image.
                            CB_Jpeg.onPictureTaken(new PictureInfo(null, -1L, captureHandle), CameraController.this);
                        }
                        LOG.V("CameraController", "processPhotoSolid() canceled. release buffer-");
                    }
                    // Runs on every exit path, including success, exception and cancel, so the
                    // slot never keeps a finished engine.
                    m_PhotoSolidEngine[engineId] = null;
                    LOG.V("CameraController", String.format("processPhotoSolid() - reset m_PhotoSolidEngine[%d]", engineId));
                }
                LOG.V("CameraController", "processPhotoSolid() - Thread.currentThread().getId() = " + Thread.currentThread().getId());
            }
        };
        // Without an executor, the engine stored at engineId stays in its slot, and no callback
        // fires.
        if (m_SingleThreadExecutor != null) {
            m_SingleThreadExecutor.execute(runnable);
        } else {
            LOG.W("CameraController", "processPhotoSolid() - SingleThreadExecutor is null, can not take PhotoSolid");
        }
    }
}
