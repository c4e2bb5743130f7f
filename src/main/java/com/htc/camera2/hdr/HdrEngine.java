/*
 * Wraps one native HDR merge object, held as a long handle, and turns each nonzero native status
 * code into a RuntimeException whose text comes from showErrorMessage. The constructor creates the
 * handle. setParams pushes the image format and tuning values, initialize binds the engine's own
 * InitParam, and the feed methods pass one frame per index. generateHdrOutput writes the merged
 * result into an output Image, and deInitialize tears everything down. Frames fed as byte arrays
 * are copied into ByteBuffers and kept in a list until deInitialize frees them. After deInitialize
 * the handle is 0 and m_InitParam is null, so that instance cannot be initialized or deinitialized
 * again.
 */
package com.htc.camera2.hdr;

import android.media.Image;

import com.htc.camera2.Cam2CacheImageManager;
import com.htc.camera2.LOG;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class HdrEngine {
	/**
	 * Gates the read-back logging at the end of setParams.
	 */
	private static final Boolean DEBUG_FLAG = true;
	public static boolean DUMP_FRAMES = false;
	/**
	 * Handle to the native object; 0 means no object exists. It is set by the constructor, passed
	 * to every instance native call and reset to 0 by deInitialize.
	 */
	private long mNative = 0;
	private String TAG;
	private int m_YuvIndex = 0;
	private final int m_NThreads = 4;
	/**
	 * Keeps every ByteBuffer copied by feedYuvData reachable until deInitialize frees each one
	 * through ImageUtil.freeByteBuffer.
	 */
	private ArrayList<YuvData> m_YuvDataList = new ArrayList<HdrEngine.YuvData>();
	public Cam2CacheImageManager.ImageResult m_InputImageResult = null;
	public Cam2CacheImageManager.ImageResult m_OutputImageResult = null;
	/**
	 * The only InitParam that initialize accepts; callers fill its public fields in place.
	 * resetParams nulls it.
	 */
	public InitParam m_InitParam;
	/**
	 * Kept to log the elapsed capture time in deInitialize, where it is subtracted from
	 * System.currentTimeMillis().
	 */
	private Long m_StartCaptureTime;

	/**
	 * Tuning values that setParams pushes to the native object; the shown code never changes them
	 * after these initializers.
	 */
	private int m_Ghost_Detection_Sensitivity_Level = 8;
	private int m_Ghost_Removal_Strength_Level = 7;
	private int m_Ghost_Rate_Threshold = 45;
	private int m_Contrast_Level = 8;
	private int m_Saturation_Level = 0;
	private int m_Fail_Soft_Merging_Status = 1;
	private int m_Reliable_Rect_Rate_Threshold = 85;
	/**
	 * EV values are stored by setEV and only read by the debug logging in setParams.
	 */
	private int positive_EV;
	private int negative_EV;
	private int normal_EV;
	private double m_Zoom = 1.0;

	/**
	 * The explicit value, not the ordinal, is what gets passed to native code. Only the two 420
	 * semi-planar formats are mapped to Image planes by generateHdrOutput.
	 */
	public static enum ImageFormat {
		YUV420_SEMIPLANAR (0), // --8bit--|--16bit-- : Y U V
		YVU420_SEMIPLANAR (1), // --8bit--|--16bit-- : Y V U
		YUV422_SEMIPLANAR (2), // --8bit--|--16bit-- : Y U V
		YVU422_SEMIPLANAR (3), // --8bit--|--16bit-- : Y V U
		YUV420_PLANAR (4),     // Y-Plane : U-Plane : V-Plane
		YUV422_PLANAR (5),     // Y-Plane : U-Plane : V-Plane
		YUV422_YUYV (6),       // --8bit--|--8bit--|--8bit-- 32bit-int as : Y U Y V
		YUV422_YVYU (7),       // --8bit--|--8bit--|--8bit-- 32bit-int as : Y V Y U
		YUV422_YYUV (8),       // --8bit--|--8bit--|--8bit-- 32bit-int as : Y Y U V
		YUV422_YYVU (9),       // --8bit--|--8bit--|--8bit-- 32bit-int as : Y Y V U
		YUV422_VYUY (10),      // --8bit--|--8bit--|--8bit-- 32bit-int as : V Y U Y
		YUV422_UYVY (11),      // --8bit--|--8bit--|--8bit-- 32bit-int as : U Y V Y
		YUV422_VUYY (12),      // --8bit--|--8bit--|--8bit-- 32bit-int as : V U Y Y
		YUV422_UVYY (13);      // --8bit--|--8bit--|--8bit-- 32bit-int as : U V Y Y
		public final int value;
		private ImageFormat(int value) {
			this.value = value;
		}
	}

	/**
	 * Adding the capture time to the tag separates the logs of different captures. The native
	 * object receives LOG.DEBUG as its log-file flag. Throwing on a 0 handle means a constructed
	 * engine always starts with a live native object.
	 */
	public HdrEngine(long startCaptureTime, Cam2CacheImageManager.ImageResult inputImageResult, Cam2CacheImageManager.ImageResult outputImageResult){
		TAG = "HdrEngine_" + startCaptureTime;
		mNative = createNativeObject(LOG.DEBUG);
		if(mNative == 0){
			LOG.E(TAG, "mNative == 0, error");
			throw new RuntimeException("Create HDR object failed");
		}

		m_InitParam = new InitParam();
		m_InputImageResult = inputImageResult;
		m_OutputImageResult = outputImageResult;
		m_StartCaptureTime = startCaptureTime;
		LOG.W(TAG, "Start to capture HDR");
	}

	/**
	 * Static, so it needs no handle; setParams also uses it for its debug output.
	 */
	public static String getVersion(){
		return nativeGetVersion();
	}

	/**
	 * Maps a native status code to a label, falling back to the generic text with the number
	 * appended. For example, 8 gives the SUSPENDED label and 5 gives "HdrEngine - Error: UNKNOWN
	 * ERROR - 5". 0 is not mapped; the callers in this class only pass nonzero codes.
	 */
	public static String showErrorMessage(int error_id) {
		String return_msg = "HdrEngine - Error: UNKNOWN ERROR - " + error_id;

		switch(error_id){
			case 8:/*  MORPHO_HDR_STATUS_SUSPENDED */
				return_msg =  "HdrEngine - Error: MORPHO_HDR_STATUS_SUSPENDED";
				break;

			case 1:/*  MORPHO_HDR_STATUS_DOPROCESS */
				return_msg =  "HdrEngine - Error: MORPHO_HDR_STATUS_DOPROCESS";
				break;

			case 2:/*  MORPHO_HDR_STATUS_CANCELED */
				return_msg =  "HdrEngine - Error: MORPHO_HDR_STATUS_CANCELED";
				break;

			case -2147483648:/*  MORPHO_HDR_STATUS_ERROR_GENERAL_ERROR */
				return_msg =  "HdrEngine - Error: MORPHO_HDR_STATUS_ERROR_GENERAL_ERROR";
				break;

			case -1073741824:/*  MORPHO_HDR_STATUS_ERROR_UNKNOWN */
				return_msg =  "HdrEngine - Error: MORPHO_HDR_STATUS_ERROR_UNKNOWN";
				break;

			case -2147483647:/*  MORPHO_HDR_STATUS_ERROR_PARAM */
				return_msg =  "HdrEngine - Error: MORPHO_HDR_STATUS_ERROR_PARAM";
				break;

			case -2147483646:/*  MORPHO_HDR_STATUS_ERROR_STATE */
				return_msg =  "HdrEngine - Error: MORPHO_HDR_STATUS_ERROR_STATE";
				break;

			case -2147483640:/*  MORPHO_HDR_STATUS_ERROR_IO */
				return_msg =  "HdrEngine - Error: MORPHO_HDR_STATUS_ERROR_IO";
				break;

			case -2147483644:/*  MORPHO_HDR_STATUS_ERROR_MALLOC */
				return_msg =  "HdrEngine - Error: MORPHO_HDR_STATUS_ERROR_MALLOC";
				break;

			case -2147483632:/*  MORPHO_HDR_STATUS_ERROR_UNSUPPORTED */
				return_msg =  "HdrEngine - Error: MORPHO_HDR_STATUS_ERROR_UNSUPPORTED";
				break;

			case -2147483616:/*  MORPHO_HDR_STATUS_NOT_FOUND */
				return_msg =  "HdrEngine - Error: MORPHO_HDR_STATUS_NOT_FOUND";
				break;

			case -2147483584:/*  MORPHO_HDR_STATUS_INTERNAL */
				return_msg =  "HdrEngine - Error: MORPHO_HDR_STATUS_INTERNAL";
				break;

		}

		return return_msg;
	}

	/**
	 * InitParam does not override equals, so this is an identity check against m_InitParam. A null
	 * argument throws NullPointerException, and after deInitialize the check fails. On success it
	 * returns 0; any nonzero native code is thrown rather than returned.
	 */
	public int initialize(InitParam initParam, int frameCount) {
		LOG.V(TAG, "initialize()");
		// Only the InitParam instance owned by this engine is accepted
		if(!initParam.equals(m_InitParam)){
			throw new RuntimeException("Error: HdrEngine.initialize failed, Error: initParam error");
		}
		// The format travels both inside initParam and as a separate argument. frameCount goes in
		// the third native argument.
		int error = nativeInitialize(mNative, initParam, frameCount, initParam.format);
		if(error != 0){
			throw new RuntimeException("Error: Hdr.initialize failed, Error: " + showErrorMessage(error));
		}
		return error;
	}

	/**
	 * Rejected input is logged and returns the preset code instead of throwing. Rejection happens
	 * on null data or when index is at least inputNumber; for example, index 3 with inputNumber 3
	 * is rejected.
	 */
	public int feedYuvData(byte[] yuv, int index, int inputNumber){
		int error = -2147483644;
		if(yuv == null){
			LOG.E(TAG, "feedYuvData() - Yuv data is null");
		}else if(index >= inputNumber){
			LOG.E(TAG, "feedYuvData() - Input number exceeds maximum input");
		}else{
			LOG.E(TAG, "yuv length: " + yuv.length);
			// The copy is added to the list before the native call, so it is still freed by
			// deInitialize even if the native call fails and throws.
			YuvData yuvData = new YuvData(yuv, index);
			m_YuvDataList.add(yuvData);
			error = nativeFeedYuvData(mNative, yuvData.m_Yuv, index, inputNumber);
			if(error != 0){
				throw new RuntimeException("Hdr.feedYuvData[" + index + "] failed, Error: " + showErrorMessage(error));
			}
		}
		return error;
	}

	/**
	 * Same rejection rules and return code as feedYuvData. The Image's own plane buffers are
	 * passed directly rather than copied, so nothing is added to m_YuvDataList.
	 */
	public int feedImageByteBuffer(Image image, int index, int inputNumber){
		int err = -2147483644;
		if(image == null){
			LOG.E(TAG, "feedImageByteBuffer() - Image data is null");
		}else if(index >= inputNumber){
			LOG.E(TAG, "feedImageByteBuffer() - Input number exceeds maximum input");
		}else{
			// Plane 0 is passed as Y; the UV plane follows the format as in generateHdrOutput:
			// plane 1 for YUV420 semi-planar, plane 2 otherwise.
			int uvPlane = (m_InitParam.format == ImageFormat.YUV420_SEMIPLANAR.value) ? 1 : 2;
			err = nativeFeedImageByteBuffer(mNative, image.getPlanes()[0].getBuffer(), image.getPlanes()[uvPlane].getBuffer(), index, inputNumber);
			if (err != 0) {
				throw new RuntimeException("Hdr.feedImageByteBuffer[" + index + "] failed, Error: " + showErrorMessage(err));
			}
		}
		return err;
	}

	/**
	 * The Image needs at least three planes, because all three buffers are cleared before the
	 * format is checked.
	 */
	public int generateHdrOutput(Image image){
		LOG.V(TAG, "generateHdrOutput()");
		int error;
		ByteBuffer outputByteBufferY = null;
		ByteBuffer outputByteBufferUV = null;
		// clear() resets each buffer's position to 0 and its limit to its capacity, so the native
		// side sees the whole plane.
		image.getPlanes()[0].getBuffer().clear();
		image.getPlanes()[1].getBuffer().clear();
		image.getPlanes()[2].getBuffer().clear();

		// YVU output uses plane 2 and YUV output uses plane 1 as the chroma buffer; plane 0 is
		// always Y.
		if (m_InitParam.format == ImageFormat.YVU420_SEMIPLANAR.value){
			outputByteBufferY = image.getPlanes()[0].getBuffer();
			outputByteBufferUV  = image.getPlanes()[2].getBuffer();

		}else if(m_InitParam.format == ImageFormat.YUV420_SEMIPLANAR.value) {
			outputByteBufferY = image.getPlanes()[0].getBuffer();
			outputByteBufferUV = image.getPlanes()[1].getBuffer();
		}
		error = nativeGenerateHdrOutput(mNative,outputByteBufferY,outputByteBufferUV);

		if (error != 0) {
			throw new RuntimeException("Error: PhotoSolid.generateHdrOutput failed, Error: " + showErrorMessage(error));
		}
		return error;
	}

	/**
	 * Skipped entirely when there is no native object. The settings are applied one at a time, and
	 * the first failing setter throws, so any settings after it are not applied. Contrast comes
	 * from the passed initParam, while saturation comes from the field.
	 */
	public void setParams(InitParam initParam){
		if(mNative != 0) {
			int error = nativeSetImageFormat(mNative, initParam.format);
			if (error != 0) {
				throw new RuntimeException("Hdr.SetImageFormat failed, Error: " + showErrorMessage(error));
			}

			error = nativeSetGhostDetectionSensitivityLevel(mNative, m_Ghost_Detection_Sensitivity_Level);
			if (error != 0) {
				throw new RuntimeException("Hdr.SetGhostDetectionSensitivityLevel failed, Error: " + showErrorMessage(error));
			}

			error = nativeSetGhostRemovalStrengthLevel(mNative, m_Ghost_Removal_Strength_Level);
			if (error != 0) {
				throw new RuntimeException("Hdr.SetGhostRemovalStrengthLevel failed, Error: " + showErrorMessage(error));
			}

			error = nativeSetGhostRateThreshold(mNative, m_Ghost_Rate_Threshold);
			if (error != 0) {
				throw new RuntimeException("Hdr.SetGhostRateThreshold failed, Error: " + showErrorMessage(error));
			}

			error = nativeSetFMColorCorrectionLevels(mNative, initParam.contrast, this.m_Saturation_Level);
			if (error != 0) {
				throw new RuntimeException("Hdr.SetFMColorCorrectionLevels failed, Error: " + showErrorMessage(error));
			}

			error = nativeSetFailSoftMergingStatus(mNative, m_Fail_Soft_Merging_Status);
			if (error != 0) {
				throw new RuntimeException("Hdr.SetFailSoftMergingStatus failed, Error: " + showErrorMessage(error));
			}

			error = nativeSetReliableRectRateThreshold(mNative, m_Reliable_Rect_Rate_Threshold);
			if (error != 0) {
				throw new RuntimeException("Hdr.SetReliableRectRateThreshold failed, Error: " + showErrorMessage(error));
			}

			//For debug
			if (DEBUG_FLAG) {
				LOG.V(TAG, "Hdr.getVersion: " + getVersion());
				LOG.V(TAG, "Hdr.getWidth: " + m_InitParam.width);
				LOG.V(TAG, "Hdr.getHeight: " + m_InitParam.height);
				LOG.V(TAG, "Hdr.getYStride: " + m_InitParam.y_stride);
				LOG.V(TAG, "Hdr.getUVStride: " + m_InitParam.uv_stride);
				LOG.V(TAG, "Hdr.getInputNum: " + m_InitParam.number_input);
				LOG.V(TAG, "Hdr.skipFrame: " + m_InitParam.skip_frame);
				LOG.V(TAG, "Hdr.totalFrameNumber: " + m_InitParam.total_frame_number);

				LOG.V(TAG, "Hdr.+EV: " + positive_EV);
				LOG.V(TAG, "Hdr.-EV: " + negative_EV);
				LOG.V(TAG, "Hdr.Normal_EV: " + normal_EV);

				// Each native getter writes its result into element 0 of a one-element array that
				// serves as an out-parameter; their return codes are not checked here.
				int[] n = new int[1];
				nativeGetGhostDetectionSensitivityLevel(mNative, n);
				LOG.V(TAG, "Hdr.nativeGetGhostDetectionSensitivityLevel: " + n[0]);

				n = new int[1];
				nativeGetGhostRemovalStrengthLevel(mNative, n);
				LOG.V(TAG, "Hdr.nativeGetGhostRemovalStrengthLevel: " + n[0]);

				n = new int[1];
				nativeGetGhostRateThreshold(mNative, n);
				LOG.V(TAG, "Hdr.nativeGetGhostRateThreshold: " + n[0]);

				n = new int[1];
				int[] n2 = new int[1];
				nativeGetFMColorCorrectionLevels(mNative, n, n2);
				LOG.V(TAG, "Hdr.nativeGetFMColorCorrectionLevels: contrast = " + n[0] + ", saturation = " + n2[0]);

				n = new int[1];
				nativeGetFailSoftMergingStatus(mNative, n);
				LOG.V(TAG, "Hdr.nativeGetFailSoftMergingStatus: " + n[0]);

				n = new int[1];
				nativeGetReliableRectRateThreshold(mNative, n);
				LOG.V(TAG, "Hdr.nativeGetReliableRectRateThreshold: " + n[0]);
			}
		}
	}


	/**
	 * The order matters: parameters are reset first, then native deinitialization, then the copied
	 * buffers are freed, and the handle is deleted last. A nonzero native code throws before the
	 * buffers are freed and the handle is deleted. Calling this again after success throws,
	 * because mNative is then 0.
	 */
	public int deInitialize(){
		LOG.V(TAG, "deInitialize()");
		resetParams();

		if(mNative != 0) {
			int error = nativeDeInitialize(mNative);
			if(error != 0){
				throw new RuntimeException("Error: Hdr.deInitialize failed, Error: "+ showErrorMessage(error));
			}

			if(!m_YuvDataList.isEmpty()){
				// Removes entries from the front one by one and frees each buffer, leaving the
				// list empty.
				while(!m_YuvDataList.isEmpty()){
					YuvData yuvData = m_YuvDataList.remove(0);
					ImageUtil.freeByteBuffer(yuvData.m_Yuv);
				}
				m_YuvDataList.clear();
			}

			// Zeroing the handle after deletion makes setParams a no-op and a second deInitialize
			// throw.
			deleteNativeObject(mNative);
			mNative = 0;
			LOG.W(TAG, "Complete capture HDR, spent: " + (System.currentTimeMillis() - m_StartCaptureTime) + " ms");
			return error;
		}

		throw new RuntimeException("Error: Hdr.deInitialize failed, object is not exist");
	}

	/**
	 * Nulling m_InitParam makes any later initialize on this engine fail its identity check.
	 */
	private void resetParams(){
		m_InitParam = null;
		m_YuvIndex = 0;
	}

	/**
	 * Pairs a ByteBuffer copied from the caller's array by ImageUtil.createByteBuffer with the
	 * index it was fed at.
	 */
	private class YuvData{
		public ByteBuffer m_Yuv;
		public int m_Index;
		YuvData(byte[] yuv, int index){
			m_Yuv = ImageUtil.createByteBuffer(yuv);
			m_Index = index;
		}
	}

	/**
	 * Plain holder passed whole to nativeInitialize. total_frame_number is fixed at 3 and is only
	 * logged here.
	 */
	public static class InitParam{
		public int width;
		public int height;
		public int y_stride;
		public int uv_stride;
		public int number_input;
		public int skip_frame;
		public final int total_frame_number = 3;
		public int contrast;
		public int format;
	}

	/**
	 * setEV compares against these ordinals: Positive is 0, Normal is 1 and Negative is 2.
	 */
	public enum EvType{
		Positive,
		Normal,
		Negative
	}

	/**
	 * Stores parseInt in the EV field whose EvType ordinal equals order, and ignores any other
	 * order. For example, setEV(2, 0) sets positive_EV to 2, while setEV(2, 5) changes nothing.
	 */
	public void setEV(int parseInt, int order) {
		if (order == EvType.Positive.ordinal()){
			positive_EV = parseInt;
		}else if(order == EvType.Normal.ordinal()){
			normal_EV = parseInt;
		}else if(order == EvType.Negative.ordinal()){
			negative_EV = parseInt;
		}
	}


	/*
	 * native methods declaration
	 */
	/** Create the native HDR object. Call this function before using other methods */
	private final native long createNativeObject(boolean isWritelogFile);
	/** Release the native HDR object */
	private final native void deleteNativeObject(long nativeObject);

	/**
	 * Initialize HDR (Required)
	 * @param format
	 * @return
	 * 			HDR error code
	 */
	private static final native int nativeInitialize(long nativeObject, InitParam initParam, int nThreads, int format);
	/**
	 * @param y_in
	 * @param uv_in
	 * @param index
	 * @param input_number_total
	 * @return
	 *      HDR error code
	 */
	private static final native int nativeFeedImageByteBuffer(long nativeObject, ByteBuffer y_in, ByteBuffer uv_in, int index, int input_number_total);

	/**
	 * Takes the engine-owned copy made by YuvData, holding the whole frame in one buffer.
	 */
	private static final native int nativeFeedYuvData(long nativeObject, ByteBuffer yuv,int index, int input_number_total);

	/**
	 * Writes the merged frame into the given Y and chroma buffers and returns a status code.
	 */
	private static final native int nativeGenerateHdrOutput(long nativeObject,ByteBuffer outputY,ByteBuffer outputUV);

	/**
	 * Returns a status code; deInitialize deletes the handle only when this returns 0.
	 */
	private static final native int nativeDeInitialize(long nativeObject);

	/*
	 * Set ghost_detection_sensitivity_level.
	 */
	private static final native int nativeSetGhostDetectionSensitivityLevel(long nativeObject, int level);

	/**
	 * Getter counterpart, writing into element 0 of the array; used only for debug logging.
	 */
	private static final native int nativeGetGhostDetectionSensitivityLevel(long nativeObject, int level[]);

	/*
	 * Set ghost_removal_strength_level.
	 */
	private static final native int nativeSetGhostRemovalStrengthLevel(long nativeObject, int level);

	private static final native int nativeGetGhostRemovalStrengthLevel(long nativeObject, int level[]);

	private static final native int nativeSetGhostRateThreshold(long nativeObject, int threshold);

	private static final native int nativeGetGhostRateThreshold(long nativeObject, int threshold[]);

	/*
	 * Set contrast_level and saturation_level.
	 */
	private static final native int nativeSetFMColorCorrectionLevels(long nativeObject, int contrast_level, int saturation_level);

	private static final native int nativeGetFMColorCorrectionLevels(long nativeObject, int contrast_level[], int saturation_level[]);

	/*
	 * Set fail_soft_merging_status.
	 */
	private static final native int nativeSetFailSoftMergingStatus(long nativeObject, int fail_soft_merging_status);

	private static final native int nativeGetFailSoftMergingStatus(long nativeObject, int fail_soft_merging_status[]);

	/*
	 * Set reliable_rect_rate_threshold.
	 */
	private static final native int nativeSetReliableRectRateThreshold(long nativeObject, int reliable_rect_rate_threshold);

	private static final native int nativeGetReliableRectRateThreshold(long nativeObject, int reliable_rect_rate_threshold[]);

	/**
	 * Takes an ImageFormat value and is the first call setParams makes.
	 */
	private static final native int nativeSetImageFormat(long nativeObject, int format);

	/*
	 * Get version
	 */
	private static final native String nativeGetVersion();
}
