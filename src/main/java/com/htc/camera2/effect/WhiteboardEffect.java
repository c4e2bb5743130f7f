/*
 * Whiteboard GPU effect that also acts as a scene: applying it switches the scene controller to
 * "auto", then lets the base class set the color and GPU effects; cancelling clears the GPU effect
 * only when the next effect is not GPU-based.
 */
package com.htc.camera2.effect;

import com.htc.camera2.ImageSettings;
import com.htc.camera2.LOG;

/**
 * Represents the whiteboard effect.
 */
public class WhiteboardEffect extends GpuEffectBase implements IScene
{
    // Private fields
    private ISceneController m_ISceneController;
    
    
    // Cancel effect
    @Override
    protected void cancelEffect(EffectBase i_NewEffect) 
    {
        super.cancelEffect(i_NewEffect); 

        // A GpuEffectBase successor replaces the GPU effect in its own applyEffect(), so clearing
        // is only needed for other effects.
        if(!(i_NewEffect instanceof GpuEffectBase))
        {
            IEffectController effectController = this.getEffectController();
            if(effectController != null)
                effectController.setGpuEffect(null);//clear effect if next that is not GPU effect
            else
                LOG.E(TAG, "No GPU effect controller to clear effect" );
        }
    }

    // Apply effect
    @Override
    protected void applyEffect(EffectBase i_PrevEffect)
    {
        m_ISceneController = this.getCameraActivity().getComponentManager().getComponent(ISceneController.class);
        if(m_ISceneController!=null)
            m_ISceneController.setScene("auto");

        // The scene is switched before the base class pushes the color and GPU effects.
        super.applyEffect(i_PrevEffect);
    }
    
    
    // Get disabled image settings.
    @Override
    public int getDisabledImageSettings()
    {
        return ImageSettings.SETTING_IMAGE_PROPERTIES | 4 | 0x20;
    }

}
