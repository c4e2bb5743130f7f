package com.htc.camera2.manualcapture;

import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

/**
 * Component builder class for ManualCaptureUI.
 */
public class ManualCaptureUIBuilder extends UIComponentBuilder<ManualCaptureUI> 
{

	/**
	 * Initialize ManualCaptureUIBuilder instance.
	 */
	public ManualCaptureUIBuilder()
	{
		super("Manual Capture UI", ComponentCategory.Normal);
	}
	
	
	/**
	 * Create new instance of ManualCaptureUI.
	 * @param activity Parent activity.
	 * @return New ManualCaptureUI instance.
	 */
	@Override
	public ManualCaptureUI createComponent(HTCCamera activity) 
	{
		return new ManualCaptureUI(activity);
	}


	@Override
	protected boolean isSupported(HTCCamera activity)
	{
		// The UI component exists only where manual capture is enabled, the same flag
		// ManualCaptureScene.getCapabilities checks before reporting any capability.
		return FeatureConfig.supportManualCapture();
	}
}
