/*
 * Forwards every received broadcast to the collection-change listener held in its field, and logs
 * a warning instead when none is set.
 */
package com.htc.lib1.mediamanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.googlephotosprovider.LOG;

class MediaCollectionReceiver extends BroadcastReceiver
{
    MediaManager.onCollectionChangeListener listener;

    @Override
    public void onReceive(Context context, Intent intent)
    {

        // The Intent's contents are ignored, so each broadcast counts as one change.
        if (listener != null)
        {
            listener.onCollectionChange();
        }
        else
        {
            LOG.W("MediaManager", "[mMediaCollectionReceiver:onReceive], onCollectionChangeListener is null");
        }
    }

};
