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
		// Realtime like the controller, since UFocusCaptureMode looks it up once real-time components exist.
		super("UFocus UI", ComponentCategory.Realtime);
	}


	// Create UFocusUI instance
	@Override
	public UFocusUI createComponent(HTCCamera cameraActivity) {
		return new UFocusUI(cameraActivity);
	}
	
}
