package com.htc.camera2.manualcapture;

import com.htc.camera2.CameraThread;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.CameraThreadComponentBuilder;

/** Builder of manual capture controller. */
public class ManualCaptureControllerBuilder extends CameraThreadComponentBuilder<ManualCaptureController>
{

	// Constructor
	public ManualCaptureControllerBuilder()
	{
		super("Manual Capture Controller");
	}


	// Create component
	@Override
	public ManualCaptureController createComponent(CameraThread cameraThread)
	{
		// A new controller is created for each camera thread.
		return new ManualCaptureController(cameraThread);
	}


	// Check whether component should be created or not.
    @Override
    protected boolean isSupported(HTCCamera cameraActivity)
    {
        // The component is created only when the feature config enables manual capture.
        return FeatureConfig.supportManualCapture();
    }
}
