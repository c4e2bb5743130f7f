/*
 * Runs a one-shot dual-camera refocus: processRefocusNV21AndGetDisparityMap checks a
 * DualCamRefocusParams, creates a native object, and feeds it the image sizes and strides,
 * calibration bytes, and the main and sub NV21 planes. It then reads back a disparity buffer and
 * passes it, with the main planes, to the native refocus step together with the refocused image's
 * planes. The native handle in mNative is only meaningful during that call. Every native step
 * takes it, so create must come first and deinitialize and delete must come last. The calibration
 * data, angle and float parameter use fixed defaults unless debug test-data mode supplies
 * overrides. loadFile and saveFile are static helpers that move byte arrays to and from files.
 */
package com.htc.camera2.DualCam;

import com.htc.camera2.DebugModeParamsManager;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.LOG;
import com.htc.camera2.hdr.ImageUtil;
import com.htc.camera2.io.FileUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class DualCamEngine
{
    /**
     * Although this field is static, the constructor reassigns it, and the static loadFile and
     * saveFile also log with it.
     */
    private static String TAG = "DualCamEngine";
    /**
     * Only JniResult_OK is ever compared against, so any other return from a native call counts as
     * failure.
     */
    private final int JniResult_OK = 0;
    private final int JniResult_ERROR = -1;


    // Native cpp pointer
    private long mNative = 0;

    /**
     * The native version is queried only when the feature is supported, so on other devices the
     * constructor makes no native call.
     */
    public DualCamEngine(){
        TAG = "DualCamEngine";
        if(isSupported()){
            LOG.W(TAG,"DualCamEngine() version is "+ nativeGetVersion());
        }
        mNative = 0;
    }

    /**
     * Gates the whole pipeline: processRefocusNV21AndGetDisparityMap returns null before creating
     * any native object when this is false.
     */
    public boolean isSupported(){
            return FeatureConfig.isSupportedDualCam_ArcSoft();
    }

    private final native long createNativeObject(boolean isEnableLogLevel);
    private final native void deleteNativeObject(long handle);

    private final native static String nativeGetVersion();

    /**
     * Callers treat any return other than JniResult_OK as failure and stop the pipeline at that
     * step.
     */
    private final static native int nativeInitialize(long handle, int nInitParam);
    private final static native int nativeDeinitialize(long handle);
    private final static native int nativeSetCameraImageInfo(long handle, DualCamParam_CameraImageInfo
            jniCameraImageInfo);
    private final static native int nativeSetCaliData(long handle, byte[] caliData);
    private final static native int nativeCalcDisparityData(long handle,ByteBuffer mainFrameY, ByteBuffer mainFrameVU,
                                                            ByteBuffer subFrameY, ByteBuffer subFrameVU, DualCamParam_Calc_Disparity
                                                                jniParamCalcDisparity);
    /**
     * This is called only after nativeCalcDisparityData succeeds, and the caller treats a null
     * result or a zero-capacity buffer as failure.
     */
    private final static native ByteBuffer nativeGetDisparityData(long handle);
    /**
     * The disparity buffer comes first, then the main Y and VU planes and the refocus settings;
     * the refocused image's two planes are the last two arguments.
     */
    private final static native int nativeProcessRefocus(long handle,
            ByteBuffer dispBuf,
            ByteBuffer inputMainFrame_Y,
            ByteBuffer inputMainFrame_VU,
            DualCamParam_Refocus jniParamRefocus,
            ByteBuffer outputMainFrame_Y,
            ByteBuffer outputMainFrame_VU);

    /**
     * This plain field holder is passed to nativeSetCameraImageInfo. The full sizes come from the
     * ISP dimensions, while the working sizes and strides come from the images being processed.
     */
    private static class DualCamParam_CameraImageInfo
    {
        public int nSubCamFullWidth;
        public int nSubCamFullHeight;
        public int nMainCamFullWidth;
        public int nMainCamFullHeight;

        public int nMainCamWidth;
        public int nMainCamHeight;
        public int nMainCamStride_Y;
        public int nMainCamStride_VU;

        public int nSubCamWidth;
        public int nSubCamHeight;
        public int nSubCamStride_Y;
        public int nSubCamStride_VU;
    }

    /**
     * These fields are filled from nRefocusPointX, nRefocusPointY and nRefocusBlurLevel, which
     * isValid has already range-checked.
     */
    private static class DualCamParam_Refocus
    {
        public int nFocusPosX;
        public int nFocusPosY;
        public int nBlurIntensity; // range: [0~100]
    }

    /**
     * Carries the getImageDegree and getFOV results to nativeCalcDisparityData.
     */
    private static class DualCamParam_Calc_Disparity
    {
        public int nImgDegree;
        public float fMaxFOV;
    }

    /**
     * Reads the whole calibration file, or a debug-mode path instead. A null result from loadFile
     * makes the pipeline stop before nativeSetCaliData.
     */
    private byte[] getCalibrationData()
    {
        String CalibrationPath = "/system/etc//htc_dualcam_cal_data";
        if( DebugModeParamsManager.isEnableDebugMode() && DebugModeParamsManager.isDualCam_TestData_LoadTestFrame()) {
            CalibrationPath = DebugModeParamsManager.getDualCam_TestData_CalibrationPath();
        }
        return loadFile(CalibrationPath,0,0); // load complete file
    }

    /**
     * Both debug flags must be set for the test value to replace the fixed 80.6.
     */
    private float getFOV(){

        if( DebugModeParamsManager.isEnableDebugMode() && DebugModeParamsManager.isDualCam_TestData_LoadTestFrame())
            return DebugModeParamsManager.getDualCam_TestData_FOV();
        return 80.6f;
    }

    /**
     * Both debug flags must be set for the test value to replace the fixed 270.
     */
    private int getImageDegree(){

        if( DebugModeParamsManager.isEnableDebugMode() && DebugModeParamsManager.isDualCam_TestData_LoadTestFrame())
            return DebugModeParamsManager.getDualCam_TestData_ImageDegree();
        return 270;
    }

    /**
     * Skips start bytes and then reads length bytes, or reads the whole file length when length is
     * 0. It returns null on a short read or on any exception. When the file is missing, it returns
     * the allocated array unfilled (all zeros), which is empty if length is also 0.
     */
    public static byte[] loadFile(String filename, int start, int length)
    {
        byte[] retByteBuf = null;
        BufferedInputStream bis = null;
        try
        {
            File file = new File(filename);

            // File.length() gives 0 for a missing file, which is why length 0 on a missing file
            // yields an empty array.
            int nFileLength = (int)file.length();

            LOG.E(TAG, "loadFile() - file length:" + nFileLength + " [" + start + "," + length + "]");
            int TotalLength = 0;
            if(length != 0)
                TotalLength = length;
            else
                TotalLength = nFileLength;

            // The array is allocated before the existence check, which is why a missing file
            // returns this array instead of null.
            retByteBuf = new byte[ TotalLength ];
            if(file.exists())
            {
                bis =  new BufferedInputStream(new FileInputStream(file));
                bis.skip(start);
                LOG.E(TAG, "loadFile() - available:" + bis.available());
                // A single read call must fill the whole buffer; for example, asking for 1024
                // bytes and getting 900 makes the method return null rather than a partial array.
                int nRead = bis.read(retByteBuf,0,retByteBuf.length);
                if(nRead < retByteBuf.length)
                {
                    LOG.E(TAG, "loadFile() - short read:" + nRead);
                    retByteBuf = null;
                }
            }
            else
            {
                LOG.E(TAG, "loadFile() - file is not exist");
            }
        }
        catch (Exception e)
        {
            LOG.E(TAG, "loadFile() - ex:" + e);
            retByteBuf = null;
        }
        finally
        {
            FileUtility.closeSilently(bis);
        }
        return retByteBuf;
    }


    /**
     * Creates or overwrites filename with buf. Every exception is only logged, including the one
     * thrown when buf is null.
     */
    public static void saveFile( String filename, byte buf[])
    {
        FileOutputStream outfile = null;
        try
        {
            File file = new File(filename);

            LOG.E(TAG, "saveFile() - buffer length:" + buf.length);

            if(file != null)
            {
                outfile = new FileOutputStream(file);
                outfile.write(buf);
                outfile.flush();
            }
            else
            {
                LOG.E(TAG, "saveFile() - file is not exist");
            }
        }
        catch (Exception e)
        {
            LOG.E(TAG, "saveFile() - ex:" + e);
        }
        finally
        {
            FileUtility.closeSilently(outfile);
        }
    }


    /**
     * Returns null when the feature is unsupported, when the parameters are invalid, or when any
     * step up to fetching the disparity fails. If only nativeProcessRefocus fails, the disparity
     * buffer is still returned.
     */
    public ByteBuffer processRefocusNV21AndGetDisparityMap(DualCamRefocusParams paramRefocus){

        ByteBuffer retDispMapBuf = null;

        // The dump runs before the support and validity checks, so it happens even when the call
        // later returns null.
        if( DebugModeParamsManager.isEnableDebugMode() && DebugModeParamsManager.isDualCam_DumpRefocusSrcYUVFrame() ) {

            LOG.W(TAG, "processRefocusNV21AndGetDisparityMap() Debug mode. Dump main frame");

            int width = paramRefocus.MainImage.Width;
            int height = paramRefocus.MainImage.Height;
            ImageUtil.DumpNV21YUVFrame_ByteBuffer(String.format("RefocusMain_%sX%s.yuv", width,height),
                    paramRefocus.MainImage.PlaneY.YuvBuffer, paramRefocus.MainImage.PlaneVU.YuvBuffer,
                    width , height, paramRefocus.MainImage.PlaneY.RowStride,false);
            LOG.W(TAG, "processRefocusNV21AndGetDisparityMap() Debug mode. Dump sub frame");

            width = paramRefocus.SubImage.Width;
            height = paramRefocus.SubImage.Height;
            ImageUtil.DumpNV21YUVFrame_ByteBuffer(String.format("RefocusSub_%sX%s.yuv", width,height),
                    paramRefocus.SubImage.PlaneY.YuvBuffer, paramRefocus.SubImage.PlaneVU.YuvBuffer,
                    width , height, paramRefocus.SubImage.PlaneY.RowStride,false);
        }

        if(!isSupported()){
            LOG.W(TAG,"processRefocusNV21AndGetDisparityMap() DualCam_ArcSoft is not suported");
            return retDispMapBuf;
        }

        if( ! paramRefocus.isValid()){
            LOG.W(TAG,"processRefocusNV21AndGetDisparityMap() paramRefocus is invalid" );
            return retDispMapBuf;
        }

        LOG.V(TAG, "processRefocusNV21AndGetDisparityMap() createNativeObject");
        // From here on, every path reaches nativeDeinitialize and deleteNativeObject; LOG.DEBUG is
        // passed as the native logging flag.
        mNative = createNativeObject(LOG.DEBUG);

        // Every failure breaks out so that the native object is always released below
        do
        {
            LOG.V(TAG, "processRefocusNV21AndGetDisparityMap() nativeInitialize");
            int nRet = nativeInitialize(mNative, 0);
            if( nRet != JniResult_OK ){
                LOG.E(TAG,"processRefocusNV21()" +
                        " nativeInitialize fail");
                break;
            }

            LOG.V(TAG, "processRefocusNV21AndGetDisparityMap() nativeSetCameraImageInfo");
            int nImgWidth = paramRefocus.nImgWidth;
            int nImgHeight = paramRefocus.nImgHeight;

            DualCamParam_CameraImageInfo jniCamImgInfo = new DualCamParam_CameraImageInfo();
            jniCamImgInfo.nMainCamFullWidth = paramRefocus.nImgIspWidth_Main;
            jniCamImgInfo.nMainCamFullHeight = paramRefocus.nImgIspHeight_Main;
            jniCamImgInfo.nSubCamFullWidth = paramRefocus.nImgIspWidth_Sub;
            jniCamImgInfo.nSubCamFullHeight = paramRefocus.nImgIspHeight_Sub;

            // The sub camera gets the same working width and height as the main camera; only the
            // strides are taken per image.
            jniCamImgInfo.nMainCamWidth = paramRefocus.nImgWidth;
            jniCamImgInfo.nMainCamHeight = paramRefocus.nImgHeight;
            jniCamImgInfo.nMainCamStride_Y= paramRefocus.MainImage.PlaneY.RowStride;
            jniCamImgInfo.nMainCamStride_VU= paramRefocus.MainImage.PlaneVU.RowStride;

            jniCamImgInfo.nSubCamWidth = paramRefocus.nImgWidth;
            jniCamImgInfo.nSubCamHeight = paramRefocus.nImgHeight;
            jniCamImgInfo.nSubCamStride_Y= paramRefocus.SubImage.PlaneY.RowStride;
            jniCamImgInfo.nSubCamStride_VU= paramRefocus.SubImage.PlaneVU.RowStride;

            nRet = nativeSetCameraImageInfo( mNative, jniCamImgInfo);
            if( nRet != JniResult_OK ){
                LOG.E(TAG,"processRefocusNV21AndGetDisparityMap()" +
                        " nativeSetCameraImageInfo fail");
                break;
            }

            LOG.V(TAG, "processRefocusNV21AndGetDisparityMap() nativeSetCaliData");
            // The calibration file is read from disk on every call.
            byte[] caliData = getCalibrationData();
            if( caliData == null ){
                LOG.E(TAG,"processRefocusNV21AndGetDisparityMap()" +
                        " getCalibrationData fail");
                break;
            }
            nRet = nativeSetCaliData( mNative, caliData );
            if( nRet != JniResult_OK ){
                LOG.E(TAG,"processRefocusNV21AndGetDisparityMap()" +
                        " nativeSetCaliData fail");
                break;
            }


            LOG.V(TAG, "processRefocusNV21AndGetDisparityMap() nativeCalcDisparityData");
            // ByteBuffer position is shared state, so resetting all four input planes here means
            // earlier relative reads or writes leave no offset behind when the buffers go to
            // native code.
            paramRefocus.MainImage.PlaneY.YuvBuffer.position(0);
            paramRefocus.MainImage.PlaneVU.YuvBuffer.position(0);

            paramRefocus.SubImage.PlaneY.YuvBuffer.position(0);
            paramRefocus.SubImage.PlaneVU.YuvBuffer.position(0);

            DualCamParam_Calc_Disparity jniParamCalcDisparity = new DualCamParam_Calc_Disparity();
            jniParamCalcDisparity.nImgDegree = getImageDegree();
            jniParamCalcDisparity.fMaxFOV =  getFOV();
            nRet = nativeCalcDisparityData( mNative, paramRefocus.MainImage.PlaneY.YuvBuffer,paramRefocus.MainImage.PlaneVU.YuvBuffer,
                    paramRefocus.SubImage.PlaneY.YuvBuffer, paramRefocus.SubImage.PlaneVU.YuvBuffer, jniParamCalcDisparity );
            if( nRet != JniResult_OK ){
                LOG.E(TAG,"processRefocusNV21AndGetDisparityMap()" +
                        " nativeCalcDisparityData fail");
                break;
            }

            LOG.V(TAG, "processRefocusNV21AndGetDisparityMap() nativeGetDisparityData");
            // A zero-capacity buffer is logged as a failure, but it stays in retDispMapBuf and is
            // what the method returns.
            retDispMapBuf = nativeGetDisparityData(mNative);
            if( retDispMapBuf == null || retDispMapBuf.capacity() == 0 ){
                LOG.E(TAG,"processRefocusNV21AndGetDisparityMap()" +
                        " nativeGetDisparityData dispBuf "+( (retDispMapBuf == null)?"is null":"length 0" ) );
                break;
            }

            DualCamParam_Refocus jniParamRefocus = new DualCamParam_Refocus();
            jniParamRefocus.nFocusPosX = paramRefocus.nRefocusPointX;
            jniParamRefocus.nFocusPosY = paramRefocus.nRefocusPointY;
            jniParamRefocus.nBlurIntensity = paramRefocus.nRefocusBlurLevel;

            // The outcome of this step is seen only in the log, because the method returns the
            // disparity buffer either way.
            nRet = nativeProcessRefocus(mNative, retDispMapBuf,paramRefocus.MainImage.PlaneY.YuvBuffer,
                    paramRefocus.MainImage.PlaneVU.YuvBuffer,jniParamRefocus,
                    paramRefocus.RefocusedImage.PlaneY.YuvBuffer,paramRefocus.RefocusedImage.PlaneVU.YuvBuffer);
            if( nRet != JniResult_OK ){
                LOG.E(TAG,"processRefocusNV21AndGetDisparityMap()" +
                        " nativeProcessRefocus fail");
                break;
            }
        } while (false);

        LOG.V(TAG, "processRefocusNV21AndGetDisparityMap() nativeDeinitialize");
        // This runs even when nativeInitialize failed, since every break lands here.
        nativeDeinitialize(mNative);
        LOG.V(TAG, "processRefocusNV21AndGetDisparityMap() deleteNativeObject");
        deleteNativeObject(mNative);
        return retDispMapBuf;
    }

}
