/*
 * Registers the Zoe capture statistic controller with the component system: the constructor
 * supplies its display name and the Lazy category, and createComponent returns a new controller
 * bound to the given camera activity.
 */
package com.htc.camera2.bi;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

///////////////////////////////////////////////////////////////////////////
/// ZoeFileEnabledStatisticControllerBuilder
///////////////////////////////////////////////////////////////////////////
public class ZoeFileEnabledStatisticControllerBuilder extends UIComponentBuilder<ZoeFileEnabledStatisticController>
{
    public ZoeFileEnabledStatisticControllerBuilder()
    {
        super("Zoe Enable Statistic Controller", ComponentCategory.Lazy);
    }
    
    @Override
	public ZoeFileEnabledStatisticController createComponent(HTCCamera cameraActivity)
	{
    	ZoeFileEnabledStatisticController instance = new ZoeFileEnabledStatisticController(cameraActivity);
    	
		return instance;
	}
}
