/*
 * Builds the photo size choices from the camera thread's resolution manager and applies the one
 * the user picks. The constructor schedules linkToCameraThread on the camera thread. That method
 * subscribes to the manager's photoResolution and photoResolutionList, and every change is
 * reposted to the activity, which reruns updateContent. updateContent walks the resolution list
 * and adds entries for supported modes, with labels that depend on split capture. It sorts by
 * pixel count outside split capture and checks the entry matching the saved mode and current
 * resolution. A click on an entry calls onPhotoSizeSelected.
 */
package com.htc.camera2.menu;

import com.htc.camera2.AspectRatio;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CameraType;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.LOG;
import com.htc.camera2.OneValueEventArgs;
import com.htc.camera2.PhotoSizeMode;
import com.htc.camera2.R;
import com.htc.camera2.Resolution;
import com.htc.camera2.dualcamera.IDualCameraController;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.splitcapture.ISplitPhotoController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

// PhotoSizeModeMenuItem
/**
 * Represents photo size mode menu item.
 */
public class PhotoSizeModeMenuItem extends MenuItem
{
	
	// Private classes
	// Sorts items by descending pixel count
	private static class PhotoMegaPixelComparator implements Comparator<MenuItem>
	{
		//=============================================================================
        // Interface Compare methods
        //=============================================================================
		@Override
		public int compare(MenuItem lhs, MenuItem rhs)
		{
			// Starts at -1. A larger area on the left keeps -1, a smaller area gives 1 and an
			// equal area gives 0, so the order is descending. E.g. 4000x3000 (12,000,000) against
			// 1920x1080 (2,073,600) gives -1, so the larger one sorts first. A null on either side
			// also yields -1 after a warning.
			int result = -1;
			if (null != lhs && null != rhs)
			{
				if(((SubMenuItem) lhs).photoResolution.getWidth() * ((SubMenuItem) lhs).photoResolution.getHeight() 
				< ((SubMenuItem) rhs).photoResolution.getWidth() * ((SubMenuItem) rhs).photoResolution.getHeight())
				{
					result = 1;
				}
				else if(((SubMenuItem) lhs).photoResolution.getWidth() * ((SubMenuItem) lhs).photoResolution.getHeight() 
				== ((SubMenuItem) rhs).photoResolution.getWidth() * ((SubMenuItem) rhs).photoResolution.getHeight())
				{
					result = 0;
				}
			}
			else
			{
				LOG.W("PhotoSizeModeMenuItem.PhotoMegaPixelComparator", "compare() - Failed to campare.");
			}
			return result;
		}
	}
	private class SubMenuItem extends RadioButtonMenuItem
	{
		// Public fields
		public final String photoSizeModeDescription;
		/**
		 * Both the sort and the current-entry check compare this resolution, and a click sends it
		 * to the resolution manager.
		 */
		public final Resolution photoResolution;
		public final PhotoSizeMode photoSizeMode;
		
		// Constructor
		public SubMenuItem(HTCCamera camera, PhotoSizeMode photoSizeMode, Resolution photoResolution, String description)
		{
			super(camera, description);
			this.photoSizeMode = photoSizeMode;
			this.photoResolution = photoResolution;
			this.photoSizeModeDescription = description;
		}
		
		// Clicked
		@Override
		protected boolean onClicked()
		{
			onPhotoSizeSelected(this);
			return false;
		}
	}
	
	// Private fields
	private CameraType m_cameraType;
	private ArrayList<MenuItem> m_Items = new ArrayList<MenuItem>();
	
	
	// Constructor
	public PhotoSizeModeMenuItem(HTCCamera camera, int titleId, CameraType cameraType)
	{
		super(camera, titleId, 0);
		
		// This camera type, not the active camera, chooses the regular aspect ratio and its label
		// in updateContent.
		this.m_cameraType = cameraType;
		
		// set ICaptureResolutionManager events
		this.setCameraThreadListener();
	}
	
	// Called when photo size mode was selected
	private void onPhotoSizeSelected(SubMenuItem menuItem)
	{
		HTCCamera camera = (HTCCamera)this.getContext();
		ICaptureResolutionManager resoltuionManager = ((HTCCamera)this.getContext()).getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
		// Without the manager nothing is applied or saved, and the check marks stay as they were.
		if (resoltuionManager == null)
		{
			LOG.E(this.TAG, "onResolutionSelected() - No ICaptureResolutionManager interface");
			return;
		}
		
		// The comparison runs before setPhotoResolution, so resolutionSelectedEvent fires only
		// when the pick differs from the manager's value; the set call itself runs on every click.
		boolean isResolutionChanged = true;
		Resolution currentResolution = resoltuionManager.photoResolution.getValue();
		if(currentResolution.equals(menuItem.photoResolution))
			isResolutionChanged = false;
		
		// set new resolution
		resoltuionManager.setPhotoResolution(menuItem.photoResolution);
		
		if(isResolutionChanged )
			((HTCCamera)this.getContext()).resolutionSelectedEvent.raise(this, new OneValueEventArgs<Resolution>(menuItem.photoResolution));
		
		// The mode is saved even when the resolution is unchanged, e.g. a second tap on the
		// checked entry.
		camera.getProperty(HTCCamera.PROPERTY_SETTINGS).setProperty(CameraSettings.PROPERTY_PHOTO_SIZE_MODE, menuItem.photoSizeMode);
		
		// update menu
		if(this.m_Items != null)
		{
			// Reference equality leaves exactly the clicked entry checked.
			for(int count = m_Items.size()-1; count >=0; count--)
			{
				this.m_Items.get(count).setChecked(m_Items.get(count) == menuItem);
			}
		}
		
		// update description
		this.setSummary(menuItem.photoSizeModeDescription);
	}
	
	@Override
	public void updateContent()
	{
		// clear
		this.m_Items.clear();
		// get active camera
		HTCCamera camera = (HTCCamera)this.getContext();
		// If the manager is missing, photoSizeModes stays null, no entries are built and the
		// summary ends up empty.
		ICaptureResolutionManager resoltuionManager = camera.getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
		
		SubMenuItem subMenuItem = null;
		
		// get photo size mode of settings
		PhotoSizeMode SettingPhotoSizeModeValue = camera.getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_PHOTO_SIZE_MODE);
		PhotoSizeMode currentPhotoSizeMode = SettingPhotoSizeModeValue;

		// get photo resolution
		Resolution currentResolution = (resoltuionManager != null ? resoltuionManager.photoResolution.getValue() : null);
		String currentValue = "";
		
		// get photo size mode of camera
		List<PhotoSizeMode> photoSizeModes = null;
		if(resoltuionManager != null)
			photoSizeModes = resoltuionManager.photoSizeModes.getValue();
		IDualCameraController dualCamController = camera.getComponentManager().getComponent(IDualCameraController.class);
		ISplitPhotoController splitPhotoController = camera.getComponentManager().getComponent(ISplitPhotoController.class);
		// Split capture counts as on when dual camera is enabled or split photo capture is active;
		// it changes the labels, the per-mode limits and the sorting.
		boolean isSplitCapture = (dualCamController != null && dualCamController.isDualCameraEnabled.getValue())
							|| (splitPhotoController != null && splitPhotoController.isSplitCaptureActive.getValue());
		boolean isRegularAspect_4_3 = false;
		
		String regularDescription;
		// When split capture is on and the two cameras' regular ratios differ, regular entries get
		// the generic label and are matched at 4:3 instead of this camera's own ratio.
		if ( isSplitCapture &&
			 CameraType.Main.getRegularAspectRatio() != CameraType.Front.getRegularAspectRatio() ) {
			regularDescription = camera.getResources().getString(R.string.settings_photo_size_mode_regular);
			isRegularAspect_4_3 = true;
		} else {
			// Otherwise the label follows this camera's regular ratio: a ratio-specific text
			// outside split capture, a regular text inside it. Any other ratio gets an empty label
			// and an error log.
			switch ( this.m_cameraType.getRegularAspectRatio()) {
				case Ratio_4x3:
					if ( !isSplitCapture ) {
						regularDescription = camera.getResources().getString(R.string.settings_photo_size_mode_4_3);
					} else {
						regularDescription = camera.getResources().getString(R.string.settings_photo_size_mode_regular);
					}
					break;

				case Ratio_10x7:
					if ( !isSplitCapture ) {
						regularDescription = camera.getResources().getString(R.string.settings_photo_size_mode_10_7);
					} else {
						regularDescription = camera.getResources().getString(R.string.settings_photo_size_mode_regular_10_7);
					}
					break;

				default:
					regularDescription = "";
					LOG.E(this.TAG, "updateContent() - Unknown regular aspect ratio : " + this.m_cameraType.getRegularAspectRatio());
					break;
			}
		}

		String strPhotoSizeMode;
		String photoResolutionSize;
		if(photoSizeModes != null && photoSizeModes.size() > 0)
		{
			boolean bIsWideReachLimit= false;
			boolean bIsRegularReachLimit = false;
			boolean bIsSquareReachLimit = false;
			// The manager is non-null here, because photoSizeModes is only filled when it exists.
			List<Resolution> photoResolutionList = resoltuionManager.photoResolutionList.getValue();
			// Returning here skips setItems and setSummary below.
			if(photoResolutionList == null || photoResolutionList.size() == 0)
			{
				LOG.V(this.TAG, "updateContent() - no item in photo resoultion list to show for Settings Menu");
				return;
			}
			for(int i = 0; i < photoResolutionList.size(); i++)
			{
				Resolution res = photoResolutionList.get(i);
				// Outside split capture every wide resolution gets its own entry with a megapixel
				// label and a summary. In split capture only the first wide one is kept, under the
				// plain wide name.
				if(res.photoSizeMode == PhotoSizeMode.Wide)
				{
					if(photoSizeModes.contains(PhotoSizeMode.Wide) && !bIsWideReachLimit)
					{
						strPhotoSizeMode = camera.getResources().getString(R.string.settings_photo_size_mode_wide);
						photoResolutionSize = generatePhotoResolutionSize(res);
						if ( !isSplitCapture ) {
							subMenuItem = new SubMenuItem(camera, PhotoSizeMode.Wide, res,  photoResolutionSize + "(" + camera.getResources().getString(R.string.settings_photo_size_mode_16_9) + ")");
							subMenuItem.setSummary( res.getPhotoMenuItemSummary( camera ) );
						} else {
							subMenuItem = new SubMenuItem(camera, PhotoSizeMode.Wide, res,  strPhotoSizeMode);
						}
						this.m_Items.add(subMenuItem);
						if ( isSplitCapture )
							bIsWideReachLimit = true;
					}
				}
				else if(res.photoSizeMode == PhotoSizeMode.Regular)
				{
					if(photoSizeModes.contains(PhotoSizeMode.Regular) && !bIsRegularReachLimit)
					{
						AspectRatio regularAspectRatio = this.m_cameraType.getRegularAspectRatio();
						if ( isRegularAspect_4_3 ) {
							regularAspectRatio = AspectRatio.Ratio_4x3;
						}
						// Only the first regular resolution whose aspect ratio matches the target
						// ratio is added; later regular ones are skipped.
						if(AspectRatio.getAspectRatio(res) == regularAspectRatio)
						{
							photoResolutionSize = generatePhotoResolutionSize(res);
							if ( !isSplitCapture ) {
								subMenuItem = new SubMenuItem(camera, PhotoSizeMode.Regular, res,  photoResolutionSize + "(" + regularDescription + ")");
								subMenuItem.setSummary( res.getPhotoMenuItemSummary( camera ) );
							} else {
								subMenuItem = new SubMenuItem(camera, PhotoSizeMode.Regular, res,  regularDescription);
							}
							this.m_Items.add(subMenuItem);
							bIsRegularReachLimit = true;
						}
					}
				}
				else if(res.photoSizeMode == PhotoSizeMode.Square)
				{
					// Only the first square resolution is added, in both split and normal capture.
					if(photoSizeModes.contains(PhotoSizeMode.Square) && !bIsSquareReachLimit)
					{
						strPhotoSizeMode = camera.getResources().getString(R.string.settings_photo_size_mode_square);
						photoResolutionSize = generatePhotoResolutionSize(res);
						if ( !isSplitCapture ) {
							subMenuItem = new SubMenuItem(camera, PhotoSizeMode.Square, res, photoResolutionSize + "(" + camera.getResources().getString(R.string.settings_photo_size_mode_1_1) + ")");
							subMenuItem.setSummary( res.getPhotoMenuItemSummary( camera ) );
						} else {
							subMenuItem = new SubMenuItem(camera, PhotoSizeMode.Square, res, strPhotoSizeMode);
						}
						this.m_Items.add(subMenuItem);
						bIsSquareReachLimit = true;
					}
				}
			}
			
			// There is no summary in split capture case, no need to do the sort in split capture case.
			if ( !isSplitCapture )
			{
				// In split capture each mode has at most one entry, and the entries keep the
				// list's order.
				Collections.sort(this.m_Items, new PhotoMegaPixelComparator());
			}
		}
		
		// check current
		for(int i = 0; i < this.m_Items.size(); i++)
		{
			subMenuItem = (SubMenuItem)this.m_Items.get(i);
			// Both mode and resolution must match. If the saved pair is not in the list, nothing
			// is checked and the summary stays empty.
			if (currentPhotoSizeMode.equals(subMenuItem.photoSizeMode) 
				&& currentResolution.equals(subMenuItem.photoResolution))
			{
				subMenuItem.setChecked(true);
				currentValue = subMenuItem.photoSizeModeDescription;
				break;
			}
		}
		
		// apply
		this.setItems(this.m_Items);
		this.setSummary(currentValue);
	}
	
	// Set resolution manager listener
	private void setCameraThreadListener()
	{
		LOG.V("ResolutionMenuItem", "setCameraThreadListener() - Start");
		
		// get camera thread
		CameraThread cameraThread = ((HTCCamera)this.getContext()).getCameraThread();
		// Without a camera thread no subscription is made, so later resolution changes will not
		// rebuild the menu.
		if (cameraThread == null)
		{
			LOG.E(this.TAG, "setCameraThreadListener() - No camera thread");
			return;
		}
		
		// add property changed callback
		if(!cameraThread.invokeAsync(new Runnable()
		{
			public void run()
			{
				// Runs on the camera thread, whose component manager supplies the resolution
				// manager.
				linkToCameraThread();
			}
		}))
			LOG.E(this.TAG, "setCameraThreadListener() - Cannot link to camera thread");
		
		LOG.V(this.TAG, "setCameraThreadListener() - End");
	}
	
	
	
	// Link with camera thread
	private void linkToCameraThread()
	{
		LOG.V(this.TAG, "linkToCameraThread() - Start");
		
		// get component
		final HTCCamera cameraActivity = (HTCCamera)this.getContext();
		final CameraThread cameraThread = cameraActivity.getCameraThread();
		if (cameraThread == null)
		{
			LOG.E(this.TAG, "linkToCameraThread() - No camera thread");
			return;
		}
		ICaptureResolutionManager resoltuionManager = cameraActivity.getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
		final PropertyChangedCallback callback = new PropertyChangedCallback()
		{
			@Override
			public void onPropertyChanged(Property property, PropertyChangedEventArgs e)
			{
				// Each change is reposted through the activity's invokeAsync rather than handled
				// inside the callback, so updateContent runs on the activity side.
				cameraActivity.invokeAsync(new Runnable()
				{
					public void run()
					{
						onCameraThreadPropertyChanged(property, e);
					}
				});
			}
		};
		
		if(resoltuionManager != null)
		{
			// A change to either the selected resolution or the list rebuilds the entries and
			// moves the check mark.
			resoltuionManager.photoResolution.addChangedCallback(callback);
			resoltuionManager.photoResolutionList.addChangedCallback(callback);
		}
		else
			LOG.E(this.TAG, "linkToCameraThread() - resolutionManager is null");
		
		LOG.V(this.TAG, "linkToCameraThread() - End");
		
	}
	
	private void onCameraThreadPropertyChanged(Property property, PropertyChangedEventArgs e) {
		this.updateContent();
	}
	
	public String generatePhotoResolutionSize( Resolution res )
	{
		String photoResolutionSize;
		// Dividing the pixel area by one million gives megapixels, printed with one decimal and a
		// trailing space. E.g. 4000x3000 = 12,000,000 gives "12.0MP ", and the caller then appends
		// "(" and the aspect text.
		double resolutionSize = ((double)(res.getWidth() * res.getHeight()) / 1000000);
		photoResolutionSize = String.format(Locale.US, "%.1fMP ", resolutionSize);
		return photoResolutionSize;
	}
}
