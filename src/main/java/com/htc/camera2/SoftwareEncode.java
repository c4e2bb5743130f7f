/*
 * Turns camera NV21 frames into JPEG files and attaches EXIF tags plus a small thumbnail through
 * the exif helper. encodeWithoutExif compresses a YUV buffer and writes it straight to disk.
 * appendExif and the public addExif then build a tagged file: the first from a temporary JPEG on
 * disk, the second from JPEG bytes in memory. Both size the thumbnail box by orientation and
 * decode it with createThumbnail, which reads the image bounds first and then scales by
 * inSampleSize and density. RotateNV21 separately turns an NV21 buffer by 90, 180 or 270 degrees.
 */
package com.htc.camera2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.SystemClock;
import android.util.Log;

import com.htc.camera2.exif.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SoftwareEncode
{
    /**
     * One tag to write; every entry is turned into a tag with buildTag and set in array order.
     */
    public static class ExifInfo
    {
        public int      tagId;
        public Object   tagValue;

        public ExifInfo(int id, Object value)
        {
            this.tagId = id;
            this.tagValue = value;
        }
    }

    /**
     * The frame is compressed at quality 95 into memory first, then written in one call. An
     * IOException is logged and not rethrown, and the method returns nothing, so callers get no
     * signal of failure.
     */
    public void encodeWithoutExif(byte[] YUVBuffer, int imageWidth, int imageHeight, int[] imageStride, String folder, String filename)
    {
        try
        {
            // Plain concatenation with no separator added: folder "/x/" and filename "a.jpg" give
            // "/x/a.jpg", so folder must end in one.
            String pathJpeg = folder + filename;

            int width = imageWidth, height= imageHeight;
            long STARTTIME = SystemClock.elapsedRealtime();

            Log.d("SoftwareEncode", "SoftwareEncode yuvImage+");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // imageStride holds the row strides of the Y and interleaved VU planes, as YuvImage
            // expects for NV21.
            YuvImage yuvImage = new YuvImage(YUVBuffer, ImageFormat.NV21, width, height, imageStride);

            Log.d("SoftwareEncode", "SoftwareEncode compressToJpeg+");
            yuvImage.compressToJpeg(new Rect(0, 0, width, height), 95, out);
            Log.d("SoftwareEncode", "SoftwareEncode compressToJpeg-");

            byte[] imageBytes = out.toByteArray();
            Log.d("SoftwareEncode", "SoftwareEncode Jpeg size:" + imageBytes.length + "Spend Time:" + (SystemClock.elapsedRealtime() - STARTTIME));
            // The finally block closes the stream even when write throws; that IOException still
            // reaches the outer catch.
            FileOutputStream fileOutputStream = new FileOutputStream(pathJpeg);
            try
            {
                fileOutputStream.write(imageBytes);
            }
            finally
            {
                fileOutputStream.close();
            }
        }
        catch (IOException e1)
        {
            Log.e("SoftwareEncode", "SoftwareEncode exception:", e1);
            e1.printStackTrace();
        }
    }

    /**
     * Reads pathJpegTmp, writes it with EXIF and a thumbnail to pathJpeg, then deletes
     * pathJpegTmp, which is kept when that write fails. A landscape or square image gets a
     * 320x240 thumbnail box, a portrait one 240x320.
     */
    public void appendExif(String pathJpeg, String pathJpegTmp, int width, int height, ExifInfo[] exifInfo)
    {
        int widthThumb = 320, heightThumb= 240;
        if (width < height)
        {
            widthThumb = 240;
            heightThumb = 320;
        }

        if (!addExif(pathJpeg, pathJpegTmp, widthThumb, heightThumb, exifInfo))
            return;

        try
        {
            File file = new File(pathJpegTmp);
            // A failed delete is only logged; the tagged file at pathJpeg has already been written
            // by then.
            if (!file.delete())
            {
                Log.e("SoftwareEncode", "can't delete file: " + pathJpegTmp);
            }
        } catch (SecurityException e)
        {
            Log.e("SoftwareEncode", "can't delete file: " + pathJpegTmp);
        } catch (Exception e) {
            Log.e("SoftwareEncode", "delete file exception:", e);
            e.printStackTrace();
        }

    }

    /**
     * The thumbnail is decoded from the file at pathJpeg before writeExif writes jpegData with the
     * tags to that same path, so the file must already hold a decodable image. No result is
     * returned; an IOException is only logged.
     */
    public void addExif(String pathJpeg, byte[] jpegData, int width, int height, ExifInfo[] exifInfo)
    {
        Log.d("SoftwareEncode", "addExif+");
        int widthThumb = 320, heightThumb= 240;
        // For example, 4000x3000 keeps the 320x240 box and 3000x4000 gets 240x320.
        if (width < height)
        {
            widthThumb = 240;
            heightThumb = 320;
        }
        try {
            ExifInterface exif = new ExifInterface();
            int length = exifInfo.length;
            Log.d("SoftwareEncode", "**** " + length + " exif");
            for (int i = 0; i < length; i++) {
                exif.setTag(exif.buildTag(exifInfo[i].tagId, exifInfo[i].tagValue));
            }

            Bitmap thumbnail = createThumbnail(pathJpeg, widthThumb, heightThumb);
            Log.d("SoftwareEncode", "SoftwareEncode thumbnail " + thumbnail.getWidth() + ", " + thumbnail.getHeight());
            exif.setCompressedThumbnail(thumbnail);

            exif.writeExif(jpegData, pathJpeg);
        } catch (IOException e1) {
            Log.e("SoftwareEncode", "SoftwareEncode exception:", e1);
            e1.printStackTrace();
        }
        Log.d("SoftwareEncode", "addExif-");
    }

    // Adds EXIF to the image at pathJpegTmp and saves the result to pathJpeg
    private boolean addExif(String pathJpeg, String pathJpegTmp, int widthThumb, int heightThumb, ExifInfo[] exifInfo)
    {
        Log.d("SoftwareEncode", "SoftwareEncode Exif+");
        try
        {
            ExifInterface exif = new ExifInterface();

            // Tags already in the temporary file are read first, then each exifInfo entry is set
            // on the same object before writing.
            exif.readExif(pathJpegTmp);
            int length = exifInfo.length;

            Log.d("SoftwareEncode", "**** " + length + " exif");

            for (int i=0; i<length; i++)
            {
                exif.setTag(exif.buildTag(exifInfo[i].tagId, exifInfo[i].tagValue));
            }

            Bitmap thumbnail = createThumbnail(pathJpegTmp, widthThumb, heightThumb);
            Log.d("SoftwareEncode", "SoftwareEncode thumbnail " + thumbnail.getWidth() + ", " + thumbnail.getHeight());
            exif.setCompressedThumbnail(thumbnail);

            // Image data comes from pathJpegTmp and the result goes to pathJpeg. Only an
            // IOException gives false, and then appendExif keeps the temporary file.
            exif.writeExif(pathJpegTmp, pathJpeg);
        }
        catch (IOException e1)
        {
            Log.e("SoftwareEncode", "SoftwareEncode exception:", e1);
            e1.printStackTrace();
            return false;
        }
        Log.d("SoftwareEncode", "SoftwareEncode Exif-");
        return true;
    }

    /**
     * Needs outWidth and outHeight filled by a bounds-only decode. The factor doubles while half
     * of each side, divided by it, still reaches the request. For 4000x3000 and a 320x240 request
     * the halves are 2000x1500, the factor goes 1, 2, 4, 8 and stops because 2000/16 is below 320,
     * giving 8 (a 500x375 decode). An image no larger than the request gets 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth)
        {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth)
            {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    private static Bitmap createThumbnail(String file, int reqWidth, int reqHeight)
    {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, no bitmap is returned; only outWidth and outHeight are
        // filled with the full image size.
        BitmapFactory.decodeFile(file, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        final float ratio;
        {
            // These use the full-size bounds, not the sampled ones, so the ratio fits the whole
            // image into the box while keeping its aspect.
            final float ratioW = (float) reqWidth / (float) options.outWidth;
            final float ratioH = (float) reqHeight / (float) options.outHeight;
            ratio = Math.min(ratioW, ratioH);
        }

        // inSampleSize has already shrunk the image, so the remaining scale is ratio times the
        // sample size. For 4000x3000: ratio 0.08, times 8 gives 0.64, and 500x375 scaled by 0.64
        // is 320x240.
        final float appliedRatio = ratio * ((float) options.inSampleSize);

        options.inScaled = true;
        // The scale factor is expressed as inTargetDensity over inDensity. A base of 10000 keeps
        // four decimal places before the int cast truncates (0.64 becomes 6400).
        options.inDensity = 10000;
        options.inTargetDensity = (int)(10000f * appliedRatio);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return (BitmapFactory.decodeFile(file, options));
    }

    /**
     * Any angle other than 90, 180 or 270 returns the same array. An exception during rotation
     * also returns the input unrotated and only logs. The 90 and 270 results are tightly packed
     * with width and height swapped, while 180 keeps the rowStride layout.
     */
    public static byte[] RotateNV21(byte[] data, int imageWidth, int imageHeight, int rowStride, int nRotation)
    {
        byte[] retBuf;
        LOG.V("SoftwareEncode", "RotateNV21() nRotation:" + nRotation);
        switch (nRotation)
        {
            case 270:
                try
                {
                    retBuf = rotateYUV420Degree270(data, imageWidth, imageHeight, rowStride);
                }
                catch (Exception e)
                {
                    retBuf = data;
                    LOG.E("SoftwareEncode", "RotateNV21() exception:"+e);
                }
                break;
            case 180:
                try
                {
                    retBuf = rotateYUV420Degree180(data, imageWidth, imageHeight, rowStride);
                }
                catch (Exception e)
                {
                    retBuf = data;
                    LOG.E("SoftwareEncode", "RotateNV21() exception:"+e);
                }
                break;
            case 90:
                try
                {
                    retBuf = rotateYUV420Degree90(data, imageWidth, imageHeight, rowStride);
                }
                catch (Exception e)
                {
                    retBuf = data;
                    LOG.E("SoftwareEncode", "RotateNV21() exception:"+e);
                }
                break;
            default:
                retBuf = data;
        }
        return retBuf;
    }

    private static byte[] rotateYUV420Degree90(byte[] data, int imageWidth, int imageHeight, int rowStride)
    {
        // The output has no stride padding; the rotated image is imageHeight pixels wide.
        byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
        // Rotate the Y luma
        int i = 0;
        // Each source column x, read from bottom to top, becomes output row x. For a 2-row image,
        // column 0 yields data[rowStride], then data[0].
        for (int x = 0; x < imageWidth; x++)
        {
            for (int y = imageHeight - 1; y >= 0; y--) {
                yuv[i] = data[y * rowStride + x];
                i++;
            }
        }
        // Rotate the U and V color components
        int wh = rowStride * imageHeight;
        // The output chroma is filled from its last byte backward, taking source column pairs from
        // the right. Writing x before x-1 while going backward leaves x-1 ahead of x, so each VU
        // pair keeps its order.
        i = imageWidth * imageHeight * 3 / 2 - 1;
        for (int x = imageWidth - 1; x > 0; x = x - 2) {
            for (int y = 0; y < imageHeight / 2; y++) {
                yuv[i] = data[wh + y * rowStride + x];
                i--;
                yuv[i] = data[wh + y * rowStride + (x - 1)];
                i--;
            }
        }
        return yuv;
    }

    private static byte[] rotateYUV420Degree180(byte[] data, int imageWidth, int imageHeight, int rowStride)
    {
        // Unlike the 90 and 270 cases, this buffer keeps the source stride, so padding bytes stay
        // zero.
        byte[] yuv = new byte[rowStride * imageHeight * 3 / 2];
        int i = 0;

        for (int y = 0; y < imageHeight; y++)
        {
            for (int x = 0; x < imageWidth; x++)
            {
                // Pixel (x, y) takes pixel (w-1-x, h-1-y), a point reflection through the centre.
                yuv[y * rowStride + x] = data[(imageHeight - y - 1) * rowStride + (imageWidth - x - 1)];
            }
        }

        // Rotate the U and V color components
        i = rowStride * imageHeight;
        int k = rowStride * imageHeight;
        for (int j = 0; j < imageHeight / 2; j++) {
            for (int x = 0; x < imageWidth; x += 2) {
                // Chroma row j takes source row h/2-1-j, and pairs are mirrored as whole pairs.
                // With width 4, destination bytes 0 and 1 take source bytes 2 and 3, and bytes 2
                // and 3 take 0 and 1, so V stays before U.
                yuv[j * rowStride + i + x] = data[( (imageHeight/2) -j - 1) * rowStride + k + (imageWidth - x -1) - 1];
                yuv[j * rowStride + i + x + 1] = data[( (imageHeight/2) - j - 1) * rowStride + k + (imageWidth - x -1)];
            }
        }

        return yuv;
    }

    private static byte[] rotateYUV420Degree270(byte[] data, int imageWidth, int imageHeight, int rowStride)
    {
        byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
        // Rotate the Y luma
        int i = 0;
        // Columns are read from right to left, each from top to bottom, so the rightmost source
        // column becomes the first output row.
        for (int x = imageWidth - 1; x >= 0; x--)
        {
            for (int y = 0; y < imageHeight; y++) {
                yuv[i] = data[y * rowStride + x];
                i++;
            }
        }
        // Rotate the U and V color components
        i = imageWidth * imageHeight;
        int uvwidth = rowStride;
        int wh = uvwidth * imageHeight;
        for (int x = imageWidth - 1; x > 0; x = x - 2) {
            for (int y = 0; y < imageHeight / 2; y++) {
                // Chroma is written forward from the end of the luma, taking column pairs from the
                // right and writing x-1 before x to keep each VU pair's order.
                yuv[i] = data[wh + y * uvwidth + (x - 1)];
                i++;
                yuv[i] = data[wh + y * uvwidth + x];
                i++;
            }
        }

        return yuv;
    }
}
