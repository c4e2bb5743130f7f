/*
 * Scene effect that switches the camera into GIF mode by driving GifModeUI. The effect framework
 * calls prepareApplyEffect and prepareCancelEffect. Each one first looks up the "Gif Mode UI"
 * component and skips the work when the transition is to or from itself. It then tells the UI to
 * enter or exit GIF mode with a value derived from the transition flags. The fixed answers to the
 * capability queries describe the scene to the framework, and capabilities are offered only when
 * the DisplayDevice check in getCapabilities passes.
 */
package com.htc.camera2.sina;

import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.IScene;
import com.htc.camera2.effect.SceneEffectBase;

public final class GifModeScene extends SceneEffectBase implements IScene {

    // Private members
    private GifModeUI m_UI;

    /** Apply scene effect */
    @Override
    protected void applyEffect(final EffectBase prevEffect) {

    }

    /** Cancel scene effect */
    @Override
    protected void cancelEffect(final EffectBase nextEffect) {

    }

    @Override
    public int getCapabilities() {
        int caps = 0;
        // When the device check fails, the result stays 0, so no capabilities are reported;
        // otherwise the bits of 17 are ORed in.
        if (DisplayDevice.ishtcChina()) {
            caps |= 17;
        }
        else {
            LOG.V(TAG, "non-China sku no GIF");
        }

        return caps;
    }

    @Override
    public int getDisabledImageSettings() {
        return 0;
    }

    @Override
    public boolean isFastShotToShotMode() {
        // Fast shot-to-shot mode, fixed resolution and flash are reported as supported; the
        // self-timer is not.
        return true;
    }

    @Override
    public boolean isFixedResolution() {
        return true;
    }

    @Override
    public boolean isFlashSupported() {
        return true;
    }

    @Override
    public boolean isSelfTimerSupported() {
        return false;
    }

    /** Link to components */
    private boolean linkToComponents() {
        boolean success = true;

        // The lookup result is cached; a failed lookup leaves m_UI null, so the next apply or
        // cancel tries again.
        if (m_UI == null) {
            m_UI = (GifModeUI)this.getCameraActivity().getComponentManager().getComponent("Gif Mode UI");
            success = m_UI != null;
        }

        return success;
    }

    /** Prepare to apply scene effect */
    @Override
    protected void prepareApplyEffect(final EffectBase prevEffect, final int flags) {
        // link to components
        if (!this.linkToComponents()) {
            LOG.E(TAG, "Cannot link to GifMode UI");
            return;
        }

        // check state
        if (prevEffect == this) {
            LOG.V(TAG, "applyEffect() - prevEffect is the same. Return");
            return;
        }

        // check parameter
        boolean animated = false;
        // Bit 1 of flags selects an animated entry and becomes 1 for enterGifMode, otherwise 0.
        if ((flags & 1) != 0) {
            animated = true;
        }

        // enter GifMode
        m_UI.enterGifMode(animated ? 1 : 0);
    }

    /** Prepare to cancel scene effect */
    @Override
    protected void prepareCancelEffect(final EffectBase nextEffect, final int flags) {
        // link to components
        if (!this.linkToComponents()) {
            LOG.E(TAG, "Cannot link to GifMode UI");
            return;
        }

        // check state
        if (nextEffect == this) {
            LOG.V(TAG, "cancelEffect() - nextEffect is the same. Return");
            return;
        }

        // check parameter
        int presetIndex = 0;
        // Exit value bit 1 is set either when the caller asks through flag bit 1, or when the next
        // effect restarts the preview anyway; for example, flags 0 with such a next effect still
        // gives exitGifMode(1).
        if ((flags & 1) != 0) {
            presetIndex |= 1;
        }
        else if ((nextEffect != null) && nextEffect.willRestartPreviewAfterApplying()) {
            presetIndex |= 1;
        }

        // exit GifMode
        m_UI.exitGifMode(presetIndex);
    }

    @Override
    public boolean willRestartPreviewAfterApplying() {
        return true;
    }

    protected GifModeScene() {
        // No name and no activity: this constructor does not feed the component lookup in
        // linkToComponents.
        super(null, null);
    }

    protected GifModeScene(HTCCamera cameraActivity) {
        super("Gif-Mode", cameraActivity);
    }
}
