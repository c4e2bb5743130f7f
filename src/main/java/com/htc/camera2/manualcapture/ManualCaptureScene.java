/*
 * Acts as the manual-capture scene. Applying it calls enter(0) on the ManualCaptureUI component,
 * and cancelling it calls exit(0). The component is fetched lazily through the activity's
 * component manager and then kept in m_UI, so later calls reach it directly. getCapabilities
 * builds a flag value from feature config, the camera controller and scene-mode support, and
 * caches it separately for the main and front camera; nothing in this class clears those caches,
 * and camera types that are neither main nor front are never cached.
 */
package com.htc.camera2.manualcapture;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraType;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.component.LazyProxy;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.IScene;

public final class ManualCaptureScene extends EffectBase implements IScene
{
	 /// Properties

	/// Private properties
	private Integer m_FrontCameraCapabilities;
	private Integer m_MainCameraCapabilities;
	private ManualCaptureUI m_UI;


	/// Constructor
	/**
	 * Initialize ManualCaptureScene instance.
	 * @param activity Parent activity.
	 */ 
	protected ManualCaptureScene(HTCCamera activity) 
	{
		super("Manual-Capture", activity);
	}


	// Apply effect
	@Override
	protected void applyEffect(EffectBase prevEffect) 
	{
		// Goes through invokeToComponent, so the callback runs at once when m_UI is already known,
		// otherwise once the lazy proxy resolves the component.
		this.invokeToComponent(new LazyProxy.ComponentCallback<ManualCaptureUI>()
		{
			@Override
			public void invoke(ManualCaptureUI component) 
			{
				// check component
				if(component == null)
				{
					LOG.E(ManualCaptureScene.this.TAG, "applyEffect() - Cannot link to component");
					return;
				}
				
				// keep component and enter
				if(ManualCaptureScene.this.m_UI == null)
					ManualCaptureScene.this.m_UI = component; 
				component.enter(0);
			}
		});
	}
	
	
	// Capabilities
	@Override
	public int getCapabilities() 
	{
		// get activity
		HTCCamera activity = this.getCameraActivity();
		
		// check cached result
		int capabilities;
		// The UI's camera type serves both as the cache key and as the value the controller's type
		// must match.
		final CameraType uiCameraType = activity.cameraType.getValue();
		if(uiCameraType.isMainCamera() && this.m_MainCameraCapabilities != null)
			return this.m_MainCameraCapabilities;
		else if(uiCameraType.isFrontCamera() && this.m_FrontCameraCapabilities != null)
			return this.m_FrontCameraCapabilities;
		
		// initialize
		capabilities = 0;
		// When manual capture is unsupported the result stays 0 and is cached, so that side is
		// never rechecked. Example: main camera with manual scene and autofocus gives 80 | 1 = 81;
		// front camera gives 80 | 4 = 84 with same-features support, else 80; no autofocus gives
		// 0.
		if(FeatureConfig.supportManualCapture())
		{
			// get camera controller
			CameraController cameraController = activity.getCameraThread().getCameraController();
			// These returns skip the cache step, so a missing controller, or a type mismatch
			// below, yields 0 now but lets a later call compute the real value.
			if(cameraController == null)
			{
				LOG.E(this.TAG, "getCapabilities() - Cannot get camera controller");
				return 0;
			}
			
			// check camera type
			if(cameraController.getCameraType() != uiCameraType)
			{
				LOG.W(this.TAG, "getCapabilities() - Camera type is not sync");
				return 0;
			}
			
			// check manual scene
			if(this.isManualSceneSupported(cameraController))
			{
				// check autofocus device
				if(cameraController.hasAutoFocus())
				{
					// base scene capability flags
					capabilities = 80;
					
					// for main-camera
					if(uiCameraType.isMainCamera())
						capabilities |= 1;
					
					// for front-camera
					if(FeatureConfig.supportSameFeaturesForAllCameras() && uiCameraType.isFrontCamera())
						capabilities |= 4;
				}
			}
		}
		
		// cache result
		if(uiCameraType.isMainCamera())
			this.m_MainCameraCapabilities = capabilities;
		else if(uiCameraType.isFrontCamera())
			this.m_FrontCameraCapabilities = capabilities;
		
		// complete
		return capabilities;
	}
	
	
	// Cancel efect.
	@Override
	protected void cancelEffect(EffectBase nextEffect) 
	{
		this.invokeToComponent(new LazyProxy.ComponentCallback<ManualCaptureUI>()
		{
			@Override
			public void invoke(ManualCaptureUI component) 
			{
				// check component
				if(component == null)
				{
					LOG.E(ManualCaptureScene.this.TAG, "cancelEffect() - Cannot link to component");
					return;
				}
				
				// keep component and exit
				if(ManualCaptureScene.this.m_UI == null)
					ManualCaptureScene.this.m_UI = component; 
				ManualCaptureScene.this.m_UI.exit(0);
			}
		});
	}


	@Override
	public int getDisabledImageSettings() {
		// Fixed value, the same for every camera type and state.
		return 36;
	}


	// Check whether manual scene is supported or not.
	private boolean isManualSceneSupported(CameraController cameraController)
	{
		// The scene-mode query is needed unless the feature table sets
		// IS_QUERY_MANUAL_SCENE_NEEDED to false (a missing entry counts as true); when needed, a
		// null controller or one without the "manual" mode means unsupported.
		return(!FeatureTable.current().getBoolean(FeatureTable.IS_QUERY_MANUAL_SCENE_NEEDED, true)
					|| (cameraController != null && cameraController.getSupportedSceneModes().contains("manual")));
	}


	// Invoke to manual-capture component
	private void invokeToComponent(final LazyProxy.ComponentCallback<ManualCaptureUI> componentCallback)
	{
		// post callback
		if(this.m_UI != null)
			componentCallback.invoke(this.m_UI);
		
		// obtain component
		else
		{
			// Until m_UI is set each call builds a fresh proxy, tied to the
			// normal-components-initialized property.
			LazyProxy<ManualCaptureUI> lazyManualCaptureUI = new LazyProxy<ManualCaptureUI>(ManualCaptureUI.class, this.getCameraActivity().getComponentManager());
			lazyManualCaptureUI.invoke(componentCallback, HTCCamera.PROPERTY_IS_NORMAL_COMPONENTS_INITIALIZED);
		}
	}
}
