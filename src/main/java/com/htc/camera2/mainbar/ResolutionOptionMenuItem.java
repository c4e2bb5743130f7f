/*
 * Menu entry for one capture resolution. When clicked, it adjusts the HD audio and audio zoom
 * settings, applies the resolution through the capture resolution manager for the current photo or
 * video mode, and raises resolutionSelectedEvent. The resolution and its icon are fixed at
 * construction. getResolution lets ResolutionComparator order these entries, and getImageDrawable
 * always returns the given drawable.
 */
package com.htc.camera2.mainbar;

import android.graphics.drawable.Drawable;

import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.LOG;
import com.htc.camera2.OneValueEventArgs;
import com.htc.camera2.Resolution;

public class ResolutionOptionMenuItem extends IconMenuButtonItem
{
    private final Resolution					mResolution;									// /< The Resolution for the menu item.
    private final Drawable						mDrawable;										// /< The drawable that it represents.
    private final ICaptureResolutionManager		mResolutionManager;							    // /< The manager that applies the selected resolution.
														
    
    // Constructor
	//========================================
	public ResolutionOptionMenuItem(HTCCamera activity, Resolution resolution, Drawable drawable)
	{
		super(activity);
		mResolution = resolution;
		mDrawable = drawable;
	    // Looked up once from the camera thread's component manager; if it is null, clicks fall
	    // through to the base handling and change nothing here.
	    mResolutionManager = m_CameraActivity.getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
	}

	//Methods
	//========================================

	/**
	 * Get the resolution of this menu item
	 * @return the Resolution of the menu item
	 */
    public Resolution getResolution()
    {
        return mResolution;
    }

	@Override
	protected Drawable getImageDrawable()
	{
		return mDrawable;
		
	}

	/*
	 * When the resolution item clicked, setup the resolution and update the HD audio recording property.
	 */
	@Override
	protected boolean onClicked()
	{
		if ( mResolutionManager == null)
			return super.onClicked();
		
		LOG.V( "ResolutionOptionMenuItem", "Clicked " + mResolution);

		// Audio settings are updated before the resolution is applied, on every click that gets
		// past the null check.
		updateHDAudioStatusIfNecessary(mResolution);

		// In a mode other than Photo or Video no resolution is set, but the event below is still
		// raised.
		if (m_CameraActivity.cameraMode.getValue() == CameraMode.Photo)
			mResolutionManager.setPhotoResolution(mResolution);
		else if (m_CameraActivity.cameraMode.getValue() == CameraMode.Video)
			mResolutionManager.setVideoResolution(mResolution);

        m_CameraActivity.resolutionSelectedEvent.raise( this, new OneValueEventArgs<Resolution>( mResolution ) );

        // Returning true makes ScrollMenuListView.onGroupClick notify the sub-menu clicked
        // listener and skip expanding or collapsing the group.
        return true;
    }
	
    /**
     * Update HD audio recording property according to user selection and video resolution
     * 
     * @param resolution
     *            The video resolution user selected
     */
	private void updateHDAudioStatusIfNecessary(Resolution resolution) {
		// QVGA and MMS video sizes force HD audio recording off; a null resolution takes the else
		// branch.
		if (resolution != null && (resolution.isQvgaVideo() || resolution.isMmsVideo())) {
		    // Acts only when the user had chosen HD audio; otherwise this branch leaves both HD
		    // audio and audio zoom untouched.
		    if (m_CameraActivity.<CameraSettings> getProperty(HTCCamera.PROPERTY_SETTINGS).isHdAudioUserSelectedEnabled.getValue()) {
	            m_CameraActivity.<CameraSettings>getProperty(HTCCamera.PROPERTY_SETTINGS).setProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED, false);
                // Audio zoom is reset to the user's own choice.
                if (m_CameraActivity.<CameraSettings>getProperty(HTCCamera.PROPERTY_SETTINGS).isAudioZoomUserSelectedEnabled.getValue()) {
                    m_CameraActivity.<CameraSettings>getProperty(HTCCamera.PROPERTY_SETTINGS).isAudioZoomEnabled.setValue(true);
                }
                else {
                    m_CameraActivity.<CameraSettings>getProperty(HTCCamera.PROPERTY_SETTINGS).isAudioZoomEnabled.setValue(false);
                }		        
		    }
		} else {
		    // For other resolutions, HD audio recording follows the user's choice again, which
		    // undoes an earlier forced off.
		    if (m_CameraActivity.<CameraSettings> getProperty(HTCCamera.PROPERTY_SETTINGS).isHdAudioUserSelectedEnabled.getValue()) {
		        m_CameraActivity.<CameraSettings>getProperty(HTCCamera.PROPERTY_SETTINGS).setProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED, true);
		    } else {
		        m_CameraActivity.<CameraSettings>getProperty(HTCCamera.PROPERTY_SETTINGS).setProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED, false);
		    }
            // Audio zoom likewise mirrors the user's selection.
            if (m_CameraActivity.<CameraSettings> getProperty(HTCCamera.PROPERTY_SETTINGS).isAudioZoomUserSelectedEnabled.getValue()) {
		        m_CameraActivity.<CameraSettings>getProperty(HTCCamera.PROPERTY_SETTINGS).isAudioZoomEnabled.setValue(true);
		    } else {
		        m_CameraActivity.<CameraSettings>getProperty(HTCCamera.PROPERTY_SETTINGS).isAudioZoomEnabled.setValue(false);
		    }		    
		}
	}
	
}
