package com.htc.camera2.widget;

/**
 * Listener notified when the level of an {@link ImagePropertyItem} changes.
 */
public interface OnLevelChangedListener
{
	/**
	 * Called when level changed.
	 * @param item The item whose level changed.
	 * @param newLevel New level.
	 */
	void onLevelChanged(ImagePropertyItem item, int newLevel);
}
