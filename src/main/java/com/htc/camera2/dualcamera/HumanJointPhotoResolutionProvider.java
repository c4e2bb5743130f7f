/*
 * Photo resolution provider for human-joint capture that takes the dual-camera photo rules and
 * keeps only the Wide photo size mode.
 */
package com.htc.camera2.dualcamera;

import com.htc.camera2.CameraType;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.PhotoSizeMode;
import com.htc.camera2.ResolutionOptions;

import java.util.List;

final class HumanJointPhotoResolutionProvider extends PhotoResolutionProvider {
    public HumanJointPhotoResolutionProvider(HTCCamera camera) {
        super(camera);
    }

    @Override
    public List<PhotoSizeMode> getSupportedPhotoSizeModes(CameraType cameraType, ResolutionOptions overrideOptions) {
        List<PhotoSizeMode> modes = super.getSupportedPhotoSizeModes(cameraType, overrideOptions);
        if (modes != null) {
            // remove all modes except wide
            for (int i = modes.size() - 1; i >= 0; --i) {
                if (modes.get(i) != PhotoSizeMode.Wide) {
                    modes.remove(i);
                }
            }
        }
        return modes;
    }
}
