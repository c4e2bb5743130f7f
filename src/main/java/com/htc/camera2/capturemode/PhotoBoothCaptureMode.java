/*
 * Runs a front-camera photo mode whose pattern choice is handed to a photo booth controller that
 * is fetched from the component manager. onEnter switches the activity to front camera and photo
 * mode and marks the mode as photo booth. If the controller can be linked, onEnter calls
 * enterPhotoBoothMode at once; otherwise it sets m_Retry, and the callback for real-time component
 * creation links again and enters later. The chosen pattern name is stored in the mode's custom
 * settings under a private key and reapplied on every linkToComponents call. onExit leaves the
 * controller only when the next mode is not also photo booth, and it always clears both the retry
 * and entered flags.
 */
package com.htc.camera2.capturemode;

import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraType;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.Settings;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.effect.EffectContext;
import com.htc.camera2.photopattern.IPhotoBoothController;
import com.htc.camera2.photopattern.PhotoBoothPattern;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedEventArgs;

import java.util.ArrayList;

public class PhotoBoothCaptureMode extends CaptureMode
{
	/**
	 * Settings key for the stored pattern name; the static block registers it as a private key
	 * when the class loads.
	 */
	private static final String CAPTURE_PATTERN_KEY = "photobooth-capture-pattern";

	/**
	 * Cached controller; it stays null until linkToComponents finds the component, and it is
	 * looked up again on later calls while null.
	 */
	IPhotoBoothController m_PhototBoothUI;
	/**
	 * Supported patterns, loaded on the first setCapturePattern call; if the lookup returns null,
	 * the next call tries again.
	 */
	private ArrayList<PhotoBoothPattern> supportPatterns;
	/**
	 * Set when onEnter could not link to the controller; the real-time components callback
	 * consumes it once and then clears it.
	 */
	private boolean m_Retry = false;
	/**
	 * True from onEnter until onExit, so a late retry only enters the photo booth UI while this
	 * mode is still active.
	 */
	private boolean m_IsEnter = false;

	static { Settings.addPrivateKey("photobooth-capture-pattern"); }

	PhotoBoothCaptureMode(HTCCamera cameraActivity)
	{
		this(cameraActivity, null);
	}
	/**
	 * The clone runs initialize again so that the copy registers its own activity callbacks and
	 * property values.
	 */
	PhotoBoothCaptureMode(PhotoBoothCaptureMode captureMode, String name)
	{
		super(captureMode, name);
		this.initialize(this.getCameraActivity());
	}
	PhotoBoothCaptureMode(HTCCamera cameraActivity, String name)
	{
		super("PhotoBooth Capture Mode", cameraActivity, name, CameraType.Front);
		this.initialize(cameraActivity);
	}
	@Override
	public PhotoBoothCaptureMode clone(String name)
	{
		return new PhotoBoothCaptureMode(this, name);
	}
	@Override
	public String getDisplayName() 
	{
		return this.getCameraActivity().getString(R.string.default_capture_mode_photobooth_camera);
	}
	@Override
	public int getImageResourceId(ImageUsage usage) 
	{
		switch(usage)
		{
			
		}
		return 0;
	}
	private void initialize(HTCCamera cameraActivity)
	{	
		this.needRestartPreviewAfterEntering.setValue(this.propertyOwnerKey, true);
		this.defaultPhotoBoothPattern.setValue(this.propertyOwnerKey, IPhotoBoothController.DEFAULTPATTERN);
	    this.isVideoModeSupported.setValue(this.propertyOwnerKey, false);
		
		// Retry path: when real-time components become created after a failed link, link again and
		// finish entering.
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_REALTIME_COMPONENTS_CREATED, new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e) 
			{
			    
				if( e.newValue)
				{
					if(m_Retry)
					{
						// linkToComponents runs before m_IsEnter is tested, so the stored pattern
						// is reapplied even when the enter step is skipped.
						if(PhotoBoothCaptureMode.this.linkToComponents() && m_IsEnter)
						{
							int changeFlags = 0 ;
							// flag 1: preview has to be started after entering
							if(!PhotoBoothCaptureMode.this.getCameraActivity().isPreviewStarted.getValue())
								changeFlags |= 1;
							LOG.W(TAG,"-isRealtimeComponentsCreated  "+PhotoBoothCaptureMode.this.getCameraActivity().cameraType.getValue());
							// The third argument is the start-preview choice: preview is started
							// only when the current camera is not already the front one.
							PhotoBoothCaptureMode.this.getCameraActivity().switchMode(CameraType.Front, CameraMode.Photo, ! PhotoBoothCaptureMode.this.getCameraActivity().cameraType.getValue().isFrontCamera());
                            PhotoBoothCaptureMode.this.m_PhototBoothUI.enterPhotoBoothMode(changeFlags, PhotoBoothCaptureMode.this.m_PhototBoothUI.currentPattern.getValue());
						}
						// Cleared whether linking succeeded or not, so each failed enter gets one
						// retry.
						PhotoBoothCaptureMode.this.m_Retry = false;
					}
				}
			}
		});
		
		// On reset to defaults, the stored pattern is dropped and the default pattern is applied;
		// passing true also rewrites the default pattern property.
		cameraActivity.isResettingToDefault.addChangedCallback(new com.htc.camera2.property.PropertyChangedCallback<Boolean>()
	    {
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
	        {
				if (e.newValue)
	            {
					getCustomSettings().set(CAPTURE_PATTERN_KEY, null);
					setCapturePattern(defaultPhotoBoothPattern.getValue().getName(),true);
	            }
	        }
	    });
	}
	
	
	
	@Override
	protected CameraSettings onCreateCustomSettings(String preferredName) 
	{
		// Without a preferred name the settings are named "photobooth"; the live face beautifier
		// defaults to on and the skin level comes from FeatureConfig.
		CameraSettings settings = new CameraSettings(this.getCameraActivity(), 
			preferredName == null ? "photobooth" : preferredName);
		settings.setDefaultValue("pref_live_face_beautifier", true);
		settings.setDefaultValue("pref_front_camera_skin_beautifier_level", FeatureConfig.getPhotoBoothSkinLevel());
		return settings;
	}
	
	
	@Override
	protected boolean onEnter(CaptureMode prevMode, int changeFlags) 
	{
		// flag 1: do not start preview while switching mode
		boolean startPreview = (changeFlags & 1) == 0;
		// Set before linking so that a later retry knows the mode was entered.
		this.m_IsEnter = true;

		this.getCameraActivity().switchMode(CameraType.Front, CameraMode.Photo, startPreview);

	    this.isPhotoBoothMode.setValue(this.propertyOwnerKey, true);
		// On failure, entering waits for the real-time components callback in initialize.
		if(this.linkToComponents())
		{
			int tmpChangeFlags = 0 ;
			// Only bit 1 is forwarded to the controller; for example, changeFlags 3 becomes 1.
			if((changeFlags & 1) != 0)
				tmpChangeFlags |= 1;
			
			m_PhototBoothUI.enterPhotoBoothMode(tmpChangeFlags,m_PhototBoothUI.currentPattern.getValue());
		}
		else
		{
			this.m_Retry = true;
		}
		return true;
	}
	@Override
	protected void onExit(CaptureMode nextMode, int changeFlags) 
	{
		// Three cases: the next mode is a different kind, so the controller is linked and exited;
		// the next mode is null, so the cached controller is exited; or the next mode is photo
		// booth too, so the UI stays up.
		if(nextMode != null && !nextMode.isPhotoBoothMode.getValue())
		{
			if(this.linkToComponents())
			{
				int tmpChangeFlags = 0 ;
				if((changeFlags & 1) != 0)
					tmpChangeFlags |= 1;
						
				m_PhototBoothUI.exitPhotoBoothMode(tmpChangeFlags);
			}
			else
				LOG.E(TAG, "Cannot link to photoBooth UI");
		}
		else if(nextMode == null)
		{
			// With no next mode there is no link attempt, and the flags are passed to the
			// controller without filtering.
			if(m_PhototBoothUI != null)
				m_PhototBoothUI.exitPhotoBoothMode(changeFlags);
		}
		else
			LOG.W(TAG,"onExit() - Same CaptureMode photoBooth, skip");
		
		this.m_Retry = false;
		this.m_IsEnter = false;
	}
	@Override
	protected void prepareEffectContext(EffectContext effectContext) 
	{
		effectContext.setFlags(8);
	}
	
	public void setCapturePattern(String strCaptureType)
    {
		setCapturePattern(strCaptureType,false);   
    }
	/**
	 * Resolves the name against the supported patterns, stores the chosen name and pushes it to
	 * the controller if one is linked. A null name does nothing. An unknown name falls back to the
	 * first supported pattern.
	 */
	public void setCapturePattern(String strCaptureType,boolean isSetOuterDefaultType)
	{
		PhotoBoothPattern defaultCaptureType = null;
		
		if(supportPatterns == null ){ supportPatterns = IPhotoBoothController.getSupportedPattern();}
		
		LOG.V(TAG,"setCapturePattern ---"+strCaptureType);
		
		if(strCaptureType != null)
		{
			if(supportPatterns != null)
			{
				for(int i=0 ;i< supportPatterns.size() ;i++)
				{
					// An exact, case-sensitive name match is used, and the first match wins.
					if( strCaptureType.compareTo(supportPatterns.get(i).getName()) == 0)
					{
						defaultCaptureType = supportPatterns.get(i);
						break;						
					}
				}
				if(defaultCaptureType == null)
				{
					LOG.E(TAG,"cannot recognized pattern - "+strCaptureType);
					// For example, an unrecognised name such as a stale stored value resolves to
					// the pattern at index 0, and that name is what gets stored.
					defaultCaptureType = supportPatterns.get(0);
				}
			}
			else
			{
				LOG.E(TAG,"no support PhotoPattern");
			}
			if(defaultCaptureType != null)
			{
				LOG.W(TAG,"Initial capture type : " + defaultCaptureType);
				// Only the reset-to-default path passes true, which also updates the default
				// pattern property.
				if(isSetOuterDefaultType)
				{		
					this.defaultPhotoBoothPattern.setValue(this.propertyOwnerKey, defaultCaptureType);
				}
				this.getCustomSettings().set(CAPTURE_PATTERN_KEY,defaultCaptureType.getName());
			
				if(this.m_PhototBoothUI != null)
				{
					m_PhototBoothUI.setCurrentPattern(defaultCaptureType);
				}
			}
		}
		
	}
	
	
	/**
	 * Reads the stored pattern name, looks up the controller if it is not cached, and reapplies
	 * the pattern even when no controller is found. It returns whether a controller is now
	 * available. If no name is stored, setCapturePattern receives null and changes nothing.
	 */
	private boolean linkToComponents()
	{
		LOG.V(TAG,"linkToComponents");
		String strCapturePattern = this.getCustomSettings().getString(CAPTURE_PATTERN_KEY);
		
		if(this.m_PhototBoothUI == null)
			this.m_PhototBoothUI =  this.getCameraActivity().getComponentManager().getComponent(IPhotoBoothController.class);
		
		// even failed to link to components , it could set last value
		setCapturePattern(strCapturePattern);
		
		return (this.m_PhototBoothUI != null);
	}
}
