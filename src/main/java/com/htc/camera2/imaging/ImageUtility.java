package com.htc.camera2.imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import com.htc.camera2.AspectRatio;
import com.htc.camera2.LOG;
import com.htc.camera2.Resolution;
import com.htc.camera2.io.Path;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

/**
 * Utilities to measure, convert, rotate, scale and crop images, and to map areas between UI and camera coordinates.
 */
public final class ImageUtility
{
	// Constants
	private static final String TAG = "ImageUtility";
	/**
	 * EXIF tags copied by {@link #extractExif(byte[])}.
	 */
	private static final List<String> DEFAULT_EXIF_TAGS = Arrays.asList(
			ExifInterface.TAG_DATETIME,
			ExifInterface.TAG_FOCAL_LENGTH,
			ExifInterface.TAG_GPS_ALTITUDE,
			ExifInterface.TAG_GPS_ALTITUDE_REF,
			ExifInterface.TAG_GPS_LATITUDE,
			ExifInterface.TAG_GPS_LATITUDE_REF,
			ExifInterface.TAG_GPS_LONGITUDE,
			ExifInterface.TAG_GPS_LONGITUDE_REF,
			ExifInterface.TAG_GPS_PROCESSING_METHOD,
			ExifInterface.TAG_GPS_DATESTAMP,
			ExifInterface.TAG_GPS_TIMESTAMP,
			ExifInterface.TAG_MAKE,
			ExifInterface.TAG_MODEL,
			ExifInterface.TAG_WHITE_BALANCE,
			ExifInterface.TAG_FLASH);


	// Constructor
	private ImageUtility()
	{}


	/**
	 * Mirror bitmap horizontally.
	 * @param bitmap Source bitmap.
	 * @return New mirrored bitmap.
	 */
	public static Bitmap bitmapFlipX(Bitmap bitmap)
	{
		Matrix matrix = new Matrix();
		matrix.setScale(-1, 1);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}


	/**
	 * Convert NV21 image to ARGB bitmap by RenderScript intrinsic.
	 * @param context Context.
	 * @param nv21 Image data in NV21 format.
	 * @param width Image width.
	 * @param height Image height.
	 * @return ARGB_8888 bitmap.
	 */
	public static Bitmap convertYuvToRgbIntrinsic(Context context, byte[] nv21, int width, int height)
	{
		RenderScript rs = RenderScript.create(context);
		try
		{
			ScriptIntrinsicYuvToRGB script = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));
			Allocation input = Allocation.createTyped(rs, new Type.Builder(rs, Element.U8(rs)).setX(nv21.length).create(), Allocation.USAGE_SCRIPT);
			Allocation output = Allocation.createTyped(rs, new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height).create(), Allocation.USAGE_SCRIPT);
			input.copyFrom(nv21);
			script.setInput(input);
			script.forEach(output);
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			output.copyTo(bitmap);
			input.destroy();
			output.destroy();
			script.destroy();
			return bitmap;
		}
		finally
		{
			rs.destroy();
		}
	}


	/**
	 * Extract common EXIF attributes (time, GPS, device, focal length, white balance and flash) from JPEG data.
	 * @param jpegData JPEG data.
	 * @return Attribute values by tag name of {@link ExifInterface}, or null if EXIF cannot be read.
	 */
	public static Hashtable<String, String> extractExif(byte[] jpegData)
	{
		return extractExif(DEFAULT_EXIF_TAGS, jpegData);
	}


	/**
	 * Extract EXIF attributes from JPEG data.
	 * @param tags Tag names of {@link ExifInterface} to extract.
	 * @param jpegData JPEG data.
	 * @return Attribute values by tag name, missing attributes are skipped, or null if EXIF cannot be read.
	 */
	public static Hashtable<String, String> extractExif(Collection<String> tags, byte[] jpegData)
	{
		if(tags == null || jpegData == null)
			return null;
		try
		{
			ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpegData));
			Hashtable<String, String> result = new Hashtable<>();
			for(String tag : tags)
			{
				String value = exif.getAttribute(tag);
				if(value != null)
					result.put(tag, value);
			}
			return result;
		}
		catch(IOException ex)
		{
			LOG.E(TAG, "extractExif() - Cannot read EXIF", ex);
			return null;
		}
	}


	// Find nearest size (in long side and short side) among candidates, ratio and allowLarger as in findNearestSize_ImagingSize().
	private static int findNearestSizeIndex(int width, int height, int[] candidateWidths, int[] candidateHeights, AspectRatio aspectRatio, Boolean allowLarger)
	{
		int targetLong = Math.max(width, height);
		int targetShort = Math.min(width, height);
		int nearestIndex = -1;
		long nearestDistance = Long.MAX_VALUE;
		int nearestLargerIndex = -1;
		long nearestLargerDistance = Long.MAX_VALUE;
		for(int i = 0 ; i < candidateWidths.length ; ++i)
		{
			int w = candidateWidths[i];
			int h = candidateHeights[i];
			if(aspectRatio != null && AspectRatio.getAspectRatio(w, h) != aspectRatio)
				continue;
			int candidateLong = Math.max(w, h);
			int candidateShort = Math.min(w, h);
			long distance = Math.abs(candidateLong - targetLong) + Math.abs(candidateShort - targetShort);
			if(candidateLong <= targetLong && candidateShort <= targetShort)
			{
				if(distance < nearestDistance)
				{
					nearestDistance = distance;
					nearestIndex = i;
				}
			}
			else if(distance < nearestLargerDistance)
			{
				nearestLargerDistance = distance;
				nearestLargerIndex = i;
			}
		}
		if(Boolean.FALSE.equals(allowLarger))
			return nearestIndex;
		if(Boolean.TRUE.equals(allowLarger))
			return (nearestLargerDistance < nearestDistance ? nearestLargerIndex : nearestIndex);
		return (nearestIndex >= 0 ? nearestIndex : nearestLargerIndex);
	}


	/**
	 * Find nearest camera size.
	 * @param width Target width.
	 * @param height Target height.
	 * @param sizes Candidate sizes.
	 * @param allowLarger False to accept sizes not larger than target only, true to accept any size,
	 * null to prefer sizes not larger than target but accept larger ones if there is none.
	 * @return Nearest size, or null if nothing is acceptable.
	 */
	public static Camera.Size findNearestSize(int width, int height, List<Camera.Size> sizes, Boolean allowLarger)
	{
		if(sizes == null || sizes.isEmpty())
			return null;
		int[] widths = new int[sizes.size()];
		int[] heights = new int[widths.length];
		for(int i = widths.length - 1 ; i >= 0 ; --i)
		{
			widths[i] = sizes.get(i).width;
			heights[i] = sizes.get(i).height;
		}
		int index = findNearestSizeIndex(width, height, widths, heights, null, allowLarger);
		return (index >= 0 ? sizes.get(index) : null);
	}


	/**
	 * Find nearest size.
	 * @param size Target size.
	 * @param sizes Candidate sizes.
	 * @param allowLarger False to accept sizes not larger than target only, true to accept any size.
	 * @return Nearest size, or null if nothing is acceptable.
	 */
	public static Size findNearestSize(Size size, List<Size> sizes, boolean allowLarger)
	{
		return findNearestSize_ImagingSize(size.width, size.height, sizes, null, allowLarger);
	}


	/**
	 * Find nearest size with given aspect ratio.
	 * @param size Target size.
	 * @param sizes Candidate sizes.
	 * @param aspectRatio Aspect ratio of acceptable sizes, or null for any ratio.
	 * @param allowLarger False to accept sizes not larger than target only, true to accept any size.
	 * @return Nearest size, or null if nothing is acceptable.
	 */
	public static Size findNearestSize(Size size, List<Size> sizes, AspectRatio aspectRatio, boolean allowLarger)
	{
		return findNearestSize_ImagingSize(size.width, size.height, sizes, aspectRatio, allowLarger);
	}


	/**
	 * Find size with given aspect ratio whose pixel count is nearest to the target.
	 * @param pixelCount Target pixel count (width x height).
	 * @param sizes Candidate sizes.
	 * @param aspectRatio Aspect ratio of acceptable sizes, or null for any ratio.
	 * @param allowLarger False to accept sizes not larger than target only, true to accept any size.
	 * @return Nearest size, or null if nothing is acceptable.
	 */
	public static Size findNearestSize(int pixelCount, List<Size> sizes, AspectRatio aspectRatio, boolean allowLarger)
	{
		if(sizes == null)
			return null;
		Size nearest = null;
		long nearestDistance = Long.MAX_VALUE;
		for(Size size : sizes)
		{
			if(aspectRatio != null && AspectRatio.getAspectRatio(size.width, size.height) != aspectRatio)
				continue;
			long pixels = (long)size.width * size.height;
			if(!allowLarger && pixels > pixelCount)
				continue;
			long distance = Math.abs(pixels - pixelCount);
			if(distance < nearestDistance)
			{
				nearestDistance = distance;
				nearest = size;
			}
		}
		return nearest;
	}


	/**
	 * Find nearest size.
	 * @param width Target width.
	 * @param height Target height.
	 * @param sizes Candidate sizes.
	 * @param allowLarger False to accept sizes not larger than target only, true to accept any size,
	 * null to prefer sizes not larger than target but accept larger ones if there is none.
	 * @return Nearest size, or null if nothing is acceptable.
	 */
	public static Size findNearestSize_ImagingSize(int width, int height, List<Size> sizes, Boolean allowLarger)
	{
		return findNearestSize_ImagingSize(width, height, sizes, null, allowLarger);
	}


	/**
	 * Find nearest size with given aspect ratio.
	 * Sizes are compared by long side and short side, so portrait and landscape sizes match each other.
	 * @param width Target width.
	 * @param height Target height.
	 * @param sizes Candidate sizes.
	 * @param aspectRatio Aspect ratio of acceptable sizes, or null for any ratio.
	 * @param allowLarger False to accept sizes not larger than target only, true to accept any size,
	 * null to prefer sizes not larger than target but accept larger ones if there is none.
	 * @return Nearest size, or null if nothing is acceptable.
	 */
	public static Size findNearestSize_ImagingSize(int width, int height, List<Size> sizes, AspectRatio aspectRatio, Boolean allowLarger)
	{
		if(sizes == null || sizes.isEmpty())
			return null;
		int[] widths = new int[sizes.size()];
		int[] heights = new int[widths.length];
		for(int i = widths.length - 1 ; i >= 0 ; --i)
		{
			widths[i] = sizes.get(i).width;
			heights[i] = sizes.get(i).height;
		}
		int index = findNearestSizeIndex(width, height, widths, heights, aspectRatio, allowLarger);
		return (index >= 0 ? sizes.get(index) : null);
	}


	// Convert EXIF orientation value to degrees.
	private static int getDegreesFromExifOrientation(int orientation)
	{
		switch(orientation)
		{
			case ExifInterface.ORIENTATION_ROTATE_90:
			case ExifInterface.ORIENTATION_TRANSPOSE:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
			case ExifInterface.ORIENTATION_TRANSVERSE:
				return 270;
			default:
				return 0;
		}
	}


	/**
	 * Get clockwise rotation of JPEG image which is written in EXIF.
	 * @param jpegData JPEG data.
	 * @return Rotation in degrees (0, 90, 180 or 270), 0 if there is no orientation.
	 */
	public static int getJpegImageOrientation(byte[] jpegData)
	{
		if(jpegData == null)
			return 0;
		try
		{
			ExifInterface exif = new ExifInterface(new ByteArrayInputStream(jpegData));
			return getDegreesFromExifOrientation(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
		}
		catch(IOException ex)
		{
			LOG.E(TAG, "getJpegImageOrientation() - Cannot read EXIF", ex);
			return 0;
		}
	}


	/**
	 * Get pixel size of encoded image.
	 * @param imageData Encoded image data, e.g. JPEG.
	 * @return Size, empty if image cannot be decoded.
	 */
	public static Size getPixelSize(byte[] imageData)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		if(imageData != null)
			BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
		return new Size(Math.max(0, options.outWidth), Math.max(0, options.outHeight));
	}


	/**
	 * Get pixel size of image file.
	 * @param filePath Image file path.
	 * @return Size, empty if image cannot be decoded.
	 */
	public static Size getPixelSize(Path filePath)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath.getFullPath(), options);
		return new Size(Math.max(0, options.outWidth), Math.max(0, options.outHeight));
	}


	/**
	 * Get bounds of image scaled with its aspect ratio to fit in and centered in given bounds.
	 * @param left Left of bounds.
	 * @param top Top of bounds.
	 * @param right Right of bounds.
	 * @param bottom Bottom of bounds.
	 * @param imageWidth Image width.
	 * @param imageHeight Image height.
	 * @param stretchOut True to enlarge image which is smaller than bounds, false to keep its size.
	 * @return Image bounds.
	 */
	public static Rect getRatioStretchBounds(int left, int top, int right, int bottom, int imageWidth, int imageHeight, boolean stretchOut)
	{
		Size size = getRatioStretchSize(right - left, bottom - top, imageWidth, imageHeight, stretchOut);
		int x = left + (right - left - size.width) / 2;
		int y = top + (bottom - top - size.height) / 2;
		return new Rect(x, y, x + size.width, y + size.height);
	}


	/**
	 * Get bounds of image scaled with its aspect ratio to fit in and centered in given bounds.
	 * @param bounds Bounds.
	 * @param imageSize Image size.
	 * @param stretchOut True to enlarge image which is smaller than bounds, false to keep its size.
	 * @return Image bounds.
	 */
	public static Rect getRatioStretchBounds(Rect bounds, Size imageSize, boolean stretchOut)
	{
		return getRatioStretchBounds(bounds.left, bounds.top, bounds.right, bounds.bottom, imageSize.width, imageSize.height, stretchOut);
	}


	/**
	 * Get size of image scaled with its aspect ratio to fit in given size, smaller image keeps its size.
	 * @param maxSize Maximum size.
	 * @param imageSize Image size.
	 * @return Scaled size.
	 */
	public static Size getRatioStretchSize(Size maxSize, Size imageSize)
	{
		return getRatioStretchSize(maxSize.width, maxSize.height, imageSize.width, imageSize.height, false);
	}


	/**
	 * Get size of image scaled with its aspect ratio to fit in given size.
	 * @param maxWidth Maximum width.
	 * @param maxHeight Maximum height.
	 * @param imageWidth Image width.
	 * @param imageHeight Image height.
	 * @param stretchOut True to enlarge image which is smaller than maximum size, false to keep its size.
	 * @return Scaled size.
	 */
	public static Size getRatioStretchSize(int maxWidth, int maxHeight, int imageWidth, int imageHeight, boolean stretchOut)
	{
		Size result = new Size();
		getRatioStretchSize(maxWidth, maxHeight, imageWidth, imageHeight, stretchOut, result);
		return result;
	}


	/**
	 * Get size of image scaled with its aspect ratio to fit in given size.
	 * @param maxWidth Maximum width.
	 * @param maxHeight Maximum height.
	 * @param imageWidth Image width.
	 * @param imageHeight Image height.
	 * @param stretchOut True to enlarge image which is smaller than maximum size, false to keep its size.
	 * @param result Size to receive scaled size.
	 */
	public static void getRatioStretchSize(int maxWidth, int maxHeight, int imageWidth, int imageHeight, boolean stretchOut, Size result)
	{
		if(imageWidth <= 0 || imageHeight <= 0 || maxWidth <= 0 || maxHeight <= 0)
		{
			result.set(0, 0);
			return;
		}
		double scale = Math.min((double)maxWidth / imageWidth, (double)maxHeight / imageHeight);
		if(scale > 1 && !stretchOut)
			scale = 1;
		result.set(Math.max(1, (int)Math.round(imageWidth * scale)), Math.max(1, (int)Math.round(imageHeight * scale)));
	}


	/**
	 * Map camera area (-1000 to 1000) into normalized UI area (0 to 1) for landscape UI.
	 * @param cameraArea Camera area.
	 * @return Normalized area.
	 */
	public static RectF mapFromCameraArea(Rect cameraArea)
	{
		return new RectF((cameraArea.left + 1000) / 2000f,
				(cameraArea.top + 1000) / 2000f,
				(cameraArea.right + 1000) / 2000f,
				(cameraArea.bottom + 1000) / 2000f);
	}


	/**
	 * Map camera area (-1000 to 1000) of landscape sensor into normalized UI area (0 to 1) for portrait UI, the reverse of {@link #mapToCameraAreaForPortraitUI(RectF)}.
	 * @param cameraArea Camera area.
	 * @param isFrontCamera True to also turn the area by 180 degrees as front camera areas are.
	 * @return Normalized area.
	 */
	public static RectF mapFromCameraAreaForPortraitUI(Rect cameraArea, boolean isFrontCamera)
	{
		RectF area = mapFromCameraArea(cameraArea);
		RectF result = new RectF(1 - area.bottom, area.left, 1 - area.top, area.right);
		if(isFrontCamera)
			result.set(1 - result.right, 1 - result.bottom, 1 - result.left, 1 - result.top);
		return result;
	}


	/**
	 * Map normalized UI area (0 to 1) into camera area (-1000 to 1000) for landscape UI.
	 * @param area Normalized area.
	 * @return Camera area.
	 */
	public static Rect mapToCameraArea(RectF area)
	{
		return new Rect(Math.round(area.left * 2000 - 1000),
				Math.round(area.top * 2000 - 1000),
				Math.round(area.right * 2000 - 1000),
				Math.round(area.bottom * 2000 - 1000));
	}


	/**
	 * Map normalized UI area (0 to 1) of portrait UI into camera area (-1000 to 1000) of landscape sensor which is turned by 90 degrees clockwise.
	 * @param area Normalized area.
	 * @return Camera area.
	 */
	public static Rect mapToCameraAreaForPortraitUI(RectF area)
	{
		// UI Y axis runs along sensor X axis, UI X axis runs against sensor Y axis
		return mapToCameraArea(new RectF(area.top, 1 - area.right, area.bottom, 1 - area.left));
	}


	/**
	 * Recycle bitmap of drawable if it is a bitmap drawable.
	 * @param drawable Drawable, can be null.
	 */
	public static void recycleDrawable(Drawable drawable)
	{
		if(!(drawable instanceof BitmapDrawable))
			return;
		Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
		if(bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();
	}


	/**
	 * Convert list of resolutions to list of their sizes.
	 * @param resolutions Resolutions.
	 * @return Sizes, empty if no resolution.
	 */
	public static List<Size> resolutionListToSizeList(List<Resolution> resolutions)
	{
		List<Size> sizes = new ArrayList<>();
		if(resolutions != null)
		{
			for(Resolution resolution : resolutions)
				sizes.add(new Size(resolution.getWidth(), resolution.getHeight()));
		}
		return sizes;
	}


	/**
	 * Rotate bitmap clockwise, source bitmap is kept.
	 * @param bitmap Source bitmap.
	 * @param degrees Rotation in degrees.
	 * @return Rotated bitmap, or source bitmap if no rotation.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees)
	{
		return rotateBitmap(bitmap, degrees, false);
	}


	/**
	 * Rotate bitmap clockwise.
	 * @param bitmap Source bitmap.
	 * @param degrees Rotation in degrees.
	 * @param recycleSource True to recycle source bitmap after rotating.
	 * @return Rotated bitmap, or source bitmap if no rotation.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees, boolean recycleSource)
	{
		return rotateBitmap(bitmap, degrees, recycleSource, null, false);
	}


	/**
	 * Crop, mirror and rotate bitmap clockwise.
	 * @param bitmap Source bitmap.
	 * @param degrees Rotation in degrees.
	 * @param recycleSource True to recycle source bitmap after creating result.
	 * @param cropRect Area of source bitmap to keep, or null for whole bitmap.
	 * @param mirror True to mirror horizontally before rotating.
	 * @return Result bitmap, or source bitmap if nothing to change.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees, boolean recycleSource, Rect cropRect, boolean mirror)
	{
		if(bitmap == null)
			return null;
		degrees = ((degrees % 360) + 360) % 360;
		Rect sourceRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		if(cropRect != null && !sourceRect.intersect(cropRect))
		{
			LOG.E(TAG, "rotateBitmap() - Crop area " + cropRect + " is out of bitmap");
			return bitmap;
		}
		if(degrees == 0 && !mirror && sourceRect.width() == bitmap.getWidth() && sourceRect.height() == bitmap.getHeight())
			return bitmap;
		Matrix matrix = new Matrix();
		if(mirror)
			matrix.postScale(-1, 1);
		matrix.postRotate(degrees);
		Bitmap result = Bitmap.createBitmap(bitmap, sourceRect.left, sourceRect.top, sourceRect.width(), sourceRect.height(), matrix, true);
		if(recycleSource && result != bitmap)
			bitmap.recycle();
		return result;
	}


	/**
	 * Convert YVU 420 semi-planar (NV21) image to bitmap.
	 * @param data Image data.
	 * @param width Image width.
	 * @param height Image height.
	 * @param degrees Clockwise rotation to apply.
	 * @param mirror True to mirror horizontally before rotating.
	 * @return Bitmap, or null if image cannot be converted.
	 */
	public static Bitmap yvu420spToBitmap(byte[] data, int width, int height, int degrees, boolean mirror)
	{
		YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		if(!yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, stream))
		{
			LOG.E(TAG, "yvu420spToBitmap() - Fail to convert image");
			return null;
		}
		byte[] jpegData = stream.toByteArray();
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
		return rotateBitmap(bitmap, degrees, true, null, mirror);
	}
}
