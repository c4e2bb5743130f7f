/*
 * Registers ScreenSaveUI under the normal component category and returns a new instance for the
 * given camera activity each time createComponent is called.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

/**
 * Component builder for {@link ScreenSaveUI}.
 */
public final class ScreenSaveUIBuilder extends UIComponentBuilder<ScreenSaveUI> {
	// Constructor.
	protected ScreenSaveUIBuilder() {
		super("ScreenSaveUI", ComponentCategory.Normal);
	}

	// Create component.
	@Override
	public ScreenSaveUI createComponent(HTCCamera cameraActivity) {
		return new ScreenSaveUI(cameraActivity);
	}
}
