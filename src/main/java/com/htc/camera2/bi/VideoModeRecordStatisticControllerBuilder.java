/*
 * Registers the video recording statistic controller with the component system: the constructor
 * supplies its display name and the Lazy category, and createComponent returns a new controller
 * bound to the given camera activity.
 */
package com.htc.camera2.bi;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

//////////////////////////////////////////////////////////////////////////////////////////////////
/// VideoModeRecordStatisticControllerBuilder
///////////////////////////////////////////////////////////////////////////
public class VideoModeRecordStatisticControllerBuilder extends UIComponentBuilder<VideoModeRecordStatisticController>
{
    public VideoModeRecordStatisticControllerBuilder()
    {
        super("VideoMode Record Statistic Controller", ComponentCategory.Lazy);
    }
    
    @Override
	public VideoModeRecordStatisticController createComponent(HTCCamera cameraActivity)
	{
    	VideoModeRecordStatisticController instance = new VideoModeRecordStatisticController(cameraActivity);
    	
		return instance;
	}
}
