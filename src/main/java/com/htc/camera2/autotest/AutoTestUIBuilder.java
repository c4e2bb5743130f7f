/*
 * Registers the autotest component under the Lazy category and builds a new AutoTestUI for the
 * given camera activity on each createComponent call.
 */
package com.htc.camera2.autotest;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

public final class AutoTestUIBuilder extends UIComponentBuilder<AutoTestUI>
{
	
	public AutoTestUIBuilder()
	{
		super("AutoTest UI", ComponentCategory.Lazy);
	}

	@Override
	public AutoTestUI createComponent(HTCCamera cameraActivity)
	{
		return new AutoTestUI(cameraActivity);
	}

}
