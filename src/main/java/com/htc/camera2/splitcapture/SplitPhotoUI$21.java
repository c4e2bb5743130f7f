/*
 * Locks or unlocks rotation and the sliding camera UI as the UI state changes during split
 * capture.
 */
package com.htc.camera2.splitcapture;

import com.htc.camera2.UIState;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;

class SplitPhotoUI$21 implements com.htc.camera2.property.c<UIState>
{
    SplitPhotoUI$21(SplitPhotoUI splitphotoui)
    {
        owner = splitphotoui;
    }

    public void onPropertyChanged(Property<UIState> property, PropertyChangedEventArgs<UIState> propertychangedeventargs)
    {
        if (owner.isSplitCaptureActive.c())
            switch (propertychangedeventargs.newValue)
            {
            // Opened always unlocks both; Closed locks them again only if at least one split panel
            // info exists, and any other state changes nothing.
            case Opened:
                owner.unlockRotation();
                owner.unlockSlidingCameraUI();
                break;

            case Closed:
                if (owner.m_SplitPanelInfos.size() > 0)
                {
                    owner.lockRotation();
                    owner.lockSlidingCameraUI();
                }
                break;

            default:
                break;
            }
    }

    final SplitPhotoUI owner;
}
