/*
 * Builds the flash controller component under the name "Flash Controller" in the normal category.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

public class FlashControllerBuilder extends UIComponentBuilder<FlashController> 
{
	protected FlashControllerBuilder()
	{
		super("Flash Controller", ComponentCategory.Normal);
	}
	
	@Override
	public FlashController createComponent(HTCCamera cameraActivity) 
	{
		return new FlashController(cameraActivity);
	}
}
