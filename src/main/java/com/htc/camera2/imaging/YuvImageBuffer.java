package com.htc.camera2.imaging;

import android.graphics.ImageFormat;

import com.htc.camera2.LOG;

/**
 * YUV image buffer.
 */
public class YuvImageBuffer
{
    /**
     * Initialize YuvImageBuffer instance.
     */
    public YuvImageBuffer()
    {
        // The default buffer has tag -1, no bytes and a 0 x 0 size.
        this(-1, null, 0, 0);
    }


    /**
     * Initialize YuvImageBuffer instance.<br/>
     * <p><b>Note:</b> The color format of image buffer is YCbCr_420_SP (NV21) in preset.</p>
     * @param tagId Tag ID.
     * @param bytes Image bytes.
     * @param w Image width.
     * @param h Image height.
     */
    public YuvImageBuffer(long tagId, byte[] bytes, int w, int h)
    {
        this.tagId = tagId;
        this.imageBytes = bytes;
        this.width = w;
        this.height = h;
        // Metadata starts at neutral values; downScale copies every one of them to its result.
        this.imageType = QuickViewImageType.Generic;
        this.pictureWidth = 0;
        this.pictureHeight = 0;
        this.rotation = 0;
        this.isMirrored = false;
    }
    
    /**
     * Down-scale original image
     * @param ratio The ratio to make the original image smaller, must larger than 0. When ratio=1, no down-scale operation is needed, so the original image buffer will be returned.
     * @return Down-scaled YUV image buffer instance. This method always new instance of YuvImageBuffer, or original instance when ratio=1.
     * @exception java.lang.IllegalArgumentException
     */
    public YuvImageBuffer downScale(int ratio)
    {
        if(ratio <= 0)
        {
            throw new IllegalArgumentException("ratio should be larger than 0");
        }
        if(ratio == 1)
        {
            // Ratio 1 returns this same instance, not a copy, so changes to the result also affect
            // the original.
            return this;
        }
        switch (this.imageFormat)
        {
        case ImageFormat.NV21:
            int[] outputWidth = new int[1];
            int[] outputHeight = new int[1];
            // The output size comes back through one-element arrays. If the input is rejected, the
            // bytes are null and the size stays 0 x 0.
            byte[] outputImageBytes = this.scaleDownNV21(imageBytes, width, height, ratio, outputWidth, outputHeight);
            YuvImageBuffer outputImageBuffer = new YuvImageBuffer(this.tagId, outputImageBytes, outputWidth[0], outputHeight[0]);
            outputImageBuffer.imageType = this.imageType;
            outputImageBuffer.pictureWidth = this.pictureWidth;
            outputImageBuffer.pictureHeight = this.pictureHeight;
            outputImageBuffer.rotation = this.rotation;
            outputImageBuffer.isMirrored = this.isMirrored;
            return outputImageBuffer;
        default:
            // Formats other than NV21 are returned unscaled; nothing shown here ever changes
            // imageFormat from NV21.
            return this;
        }
    }

    /// Tag ID.
    public long tagId;
    /// Image bytes.
    public byte[] imageBytes;
    /// Image format.
    private int imageFormat = ImageFormat.NV21;
    /// Image width in pixels.
    public int width;
    /// Image height in pixels.
    public int height;
    /// Type of image.
    public QuickViewImageType imageType;
    /// Picture width in pixels.
    public int pictureWidth;
    /// Picture height in pixels.
    public int pictureHeight;
    /// Rotation in degree.
    public int rotation;
    /// Mirrored
    public boolean isMirrored;
    
    /// Scale down YUV420SP buffer
    private byte[] scaleDownNV21(byte[] bufYUV, int frameWidth, int frameHeight, int scale, int[] newWidth, int[] newHeight)
    {
        byte[] tmpUV = null;
        try
        {
            // Null is returned unless width and height are positive, scale is at least 2, and the
            // buffer holds width*height*1.5 bytes: a full Y plane followed by an interleaved
            // chroma plane half its size.
            LOG.V("YuvImageBuffer", "scaleDownYUV420SP()", " w:", frameWidth, " h:", frameHeight, " scale:", scale);
            //check frame size and scale factor
            if (frameWidth > 0 && frameHeight > 0 && scale >= 2)
            {
                //check src buffer
                if (bufYUV == null || bufYUV.length < frameWidth * frameHeight * 1.5)
                {
                    LOG.W("YuvImageBuffer", "scaleDownYUV420SP() buffer invalid");
                }
                else
                {
                    // compute new dimension
                    int nNewWidth = frameWidth / scale;
                    // Both sides are rounded down to even, because 4:2:0 chroma covers 2 x 2 pixel
                    // blocks. E.g. 1000 x 750 at scale 4 gives 250 x 187, rounded to 250 x 186.
                    nNewWidth = nNewWidth - (nNewWidth % 2);
                    int nNewHeight = frameHeight / scale;
                    nNewHeight = nNewHeight - (nNewHeight % 2);
                    LOG.V("YuvImageBuffer", "scaleDownYUV420SP() new width:", nNewWidth, " new height:", nNewHeight);
                    newWidth[0] = nNewWidth;
                    newHeight[0] = nNewHeight; 

                    int nNewYIndex;
                    int NewY_x;
                    int NewY_y;
                    //
                    int nNewYSrcIndex;
                    int nCurUVIndex;
                    int nNewUVIndex;

                    //
                    int nSrcBufLength = bufYUV.length;
                    // Create new format image
                    tmpUV = new byte[nNewWidth * nNewHeight * 3 / 2];

                    //copy UV data
                    nCurUVIndex = nNewWidth * nNewHeight;

                    // Chroma output starts right after the new Y plane and is filled in order, one
                    // byte pair for each even (w, h).
                    for (int h = 0; h < nNewHeight; h++)
                    {
                        for (int w = 0; w < nNewWidth; w++)
                        {
                            // Copy Y
                            NewY_x = w * scale;
                            NewY_y = h * scale;
                            // Y is point-sampled: each output pixel takes the source pixel at
                            // (w*scale, h*scale), without averaging.
                            nNewYSrcIndex = NewY_y * frameWidth + NewY_x; // YUV420SP
                            if (nNewYSrcIndex >= nSrcBufLength)
                            {
                                LOG.W("YuvImageBuffer", "scaleDownYUV420SP() nNewYIndex out of bound");
                                // break ends only the current row, and the outer loop goes on with
                                // the next one.
                                break;
                            }
                            else
                            {
                                nNewYIndex = h * nNewWidth + w;
                                tmpUV[nNewYIndex] = bufYUV[nNewYSrcIndex];
                            }
                            // Copy U/V
                            if ((w % 2 == 0) && (h % 2 == 0))
                            {
                                // The chroma plane starts after width*height Y bytes, with one
                                // chroma row for every two source rows.
                                nNewUVIndex = frameWidth * frameHeight + NewY_y / 2 * frameWidth + NewY_x; // YUV420SP
                                if (nNewUVIndex >= nSrcBufLength)
                                {
                                    LOG.W("YuvImageBuffer", "scaleDownYUV420SP() nNewUVIndex out of bound");
                                    break;
                                }
                                else
                                {
                                    // Checks that both bytes of the pair fit before writing either
                                    // one.
                                    if (nCurUVIndex + 1 >= tmpUV.length)
                                    {
                                        LOG.W("YuvImageBuffer", "scaleDownYUV420SP() nCurUVIndex out of bound");
                                        break;
                                    }
                                    tmpUV[nCurUVIndex] = bufYUV[nNewUVIndex];
                                    tmpUV[nCurUVIndex + 1] = bufYUV[nNewUVIndex + 1];
                                    nCurUVIndex += 2;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                LOG.W("YuvImageBuffer", "scaleDownYUV420SP() parameter invalid");
            }
        }
        catch (Exception ex)
        {
            // Exceptions are logged, and the partly filled output, or null, is still returned.
            LOG.E("YuvImageBuffer", "scaleDownYUV420SP() exception: " + ex);
        }
        return tmpUV;
    }
}
