package com.htc.camera2;

import com.htc.camera2.imaging.Size;

import java.util.Locale;

/**
 * Resolution settings options.
 */
public class ResolutionOptions implements Cloneable
{
	/// PUBLIC VARIABLE ///

	// Specify maximum height in pixels.
	public volatile int maxHeight = Integer.MAX_VALUE;
	
	// Specify maximum mega pixels (Width * Height / 1000000)
	public volatile double maxMegaPixels = Double.POSITIVE_INFINITY;
	
	// Specify maximum width in pixels.
	public volatile int maxWidth = Integer.MAX_VALUE;


	/// PUBLIC METHOD ///
	
	// Clone resolution settings object.
	@Override
	public ResolutionOptions clone()
	{
		try
		{
			// The shallow copy is complete because every field is a primitive.
			return (ResolutionOptions)super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			throw new RuntimeException("Fail to clone object", ex);
		}
	}
	
	// Check whether specific ResolutionOptions object contains maximum mega pixels value or not.
	public static boolean hasMaxMegaPixels(ResolutionOptions options)
	{
		return (options != null && options.hasMaxMegaPixels());
	}

	// Check whether maximum mega pixels of this ResolutionOptions object is valid or not.
	public boolean hasMaxMegaPixels() {
		// Infinity (the default) and NaN both mean no megapixel limit.
		return (!Double.isInfinite(this.maxMegaPixels) && !Double.isNaN(this.maxMegaPixels));
	}

	// Check whether specific ResolutionOptions object contains maximum size values or not.
	public static boolean hasMaxSize(ResolutionOptions options) {
		return (options != null && options.hasMaxSize());
	}

	// Check whether maximum size of this ResolutionOptions object is valid or not.
	public boolean hasMaxSize() {
		// Integer.MAX_VALUE on both axes means no size limit; setting either axis counts as a
		// limit.
		return (this.maxWidth != Integer.MAX_VALUE || this.maxHeight != Integer.MAX_VALUE);
	}

	// Check whether given resolution matches the options or not.
	public boolean match(Resolution resolution)
	{
		return (resolution != null && this.match(resolution.width, resolution.height));
	}
	/**
	 * A null options object matches any resolution, but a null resolution never matches non-null
	 * options.
	 */
	public static boolean match(ResolutionOptions options, Resolution resolution)
	{
		return (options == null || options.match(resolution));
	}

	// Check whether given size matches the options or not.
	public boolean match(Size size) {
		return (size != null && this.match(size.width, size.height));
	}
	public static boolean match(ResolutionOptions options, Size size) {
		return (options == null || options.match(size));
	}
	/**
	 * Both sides must be within bounds and, when a megapixel limit is set, so must the area. For
	 * example, 4000x3000 is 12.0 MP and fails maxMegaPixels 8.
	 */
	public boolean match(int width, int height) {
		// check max size
		if (this.maxWidth < width || this.maxHeight < height)
			return false;

		// check max mega pixels
		if (!Double.isInfinite(this.maxMegaPixels) && !Double.isNaN(this.maxMegaPixels)) {
			double mp = (width * height) / 1e6d;
			if (this.maxMegaPixels < mp) {
				return false;
			}
		}

		return true;
	}

	// Set maximum size.
	public ResolutionOptions setMaxSize(int width, int height) {
		this.maxWidth = width;
		this.maxHeight = height;
		return this;
	}
	
	@Override
	public String toString() {
		// Without a size limit only the megapixel value is printed, e.g. {MaxMP : Infinity}.
		return (this.maxWidth == Integer.MAX_VALUE && this.maxHeight == Integer.MAX_VALUE
				? String.format(Locale.US, "{MaxMP : %.1f}", this.maxMegaPixels)
				: String.format(Locale.US, "{MaxSize : %dx%d, MaxMP : %.1f}", this.maxWidth, this.maxHeight, this.maxMegaPixels));
	}
}
