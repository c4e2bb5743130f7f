package com.htc.camera2.imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;

import com.htc.camera2.CameraApplication;
import com.htc.camera2.LOG;
import com.htc.camera2.MediaDataRetriever;
import com.htc.camera2.R;
import com.htc.camera2.debug.Debugger;

import java.lang.reflect.Method;

/**
 * Provides support functions for creating thumbnail image.
 */
public final class ThumbnailUtility
{
	// Constants
	private static final String TAG = "ThumbnailUtility";

	/**
	 * Creates a thumbnail for a media file. 
	 * @param filePath The absolute path of the file from which the thumbnail must be created.
	 * @param mediaType Media type.
	 * @return A Bitmap containing the thumbnail, or null if one could not be created.
	 */
	public static Bitmap createThumbnailImage(String filePath, MediaType mediaType) throws Exception
	{
		// Delegates with rotation 0, so the thumbnail comes back unrotated.
		return createThumbnailImage(filePath, mediaType, 0);
	}

	/**
	 * Creates a thumbnail for a media file. 
	 * @param filePath The absolute path of the file from which the thumbnail must be created.
	 * @param mediaType Media type.
	 * @param rotation Rotation that can be 0, 90, 180 and 270. 0 doesn't need to rotate. Video thumbnails are not rotated.
	 * @return A Bitmap containing the thumbnail, or null if one could not be created.
	 */
	public static Bitmap createThumbnailImage(String filePath, MediaType mediaType, int rotation) throws Exception
	{
		// check file path
		if (filePath == null)
		{
			Debugger.printArgumentNullLog("filePath");
			throw new IllegalArgumentException();
		}
		else if (mediaType == null)
		{
			Debugger.printArgumentNullLog("mediaType");
			throw new IllegalArgumentException();
		}
		LOG.V(TAG, "createThumbnailImage() - MediaType: ", mediaType);
		Bitmap thumb = null;
		int typeInt = 3;
		
		// Unknown types leave thumb null, and the rotation step then returns null for any accepted
		// rotation.
		switch(mediaType)
		{
			case MEDIA_TYPE_IMAGE:
			case MEDIA_TYPE_ZOE_IMAGE:
				thumb = createImageThumbnailByReflection(filePath, typeInt);
				break;
				
			case MEDIA_TYPE_ZOE_VIDEO:
				MediaDataRetriever mediaDataRetriever = new MediaDataRetriever(filePath);
				thumb = createZoeThumbnailImage(mediaDataRetriever);
				// The retriever is released once the cover thumbnail has been built.
				mediaDataRetriever.release();
				break;
				
			case MEDIA_TYPE_VIDEO:
				// Video thumbnails return here, so the rotation switch below never applies to
				// them.
				return ThumbnailUtils.createVideoThumbnail(filePath, 3);
			
			case MEDIA_TYPE_UNKNOWN:
				
			default:
				break;
		}
		// Only 0, 90, 180 and 270 are accepted; any other value recycles the thumbnail and throws.
		switch (rotation)
		{
			case 0:
				break;
			case 90:
			case 180:
			case 270:
				if (thumb != null)
				{
					// create matrix
					Matrix matrix = new Matrix();
					// createBitmap computes the bounds of the rotated image, so 90 and 270 swap
					// width and height.
					matrix.postRotate(rotation);
					// create a new bitmap
					Bitmap rotatedThumb = Bitmap.createBitmap(thumb, 0, 0,
							thumb.getWidth(), thumb.getHeight(), matrix, true);
					// dispose original thumb and replace with rotated thumb
					thumb.recycle();
					thumb = rotatedThumb;
				}
				break;
			default:
				if (thumb != null)
				{
					thumb.recycle();
				}
				throw new IllegalArgumentException();
		}
		// return
		return thumb;
	}
	/**
	 * Create thumbnail image from JPEG image data.
	 * @param jpegData Byte data in JPEG format.
	 * @param imageSize Expected image size.
	 * @param thumbSize Expected thumbnail size.
	 * @return Thumbnail bitmap instance, or null if failed to create thumbnail.
	 */
	public static Bitmap createThumbnailImage(byte[] jpegData, Size imageSize, Size thumbSize)
	{
		// Rotation is taken from the orientation stored in the JPEG data itself.
		return createThumbnailImage(jpegData, imageSize, thumbSize, ImageUtility.getJpegImageOrientation(jpegData));
	}
	/**
	 * Create thumbnail image from JPEG image data.
	 * @param jpegData Byte data in JPEG format.
	 * @param imageSize Expected image size.
	 * @param thumbSize Expected thumbnail size.
	 * @param rotation Rotation of image in degree.
	 * @return Thumbnail bitmap instance, or null if failed to create thumbnail.
	 */
	public static Bitmap createThumbnailImage(byte[] jpegData, Size imageSize, Size thumbSize, int rotation)
	{
		// get argument
		if (imageSize == null)
		{
			Debugger.printArgumentNullLog("imageSize");
			// Null sizes return null here instead of throwing, unlike the file-path overloads.
			return null;
		}
		else if (thumbSize == null)
		{
			Debugger.printArgumentNullLog("thumbSize");
			return null;
		}

		// create thumbnail
		return createThumbnailImage(jpegData, imageSize.width, imageSize.height, thumbSize.width, thumbSize.height, rotation);
	}
	/**
	 * Create thumbnail image from JPEG image data.
	 * @param jpegData Byte data in JPEG format.
	 * @param originalImageWidth Original image width.
	 * @param originalImageHeight Original image height.
	 * @param thumbWidth Expected thumbnail width.
	 * @param thumbHeight Expected thumbnail height.
	 * @return Thumbnail bitmap instance, or null if failed to create thumbnail.
	 */
	public static Bitmap createThumbnailImage(byte[] jpegData, int originalImageWidth, int originalImageHeight, int thumbWidth, int thumbHeight)
	{
		return createThumbnailImage(jpegData, originalImageWidth, originalImageHeight, thumbWidth, thumbHeight, ImageUtility.getJpegImageOrientation(jpegData));
	}
	/**
	 * Create thumbnail image from JPEG image data.
	 * @param jpegData Byte data in JPEG format.
	 * @param originalImageWidth Original image width.
	 * @param originalImageHeight Original image height.
	 * @param thumbWidth Expected thumbnail width.
	 * @param thumbHeight Expected thumbnail height.
	 * @param rotation Rotation of image in degree.
	 * @return Thumbnail bitmap instance, or null if failed to create thumbnail.
	 */
	public static Bitmap createThumbnailImage(byte[] jpegData, int originalImageWidth, int originalImageHeight, int thumbWidth, int thumbHeight, int rotation)
	{
		// Delegates with mirroring off.
		return createThumbnailImage(jpegData, originalImageWidth, originalImageHeight, thumbWidth, thumbHeight, rotation, false);
	}
	/**
	 * Create thumbnail image from JPEG image data.
	 * @param jpegData Byte data in JPEG format.
	 * @param originalImageWidth Original image width.
	 * @param originalImageHeight Original image height.
	 * @param thumbWidth Expected thumbnail width.
	 * @param thumbHeight Expected thumbnail height.
	 * @param rotation Rotation of image in degree.
	 * @param mirror Whether to mirror the result thumbnail image or not.
	 * @return Thumbnail bitmap instance, or null if failed to create thumbnail.
	 */
	public static Bitmap createThumbnailImage(byte[] jpegData, int originalImageWidth, int originalImageHeight, int thumbWidth, int thumbHeight, int rotation, boolean mirror)
	{
		// check argument
		if(jpegData == null)
		{
			Debugger.printArgumentNullLog("jpegData");
			return null;
		}
		// check thumbnail size
		if(thumbWidth <= 0 || thumbHeight <= 0)
		{
			// Non-positive targets are rejected before any decoding work is done.
			LOG.E(TAG, "createThumbnailImage() - Invalid thumbnail size");
			return null;
		}
		
		// create thumbnail
		BitmapFactory.Options o = new BitmapFactory.Options(); 
		
		// get original image size if necessary
		if(originalImageWidth <= 0 || originalImageHeight <= 0) 
		{
			// A bounds-only decode reads the size without allocating pixels; the flag is reset
			// afterwards so the real decode below returns a bitmap.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, o);
			originalImageWidth = o.outWidth;
			originalImageHeight = o.outHeight;
			o.inJustDecodeBounds = false;
			// A zero size here means the data could not be read as an image.
			if (originalImageWidth <= 0 || originalImageHeight <= 0)
			{
				LOG.E(TAG, "createThumbnailImage() - Cannot get image size");
				return null;
			}
		}
		
		// create thumbnail
		Bitmap thumb = null;
		try
		{
			// Images already within the target are decoded at full size, with inSampleSize left at
			// its default.
			if(originalImageWidth > thumbWidth || originalImageHeight > thumbHeight)
			{
				// get scale
				double ratio_width = ((double)originalImageWidth)/((double)thumbWidth);
				double ratio_height = ((double)originalImageHeight)/((double)thumbHeight);
				double min_ratio = Math.min(ratio_width, ratio_height);
				// Finds the smallest power of two, at least 2, that is not below the smaller
				// ratio, then halves it, so the decoded image is never smaller than the target.
				// E.g. 4000 x 3000 to 200 x 150 gives ratios 20 and 20, then 32, then inSampleSize
				// 16, which decodes to about 250 x 187. A ratio of 2 or less gives inSampleSize 1.
				double ratio_sample = 2;
				while (!(ratio_sample >= min_ratio)) {
					ratio_sample *= 2;
				}
				o.inSampleSize = ((int)ratio_sample) >> 1;	// make sure the image size is bigger then thumb size.
			}
			
			// decode in RGB_565
			o.inPreferredConfig = Bitmap.Config.RGB_565;
			// create bitmap
			thumb = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length, o);
			
			// extract thumbnail
			if(thumb.getWidth() > thumbWidth || thumb.getHeight() > thumbHeight) 
			{
				// If the aspect ratios differ by less than 3% either way, the bitmap is stretched
				// to the target; otherwise extractThumbnail scales and crops it to the target's
				// proportions. E.g. 250 x 187 against 200 x 150 gives about 1.003, so it is
				// stretched.
				float ratio_thumb = ((float)thumb.getWidth()) / ((float)thumb.getHeight());	
				float ratio_final = ((float)thumbWidth / (float)thumbHeight);		
				float ratio_result = ratio_thumb/ratio_final;						

				if(ratio_result > 0.97 && ratio_result < 1.03) 
				{
					thumb = Bitmap.createScaledBitmap(thumb, thumbWidth, thumbHeight, true);
				} 
				else 
				{
					// will chops the thumb if given a wrong width/height
					thumb = ThumbnailUtils.extractThumbnail(thumb, thumbWidth, thumbHeight);
				}
			}
			
			// Rotation is applied before the mirror, so the flip is horizontal in the already
			// rotated image.
			if(rotation != 0 || mirror)
			{
				// prepare matrix
				Matrix matrix = new Matrix();
				if(rotation != 0)
				{
					matrix.postRotate(rotation);
				}
				// mirror thumbnail
				if (mirror)
				{
					matrix.postScale(-1, 1);
				}
				// create a new bitmap
				Bitmap rotatedThumb = Bitmap.createBitmap(thumb, 0, 0, thumb.getWidth(), thumb.getHeight(), matrix, true);
				// dispose original thumb and replace with rotated thumb
				thumb.recycle();
				thumb = rotatedThumb;
			}
		}
		catch(Throwable t)
		{
			// Any failure, including a null decode result or running out of memory, yields null
			// instead of propagating.
			LOG.E(TAG, "createThumbnailImage() - Cannot create thumbnail image", t);
			thumb = null;
		}
		
		// return thumbnail
		return thumb;
	}
	/**
	 * Creates a thumbnail image from a ZOE video file. 
	 * <p>If the given MetadataRetriever is null or released, this method will throw {@link IllegalArgumentException}.</p>
	 * @param metadataRetriever The MetadataRetriever for the thumbnail to be created.
	 * @return A Bitmap containing the ZOE thumbnail for the file, or null if one could not be created.
	 */
	public static Bitmap createZoeThumbnailImage(MediaDataRetriever metadataRetriever)
	{
		Bitmap thumbnail = null;
		
		// check the given MetadataRetriever
		if(metadataRetriever == null || metadataRetriever.isReleased())
		{
			LOG.E(TAG, "createZoeThumbnailImage() - MediaDataRetriever is null or released");
			throw new IllegalArgumentException();
		}
		// create
		CameraApplication application = CameraApplication.current();
		// The target size comes from dimension resources, in pixels for the current display.
		int thumbWidth = application.getResources().getDimensionPixelSize(R.dimen.thumbnail_width);
		int thumbHeight = application.getResources().getDimensionPixelSize(R.dimen.thumbnail_height);
		
		byte[] shotJpeg = metadataRetriever.getZoeCoverJpeg();
		Size imageSize = metadataRetriever.getZoePhotoSize();

		if (imageSize == null)
		{
			LOG.E(TAG, "createZoeThumbnailImage() - imageSize is null, skip the thumbnail creating process");
		}
		else
		{
			LOG.V(TAG, "createZoeThumbnailImage() from HtcWrapHtcMediaMetadataRetriever, ready to create Thumbnail");

			// The stored photo size skips the bounds decode, though a non-positive value there
			// makes the callee read the size from the JPEG. A null cover JPEG gives null.
			thumbnail = createThumbnailImage(shotJpeg, imageSize.width, imageSize.height, thumbWidth, thumbHeight);
		}
		//return the ZOE thumbnail for the file, or null if one could not be created
		return thumbnail;
	}
	/// Represents the media data type.
	public enum MediaType
	{
		/**
		 * Represents the image data type.
		 */
		MEDIA_TYPE_IMAGE,
		/**
		 * Represents the video data type.
		 */
		MEDIA_TYPE_VIDEO,
		/**
		 * Represents the ZOE video data type.
		 */
		MEDIA_TYPE_ZOE_VIDEO,
		/**
		 * Represents the ZOE image data type.
		 */
		MEDIA_TYPE_ZOE_IMAGE,
		/**
		 * Represents unknown data type.
		 */
		MEDIA_TYPE_UNKNOWN
	}
	
	// create image thumbnail, returns null on failure
	public static Bitmap createImageThumbnailByReflection(String filePath, int miniThumbSize)
	{
		// call the hidden ThumbnailUtils.createImageThumbnail through reflection
		LOG.V(TAG, "createImageThumbnailByReflection() - start");
		Bitmap bitmap = null;
		try 
		{
			// Looks up the non-public createImageThumbnail(String, int) at run time; if it is
			// missing or fails, the exception is logged and null is returned.
			Method method = ThumbnailUtils.class.getDeclaredMethod("createImageThumbnail", String.class, Integer.TYPE); 
			method.setAccessible(true); 
			bitmap = (Bitmap) method.invoke(null, filePath, miniThumbSize); 
		} 
		catch (Exception ex) 
		{ 
			LOG.E(TAG, "createImageThumbnailByReflection() - Error occurs", ex); 
		}
		return bitmap;
	}
}
