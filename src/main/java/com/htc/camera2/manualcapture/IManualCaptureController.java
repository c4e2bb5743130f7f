package com.htc.camera2.manualcapture;

import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponent;

/** Manual capture controller interface. */
public interface IManualCaptureController extends IComponent
{

	// Public events
	/** Event raised when custom scene changed. */
	EventKey<EventArgs> EVENT_CUSTOM_SCENE_CHANGED = new EventKey<>("CustomSceneChanged", EventArgs.class, IManualCaptureController.class);

	/** Property whether manual capture mode is enabled or not. Default value is false. */
	PropertyKey<Boolean> PROPERTY_IS_MANUAL_CAPTURE_ENABLED = new PropertyKey<>("IsManualCaptureEnabled", Boolean.class, IManualCaptureController.class, false);

	/** Property whether manually control exposure is enabled or not. Default value is false. */
	PropertyKey<Boolean> PROPERTY_IS_MANUAL_EXPOSURE = new PropertyKey<>("IsManualExposure", Boolean.class, IManualCaptureController.class, false);

	/** Property whether manually control focus is enabled or not. Default value is false. */
	PropertyKey<Boolean> PROPERTY_IS_MANUAL_FOCUS = new PropertyKey<>("IsManualFocus", Boolean.class, IManualCaptureController.class, false);

}
