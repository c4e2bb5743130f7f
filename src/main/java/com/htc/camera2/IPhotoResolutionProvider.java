package com.htc.camera2;

import java.util.List;

/**
 * Photo resolution provider interface.
 *
 *
 */
public interface IPhotoResolutionProvider extends IResolutionProvider
{
    
    /**
     * Get preferred resolution for contact photo.
     * @param cameraType Current camera type.
     * @param options Condition options.
     * @return Preferred resolution for contact photo.
     */
    public Resolution getContactPhotoResolution(CameraType cameraType, ResolutionOptions options);
    
    
    /**
     * Get list of supported photo size mode.
     * @param cameraType Camera type.
     * @param options Condition options.
     * @return List of supported photo size mode.
     */
    public List<PhotoSizeMode> getSupportedPhotoSizeModes(CameraType cameraType, ResolutionOptions options);
}
