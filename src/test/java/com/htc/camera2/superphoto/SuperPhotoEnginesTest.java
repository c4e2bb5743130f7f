/*
 * Drives SuperPhotoEngine through the order its calls require: initializeEx, frames, output
 * buffer, processPhase1, then processPhase2 and deinitialize. It checks the merged YUV bytes and
 * the failures for a bad setup and a misplaced call. It then checks FaceBeautyEngine's argument
 * checks and its need for initialize. Engine failures surface as RuntimeExceptions, matched by
 * message.
 */
package com.htc.camera2.superphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.htc.camera2.FakeYuvImage;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The super photo job (multi-frame merge) and its face beauty pass, as SuperPhotoProcessingTask drives them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SuperPhotoEnginesTest
{
	/**
	 * An 8 x 4 frame. YUV 4:2:0 output is 8*4*3/2 = 48 bytes: 32 luma bytes, then 16 chroma bytes.
	 */
	private static final int W = 8, H = 4;

	/**
	 * Unlike JUnit's assertThrows, this passes only if the RuntimeException's message contains the
	 * given text. fail throws an AssertionError, which is not a RuntimeException, so it is not
	 * caught here.
	 */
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
	public void superPhotoMergesFedFramesIntoOutputBuffer()
	{
		SuperPhotoEngine engine = new SuperPhotoEngine(1);
		VDSuperPhotoInitializeParams params = new VDSuperPhotoInitializeParams();
		// With the frame count and size left unset, initialization fails.
		assertThrows("initializeWithSpecificCores failed", () -> engine.initializeEx(params, new InitializeExtraParams()));
		params.totalFrames = 2;
		params.cols = params.outputBufferWidth = W;
		params.rows = params.outputBufferHeight = H;
		assertEquals(0, engine.initializeEx(params, new InitializeExtraParams()));
		// Processing before any frame is fed fails.
		assertThrows("processPhase1 failed", () -> engine.processPhase1(0));

		// a null frame is refused without the engine; a frame smaller than set up fails in it
		assertEquals(1, engine.feedImageFrame(null));
		// A half-width frame fails inside the engine and is not counted, so the two full-size
		// frames fed next are the only ones merged.
		assertThrows("addMultiplaneYUV420Frame failed", () -> engine.feedImageFrame(new FakeYuvImage(W / 2, H, 0, 0, 0)));
		assertEquals(0, engine.feedImageFrame(new FakeYuvImage(W, H, 10, 100, 200)));
		assertEquals(0, engine.feedImageFrame(new FakeYuvImage(W, H, 30, 120, 180)));

		assertEquals(W * H * 3 / 2, engine.getOutputSize());
		ByteBuffer output = ByteBuffer.allocateDirect(engine.getOutputSize());
		assertEquals(0, engine.addOutputBuffer(output));
		// processPhase1 returns 2 after the two good frames.
		assertEquals(2, engine.processPhase1(0));
		engine.setParamMirrorFlip(ISuperPhotoEngine.VDMirrorFlip.FLIP);
		engine.setParamRotation(180);
		assertEquals(0, engine.processPhase2(new VDSuperPhotoRuntimeParams()));
		// Expected bytes are the averages of the two frames. Luma is (10+30)/2 = 20. Even chroma
		// bytes are (100+120)/2 = 110, and odd ones (200+180)/2 = 190. Every plane is uniform, so
		// the flip and the 180-degree rotation do not change what is expected.
		for (int i = 0; i < W * H * 3 / 2; ++i)
			assertEquals("at " + i, i < W * H ? 20 : (i % 2 == 0 ? 110 : 190), output.get(i) & 0xff);

		// a second deinitialize only logs
		assertEquals(0, engine.deinitialize());
		// The second deinitialize also returns 0.
		assertEquals(0, engine.deinitialize());
	}

	@Test
	public void faceBeautyChecksItsInputAndNeedsInitialize()
	{
		FaceBeautyEngine engine = new FaceBeautyEngine();
		ByteBuffer buffer = new FakeYuvImage(W, H, 70, 120, 130).data;
		// A null buffer or a negative width returns -1. Valid input before initialize throws
		// instead.
		assertEquals(-1, engine.process(null, W, H, 5, 0));
		assertEquals(-1, engine.process(buffer, -1, H, 5, 0));
		assertThrows("processImage failed", () -> engine.process(buffer, W, H, 5, 0));
		assertEquals(0, engine.initialize());
		// After initialize, the same buffer with rotation 90 processes with 0.
		assertEquals(0, engine.process(buffer, W, H, 5, 90));
		engine.deinitialize();
		// A repeated deinitialize does not throw.
		engine.deinitialize();
	}
}
