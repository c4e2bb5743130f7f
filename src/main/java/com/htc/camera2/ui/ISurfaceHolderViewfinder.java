package com.htc.camera2.ui;

import android.view.SurfaceHolder;
import android.view.TextureView;

import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.imaging.Size;

/**
 * View holder-based viewfinder interface for camera app.
 */
public interface ISurfaceHolderViewfinder extends IViewfinder {
    /**
     * Get Surface object to render preview.<br/>
     * Changed Event: EVENT_PROPERTY_CHANGED
     */
    PropertyKey<SurfaceHolder> PROPERTY_PREVIEW_SURFACE_HOLDER = new PropertyKey<>("PreviewSurfaceHolder", SurfaceHolder.class, ISurfaceHolderViewfinder.class, 2, null);
    /**
     * Get texture object to render preview source from TextureView.<br/>
     * Changed Event: EVENT_PROPERTY_CHANGED
     */
    PropertyKey<TextureView> PROPERTY_PREVIEW_TEXTUREVIEW = new PropertyKey<>("PreviewTextureView", TextureView.class, ISurfaceHolderViewfinder.class, 2, null);

    /**
     * Set the surface holder listener.
     *
     * @param listener The listener to receive the callback.
     */
    void setSurfaceHolderListener(SurfaceHolderListener listener);

    /**
     * Get the current size of surface.
     */
    Size getSurfaceViewSize();

    /**
     * Interface for listening to SurfaceHolder events.
     */
    interface SurfaceHolderListener {
        /**
         * Called immediately after the surface view is created.
         */
        void surfaceCreated();

        /**
         * Called immediately before the surface view will be destroyed.
         */
        void surfaceDestroyed();

        /**
         * Called immediately after the surface view has been created and repeatedly after any structural changes(format or size) have been made to the surface.
         *
         * @param format Pixel format of surface.
         * @param width  Surface width.
         * @param height Surface height.
         */
        void surfaceChanged(int format, int width, int height);
    }
}
