/*
 * Static bitmap helpers that decode image files and assets into bitmaps held under a size bound,
 * write bitmaps out as JPEG or PNG, convert between bitmaps and packed byte or int pixel arrays,
 * and scale, crop, rotate, mirror and colour-filter bitmaps. File decoding first reads only the
 * image bounds, picks a power-of-two sample size and then decodes; some paths then crop very tall
 * images and apply the EXIF orientation through rotate and mirror. Many transforms return a new
 * bitmap and recycle their input when their isNeedRelease or isRelease flag is true, so the caller
 * must stop using the source after passing true. Most failures are caught, logged through MTDebug
 * and reported as null or an unchanged result rather than thrown, and several default configs come
 * from MyData.mConfig.
 */
package com.mt.image;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.mt.mtgif.MyData;
import com.mt.mtgif.MyPro;
import com.mt.tools.MTDebug;
import com.mt.tools.VerifyMothod;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class ImageProcess{
	
	
	/**
	 * Decodes the whole file at full size with dithering off and the default ARGB_8888 config;
	 * BitmapFactory returns null when the file is missing or is not a decodable image.
	 */
	public static Bitmap OpenPic(String path){
		BitmapFactory.Options options = new BitmapFactory.Options();  
        options.inDither = false;  
		return BitmapFactory.decodeFile(path,options);
	}
	
	/**
	 * Two-pass decode: the first pass reads only the dimensions, then the second decodes with a
	 * sample size taken from the smaller of the width and height ratios, so both sides stay at
	 * least as large as the target.
	 */
	public static Bitmap OpenPic(String path,int width,int height){
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path,opt);
		// Example: a 4000x3000 file with a 1000x1000 target gives min(4, 3) = 3, which the decoder
		// rounds down to a power of two, 2, returning 2000x1500. Images smaller than the target
		// give a ratio of 0, which max lifts to 1. Width and height must be positive.
		opt.inSampleSize = Math.max(1, Math.min(opt.outWidth / width, opt.outHeight / height));
		opt.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path,opt);
	}
	
	public static void savePicHigh(String path,Bitmap bmp,int type){
    }
	
	/**
	 * Writes bmp to path: type 1 gives JPEG at quality 85 and type 2 lossless PNG, while any other
	 * type opens and truncates the file but writes nothing. bmp is not recycled, and a path whose
	 * directory is missing raises FileNotFoundException, which is only logged.
	 */
	public static void savePic(String path,Bitmap bmp,int type){
		
		File myCaptureFile = new File(path);
    	BufferedOutputStream bos;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
			if(type==1){
				bmp.compress(Bitmap.CompressFormat.JPEG, 85, bos);
				MTDebug.Print("savepic jpeg 95");
			}
			else if(type==2)
			bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
			
			try {
				bos.flush();
				bos.close();
			} catch (IOException e) {
				MTDebug.PrintError(e);
			}
			
		} catch (FileNotFoundException e) {
			MTDebug.PrintError(e);
		}
    }
	
	/**
	 * Like savePic but unbuffered, and the JPEG path takes ownership: it copies bmp into
	 * MyData.mConfig, recycles the caller's bmp and compresses the copy, so callers must not use
	 * bmp after type 1. The PNG path leaves bmp alive.
	 */
	public static void savePic2(String path,Bitmap bmp,int type){
		
		File myCaptureFile = new File(path);
    	FileOutputStream bos;
		try {
			bos = new FileOutputStream(myCaptureFile);
			if(type==1){
				// The copy has to come first, because recycle frees the source pixels that the
				// copy reads.
				Bitmap bmpMid = bmp.copy(MyData.mConfig, true);
				bmp.recycle();
				bmpMid.compress(Bitmap.CompressFormat.JPEG, 85, bos);
			}
			else if(type==2)
			bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
			
			try {
				bos.flush();
				bos.close();
			} catch (IOException e) {
				MTDebug.PrintError(e);
			}
			
		} catch (FileNotFoundException e) {
			MTDebug.PrintError(e);
		}
    }
	
	/**
	 * Decodes path so that both sides come out below 1200 pixels, halving until they fit, with
	 * config as the pixel format. Returns null when the file is missing or cannot be decoded.
	 */
	public static Bitmap PreviewBigPic(String path,Bitmap.Config config){
		Bitmap bmpReturn	= null;
		File f = new File(path);
		BitmapFactory.Options o = null;
		try {
            MTDebug.memeryUsed("PreviewBigPic0");
            o = new BitmapFactory.Options();
            
            o.inJustDecodeBounds = true;
            FileInputStream is1 = new FileInputStream(f);
            BitmapFactory.decodeStream(is1, null, o);
            try {
				is1.close();
			} catch (IOException e) {
				MTDebug.PrintError(e);
			}
            
            
            // These are the real image dimensions from the bounds-only pass. If that pass fails,
            // BitmapFactory reports -1 here, the loop below stops at once with scale 1, and the
            // full decode then returns null.
            int width_tmp = o.outWidth;
			int height_tmp = o.outHeight;
			MTDebug.Print("width_tmp="+width_tmp+" height_tmp="+height_tmp);
			int scale = 1;
			// Halves both sides together and doubles scale until each side is under 1200, so scale
			// is always a power of two. Example: 4000x3000 becomes 2000x1500 (scale 2), then
			// 1000x750 (scale 4), where it stops.
			while (true) {
				if (width_tmp < 1200 && height_tmp < 1200)
					break;

				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}
			
			
			
			MTDebug.Print("PreviewBigPic___ scale="+scale+" width_tmp="+width_tmp+" height_tmp="+height_tmp);
			MTDebug.memeryUsed("PreviewBigPic1");
            // decode with inSampleSize
            if(scale>1){
            	// Only a real downscale takes this path; an image already under the bound is
            	// decoded directly from the path with the same dither and config settings.
            	BitmapFactory.Options o2 = new BitmapFactory.Options();
            	o2.inSampleSize = scale;
            	o2.inJustDecodeBounds = false;
            	o2.inDither = false;
            	o2.inPreferredConfig = config;
            	MTDebug.PrintPT("PreviewBigPic scale="+scale+" width_tmp="+width_tmp+" height_tmp="+height_tmp);
            	// A fresh stream is opened because the bounds pass consumed and closed the first
            	// one.
            	FileInputStream is2 = new FileInputStream(f);
            	bmpReturn = BitmapFactory.decodeStream(is2, null, o2);
            	if(bmpReturn!=null)
            		MTDebug.PrintPT("PreviewBigPic bmpReturn w="+bmpReturn.getWidth()+" h="+bmpReturn.getHeight());
            	MTDebug.memeryUsed("PreviewBigPic3");
            	try {
					is2.close();
				} catch (IOException e) {
					MTDebug.PrintError(e);
				}
            }else{
            	
            	MTDebug.Print("PreviewBigPic scale=1 ____"+scale);
            	BitmapFactory.Options options = new BitmapFactory.Options(); 
                options.inDither = false;  
                options.inPreferredConfig = config;
                bmpReturn =BitmapFactory.decodeFile(path,options);
            }
            
		} catch (FileNotFoundException e) {
			MTDebug.PrintError(e);
		}
		
		return bmpReturn;
	}
	
	/**
	 * Same power-of-two downsampling as the 1200-pixel version, but the image width is held below
	 * width and the height below height; both bounds must be positive or the halving loop never
	 * gets under them.
	 */
	public static Bitmap PreviewBigPic(String path,int width, int height,Bitmap.Config config){
		Bitmap bmpReturn	= null;
		File f = new File(path);
		BitmapFactory.Options o = null;
		try {
            MTDebug.memeryUsed("PreviewBigPic0");
            o = new BitmapFactory.Options();
            
            o.inJustDecodeBounds = true;
            FileInputStream is1 = new FileInputStream(f);
            BitmapFactory.decodeStream(is1, null, o);
            try {
				is1.close();
			} catch (IOException e) {
				MTDebug.PrintError(e);
			}
            
            
            int width_tmp = o.outWidth;
			int height_tmp = o.outHeight;
			MTDebug.Print("width_tmp="+width_tmp+" height_tmp="+height_tmp);
			int scale = 1;
			// Example: 3264x2448 with a 600x600 bound halves to 1632x1224, 816x612, then 408x306,
			// giving scale 8.
			while (true) {
				if (width_tmp < width && height_tmp <height)
					break;

				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}
			
			
			
			MTDebug.Print("PreviewBigPic___ scale="+scale+" width_tmp="+width_tmp+" height_tmp="+height_tmp);
            // decode with inSampleSize
            if(scale>1){
            	BitmapFactory.Options o2 = new BitmapFactory.Options();
            	o2.inSampleSize = scale;
            	o2.inJustDecodeBounds = false;
            	o2.inDither = false;
            	o2.inPreferredConfig = config;
            	FileInputStream is2 = new FileInputStream(f);
            	bmpReturn = BitmapFactory.decodeStream(is2, null, o2);
            	try {
					is2.close();
				} catch (IOException e) {
					MTDebug.PrintError(e);
				}
            }else{
            	
            	MTDebug.Print("PreviewBigPic scale=1 ____"+scale);
            	BitmapFactory.Options options = new BitmapFactory.Options(); 
                options.inDither = false;  
                options.inPreferredConfig = config;
                bmpReturn =BitmapFactory.decodeFile(path,options);
            }
            
		} catch (FileNotFoundException e) {
			MTDebug.PrintError(e);
		}
		
		return bmpReturn;
	}
	
	
	
	/**
	 * Decodes path downsampled by a power of two until both sides are below width and height. It
	 * then crops very tall images and applies the JPEG orientation. Cropping and orientation run
	 * only when downsampling happened; an image already under the bound is returned as decoded.
	 * Returns null when the file cannot be opened or decoded.
	 */
	public static Bitmap PreviewBigPicTemplate(String path,int width, int height,Bitmap.Config config){
		File f = new File(path);
		BitmapFactory.Options o = null;
		try {
            MTDebug.memeryUsed("PreviewBigPic0");
            o = new BitmapFactory.Options();
            
            o.inJustDecodeBounds = true;
            FileInputStream is1 = new FileInputStream(f);
            BitmapFactory.decodeStream(is1, null, o);
            try {
				is1.close();
			} catch (IOException e) {
				MTDebug.PrintError(e);
			}
            
            
            int width_tmp = o.outWidth;
			int height_tmp = o.outHeight;
			MTDebug.Print("width_tmp="+width_tmp+" height_tmp="+height_tmp);
			int scale = 1;
			// Stops at the first power of two that brings both sides strictly below their bounds.
			while (true) {
				if (width_tmp < width && height_tmp <height)
					break;

				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}
			
			
			
			MTDebug.Print("PreviewBigPic___ scale="+scale+" width_tmp="+width_tmp+" height_tmp="+height_tmp);
			Bitmap bmpReturn;
            // decode with inSampleSize
            if(scale>1){
            	BitmapFactory.Options o2 = new BitmapFactory.Options();
            	o2.inSampleSize = scale;
            	o2.inJustDecodeBounds = false;
            	o2.inDither = false;
            	o2.inPreferredConfig = config;
            	FileInputStream is2 = new FileInputStream(f);
            	bmpReturn = BitmapFactory.decodeStream(is2, null, o2);
            	try {
					is2.close();
				} catch (IOException e) {
					MTDebug.PrintError(e);
				}
				// Null here means the downsampled decode failed; returning early keeps the crop
				// and orientation steps from dereferencing a missing bitmap.
				if(bmpReturn==null) return null;
				
				//剪切图片
				if(bmpReturn.getHeight() > bmpReturn.getWidth()*3)
				{
					// Keeps a centred band at most three times as tall as the width. Example: a
					// 400x1500 decode gives newH 1200, top 150 and bottom 1350, so 150 rows go
					// from each end; cut recycles the uncropped bitmap.
					int pw = bmpReturn.getWidth();
					int ph = bmpReturn.getHeight();
					int newH = pw*3;
					int top = (ph-newH)/2;
					int bottom = top+newH;
					Bitmap bmpNew = cut(bmpReturn, 0, top, pw, bottom, true);
					bmpReturn = bmpNew;
				}
				
				// Orientation defaults to "1", the EXIF value for no change; the tag is read only
				// when the SDK level parsed from Build.VERSION.SDK is ECLAIR or later.
				String strOrival = "1"; 
				if(Integer.valueOf(android.os.Build.VERSION.SDK).intValue()>=android.os.Build.VERSION_CODES.ECLAIR){
					strOrival = getJpgOritation(path);
					MTDebug.Print("TG", "__PreviewBigPicTemplate1  strOrival="+strOrival);
				}
				
				// EXIF orientation
				int ori = MyPro.stringToInt(strOrival);
				// Maps EXIF orientation values to transforms: 2 horizontal mirror, 4 vertical
				// mirror, 3 rotate 180, 6 rotate 90, 8 rotate 270, 7 mirror then rotate 90, 5
				// rotate 90 then mirror. Each step recycles its input, so only the final bitmap
				// survives; 1 and unknown values leave the image unchanged.
				switch(ori){ 
				case 2:
					bmpReturn = mirror(bmpReturn, 1, true);
					break; 
				case 7:
					bmpReturn = mirror(bmpReturn, 1, true);
					bmpReturn = rotate(bmpReturn, 90, true);
					break; 
				case 4:		
					bmpReturn = mirror(bmpReturn, 2, true);
					break; 
				case 8:
					bmpReturn = rotate(bmpReturn, 270, true);
					break; 
				case 1:
					break; 
				case 6:
					bmpReturn = rotate(bmpReturn, 90, true);
					break; 
				case 5:
					bmpReturn = rotate(bmpReturn, 90, true);
					bmpReturn = mirror(bmpReturn, 1, true);
					break; 
				case 3:
					bmpReturn = rotate(bmpReturn, 180, true);
					break; 
				default: 
					break; 
				} 
            }else{
            	
            	MTDebug.Print("PreviewBigPic scale=1 ____"+scale);
            	BitmapFactory.Options options = new BitmapFactory.Options(); 
                options.inDither = false;  
                options.inPreferredConfig = config;
                bmpReturn =BitmapFactory.decodeFile(path,options);
            }
            
            return bmpReturn;
		} catch (FileNotFoundException e) {
			MTDebug.PrintError(e);
		}
		
		return null;
	}
	
	/**
	 * Decodes path below radius on both sides, then, only when downsampling happened, crops images
	 * taller than three times their width to a centred band and applies the JPEG orientation. An
	 * image already under radius is decoded at full size with no crop or rotation; a missing file
	 * or a failed decode gives null.
	 */
	public static Bitmap PreviewBigPicTemplate(String path,Bitmap.Config config,int radius){
		Bitmap bmpReturn	= null;
		File f = new File(path);
		BitmapFactory.Options o = null;
		try {
            MTDebug.memeryUsed("PreviewBigPic0");
            o = new BitmapFactory.Options();
            
            o.inJustDecodeBounds = true;
            FileInputStream is1 = new FileInputStream(f);
            BitmapFactory.decodeStream(is1, null, o);
            try {
				is1.close();
			} catch (IOException e) {
				MTDebug.PrintError(e);
			}
            
            
            int width_tmp = o.outWidth;
			int height_tmp = o.outHeight;
			MTDebug.Print("width_tmp="+width_tmp+" height_tmp="+height_tmp);
			int scale = 1;
			// The comparison is strict. Example with radius 1024: 2048x1536 halves to 1024x768,
			// which still fails because 1024 is not under 1024, then to 512x384 with scale 4.
			while (true) {
				if (width_tmp < radius && height_tmp <radius)
					break;

				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}
			
			
			
			MTDebug.Print("PreviewBigPic___ scale="+scale+" width_tmp="+width_tmp+" height_tmp="+height_tmp);
			MTDebug.memeryUsed("PreviewBigPic1");
            // decode with inSampleSize
            if(scale>1){
            	BitmapFactory.Options o2 = new BitmapFactory.Options();
            	o2.inSampleSize = scale;
            	o2.inJustDecodeBounds = false;
            	o2.inDither = false;
            	o2.inPreferredConfig = config;
            	MTDebug.PrintPT("PreviewBigPic scale="+scale+" width_tmp="+width_tmp+" height_tmp="+height_tmp);
            	FileInputStream is2 = new FileInputStream(f);
            	bmpReturn = BitmapFactory.decodeStream(is2, null, o2);
            	
            try {
				is2.close();
			} catch (IOException e) {
				MTDebug.PrintError(e);
			}
            // The early return skips the crop, the rotation and the size log below, all of which
            // dereference the bitmap.
            if(bmpReturn==null) return null;
            
            //剪切图片
            if(bmpReturn.getHeight() > bmpReturn.getWidth()*3)
            {
            	int pw = bmpReturn.getWidth();
            	int ph = bmpReturn.getHeight();
            	// newH is three times the width, and the rows cut away are split evenly above and
            	// below. Example: 300x1000 gives newH 900, top 50 and bottom 950.
            	int newH = pw*3;
            	int top = (ph-newH)/2;
            	int bottom = top+newH;
            	Bitmap bmpNew = cut(bmpReturn, 0, top, pw, bottom, true);
            	bmpReturn = bmpNew;
            }
            
            String strOrival = "1"; 
            if(Integer.valueOf(android.os.Build.VERSION.SDK).intValue()>=android.os.Build.VERSION_CODES.ECLAIR){
            	strOrival = getJpgOritation(path);
            	MTDebug.Print("TG", "__PreviewBigPicTemplate0  strOrival="+strOrival);
            }
        
            // EXIF orientation
            int ori = MyPro.stringToInt(strOrival);
            // Same EXIF mapping as the width/height variant; mirror kind 1 flips left to right and
            // kind 2 top to bottom, and positive rotate angles turn clockwise on screen because
            // the y axis points down.
            switch(ori){ 
            case 2:
            	bmpReturn = mirror(bmpReturn, 1, true);
                break; 
            case 7:
            	bmpReturn = mirror(bmpReturn, 1, true);
            	bmpReturn = rotate(bmpReturn, 90, true);
                break; 
            case 4:		
            	bmpReturn = mirror(bmpReturn, 2, true);
                break; 
            case 8:
            	bmpReturn = rotate(bmpReturn, 270, true);
                break; 
            case 1:
                break; 
            case 6:
            	bmpReturn = rotate(bmpReturn, 90, true);
                break; 
            case 5:
            	bmpReturn = rotate(bmpReturn, 90, true);
            	bmpReturn = mirror(bmpReturn, 1, true);
                break; 
            case 3:
            	bmpReturn = rotate(bmpReturn, 180, true);
                break; 
            default: 
                break; 
            } 
            
            
            MTDebug.PrintPT("PreviewBigPic bmpReturn w="+bmpReturn.getWidth()+" h="+bmpReturn.getHeight());
            MTDebug.memeryUsed("PreviewBigPic3");
            }else{
            	
            	MTDebug.Print("PreviewBigPic scale=1 ____"+scale);
            	BitmapFactory.Options options = new BitmapFactory.Options(); 
                options.inDither = false;  
                options.inPreferredConfig = config;
                bmpReturn =BitmapFactory.decodeFile(path,options);
            }
            
		} catch (FileNotFoundException e) {
			MTDebug.PrintError(e);
		}
		
		return bmpReturn;
	}
	
	
	/**
	 * Same as the 1200-pixel PreviewBigPic but with radius as the bound for both sides; neither
	 * path crops or reorients.
	 */
	public static Bitmap PreviewBigPic(String path,Bitmap.Config config,int radius){
		Bitmap bmpReturn	= null;
		File f = new File(path);
		BitmapFactory.Options o = null;
		try {
            MTDebug.memeryUsed("PreviewBigPic0");
            o = new BitmapFactory.Options();
            
            o.inJustDecodeBounds = true;
            FileInputStream is1 = new FileInputStream(f);
            BitmapFactory.decodeStream(is1, null, o);
            try {
				is1.close();
			} catch (IOException e) {
				MTDebug.PrintError(e);
			}
            
            int width_tmp = o.outWidth;
			int height_tmp = o.outHeight;
			MTDebug.Print("width_tmp="+width_tmp+" height_tmp="+height_tmp);
			int scale = 1;
			// A side exactly equal to radius still triggers another halving.
			while (true) {
				if (width_tmp < radius && height_tmp <radius)
					break;

				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}
			
			
			
			MTDebug.Print("PreviewBigPic___ scale="+scale+" width_tmp="+width_tmp+" height_tmp="+height_tmp);
			MTDebug.memeryUsed("PreviewBigPic1");
            // decode with inSampleSize
            if(scale>1){
            	BitmapFactory.Options o2 = new BitmapFactory.Options();
            	o2.inSampleSize = scale;
            	o2.inJustDecodeBounds = false;
            	o2.inDither = false;
            	o2.inPreferredConfig = config;
            	MTDebug.PrintPT("PreviewBigPic scale="+scale+" width_tmp="+width_tmp+" height_tmp="+height_tmp);
            	FileInputStream is2 = new FileInputStream(f);
            	bmpReturn = BitmapFactory.decodeStream(is2, null, o2);
            	if(bmpReturn!=null)
            		MTDebug.PrintPT("PreviewBigPic bmpReturn w="+bmpReturn.getWidth()+" h="+bmpReturn.getHeight());
            	MTDebug.memeryUsed("PreviewBigPic3");
            	try {
					is2.close();
				} catch (IOException e) {
					MTDebug.PrintError(e);
				}
            }else{
            	
            	MTDebug.Print("PreviewBigPic scale=1 ____"+scale);
            	BitmapFactory.Options options = new BitmapFactory.Options(); 
                options.inDither = false;  
                options.inPreferredConfig = config;
                bmpReturn =BitmapFactory.decodeFile(path,options);
            }
            
		} catch (FileNotFoundException e) {
			MTDebug.PrintError(e);
		}
		
		return bmpReturn;
	}
	
	/**
	 * Returns the orientation value for path as a string from VerifyMothod.getAttri; callers parse
	 * it with MyPro.stringToInt and treat it as an EXIF orientation number.
	 */
	public static String getJpgOritation(String path){
		return VerifyMothod.getAttri(path);
	}
	
	/**
	 * Decodes an asset into MyData.mConfig with dithering off and logs the elapsed milliseconds;
	 * returns null when the asset cannot be opened. Only the stream opened here is closed, not the
	 * AssetManager.
	 */
	public static Bitmap LoadAssertsPic(String path,AssetManager am){
		Bitmap bmp = null;
		try {
			long lastTime = System.currentTimeMillis();
			MTDebug.PrintPT("LoadAssertsPic path="+path);
			InputStream is = am.open(path);
			BitmapFactory.Options options = new BitmapFactory.Options(); 
			options.inDither = false;  
			options.inPreferredConfig = MyData.mConfig;
			bmp =BitmapFactory.decodeStream(is, null,options);
			is.close();
			// The elapsed time covers opening, decoding and closing the stream.
			lastTime = System.currentTimeMillis()-lastTime;
			MTDebug.Print("LoadAssertsPic time="+lastTime);
			
		} catch (IOException e) {
			MTDebug.PrintError(e);
		}
		return bmp;
	}
	
	/**
	 * Flattens the bitmap to 3 bytes per pixel, row by row, low byte first: blue, green, red, with
	 * alpha dropped. Example: pixel 0xFF112233 becomes 0x33, 0x22, 0x11. A null bitmap gives null;
	 * a failure after allocation returns the zero-filled w*h*3 buffer.
	 */
	public static byte[] bitmap2Byte(Bitmap bmp){
		byte[] data = null;
		try{
			
			int w = bmp.getWidth(),h = bmp.getHeight();
			int[] pix = new int[w*h];
			data = new byte[w*h*3];
			bmp.getPixels(pix, 0, w, 0, 0, w, h);
			int byteIdx = 0;
			// pixIdx walks the int array and byteIdx the byte array in lockstep, advancing 1 and 3
			// per pixel, so neither needs row arithmetic.
			for (int i=0,pixIdx=0; i<h; ++i) 
			{
				for (int j=0; j<w; ++j,pixIdx++,byteIdx+=3) 
				{
					data[byteIdx] = (byte)(pix[pixIdx]&0xff);
					data[byteIdx+1] = (byte) ((pix[pixIdx]>>8)&0xff);
					data[byteIdx+2] = (byte) ((pix[pixIdx]>>16)&0xff);
				}
			}
			pix = null;
		}catch(Exception e){
			MTDebug.PrintError(e);
		}
		return data;
	}
	
	/**
	 * Mutable deep copy in MyData.mConfig; the source stays alive. Returns null when copy throws,
	 * for example on a recycled source.
	 */
	public static Bitmap Clone(Bitmap bmp)
	{
		Bitmap bmpDst = null;
		try{
			bmpDst = bmp.copy(MyData.mConfig, true);
		}catch(Exception e){
			MTDebug.PrintError(e);
		}
		return bmpDst;
	}
	
	/**
	 * Like Clone with optional release: the original is recycled only after the copy succeeded, so
	 * a throwing copy leaves the source alive and returns null.
	 */
	public static Bitmap mutable(Bitmap bmp,boolean isRelease)
	{
		Bitmap bmpDst = null;
		try{
			bmpDst = bmp.copy(MyData.mConfig, true);
			if(isRelease)bmp.recycle();
		}catch(Exception e){
			MTDebug.PrintError(e);
		}
		return bmpDst;
	}
	
	/**
	 * Paints src over dst in place at the top-left with no scaling; dst pixels outside src keep
	 * their values. dst must be mutable because Canvas rejects immutable bitmaps; that error is
	 * logged and dst comes back unchanged.
	 */
	public static Bitmap copyDraw(Bitmap dst,Bitmap src){
		
		try
		{
			Canvas canvas = new Canvas(dst);
		      
		     
		      canvas.drawBitmap(src, 0, 0, null);
		}catch(Exception e){
			MTDebug.PrintError(e);
		}
		return dst;
	}
	
	/**
	 * Same walk as bitmap2Byte with 4 bytes per pixel: blue, green, red, alpha. Example:
	 * 0x80112233 becomes 0x33, 0x22, 0x11, 0x80. bytesARGB2Bimap reads this layout back.
	 */
	public static byte[] bitmap2ByteARGB(Bitmap bmp){
		byte[] data = null;
		try{
			
			int w = bmp.getWidth(),h = bmp.getHeight();
			data = new byte[w*h*4];
			int[] pix = new int[w*h];
			bmp.getPixels(pix, 0, w, 0, 0, w, h);
			int byteIdx = 0;
			for (int i=0,pixIdx=0; i<h; ++i) 
			{
				for (int j=0; j<w; ++j,pixIdx++,byteIdx+=4) 
				{
					int clr = pix[pixIdx];
					data[byteIdx] = (byte)(clr&0xff);
					data[byteIdx+1] = (byte) ((clr>>8)&0xff);
					data[byteIdx+2] = (byte) ((clr>>16)&0xff);
					data[byteIdx+3] = (byte) ((clr>>24)&0xff);
				}
			}
			pix = null;
		}catch(Exception e){
			MTDebug.PrintError(e);
		}
		return data;
	}
	
	/**
	 * Returns all pixels as packed ARGB ints, row-major with a stride equal to the width, so pixel
	 * (x, y) sits at y*w + x.
	 */
	public static int[] bitmap2IntARGB(Bitmap bmp){
		int[] pix = null;
		try{
			int w = bmp.getWidth(),h = bmp.getHeight();
			pix = new int[w*h];
			bmp.getPixels(pix, 0, w, 0, 0, w, h);
		}catch(Exception e){
			MTDebug.PrintError(e);
		}
		return pix;
	}
	
	/**
	 * Copies a w by h region starting at (x, y) into a packed array with stride w. If the region
	 * leaves the bitmap, getPixels throws; the error is logged and the zero-filled array is
	 * returned.
	 */
	public static int[] bitmap2IntARGBPart(Bitmap bmp,int x,int y,int w,int h){
		int[] pix = null;
		int len = w*h;
		try{
			pix = new int[len];
			bmp.getPixels(pix, 0, w, x, y, w, h);
		}catch(Exception e){
			MTDebug.PrintError(e);
		}
		return pix;
	}
	
	/**
	 * Inverse of bitmap2Byte: data must hold exactly w*h*3 bytes in blue, green, red order, or
	 * null is returned. The rebuilt pixels have zero in their alpha bits.
	 */
	public static Bitmap bytes2Bimap(byte[] data,int w, int h){
		Bitmap bitmap = null;
		try{
			// An empty array with w*h of 0 passes this length check but fails the positive-length
			// test below, so it also yields null.
			if(data.length!=w*h*3){
				bitmap = null;
				MTDebug.PrintError("bytes2Bimap data.length="+data.length +" w*h*4="+w*h*3);
			}
			else if (data.length > 0) 
			{
				bitmap = Bitmap.createBitmap(w, h, MyData.mConfig);
				if (bitmap == null)
					return null;
				
				int[] pix = new int[w*h];
				int byteIdx = 0;
				for (int i=0,pixIdx=0; i<h; ++i) 
				{
					for (int j=0; j<w; ++j,pixIdx++,byteIdx+=3) 
					{
						// Byte 0 goes to bits 0-7, byte 1 to bits 8-15 and byte 2 to bits 16-23.
						// Example: 0x33, 0x22, 0x11 gives 0x00112233. The 0xFF mask stops Java's
						// signed bytes from sign-extending.
						pix[pixIdx] = ((data[byteIdx])&0xFF) + (((data[byteIdx+1])&0xFF)<<8) + ((((data[byteIdx+2])&0xFF))<<16);
					}
				}
				bitmap.setPixels(pix, 0, w, 0, 0, w, h);
			}
		}
		catch(Exception e){
			MTDebug.PrintError(e);
			bitmap = null;
		}
		return bitmap;
	}
	
	
	
	
	
	/**
	 * Inverse of bitmap2ByteARGB: data must be exactly w*h*4 bytes in blue, green, red, alpha
	 * order; a length mismatch is logged and returns null, and an empty array also gives null.
	 */
	public static Bitmap bytesARGB2Bimap(byte[] data,int w, int h){
		Bitmap bitmap = null;
		try {
			if (data.length > 0) 
			{
				if (data.length != w * h * 4) {
					MTDebug.PrintError("bytesARGB2Bimap data.length="
							+ data.length + " w*h*4=" + w * h
						* 4);
					bitmap = null;
				} else {

					bitmap = Bitmap.createBitmap(w, h, MyData.mConfig);
				
					if (bitmap != null) {
						int[] pix = new int[w * h];
						int byteIdx = 0;
						for (int i = 0, pixIdx = 0; i < h; ++i) {
							for (int j = 0; j < w; ++j, pixIdx++, byteIdx += 4) {
								// Byte 3 shifted by 24 fills the alpha bits; for alpha 128 and
								// above the int goes negative, which is still the correct bit
								// pattern. Example: 0x33, 0x22, 0x11, 0x80 gives 0x80112233.
								pix[pixIdx] = ((data[byteIdx]) & 0xFF)
										+ (((data[byteIdx + 1]) & 0xFF) << 8)
										+ ((((data[byteIdx + 2]) & 0xFF)) << 16)
										+ ((((data[byteIdx + 3]) & 0xFF)) << 24);	
							}
						}
						bitmap.setPixels(pix, 0, w, 0, 0, w, h);

						pix = null;
					}
				}
			}
		} catch (Exception e) {
			MTDebug.PrintError(e);
			bitmap = null;
		}
		return bitmap;
	}
	
	/**
	 * Builds an ARGB_8888 bitmap by copying the bytes straight into pixel memory with
	 * copyPixelsFromBuffer, so data must already be in the bitmap's in-memory byte order; no
	 * per-channel reordering like bytesARGB2Bimap's is done. Length must be exactly w*h*4.
	 */
	public static Bitmap bytesARGB2BimapNew(byte[] data,int w, int h){

		Bitmap bitmap = null;
		try {
			if (data.length > 0) 
			{
				if (data.length != w * h * 4) {
					MTDebug.PrintError("bytesARGB2Bimap data.length="
							+ data.length + " w*h*4=" + w * h
						* 4);
					bitmap = null;
				} else {
					bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

					ByteBuffer bbf = ByteBuffer.wrap(data);
					bitmap.copyPixelsFromBuffer(bbf);
				}
			}
		}
		catch(Exception e){
			MTDebug.PrintError(e);
			bitmap = null;
		}
		
		return bitmap;
	}
	
	/**
	 * Reads w*h*4 bytes starting at offset pos, so data may carry bytes before or after the
	 * pixels; it only needs at least pos + w*h*4 bytes.
	 */
	public static Bitmap bytesARGB2BimapNew(byte[] data,int w, int h,int pos){

		Bitmap bitmap = null;
		try {
			if (data.length > 0) 
			{
				if (data.length < w * h * 4+pos) {
					MTDebug.PrintError("bytesARGB2Bimap data.length="
							+ data.length + " w*h*4=" + w * h
						* 4);
					bitmap = null;
				} else {
					bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

					// wrap with an offset sets the buffer position to pos and the limit to pos +
					// w*h*4, and copyPixelsFromBuffer reads from that position.
					ByteBuffer bbf = ByteBuffer.wrap(data,pos,w*h*4);
					bitmap.copyPixelsFromBuffer(bbf);
				}
			}
		}
		catch(Exception e){
			MTDebug.PrintError(e);
			bitmap = null;
		}
		
		return bitmap;
	}
	
	/**
	 * Wraps a packed ARGB int array of exactly w*h entries into a new MyData.mConfig bitmap; a
	 * wrong length or an empty array yields null.
	 */
	public static Bitmap intARGB2Bimap(int[] data,int w, int h){
		try
		{
			if(data.length!=w*h){
				MTDebug.PrintError("bytesARGB2Bimap data.length="+data.length +" w*h="+w*h);
				return null;
			}
			else if (data.length > 0) 
			{
				Bitmap bitmap = Bitmap.createBitmap(w, h, MyData.mConfig);
				if (bitmap == null)
					return null;
				
				bitmap.setPixels(data, 0, w, 0, 0, w, h);
				return bitmap;
			}
		}catch(Exception e)
		{
			MTDebug.PrintError(e);
		}
		return null;
	}
	
	/**
	 * Overwrites every pixel of bmp in place from data and returns bmp itself, not a copy. bmp
	 * must be mutable and data must hold exactly width*height ints, otherwise null is returned.
	 */
	public static Bitmap ChangeBitmapData(Bitmap bmp,int[] data)
	{
		try
		{
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			if(data.length!=w*h){
				return null;
			}
			else if (data.length > 0) 
			{
				if(bmp==null)
					return null;
				
				bmp.setPixels(data, 0, w, 0, 0, w, h);
				return bmp;
			}
		}catch(Exception e)
		{
			MTDebug.PrintError(e);
		}
		return null;

	}
	
	/**
	 * In-place region write: data holds a w by h block with stride w that lands at (x, y) in bmp.
	 * A block that falls outside bmp makes setPixels throw, which is logged and turned into null.
	 */
	public static Bitmap ChangeBitmapDataPart(Bitmap bmp,int[] data,int x,int y,int w,int h)
	{
		
		try
		{
			if(data.length!=w*h){
				return null;
			}
			else if (data.length > 0) 
			{
				if(bmp==null)
					return null;
				bmp.setPixels(data, 0, w, x, y, w, h);
				return bmp;
			}
		}catch(Exception e)
		{
			MTDebug.PrintError(e);
		}
		return null;

	}
	
	
	/**
	 * Overwrites channels in a byte buffer laid out as blue, green, red, alpha per 4 bytes, the
	 * layout bitmap2ByteARGB produces; a negative argument leaves that channel alone. Example:
	 * changeARGB(d, 255, -1, -1, -1) makes every pixel opaque without touching colour. Returns
	 * true even if a length that is not a multiple of 4 stops the loop partway.
	 */
	public static boolean changeARGB(byte[] data,int a,int r,int g,int b){
		try{
			for(int i=0;i<data.length;i+=4){
				if(a>=0) data[i+3] = (byte)a;
				if(r>=0) data[i+2] = (byte)r;
				if(g>=0) data[i+1] = (byte)g;
				if(b>=0) data[i+0] = (byte)b;
			}
		}catch(Exception e)
		{
			MTDebug.PrintError(e);
		}
		return true;
	}
	/**
	 * Same on packed ints: each channel argument in 0..255 replaces that channel, and a value
	 * outside the range leaves it alone. Example: 0xFF102030 with r = 0x80 and the rest -1 becomes
	 * 0xFF802030. Always returns true.
	 */
	public static boolean changeIntARGB(int[] data,int a,int r,int g,int b){
		try{
			for(int i=0;i<data.length;i++)
			{
				// The mask clears the target byte first, so adding the shifted value acts as a
				// bitwise OR and cannot carry into the next channel.
				if(a>=0&&a<256) data[i] = (data[i]&0xffffff)+(a<<24);
				if(r>=0&&r<256) data[i] = (data[i]&0xff00ffff)+(r<<16);
				if(g>=0&&g<256) data[i] = (data[i]&0xffff00ff)+(g<<8);
				if(b>=0&&b<256) data[i] = (data[i]&0xffffff00)+b;
			}
		}catch(Exception e)
		{
			MTDebug.PrintError(e);
		}
		return true;
	}
	
	
	/**
	 * Renders drawable at its intrinsic size into a new bitmap whose config is RGB_565 on both
	 * sides of the opacity check. A drawable without an intrinsic size reports -1, so createBitmap
	 * throws and null is returned after logging.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {    
        
        Bitmap bitmap = null;    
        
        try
        {
	        bitmap = Bitmap.createBitmap(             
	                        drawable.getIntrinsicWidth(),                                 
	                        drawable.getIntrinsicHeight(),             
	                        drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.RGB_565                                         
	                        : Bitmap.Config.RGB_565);    
	        Canvas canvas = new Canvas(bitmap);                     
	        // Bounds must be set before draw, because a drawable draws into its bounds, which
	        // start empty.
	        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),                                  
	                        drawable.getIntrinsicHeight());                                      
	        drawable.draw(canvas);   
        }catch(Exception e)
        {
        	MTDebug.PrintError(e);
        }
        return bitmap;                   
	}
	
	

	
	/**
	 * Centres bmp on a new w by h bitmap of the same config, leaving the border undrawn; with
	 * isNeedRelease the input is recycled after drawing.
	 */
	public static Bitmap MoveBmpToMiddle(Bitmap bmp,int w,int h,boolean isNeedRelease){
		Bitmap bmpDst = null;
		try{
			bmpDst = Bitmap.createBitmap(w, h, bmp.getConfig());
	        Canvas canvas = new Canvas(bmpDst);
	        
	        
	        
	        // Example: a 60x40 bitmap on 100x100 gets dx 20 and dy 30. When bmp is at least as
	        // large as the target, the offset is clamped to 1, so it is drawn from (1, 1) and its
	        // right and bottom are clipped rather than centred.
	        int dx = (w - bmp.getWidth())/2;
	        int dy = (h - bmp.getHeight())/2;
	        Paint mPaint = new Paint();
			mPaint.setAntiAlias(true);
			if(dx<=0)
				dx = 1;
			if(dy<=0)
				dy = 1;
			
			canvas.drawBitmap(bmp, dx, dy, mPaint);
	        if(isNeedRelease)
	        	bmp.recycle();
		}catch(Exception e)
		{
			MTDebug.PrintError(e);
		}
		
		return bmpDst;
	}
	
	/**
	 * Returns bmpSrc itself, not a copy, unless it is RGB_565; only RGB_565 input gets a new
	 * ARGB_8888 copy. Callers must compare the result with the input before recycling either.
	 * Returns null if the copy throws.
	 */
	public static Bitmap Bmp565ToBmp888(Bitmap bmpSrc,boolean isNeedRelease){
		Bitmap bmpDst = null;
		try{
	          if (bmpSrc.getConfig() != Bitmap.Config.RGB_565) {
	        	  return bmpSrc;
	          }
	          
	          bmpDst = bmpSrc.copy(Bitmap.Config.ARGB_8888, true);
	          
		}catch(Exception e){
			MTDebug.Print("FittingWindow "+e.toString());
			MTDebug.PrintError(e);
		}
		return bmpDst;
	}
	
	/**
	 * Stretches the whole of putBitmap into an exact dstW by dstH bitmap with filtering and
	 * anti-aliasing, without keeping the aspect ratio. Non-positive sizes become 1, a null config
	 * means ARGB_8888, and the source is never recycled here.
	 */
	public static Bitmap createScaledBitmap(Bitmap putBitmap,int dstW,int dstH,Bitmap.Config dstConfig)
	{
		Bitmap bitmap = null;
		try
		{
			
			final Paint p = new Paint();
	        p.setDither(false);
	        p.setAntiAlias(true);
	        p.setFilterBitmap(true);
	        if (dstW <= 0) {
	        	dstW = 1;
	        }
	        if (dstH <= 0) {
	        	dstH = 1;
	        }
			Bitmap.Config config = dstConfig==null ? Bitmap.Config.ARGB_8888 : dstConfig;
			MTDebug.memeryUsed("TA","createScaledBitmap "+dstW + " "+dstH); 
			bitmap = Bitmap.createBitmap(dstW, dstH,config);
	        Canvas c2 = new Canvas(bitmap);
	        // The source rect is the full input and the destination rect the full output, so
	        // Canvas does all the resampling in one draw.
	        c2.drawBitmap(putBitmap, new Rect(0, 0, putBitmap.getWidth(), putBitmap.getHeight()),
                    new Rect(0, 0, dstW, dstH), p);
	        
		}catch(Exception e){
			MTDebug.PrintError(e);
		}
		return bitmap;
	}
	
	//等得缩放图
	public static Bitmap FittingWindow(Bitmap src,int w,int h,boolean isNeedRelease){
        

        
        
        // Fits src inside a w by h window keeping its aspect ratio: one side equals the window and
        // the other is no larger. The result is a new bitmap; with isNeedRelease the source is
        // recycled only after the new one exists.
        Bitmap bmpDst = null;
    	try{
    		int srcW, srcH, dstW, dstH;
    		
    		srcW = src.getWidth();
            srcH = src.getHeight();
            float scale = 1.0f;
            
            // The cross-multiplied test avoids float division: srcW/srcH > w/h means the source is
            // relatively wider, so the width is the limit. Example: 800x600 in a 480x800 window
            // gives 640000 > 288000, so dstW 480, dstH 600*480/800 = 360 and scale 0.6.
            if (srcW * h > srcH * w) {//窗口更窄更高   按窗体宽度还原
            	dstW = w;
                dstH = (srcH * w) / srcW;
                scale = (((float) dstW) / (float) srcW);
                
                MTDebug.Print("scale="+scale);
            } else {
            	dstH = h;
                dstW = (srcW * h) / srcH;
                
                scale = ((float)dstH/(float)srcH);
                
                MTDebug.Print("scale="+scale);
            }
            float mulDegree = 1000f;
            scale = (int)(scale * mulDegree)/mulDegree;
            final Matrix matrix = new Matrix();
            matrix.reset();
            matrix.preScale(scale, scale);
            MTDebug.Print("srcW="+srcW+" srcH="+srcH+" scale="+scale+" w="+w+" h="+h);
    		if(src==null){
    			MTDebug.Print("2aMTXX src == null");
    		}
    		else if(src.isRecycled()){
    			MTDebug.Print("3aMTXX src.isRecycled()");
    		}
    		// An exact fit is copied rather than redrawn; a null config, reported for some bitmap
    		// formats, falls back to RGB_565.
    		if(srcW==dstW && srcH==dstH)
    		{
    			if(src.getConfig()==null){
    				bmpDst = src.copy(Bitmap.Config.RGB_565, true);
    			}
    			else{
    				bmpDst = src.copy(src.getConfig(), true);
    			}
				MTDebug.Print("FittingWindow copy");
			}
			else
			{
	            bmpDst = createScaledBitmap(src, dstW, dstH, src.getConfig());
			}
			if(isNeedRelease)
				src.recycle();
    		
    	}catch(Exception e){
    		MTDebug.Print("FittingWindow "+e.toString());
    		MTDebug.PrintError(e);
    	}
    	return bmpDst;
	}
	
	
	//等得缩放图
		public static Bitmap FittingWindowSquare(Bitmap src,int w,int h,boolean isNeedRelease){
	        

	        
	        
	        // Cover then crop: scales src so it fills w by h with one side overhanging, then cuts
	        // out the centred square whose side is the smaller result dimension. The square is
	        // always RGB_565 whatever the source config.
	        Bitmap bmpDst = null;
	    	try{
	    		int srcW, srcH, dstW, dstH;
	    		
	    		srcW = src.getWidth();
	            srcH = src.getHeight();
	            float scale = 1.0f;
	            
	            // The comparison is the reverse of FittingWindow's, so the relatively narrower
	            // side is matched and the other overflows. Example: 800x600 into 300x300 fails
	            // 240000 < 180000, giving dstH 300, dstW 400 and scale 0.5.
	            if (srcW * h < srcH * w) {
	            	dstW = w;
	                dstH = (srcH * w) / srcW;
	                scale = (((float) dstW) / (float) srcW);
	                
	                MTDebug.Print("scale="+scale);
	            } else {
	            	dstH = h;
	                dstW = (srcW * h) / srcH;
	                
	                scale = ((float)dstH/(float)srcH);
	                
	                MTDebug.Print("scale="+scale);
	            }
	            float mulDegree = 1000f;
	            scale = (int)(scale * mulDegree)/mulDegree;
	            final Matrix matrix = new Matrix();
	            matrix.reset();
	            matrix.preScale(scale, scale);
	            MTDebug.Print("srcW="+srcW+" srcH="+srcH+" scale="+scale+" w="+w+" h="+h);
	    		if(src==null){
	    			MTDebug.Print("2aMTXX src == null");
	    		}
	    		else if(src.isRecycled()){
	    			MTDebug.Print("3aMTXX src.isRecycled()");
	    		}
	    		if(srcW==dstW && srcH==dstH)
	    		{
					bmpDst = src.copy(src.getConfig(), true);
					MTDebug.Print("FittingWindow copy");
				}else
				{
		            bmpDst = createScaledBitmap(src, dstW, dstH, src.getConfig());
				}
				if(isNeedRelease)
					src.recycle();
				
				
				
				// crop the centre square
				if(bmpDst.getWidth() > bmpDst.getHeight())
				{
					Bitmap bmp = Bitmap.createBitmap(bmpDst.getHeight(),bmpDst.getHeight(), Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas(bmp);
				    // A negative x offset slides the wide bitmap left so its middle lands in the
				    // square. Example: 400x300 gives dx -50, keeping columns 50 to 349.
				    int dx = -(bmpDst.getWidth()-bmpDst.getHeight())/2;
				    canvas.drawBitmap(bmpDst, dx, 0,null);
				    // The scaled intermediate is recycled here whatever isNeedRelease says, since
				    // only the square is returned.
				    bmpDst.recycle();
				    bmpDst=bmp;
				    
				}else if(bmpDst.getWidth() < bmpDst.getHeight())
				{
					Bitmap bmp = Bitmap.createBitmap(bmpDst.getWidth(), bmpDst.getWidth(), Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas(bmp);
				    int dy = -(bmpDst.getHeight()-bmpDst.getWidth())/2;
				    canvas.drawBitmap(bmpDst,0, dy,null);
				    bmpDst.recycle();
				    bmpDst=bmp;
				}
	    		
	    	}catch(Exception e){
	    		MTDebug.Print("FittingWindow "+e.toString());
	    		MTDebug.PrintError(e);
	    	}
	    	return bmpDst;
		}
		
		/**
		 * Writes into dstSize[0] and dstSize[1] the width and height of the axis-aligned box
		 * around a srcW by srcH rectangle rotated by angle degrees. 0, 90, 180, 270 and 360 get
		 * exact sizes; other angles use |h sin| + |w cos| and |h cos| + |w sin|, each term
		 * truncated. Angles above 360 leave dstSize untouched. Always returns true.
		 */
		public static boolean GetRotateSize(int srcW,int srcH,float angle,int[] dstSize){
			
			MTDebug.Print("TC","_____________________________GetRotateSize srcW="+srcW+" srcH="+srcH);
			if(angle==0||angle==180||angle==360){					//面积不变
				MTDebug.PrintPT("________0");
				dstSize[0] = srcW;
				dstSize[1] = srcH;
				
			}else if(angle==90||angle==270){						//宽高交换
				
				dstSize[0] = srcH;
				dstSize[1] = srcW;
			}else if(angle<90||(angle>180&&angle<270)){
				
				// Example: 100x50 at 30 degrees gives hs 25, wc 86, ws 50 and hc 43, so the box is
				// 111x93. Negative angles also land here, and abs keeps every term positive.
				float a = (float)(angle*Math.PI/180);
				int hs = (int) Math.abs(srcH*Math.sin(a));
				int wc = (int) Math.abs(srcW*Math.cos(a));
				int ws = (int) Math.abs(srcW*Math.sin(a));
				int hc = (int) Math.abs(srcH*Math.cos(a));
				MTDebug.Print("TC","hs0="+hs+" wc="+wc+" ws="+ws+" hc="+hc);
				dstSize[0] = hs+wc;
				dstSize[1] = hc+ws;
			}else if((angle>90&&angle<180)||(angle>270&&angle<360)){
				
				// Same formula as the branch above; abs keeps it valid in the quadrants where sine
				// or cosine is negative.
				float a = (float) (angle*Math.PI/180.0);
				int hs = (int) Math.abs(srcH*Math.sin(a));
				int wc = (int) Math.abs(srcW*Math.cos(a));
				int ws = (int) Math.abs(srcW*Math.sin(a));
				int hc = (int) Math.abs(srcH*Math.cos(a));
				MTDebug.Print("TC","hs1="+hs+" wc="+wc+" ws="+ws+" hc="+hc);
				dstSize[0] = hs+wc;
				dstSize[1] = hc+ws;
			}
			
			return true;
		}
		
		/**
		 * Fills val with the left, top, right and bottom of the rotated source's bounding box,
		 * scaled by scale and centred on the middle of the current rect at (posX, posY) of size
		 * curW by curH, and puts scale in val[4]; val needs five slots. Always returns true.
		 */
		public static boolean GetFittingSize(int srcW,int srcH,int curW,int curH,int backW,int backH,int posX,int posY,float scale,float angle,float[] val){
			
			int midX = posX+curW/2;
			int midY = posY+curH/2;
			MTDebug.Print("TC","___GetFittingSize midX="+midX+" midY="+midY+" curW="+curW+" curH="+curH);
			MTDebug.Print("TC","___GetFittingSize midX="+midX+" midY="+midY);
			int[] rotaSize = new int[2];
			
			GetRotateSize(srcW, srcH, angle, rotaSize);
			
			// The halves are integer-divided before scaling. Example: pos (10, 20), cur 100x50,
			// src 100x50, angle 0 and scale 2 give mid (60, 45), halves 50 and 25, and val = -40,
			// -5, 160, 95, 2.
			int optHalfW = rotaSize[0]/2;
			int optHalfH = rotaSize[1]/2;
			MTDebug.PrintD("TC","optHalfW="+optHalfW+" optHalfH="+optHalfH);
			val[0] = midX-optHalfW*scale;
			val[1] = midY-optHalfH*scale;
			val[2] = midX+optHalfW*scale;
			val[3] = midY+optHalfH*scale;
			val[4] = scale;
			MTDebug.PrintD("TC","x="+val[0]+" y="+val[1]+" l="+val[2]+" b="+val[3]);
			
			return true;
		}
		
		/**
		 * Size-only version of FittingWindow: writes the fitted width, height and scale into
		 * result[0], result[1] and result[2] without creating a bitmap. The derived side is an
		 * integer quotient, so it is truncated before being stored. Always returns true.
		 */
		public static boolean FittingWindowSize(int srcW,int srcH,int dstW, int dstH,float[] result)
		{
//			result[2]:缩放系数
			try
			{
				if(srcW*dstH>srcH*dstW)
				{
					result[0] = dstW;
					// Example: 1000x500 into 300x300 passes 300000 > 150000, so result holds 300,
					// 150 and 0.3.
					result[1] = (srcH * dstW) / srcW;;
					result[2] = (((float) dstW) / (float) srcW);
					
				}
				else{
					result[1] = dstH;
					result[0] = (srcW * dstH) / srcH;
					result[2] = (((float) dstH) / (float) srcH);
					
				}
			}catch(Exception e){
				MTDebug.PrintError(e);
			}
			return true;
		}
		
		/**
		 * Same fit as the four-argument FittingWindow, but the unrounded fit scale is also
		 * reported in scaleAfter[0], which needs at least one slot. The exact-fit path copies in
		 * the source config.
		 */
		public static Bitmap FittingWindow(Bitmap src,int w,int h,float[] scaleAfter,boolean isNeedRelease){
	        

	        
	        
	        Bitmap bmpDst = null;
	    	try{
	    		int srcW, srcH, dstW, dstH;
	    		
	    		srcW = src.getWidth();
	            srcH = src.getHeight();
	            float scale = 1.0f;
	            
	            if (srcW * h > srcH * w) {//窗口更窄更高   按窗体宽度还原
	            	dstW = w;
	                dstH = (srcH * w) / srcW;
	                scale = (((float) dstW) / (float) srcW);
	                
	                MTDebug.Print("scale="+scale);
	            } else {
	            	dstH = h;
	                dstW = (srcW * h) / srcH;
	                
	                scale = ((float)dstH/(float)srcH);
	                
	                MTDebug.Print("scale="+scale);
	            }
	            // Written before any bitmap work, so scaleAfter holds the scale even if a later
	            // step throws and null is returned.
	            scaleAfter[0]=scale;
	            final Matrix matrix = new Matrix();
	            matrix.reset();
	            matrix.preScale(scale, scale);
	            MTDebug.Print("srcW="+srcW+" srcH="+srcH+" scale="+scale+" w="+w+" h="+h);
	    		if(src==null){
	    			MTDebug.Print("2aMTXX src == null");
	    		}
	    		else if(src.isRecycled()){
	    			MTDebug.Print("3aMTXX src.isRecycled()");
	    		}
	    		if(srcW==dstW && srcH==dstH)
	    		{
					bmpDst = src.copy(src.getConfig(), true);
					MTDebug.Print("FittingWindow copy");
				}else
				{
		            bmpDst = createScaledBitmap(src, dstW, dstH, src.getConfig());
				}
				if(isNeedRelease)
					src.recycle();
	    		
	    	}catch(Exception e){
	    		MTDebug.Print("FittingWindow "+e.toString());
	    		MTDebug.PrintError(e);
	    	}
	    	return bmpDst;
		}
	
	//height=someHeight*screen.width/someImage.Width
	public static Bitmap FittingWindow888(Bitmap src,int w,int h,boolean isNeedRelease){
        

        
        
        // Fits inside w by h like FittingWindow, but the output is always ARGB_8888, and the copy
        // path is chosen by a scale of exactly 1 rather than by matching sizes.
        Bitmap bmpDst = null;
    	try{
    		int srcW, srcH, dstW, dstH;
    		
    		srcW = src.getWidth();
            srcH = src.getHeight();
            float scale = 1.0f;
            
            if (srcW * h > srcH * w) {//窗口更窄更高   按窗体宽度还原
            	dstW = w;
                dstH = (srcH * w) / srcW;
                scale = (((float) dstW) / (float) srcW);
                
                MTDebug.Print("scale="+scale);
            } else {
            	dstH = h;
                dstW = (srcW * h) / srcH;
                
                scale = ((float)dstH/(float)srcH);
                
                MTDebug.Print("scale="+scale);
            }
            final Matrix matrix = new Matrix();
            matrix.reset();
            matrix.preScale(scale, scale);
            MTDebug.Print("srcW="+srcW+" srcH="+srcH+" scale="+scale+" w="+w+" h="+h);
    		if(src==null){
    			MTDebug.Print("2aMTXX src == null");
    		}
    		else if(src.isRecycled()){
    			MTDebug.Print("3aMTXX src.isRecycled()");
    		}
    		
    		// scale is exactly 1 only when the limiting side already equals the window; the other
    		// side then fits as well, so a plain copy already has the fitted size.
    		if(scale==1){
    			bmpDst = src.copy(Bitmap.Config.ARGB_8888, true);
    			MTDebug.Print("FittingWindow copy");
    		}
    		else
    				bmpDst = createScaledBitmap(src, dstW, dstH, Bitmap.Config.ARGB_8888);
    		
    		if(isNeedRelease)
    			src.recycle();
    		
    	}catch(Exception e){
    		MTDebug.Print("FittingWindow "+e.toString());
    		MTDebug.PrintError(e);
    	}
    	return bmpDst;
	}
	
	/**
	 * Cover fit: scales src so both sides reach at least w by h, one matching exactly and the
	 * other overhanging, with no cropping. Example: 800x600 into 300x300 yields 400x300.
	 */
	public static Bitmap FittingWindowFull(Bitmap src,int w,int h,boolean isNeedRelease){
        

        
        
        Bitmap bmpDst = null;
    	try{
    		int srcW, srcH, dstW, dstH;
    		
    		srcW = src.getWidth();
            srcH = src.getHeight();
            float scale = 1.0f;
            
            if (srcW * h < srcH * w) {
            	dstW = w;
                dstH = (srcH * w) / srcW;
                scale = (((float) dstW) / (float) srcW);
                
                MTDebug.Print("scale="+scale);
            } else {
            	dstH = h;
                dstW = (srcW * h) / srcH;
                
                scale = ((float)dstH/(float)srcH);
                
                MTDebug.Print("scale="+scale);
            }
            final Matrix matrix = new Matrix();
            matrix.preScale(scale, scale);
            MTDebug.Print("srcW="+srcW+" srcH="+srcH+" scale="+scale+" w="+w+" h="+h);
		
    		// At scale 1 the copy is ARGB_8888, while a real resize keeps the source config, so
    		// the output config depends on whether scaling happened.
    		if(scale==1){
    			bmpDst = src.copy(Bitmap.Config.ARGB_8888, true);
    			MTDebug.Print("FittingWindow copy");
    		}
    		else
    				bmpDst = createScaledBitmap(src, dstW, dstH, src.getConfig());
    		
    		
    		if(isNeedRelease)
    			src.recycle();
    		
    	}catch(Exception e){
    		MTDebug.Print("FittingWindow "+e.toString());
    		MTDebug.PrintError(e);
    	}
    	return bmpDst;
	}
	
	/**
	 * Returns only the cover scale that FittingWindowFull would use. Example: 800x600 into 300x300
	 * gives 300/600 = 0.5. If the arithmetic throws, as it does for a zero source width, the
	 * default 1.0 is returned.
	 */
	public static float FittingWindowFullSize(int srcW,int srcH,int w,int h){
   	
	
		float scale = 1.0f;
    	try{
    		int dstW, dstH;
    		
            if (srcW * h < srcH * w) {
            	dstW = w;
                dstH = (srcH * w) / srcW;
                scale = (((float) dstW) / (float) srcW);
                
                MTDebug.Print("scale="+scale);
            } else {
            	dstH = h;
                dstW = (srcW * h) / srcH;
                
                scale = ((float)dstH/(float)srcH);
                
                MTDebug.Print("scale="+scale);
            }
            MTDebug.Print("srcW="+srcW+" srcH="+srcH+" scale="+scale+" w="+w+" h="+h);
    		
    	}catch(Exception e){
    		MTDebug.Print("FittingWindow "+e.toString());
    		MTDebug.PrintError(e);
    	}
    	return scale;
	}
	
	
	/**
	 * Downscales for saving: returns src itself, neither copied nor recycled even with
	 * isNeedRelease, when it already fits in w by h; otherwise it fits like FittingWindow. Callers
	 * must check identity before recycling the input.
	 */
	public static Bitmap FittingWindowSave(Bitmap src,int w,int h,boolean isNeedRelease){
        

        
        
        Bitmap bmpDst = null;
    	try{
    		int srcW, srcH, dstW, dstH;
    		MTDebug.Print("FittingWindowSave w="+w+" h="+h+" srcW="+src.getWidth()+" srcH="+src.getHeight());
    		// Example: a 1000x800 bitmap with a 1200x1200 limit is returned as is.
    		if(src.getWidth()<=w && src.getHeight()<=h)
    			return src;
    		
    		srcW = src.getWidth();
            srcH = src.getHeight();
            float scale = 1.0f;
            
            if (srcW * h > srcH * w) {//窗口更窄更高   按窗体宽度还原
            	dstW = w;
                dstH = (srcH * w) / srcW;
                scale = (((float) dstW) / (float) srcW);
                
            } else {
            	dstH = h;
                dstW = (srcW * h) / srcH;
                
                scale = ((float)dstH/(float)srcH);
                
            }
    		if(srcW==dstW && srcH==dstH)
    		{
    			bmpDst = src.copy(MyData.mConfig, true);
				MTDebug.Print("FittingWindowSave copy");
			}else
				bmpDst = createScaledBitmap(src, dstW, dstH, src.getConfig());
			
			if(isNeedRelease)
				src.recycle();
			
			MTDebug.Print("w="+bmpDst.getWidth()+" h="+bmpDst.getHeight());
    	}catch(Exception e){
    		MTDebug.PrintError(e);
    	}
    	return bmpDst;
	}
	
	/**
	 * Stretches bmp to exactly width by height without keeping its aspect; an exact size match is
	 * copied into MyData.mConfig instead. With isNeedRelease the input is recycled after the
	 * result exists.
	 */
	public static Bitmap resize(Bitmap bmp,int width, int height,boolean isNeedRelease){
		Bitmap bmpDst = null;
		try{
			if(width==bmp.getWidth() && height==bmp.getHeight())
    		{
				bmpDst = bmp.copy(MyData.mConfig, true);
				MTDebug.Print("FittingWindow copy");
			}else
			{
				bmpDst = createScaledBitmap(bmp, width, height, bmp.getConfig());
	            
			}
			if(isNeedRelease)
				bmp.recycle();
		}catch(Exception e){
			MTDebug.PrintError(e);
		}
		return bmpDst;
	}
	
	/**
	 * Copies the rectangle left..right by top..bottom out of bmp into a new bitmap of the same
	 * config; right and bottom are exclusive, so the result is right-left wide and bottom-top
	 * tall.
	 */
	public static Bitmap cut(Bitmap bmp,int left,int top,int right,int bottom,boolean isNeedRelease){
		Bitmap bmpDst = null;
		//判断出错
		if(right<=left){
			// Inverted input is guarded: right at or before left gives a 1-pixel width, and bottom
			// above top gives a 1-pixel height.
			right = left+1;
		}
		if(bottom<top){
			bottom = top+1;
		}
		try{
			bmpDst = Bitmap.createBitmap(right-left, bottom-top, bmp.getConfig());
	        Canvas canvas = new Canvas(bmpDst);
			Paint mPaint = new Paint();
			mPaint.setAntiAlias(true);
			// Source and destination rects are the same size, so this is a straight copy with no
			// resampling.
			canvas.drawBitmap(bmp, new Rect(left,top,right,bottom), new Rect(0,0,right-left,bottom-top), mPaint);
			if(isNeedRelease)
				bmp.recycle();
		}catch(Exception e){
			MTDebug.PrintError(e);
		}
		
		return bmpDst;
	}
	
	/**
	 * Centre-crops bmp to the aspect ratio dstW:dstH without scaling, so the result size comes
	 * from bmp, not from dstW and dstH. It delegates to cut, so isNeedRelease recycles bmp.
	 */
	public static Bitmap cutBmpTemplate(Bitmap bmp,int dstW, int dstH,boolean isNeedRelease){
		
		float scale = (float)dstW/(float)dstH;
		// Example: 1000x500 with a 1:1 target is relatively wide, so dw is 250 and the crop spans
		// columns 250 to 749 over the full height.
		if(bmp.getWidth() < bmp.getHeight()*scale)
		{
			int dh = (int)(bmp.getHeight()-bmp.getWidth()/scale)/2;
			int w = bmp.getWidth();
			int h = bmp.getHeight()-dh*2;
			
			return cut(bmp, 0, dh, w, dh+h, isNeedRelease);
		}else
		{
			int dw = (int)(bmp.getWidth()-bmp.getHeight()*scale)/2;
			int w = bmp.getWidth()-dw*2;
			int h = bmp.getHeight();
			
			return cut(bmp, dw, 0, dw+w, h, isNeedRelease);
		}
		
	}
	
	/**
	 * Fills rect in bmp with one constant colour. bmp must be mutable and rect must lie inside it,
	 * or setPixels throws, and nothing here catches that. Returns true.
	 */
	public static boolean cutRectAlpha(Bitmap bmp,Rect rect){
		int n = rect.width()*rect.height();
		int[] data = new int[n];
		for(int i=0;i<n;i++){
			data[i] = 0x110000ff;
		}
		
		bmp.setPixels(data, 0, rect.width(), rect.left, rect.top, rect.width(), rect.height());
		return true;
	}
	
	/**
	 * Crops left..right by top..bottom from bmp and sizes it toward dstW by dstH. When dstW equals
	 * the crop width, the crop is drawn straight into a dstW by dstH bitmap; otherwise it is
	 * cropped first and resized only when isPreview is set, while a non-preview call returns the
	 * crop at source resolution.
	 */
	public static Bitmap cutAndResizeRotate(Bitmap bmp,int dstW, int dstH,int left,int top,int right,int bottom,boolean isNeedRelease,boolean isPreview){
		Bitmap bmpDst = null;
		try{
			MTDebug.Print("cutAndResizeRotate DstW="+dstW+" DstH="+dstH);
	  		MTDebug.Print("left="+left+" top="+top+" right"+right+" bottom="+bottom);
	  		MTDebug.Print("cutAndResizeRotate bmpw="+bmp.getWidth()+" bmph="+bmp.getHeight());
	  		
			System.gc();
			// Example: a crop 400 wide with dstW 800 gives scale 2; a preview returns 800 by dstH,
			// and a non-preview call returns the 400-wide crop. A zero-width crop divides a float
			// by zero, giving infinity, so the second path and its width guard run.
			float scale = (float)(dstW)/(right-left);
	  		
	  		if(scale==1.0f)
			{
	  			
				bmpDst = Bitmap.createBitmap(dstW, dstH,bmp.getConfig());
		        Canvas canvas = new Canvas(bmpDst);
				Paint mPaint = new Paint();
				mPaint.setAntiAlias(true);
				mPaint.setDither(true);
		        mPaint.setFilterBitmap(true);
				canvas.drawBitmap(bmp, new Rect(left,top,right,bottom), new Rect(0,0,dstW,dstH),mPaint);
				
				if(isNeedRelease)
					bmp.recycle();
			}else if (scale!=1.0f)
	  		{	
	  			
	  			MTDebug.Print("cutAndResizeRotate bmp.getWidth() * bmp.getHeight() <= 900 * 900");
	  			
	  			//使剪切与缩放分离。减少内存
				if(right<=left){
					right = left+1;
				}
				if(bottom<=top){
					bottom = top+1;
				}
				// Cropping into its own bitmap before scaling means that, once the source is
				// recycled, only the crop and the final image are alive during the scale step.
				Bitmap bmpMid = Bitmap.createBitmap(right-left, bottom-top, bmp.getConfig());
		        Canvas canvas = new Canvas(bmpMid);
		        Paint mPaint = new Paint();
				mPaint.setAntiAlias(true);
				mPaint.setDither(true);
		        mPaint.setFilterBitmap(true);
				// Drawing at (-left, -top) shifts the wanted region to the origin; everything else
				// falls outside the canvas and is clipped.
				canvas.drawBitmap(bmp, -left, -top, mPaint);
				// The config is read before the possible recycle below, because the scaled copy
				// still needs it afterwards.
				Bitmap.Config config = bmp.getConfig();
				if(isNeedRelease)
					bmp.recycle();
				
				if(isPreview)
				{
					MTDebug.memeryUsed("cutAndResizeRotate0");
					
					if(scale==1){
		    			
		    			bmpDst = bmpMid;
						MTDebug.Print("FittingWindow copy");
					}
					else{
		    			bmpDst = createScaledBitmap(bmpMid, dstW, dstH, config);
		    			// The intermediate crop is recycled only after createScaledBitmap has
		    			// produced the output.
		    			bmpMid.recycle();
					}
					MTDebug.memeryUsed("cutAndResizeRotate1");
				}else
				{
					bmpDst = bmpMid;
				}
	  		
	  		}
			
			
			
			System.gc();
		}catch(Exception e){
			MTDebug.PrintError(e);
		}
		
		return bmpDst;
	}
	
	/**
	 * Rotates src by degress about its centre into a new filtered bitmap sized to the rotated
	 * bounds; 0 and 360 give a same-config copy. Example: 400x300 at 90 becomes 300x400. For
	 * angles that are not multiples of 90, the new corners outside the image are left undrawn.
	 */
	public static Bitmap rotate(Bitmap src, float degress,boolean isNeedRelease)
	{
		Bitmap bmpDst=null;
		try{
			if(degress==0 || degress==360){
				bmpDst = src.copy(src.getConfig(), true);
				MTDebug.Print("FittingWindow copy");
			}
			else{
				Matrix matrix = new Matrix();
				matrix.preRotate(degress);
				bmpDst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
			}
			
			if(isNeedRelease)
				src.recycle();
		}catch(Exception e){
			MTDebug.PrintError(e);
		}
		return bmpDst;
	}
	
	/**
	 * Rotates src by direct, then fits the rotated result inside screenW by screenH through
	 * FittingWindow, which recycles the unfitted intermediate. Values 0 and 360 return an unfitted
	 * copy instead.
	 */
	public static Bitmap rotateDirect(Bitmap src, float direct,int screenW,int screenH,boolean isNeedRelease)
	{
		Bitmap bmpDst=null;
		try{
			MTDebug.Print("rotateResize direct="+direct);
			if(direct==0 || direct == 360)
			{
				bmpDst = src.copy(src.getConfig(), true);
				MTDebug.Print("FittingWindow copy");
				
				if(isNeedRelease)
					src.recycle();
			}
			else{
				Matrix matrix = new Matrix();
				
				if(direct != 0)
				{
					MTDebug.Print("direct="+direct);
					matrix.preRotate(direct);
					Bitmap bmpMid = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
					
					if(isNeedRelease)
					{
						src.recycle();
						// src is recycled and nulled right after the rotated copy exists, so the
						// source and the intermediate overlap as briefly as possible.
						src = null;
					}
					
					
					bmpDst = FittingWindow(bmpMid, screenW, screenH, true);
				}
				MTDebug.printConfig(src, "rotate src");
				MTDebug.printConfig(bmpDst, "rotate bmpDst");
			}
		}catch(Exception e){
			MTDebug.PrintError(e);
		}
		return bmpDst;
	}
	
	/**
	 * Two-stage rotation: rotate by direct, fit to the screen, then rotate by degress. The branch
	 * is picked by degress: 0 or 360 returns a plain copy without applying direct, and a zero
	 * direct rotates by degress alone with no screen fit.
	 */
	public static Bitmap rotateResize(Bitmap src, float direct,float degress,int screenW,int screenH,boolean isNeedRelease)
	{
		Bitmap bmpDst=null;
		try{
			MTDebug.Print("rotateResize direct="+direct+" degress="+degress);
			if(degress==0 || degress == 360)
			{
				bmpDst = src.copy(src.getConfig(), true);
				MTDebug.Print("FittingWindow copy");
				
				if(isNeedRelease)
					src.recycle();
			}
			else{
				Matrix matrix = new Matrix();
				
				if(direct != 0)
				{
					MTDebug.Print("direct="+direct);
					matrix.preRotate(direct);
					Bitmap bmpMid = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
					
					if(isNeedRelease)
					{
						src.recycle();
						src = null;
					}
					
					
					bmpMid = FittingWindow(bmpMid, screenW, screenH, true);
					
					// Fitting happens between the two rotations, so the second rotation works on
					// the screen-sized bitmap, and its output can exceed the screen by the rotated
					// bounds.
					if(degress != 0)
					{
						MTDebug.Print("degress="+degress);
						// The same Matrix is reused, so reset clears the first rotation before
						// preRotate sets the second.
						matrix.reset();
						matrix.preRotate(degress);
						bmpDst = Bitmap.createBitmap(bmpMid, 0, 0, bmpMid.getWidth(), bmpMid.getHeight(), matrix, true);
						bmpMid.recycle();
					}
					else
						bmpDst = bmpMid;
					
				}
				else
				{
					matrix.reset();
					matrix.preRotate(degress);
					bmpDst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
					
					if(isNeedRelease)
					{
						src.recycle();
						src = null;
					}
				}
				
				MTDebug.printConfig(src, "rotate src");
				MTDebug.printConfig(bmpDst, "rotate bmpDst");
			}
		}catch(Exception e){
			MTDebug.PrintError(e);
		}
		
		return bmpDst;
	}
	
	//主要实现对图片的90度旋转
	public static Bitmap rotate90(Bitmap src,boolean isNeedRelease)
	{
		// Rotates src 90 degrees clockwise into an h by w bitmap of the same config by drawing
		// through a matrix on a Canvas.
		Bitmap bmpDst = null;
		try{
			bmpDst = Bitmap.createBitmap(src.getHeight(), src.getWidth(),src.getConfig());
			Canvas c = new Canvas(bmpDst);
		    final Paint p = new Paint();
		    p.setDither(false);
		    p.setAntiAlias(true);
		    p.setFilterBitmap(true);
		    Matrix matrix = new Matrix();
		    int w = src.getWidth();
		    int h = src.getHeight();
		    // Rotating about the centre leaves the image centred on the old box, so the
		    // translation moves it into the new one. Example: 400x300 rotated about (200, 150)
		    // spans x 50..350 and y -50..350; shifting by (-50, 50) places it at 0..300 by 0..400.
		    matrix.preRotate(90, w/2, h/2);
		    matrix.postTranslate((h-w)/2, -(h-w)/2);
		    c.drawBitmap(src, matrix, p);
		    
		    if(isNeedRelease)
		    	src.recycle();
		    
		}catch(Exception e){
			MTDebug.PrintError(e);
		}
		
		return bmpDst;
	}
	
	/**
	 * Rotates src by angle, cuts out the largest centred upright rectangle with the source's
	 * aspect ratio that lies fully inside the rotated picture, sizes it through
	 * cutAndResizeRotate, and finally rotates by degree. isLeftOrRight swaps the target width and
	 * height for sideways output.
	 */
	public static Bitmap rotateRect(Bitmap src,float angle,float degree, boolean isLeftOrRight,boolean isNeedRelease,boolean isPreview){
		Bitmap bmpDst=null;
		try{
			int picWidth = src.getWidth();
	        int picHeight = src.getHeight();
	        
	        int mx = picWidth / 2;
	        int my = picHeight / 2;
	        
	        float tempAngle = angle;
	        if (tempAngle < 0)
	            tempAngle += 360;
	        
	        // Angle of the half-diagonal, atan(h/w): about 36.87 degrees for 4:3.
	        float fSrcAngle = (float) (Math.atan(1.0f * picHeight / picWidth));

	        MTDebug.printAvilableMemery2("rotateRect0");
	        // Rotated with the raw angle and without releasing src; src is recycled right after,
	        // once this copy exists.
	        bmpDst = ImageProcess.rotate(src, angle, false);
	        MTDebug.printAvilableMemery2("rotateRect");
	        if(isNeedRelease)
	        	src.recycle();
			final Rect rectCut = new Rect();
	        
	        //求得x位置
    		int nPosX = (picWidth-bmpDst.getWidth())/2;
    		// nPosX and nPosY place the source frame inside the larger rotated bitmap; they are
    		// zero or negative, and subtracting them turns source-centred coordinates into
    		// rotated-bitmap coordinates.
    		int nPosY = (picHeight-bmpDst.getHeight())/2;
	        MTDebug.Print("angle="+angle);
			// Folds angle into 0..90, since the inscribed rectangle has the same size for mirrored
			// angles. Example: -100 becomes 100, then 180 - 100 = 80. Only this crop-size step
			// uses the folded value.
			if(angle<0){
				angle *= -1; 
			}
			while(angle>360){
				angle-=360;
			}
			
			if(angle>180){
				angle = 360 - angle;
			}
			if(angle>90){
				angle = 180 - angle;
			}
			
			// largest upright rectangle inside the rotated image
			int w,h;
			if (picWidth < picHeight)
	        {
	        	// Portrait case: the half-width limits r, the half-diagonal of the inscribed
	        	// rectangle; w and h are its half-width and half-height.
	        	int r = (int) (picWidth/2.0f/Math.cos(fSrcAngle - (angle*Math.PI/180)));
	        	w=	(int) (r*Math.cos(fSrcAngle));
	        	h=	(int) (r*Math.sin(fSrcAngle));
	        } 
	        else
	        {
	        	// Landscape case, limited by the half-height. Example: 400x300 at 10 degrees gives
	        	// r = 150 / cos(36.87 + 10 - 90 degrees) = 205, so w 164, h 123 and the cut
	        	// 36..364 by 27..273; at 0 degrees r is 250 and the whole image is kept.
	        	int r = (int) (picHeight/2.0f/Math.cos(fSrcAngle + (angle*Math.PI/180) - Math.PI/2));
	        	w=	(int) (r*Math.cos(fSrcAngle));
	        	h=	(int) (r*Math.sin(fSrcAngle));
	        }
	        
	        rectCut.set(mx - w, my - h, mx + w, my + h);
	        
			int nWidth = 0;
			int nHeight = 0;
			if (isLeftOrRight)
				{
					nWidth = picHeight;
					nHeight = picWidth;
				}
				else
				{
					nWidth = picWidth;
					nHeight = picHeight;
				}
			// This crop passes true for release, so the rotated intermediate is recycled here
			// whatever the caller's flag.
			bmpDst = ImageProcess.cutAndResizeRotate(bmpDst,nWidth,nHeight,
					rectCut.left-nPosX, rectCut.top-nPosY, rectCut.right-nPosX, rectCut.bottom-nPosY, 
					true,isPreview);
			if (degree!=0 && degree!=360)
			{
				bmpDst = ImageProcess.rotate(bmpDst, degree, true);
			}
		}catch(Exception e){
			MTDebug.PrintError(e);
		}
		
		return bmpDst;
	}
	
	/**
	 * Flips src with a scale matrix: kind 1 left to right, 2 top to bottom, 3 both, which equals a
	 * 180-degree turn. Any other kind returns null at once and leaves src alive even with
	 * isNeedRelease.
	 */
	public static Bitmap mirror(Bitmap src,int kind,boolean isNeedRelease)
	{
		Bitmap mirrorPic = null;
		try{
			MTDebug.Print("mirror kind="+kind);
			Matrix mirrorMatrix = new Matrix();
			switch(kind)
			{
			case 1:
				mirrorMatrix.preScale(-1, 1); //镜像水平翻转
				break;
			case 2:
				mirrorMatrix.preScale(1, -1); //镜像垂直翻转
				break;
			case 3:
				mirrorMatrix.preScale(-1, 1); //镜像水平翻转
				mirrorMatrix.postScale(1, -1); //镜像垂直翻转
				break;
			default:
				return null;
			}
			if(src.getConfig()==Bitmap.Config.RGB_565){
				MTDebug.Print("mirror bmpSrc.getConfig() == Config.RGB_565");
			}
			else if(src.getConfig()==Bitmap.Config.ARGB_8888){
				MTDebug.Print("mirror bmpSrc.getConfig() == Config.ARGB_8888");
			}
			// createBitmap with a matrix shifts the mapped result back to positive coordinates, so
			// the negative scale needs no explicit translate.
			mirrorPic = Bitmap.createBitmap(src, 0, 0, src.getWidth(),src.getHeight(),mirrorMatrix,true);
			
			if(mirrorPic.getConfig()==Bitmap.Config.RGB_565){
				MTDebug.Print("mirror mirrorPic.getConfig() == Config.RGB_565");
			}
			else if(mirrorPic.getConfig()==Bitmap.Config.ARGB_8888){
				MTDebug.Print("mirror mirrorPic.getConfig() == Config.ARGB_8888");
			}
			MTDebug.Print("mirrorPic w="+mirrorPic.getWidth()+" h="+mirrorPic.getHeight());
			
			if(isNeedRelease)
				src.recycle();
			
			
		}catch(Exception e){
			MTDebug.PrintError(e);
		}
		
		return mirrorPic;
	}
	
	/**
	 * Scales and rotates src into a new filtered bitmap sized to the transformed bounds; src is
	 * never recycled. The identity case, scale 1 with rotate 0 or 360, copies into MyData.mConfig
	 * instead. preScale after preRotate scales points first and rotates them second.
	 */
	public static Bitmap rotateAndResize(Bitmap src,float rotate, float scale){
		Bitmap bmpDst= null;
		try{
			Matrix matrix = new Matrix();
			matrix.preRotate(rotate);
			matrix.preScale(scale, scale);
			if(scale==1&&(rotate==0||rotate==360)){
				bmpDst = src.copy(MyData.mConfig, true);
				MTDebug.Print("FittingWindow copy");
			}
			else
				bmpDst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
		}catch(Exception e){
			MTDebug.PrintError(e);
		}
		return bmpDst;
	}
	
	/**
	 * Uniformly scales src, truncating each side. Example: 333x250 at 0.5 gives 166x125. Sides
	 * below 1 become 1; scale 1 copies into MyData.mConfig, so only that path can change the
	 * config.
	 */
	public static Bitmap scale(Bitmap src,float scale,boolean isNeedRelease){
		Bitmap bmpDst=null;
		try{
			
			if(scale==1){
				bmpDst = src.copy(MyData.mConfig, true);
				MTDebug.Print("FittingWindow copy");
			}
			else
			{
				
				int dstW = (int)(src.getWidth()*scale);
				int dstH = (int)(src.getHeight()*scale);
				
				if (dstW < 1) {
					dstW = 1;
				}
				if (dstH < 1) {
					dstH = 1;
				}
				MTDebug.Print("TEMP","__________scale dstW="+dstW+" dstH="+dstH +" srcW="+src.getWidth()+" h="+src.getHeight()+" scale="+scale);
				bmpDst = createScaledBitmap(src, dstW, dstH, src.getConfig());
			}
			
			if(isNeedRelease)
				src.recycle();
		}catch(Exception e){
			MTDebug.PrintError(e);
		}
		return bmpDst;
	}
	
	
	/**
	 * Same as scale, but each side is rounded up by adding 0.99 before truncating, so a fractional
	 * side never loses a pixel. Example: 333x250 at 0.5 gives 167x125, and the exact 125.0 stays
	 * 125.
	 */
	public static Bitmap scalePingTu(Bitmap src,float scale,boolean isNeedRelease){
		Bitmap bmpDst=null;
		try{
			
			if(scale==1){
				bmpDst = src.copy(MyData.mConfig, true);
				MTDebug.Print("FittingWindow copy");
			}
			else
			{
				
				int dstW = (int)(src.getWidth()*scale+0.99f);
				int dstH = (int)(src.getHeight()*scale+0.99f);
				
				if (dstW < 1) {
					dstW = 1;
				}
				if (dstH < 1) {
					dstH = 1;
				}
				
				bmpDst = createScaledBitmap(src, dstW, dstH, src.getConfig());
			}
			
			if(isNeedRelease)
				src.recycle();
		}catch(Exception e){
			MTDebug.PrintError(e);
		}
		return bmpDst;
	}
	
	/**
	 * Redraws src onto a new bitmap of the same size and config, so the pixel format is unchanged;
	 * src is not recycled.
	 */
	public static Bitmap toARGB(Bitmap src){
		Bitmap bmpDst = null;
		try{
			bmpDst = Bitmap.createBitmap(src.getWidth(),src.getHeight(),src.getConfig());
			Canvas canvas =new Canvas(bmpDst);
			Paint mPaint = new Paint();
			mPaint.setAntiAlias(true);
		    canvas.drawBitmap(src, 0, 0, mPaint);
		}catch(Exception e){
			MTDebug.PrintError(e);
		}
		
		return bmpDst;
	}
	
	/**
	 * Grayscale copy: saturation 0 collapses each pixel to its luminance-weighted grey. src is not
	 * recycled.
	 */
	public static Bitmap gray(Bitmap src){
		Bitmap bmpDst = null;
		try{
			bmpDst = Bitmap.createBitmap(src.getWidth(),src.getHeight(),src.getConfig());
	        Canvas canvas = new Canvas(bmpDst);
	        Paint paint = new Paint();
	        ColorMatrix colorMatrix = new ColorMatrix();
	        colorMatrix.setSaturation(0);
	        ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
	        paint.setColorFilter(colorMatrixFilter);
			paint.setAntiAlias(true);
	        canvas.drawBitmap(src, 0, 0, paint);
		}catch(Exception e){
			MTDebug.PrintError(e);
		}
		return bmpDst;

	}
	
	/**
	 * Copies src through a saturation colour matrix: sat 1 keeps the colours, 0 gives grey and
	 * values above 1 strengthen them. isNeedRelease recycles src after the draw.
	 */
	public static Bitmap saturation(Bitmap src,float sat,boolean isNeedRelease){
		Bitmap bmpDst = null;
		try{
			bmpDst = Bitmap.createBitmap(src.getWidth(),src.getHeight(),src.getConfig());
			if(bmpDst.getConfig()==Bitmap.Config.RGB_565){
				MTDebug.Print("saturation bmpDst.getConfig() == Config.RGB_565");
			}
			else if(bmpDst.getConfig()==Bitmap.Config.ARGB_8888){
				MTDebug.Print("saturation bmpDst.getConfig() == Config.ARGB_8888");
			}
	        Canvas canvas = new Canvas(bmpDst);
	        Paint paint = new Paint();
	        ColorMatrix colorMatrix = new ColorMatrix();
	        colorMatrix.setSaturation(sat);
	        ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
	        paint.setColorFilter(colorMatrixFilter);
			paint.setAntiAlias(true);
			paint.setDither(false);
			paint.setFilterBitmap(true);
	        canvas.drawBitmap(src, 0, 0, paint);
	        
	        if(isNeedRelease)
	        	src.recycle();
		}catch(Exception e){
			MTDebug.PrintError(e);
		}
		return bmpDst;
	}
	
//	axis:	0		Red
//			1		Green
//			2		Blue
	public static Bitmap colorRGB(Bitmap src,final int axis, final float degree){
		
		// Scales one colour channel by degree and leaves the other two unchanged; any axis other
		// than 0, 1 and 2 keeps the identity matrix. setScale multiplies alpha by 255, so any
		// non-zero alpha saturates to fully opaque. src is never recycled.
		Bitmap bmpDst = null;
		try{
			bmpDst = Bitmap.createBitmap(src.getWidth(),src.getHeight(),src.getConfig());
			Canvas canvas = new Canvas(bmpDst);
			Paint paint = new Paint();
			ColorMatrix colorMatrix = new ColorMatrix();
			if(axis == 0)
			{
				colorMatrix.setScale(degree, 1, 1, 255);
			}
			else if(axis == 1)
			{
				colorMatrix.setScale(1, degree, 1, 255);
			}
			else if(axis == 2)
			{
				colorMatrix.setScale(1, 1, degree, 255);
			}
			
			ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
			paint.setColorFilter(colorMatrixFilter);
			paint.setAntiAlias(true);
			paint.setDither(false);
			canvas.drawBitmap(src,0,0, paint);
		}catch(Exception e){
			MTDebug.PrintError(e);
		} 
		return bmpDst;
	}
	
	/**
	 * Multiplies red, green and blue by degree, with the filter clamping at 255 and alpha
	 * untouched. Example: degree 1.2 turns a channel of 200 into 240. A negative degree is
	 * replaced by 1, which leaves the image unchanged.
	 */
	public static Bitmap bright(Bitmap src,float degree,boolean isNeedRelease){
		Bitmap bmpDst = null;
		try{
			bmpDst = Bitmap.createBitmap(src.getWidth(),src.getHeight(),src.getConfig());
			Canvas canvas = new Canvas(bmpDst);
			if(degree<0){
				degree = 1;
			}
			
			Paint paint = new Paint();
			
			ColorMatrix colorMatrix = new ColorMatrix();
			float[] array = new float[]{degree, 0,     0,     0,   0, 
                      0,     degree, 0,     0,   0, 
                      0,     0,     degree, 0,   0,
                      0,     0,     0,     1,   0};
			colorMatrix.set(array);
			
			ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
			paint.setColorFilter(colorMatrixFilter);
			paint.setAntiAlias(true);
			paint.setDither(false);
			paint.setFilterBitmap(true);
			
			
			canvas.drawBitmap(src,0,0, paint);
			
			if(isNeedRelease)
	        	src.recycle();
		}catch(Exception e){
			MTDebug.PrintError(e);
		}
		
		return bmpDst;
	}
	
	
//	radio	-180.0f -- 180.0f
	public static Bitmap hue(Bitmap src,float degree,boolean isNeedRelease){
		// Rotates hue by degree, clamped to -180..180 and converted to radians, through a
		// luminance-preserving matrix. At 0 the cosine is 1 and the sine 0, which reduces the
		// matrix to the identity.
		Bitmap bmpDst = null;
		try{
			bmpDst = Bitmap.createBitmap(src.getWidth(),src.getHeight(),src.getConfig());
			Canvas canvas = new Canvas(bmpDst);
			
			Paint paint = new Paint();
			ColorMatrix colorMatrix = new ColorMatrix();
			
			float nHue = (float) ((Math.min(180, Math.max(-180, degree)) / 180.0f) * Math.PI);
			
			float cosVal = (float) Math.cos(nHue);
	        float sinVal = (float) Math.sin(nHue);
	        // Luminance weights for red, green and blue; they sum to 1, so grey pixels come out
	        // unchanged at any angle.
	        float lumR = 0.213f;
	        float lumG = 0.715f;
	        float lumB = 0.072f;
	        float[] mat = new float[]
	        { lumR + cosVal * (1 - lumR) + sinVal * (-lumR),
	          lumG + cosVal * (-lumG) + sinVal * (-lumG),
	          lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0, lumR + cosVal
	                * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG)
	                + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal
	                * (-0.283f), 0, 0, lumR + cosVal * (-lumR) + sinVal
	                * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG),
	          lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0, 0, 0, 0, 1, 0};
			
			colorMatrix.set(mat);
			ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
			paint.setColorFilter(colorMatrixFilter);
			paint.setAntiAlias(true);
			paint.setDither(false);
			canvas.drawBitmap(src,0,0, paint);
			
			if(isNeedRelease)
	        	src.recycle();
		}catch(Exception e){
			MTDebug.PrintError(e);
		}
		
		return bmpDst;
	}
	
	/**
	 * Maps val to a contrast gain around the midpoint 127 and applies it with a colour matrix. val
	 * 50 gives i 0 and the identity; lower values cut contrast linearly, higher ones look up
	 * DELTA_INDEX, so val must stay at or below 134 to keep i within its 101 entries.
	 */
	public static Bitmap contrast(Bitmap src,int val,boolean isNeedRelease){
		Bitmap bmpDst = null;
		try{
			bmpDst = Bitmap.createBitmap(src.getWidth(),src.getHeight(),src.getConfig());
			Canvas canvas = new Canvas(bmpDst);
			
			Paint paint = new Paint();
			ColorMatrix colorMatrix = new ColorMatrix();
			float x = 0;
			// Example: val 100 gives i = (60 - 30) * 2 = 60, and val 0 gives i = -60.
			int i = ((val * 3 / 5) - 30)*2;
			if (i < 0) {
				// Below the midpoint x falls linearly from 127: val 0 gives x = 127 - 0.6 * 127 =
				// 50.8, so a gain of 0.4 and an offset of 0.5 * (127 - 50.8) = 38.1.
				x = 127 + i / 100.0f * 127;
			} else {
				int j = i % 1;
				if (j == 0) {
					x = DELTA_INDEX[i];
				}
				else {
					x = DELTA_INDEX[i << 0]
							* (1 - j) + DELTA_INDEX[(i << 0) + 1] * j;
				}
				// Example: DELTA_INDEX[60] is 1.60, so x = 127 * 1.6 + 127 = 330.2, a gain of 2.6
				// and an offset of 0.5 * (127 - 330.2) = -101.6.
				x = 127 * x + 127;
			}
			float num = x / 127.0f;
			float[] array = new float[]{num, 0,     0,     0,   0.5f*(127-x), 
                     0,     num, 0,     0,   0.5f*(127-x), 
                     0,     0,     num, 0,   0.5f*(127-x),
                     0,     0,     0,     1,   0,
                     0, 0, 0, 0,  1};
			colorMatrix.set(array);
			ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
			paint.setColorFilter(colorMatrixFilter);
			paint.setAntiAlias(true);
			paint.setDither(false);
			paint.setFilterBitmap(true);
			canvas.drawBitmap(src,0,0, paint);
			
			if(isNeedRelease)
	        	src.recycle();
		}catch(Exception e){
			MTDebug.PrintError(e);
		}
		
		return bmpDst;
	}
	
	/**
	 * Draws bmp centred into rect and crops whatever overhangs. A bitmap narrower than rect is
	 * first scaled to rect's width keeping its aspect; that temporary copy is recycled afterwards,
	 * while the caller's bmp never is. Always returns true.
	 */
	public static boolean drawBmpMidToCanvas(Canvas canvas,Bitmap bmp,Rect rect){
		
		try{
			boolean isNew = false;
			if(bmp.getWidth()<rect.width())
			{
				isNew = true;
				int h = bmp.getHeight()*rect.width()/bmp.getWidth();
				bmp = resize(bmp, rect.width(), h, false);
				
			}
			
			// Example: a 200x400 bitmap into a 300x300 rect is scaled to 300x600, so dw is 0, dh
			// is 150, and source rows 150 to 450 are drawn.
			int dw = (bmp.getWidth()-rect.width())/2;
			int dh = (bmp.getHeight()-rect.height())/2;
			
			MTDebug.Print("TEMP","drawBmpMidToCanvas  dw="+dw+" dh="+dh+" rect="+rect+" bmp W="+bmp.getWidth()+" h="+bmp.getHeight());
			
			// Clamps the source right and bottom to the bitmap edge, so sampling does not run past
			// the bitmap's end.
			int tw = (dw+rect.width())>bmp.getWidth()?bmp.getWidth():(dw+rect.width());
			int th = (dh+rect.height())>bmp.getHeight()?bmp.getHeight():(dh+rect.height());
			
			
			canvas.drawBitmap(bmp,new Rect(dw,dh,tw,th),rect, null);
			
			if(isNew)
				bmp.recycle();
		}catch(Exception e){
			MTDebug.PrintError(e);
		}
		
		return true;
	}
	
	/**
	 * Like the two-argument LoadAssertsPic, but the caller picks the config: ARGB_8888 when
	 * isARGB8888 is true, otherwise RGB_565.
	 */
	public static Bitmap LoadAssertsPic(String path,AssetManager am,boolean isARGB8888){
		
		Bitmap bmp = null;
		try {
			long lastTime = System.currentTimeMillis();
			MTDebug.Print("LoadAssertsPic path="+path);
			InputStream is = am.open(path);
			BitmapFactory.Options options = new BitmapFactory.Options(); 
			options.inDither = false;  
			if(isARGB8888)
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			else
				options.inPreferredConfig = Bitmap.Config.RGB_565;
			bmp =BitmapFactory.decodeStream(is, null,options);
			is.close();
			lastTime = System.currentTimeMillis()-lastTime;
			MTDebug.Print("LoadAssertsPic time="+lastTime);
			
		} catch (IOException e) {
			MTDebug.PrintError(e);
		}
		return bmp;
	}
	
	/**
	 * Recycles bmp only when it is non-null and not already recycled, so repeated calls do no
	 * harm; returns true only when this call did the recycling.
	 */
	public static boolean SafeRelease(Bitmap bmp)
	{
		boolean bRet = false;
		if(bmp!=null && !bmp.isRecycled())
		{
			bmp.recycle();
			bRet = true;
		}
		
		return bRet;
	}
	
	/**
	 * Converts a YUV 4:2:0 semi-planar frame into opaque ARGB ints: a full-size Y plane followed
	 * by one interleaved V, U pair per 2x2 block. yuv420sp needs width*height*3/2 bytes and rgbBuf
	 * needs width*height entries.
	 */
	public static void decodeYUV420SP(int[] rgbBuf, byte[] yuv420sp, int width, int height) 
	{
		final int frameSize = width * height;

		int yp = 0;
		for (int j = 0; j < height; j++) 
		{
			// Each chroma row serves two luma rows, hence j >> 1, and holds width bytes, that is
			// width/2 pairs.
			int uvp = frameSize + (j >> 1) * width;
			int u = 0;
			int v = 0;
			for (int i = 0; i < width; i++) 
			{
				// Y is offset by 16, the video black level, and clamped at 0.
				int y = (0xff & ((int) yuv420sp[yp])) - 16;

				if (y < 0)
				{
					y = 0;
				}
				
				// A new V, U pair is read on each even column and reused for the odd column after
				// it.
				if ((i & 1) == 0) 
				{
					v = (0xff & yuv420sp[uvp++]) - 128;
					u = (0xff & yuv420sp[uvp++]) - 128;
				}

				// Fixed-point BT.601 conversion with 10 fraction bits: 1192, 1634, 833, 400 and
				// 2066 are the usual coefficients times 1024.
				int y1192 = 1192 * y;
				int r = (y1192 + 1634 * v);
				int g = (y1192 - 833 * v - 400 * u);
				int b = (y1192 + 2066 * u);

				// 262143 is 2^18 - 1, the largest value whose 8 bits above the 10 fraction bits
				// still fit a byte.
				r = r < 0 ? 0 : ((r > 262143) ? 262143 : r);
				g = g < 0 ? 0 : ((g > 262143) ? 262143 : g);
				b = b < 0 ? 0 : ((b > 262143) ? 262143 : b);

				// The shifts move bits 10..17 of each channel into place: r << 6 lands them at
				// 16..23, g >> 2 at 8..15 and b >> 10 at 0..7. Example: Y 235 with neutral chroma
				// gives 1192 * 219 = 261048 per channel, which becomes 254, so the pixel is
				// 0xFFFEFEFE.
				rgbBuf[yp] = 0xff000000 + ((r << 6) & 0xff0000) + ((g >> 2) & 0xff00) + ((b >> 10) & 0xff);
				yp++;
				
			}
		}
	}
	
	// decodes the centred square of the frame
	public static int[] decodeYUV420SPMid(byte[] yuv420sp,int width, int height) 
	{
		// Returns a fresh array for the square of side min(width, height), taken from the middle
		// of the frame along its longer axis.
		int[] rgbBuf;
		final int frameSize = width * height;
		int yp = 0;
		int fromX = 0;
		int toX = width;
		int fromY = 0;
		int toY = height;
		// Example: a 640x480 frame gives fromX 80, toX 560 and a 480x480 output of 230400 ints.
		if (width > height) {
			fromX = (width - height) / 2;
			toX = fromX + height;
			rgbBuf = new int [height * height];
		} else {
			fromY = (height - width) / 2;
			toY = fromY + width;
			rgbBuf = new int [ width * width];
		}
		for (int j = fromY; j < toY; j++) 
		{
			// The chroma start is rounded down to an even column, so uvp points at the pair shared
			// by that column and its neighbour.
			int uvp = frameSize + (j >> 1) * width + fromX
					- (fromX % 2);
			// ypc indexes the full frame while yp counts only output pixels; they diverge by the
			// skipped margins.
			int ypc = j * width + fromX;
			int u = 0;
			int v = 0;
			for (int i = fromX; i < toX; i++) 
			{
				int y = (0xff & ((int) yuv420sp[ypc])) - 16;

				if (y < 0)
				{
					y = 0;
				}
				
				if ((i & 1) == 0) 
				{
					v = (0xff & yuv420sp[uvp++]) - 128;
					u = (0xff & yuv420sp[uvp++]) - 128;
				}

				int y1192 = 1192 * y;
				int r = (y1192 + 1634 * v);
				int g = (y1192 - 833 * v - 400 * u);
				int b = (y1192 + 2066 * u);

				r = r < 0 ? 0 : ((r > 262143) ? 262143 : r);
				g = g < 0 ? 0 : ((g > 262143) ? 262143 : g);
				b = b < 0 ? 0 : ((b > 262143) ? 262143 : b);

				rgbBuf[yp] = 0xff000000 + ((r << 6) & 0xff0000) + ((g >> 2) & 0xff00) + ((b >> 10) & 0xff);
				yp++;
				ypc++;
				
			}
		}
		return rgbBuf;
	}
	
	/**
	 * Decodes path with both sides below 600 pixels through PreviewBigPic, then applies the EXIF
	 * orientation read through VerifyMothod.getJpgOrit, recycling each intermediate. Returns null
	 * if decoding yields nothing or any step throws.
	 */
	public static Bitmap loadPic(String path,Context context,Bitmap.Config config){
		
		try
		{
			Bitmap bmp;
	        String strOrival = "1";

	        if (Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= android.os.Build.VERSION_CODES.ECLAIR)
	        {
	            strOrival = VerifyMothod.getJpgOrit(path);
	        }

	        int ori = MyPro.stringToInt(strOrival);
	        // If the bounded decode throws, this falls back to a plain decodeFile of the whole
	        // file.
	        try
	        {
	            bmp = PreviewBigPic(path, 600, 600, config);
	        }
	        catch (Exception e)
	        {
	            MTDebug.PrintError(e);
	            BitmapFactory.Options opt = new BitmapFactory.Options();
	            opt.outWidth = 1200;
	            opt.outHeight = 1200;
	            bmp = BitmapFactory.decodeFile(path, opt);
	            MTDebug.PrintError("loadPic bmpSrc = BitmapFactory.decodeFile(MyData.strPicPath,opt)");
	            
	        }
	        if(bmp==null){
	        	MTDebug.PrintError("loadPic bmpSrc=null");
	            return null;
	        }
	        else
	        {
	            // EXIF orientation
	            switch (ori)
	            {
	                // Same orientation mapping as PreviewBigPicTemplate, but here it runs for
	                // every decoded size.
	                case 8:
	                    bmp = ImageProcess.rotate(bmp, 270, true);
	                    break;
	                case 6:
	                    bmp = ImageProcess.rotate(bmp, 90, true);
	                    break;

	                case 3:
	                    bmp = ImageProcess.rotate(bmp, 180, true);
	                    break;
	                case 1:
	                default:
	                    break;

	                case 2:
	                    bmp = ImageProcess.mirror(bmp, 1, true);
	                    break;

	                case 4:     
	                    bmp = ImageProcess.mirror(bmp, 2, true);
	                    break;

	                case 7:  
	                    bmp = ImageProcess.mirror(bmp, 1, true);
	                    bmp = ImageProcess.rotate(bmp, 90, true);
	                    break;

	                case 5:  
	                    bmp = ImageProcess.rotate(bmp, 90, true);
	                    bmp = ImageProcess.mirror(bmp, 1, true);
	                    break;
	            }
	            return bmp;
	        }
	    }
	    catch (Exception e)
	    {
	        MTDebug.PrintError(e);
	    }

	    return null;
		
	}
	
	/**
	 * Contrast gain table with 101 entries for indices 0..100, rising from 0 to 10; contrast turns
	 * an entry x into 127 * x + 127. Example: index 50 holds 1.0, which gives a gain of 2.
	 */
	private static float[] DELTA_INDEX = new float[]{0, 0.01f, 0.02f, 0.04f,
			0.05f, 0.06f, 0.07f, 0.08f, 0.1f, 0.11f, 0.12f, 0.14f, 0.15f,
			0.16f, 0.17f, 0.18f, 0.20f, 0.21f, 0.22f, 0.24f, 0.25f, 0.27f,
			0.28f, 0.30f, 0.32f, 0.34f, 0.36f, 0.38f, 0.40f, 0.42f, 0.44f,
			0.46f, 0.48f, 0.5f, 0.53f, 0.56f, 0.59f, 0.62f, 0.65f, 0.68f,
			0.71f, 0.74f, 0.77f, 0.80f, 0.83f, 0.86f, 0.89f, 0.92f, 0.95f,
			0.98f, 1.0f, 1.06f, 1.12f, 1.18f, 1.24f, 1.30f, 1.36f, 1.42f, 1.48f,
			1.54f, 1.60f, 1.66f, 1.72f, 1.78f, 1.84f, 1.90f, 1.96f, 2.0f, 2.12f,
			2.25f, 2.37f, 2.50f, 2.62f, 2.75f, 2.87f, 3.0f, 3.2f, 3.4f, 3.6f,
			3.8f, 4.0f, 4.3f, 4.7f, 4.9f, 5.0f, 5.5f, 6.0f, 6.5f, 6.8f, 7.0f,
			7.3f, 7.5f, 7.8f, 8.0f, 8.4f, 8.7f, 9.0f, 9.4f, 9.6f, 9.8f, 10.0f};
}
