/*
 * Creates the IceViewUI component under the name "IceView UI" in the Normal category, and reports
 * it as supported on every camera, so it is always built.
 */
package com.htc.camera2.iceview;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

/** IceView UI component builder */
public final class IceViewUIBuilder extends UIComponentBuilder<IceViewUI>
{
	/**
	 * Initializes new IceViewUIBuilder instance
	 */
	public IceViewUIBuilder() 
	{
		super("IceView UI",
			  ComponentCategory.Normal);
	}


	@Override
	public IceViewUI createComponent(HTCCamera camera) 
	{
		return new IceViewUI(camera);
	}
	

	@Override
	protected boolean isSupported(HTCCamera camera)
	{
		return true;
	}
}
