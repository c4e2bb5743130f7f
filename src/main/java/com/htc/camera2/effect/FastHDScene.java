/*
 * Defines the 720p 60 fps video scene and reports its capabilities for the current camera. The
 * controller's answer is cached per camera type in a static table shared by all instances. A
 * capability mask is built from it, or 0 when the mode is unavailable or superseded by 1080p 60
 * fps.
 */
package com.htc.camera2.effect;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraType;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;

import java.util.Hashtable;

public class FastHDScene extends VideoSceneBase implements IVideoScene
{
    protected FastHDScene(HTCCamera activity) {
        super("hd_60fps_video", activity);
    }
    
	@Override
	public int getCapabilities()
	{
	    CameraType cameraType = getCameraActivity().cameraType.getValue();
		int capabilities;
		boolean is720p60Supported;
		// A cached answer for this camera type skips the controller query.
		if (m_SupportTable.containsKey(cameraType)) {
		    is720p60Supported = m_SupportTable.get(cameraType);
		}
		else {
            is720p60Supported = false;
            CameraController cameraContrller = getCameraActivity().getCameraThread().getCameraController();
            if (cameraContrller != null) {
                // Counts as supported only when 1080p60 is not, so a camera offering both 60 fps
                // modes leaves this scene at 0.
                is720p60Supported = cameraContrller.isVideo720p60fpsSupported() && !cameraContrller.isVideo1080p60fpsSupported();
            }
            // cache the result only when it came from a camera controller
            if (cameraContrller == null) {
                LOG.W(TAG, "Camera controller is null");
            } else {
                // Cached only when a controller answered, so a null controller is retried on the
                // next call.
                m_SupportTable.put(cameraType, is720p60Supported);
            }
		}
        if (is720p60Supported) {
            // Starts at 48; the main camera adds bit 1 (49), and another camera adds bit 4 (52)
            // only when FeatureConfig.supportSameFeaturesForAllCameras() is true, else stays 48.
            capabilities = 48;
            if (cameraType.isMainCamera())
                capabilities |= 1;
            else if(FeatureConfig.supportSameFeaturesForAllCameras())
                capabilities |=  4;
        }
        else {
            capabilities = 0;
            LOG.W(TAG, "720P 60 fps video recording is not supported.");
        }
		return capabilities;
	}
	private static final Hashtable<CameraType, Boolean> m_SupportTable = new Hashtable<CameraType, Boolean>();
}
