/*
 * Builds the continuous burst UI for the camera activity.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

/**
 * Builder of the continuous burst UI component.
 */
public final class ContinuousBurstUIBuilder extends UIComponentBuilder<ContinuousBurstUI>
{

	protected ContinuousBurstUIBuilder()
	{
		// Normal rather than OnDemand category, so ComponentManager.getComponent never creates it
		// lazily by name or type.
		super("Continuous Burst UI", ComponentCategory.Normal);
	}

	@Override
	public ContinuousBurstUI createComponent(final HTCCamera cameraActivity)
	{
		return new ContinuousBurstUI(cameraActivity);
	}

	@Override
	protected boolean isSupported(final HTCCamera cameraActivity)
	{
		// Reuses the controller's check, so the UI is built only where the controller itself would
		// be supported.
		return ContinuousBurstController.isSupported(cameraActivity);
	}
}
