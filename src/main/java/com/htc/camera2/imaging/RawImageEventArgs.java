package com.htc.camera2.imaging;

import com.htc.camera2.event.EventArgs;

/**
 * Argument of raw image
 */
public class RawImageEventArgs extends EventArgs
{
    /**
     * Initialize RawImageEventArgs instance.
     * @param rawImage Raw image bytes.
     * @param pixelFmt Pixel format of raw image.
     * @param w Width of raw image.
     * @param h Height of raw image.
     */
    public RawImageEventArgs(byte[] rawImage, PixelFormat pixelFmt, int w, int h)
    {
        super();
        // The array is kept by reference, not copied, so later writes by the sender are visible to
        // handlers.
        this.rawImage = rawImage;
        this.pixelFormat = pixelFmt;
        // Width and height are stored as given, with no check against the array length or pixel
        // format.
        this.imageWidth = w;
        this.imageHeight = h;
    }

    /// Raw image byte data.
    final public byte[] rawImage;

    /// Pixel format of raw image data.
    final public PixelFormat pixelFormat;

    /// Image width.
    final public int imageWidth;

    /// Image height.
    final public int imageHeight;
}
