package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

/**
 * Camera component builder for CompanionWatch component
 */
final class WatchCompanionBroadcasterBuilder extends UIComponentBuilder<WatchCompanionBroadcaster>
{
    // Constructor
	WatchCompanionBroadcasterBuilder()
    {
        super("Watch-Companion Intent Broadcaster", ComponentCategory.Normal);
    }
    
    /**
     * Create WatchCompanionBroadcaster object.
     */
    @Override
    public WatchCompanionBroadcaster createComponent(HTCCamera cameraActivity)
    {
        return new WatchCompanionBroadcaster(cameraActivity);
    }
	
    
	/**
     * Check whether specific camera activity is supported by WatchCompanionBroadcaster.
     */
	@Override
    protected boolean isSupported(HTCCamera cameraActivity)
    {
		switch(cameraActivity.getStartMode())
        {
            case WatchCompanionPhoto:
            case WatchCompanionVideo:
            	return true;
            	
            default:
            	return false;
        }
    }
}
