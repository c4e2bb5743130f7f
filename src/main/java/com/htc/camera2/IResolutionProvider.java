/*
 * Declares per-camera-type resolution queries: list the choices for given options, pick one from a
 * list given the current one, map a resolution to a preview size, and name its settings key.
 */
package com.htc.camera2;

import com.htc.camera2.imaging.Size;

import java.util.List;

public interface IResolutionProvider
{
	Size getPreviewSize(CameraType cameraType, Resolution resolution);
	
	Resolution getResolution(CameraType cameraType, List<Resolution> choiceList, Resolution currentResolution, ResolutionOptions options);
	
	List<Resolution> getResolutionList(CameraType cameraType, ResolutionOptions options);
	
	String getResolutionSettingsKey(CameraType cameraType);
}
