/*
 * Checks ThumbnailUtility and ImageUtility on generated JPEGs. Thumbnails are scaled or centre cut
 * to the target and turned by EXIF orientation. Nearest-size searches pick from a fixed list of
 * sizes. rotateBitmap crops to a rectangle clipped to the bitmap and then turns the result.
 */
package com.htc.camera2.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.htc.camera2.AspectRatio;
import com.htc.camera2.exif.ExifInterface;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Thumbnails of captured photos, and the size fitting, cropping and turning that capture modes use. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThumbnailTest
{
	private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// JPEG of width x height: a red band on the left, a blue band on the right (each width / 8), green between
	private static byte[] jpeg(int width, int height) throws Exception
	{
		// For width 160 the red band is x < 20 and the blue band is x >= 140.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; ++x)
		{
			for (int y = 0; y < height; ++y)
				image.setRGB(x, y, x < width / 8 ? RED : x >= width - width / 8 ? BLUE : GREEN);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	private static void assertColor(int expected, int actual)
	{
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals(Integer.toHexString(actual), (expected >> shift) & 0xFF, (actual >> shift) & 0xFF, 24);
	}

	@Test
	public void thumbnailIsFittedToTargetAndTurnedByExifOrientation() throws Exception
	{
		byte[] jpeg = jpeg(400, 300);
		// same shape: scaled to the target; other shape: centre cut to it
		Bitmap thumb = ThumbnailUtility.createThumbnailImage(jpeg, new Size(0, 0), new Size(100, 75));
		assertEquals(100, thumb.getWidth());
		assertEquals(75, thumb.getHeight());
		// A square target from a 4:3 source gives a 100 x 100 cut.
		thumb = ThumbnailUtility.createThumbnailImage(jpeg, 400, 300, 100, 100, 0);
		assertEquals(100, thumb.getWidth());
		assertEquals(100, thumb.getHeight());

		// orientation 6 in the EXIF turns the thumbnail by 90 degrees
		ExifInterface exif = new ExifInterface();
		exif.setTag(exif.buildTag(ExifInterface.TAG_ORIENTATION, 6));
		File rotated = folder.newFile();
		exif.writeExif(jpeg, rotated.getPath());
		thumb = ThumbnailUtility.createThumbnailImage(Files.readAllBytes(rotated.toPath()), new Size(400, 300), new Size(100, 75));
		// Orientation 6 swaps width and height, so 100 x 75 becomes 75 x 100.
		assertEquals(75, thumb.getWidth());
		assertEquals(100, thumb.getHeight());

		assertNull(ThumbnailUtility.createThumbnailImage(null, 400, 300, 100, 75));
		// Null data, or a target width of zero, gives null instead of a bitmap.
		assertNull(ThumbnailUtility.createThumbnailImage(jpeg, 400, 300, 0, 75));
		try
		{
			ThumbnailUtility.createThumbnailImage(rotated.getPath(), ThumbnailUtility.MediaType.MEDIA_TYPE_IMAGE, 45);
			fail();
		}
		catch (Exception expected)
		{
			// The class is compared exactly, so a subclass of IllegalArgumentException would fail.
			assertEquals(IllegalArgumentException.class, expected.getClass());
		}
	}

	@Test
	public void nearestSizeKeepsWithinTargetAndCropIsTurned() throws Exception
	{
		List<Size> sizes = Arrays.asList(new Size(4608, 3456), new Size(2448, 3264), new Size(1920, 1080), new Size(1600, 1200));
		// long and short sides are compared, so a portrait size fits a landscape target
		assertEquals(sizes.get(1), ImageUtility.findNearestSize_ImagingSize(3300, 2500, sizes, false));
		// Only 4:3 sizes within 2000 x 1500 count. 2448 x 3264 is 4:3 but too large, which leaves
		// 1600 x 1200.
		assertEquals(sizes.get(3), ImageUtility.findNearestSize_ImagingSize(2000, 1500, sizes, AspectRatio.Ratio_4x3, false));
		assertNull(ImageUtility.findNearestSize_ImagingSize(1000, 700, sizes, false));
		// With false, no size fits within 1000 x 700 and the result is null. With null as the last
		// argument, 1600 x 1200 comes back instead.
		assertEquals(sizes.get(3), ImageUtility.findNearestSize_ImagingSize(1000, 700, sizes, null));
		// With true, 4608 x 3456 is chosen although it exceeds 4500 x 3400.
		assertEquals(sizes.get(0), ImageUtility.findNearestSize(new Size(4500, 3400), sizes, AspectRatio.Ratio_4x3, true));
		// Compared by pixel count: 1920 x 1080 = 2073600 is nearest to 2500000, ahead of 1600 x
		// 1200 = 1920000.
		assertEquals(sizes.get(2), ImageUtility.findNearestSize(2500000, sizes, null, false));

		byte[] jpeg = jpeg(160, 40);
		Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		Bitmap cropped = ImageUtility.rotateBitmap(bitmap, 0, false, new Rect(140, 0, 200, 40), false);
		// The rectangle from 140 to 200 is clipped to the 160-pixel bitmap, which leaves the
		// 20-pixel blue band.
		assertEquals(20, cropped.getWidth());
		assertColor(BLUE, cropped.getPixel(10, 20));
		Bitmap turned = ImageUtility.rotateBitmap(bitmap, -90, false, new Rect(0, 0, 80, 40), false);
		assertEquals(40, turned.getWidth());
		// Turning by -90 makes the 80 x 40 crop 40 x 80.
		assertEquals(80, turned.getHeight());
		// A full turn with a rectangle wholly outside the bitmap returns the very same bitmap
		// object.
		assertSame(bitmap, ImageUtility.rotateBitmap(bitmap, 360, false, new Rect(200, 0, 300, 40), false));
	}
}
