package com.htc.camera2.hdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.htc.camera2.CameraNativeLibrary;
import com.htc.camera2.FakeYuvImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The HDR and photo solid (night) capture jobs: frames fed to the engine merge into the output image. */
@RunWith(RobolectricTestRunner.class)
public class HdrEnginesTest
{
	private static final int W = 32, H = 8;

	@Before
	public void loadLibraries()
	{
		CameraNativeLibrary.load();
	}

	// The engine's merge of the test frames: the average of each sample, Y at odd and even columns,
	// V and U, in the planes that the output image's NV21 (V plane) layout gives.
	private static void assertMerged(FakeYuvImage output, int evenY, int oddY, int v, int u)
	{
		for (int i = 0; i < W * H; ++i)
			assertEquals("Y " + i, i % 2 == 0 ? evenY : oddY, output.at(i));
		for (int i = W * H; i < W * H * 3 / 2 - 1; ++i)
			assertEquals("VU " + i, i % 2 == 0 ? v : u, output.at(i));
	}

	private static void assertThrows(String message, Runnable call)
	{
		try
		{
			call.run();
			fail("no exception, expected " + message);
		}
		catch (RuntimeException ex)
		{
			assertTrue(ex.getMessage(), ex.getMessage().contains(message));
		}
	}

	@Test
	public void hdrOutputIsMergeOfFedFramesAndBadInputIsRefused()
	{
		HdrEngine engine = new HdrEngine(System.currentTimeMillis(), null, null);
		assertThrows("initParam error", () -> engine.initialize(new HdrEngine.InitParam(), 8));
		assertThrows("MORPHO_HDR_STATUS_ERROR_PARAM", () -> engine.initialize(engine.m_InitParam, 8));

		// as processHDR sets it up: NV21 frames, both strides from plane 0
		engine.m_InitParam.format = HdrEngine.ImageFormat.YVU420_SEMIPLANAR.value;
		engine.m_InitParam.width = W;
		engine.m_InitParam.height = H;
		engine.m_InitParam.y_stride = W;
		engine.m_InitParam.uv_stride = W;
		assertEquals(0, engine.initialize(engine.m_InitParam, 8));
		engine.setParams(engine.m_InitParam);
		FakeYuvImage output = new FakeYuvImage(W, H, 0, 0, 0);
		assertThrows("MORPHO_HDR_STATUS_ERROR_STATE", () -> engine.generateHdrOutput(output));

		// null data and an index past the input count are refused without reaching the engine
		assertEquals(-2147483644, engine.feedYuvData(null, 0, 3));
		assertEquals(-2147483644, engine.feedYuvData(new FakeYuvImage(W, H, 255, 255, 255).toArray(), 3, 3));
		assertEquals(-2147483644, engine.feedImageByteBuffer(null, 0, 3));
		assertEquals(0, engine.feedYuvData(new FakeYuvImage(W, H, 10, 100, 200).toArray(), 0, 3));
		assertEquals(0, engine.feedImageByteBuffer(new FakeYuvImage(W, H, 20, 110, 190), 1, 3));
		assertEquals(0, engine.feedImageByteBuffer(new FakeYuvImage(W, H, 60, 120, 180), 2, 3));
		assertEquals(0, engine.generateHdrOutput(output));
		assertMerged(output, 30, 30, 110, 190);

		// the handle is gone after deInitialize: a second one throws, settings are skipped
		assertEquals(0, engine.deInitialize());
		assertThrows("object is not exist", engine::deInitialize);
		engine.setParams(new HdrEngine.InitParam());
	}

	@Test
	public void photoSolidMergesIntoPreprocessedImageAndPicksSharpestFrame()
	{
		PhotoSolidEngine engine = new PhotoSolidEngine(System.currentTimeMillis(), null, null);
		PhotoSolidEngine.InitParam param = engine.m_InitParam;
		param.format = PhotoSolidEngine.ImageFormat.YVU420_SEMIPLANAR.value;
		param.width = W;
		param.height = H;
		param.y_stride = W;
		param.uv_stride = W;
		param.number_input = 3;
		param.number_merge = 3;
		assertThrows("initParam error", () -> engine.setParams(new PhotoSolidEngine.InitParam()));
		assertEquals(0, engine.initialize(param));
		engine.setParams(param);
		assertThrows("MORPHO_PHOTOSOLID_STATUS_ERROR_STATE", engine::generatePhotoSolidOutput);

		assertEquals(-2147483644, engine.feedImageByteBuffer(null, 0, 3));
		assertEquals(-2147483644, engine.feedYuvData(new byte[W * H * 3 / 2], 3, 3));
		assertEquals(0, engine.feedImageByteBuffer(new FakeYuvImage(W, H, 40, 90, 150), 0, 3));
		// frame 1 has detail (alternating columns), the others are flat
		FakeYuvImage sharp = new FakeYuvImage(W, H, 0, 120, 160);
		for (int i = 0; i < W * H; i += 2)
			sharp.data.put(i, (byte)255);
		assertEquals(0, engine.feedYuvData(sharp.toArray(), 1, 3));
		assertEquals(0, engine.feedImageByteBuffer(new FakeYuvImage(W, H, 50, 150, 170), 2, 3));

		FakeYuvImage output = new FakeYuvImage(W, H, 0, 0, 0);
		assertEquals(0, engine.preProcessing(output));
		assertEquals(0, engine.generatePhotoSolidOutput());
		assertEquals(1, engine.getPhotoSolidBaseIndex());
		assertMerged(output, 115, 30, 120, 160);

		assertEquals(0, engine.deInitialize());
		assertThrows("object is not exist", engine::deInitialize);
		assertThrows("initParam error", () -> engine.initialize(param));
	}
}
