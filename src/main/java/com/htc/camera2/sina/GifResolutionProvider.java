/*
 * Supplies photo resolutions for a GIF capture mode on the main camera, working from the screen
 * aspect ratio. A static initializer picks a fixed GIF output size, seeds one large capture
 * resolution for the current screen ratio, and registers the settings key as private.
 * getResolutionList matches that seed against the driver's supported picture sizes and writes the
 * matches back into the shared static list. getResolution takes the first entry of whatever list
 * it is given. Only the main camera has a settings key, only the Wide photo size mode is offered,
 * and contact photos are never supplied.
 */
package com.htc.camera2.sina;

import com.htc.camera2.AspectRatio;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraType;
import com.htc.camera2.DefaultPhotoResolutionProvider;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.PhotoSizeMode;
import com.htc.camera2.Resolution;
import com.htc.camera2.ResolutionOptions;
import com.htc.camera2.Settings;
import com.htc.camera2.imaging.ImageUtility;
import com.htc.camera2.imaging.Size;

import java.util.ArrayList;
import java.util.List;

final class GifResolutionProvider extends DefaultPhotoResolutionProvider{

	private static final String TAG_GIFRESOLUTION_PROVIDER = "GifResolutionProvider";

	/**
	 * Output size for the GIF, chosen from the screen ratio; it stays null when the ratio is none
	 * of 16:9, 5:3 or 3:2.
	 */
	public static Resolution  GIF_MODE_RESOLUTION = null;
	/**
	 * Shared by all instances; it starts with the one seeded entry and is replaced by every
	 * getResolutionList call that finds supported sizes.
	 */
	private static List<Resolution> m_GifResolutions = new ArrayList<Resolution>();
	static{
		if(DisplayDevice.SCREEN_RATIO == AspectRatio.Ratio_16x9){
			GIF_MODE_RESOLUTION = Resolution.SINA_CAMERA_GIF_16_9_320x184;
		}else if(DisplayDevice.SCREEN_RATIO == AspectRatio.Ratio_5x3){
			GIF_MODE_RESOLUTION = Resolution.SINA_CAMERA_GIF_5_3_320x192;
		}else if(DisplayDevice.SCREEN_RATIO == AspectRatio.Ratio_3x2){
			GIF_MODE_RESOLUTION = Resolution.SINA_CAMERA_GIF_3_2_320x208;
		}
		
		// initialize default resolutions
		initializeDefaultResolutions();
		
		// add key to private key list
		Settings.addPrivateKey("pref_gif_resolution");	
	}
	
	/**
	 * A 3:2 screen and any other ratio fall through to the 16:9 1920x1088 entry, so the list holds
	 * exactly one resolution after this runs.
	 */
	private static void initializeDefaultResolutions(){
		switch (DisplayDevice.SCREEN_RATIO){
		case Ratio_16x9:
			m_GifResolutions.add(new Resolution(Resolution.PHOTO_16_9_1920x1088, Resolution.Category.Large));
			break;
		case Ratio_5x3:
			m_GifResolutions.add(new Resolution(Resolution.PHOTO_5_3_1280x768, Resolution.Category.Large));
			break;
		default:
			m_GifResolutions.add(new Resolution(Resolution.PHOTO_16_9_1920x1088, Resolution.Category.Large));
			break;
		}
	}
	protected GifResolutionProvider(HTCCamera cameraActivity) {
		super(cameraActivity);
	}
	

	@Override
	public String getResolutionSettingsKey(CameraType cameraType) {
		String key;
		switch (cameraType){
		case Main:
			key = "pref_gif_resolution";
			break;
		default:
			// Any camera other than Main gets null, so no preference is stored for it.
			LOG.E(TAG_GIFRESOLUTION_PROVIDER,  "getResolutionSettingsKey() - Unsupported camera type : " + cameraType);
			key = null;
			break;
		}
		return key;
	}

	@Override
	public Resolution getContactPhotoResolution(CameraType cameraType, ResolutionOptions options) {
		//GIF mode does not support Contact photo
		LOG.W(TAG_GIFRESOLUTION_PROVIDER,  "getContactPhotoResolution() - Gif mode did not support Contact photo");
		return null;
	}

	@Override
	public Resolution getResolution(CameraType cameraType, List<Resolution> resolutionList, Resolution defaultValue,
			ResolutionOptions options) {
		Resolution resolution = null;
		
		// check resolution list
		if (resolutionList == null){
			LOG.E(TAG_GIFRESOLUTION_PROVIDER,  "getResolution() - No resolution list specified");
		}
		else if (resolutionList.size() == 0){
			LOG.E(TAG_GIFRESOLUTION_PROVIDER,  "getResolution() - Empty resolution list");
		}
		else{
			// The first entry is returned and defaultValue and options are ignored; with a list
			// from getResolutionList this is the matched GIF resolution.
			resolution = resolutionList.get(0);
		}
		
		return resolution;
	}

	@Override
	public List<Resolution> getResolutionList(CameraType cameraType, ResolutionOptions options) {
		List<Size> listPictureSize_BestFit = new ArrayList<Size>();  // list include all pictures with the AspectRatio of m_GifResolutions
		List<Size> allPictureSizes = cameraActivity.getCameraThread().getCameraController().getSupportedPictureSizes();
		List<Resolution> posGifResList = new ArrayList<Resolution>();
		int nSupportedNum = allPictureSizes.size();
		// With no supported sizes there is nothing to match, so null is returned and the stored
		// list is left as it was.
		if(nSupportedNum == 0){
			LOG.E(TAG_GIFRESOLUTION_PROVIDER,  "getResolutionList(" + cameraType + ") - Empty picture size list");
			return null;
		}
		
		// Walks the stored entries from last to first and pools every driver size whose aspect
		// ratio equals that entry's ratio.
		for(int i = m_GifResolutions.size()-1; i >= 0; i--)
		{ 
			Resolution tmp = m_GifResolutions.get(i);
			AspectRatio targiRatio = AspectRatio.getAspectRatio(tmp);
			List<Size> candiPictureSize = new ArrayList<Size>();
			for(int j = 0; j < allPictureSizes.size(); j++)
			{
				Size candiSize = allPictureSizes.get(j);
				AspectRatio candiRatio = AspectRatio.getAspectRatio(candiSize);
				if( candiRatio.equals(targiRatio)){
					candiPictureSize.add(candiSize);
					LOG.V(TAG_GIFRESOLUTION_PROVIDER,  "getResolutionList - support res :" + candiSize.width + "x" + candiSize.height);
				}
			}
            listPictureSize_BestFit.addAll(candiPictureSize);
		}
		
		//get supported resolution list from driver by compare all picture resolution
		for(Resolution res: m_GifResolutions){
            Size candi_sz = new Size(res.getWidth(), res.getHeight());
			// Only the same-ratio pool is searched, so the chosen driver size keeps the target's
			// shape even when its dimensions differ.
			Size nearSize = ImageUtility.findNearestSize_ImagingSize(candi_sz.width, candi_sz.height, listPictureSize_BestFit, false);
			LOG.V(TAG_GIFRESOLUTION_PROVIDER,  "getResolutionList - get nearist driver supportted resolution: "+ candi_sz.width + "x" + candi_sz.height + ", nearist res ="+ nearSize.width + "x" + nearSize.height);
			// The rebuilt entry keeps the seed's photo size mode but takes the driver size, in
			// Photo mode and the Large category.
			posGifResList.add(new Resolution(cameraActivity, nearSize.width, nearSize.height, CameraMode.Photo, res.photoSizeMode, Resolution.Category.Large));
		}
		// Replacing the static list means the next call matches against these driver sizes instead
		// of the original seed, and every provider instance sees the change.
		m_GifResolutions = posGifResList;
		return m_GifResolutions;
	}

	@Override
	public List<PhotoSizeMode> getSupportedPhotoSizeModes(CameraType cameraType, ResolutionOptions options) {
		ArrayList<PhotoSizeMode> photoModes = new ArrayList<PhotoSizeMode>();
		
		// Wide is the only mode offered, so callers get exactly one choice.
		photoModes.add(PhotoSizeMode.Wide);
		
		return photoModes;
	}

	
}
