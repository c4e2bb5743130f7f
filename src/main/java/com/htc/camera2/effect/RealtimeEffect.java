/*
 * Holds the channel selector constants and the native channelFilter entry point, which takes
 * source and destination buffers, image size, a channel and a strength.
 */
package com.htc.camera2.effect;

import java.nio.ByteBuffer;

/**
 * Native methods for real-time processing. 
 */
public final class RealtimeEffect 
{
	
	//============================================================
	// Fields
	//============================================================
	
	public static final int CHANNEL_RED = 1;
	/**
	 * These values are meant for channelFilter's channel argument, with intensity as the fourth
	 * option.
	 */
	public static final int CHANNEL_GREEN = 2;
	public static final int CHANNEL_BLUE = 3;
	public static final int CHANNEL_INTENSITY = 4;
	
	
	//============================================================
	// Public methods
	//============================================================

	public static native boolean channelFilter(ByteBuffer srcBuf, int width, int height, int channel, ByteBuffer dstBuf, int strength);
}
