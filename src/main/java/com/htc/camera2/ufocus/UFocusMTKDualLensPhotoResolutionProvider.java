/*
 * Gives this dual-lens UFocus variant a fixed answer regardless of camera type or options: one
 * 3072x1728 wide resolution, with Wide as the only photo size mode.
 */
package com.htc.camera2.ufocus;

import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraType;
import com.htc.camera2.DefaultPhotoResolutionProvider;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.PhotoSizeMode;
import com.htc.camera2.Resolution;
import com.htc.camera2.ResolutionOptions;

import java.util.ArrayList;
import java.util.List;

public class UFocusMTKDualLensPhotoResolutionProvider extends DefaultPhotoResolutionProvider {
	
	/**
	 * 3072x1728 is a 16:9 size, and this one static instance is placed in every returned list.
	 */
	private static Resolution PHOTO_16_9_3072_1728 = new Resolution(3072, 1728, 0, 0, "PHOTO_16_9_3072_1728", CameraMode.Photo, PhotoSizeMode.Wide); 

	public UFocusMTKDualLensPhotoResolutionProvider(HTCCamera camera) {
		super(camera);
	}
	
	@Override
	public String getResolutionSettingsKey(CameraType cameraType)
    {
   		
        // No settings key is returned for this provider.
        return null;
 	}
	
	// Get list of supported resolution
	@Override
	public List<Resolution> getResolutionList(CameraType cameraType, ResolutionOptions options) {

		// create result storage
		List<Resolution> finalList = new ArrayList<>();
        // Each call builds a new list that holds the shared static resolution.
        finalList.add(PHOTO_16_9_3072_1728);
        return finalList;
	}
	
	@Override
	public List<PhotoSizeMode> getSupportedPhotoSizeModes(CameraType cameraType, ResolutionOptions options){
		List<PhotoSizeMode> supportModes = new ArrayList<>();
		supportModes.add(PhotoSizeMode.Wide);
    	return supportModes;
	
	}	

}
