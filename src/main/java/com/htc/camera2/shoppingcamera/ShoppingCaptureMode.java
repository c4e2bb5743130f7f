/*
 * Capture mode for barcode scanning. On entry it switches the activity to the main camera in photo
 * mode and calls the shopping controller's enter with the current shopping type. If the controller
 * cannot be found before the realtime components exist, entry is deferred with m_Retry and
 * finished by the property callback set up in initialize. Leaving for a different capture mode
 * calls the controller's exit.
 */
package com.htc.camera2.shoppingcamera;

import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraType;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;

public class ShoppingCaptureMode extends CaptureMode {
	
	/**
	 * Set when onEnter deferred entry; the callback in initialize uses it once, and onExit clears
	 * it.
	 */
	private boolean m_Retry = false;
	private IShoppingCameraController m_ShoppingCameraController;
	/**
	 * Tells the deferred-entry callback whether this mode is still active.
	 */
	private boolean m_IsEnter = false;
	
	private CaptureMode mPrevMode = null;
	
	//@formatter:off

	// Constructor(s)
	public ShoppingCaptureMode(HTCCamera cameraActivity, String preferredSettingsName) {
		super("Shopping Capture Mode", cameraActivity, preferredSettingsName);
		initialize(cameraActivity);
	}
	public ShoppingCaptureMode(HTCCamera cameraActivity) {
		this(cameraActivity, null);
	}
	
	// Implementations of CaptureMode
	@Override
	public CaptureMode clone(String preferredSettingsName) {
		// Cloning is not supported; the method returns null.
		return null;
	}

	/**
	 * The mode switch happens before the controller check, so the camera switches even when this
	 * returns false.
	 */
	private boolean enterShoppingCameraMode(int flags, CaptureMode prevMode){
		
		final HTCCamera cameraActivity = this.getCameraActivity();
		mPrevMode = prevMode;
				
		// Flag 1: skip preview starting
		cameraActivity.switchMode(CameraType.Main, CameraMode.Photo, (flags & 1) == 0);
		
		 if(m_ShoppingCameraController == null){
			 LOG.E(TAG,"enterShoppingCameraMode() - No IShoppingCameraController interface");
			 return false;
		 }else{
			 int cameraThdFlags = 0;
			 
			 // Only bit 1 is passed to the controller; for example, flags 3 becomes 1.
			 if((flags & 1) != 0) {
		          cameraThdFlags |= 1;
		      }

			 m_ShoppingCameraController.enter(cameraThdFlags,m_ShoppingCameraController.currentShoppingType.getValue(),mPrevMode);
			 
			 return true;
		 }
	}
	@Override
	protected CameraSettings onCreateCustomSettings(String preferredName) {
		// Uses "shoppingcamera" as the settings name when no preferred name is given.
		CameraSettings settings = new CameraSettings(getCameraActivity(), (preferredName != null) ? preferredName : "shoppingcamera");
		
		return settings;
	}

	@Override
	protected boolean onEnter(CaptureMode prevMode, int flags) {
		m_IsEnter = true;
		if(linkToComponents()){
			return enterShoppingCameraMode(flags,prevMode);
		}else{
			 if(!this.getCameraActivity().getProperty(HTCCamera.PROPERTY_IS_REALTIME_COMPONENTS_CREATED)){
				 LOG.W(TAG,"onEnter() - IShoppingCameraController interface is not ready, enter later");
				 m_Retry = true;
				 // Returns true so that entering still succeeds while the controller is not yet
				 // available.
				 return true;
			 }
			 LOG.E(TAG,"onEnter() - No IShoppingCameraController interface");
			 return false;
		 }
	}

	@Override
	protected void onExit(CaptureMode nextMode, int flags) {
		
		m_IsEnter = false;
		m_Retry = false;
		// Switching between two shopping modes leaves the controller active.
		if(nextMode != null && ! (nextMode instanceof ShoppingCaptureMode)){ 
			if(linkToComponents()){
		        int uiFlags = 0 ;
		        if((flags & 1) != 0) {
		            uiFlags |= 1;
		        }
		    
				m_ShoppingCameraController.exit(uiFlags);
			}else{
				LOG.E(TAG,"Cannot link to ShoppingCamera UI");
			}	
		}else if(nextMode == null){
			// The controller is not linked yet if entering was deferred
			if(m_ShoppingCameraController != null)
				m_ShoppingCameraController.exit(flags);
		}else{
			LOG.W(TAG,"onExit() - Same CaptureMode shoppingCamera, skip");
		}		
	}
	
	
	private boolean linkToComponents(){
		LOG.V(TAG, "linkToComponents");
		
			// Queries the component manager only until the controller has been found once.
			if(m_ShoppingCameraController == null)
				m_ShoppingCameraController = this.getCameraActivity().getComponentManager().getComponent(IShoppingCameraController.class);
		
		return m_ShoppingCameraController != null ;
	}

	@Override
	public String getDisplayName() {

			return getCameraActivity().getString(R.string.default_capture_mode_barcode);

	}
	
	@Override
	public String getCaptialDisplayName() {

			return getCameraActivity().getString(R.string.default_capture_mode_barcode_capital);

	}
	
	@Override
	public int getImageResourceId(ImageUsage imageUsage) {

		 
		// Any other image usage gets 0.
		int imageResID = 0;
		switch (imageUsage) {
			case CAMERA_MENU:
			case CAROUSEL_MENU:

				imageResID = R.drawable.camera_btn_base_stroke;

				
				break;
			case BANNER_SLIDEMENU_ICON:
			case BANNER_SLIDEMENU_VIDEO_ICON:

				imageResID = R.drawable.shopping_camera_icon_btn_camera_dark_xl_3rd;

				break;
		    default:
		    	break;
	    }
		return imageResID;

	}

		 
	private void initialize(HTCCamera cameraActivity) {
		this.isVideoModeSupported.setValue(this.propertyOwnerKey, false);
		// Retry a deferred enter once the realtime components are created
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_REALTIME_COMPONENTS_CREATED, new PropertyChangedCallback<Boolean>(){

			@Override
			public void onPropertyChanged(
					Object object,
					PropertyKey<Boolean> propertyKey,
					PropertyChangeEventArgs<Boolean> e) {
				// Acts only when the components become available and an entry is pending.
				if(e.newValue && m_Retry ){
					if(linkToComponents() && m_IsEnter){
						int flags = 0;
						// Bit 1 is set when the preview has not started, so switchMode receives
						// false as its third argument and the controller receives flag 1.
						if(!getCameraActivity().isPreviewStarted.getValue()){
							 flags |= 1;	
						}
						LOG.W(TAG,"- isRealtimeComponentsCreated  "+String.valueOf(getCameraActivity().cameraType.getValue()));
						enterShoppingCameraMode(flags, mPrevMode);
					}else{
						LOG.E(TAG,"onPropertyChanged() - No ShoppingCameraController interface");
			    		// Runs when the controller is still missing or the mode has already been
			    		// left.
			    		release();
					}
					// Clears the retry in both branches, so the deferred entry is tried only once.
					m_Retry = false;
				}
				
			}});
	}
 

}
