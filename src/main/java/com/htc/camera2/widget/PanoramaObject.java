package com.htc.camera2.widget;

/**
 * The Class PanoramaObject.
 */
public class PanoramaObject {

	/** The Available thumbnail length. */
	public int availableThumbnailLength;
	
	/** The Clipping rect height. */
	public int clippingRectHeight;
	
	/** The Clipping rect width. */
	public int clippingRectWidth;
	
	/** The Max stitched image length. */
	public int maxStitchedImageLength;
}
