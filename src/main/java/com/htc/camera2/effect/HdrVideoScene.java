/*
 * Defines the HDR video scene and reports its capabilities for the current camera. getCapabilities
 * asks the camera controller once per camera type whether HDR video is supported. It keeps that
 * answer in a static table shared by all instances and converts it into a capability mask, or 0
 * when unsupported.
 */
package com.htc.camera2.effect;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraType;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;

import java.util.Hashtable;

public class HdrVideoScene extends VideoSceneBase implements IVideoScene {

    protected HdrVideoScene(HTCCamera activity) {
        super("hdr_video", activity);
    }

    @Override
    public int getCapabilities() {
        CameraType cameraType = getCameraActivity().cameraType.getValue();
        int capabilities;
        boolean isHDRVideoSupported;
        // Reuses a cached answer for this camera type instead of querying the controller.
        if (m_SupportTable.containsKey(cameraType)) {
            isHDRVideoSupported = m_SupportTable.get(cameraType);
        }
        else {
            // Defaults to unsupported so that a null controller produces 0 capabilities.
            isHDRVideoSupported = false;
            CameraController cameraContrller = getCameraActivity().getCameraThread().getCameraController();
            if (cameraContrller != null) {
                isHDRVideoSupported = cameraContrller.isVideoHDRSupported();
            }
            // cache the result only when it came from a camera controller
            if (cameraContrller == null) {
                LOG.W(TAG, "Camera controller is null");
            } else {
                // Only controller answers are cached; a null controller leaves the entry absent so
                // a later call retries.
                m_SupportTable.put(cameraType, isHDRVideoSupported);
            }
        }
        if (isHDRVideoSupported) {
            // Starts at 48; the main camera adds bit 1 (49), and other cameras add bit 4 (52) only
            // when FeatureConfig.supportSameFeaturesForAllCameras() is true.
            capabilities = 48;
            if (cameraType.isMainCamera())
                capabilities |= 1;
            else if(FeatureConfig.supportSameFeaturesForAllCameras())
                capabilities |=  4;
        }
        else {
            capabilities = 0;
            LOG.W(TAG, "HDR video recording is not supported.");
        }
        return capabilities;
    }
    private static final Hashtable<CameraType, Boolean> m_SupportTable = new Hashtable<CameraType, Boolean>();
}
