package com.htc.camera2.power;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

/**
 * Implementation of {@link UIComponentBuilder} to create {@link IBatteryWatcher} component.
 */
public final class BatteryWatcherBuilder extends UIComponentBuilder<BatteryWatcher>
{
	
	// Constructor
	/**
	 * Initialize new BatteryWatcherBuilder instance.
	 */
	public BatteryWatcherBuilder()
	{
		// Uses the same name the BatteryWatcher passes to its own base constructor.
		super("Battery Watcher", ComponentCategory.Normal);
	}
	
	
	/**
	 * Create BatteryWatcher component.
	 * @see com.htc.camera2.component.UIComponentBuilder#createComponent(com.htc.camera2.HTCCamera)
	 */
	@Override
    public BatteryWatcher createComponent(HTCCamera cameraActivity)
	{
		// Creates a new watcher bound to the given activity on each call.
		return new BatteryWatcher(cameraActivity);
	}

}
