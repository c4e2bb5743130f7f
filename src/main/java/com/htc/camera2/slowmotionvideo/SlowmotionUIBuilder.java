/*
 * Registers the slow-motion UI as a realtime component named SlowmotionVideoUI and builds a new
 * instance for the given camera activity on each call.
 */
package com.htc.camera2.slowmotionvideo;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

public final class SlowmotionUIBuilder extends UIComponentBuilder<SlowmotionVideoUI>{

	public SlowmotionUIBuilder() {
		super("SlowmotionVideoUI", ComponentCategory.Realtime);
	}

	@Override
	public SlowmotionVideoUI createComponent(HTCCamera cameraActivity)
	{
		return new SlowmotionVideoUI(cameraActivity);
	}
	
}
