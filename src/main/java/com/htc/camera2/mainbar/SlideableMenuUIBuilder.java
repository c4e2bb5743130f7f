/*
 * Registers the slideable menu UI under its display name in the lazy component category, and
 * creates a new SlideableMenuUI for each call.
 */
package com.htc.camera2.mainbar;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

public class SlideableMenuUIBuilder extends UIComponentBuilder<SlideableMenuUI> {

    public SlideableMenuUIBuilder()
    {
        super("Slideable Menu UI", ComponentCategory.Lazy);
    }

    @Override
    public SlideableMenuUI createComponent(HTCCamera cameraActivity)
    {
        return new SlideableMenuUI(cameraActivity);
    }
}
