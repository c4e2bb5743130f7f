package com.htc.camera2;

import android.hardware.Camera;

import com.htc.camera2.imaging.Size;

public enum AspectRatio
{
	Unknown(0),
	Ratio_18x9(18.0/9), Ratio_16x9(16.0/9),
	Ratio_16x10(16.0/10), Ratio_11x9(11.0/9),
	Ratio_10x7(10.0/7), Ratio_4x3(4.0/3),
	Ratio_5x4(5.0/4), Ratio_5x3(5.0/3),
	Ratio_3x2(3.0/2), Ratio_1x1(1);
	
	public final double ratio;
	private AspectRatio(double ratio)
	{
		this.ratio = ratio;
	}
	
	/**
	 * Get aspect ratio by given width and height
	 * @param w Width
	 * @param h Height
	 * @return Aspect ratio
	 */
	static public AspectRatio getAspectRatio(int w, int h)
	{
		if(w <= 0 || h <= 0)
			return AspectRatio.Unknown;
		double ratio = (double)w/(double)h;
		// 18:9 (2:1)
		if(Math.abs(ratio - 2.0) <= 0.04 ||Math.abs(ratio - 0.5) <= 0.01)
			return AspectRatio.Ratio_18x9;
		// 16:9
		if(Math.abs(ratio - 1.777778) <= 0.04 ||Math.abs(ratio - 0.5625) <= 0.01)
			return AspectRatio.Ratio_16x9;
		// 5:3
		if(Math.abs(ratio - 1.666667) <= 0.04 ||Math.abs(ratio - 0.6) <= 0.01)
			return AspectRatio.Ratio_5x3;
		// 5:4
		if(Math.abs(ratio - 1.25) <= 0.01 ||Math.abs(ratio - 0.8) <= 0.01)
			return AspectRatio.Ratio_5x4;
		// 16:10
		if(Math.abs(ratio - 1.6) <= 0.04 ||Math.abs(ratio - 0.625) <= 0.01)
			return AspectRatio.Ratio_16x10;
		// 3:2
		if(Math.abs(ratio - 1.5) <= 0.04 ||Math.abs(ratio - 0.666667) <= 0.01)
			return AspectRatio.Ratio_3x2;
		// 10:7
		if(Math.abs(ratio - 1.42857) <= 0.04 ||Math.abs(ratio - 0.7) <= 0.01)
			return AspectRatio.Ratio_10x7;
		// 4:3
		if(Math.abs(ratio - 1.333333) <= 0.04 ||Math.abs(ratio - 0.75) <= 0.01)
			return AspectRatio.Ratio_4x3;
		// 11:9
		if(Math.abs(ratio - 1.222222) <= 0.04 ||Math.abs(ratio - 0.818182) <= 0.01)
			return AspectRatio.Ratio_11x9;
		// 1:1
		if(Math.abs(ratio - 1) <= 0.01)
			return AspectRatio.Ratio_1x1;
		// Other
		return AspectRatio.Unknown;
	}
	
	/**
	 * Get aspect ratio by given camera size
	 * @param s Camera size
	 * @return Aspect ratio
	 */
	static public AspectRatio getAspectRatio(Camera.Size s)
	{
		return s != null ? AspectRatio.getAspectRatio(s.width, s.height) : AspectRatio.Unknown;
	}
	
	/**
	 * Get aspect ratio by given size
	 * @param s Size
	 * @return Aspect ratio
	 */
	static public AspectRatio getAspectRatio(Size s)
	{
		return s != null ? AspectRatio.getAspectRatio(s.width, s.height) : AspectRatio.Unknown;
	}
	
	/**
	 * Get aspect ratio by given resolution
	 * @param r Resolution
	 * @return Aspect ratio
	 */
	static public AspectRatio getAspectRatio(Resolution r)
	{
		return r != null ? AspectRatio.getAspectRatio(r.getWidth(), r.getHeight()) : AspectRatio.Unknown;
	}
	
	/**
	 * Check whether current ratio is wider than another one.
	 * @param another Another ratio.
	 * @return True if current ratio is wider, otherwise false.
	 */
	public boolean isWiderThan(AspectRatio another)
	{
		return (another == null || another == AspectRatio.Unknown || this == AspectRatio.Unknown ? false : (this.ratio > another.ratio));
	}
}
