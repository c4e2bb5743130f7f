/*
 * Wraps a native multi-frame YUV engine behind a Java object that owns one native handle
 * (mNative), created in the constructor and released in deInitialize. A capture fills the public
 * m_InitParam and passes that same instance back to setParams and initialize, both of which reject
 * any other object. Frames arrive through feedYuvData or feedImageByteBuffer. preProcessing hands
 * the output Image's plane buffers to native code, and generatePhotoSolidOutput runs the native
 * step. Every engine call turns a nonzero native status into a RuntimeException whose text comes
 * from showErrorMessage. deInitialize frees the buffers kept in m_YuvDataList and zeroes the
 * handle.
 */
package com.htc.camera2.hdr;

import android.media.Image;

import com.htc.camera2.Cam2CacheImageManager;
import com.htc.camera2.DebugModeParamsManager;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.LOG;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class PhotoSolidEngine {

    /**
     * Because this is a final true constant, the check-settings logging block at the end of
     * setParams runs on every call.
     */
    public static final Boolean DEBUG_FLAG = true;
    public static Boolean DUMP_FRAMES = false;

    /**
     * Evaluated once, when the class is initialized, from the debug-mode setting: 1 when the debug
     * UI flag is on and 0 otherwise. The same value is passed to every
     * nativeGeneratePhotoSolidOutput call for the life of the process.
     */
    public static final int ALLOW_TUNING = DebugModeParamsManager.isAutoHDR_EnablePhotoSolidDebugUI()? 1:0;

    /**
     * Public, non-final defaults that other code can overwrite at run time. The input count of 10
     * sits above the merge count of 7, so a capture can feed more frames than it merges.
     */
    public static int PHOTOSOLID_input_num = 10;
    public static int PHOTOSOLID_merge_num = 7;

    public static int PHOTOSOLID_y_nr_level = 3;
    public static int PHOTOSOLID_y_nr_level_with_detail = 0;
    public static int PHOTOSOLID_c_nr_level = 3;
    public static int PHOTOSOLID_sharpness = 500;
    public static int PHOTOSOLID_obc = 1;
    public static int PHOTOSOLID_auto_scaling = 0;
    public static int PHOTOSOLID_gain = 100;
    public static int PHOTOSOLID_gamma = 100;
    public static int PHOTOSOLID_saturation = 1024;
    public static int PHOTOSOLID_contrast = 0;

    /**
     * Read once from FeatureConfig at class initialization, so later configuration changes do not
     * reach it.
     */
    public static final int PHOTOSOLID_ADDITIONAL_INPUT_NUM = FeatureConfig.getPhotoSolidAdditionInputNum();

    /**
     * Parameter block that is handed whole to nativeInitialize. setParams reads its fields one by
     * one for the individual native setters, and the debug log prints them back.
     */
    public static class InitParam {
        public InitParam() {

            // Each per-level array has exactly 7 entries. setParams sends only index 0 of each to
            // native code, while the debug loop in setParams prints all 7 of them.
            y_nr_level = new int[7];

            y_nr_level_with_detail = new int[7];

            c_nr_level = new int[7];

            sharpness = new int[7];
        }
        /**
         * Holds an ImageFormat.value. Only YVU420_SEMIPLANAR (1) and YUV420_SEMIPLANAR (0) make
         * the feed and preProcessing code pick image planes.
         */
        public int format;
        public int number_input;
        public int number_merge;
        public int width;
        public int height;
        public int auto_scaling;
        public int obc;
        public int gain;
        public int gamma;
        public int saturation;
        public int contrast;
        public int[] y_nr_level;
        public int[] y_nr_level_with_detail;
        public int[] c_nr_level;
        public int[] sharpness;
        public int y_stride;
        public int uv_stride;
        public int version;
    }

    /**
     * Maps each layout to the integer that is stored in InitParam.format and sent to
     * nativeSetImageFormat.
     */
    public enum ImageFormat {
        YUV420_SEMIPLANAR   (0),
        YVU420_SEMIPLANAR   (1),
        YUV420_PLANAR       (2),
        YUV422_YUYV         (3),
        YUV422_YVYU         (4),
        YUV422_VYUY         (5),
        YUV422_UYVY         (6);

        public final int value;
        ImageFormat(int value) {
            this.value = value;
        }
    }

    private String TAG;
    /**
     * Zero means no native object. The constructor refuses a zero result, and deInitialize sets
     * the field back to zero after deleting the object.
     */
    private long mNative = 0; // pointer to the native PhotoSolid object
    /**
     * Pairs a byte-array frame, turned into a ByteBuffer by ImageUtil.createByteBuffer, with its
     * input slot number. The buffer is later released with ImageUtil.freeByteBuffer.
     */
    private class YuvData {
        public ByteBuffer m_Yuv;
        public int m_Index;
        YuvData(byte[] yuvData, int index) {
            m_Yuv = ImageUtil.createByteBuffer(yuvData);
            m_Index = index;
        }
    }

    /**
     * Holds every buffer passed to nativeFeedYuvData, so each stays reachable until deInitialize
     * frees it and empties the list.
     */
    private ArrayList<YuvData> m_YuvDataList = new ArrayList<YuvData>();
    private int m_InputIndex = 0;
    public InitParam m_InitParam;
    public Cam2CacheImageManager.ImageResult m_InputImageResult = null;
    public Cam2CacheImageManager.ImageResult m_OutputImageResult = null;
    private Long m_StartCaptureTime;

    /**
     * The timestamp does two jobs: it makes the log tag unique per capture, and it is the start
     * point for the duration logged in deInitialize.
     */
    public PhotoSolidEngine(long startCaptureTime, Cam2CacheImageManager.ImageResult inputImageResult, Cam2CacheImageManager.ImageResult outputImageResult){
        TAG = "PhotoSolidEngine_"+startCaptureTime;

        // LOG.DEBUG is passed as the native object's output_log switch. A zero handle aborts
        // construction, so any instance that exists starts out with a nonzero handle.
        mNative = createNativeObject(LOG.DEBUG);
        if(mNative == 0) {
            LOG.E(TAG, "mNative == 0, error");
            throw new RuntimeException("Create PhotoSolid object failed");
        }

        m_InputIndex = 0;

        m_InitParam = new InitParam();
        m_InputImageResult = inputImageResult;
        m_OutputImageResult = outputImageResult;
        // deInitialize subtracts startCaptureTime from System.currentTimeMillis(), so the
        // duration log is only meaningful if it is a millisecond timestamp.
        m_StartCaptureTime = startCaptureTime;
        LOG.W(TAG, "Start to capture PhotoSolid");
    }

    // Get Version
    public static String getVersion(){
        // Static and needs no handle, so it can be called before any engine exists. setParams also
        // logs its result.
        return nativeGetVersion();
    }

    /**
     * Converts a native status code into log text; status 0 (success) never reaches here, because
     * every caller checks ret != 0 first. For example, showErrorMessage(3) falls to the default
     * branch and yields "PhotoSolid - Error: UNKNOWN ERROR - 3".
     */
    public static String showErrorMessage(int error) {
        String Error_Message;
        switch (error) {
            case 1:
                Error_Message = "PhotoSolid - Error: MORPHO_PHOTOSOLID_STATUS_DOPROCESS";
                break;

            case 2:
                Error_Message = "PhotoSolid - Error: MORPHO_PHOTOSOLID_STATUS_CANCELED";
                break;

            case 8:
                Error_Message = "PhotoSolid - Error: MORPHO_PHOTOSOLID_STATUS_SUSPENDED";
                break;

            case -2147483648:
                Error_Message = "PhotoSolid - Error: MORPHO_PHOTOSOLID_STATUS_ERROR_GENERAL_ERROR";
                break;

            case -2147483647:
                Error_Message = "PhotoSolid - Error: MORPHO_PHOTOSOLID_STATUS_ERROR_PARAM";
                break;

            case -2147483646:
                Error_Message = "PhotoSolid - Error: MORPHO_PHOTOSOLID_STATUS_ERROR_STATE";
                break;

            case -2147483644:
                Error_Message = "PhotoSolid - Error: MORPHO_PHOTOSOLID_STATUS_ERROR_MALLOC";
                break;

            case -2147483640:
                Error_Message = "PhotoSolid - Error: MORPHO_PHOTOSOLID_STATUS_ERROR_IO";
                break;

            case -2147483632:
                Error_Message = "PhotoSolid - Error: MORPHO_PHOTOSOLID_STATUS_ERROR_UNSUPPORTED";
                break;

            case -2147483616:
                Error_Message = "PhotoSolid - Error: MORPHO_PHOTOSOLID_STATUS_NOT_FOUND";
                break;

            case -2147483584:
                Error_Message = "PhotoSolid - Error: MORPHO_PHOTOSOLID_STATUS_INTERNAL";
                break;

            case -1073741824:
                Error_Message = "PhotoSolid - Error: MORPHO_PHOTOSOLID_STATUS_ERROR_UNKNOWN";
                break;

            default:
                Error_Message = "PhotoSolid - Error: UNKNOWN ERROR - " + error;
                break;
        }
        return Error_Message;
    }

    /**
     * Drops the parameter block and the input counter. After this, any method that reads
     * m_InitParam.format or m_InitParam's other fields will find null.
     */
    private void resetParams(){
        m_InitParam = null;
        m_InputIndex = 0;
    }

    // Feed YUV data to native code
    public int feedYuvData(byte[] yuv, int input_num, int max_input_num) {
        // This start value is returned as-is, without throwing, when yuv is null or the slot is
        // out of range; showErrorMessage maps it to the MALLOC text. For example, with
        // max_input_num 10, slot 9 is fed but slot 10 only logs and returns this code.
        int ret = -2147483644;
        if(null == yuv) {
            LOG.E(TAG, "feedYuvData() - Yuv data is null");
        } else if(input_num >= max_input_num) {
            LOG.E(TAG, "feedYuvData() - Input number exceeds maximum input");
        } else {
            LOG.E(TAG, "yuv length: " + yuv.length);
            // The buffer joins m_YuvDataList before the native call. If that call fails and
            // throws, deInitialize still frees the buffer.
            YuvData yuvData = new YuvData(yuv, input_num);
            m_YuvDataList.add(yuvData);
            // Only a native status of 0 returns normally; any other status throws with the slot
            // number in the message.
            ret = nativeFeedYuvData(this.mNative, yuvData.m_Yuv, input_num, max_input_num);
            if (ret != 0) {
                throw new RuntimeException("PhotoSolid.feedYuvData[" + input_num + "] failed, Error: " + showErrorMessage(ret));
            }
        }
        return ret;
    }

    // Feed image data to native code
    public int feedImageByteBuffer(Image image, int input_num, int max_input_num) {
        // Same guards and default return as feedYuvData, but the Image planes are handed to native
        // code directly and nothing is added to m_YuvDataList.
        int ret = -2147483644;
        if(null == image) {
            LOG.E(TAG, "feedImageByteBuffer() - Image data is null");
        } else if(input_num >= max_input_num) {
            LOG.E(TAG, "feedImageByteBuffer() - Input number exceeds maximum input");
        } else {
            ByteBuffer y_byteBuffer = null;
            ByteBuffer uv_byteBuffer = null;
            // For the YVU order the chroma buffer comes from plane 2 (V); for the YUV order it
            // comes from plane 1 (U). Either way, the chroma buffer starts at the component the
            // format names first.
            if(m_InitParam.format == ImageFormat.YVU420_SEMIPLANAR.value){
                y_byteBuffer = image.getPlanes()[0].getBuffer();
                uv_byteBuffer = image.getPlanes()[2].getBuffer();
            }
            else if(m_InitParam.format == ImageFormat.YUV420_SEMIPLANAR.value){
                y_byteBuffer = image.getPlanes()[0].getBuffer();
                uv_byteBuffer = image.getPlanes()[1].getBuffer();
            }
            // For any format other than the two semiplanar ones, both buffers are still null when
            // they reach native code.
            ret = nativeFeedImageByteBuffer(this.mNative, y_byteBuffer, uv_byteBuffer, input_num, max_input_num);
            if (ret != 0) {
                throw new RuntimeException("PhotoSolid.feedImageByteBuffer[" + input_num + "] failed, Error: " + showErrorMessage(ret));
            }
        }
        return ret;
    }

    // Settings
    public void setParams(InitParam initParam) {
        // InitParam does not override equals, so this check passes only when the caller passes the
        // very object stored in m_InitParam, not a copy with equal fields.
        if(!initParam.equals(m_InitParam)) {
            throw new RuntimeException("Error: PhotoSolid.setParams failed, Error: initParam error");
        }
        // Apply CPU core settings
        int ret = setCoreSetting(FeatureConfig.getCpuActiveCoresSetting(), FeatureConfig.getCpuActiveMaskSetting());
        if (ret != 0) {
            throw new RuntimeException("PhotoSolid.setCoreSetting failed, Error: " + showErrorMessage(ret));
        }
        // Each native setter runs in turn, and the first nonzero status throws. Settings that
        // already succeeded stay applied in the native object.
        ret = setImageFormat(initParam.format);
        if (ret != 0) {
            throw new RuntimeException("PhotoSolid.setImageFormat failed, Error: " + showErrorMessage(ret));
        }
        ret = setNumberOfMergeImages(initParam.number_merge);
        if (ret != 0) {
            throw new RuntimeException("PhotoSolid.setNumberOfMergeImages failed, Error: " + showErrorMessage(ret));
        }
        // Only element 0 of each 7-entry level array is sent here. The other six entries are only
        // printed by the debug loop below.
        ret = setLumaNoiseReductionLevel(initParam.y_nr_level[0]);
        if (ret != 0) {
            throw new RuntimeException("PhotoSolid.setLumaNoiseReductionLevel failed, Error: " + showErrorMessage(ret));
        }
        ret = setLumaNoiseReductionLevelWithDetail(initParam.y_nr_level_with_detail[0]);
        if (ret != 0) {
            throw new RuntimeException("PhotoSolid.setLumaNoiseReductionLevelWithDetail failed, Error: " + showErrorMessage(ret));
        }
        ret = setChromaNoiseReductionLevel(initParam.c_nr_level[0]);
        if (ret != 0) {
            throw new RuntimeException("PhotoSolid.setChromaNoiseReductionLevel failed, Error: " + showErrorMessage(ret));
        }
        ret = setSharpnessEnhanceLevel(initParam.sharpness[0]);
        if (ret != 0) {
            throw new RuntimeException("PhotoSolid.setSharpnessEnhanceLevel failed, Error: " + showErrorMessage(ret));
        }
        ret = setAutoScaling(initParam.auto_scaling);
        if (ret != 0) {
            throw new RuntimeException("PhotoSolid.setAutoScaling failed, Error: " + showErrorMessage(ret));
        }
        ret = setObjBlurCorrectionLevel(initParam.obc);
        if (ret != 0) {
            throw new RuntimeException("PhotoSolid.setObjBlurCorrectionLevel failed, Error: " + showErrorMessage(ret));
        }
        ret = setGain(initParam.gain);
        if (ret != 0) {
            throw new RuntimeException("PhotoSolid.setGain failed, Error: " + showErrorMessage(ret));
        }
        ret = setGamma(initParam.gamma);
        if (ret != 0) {
            throw new RuntimeException("PhotoSolid.setGamma failed, Error: " + showErrorMessage(ret));
        }
        ret = setSaturationLevel(initParam.saturation);
        if (ret != 0) {
            throw new RuntimeException("PhotoSolid.setSaturationLevel failed, Error: " + showErrorMessage(ret));
        }
        ret = setContrast(initParam.contrast);
        if (ret != 0) {
            throw new RuntimeException("PhotoSolid.setContrast failed, Error: " + showErrorMessage(ret));
        }
        /*---- Check settings ----*/
        if(DEBUG_FLAG){
            LOG.V(TAG, "PhotoSolid.getVersion: " + getVersion());
            LOG.V(TAG, "PhotoSolid.getInputNum: " + m_InitParam.number_input);
            LOG.V(TAG, "PhotoSolid.getWidth: " + m_InitParam.width);
            LOG.V(TAG, "PhotoSolid.getHeight: " + m_InitParam.height);
            LOG.V(TAG, "PhotoSolid.getYStride: " + m_InitParam.y_stride);
            LOG.V(TAG, "PhotoSolid.getUVStride: " + m_InitParam.uv_stride);

            // Each getter fills a fresh one-element array as an out parameter. The getter's
            // returned status is ignored here, so a failed read logs the array's default 0.
            int[] number = new int[1];
            getNumberOfMergeImages(number);
            LOG.V(TAG, "PhotoSolid.getNumberOfMergeImages: " + number[0]);

            number = new int[1];
            getObjBlurCorrectionLevel(number);
            LOG.V(TAG, "PhotoSolid.getObjBlurCorrectionLevel: " + number[0]);

            number = new int[1];
            getGain(number);
            LOG.V(TAG, "PhotoSolid.getGain: " + number[0]);

            number = new int[1];
            getGamma(number);
            LOG.V(TAG, "PhotoSolid.getGamma: " + number[0]);

            number = new int[1];
            getSaturationLevel(number);
            LOG.V(TAG, "PhotoSolid.getSaturationLevel: " + number[0]);

            number = new int[1];
            getAutoScaling(number);
            LOG.V(TAG, "PhotoSolid.getAutoScaling: " + number[0]);

            number = new int[1];
            getAutoSorting(number);
            LOG.V(TAG, "PhotoSolid.getAutoSorting: " + number[0]);

            number = new int[1];
            getContrast(number);
            LOG.V(TAG, "PhotoSolid.getContrast: " + number[0]);

            number = new int[1];
            getLumaNoiseReductionLevel(number);
            LOG.V(TAG, "PhotoSolid.getLumaNoiseReductionLevel[0]: " + number[0]);

            number = new int[1];
            getLumaNoiseReductionLevelWithDetail(number);
            LOG.V(TAG, "PhotoSolid.getLumaNoiseReductionLevelWithDetail[0]: " + number[0]);

            number = new int[1];
            getChromaNoiseReductionLevel(number);
            LOG.V(TAG, "PhotoSolid.getChromaNoiseReductionLevel[0]: " + number[0]);

            number = new int[1];
            getSharpnessEnhanceLevel(number);
            LOG.V(TAG, "PhotoSolid.getSharpnessEnhanceLevel[0]: " + number[0]);

            LOG.V(TAG, "========================================================");
            // Prints all 7 Java-side level values. The native values above reflect only index 0.
            for(int i=0; i< 7; ++i){
                LOG.V(TAG, "PhotoSolid.getLumaNoiseReductionLevel["+i+"]: " + m_InitParam.y_nr_level[i]);
                LOG.V(TAG, "PhotoSolid.getLumaNoiseReductionLevelWithDetail["+i+"]: " + m_InitParam.y_nr_level_with_detail[i]);
                LOG.V(TAG, "PhotoSolid.getChromaNoiseReductionLevel["+i+"]: " + m_InitParam.c_nr_level[i]);
                LOG.V(TAG, "PhotoSolid.getSharpnessEnhanceLevel["+i+"]: " + m_InitParam.sharpness[i]);
            }

            LOG.V(TAG, "========================================================");

            int[] CoreSetting = new int[1];
            int[] AffinityMask = new int[1];
            // Both out arrays are filled in one native call; this line is logged at warning level,
            // unlike the rest of the block.
            getCoreSetting(CoreSetting, AffinityMask);
            LOG.W(TAG, "PhotoSolid.getCoreSetting: " + CoreSetting[0] + ", " + AffinityMask[0]);
        }
    }

    /* Pre-Processing */
    public int preProcessing(Image outputImage) {
        LOG.V(TAG, "preProcessing()");
        ByteBuffer y_outputByteBuffer = null;
        ByteBuffer uv_outputByteBuffer = null;
        ((Buffer)outputImage.getPlanes()[0].getBuffer()).clear();
        ((Buffer)outputImage.getPlanes()[1].getBuffer()).clear();
        ((Buffer)outputImage.getPlanes()[2].getBuffer()).clear();

        // The three clear() calls just before reset each plane buffer's position to 0 and its
        // limit to its capacity, so native code sees whole planes. The output planes are then
        // chosen by the same format rule that the feed methods use.
        if(m_InitParam.format == ImageFormat.YVU420_SEMIPLANAR.value){
            y_outputByteBuffer = (outputImage.getPlanes()[0].getBuffer());
            uv_outputByteBuffer = (outputImage.getPlanes()[2].getBuffer());
        }
        else if(m_InitParam.format == ImageFormat.YUV420_SEMIPLANAR.value){
            y_outputByteBuffer = (outputImage.getPlanes()[0].getBuffer());
            uv_outputByteBuffer = (outputImage.getPlanes()[1].getBuffer());
        }
        // The native side receives only the Y and chroma buffers, so the output Image must outlive
        // the native work that writes into them.
        int ret = nativePreProcessing(this.mNative, y_outputByteBuffer, uv_outputByteBuffer);
        if (ret != 0) {
            throw new RuntimeException("Error: PhotoSolid.preProcessing failed, Error: " + showErrorMessage(ret));
        }
        return ret;
    }


    /* Do PhotoSolid */
    public int generatePhotoSolidOutput() {
        LOG.V(TAG, "generatePhotoSolidOutput() + ");
        // ALLOW_TUNING was fixed at class load, so this flag cannot be changed between captures
        // without restarting the process.
        int ret = nativeGeneratePhotoSolidOutput(this.mNative, ALLOW_TUNING);
        if (ret != 0) {
            throw new RuntimeException("Error: PhotoSolid.generatePhotoSolidOutput failed, Error: " + showErrorMessage(ret));
        }
        LOG.V(TAG, "generatePhotoSolidOutput() -");
        return ret;
    }

    public int getPhotoSolidBaseIndex(){
        LOG.V(TAG, "getPhotoSolidBaseIndex() +");
        // The native index is returned without any status check and without ever throwing, unlike
        // the other engine calls.
        int BaseIndex = nativeGetSharpestIndex(this.mNative);
        LOG.V(TAG, "getPhotoSolidBaseIndex() -");
        return BaseIndex;
    }

    public int initialize(InitParam initParam) {
        LOG.V(TAG, "initialize()");
        // Same identity check as setParams: only the stored m_InitParam instance is accepted.
        if(!initParam.equals(m_InitParam)) {
            throw new RuntimeException("Error: PhotoSolid.initialize failed, Error: initParam error");
        }
        int ret;
        // The whole InitParam object, including its 7-entry arrays, crosses into native code in
        // this single call.
        ret = nativeInitialize(this.mNative, initParam);
        if (ret != 0) {
            throw new RuntimeException("Error: PhotoSolid.initialize failed, Error: " + showErrorMessage(ret));
        }
        return ret;
    }

    public int deInitialize() {
        LOG.V(TAG, "deInitialize()");
        int ret;
        // Parameters are cleared before the handle check. So even when this method throws,
        // m_InitParam is already null.
        resetParams();

        // A second call sees the handle zeroed by the first one and throws here.
        if(mNative==0) {
            throw new RuntimeException("Error: PhotoSolid.deInitialize failed, object is not exist");
        }

        // A nonzero status throws here, before the buffer list and the native object are released.
        ret = nativeDeinitialize(this.mNative);
        if (ret != 0) {
            throw new RuntimeException("Error: PhotoSolid.deInitialize failed, Error: " + showErrorMessage(ret) );
        }

        // Frees each ByteBuffer created in feedYuvData, then empties the list. Image planes fed
        // through feedImageByteBuffer are not in the list and are left untouched.
        if(!m_YuvDataList.isEmpty()){
            for(int i=0;i<m_YuvDataList.size();++i){
                YuvData yuvData = m_YuvDataList.get(i);
                ImageUtil.freeByteBuffer(yuvData.m_Yuv);
            }
            m_YuvDataList.clear();
        }
        // Release native object.
        deleteNativeObject(this.mNative);
        // Zeroing the handle marks the engine as released, which the check above relies on for any
        // later call.
        mNative = 0;
        // The elapsed milliseconds cover the span from the constructor's timestamp to the end of
        // teardown.
        LOG.W(TAG, "Complete capture PhotoSolid, spent: "+ (System.currentTimeMillis() - m_StartCaptureTime) + " ms");
        return ret;
    }

    /**
     * Each private wrapper passes the current handle and returns the raw native status. Callers in
     * setParams throw on nonzero, while the debug block ignores the status.
     */
    private int setCoreSetting(int core_setting, int affinity_mask){
        int ret = nativeSetCoreSetting(this.mNative, core_setting, affinity_mask);
        return ret;
    }

    private int getCoreSetting(int[] core_setting, int[] affinity_mask){
        int ret = nativeGetCoreSetting(this.mNative, core_setting, affinity_mask);
        return ret;
    }

    private int setImageFormat(int format){
        int ret = nativeSetImageFormat(this.mNative, format);
        return ret;
    }

    private int setNumberOfMergeImages(int number){
        int ret = nativeSetNumberOfMergeImages(this.mNative, number);
        return ret;
    }

    private int getNumberOfMergeImages(int[] number){
        int ret = nativeGetNumberOfMergeImages(this.mNative, number);
        return ret;
    }

    private int setAutoScaling(int enable){
        int ret = nativeSetAutoScaling(this.mNative, enable);
        return ret;
    }

    private int getAutoScaling(int[] enable){
        int ret = nativeGetAutoScaling(this.mNative, enable);
        return ret;
    }

    private int getAutoSorting(int[] enable){
        int ret = nativeGetAutoSorting(this.mNative, enable);
        return ret;
    }

    private int setObjBlurCorrectionLevel(int level){
        int ret = nativeSetObjBlurCorrectionLevel(this.mNative, level);
        return ret;
    }

    private int getObjBlurCorrectionLevel(int[] level){
        int ret = nativeGetObjBlurCorrectionLevel(this.mNative, level);
        return ret;
    }

    private int setLumaNoiseReductionLevel(int level){
        int ret = nativeSetLumaNoiseReductionLevel(this.mNative, level);
        return ret;
    }

    private int getLumaNoiseReductionLevel(int[] level){
        int ret = nativeGetLumaNoiseReductionLevel(this.mNative, level);
        return ret;
    }

    private int setLumaNoiseReductionLevelWithDetail(int level){
        int ret = nativeSetLumaNoiseReductionLevelWithDetail(this.mNative, level);
        return ret;
    }

    private int getLumaNoiseReductionLevelWithDetail(int[] level){
        int ret = nativeGetLumaNoiseReductionLevelWithDetail(this.mNative, level);
        return ret;
    }

    private int setChromaNoiseReductionLevel(int level){
        int ret = nativeSetChromaNoiseReductionLevel(this.mNative, level);
        return ret;
    }

    private int getChromaNoiseReductionLevel(int[] level){
        int ret = nativeGetChromaNoiseReductionLevel(this.mNative, level);
        return ret;
    }

    private int setSaturationLevel(int level){
        int ret = nativeSetSaturationLevel(this.mNative, level);
        return ret;
    }

    private int getSaturationLevel(int[] level){
        int ret = nativeGetSaturationLevel(this.mNative, level);
        return ret;
    }

    /**
     * Public, unlike most setters, so outside code can change the gain after setParams. It returns
     * the raw status instead of throwing.
     */
    public int setGain(int gain){
        int ret = nativeSetGain(this.mNative, gain);
        return ret;
    }

    public int getGain(int[] gain){
        int ret = nativeGetGain(this.mNative, gain);
        return ret;
    }

    private int setGamma(int gamma){
        int ret = nativeSetGamma(this.mNative, gamma);
        return ret;
    }

    /**
     * Public getter; the result goes into gamma[0], and the raw status comes back without any
     * check.
     */
    public int getGamma(int[] gamma){
        int ret = nativeGetGamma(this.mNative, gamma);
        return ret;
    }

    private int setSharpnessEnhanceLevel(int level){
        int ret = nativeSetSharpnessEnhanceLevel(this.mNative, level);
        return ret;
    }

    private int getSharpnessEnhanceLevel(int[] level){
        int ret = nativeGetSharpnessEnhanceLevel(this.mNative, level);
        return ret;
    }

    private int setContrast(int level){
        int ret = nativeSetContrast(this.mNative, level);
        return ret;
    }

    private int getContrast(int[] level){
        int ret = nativeGetContrast(this.mNative, level);
        return ret;
    }

    /*------ Native API ------*/
    private final native long createNativeObject(boolean output_log);
    /**
     * createNativeObject and deleteNativeObject are instance methods. Every method declared below
     * is static and gets the handle as an explicit argument.
     */
    private final native void deleteNativeObject( long mNative);
    private static final native String nativeGetVersion();
    private static final native int nativeGetCoreSetting(long mNative, int[] core_setting, int[] affinity_mask);
    private static final native int nativeSetCoreSetting(long mNative, int core_setting, int affinity_mask);
    private static final native int nativeSetImageFormat(long mNative, int format);
    private static final native int nativeSetNumberOfMergeImages(long mNative, int number);
    private static final native int nativeGetNumberOfMergeImages(long mNative, int[] number);
    private static final native int nativeSetAutoScaling(long mNative, int enable);
    private static final native int nativeGetAutoScaling(long mNative, int[] enable);
    private static final native int nativeGetAutoSorting(long mNative, int[] enable);
    private static final native int nativeSetObjBlurCorrectionLevel(long mNative, int level);
    private static final native int nativeGetObjBlurCorrectionLevel(long mNative, int[] level);
    private static final native int nativeSetLumaNoiseReductionLevel(long mNative, int level);
    private static final native int nativeGetLumaNoiseReductionLevel(long mNative, int[] level);
    private static final native int nativeSetLumaNoiseReductionLevelWithDetail(long mNative, int level);
    private static final native int nativeGetLumaNoiseReductionLevelWithDetail(long mNative, int[] level);
    private static final native int nativeSetChromaNoiseReductionLevel(long mNative, int level);
    private static final native int nativeGetChromaNoiseReductionLevel(long mNative, int[] level);
    private static final native int nativeSetSaturationLevel(long mNative, int level);
    private static final native int nativeGetSaturationLevel(long mNative, int[] level);
    private static final native int nativeSetGain(long mNative, int gain);
    private static final native int nativeGetGain(long mNative, int[] gain);
    private static final native int nativeSetGamma(long mNative, int gamma);
    private static final native int nativeGetGamma(long mNative, int[] gamma);
    private static final native int nativeSetSharpnessEnhanceLevel(long mNative, int level);
    private static final native int nativeGetSharpnessEnhanceLevel(long mNative, int[] level);
    private static final native int nativeSetContrast(long mNative, int level);
    private static final native int nativeGetContrast(long mNative, int[] level);

    /**
     * Engine-step entry points. Each returns 0 on success, except nativeGetSharpestIndex, which
     * returns an index.
     */
    private static final native int nativeFeedYuvData(long mNative, ByteBuffer yuv, int input_num, int max_input_num);
    private static final native int nativeFeedImageByteBuffer(long mNative, ByteBuffer y_byteBuffer, ByteBuffer uv_byteBuffer, int input_num, int max_input_num);
    /**
     * Receives the InitParam object itself, not separate field values.
     */
    private static final native int nativeInitialize(long mNative, InitParam initParam);
    private static final native int nativePreProcessing(long mNative, ByteBuffer y_outputByteBuffer, ByteBuffer uv_outputByteBuffer);
    private static final native int nativeGeneratePhotoSolidOutput(long mNative, int allow_tuning);
    private static final native int nativeGetSharpestIndex(long mNative);
    private static final native int nativeDeinitialize(long mNative);
}
