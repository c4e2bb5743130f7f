/*
 * Registers the image viewer as a Lazy UI component; createComponent builds an ImageViewer bound
 * to the given camera activity.
 */
package com.htc.camera2.viewer;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

/**
 * Builder of image viewer.
 */
public final class ImageViewerBuilder extends UIComponentBuilder<ImageViewer>
{
	/**
	 * Initialize new ImageViewerBuilder instance.
	 */
	public ImageViewerBuilder()
	{
		super("Image Viewer", ComponentCategory.Lazy);
	}
	
	
	// Create component
	@Override
	public ImageViewer createComponent(HTCCamera cameraActivity)
	{
		return new ImageViewer(cameraActivity);
	}
}
