/*
 * Brings up the shop SDK through AlibabaSDK.asyncInit and fetches the MaService it registers. It
 * then decodes a QR code and an EAN-13 code drawn into synthetic NV21 preview frames, through both
 * decode paths. It also checks that landing pages open as activities with the code in the URI, or
 * report a failure code when there is no code.
 */
package com.taobao.tae.sdk.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;

import com.alibaba.sdk.android.AlibabaSDK;
import com.alibaba.sdk.android.callback.FailureCallback;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.taobao.ma.common.result.MaResult;
import com.taobao.ma.common.result.MaType;
import com.taobao.tae.sdk.api.MaService;
import com.taobao.tae.sdk.callback.InitResultCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The shopping mode's scan job: the shop SDK's init starts MaComponent, which registers the
 * MaServiceImpl that the mode asks to decode preview frames and to open the product page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShoppingScanTest
{
	/**
	 * An NV21 frame of 640 x 480 holds 640*480*3/2 = 460800 bytes: the luma plane, then
	 * interleaved chroma.
	 */
	private static final int WIDTH = 640;
	private static final int HEIGHT = 480;

	/**
	 * asyncInit only posts its work to the main looper, so idling the looper runs it. Exactly one
	 * success must come back. The same instance is then expected under both MaService interfaces.
	 */
	private static MaService startService()
	{
		final List<String> answers = new ArrayList<>();
		AlibabaSDK.asyncInit(RuntimeEnvironment.getApplication(), new InitResultCallback() {
			@Override
			public void onSuccess()
			{
				answers.add("success");
			}

			@Override
			public void onFailure(int code, String msg)
			{
				answers.add(code + " " + msg);
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("success"), answers);
		MaService service = AlibabaSDK.getService(MaService.class);
		assertTrue(service instanceof MaServiceImpl);
		assertSame(service, AlibabaSDK.getService(com.alibaba.sdk.android.ma.MaService.class));
		return service;
	}

	/** An NV21 preview frame showing the code dark on white in the middle, neutral colour. */
	private static byte[] frame(BitMatrix code)
	{
		// All luma bytes start white (0xFF), and the chroma half is 128, which means no colour.
		byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
		Arrays.fill(nv21, (byte)0xFF);
		Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte)128);
		// Centres the code. A 240 x 240 QR starts at (200, 120). A 400 x 120 EAN-13 starts at
		// (120, 180).
		int left = (WIDTH - code.getWidth()) / 2;
		int top = (HEIGHT - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++)
			for (int x = 0; x < code.getWidth(); x++)
				if (code.get(x, y))
					nv21[(top + y) * WIDTH + left + x] = 16;
		return nv21;
	}

	@Test
	public void decodesQrAndProductCodesFromPreviewFrames() throws Exception
	{
		MaService service = startService();

		String url = "https://example.com/item?id=42";
		byte[] qr = frame(new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 240, 240));
		// The YuvImage path reads size and format from the image itself.
		MaResult result = service.decode(new YuvImage(qr, ImageFormat.NV21, WIDTH, HEIGHT, null), null);
		assertEquals(MaType.QR, result.getType());
		assertEquals(url, result.getText());

		// the camera path takes the frame size and format from the camera's preview parameters
		Camera camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(WIDTH, HEIGHT);
		parameters.setPreviewFormat(ImageFormat.NV21);
		camera.setParameters(parameters);
		byte[] ean = frame(new EAN13Writer().encode("5901234123457", BarcodeFormat.EAN_13, 400, 120));
		result = service.decode(ean, camera, new Rect(0, 0, WIDTH, HEIGHT));
		assertEquals(MaType.PRODUCT, result.getType());
		assertEquals("5901234123457", result.getText());

		// a frame with no code, or one too short for the preview size, gives no result
		byte[] blank = frame(new BitMatrix(1, 1));
		assertNull(service.decode(blank, camera, null));
		// Cut to 640*480 bytes, the frame has luma but no chroma, which is short of the preview
		// size, so decode gives null.
		assertNull(service.decode(Arrays.copyOf(ean, WIDTH * HEIGHT), camera, null));
		camera.release();
	}

	@Test
	public void opensTheShopPageOfAScannedCode()
	{
		MaService service = startService();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Integer> failures = new ArrayList<>();
		FailureCallback callback = new FailureCallback() {
			@Override
			public void onFailure(int code, String msg)
			{
				failures.add(code);
			}
		};

		// A code opens an activity whose data URI carries the code as q and openType=tae.
		service.showLandingPage(activity, callback, null, "5901234123457");
		Uri page = shadowOf(activity).getNextStartedActivity().getData();
		assertEquals("5901234123457", page.getQueryParameter("q"));
		assertEquals("tae", page.getQueryParameter("openType"));

		// no code, no page: the caller hears 501
		service.showMedicinePage(activity, callback, null, "");
		// getNextStartedActivity already consumed the landing page's intent, so null here means
		// this call started none.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(Arrays.asList(501), failures);
	}
}
