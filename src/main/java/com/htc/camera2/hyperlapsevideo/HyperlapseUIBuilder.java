/*
 * Builds the hyperlapse video UI component: the base builder receives the name "HyperlapseVideoUI"
 * and the Realtime category, and createComponent returns a HyperlapseVideoUI bound to the given
 * camera.
 */
package com.htc.camera2.hyperlapsevideo;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

public final class HyperlapseUIBuilder extends UIComponentBuilder<HyperlapseVideoUI>
{
    //=============================================================================================
    // Constructor / Destructor
    //=============================================================================================

    public HyperlapseUIBuilder()
    {
        super("HyperlapseVideoUI" ,ComponentCategory.Realtime);
    }

    //=============================================================================================
    // Override Methods
    //=============================================================================================

    @Override
    public HyperlapseVideoUI createComponent(HTCCamera camera)
    {
        // Each call creates a new instance; nothing is cached here.
        return new HyperlapseVideoUI(camera);
    }

}
