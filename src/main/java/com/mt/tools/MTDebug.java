/*
 * Debug helper whose text logging is mostly a no-op: every Print variant ends in the empty
 * Print(tag, str), while PrintError(Exception) prints the stack trace. It also reports memory
 * figures in megabytes and formats the current time. It keeps one shared start time that
 * startCount sets and stopCount reads.
 */
package com.mt.tools;

import android.graphics.Bitmap;
import android.os.Debug;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MTDebug {

	private final static boolean IS_DEBUG_LOG = false;
	private final static boolean IS_DEBUG_LOG_FILE = false;

	public final static String mLogPath = "/sdcard/MTGIF/test.log";

	public static boolean createLogFile() {
		return true;
	}

	public static void PrintError(Exception ex) {
		 ex.printStackTrace();
		return;
	}

	public static void Print(String tag, String str) {
	}

	public static void memeryUsed(String tag, String title) {
	}

	/**
	 * Measures milliseconds since the last startCount, but discards the figure and always returns
	 * true.
	 */
	public static boolean stopCount(String str) {
		long nSecond = System.currentTimeMillis() - nLastTime;
		return true;
	}

	public static boolean stopCount(String tag, String str) {
		long nSecond = System.currentTimeMillis() - nLastTime;
		return true;
	}

	public static String getMemState() {

		double total = Runtime.getRuntime().totalMemory() / 1024d / 1024d; // 总内存，已经申请的内存
		double freeMem = Runtime.getRuntime().freeMemory() / 1024d / 1024d; // 剩余内存，未使用的内存。总内存-剩余内存=使用内存
		double maxMem = Runtime.getRuntime().maxMemory() / 1024d / 1024d; // 最大内存，虚拟机最多能申请的内存。
		double exernalMem = Debug.getNativeHeapAllocatedSize() / 1024d / 1024d;

		DecimalFormat df = new DecimalFormat("0.000");
		// "used" is heap total minus free, and "totalUsed" adds the native heap. With total 64,
		// free 16.5 and native 10 MB, it reports used 47.500 and totalUsed 57.500, each to three
		// decimals.
		return "[Memery State] [used]=" + df.format(total - freeMem) + "[exernalMem]=" + df.format(exernalMem) + " [totalUsed]="
				+ df.format(total - freeMem + exernalMem) + " [maxMem]=" + df.format(maxMem);
	}

	public static void Print(String str) {
		PrintD("log", str);
	}

	public static void PrintD(String tag, String str) {
		Print(tag, str);
	}
	public static void PrintPT(String str) {
		Print("log", str);
	}
	
	public static void PrintError(String str) {
	}

	public static void memeryUsed(String str) {
		memeryUsed("log", str);
	}

	public static void printAvilableMemery2(String title) {
		Print("log", title);
	}
	public static String getMaxMem() {
		// Integer division truncates, so a 255.9 MB limit shows as "255".
		long lMaxMem = Runtime.getRuntime().maxMemory() / 1024l / 1024;
		return lMaxMem + "";
	}
	private static long nLastTime = 0;

	public static void startCount() {
		nLastTime = System.currentTimeMillis();
	}

	/**
	 * Only ARGB_8888 and RGB_565 produce a message; other configurations log nothing. A null
	 * bitmap throws inside the try, and the exception is printed.
	 */
	public static void printConfig(Bitmap bitmap, String tag) {

		try {
			if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {

				Print("[" + tag + "] printConfig=ARGB_8888");

			} else if (bitmap.getConfig() == Bitmap.Config.RGB_565) {

				Print("[" + tag + "] printConfig=RGB_565");

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String getCurrentDate() {
		// The pattern gives a two-digit year, month and day, each followed by a slash, then a
		// space and the time on a 24-hour clock.
		SimpleDateFormat formatter = new SimpleDateFormat("yy/MM/dd/ HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		return formatter.format(curDate);
	}
}
