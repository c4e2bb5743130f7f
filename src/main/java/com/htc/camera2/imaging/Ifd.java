package com.htc.camera2.imaging;

/**
 * Type of Exif IFD.
 */
public enum Ifd
{
	/**
	 * IFD 0
	 */
	Ifd0,
	
	/**
	 * Exif SubIFD
	 */
	Exif,
	
	/**
	 * GPS SubIFD
	 */
	Gps,
}
