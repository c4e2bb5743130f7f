package com.htc.camera2.imaging;

/**
 * Type of quickview image.
 */
public enum QuickViewImageType
{
	/**
	 * Generic image.
	 */
	Generic,
	/**
	 * HDR boosting image.
	 */
	HdrBoost
}
