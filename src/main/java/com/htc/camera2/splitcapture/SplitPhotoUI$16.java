/*
 * Forwards each received event to onPanelInfosChanged on the owner while split capture is active;
 * neither the sender nor the event arguments are read.
 */
package com.htc.camera2.splitcapture;

import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventKey;

class SplitPhotoUI$16 implements com.htc.camera2.base.b<EventArgs>
{
    SplitPhotoUI$16(SplitPhotoUI splitphotoui)
    {
        owner = splitphotoui;
    }

    public void onEventReceived(Object obj, EventKey<EventArgs> eventkey, EventArgs eventargs)
    {
        if (owner.isSplitCaptureActive.getValue().booleanValue())
            owner.onPanelInfosChanged();
    }

    final SplitPhotoUI owner;
}
