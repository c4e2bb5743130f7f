/*
 * Registers PhoneCallUI as a normal component under the name "PhoneCallUI" and creates it only
 * when the feature config enables the small phone-call dialog.
 */
package com.htc.camera2.component;

import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;

/**
* Builder for creating {@link PhoneCallUI}.
*/
public final class PhoneCallUIBuilder extends UIComponentBuilder<PhoneCallUI>
{
    /**
     * Create {@link PhoneCallUIBuilder}.
     */
    protected PhoneCallUIBuilder()
    {
        super("PhoneCallUI", ComponentCategory.Normal);
    }

    /**
     * Create {@link PhoneCallUI}.
     * */
    @Override
    public PhoneCallUI createComponent(HTCCamera cameraActivity)
    {
        return new PhoneCallUI(cameraActivity);
    }

    /**
     * Returns false when the small call dialog feature is off, so no PhoneCallUI is built.
     */
    @Override
    protected boolean isSupported(HTCCamera cameraActivity)
    {
         return FeatureConfig.isSupportSmallPhoneCallUIDialog();
    }
        
}
