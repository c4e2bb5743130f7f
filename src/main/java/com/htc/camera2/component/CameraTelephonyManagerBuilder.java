package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

/**
 * Represents the {@link IComponentBuilder} for the {@link CameraTelephonyManager} class.
 */
class CameraTelephonyManagerBuilder extends UIComponentBuilder<CameraTelephonyManager> {
	
    /**
     * Initialize new {@link CameraTelephonyManagerBuilder} instance.
     */
	CameraTelephonyManagerBuilder() {
		// Realtime category, and the name matches the one CameraTelephonyManager gives itself.
		super("CameraTelephonyManager", ComponentCategory.Realtime);
	}
	
	@Override
	public CameraTelephonyManager createComponent(HTCCamera cameraActivity) {
		return new CameraTelephonyManager(cameraActivity);
	}
}
