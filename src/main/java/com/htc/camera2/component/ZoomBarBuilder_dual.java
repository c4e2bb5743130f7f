/*
 * Builds the lazily created dual-panel zoom bar component and offers it only when
 * FeatureConfig.canShowDualpanel() returns true.
 */
package com.htc.camera2.component;

import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;

/**
 * Represents zoom bar component builder.
 */
public final class ZoomBarBuilder_dual extends UIComponentBuilder<ZoomBar_dual>
{
	// Constructor
	protected ZoomBarBuilder_dual()
	{
		super("Zoom Bar Dual", ComponentCategory.Lazy);
	}


	// Called when creating component
	@Override
	public ZoomBar_dual createComponent(HTCCamera activity)
	{
		return new ZoomBar_dual(activity);
	}
	
	@Override
	protected boolean isSupported(HTCCamera activity)
	{		
		// When this returns false, the dual zoom bar is not supported and is not offered for
		// creation.
		return FeatureConfig.canShowDualpanel();
	}
}
