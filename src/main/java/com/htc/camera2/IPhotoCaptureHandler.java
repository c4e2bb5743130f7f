package com.htc.camera2;

import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponent;
import com.htc.camera2.imaging.ImageEventArgs;

/**
 * Photo capture handler.
 *
 *
 */
public interface IPhotoCaptureHandler extends IComponent
{

    /**
     * Event raised on jpeg received.
     */
    public static final EventKey<DriverCallBackEventArgs> EVENT_JPEG_RECEIVED = new EventKey<DriverCallBackEventArgs>("onPictureTakenReceived", DriverCallBackEventArgs.class, IPhotoCaptureHandler.class);

    /**
     * Event raised on postview received.
     */
    public static final EventKey<ImageEventArgs> EVENT_POSTVIEW_RECEIVED = new EventKey<ImageEventArgs>("PostviewReceived", ImageEventArgs.class, IPhotoCaptureHandler.class);


    /**
     * Property indicates the current state of taking picture.
     *
     */
    public static final PropertyKey<TakingPictureState> PROPERTY_TAKING_PICTURE_STATE = new PropertyKey<TakingPictureState>("TakingPictureState", TakingPictureState.class, IPhotoCaptureHandler.class, TakingPictureState.Preparing);

    /**
     * Call this method to cancel taking picture.
     *
     * @param captureHandle The corresponding CaptureHandle
     * @param cameraController The corresponding CameraController
     * @return Whether the capture operation was canceled successfully or not.
     */
    public boolean cancelTakingPicture(CaptureHandle captureHandle, CameraController cameraController) throws Throwable;

    /**
     * Call this method to take picture actually.
     *
     * @param captureHandle The corresponding CaptureHandle
     * @param cameraController The corresponding CameraController
     * @return Whether the capture operation was finished successfully or not.
     */
    public boolean takePicture(CaptureHandle captureHandle, CameraController cameraController) throws Throwable;

}
