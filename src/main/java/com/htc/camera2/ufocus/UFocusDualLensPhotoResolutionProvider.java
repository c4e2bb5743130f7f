/*
 * Offers one resolution for dual-lens UFocus capture: the first wide-ratio entry from the base
 * provider's full list. Wide is the only photo size mode it offers.
 */
package com.htc.camera2.ufocus;

import com.htc.camera2.AspectRatio;
import com.htc.camera2.CameraType;
import com.htc.camera2.DefaultPhotoResolutionProvider;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.PhotoSizeMode;
import com.htc.camera2.Resolution;
import com.htc.camera2.ResolutionOptions;

import java.util.ArrayList;
import java.util.List;

public class UFocusDualLensPhotoResolutionProvider extends DefaultPhotoResolutionProvider {

	public UFocusDualLensPhotoResolutionProvider(HTCCamera camera) {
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
		List<Resolution> resultResolutionList = new ArrayList<>();
        List<Resolution> returnResolutionList;
		
		returnResolutionList = super.getAllResolutionList(cameraType, 1, options);
		for(int i = 0; i < returnResolutionList.size() ; ++ i){
			Resolution candRes = returnResolutionList.get(i);
			// Aspect ratios are compared by identity against the camera type's wide ratio. The
			// loop stops at the first match, so at most one resolution is returned, and the list
			// stays empty when nothing matches.
			if (AspectRatio.getAspectRatio(candRes) == cameraType.getWideAspectRatio()) {
				
				resultResolutionList.add(candRes); 
				break;
				
			}
		}
		

		// done
		return resultResolutionList;
	}
	
	@Override
	public List<PhotoSizeMode> getSupportedPhotoSizeModes(CameraType cameraType, ResolutionOptions options){
		List<PhotoSizeMode> supportModes = new ArrayList<>();
		// Wide is the only mode offered, in line with the single wide resolution above.
		supportModes.add(PhotoSizeMode.Wide);
    	return supportModes;
	
	}	

}
