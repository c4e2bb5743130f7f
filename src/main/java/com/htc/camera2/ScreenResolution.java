/*
 * Table of known panel sizes, long side first. Each constant works out its usable area after the
 * navigation bar, the status-bar height, both diagonals and the aspect ratio from framework
 * dimension resources. The static block measures the real display, orders its sides long side
 * first, and picks the matching entry as CURRENT, falling back to HD. All constants are built when
 * the class loads, so CameraApplication.current() must already return the application by then.
 */
package com.htc.camera2;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.htc.camera2.rotate.UIRotation;

public enum ScreenResolution {
	
	FWQHD(2880, 1440),
	WQHD(2560, 1440),
	WFHD(2160, 1080),
	FHD(1920, 1080),
	WXGA(1280, 752),
	HD(1280, 720),
	WSVGA(1024, 600),
	QHD(960, 540),
	FWVGA(854, 480),
	WVGA(800, 480),
	HVGA(480, 320),
	WQVGA(400, 240),
	QVGA(320, 240);

	ScreenResolution(int width, int height) {
		CameraApplication application = CameraApplication.current();
		Resources res = application.getResources();
		
		// Check whether system bar (a.k.a. System-UI) is available or not.
		if (FeatureConfig.hasSystemBar()) {
			// Reads the bar's width in landscape and its height otherwise; either value is stored
			// as navigationBarHeight.
			int navigationBarWResId = res.getIdentifier((UIRotation.SCREEN_ROTATION.isLandscape() ? "navigation_bar_width" : "navigation_bar_height"), "dimen", "android");
			this.navigationBarHeight = res.getDimensionPixelSize(navigationBarWResId);
		} else {
			this.navigationBarHeight = 0;
		}
		
		// Calculate screen size.
		this.actualWidth = width;
		this.actualHeight = height;
		this.actualDiagonalLength = (float)Math.sqrt((width * width) + (height * height));
		
		// Get status bar height.
		this.statusBarHeight = res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"));
		
		// Calculate usable size.
		if (this.navigationBarHeight > 0) {
			// The bar is taken off the long side only. For example, FHD with a 144-pixel bar is
			// left with 1776 x 1080.
			this.width = width - this.navigationBarHeight;
			this.height = height;
			this.hasNavigationBar = true;
		} else {
			this.width = width;
			this.height = height;
			// A device with a system bar but zero bar size is still flagged as having one.
			this.hasNavigationBar = FeatureConfig.hasSystemBar();
		}
		
		this.diagonalLength = (float)Math.sqrt((this.width * this.width) + (this.height * this.height));
		// The aspect ratio comes from the full panel size, not the usable size.
		this.aspectRatio = AspectRatio.getAspectRatio(width, height);
	}
	
	final public int width;
	final public int height;
	final public float diagonalLength;
	final public boolean hasNavigationBar;
	final public int navigationBarHeight;

	final public int actualWidth;
	final public int actualHeight;
	final public float actualDiagonalLength;
	final public int statusBarHeight;
	final public AspectRatio aspectRatio;
	
	public static final ScreenResolution CURRENT;
	
	static {
		ScreenResolution currentResolution = null;
		int screenWidth, screenHeight;
		WindowManager wm = (WindowManager)CameraApplication.current().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics realMetrice = new DisplayMetrics();
		display.getRealMetrics(realMetrice);
		
		// Get screen size.
		screenWidth = realMetrice.widthPixels < realMetrice.heightPixels ? realMetrice.heightPixels : realMetrice.widthPixels;
		screenHeight = realMetrice.widthPixels < realMetrice.heightPixels ? realMetrice.widthPixels : realMetrice.heightPixels;
		LOG.V("ScreenResolution", "Screen size : ", screenWidth, " x ", screenHeight);
		LOG.V("ScreenResolution", "Screen density: ", realMetrice.density, " densityDpi: ", realMetrice.densityDpi);
		
		// Needs an exact match on both sides; the first match in declaration order wins.
		for (ScreenResolution candResolution : ScreenResolution.values()) {
			if (candResolution.actualWidth == screenWidth && candResolution.actualHeight == screenHeight) {
				LOG.V("ScreenResolution", "Screen resolution : ", candResolution);
				currentResolution = candResolution;
				break;
			}
		}
		
		if (currentResolution == null) {
			LOG.E("ScreenResolution", "Unknown screen resolution, set HD as screen resolution");
			// Falls back to HD so CURRENT is never null.
			currentResolution = ScreenResolution.HD;
		}
	
		CURRENT = currentResolution;
	}
}
