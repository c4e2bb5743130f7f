package com.htc.camera2;

import android.graphics.Rect;
import android.media.Image;
import android.os.SystemClock;
import android.util.Size;

import com.htc.camera2.DualCam.DualCamEngine;
import com.htc.camera2.DualCam.DualCamRefocusParams;
import com.htc.camera2.hdr.AutoHdrParameter;
import com.htc.camera2.hdr.AutoHdrQtype;
import com.htc.camera2.io.Path;
import java.nio.ByteBuffer;
import java.util.Comparator;

public class CameraController {

    /**
     * Holds the exposures of the last HDR capture, a base ISO and exposure time plus three more
     * pairs. It reports whether the scene has drifted enough that these values can no longer be
     * reused.
     */
    private class CacheHdrInfoManager {

        private final String TAG = "CacheHdrInfoManager";
        private final long CHECK_TIME_THRESHOLD = 2000;
        private final float KEEP_BRIGHTNESS_THREADHOLD = 0.15f; // 15%
        private boolean mBrightnessQTypeChanged = false;
        private int mBaseISO = -1;
        private long mBaseExposureTime = -1;
        private boolean mStartCache = false;
        public AutoHdrParameter autoHdrParameter = null;
        public int ISO_1 = -1;
        public long ExposureTime_1 = -1;
        public int ISO_2 = -1;
        public long ExposureTime_2 = -1;
        public int ISO_3 = -1;
        public long ExposureTime_3 = -1;
        long START_TIME = 0l;

        public boolean isBrightnessChanged(boolean bUpdateTime) {
            boolean bRet = false;

            if (!mStartCache) {
                LOG.W(TAG, "isBrightnessChanged() mStartCache is false");
                bRet = true;
            } else if (SystemClock.elapsedRealtime() - START_TIME > CHECK_TIME_THRESHOLD) {
                LOG.W(TAG, "isBrightnessChanged() over time threshold");
                bRet = true;
            } else if (mBrightnessQTypeChanged) {
                LOG.W(TAG, "isBrightnessChanged() mBrightnessQTypeChanged");
                bRet = true;
            } else {
                LOG.W(TAG, "isBrightnessChanged() not changed");
            }

            // Callers that pass true restart the 2000 ms window even when this returns true. Each
            // such call inside the window keeps the cache valid for another 2000 ms.
            if (bUpdateTime) {
                START_TIME = SystemClock.elapsedRealtime();
            }

            return bRet;
        }

        public void cacheHdrInfo(
                int ISO_Base,
                long ExposureTime_Base,
                int ISO_1,
                long ExposureTime_1,
                int ISO_2,
                long ExposureTime_2,
                int ISO_3,
                long ExposureTime_3,
                AutoHdrParameter autoHdrParameter) {
            LOG.W(TAG, "cacheHdrInfo() ISO_Base:" + ISO_Base + " ExposureTime_Base:" + ExposureTime_Base);
            LOG.W(TAG, "cacheHdrInfo() ISO_1:" + ISO_1 + " ExposureTime_1:" + ExposureTime_1 + " ISO_2:" + ISO_2 + " ExposureTime_2:" + ExposureTime_2 + " ISO_3:" + ISO_3 + " ExposureTime_3:" + ExposureTime_3);
            mBaseISO = ISO_Base;
            mBaseExposureTime = ExposureTime_Base;
            this.ISO_1 = ISO_1;
            this.ExposureTime_1 = ExposureTime_1;
            this.ISO_2 = ISO_2;
            this.ExposureTime_2 = ExposureTime_2;
            this.ISO_3 = ISO_3;
            this.ExposureTime_3 = ExposureTime_3;
            this.autoHdrParameter = autoHdrParameter;

            // Marks the cache valid, clears any earlier change flag and starts the 2000 ms window
            // from now.
            mStartCache = true;
            mBrightnessQTypeChanged = false;
            START_TIME = SystemClock.elapsedRealtime();
        }

        public void updateCurrentISOExposureTime(int currISO, long currExposureTime, AutoHdrQtype QType) {
            if (!mStartCache) {
                return;
            }

            // Guards the divisions below against a zero or negative base. Until cacheHdrInfo runs,
            // the base stays -1, but the mStartCache check above already returns in that case.
            if (mBaseExposureTime < 1 || mBaseISO < 1) {
                LOG.W(TAG, "cacheHdrInfo() Base is wrong. mBaseExposureTime:" + mBaseExposureTime + " mBaseISO:" + mBaseISO);
                return;
            }

            // Any quality type other than Hdr counts as a change, whatever the exposure. A null
            // QType throws here.
            if (!QType.equals(AutoHdrQtype.Hdr)) {
                if (!mBrightnessQTypeChanged)
                    LOG.W(TAG, "cacheHdrInfo() BrightnessChanged. QType :" + QType);
                mBrightnessQTypeChanged = true;
            } else {
                // Ratio of current to cached brightness, exposure time times ISO. For example,
                // base 10 ms at ISO 100 and current 10 ms at ISO 120 gives 1.2, outside 0.85 to
                // 1.15, so the cache is marked changed. The float cast comes first, so no step
                // uses integer division.
                float fBrightnessDiff = (float) currExposureTime / mBaseExposureTime * currISO / mBaseISO;
                if (fBrightnessDiff > 1.0f + KEEP_BRIGHTNESS_THREADHOLD
                        || fBrightnessDiff < 1.0f - KEEP_BRIGHTNESS_THREADHOLD) {
                    if (!mBrightnessQTypeChanged) {
                        LOG.W(TAG, "cacheHdrInfo() BrightnessChanged. brightness" + "  currISO:" + currISO + " currExposureTime:" + currExposureTime);
                        LOG.W(TAG, "cacheHdrInfo() BrightnessChanged. brightness" + "  mBaseISO:" + mBaseISO + " mBaseExposureTime:" + mBaseExposureTime);
                    }
                    // This flag stays set until the next cacheHdrInfo call. A later reading back
                    // inside the band does not clear it.
                    mBrightnessQTypeChanged = true;
                }
            }

        }
    }

    /**
     * this function is for preparing the input of DualCamRefocus
     * @param nMainImageIndex index of the sub image that is paired with the main image
     * @param params the prepared DualCamRefocus input is put into this param.
     * @param jpegImageResult
     */
    private void prepareDualCamRefocusParameter(
            int nMainImageIndex,
            DualCamRefocusParams params,
            Cam2CacheImageManager.ImageResult jpegImageResult) {
        LOG.W("CameraController", "prepareDualCamRefocusParameter()+");

        if (DebugModeParamsManager.isEnableDebugMode() && DebugModeParamsManager.isDualCam_TestData_LoadTestFrame()) {
            // In test mode, load the test image files instead of the real images from the camera

            int imageWidth = DebugModeParamsManager.getDualCam_TestData_MainImg_Width();
            int imageHeight = DebugModeParamsManager.getDualCam_TestData_MainImg_Height();

            params.nImgIspWidth_Main = imageWidth;
            params.nImgIspHeight_Main = imageHeight;
            params.nImgIspWidth_Sub = imageWidth;
            params.nImgIspHeight_Sub = imageHeight;
            params.nImgWidth = imageWidth;
            params.nImgHeight = imageHeight;

            // Load the Y and VU planes
            byte[] MainImgBuf_Y = DualCamEngine.loadFile(DebugModeParamsManager.getDualCam_TestData_MainImgPath(), 0, imageWidth * imageHeight);
            // In NV21 the VU plane follows the Y plane and is half its size. For 4000x3000, Y
            // takes bytes 0 to 11,999,999 and VU takes the next 6,000,000.
            byte[] MainImgBuf_VU = DualCamEngine.loadFile(DebugModeParamsManager.getDualCam_TestData_MainImgPath(), imageWidth * imageHeight, imageWidth * imageHeight / 2); //NV21
            byte[] SubImgBuf_Y = DualCamEngine.loadFile(DebugModeParamsManager.getDualCam_TestData_SubImgPath(), 0, imageWidth * imageHeight);
            byte[] SubImgBuf_VU = DualCamEngine.loadFile(DebugModeParamsManager.getDualCam_TestData_SubImgPath(), imageWidth * imageHeight, imageWidth * imageHeight / 2); //NV21

            params.MainImage = new HTCImage(ByteBuffer.wrap(MainImgBuf_Y), ByteBuffer.wrap(MainImgBuf_VU), imageWidth, imageHeight, imageWidth, false);
            params.SubImage = new HTCImage(ByteBuffer.wrap(SubImgBuf_Y), ByteBuffer.wrap(SubImgBuf_VU), imageWidth, imageHeight, imageWidth, false);
            // The refocus output is built from the same main-image buffers as MainImage, with the
            // flag set to true.
            params.RefocusedImage = new HTCImage(ByteBuffer.wrap(MainImgBuf_Y), ByteBuffer.wrap(MainImgBuf_VU), imageWidth, imageHeight, imageWidth, true);
            params.nRefocusPointX = DebugModeParamsManager.getDualCam_TestData_Refocus_X();
            params.nRefocusPointY = DebugModeParamsManager.getDualCam_TestData_Refocus_Y();
            params.nRefocusBlurLevel = DebugModeParamsManager.getDualCam_TestData_BlurLevel();
        } else {

            // Defensive null checks
            if (jpegImageResult == null) {
                LOG.W("CameraController", "prepareDualCamRefocusParameter() jpegImageResult is null.");
            } else if (jpegImageResult.listImage == null) {
                LOG.W("CameraController", "prepareDualCamRefocusParameter() jpegImageResult.listImage is null.");
            } else if (jpegImageResult.listImage.size() <= 0) {
                LOG.W("CameraController", "prepareDualCamRefocusParameter() jpegImageResult.listImage is not enough.");
            } else if (jpegImageResult.ImageResult_Sub == null) {
                LOG.W("CameraController", "prepareDualCamRefocusParameter() jpegImageResult.ImageResult_Sub is null.");
            } else if (jpegImageResult.ImageResult_Sub.listImage == null) {
                LOG.W("CameraController", "prepareDualCamRefocusParameter() jpegImageResult.ImageResult_Sub.listImage is null.");
            } else if (jpegImageResult.ImageResult_Sub.listImage.size() <= 0) {
                LOG.W("CameraController", "prepareDualCamRefocusParameter() jpegImageResult.ImageResult_Sub.listImage has no element.");
            } else {

                Image refocusImage_Main = jpegImageResult.listImage.get(0);
                if (refocusImage_Main == null) {
                    LOG.W("CameraController", "prepareDualCamRefocusParameter() refocusImage_Main is null. Ignore");
                } else {

                    // The main image always comes from index 0, while the sub image comes from
                    // nMainImageIndex. Only non-emptiness of the sub list is checked, so an index
                    // at or past its size throws.
                    Image refocusImage_Sub = jpegImageResult.ImageResult_Sub.listImage.get(nMainImageIndex);
                    if (refocusImage_Sub == null) {
                        LOG.W("CameraController", "prepareDualCamRefocusParameter() refocusImage_Sub is null. Ignore");
                    } else {

                        params.nImgIspWidth_Main = refocusImage_Main.getWidth();
                        params.nImgIspHeight_Main = refocusImage_Main.getHeight();
                        params.nImgIspWidth_Sub = refocusImage_Sub.getWidth();
                        params.nImgIspHeight_Sub = refocusImage_Sub.getHeight();
                        params.nImgWidth = refocusImage_Main.getWidth();
                        params.nImgHeight = refocusImage_Main.getHeight();
                        params.MainImage = new HTCImage(refocusImage_Main, false);
                        params.SubImage = new HTCImage(refocusImage_Sub, false);
                        params.RefocusedImage = new HTCImage(refocusImage_Main, true);
                        // The default refocus point is the image centre, for example (2000, 1500)
                        // for a 4000x3000 image.
                        params.nRefocusPointX = params.nImgWidth/2;
                        params.nRefocusPointY = params.nImgHeight/2;
                        params.nRefocusBlurLevel = 80;
                    }
                }
            }
        }

        LOG.W("CameraController", "prepareDualCamRefocusParameter()-");
    }

    /**
     * this function is for input/output of DualCamRefocus
     * @param nMainImageIndex index of the sub image that is paired with the main image
     * @param autoHdrParameter
     * @param inputImageResult
     * @param jpegImageResult
     */
    private void processDualCamRefocus(
            int nMainImageIndex,
            AutoHdrParameter autoHdrParameter,
            Cam2CacheImageManager.ImageResult inputImageResult,
            Cam2CacheImageManager.ImageResult jpegImageResult
    ) {

        LOG.W("CameraController", "processDualCamRefocus()");

        try {
            // if refocus is not needed => ignore it
            if (autoHdrParameter.getDualCamRefocusParams() == null) {
                LOG.W("CameraController", "processDualCamRefocus() not needrefocus");
            } else {
                // prepare JNI input parameter
                LOG.W("CameraController", "processDualCamRefocus() prepare params");

                // Must run before preparing the parameters. prepareDualCamRefocusParameter reads
                // the sub images from jpegImageResult, not from inputImageResult.
                jpegImageResult.ImageResult_Sub = inputImageResult.ImageResult_Sub;

                prepareDualCamRefocusParameter(nMainImageIndex, autoHdrParameter.getDualCamRefocusParams(), jpegImageResult);

                // defensive
                if (autoHdrParameter.getDualCamRefocusParams() == null) {
                    LOG.W("CameraController", "processDualCamRefocus() DualCamRefocusParams is null. Ignore");

                } else {

                    DualCamEngine dualCamEngine = new DualCamEngine();

                    if(!dualCamEngine.isSupported()) {
                        LOG.W("CameraController", "processDualCamRefocus() not suported. Ignore");
                    } else {
                        LOG.W("CameraController", "processDualCamRefocus() process+");
                        ByteBuffer buf_Disparity = dualCamEngine.processRefocusNV21AndGetDisparityMap(autoHdrParameter.getDualCamRefocusParams());
                        LOG.W("CameraController", "processDualCamRefocus() process-");

                        // if JNI refocus failed => don't encode and save useless images
                        if (buf_Disparity != null && buf_Disparity.capacity() != 0) {
                            if(DebugModeParamsManager.isEnableDebugMode()
                                    && DebugModeParamsManager.isDualCam_TestData_LoadTestFrame()) {

                                Path OriSaveFilePath = autoHdrParameter.getSaveFileCandidatePath();

                                int imgWidth = autoHdrParameter.getDualCamRefocusParams().nImgWidth;
                                int imgHeight = autoHdrParameter.getDualCamRefocusParams().nImgHeight;
                                byte [] Buffer_Y = new byte[imgWidth * imgHeight];
                                byte [] Buffer_VU = new byte[imgWidth * imgHeight / 2];
                                int ImgOrientation = DebugModeParamsManager.getDualCam_TestData_Orientation();

                                // Save the Main Image ( ori )
                                Path ImgSaveFilePath = new Path(OriSaveFilePath.directoryPath, OriSaveFilePath.fileName.replace(".jpg", "_ori.jpg"));
                                // Works on a clone, so the orientation, mirror and path set for
                                // this file leave the caller's parameter untouched.
                                AutoHdrParameter autoHdrParameter_MainImg = (AutoHdrParameter) autoHdrParameter.clone();
                                autoHdrParameter_MainImg.setCaptureOrientation(ImgOrientation);
                                autoHdrParameter_MainImg.setSaveMirror(false);
                                autoHdrParameter_MainImg.setSaveFileCandidatePath(ImgSaveFilePath);
                                // Rewinds before the bulk get, which reads from the current
                                // position and advances it.
                                autoHdrParameter.getDualCamRefocusParams().MainImage.PlaneY.YuvBuffer.position(0);
                                autoHdrParameter.getDualCamRefocusParams().MainImage.PlaneY.YuvBuffer.get(Buffer_Y);
                                autoHdrParameter.getDualCamRefocusParams().MainImage.PlaneVU.YuvBuffer.position(0);
                                autoHdrParameter.getDualCamRefocusParams().MainImage.PlaneVU.YuvBuffer.get(Buffer_VU);

                                EncodeNV21OnService(
                                        Buffer_Y,
                                        0,
                                        Buffer_VU,
                                        0,
                                        imgWidth, imgHeight, imgWidth,
                                        autoHdrParameter_MainImg);

                                // Save the Main Image ( refocus )
                                Path ImgSaveFilePath1 = new Path(OriSaveFilePath.directoryPath, OriSaveFilePath.fileName.replace(".jpg", "_Refocus.jpg"));
                                AutoHdrParameter autoHdrParameter_RefocusImg = (AutoHdrParameter) autoHdrParameter.clone();
                                autoHdrParameter_RefocusImg.setCaptureOrientation(ImgOrientation);
                                autoHdrParameter_RefocusImg.setSaveMirror(false);
                                autoHdrParameter_RefocusImg.setSaveFileCandidatePath(ImgSaveFilePath1);
                                autoHdrParameter.getDualCamRefocusParams().RefocusedImage.PlaneY.YuvBuffer.position(0);
                                autoHdrParameter.getDualCamRefocusParams().RefocusedImage.PlaneY.YuvBuffer.get(Buffer_Y);
                                autoHdrParameter.getDualCamRefocusParams().RefocusedImage.PlaneVU.YuvBuffer.position(0);
                                autoHdrParameter.getDualCamRefocusParams().RefocusedImage.PlaneVU.YuvBuffer.get(Buffer_VU);

                                EncodeNV21OnService(
                                        Buffer_Y,
                                        0,
                                        Buffer_VU,
                                        0,
                                        imgWidth, imgHeight, imgWidth,
                                        autoHdrParameter_RefocusImg);

                                // Save the Disparity map
                                byte [] saveDispbuf = new byte[buf_Disparity.capacity()];
                                // Reads capacity() bytes from the current position. The buffer
                                // therefore has to sit at position 0 with limit equal to capacity,
                                // or this throws and the catch below skips the rest.
                                buf_Disparity.get(saveDispbuf);
                                DualCamEngine.saveFile(OriSaveFilePath.directoryPath + "/" + OriSaveFilePath.fileName.replace(".jpg", "_DispMap"),
                                        saveDispbuf);
                            } else {
                                Path OriSaveFilePath = autoHdrParameter.getSaveFileCandidatePath();

                                // Save the Main Image ( ori )
                                Path MainImgSaveFilePath = new Path(OriSaveFilePath.directoryPath, OriSaveFilePath.fileName.replace(".jpg", "_ori.jpg"));
                                LOG.W("CameraController", "processDualCamRefocus() encode oriImage+");
                                AutoHdrParameter autoHdrParameter_MainImg = (AutoHdrParameter) autoHdrParameter.clone();

                                // Keep the user's mirror/orientation settings
                                autoHdrParameter_MainImg.setSaveFileCandidatePath(MainImgSaveFilePath);

                                // Rewinds all three planes so the encoder reads each one from its
                                // start.
                                jpegImageResult.listImage.get(0).getPlanes()[0].getBuffer().position(0);
                                jpegImageResult.listImage.get(0).getPlanes()[1].getBuffer().position(0);
                                jpegImageResult.listImage.get(0).getPlanes()[2].getBuffer().position(0);

                                EncodeNV21OnService(
                                        jpegImageResult.listImage.get(0),
                                        autoHdrParameter_MainImg);

                                // Save the Disparity map
                                LOG.W("CameraController", "processDualCamRefocus() save disparity map");
                                byte [] saveDispbuf = new byte[buf_Disparity.capacity()];
                                buf_Disparity.get(saveDispbuf);
                                DualCamEngine.saveFile(OriSaveFilePath.directoryPath + "/" + OriSaveFilePath.fileName.replace(".jpg", "_DispMap"),
                                        saveDispbuf);

                                LOG.W("CameraController", "processDualCamRefocus() copy refocus image");

                                // Replace the main image with the refocused image
                                autoHdrParameter.getDualCamRefocusParams().RefocusedImage.copyToImage (jpegImageResult.listImage.get(0));
                            }
                        }
                    }
                }
            }
        } catch(Exception ex) {
            // Every failure, including a sub index out of range, is logged and swallowed. Files
            // already written stay written, and the main image may be left unreplaced.
            LOG.E("CameraController", "processDualCamRefocus() - exception:" + ex);
        }
    }

    private static class EV_Table_Calculator {
        /**
         * Entry i holds 2^((i - 30) / 10), so one step is a tenth of an EV. Index 0 gives 0.125 =
         * 2^-3, index 30 gives 1.0 and index 40 gives 2.0.
         */
        private static final float[] EV_Table = {
                0.125f, 0.134f, 0.1436f, 0.1539f, 0.1649f, // -30, -29, -28, -27, -26
                0.1768f, 0.1895f, 0.2031f, 0.2176f, 0.2333f, // -25, -24, -23, -22, -21
                0.25f, 0.2679f, 0.2872f, 0.3078f, 0.3299f, // -20, -19, -18, -17, -16
                0.3536f, 0.3789f, 0.4061f, 0.4353f, 0.4665f, // -15, -14, -13, -12, -11
                0.5f, 0.5359f, 0.5743f, 0.6156f, 0.6598f, // -10, -9, -8, -7, -6
                0.7071f, 0.7579f, 0.8123f, 0.8706f, 0.933f, // -5, -4, -3, -2, -1
                1.0f, 1.0718f, 1.1487f, 1.2311f, 1.3195f, // 0, 1, 2, 3, 4
                1.4142f, 1.5157f, 1.6245f, 1.7411f, 1.8661f, // 5, 6, 7, 8, 9
                2.0f, 2.1435f, 2.2974f, 2.4623f, 2.639f, // 10, 11, 12, 13, 14
                2.8284f, 3.0314f, 3.249f, 3.4822f, 3.7321f, // 15, 16, 17, 18, 19
                4.0f, 4.2871f, 4.5948f, 4.9246f, 5.278f, // 20, 21, 22, 23, 24
                5.6569f, 6.0629f, 6.498f, 6.9644f, 7.4643f, // 25, 26, 27, 28, 29
                8.0f // 30
        };


        public static float getValue(int EV) {
            // Out-of-range EVs are clamped: -45 returns 0.125 and 40 returns 8.0.
            int nEV_Table_Index = EV + 30;

            if (nEV_Table_Index < 0) {
                nEV_Table_Index = 0;
            }

            if (nEV_Table_Index >= EV_Table.length) {
                nEV_Table_Index = EV_Table.length - 1;
            }

            return EV_Table[nEV_Table_Index];
        }

        public static int getEV(float value) {
            int retIndex = 0;
            float fValueDiff = Float.MAX_VALUE;
            for(int i = 0;i < EV_Table.length;i++) {
                // Strict less-than keeps the lower EV on a tie. For example, 1.1 is 0.0282 from
                // 1.0718 and 0.0487 from 1.1487, so it maps to EV 1. Values past either end map to
                // -30 or 30, and NaN never compares smaller, so it returns -30.
                if (Math.abs(EV_Table[i] - value) < fValueDiff) {
                    retIndex = i;
                    fValueDiff = Math.abs(EV_Table[i] - value);
                }
            }

            return retIndex - 30;
        }
    }

    public class PreviewExposureCompensationResult {
        public double dExposureCompensation = 0;
        public double dTargetExposureTime = 0;
        public double dTargetISO = 0;

        @Override
        public String toString() {
            return String.format("ExpComp:%f ExpTime: %f ISO: %f",
                    dExposureCompensation,
                    dTargetExposureTime,
                    dTargetISO);
        }
    }

    public class TakePictureParams {
        public int[] manualWhitebalance = null;
        public Integer manualEV = null;
        public Integer manualISO = null;
        public Long manualISO_TargetShutterSpeed = null;
        public Long manualShutterSpeed = null;
        public Integer manualShutterSpeed_TargetISO = null;
        public Float manualFocusDistance = null;
        public Rect rectZoomCrop = null;
    }

    public interface MonitorVariable_ValueChangedCallback<T> {
        void onValueChanged(T oldValue, T newValue);
    }

    private class MonitorVariable<T> {
        private T mValue;
        private String mName;
        private MonitorVariable_ValueChangedCallback<T> cb;

        public MonitorVariable(String name) {
            mName = name;
        }

        public MonitorVariable(String name, MonitorVariable_ValueChangedCallback callback) {
            mName = name;
            cb = callback;
        }

        public void set(T newValue) {
            // A null newValue throws here. The first non-null set always fires the callback with
            // oldValue null.
            if (!newValue.equals(mValue)) {
                LOG.V("CameraController","MonitorVariable " + mName + " changed from " + mValue + " to " + newValue);
                if (cb != null) {
                    // The callback runs before mValue is updated, so the variable still holds the
                    // old value during the callback.
                    cb.onValueChanged(mValue, newValue);
                }
                mValue = newValue;
            }
        }

    }

    private class ExtraExifInfo {
        int ISO = 0;
        int ISP_ISO = 0;
        long ExposureTime = 0;
    }

    private class ReprocessTagInfo
    {
        int nID = 0;
        long tagId = -1;
        boolean isTriggerByBurstShot = false; // is from Burst shot
        Cam2CacheImageManager.ImageResult imageResult_Jpeg = null; // result from jpeg
        long jpegTimeStamp = 0; // timestamp of image from final Jpeg
        CaptureHandle captureHandle = null;
        AutoHdrParameter autoHdrParameter = null;
        ExtraExifInfo extraExifInfo = null; // some parameter of exif
    }

    // Compares two {@code Size}s based on their areas.
    static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Helper class to manage auto closeable resources by reference counting.
     * The wrapped object is closed when the reference count drops below zero.
     * @param <T> The specific instanceof AutoClosable we want to reference for closing.
     */
    public static class RefCountedAutoCloseable<T extends AutoCloseable> implements AutoCloseable {
        private T mObject;
        private long mRefCount = 0;

        /**
         * Constructs a new {@link RefCountedAutoCloseable }, with an initial reference count.
         */
        public RefCountedAutoCloseable(T object) {
            if (object == null) throw new NullPointerException();
            mObject = object;
        }

        /**
         * Increments the reference count and returns the wrapped object.
         *
         * @return the wrapped object, or null if the object has been released.
         */
        public synchronized T getAndRetain() {
            // A negative count means the object is already closed. Retaining then returns null and
            // leaves the count alone.
            if (mRefCount < 0) {
                return null;
            }
            mRefCount++;
            return mObject;
        }

        /**
         * Returns the wrapped object.
         *
         * @return the wrapped object, or null if the object has been released.
         */
        public synchronized T get() {
            return mObject;
        }

        @Override
        public synchronized void close() {
            // Once the count has gone negative, further close() calls do nothing.
            if (mRefCount >= 0) {
                mRefCount--;
                if (mRefCount < 0) {
                    try {
                        LOG.V("CameraController","RefCountedAutoCloseable close():");
                        mObject.close();
                    } catch (Exception e) {
                        // A failing close is rethrown unchecked. The finally still drops the
                        // reference, so the object counts as released either way.
                        throw new RuntimeException(e);
                    } finally {
                        mObject = null;
                    }
                }
            }
        }
    }

}
