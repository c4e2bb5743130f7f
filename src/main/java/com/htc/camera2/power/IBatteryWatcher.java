package com.htc.camera2.power;

import com.htc.camera2.FeatureConfig;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponent;

/** Specifies interface of BatteryWatcher component, which monitors battery state. */
public interface IBatteryWatcher extends IComponent 
{
	
	// Properties
	/** Battery level percentage, null for unknown. (Read-Only, Initial=null) */
	PropertyKey<Integer> PROPERTY_BATTERY_LEVEL_PERCENTAGE =
			new PropertyKey<Integer>("BatteryLevelPercentage", Integer.class, IBatteryWatcher.class, 2, null);
	/** Whether battery temperature is low or not. (Read-Only, Initial=False) */
	PropertyKey<Boolean> PROPERTY_IS_LOW_BATTERY_TEMPERATURE = 
	        new PropertyKey<Boolean>("IsLowBatteryTemperature", Boolean.class, IBatteryWatcher.class, false);
	/** Whether battery temperature is low or not by the Wi-Fi hotspot limit. (Read-Only, Initial=False) */
	PropertyKey<Boolean> PROPERTY_IS_LOW_BATTERY_TEMPERATURE_IN_WIFIHOTSPOT = 
	        new PropertyKey<Boolean>("IsLowBatteryTemperatureInWifihotspot", Boolean.class, IBatteryWatcher.class, false);
	/** Whether battery level is low or not. (Read-Only, Initial=False) */
	PropertyKey<Boolean> PROPERTY_IS_LOW_BATTERY_LEVEL =
	        new PropertyKey<Boolean>("IsLowBatteryLevel", Boolean.class, IBatteryWatcher.class, false);	    
	/** Current temperature of battery. (Read-Only, Initial=0) */
	PropertyKey<Integer> PROPERTY_BATTERY_TEMPERATURE = 
	        new PropertyKey<Integer>("BatteryTemperature", Integer.class, IBatteryWatcher.class, 0);
	/** Current surface temperature. (Read-Only, Initial=0) */
    PropertyKey<Integer> PROPERTY_SURFACE_TEMPERATURE = 
            new PropertyKey<Integer>("Surfaceemperature", Integer.class, IBatteryWatcher.class, 0);
    /** Burst battery temperature threshold*/
    public final int PHOTOBURST_BATTERY_TEMPERATURE_THRESHOLD = FeatureConfig.getBatteryTemperatureThresholdForBurst();
}
