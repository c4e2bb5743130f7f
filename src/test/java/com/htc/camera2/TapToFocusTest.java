package com.htc.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.htc.camera2.ui.IFocusIndicator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Tap to focus as the user does it: a tap focuses the device there and shows the exposure bar; a drag up on the bar brightens the picture. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Launcher.AudioService.class, Launcher.Characteristics.class, Launcher.Display.class, Launcher.Codecs.class, Launcher.Session.class, Launcher.Result.class, Launcher.Sensor.class, Launcher.Profiles.class, Launcher.Memory.class })
public class TapToFocusTest
{
	private HTCCamera m_Camera;
	private long m_Down;

	@After
	public void close()
	{
		Launcher.close();
	}

	private void touch(int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN)
			m_Down = now;
		m_Camera.dispatchTouchEvent(MotionEvent.obtain(m_Down, now, action, x, y, 0));
	}

	private void tap(int x, int y) throws InterruptedException
	{
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		Launcher.idleUntil(() -> false, 500);
	}

	private Camera.Parameters device()
	{
		return m_Camera.getCameraThread().getCameraController().getCamera().getParameters();
	}

	/** The device focuses on one area centred on the tapped point of the preview (the back sensor lies turned by 90 degrees). */
	private void assertFocusedAt(int x, int y)
	{
		Rect preview = m_Camera.getPreviewSurfaceHitRect();
		Camera.Parameters device = device();
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, device.getFocusMode());
		assertEquals(1, device.getFocusAreas().size());
		Rect area = device.getFocusAreas().get(0).rect;
		assertEquals((y - preview.top) * 2000f / preview.height() - 1000, area.centerX(), 5);
		assertEquals(1000 - (x - preview.left) * 2000f / preview.width(), area.centerY(), 5);
	}

	@Test
	public void tapFocusesThereAndDragSetsExposure() throws Exception
	{
		m_Camera = Launcher.start(Intent.ACTION_MAIN, 20000);
		IFocusIndicator indicator = m_Camera.getComponentManager().getComponent(IFocusIndicator.class);
		assertFalse(indicator.isAdjustExposurenabled());
		tap(100, 200);
		assertFocusedAt(100, 200);
		assertTrue(indicator.isAdjustExposurenabled());
		// the finger drags the bar up
		assertEquals(0, device().getExposureCompensation());
		touch(MotionEvent.ACTION_DOWN, 100, 200);
		for (int step = 1; step <= 10; step++)
		{
			touch(MotionEvent.ACTION_MOVE, 100, 200 - step * 15);
			Launcher.idleUntil(() -> false, 20);
		}
		touch(MotionEvent.ACTION_UP, 100, 50);
		assertTrue(Launcher.idleUntil(() -> device().getExposureCompensation() > 0, 3000));
		// once the bar has faded, a tap elsewhere focuses there
		Launcher.idleUntil(() -> false, 3000);
		tap(250, 130);
		assertFocusedAt(250, 130);
	}
}
