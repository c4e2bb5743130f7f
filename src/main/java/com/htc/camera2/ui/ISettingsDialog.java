package com.htc.camera2.ui;

import com.htc.camera2.CloseableHandle;
import com.htc.camera2.component.IComponent;

/**
 * Provide interface for managing settings dialog for camera activity.
 */
public interface ISettingsDialog extends IComponent
{
	/**
	 * Dismiss all settings dialogs and menus in settings panel.
	 */
	void closeSettingsPanel();
	
	/**
	 * Show specific settings dialog.
	 * @param dialogId Dialog resource identifier.
	 * @return Handle to close dialog.
	 */
	CloseableHandle showSettingsDialog(int dialogId);
}
