package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;

/**
 * {@link MediaScannerWatcherBuilder} creates instance of {@link MediaScannerWatcher}.
 */
public final class MediaScannerWatcherBuilder extends UIComponentBuilder<MediaScannerWatcher> {
    
    
    /**
     * Initialize new {@link MediaScannerWatcherBuilder} instance.
     */
    public MediaScannerWatcherBuilder() {
        // Uses the same name as the component and registers it in the Realtime category.
        super("Media Scanner Watcher", ComponentCategory.Realtime);
    }
    
    
    @Override
    public MediaScannerWatcher createComponent(HTCCamera cameraActivity) {
        return new MediaScannerWatcher(cameraActivity);
    }
}
