package com.htc.camera2.ufocus;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

/**
 * Builder for creating UFocus UI instance.
 */
public class UFocusUIBuilder extends UIComponentBuilder<UFocusUI> {

	/**
	 * Initialize new UFocusUIBuilder instance.
	 */
	public UFocusUIBuilder() {
		super("UFocus UI", ComponentCategory.Normal);
	}


	// Create UFocusUI instance
	@Override
	public UFocusUI createComponent(HTCCamera cameraActivity) {
		return new UFocusUI(cameraActivity);
	}
	
}
