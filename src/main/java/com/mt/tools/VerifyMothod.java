/*
 * Thin static wrappers over Android activity transitions, touch pointers, EXIF orientation,
 * WebView zoom and camera parameters. Two of them gate on the platform SDK level. The two EXIF
 * readers fall back to different values when they fail.
 */
package com.mt.tools;

import android.app.Activity;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Build;
import android.view.MotionEvent;
import android.webkit.WebSettings;

import com.htc.camera2.R;

import java.io.IOException;
import java.util.List;

public class VerifyMothod {

	/**
	 * As with any overridePendingTransition call, this only takes effect right after startActivity
	 * or finish.
	 */
	public static void doInAnimation(Activity activity) {
		activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}

	public static void doOutAnimation(Activity activity) {
		activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public static int getPointer(MotionEvent event) {
		return event.getPointerCount();
	}

	/**
	 * The float coordinate is cast to int, which truncates toward zero, so 12.9 becomes 12.
	 */
	public static int getX(MotionEvent event, int nIndex) {
		return (int) event.getX(nIndex);
	}

	public static int getY(MotionEvent event, int nIndex) {
		return (int) event.getY(nIndex);
	}

	/**
	 * Starts at "0" and keeps that value below Eclair or when the file cannot be opened. If the
	 * file opens but has no orientation tag, the result is null instead.
	 */
	public static String getAttri(String strPicturePath) {
		String sAttri = "0";
		if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
			ExifInterface oExifInterface = null;
			try {
				oExifInterface = new ExifInterface(strPicturePath);
			} catch (IOException e) {

				MTDebug.PrintError(e);
			}
			if (oExifInterface != null) {
				sAttri = oExifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
			}
		}
		return sAttri;
	}

	public static void setDefaultZoom(WebSettings webSetting) {
		if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
			webSetting.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		}
	}

	public static List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters params) {
		return params.getSupportedPreviewSizes();
	}

	/**
	 * true switches the flash to continuous torch light, and false turns it off. The parameters
	 * still have to be applied to the camera before they take effect.
	 */
	public static void setFlashMode(Camera.Parameters params, boolean start) {
		if (start) {
			params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		} else {
			params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		}
	}

	public static void setFocusMode(Camera.Parameters params, String focusMode) {
		params.setFocusMode(focusMode);
	}

	public static boolean isHaveFrontCamera() {
		int cameraCount = Camera.getNumberOfCameras();
		MTDebug.Print("TEMP", "______-isHaveFrontCamera cameraCount=" + cameraCount);
		// Judged by count alone: two or more cameras are taken to include a front one.
		if (cameraCount > 1) {
			return true;
		} else {
			return false;
		}
	}

	public static Camera OpenCamera(int nCameraIndex) {
		return Camera.open(nCameraIndex);
	}

	/**
	 * Unlike getAttri, there is no default value: a failed open and a missing tag both return
	 * null.
	 */
	public static String getJpgOrit(String path) {
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(path);
		} catch (IOException e) {
			MTDebug.PrintError(e);
		}
		if (exif == null) {
			return null;
		}
		return exif.getAttribute(ExifInterface.TAG_ORIENTATION);
	}

}
