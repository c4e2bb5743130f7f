package com.htc.camera2.panorama;

/**
 * Panorama type
 */
public enum PanoramaType
{
	/**
	 *  Invalid type
	 */
	None,
	/**
	 *  Sweep Panorama
	 */
	SweepPanorama,
	/**
	 *  Panorama+
	 */
	PanoramaPlus,
	/**
	 *  Panorama+ Selfie
	 */
	SelfiePanorama,
}
