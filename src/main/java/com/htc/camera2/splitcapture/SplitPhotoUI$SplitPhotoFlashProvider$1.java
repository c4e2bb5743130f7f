/*
 * Handles an event by setting the captured provider's flash-mode property to Off while the
 * provider is active, and logs the reset only when setReadOnlyProperty returns true.
 */
package com.htc.camera2.splitcapture;

import com.htc.camera2.FlashMode;
import com.htc.camera2.FlashProvider;
import com.htc.camera2.LOG;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;

class SplitPhotoUI$SplitPhotoFlashProvider$1 implements EventHandler<EventArgs>
{
    final SplitPhotoUI$SplitPhotoFlashProvider provider;

    SplitPhotoUI$SplitPhotoFlashProvider$1(final SplitPhotoUI$SplitPhotoFlashProvider flashProvider)
    {
        provider = flashProvider;
    }

    @Override
    public void onEventReceived(final Object sender, final EventKey<EventArgs> key, final EventArgs args)
    {
        // The isActive check runs first, so an inactive provider's flash mode is never touched.
        if (provider.isActive() && provider.setReadOnlyProperty(FlashProvider.PROPERTY_FLASH_MODE, FlashMode.Off))
            LOG.V(provider.TAG, "Reset flash mode: ", FlashMode.Off);
    }
}
