/*
 * Decodes image files at a bounded size, fits each one to a configured width and height, and
 * passes the bitmaps to ImageGif to encode one GIF. Width, height and delay are static fields that
 * a non-null bundle overwrites, and they carry over to later calls.
 */
package com.mt.gifencoder;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.mt.image.ImageGif;
import com.mt.image.ImageProcess;

import java.util.ArrayList;
import java.util.List;

public class MTGIFEncoder {
	public static final String BUNDLEKEY_WIDTH = "Width";
	public static final String BUNDLEKEY_HEIGHT = "Height";
	public static final String BUNDLEKEY_TIMEDELAY = "TimeDelay";
	
	public static final long NO_ERROR = 0L;
	public static final long ERROR = -1L;
	
	private static final int MAX_OUTPUT_WIDTH = 600;
	private static final int MAX_OUTPUT_HEIGHT = 600;

	private static int mWidth = 400;
	private static int mHeight = 400;
	private static int mTimeDelay = 100;
	
	public static long GIFEncoder(ArrayList<String> jpeg_path, String gif_path, Bundle gif_parma) {
		if (gif_parma != null) {
			// getInt yields 0 for a missing key, so an incomplete bundle sets that value to 0.
			mWidth = gif_parma.getInt(BUNDLEKEY_WIDTH);
			mHeight = gif_parma.getInt(BUNDLEKEY_HEIGHT);
			mTimeDelay = gif_parma.getInt(BUNDLEKEY_TIMEDELAY);
		}
		List<Bitmap> listBms = getBitmapListFromPath(jpeg_path);
		if (listBms == null)
			return ERROR;
		else {
			try {
				// An empty list throws here and returns ERROR; the GIF size is taken from the
				// first fitted bitmap.
				int nBitmapWidth = listBms.get(0).getWidth();
				int nBitmapHeight = listBms.get(0).getHeight();
				ImageGif.SaveBmp2Gif(gif_path, listBms, nBitmapWidth, nBitmapHeight, mTimeDelay);
			} catch (Exception e) {
				return ERROR;
			}
			return NO_ERROR;
		}
	}

	private static List<Bitmap> getBitmapListFromPath(ArrayList<String> arrayListPic) {
		List<Bitmap> listBitmap = null;
		if (arrayListPic == null) 
			return null;
		else {
			listBitmap = new ArrayList<Bitmap>();
			for (int i = 0; i < arrayListPic.size(); i++) {
				try {
					Bitmap temp = ImageProcess.PreviewBigPic(arrayListPic.get(i),
							MAX_OUTPUT_WIDTH, MAX_OUTPUT_HEIGHT, Bitmap.Config.ARGB_8888);
					Bitmap tempZoom = ImageProcess.FittingWindow(temp, mWidth, mHeight, true);
					// Frames that fail to load or fit are skipped silently, so the GIF may have
					// fewer frames than paths.
					if (tempZoom != null)
						listBitmap.add(tempZoom);
				} catch (Exception e) {
				}
			}
			return listBitmap;
		}
		
	}
}
