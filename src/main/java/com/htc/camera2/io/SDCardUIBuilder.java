/*
 * Builds the SD card UI component under the name "SD Card UI" in the normal category, and creates
 * a new SDCardUI for the given camera activity on each createComponent call.
 */
package com.htc.camera2.io;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

public class SDCardUIBuilder extends UIComponentBuilder<SDCardUI>
{
    // Constructor
    public SDCardUIBuilder()
    {
        super("SD Card UI", ComponentCategory.Normal);
    }

    @Override
    public SDCardUI createComponent(HTCCamera camera)
    {
        return new SDCardUI(camera);
    }
}
