/*
 * Wraps a native panorama stitching engine behind a handle stored in mNative, which the
 * constructor creates and finish() releases. Each instance method forwards to its matching native
 * call with that handle, and returns -2147483646 when the handle is zero, whether creation failed
 * or finish() already ran. Results come back as int codes plus caller-supplied output arrays,
 * which getClippingRect, getPreviewClippingRect and getGuidancePos unpack into Android Rect and
 * Point objects. The static getVersion and calcImageSize need no handle, and stitchingMessage
 * turns a status code into log text.
 */
package com.htc.camera2.selfiepanorama;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.htc.camera2.CameraNativeLibrary;
import com.htc.camera2.LOG;

import java.nio.ByteBuffer;

public final class SelfiePanoramaStitcher 
{
	/**
	 * Parameter holder passed unchanged to nativeInitialize and nativeCalcImageSize; nothing in
	 * this class reads or checks its fields.
	 */
	public static class  InitParam
	{
		public int preview_width;
		public int preview_height;
		public String format;
		public int use_threshold;
		public double angle_of_view_degree;
		public int output_rotation;
		public int preview_img_width;
		public int preview_img_height;
		public int dst_img_width;
		public int dst_img_height;
		public int distortion_correction_level;
		public int direction;
		public int mode;
		public int algo_deform_correct;
		public int far_threshold;
		public int preview_shrink_ratio;
		public int still_width;
		public int still_height;
	}
	
	/**
	 * Output holder for getGuidancePos: num receives the arrow count, and p holds up to two arrow
	 * points. Both points are allocated up front so getGuidancePos can set them in place.
	 */
	public static class  GuidePositions
	{
		public int num;
		public Point[] p = new Point[2];
		
		/** Constructor */
		public GuidePositions()
		{
			p[0] = new Point();
			p[1] = new Point();
		}
	}

	// this object's address
	private long mNative = 0;
	
	/** Constructor */
	public SelfiePanoramaStitcher()
	{
		// A zero handle is only logged, not thrown, so the object still exists and every later
		// instance call returns -2147483646.
		mNative = createNativeObject();
		if (mNative == 0) 
		{
			LOG.W("SelfiePanoramaStitcher", "mNative == 0, error");
		}
		else
		{
			LOG.W("SelfiePanoramaStitcher", "mNative != 0, success");
		}
	}
	
	private static native final String nativeGetVersion();
	
	/**
	 * Static, so it works before any instance exists and never yields the missing-handle code.
	 */
	public static String getVersion()
	{
		return nativeGetVersion();
	}

	private final native long createNativeObject();
	private final native void deleteNativeObject(long object);
	private final native int nativeInitialize(long object, InitParam ip, int[] img_buffer_size);
	private final native int nativeFinish(long object);
	private final native int nativeStart(long object);
	private final native int nativeAttachPreview(long object, byte[] input_image, int use_image, int[] image_id, 
			byte[] motion_data, int[] status, Bitmap preview_image);
	private final native int nativeAttachStillImageRaw(long object, ByteBuffer input_image, int image_id, ByteBuffer motion_data);
	private final native int nativeEnd(long object);
	private final native int nativeGetPreviewClippingRect(long object, int[] rect);
	private final native int nativeGetClippingRect(long object, int[] rect);
	private final native int nativeSetMotionlessThreshold(long object, int val);
	private final native int nativeSetTooFastWarningThreshold(long object, int val);
	private final native int nativeSetTooFarErrorThreshold(long object, int val);
	private final native int nativeSetTooFarWarningThreshold(long object, int val);
	private static final native int nativeCalcImageSize(InitParam ip, double narrowest_angle);
	private final native int nativeGetCurrentDirection(long object, int[] PanoramaDirection);
	private final native int nativeSetUseSensorAssist(long object, int case_num, int flag);
	private final native int nativeSetUseSensorThreshold(long object, int val);
	private final native int nativeGetGuidancePos(long object, int[] pos_attach);
	private final native int nativeGetAttachedNum(long object, int[] num);
	
	private final native int nativeSaveOutputJpeg(long object, String path, int left, int top, int right, int bottom, int orientation, int mirror);
	private final native int setBrightnessCorrection(long object, int correct);
			
	/**
	 * Static like getVersion: it needs no handle, so it can size images before a stitcher is
	 * created.
	 */
	public static int calcImageSize(InitParam ip, double narrowest_angle)
	{
		return nativeCalcImageSize(ip, narrowest_angle);
	}
	
	// -2147483646 is returned when the native object is not available
	public int initialize(InitParam ip, int[] img_buffer_size)
	{
		return (mNative != 0) ? nativeInitialize(mNative, ip, img_buffer_size) : -2147483646; 
	}
	
	public int finish()
	{
		// Order matters here. nativeFinish runs on the live handle, then the native object is
		// deleted and mNative is cleared. A second finish() or any later call therefore returns
		// -2147483646 instead of reaching the deleted object.
		if (mNative != 0)
		{
			int result = nativeFinish(mNative);
			deleteNativeObject(mNative);
			mNative = 0;
			return result;
		}
		return -2147483646; 
	}
	
	public int start()
	{
		return (mNative != 0) ? nativeStart(mNative) : -2147483646; 
	}
	
	public int attachPreview(byte[] yuv_image, int use_image, int[] image_id, byte[] motion_data, int[] status, Bitmap preview)
	{
		return (mNative != 0) ? nativeAttachPreview(mNative, yuv_image, use_image, image_id, motion_data, status, preview) : -2147483646;
	}
	
	public int attachStillImageRaw(ByteBuffer yuv_image, int image_id, ByteBuffer motion_data)
	{
		return (mNative != 0) ? nativeAttachStillImageRaw(mNative, yuv_image, image_id, motion_data) : -2147483646; 
	}
	
	public int end()
	{
		return (mNative != 0) ? nativeEnd(mNative) : -2147483646; 
	}
	
	public int getClippingRect(Rect rect)
	{
		int result = 0;
		int[] clipping_rect_info = new int[4];
		
		// The native call fills four ints used as left, top, right and bottom. On success they go
		// into rect; on any non-zero code, including a missing handle, rect is set to all zeros,
		// so callers never see stale bounds. rect must not be null.
		result = (mNative != 0) ? nativeGetClippingRect(mNative, clipping_rect_info) : -2147483646;
		if(result == 0)
		{
			rect.set(clipping_rect_info[0], clipping_rect_info[1], clipping_rect_info[2], clipping_rect_info[3]);
		}

		if(result != 0)
		{
			rect.set(0, 0, 0, 0);
		}
		
		return result;
	}
	
	public int getPreviewClippingRect(Rect rect)
	{
		int result = 0;
		int[] preview_clipping_rect_info = new int[4];
		
		// Same unpacking as getClippingRect, but for the preview-side rectangle, and the values
		// are also logged on success.
		result = (mNative != 0) ? nativeGetPreviewClippingRect(mNative, preview_clipping_rect_info) : -2147483646;
		if(result == 0)
		{
			rect.set(preview_clipping_rect_info[0], preview_clipping_rect_info[1], preview_clipping_rect_info[2], preview_clipping_rect_info[3]);
			LOG.V("SelfiePanoramaStitcher", "getPreviewClippingRect() - left, top, right, bottom = " + preview_clipping_rect_info[0] + ", " + preview_clipping_rect_info[1] + ", " + preview_clipping_rect_info[2] + ", " + preview_clipping_rect_info[3]);
		}

		if(result != 0)
		{
			rect.set(0, 0, 0, 0);
		}
	
		return result;
	}
	
	public int setMotionlessThreshold(int val)
	{
		return (mNative != 0) ? nativeSetMotionlessThreshold(mNative, val) : -2147483646; 
	}
	
	public int setTooFastWarningThreshold(int val)
	{
		return (mNative != 0) ? nativeSetTooFastWarningThreshold(mNative, val) : -2147483646; 
	}
	
	public int setTooFarErrorThreshold(int val)
	{
		return (mNative != 0) ? nativeSetTooFarErrorThreshold(mNative, val) : -2147483646; 
	}
	
	public int setTooFarWarningThreshold(int val)
	{
		return (mNative != 0) ? nativeSetTooFarWarningThreshold(mNative, val) : -2147483646; 
	}

	public int getCurrentDirection(int[] PanoramaDirection)
	{
		return (mNative != 0) ? nativeGetCurrentDirection(mNative, PanoramaDirection) : -2147483646; 
	}
	
	public int setUseSensorAssist(int case_num, int flag)
	{
		return (mNative != 0) ? nativeSetUseSensorAssist(mNative, case_num, flag) : -2147483646;
	}
	
	public int setBrightnessCorrection(int correct)
	{
		// Calls the private native overload of the same name, which takes the handle as its first
		// argument.
		return (mNative != 0) ? setBrightnessCorrection(mNative, correct) : -2147483646; 
	}
	
	public int setUseSensorThreshold(int val)
	{
		return (mNative != 0) ? nativeSetUseSensorThreshold(mNative, val) : -2147483646;
	}
	
	public int getGuidancePos(Point pos_attach, GuidePositions arrow)
	{
		// Layout of the seven ints: [0] and [1] are the attach position, [2] the arrow count, [3]
		// and [4] the first arrow, and [5] and [6] the second arrow. The second arrow is read only
		// when the count exceeds one; with a count of 1, p[1] keeps its previous value. All
		// outputs are written even when the native code is non-zero.
		int[] array = new int[7];
		int ret = -2147483646;
		if (mNative != 0)
		{
			ret = nativeGetGuidancePos(mNative, array);
			pos_attach.set(array[0], array[1]);
			arrow.num = array[2];
			arrow.p[0].set(array[3], array[4]);
			if(array[2] > 1)
			{
				arrow.p[1].set(array[5], array[6]);
			}
		}
		return ret;
	}
	
	public int getAttachedNum(int[] num)
	{
		return (mNative != 0) ? nativeGetAttachedNum(mNative, num) : -2147483646;
	}
	
	public int saveOutputJpeg(String filepath, Rect rect, int orientation, int mirror)
	{ 
		LOG.V("SelfiePanoramaStitcher", "saveOutputJpeg()");
		// rect's edges and filepath are read only when the handle is non-zero; otherwise
		// -2147483646 comes back without touching them.
		return (mNative != 0) ? nativeSaveOutputJpeg(mNative, filepath, rect.left, rect.top, rect.right, rect.bottom, orientation, mirror) : -2147483646; 
	}
	  
	protected static String stitchingMessage(int errorMessage)
	{
		String stringMessage = "";
	    // Codes 0 to 12 map to fixed texts; for example, 5 gives "Too fast, need to slow down".
	    // Any other value is logged as an error and yields "Unknown error message". Every result
	    // is also logged as a warning.
	    switch(errorMessage)
	    {
	      case 0 :
	        stringMessage = "No error. Stitching.";
	        break;
	      case 1 :
	        stringMessage = "Out of memory";
	        break;
	      case 2 :
	        stringMessage = "Error! align failed";
			break;
	      case 3 :
	        stringMessage = "Stopped by error";
	        break;
	      case 4 :
	        stringMessage = "Need to stop for capture";
	        break;
	      case 5 :
	        stringMessage = "Too fast, need to slow down";
	        break;
	      case 6 :
	        stringMessage = "Warning! Too far";
	        break;
	      case 7 :
	    	stringMessage = "Align failure";
	        break;
	      case 8 :
	    	stringMessage = "Need to move down";
	        break;
	      case 9 :
	    	stringMessage = "Need to move up";
	        break;
	      case 10 :
		    stringMessage = "Error! move up too much";
		    break;
		  case 11 :
		    stringMessage = "Error! move down too much";
		    break;
		  case 12 :
		    stringMessage = "Whole area complete";
		    break;
	      default :
	        LOG.E("SelfiePanoramaStitcher", "errorMessage = " + errorMessage);
	        stringMessage = "Unknown error message";
	        break;
	      
	    }
	    LOG.W("SelfiePanoramaStitcher", "SelfiePanoramaStitcher - stitching message: " + stringMessage);
	    return stringMessage;
	}
	
	static
	{
		// Runs once when the class is initialized, before the constructor or either static method
		// can execute, so CameraNativeLibrary.initialize() has run before any native method here
		// is invoked.
		CameraNativeLibrary.initialize();
	}	
	
}
