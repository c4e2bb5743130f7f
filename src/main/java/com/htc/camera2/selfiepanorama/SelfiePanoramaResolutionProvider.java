/*
 * Builds the photo resolution list for front-camera selfie panorama capture from the picture sizes
 * the camera controller reports. A static list of target resolutions, seeded with
 * PHOTO_RESOULTION_FOR_CACHE_EXIF when the class loads, drives getResolutionList. That method
 * keeps the driver sizes that match each target's aspect ratio, then either picks one 4:3
 * ultra-pixel size or maps every target to its nearest driver size. The result replaces the static
 * list, so later calls from any instance use it as their targets. getResolution always takes the
 * first entry of whatever list it is given, and only the front camera gets a settings key.
 */
package com.htc.camera2.selfiepanorama;

import com.htc.camera2.AspectRatio;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraType;
import com.htc.camera2.DefaultPhotoResolutionProvider;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.FeatureConfig;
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

/**
 * Resolution provider for self panorama capture to get self-define resolution list for different capture mode.
 */
public final class SelfiePanoramaResolutionProvider extends DefaultPhotoResolutionProvider
{
	// Constants
	public static final Resolution DEFAULT_PHOTO_RESOLUTION = new Resolution(Resolution.PHOTO_4_3_2592x1952, Resolution.Category.Large);
	// For cache EXIF
	public static final Resolution PHOTO_RESOULTION_FOR_CACHE_EXIF = new Resolution(Resolution.PHOTO_4_3_960x720, Resolution.Category.Large);

	// Static field
	private static List<Resolution> m_SelfiePanoramaResolutions = new ArrayList<Resolution>();
	
	// Static initializer
	static 
	{
		// Initialize default resolutions
		initializeDefaultResolutions();
		
		// Add private key for resolution settings
		Settings.addPrivateKey("pref_selfie_panorama_resolution");
	}
	public SelfiePanoramaResolutionProvider(HTCCamera cameraActivity)
	{
		super(cameraActivity);
	}

	// Override function
	@Override
	public String getResolutionSettingsKey(CameraType cameraType)
	{
		// Only the front camera has a selfie panorama settings key; any other camera type logs an
		// error and yields null, so callers get no stored setting for it.
		switch (cameraType)
		{
			case Front:
				return "pref_selfie_panorama_resolution";
			default:
				LOG.E("SelfiePanoramaResolutionProvider", "getResolutionSettingsKey() - Unsupported camera type : " + cameraType);
				return null;
		}
	}
	
	// Override function, always use the first resolution in the list
	@Override
	public Resolution getResolution(CameraType cameraType, List<Resolution> resolutionList, Resolution currentResolution, ResolutionOptions options)
	{
		// currentResolution and options are ignored. A null or empty list yields null after an
		// error log; otherwise the first entry is returned, which on the ultra-pixel path of
		// getResolutionList is the only entry.
		if (resolutionList == null)
		{
			LOG.E("SelfiePanoramaResolutionProvider", "getResolution() - No resolution list specified");
			return null;
		}
		if (resolutionList.size() == 0)
		{
			LOG.E("SelfiePanoramaResolutionProvider", "getResolution() - Empty resolution list");
			return null;
		}
		return resolutionList.get(0);
	}
	
	// Override function
	@Override
	public Resolution getContactPhotoResolution(CameraType cameraType, ResolutionOptions options)
	{
		// Contact photo capture has no resolution in this mode, so null comes back for every
		// camera type and option set.
		LOG.W("SelfiePanoramaResolutionProvider", "getContactPhotoResolution() - Selfie panorama did not support Contact photo");
		return null;
	}
	
	// Override function
	@Override
	public List<PhotoSizeMode> getSupportedPhotoSizeModes(CameraType cameraType, ResolutionOptions options)
	{
		// A new list holding only Regular is built on each call, whatever the camera type or
		// options.
		ArrayList<PhotoSizeMode> photoSizeModeList = new ArrayList<PhotoSizeMode>();
		photoSizeModeList.add(PhotoSizeMode.Regular);
		return photoSizeModeList;
	}
	
	// Override function, get final resolution used in self panorama mode
	@Override
	public List<Resolution> getResolutionList(CameraType cameraType, ResolutionOptions options)
	{
		// Get PhotoSizes supported by driver
		List<Size> driverPhotoSizes = new ArrayList<Size>();
		// Without a camera controller no driver sizes can be read, so null is returned and the
		// static target list stays as it was.
		CameraController camController = cameraActivity.getCameraThread().getCameraController();
		if (camController == null)
		{
			LOG.E("SelfiePanoramaResolutionProvider", "getResolutionList - Camera controller not exist, return null");
			return null;
		}
		List<Size> allSupportedPictureSizes = cameraActivity.getCameraThread().getCameraController().getSupportedPictureSizes();
		int numOfPictureSizes = allSupportedPictureSizes.size();
		// An empty driver size list also returns null before the static target list is touched.
		if (numOfPictureSizes == 0)
		{
			LOG.E("SelfiePanoramaResolutionProvider", "getResolutionList("+cameraType+") - Empty picture size list");
			return null;
		}
		// Walks the targets from last to first. For each target, every driver size whose
		// AspectRatio equals the target's is appended to driverPhotoSizes, so candidates are
		// grouped by target in reverse target order. A size is added once per target when two
		// targets share a ratio.
		for (int i = m_SelfiePanoramaResolutions.size()-1; i >= 0 ; i--)
		{
			Resolution targetRes = m_SelfiePanoramaResolutions.get(i);
			AspectRatio targetAspectRatio = AspectRatio.getAspectRatio(targetRes);
			List<Size> candiPictureSize = new ArrayList<Size>();
			for(int j=0; j<allSupportedPictureSizes.size(); j++)
			{
				Size size_candi = allSupportedPictureSizes.get(j);
				AspectRatio candi_aspectRatio = AspectRatio.getAspectRatio(size_candi);
				if(candi_aspectRatio.equals(targetAspectRatio))
				{
					candiPictureSize.add(size_candi);
					LOG.W("SelfiePanoramaResolutionProvider", "getResolutionList - support resolution :" + size_candi.width + "x" +size_candi.height);
				}
			}
			driverPhotoSizes.addAll(candiPictureSize);
		}
		List<Resolution> returnDriverPhotoReesolutions = new ArrayList<Resolution>();
		// When ultra-pixel is supported for this camera, the first candidate that DisplayDevice
		// treats as ultra-pixel and whose ratio is 4:3 becomes the only result, and the loop stops
		// there.
		if(FeatureConfig.IsUltraPixelSupported(cameraType))
		{
			for(Size size : driverPhotoSizes)
			{
			    Resolution driverPhotoResolution = new Resolution(cameraActivity, 
						size.width, size.height, 
						CameraMode.Photo, PhotoSizeMode.Regular,
						Resolution.Category.Large);
			    if(DisplayDevice.isUltraPixelResolution(cameraType, driverPhotoResolution)  && AspectRatio.getAspectRatio(driverPhotoResolution).equals(AspectRatio.Ratio_4x3))
			    {
			    	LOG.V("SelfiePanoramaResolutionProvider", "Apply Ultra Pixel on SelfiePanorama mode, resolution: "+ driverPhotoResolution);
			    	returnDriverPhotoReesolutions.add(driverPhotoResolution);
			    	break;
			    }
			}
		}
		// Fallback when no ultra-pixel size was taken: each target is replaced by the candidate
		// findNearestSize_ImagingSize picks for its width and height, keeping the target's
		// photoSizeMode, so the result has one entry per target in target order.
		if(returnDriverPhotoReesolutions.isEmpty())
		{	
			for(Resolution res : m_SelfiePanoramaResolutions)
			{
				Size size = new Size(res.getWidth(), res.getHeight());
				AspectRatio aspectRatio = AspectRatio.getAspectRatio(size);
				// Get nearest driver supported size
				Size nearestSize = ImageUtility.findNearestSize_ImagingSize(size.width, size.height, driverPhotoSizes, false);
				LOG.V("SelfiePanoramaResolutionProvider", "getResolutionList - get nearest driver supported resolution: " + 
						size.width + "x" + size.height + ", nearest resolution = " + nearestSize.width + "x" + nearestSize.height);
				Resolution driverPhotoResolution = new Resolution(cameraActivity, 
						nearestSize.width, nearestSize.height, 
						CameraMode.Photo, res.photoSizeMode,
						Resolution.Category.Large);
				returnDriverPhotoReesolutions.add(driverPhotoResolution);
			}
		}
		// Storing the result as the new target list means the next call matches against these
		// driver-derived sizes rather than the initial entry. For example, after an ultra-pixel
		// pick, later calls start from that single 4:3 size.
		m_SelfiePanoramaResolutions = returnDriverPhotoReesolutions;
		return returnDriverPhotoReesolutions;
	}
	
	// Initialize default resolutions
	private static void initializeDefaultResolutions()
	{
		DisplayDevice.SCREEN_RATIO.ordinal();
		// Seeds the targets with the single cache-EXIF resolution; this runs from the static
		// initializer before any instance exists.
		m_SelfiePanoramaResolutions.add(PHOTO_RESOULTION_FOR_CACHE_EXIF);
	}
}
