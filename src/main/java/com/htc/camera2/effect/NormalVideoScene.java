package com.htc.camera2.effect;

import com.htc.camera2.HTCCamera;

/*
 * NormalVideoScene is the normal video mode: non-fixed resolution and all capabilities.
 */
public class NormalVideoScene extends VideoSceneBase implements IVideoScene
{
    protected NormalVideoScene(HTCCamera activity) {
        // This name matches the default of IVideoSceneController.currentVideoScene.
        super("normal-video", activity);
    }

    // Let normal video be no-fixed resolution.
    @Override
    public boolean isFixedResolution() {
        // The only video scene shown here that leaves resolution free.
        return false;
    }

    @Override
    public int getCapabilities() {
        // Every bit except the sign is set, so any positive single-bit capability test passes.
        return Integer.MAX_VALUE;
    }
}
