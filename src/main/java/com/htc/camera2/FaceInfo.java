package com.htc.camera2;

import android.graphics.RectF;

/**
 * Provides face detection information.
 */
public final class FaceInfo
{
	/**
	 * Face bounds on the preview frame.
	 */
	public final RectF bounds = new RectF();
}
