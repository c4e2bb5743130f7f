/*
 * Defines the 1080p 60 fps video scene and reports its capabilities for the current camera.
 * getCapabilities asks the camera controller whether the mode is available, keeps the answer per
 * camera type in a static table shared by all instances, then turns it into a capability bit mask,
 * or 0 when unsupported.
 */
package com.htc.camera2.effect;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraType;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;

import java.util.Hashtable;

public class FastFullHDScene extends VideoSceneBase implements IVideoScene
{
    protected FastFullHDScene(HTCCamera activity) {
        super("fullhd_60fps_video", activity);
    }
    
	@Override
	public int getCapabilities()
	{
	    CameraType cameraType = getCameraActivity().cameraType.getValue();
		int capabilities;
		boolean is1080p60Supported;
		// A cached answer for this camera type skips the controller query entirely.
		if (m_SupportTable.containsKey(cameraType)) {
		    is1080p60Supported = m_SupportTable.get(cameraType);
		}
		else {
            // Starts as unsupported, so a missing controller yields 0 capabilities for this call.
            is1080p60Supported = false;
            CameraController cameraContrller = getCameraActivity().getCameraThread().getCameraController();
            if (cameraContrller != null) {
                is1080p60Supported = cameraContrller.isVideo1080p60fpsSupported();
            }
            // cache the result only when it came from a camera controller
            if (cameraContrller == null) {
                LOG.W(TAG, "Camera controller is null");
            } else {
                // Stored only after a real controller answer, so a null controller leaves no entry
                // and the next call asks again.
                m_SupportTable.put(cameraType, is1080p60Supported);
            }
		}
        if (is1080p60Supported) {
            // Supported scenes start from 48 and the main camera also gets bit 1, so the main
            // camera returns 49 and any other camera 48.
            capabilities = 48;
            if (cameraType.isMainCamera())
                capabilities |= 1;
        }
        else {
            capabilities = 0;
            LOG.W(TAG, "1080P 60 fps video recording is not supported.");
        }
		return capabilities;
	}
	private static final Hashtable<CameraType, Boolean> m_SupportTable = new Hashtable<CameraType, Boolean>();
}
