package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

/**
 * Builds a portrait scene UI instance.
 * @see PortraitSceneUI
 */
public final class PortraitSceneUIBuilder extends UIComponentBuilder<PortraitSceneUI>
{

    /**
     * Initialize new PortraitSceneUIBuilder instance.
     */
    public PortraitSceneUIBuilder()
    {
        super("PortraitSceneUI", ComponentCategory.Normal);
    }
    
	/**
	 * Creates the component for any activity; this builder overrides no support check.
	 */
	@Override
	public PortraitSceneUI createComponent(HTCCamera cameraActivity)
	{
		return new PortraitSceneUI(cameraActivity);
	}

}
