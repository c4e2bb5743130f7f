package com.htc.camera2;

import android.media.Image;
import android.os.Handler;
import com.htc.camera2.hdr.AutoHdrParameter;
import com.htc.camera2.hdr.AutoHdrQtype;
import com.htc.camera2.hdr.HdrEngine;
import com.htc.camera2.hdr.ImageUtil;
import java.util.concurrent.ExecutorService;

public class CameraController {

    /**
     * When true, frames are fed from mNV21Buf with the stored stride and size. When false, each
     * Image's own buffer and plane 0 geometry are used.
     */
    private static boolean inputYuvByteArray = false;

    /**
     * Carries per-capture state from the HDR job to the JPEG reprocess step posted on
     * mBackgroundHandler.
     */
    private class ReprocessTagInfo {
        int nID = 0;
        long tagId = -1L;
        boolean isTriggerByBurstShot = false;
        Cam2CacheImageManager.ImageResult imageResult_Jpeg = null;
        long jpegTimeStamp = 0;
        CaptureHandle captureHandle = null;
        AutoHdrParameter autoHdrParameter = null;
        ExtraExifInfo extraExifInfo = null;
    }

    private Handler mBackgroundHandler;
    private ExecutorService m_SingleThreadExecutor = null;

    private HdrEngine[] m_HdrEngine;

    /**
     * One expected exposure. nTimeStamp picks the matching input Image and nEV is passed to the
     * engine. Index order follows HdrEngine.EvType ordinals.
     */
    public class HDRFrame {
        public long nTimeStamp = 0;
        public int nEV = 0;

        public HDRFrame() {
            clean();
        }
        public void clean() {
            nTimeStamp = 0;
            nEV = 0;
        }
    }
    public int m_nTotalHDR = 0;
    public int m_nCurrentHDRImg = 0;
    private long m_StartProcessTime = 0;
    private Cam2CacheImageManager mCacheImageManager = null;

    private byte[] mNV21Buf;
    private int mNV21RowStride;
    private int mNV21Width;
    private int mNV21Height;

    private int m_nNumEncodeOnService = 0;

    private cameraAPI2State mStateAPI2;
    private PictureCallback CB_Jpeg;

    /**
     * Checks both results, reserves an engine slot, and queues the blend on
     * m_SingleThreadExecutor. On an engine-selection failure it reports error 8 with no JPEG
     * result.
     */
    private void processHDR(final Cam2CacheImageManager.ImageResult imageResult_Input, final Cam2CacheImageManager.ImageResult imageResult_Jpeg, final AutoHdrParameter autoHdrParameter, final HDRFrame[] hdrFrame, final CaptureHandle captureHandle, final int evCompensation)
    {
        if(imageResult_Input == null || imageResult_Input.listImage == null)
        {
            LOG.W("CameraController", "processHDR() - ImageResult is null");
            return;
        }
        if(imageResult_Jpeg == null || imageResult_Jpeg.listImage == null)
        {
            LOG.W("CameraController", "processHDR() - ImageResult is null");
            return;
        }
        // The millisecond clock value tags this job in the logs and is handed to the engine.
        final long engineFlag = System.currentTimeMillis();
        LOG.W("CameraController", "processHDR() - flag: "+engineFlag);
        final int[] id;
        try {
            id = selectAvailableEngine(AutoHdrQtype.Hdr);
        }
        catch (Exception ex) {
            LOG.W("CameraController", "processHDR() - Exception:"+ex);
            onCacheImageAcquiredError(imageResult_Input,null, 8, captureHandle);
            return;
        }
        // id[0] is the m_HdrEngine slot used for the rest of the job. id[1] is not read further.
        final int engineId = id[0];
        final int threadId = id[1];
        m_HdrEngine[engineId] = new HdrEngine(engineFlag, imageResult_Input, imageResult_Jpeg);
        Runnable processPictureRunnable = new Runnable() {
            @Override
            public void run() {
                boolean bIsCanceled = false;
                // Shared field written here and read when the job finishes to log the elapsed
                // time.
                m_StartProcessTime = System.currentTimeMillis();
                LOG.W("CameraController", "processHDR() - start capture HDR["+String.valueOf(engineId)+"], flag: "+engineFlag);
                try {
                    // With the camera closed, only a limited number of encodes may run on the service
                    if ((FeatureConfig.isEnableForegroundService()) &&
                        (mStateAPI2 == cameraAPI2State.STATE_CLOSED)) {

                        // Post-increment lets the first two jobs through (counter 0 and 1) and
                        // rejects the third. Rejected jobs still raise the counter.
                        if(m_nNumEncodeOnService++ >= 2) {
                            LOG.V("CameraController", "processHDR() reject due to camera closed");
                            bIsCanceled = true;
                            // The return still runs the finally block. That block de-initialises
                            // the engine, releases both results and reports a null picture.
                            return;
                        }
                        else {
                            LOG.V("CameraController", "processHDR() camera closed. allow "+m_nNumEncodeOnService+"/2");
                        }
                    }

                    final Image encodeJpegImage = imageResult_Jpeg.listImage.get(0);
                    final long JpegTimestamp = encodeJpegImage.getTimestamp();
                    m_nCurrentHDRImg = 0;
                    Image ImgHDR_EV_Expo_Normal = null;
                    Image ImgHDR_EV_Expo_Over = null;
                    Image ImgHDR_EV_Expo_Under = null;

                    // Each frame is matched by exact timestamp. After a match clean() zeroes it.
                    // m_nCurrentHDRImg counts matches and must equal m_nTotalHDR before anything
                    // is fed.
                    for(int i=0;i < hdrFrame.length;i++) {
                        for (Image tmpImage : imageResult_Input.listImage) {
                            if (hdrFrame[i].nTimeStamp == tmpImage.getTimestamp()) {
                                if (i == HdrEngine.EvType.Positive.ordinal()) {
                                    ImgHDR_EV_Expo_Over = tmpImage;
                                } else if (i == HdrEngine.EvType.Normal.ordinal()) {
                                    ImgHDR_EV_Expo_Normal = tmpImage;
                                } else if (i == HdrEngine.EvType.Negative.ordinal()) {
                                    ImgHDR_EV_Expo_Under = tmpImage;
                                }
                                m_HdrEngine[engineId].setEV(hdrFrame[i].nEV, i);
                                hdrFrame[i].clean();
                                m_nCurrentHDRImg++;
                            }
                        }
                    }

                    // If not every frame matched, nothing is fed. Only the finally block runs,
                    // which clears the slot.
                    if (m_nCurrentHDRImg == m_nTotalHDR)
                    {
                        if (HdrEngine.DUMP_FRAMES) {
                            ImageUtil.DumpNV21YUVFrame(String.format("HDR_Normal_%dx%d_%d.yuv",
                                    ImgHDR_EV_Expo_Normal.getWidth(), ImgHDR_EV_Expo_Normal.getHeight(), JpegTimestamp), ImgHDR_EV_Expo_Normal);
                            ImageUtil.DumpNV21YUVFrame(String.format("HDR_Over_%dx%d_%d.yuv",
                                    ImgHDR_EV_Expo_Over.getWidth(), ImgHDR_EV_Expo_Over.getHeight(), JpegTimestamp), ImgHDR_EV_Expo_Over);
                            ImageUtil.DumpNV21YUVFrame(String.format("HDR_Under_%dx%d_%d.yuv",
                                    ImgHDR_EV_Expo_Under.getWidth(), ImgHDR_EV_Expo_Under.getHeight(), JpegTimestamp), ImgHDR_EV_Expo_Under);
                        }

                        // Feed order is normal, over, under (0, 1, 2). This differs from the
                        // EvType order used above. Any index from 3 up gets a null image.
                        for (int index = 0; index < m_nTotalHDR; index++) {
                            Image tempImage = null;
                            if (index == 0) {
                                tempImage = ImgHDR_EV_Expo_Normal;
                            } else if (index == 1) {
                                tempImage = ImgHDR_EV_Expo_Over;
                            } else if (index == 2) {
                                tempImage = ImgHDR_EV_Expo_Under;
                            }
                            // Frames at or past Total_Frame_Number are skipped. For example, with
                            // m_nTotalHDR 3 and Total_Frame_Number 2, normal and over are fed,
                            // output follows index 1, and under is never fed.
                            int totalFrameNumber = autoHdrParameter.getHdrParams().Total_Frame_Number;

                            // At index 0 this runs before initialize below, so the engine is set
                            // up with the normal frame's geometry.
                            if ((index < totalFrameNumber) && !inputYuvByteArray)
                            {
                                mNV21RowStride = tempImage.getPlanes()[0].getRowStride();
                                mNV21Width = tempImage.getWidth();
                                mNV21Height = tempImage.getHeight();
                            }
                            // The engine is initialised once, on the first frame, before any feed
                            // call.
                            if (index == 0) {
                                m_HdrEngine[engineId].m_InitParam.format = HdrEngine.ImageFormat.YVU420_SEMIPLANAR.value;
                                m_HdrEngine[engineId].m_InitParam.width = mNV21Width;
                                m_HdrEngine[engineId].m_InitParam.height = mNV21Height;
                                m_HdrEngine[engineId].m_InitParam.number_input = autoHdrParameter.getHdrParams().Input_Num;
                                m_HdrEngine[engineId].m_InitParam.skip_frame = autoHdrParameter.getHdrParams().Skip_Frame;
                                m_HdrEngine[engineId].m_InitParam.contrast = autoHdrParameter.getHdrParams().Contrast;
                                m_HdrEngine[engineId].m_InitParam.y_stride = mNV21RowStride;
                                // In semi-planar YVU420 the interleaved VU rows have the same byte
                                // width as the Y rows. A row stride of 4032 serves both planes.
                                m_HdrEngine[engineId].m_InitParam.uv_stride = mNV21RowStride;

                                m_HdrEngine[engineId].initialize(m_HdrEngine[engineId].m_InitParam, 8);
                                m_HdrEngine[engineId].setParams(m_HdrEngine[engineId].m_InitParam);

                            }

                            if ((index < totalFrameNumber) && inputYuvByteArray)
                            {
                                m_HdrEngine[engineId].feedYuvData(mNV21Buf, index, totalFrameNumber);
                            }
                            else if((index < totalFrameNumber) && !inputYuvByteArray)
                            {
                                m_HdrEngine[engineId].feedImageByteBuffer(tempImage, index, totalFrameNumber);
                            }

                            // Output is produced only after the last fed frame. encodeJpegImage is
                            // passed as the target and later dumped as the result.
                            if (index == totalFrameNumber - 1) {
                                m_HdrEngine[engineId].generateHdrOutput(encodeJpegImage);

                                if (HdrEngine.DUMP_FRAMES)
                                    ImageUtil.DumpNV21YUVFrame(String.format("HDR_Result_%dx%d_%d.yuv", encodeJpegImage.getWidth(), encodeJpegImage.getHeight(), JpegTimestamp), encodeJpegImage);

                                LOG.W("CameraController", "processHDR() HdrEngine["+String.valueOf(engineId)+"]"+" - generateHdrOutput(), "+engineFlag);

                                int nBaseIndex = 1;    //Main image index = 1

                                if(autoHdrParameter.getDualCamRefocusParams() != null) {  //Dual cam image
                                    EncodeSubCamImage(m_HdrEngine[engineId].m_InputImageResult, nBaseIndex, autoHdrParameter);
                                    processDualCamRefocus(nBaseIndex, autoHdrParameter, imageResult_Input, imageResult_Jpeg);
                                }

                                // isTriggerByBurstShot is never set on this path, so it stays
                                // false.
                                final ReprocessTagInfo tagInfo = new ReprocessTagInfo();
                                tagInfo.nID = engineId;
                                tagInfo.tagId = imageResult_Input.TagId;
                                tagInfo.imageResult_Jpeg = m_HdrEngine[engineId].m_OutputImageResult;
                                tagInfo.captureHandle = captureHandle;
                                tagInfo.autoHdrParameter = autoHdrParameter;
                                // With a handler, the output result is left to the posted
                                // reprocess. Without one it is released in the else branch.
                                if (mBackgroundHandler != null) {
                                    mBackgroundHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            runReprocessJpeg(encodeJpegImage, tagInfo);
                                        }
                                    });
                                }
                                else {
                                    LOG.W("CameraController", "processHDR() - mBackgroundHandler is null");
                                    if (FeatureConfig.isEnableForegroundService()) {
                                        EncodeNV21OnService(encodeJpegImage, autoHdrParameter);
                                    }
                                    if (tagInfo.isTriggerByBurstShot) {
                                        LOG.W("CameraController", "processHDR() - release burst encodeJpeg Image");
                                        encodeJpegImage.close();
                                    }
                                    if (mCacheImageManager != null)
                                    {
                                        LOG.W("CameraController", "processHDR() - release image");
                                        mCacheImageManager.stopAcquireImages(tagInfo.imageResult_Jpeg);
                                        mCacheImageManager.dumpCacheImage();
                                    } else {
                                        LOG.W("CameraController", "processHDR() - mCacheImageManager is null. ");
                                    }
                                }
                                // The inputs are released on both paths once the output exists.
                                if (mCacheImageManager != null) {
                                    mCacheImageManager.stopAcquireImages(m_HdrEngine[engineId].m_InputImageResult);
                                    mCacheImageManager.dumpCacheImage();
                                }

                                // The engine is de-initialised only after its input result has
                                // been released.
                                m_HdrEngine[engineId].deInitialize();
                                Long spentTime = System.currentTimeMillis() - m_StartProcessTime;
                                LOG.W("CameraController", "processHDR() - finish capture HDR["+String.valueOf(engineId)+"], flag: "+engineFlag+", Spent: " + spentTime + " ms");
                            }
                        }
                    }
                } catch (Exception ex) {
                    LOG.E("CameraController", "processHDR() - exception:"+ex);
                    onCacheImageAcquiredError(imageResult_Input,imageResult_Jpeg, 12, captureHandle);
                    m_HdrEngine[engineId].deInitialize();
                } finally {
                    if (bIsCanceled)
                    {
                        LOG.V("CameraController", "processHDR() deInitialize");
                        m_HdrEngine[engineId].deInitialize();
                        LOG.V("CameraController", "processHDR() canceled. release buffer+");
                        if (mCacheImageManager != null) {
                            mCacheImageManager.stopAcquireImages(imageResult_Input);
                            mCacheImageManager.stopAcquireImages(imageResult_Jpeg);
                            mCacheImageManager.dumpCacheImage();
                        }
                        if (CB_Jpeg != null) {
                            CB_Jpeg.onPictureTaken(new PictureInfo(null, -1L, captureHandle), CameraController.this);
                        }
                        LOG.V("CameraController", "processPhotoSolid() canceled. release buffer-");
                    }
                    // The slot is cleared on every exit from the job, whether it finished, failed,
                    // was cancelled or was skipped.
                    m_HdrEngine[engineId] = null;
                    LOG.V("CameraController", String.format("processHDR() - reset m_HdrEngine[%d]", engineId));
                }
                LOG.V("CameraController", "processHDR() - Thread.currentThread().getId() = "+Thread.currentThread().getId());
            }
        };
        // With no executor the job never runs. The engine created above stays in its slot.
        if(m_SingleThreadExecutor != null) {
            m_SingleThreadExecutor.execute(processPictureRunnable);
        }
        else
        {
            LOG.W("CameraController", "processHDR() - SingleThreadExecutor is null, can not take HDR");
        }
    }
}
