package com.htc.camera2;
import android.os.Handler;
import android.os.Message;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.rotate.UIRotation;

/**
 * Represent a thread for using Camera.
 */
public class CameraThread extends Thread implements
        IBaseObject,
        IAsyncOperationExecutor,
        IComponentOwner,
        EventHandler
{
    ///////////////////////////////////////////////////////////////////////////////////////
    // Internal types
    ///////////////////////////////////////////////////////////////////////////////////////

    /**
     * Interface for receiving preview frame.
     */
    public interface OneShotPreviewCallback
    {
        /**
         * Called when receive one preview frame from camera hardware.
         * @param thread The camera thread.
         * @param handle The callback handle.
         * @param data The preview frame data.
         */
        void onPreviewFrameReceived(CameraThread thread, Handle handle, byte[] data);

    }

    public interface OneShotPreviewCallbackAPI2
    {
        void onPreviewFrameReceived();
    }

    /**
     * Ties a single preview callback to the handle given back to the caller.
     */
    private static final class OneShotPreviewCallbackHandle extends Handle
    {
        public final OneShotPreviewCallback callback;
        public OneShotPreviewCallbackHandle(OneShotPreviewCallback callback)
        {
            super("OneShotPreviewCallback");
            this.callback = callback;
        }
    }

    /**
     * Carries the mode requested at the time the handle was created.
     */
    private static class ModeChangeHandle extends SessionHandle
    {
        public final CameraMode targetMode;
        public ModeChangeHandle(CameraMode targetMode)
        {
            super("ChangeMode");
            this.targetMode = targetMode;
        }
    }

    /**
     * A non-static inner class, so each instance keeps a reference to its CameraThread.
     */
    private class JpegPictureTakeParams
    {
        public PictureInfo pictureInfo;
        public CameraController cameraController;
        public JpegPictureTakeParams(PictureInfo pictureInfo, CameraController cameraController)
        {
            this.pictureInfo = pictureInfo;
            this.cameraController = cameraController;
        }

    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // Fields
    ///////////////////////////////////////////////////////////////////////////////////////

    private CaptureHandle mStopVideoCaptureHandle;
    private final CameraController.PictureCallback mJpegCallback;
    private MainHandler mCameraHandler;

    /**
     * Static so it holds no implicit reference to the outer thread; the only link is
     * m_CameraThread, which release() clears.
     */
    private static final class MainHandler extends Handler
    {
        private CameraThread m_CameraThread;
        /**
         * The no-argument Handler constructor binds to the Looper of the constructing thread, so
         * every message below runs on that thread.
         */
        public MainHandler(CameraThread thread)
        {
            m_CameraThread = thread;
        }
        /**
         * After this call, messages still in the queue are logged and dropped instead of reaching
         * the camera thread.
         */
        public void release()
        {
            m_CameraThread = null;
        }
        @Override
        public void handleMessage(Message msg)
        {
            if (m_CameraThread == null)
            {
                LOG.E("CameraThread", "handleMessage() - Handler is released");
                return;
            }
            // Unrecognised what values fall through the switch and are silently ignored.
            switch (msg.what)
            {
                // MSG_EXIT
                case 10008:
                    m_CameraThread.exit();
                    break;

                // MSG_OPEN_CAMERA
                case 10000:
                {
                    // msg.obj must be an Object[] of handle, CameraType, CameraAPI and
                    // CaptureSessionType in that order, and the open flags travel in arg1; another
                    // order fails with ClassCastException.
                    Object[] params = (Object[])msg.obj;
                    Handle openCameraHandle = (Handle)params[0];
                    CameraType cameraType = (CameraType)params[1];
                    int cameraOpenFlags = msg.arg1;
                    CameraAPI cameraAPI = (CameraAPI)params[2];
                    CaptureSessionType captureSessionType = (CaptureSessionType)params[3];

                    m_CameraThread.openCameraInternal(openCameraHandle, cameraType, cameraOpenFlags, cameraAPI, captureSessionType);
                    break;
                }
                // MSG_API2_CHECK_PREVIEW_FRAME_READY
                case 10101:
                {
                    // A null controller ends the polling loop, because no message is re-posted.
                    if(m_CameraThread.getCameraController() == null)
                    {
                        LOG.V("CameraThread", "MSG_API2_CHECK_PREVIEW_FRAME_READY CameraController is null");
                        break;
                    }
                    if(m_CameraThread.getCameraController().ReadyToCaptureAPI2())
                    {
                        m_CameraThread.sendAPI2FirstPreviewFrameReceive();
                    }
                    else
                    {
                        LOG.V("CameraThread", "MSG_API2_CHECK_PREVIEW_FRAME_READY ReadyToCaptureAPI2 is false");
                        // Polls again every 100 ms until the controller reports it is ready, and
                        // only then sends the first-preview-frame notification.
                        MessageHandler.sendUniqueEmptyMessageDelayed(m_CameraThread.mCameraHandler, 10101, 100L);
                    }
                    break;
                }

                // MSG_CLOSE_CAMERA
                case 10003:
                    m_CameraThread.closeCamera();
                    break;

                // MSG_API2_STOP_VIDEO_RECRODING
                case 10201:
                {
                    LOG.V("CameraThread", "MSG_API2_STOP_VIDEO_RECRODING video session is closed");
                    // Takes the handle from mStopVideoCaptureHandle rather than msg.obj, so that
                    // field must be set before this message is sent.
                    m_CameraThread.stopVideoRecordingInternaledV2(m_CameraThread.mStopVideoCaptureHandle);
                }
                break;

                // MSG_START_PREVIEW
                case 10001:
                {
                    Object[] params = (Object[])msg.obj;
                    Handle startPreviewHandle = (Handle)params[0];
                    CameraType cameraType = (CameraType)params[1];
                    m_CameraThread.startPreviewInternal(startPreviewHandle, cameraType);
                    break;
                }

                // MSG_START_PREVIEW_DIRECTLY
                case 10002:
                {
                    Handle startPreviewHandle = (Handle)msg.obj;
                    m_CameraThread.startPreviewDirectlyInternal(startPreviewHandle);
                    break;
                }

                // MSG_START_VIDEO_RECORDING
                case 10045:
                {
                    Object[] params = (Object[]) msg.obj;
                    // params[1] is unboxed, so a null Boolean throws NullPointerException on this
                    // thread.
                    m_CameraThread.startVideoRecordingInternal((CaptureHandle) params[0], (Boolean)params[1]);
                    break;
                }

                // MSG_STOP_VIDEO_RECORDING
                case 10046:
                {
                    Object[] params = (Object[]) msg.obj;
                    // Both flags are unboxed, so neither may be null.
                    m_CameraThread.stopVideoRecordingInternal((CaptureHandle)params[0], (Boolean)params[1], (Boolean)params[2]);
                    break;
                }

                // MSG_COMMON_SHUTTER_CALLBACK
                case 10022:
                {
                	m_CameraThread.handleCommonShutterCallback();
                    break;
                }

                // MSG_JPEG_CALLBACK_PICTURE_TAKEN
                case 10023:
                {
                    // A missing parameter object is logged and skipped rather than passed to the
                    // JPEG callback.
                    JpegPictureTakeParams Params = (JpegPictureTakeParams)msg.obj;
                    if (Params != null) {
                        m_CameraThread.mJpegCallback.onPictureTaken(Params.pictureInfo, Params.cameraController);
                    } else {
                        LOG.W("CameraThread", "MSG_JPEG_CALLBACK_PICTURE_TAKEN Params is null.");
                    }
                	break;
                }

                // MSG_CHANGE_ZOOM
                case 10070:
                {
                    // The target zoom is carried in arg1; msg.obj is not used.
                    int targetZoom = msg.arg1;
                    m_CameraThread.changeZoom(targetZoom);
                    break;
                }

                // MSG_SET_FLASH_MODE
                case 10021:
                {
                    FlashMode flashMode = (FlashMode)msg.obj;
                    m_CameraThread.setFlashModeInternal(flashMode);
                    break;
                }

                // MSG_RESET_ZOOM
                case 10048:
                {
                    Boolean toMinimum = (Boolean)msg.obj;
                    // Unboxing means the sender must supply a non-null Boolean.
                    m_CameraThread.resetZoomInternal(toMinimum.booleanValue());
                    break;
                }

                // MSG_SET_CAPTURE_ROTATION
                case 10050:
                {
                    UIRotation captureRotation = (UIRotation)msg.obj;
                    m_CameraThread.setCaptureRotationInternal(captureRotation);
                    break;
                }

                // Play video stop record shutter
                case 10044:
                {
                    m_CameraThread.playStopVideoRecordShutter();
                    break;
                }

                // Release persistent surface
                case 10204:
                {
                    m_CameraThread.releasePersistentSurface();
                    break;
                }
                // Invoke message
                case 10100:
                {
                    // Runs any posted Runnable on this handler's thread; a null obj throws
                    // NullPointerException.
                    Runnable o = (Runnable)msg.obj;
                    o.run();
                    break;
                }
            }
        }
    }

}
