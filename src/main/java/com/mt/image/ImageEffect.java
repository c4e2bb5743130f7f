/*
 * Applies animated effects to a list of same-size frame bitmaps, changing each one in place. Most
 * entry points follow one pattern: load any picture masks and byte tables once, then for each
 * frame copy its pixels to an int array, run a native effect through the shared JNI instance, and
 * blend in one frame of an animated mask with ProcessFrame or ProcessFrameMid. The result is
 * written back into the same bitmap. Mask frames are chosen in turn, wrapping back to the first
 * after the last. The static mCurIndex counts finished frames while a batch runs.
 */
package com.mt.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.image.gif.JNI;
import com.mt.mtgif.MyPro;
import com.mt.tools.MTDebug;

import java.util.List;

public class ImageEffect{
	
	
	/**
	 * Effect ids. Most wrappers below pass one of these as kind to jni.EffectProcess.
	 */
	private static final int MT_TABLE_EFFECT=0;
	private static final int MT_TABLE_EFFECT_JingDianLomo=1;
	private static final int MT_TABLE_EFFECT_DanYa=2;
	private static final int MT_TABLE_EFFECT_GuDian=3;
	private static final int MT_TABLE_EFFECT_RiXi=4;
	
	private static final int MT_TABLE_EFFECT_KEAI_FenHongLeYuan=5;
	private static final int MT_TABLE_EFFECT_KEAI_YouLeChang=6;
	private static final int MT_TABLE_EFFECT_KEAI_XingFuBaShi=7;
		
	private static final int MT_TABLE_EFFECT_KEAI_FenNenXi=8;
	private static final int MT_TABLE_EFFECT_KEAI_HuanLeShiGuang=9;
	private static final int MT_TABLE_EFFECT_KEAI_KeAiXing=10;
	private static final int MT_TABLE_EFFECT_KEAI_LinJiaTu=11;
	private static final int MT_TABLE_EFFECT_KEAI_QingLiangYiXia=12;
	private static final int MT_TABLE_EFFECT_GeTeFeng=13;
	private static final int MT_TABLE_EFFECT_LiuJinSuiYue=14;
	private static final int MT_TABLE_EFFECT_NuanYangYang=15;
	private static final int MT_TABLE_EFFECT_LiangHong=16;
	
	private static final int MT_TABLE_EFFECT_ChiDouRen=17;
	private static final int MT_TABLE_EFFECT_WuYa=18;
	private static final int MT_TABLE_EFFECT_ChuanYue=19;
	private static final int MT_TABLE_EFFECT_ShuangMianJing=20;
	private static final int MT_TABLE_EFFECT_FangDaJing=21;
	private static final int MT_TABLE_EFFECT_ShuiBoWen=22;
	private static final int MT_TABLE_EFFECT_MoSha=23;
	private static final int MT_TABLE_EFFECT_JiYa=24;
	private static final int MT_TABLE_EFFECT_DianShiQiang=25;
	
	
	
	
	/**
	 * Single native bridge instance that every native call in this class goes through.
	 */
	private static JNI jni=new JNI();
	
	
	/**
	 * The per-frame loop methods reset this to 0 and add 1 after each frame is written back, so it
	 * holds the number of frames finished in the current batch.
	 */
	public static int mCurIndex=0;
	/**
	 * Blends two picture masks and a byte table into every frame, then overlays the animated lomo
	 * mask. Returns true when every frame has been processed.
	 */
	public static boolean EffectJingDianLomo(List<Bitmap> bmpList,Context context)
	{
		
			// Any exception is only logged, including the one from get(0) on an empty list. The
			// method then returns false.
			try {
				MTDebug.Print("TEMP", "______________-----"+
												"StyleJingDianLomo"+
												"");
				mCurIndex=0;
				long lastTime=System.currentTimeMillis();
				// Every frame is processed with the first bitmap's width and height, so all
				// bitmaps in the list are expected to share that size.
				int width=bmpList.get(0).getWidth();
				int height=bmpList.get(0).getHeight();
				// The masks are loaded, resized to the frame size and turned into pixel arrays
				// once, before the loop. Each frame then reuses the same arrays.
				Bitmap bmpMask1=ImageProcess.LoadAssertsPic("effect/mtxx_lomo4.jpg",context.getAssets());
				bmpMask1=ImageProcess.resize(bmpMask1, width, height, true);
				int dataMask1[]=ImageProcess.bitmap2IntARGB(bmpMask1);
				// The mask bitmap can be recycled here because only its int array is used from now
				// on.
				bmpMask1.recycle();
				MTDebug.Print("TEMP","_____1");
				Bitmap bmpMask2=ImageProcess.LoadAssertsPic("effect/mtxx_lomo1_2.jpg",context.getAssets());
				bmpMask2=ImageProcess.resize(bmpMask2, width, height, true);
				int dataMask2[]=ImageProcess.bitmap2IntARGB(bmpMask2);
				bmpMask2.recycle();
				byte[] TransData=MyPro.getBytesFromAssets("effect/effect034.eb", context);
				MTDebug.Print("TEMP","_____2 TransData="+TransData.length);
				byte[] MaskData=MyPro.getBytesFromAssets("effect/lomo.mtbk", context);
				// mask header: frame count, frame width and frame height start at offset 33
				int pc=33;
				int pn=MyPro.getIntData(MaskData, pc);pc+=4;
				int pw=MyPro.getIntData(MaskData, pc);pc+=4;
				int ph=MyPro.getIntData(MaskData, pc);
				// j is the index of the mask frame to blend into the current image, counted
				// independently of the image index i.
				int j=0;
				for(int i=0;i<bmpList.size();i++)
				{
					
					int data[]=ImageProcess.bitmap2IntARGB(bmpList.get(i));
				
					MTDebug.Print("TEMP",
						"data="+data.length+" "+
						"dataMask1="+dataMask1.length+" "+
						"dataMask2="+dataMask2.length+" "+
						"w="+width+" "+
						"height="+height+
						"");
					// The native effect runs first and the mask frame is blended on top of its
					// output, so swapping these two calls would also apply the effect to the
					// overlay.
					jni.EffectJingDianLomo(data, dataMask1, dataMask2,
							TransData, width, height);
					ProcessFrame(data,MaskData,j,pw,ph);
					// With pn=3, frames 0..4 get mask frames 0,1,2,0,1. With pn=1, j stays 0. If
					// pn is 0 or negative, j < pn-1 is false, so j also stays 0.
					if(pn!=1)
					{
						if(j<pn-1)
							
						j++;
						else
						j=0;
					}
					// Copies the processed pixels back into the original bitmap, so the caller's
					// list holds the results.
					ImageProcess.ChangeBitmapData(bmpList.get(i), data);
					mCurIndex++;
				}
				System.gc();
				lastTime=System.currentTimeMillis()-lastTime;
				MTDebug.Print("StyleBrightRed time="+lastTime);
				return true;
			} catch (Exception e) {
				MTDebug.PrintError(e);
			}
		
		return false;
	}
	
	
	/**
	 * Same flow as EffectJingDianLomo, with a different pair of picture masks, byte table and
	 * animated mask, and the native EffectJiuShiGuang routine.
	 */
	public static boolean EffectJiuShiGuang(List<Bitmap> bmpList,Context context)
	{
		
			try {
				mCurIndex=0;
				long lastTime=System.currentTimeMillis();
				int width=bmpList.get(0).getWidth();
				int height=bmpList.get(0).getHeight();
				Bitmap bmpMask1=ImageProcess.LoadAssertsPic("effect/mtxx_lomo5_1.jpg",context.getAssets());
				bmpMask1=ImageProcess.resize(bmpMask1, width, height, true);
				int dataMask1[]=ImageProcess.bitmap2IntARGB(bmpMask1);
				bmpMask1.recycle();
				Bitmap bmpMask2=ImageProcess.LoadAssertsPic("effect/mtxx_lomo5_2.jpg",context.getAssets());
				bmpMask2=ImageProcess.resize(bmpMask2, width, height, true);
				int dataMask2[]=ImageProcess.bitmap2IntARGB(bmpMask2);
				bmpMask2.recycle();
				byte[] TransData=MyPro.getBytesFromAssets("effect/effect5.eb", context);
				byte[] MaskData=MyPro.getBytesFromAssets("effect/keAi5.mtbk", context);
				int pc=33;
				int pn=MyPro.getIntData(MaskData, pc);pc+=4;
				int pw=MyPro.getIntData(MaskData, pc);pc+=4;
				int ph=MyPro.getIntData(MaskData, pc);
				int j=0;
				
				MTDebug.Print("TEMP","EffectJiuShiGuang ");
				for(int i=0;i<bmpList.size();i++)
				{
					
					int data[]=ImageProcess.bitmap2IntARGB(bmpList.get(i));
				
					MTDebug.Print("TEMP",
								"data="+data.length+" "+
						"dataMask1="+dataMask1.length+" "+
						"dataMask2="+dataMask2.length+" "+
						"TransData="+TransData.length+" "+
						"w="+width+" "+
						"h="+height+
						"");
					jni.EffectJiuShiGuang(data, dataMask1, dataMask2, 
							TransData, width, height);
					ProcessFrame(data,MaskData,j,pw,ph);
					if(pn!=1)
					{
						if(j<pn-1)
							
						j++;
						else
						j=0;
					}
					ImageProcess.ChangeBitmapData(bmpList.get(i), data);
					mCurIndex++;
				}
				System.gc();
				lastTime=System.currentTimeMillis()-lastTime;
				MTDebug.Print("StyleBrightRed time="+lastTime);
				return true;
			} catch (Exception e) {
				MTDebug.PrintError(e);
			}
		
		return false;
	}
	
	/**
	 * Uses two picture masks but no byte table before overlaying the animated mask. The second
	 * mask is resized with the last argument false, unlike the first.
	 */
	public static boolean EffectNuanYangYang(List<Bitmap> bmpList,Context context)
	{
		
			try {
				long lastTime=System.currentTimeMillis();
				mCurIndex=0;
				int width=bmpList.get(0).getWidth();
				int height=bmpList.get(0).getHeight();
				Bitmap bmpMask1=ImageProcess.LoadAssertsPic("effect/blowout2.jpg",context.getAssets());
				bmpMask1=ImageProcess.resize(bmpMask1, width, height, true);
				int dataMask1[]=ImageProcess.bitmap2IntARGB(bmpMask1);
				bmpMask1.recycle();
				Bitmap bmpMask2=ImageProcess.LoadAssertsPic("effect/vignette640.jpg",context.getAssets());
				bmpMask2=ImageProcess.resize(bmpMask2, width, height, false);
				int dataMask2[]=ImageProcess.bitmap2IntARGB(bmpMask2);
				bmpMask2.recycle();
				
				byte[] MaskData=MyPro.getBytesFromAssets("effect/nuanYangYang.mtbk", context);
				int pc=33;
				int pn=MyPro.getIntData(MaskData, pc);pc+=4;
				int pw=MyPro.getIntData(MaskData, pc);pc+=4;
				int ph=MyPro.getIntData(MaskData, pc);
				int j=0;
				
				
				for(int i=0;i<bmpList.size();i++)
				{
					
					int data[]=ImageProcess.bitmap2IntARGB(bmpList.get(i));
				
					jni.EffectNuanYangYang(data, dataMask1, dataMask2, width, height);
					ProcessFrame(data,MaskData,j,pw,ph);
					if(pn!=1)
					{
						if(j<pn-1)
							
						j++;
						else
						j=0;
					}
					ImageProcess.ChangeBitmapData(bmpList.get(i), data);
					mCurIndex++;
				}
				System.gc();
				lastTime=System.currentTimeMillis()-lastTime;
				MTDebug.Print("StyleBrightRed time="+lastTime);
				return true;
			} catch (Exception e) {
				MTDebug.PrintError(e);
			}
		
		return false;
	}
	
	/**
	 * Runs the ChiDouRen table effect, then overlays an animation split across two mask files.
	 */
	public static boolean ChiDouRen(List<Bitmap> bmpList,Context context)
	{
			try {
				mCurIndex=0;
				int width=bmpList.get(0).getWidth();
				int height=bmpList.get(0).getHeight();
				byte[] MaskData=MyPro.getBytesFromAssets("effect/chidouren1.mtbk", context);
				byte[] MaskData2=MyPro.getBytesFromAssets("effect/chidouren2.mtbk", context);
				int pc=33;
				int pn=MyPro.getIntData(MaskData, pc);pc+=4;
				int pw=MyPro.getIntData(MaskData, pc);pc+=4;
				// The frame count and size come only from the first file's header, so the second
				// file's frames are read with the same pw and ph.
				int ph=MyPro.getIntData(MaskData, pc);
				int j=0;
				
				
				for(int i=0;i<bmpList.size();i++)
				{
					int data[]=ImageProcess.bitmap2IntARGB(bmpList.get(i));
					// This effect takes no picture mask, so the mask argument is null.
					jni.EffectProcess(data, null, width, height, MT_TABLE_EFFECT_ChiDouRen);
					// the first four frames come from the first mask file, the rest from the second
					if(j<4)
						ProcessFrame(data,MaskData,j,pw,ph);
					else
						ProcessFrameMid(data,MaskData2,j-4,pw,ph);
					if(pn!=1)
					{
						if(j<pn-1)
						j++;
						else
						j=0;
					}
					ImageProcess.ChangeBitmapData(bmpList.get(i), data);
					// Dropping the frame array and calling System.gc each frame keeps only one
					// frame's pixel array alive at a time.
					data=null;
					System.gc();
					mCurIndex++;
				}
				MaskData=null;MaskData2=null;
				System.gc();
				return true;
			} catch (Exception e) {
				MTDebug.PrintError(e);
			}
		
		return false;
	}
	/**
	 * Generic path for effects that need only a table id and one animated mask file. Most named
	 * wrappers below delegate here.
	 */
	public static boolean EffectZero(List<Bitmap> bmpList,String path,Context context,int kind)
	{
			try {
				MTDebug.Print("MP","___________________EffectZero");
				MTDebug.memeryUsed("MP", "EffectZero");
				long lastTime=System.currentTimeMillis();
				
				mCurIndex=0;
				int width=bmpList.get(0).getWidth();
				int height=bmpList.get(0).getHeight();
				
				MTDebug.memeryUsed("MP", "EffectZero1");
				
				MTDebug.Print("MP","path="+path);
				byte[] MaskData=MyPro.getBytesFromAssets(path, context);
			
				MTDebug.Print("MP","len="+MaskData.length);
				int pc=33;
				int pn=MyPro.getIntData(MaskData, pc);pc+=4;
				int pw=MyPro.getIntData(MaskData, pc);pc+=4;
				int ph=MyPro.getIntData(MaskData, pc);
				int j=0;
				
				MTDebug.Print("MP","  pn="+pn+" pw="+pw+" ph="+ph);
				
				
				MTDebug.memeryUsed("MP", "EffectZero2 num="+bmpList.size());
				for(int i=0;i<bmpList.size();i++)
				{
					int data[]=ImageProcess.bitmap2IntARGB(bmpList.get(i));
					
					// kind selects the table effect, for example MT_TABLE_EFFECT_DanYa (2) for
					// EffectDanYa.
					jni.EffectProcess(data, null, width, height, kind);
					// The mask's own pw and ph are passed, not the bitmap's width and height.
					ProcessFrame(data,MaskData,j,pw,ph);
					if(pn!=1)
					{
						if(j<pn-1)
						j++;
						else
						j=0;
					}
					ImageProcess.ChangeBitmapData(bmpList.get(i), data);
					data=null;
					System.gc();
					mCurIndex++;
					
				}
				MaskData=null;
				System.gc();
				lastTime=System.currentTimeMillis()-lastTime;
				MTDebug.Print("StyleBrightRed time="+lastTime);
				return true;
			} catch (Exception e) {
				MTDebug.PrintError(e);
			}
		
		return false;
	}
	
	/**
	 * Applies a table effect with no mask overlay at all. Used by the distortion wrappers near the
	 * end.
	 */
	public static boolean EffectZero(List<Bitmap> bmpList,int kind)
	{
		
			try {
				
				mCurIndex=0;
				int width=bmpList.get(0).getWidth();
				int height=bmpList.get(0).getHeight();
				
				for(int i=0;i<bmpList.size();i++)
				{
					int data[]=ImageProcess.bitmap2IntARGB(bmpList.get(i));
					
					jni.EffectProcess(data, null, width, height, kind);
					
					ImageProcess.ChangeBitmapData(bmpList.get(i), data);
					data=null;
					System.gc();
					mCurIndex++;
				}
				System.gc();
				return true;
			} catch (Exception e) {
				MTDebug.PrintError(e);
			}
		
		return false;
	}
	
	
	/**
	 * Like EffectZero, but the overlay comes from two fixed mask files split at frame 4, as in
	 * ChiDouRen.
	 */
	public static boolean EffectZeroBus(List<Bitmap> bmpList,String path,Context context,int kind)
	{
			try {
				MTDebug.Print("MP","___________________EffectZero");
				MTDebug.memeryUsed("MP", "EffectZero");
				long lastTime=System.currentTimeMillis();
				
				mCurIndex=0;
				int width=bmpList.get(0).getWidth();
				int height=bmpList.get(0).getHeight();
				
				MTDebug.memeryUsed("MP", "EffectZero1");
				
				MTDebug.Print("MP","path="+path);
				byte[] MaskData=MyPro.getBytesFromAssets("effect/keAi3-1.mtbk", context);
				byte[] MaskData2=MyPro.getBytesFromAssets("effect/keAi3-2.mtbk", context);
				MTDebug.Print("MP","len="+MaskData.length);
				int pc=33;
				int pn=MyPro.getIntData(MaskData, pc);pc+=4;
				int pw=MyPro.getIntData(MaskData, pc);pc+=4;
				int ph=MyPro.getIntData(MaskData, pc);
				int j=0;
				
				MTDebug.Print("MP","  pn="+pn+" pw="+pw+" ph="+ph);
				
				
				MTDebug.memeryUsed("MP", "EffectZero2 num="+bmpList.size());
				for(int i=0;i<bmpList.size();i++)
				{
					int data[]=ImageProcess.bitmap2IntARGB(bmpList.get(i));
					
					jni.EffectProcess(data, null, width, height, kind);
					// For example, with j=5 the frame is read as frame 1 of the second file.
					if(j<4)
						ProcessFrame(data,MaskData,j,pw,ph);
						else
						ProcessFrameMid(data,MaskData2,j-4,pw,ph);
					if(pn!=1)
					{
						if(j<pn-1)
						j++;
						else
						j=0;
					}
					ImageProcess.ChangeBitmapData(bmpList.get(i), data);
					data=null;
					System.gc();
					mCurIndex++;
					
				}
				MaskData=null;MaskData2=null;
				System.gc();
				lastTime=System.currentTimeMillis()-lastTime;
				MTDebug.Print("StyleBrightRed time="+lastTime);
				return true;
			} catch (Exception e) {
				MTDebug.PrintError(e);
			}
		
		return false;
	}
	
	/**
	 * Combines one picture mask, resized to the frame size and passed to the native effect, with
	 * an animated mask overlay.
	 */
	public static boolean EffectOne(List<Bitmap> bmpList,String pathMask,String path,Context context,int kind)
	{
			try {
				MTDebug.Print("TEMP","________________EffectOne1");
				int width=bmpList.get(0).getWidth();
				int height=bmpList.get(0).getHeight();
				
				mCurIndex=0;
				Bitmap bmpMask1=ImageProcess.LoadAssertsPic(pathMask,context.getAssets());
				bmpMask1=ImageProcess.resize(bmpMask1, width, height, true);
				int dataMask1[]=ImageProcess.bitmap2IntARGB(bmpMask1);
				bmpMask1.recycle();
				MTDebug.Print("TEMP","________________EffectOne2");
				byte[] MaskData=MyPro.getBytesFromAssets(path, context);
				int pc=33;
				int pn=MyPro.getIntData(MaskData, pc);pc+=4;
				int pw=MyPro.getIntData(MaskData, pc);pc+=4;
				int ph=MyPro.getIntData(MaskData, pc);
				int j=0;
				for(int i=0;i<bmpList.size();i++)
				{
					MTDebug.Print("TEMP","________________EffectOne"+i+" kind="+kind);
					int data[]=ImageProcess.bitmap2IntARGB(bmpList.get(i));
					jni.EffectProcess(data, dataMask1, width, height, kind);
					ProcessFrame(data,MaskData,j,pw,ph);
					if(pn!=1)
					{
						if(j<pn-1)
						j++;
						else
						j=0;
					}
					ImageProcess.ChangeBitmapData(bmpList.get(i), data);
					mCurIndex++;
				}
				System.gc();
				return true;
			} catch (Exception e) {
				MTDebug.PrintError(e);
			}
		
		return false;
	}


	
	/**
	 * Each wrapper pairs an effect id with its asset files and delegates to EffectZero,
	 * EffectZeroBus or EffectOne.
	 */
	public static boolean EffectDanYa(List<Bitmap> bmpList,Context context)
	{
		return EffectZero(bmpList, "effect/danYa.mtbk", context,MT_TABLE_EFFECT_DanYa);
	}
	
	public static boolean EffectGuDian(List<Bitmap> bmpList,Context context)
	{
		return EffectZero(bmpList, "effect/guDian.mtbk", context,MT_TABLE_EFFECT_GuDian);
	}
	
	public static boolean EffectRiXi(List<Bitmap> bmpList,Context context)
	{
		return EffectZero(bmpList, "effect/riXi.mtbk", context,MT_TABLE_EFFECT_RiXi);
	}
	
	public static boolean EffectFenHongLeYuan(List<Bitmap> bmpList,Context context)
	{
		return EffectZero(bmpList, "effect/keAi1.mtbk", context,MT_TABLE_EFFECT_KEAI_FenHongLeYuan);
	}
	public static boolean EffectYouLeChang(List<Bitmap> bmpList,Context context)
	{
		return EffectZero(bmpList, "effect/keAi2.mtbk", context,MT_TABLE_EFFECT_KEAI_YouLeChang);
	}
	public static boolean EffectXingFuBaShi(List<Bitmap> bmpList,Context context)
	{
		return EffectZeroBus(bmpList, "effect/keAi3.mtbk", context,MT_TABLE_EFFECT_KEAI_XingFuBaShi);
	}
	public static boolean EffectFenNenXi(List<Bitmap> bmpList,Context context)
	{
		return EffectOne(bmpList, "effect/mtxx_fnx.png", "effect/keAi4.mtbk", context,MT_TABLE_EFFECT_KEAI_FenNenXi);
	}
	public static boolean EffectKeAiXing(List<Bitmap> bmpList,Context context)
	{
		return EffectZero(bmpList, "effect/keAi6.mtbk", context,MT_TABLE_EFFECT_KEAI_KeAiXing);
	}
	public static boolean EffectLinJiaTu(List<Bitmap> bmpList,Context context)
	{
		return EffectZero(bmpList, "effect/keAi7.mtbk", context,MT_TABLE_EFFECT_KEAI_LinJiaTu);
	}
	public static boolean EffectQingLiangYiXia(List<Bitmap> bmpList,Context context)
	{
		return EffectZero(bmpList, "effect/keAi8.mtbk", context,MT_TABLE_EFFECT_KEAI_QingLiangYiXia);
	}
	public static boolean EffectGeTeFeng(List<Bitmap> bmpList,Context context)
	{
		return EffectZero(bmpList, "effect/geTeFeng.mtbk", context,MT_TABLE_EFFECT_GeTeFeng);
	}
	public static boolean EffectLiuJinSuiYue(List<Bitmap> bmpList,Context context)
	{
		return EffectZero(bmpList, "effect/liuJinSuiYue.mtbk", context,MT_TABLE_EFFECT_LiuJinSuiYue);
	}
	
	public static boolean EffectLiangHong(List<Bitmap> bmpList,Context context)
	{
		return EffectOne(bmpList, "effect/mtxx_lianghong_001.jpg", "effect/liangHong.mtbk", context,MT_TABLE_EFFECT_LiangHong);
	}
	
	
	/**
	 * Renders the first frame of a mask file over an all-white canvas and saves it as a PNG. It
	 * has no try block, so asset or file errors propagate to the caller.
	 */
	public static boolean GenerateEffect( Context context)
	{
			byte[] TransData=MyPro.getBytesFromAssets("effect/riXi.mtbk", context);
			MTDebug.Print("TEMP", "______________ProcessEffect len="+TransData.length);
			int pc=33;
			int pn=MyPro.getIntData(TransData, pc);pc+=4;
			int pw=MyPro.getIntData(TransData, pc);pc+=4;
			int ph=MyPro.getIntData(TransData, pc);
			// The header fields sit at 33, 37 and 41. Skipping ph (4 bytes) and 8 more bytes gives
			// 41+4+8=53, the same first-frame offset ProcessFrame uses.
			pc=pc+4+8;
			
			// Four bytes per pixel, for example a 100x100 frame is 40000 bytes.
			int num=pw*ph*4;
			byte[] data=new byte[num];
			MyPro.arraycopy(TransData, pc, data, 0, num);
			num=pw*ph;
			int dataDst[]=new int[num];
			for(int i=0;i<num;i++)
			{
				// -1 as an ARGB int is 0xFFFFFFFF, fully opaque white.
				dataDst[i]=-1;
			}
			ImageGif.AddFrame(dataDst, data, pw, ph);
			Bitmap bmp=ImageProcess.intARGB2Bimap(dataDst, pw, ph);
			ImageProcess.savePic("/sdcard/TEST/effectG.png", bmp, 2);
			
			
			return true;
	}
	
	/**
	 * Copies mask frame id out of a full mask file and blends it into the pixel array through
	 * ImageGif.AddFrame.
	 */
	public static boolean ProcessFrame(int[] data,byte[] mask,int id,int w,int h)
	{
		int num=w*h*4;
		// each frame is its pixel data plus a 12-byte header; the first frame starts at offset 53
		int pc=id*(12+num)+33+20;
		try {
			byte[] dataMask=new byte[num];
			MyPro.arraycopy(mask, pc, dataMask, 0, num);
			ImageGif.AddFrame(data, dataMask, w, h);
			dataMask=null;
		} catch (Exception e) {
			MTDebug.PrintError(e);
		}
		
		// Any exception is only logged, and true is returned either way, so callers can't tell
		// from the result whether the overlay was applied.
		return true;
	}
	/**
	 * Same as ProcessFrame, but frames are counted from offset 0 with no file header. It is used
	 * for the second mask file of a split animation.
	 */
	public static boolean ProcessFrameMid(int[] data,byte[] mask,int id,int w,int h)
	{
		int num=w*h*4;
		// With w=2 and h=2, frame 0 starts at 0 and frame 2 at 2*28=56.
		int pc=(id*(12+num));
		try {
			byte[] dataMask=new byte[num];
			MyPro.arraycopy(mask, pc, dataMask, 0, num);
			ImageGif.AddFrame(data, dataMask, w, h);
			dataMask=null;
		} catch (Exception e) {
			MTDebug.PrintError(e);
		}
		
		return true;
	}
	/**
	 * Draws mask frames directly over the bitmaps with a Canvas, with no native effect. The
	 * bitmaps must be mutable, or the Canvas constructor throws.
	 */
	public static boolean ProcessEffect(List<Bitmap> mBitmapList,String path,Context context,int count)
	{
		try{
			byte[] TransData=MyPro.getBytesFromAssets(path, context);
			MTDebug.Print("TEMP", "______________ProcessEffect len="+TransData.length);
			int pc=33;
			int pn=MyPro.getIntData(TransData, pc);pc+=4;
			int pw=MyPro.getIntData(TransData, pc);pc+=4;
			int ph=MyPro.getIntData(TransData, pc);
			// pc now points at the first frame's pixel bytes, offset 53.
			pc=pc+4+8;
			
			MTDebug.Print("TEMP", "pn="+pn+" pw="+pw+" ph="+ph+" "+
					"pc="+pc+
					" hh="+TransData[pc]+
					"");
			int num=pw*ph*4;
			// With count 1, a single still overlay is decoded once and drawn on every bitmap.
			if(count==1)
			{
				byte[] data=new byte[num];
				MyPro.arraycopy(TransData, pc, data, 0, num);
				MTDebug.Print("TEMP", "data="+data[0]);
				Bitmap bmpItem=ImageProcess.bytesARGB2BimapNew(data, pw, ph);
				// A failed decode here returns false, as does any exception.
				if(bmpItem==null)
				{
					MTDebug.Print("TEMP", "________bmpItem is null");
					return false;
				}
				Bitmap bmp=mBitmapList.get(0);
				MTDebug.Print("TEMP", "________bmp w="+bmp.getWidth()+" h="+bmp.getHeight());
				// The overlay is scaled to the first bitmap's size only when the sizes differ.
				// Every bitmap then gets that same overlay at (0,0).
				if((pw!=bmp.getWidth())||
						(ph!=bmp.getHeight())
						)
				{
					bmpItem=ImageProcess.resize(bmpItem, bmp.getWidth(), bmp.getHeight(), true);
				}
				for(int j=0;j<mBitmapList.size();j++)
				{
					Bitmap bmp1=mBitmapList.get(j);
					Canvas canvas=new Canvas(bmp1);
					canvas.drawBitmap(bmpItem, 0, 0, null);
				}
				bmpItem.recycle();
				return true;
			}
			else
			{
			
			// Otherwise each bitmap gets the next frame in sequence, with i tracking the frame
			// number for wrap-around and for the saved file name.
			int i=0;
			for(int j=0;j<mBitmapList.size();j++)
			{
				byte[] data=new byte[num];
				MyPro.arraycopy(TransData, pc, data, 0, num);
			
				MTDebug.Print("TEMP", "data="+data[0]);
				Bitmap bmpItem=ImageProcess.bytesARGB2BimapNew(data, pw, ph);
				ImageProcess.savePic("/sdcard/TEST/effect"+i+".png", bmpItem, 2);
				Bitmap bmp=mBitmapList.get(j);
				Canvas canvas=new Canvas(bmp);
				canvas.drawBitmap(bmpItem, 0, 0, null);
				bmpItem.recycle();
				// Each frame is num pixel bytes plus a 12-byte header, so the next frame begins
				// 12+num bytes further on.
				pc=pc+12+num;
				i++;
				// After the last of pn frames, reading restarts at the first frame, offset 53.
				// With pn=2 and 5 bitmaps, frames 0,1,0,1,0 are used.
				if(i==pn)
				{
					i=0;
					pc=33+20;
				}
			}
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Converts a YUV420SP buffer to ARGB ints through native code. dy is passed through unchanged.
	 */
	public static int[] decodeYUV420SPMid(byte[] yuv420sp, int width, int height,int dy) {
		
		MTDebug.Print("TEMP", "decodeYUV420SPMid w="+width+" h="+height+" "+
				"len="+yuv420sp.length+" "+
				"dy="+dy+
				"");
	        int dw;
	        int[] rgbBuf;
	        // output is a square whose side is the shorter image side
	        if(width>height)
	        {
	        	dw=height;
	        	rgbBuf = new int[height*height];
	        }
	        else
	        {
	        	dw=width;
	        	rgbBuf= new int[width*width];
	        }
	        // The destination is dw by dw. For example, a 640x480 input gives a 480x480 output of
	        // 230400 ints.
	        jni.DecodeYUV420SPMid(rgbBuf, dw, dw, 
	        		yuv420sp, width, height, dy);
	        return rgbBuf;
	    }
	

	/**
	 * Builds each frame in two native passes with a crop-and-stretch step between them, then
	 * overlays the tunnel mask animation.
	 */
	public static boolean ChuanYue(List<Bitmap> bmpList,Context context)
	{
		
			try {
				mCurIndex=0;
				long lastTime=System.currentTimeMillis();
				int width=bmpList.get(0).getWidth();
				int height=bmpList.get(0).getHeight();
			
				byte[] TransData=MyPro.getBytesFromAssets("effect/mtxx_cy.eb", context);
				byte[] MaskData=MyPro.getBytesFromAssets("effect/shiGuangSuiDao.mtbk", context);
				int pc=33;
				int pn=MyPro.getIntData(MaskData, pc);pc+=4;
				int pw=MyPro.getIntData(MaskData, pc);pc+=4;
				int ph=MyPro.getIntData(MaskData, pc);
				int j=0;
				
				
				
				MTDebug.Print("TEMP","Effect  ChuanYue ");
				// data, dataScale and the two scratch bitmaps are allocated once and reused for
				// every frame to avoid per-frame allocation.
				int data[],dataScale[];
				Bitmap bmpMid=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Bitmap bmpScale=Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				dataScale=new int[width*height];
				
				data=new int[width*height];
				for(int i=0;i<bmpList.size();i++)
				{
					MTDebug.startCount();
					// Reads the frame straight into the reused buffer. The buffer holds
					// width*height ints taken from the first bitmap.
					bmpList.get(i).getPixels(data, 0, width, 0, 0, width, height);
					
				
					
					jni.StyleChuanYueP1(
							data, dataScale,
							TransData, width, height);
					
					// The first pass's output in data is put into a bitmap so that Canvas can
					// rescale it.
					ImageProcess.ChangeBitmapData(bmpScale, data);
					// Clearing to transparent first means nothing left from the previous frame
					// shows through where the drawn image has transparent pixels.
					bmpMid.eraseColor(0);
					Canvas canvas=new Canvas(bmpMid);
					// The fixed 156x156 region from (28,28) to (184,184) is stretched over the
					// whole frame.
					canvas.drawBitmap(bmpScale, 
							new Rect(28, 28, 184, 184), 
							new Rect(0, 0, width, height), null);
					// The stretched image becomes the input of the second pass, which also
					// receives the dataScale array from the first pass.
					bmpMid.getPixels(data, 0, width, 0, 0, width, height);
					
					jni.StyleChuanYueP2(
						data, dataScale,
						width, height);
					MTDebug.stopCount("TEMP","StyleChuanYue");

					ProcessFrame(data,MaskData,j,pw,ph);
					if(pn!=1)
					{
						if(j<pn-1)
						j++;
						else
						j=0;
					}
					ImageProcess.ChangeBitmapData(bmpList.get(i), data);
					
					mCurIndex++;
					
				}
				// After the loop, the buffers are dropped and the scratch bitmaps recycled. The
				// caller's bitmaps are not recycled here.
				data=null;dataScale=null;TransData=null;MaskData=null;
				bmpScale.recycle();
				bmpMid.recycle();
				
				System.gc();
				lastTime=System.currentTimeMillis()-lastTime;
				MTDebug.Print("TEMP","Total  ChuanYue time="+lastTime);
				return true;
			} catch (Exception e) {
				MTDebug.PrintError(e);
				
			}
		
		return false;
	}
	
	
	/**
	 * Same masks, byte table and native routine as EffectJiuShiGuang, with the keAi10 animated
	 * mask instead.
	 */
	public static boolean EffectWuYa(List<Bitmap> bmpList,Context context)
	{


			try {
				mCurIndex=0;
				long lastTime=System.currentTimeMillis();
				int width=bmpList.get(0).getWidth();
				int height=bmpList.get(0).getHeight();
		
				Bitmap bmpMask1=ImageProcess.LoadAssertsPic("effect/mtxx_lomo5_1.jpg",context.getAssets());
				bmpMask1=ImageProcess.resize(bmpMask1, width, height, true);
				int dataMask1[]=ImageProcess.bitmap2IntARGB(bmpMask1);
				bmpMask1.recycle();
				Bitmap bmpMask2=ImageProcess.LoadAssertsPic("effect/mtxx_lomo5_2.jpg",context.getAssets());
				bmpMask2=ImageProcess.resize(bmpMask2, width, height, true);
				int dataMask2[]=ImageProcess.bitmap2IntARGB(bmpMask2);
				bmpMask2.recycle();
				byte[] TransData=MyPro.getBytesFromAssets("effect/effect5.eb", context);
				byte[] MaskData=MyPro.getBytesFromAssets("effect/keAi10.mtbk", context);
				int pc=33;
				int pn=MyPro.getIntData(MaskData, pc);pc+=4;
				int pw=MyPro.getIntData(MaskData, pc);pc+=4;
				int ph=MyPro.getIntData(MaskData, pc);
				int j=0;
				
				MTDebug.Print("TEMP","EffectJiuShiGuang ");
				for(int i=0;i<bmpList.size();i++)
				{
					
					int data[]=ImageProcess.bitmap2IntARGB(bmpList.get(i));
				
					MTDebug.Print("TEMP",
								"data="+data.length+" "+
						"dataMask1="+dataMask1.length+" "+
						"dataMask2="+dataMask2.length+" "+
						"TransData="+TransData.length+" "+
						"w="+width+" "+
						"h="+height+
						"");
					jni.EffectJiuShiGuang(data, dataMask1, dataMask2, 
							TransData, width, height);
					ProcessFrame(data,MaskData,j,pw,ph);
					if(pn!=1)
					{
						if(j<pn-1)
							
						j++;
						else
						j=0;
					}
					ImageProcess.ChangeBitmapData(bmpList.get(i), data);
					mCurIndex++;
				}
				System.gc();
				lastTime=System.currentTimeMillis()-lastTime;
				
				MTDebug.Print("StyleBrightRed time="+lastTime);
				return true;
			} catch (Exception e) {
				MTDebug.PrintError(e);
			}
		
		return false;
	}
	
	
	
	/**
	 * These wrappers apply a table effect with no mask through EffectZero(bmpList, kind).
	 */
	public static boolean ShuangMianJing(List<Bitmap> bmpList)
	{
		return EffectZero(bmpList,MT_TABLE_EFFECT_ShuangMianJing);
	}
	
	
	public static boolean FangDaJing(List<Bitmap> bmpList)
	{
		return EffectZero(bmpList,MT_TABLE_EFFECT_FangDaJing);
	}
	
	public static boolean ShuiBoWen(List<Bitmap> bmpList)
	{
		return EffectZero(bmpList,MT_TABLE_EFFECT_ShuiBoWen);
	}
	
	public static boolean MoSha(List<Bitmap> bmpList)
	{
		return EffectZero(bmpList,MT_TABLE_EFFECT_MoSha);
	}
	public static boolean JiYa(List<Bitmap> bmpList)
	{
		return EffectZero(bmpList,MT_TABLE_EFFECT_JiYa);
	}
	// tiles a half-size copy of each frame four times over the frame
	public static boolean TVWall(List<Bitmap> bmpList)
	{
		for(int i=0;i<bmpList.size();i++)
		{
			// Each frame must be a mutable bitmap, since a Canvas is drawn onto it. There is no
			// try block, so errors propagate.
			Bitmap bmpT=ImageProcess.scale(bmpList.get(i), 0.5f, false);
			Canvas canvas=new Canvas(bmpList.get(i));
			// For a 200x100 frame, w=100 and h=50, so the copies land at (0,0), (100,0), (0,50)
			// and (100,50).
			int w=bmpList.get(i).getWidth()/2;
			int h=bmpList.get(i).getHeight()/2;
			canvas.drawBitmap(bmpT, 0, 0, null);
			canvas.drawBitmap(bmpT, w, 0, null);
			canvas.drawBitmap(bmpT, 0, h, null);
			canvas.drawBitmap(bmpT, w, h, null);
		}
		return true;
	}
	
	
}
