/*
 * Runs the panorama, selfie panorama and dual camera refocus engines on small synthetic frames,
 * checking return codes, output sizes and parameter checks. The panorama stitcher works on a
 * native heap borrowed from CameraApplication and is initialized, fed and finalized once per pass.
 * The selfie stitcher is called in the order initialize, start, attach, end, clip and save. The
 * refocus engine takes a parameter object holding three YUV images and returns a disparity map.
 */
package com.htc.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.htc.camera2.DualCam.DualCamEngine;
import com.htc.camera2.DualCam.DualCamRefocusParams;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.selfiepanorama.SelfiePanoramaStitcher;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The panorama, selfie panorama and dual camera refocus jobs, through their engines' Java classes. */
@RunWith(RobolectricTestRunner.class)
public class NativeEnginesTest
{
	/**
	 * The return code that every SelfiePanoramaStitcher call gives once finish has removed its
	 * native object.
	 */
	private static final int NO_OBJECT = -2147483646;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void panoramaStitchesAlongTheSweepDirection() throws Exception
	{
		CameraApplication application = CameraApplication.current();
		// The shared native buffer is locked for the whole test and handed back in the finally
		// block, even when an assertion fails.
		long heap = application.lockSharedLargeNativeBuffer();
		// One 64x48 frame made of a 3072-byte luma plane plus a half-size chroma plane, 4608 bytes
		// in all, every byte zero.
		byte[] frame = new byte[64 * 48 * 3 / 2];
		try
		{
			// a source locked in landscape sweeps down, any other to the right
			for (boolean lockedLandscape : new boolean[] { false, true })
			{
				// Each pass initializes the stitcher again because finalizeStitcher at its end
				// closes the previous run.
				assertTrue(PanoramaStitcher.initialize(heap, CameraApplication.SHARED_LARGE_NATIVE_BUFFER_SIZE));
				int first = PanoramaStitcher.attachImage(frame, 64, 48, UIRotation.Portrait, 320, 48, null, lockedLandscape, true);
				int second = PanoramaStitcher.attachImage(frame, 64, 48, UIRotation.Portrait, 320, 48, null, lockedLandscape, true);
				assertEquals(PanoramaStitcher.ATTACH_IMAGE_RETURN_VALUE_ATTACH_SUCCESS | PanoramaStitcher.ATTACH_IMAGE_RETURN_VALUE_DIRECTION_NO, first);
				assertEquals(PanoramaStitcher.ATTACH_IMAGE_RETURN_VALUE_ATTACH_SUCCESS | (lockedLandscape
						? PanoramaStitcher.ATTACH_IMAGE_RETURN_VALUE_DIRECTION_DOWN : PanoramaStitcher.ATTACH_IMAGE_RETURN_VALUE_DIRECTION_RIGHT), second);
				BufferedImage stitched = ImageIO.read(new ByteArrayInputStream(PanoramaStitcher.getImage()));
				// Two 64x48 frames side by side give 128x48 for a right sweep; stacked, they give
				// 64x96 for a down sweep.
				assertEquals(lockedLandscape ? 64 : 128, stitched.getWidth());
				assertEquals(lockedLandscape ? 96 : 48, stitched.getHeight());
				PanoramaStitcher.finalizeStitcher();
			}
		}
		finally
		{
			application.unlockSharedLargeNativeBuffer(heap);
		}
	}

	@Test
	public void selfiePanoramaSavesClippedOutputAndRefusesCallsAfterFinish() throws Exception
	{
		SelfiePanoramaStitcher stitcher = new SelfiePanoramaStitcher();
		SelfiePanoramaStitcher.InitParam param = new SelfiePanoramaStitcher.InitParam();
		// Preview and still frames are 32x24, and the output is 96x24, three frame widths wide.
		param.preview_width = param.still_width = 32;
		param.preview_height = param.still_height = 24;
		param.dst_img_width = param.preview_img_width = 96;
		param.dst_img_height = param.preview_img_height = 24;
		param.angle_of_view_degree = 60;
		param.use_threshold = 20;
		assertEquals(0, stitcher.initialize(param, new int[1]));
		assertEquals(0, stitcher.start());

		// no shot yet: the error code comes back and the rectangle is emptied
		Rect rect = new Rect(1, 2, 3, 4);
		assertNotEquals(0, stitcher.getClippingRect(rect));
		assertEquals(new Rect(), rect);

		int[] imageId = { -1 }, status = { -1 };
		byte[] motion = new byte[256];
		assertEquals(0, stitcher.attachPreview(new byte[32 * 24 * 3 / 2], 0, imageId, motion, status, null));
		assertEquals(0, imageId[0]);
		ByteBuffer motionBuffer = ByteBuffer.allocateDirect(motion.length).put(motion);
		// The still image is attached under the id the preview attach returned, and its motion
		// bytes are passed in a direct buffer.
		assertEquals(0, stitcher.attachStillImageRaw(ByteBuffer.allocateDirect(32 * 24 * 3 / 2), imageId[0], motionBuffer));
		assertEquals(0, stitcher.end());
		assertEquals(0, stitcher.getClippingRect(rect));
		// After end the clip is the 32-pixel-wide middle third of the 96-pixel output, and the
		// saved JPEG has that width.
		assertEquals(new Rect(32, 0, 64, 24), rect);
		File output = folder.newFile();
		assertEquals(0, stitcher.saveOutputJpeg(output.getPath(), rect, 1, 0));
		assertEquals(32, ImageIO.read(output).getWidth());

		// the native object is gone after finish: every call answers without it
		assertEquals(0, stitcher.finish());
		assertEquals(NO_OBJECT, stitcher.finish());
		assertEquals(NO_OBJECT, stitcher.start());
		assertEquals(NO_OBJECT, stitcher.getClippingRect(rect));
		assertEquals(new Rect(), rect);
		assertEquals(NO_OBJECT, stitcher.saveOutputJpeg(output.getPath(), null, 1, 0));
	}

	@Test
	public void dualCamRefocusWritesRefocusedImageAndChecksParams()
	{
		int width = 32, height = 16;
		ByteBuffer y = ByteBuffer.allocateDirect(width * height), vu = ByteBuffer.allocateDirect(width * height / 2);
		for (int i = 0; i < width * height; ++i)
			y.put(i, (byte)(i * 7));
		DualCamRefocusParams params = new DualCamRefocusParams();
		params.MainImage = new HTCImage(y, vu, width, height, width, false);
		params.SubImage = new HTCImage(y, vu, width, height, width, false);
		// All three images share the same Y and VU buffers. Only the refocused image passes true
		// as the last argument.
		params.RefocusedImage = new HTCImage(y, vu, width, height, width, true);
		params.nImgWidth = params.nImgIspWidth_Main = params.nImgIspWidth_Sub = width;
		params.nImgHeight = params.nImgIspHeight_Main = params.nImgIspHeight_Sub = height;
		params.nRefocusPointX = width;
		params.nRefocusBlurLevel = 50;

		ByteBuffer disparity = new DualCamEngine().processRefocusNV21AndGetDisparityMap(params);
		// The map holds one entry per 8x8 block: 32 / 8 = 4 across and 16 / 8 = 2 down gives 8.
		assertEquals(width / 8 * height / 8, disparity.capacity());
		y.clear();
		// clear resets position and limit, so equals compares the whole 512 bytes of both buffers.
		assertEquals(y, params.RefocusedImage.PlaneY.YuvBuffer.clear());

		params.nRefocusBlurLevel = 101;
		// Blur level 50 is accepted, while 101 makes the engine return null instead of a map.
		assertNull(new DualCamEngine().processRefocusNV21AndGetDisparityMap(params));
	}
}
