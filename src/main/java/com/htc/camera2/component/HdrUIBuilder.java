package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

/**
 * Builds the HDR UI component for the camera activity.
 */
public final class HdrUIBuilder extends UIComponentBuilder<HdrUI>
{
	/**
	 * Initialize HDR UI builder instance.
	 */
	protected HdrUIBuilder()
	{
		// call super
		super("HDR UI", ComponentCategory.Normal);
	}
	
	
	/**
	 * Create HDR UI component.
	 * @param cameraActivity Camera app.
	 * @return HDR UI component.
	 */
	@Override
	public HdrUI createComponent(HTCCamera cameraActivity)
	{
		return new HdrUI(cameraActivity);
	}
	
	
	/**
	 * Check whether HDR UI component is supported by current product.
	 * @param cameraActivity Camera app.
	 * @return Whether HDR UI component is supported by current product.
	 */
	@Override
	protected boolean isSupported(HTCCamera cameraActivity)
	{
		// The UI exists only where HdrController reports support.
		return HdrController.isSupported(cameraActivity);
	}
}
