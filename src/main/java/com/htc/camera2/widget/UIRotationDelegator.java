package com.htc.camera2.widget;

import com.htc.camera2.rotate.UIRotation;

/**
 * Supplies the UI rotation a view has to follow.
 */
public interface UIRotationDelegator
{
	/**
	 * Get current UI rotation.
	 * @return Current UI rotation.
	 */
	UIRotation getCurrentRotation();
}
