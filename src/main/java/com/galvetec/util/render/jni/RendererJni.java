/*
 * Declares two static native entry points into a rendering library, which the static initializer
 * loads when the class is first initialized, so neither method can be called until that load
 * succeeds.
 */
package com.galvetec.util.render.jni;

import android.view.Surface;

import java.nio.ByteBuffer;

public class RendererJni {
	//-------------------------------------------------------------------
	//  JNI method (native method)
	//-------------------------------------------------------------------
	public native static final int getInternalFormat(int iPixelFormat);
	public native static final int renderOnSurface(Surface surface, ByteBuffer dataY, int strideY, int width, int height);

	//-------------------------------------------------------------------
	//  Loading library
	//-------------------------------------------------------------------
	static {
		System.loadLibrary("morpho_render_util_v6");
	}
}
