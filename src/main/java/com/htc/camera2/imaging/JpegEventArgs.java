package com.htc.camera2.imaging;

import com.htc.camera2.event.EventArgs;

/** Event data for JPEG Event */
public class JpegEventArgs extends EventArgs
{
	
	@SuppressWarnings("javadoc")
	public final int index;
	
	
	@SuppressWarnings("javadoc")
	public final byte[] jpegRawData;
	
	
	/**
	 * Initialize new JpegEventArgs instance.
	 * @param index Index of JPEG.
	 * @param jpegData JPEG raw data.
	 */
	public JpegEventArgs(int index, byte[] jpegData)
	{
		// The array is stored as passed, so later changes to it show here.
		this.index = index;
		jpegRawData = jpegData;
	}
}
