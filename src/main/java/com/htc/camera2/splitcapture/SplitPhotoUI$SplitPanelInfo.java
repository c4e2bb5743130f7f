package com.htc.camera2.splitcapture;

import android.graphics.Bitmap;

import com.htc.camera2.CameraType;

/**
 * The class with information of one split panel.
 *
 */
class SplitPhotoUI$SplitPanelInfo {

	/**
	 * Initialize an instance of {@link SplitPhotoUI$SplitPanelInfo}.
	 * @param cameraType Type of camera.
	 * @param imagePosition Position of image within its parent.
	 * @param jpegBitmap JPEG bitmap.
	 */
	public SplitPhotoUI$SplitPanelInfo(CameraType cameraType,
			SplitPhotoUI$SplitPosition imagePosition,
			Bitmap jpegBitmap) {

		// The constructor overwrites the Main default with whatever it is given, including null.
		this.cameraType = cameraType;
		this.imagePosition = imagePosition;
		this.jpegBitmap = jpegBitmap;
	}

	/**
	 * Clone this instance.
	 */
	@Override
	public SplitPhotoUI$SplitPanelInfo clone() {

		// The bitmap pixels are copied with the same config and mutability, so the clone's bitmap
		// is independent. cameraType and imagePosition are shared, and jpegBitmap must be
		// non-null.
		return new SplitPhotoUI$SplitPanelInfo(cameraType, imagePosition,
				this.jpegBitmap.copy(this.jpegBitmap.getConfig(), this.jpegBitmap.isMutable()));
	}

	/**
	 * Gets whether captured by main camera or not.
	 * @return Whether it is captured by main camera or not.
	 */
	public boolean isMainCamera(){

		// Throws if cameraType was set to null.
		return this.cameraType.isMainCamera();
	}

	@Override
	public String toString(){

		return ("Image position: " + imagePosition + ", Camera type: " + cameraType + ", Bitmap: " + jpegBitmap);
	}

	public CameraType cameraType = CameraType.Main;
	public SplitPhotoUI$SplitPosition imagePosition;
	public Bitmap jpegBitmap;
}
