/*
 * Static helpers used across the camera app. The cached Boolean fields hold the results of
 * package-manager lookups: null means not yet checked, the two-argument checks can force a fresh
 * lookup, and the clear methods reset the cache. region_id is read once, when the class loads,
 * from the customization reader, and isChinaRegion compares against it. makeBitmap chooses a
 * downsampling factor through computeSampleSize and computeInitialSampleSize, and cropSquareImg
 * builds a center-cropped square thumbnail on top of it. The recycleBitmap overloads walk a view
 * tree depth-first and recycle the bitmaps held by image views.
 */
package com.htc.camera2;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.FrontCameraCaptureMode;
import com.htc.camera2.capturemode.FrontCameraVideoCaptureMode;
import com.htc.camera2.capturemode.MainCameraCaptureMode;
import com.htc.camera2.capturemode.MainCameraVideoCaptureMode;
import com.htc.lib0.customization.HtcWrapCustomizationManager;
import com.htc.lib0.customization.HtcWrapCustomizationReader;
import com.htc.lib1.cc.util.res.HtcResUtil;

import java.util.LinkedList;
import java.util.Locale;

/**
 * An Util Class that implements some commonly used methods
 */
public

class Util {

	/**
	 * Cached result of the gallery package lookup; null means unchecked, so the next
	 * isHtcGalleryEnabled call queries the package manager.
	 */
	private static
	Boolean			mIsHtcGalleryEnabled = null;
	private static
	Boolean			mIsAIClientEnabled = null;
	/**
	 * Set only inside isAIClientEnabled, always together with mIsAIClientEnabled, and read only
	 * there.
	 */
	private static
	Boolean			mHasLandmarkFeature = null;
	
	public static
	enum			ChinaSenseLanguage {
					Ignore,
					TraditionalChinese,
					SimplifiedChinese
	}
	/**
	 * Only a "zh" language with country TW or HK gives TraditionalChinese, and only "zh" with CN
	 * gives SimplifiedChinese. Any other country or language, such as zh_SG or en_US, stays
	 * Ignore.
	 */
	public static
	ChinaSenseLanguage getChinaLanguage() {
		
		ChinaSenseLanguage	lang = ChinaSenseLanguage.Ignore;
		
		if(Locale.getDefault().getLanguage().equals("zh")) {
			
			if(Locale.getDefault().getCountry().equals("TW")||
					Locale.getDefault().getCountry().equals("HK")) {
				
				lang = ChinaSenseLanguage.TraditionalChinese;
			}
			else if(Locale.getDefault().getCountry().equals("CN"))
				lang = ChinaSenseLanguage.SimplifiedChinese;
		}
		
		return lang;
	}
	

	private
	static int REGION_GLOBAL = 0;
	private 
	static int REGION_CHINA = 3;
	private
	static int region_id = REGION_GLOBAL;
	
	static {

		// Any exception while reading the customization leaves region_id at REGION_GLOBAL, so
		// isChinaRegion then returns false.
		try {

			HtcWrapCustomizationManager mCustomizationManager = new HtcWrapCustomizationManager();

			HtcWrapCustomizationReader custReader = mCustomizationManager.getCustomizationReader("system", 1, true);

			if (custReader != null) {

				region_id  = custReader.readInteger("region", REGION_GLOBAL);
				LOG.W("Util",String.format("region id: %d", region_id));
			}

		} catch (Exception e) {

			LOG.E("Util", "cannot read customization value");
			e.printStackTrace();
		}
	}

	
	/**
	 * This method computes the maximum sample size for a photo. The sample
	 * size is a power of 2 when it is not larger than 8 and a multiple of 8 when it
	 * is larger than 8.
	 * 
	 * @param options
	 *            The decoded bounds of the photo.
	 * @param minSideLength
	 *            The desired length of the shorter side, or -1 to ignore.
	 * @param maxNumOfPixels
	 *            The maximum number of pixels, or -1 to ignore.
	 * @return The maximum sample size that can be used when sampling a photo.
	 */
	private
	static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		
		// Power-of-two rounding up to 8, then rounding up to a multiple of 8. For example, initial
		// 6 loops 1, 2, 4, 8 and returns 8, and initial 10 gives (10+7)/8*8 = 16.
		final 
		int		initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
		
		int		roundedSize;
		
		if(initialSize <= 8) {
			for(roundedSize = 1; roundedSize < initialSize; roundedSize <<= 1)
				;
		}
		else {
			roundedSize = (initialSize + 7)/8*8;
		}
		
		return roundedSize;
	}

	private
	static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		
		final
		double	w = options.outWidth;
		final
		double	h = options.outHeight;
		
		final
		int 	lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		final
		int 	upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

		// When the ranges do not overlap, the pixel cap wins over the side length.
		if(upperBound < lowerBound)
			return lowerBound; // return the larger one when there is no overlapping zone.

		if ((maxNumOfPixels == -1) && (minSideLength == -1))
			return 1;

		return (minSideLength == -1) ? lowerBound : upperBound;
	}

    /**
     * Makes a bitmap from a given Jpeg image. The image may be resized to
     * save memory and the function may return null due to out-of-memory error.
     * 
     * @param jpegData
     *            The Jpeg byte array of image.
     * @param minSideLength
     *            The desired length in pixels for the smaller side of the output image.
     * @param maxNumOfPixels
     *            The maximum number of pixels for the output image.
     * @param config
     *            The configuration to create bitmap.
     */
    public static Bitmap makeBitmap(byte[] jpegData, int minSideLength, int maxNumOfPixels, Bitmap.Config config) {
    	
    	Bitmap	bitmap = null;
    	
    	try {
    		
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);

            // outWidth and outHeight stay -1 when the bytes could not be parsed as an image.
            if ( options.mCancel || (options.outWidth == -1) || (options.outHeight == -1) )
            	return null;

            options.inSampleSize = computeSampleSize(options, minSideLength, maxNumOfPixels);
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPreferredConfig = config;
            
    		bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, options);
    	}
    	catch(OutOfMemoryError ex) {
    		
    		LOG.E("Util", "Got oom exception ", ex);
    	}
    	
    	return bitmap;
    }
    
    /**
	 * Crop a square image from jpeg image
	 * @param jpegData jpegData
	 * @param width target width
	 * @param height target height
	 * @param crop_size target crop size
	 * @return Bitmap croped
	 */
    public static Bitmap cropSquareImg(byte[] jpegData, int width, int height, int crop_size) {
    	// width and height only choose the minimum side passed to makeBitmap; the JPEG's own
    	// dimensions come from the decode.
    	Bitmap	rawPic=null, resizePic=null;
    	
    	if (jpegData == null) {
    		LOG.E("Util", "cropSquareImg() - jpegData = null");
    		return null;
    	}
    	else {
    		int max_size = width < height ? width : height;
    		// The shorter side is capped at crop_size. For 4000x3000 and crop_size 200,
    		// minSideLength 200 gives initial factor min(20,15) = 15, which rounds to 16.
    		rawPic =  Util.makeBitmap(jpegData, max_size >= crop_size ? crop_size : max_size, -1, Bitmap.Config.RGB_565);    		
    		if (rawPic != null) {
    			LOG.W("Util", "cropSquareImg() decode - width: " + rawPic.getWidth() + ", height: " + rawPic.getHeight());
    			//crop square pic
    			int new_size = rawPic.getWidth() < rawPic.getHeight() ? rawPic.getWidth() : rawPic.getHeight();
    			// Cuts a centered square whose side is the decoded shorter side, splitting the
    			// excess evenly on both edges.
    			rawPic = Bitmap.createBitmap(rawPic, (rawPic.getWidth() - new_size) / 2, (rawPic.getHeight() - new_size) / 2, new_size, new_size);
    			
    			//resize to low res
    			resizePic = Bitmap.createScaledBitmap(rawPic, crop_size, crop_size, true);
    			LOG.W("Util", "cropSquareImg() crop - width: " + resizePic.getWidth() + ", height: " + resizePic.getHeight());
    		}
    	}
		// Null when the input is null or the decode failed; otherwise exactly crop_size by
		// crop_size.
		return resizePic;
    }
    
    /**
	 * Compute distance between two tracking points
	 * @param p1 First point
	 * @param p2 Second point
	 * @return Distance of two points
	 */
	public static double distanceBetweenP2P(PointF p1, PointF p2) {
		// A null point yields 0, the same result as two identical points. For example, (0,0) and
		// (3,4) give 5.
		double distance = 0;
		if (p1 == null || p2 == null) {
			LOG.W("Util", "distanceBetweenP2P() - One of the points is null.");
		}
		else {
			double vx = p2.x - p1.x;
			double vy = p2.y - p1.y;
			distance = Math.sqrt(vx * vx + vy * vy);
			LOG.V("Util", "distanceBetweenP2P() - distance is " + distance);
		}
		return distance;
	}
	
	/**
	 * Without a context the string is returned unchanged.
	 */
	public static String toUpperCase(Context context,String str){
    	if(context!=null)
            return HtcResUtil.toUpperCase(context, str);
    	else
    		return str;
    }
	/**
	 * Linear scan of the running app processes; returns an empty string for a null context or when
	 * no process has that pid.
	 */
	public static String getProcessNameByPID(Context context, int pID) {
        if (context==null)
        	return "";        
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);        
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pID) {
                return processInfo.processName;
            }
        }
        return "";
    }
	
	/**
	 * Implemented in native code; Java declares only the signature.
	 */
	public
	static
	native 
	@SuppressWarnings("all")
	String	getSystemProperty(String key, String defValue);
	
	/**
	 * The result keeps the input's size and order, one number per Uri.
	 */
	public static LinkedList<Long> extractUriNumber(LinkedList<Uri> uis){
		LinkedList<Long>uris=new LinkedList<Long>();
		
		int s=uis.size();

		for(int i=0;i<s;i++){
			Uri   u=uis.get(i);
			
			final String tempUri = u.toString();

		    // Takes the text after the last '/', so ".../media/42" gives "42". Without a slash,
		    // lastIndexOf returns -1 and the whole string is used.
		    final String targetString = tempUri.substring((tempUri.lastIndexOf("/"))+1);

		    long uriNum=0;
		    // A segment that is not a number is stored as 0 rather than skipped.
		    try{
		    uriNum=Long.parseLong(targetString);
		    }catch(Throwable e){
		    	LOG.V("Util","Parse Uri number fail");
		    }
		    uris.add(uriNum);
		}
		
		return uris;
	}
	
	/**
	 * Recurses into nested groups, so every ImageView at any depth is handled.
	 */
	public static void recycleBitmap(ViewGroup vg){
		for(int i=0;i<vg.getChildCount();i++){
        	View view=vg.getChildAt(i);
        	if(view instanceof ViewGroup){
        		recycleBitmap((ViewGroup) view);
        	}
        	else if(view instanceof ImageView){
        		recycleBitmap((ImageView) view);
        	}
        }
		
	}
	
	/**
	 * The foreground drawable and the background are each handled; a null drawable is skipped.
	 */
	public static void recycleBitmap(ImageView iv){
		if(iv!=null){
			BitmapDrawable bd=(BitmapDrawable) iv.getDrawable();
			rceycleBitmapDrawable(bd);
        	
        	bd=(BitmapDrawable) iv.getBackground();
        	rceycleBitmapDrawable(bd);
		}
	}
	
	private static void rceycleBitmapDrawable(BitmapDrawable bd){
		if(bd!=null){
			// Detaches the drawable from its view before its bitmap is recycled.
			bd.setCallback(null);    		
    		Bitmap bm = bd.getBitmap();
    		rceycleBitmap(bm);   
		}		
	}
	
	private static void rceycleBitmap(Bitmap bm){
		// The isRecycled check makes a repeated call on the same bitmap do nothing.
		if(bm!=null&&!bm.isRecycled()){
			LOG.E("Util","rceycleBitmap");
			bm.recycle();
		}
	}
	public static void clearHtcGalleryEnabledState() {
		mIsHtcGalleryEnabled = null;
	}
	
	public static boolean  isHtcGalleryEnabled(Context context) {
		return isHtcGalleryEnabled(context, false);
	}
	
	public static boolean  isHtcGalleryEnabled(Context context, boolean forceCheck) {
		
		// forceCheck bypasses the cache. Any lookup failure, including a missing package, caches
		// false until cleared or forced.
		if (mIsHtcGalleryEnabled == null || forceCheck) {		
						
			try {
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo("com.htc.albumgp", 0);
				mIsHtcGalleryEnabled = ai.enabled;
				
			} catch (Exception e) {				
				mIsHtcGalleryEnabled = false;
				LOG.W("Util", "hTC Gallery doesn't exist");
			}
						
		}
		
		
		return mIsHtcGalleryEnabled;
	}
	
	public static boolean isMainCameraMode(CaptureMode captureMode) {
		return (captureMode instanceof MainCameraCaptureMode || captureMode instanceof MainCameraVideoCaptureMode);
	}
	
	public static boolean isFrontCameraMode(CaptureMode captureMode) {
		return (captureMode instanceof FrontCameraCaptureMode || captureMode instanceof FrontCameraVideoCaptureMode);
	}
	
	public static void clearAIClientEnabledState() {
		mIsAIClientEnabled = null;
	}
	public static boolean  isAIClientEnabled(Context context) {
		return isAIClientEnabled(context, false);
	}
	
	public static boolean  isAIClientEnabled(Context context, boolean forceCheck) {
		
		if (mIsAIClientEnabled == null || forceCheck) {		
						
			try {
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo("com.htc.aiclient", 0);
				mIsAIClientEnabled = ai.enabled;
				// If the package is found but the service lookup or its meta-data read throws, the
				// catch still resets both flags to false.
				ComponentName componentName = new ComponentName("com.htc.aiclient","com.htc.aiclient.service.hTCSenseCompanionService"); 
				ServiceInfo aiServiceInfo = context.getPackageManager().getServiceInfo(componentName, PackageManager.GET_META_DATA);
				mHasLandmarkFeature = aiServiceInfo.metaData.getBoolean("hasLandmarkFeature", false);
			} catch (Exception e) {				
				mIsAIClientEnabled = false;
				mHasLandmarkFeature = false;
				LOG.W("Util", "hTC AIClient doesn't exist");
			}
						
		}
		LOG.W("Util", "isAIClientEnabled() - mIsAIClientEnabled is " + mIsAIClientEnabled);
		
		// True only when the package is enabled and its service declares hasLandmarkFeature true.
		return (mIsAIClientEnabled && mHasLandmarkFeature);
	}

	/**
	 * region_id is fixed at class load, so later changes to the customization are not seen.
	 */
	public static boolean  isChinaRegion() {
		LOG.W("Util",String.format("region id: %d", region_id));
		return (REGION_CHINA == region_id);
	}
}
