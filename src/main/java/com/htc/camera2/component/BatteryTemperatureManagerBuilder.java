/*
 * Registers the temperature manager under the same name it passes to its base class, in the Normal
 * category, creating a new instance per call.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

public class BatteryTemperatureManagerBuilder extends UIComponentBuilder<BatteryTemperatureManager>
{
    BatteryTemperatureManagerBuilder()
    {
        super("Video4K2K-Temperature Manager", ComponentCategory.Normal);
    }

    @Override
    public BatteryTemperatureManager createComponent(HTCCamera cameraActivity)
    {
        return new BatteryTemperatureManager(cameraActivity);
    }
}
