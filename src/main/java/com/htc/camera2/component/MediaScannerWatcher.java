/*
 * Turns the system media scanner started and finished broadcasts into the camera activity's
 * mediaScannerStartedEvent and mediaScannerFinishedEvent. prepareIntentFilter decides which
 * broadcasts arrive, and onIntentReceived maps each action to its event and raises it with empty
 * arguments.
 */
package com.htc.camera2.component;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;

/**
 * {@link MediaScannerWatcher} represents the component for performing operation for Media Scanner events.
 */
public class MediaScannerWatcher extends IntentReceiver {
    
    
    /**
     * Initializes a new instance of {@link MediaScannerWatcher}.
     */
    public MediaScannerWatcher(HTCCamera cameraActivity) {
        super("Media Scanner Watcher", false,cameraActivity,
                2, 3);
    }
    
    
    @Override
    protected void onIntentReceived(Context context, Intent intent) {
        final HTCCamera cameraActivity = getCameraActivity();
    
        // check intent
        Event<EventArgs> eventToRaise = null;
        final String action = intent.getAction();
        if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action))
            eventToRaise = cameraActivity.mediaScannerFinishedEvent;
        else if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action))
            eventToRaise = cameraActivity.mediaScannerStartedEvent;
        else
        {
            // Any other action is logged and dropped without raising an event.
            LOG.W(TAG, "Unexpected intent : " + action);
            return;
        }
        
        // raise event
        eventToRaise.raise(this, EventArgs.empty);
    }


    @Override
    protected void prepareIntentFilter(IntentFilter intentFilter) {
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        // These scanner broadcasts carry a file URI, and Android matches an intent that has data
        // only against a filter listing its scheme, so without this line neither action would be
        // delivered.
        intentFilter.addDataScheme("file");
    }
}
