/*
 * Maps self-timer durations of 0, 2, 5 and 10 seconds to levels 0 to 3, storing them in the
 * settings of the current main or front camera. The context must be an HTCCamera. A level change
 * writes the setting before the base class notifies listeners, and updateLevel reads the setting
 * back.
 */
package com.htc.camera2.widget;

import android.content.Context;
import android.view.View;

import com.htc.camera2.CameraSettings;
import com.htc.camera2.Duration;
import com.htc.camera2.HTCCamera;

public class SelfTimerScaleMeterItem extends ScaleMeterItem{
	private String[] m_TextViewValues = {"0  "," 2","   5","10"};
	/**
	 * Indexed by level; limits 0 and 3 keep getLevel within the four entries.
	 */
	private final Duration[] m_SelfTimerValues = {Duration.fromSeconds(0),Duration.fromSeconds(2),Duration.fromSeconds(5),Duration.fromSeconds(10)};

	@Override
	public void onLevelChanged() {	
		// The setting is written first, so level listeners already see the new interval stored.
		this.setSelfTimerValue();
		super.onLevelChanged();
	}
	
	public SelfTimerScaleMeterItem(Context context) {
		super(context, 3, 0);
		this.getTitleBar().setVisibility(View.GONE);

	}
	
	private void setSelfTimerValue(){
		if(((HTCCamera)(this.getContext())).cameraType.getValue().isMainCamera()){
			((HTCCamera)(this.getContext())).getProperty(HTCCamera.PROPERTY_SETTINGS).setProperty(CameraSettings.PROPERTY_MAIN_SELF_TIMER_INTERVAL, m_SelfTimerValues[this.getLevel()]);
		}else{
			((HTCCamera)(this.getContext())).getProperty(HTCCamera.PROPERTY_SETTINGS).setProperty(CameraSettings.PROPERTY_FRONT_SELF_TIMER_INTERVAL, m_SelfTimerValues[this.getLevel()]);
		}
	}
	
	@Override
	public int updateLevel()
	{
		Duration value;
		// Runs from the base constructor before this class's fields are assigned, so it uses only
		// the context.
		if(((HTCCamera)(this.getContext())).cameraType.getValue().isMainCamera()){
			value = ((HTCCamera)(this.getContext())).getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_MAIN_SELF_TIMER_INTERVAL);
		}else{
			value =((HTCCamera)(this.getContext())).getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_FRONT_SELF_TIMER_INTERVAL);
		}
		int level = 0;
		switch((int)value.getSeconds()){
			case 2:
				level = 1;
				break;
			case 5:
				level = 2;
				break;
			case 10:
				level = 3;
				break;
			// Any other stored interval, for example 3 seconds, shows as level 0.
			default:
				break;
		}
		return level;		
	}
}
