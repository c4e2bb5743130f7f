/*
 * Thin static wrapper over one shared JNI object for reading and writing GIFs. Writing needs this
 * order: SaveGifInit with the frame count, then one SaveGifAddFrame per frame index from 0, then
 * SaveGifFinish. Reading pairs ReadGifInfo, ReadGifFrame and ReadGifRelease. The boolean methods
 * always return true, whatever the native call did.
 */
package com.mt.image;

import android.graphics.Bitmap;

import com.image.gif.JNI;

import java.util.List;

public class ImageGif {
	static private JNI jni = new JNI();
	
	//读入图片信息
	public static boolean ReadGifInfo(String path, int info[]){
		jni.ReadGifInfo(path, info, 3);
		return true;
	}
	
	//读出gif的一帧到图片
	public static int ReadGifFrame(int index, Bitmap bmp, int width, int height){
		// The buffer holds one int per pixel, so width and height must match the bitmap being
		// filled.
		int[] data = new int[width * height];
		
		int timGap = jni.ReadGifFrame(data, index);
		ImageProcess.ChangeBitmapData(bmp, data);	
		
		return timGap;
	}
	
	//释放存储空间
	public static boolean ReadGifRelease(){
		jni.ReadGifRelease();
		return true;
	}
	
	//将给定文件列表保存为gif图片。
	public static boolean SaveAsGif(String pathSave, String [] pathPic, int width, int height, int timeDelay) {
		jni.SaveGifInit(pathSave, pathPic.length, width, height, timeDelay);
		for (int i = 0; i < pathPic.length; i++) {
			//string to picfile.
			Bitmap bmp = ImageProcess.PreviewBigPic(pathPic[i], Bitmap.Config.RGB_565);
			//picfile to data, can not jni Bitmap to data.
			int[] data = ImageProcess.bitmap2IntARGB(bmp);
			// Each bitmap is recycled once its pixels are copied, so only one decoded file is held
			// at a time.
			bmp.recycle();
			//data to gif.
			jni.SaveGifAddFrame(data, i);
		}	
		jni.SaveGifFinish();
		return true;
	}
	
	//将图片集合存为gif图片
	public static boolean SaveBmp2Gif(String pathSave, List<Bitmap> bmpList, int width, int height, int timeDelay) {
		jni.SaveGifInit(pathSave, bmpList.size(), width, height, timeDelay);
		for(int i = 0; i < bmpList.size(); i++){
			//picfile to data, can not jni Bitmap to data.
			int[] data = ImageProcess.bitmap2IntARGB(bmpList.get(i));
			//data to gif.
			jni.SaveGifAddFrame(data, i);
		}
		jni.SaveGifFinish();
		return true;
	}
	
	public static boolean AddFrame(int[] data, byte [] effect, int width, int height) {
		jni.EffectAdd(data, effect, width, height);
		return true;
	}
	
	public static boolean Resample(int [] dst, int trueWidth, int trueHeight, byte[] src, int width, int height){
		jni.Resample(dst, trueWidth, trueHeight, src, width, height);
		return true;
	}
}
