/*
 * Decides which auto-detected scene the camera UI shows and, while smart scene detection is on,
 * applies the detected scene mode and a flash rule. A single checkScene pass runs gates in a fixed
 * order: activity state, camera mode and type, taking-picture state, Zoe, dual camera, capture
 * mode, then effect and scene. It writes the result into the scene property, which
 * initializeOverride binds to the activity's autoDetectedScene. Property callbacks, activity
 * events, a taking-picture trigger and delayed MESSAGE_CHECK messages all re-run that pass.
 * Detection results arrive in handleMessage as MESSAGE_AUTO_SCENE_CALLBACK and are dropped until a
 * camera-thread AutoSceneController is linked. A second enterSmartSceneDetectMode without an exit
 * throws, while a second exit only logs.
 */
package com.htc.camera2.component;

import android.os.Message;

import com.htc.camera2.AutoDetectedScene;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraType;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.HtcCallbackEventArgs;
import com.htc.camera2.IAutoSceneController;
import com.htc.camera2.IFlashController;
import com.htc.camera2.LOG;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.base.DynamicPropertyChangedListener;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.dualcamera.IDualCameraController;
import com.htc.camera2.effect.AutoHdrScene;
import com.htc.camera2.effect.AutoScene;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.effect.ISceneController;
import com.htc.camera2.effect.NoneEffect;
import com.htc.camera2.effect.SmartSceneDetectorScene;
import com.htc.camera2.panorama.PanoramaType;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.splitcapture.ISplitCaptureController;
import com.htc.camera2.trigger.Trigger;
import com.htc.camera2.zoe.IZoeController;

/**
 * Auto-Scene controller.
 */
public final class AutoSceneUI extends IAutoSceneController
{
	// Constants
	private static final int MESSAGE_AUTO_SCENE_CALLBACK = 10001;
	/**
	 * Posted to this component to re-run checkScene; the property callbacks post it with a 200 ms
	 * delay.
	 */
	private static final int MESSAGE_CHECK = 10002;
	private static final int MESSAGE_LINK = 10003;
	/**
	 * The enter and exit codes reuse the values of the callback and check codes; they are only
	 * sent to the AutoSceneController, not to this component.
	 */
	private static final int MESSAGE_ENTER_SMART_SCENE_DETECTION_MODE = 10001;
	private static final int MESSAGE_EXIT_SMART_SCENE_DETECTION_MODE = 10002;
	
	
	// Private fields
	private AutoSceneController m_AutoSceneController;
	/**
	 * Detected scene type taken from the callback's arg1; checkScene maps 1 to 10 to scene modes,
	 * and anything else, including the reset value 0, to Normal with mode "auto".
	 */
	private int m_AsdType;
	private ICaptureModeManager m_CaptureModeManager;
	private IDualCameraController m_DualCameraController;
	private IEffectManager m_EffectManager;
	private IFlashController m_FlashController;
	/**
	 * Non-null only while this component holds the flash disabled for a low-light scene; it is set
	 * only when m_FlashController was non-null and must be handed back to enableFlash before it is
	 * cleared.
	 */
	private Handle m_FlashDisabledHandle;
	/**
	 * True between enterSmartSceneDetectMode and exitSmartSceneDetectMode; callbacks outside that
	 * window are ignored, and a MESSAGE_LINK re-sends the enter message only while it is set.
	 */
	private boolean m_IsSmartSceneEntered;
	/**
	 * WDR flag from the callback's arg2, true only when arg2 equals 1; it reaches isWdrScene only
	 * when checkScene takes the smart-detector branch.
	 */
	private boolean m_IsWdrScene = false; 
	private ISplitCaptureController m_SplitCaptureController;
	private IZoeController m_ZoeController;
	/**
	 * Result of checkScene, starting at None; every gate that rejects auto scenes writes None
	 * here.
	 */
	private final Property<AutoDetectedScene> scene = Property.create("AutoSceneController.AutoDetectedScene", 2, this, AutoDetectedScene.None);
	
	
	// Constructor
	public AutoSceneUI(HTCCamera cameraActivity) 
	{
		super("Auto-Scene UI", true, cameraActivity, false);
		
		this.scene.enableLogs(4);
	}
	
	
	// Enter smart scene detection mode
	public void enterSmartSceneDetectMode()
	{
		LOG.V(TAG, "enterSmartSceneDetectMode()");
		// Entering twice without an exit breaks the precondition and throws IllegalStateException.
		if(m_IsSmartSceneEntered)
		{
			LOG.E(TAG, "Re-enter SmartSceneDetect mode");
			throw new IllegalStateException("Re-enter SmartSceneDetect mode");
		}
		m_IsSmartSceneEntered = true;
		this.scene.setValue(AutoDetectedScene.Normal);
		// With type 0, checkScene's switch falls to its default and gives Normal with mode "auto",
		// so no scene from an earlier session carries over.
		m_AsdType = 0;
		m_IsWdrScene = false;
		this.isWdrScene.setValue(this.propertyOwnerKey, Boolean.valueOf(false));
		this.checkScene();
		
		// A non-None effect cancels the entry: the flag is rolled back, the scene goes to None and
		// the controller is never told to start detection.
		if(m_EffectManager != null)
		{
			EffectBase l_Effect = m_EffectManager.currentEffect.getValue();
			if(!(l_Effect instanceof NoneEffect))
			{
				LOG.V(TAG, "enterSmartSceneDetectMode() - current effect is not None Effect. Return.");
				m_IsSmartSceneEntered = false;
				this.scene.setValue(AutoDetectedScene.None);
				return;
			}			
		}
		

		// If no controller is found yet, the flag stays set, so a later MESSAGE_LINK makes
		// handleMessage send the enter message then.
		if(this.linkToController())
			this.sendMessage(m_AutoSceneController, MESSAGE_ENTER_SMART_SCENE_DETECTION_MODE);
		else
			LOG.E(TAG, "enterSmartSceneDetectMode() - No controller");
	}
	
	
	// Exit smart scene detection mode
	public void exitSmartSceneDetectMode()
	{
		LOG.V(TAG, "exitSmartSceneDetectMode()");
		// Unlike a second enter, a second exit is tolerated and only logs a warning.
		if(!m_IsSmartSceneEntered)
		{
			LOG.W(TAG, "Re-exit SmartSceneDetect mode");
			return;
		}
		m_IsWdrScene = false;
		this.isWdrScene.setValue(this.propertyOwnerKey, Boolean.valueOf(false));
		m_IsSmartSceneEntered = false;
		
		// Give back the flash that a low-light scene disabled, so flash is usable again once
		// detection ends.
		if (m_FlashDisabledHandle != null) {
			m_FlashController.enableFlash(m_FlashDisabledHandle);
			m_FlashDisabledHandle = null;
		}
		
		if(this.linkToController())
			this.sendMessage(m_AutoSceneController, MESSAGE_EXIT_SMART_SCENE_DETECTION_MODE);
		else
			LOG.E(TAG, "exitSmartSceneDetectMode() - No controller");
	}
	
	
	// Handle message
	@Override
	protected void handleMessage(Message msg) 
	{
		// check state
		if(!this.linkToController() && msg.what == MESSAGE_AUTO_SCENE_CALLBACK)
			return;
		
		// handle message
		switch(msg.what)
		{
			// linkToController runs for every message and may send MESSAGE_LINK as a side effect;
			// scene callbacks are dropped while no controller is linked, and also here unless
			// detection mode is entered.
			case MESSAGE_AUTO_SCENE_CALLBACK:
				if(m_IsSmartSceneEntered)
				{
					//update auto-scene
					if (msg.obj instanceof HtcCallbackEventArgs)
					{
						// arg1 carries the detected type and arg2 == 1 marks a WDR scene; any
						// other payload resets both, which checkScene turns into Normal without
						// WDR.
						m_AsdType = ((HtcCallbackEventArgs)msg.obj).arg1;
						m_IsWdrScene = (((HtcCallbackEventArgs)msg.obj).arg2 == 1);
					}
					else
					{ 
						m_AsdType = 0;
						m_IsWdrScene = false;
					}
					this.checkScene();
				}
				else
					LOG.W(TAG, "SmartSceneDetect mode is not entered. There should be no callbacks.");
				break;
			
			case MESSAGE_CHECK:
				this.checkScene();
				break;
			
			case MESSAGE_LINK: 
				// msg.obj is taken as the linked controller; if detection is already on, the enter
				// message is sent again so that controller starts it too.
				m_AutoSceneController = (AutoSceneController)msg.obj;
				if(m_IsSmartSceneEntered)
					this.sendMessage(m_AutoSceneController, MESSAGE_ENTER_SMART_SCENE_DETECTION_MODE);
				break;
			
			default:
				super.handleMessage(msg);
				break;
		}
	}
	
	
	// Initialize
	@Override
	protected void initializeOverride()
	{
		// call super
		super.initializeOverride();
		
		// get interface
		m_EffectManager = this.getUIComponent(IEffectManager.class);
		// Any of these lookups may return null; the matching callbacks and checkScene gates are
		// skipped for a missing component.
		m_ZoeController = this.getUIComponent(IZoeController.class);
		m_CaptureModeManager = this.getUIComponent(ICaptureModeManager.class);
		m_DualCameraController = this.getUIComponent(IDualCameraController.class);
		m_SplitCaptureController = this.getUIComponent(ISplitCaptureController.class);
		m_FlashController = this.getUIComponent(IFlashController.class);
		
		// bind properties
		HTCCamera l_Camera = this.getCameraActivity();
		// The component lookups above come first because setupPropertyChangedCallbacks registers
		// only on the components found and ends with a checkScene that reads them.
		l_Camera.bindProperties(this.scene, l_Camera.autoDetectedScene);
		
		// setup event handlers
		this.setupEventHandlers();
		
		// setup property changed callbacks
		this.setupPropertyChangedCallbacks();
	}
	
	
	// Setup event handlers
	@SuppressWarnings("unchecked")
	private void setupEventHandlers()
	{
		HTCCamera cameraActivity = this.getCameraActivity();

		cameraActivity.addEventHandler(HTCCamera.EVENT_ACTIVATED, new EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
			{
				// Re-evaluate from the current state whenever the activity is activated.
				AutoSceneUI.this.checkScene();
			}
		});
		cameraActivity.addEventHandler(HTCCamera.EVENT_DEACTIVATED, new EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
			{
				// Deactivation clears the scene directly, without running the gates.
				AutoSceneUI.this.scene.setValue(AutoDetectedScene.None);
			}
		});
	}
	
	
	// Setup property changed callbacks
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void setupPropertyChangedCallbacks()
	{
		HTCCamera cameraActivity = this.getCameraActivity();
		
		// force to check (delayed)
		PropertyChangedCallback l_ForceCheckCallback = new PropertyChangedCallback()
		{
			@Override
			public void onPropertyChanged(Property property, PropertyChangedEventArgs e)
			{
				// Delayed check for Property-based values: MESSAGE_CHECK is posted to this
				// component 200 ms later and handled by checkScene.
				AutoSceneUI.this.sendMessage(AutoSceneUI.this, MESSAGE_CHECK, 0, 0, null, 200L, true);
			}
		};
		com.htc.camera2.base.PropertyChangedCallback forceCheckCallback = new com.htc.camera2.base.PropertyChangedCallback()
		{
			@Override
			public void onPropertyChanged(Object sender, PropertyKey key, PropertyChangeEventArgs e)
			{
				// The same delayed check for PropertyKey-based values such as the self-timer
				// interval.
				AutoSceneUI.this.sendMessage(AutoSceneUI.this, MESSAGE_CHECK, 0, 0, null, 200L, true);
			}
		};
		
		// EffectManager
		if (m_EffectManager != null) 
		{
			m_EffectManager.currentScene.addChangedCallback(new PropertyChangedCallback<EffectBase>()
			{
				public void onPropertyChanged(Property<EffectBase> prop, PropertyChangedEventArgs<EffectBase> e)
				{
					AutoSceneUI.this.checkScene();
				}
			});
			
			m_EffectManager.currentEffect.addChangedCallback(new PropertyChangedCallback<EffectBase>()
			{
				public void onPropertyChanged(Property<EffectBase> prop, PropertyChangedEventArgs<EffectBase> e)
				{
					if (AutoSceneUI.this.getCameraMode() != CameraMode.Photo)
					{
						LOG.V(TAG, "onPropertyChanged() - Effect change, but not photo mode, return.");
						return;
					}
					// With the smart detector scene active, choosing an effect turns detection off
					// and choosing None turns it back on; other scenes just re-check.
					if (m_EffectManager.currentScene.getValue() instanceof SmartSceneDetectorScene) 
					{
						if(!(e.newValue instanceof NoneEffect))
						{
							LOG.V(TAG, "onPropertyChanged() - Disable Smart Scene Detection by selecting Effect");
							AutoSceneUI.this.scene.setValue(AutoSceneUI.this, AutoDetectedScene.None);
							AutoSceneUI.this.exitSmartSceneDetectMode();
						}
						else
						{
							LOG.V(TAG, "onPropertyChanged() - Enable Smart Scene Detection by selecting None Effect");
							AutoSceneUI.this.scene.setValue(AutoSceneUI.this, AutoDetectedScene.Normal);
							AutoSceneUI.this.enterSmartSceneDetectMode();
						}
					}
					else
					{
						AutoSceneUI.this.checkScene();
					}
				}
			});
		}
		
		// application paused
		cameraActivity.isActivityPaused.addChangedCallback(l_ForceCheckCallback);
		
		// self-timer interval
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_SELF_TIMER_INTERVAL, forceCheckCallback);
		
		// taking picture state
		legacyTriggers.add(new Trigger(cameraActivity.takingPictureState, TakingPictureState.Ready)
		{
			@Override
			protected void onEnter()
			{
				// Recompute each time the taking-picture state enters Ready, since checkScene
				// leaves the scene untouched in most other states.
				AutoSceneUI.this.checkScene();
			}
		});
		
		// settings
		dynamicPropertyChangedListeners.add(new DynamicPropertyChangedListener<Boolean>(cameraActivity, HTCCamera.PROPERTY_SETTINGS, CameraSettings.PROPERTY_IS_CONTINUOUS_BURST_ENABLED)
		{
			@Override
			protected void onPropertyChanged(PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e)
			{
				// The continuous-burst setting decides both the AutoHdrContinuousBurst and
				// ContinuousBurst results.
				AutoSceneUI.this.checkScene();
			}
		});
				
		// Zoe
		if (m_ZoeController != null) 
		{
			m_ZoeController.isZoeActive.addChangedCallback(new PropertyChangedCallback<Boolean>()
			{
				public void onPropertyChanged(Property<Boolean> prop, PropertyChangedEventArgs<Boolean> e)
				{
					AutoSceneUI.this.checkScene();
				}
			});
		}
		
		// Dual-Camera
		if (m_DualCameraController != null)
		{
			m_DualCameraController.isDualCameraEnabled.addChangedCallback(new PropertyChangedCallback<Boolean>()
			{
				public void onPropertyChanged(Property<Boolean> prop, PropertyChangedEventArgs<Boolean> e)
				{
					AutoSceneUI.this.checkScene();
				}
			});
		}
		
		// CaptureModeMgr
		if (m_CaptureModeManager != null) 
		{
			m_CaptureModeManager.captureMode.addChangedCallback(new PropertyChangedCallback<CaptureMode>()
			{
				public void onPropertyChanged(Property<CaptureMode> prop, PropertyChangedEventArgs<CaptureMode> e)
				{
					// Panorama, split-capture and ufocus modes all clear the scene, so every
					// capture mode change re-checks.
					AutoSceneUI.this.checkScene();
				}
			});
		}
		
		// check auto-scene
		this.checkScene();
	}
	
	
	// Check scene
	private void checkScene()
	{
		// The first gate that matches writes its result and returns, so a later gate is reached
		// only when all earlier ones pass.
		HTCCamera cameraActivity = this.getCameraActivity();
		CameraSettings settings = this.getSettings();
		
		// check application state
		if(cameraActivity.isActivityPaused.getValue() || cameraActivity.isIdle() || 
			this.getCameraMode() != CameraMode.Photo || this.getCameraType() != CameraType.Main)
		{
			// A paused or idle activity, a non-Photo mode or a non-main camera always gives None.
			this.scene.setValue(AutoDetectedScene.None);
			return;
		}
		
		// check taking picture state
		switch(cameraActivity.takingPictureState.getValue())
		{
			// Only Preparing, Ready and Starting go on to evaluate; any other state returns
			// without touching scene, so the last result stays shown.
			case Preparing:
			case Ready:
				break;
			
			case Starting:
				if(cameraActivity.isSelfTimerStarted.getValue())
				{
				}
				break;
			
			default:
				// ignore
				return;
		}
		
		
		// check Zoe
		if (m_ZoeController != null && m_ZoeController.isZoeActive.getValue())
		{
			this.scene.setValue(AutoDetectedScene.None);
			return;
		}
		
		// check Dual-Camera
		if (m_DualCameraController != null && m_DualCameraController.isDualCameraEnabled.getValue())
		{
			this.scene.setValue(AutoDetectedScene.None);
			return;
		}
		
		// check capture mode (panorama, split capture, ufocus)
		if (m_CaptureModeManager != null) 
		{
			CaptureMode capMode = m_CaptureModeManager.captureMode.getValue();
			if(capMode != null)
			{
				// Panorama modes, and modes whose display name matches the fixed literal in
				// characters 0-7 and 9-12 (index 8 is not compared), get no auto scene.
				if ( capMode.panoramaType.getValue() != PanoramaType.None
					|| ( (capMode.getDisplayName().regionMatches(0, "*#*#3825X#*#*", 0, 8)) && (capMode.getDisplayName().regionMatches(9, "*#*#3825X#*#*", 9, 4)) )
						) 
				{
					this.scene.setValue(AutoDetectedScene.None);
					return;
				}
				
				if ( !capMode.splitCaptureType.isNull() || !capMode.ufocusType.isNull())
				{
					this.scene.setValue(AutoDetectedScene.None);
					return;
				}
			}
		}
		
		// check effect and scene
		if(m_EffectManager != null)
		{
			EffectBase l_Effect = m_EffectManager.currentEffect.getValue();
			// Any effect other than NoneEffect, including a null one, clears the scene.
			if(!(l_Effect instanceof NoneEffect))
			{
				this.scene.setValue(AutoDetectedScene.None);
				return;
			}
			
			EffectBase l_Scene = m_EffectManager.currentScene.getValue();
			// A null, AutoScene or AutoHdrScene scene skips this branch; null and AutoScene fall
			// through to the burst checks at the end.
			if(l_Scene != null && !(l_Scene instanceof AutoScene) && !(l_Scene instanceof AutoHdrScene))
			{
				if(l_Scene instanceof SmartSceneDetectorScene)
				{
					// WDR is published only here, from the last callback's value.
					this.isWdrScene.setValue(this.propertyOwnerKey, Boolean.valueOf(m_IsWdrScene));
					LOG.V(TAG, "checkScene() - The ASD type from htccallback is " + m_AsdType + " , isWdr is " + m_IsWdrScene);
					
					// map detected scene type to scene mode
					String sceneMode;
					// Example: a callback with arg1 = 5 gives Lowlight and mode "night", which
					// disables flash below; a later arg1 = 2 gives Landscape and hands the flash
					// back.
					switch(m_AsdType)
					{
						case 1:
							sceneMode = "auto";
							this.scene.setValue(AutoDetectedScene.Normal);
							break;
						case 2:
							sceneMode = "landscape";
							this.scene.setValue(AutoDetectedScene.Landscape);
							break;
						case 3:
							sceneMode = "flowers";
							this.scene.setValue(AutoDetectedScene.Macro);
							break;
						case 4:
							sceneMode = "snow";
							this.scene.setValue(AutoDetectedScene.Snowscape);
							break;
						case 5:
							sceneMode = "night";
							this.scene.setValue(AutoDetectedScene.Lowlight);
							break;
						case 6:
							sceneMode = "backlight";
							this.scene.setValue(AutoDetectedScene.Backlight);
							break;
						case 7:
							sceneMode = "portrait";
							this.scene.setValue(AutoDetectedScene.Portrait);
							break;
						case 8:
							sceneMode = "night-portrait";
							this.scene.setValue(AutoDetectedScene.LowlightPortrait);
							break;
						case 9:
							sceneMode = "backlight_portrait";
							this.scene.setValue(AutoDetectedScene.PortraitBacklight);
							break;
						case 10:
							sceneMode = "text";
							this.scene.setValue(AutoDetectedScene.Text);
							break;
						default:
							sceneMode = "auto";
							this.scene.setValue(AutoDetectedScene.Normal);
							break;
					}
					
					// disable flash in low-light scenes
					if(this.scene.getValue() != AutoDetectedScene.Lowlight && this.scene.getValue() != AutoDetectedScene.LowlightPortrait)
					{
						if(m_FlashDisabledHandle != null)
						{
							m_FlashController.enableFlash(m_FlashDisabledHandle);
							m_FlashDisabledHandle = null;
						}
					}
					else if(m_FlashController != null && m_FlashDisabledHandle == null)
						m_FlashDisabledHandle = m_FlashController.disableFlash();
					
					// change scene mode
					ISceneController sceneController = this.getCameraThreadComponent(ISceneController.class);
					// setScene runs only when a camera-thread ISceneController exists; either way
					// the burst checks at the end are skipped.
					if(sceneController != null)
					{
						LOG.V(TAG, "checkScene() - Change scene mode to '", sceneMode, "'");
						sceneController.setScene(sceneMode, false);
						return;
					}
					LOG.W(TAG, "checkScene() - No ISceneController interface to change scene mode");
					return;
				}
				// Any other fixed scene turns the auto scene off.
				this.scene.setValue(AutoDetectedScene.None);
				LOG.V(TAG, "checkScene() - AutoDetectedScene.None");
				return;
			}
			else if (l_Scene != null && (l_Scene instanceof AutoHdrScene))
			{
			    // AutoHdr burst needs the same conditions as ContinuousBurst below: burst support,
			    // no service mode, a self-timer of 0 seconds and the setting enabled; failing any
			    // one gives None.
			    if(!ContinuousBurstController.isSupported(cameraActivity) || cameraActivity.isServiceMode() ||
			            cameraActivity.getProperty(HTCCamera.PROPERTY_SELF_TIMER_INTERVAL).getSeconds() != 0 || 
			            !settings.getProperty(CameraSettings.PROPERTY_IS_CONTINUOUS_BURST_ENABLED))
			    {
			        this.scene.setValue(AutoDetectedScene.None);
	                LOG.V(TAG, "checkScene() - AutoDetectedScene.None, AutoHdrBurst is not supported.");
	                return;
			    }
			    
			    this.scene.setValue(AutoDetectedScene.AutoHdrContinuousBurst);
				LOG.V(TAG, "checkScene() - AutoDetectedScene.AutoHdrScene");
                return;
			}
		}
		
		// five shots
		if(ContinuousBurstController.isSupported(cameraActivity) && settings.isAutoFiveShotsEnabled.getValue() 
				&& this.getCameraThread().hasMovingObjects.getValue())
		{
			// FiveShots wins over ContinuousBurst when burst is supported, auto five-shots is on
			// and the camera thread reports moving objects; it skips the service-mode and
			// self-timer checks.
			this.scene.setValue(AutoDetectedScene.FiveShots);
		}
		else if(ContinuousBurstController.isSupported(cameraActivity) && !cameraActivity.isServiceMode() && 			
				cameraActivity.getProperty(HTCCamera.PROPERTY_SELF_TIMER_INTERVAL).getSeconds() == 0 && 
				settings.getProperty(CameraSettings.PROPERTY_IS_CONTINUOUS_BURST_ENABLED))
		{
			this.scene.setValue(AutoDetectedScene.ContinuousBurst);
			LOG.V(TAG, "checkScene() - AutoDetectedScene.ContinuousBurst");
		}
		else
			this.scene.setValue(AutoDetectedScene.None);
	}
	
	
	// Link to controller
	private boolean linkToController()
	{
		// Caches the camera-thread AutoSceneController; the call that first finds it sends
		// MESSAGE_LINK with this component as msg.obj. While none exists it returns false without
		// sending anything, so later calls retry the lookup.
		if(m_AutoSceneController != null)
			return true;
		m_AutoSceneController = this.getCameraThreadComponent(AutoSceneController.class);
		if(m_AutoSceneController != null)
		{
			this.sendMessage(m_AutoSceneController, MESSAGE_LINK, 0, 0, this);
			return true;
		}
		return false;
	}
	
	
	// De-initialize
	@Override
	protected void deinitializeOverride()
	{
		// destroy properties
		Property.destroyAllProperties(this);
		
		// clean up
		m_EffectManager = null;
		
		// call super
		super.deinitializeOverride();
	}
}
