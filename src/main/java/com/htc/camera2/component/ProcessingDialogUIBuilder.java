/*
 * Registers ProcessingDialogUI as a Lazy-category UI component, building a new instance for the
 * given camera activity on each createComponent call.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

public class ProcessingDialogUIBuilder extends UIComponentBuilder<ProcessingDialogUI> {

	protected ProcessingDialogUIBuilder() {
		super("Processing Dialog UI", ComponentCategory.Lazy);
		
	}

	@Override
	public ProcessingDialogUI createComponent(HTCCamera cameraActivity) {
		return new ProcessingDialogUI(cameraActivity);
	}

}
