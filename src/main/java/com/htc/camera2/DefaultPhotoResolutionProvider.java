/*
 * Builds the photo resolutions a camera offers and picks which one to use. Resolution lists come
 * from a static table keyed by camera type, or else from the driver's supported picture sizes.
 * Those sizes are sorted largest first, grouped by aspect ratio and thinned to a few sizes per
 * ratio, spaced by megapixels. The getResolutionList overloads filter that list by ratio or photo
 * size mode. getResolution matches a requested or saved resolution against a list and falls back
 * by size-mode index, ratio or first entry. Reading from the driver needs the camera thread's
 * current controller to belong to the requested camera type; otherwise those calls return an empty
 * list or null.
 */
package com.htc.camera2;

import android.os.Bundle;

import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.imaging.ImageUtility;
import com.htc.camera2.imaging.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Represents default photo resolution provider.
 */
public class DefaultPhotoResolutionProvider implements IPhotoResolutionProvider {

	// Private class
	private static class ResolutionComparator_ImagingSize implements Comparator<Size> {

		/**
		 * Orders sizes by pixel area, largest first, so a sorted list starts with the biggest
		 * size. For example, 4000x3000 (12,000,000) against 1920x1080 (2,073,600) returns -1,
		 * which puts the 12M size ahead. Equal areas return 0 whatever the shapes. A null operand
		 * is logged and returns -1. The area is an int product.
		 */
		@Override
		public int compare(Size lhs, Size rhs) {
			if (lhs == null || rhs == null) {
				LOG.W("DefaultPhotoResolutionProvider", "compare() - Failed to campare.");
				return -1;
			}
			if ((lhs.height * lhs.width) < (rhs.height * rhs.width)) {
				return 1;
			}
			else if ((lhs.height * lhs.width) > (rhs.height * rhs.width)){
				return -1;
			}
			else{
				return 0;
			}
		}
		
	}


	// Constants
	private static final String[] m_ResolutionSettingKeys = new String[] {
		"pref_capture_resolution_photo_main", 
		"pref_capture_resolution_photo_3D", 
		"pref_capture_resolution_photo_2nd", 
	};
	
	
	// Variables
	protected static Hashtable<CameraType, List<Resolution>> m_DefaultResolutions;
	/**
	 * Owning activity. Supplies the launching intent, the settings properties and the camera
	 * thread's controller, and is handed to every Resolution this class creates.
	 */
	protected final HTCCamera cameraActivity;


	// Static constructor
	static {
		// The table is loaded once per class load and shared by all instances. The list-building
		// methods later write driver results into it for the default case, so it also serves as a
		// cache across providers.
		initializeDefaultResolutions();
	}
	

	/**
	 * Initialize instance of DefaultPhotoResolutionProvider.
	 * @param cameraActivity HTCCamera instance, cannot be null.
	 */
	public DefaultPhotoResolutionProvider(HTCCamera cameraActivity) {
		// A provider without an activity could reach neither settings nor the camera, so
		// construction fails at once rather than later.
		if(cameraActivity == null){
			Debugger.printArgumentNullLog("cameraActivity");
			throw new IllegalArgumentException();
		}
		this.cameraActivity = cameraActivity;
	}

	
	
	/**
	 * Turns a size list into Resolutions, tagging the first non-null size Large, the second Medium
	 * and every later one Small. Callers pass sizes largest first, so the tags follow size. Null
	 * entries are skipped and don't use up a category. A null list returns null; an empty list
	 * returns an empty list.
	 */
	protected List<Resolution> createResolutionList_ImagingSize(List<Size> sizeList, PhotoSizeMode photoSizeMode)
	{
		if(sizeList==null)
			return null;

		ArrayList<Resolution> list =new ArrayList<Resolution>() ;
			
		Resolution.Category currentCategory = Resolution.Category.Large;
		int size = sizeList.size();
		for(int i = 0;i<size;i++)
		{
			Size mSize = sizeList.get(i);
			if(mSize!=null)
			{
				Resolution mResolution = new Resolution(cameraActivity,mSize.width,mSize.height,CameraMode.Photo,photoSizeMode, currentCategory);
				list.add(mResolution);
				// There is no Small case, so once the category reaches Small it stays Small for
				// every later size.
				switch(currentCategory)
				{
					case Large:
						currentCategory=Resolution.Category.Medium; break;
					case Medium:
						currentCategory=Resolution.Category.Small; break;
				}
		
			}
		}
		return list;
	}
	
	/**
	 * Picks a fixed square contact resolution. The intent extra "small_photo" selects 360x360; if
	 * it is missing, or the intent has no extras, 720x720 is used. Returns null when the chosen
	 * size fails the caller's options. No lookup against the driver's sizes is made.
	 */
	@Override
	public Resolution getContactPhotoResolution(CameraType cameraType, ResolutionOptions options)
	{
		boolean isSmallPhoto = false;
		Bundle mBundle = cameraActivity.getIntent().getExtras();
		if(mBundle!=null) {
			isSmallPhoto=mBundle.getBoolean("small_photo",false);
		}	
				
		Resolution mResolution = (isSmallPhoto) ? Resolution.CONTACT_1_1_360x360 : Resolution.CONTACT_1_1_720x720;
		if(ResolutionOptions.match(options, mResolution)) {
			return mResolution;
		}
		else {
			LOG.E("DefaultPhotoResolutionProvider", 
				"getContactPhotoResolution() - Cannot find resolution which matches "+options);
			return null;
		}
		
	}
		

	/**
	 * Get mega-pixels of specific picture size. (in Mega ; not Mega-bytes)
	 * @param size Picture size, null for 0 mega-pixels.
	 * @return Mega-pixels of specific picture size.
	 */
	private double getMegaPixels(Size size) {
		// A null size counts as 0 megapixels, so the callers need no null check of their own.
		return (size != null) ? this.getMegaPixels(size.width, size.height) : 0.0d;
	}


	/**
	 * Get mega-pixels of specific picture size. (in Mega ; not Mega-bytes)
	 * @param width Width of picture size.
	 * @param height Height of picture size.
	 * @return Mega-pixels of specific picture size.
	 */
	private double getMegaPixels(int width, int height) {
		// Decimal megapixels: 4000x3000 gives 12,000,000 / 1,000,000 = 12.0. The product is taken
		// in int before the cast, so width*height must fit in an int.
		return ((double)(width * height)) / (1000000d);
	}
	
	
	/**
	 * Chooses a preview size whose ratio matches the given photo resolution and which is close to
	 * the screen size. It returns a new Size object, or null when the resolution is null, no
	 * matching controller exists, or no preview size fits.
	 */
	@Override
	public Size getPreviewSize(CameraType cameraType, Resolution resolution) {
		// check parameter
		if (resolution == null) {
			return null;
		}

		// get camera controller 
		CameraController cameraController = this.cameraActivity.getCameraThread().getCameraController();
		// Supported preview sizes are read from the live controller, so it must be open for this
		// very camera type. Otherwise the sizes would belong to a different camera.
		if (cameraController == null || cameraController.getCameraType() != cameraType) {
			LOG.E("DefaultPhotoResolutionProvider", "getPreviewSize() - No camera controller for " + cameraType);
			return null;
		}
		
		// get preview size ratio (w/h)
		AspectRatio aspectRatio = AspectRatio.getAspectRatio(resolution);
		
		// get screen size
		int screenWidth = ScreenResolution.CURRENT.actualWidth;
		// The screen's actual pixel size is the target that the preview search aims at.
		int screenHeight = ScreenResolution.CURRENT.actualHeight;
		
		// front camera preview size may be limited by the feature table
		boolean hasMaxSize = true;
    	// For the front camera, the feature table can cap the target. The cap applies only when
    	// both values are positive. For example, a width of 1920 with a max of 1280 becomes 1280.
    	// If either value is 0, hasMaxSize turns false. For every other camera type hasMaxSize
    	// stays true without any cap.
    	if(cameraType.isFrontCamera()) {
    		int MAX_FRONT_CAMERA_PREVIEW_WIDTH = FeatureTable.current().getInt(FeatureTable.MAX_FRONT_CAMERA_PREVIEW_WIDTH, 0);
			int MAX_FRONT_CAMERA_PREVIEW_HEIGHT = FeatureTable.current().getInt(FeatureTable.MAX_FRONT_CAMERA_PREVIEW_HEIGHT, 0);				

			hasMaxSize = MAX_FRONT_CAMERA_PREVIEW_WIDTH > 0 && MAX_FRONT_CAMERA_PREVIEW_HEIGHT > 0; 
			if(hasMaxSize) {
				screenWidth = Math.min(screenWidth, MAX_FRONT_CAMERA_PREVIEW_WIDTH);
				screenHeight = Math.min(screenHeight, MAX_FRONT_CAMERA_PREVIEW_HEIGHT);
			}
		}

    	//get preview size list
        List<Size> previewSizes = cameraController.getSupportedPreviewSizes();
        if(previewSizes == null) {
        	LOG.E("DefaultPhotoResolutionProvider", "getPreviewSize() - No preview size list for " + cameraType);
        	return null;
        }
                
        // find nearest preview size
	 	Size temp = ImageUtility.findNearestSize_ImagingSize(screenWidth, screenHeight, previewSizes, aspectRatio, hasMaxSize ? Boolean.FALSE : null);
        if(temp == null) {
        	temp = ImageUtility.findNearestSize_ImagingSize(screenWidth, screenHeight, previewSizes, aspectRatio, Boolean.TRUE);
        	if(temp != null) {
        		LOG.V("DefaultPhotoResolutionProvider", "getPreviewSize() - cannot find smaller supported ratio " + aspectRatio + " preview size, select nearest !");
        	}
        }
    	
        // A fresh Size is built from the found width and height rather than handing back the
        // element of the controller's list.
        return temp != null? new Size(temp.width, temp.height):null;
	}
	

	/**
	 * Resolves which entry of resolutions to use. It tries, in order: the given or saved
	 * resolution, a pixel cap for small-RAM devices in service mode, an exact equals match,
	 * camera-type fallbacks for Main3D and Front, max-mode selection, matching the same index in
	 * another size mode's list, and finally a ratio or size-mode fallback. A null or empty list
	 * returns null.
	 */
	@Override
	public Resolution getResolution(CameraType cameraType, List<Resolution> resolutions, Resolution currentResolution, ResolutionOptions options) {
    	// check parameter
    	if (resolutions == null) {
    		LOG.E("DefaultPhotoResolutionProvider", "getResolution() - No resolution list specified");
    		return null;
    	}
    	if (resolutions.size() == 0) {
    		LOG.E("DefaultPhotoResolutionProvider", "getResolution() - Empty resolution list");
    		return null;
    	}
    	
    	// get resolution setting
    	int alloted_megapixel = 8250000; // for low memory device in service mode
    	// The saved setting is used only when the caller passes no resolution. The pixel cap below
    	// is checked only on this path.
    	if (currentResolution == null) {
    		currentResolution = this.getResolutionFromSettings(this.getResolutionSettingsKey(cameraType));
    		//limit service mode (low memory device) to 8M resolution
        	if (cameraActivity.isServiceMode() && DisplayDevice.isSmallRamDevice()
        			&& (currentResolution != null)
        			&& ( (currentResolution.getWidth()*currentResolution.getHeight()) > alloted_megapixel ) ) {
        		
        		// Returns the first list entry that is within the limit, so list order decides the
        		// result. If none fits, the search goes on with the oversized saved resolution.
        		for(int i=0; i<resolutions.size(); i++){
        			Resolution tempResolution = resolutions.get(i);
	        		if( (tempResolution.getWidth()*tempResolution.getHeight()) <= alloted_megapixel ){
	        			return tempResolution;
	        		}
	        	}
    		}
    	}
    	
    	// search loop
		if ((currentResolution != null)) {
			// Returns the list's own instance rather than the parsed setting, so callers get an
			// object that is held in the list.
			for (Resolution resolution : resolutions) {
				if (resolution.equals(currentResolution)) {
					return resolution;
				}
			}
		}
		
    	// Prepare some return value if resolution cannot be found
    	PhotoSizeMode mPhotoSizeModeCamera ;
    	// The main camera reads the main size-mode setting. Every other type reads the front
    	// setting, and that value is reused by each fallback below.
    	if(cameraType.isMainCamera()) {
    		mPhotoSizeModeCamera = this.cameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_PHOTO_SIZE_MODE);
    	}
    	else {
    		mPhotoSizeModeCamera = this.cameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_PHOTO_SIZE_MODE_FRONT);
    	}

		// Main3D always returns from inside this switch. Front does the same unless the device
		// supports a wide-screen second camera, or its mode is Max and no current resolution is
		// set. Every other type goes straight on to the common path.
		switch (cameraType) {
			case Main3D: {
				LOG.W("DefaultPhotoResolutionProvider", "getResolution() - Resolution not found, use maximum resolution");
				// With a known but unmatched resolution, the first entry sharing its aspect ratio
				// wins. If none shares it, entry 0 is used.
				if (currentResolution != null) {
					// Get the first resolution which has same ratio
					for (Resolution resolution : resolutions) {
						if (AspectRatio.getAspectRatio(resolution) == AspectRatio.getAspectRatio(currentResolution)) {
							return resolution;
						}
					}
					return resolutions.get(0);
				}

				// Use PhotoSizeMode Setting
				if (mPhotoSizeModeCamera != null && !mPhotoSizeModeCamera.equals(PhotoSizeMode.Max) ) {

					AspectRatio mAspectRatioUsed = cameraType.getUltraWideAspectRatio();
					if (mPhotoSizeModeCamera.equals(PhotoSizeMode.Wide)) {
						mAspectRatioUsed = cameraType.getWideAspectRatio();
					}
					else if (mPhotoSizeModeCamera.equals(PhotoSizeMode.Regular)) {
						mAspectRatioUsed = cameraType.getRegularAspectRatio();
					}
					else if (mPhotoSizeModeCamera.equals(PhotoSizeMode.Square)) {
						mAspectRatioUsed = AspectRatio.Ratio_1x1;
					}

					// Get the first resolution which has same size mode and ratio
					for (Resolution resolution : resolutions) {
						if (resolution.photoSizeMode == mPhotoSizeModeCamera
								&& AspectRatio.getAspectRatio(resolution) == mAspectRatioUsed) {
							return resolution;
						}
					}
				}

				// default return max resolution  
				return resolutions.get(0);
			}
			// Front uses the same fallback as Main3D. The only difference is that a Max mode
			// breaks out to the common path instead of being skipped.
			case Front: {
				if (DisplayDevice.supportWideScreen2ndCamera() == true) {
					// Do nothing, just break to do original logic
					break;
				}
				LOG.W("DefaultPhotoResolutionProvider", "getResolution() - Resolution not found, use maximum resolution");
				if (currentResolution != null) {
					// Get the first resolution which has same ratio
					for (Resolution resolution : resolutions) {
						if (AspectRatio.getAspectRatio(resolution) == AspectRatio.getAspectRatio(currentResolution)) {
							return resolution;
						}
					}
					return resolutions.get(0);
				}

				// Use PhotoSizeMode Setting
				if (mPhotoSizeModeCamera.equals(PhotoSizeMode.Max) ) {
					// Do nothing, just break to do original logic
					break;
				}

				// Use PhotoSizeModeSetting
				if (mPhotoSizeModeCamera != null ) {

					AspectRatio mAspectRatioUsed = cameraType.getUltraWideAspectRatio();
					if (mPhotoSizeModeCamera.equals(PhotoSizeMode.Wide)) {
						mAspectRatioUsed = cameraType.getWideAspectRatio();
					}
					else if (mPhotoSizeModeCamera.equals(PhotoSizeMode.Regular)) {
						mAspectRatioUsed = cameraType.getRegularAspectRatio();
					}
					else if (mPhotoSizeModeCamera.equals(PhotoSizeMode.Square)) {
						mAspectRatioUsed = AspectRatio.Ratio_1x1;
					}

					// Get the first resolution which has same size mode and ratio
					for (Resolution resolution : resolutions) {
						if (resolution.photoSizeMode == mPhotoSizeModeCamera
								&& AspectRatio.getAspectRatio(resolution) == mAspectRatioUsed) {
							return resolution;
						}
					}
				}

				// default return max resolution  
				return resolutions.get(0);
			}
		}

        // In max mode, prefer the ultra pixel resolution, otherwise the largest resolution
        if(mPhotoSizeModeCamera.equals(PhotoSizeMode.Max)) {
            if(FeatureConfig.IsUltraPixelSupported(cameraType)){
                Resolution ultraPixelResolution = null;
                for (Resolution resolution : resolutions) {
                    if (DisplayDevice.isUltraPixelResolution(cameraType, resolution) ) {
                        ultraPixelResolution = resolution;
                    }
                }
                if(ultraPixelResolution != null ){
                    LOG.V("DefaultPhotoResolutionProvider", "ultraPixelResolution:" + ultraPixelResolution);
                    return ultraPixelResolution;
                }
                else {
                    LOG.E("DefaultPhotoResolutionProvider", "ultraPixelResolution is null!");
                }
            }

			// Get the resolution which is the largest photo
			Resolution maxResolution = null;
			for (Resolution resolution : resolutions) {
				if (maxResolution == null) {
					maxResolution = resolution;
					continue;
				}
				if (resolution.compareTo(maxResolution) > 0) {
					maxResolution = resolution;
				}
			}
			cameraType.getWideAspectRatio();
			if (maxResolution != null) {
				AspectRatio currentRatio = AspectRatio.getAspectRatio(maxResolution);
				LOG.V("DefaultPhotoResolutionProvider", "maxResolution:" + maxResolution + ", AspectRatio:" + currentRatio);
				PhotoSizeMode currentPhotoSizeMode = maxResolution.photoSizeMode;
				return maxResolution;
			}
        }

		// Index mapping. The current resolution is looked for in the lists of other size modes. If
		// it is, for example, index 1 of the Wide list, entry 1 of the given list is returned.
		// This keeps the same rank, such as second largest, when the mode changes.
		int resolutionIndex = -1;
		List<List<Resolution>> oldResolutionLists = new ArrayList<List<Resolution>>();
		PhotoSizeMode photosizemode;
    	if(cameraType.isMainCamera()) {
    		photosizemode = this.cameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_PHOTO_SIZE_MODE);
    	}
    	else {
    		photosizemode = this.cameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_PHOTO_SIZE_MODE_FRONT);
    	}
    	
    	// The lists are searched in this order: UltraWide mode tries Wide, Regular, Square; Wide
    	// tries Regular, Square, UltraWide; Square tries Regular, Wide, UltraWide. Any other mode
    	// tries UltraWide, Wide, Square. The list of the current mode itself is not searched.
    	switch(photosizemode) {
			case UltraWide: {
				oldResolutionLists.add(getResolutionList(cameraType, PhotoSizeMode.Wide, options));
				oldResolutionLists.add(getResolutionList(cameraType, PhotoSizeMode.Regular, options));
				oldResolutionLists.add(getResolutionList(cameraType, PhotoSizeMode.Square, options));
			} break;
			case Wide: {
				oldResolutionLists.add(getResolutionList(cameraType, PhotoSizeMode.Regular, options));
				oldResolutionLists.add(getResolutionList(cameraType, PhotoSizeMode.Square, options));
				oldResolutionLists.add(getResolutionList(cameraType, PhotoSizeMode.UltraWide, options));
			} break;
			case Square: {
				oldResolutionLists.add(getResolutionList(cameraType, PhotoSizeMode.Regular, options));
				oldResolutionLists.add(getResolutionList(cameraType, PhotoSizeMode.Wide, options));
				oldResolutionLists.add(getResolutionList(cameraType, PhotoSizeMode.UltraWide, options));
			} break;
			default: {
				oldResolutionLists.add(getResolutionList(cameraType, PhotoSizeMode.UltraWide, options));
				oldResolutionLists.add(getResolutionList(cameraType, PhotoSizeMode.Wide, options));
				oldResolutionLists.add(getResolutionList(cameraType, PhotoSizeMode.Square, options));
			} break;
		}

		for (List<Resolution> oldResList : oldResolutionLists) {
			if (oldResList != null) {
				// Each list is searched from its last, smallest entry. The first list holding the
				// resolution stops the outer loop, so earlier lists in the order above take
				// precedence.
				for (int i = oldResList.size() - 1; i >= 0; i--) {
					if (oldResList.get(i).equals(currentResolution)) {
						resolutionIndex = i;
						break;
					}
				}

				if (resolutionIndex >= 0) break;
			}
		}

		// The index came from another list, which may be longer than this one. An index at or past
		// this list's size falls back below instead of throwing.
		if (resolutionIndex >= 0 && resolutionIndex < resolutions.size()) {
			return resolutions.get(resolutionIndex);
		} else {
			LOG.W("DefaultPhotoResolutionProvider", "getResolution() - Resolution not found, use maximum resolution");
			// This fallback is the same ratio match and then size-mode match as in the Main3D
			// case. The size-mode search runs only when no current resolution is known.
			if (currentResolution != null) {
				// Get the first resolution which has same ratio
				for (Resolution resolution : resolutions) {
					if (AspectRatio.getAspectRatio(resolution) == AspectRatio.getAspectRatio(currentResolution)) {
						return resolution;
					}
				}
				return resolutions.get(0);
			}

			// Use PhotoSizeModeSetting
			if (mPhotoSizeModeCamera != null) {

				AspectRatio mAspectRatioUsed = cameraType.getUltraWideAspectRatio();
				if (mPhotoSizeModeCamera.equals(PhotoSizeMode.Wide)) {
					mAspectRatioUsed = cameraType.getWideAspectRatio();
				}
				else if (mPhotoSizeModeCamera.equals(PhotoSizeMode.Regular)) {
					mAspectRatioUsed = cameraType.getRegularAspectRatio();
				}
				else if (mPhotoSizeModeCamera.equals(PhotoSizeMode.Square)) {
					mAspectRatioUsed = AspectRatio.Ratio_1x1;
				}

				// Get the first resolution which has same size mode and ratio
				for (Resolution resolution : resolutions) {
					if (resolution.photoSizeMode == mPhotoSizeModeCamera
							&& AspectRatio.getAspectRatio(resolution) == mAspectRatioUsed) {
						return resolution;
					}
				}
			}

			// default return max resolution  
			return resolutions.get(0);
		}
	}
	
	
	/**
	 * Get resolution from settings.
	 * @param settingsKey Resolution settings key, e.g. "pref_capture_resolution_photo_main".
	 * @return Resolution.
	 */
	private Resolution getResolutionFromSettings(String settingsKey) {
		// A null key, for example from an unknown camera type, or a setting that is not stored,
		// gives null. Parsing the stored string is left to Resolution.getResolution.
		Resolution resolution = null;
		if (settingsKey != null) {
			String resolutionSettings = this.cameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getString(settingsKey);
			if (resolutionSettings != null) {
				resolution = Resolution.getResolution(resolutionSettings);
			}
		}
		return resolution;
	}
	
	
	/**
	 * Get description of specific picture size. (for debugging)
	 * @param width Picture size width.
	 * @param height Picture size height.
	 * @return Description of specific picture size.
	 */
	private String getResolutionDescription(int width, int height) {
		// For example, 4000x3000 becomes "4000 x 3000 (12.0MP, ...)", with the aspect ratio's text
		// last. Locale.US keeps the decimal separator a period on every device.
		return String.format(Locale.US, "%d x %d (%.1fMP, %s)", width, height, this.getMegaPixels(width, height), AspectRatio.getAspectRatio(width, height).toString());
	}


	/**
	 * Get description of specific picture size. (for debugging)
	 * @param size Picture size.
	 * @return Description of specific picture size.
	 */
	private String getResolutionDescription(Size size) {
		// A null size yields an empty string, so log lines never print "null".
		return (size != null) ? this.getResolutionDescription(size.width, size.height) : "";
	}

	
	@Override
	public List<Resolution> getResolutionList(CameraType cameraType, ResolutionOptions options) 
	{
		// Public entry point: every supported ratio, with up to four sizes per ratio. Because the
		// target is 4, it can use the shared table when no size limits are set.
		return getAllResolutionList(cameraType, 4, options);
	}
	
	/**
	 * Maps a photo size mode to the camera type's ratio for that mode. Square gives null on MTK
	 * platforms, as do Max, any other mode and a null mode. getSupportedPhotoSizeModes treats null
	 * as unsupported.
	 */
	private List<Resolution> getResolutionList(CameraType cameraType, PhotoSizeMode photoSizeMode, ResolutionOptions options) 
	{
		List<Resolution> resolutionList = null;
		if (photoSizeMode != null) {
			switch(photoSizeMode) {
				case UltraWide:
					resolutionList = getResolutionList(cameraType, cameraType.getUltraWideAspectRatio(), options);
					break;
				case Wide:
					resolutionList = getResolutionList(cameraType, cameraType.getWideAspectRatio(), options);
					break;
				case Square:
					if (!DisplayDevice.isMTKPlatform()) {
						resolutionList = getResolutionList(cameraType, AspectRatio.Ratio_1x1, options);
					}
					break;
				case Regular:
					resolutionList = getResolutionList(cameraType, cameraType.getRegularAspectRatio(), options);
					break;
				default:
					break;
			}
		}
		return resolutionList;
	}
	
	protected List<Resolution> getResolutionList(CameraType cameraType, AspectRatio aspectRatio, ResolutionOptions options) 
	{
		// Fixes the per-ratio count at 4, which lets this call read and fill the shared table.
		return getResolutionList(cameraType, aspectRatio, 4, options);
	}
	
	/**
	 * Returns the cached or driver-built list, filtered to the ratios this camera shows. The
	 * shared table is read and written only in the default case: a target of 4 and no megapixel or
	 * size limit in options. Any other call reads from the driver every time and is not cached.
	 */
	protected List<Resolution> getAllResolutionList(CameraType cameraType, int targetSize, ResolutionOptions options) 
	 {
	     // get resolution list from driver
	     List<Resolution> resolutions = null;
	     boolean isDefaultCase = (targetSize == 4) && 
	     	!ResolutionOptions.hasMaxMegaPixels(options) &&
	     	!ResolutionOptions.hasMaxSize(options);
	     
	     // use default setting
	     if(isDefaultCase) {
	    	 resolutions = m_DefaultResolutions.get(cameraType);
	     }
	     
	     // get resolutions from driver
	     if (resolutions == null || resolutions.size() == 0) {
	         LOG.V("DefaultPhotoResolutionProvider", "getResolutionList() - Trying to get resolution list from driver directly");
	         
	         // get camera controller
	         CameraController cameraController = this.cameraActivity.getCameraThread().getCameraController();
	         if (cameraController == null || cameraController.getCameraType() != cameraType) {
	             LOG.E("DefaultPhotoResolutionProvider", "getResolutionList() - No camera controller for " + cameraType);
	             // An empty list rather than null is returned, so callers can iterate without a
	             // null check.
	             return new ArrayList<Resolution>();
	         }
	         
	         // calculate resolutions
	         resolutions = this.getResolutionList(
	                 cameraController, targetSize, options);

	         if (resolutions != null && resolutions.size() > 0) {
	        	 if(isDefaultCase) {
	        		 // Only a non-empty result is cached, so a failed driver read is tried again
	        		 // on the next call. The list stored here is the same object later returned by
	        		 // get on the table.
	        		 m_DefaultResolutions.put(cameraType, resolutions);
	        	 }
	         }
	         else {
	        	 LOG.E("DefaultPhotoResolutionProvider", "getResolutionList() - " + "Fail to get resolution list for " + cameraType);
	         }
	     }

	     List<Resolution> toRet = new ArrayList<Resolution>();
	     if(resolutions != null )
	     {
		     AspectRatio mRegularAspectRatio = cameraType.getRegularAspectRatio();
		     AspectRatio mWideAspectRatio = cameraType.getWideAspectRatio();
		     AspectRatio mUltraWideAspectRatio = cameraType.getUltraWideAspectRatio();
		     // The chain keeps a resolution whose ratio is the camera's ultra-wide, wide or
		     // regular ratio, or 1:1 on platforms other than MTK. The three checks after the chain
		     // run on their own. They also keep 4:3, 16:9 and 18:9 sizes whenever those ratios are
		     // not already the camera's regular, wide or ultra-wide ratio.
		     for(Resolution mResolution : resolutions )
		     {
		    	 if(AspectRatio.getAspectRatio(mResolution) == cameraType.getUltraWideAspectRatio() )
		    	 {
		    		 toRet.add(mResolution);
		    	 }
		    	else if(AspectRatio.getAspectRatio(mResolution) == cameraType.getWideAspectRatio() )
				{
					toRet.add(mResolution);
				}
				else if(AspectRatio.getAspectRatio(mResolution) == mRegularAspectRatio )
				{
					toRet.add(mResolution);
				}
				else if(AspectRatio.getAspectRatio(mResolution) == AspectRatio.Ratio_1x1 )
				{
						if (!DisplayDevice.isMTKPlatform()) {
							toRet.add(mResolution);
						}
				}
		    	 if(mRegularAspectRatio != AspectRatio.Ratio_4x3 && AspectRatio.getAspectRatio(mResolution) == AspectRatio.Ratio_4x3)
		    	 {
		    		 toRet.add(mResolution);
		    	 }
		    	 if(mWideAspectRatio != AspectRatio.Ratio_16x9  && AspectRatio.getAspectRatio(mResolution) == AspectRatio.Ratio_16x9)
		    	 {
		    		 toRet.add(mResolution);
		    	 }
		    	 if(mUltraWideAspectRatio != AspectRatio.Ratio_18x9 && AspectRatio.getAspectRatio(mResolution) == AspectRatio.Ratio_18x9)
		    	 {
		    		 toRet.add(mResolution);
		    	 }
		     }
	     }
	    

	     return toRet;
	 }

	
	/**
	 * Same caching rule as getAllResolutionList, but it keeps only resolutions whose ratio equals
	 * aspectRatio exactly. The order of the source list is preserved.
	 */
	protected List<Resolution> getResolutionList(CameraType cameraType, AspectRatio aspectRatio, int targetSize, ResolutionOptions options) 
	{
		// get resolution list from driver
		List<Resolution> resolutions = null;
		boolean isDefaultCase = (targetSize == 4) && 
			!ResolutionOptions.hasMaxMegaPixels(options) &&
			!ResolutionOptions.hasMaxSize(options);
		
		// use default setting
		if(isDefaultCase) {
			resolutions = m_DefaultResolutions.get(cameraType);
		}
		
		// get resolutions from driver
		if (resolutions == null || resolutions.size() == 0) {
			LOG.V("DefaultPhotoResolutionProvider", "getResolutionList() - Trying to get resolution list from driver directly");
			
			// get camera controller
			CameraController cameraController = this.cameraActivity.getCameraThread().getCameraController();
			if (cameraController == null || cameraController.getCameraType() != cameraType) {
				LOG.E("DefaultPhotoResolutionProvider", "getResolutionList() - No camera controller for " + cameraType);
				return new ArrayList<Resolution>();
			}
			
			// calculate resolutions
			resolutions = this.getResolutionList(
					cameraController, targetSize, options);
			
			if (resolutions != null && resolutions.size() > 0) {
				if(isDefaultCase) {
					m_DefaultResolutions.put(cameraType, resolutions);
				}
			}
			else {
				LOG.E("DefaultPhotoResolutionProvider", "getResolutionList() - " + "Fail to get resolution list for " + cameraType);
			}
		}

		List<Resolution> toRet = new ArrayList<Resolution>();
		if(resolutions != null ) {
			for(Resolution mResolution : resolutions )
			{
				if(AspectRatio.getAspectRatio(mResolution) == aspectRatio )
				{
					toRet.add(mResolution);
				}
			}
		}
		

		return toRet;
	}
	
	
	/**
	 * Get resolution list from camera driver directly.
	 * @param cameraController Camera controller.
	 * @param resolutionCount Resolution count.
	 * @return Resolution list.
	 */
	private List<Resolution> getResolutionList(CameraController cameraController, int resolutionCount, ResolutionOptions options) {

    	// check parameter
    	if (cameraController == null) {
    		// Without a controller there are no picture sizes, so null is returned. The caller
    		// logs that as a failure.
    		Debugger.printArgumentNullLog("cameraController");
    		return null;
    	}
    	
		// get camera type
    	CameraType cameraType = cameraController.getCameraType();
    	
    		
        // get supported picture size list
		List<Size> pictureSizes = cameraController.getSupportedPictureSizes();
        // No size list means no maximum to measure against, so null is returned and nothing is
        // cached.
        int numOfAllPictureSizes = pictureSizes.size(); 
        if (numOfAllPictureSizes == 0) {
        	LOG.E("DefaultPhotoResolutionProvider", "getResolutionList(" + cameraType + ") - Empty picture size list");
        	return null;
        }

        // Largest first: index 0 is the maximum, and the size selection below scans from the end
        // of the list to start at the smallest size.
        Collections.sort(pictureSizes, new ResolutionComparator_ImagingSize());
        Size maxSize = pictureSizes.get(0);
        
        double maxSizeInMegaPixels = this.getMegaPixels(maxSize);
        boolean isApplyResolutionCountLimit4M = FeatureTable.current().getBoolean(FeatureTable.RESOLUTION_COUNT_LIMIT_4M_APPLY_FOR_SPECIAL_CASE,false);
        // A sensor under 4.1MP gets one size per ratio, unless the feature flag asks to keep the
        // full count. For example, a 3.1MP maximum sets resolutionCount to 1.
        if(maxSizeInMegaPixels < 4.1 && !isApplyResolutionCountLimit4M) {
            // ignore interval 
        	resolutionCount = 1;
        }
        
        
    	// add all selected resolutions    	
    	List<Resolution> resolutions = new ArrayList<Resolution>();
				
		AspectRatio ultraWideRatio = cameraType.getUltraWideAspectRatio();
		AspectRatio wideRatio = cameraType.getWideAspectRatio();
		AspectRatio squareRatio = AspectRatio.Ratio_1x1;
		
		// Each ratio in AspectRatio's declaration order, except Unknown, is tried. The result is
		// therefore grouped by ratio in enum order, and within a group it runs largest first.
		for (AspectRatio ratio : AspectRatio.values()) 
		{
			if(ratio == AspectRatio.Unknown)
			{
				continue;
			}
            // select picture sizes by rule
            List<Size> selectedSizes = this.selectPictureSizesByRule_ImagingSize(pictureSizes, ratio, resolutionCount, options);
            
            // create resolutions by selected picture sizes
            
            if (selectedSizes.size() > 0) {
            	
            	List<Resolution> mResolutions = null;
            	
            	// Tags the mode by ratio: the camera's ultra-wide ratio is UltraWide, its wide
            	// ratio is Wide, and 1:1 is Square. Any other ratio, not only the camera's regular
            	// one, is tagged Regular.
            	if(ratio == ultraWideRatio) 
            	{
            		mResolutions =  createResolutionList_ImagingSize(selectedSizes,PhotoSizeMode.UltraWide);
            	}
            	else if(ratio ==  wideRatio )
            	{
            		mResolutions =  createResolutionList_ImagingSize(selectedSizes,PhotoSizeMode.Wide);
            	}
            	else if(ratio == squareRatio)
            	{
            		mResolutions =  createResolutionList_ImagingSize(selectedSizes,PhotoSizeMode.Square);
            	}
            	else 
            	{
            		mResolutions =  createResolutionList_ImagingSize(selectedSizes,PhotoSizeMode.Regular);	            		
            	}
            	
            	// The loop body is only the log line that follows. addAll runs once after it.
            	for(Resolution r : mResolutions)
            	LOG.V("DefaultPhotoResolutionProvider", "getResolutionList() - Resolution: ", r);
            	
             	
            	resolutions.addAll(mResolutions);

            }
            
        }
		
		return resolutions;
	}
       
	
	/**
	 * Get resolution settings key.
	 * @param cameraType Camera type, e.g. CameraType.Front.
	 * @return Resolution settings key, e.g. "pref_capture_resolution_photo_main".
	 */
	@Override
	public String getResolutionSettingsKey(CameraType cameraType) {
		// Only Main, Main3D and Front have a settings key. Any other type logs an error and
		// returns null, which makes getResolutionFromSettings return null.
		switch(cameraType) {
			case Main:
				return "pref_capture_resolution_photo_main";
			case Main3D:
				return "pref_capture_resolution_photo_3D";
			case Front:
				return "pref_capture_resolution_photo_2nd";
			default:
				LOG.E("DefaultPhotoResolutionProvider", "getResolutionSettingsKey() - Unknown camera type : " + cameraType);
				return null;
		}
	}
	
	/**
	 * A mode is listed when its ratio-filtered list is non-empty. Max and any mode without a
	 * mapping get a null list, so they are never returned. Square is absent on MTK platforms.
	 */
	@Override
	public List<PhotoSizeMode> getSupportedPhotoSizeModes(CameraType camType, ResolutionOptions options) {
		ArrayList<PhotoSizeMode> sizeModeList = new ArrayList<PhotoSizeMode>();
		PhotoSizeMode[] sizeModes = PhotoSizeMode.values();
		for(PhotoSizeMode mPhotoSizeMode : sizeModes) {
			List<Resolution> mResolutions = getResolutionList(camType, mPhotoSizeMode, options);
			if(mResolutions!=null && mResolutions.size()>0) {
				sizeModeList.add(mPhotoSizeMode);
			}
		}
		return sizeModeList; 
	}

	/**
	 * Initialize default resolutions.
	 * 
	 */
	private static void initializeDefaultResolutions()
	{
		// Runs from the static block before any instance exists. Whatever table the config reader
		// returns becomes the shared cache.
		m_DefaultResolutions = CameraConfigFileReader.getResolutionTable();
	}
	
	
	/**
	 * Select picture sizes by rule.
	 * All selected picture sizes have the same aspect-ratio.
	 * @param pictureSizes Picture sizes.
	 * @param aspectRatio Aspect ratio.
	 * @return Picture size list which selected by rule.
	 */
	 private ArrayList<Size> selectPictureSizesByRule_ImagingSize(
			 List<Size> pictureSizes, 
			 AspectRatio aspectRatio, 
			 int targetSize,
			 ResolutionOptions options) 
	{
		 // Picks up to targetSize sizes of one ratio, spaced as fractions of the largest allowed
		 // size. For each target, it takes the smallest candidate at or above it, or the next
		 // smaller one when that is closer. The result can hold fewer sizes than targetSize.
		 ArrayList<Size> selectedSizes = new ArrayList<Size>();
		 List<Size> candidateSizes ;

		 // check parameters 
		 if (pictureSizes == null || pictureSizes.size() < 1) {
			 return selectedSizes;
		 }
		 
		 // filter picture sizes
		 candidateSizes = this.getCandidatePhotoSizes_ImagingSize(pictureSizes, aspectRatio);
		 if(candidateSizes == null || candidateSizes.size() < 1) {
			 return selectedSizes;
		 }
		 
		 // get max mega-pixels
		 double maxSizeInMegaPixels = Double.POSITIVE_INFINITY;
		 
		 // With a size or megapixel limit, leading candidates that fail the options are removed
		 // until one passes. That candidate becomes the maximum. The i-- after each removal means
		 // index 0 is checked again. For example, with limit 8MP and candidates 12, 8, 5, the 12
		 // is removed and 8 becomes the maximum.
		 if (ResolutionOptions.hasMaxMegaPixels(options) || ResolutionOptions.hasMaxSize(options)) {
			 int numberOfCandidateSizes = candidateSizes.size();
			 Size maxSize = null;
			 for (int i = 0; numberOfCandidateSizes > 0; i++) {
				 Size candidateSize = candidateSizes.get(i);
				 if (ResolutionOptions.match(options, candidateSize)) {
					 maxSize = candidateSize;
					 break;
				 }
				 else {
					 candidateSizes.remove(i--);
					 numberOfCandidateSizes--;
				 }
			 }
			 
			 // If every candidate exceeds the limit, this ratio contributes nothing.
			 if (candidateSizes.isEmpty()) {
				 LOG.W("DefaultPhotoResolutionProvider",
					 String.format(Locale.US, "selectPictureSizesByRule() - All %s picture sizes cannot match %s", aspectRatio.toString(), options.toString()));
				 return selectedSizes;
			 }
			 maxSizeInMegaPixels = this.getMegaPixels(maxSize);
		 }
		 else {
			 Size maxSize = candidateSizes.get(0);
			 maxSizeInMegaPixels = this.getMegaPixels(maxSize);
		 }
		 
		 // check target size
		 if (targetSize <= 1) {
			 selectedSizes.add(candidateSizes.get(0));
			 return selectedSizes;
		 }
		 
		 // generating sample size list begin
		 ArrayList<Double> sampleSizes = new ArrayList<Double>();
		 double sizeOfIntervel;
		 // Samples fall from 100% to 25% of the maximum in equal steps. With a count of 4 the step
		 // is 0.25, so a 12MP maximum gives samples 12, 9, 6 and 3MP.
		 sizeOfIntervel = 0.75 / (double)(targetSize -1);
		 
		 boolean isApplyResolutionCountLimit4M = FeatureTable.current().getBoolean(FeatureTable.RESOLUTION_COUNT_LIMIT_4M_APPLY_FOR_SPECIAL_CASE,false);
		 for(int i = 0; i < targetSize ; i++)
		 {
			 double mSampleSize = maxSizeInMegaPixels * (1.0 - (double)i * sizeOfIntervel);
			 
			 //exclude the resolution which is less than 2MP.
			 if(mSampleSize >= 2|| i==0 || isApplyResolutionCountLimit4M )
			 {
				 sampleSizes.add(mSampleSize);		 
			 }
		 }
	    // end generating sample size list
		 
	    // compare sampleSize with CanidiSize
		 
		 int sampleSizeCount  = sampleSizes.size();		 
		 for(int i= 0; i < sampleSizeCount ; i++ ) 
		 {   
		     LOG.V("DefaultPhotoResolutionProvider", "sampleSizes.get("+i+"):" + String.format(Locale.US, "%.1fMP", sampleSizes.get(i)));

		     double mSampleSizeMegaPixels = sampleSizes.get(i);
		     double mMinimumCandidateToSampleDistance = 0.0d;
			 boolean bIsMinimumDistanceExists  = false;
			 
			 // For each sample, the candidates are scanned from the smallest upward. The distance
			 // is recorded for each smaller candidate that is at least 2MP and within 2MP of the
			 // sample. The scan stops at the first candidate at or above the sample. If no
			 // candidate reaches the sample, nothing is added for it.
			 for(int y =candidateSizes.size() - 1; y >= 0; y--) //start from smallest size 
			 {
				 Size candidateSize = candidateSizes.get(y);
		 
				 if(candidateSize == null || AspectRatio.getAspectRatio(candidateSize.width, candidateSize.height) != aspectRatio)
				 {
					continue;
				 }
				 
				 LOG.V("DefaultPhotoResolutionProvider", "candidateSizes.get("+y+"):"  + this.getResolutionDescription(candidateSize));

				 double mCandidateMegaPixels = this.getMegaPixels(candidateSize);
				 
				 // If the overshoot of this candidate exceeds the last recorded distance, the next
				 // smaller candidate at y+1 is taken instead. For example, with sample 9 and
				 // candidates 12, 8, 5: the 5 is ignored because its distance 4 is over 2. The 8
				 // records distance 1. The 12 overshoots by 3, so 8 is chosen.
				 if(mSampleSizeMegaPixels <= mCandidateMegaPixels )
				 {
					 	 
					 if( bIsMinimumDistanceExists  == true  //find the minimun Distance between candidateSize and sampleSize.
						 && mMinimumCandidateToSampleDistance < Math.abs(mSampleSizeMegaPixels - mCandidateMegaPixels)
						 && y < candidateSizes.size()-1 )
					 {
						 LOG.V("DefaultPhotoResolutionProvider","current candidate resolution:  " + this.getMegaPixels(candidateSize));
						 LOG.V("DefaultPhotoResolutionProvider","current candidate" + this.getResolutionDescription(candidateSize));			 
						 candidateSize = candidateSizes.get(y + 1);
						 LOG.V("DefaultPhotoResolutionProvider", "closest candidate resolution (previous) : " + this.getMegaPixels(candidateSize));
						 LOG.V("DefaultPhotoResolutionProvider","closest candidate" + this.getResolutionDescription(candidateSize));			 
					 }					
					 
					 // A size already picked by an earlier sample is not added again, and the
					 // search for this sample still ends. Close samples can therefore yield fewer
					 // sizes than targetSize.
					 if(!selectedSizes.contains(candidateSize))
					 {
						 LOG.V("DefaultPhotoResolutionProvider", "add index "+y+":"+this.getMegaPixels(candidateSize));  
						 selectedSizes.add(candidateSize);
					     break;
					 }
					 else
					 {
						 LOG.V("DefaultPhotoResolutionProvider", "choose an index "+y+":"+this.getMegaPixels(candidateSize)+" but has added!");
					     break;
					 }
				 }
				 // candidate is smaller than sample size: track the minimum distance
				 else 
				 {
					 double mCurrentCandidateDistance = Math.abs(mSampleSizeMegaPixels - mCandidateMegaPixels);

					 //ignore distance > 2m 
					 if((mCurrentCandidateDistance <=2 && mCandidateMegaPixels >=2))
					 { 
						 //find minimum distance;
						 mMinimumCandidateToSampleDistance  = mCurrentCandidateDistance;
						 bIsMinimumDistanceExists = true;	
					 }					
					 continue;
				 }
			
			 }
		 }    	
		 
		 return selectedSizes;
	}
	 
	/**
	 * Get candidate photo sizes which aspect-ratio match specific aspect ratio.
	 * @param pictureSizes Picture sizes.
	 * @param aspectRatio Specific aspect ratio.
	 * @return Candidate photo sizes.
	 */
	private ArrayList<Size> getCandidatePhotoSizes_ImagingSize(List<Size> pictureSizes,AspectRatio aspectRatio) {

		// Keeps only sizes of exactly the given ratio, in the input's order. A null list is not
		// checked here, because the callers check it first.
		ArrayList<Size> candiPhotoSizes = new ArrayList<Size>();
		
		int numOfAllPictureSizes  = pictureSizes.size();
		
		for(int i = 0; i < numOfAllPictureSizes; i++) {
			Size size = pictureSizes.get(i);
			if(AspectRatio.getAspectRatio(size) == aspectRatio) {
				candiPhotoSizes.add(size);
			}
		}

		return candiPhotoSizes;
	}
	
}
