/*
 * Registers SavingRecordingUI under the lazy component category and creates a new instance, bound
 * to the given camera activity, on each createComponent call.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

/**
 * Component builder for {@link SavingRecordingUI}.
 */
public class SavingRecordingUIBuilder extends UIComponentBuilder<SavingRecordingUI>
{

	// Constructor.
	protected SavingRecordingUIBuilder()
	{
		super("Saving Recording UI", ComponentCategory.Lazy);
	}


	// Create component.
	@Override
	public SavingRecordingUI createComponent(HTCCamera cameraActivity)
	{
		return new SavingRecordingUI(cameraActivity);
	}
}
