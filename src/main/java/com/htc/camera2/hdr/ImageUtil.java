/*
 * Turns camera YUV frames into NV21 byte layouts, writes frames or raw byte arrays as files under
 * external storage, copies the planes of one Image into another, and wraps byte arrays in
 * native-order ByteBuffers from Memory. The Image dump and the stride-free conversion use the same
 * gather. Luma rows are read at plane 0's row stride and packed at image width. Chroma rows then
 * come from plane 2, except the last chroma row, which comes from plane 1. The dump methods log
 * and swallow IOException, and the conversion and copy methods log any Exception they catch.
 */
package com.htc.camera2.hdr;

import android.icu.text.SimpleDateFormat;
import android.media.Image;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.htc.camera2.Memory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class ImageUtil {
    /** Create a native-order ByteBuffer filled with the given bytes.
     * @return ByteBuffer positioned at 0
     */
    public static ByteBuffer createByteBuffer(byte[] src)
    {
    	ByteBuffer byteBuffer = Memory.allocateBytebuffer(src.length);
    	// Native order only matters to multi-byte views or native readers of the buffer; the
    	// single-byte put below does not depend on it.
    	byteBuffer.order(ByteOrder.nativeOrder());
        byteBuffer.position(0);
        byteBuffer.put(src);
        // Rewinds after the put, which left the position at src.length; without this a reader
        // would see zero remaining bytes.
        byteBuffer.position(0);
        return byteBuffer;
    }
    
    public static void freeByteBuffer(ByteBuffer byteBuffer)
    {
    	// Hands the buffer back to Memory; pair each createByteBuffer result with one call here.
    	Memory.freeBytebuffer(byteBuffer);
    }
    
    /**
     * Dump YUV frame to external storage as NV21.
     *
     * @param filename
     * @param image
     */
	public static void DumpNV21YUVFrame(String filename, Image image)
	{
		// Passes false, so on API 24 and later the name gets a date prefix rather than the image
		// timestamp.
		DumpNV21YUVFrame(filename, image, false);
	}    

    /**
     * Dump YUV frame to external storage as NV21.
     *
     * @param filename
     * @param image
     * @param bUseTimeStampAsFileName
     */
	public static void DumpNV21YUVFrame(String filename, Image image, boolean bUseTimeStampAsFileName)
	{
        // With the flag set and an image present, the image timestamp prefixes the name, e.g.
        // 123456789_hdr.yuv. Otherwise, on API 24 and later, the android.icu formatter (available
        // from API 24) prefixes a date such as 0315_041502123_hdr.yuv. On older releases the name
        // is left unchanged.
        if (bUseTimeStampAsFileName && image != null) {
            filename = String.format("%s_%s", image.getTimestamp(), filename);
        } else if (Build.VERSION.SDK_INT >= 24) {
            SimpleDateFormat sDateFormat = new SimpleDateFormat ("MMdd_hhmmssSSS");
            String date = sDateFormat.format(new Date());
            filename = String.format("%s_%s", date, filename);
        }

		Log.w("ImageUtil" , "DumpNV21YUVFrame+ filename:"+filename);

		try {
			if (image == null) {
				Log.w("ImageUtil", "DumpNV21YUVFrame image is null");
			} else {
				Log.w("ImageUtil" , "DumpNV21YUVFrame+ TimeStamp:" + image.getTimestamp());
				// Needs at least three planes, because planes 0, 1 and 2 are all indexed below.
				if (image.getPlanes().length < 3) {
					Log.w("ImageUtil", "DumpNV21YUVFrame image format is wrong");
				} else {
					FileOutputStream fileOutputStream = null;
					byte[] DumpBuffer = null;
					int nBufferSize = 0;
					int nYLength = image.getWidth() * image.getHeight();
					// NV21 is full-resolution Y followed by half-height interleaved chroma; for
					// 4000x3000, Y is 12,000,000 bytes and the buffer is 18,000,000.
					nBufferSize = nYLength * 3 / 2;
					DumpBuffer = new byte[nBufferSize];
					int h = 0;
					image.getPlanes()[0].getBuffer().position(0);
					image.getPlanes()[1].getBuffer().position(0);
					image.getPlanes()[2].getBuffer().position(0);
					for (h = 0; h < image.getHeight(); h++) {
						// Row h starts at h times the row stride, and only width bytes are copied,
						// dropping row padding; e.g. width 4000 and stride 4032 read row 1 from
						// 4032 and write it at 4000.
						image.getPlanes()[0].getBuffer().position(h * image.getPlanes()[0].getRowStride());
						image.getPlanes()[0].getBuffer().get(DumpBuffer, h * image.getWidth(), image.getWidth());
					}

					// Copies chroma rows 0 through height/2-2 from plane 2, width bytes each,
					// starting at h times plane 2's row stride; height 3000 gives rows 0 to 1498
					// here.
					for (h = 0; h < (image.getHeight() / 2 - 1); h++) {
						image.getPlanes()[2].getBuffer().position(h * image.getPlanes()[2].getRowStride());
						image.getPlanes()[2].getBuffer().get(DumpBuffer, nYLength + h * image.getWidth(), image.getWidth());
					}

					// The last chroma row is read from plane[1], starting one byte earlier
					image.getPlanes()[1].getBuffer().position((image.getHeight() / 2 - 1) * image.getPlanes()[2].getRowStride() - 1);
					// The offset uses plane 2's row stride; with height 3000 and stride 4032 it is
					// 1499*4032-1 = 6,043,967, and the row lands at 12,000,000 + 1499*4000.
					image.getPlanes()[1].getBuffer().get(DumpBuffer, nYLength + (image.getHeight() / 2 - 1) * image.getWidth(), image.getWidth());
					// Positions go back to 0 so later readers of these planes start at the
					// beginning.
					image.getPlanes()[0].getBuffer().position(0);
					image.getPlanes()[1].getBuffer().position(0);
					image.getPlanes()[2].getBuffer().position(0);

					File root = Environment.getExternalStorageDirectory();
					Log.w("ImageUtil", "DumpNV21YUVFrame storage YUV to " + root.getPath() + "/" + filename);
					// Writes into the external storage root; an existing file with the same name
					// is overwritten.
					fileOutputStream = new FileOutputStream(new File(root, filename));
					// The finally closes the stream even if the write fails; that IOException then
					// reaches the outer catch.
					try {
						fileOutputStream.write(DumpBuffer);
					} finally {
						fileOutputStream.close();
					}
				}
			}
		} catch (IOException e) {
            Log.e("TAG", "DumpNV21YUVFrame exception:", e);
			e.printStackTrace();
		}

		Log.w("ImageUtil" , "DumpNV21YUVFrame-");
	}

    /**
     * Dump NV21 YUV frame held in Y and VU buffers to external storage.
     * 
     * @param filename
     * @param buf_Y
     * @param buf_VU
     * @param imageWidth
     * @param imageHeight
     * @param rowStride
     * @param bDumpStride
     */
	public static void DumpNV21YUVFrame_ByteBuffer(String filename, ByteBuffer buf_Y, ByteBuffer buf_VU, int imageWidth, int imageHeight, int rowStride, boolean bDumpStride) {
        if (Build.VERSION.SDK_INT >= 24) {
            SimpleDateFormat sDateFormat = new SimpleDateFormat ("MMdd_hhmmssSSS");
            String date = sDateFormat.format(new Date());
            filename = String.format("%s_%s", date, filename);
        }

		Log.w("ImageUtil" , "DumpNV21YUVFrame_ByteBuffer+ filename:"+filename);

		try {
			if (buf_Y == null) {
				Log.w("ImageUtil", "DumpNV21YUVFrame_ByteBuffer buf_Y is null");
			} else if (buf_VU == null) {
				Log.w("ImageUtil", "DumpNV21YUVFrame_ByteBuffer ByteBuffer is null");
			} else {
				FileOutputStream fileOutputStream = null;
				byte[] DumpBuffer = null;
				int nBufferSize = 0;
				// if bDumpStride = false, use imageWidth to compute DumpBuffer size
				int BufferWidth = imageWidth;
				// With stride dumping, output rows keep their padding: width 4000, stride 4032 and
				// height 3000 give nYLength 12,096,000 and 18,144,000 bytes in total.
				if (bDumpStride) {
					BufferWidth = rowStride;
				}
				int nYLength = BufferWidth * imageHeight;
				nBufferSize = nYLength * 3 / 2;
				DumpBuffer = new byte[nBufferSize];
	            
				buf_Y.position(0);
				buf_VU.position(0);

				// One bulk copy, not per row, so any padding inside the first nYLength bytes of
				// buf_Y is copied as is. A buffer shorter than nYLength, or VU shorter than
				// nYLength/2, throws BufferUnderflowException, which is not caught here.
				buf_Y.get(DumpBuffer, 0, nYLength);
                buf_VU.get(DumpBuffer, nYLength, nYLength/2);

				// Restores both positions to 0 for the caller.
				buf_Y.position(0);
				buf_VU.position(0);

				File root = Environment.getExternalStorageDirectory();
				Log.w("ImageUtil", "DumpNV21YUVFrame_ByteBuffer storage YUV to " + root.getPath() + "/" + filename);
				fileOutputStream = new FileOutputStream(new File(root, filename));
				try {
					fileOutputStream.write(DumpBuffer);
				} finally {
					fileOutputStream.close();
				}
			}
		} catch (IOException e) {
            Log.e("TAG", "DumpNV21YUVFrame_ByteBuffer exception:", e);
			e.printStackTrace();
		}
		Log.w("ImageUtil" , "DumpNV21YUVFrame_ByteBuffer-");
	}

    public static void DumpNV21YUVFrame(String filename, byte[] buffer)
    {
        if (Build.VERSION.SDK_INT >= 24) {
            SimpleDateFormat sDateFormat = new SimpleDateFormat ("MMdd_hhmmssSSS");
            String date = sDateFormat.format(new Date());
            filename = String.format("%s_%s", date, filename);
        }

        File root = Environment.getExternalStorageDirectory();
        Log.w("ImageUtil", "DumpNV21YUVFrame() - Dump frame buffer to "+root.getPath()+"/"+filename);
        try{
            FileOutputStream fileOutputStream = new FileOutputStream(new File(root, filename));
            try {
                fileOutputStream.write(buffer);
            } finally {
                fileOutputStream.close();
            }
        }
        catch(Exception e) {
            Log.e("TAG", "DumpNV21YUVFrame() exception:", e);
        }
    }


    /**
     * Convert a YUV_420_888 image into an NV21 byte array.
     * @param mNV21Buf rowstride is with image width or stride value
     */
    public static void convert_Yuv420_888_to_Nv21_buffer(Image image, byte[] mNV21Buf, boolean withStride) {
        Log.d("ImageUtil", "convert_Yuv420_888_to_Nv21_buffer+");
        try {
            // Each early return leaves mNV21Buf unchanged.
            if (image == null) {
                Log.w("ImageUtil", "convert_Yuv420_888_to_Nv21_buffer image is null.");
                return;
            }
            if (image.getPlanes()==null || image.getPlanes().length < 3) {
                Log.w("ImageUtil", "convert_Yuv420_888_to_Nv21_buffer image format is wrong");
                return;
            }
            if (mNV21Buf == null) {
                Log.w("ImageUtil", "convert_Yuv420_888_to_Nv21_buffer byteBuffer is null");
                return;
            }

            int nRowStride = image.getPlanes()[0].getRowStride();
            int mNV21Width  = image.getWidth();
            int mNV21Height = image.getHeight();

			// The stride path reads from the planes' current positions and does not reset them
			// before or after. It copies all remaining luma, then one byte of plane 2 at
			// rowStride*height, then the rest of plane 1 right after it. For stride 4032 and
			// height 3000, that is offset 12,096,000, then plane 1 from 12,096,001.
			if (withStride){
		        // get nv21 buffer
                image.getPlanes()[0].getBuffer().get(mNV21Buf, 0, image.getPlanes()[0].getBuffer().remaining());
                image.getPlanes()[2].getBuffer().get(mNV21Buf, nRowStride * mNV21Height, 1);
                // If mNV21Buf is too short, an IndexOutOfBoundsException is caught below and the
                // array keeps whatever was already copied.
                image.getPlanes()[1].getBuffer().get(mNV21Buf, nRowStride * mNV21Height+1, image.getPlanes()[1].getBuffer().remaining());

			} else {				
				// Same gather as the Image dump, but into the caller's array, which must hold at
				// least width*height*3/2 bytes.
				int nYLength = image.getWidth() * image.getHeight();
				int h = 0;
				image.getPlanes()[0].getBuffer().position(0);
				image.getPlanes()[1].getBuffer().position(0);
				image.getPlanes()[2].getBuffer().position(0);			
				for (h = 0; h < image.getHeight(); h++) {
					image.getPlanes()[0].getBuffer().position(h * image.getPlanes()[0].getRowStride());
					image.getPlanes()[0].getBuffer().get(mNV21Buf, h * image.getWidth(), image.getWidth());
				}

				for (h = 0; h < (image.getHeight() / 2 - 1); h++) {
					image.getPlanes()[2].getBuffer().position(h * image.getPlanes()[2].getRowStride());
					image.getPlanes()[2].getBuffer().get(mNV21Buf, nYLength + h * image.getWidth(), image.getWidth());
				}

				// The last chroma row is read from plane[1], starting one byte earlier
				image.getPlanes()[1].getBuffer().position((image.getHeight() / 2 - 1) * image.getPlanes()[2].getRowStride() - 1);
				// For height 3000 and plane 2 stride 4032, plane 1 is read from 6,043,967.
				image.getPlanes()[1].getBuffer().get(mNV21Buf, nYLength + (image.getHeight() / 2 - 1) * image.getWidth(), image.getWidth());
				image.getPlanes()[0].getBuffer().position(0);
				image.getPlanes()[1].getBuffer().position(0);
				image.getPlanes()[2].getBuffer().position(0);
			}

        } catch (Exception e) {
            Log.w("ImageUtil", "convert_Yuv420_888_to_Nv21_buffer exception:"+e);
        }

        Log.d("ImageUtil", "convert_Yuv420_888_to_Nv21_buffer-");
    }

    /**
     * Copy all planes of a YUV420 image into another image.
     * @param imgSrc
     * @param imgDest
     */
    public static void copyYUV420Image(Image imgSrc, Image imgDest) {
        Log.w("ImageUtil", "copyYUV420Image()+");
        try{
            // Both images need three or more planes; otherwise nothing is copied.
            if (null == imgSrc
                || imgSrc.getPlanes().length < 3) {
                Log.w("ImageUtil", "copyYUV420Image() imgSrc is null or wrong format. Ignore");
            } else if (null == imgDest
                || imgDest.getPlanes().length < 3) {
                Log.w("ImageUtil", "copyYUV420Image() imgSrc is null or wrong format. Ignore");
            } else {
                int nPlane = 0;
                for (nPlane = 0; nPlane < imgDest.getPlanes().length; nPlane++) {
                    imgSrc.getPlanes()[nPlane].getBuffer().position(0);
                    imgDest.getPlanes()[nPlane].getBuffer().position(0);
                    // The bulk put copies the source's remaining bytes verbatim, with no check of
                    // strides or sizes. A smaller destination throws BufferOverflowException,
                    // which is logged below. The put advances both positions, hence the resets
                    // that follow.
                    imgDest.getPlanes()[nPlane].getBuffer().put(imgSrc.getPlanes()[nPlane].getBuffer());
                    imgSrc.getPlanes()[nPlane].getBuffer().position(0);
                    imgDest.getPlanes()[nPlane].getBuffer().position(0);
                }
            }
        } catch (Exception err) {
            Log.e("ImageUtil", "copyYUV420Image() exception:"+err);
        }
        Log.w("ImageUtil", "copyYUV420Image()-");
    }
}
