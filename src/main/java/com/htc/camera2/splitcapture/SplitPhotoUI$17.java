/*
 * Filters touch-focus events during split capture, so focus goes ahead only when at least one
 * focus area lies in the panel now showing the live preview. Events it marks handled are skipped,
 * and all others pass through unchanged.
 */
package com.htc.camera2.splitcapture;

import android.graphics.Point;
import android.graphics.RectF;

import com.htc.camera2.AutoFocusMode;
import com.htc.camera2.FocusEventArgs;
import com.htc.camera2.LOG;
import com.htc.camera2.base.EventKey;

class SplitPhotoUI$17 implements com.htc.camera2.base.b<FocusEventArgs>
{
    SplitPhotoUI$17(SplitPhotoUI splitphotoui)
    {
        owner = splitphotoui;
    }

    public void onEventReceived(Object obj, EventKey<FocusEventArgs> eventkey, FocusEventArgs focuseventargs)
    {
        if (owner.isSplitCaptureActive.getValue().booleanValue() && owner.m_Viewfinder != null && focuseventargs.focusMode == AutoFocusMode.Touch)
        {
            // A null area list leaves the event alone, while an empty array ends with flag false,
            // so the event is marked handled.
            RectF[] focusAreas = focuseventargs.focusAreas;
            if (focusAreas != null)
            {
                boolean flag = false;
                int i = 0;
                while (true) 
                {
                    if (i >= focusAreas.length)
                        break;
                    RectF rectf = focusAreas[i];
                    Point point = new Point();
                    // Each area's centre is converted from relative preview coordinates to a
                    // screen point, and a failed conversion counts as a miss; with areas in
                    // Primary and Secondary while the preview is Secondary, flag becomes true.
                    if (owner.m_Viewfinder.convertFromRelativePreviewPosition(rectf.centerX(), rectf.centerY(), point, 0))
                    {
                        SplitPhotoUI$SplitPosition position = owner.convertScreenPositionToSplitPosition(point.x, point.y);
                        if (owner.m_PreviewPosition == position)
                            flag = true;
                    }
                    i++;
                }
                if (!flag)
                {
                    LOG.V(owner.TAG, "Touch focus without intersect visible preview, skip the focus");
                    focuseventargs.setHandled();
                    return;
                }
            }
        }
    }

    final SplitPhotoUI owner;
}
