/*
 * Turns a 0–100 make-up (face beautifier) level into camera parameters, deciding the level from
 * the current effect, scene, camera mode and settings. Settings listeners, effect and scene
 * callbacks, split-capture and UFocus callbacks, and the preview-start event all call
 * updateMakeUpBySceneEffect. That method picks a level and passes it to applyMakeUpLevel.
 * applyMakeUpLevel either calls setMakeUp directly or posts a message tagged with the current
 * session handle, which handleMessage drops if the session has since been renewed. setMakeUp
 * clamps the level and publishes isMakeUpEnabled. On MTK platforms it also toggles capture and
 * preview face beauty and rescales the level to -12..12 before writing parameters to the primary
 * and, when dual capture is on, the secondary controller.
 */
package com.htc.camera2.component;

import android.hardware.Camera;
import android.os.Message;

import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraPreviewEventArgs;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CameraType;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.LOG;
import com.htc.camera2.SessionHandle;
import com.htc.camera2.base.DynamicPropertyChangedListener;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.dualcamera.IDualCameraController;
import com.htc.camera2.effect.AutoScene;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.effect.NoneEffect;
import com.htc.camera2.effect.NormalVideoScene;
import com.htc.camera2.effect.PortraitScene;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.splitcapture.ISplitVideoController;
import com.htc.camera2.trigger.Trigger;
import com.htc.camera2.ufocus.IUFocusController;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/** Operate Make-Up control, include get/set Value*/
final class MakeUpController extends IMakeUpController
{
    // Variables
	IEffectManager m_effectManager = null;
	/**
	 * Listeners on the front and main beautifier-level settings; each change applies the new
	 * normalized level at once with applyImmediately true, without going through the scene checks.
	 */
	private DynamicPropertyChangedListener<Float> m_FrontCamMakeUpDynamicListner;
	private DynamicPropertyChangedListener<Float> m_MainCamMakeUpDynamicListner;
	/**
	 * Listeners on the photo and video live-beauty switches; either change reruns the full
	 * scene-based decision.
	 */
	private DynamicPropertyChangedListener<Boolean> m_PhotoMakeUpEnableDynamicListner;
	private DynamicPropertyChangedListener<Boolean> m_VideoMakeUpEnableDynamicListner;
    /**
     * Set on camera open, on a camera mode change and on a main/front switch; the next
     * preview-started event clears it and recomputes the level once without committing parameters.
     */
    private boolean m_NeedToSetParams;
    /**
     * Mirrors the last "cap-mode" value sent by enableMTKFaceBeauty, so setMakeUp only sends a
     * cap-mode change when the on/off state of the level actually flips.
     */
    private boolean m_IsMtkFaceBeautyEnabled = false;
    /**
     * Session token carried by posted apply messages; replacing it on a mode change or main/front
     * switch makes every message still queued from the old session stale.
     */
    private SessionHandle m_ApplyMakeupLevelHandle = null;
    private IDualCameraController m_DualCameraController;
    private IUFocusController m_UfocusController;
    private ICaptureResolutionManager m_CaptureResolutionManager;
    private ISplitVideoController m_SplitVideoController;
    /**
     * Filled by reflection in getCFbCallbackMethods; either may stay null, and
     * setcFBOrignalCallback checks both before use.
     */
    private Class<?> m_FbOriginalCallback;
    private Method m_setcFBOriginalCallback;

    /** Applies the make-up level.
     * When called from another thread, the request is posted as a message bound to the current session;
     * the session is renewed on camera mode or camera type change, and a message of an old session is not applied.
     * @param value Lv
     * @param applyImmediately false only sets the parameters without committing them to the camera.
     * */
    public void applyMakeUpLevel(int value, boolean applyImmediately)
    {
        // Created lazily so a call made before any mode or type change still has a token to stamp
        // onto its message.
        if(m_ApplyMakeupLevelHandle == null)
        {
            m_ApplyMakeupLevelHandle = new SessionHandle();
        }

        // Off the dependency thread the request is queued with the handle as msg.obj; arg2 encodes
        // applyImmediately as 1 or 0 because Message only carries ints.
        if(!isDependencyThread())
        {
            LOG.V(TAG, "applyMakeUpLevel() - session :" + m_ApplyMakeupLevelHandle);
            // 10100: apply make-up message
            sendMessage(this, 10100, value, applyImmediately?1:0, m_ApplyMakeupLevelHandle, false);
        }
        else
        {
            LOG.V(TAG, "applyMakeUpLevel() - makeUpLevel:"+value);
            // On the dependency thread the level goes straight to setMakeUp, which does the
            // clamping and platform mapping.
            setMakeUp(value, applyImmediately);
        }
    }

    /**
     * Reads the stored normalized level for whichever camera is active (main or front) and
     * forwards it as a 0–100 value; e.g. a stored 0.6 becomes applyMakeUpLevel(60, apply).
     */
    private void applyMakeUpLevel(boolean apply)
    {
        // Get face beautifier level
        float flAutoBeautyLevel;
        if (getCameraActivity().cameraType.getValue().isMainCamera())
            flAutoBeautyLevel = getSettings().getProperty(CameraSettings.PROPERTY_MAIN_FACE_BEAUTIFIER_LEVEL);
        else
            flAutoBeautyLevel = getSettings().getProperty(CameraSettings.PROPERTY_FRONT_FACE_BEAUTIFIER_LEVEL);

        // Apply face beautifier level to camera controller
        applyMakeUpLevel(mapFromNormalized(flAutoBeautyLevel), apply);
    }

    /**
     * update Make-Up Level by scene effect, e.g. PortraitScene. <br>
     * But if there are settings include IsLiveBeautyEnabled to enable make-up, it had higher priority 
     * @param applyImmediately
     */
    public void updateMakeUpBySceneEffect(boolean applyImmediately){
        // Nothing is applied until addEffectManagerPropertyChanged has found the effect manager,
        // because every branch below reads its current effect or scene.
        if(m_effectManager != null){
            CameraController cameraController = getCameraThread().getCameraController();
            if(cameraController!=null) {
            	
            	LOG.V(TAG, "currentEffect:" + m_effectManager.currentEffect.getValue()+",currentScene:"+m_effectManager.currentScene.getValue());
            	
                // The scene logic runs when photo live beauty is on, or video live beauty is
                // allowed and on, or the controller reports no live face beauty support; otherwise
                // the level is forced to 0 at the bottom.
                if(getSettings().getProperty(CameraSettings.PROPERTY_IS_LIVE_BEAUTY_ENABLED) || (FeatureConfig.canEnableLiveFaceBeautyInVideoMode() && 
                   getSettings().getProperty(CameraSettings.PROPERTY_IS_VIDEOLIVE_BEAUTY_ENABLED)) 
                || !cameraController.isLiveFaceBeautySupported())
                {
                	switch (getCameraMode()) {
					case Photo:
						// Photo mode uses the user's stored level only with no effect, live beauty
						// enabled, and either the AutoScene or a device that allows HDR and
						// make-up together; if any test fails, control falls through to the
						// portrait check.
						if(m_effectManager.currentEffect.getValue() instanceof NoneEffect){
							if(FeatureConfig.isSupportHdrMakeUpEnabledSimultaneously() || (m_effectManager.currentScene.getValue() instanceof AutoScene)){
								if (getSettings().getProperty(CameraSettings.PROPERTY_IS_LIVE_BEAUTY_ENABLED)) {
									applyMakeUpLevel(applyImmediately);
									break;
								}
							}
						}
						
						// Portrait scene uses fixed levels, 80 on the main camera and 50 on the
						// front, and always commits immediately whatever applyImmediately says.
						if(m_effectManager.currentScene.getValue() instanceof PortraitScene){
							if (getCameraActivity().cameraType.getValue().isMainCamera()) {
	                            applyMakeUpLevel(80,true);
	                        } else{
	                            applyMakeUpLevel(50,true);
	                        }
                            break;
						}else{
							// Any other photo scene or effect clears make-up to level 0.
							applyMakeUpLevel(0, applyImmediately);
						}
						break;
					case Video:
						{
							// Video mode uses the stored level only with no effect, the normal
							// video scene, the video feature and setting on, and split capture
							// inactive or absent.
							boolean enable = false;
							if(m_effectManager.currentEffect.getValue() instanceof NoneEffect){
								if(m_effectManager.currentVideoScene.getValue() instanceof NormalVideoScene){
									enable = true;
								}
							}
							
							// The two FeatureTable flags can veto front-camera recording: one
							// vetoes it always, the other only when the video resolution is 4K2K.
							if (enable && FeatureConfig.canEnableLiveFaceBeautyInVideoMode()
								&& (getSettings().getProperty(CameraSettings.PROPERTY_IS_VIDEOLIVE_BEAUTY_ENABLED))
								&& (m_SplitVideoController == null || !m_SplitVideoController.isSplitCaptureActive.getValue())
								&& !(FeatureTable.current().getBoolean(FeatureTable.DISABLE_LIVE_MAKEUP_IN_FRONTCAM_RECORDING_ON_DEMAND, false)
									&& getCameraThread().cameraType.getValue().isFrontCamera())
								&& !(FeatureTable.current().getBoolean(FeatureTable.DISABLE_LIVE_MAKEUP_IN_4K2K_FRONTCAM_RECORDING, false)
									&& m_CaptureResolutionManager != null
									&& getCameraThread().cameraType.getValue().isFrontCamera()
									&& m_CaptureResolutionManager.videoResolution.getValue().is4K2KVideo())
								) {
								applyMakeUpLevel(applyImmediately);
							}
							else {
								applyMakeUpLevel(0, applyImmediately);
							}
							break;
						}
					// Modes other than Photo and Video are logged and treated as make-up off.
					default:
						LOG.E(TAG, "updateMakeUpBySceneEffect() - Unknown camera mode : " + getCameraMode());
						applyMakeUpLevel(0, applyImmediately);
					    break;
					}
                }
                else
                {
                    // Reached when neither live-beauty setting is on and the controller supports
                    // live face beauty, so no make-up is applied.
                    applyMakeUpLevel(0, applyImmediately);
                }

            }
        }
    }

    /**
     * Switches the MTK capture mode between face beauty and normal,
     * and registers the CFB original callback when enabling.
     * 
     * @param isEnabled
     */
    private void enableMTKFaceBeauty(boolean isEnabled)
    {
        LOG.V(TAG, "enableMTKFaceBeauty() - " + isEnabled);

        CameraController cameraController = getCameraThread().getCameraController();
        if(cameraController != null)
        {
            if(isEnabled)
            {
                // Enabling writes the face-beauty capture mode with extreme beauty off, then
                // installs the proxy capture callback on the raw camera object.
                cameraController.setCameraParameter("cap-mode", "face_beauty");
                cameraController.setCameraParameter("fb-extreme-beauty", "false");
                setcFBOrignalCallback();
            }
            else
            {
                cameraController.setCameraParameter("cap-mode", "normal");
            }

            // Parameters are committed here regardless of setMakeUp's apply flag, so the
            // capture-mode change takes effect at once.
            cameraController.doSetCameraParameters();
            // The flag is only updated when a controller existed; with a null controller it is
            // reset to false so a later enable is sent again.
            m_IsMtkFaceBeautyEnabled = isEnabled;
        }
        else
        {
            // CameraController has been closed, reset the value
            m_IsMtkFaceBeautyEnabled = false;
        }
    }

    /**
     * Toggles preview face beauty only when the controller's current "face-beauty" string differs
     * from the requested "true"/"false"; a null reading returns without touching anything.
     */
    private void enableMTKPreviewFaceBeauty(boolean enabled)
    {
        CameraController cameraController = getCameraThread().getCameraController();
        if(cameraController != null)
        {
            String enabledBefore = "false";
            try
            {
                // If the query throws, enabledBefore keeps "false", so a request to enable still
                // goes through and a request to disable is skipped.
                enabledBefore = cameraController.getStringCameraParameter("face-beauty");
                if (enabledBefore == null)
                    return;
            }
            catch(Exception ex)
            {
                LOG.E(TAG, "Exception occurred while querying camera parametets", ex);
            }

            // String comparison against String.valueOf(enabled), e.g. current "false" and enabled
            // true gives a mismatch, so setMTKPreviewFaceBeauty(true) is called.
            if(!enabledBefore.equals(String.valueOf(enabled)))
                cameraController.setMTKPreviewFaceBeauty(enabled);
        }
        else
        {
            LOG.W(TAG, "CameraController is null.");
        }
    }

    /**
     * MTK driver had two case to set make-up effect, one is preview, the other
     * one is CFBCallback, but the instance is hidden, we should reflect to get
     * it, then we can use CFBCallback with MTK driver.
     */
    private boolean getCFbCallbackMethods() 
    {
    	// Looks up the nested callback type and its setter by reflection; returns true only when
    	// both lookups succeed.
    	boolean ret = false;
        LOG.V(TAG, "Reflect MTK Cfb callback start");
		try {
			// The nested class is loaded first because getMethod needs it as the parameter type of
			// the setter.
			m_FbOriginalCallback = Class.forName("android.hardware.Camera$FbOriginalCallback");
			m_setcFBOriginalCallback = android.hardware.Camera.class.getMethod("setFbOriginalCallback", m_FbOriginalCallback);
			ret = true;
		} catch (ClassNotFoundException | NoSuchMethodException e) {
			LOG.E(TAG, "getCFbCallbackMethods() failed", e);
			return false;
		}

        LOG.V(TAG, "Reflect MTK Cfb callback end");
        return ret;
    }

    @Override
    protected void handleMessage(Message msg)
    {
        switch(msg.what)
        {
            // Apply-level message posted by applyMakeUpLevel from another thread.
            case 10100:
            {
                if(msg.obj != null)
                {
                    LOG.V(TAG, "MSG_INVOKE_APPLY_MAKEUP - obj:" + msg.obj + ", current session:" + m_ApplyMakeupLevelHandle);
                }
                // The message is applied only when its handle is the same object as the current
                // session handle; e.g. a message queued before a front/main switch carries the old
                // handle and is dropped.
                if(msg.obj != null && msg.obj.equals(m_ApplyMakeupLevelHandle))
                {
                    LOG.V(TAG, "MSG_INVOKE_APPLY_MAKEUP !!! applied makeup level");
                    // Re-enters the public applyMakeUpLevel, decoding arg2 back into the
                    // applyImmediately flag.
                    applyMakeUpLevel(msg.arg1, Integer.valueOf(msg.arg2)==1);
                }
                else
                {
                    LOG.V(TAG, "MSG_INVOKE_APPLY_MAKEUP - session out of date, no apply");
                }
                break;
            }
            default:
                super.handleMessage(msg);
        }
    }

    @Override
    protected void initializeOverride()
    {
        super.initializeOverride();

        // cache camera thread
        CameraThread cameraThread = getCameraThread();

        // The reflective lookup happens once at initialization, so setcFBOrignalCallback can later
        // reuse the cached class and method.
        if(DisplayDevice.isMTKPlatform())
            getCFbCallbackMethods();

        // mark parameters to be set and hook the effect manager when camera opens
        cameraThread.cameraOpenEvent.addHandler(new EventHandler<EventArgs>(){
            @Override
            public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs e)
            {
                // Camera open marks parameters dirty and retries hooking the effect manager, which
                // may have been unavailable earlier.
                m_NeedToSetParams = true;
                addEffectManagerPropertyChanged();
            }
        });

        // apply pending make-up level once preview has started
        cameraThread.previewStartedEvent.addHandler(new EventHandler<CameraPreviewEventArgs>() {

			@Override
			public void onEventReceived(Event<CameraPreviewEventArgs> ev, Object sender, CameraPreviewEventArgs e) {
        		// The flag is cleared before updating so that only the first preview start after a
        		// change recomputes the level; the update sets parameters without committing.
        		if (m_NeedToSetParams) {
        			LOG.V(TAG, "Set parameters");
        			m_NeedToSetParams = false;
        			updateMakeUpBySceneEffect(false);
        		}
			}
        	
        });
        
        // start a new session when camera mode changes
        cameraThread.mode.addChangedCallback(new PropertyChangedCallback<CameraMode>() {
			@Override
			public void onPropertyChanged(Property<CameraMode> property, PropertyChangedEventArgs<CameraMode> e) {
				m_NeedToSetParams = true;
				// A new handle invalidates queued apply messages from the previous mode before the
				// next preview recomputes the level.
				m_ApplyMakeupLevelHandle = new SessionHandle();
				LOG.V(TAG, "Mode change! new session is " + m_ApplyMakeupLevelHandle);
			}
		});

        // start a new session when switching between main and front camera
        cameraThread.cameraType.addChangedCallback(new PropertyChangedCallback<CameraType>() {
			@Override
			public void onPropertyChanged(Property<CameraType> property, PropertyChangedEventArgs<CameraType> e) {
				// Only a switch between main and front side counts; a type change that keeps
				// isMainCamera() the same leaves the session and flag alone.
				if(e.oldValue.isMainCamera() != e.newValue.isMainCamera()){
					m_NeedToSetParams = true;
					m_ApplyMakeupLevelHandle = new SessionHandle();
					LOG.V(TAG, "Type change! new session is " + m_ApplyMakeupLevelHandle);
				}
			}
		});

        // disable MTK face beauty before camera closes
        cameraThread.cameraClosingEvent.addHandler(new EventHandler<EventArgs>(){
            @Override
            public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs e)
            {
                // Sends "cap-mode" "normal" before the camera closes so face-beauty capture mode
                // is not left set.
                if(DisplayDevice.isMTKPlatform())
                {
                    enableMTKFaceBeauty(false);
                }

            }
        });

        // May be null; the 4K2K front-camera check in updateMakeUpBySceneEffect tests for null
        // before reading videoResolution.
        m_CaptureResolutionManager = getCameraThreadComponent(ICaptureResolutionManager.class);
        if (m_CaptureResolutionManager == null)
        {
            LOG.E(TAG, "getResolutionKeyValue() - Cannot find ICaptureResolutionManager interface");
        }

        intialDynamicListner();

        startMonitoringComponent(IDualCameraController.class, 1);
        startMonitoringComponent(ISplitVideoController.class, 1);      
        startMonitoringComponent(IUFocusController.class, 1);
    }

    private void intialDynamicListner()
    {
        // Listeners are built off the dependency thread; from the dependency thread the same
        // method is re-posted through invokeAsync and runs there instead.
        if(!isDependencyThread())
        {
            // create listener for front camera makeup level dynamic change
            m_FrontCamMakeUpDynamicListner = new DynamicPropertyChangedListener<Float>(getCameraActivity(),"Settings.FrontFaceBeautifierLevel")
            {
                @Override
                protected void onPropertyChanged(PropertyKey<Float> propertyKey, PropertyChangeEventArgs<Float> e) 
                {
                    // Apply makeup level to camera controller
                    LOG.V(TAG, "m_FrontCamMakeUpDynamicListner new:"+e.newValue);
                    // The front and main listeners both apply whatever level changed, whichever
                    // camera is currently active.
                    applyMakeUpLevel(mapFromNormalized(e.newValue), true);
                }
            };
            m_MainCamMakeUpDynamicListner = new DynamicPropertyChangedListener<Float>(getCameraActivity(),"Settings.MainFaceBeautifierLevel")
            {
                @Override
                protected void onPropertyChanged(PropertyKey<Float> propertyKey, PropertyChangeEventArgs<Float> e) 
                {
                    // Apply makeup level to camera controller
                    LOG.V(TAG, "m_MainCamMakeUpDynamicListner new:"+e.newValue);
                    applyMakeUpLevel(mapFromNormalized(e.newValue), true);
                }
            };
            // create listener for live make-up function enable for capturing photo.
            m_PhotoMakeUpEnableDynamicListner = new DynamicPropertyChangedListener<Boolean>(getCameraActivity(), "Settings.IsLiveBeautyEnabled")
            {
                @Override
                protected void onPropertyChanged(PropertyKey<Boolean> propertyKey, PropertyChangeEventArgs<Boolean> e) 
                {
                    // Update makeup level by scene effect
                    LOG.V(TAG, "m_MakeUpEnableDynamicListner new:"+e.newValue);
                    // Toggling live beauty reruns the scene rules and commits immediately rather
                    // than setting the raw level.
                    updateMakeUpBySceneEffect(true);
                }
            };
            // create dynamic listener for live make-up function enable for capturing video.
            m_VideoMakeUpEnableDynamicListner = new DynamicPropertyChangedListener<Boolean>(getCameraActivity(), "Settings.IsVideoLiveBeautyEnabled")
            {
                @Override
                protected void onPropertyChanged(PropertyKey<Boolean> propertyKey, PropertyChangeEventArgs<Boolean> e) 
                {
                    // Update makeup level by scene effect
                    LOG.V(TAG, "m_MakeUpEnableDynamicListner new:"+e.newValue);
                    updateMakeUpBySceneEffect(true);
                }
            };
            
            addEffectManagerPropertyChanged();
        }
        else
        {
            LOG.V(TAG, "add DynamicListner - Called from another thread");
            getCameraActivity().invokeAsync(new Runnable(){
                @Override
                public void run()
                {
                    intialDynamicListner();
                }
            });
            
        }
    }

    /**
     * Registers effect and scene change callbacks once the effect manager is available.
     */
    private void addEffectManagerPropertyChanged()
    {
    	LOG.V(TAG, "addEffectManagerPropertyChanged() ");
    	
    	// The hook is installed at most once; later calls, such as on every camera open, only log
    	// that the manager already exists.
    	if (m_effectManager == null) {
    		if(!isDependencyThread())
            {
                // Looked up from the UI components; if absent, the field stays null and the next
                // camera open tries again.
                m_effectManager = getUIComponent(IEffectManager.class);
                if (m_effectManager != null) {
					m_effectManager.currentEffect.addChangedCallback(new PropertyChangedCallback<EffectBase>() {
						@Override
						public void onPropertyChanged(Property<EffectBase> property, PropertyChangedEventArgs<EffectBase> e) {
							updateMakeUpBySceneEffect(true);
						}
					});

					m_effectManager.currentScene.addChangedCallback(new PropertyChangedCallback<EffectBase>() {
						@Override
						public void onPropertyChanged(Property<EffectBase> property, PropertyChangedEventArgs<EffectBase> e) {
							updateMakeUpBySceneEffect(true);
						}
					});

					// Runs the decision once right after hooking so the level matches the effect
					// and scene already in place.
					updateMakeUpBySceneEffect(true);
				} else {
					LOG.W(TAG, "addEffectManagerPropertyChanged() m_effectManager is null");
				}
            }else{
                LOG.V(TAG, "addEffectManagerPropertyChanged - Called from another thread");
                // From the dependency thread the lookup is re-posted through invokeAsync, like
                // intialDynamicListner.
                getCameraActivity().invokeAsync(new Runnable(){
                    @Override
                    public void run()
                    {
                        addEffectManagerPropertyChanged();
                    }
                });
            }	
    	} else {
			LOG.V(TAG, "addEffectManagerPropertyChanged() m_effectManager is exist");
		}
    }
    
    /** Maps as a range from 0.0~1.0 to be 0~100.*/
    public static int mapFromNormalized(float value)
    {
        // Linear scale with truncation toward zero, e.g. 0.355 gives 35.5 and returns 35; values
        // outside 0..1 map outside 0..100 and are clamped later in setMakeUp.
        float valueSet = 0 + 100 * value;
        return (int) valueSet;
    }
    
    /** Maps as a range from 0~100 to be -12~12. */
    public static int mapValueForMTKDriver(int value)
    {
        // Linear scale, e.g. 0 gives -12, 50 gives 0, 100 gives 12; the cast truncates toward
        // zero, so 10 gives -9.6 and returns -9.
        float valueSet = -12 + 24 * (value/100f);
        return (int) valueSet;
    }

    @Override
    protected void onMonitoredComponentAdded(Component component)
    {
        super.onMonitoredComponentAdded(component);

        // Only the first dual camera controller is kept, and the triggers below always read that
        // stored instance.
        if(component instanceof IDualCameraController)
        {
            if(m_DualCameraController == null)
                m_DualCameraController = (IDualCameraController)component;
            // Watches the secondary cameraController property against null; on exit it reapplies
            // the stored level if dual capture is enabled.
            legacyTriggers.add(new Trigger(m_DualCameraController.cameraController, null)
                {
                    @Override protected void onExit()
                    {
                        if(m_DualCameraController.isDualCameraEnabled.getValue())
                        {
                            LOG.V(TAG, "onEnter() - Dual-capture is enabled, apply make-up level to secondary camera");
                            applyMakeUpLevel(true);
                        }
                    }
                });
            // When dual capture turns on and a secondary controller already exists, the stored
            // level is reapplied so both cameras get it.
            legacyTriggers.add(new Trigger(m_DualCameraController.isDualCameraEnabled, true)
            {
                @Override
                protected void onEnter()
                {
                    if(!m_DualCameraController.cameraController.isNull())
                    {
                        LOG.V(TAG, "onEnter() - Dual-capture is enabled, apply make-up level to secondary camera");
                        applyMakeUpLevel(true);
                    }
                }
            });
        }

        // Split capture state feeds the video-mode rule, so any change reruns the decision, and an
        // already active split capture is handled at once.
        if (component instanceof ISplitVideoController) {
        	m_SplitVideoController = (ISplitVideoController)component;
        	m_SplitVideoController.isSplitCaptureActive.addChangedCallback(new PropertyChangedCallback<Boolean>() {
                @Override
                public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
                {
                	updateMakeUpBySceneEffect(true);
                }
            });
            if (m_SplitVideoController.isSplitCaptureActive.getValue()) {
                updateMakeUpBySceneEffect(true);
            }
        }
        
        if(component instanceof IUFocusController){
        	m_UfocusController = (IUFocusController) component;
        	// UFocus activity forces level 0 inside setMakeUp, so its changes and an already
        	// active state rerun the decision.
        	m_UfocusController.addPropertyChangedCallback(IUFocusController.PROPERTY_IS_UFOCUS_ACTIVE, new com.htc.camera2.base.PropertyChangedCallback<Boolean>() {
				@Override
				public void onPropertyChanged(Object object, PropertyKey<Boolean> propertyKey, PropertyChangeEventArgs<Boolean> e) {
					updateMakeUpBySceneEffect(true);
				}
			});
        	if(m_UfocusController.getProperty(IUFocusController.PROPERTY_IS_UFOCUS_ACTIVE)){
        		updateMakeUpBySceneEffect(true);
        	}
        }
    }

    /**
     * Registers a proxy FbOriginalCallback on the MTK camera.
     */
    private void setcFBOrignalCallback()
    {
		if (m_FbOriginalCallback != null) {
			LOG.V(TAG, "setcFBOrignalCallback()");
			// Builds a dynamic proxy for the reflected callback interface; the handler logs every
			// call and returns 1 for onCapture and -1 for any other method.
			Object CallbackInstance = Proxy.newProxyInstance(m_FbOriginalCallback.getClassLoader(), new Class[] { m_FbOriginalCallback }, 
				new InvocationHandler() {
			
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					
					LOG.V(TAG, "onCapture");
					if (method.getName().equals("onCapture")) {
						return 1;
					}
					return -1;
				}
			});
			
			CameraController cameraController = getCameraThread().getCameraController();
			if (cameraController != null) {
				android.hardware.Camera mCamera = cameraController.getCamera();
				if (m_setcFBOriginalCallback != null && mCamera != null) {
					try {
						// The proxy is installed on the raw camera object through the reflected
						// setter; reflection failures are logged and the capture mode stays as
						// already set.
						m_setcFBOriginalCallback.invoke(mCamera, CallbackInstance);
					} catch (IllegalAccessException | IllegalArgumentException	| InvocationTargetException e1) {
						LOG.E(TAG, "setcFBOringinalCallback() failed", e1);
					}
				}
			}
		}
    }

    /** Set Make up with value, it would enable API when enable check at value !=0 And disable when value == 0.
     * @param value should between 0~100*/
    private void setMakeUp(int value, boolean apply)
    {
        // Rules: on MTK with dual capture on, nothing is changed; otherwise the level is clamped
        // to 0..100 before any use.
        LOG.V(TAG, "setMakeUpInternal(", value, ")");

        // Check dual capture
        if(m_DualCameraController != null && m_DualCameraController.isDualCameraEnabled.getValue() && DisplayDevice.isMTKPlatform())
        {
            // Non of current MTK solutions supports dual-capture + face beautifier
            LOG.V(TAG, "setMakeUpInternal() - MTK PIP does not support face beauty, return");
            // This early return leaves isMakeUpEnabled and every parameter unchanged.
            return;
        }
        else
        {
            // Clamping, e.g. 150 becomes 100 and -5 becomes 0.
            if(value > 0)
            {
                if(value >= 100)
                    value = 100;
            }
            else
            {
                value = 0;
            }
        }

        // UFocus active: force make-up level to minimum
        if(m_UfocusController != null && m_UfocusController.getProperty(IUFocusController.PROPERTY_IS_UFOCUS_ACTIVE)){
        	// UFocus overrides any requested level after clamping.
        	LOG.V(TAG, "setMakeUpInternal() - set make-up level to minimum for UFocus");
        	value = 0;
        }
        
        // Change live make-up status
        isMakeUpEnabled.setValue(propertyOwnerKey, value != 0);

        // The MTK toggles below test value > 0 and == 0 on the 0..100 scale, so they must run
        // before the value is remapped, where level 0 becomes -12.
        if(DisplayDevice.isMTKPlatform())
        {
            // Enable/Disable MTK face beauty with capture & preview
            if((value > 0) && !m_IsMtkFaceBeautyEnabled)
            {
                // Capture face beauty is only switched when the on/off state changes, avoiding a
                // commit on every level change.
                enableMTKFaceBeauty(true);
            }
            else if((value == 0) && m_IsMtkFaceBeautyEnabled)
            {
                enableMTKFaceBeauty(false);
            }

            // Enable/Disable MTK preview face beauty
            if(getSettings().getProperty(CameraSettings.PROPERTY_IS_LIVE_BEAUTY_ENABLED) 
                    && getCameraType().isFrontCamera() 
                    )
            {
                // Preview face beauty follows the level only with live beauty enabled on the front
                // camera; in every other case it is switched off.
                if(value == 0)
                    enableMTKPreviewFaceBeauty(false);
                else if(value != 0)
                    enableMTKPreviewFaceBeauty(true);
            }
            else
            {
                enableMTKPreviewFaceBeauty(false);
            }

            // After this line value holds the -12..12 driver scale used by the "fb-" parameters
            // below.
            value = mapValueForMTKDriver(value);
            LOG.V(TAG, "setMakeUpInternal(", value, ") - map value for MTK ");
        }

        // Apply live face beautifier
        CameraController cameraController = getCameraThread().getCameraController();
        if(cameraController != null)
        {
            try
            {

                // With the V1 API, MTK writes the smooth and skin-color levels plus three constant
                // "fb-" values, other platforms write "beauty-face-value"; with any other API only
                // non-MTK platforms set the Camera2 parameter.
                if(cameraController.getCameraAPI().equals(CameraAPI.V1))
                {
                    // Apply to first camera
                    if(DisplayDevice.isMTKPlatform())
                    {
                        cameraController.setCameraParameter("fb-smooth-level", value);
                        cameraController.setCameraParameter("fb-skin-color", value); 
                        cameraController.setCameraParameter("fb-slim-face", -12);
                        cameraController.setCameraParameter("fb-shart", -12);               
                        cameraController.setCameraParameter("fb-enlarge-eye", -4);
                    }
                    else
                    {
                        cameraController.setCameraParameter("beauty-face-value", value);
                    }
                }else{
	            	// Camera2 API: set live make-up level on non-MTK platforms only
	            	if(!DisplayDevice.isMTKPlatform()){
	            		cameraController.setCamera2Parameter("front-cam-live-makeup", value, true);
	            		LOG.V(TAG, "setMakeUp() - set Camera2 Live MakeUp level: " + value);	
	            	}
                }
                // When apply is false the values are only staged on the controller and take effect
                // on a later commit.
                if(apply) 
                    cameraController.doSetCameraParameters();

                // Apply to second camera if necessary
                if(m_DualCameraController != null)
                {
                    if(m_DualCameraController.isDualCameraEnabled.getValue())
                    {
                        // The secondary controller gets the same parameter names and values as the
                        // primary and the same apply rule.
                        CameraController controller2 = m_DualCameraController.cameraController.getValue();
                        if(controller2 != null)
                        {
                            if(DisplayDevice.isMTKPlatform())
                            {
                                controller2.setCameraParameter("fb-smooth-level", value);
                                controller2.setCameraParameter("fb-skin-color", value); 
                                controller2.setCameraParameter("fb-slim-face", -12);
                                controller2.setCameraParameter("fb-shart", -12);               
                                controller2.setCameraParameter("fb-enlarge-eye", -4);
                            }
                            else
                            {
                                controller2.setCameraParameter("beauty-face-value", value);
                            }
                            if(apply) 
                                controller2.doSetCameraParameters();
                        }
                        else
                        {
                            LOG.W(TAG, "setMakeUpInternal() - Secondary camera controller is null");
                        }
                    }
                }
                else
                {
                    LOG.W(TAG, "setMakeUpInternal() - Dual camera controller is null");
                }
            }
            catch(Throwable ex)
            {
                // Any failure while writing parameters, including on the secondary controller, is
                // logged and swallowed so the caller continues.
                LOG.E(TAG, "setMakeUpInternal() - Cannot set brightness", ex);
            }
        }
    }

    // Constructor
    MakeUpController(CameraThread cameraThread)
    {
        // initialize() is called as the last step of construction, after the superclass has been
        // set up with the name, activity and camera thread.
        super("Make-Up Controller", true, cameraThread.getCameraActivity(), cameraThread, false);
        this.initialize();
    }
}
