/*
 * Static wrapper over android.util.Log. Errors and warnings are always written, while every V
 * overload writes at debug level only when the public, non-final DEBUG flag is true.
 */
package com.htc.camera2;

import android.util.Log;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

/**
 * Wrapper class for {@link Log}.
 * <p>
 * Verbose output is written at debug level and only when {@link #DEBUG} is set.
 */
public class LOG {
	/**
	 * Starts from the library debug flag but can be changed at runtime. printPerformanceLog
	 * ignores it and reads the library flag directly.
	 */
	public static boolean DEBUG = HtcWrapHtcDebugFlag.Htc_DEBUG_flag;
	public static void E(String TAG, String Info, Throwable Tr){
		Log.e(TAG, Info, Tr);
	}
	public static void E(String TAG, String Info){
		Log.e(TAG, Info);
	}
	public static void V(String TAG, String Info){
		if(DEBUG) Log.d(TAG, Info);
	}
	/**
	 * Concatenation happens inside the check, so no string is built when DEBUG is false. The
	 * leading empty string makes a null first argument print as "null".
	 */
	public static final void V(String TAG, Object msg1, Object msg2) {
		if(DEBUG) Log.d(TAG, "" + msg1 + msg2);
	}
	public static final void V(String TAG, Object msg1, Object msg2, Object msg3) {
		if(DEBUG) Log.d(TAG, "" + msg1 + msg2 + msg3);
	}
	public static final void V(String TAG, Object msg1, Object msg2, Object msg3, Object msg4) {
		if(DEBUG) Log.d(TAG, "" + msg1 + msg2 + msg3 + msg4);
	}
	public static final void V(String TAG, Object msg1, Object msg2, Object msg3, Object msg4, Object msg5) {
		if(DEBUG) Log.d(TAG, "" + msg1 + msg2 + msg3 + msg4 + msg5);
	}
	public static final void V(String TAG, Object ... messages) {
		// An empty argument list writes nothing.
		if(DEBUG && messages.length > 0) {
			StringBuilder msgs = new StringBuilder();
			{
				for(int i = 0; i < messages.length; ++i) {
					msgs.append(messages[i]);
				}
			}
			Log.d(TAG, msgs.toString());
		}
	}
	public static void W(String TAG, String Info){
		Log.w(TAG, Info);
	}
	public static void I(String TAG, String Info){
	}

    public static void printPerformanceLog(int id, String type, String itemName, String state) {
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
			// For example, id 301, type OTHER, item "open" and state START give "[AutoProf](301)
			// [OTHER][Camera][open][START]" at verbose level under tag AutoTest.
			String item = "[AutoProf](" + id + ")" + " [" + type + "]" + "[Camera]" + "[" + itemName + "]" + "[" + state + "]";
			Log.v("AutoTest", item);
		}
	}

    public static void printPerformanceStartLog(String itemName) {
		printPerformanceLog(301, "OTHER" , itemName, "START");
	}

    public static void printPerformanceFinishLog(String itemName) {
		printPerformanceLog(302, "OTHER" , itemName, "FINISH");
	}

}
