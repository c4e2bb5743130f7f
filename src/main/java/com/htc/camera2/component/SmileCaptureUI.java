/*
 * Turns smiles seen by the face tracker into automatic photo captures and shows a short hint
 * bubble while the feature is on. Changes to preview, pause, camera type, self-timer, scene, Zoe,
 * camera-open and the smile, face-detection and auto-focus settings all lead into
 * updateSmileCaptureState. That method works out whether smile capture is allowed, pushes the
 * result to the smile controllers on the camera thread, and shows or hides the hint. Each
 * detected-face update is scored in checkSmileFace, which posts MSG_SMILE_CAPTURE. smileCapture
 * then takes the picture and blocks further shots until a delayed message clears m_IsPending.
 */
package com.htc.camera2.component;

import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraPreviewState;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraType;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IBubbleToastManager;
import com.htc.camera2.IObjectTracker;
import com.htc.camera2.LOG;
import com.htc.camera2.ObjectTrackingInfo;
import com.htc.camera2.R;
import com.htc.camera2.Util;
import com.htc.camera2.base.DynamicPropertyChangedListener;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.capturemode.UserCaptureMode;
import com.htc.camera2.dualcamera.IDualCameraController;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.effect.NegativeEffect;
import com.htc.camera2.effect.PanoramaScene;
import com.htc.camera2.panorama.PanoramaCaptureMode;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rawphoto.RawPhotoCaptureMode;
import com.htc.camera2.selfiepanorama.SelfiePanoramaCaptureMode;
import com.htc.camera2.zoe.IZoeController;

import java.util.List;

/**
 * UI controller for smile-capture.
 */
final class SmileCaptureUI extends UIComponent
{
	//
	// CONSTANTS
	//
	private static final int MSG_SMILE_CAPTURE = 10001;
	/**
	 * Posted after a successful smile shot to clear m_IsPending; the same code is also sent to the
	 * controllers with the enable flag.
	 */
	private static final int MSG_UPDATE_SMILE_CAPTURE_STATE = 10002;
	/**
	 * Posted with a delay to close the hint bubble; handleMessage only ever hides on it.
	 */
	private static final int MSG_SHOWHIDE_TOAST = 10003;

	//
	// PRIVATE FIELDS
	//
	private View m_BubbleToastContent;
	/**
	 * Handle of the bubble currently on screen, or null; showToast closes the old one before
	 * opening a new one.
	 */
	private Handle m_BubbleToastHandle;
	private IBubbleToastManager m_BubbleToastManager;
	private SmileCaptureController m_Controller;
	/**
	 * True from a successful smile shot until MSG_UPDATE_SMILE_CAPTURE_STATE arrives, so repeated
	 * smiles in that window take no extra pictures.
	 */
	private boolean m_IsPending = false;
	/**
	 * Used only if the smile controller was found; updateSmileCaptureState messages it only on MTK
	 * platforms.
	 */
	private MtkSmileCallbackController m_MtkController;
	private IObjectTracker m_objectTracker;
	private ICaptureModeManager  m_CaptureModeManager; 
	private IDualCameraController m_DualCameraController;
	private IZoeController m_ZoeController;

	//
	// CONSTRUCTOR
	//
	SmileCaptureUI(HTCCamera cameraActivity)
	{
		super("Smile-Capture UI", true, cameraActivity, R.id.smile_capture_hint_view);
		// The hint content is not auto-inflated here; showToast inflates it the first time it is
		// shown.
		this.disableAutoInflateView();
	}

	@Override
	protected void deinitializeOverride() 
	{
		m_Controller = null;
		m_MtkController = null;
		// Drops a queued pending-clear message so it is not handled after the controllers are
		// released.
		this.removeMessages(MSG_UPDATE_SMILE_CAPTURE_STATE);
		super.deinitializeOverride();
	}
	@Override
	protected void handleMessage(android.os.Message msg) 
	{
		switch(msg.what)
		{
			case MSG_SMILE_CAPTURE:
				this.smileCapture();
				break;
			case MSG_UPDATE_SMILE_CAPTURE_STATE:
				// Ends the blocking window opened by smileCapture, so the next smile can trigger a
				// picture.
				m_IsPending = false;
				break;
			case MSG_SHOWHIDE_TOAST:
				this.showToast(false);
				break;	
			default:
			super.handleMessage(msg);
				break;
		}
	}
	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();
		m_BubbleToastManager = this.getUIComponent(IBubbleToastManager.class);
		m_ZoeController = this.getUIComponent(IZoeController.class);
		m_objectTracker = this.getUIComponent(IObjectTracker.class);
		m_DualCameraController = this.getUIComponent(IDualCameraController.class);
		m_CaptureModeManager = this.getUIComponent(ICaptureModeManager.class);
		HTCCamera cameraActivity = this.getCameraActivity();
		// Each callback below re-evaluates the feature when an input to isSmileCaptureEnabled or
		// the controller state changes.
		cameraActivity.isPreviewStarted.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
			{
				// Only the start of preview re-evaluates; preview stopping is left alone.
				if(e.newValue)
				{
					updateSmileCaptureState();
					return;
				}
			}
		});
		
		cameraActivity.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
			{
				// On pause the handle is dropped without closing the bubble, so a later showToast
				// will not try to close a bubble from before the pause.
				if(e.newValue)
				{
					m_BubbleToastHandle = null;
					return;
				}
				updateSmileCaptureState();
			}
		});
		IEffectManager effectManager = this.getUIComponent(IEffectManager.class);
		cameraActivity.cameraType.addChangedCallback(new PropertyChangedCallback<CameraType>()
		{
			@Override
			public void onPropertyChanged(Property<CameraType> property, PropertyChangedEventArgs<CameraType> e)
			{
				updateSmileCaptureState();
			}
		});
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_HAS_SELF_TIMER, new com.htc.camera2.base.PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Object object, PropertyKey<Boolean> propertyKey, PropertyChangeEventArgs<Boolean> e)
			{
				updateSmileCaptureState();
			}
		});
		if(effectManager != null)
		{
			effectManager.currentScene.addChangedCallback(new PropertyChangedCallback<EffectBase>()
			{
				@Override
				public void onPropertyChanged(Property<EffectBase> property, PropertyChangedEventArgs<EffectBase> e)
				{
					updateSmileCaptureState();
				}
			});
		}
		if(m_objectTracker != null)
		{
			m_objectTracker.detectedObjects.addChangedCallback(new PropertyChangedCallback<List<ObjectTrackingInfo>>()
			{
				@Override
				public void onPropertyChanged(Property<List<ObjectTrackingInfo>> property, PropertyChangedEventArgs<List<ObjectTrackingInfo>> e)
				{
					// Scores faces only when the camera controller reports smile detection from
					// face data and the feature is allowed right now.
					CameraController controller = getCameraActivity().getCameraThread().getCameraController();
					if(controller != null && controller.isSmileFromFaceSupported() && isSmileCaptureEnabled())
					{
						checkSmileFace(e.newValue);
					}
				}
			});
		}

		this.dynamicPropertyChangedListeners.add(new DynamicPropertyChangedListener<Boolean>(cameraActivity, "Settings.IsSmileCaptureEnabled")
		{
			@Override
			protected void onPropertyChanged(PropertyKey<Boolean> propertyKey, PropertyChangeEventArgs<Boolean> e)
			{
				LOG.V(TAG, "isAutoSmileCaptureEnabled value:" +String.valueOf(e.newValue));
				updateSmileCaptureState();
				return;
			}
		});
		this.dynamicPropertyChangedListeners.add(new DynamicPropertyChangedListener<Boolean>(cameraActivity, "Settings.IsFaceDetectionEnabled")
		{
			@Override
			protected void onPropertyChanged(PropertyKey<Boolean> propertyKey, PropertyChangeEventArgs<Boolean> e)
			{
				updateSmileCaptureState();
				return;
			}
		});
		this.dynamicPropertyChangedListeners.add(new DynamicPropertyChangedListener<Boolean>(cameraActivity, "Settings.IsAutoFocusEnabled")
        {
            @Override
            protected void onPropertyChanged(PropertyKey<Boolean> propertyKey, PropertyChangeEventArgs<Boolean> e)
            {
                updateSmileCaptureState();
                return;
            }
        });
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE, new com.htc.camera2.base.PropertyChangedCallback<CameraPreviewState>()
		{
			@Override
			public void onPropertyChanged(Object object, PropertyKey<CameraPreviewState> propertyKey, PropertyChangeEventArgs<CameraPreviewState> e)
			{
				// Shows the hint when preview reaches STARTED with the feature allowed; any other
				// preview state hides it.
				showToast((e.newValue.equals(CameraPreviewState.STARTED) && isSmileCaptureEnabled()));
			}
		});
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_CAMERA_OPEN, new com.htc.camera2.base.PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Object object, PropertyKey<Boolean> propertyKey, PropertyChangeEventArgs<Boolean> e)
			{
				updateSmileCaptureState();
			}
		});
		if(m_ZoeController != null)
		{
			m_ZoeController.isZoeActive.addChangedCallback(new PropertyChangedCallback<Boolean>()
			{
				@Override
				public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
				{
					updateSmileCaptureState();
				}
			});
		}
		// Startup check: shows the hint right away if the feature is already on and the capture UI
		// is open.
		if(isSmileCaptureEnabled() && cameraActivity.isCaptureUIOpen.getValue().booleanValue())
		{
			showToast(true);
		}
		updateSmileCaptureState();
	}

	/**
	 * Smile level check
	 * 
	 * @param objects detected face list
	 */
	private void checkSmileFace(List<ObjectTrackingInfo> objects)
	{
		for (int index = 0; index < objects.size(); index++) 
		{
			LOG.V(TAG, "checkSmileFace() - faceIdx:" + index + ", smile_degree:" + objects.get(index).smileDegree + ", smile_score" + objects.get(index).smileScore);
			// A face counts as smiling only when both values exceed their thresholds: degree 51
			// with score 501 passes, while degree 50 fails whatever the score. Each smiling face
			// posts its own message, so two smiling faces post two. After the first shot succeeds,
			// m_IsPending makes smileCapture ignore the second.
			if (objects.get(index).smileDegree > 50 && objects.get(index).smileScore > 500) 
			{
				sendMessage(this,MSG_SMILE_CAPTURE,true);
			}
		}
	}
	public boolean isSelfieMode(CaptureMode mode)
	{       
		// True for a front-camera mode, or for a user mode whose default mode is a front-camera
		// mode.
		return Util.isFrontCameraMode(mode) || ((mode instanceof UserCaptureMode)&&  Util.isFrontCameraMode(((UserCaptureMode)mode).getDefaultCaptureMode()));
	}
	
	/**
	 * Checks if it is possible to capture a image by smile.
	 * 
	 * @return true if possible, else false returned.
	 */
	private boolean isSmileCaptureEnabled()
	{
	    boolean enable = false;
		CameraSettings settings = this.getSettings();
		// The checks run in order and the first match disables the feature: three settings,
		// self-timer, a capture mode without photo support, a non-photo camera mode, active Zoe,
		// raw or panorama modes, selfie modes, then dual camera.
		if(!settings.getProperty(CameraSettings.PROPERTY_IS_FACE_DETECTION_ENABLED).booleanValue() || !settings.getProperty(CameraSettings.PROPERTY_IS_SMILE_CAPTURE_ENABLED).booleanValue() 
		        || !settings.getProperty(CameraSettings.PROPERTY_IS_AUTO_FOCUS_ENABLED).booleanValue())
		{
            enable = false;
        }			
		else if(this.getCameraActivity().getProperty(HTCCamera.PROPERTY_HAS_SELF_TIMER).booleanValue())
		{
			LOG.W(TAG, "isSmileCaptureEnabled() -false Cannot take picture due to self-timer");
            enable = false;
		}
		else if(m_CaptureModeManager != null && !m_CaptureModeManager.captureMode.getValue().isPhotoModeSupported.getValue())
		{
			LOG.V(TAG, "isSmileCaptureEnabled() -false isPhotoModeSupported fasle");
            enable = false;
		}
		else if(!this.getCameraActivity().cameraMode.getValue().equals(CameraMode.Photo))
		{
			LOG.V(TAG, "isSmileCaptureEnabled() -false current Mode is not PhotoMode");
            enable = false;
		}
		else if(m_ZoeController != null && m_ZoeController.isZoeActive.getValue().booleanValue())
		{
		    enable = false;
		}
		else if(m_CaptureModeManager != null && (m_CaptureModeManager.captureMode.getValue() instanceof RawPhotoCaptureMode || m_CaptureModeManager.captureMode.getValue() instanceof PanoramaCaptureMode
		                                     || m_CaptureModeManager.captureMode.getValue() instanceof  SelfiePanoramaCaptureMode))
		{
			LOG.V(TAG, "isSmileCaptureEnabled() -false RawPhotoCaptureMode & PanoramaCaptureMode & SelfiePanoramaCaptureMode");
            enable = false;
		}
		else if(m_CaptureModeManager != null && isSelfieMode(m_CaptureModeManager.captureMode.getValue()))
		{
			LOG.V(TAG, "isSmileCaptureEnabled() -Selfie mode not supported");
            enable = false;
		}
		else if(m_DualCameraController != null && m_DualCameraController.isDualCameraEnabled.getValue().booleanValue())
		{
			LOG.W(TAG, "isSmileCaptureEnabled() -false isDualCameraEnabled:" + m_DualCameraController.isDualCameraEnabled.getValue());
			enable = false;
		}
		else
		{
		    // With no effect manager, both scene and effect are null, so neither instanceof test
		    // matches and the feature stays enabled.
		    IEffectManager effectManager = this.getUIComponent(IEffectManager.class);
		    EffectBase scene = (effectManager != null) ? effectManager.currentScene.getValue() : null;
		    EffectBase effect = (effectManager != null) ? effectManager.currentEffect.getValue() :null;
		    enable = ! (scene instanceof PanoramaScene || effect instanceof NegativeEffect);
		}	
		
		return enable;
	}

	/**
	 * Gets link to controller.
	 * 
	 * @return true if can connect controller
	 */
	private boolean linkToController()
	{
		// Returns early only when both controllers are already held. If the MTK one is missing,
		// every call looks both up again and re-sends the registration message.
		if((m_Controller != null) && (m_MtkController != null))
		{
			return true;
		}
		m_Controller = (SmileCaptureController)this.getCameraThread().getComponentManager().getComponent("Smile-Capture Controller");
		m_MtkController = (MtkSmileCallbackController)this.getCameraThread().getComponentManager().getComponent("Mtk SmileCallback Controller");
		if(m_Controller != null)
		{
			// Hands this component to the smile controller in the message object, which lets the
			// controller reach this UI.
			this.sendMessage(m_Controller, MSG_SMILE_CAPTURE, 0, 0, this);
			return true;
		}
		return false;
	}

	/**
	 * Show or hide smile capture hint message.
	 * @param isVisible	set true to show this hint message
	 */
	private void showToast(boolean isVisible)
	{
		// While paused, nothing is shown or hidden. A request to show on the front camera is also
		// ignored, but hiding on the front camera still goes ahead.
		if(this.getCameraActivity().isActivityPaused.getValue().booleanValue() || (isVisible && this.getCameraActivity().cameraType.getValue().equals(CameraType.Front)))
		{
			return;
		}
		if(isVisible && m_BubbleToastContent == null)
		{
			m_BubbleToastContent = LayoutInflater.from(this.getCameraActivity()).inflate(R.layout.specific_smile_capture_hint_layout, null);
		}
		if(m_BubbleToastManager != null)
		{
			if(isVisible)
			{
				// Replaces an existing bubble and cancels its pending auto-hide, so the 3-second
				// timer restarts from this call.
				if(m_BubbleToastHandle != null)
				{
					m_BubbleToastManager.closeBubbleToast(m_BubbleToastHandle);
					m_BubbleToastHandle = null;
					this.removeMessages(MSG_SHOWHIDE_TOAST);
				}
				if(m_BubbleToastHandle == null)
				{
					m_BubbleToastHandle = m_BubbleToastManager.showBubbleToast(m_BubbleToastContent);
				}
				// Smile-capture toast message will be popped up when it is enabled, and auto disappear after 3 seconds.
				this.sendMessage(this, MSG_SHOWHIDE_TOAST, 0, 0, null, 3000, true);
			}
			else
			{
				m_BubbleToastManager.closeBubbleToast(m_BubbleToastHandle);
				m_BubbleToastHandle = null;
			}
		}
		else
		{
			LOG.W(TAG, "showToast() - No IBubbleToastManager interface");
		}
	}

	/**
	 * Smile capture main function.
	 */
	private void smileCapture()
	{
		LOG.W(TAG, "smileCapture()");
		// The conditions are checked again at message time because the state may have changed
		// since the smile was posted.
		if(!isSmileCaptureEnabled())
		{
			LOG.W(TAG, "smileCapture() - Smile-capture is not enabled");
			return;
		}
		if(m_IsPending)
		{
			LOG.W(TAG, "smileCapture() - pending ignore this time.");
			return;
		}
		HTCCamera cameraActivity = this.getCameraActivity();
		// No shot is taken while the activity is paused or idle.
		if(cameraActivity.isActivityPaused.getValue().booleanValue() || cameraActivity.isIdle())
		{
			LOG.W(TAG, "smileCapture() - Activity is paused or idle");
			return;
		}
		if(!cameraActivity.cameraMode.isValueEquals(CameraMode.Photo))
		{
			LOG.W(TAG, "smileCapture() - Current camera mode is " + cameraActivity.cameraMode.getValue());
			return;
		}
		cameraActivity.resetScreenSaveTimer();
		if(!cameraActivity.takePicture("Smile Capture"))
		{
			LOG.E(TAG, "smileCapture() - Cannot take picture");
			return;
		}
		// Set only after takePicture reports success; a refused capture leaves the next smile free
		// to try again.
		m_IsPending = true;
		// Holds off further smile shots for the 2000 ms delay before the pending flag is cleared.
		this.sendMessage(this, MSG_UPDATE_SMILE_CAPTURE_STATE, 0, 0, null, 2000, true);
	}

	/**
	 * Update smile-capture state, including UI and controller.
	 */
	private void updateSmileCaptureState()
	{
	    boolean enable = isSmileCaptureEnabled();
	    // With no capture-mode manager, or in a selfie mode, it returns before messaging the
	    // controllers or changing the hint, so the last state sent stays in effect.
	    if(m_CaptureModeManager == null || isSelfieMode(m_CaptureModeManager.captureMode.getValue()))
		{
		    LOG.V(TAG,"updateSmileCaptureState() - isSelfieMode");
		    return;
		} 
		if(linkToController())
		{
			// The enable flag travels in the message object; the controller sees the same value
			// that decides the hint below.
			this.sendMessage(m_Controller, MSG_UPDATE_SMILE_CAPTURE_STATE, 0, 0, enable, true);
			if (DisplayDevice.isMTKPlatform()) 
			{
				this.sendMessage(m_MtkController, MSG_UPDATE_SMILE_CAPTURE_STATE, 0, 0, enable, true);
			}
		} 
		else
		{
			LOG.E(TAG, "updateSmileCaptureState() - No controller");
		}
	    // Runs whether or not a controller was found. When the feature is enabled, every state
	    // update re-shows the hint and restarts its timer.
	    this.showToast(enable);
	}
}
