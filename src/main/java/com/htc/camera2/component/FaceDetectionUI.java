package com.htc.camera2.component;

import android.os.Message;

import com.htc.camera2.FaceInfo;
import com.htc.camera2.HTCCamera;

// UI side of face detection.
public final class FaceDetectionUI extends UIComponent
{
    // Private fields
    private boolean m_IsStarted;


    // Initialize.
    FaceDetectionUI(HTCCamera cameraActivity)
    {
        super("Face Detection UI", true, cameraActivity, 0);
    }


    // Called when receiving message.
    @Override
    protected void handleMessage(Message msg)
    {
        // Only 10001 is handled here, and other codes go to the base class.
        switch (msg.what)
        {
            // face update
            case 10001:
                // obj must be a FaceInfo array; any other type makes this cast throw
                // ClassCastException.
                this.onFaceUpdated((FaceInfo[])msg.obj);
                break;

            // default
            default:
                super.handleMessage(msg);
                break;
        }
    }


    // Initialize.
    @Override
    protected void initializeOverride()
    {
        super.initializeOverride();
    }


    // Called when face has updated.
    private void onFaceUpdated(FaceInfo[] faces)
    {
        if (!this.m_IsStarted)
        {}
    }
}
