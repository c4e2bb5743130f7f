package com.htc.camera2;

import android.graphics.RectF;

import com.htc.camera2.component.IComponent;

import java.util.List;

/**
 * Interface of object which can resolve pre-capture auto-focus.
 *
 *
 */
public interface IPreCaptureAutoFocusHandler extends IComponent
{
    /**
     * Perform auto-focus before picture or video capture.
     * @param autoFocusAreas List of area to apply pre-capture auto-focus.
     * @param callback Callback on auto-focus result.
     * @param flags Pre-capture auto-focus flags.
     * @return True if pre-capture auto-focus has been triggered properly. False if AF has not been triggered.
     */
    public boolean preCaptureAutoFocus(List<RectF> autoFocusAreas, PreCaptureAutoFocusCallback callback, int flags);


    /**
     * Callback interface for precapture AF.
     *
     *
     */
    public interface PreCaptureAutoFocusCallback
    {
        /**
         * Called on getting result of auto-focus before capturing.
         * @param handler The IPreCaptureAutoFocusHandler which handles precapture AF.
         * @param succeeded True if auto-focus succeeded, False otherwise.
         */
        void onAutoFocusFinished(IPreCaptureAutoFocusHandler handler, boolean succeeded);
    }
}
