/*
 * Declares the contract for a battery-temperature UI component. Three Boolean property keys, each
 * defaulting to false, report overheating during 4K video, full-HD video and photo capture, and
 * subclasses answer whether 4K video, burst shots and full-HD video can be done.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.base.PropertyKey;

public abstract class IBatteryTemperatureManager extends UIComponent {
	protected IBatteryTemperatureManager(String name, boolean hasHandler, HTCCamera cameraActivity, int baseLayoutId) {
		super(name, hasHandler, cameraActivity, baseLayoutId);		
	}
	
	public static PropertyKey<Boolean> PROPERTY_BATTERY_ISOVERHEAT_INVIDEO4K = new PropertyKey<Boolean>("BatteryisOverHeat", Boolean.class, IBatteryTemperatureManager.class, false);
	public static PropertyKey<Boolean> PROPERTY_BATTERY_ISOVERHEAT_INVIDEOFULLHD = new PropertyKey<Boolean>("BatteryisOverHeat", Boolean.class, IBatteryTemperatureManager.class, false);
	public static PropertyKey<Boolean> PROPERTY_BATTERY_ISOVERHEAT_INPHOTO = new PropertyKey<Boolean>("BatteryisOverHeat", Boolean.class, IBatteryTemperatureManager.class, false);
	
	public abstract boolean canDo4K2KVideo();
	public abstract boolean canDoBurstShot();
	public abstract boolean canDoFULLHDVideo();
	

}
