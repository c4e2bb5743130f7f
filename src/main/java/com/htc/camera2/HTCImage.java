package com.htc.camera2;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

public class HTCImage {
    /**
     * This is an inner class, so each plane holds a reference to its enclosing HTCImage.
     */
    public class HTCPlane {
        public int RowStride;
        public int PixelStride;
        public ByteBuffer YuvBuffer;


        /**
         * Create Plane instance.
         * @param rowStride rowStride
         * @param pixelStride pixelStride
         * @param srcBuffer srcBuffer
         * @param bOnlyCreateBuffer if false, will copy srcBuffer to YuvBuffer
         */
        public HTCPlane(int rowStride, int pixelStride,
                        ByteBuffer srcBuffer, boolean bOnlyCreateBuffer)
        {
            RowStride = rowStride;
            PixelStride = pixelStride;
            // A new direct buffer of the source's capacity is used. With bOnlyCreateBuffer it
            // stays zero-filled.
            YuvBuffer = ByteBuffer.allocateDirect(srcBuffer.capacity());
            if (!bOnlyCreateBuffer) {
                // Rewinding copies the source from index 0 whatever was read before. put also
                // moves the source position up to its limit.
                srcBuffer.position(0);
                YuvBuffer.put(srcBuffer);
            }
        }

        /**
         * Create Plane instance for YUV_420_888's V Plane (last buffer) .
         * @param rowStride rowStride
         * @param pixelStride pixelStride
         * @param srcBufferV srcBufferV
         * @param lastU uBuffer last value.
         * @param bOnlyCreateBuffer if false, will copy srcBufferV to YuvBuffer. and copy 'lastU' to YuvBuffer
         */
        public  HTCPlane(int rowStride, int pixelStride, ByteBuffer srcBufferV,byte lastU, boolean bOnlyCreateBuffer)
        {
            RowStride = rowStride;
            PixelStride = pixelStride;
            // This holds one byte more than the V buffer. For example, a 100-byte V buffer gives
            // 101 bytes, with the U byte at index 100.
            YuvBuffer = ByteBuffer.allocateDirect(srcBufferV.capacity()+1);
            if (!bOnlyCreateBuffer) {
                srcBufferV.position(0);
                YuvBuffer.put(srcBufferV);
                // last buffer size is ( full buffer size -1)
                YuvBuffer.put(srcBufferV.capacity(),lastU);
            }
        }
    }

    public long TimeStamp;
    public int Width;
    public int Height;
    public int Format;
    public HTCPlane PlaneY;
    public HTCPlane PlaneVU;

    public HTCImage(Image srcImg, boolean bOnlyCreateBuffer)
    {
        TimeStamp = srcImg.getTimestamp();
        Format = srcImg.getFormat();
        Width = srcImg.getWidth();
        Height = srcImg.getHeight();
        PlaneY = new HTCPlane(
                srcImg.getPlanes()[0].getRowStride(),
                srcImg.getPlanes()[0].getPixelStride(),
                srcImg.getPlanes()[0].getBuffer(),
                bOnlyCreateBuffer);
        // For YUV_420_888, plane 1 is U and plane 2 is V. The last byte of the U buffer, read by
        // absolute index, is appended after V.
        PlaneVU = new HTCPlane(
                srcImg.getPlanes()[2].getRowStride(),
                srcImg.getPlanes()[2].getPixelStride(),
                srcImg.getPlanes()[2].getBuffer(),
                srcImg.getPlanes()[1].getBuffer().get(srcImg.getPlanes()[1].getBuffer().capacity()-1),//lastU,
                bOnlyCreateBuffer);
    }


    public HTCImage(ByteBuffer Buf_Y, ByteBuffer Buf_VU, int width, int height, int nRowStride, boolean bOnlyCreateBuffer)
    {
        TimeStamp = 0;
        Format = ImageFormat.UNKNOWN;
        Width = width;
        Height = height;
        PlaneY = new HTCPlane(nRowStride, 1, Buf_Y, bOnlyCreateBuffer);
        // Here the VU buffer is copied as is, with no extra byte, and both planes use a pixel
        // stride of 1.
        PlaneVU = new HTCPlane(nRowStride, 1, Buf_VU, bOnlyCreateBuffer);
    }




    public void copyToImage(Image destImg)
    {
        // Positions are rewound so every call copies from the start.
        PlaneY.YuvBuffer.position(0);
        PlaneVU.YuvBuffer.clear();

        destImg.getPlanes()[0].getBuffer().position(0);
        destImg.getPlanes()[1].getBuffer().position(0);
        destImg.getPlanes()[2].getBuffer().position(0);
        // The destination plane needs room for the whole Y buffer, or put throws
        // BufferOverflowException.
        destImg.getPlanes()[0].getBuffer().put(PlaneY.YuvBuffer);
        // last buffer size is ( full buffer size -1)
        destImg.getPlanes()[1].getBuffer().put(destImg.getPlanes()[1].getBuffer().capacity()-1,PlaneVU.YuvBuffer.get(PlaneVU.YuvBuffer.capacity()-1));
        PlaneVU.YuvBuffer.position(0);
        // The limit caps the copy at the destination V capacity. The reduced limit stays on
        // YuvBuffer after the call.
        PlaneVU.YuvBuffer.limit(destImg.getPlanes()[2].getBuffer().capacity());
        destImg.getPlanes()[2].getBuffer().put(PlaneVU.YuvBuffer);
    }






}
