/*
 * Process-wide static state shared between screens: screen metrics, output size limits, save
 * paths, the bitmaps currently shown and weak references to open activities. cleanListShow frees
 * the shown bitmaps, and releaseAll also finishes every activity that is still referenced.
 */
package com.mt.mtgif;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.mt.tools.MTDebug;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MyData
{
	public static String curSelected = null;

	public static String strPartner = null;

	public static String strSoftVersion = null;

	public static int nSoftVersionCode;

	public static float nDensity;

	public static int nScreenW;

	public static int nScreenH;

	public static final int MIN_OUTPUT_WIDTH = 160;

	public static final int MIN_OUTPUT_HEIGHT = 160;
	
	public static final int MAX_OUTPUT_WIDTH = 240;

	public static final int MAX_OUTPUT_HEIGHT = 240;

	public static Bitmap.Config mConfig = Bitmap.Config.ARGB_8888;	

	public static String mSaveGifPath = Environment.getExternalStorageDirectory() + "/MTGIF/";
	/**
	 * Temporary files go in a hidden .temp entry under the save folder, and this path is built
	 * once when the class initializes.
	 */
	public static String strTempSDCardPath = mSaveGifPath + ".temp";
	public static int mGifPicNum = 0;
	public static int PhotoPicNum = 0;
	public static int MAX_SAVE_HEIGHT = 240;

	public static int SavePicID = 1;
	
	public static List<Bitmap> mBitmapListShow = new ArrayList<Bitmap>();

	public static int selectPic[] = null;
	
	public static boolean isRotate = false;
	
	/**
	 * Weak references let finished activities be collected; releaseAll skips entries whose
	 * referent is gone.
	 */
	public static List<WeakReference<Context>> mActivityList = new ArrayList<WeakReference<Context>>();
	
	public static int bmpSrc = -1;
	
	//0-图片列表，1-图片列表add
	public static int comePic = -1;
	
	public static void cleanListShow(){
		try {
			for(int i = 0; i < mBitmapListShow.size(); i++){
				// Null and already recycled entries are skipped, and clearing afterwards leaves no
				// recycled bitmap in the list.
				if (mBitmapListShow.get(i) != null && mBitmapListShow.get(i).isRecycled() == false) {
					mBitmapListShow.get(i).recycle();
				}
			}
			mBitmapListShow.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void releaseAll(){
		try {
			MyData.cleanListShow();
			int size = MyData.mActivityList.size();
			for (int i = 0; i < size; i++) {
				WeakReference<Context> context = MyData.mActivityList.get(i);	
				// The referent is cast to Activity, so a non-Activity context throws and the catch
				// ends the loop.
				if (context.get() != null) {
					((Activity) context.get()).finish();
				}
			}
		} catch (Exception e) {
			MTDebug.PrintError(e);
		}
	}
}
