package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

/**
 * Builder for ExternalCommandServer class.
 */
final class ExternalCommandServerBuilder extends UIComponentBuilder<ExternalCommandServer>
{
    /**
     * Initialize new ExternalCommandServerBuilder instance.
     */
    ExternalCommandServerBuilder()
    {
        // This is registered as ComponentCategory.Lazy under the same name ExternalCommandServer
        // gives its base constructor.
        super("External Command Server", ComponentCategory.Lazy);
    }

    /**
     * Create ExternalCommandServer instance.
     * @param cameraActivity HTCCamera instance.
     * @return ExternalCommandServer instance.
     */
    @Override
    public ExternalCommandServer createComponent(HTCCamera cameraActivity)
    {
        return new ExternalCommandServer(cameraActivity);
    }
}
