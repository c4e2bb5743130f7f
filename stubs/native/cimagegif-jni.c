/*
 * Stand-in for the vendor library libcimagegif-jni.so, which can't be had. The GIF calls
 * (com.image.gif.JNI) have a Java stand-in under stubs/java, so this library holds no method;
 * it exists so that System.loadLibrary("cimagegif-jni") in sina.GifModeController and
 * com.mt.gifencoder.MTGIFEncoderActivity succeeds.
 */
#include <jni.h>
