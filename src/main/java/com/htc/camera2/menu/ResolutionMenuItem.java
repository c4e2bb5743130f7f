/*
 * Builds a menu entry that lists the capture resolutions for photo or video mode as radio
 * sub-items and shows the current one as its summary. In photo mode the constructor also prepares
 * a wide-ratio checkbox and a separator. It then schedules work on the camera thread that
 * registers change callbacks on the resolution manager; each change is posted back to the activity
 * and rebuilds the sub-menu through updateContent. Choosing a sub-item sets the resolution for
 * this item's mode, raises the activity's resolutionSelectedEvent, moves the check mark and
 * refreshes the summary. m_Items is shared by the rebuild and the selection handler.
 */
package com.htc.camera2.menu;

import com.htc.camera2.AspectRatio;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraThread;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.LOG;
import com.htc.camera2.OneValueEventArgs;
import com.htc.camera2.PhotoSizeMode;
import com.htc.camera2.R;
import com.htc.camera2.Resolution;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;

import java.util.ArrayList;
import java.util.List;

/// <summary>
/// menu item of resolution.
/// </summary>
public class ResolutionMenuItem extends MenuItem
{

	// Private fields
	private CheckBoxPreferenceMenuItem m_PhotoRatioItem;
	private SeparatorMenuItem m_SepMenuItem;
	/**
	 * Holds the sub-items built by the last updateContent; onResolutionSelected walks this list to
	 * leave exactly the clicked item checked.
	 */
	private ArrayList<MenuItem> m_Items = new ArrayList<MenuItem>();
	/**
	 * Decides which list, current value and setter are used, and how the summary is formatted; a
	 * mode other than Photo or Video makes selection a no-op.
	 */
	private final CameraMode mode ;

	// Constructor.
	public ResolutionMenuItem(HTCCamera cameraActivity ,CameraMode mode, int titleResId)
	{
		super(cameraActivity, titleResId, 0);
		this.mode = mode;
		// Only photo mode gets the ratio item and the change callbacks, so in video mode the list
		// changes only when updateContent is called explicitly.
		if (this.mode == CameraMode.Photo)
		{
			this.initPhotoRatioItem(cameraActivity);
			this.setCameraThreadListener();
		}
	}
	
	private void initPhotoRatioItem(HTCCamera cameraActivity)
	{
		m_Items.clear();
		
		// photo ratio item
		if (DisplayDevice.SCREEN_RATIO != AspectRatio.Ratio_4x3)
		{
			// get summary on formatted text
			int summaryResId;
			// Picks the checked-state summary text from the screen ratio. Ratio_18x9 reuses the
			// 16:9 text, and any unlisted ratio falls back to the 4:3 text. On a 4:3 screen no
			// ratio item is created and m_PhotoRatioItem stays null.
			switch (DisplayDevice.SCREEN_RATIO)
			{
				case Ratio_16x9 :
					summaryResId = R.string.settings_wide_image_ratio_summary_16_9;
					break;
				case Ratio_16x10 :
					summaryResId = R.string.settings_wide_image_ratio_summary_16_10;
					break;
				case Ratio_5x3 :
					summaryResId = R.string.settings_wide_image_ratio_summary_5_3;
					break;
				case Ratio_18x9 :
					summaryResId = R.string.settings_wide_image_ratio_summary_16_9;
					break;
				default :
					summaryResId = R.string.settings_wide_image_ratio_summary_4_3;
					break;
			}
			
			// create menu item
			this.m_PhotoRatioItem = new CheckBoxPreferenceMenuItem((HTCCamera)this.getContext(), "pref_camera_image_ratio",
				R.string.settings_wide_image_ratio, summaryResId, R.string.settings_wide_image_ratio_summary_4_3)
			{
				@Override
				protected boolean onClicked()
				{
					super.onClicked();
					final CameraSettings settings = ((HTCCamera)this.getContext()).getProperty(HTCCamera.PROPERTY_SETTINGS);
					// Reads isWideRatioPhoto after the base click handling has run and maps it to
					// a size mode: true gives PhotoSizeMode.Wide, false gives
					// PhotoSizeMode.Regular.
					settings.setProperty(CameraSettings.PROPERTY_PHOTO_SIZE_MODE, settings.isWideRatioPhoto.getValue() ? PhotoSizeMode.Wide : PhotoSizeMode.Regular);
					return false;
				}
			};
		}
		// The separator is created whatever the screen ratio is, and it is titled with the
		// resolution string.
		this.m_SepMenuItem = new SeparatorMenuItem((HTCCamera)this.getContext(), R.string.resolution);
	}

	// Set event handler to camera thread
	private void setCameraThreadListener()
	{
		LOG.V("ResolutionMenuItem", "setCameraThreadListener() - Start");
		
		// check camera thread
		CameraThread cameraThread = ((HTCCamera)this.getContext()).getCameraThread();
		// Without a camera thread no callbacks are ever registered, so the photo list will not
		// refresh on its own.
		if(cameraThread == null)
		{
			LOG.E("ResolutionMenuItem", "setCameraThreadListener() - No camera thread");
			return;
		}
		
		// invoke
		boolean isInvoked = cameraThread.invokeAsync(new Runnable()
        {
			@Override
            public void run()
            {
				// Runs on the camera thread, so the component lookup and callback registration
				// happen there and not on the caller's thread.
				ResolutionMenuItem.this.linkToCameraThread();
            }
        });
		// A false return means linkToCameraThread will never run; the failure is only logged, and
		// the menu keeps working without live updates.
		if(!isInvoked)
			LOG.E("ResolutionMenuItem", "setCameraThreadListener() - Cannot link to camera thread");
		
		// complete
		LOG.V("ResolutionMenuItem", "setCameraThreadListener() - End");
	}
	
	// Link to camera thread
	private void linkToCameraThread()
	{
		LOG.V("ResolutionMenuItem", "linkToCameraThread() - Start");
		final HTCCamera cameraActivity = (HTCCamera)this.getContext();
		
		// check camera thread
		CameraThread cameraThread = cameraActivity.getCameraThread();
		if(cameraThread == null)
		{
			LOG.E("ResolutionMenuItem", "linkToCameraThread() - No camera thread");
			return;
		}
		
		// link
		final ICaptureResolutionManager resolutionManager = cameraActivity.getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
		// A single callback serves both the resolution and the list properties. It fires on the
		// camera side and re-posts through the activity's invokeAsync before touching the menu.
		PropertyChangedCallback callback = new PropertyChangedCallback() 
		{
			@Override
			public void onPropertyChanged(final Property property, final PropertyChangedEventArgs e)
			{
				cameraActivity.invokeAsync(new Runnable() 
				{
					@Override
					public void run() 
					{
						ResolutionMenuItem.this.onCameraThreadPropertyChanged(property, e);
					}
					
				});
			}
		};
		// If the manager is missing, nothing is registered and the failure is only logged.
		if(resolutionManager != null)
		{
			resolutionManager.photoResolution.addChangedCallback(callback);
			resolutionManager.photoResolutionList.addChangedCallback(callback);
		}
		else
			LOG.E("ResolutionMenuItem", "linkToCameraThread() - resolutionManager is null");
		
		// complete
		LOG.V("ResolutionMenuItem", "linkToCameraThread() - End");
	}
	
	// Called when property value of camera thread changed
	private void onCameraThreadPropertyChanged(Property property, PropertyChangedEventArgs e)
	{
		// Ignores which property changed and the event args; any change rebuilds the whole
		// sub-menu and summary.
		this.updateContent();
	}

	/**
	 * Handles a tap on a resolution sub-item by applying it to the manager and then updating this
	 * menu locally.
	 */
	private void onResolutionSelected(SubMenuItem menuItem)
	{
		/*
		 * set resolution
		 */
		final ICaptureResolutionManager resolutionManager = ((HTCCamera)this.getContext()).getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
		// Returning here changes nothing: no resolution is set, no event is raised, and the check
		// marks and summary stay as they were.
		if(resolutionManager == null)
		{
			LOG.E("ResolutionMenuItem", "onResolutionSelected() - No ICaptureResolutionManager interface");
			return;
		}
		
		switch (this.mode)
		{
			case Photo :
				resolutionManager.setPhotoResolution(menuItem.resolution);
				break;
			case Video :
				resolutionManager.setVideoResolution(menuItem.resolution);
				break;
			// Returns before the event and check update, so other modes leave the UI untouched.
			default : 
				return;
		}
		
		// notify selection and update checked status
		((HTCCamera)this.getContext()).resolutionSelectedEvent.raise(this, new OneValueEventArgs<Resolution>(menuItem.resolution));
		// Compares by reference, so exactly one item ends up checked. For example, with three
		// items and the middle one clicked, the flags become false, true, false.
		for (int i = this.m_Items.size() - 1; i >= 0; -- i)
			this.m_Items.get(i).setChecked(this.m_Items.get(i) == menuItem);
		// Sets the summary straight from the clicked resolution, without waiting for the manager's
		// change callback to rebuild the list.
		this.setSummary(this.generateSummary(menuItem.resolution));
	}
	
	// Update menu item.
	@Override
	public void updateContent()
	{
		// Rebuilds the sub-items from the manager's list for this mode and derives the summary
		// from the current resolution.
		HTCCamera cameraActivity = ((HTCCamera)this.getContext());

		/*
		 * get resolution related value.
		 */
		final ICaptureResolutionManager resolutionManager = cameraActivity.getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
		// A missing manager, list or current resolution each return early and keep the previous
		// items and summary.
		if(resolutionManager == null)
		{
			LOG.E("ResolutionMenuItem", "updateContent() - No ICaptureResolutionManager interface");
			return;
		}
		//--
		List<Resolution> resolutionList;
		if (this.mode == CameraMode.Photo)
			resolutionList = resolutionManager.photoResolutionList.getValue();
		else
			resolutionList = resolutionManager.videoResolutionList.getValue();
		if(resolutionList == null)
		{
			LOG.E("ResolutionMenuItem", "updateContent() - No resolution list for " + this.mode + " mode");
			return;
		}
		//--
		Resolution currentResolution;
		if (this.mode == CameraMode.Photo)
			currentResolution = resolutionManager.photoResolution.getValue();
		else
			currentResolution = resolutionManager.videoResolution.getValue();
		if(currentResolution == null)
		{
			LOG.E("ResolutionMenuItem", "updateContent() - No currentResolution value");
			return;
		}
		
		// rebuild resolution sub-menu
		this.m_Items.clear();
		boolean isAddPhotoRatioItem = false;
		String summary = "";
		// Creates one radio sub-item per resolution, in list order. Each item that equals the
		// current resolution (by equals) is checked and supplies the summary; if two are equal,
		// both are checked and the later one sets the summary.
		for (int i = 0 ; i < resolutionList.size() ; ++i)
		{
			Resolution resolution = resolutionList.get(i);
			SubMenuItem menuItem = new SubMenuItem(cameraActivity, resolution);
			if(currentResolution.equals(resolution))
			{
				summary = this.generateSummary(resolution);
				menuItem.setChecked(true);
			}
			if (this.mode == CameraMode.Photo)
			{
				// Photo items also carry a per-resolution summary line; video items show only
				// their title.
				menuItem.setSummary(resolution.getPhotoMenuItemSummary(cameraActivity));
			}
			this.m_Items.add(menuItem);
		}

		/*
		 * setup sub-menu
		 */
		this.setItems(this.m_Items);
		// Fallback when no item matched the current resolution. For example, if the current value
		// is X and the list is [A, B], the summary comes from A and A is checked. With an empty
		// list the summary stays empty and no item is checked.
		if(summary != null && summary.length() == 0 && resolutionList.size() > 0)
		{
			summary = generateSummary(resolutionList.get(0));
			if(isAddPhotoRatioItem)
				// photoResolutionRatioItem 
				m_Items.get(2).setChecked(true);
			else
				// first one of resolution list.
				this.m_Items.get(0).setChecked(true);
		}
		// The summary is applied even when it is empty.
		this.setSummary(summary);
	}
	
	// Generate summary text.
	private String generateSummary(Resolution resolution)
	{
		String summary;
		// In photo mode the summary is the category text followed by the screen-ratio description
		// in parentheses. A category id of 0 gives an empty prefix, so the text starts with " (".
		// In video mode it is the full resolution description.
		if (this.mode == CameraMode.Photo)	
		{
			int prefixResId = resolution.getResolutionCategoryResId();
			String prefixPart = (prefixResId == 0 ? "" : this.getContext().getString(prefixResId));
			String photoSizePart = resolution.getResolutionScreenRatioDescription();
			summary = prefixPart + " (" +photoSizePart + ")";
		} 
		else
		{
			summary = resolution.getResolutionDescription(getContext());
		}
		return summary;
	}
	
	// Represents a resolution menu item.
	private class SubMenuItem extends RadioButtonMenuItem
	{
		// Public fields.
		public final Resolution resolution;
		
		// Constructor.
		public SubMenuItem(HTCCamera cameraActivity, Resolution resolution)
		{
			// The row title is the resolution's own description; the summary, if any, is set later
			// by updateContent.
			super(cameraActivity, resolution.getResolutionDescription(cameraActivity));
			this.resolution = resolution;
		}
		
		// Called after item clicked.
		@Override
		protected boolean onClicked()
		{
			// Delegates to the enclosing item so that the manager update, event and check marks
			// are handled in one place.
			ResolutionMenuItem.this.onResolutionSelected(this);
			return false;
		}
	}
}
