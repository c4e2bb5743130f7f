/*
 * Handles the back key during split capture when the next shot is ready and the preview is
 * running. It covers the preview, stops the GL animation, ends the split photo, refreshes the
 * panel infos and restarts the preview, then marks the key handled. In any other state the key
 * event is left unhandled.
 */
package com.htc.camera2.splitcapture;

import android.view.KeyEvent;

import com.htc.camera2.CameraPreviewState;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.event.Event;
import com.htc.camera2.input.KeyEventArgs;

class SplitPhotoUI$18 implements com.htc.camera2.event.a<KeyEventArgs>
{
    SplitPhotoUI$18(SplitPhotoUI splitphotoui, HTCCamera htccamera)
    {
        super();
        owner = splitphotoui;
        cameraActivity = htccamera;
    }

    public void onEventReceived(Event<KeyEventArgs> event, Object obj, KeyEventArgs keyeventargs)
    {
        if (owner.isSplitCaptureActive.getValue().booleanValue() && keyeventargs.keyCode == KeyEvent.KEYCODE_BACK && owner.getProperty(ISplitPhotoController.PROPERTY_CAPTURE_STATE) == ISplitPhotoController$SplitPhotoState.NextCaptureReady && cameraActivity.getProperty(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE) == CameraPreviewState.STARTED)
        {
            LOG.V(owner.TAG, "initializeOverride() - Back key");
            owner.showPreviewCover();
            owner.setGLAnimationState(SplitPhotoUI$AnimationState.NotDraw);
            owner.endTakingSplitPhoto();
            owner.onPanelInfosChanged();
            cameraActivity.restartPreview();
            keyeventargs.setHandled();
        }
    }

    final SplitPhotoUI owner;
    final HTCCamera cameraActivity;
}
