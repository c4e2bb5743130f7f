package com.htc.camera2.component;

import android.os.Message;

import com.htc.camera2.CameraThread;

// Controller side of face detection.
public final class FaceDetectionController extends CameraThreadComponent
{
    // Private fields
    private boolean m_IsStarted;
    private FaceDetectionUI m_UI;


    // Initialize.
    FaceDetectionController(CameraThread cameraThread)
    {
        super("Face Detection Controller", true, cameraThread);
    }


    // Called when receiving message.
    @Override
    protected void handleMessage(Message msg)
    {
        // 10001 links the UI from obj, 10002 and 10003 start and stop detection, and other codes
        // go to the base class.
        switch (msg.what)
        {
            // link to UI
            case 10001:
                this.m_UI = (FaceDetectionUI)msg.obj;
                break;

            // start face detection
            case 10002:
                // Start and stop only flip m_IsStarted, and repeated requests are ignored.
                this.startFaceDetection();
                break;

            // stop face detection
            case 10003:
                this.stopFaceDetection();
                break;

            // default
            default:
                super.handleMessage(msg);
                break;
        }
    }


    // Start face detection.
    private void startFaceDetection()
    {
        // check state
        if (this.m_IsStarted)
            return;

        // start
        this.m_IsStarted = true;
    }


    // Stop face detection.
    private void stopFaceDetection()
    {
        // check state
        if (!this.m_IsStarted)
            return;

        // stop
        this.m_IsStarted = false;
    }
}
