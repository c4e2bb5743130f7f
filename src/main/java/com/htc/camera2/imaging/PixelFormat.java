package com.htc.camera2.imaging;

/**
 * Pixel format of image data.
 */
public enum PixelFormat
{	
	/**
	 * Pixel format in image is unknown or invalid.
	 */
	Unknown,
	
	/**
	 * ARGB32 (each 8 bits)
	 */
	Argb32,
	
	/**
	 * RGB16.
	 */
	Rgb16,
	
	/**
	 * YVU420SP (NV21)
	 */
	Yvu420Sp,
}
