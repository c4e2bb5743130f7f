package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

/**
 * Implementation of {@link UIComponentBuilder} for {@link IndicatorsUI}.
 */
public final class IndicatorsUIBuilder extends UIComponentBuilder<IndicatorsUI>
{

    // Constructor.
    protected IndicatorsUIBuilder()
    {
        // Indicators are built in the Normal category, not Realtime or Lazy.
        super("Indicators", ComponentCategory.Normal);
    }

    // Create component.
    @Override
    public IndicatorsUI createComponent(HTCCamera cameraActivity)
    {
        // Each call builds a new instance for the given activity.
        return new IndicatorsUI(cameraActivity);
    }

}
