package com.htc.camera2.imaging;

import android.graphics.Rect;
import android.hardware.Camera;

import com.htc.camera2.ICloneable;

/** 
 * Represents image size.
 */
public final class Size implements ICloneable, Cloneable
{
	// Constructor
	public Size()
	{}
	/**
	 * Initialize Size instance.
	 * @param width
	 * @param height
	 */
	public Size(int width, int height)
	{
		this.width = width;
		this.height = height;
	}
	public Size(android.util.Size size)
    {
        // A null source leaves width and height at 0, giving an empty size instead of throwing.
        if(size != null)
        {
            this.width = size.getWidth();
            this.height = size.getHeight();
        }
    }
	public Size(Rect rect)
	{
		if(rect != null)
		{
			this.width = rect.width();
			this.height = rect.height();
		}
	}
    public Size(Camera.Size size)
    {
        if(size != null)
        {
            this.width = size.width;
            this.height = size.height;
        }
    }
	public Size(Size size)
	{
		if(size != null)
		{
			this.width = size.width;
			this.height = size.height;
		}
	}
	
	/**
	 * Width of image in pixel.
	 */
	public int width;
	/**
	 * Height of image in pixel.
	 */
	public int height;
    /**
     * ICloneable.clone
     */
    @Override
    public Size clone()
    {
        return new Size(this);
    }
	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof Size)
		{
			Size size = (Size)obj;
			return this.width == size.width && this.height == size.height;
		}
		return false;
	}
	
	/**
	 * Whether the size provides no area.
	 * @return Indicates whether the size provides no area.
	 */
	public final boolean isEmpty()
	{
		// A zero width or a zero height counts as empty; a size such as 0 x 480 is empty too.
		return this.width == 0 || this.height == 0;
	}
	@Override
	public int hashCode()
	{
		// Width goes in the upper 16 bits and height in the lower 16, so 640 x 480 gives
		// 0x028001E0.
		return (this.width << 16) | (this.height & 0xFFFF);
	}
	
	public final Size set(Size source)
	{
		this.width = source.width;
		this.height = source.height;
		// Returns this instance so calls can be chained.
		return this;
	}
	public final Size set(int width, int height)
	{
		this.width = width;
		this.height = height;
		return this;
	}
	@Override
	public String toString()
	{
		return this.width + " x " + this.height;
	}
}
