/*
 * Supplies the photo resolution and preview size for panorama capture on top of the default photo
 * resolution provider. A static list starts with one target resolution chosen from the screen
 * aspect ratio. getResolutionList matches that target against the camera controller's supported
 * picture sizes and replaces the static list with the matched sizes, and getResolution then takes
 * the first entry of such a list. getPreviewSize defers to the base class unless the feature table
 * enables sweep panorama input from the preview source; in that case it picks a size from the
 * controller's sizes by the resolution's aspect ratio. Only the Main camera has a settings key.
 */
package com.htc.camera2.component;

import com.htc.camera2.AspectRatio;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraType;
import com.htc.camera2.DefaultPhotoResolutionProvider;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.PhotoSizeMode;
import com.htc.camera2.Resolution;
import com.htc.camera2.ResolutionOptions;
import com.htc.camera2.ScreenResolution;
import com.htc.camera2.Settings;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.imaging.ImageUtility;
import com.htc.camera2.imaging.Size;

import java.util.ArrayList;
import java.util.List;

final class PanoramaResolutionProvider extends DefaultPhotoResolutionProvider {

	//--
	// Private Fields
	//--
	
	private static final String TAG = "PanoramaResolutionProvider";
	/**
	 * Shared by every instance: it is filled once by the static block and overwritten by each
	 * successful getResolutionList, so later calls match against the sizes found by the previous
	 * call rather than against the initial constants.
	 */
	private static List<Resolution> m_PanoramaResolutions;
	/**
	 * Fixed target passed as the first argument to ImageUtility.findNearestSize in getPreviewSize;
	 * it is set once in the constructor.
	 */
	private final int PanoramaSingleFrameSize;
	
	//--
	// Static Constructor
	//--
	
	static 
	{
		// The list must exist before initializeDefaultResolutions adds to it, or the add would
		// throw NullPointerException.
		m_PanoramaResolutions = new ArrayList<Resolution>();
		PanoramaResolutionProvider.initializeDefaultResolutions();
		
		// add keys
		Settings.addPrivateKey("pref_panorama_resolution");
	}
	
	//--
	// Constructor
	//--
	
	PanoramaResolutionProvider(HTCCamera cameraActivity)
	{
		super(cameraActivity);
		PanoramaSingleFrameSize = 6000000;
	}
	
	//--
	// Override Methods
	//--
	
	
	@Override
	public String getResolutionSettingsKey(CameraType cameraType) 
	{
		String key = null;
		// Only the Main camera maps to a key, the same one the static block registers as private;
		// any other type logs an error and yields null.
		switch(cameraType){
		case Main:
			key = "pref_panorama_resolution";
			break;
		default:
			LOG.E(TAG, "getResolutionSettingsKey() - Unsupported camera type : "+cameraType);
			break;
		}
		
		return key;
	}
	
	
	@Override
	public Resolution getContactPhotoResolution(CameraType cameraType, ResolutionOptions options)
	{
		// Panorama has no contact photo size, so this always logs a warning and returns null.
		LOG.W(TAG, "getContactPhotoResolution() - Panorama did not support Contact photo");
		return null;
	}
	
	
	@Override
	public Resolution getResolution(CameraType cameraType, List<Resolution> resolutionList, Resolution referenceResolution, ResolutionOptions options) 
	{
		Resolution resolution = null;
		// Returns the first entry of the given list, or null after logging when the list is null
		// or empty; for a list from getResolutionList this is its only entry.
		if(resolutionList == null)
		{
			LOG.E(TAG,"getResolution() - No resolution list specified");
		}
		else if(resolutionList.size() == 0)
		{
			LOG.E(TAG,"getResolution() - Empty resolution list");
		}
		else 
		{
			resolution = resolutionList.get(0);
		}

		return resolution;
	}
	// For panorama, the upper level is not photosizemode, but each resolution is listed with driver capability
	@Override
	public List<Resolution> getResolutionList(CameraType cameraType, ResolutionOptions options)
	{
		// Gathers every supported picture size whose aspect ratio equals that of a panorama
		// target; the nearest match is later chosen only from these candidates.
		List<Size> cameraTypeResolutions = new ArrayList<Size>();
		CameraController camController = cameraActivity.getCameraThread().getCameraController();
		// A missing controller or an empty size list returns null and leaves the static list
		// unchanged.
		if(camController == null){
			LOG.E(TAG, "getResolutionList - Camera controller not exist, return null");
			return null;
		}else{			
			List<Size> allPictureSizes = cameraActivity.getCameraThread().getCameraController().getSupportedPictureSizes();
			int numOfAllPictureSizes = allPictureSizes.size();
			if(numOfAllPictureSizes == 0)
			{
				LOG.E(TAG, "getResolutionList(" + cameraType + ") - Empty picture size list");
				return null;
			}
			// Example: on an 18:9 screen the target is the PHOTO_18_9_3264x1632 resolution, so
			// every driver size with an AspectRatio equal to that of 3264x1632 becomes a
			// candidate.
			for(int index = m_PanoramaResolutions.size()-1; index >= 0; --index)
			{
				Resolution targiResolution = m_PanoramaResolutions.get(index);
				AspectRatio targiRatio = AspectRatio.getAspectRatio(targiResolution);
				List<Size> candiPictureSize = new ArrayList<Size>();
				for(int i = 0 ; i < allPictureSizes.size() ; i ++){
					Size candiSize = allPictureSizes.get(i);
					AspectRatio candiRatio = AspectRatio.getAspectRatio(candiSize);
					if (candiRatio.equals(targiRatio)){
						candiPictureSize.add(candiSize);
						LOG.V(TAG, "getResolutionList - support res :"+candiSize.width+"x"+candiSize.height);
					}
				}
				cameraTypeResolutions.addAll(candiPictureSize);				
			}	
			List<Resolution> driverSupportedList = new ArrayList<Resolution>();
			
			for(Resolution res : m_PanoramaResolutions){
				Size candi = new Size(res.getWidth(), res.getHeight());
				AspectRatio.getAspectRatio(candi);
				// Picks the candidate nearest to the target width and height; if any target has no
				// match, the method returns null before the static list is replaced.
				Size nearist = ImageUtility.findNearestSize_ImagingSize(candi.width, candi.height, cameraTypeResolutions, false);
				if(nearist == null)
				{
					LOG.E(TAG, "getResolutionList(" + cameraType + ") - No driver size matches "+candi.width+"x"+candi.height);
					return null;
				}
				LOG.V(TAG, "getResolutionList - get nearist driver supportted resolution: "+candi.width+"x"+candi.height+", nearist res ="+nearist.width+"x"+nearist.height);
				// The rebuilt entry keeps the target's photo size mode but takes the driver's
				// width and height, Photo mode and the Large category.
				driverSupportedList.add(new Resolution(cameraActivity, nearist.width, nearist.height, CameraMode.Photo, res.photoSizeMode, Resolution.Category.Large));
			}
			// After this assignment, every instance sees the driver-matched list.
			m_PanoramaResolutions = driverSupportedList;
		}
		return m_PanoramaResolutions;
	}

	
	@Override
	public List<PhotoSizeMode> getSupportedPhotoSizeModes(CameraType cameraType, ResolutionOptions options) 
	{
		ArrayList<PhotoSizeMode> sizeModes = new ArrayList<>();
		// Exactly one mode is offered: UltraWide on an 18:9 screen and Wide otherwise.
		if(DisplayDevice.SCREEN_RATIO.equals(AspectRatio.Ratio_18x9))
			sizeModes.add(PhotoSizeMode.UltraWide);
		else
			sizeModes.add(PhotoSizeMode.Wide);
	
		return sizeModes;
		
	}
	
	
	@Override
	public Size getPreviewSize(CameraType cameraType, Resolution resolution) 
	{
		Size finalPreviewSize = null;
		// Without the sweep panorama preview-source feature the base class decides the preview
		// size, and none of the checks below run.
		if(!FeatureTable.current().getBoolean(FeatureTable.SWEEPPANORAMA_INPUT_WITH_PREVIEW_SOURCE, false))
			return super.getPreviewSize(cameraType, resolution);
		if(resolution == null)
			return null;
		
		// check
		CameraController cameraController = cameraActivity.getCameraThread().getCameraController();
		// Also rejects a controller that is open for a different camera type than the one
		// requested.
		if(cameraController == null || cameraController.getCameraType() != cameraType)
		{
			LOG.E(TAG, "getPreviewSize() - No camera controller for "+cameraType);
			return null;
		}

		// find preview size by default aspect ratio

		int screenWidth = ScreenResolution.CURRENT.actualWidth;
		int screenHeight = ScreenResolution.CURRENT.actualHeight;
		List<Size> allPreviewSizes = cameraController.getSupportedPictureSizes();
		if(allPreviewSizes == null)
		{
			LOG.E(TAG,"getPreviewSize() - No preview size list for "+cameraType);
			return null;
		}
		AspectRatio aspectRatio = AspectRatio.getAspectRatio(resolution);
		// First tries the size nearest to PanoramaSingleFrameSize that has the resolution's aspect
		// ratio; only if that finds nothing does the screen's actual width and height become the
		// target, with the last argument set to true.
		Size previewSize = ImageUtility.findNearestSize(PanoramaSingleFrameSize, allPreviewSizes, aspectRatio, false);
		// The result is copied into a new Size, so the caller does not hold the list's own object.
		if(previewSize != null)
			finalPreviewSize = new Size(previewSize.width, previewSize.height);
		else{
			// cannot find smaller supported ratio preview size, select nearest !
			previewSize = ImageUtility.findNearestSize_ImagingSize(screenWidth, screenHeight, allPreviewSizes, aspectRatio, true);
			if(previewSize != null){
				LOG.V(TAG, "getPreviewSize() - cannot find smaller supported ratio "+aspectRatio+" preview size, select nearest !");
				finalPreviewSize = new Size(previewSize.width, previewSize.height);
			}
		}
		LOG.V(TAG, "Panorama previewSize = "+finalPreviewSize);
		return finalPreviewSize;	

	}
	
	
	/**
	 * Adds exactly one target to the static list, chosen by the screen ratio: 5:3 and 18:9 each
	 * have their own constant, and every other ratio falls back to the PHOTO_16_9_2048x1152
	 * constant.
	 */
	private static void initializeDefaultResolutions() 
	{
		switch (DisplayDevice.SCREEN_RATIO) 
		{
			case Ratio_5x3:
				m_PanoramaResolutions.add(new Resolution(Resolution.PHOTO_5_3_2048x1216, Resolution.Category.Large));
				break;
			case Ratio_18x9:
				m_PanoramaResolutions.add(new Resolution(Resolution.PHOTO_18_9_3264x1632, Resolution.Category.Large));
				break;			
			default:
				m_PanoramaResolutions.add(new Resolution(Resolution.PHOTO_16_9_2048x1152, Resolution.Category.Large));
				break;
		}	
		return;
	};
}
