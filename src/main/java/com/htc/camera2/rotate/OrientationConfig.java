/*
 * Gives an orientation's quarter-turn offset from the screen's surface rotation, adding 4 when
 * negative, and the inverse offset as (4 - offset) mod 4.
 */
package com.htc.camera2.rotate;

public class OrientationConfig {

	public static int diffOrientationWithScreen(final int orientation) {
		int ret = orientation - UIRotation.SCREEN_ROTATION.surfaceRotation;
		if (ret < 0)
			ret += 4;
		return ret;
	}

	public static int diffOrientationWithScreen_Inverse(final int orientation) {
		 int ret = OrientationConfig.diffOrientationWithScreen(orientation);
		 return (4 - ret) % 4;
	}
}
