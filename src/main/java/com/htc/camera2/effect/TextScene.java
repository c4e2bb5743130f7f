package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;

/**
 * Class for text scene.
 */
public class TextScene extends SceneEffectBase implements IScene
{
    // Construct
    public TextScene(HTCCamera cameraActivity)
    {
        super("text", cameraActivity);
    }


    /**
     * Clears bit 4 of the base mask: 0x7FFFFFFF becomes 0x7FFFFFFB, 0x7FFFFF8C is unchanged, and 0
     * stays 0.
     */
    @Override
    public int getCapabilities()
    {
        // Get default capabilities
        final int capabilities = super.getCapabilities();

        // Clear capability bit 4
        return (capabilities & (~4));
    }
}
