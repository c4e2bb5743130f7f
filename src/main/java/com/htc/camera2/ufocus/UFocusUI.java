/*
 * Runs the UI side of a UFocus photo mode. On enter it switches the activity to main-camera photo
 * mode and links to a UFocusController taken from the camera thread. It then reacts to activity
 * properties such as accelerometer readings, taking-picture state, action screen, preview state
 * and camera-open state. It does so by setting a capture-state property, showing toasts and a
 * processing dialog, driving a focus indicator, and disabling flash, zoom or fast shot-to-shot.
 * Other parties post message codes that handleMessage turns into these actions. If the camera
 * thread is not running at enter, the component marks itself active anyway, and a camera-thread
 * trigger finishes the entry later. Handles taken while active are kept in fields so that exit can
 * release them.
 */
package com.htc.camera2.ufocus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Message;

import com.htc.camera2.BubbleToastPriority;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraPreviewState;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IBubbleToastManager;
import com.htc.camera2.ICaptureBar;
import com.htc.camera2.ICaptureUIBlockManager;
import com.htc.camera2.IFlashController;
import com.htc.camera2.IObjectTracker;
import com.htc.camera2.IProcessingDialogManager;
import com.htc.camera2.IUIRotationManager;
import com.htc.camera2.LOG;
import com.htc.camera2.ObjectTrackingInfo;
import com.htc.camera2.R;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.UIState;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.Component;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.trigger.Trigger;
import com.htc.camera2.ui.DrawCameraPreviewOverlayEventArgs;
import com.htc.camera2.ui.ICameraPreviewOverlay;
import com.htc.camera2.ui.IFocusIndicator;
import com.htc.camera2.ui.IHandCoveredToast;

import java.util.List;

/**
 * Component for handling UFocus UI.
 */
public class UFocusUI extends IUFocusController
{
	// Constants
	private static final int MSG_LOCK_ROTATION = 10001;
	private static final int MSG_UNLOCK_ROTATION = 10002;
	/**
	 * Unlike the other message codes this one is package-visible, so classes in the same package
	 * can post it to this component.
	 */
	static final int MSG_NOTIFY_IMAGE_PROCESSING = 10003;
	private static final int MSG_NOTIFY_IMAGE_PROCESSING_COMPLETED = 10004;
	/**
	 * The message object for this code must be an Object[] holding the review Bitmap at index 0
	 * and its destination Rect at index 1.
	 */
	private static final int MSG_NOTIFY_REVIEW_IMAGE_ARRIVED = 10005;
	private static final int MSG_NOTIFY_TAKING_PICTURE_ABORTING = 10006;
	/**
	 * Shows the target-too-far toast, or parks this code in m_PendingToastMessage while the
	 * carousel is open.
	 */
	private static final int MSG_HANDLE_ACCELEROMETER_VALUES_CHANGED = 10007;
	private static final int MSG_HIDE_TOAST_MESSAGE = 10008;
	private static final int MSG_HIDE_ERROR_TOAST_MESSAGE = 10009;
	private static final int MSG_ON_ERROR_CODE_RECEIVED = 10010;
	private static final int MSG_SHOW_STEADY_CAPTURE_MESSAGE = 10011;
	private static final int MSG_ON_DUO_LENS_WARNING_RECEIVED = 10012;
	private static final int MSG_ON_DUO_LENS_READY_RECEIVED = 10013;
	private static final int MSG_HIDE_LENS_COVERED_TOAST_MESSAGE = 10014;
	private static final int MSG_CLOSE_LENS_COVERED_TOAST_BY_MSG = 10015;
	/**
	 * The message object for the focus-begin code must be a RectF[] of focus areas, which is
	 * handed to the focus indicator.
	 */
	private static final int MSG_ON_FOCUS_BEGIN = 10016;
	private static final int MSG_ON_FOCUS_END = 10017;
	private static final int MSG_RESET_FOCUS_INDICATOR = 10018;
	/**
	 * The message object for this code is the toast text itself as a String, not a string resource
	 * id.
	 */
	private static final int MSG_SHOW_UNCOMPATIBLE_TOAST = 10019;
	private static final int MSG_HIDE_PROCESSING_DIALOG = 10020;
	private static final int MSG_STOP_REVIEW = 10021;
	
	// Private members
	private ICaptureBar m_CaptureBar;
	private CloseableHandle m_DisableCaptureBarHandle;
	/**
	 * Flags from the most recent enter. They are handed unchanged to the controller's enter, and
	 * bit 0 chooses the last argument of switchMode.
	 */
	private int m_Flags;
	private IFlashController m_FlashController;
	/**
	 * Camera-thread controller. It stays null until linkToController finds it, and once set it is
	 * reused without another lookup.
	 */
	private UFocusController m_Controller;
	/**
	 * Set when entering single- or dual-lens UFocus. The flash-controller callback also reads it,
	 * so flash gets disabled whether the controller arrives before or after enter.
	 */
	private boolean m_IsDisableFlash;
	/**
	 * Last non-zero accelerometer reading. Clones of it are sent to the controller, so later
	 * updates do not change a snapshot already posted.
	 */
	private float[] m_LastAccelerometerValues = new float[3];
	/**
	 * Largest tracked object, by bounds area. It is refreshed on capture Ready and on object
	 * changes outside the Starting state, so a shot in progress keeps the pre-shutter target.
	 */
	private ObjectTrackingInfo m_LastLargestObjectInfo;
	/**
	 * True between a duo-lens warning and the next ready notice. It decides whether the
	 * lens-covered toast is shown again and whether a delayed hide may close it.
	 */
	private boolean m_IsDuoLensWarningReceived;
	private boolean m_IsUIInitialized;
	/**
	 * Non-null exactly while this component holds a rotation lock. lockRotation and unlockRotation
	 * both test it to stay idempotent.
	 */
	private Handle m_LockedCapturingRotationHandle;
	private IProcessingDialogManager m_ProcessingDialogManager;
	private Handle m_ProcessingDialogHandle;
	/**
	 * Bitmap drawn over the preview in REVIEW or READY state. It is recycled and cleared when the
	 * first preview frame arrives again.
	 */
	private Bitmap m_ReviewImage;
	private Rect m_ReviewImageBounds;
	private IUIRotationManager m_RotationManager;
	private IBubbleToastManager m_ToastManager;
	private Handle m_ToastHandle;
	private Handle m_ErrorToastHandle;
	private CloseableHandle m_LensCoveredToastHandle;
	private CloseableHandle m_SetFocusIndicatorStateHandle;
	private IFocusIndicator m_FocusIndicator;
	private boolean m_IsCarouselOpened;
	/**
	 * Last duo-lens warning type. A new warning of a different type forces the lens-covered toast
	 * to be recreated, and exit resets it to READY.
	 */
	private DuoLensWarningType m_CurrentDuoLensWarningType;
	/**
	 * Holds a message code whose toast was deferred. It is cleared on exit and whenever the toast
	 * is hidden by message.
	 */
	private Integer m_PendingToastMessage;
	/**
	 * Non-null while flash is disabled by this component. The same handle must go back to
	 * enableFlash in exit.
	 */
	private Handle m_DisableFlashHandle;
	private IHandCoveredToast m_HandCoveredToast;
	private ICaptureUIBlockManager m_CaptureUIBlockManager;
	/**
	 * Handle from disableFastShotToShot. It is restored before a new one is taken and again in
	 * exit, so at most one is held.
	 */
	private Handle m_DisableFastShotToShotHandle;
	private IObjectTracker m_ObjectTracker;
	private ICameraPreviewOverlay m_CameraPreviewOverlay;
	
	// Constructor
	protected UFocusUI(HTCCamera cameraActivity)
	{
		super("UFocus UI", true, cameraActivity, false, 0, 0);
	}
	
	// Protected methods
	@Override
	protected void initializeOverride()
	{
		// Runs once at setup. It requests the needed components and registers callbacks and
		// triggers. Most callbacks forward only while PROPERTY_IS_UFOCUS_ACTIVE is true, so they
		// do nothing outside the mode.
		super.initializeOverride();
		final HTCCamera cameraActivity = this.getCameraActivity();
		
		// monitor components
		this.startMonitoringComponent(IUIRotationManager.class);
		// Components started here are picked up in onMonitoredComponentAdded, which stores the
		// first instance of each and then stops monitoring that type.
		this.startMonitoringComponent(ICaptureUIBlockManager.class);
		this.startMonitoringComponent(IProcessingDialogManager.class);
		this.startMonitoringComponent(ICameraPreviewOverlay.class);
		this.startMonitoringComponent(ICaptureBar.class);
		this.getComponent(IObjectTracker.class, new Component.ComponentGotCallback<IObjectTracker>()
		{

			@Override
			public void onComponentGot(IObjectTracker component, Object param)
			{
				// Detected-object changes are forwarded only while the mode is active;
				// onFaceDetectedObjectsChanged further limits them to single-lens.
				UFocusUI.this.m_ObjectTracker = component;
				UFocusUI.this.m_ObjectTracker.detectedObjects.addChangedCallback(new PropertyChangedCallback<List<ObjectTrackingInfo>>()
				{

					@Override
					public void onPropertyChanged(Property<List<ObjectTrackingInfo>> property, PropertyChangedEventArgs<List<ObjectTrackingInfo>> e)
					{
						if (UFocusUI.this.getProperty(PROPERTY_IS_UFOCUS_ACTIVE).booleanValue())
						{
							UFocusUI.this.onFaceDetectedObjectsChanged(property, e);
						}
					}
					
				});// end addChangedCallback()
			}
		});
		// The flash controller can arrive after enterInternal already decided to disable flash. In
		// that case flash is disabled here, unless a handle already exists.
		this.getComponent(IFlashController.class, new Component.ComponentGotCallback<IFlashController>()
		{
			@Override
			public void onComponentGot(IFlashController component, Object param)
			{
				UFocusUI.this.m_FlashController = component;
				if (UFocusUI.this.m_IsDisableFlash)
				{
					if (UFocusUI.this.m_DisableFlashHandle != null)
						LOG.E(UFocusUI.this.TAG, "Get flash controller now, but m_DisableFlashHandle is not null");
					else
					{
						LOG.V(UFocusUI.this.TAG, "Get flash controller now, disabling flash");
						UFocusUI.this.m_DisableFlashHandle = UFocusUI.this.m_FlashController.disableFlash();
					}
				}
			}
		});// end getComponent()
		this.getComponent(IFocusIndicator.class, new Component.ComponentGotCallback<IFocusIndicator>()
		{

			@Override
			public void onComponentGot(IFocusIndicator component, Object param)
			{
				UFocusUI.this.m_FocusIndicator = component;
			}
			
		});// end getComponent()
		
		// property logs
		this.enablePropertyLogs(PROPERTY_CAPTURE_STATE, 1);
		this.enablePropertyLogs(PROPERTY_IS_UFOCUS_ACTIVE, 1);
		this.enablePropertyLogs(PROPERTY_UFOCUS_TYPE, 1);
		
		// callback
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_CAMERA_OPEN, new com.htc.camera2.base.PropertyChangedCallback<Boolean>()
		{

			@Override
			public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e)
			{
				// This callback is not gated on the active flag, because closing the camera must
				// clear a lens-covered toast whatever the mode state.
				UFocusUI.this.onCameraOpenStateChanged(sender, key, e);
			}
			
		});
		// Accelerometer readings are forwarded only while active; onAccelerometerValuesChanged
		// acts only for single-lens.
		cameraActivity.accelerometerValues.addChangedCallback(new PropertyChangedCallback<float[]>()
		{

			@Override
			public void onPropertyChanged(Property<float[]> property, PropertyChangedEventArgs<float[]> e)
			{
				if (UFocusUI.this.getProperty(PROPERTY_IS_UFOCUS_ACTIVE).booleanValue())
				{
					UFocusUI.this.onAccelerometerValuesChanged(property, e);
				}
			}
			
		});// end addChangedCallback()
		cameraActivity.actionScreenState.addChangedCallback(new PropertyChangedCallback<UIState>()
		{

			@Override
			public void onPropertyChanged(Property<UIState> property, PropertyChangedEventArgs<UIState> e)
			{
				if (UFocusUI.this.getProperty(PROPERTY_IS_UFOCUS_ACTIVE).booleanValue())
				{
					UFocusUI.this.onActionScreenStateChanged(property, e);
				}
			}
			
		});// end addChangedCallback()
		cameraActivity.isActivityPausing.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{

			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
			{
				if (UFocusUI.this.getProperty(PROPERTY_IS_UFOCUS_ACTIVE).booleanValue())
				{
					UFocusUI.this.onActivityPausing(property, e);
				}
			}
			
		});// end addChangedCallback()
		// Not gated on the active flag. Opening the capture UI re-shows the lens-covered toast
		// without forcing it when a warning is pending, and closing the capture UI hides the
		// toast.
		cameraActivity.isCaptureUIOpen.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{

			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
			{
				if (e.newValue.booleanValue())
				{
					if (UFocusUI.this.m_IsDuoLensWarningReceived)
						UFocusUI.this.showLensCoveredToastMessage(false);
				}
				else
					UFocusUI.this.hideLensCoveredToastMessage();
			}
			
		});// end addChangedCallback()
		cameraActivity.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>()
		{

			@Override
			public void onPropertyChanged(Property<TakingPictureState> property, PropertyChangedEventArgs<TakingPictureState> e)
			{
				if (UFocusUI.this.getProperty(PROPERTY_IS_UFOCUS_ACTIVE).booleanValue())
				{
					UFocusUI.this.onTakingPictureStateChanged(property, e);
				}
			}
			
		});// end addChangedCallback()
		// Completes an entry that was deferred because no controller existed yet.
		// enterInternal(true) skips the already-active check, since the deferred path has already
		// set the property to true.
		legacyTriggers.add(new Trigger(cameraActivity.isCameraThreadRunning, true)
		{

			@Override
			protected void onEnter()
			{
				if (UFocusUI.this.getProperty(PROPERTY_IS_UFOCUS_ACTIVE).booleanValue())
				{
					UFocusUI.this.onCameraThreadRunning();
				}
			}
		});
		// Each time the preview starts while active, the old review bitmap is dropped, so the
		// overlay stops drawing it over live frames.
		this.legacyTriggers.add(new Trigger(cameraActivity.isPreviewStarted, true)
		{
			@Override
			protected void onEnter()
			{
				if (UFocusUI.this.getProperty(PROPERTY_IS_UFOCUS_ACTIVE).booleanValue())
					UFocusUI.this.onFirstPreviewFrameReceived();
			}
		});
		// When the preview state becomes STARTED while active, the UI is initialized and any
		// pending lens-covered toast is shown.
		triggers.add(new com.htc.camera2.data.Trigger<CameraPreviewState>(cameraActivity, HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE, CameraPreviewState.STARTED)
		{
			@Override
			protected void onEnter()
			{
				LOG.V(TAG, "PROPERTY_CAMERA_PREVIEW_STATE changed to STARTED, isUfocusActivate = " + getProperty(PROPERTY_IS_UFOCUS_ACTIVE));
				
				if (UFocusUI.this.getProperty(PROPERTY_IS_UFOCUS_ACTIVE).booleanValue())
					UFocusUI.this.onCameraPreviewStarted();
			}
		});
		
	}// end initializeOverride()
	
	/**
	 * Stores the first three values of a reading. A null array or one shorter than 3 resets the
	 * stored values to zeros. With ignoreZeros set, an all-zero reading is dropped: for example, a
	 * stored {1, 2, 9.8} stays as it is when {0, 0, 0} arrives.
	 */
	private void copyAccelerometerValues(float[] values, boolean ignoreZeros)
	{
		if (values == null || values.length < 3)
		{
			this.m_LastAccelerometerValues[0] = 0.0f;
			this.m_LastAccelerometerValues[1] = 0.0f;
			this.m_LastAccelerometerValues[2] = 0.0f;
		}
		else if (!ignoreZeros || values[0] != 0.0f || values[1] != 0.0f || values[2] != 0.0f)
		{
			this.m_LastAccelerometerValues[0] = values[0];
			this.m_LastAccelerometerValues[1] = values[1];
			this.m_LastAccelerometerValues[2] = values[2];
		}
	}
	
	@Override
	public boolean enter(int flags)
	{
		// The flags are stored before enterInternal runs, because enterInternal passes m_Flags to
		// the controller.
		this.m_Flags = flags;
		
		// switch camera to photo mode
		this.getCameraActivity().switchMode(
				CameraType.Main, 
				CameraMode.Photo,
				!DisplayDevice.isMTKPlatform() || !DisplayDevice.hasSubCamera(),
				(this.m_Flags & 1) == 0);
		
		// The third switchMode argument is false only on an MTK platform that has a sub camera.
		// The fourth is true when bit 0 of flags is clear; for example, flags 0 gives true and
		// flags 1 gives false.
		return this.enterInternal(false);
	}
	
	private boolean enterInternal(boolean ignoreActivateState)
	{
		// Returns true when the mode is already active, when entry is deferred, or when the
		// controller's enter succeeds. It returns false only when the controller refuses.
		LOG.V(TAG, "enterInternal()");
		this.threadAccessCheck();
		if(this.getProperty(PROPERTY_IS_UFOCUS_ACTIVE).booleanValue() && !ignoreActivateState)
		{
			LOG.W(TAG, "enterInternal() - UFocus mode is already entered");
			return true;
		}
		// Without a controller the mode is still marked active, so the camera-thread trigger,
		// which is gated on that flag, later calls onCameraThreadRunning to finish entering.
		if(!this.linkToController())
		{
			LOG.W(TAG, "enterInternal() - No UFocusController, enter later");
			this.setReadOnlyProperty(PROPERTY_IS_UFOCUS_ACTIVE, true);
			return true;
		}
		// The active property is set only after the controller accepts enter. The UI is
		// initialized right away only if the preview has already started, and otherwise the
		// preview-started trigger does it.
		final HTCCamera cameraActivity = this.getCameraActivity();
		// enter mode
		if(this.m_Controller.enter(this.m_Flags))
		{
			// update property
			this.setReadOnlyProperty(PROPERTY_IS_UFOCUS_ACTIVE, true);	
			// initialize UI
			if(cameraActivity.getProperty(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE) == CameraPreviewState.STARTED)
				initializeUI();
			
			// disable fast shot-to-shot in single-lens UFocus
			if(getProperty(PROPERTY_UFOCUS_TYPE) == UFocusType.SingleLens)
			{
				// Single-lens disables flash and fast shot-to-shot. An earlier fast-shot handle is
				// restored first, so there are never two outstanding disable handles.
				m_IsDisableFlash = true;
				
				if(m_DisableFastShotToShotHandle != null)
				{
					cameraActivity.restoreFastShotToShot(m_DisableFastShotToShotHandle);
					m_DisableFastShotToShotHandle = null;
				}
				m_DisableFastShotToShotHandle = cameraActivity.disableFastShotToShot("UFocus");
			}
			else if(getProperty(PROPERTY_UFOCUS_TYPE) == UFocusType.DualLens)
			{
				// lock zoom
				cameraActivity.lockZoom();
				// disable flash
				this.m_IsDisableFlash = true;
				// In dual-lens mode, a warning that arrived before entry is shown now, with the
				// existing toast forced closed.
				if(this.m_IsDuoLensWarningReceived)
					this.showLensCoveredToastMessage(true);
			}
			
			// disable flash
			if(this.m_IsDisableFlash)
			{
				// If the flash controller is still missing, the IFlashController callback from
				// initializeOverride disables flash once it arrives, because m_IsDisableFlash is
				// already set.
				if(this.m_FlashController != null)
				{
					LOG.V(TAG, "initializeUI() - disable flash");
					// Flash is not disabled a second time when a handle already exists, since exit
					// returns only the one stored handle.
					if(this.m_DisableFlashHandle == null)
						this.m_DisableFlashHandle = this.m_FlashController.disableFlash();
				}
				else
				{
					LOG.E(TAG, "initializeUI() - cannot find interface IFlashController, unable to disable flash");
				}
			}
			// initial state
			this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, UFocusCaptureState.READY);
		}// end if
		else return false;
		
		return true;
	}
	
	// Exit.
	@Override
	public void exit(int flags)
	{
		// Acts only when the component is running and the mode is active. It releases what
		// enterInternal and the message handlers took, tells the controller to exit with flag 0,
		// and clears the active flag last.
		LOG.V(TAG, "exit() - start");
		this.threadAccessCheck();
		if(!this.isRunning())
		{
			LOG.E(TAG, "exit() - Component is not running");
			return;
		}
		if(!this.getProperty(PROPERTY_IS_UFOCUS_ACTIVE).booleanValue())
		{
			LOG.W(TAG, "exit() - UFocus mode is not entered");
			return;
		}
		final HTCCamera cameraActivity = this.getCameraActivity();
		// A too-far toast deferred by the carousel is dropped here, so it cannot appear after
		// leaving the mode.
		this.m_PendingToastMessage = null;
		// unlock rotation if needed
		this.unlockRotation();
		// unlock zoom if duo-lens
		if(this.getProperty(PROPERTY_UFOCUS_TYPE) == UFocusType.DualLens)
		{
			if(cameraActivity != null)
				cameraActivity.unlockZoom();
			else
			{
				LOG.W(TAG, "exit() - cannot find activity, skipp unlock zoom process");
			}
		}
		// enable disabled flash
		if(this.m_DisableFlashHandle != null)
		{
			// A non-null handle can only have come from m_FlashController.disableFlash, so the
			// controller is available here to re-enable flash.
			this.m_FlashController.enableFlash(this.m_DisableFlashHandle);
			this.m_DisableFlashHandle = null;
		}
		if(this.m_DisableFastShotToShotHandle != null)
		{
			this.getCameraActivity().restoreFastShotToShot(this.m_DisableFastShotToShotHandle);
			this.m_DisableFastShotToShotHandle = null;
		}
		// Closes any handle left by the focus-indicator messages, such as a reset still pending
		// after a focus end.
		if(this.m_SetFocusIndicatorStateHandle != null)
			this.m_SetFocusIndicatorStateHandle = CloseableHandle.close(this.m_SetFocusIndicatorStateHandle);
		
		// release message handle
		this.m_LensCoveredToastHandle = CloseableHandle.close(this.m_LensCoveredToastHandle);
		// The warning state is reset to READY, so the first warning after the next entry differs
		// from it and forces the toast to refresh.
		this.m_IsDuoLensWarningReceived = false;
		this.m_CurrentDuoLensWarningType = DuoLensWarningType.READY;
		// release capture bar disabling handle
		this.m_DisableCaptureBarHandle = CloseableHandle.close(this.m_DisableCaptureBarHandle);
		// release processing handle
		this.hideProcessingDialog();
		// release toast
		this.hideToastMessage();
		this.hideErrorToastMessage();
		// Exit engine.
		if(!this.linkToController())
			LOG.E(TAG, "exit() - No UFocus controller");
		else
		{
			LOG.V(TAG, "exit() - notify controller to exit");
			// The controller always receives flag 0 here, whatever flags were passed to this exit.
			this.m_Controller.exit(0);
		}
		// update property
		this.setReadOnlyProperty(PROPERTY_IS_UFOCUS_ACTIVE, false);
		LOG.V(TAG, "exit() - end");
	}// end exit()
	
	/**
	 * Returns the object with the largest width times height, null for a null or empty list.
	 * Because maxSquare starts at -1, even a zero-area object can win, and on a tie the first
	 * stays. For example, areas 100, 400 and 400 return the second entry.
	 */
	private ObjectTrackingInfo findLargestObject(List<ObjectTrackingInfo> objList)
	{
		LOG.V(TAG, "findLargestObject()");
		if(objList == null)
		{
			LOG.W(TAG, "findLargestObject() - objList is null");
			return null;
		}
		
		float maxSquare = -1.0f;
		ObjectTrackingInfo result = null;
		// find largest object
		for(int i = 0 ; i < objList.size() ; ++i)
		{
			float square = objList.get(i).bounds.width()*objList.get(i).bounds.height();
			if(square > maxSquare)
			{
				result = objList.get(i);
				maxSquare = square;
			}
		}
		return result;
	}// end findLargestObject()
	
	@Override
	public <TValue> TValue getProperty(PropertyKey<TValue> key)
	{
		// Re-exposed as a public override so the anonymous callbacks and outside callers can read
		// the mode properties.
		return super.getProperty(key);
	}
	
	// Handle messages.
	@Override
	protected void handleMessage(Message msg)
	{
		// Runs the UI actions requested by message code on this component's handler thread. Codes
		// it does not handle go to the base class.
		switch(msg.what)
		{
			case MSG_LOCK_ROTATION:
				this.lockRotation();
				break;
				
			case MSG_UNLOCK_ROTATION:
				this.unlockRotation();
				break;
			
			case MSG_NOTIFY_IMAGE_PROCESSING:
			{
				this.onImageProcessing();
				break;
			}
			
			case MSG_NOTIFY_IMAGE_PROCESSING_COMPLETED:
			{
				this.onImageProcessingCompleted((CaptureHandle)msg.obj);
				break;
			}
			
			case MSG_NOTIFY_TAKING_PICTURE_ABORTING:
			{
				this.onTakingPictureAborting((CaptureHandle)msg.obj);
				break;
			}
			
			case MSG_NOTIFY_REVIEW_IMAGE_ARRIVED:
			{
				Object[] params = (Object[])msg.obj;
				// The array order, Bitmap then Rect, is fixed by the sender. The image is only
				// stored here, and onDrawPreviewOverlay draws it later.
				this.m_ReviewImage = (Bitmap)params[0];
				this.m_ReviewImageBounds = (Rect)params[1];
				LOG.V(TAG, "Review image and bounds received");
				break;
			}
			
			case MSG_HANDLE_ACCELEROMETER_VALUES_CHANGED:
			{
				// Messages queued before exit are ignored once the mode is no longer active.
				if(!this.getProperty(PROPERTY_IS_UFOCUS_ACTIVE).booleanValue())
				{
					LOG.V(TAG, "Skip message since UFocus is not active now");
					break;
				}
				
				// While the carousel is open, the toast is remembered by its code instead of being
				// shown over it. If a toast already exists, showToastMessage with false keeps the
				// existing one.
				if (this.m_IsCarouselOpened)
					this.m_PendingToastMessage = MSG_HANDLE_ACCELEROMETER_VALUES_CHANGED;
				else
					this.showToastMessage(R.string.ufocus_target_too_far, false);
				break;
			}
			
			case MSG_HIDE_TOAST_MESSAGE:
			{
				// Hiding also forgets any deferred toast, so it is not shown after the hide.
				this.m_PendingToastMessage = null;
				this.hideToastMessage();
				break;
			}
				
			case MSG_HIDE_ERROR_TOAST_MESSAGE:
			{
				this.hideErrorToastMessage();
				break;
			}
			
			case MSG_ON_ERROR_CODE_RECEIVED:
			{
				this.onErrorCodeReceived((UFocusEngineErrorCode)msg.obj);
				break;
			}
			
			case MSG_SHOW_STEADY_CAPTURE_MESSAGE:
			{
				this.showToastMessage(R.string.ufocus_notify_steady_capture, true);
				break;
			}
			
			case MSG_ON_DUO_LENS_WARNING_RECEIVED:
			{
				this.m_IsDuoLensWarningReceived = true;
				final DuoLensWarningType type = (DuoLensWarningType)msg.obj;
				// A refresh is forced only when the warning type changes. For example, COVERED
				// followed by TOO_CLOSE gives true, and COVERED twice gives false. The type is
				// stored before the active check, so a later show uses the latest type even if
				// this message is skipped.
				boolean forceUpdate = this.m_CurrentDuoLensWarningType != type;
				this.m_CurrentDuoLensWarningType = type;
				
				if(!this.getProperty(PROPERTY_IS_UFOCUS_ACTIVE).booleanValue())
				{
					LOG.V(TAG, "Skip message since UFocus is not active now");
					break;
				}
				
				this.showLensCoveredToastMessage(forceUpdate);
				break;
			}
			
			case MSG_ON_DUO_LENS_READY_RECEIVED:
			{
				// The warning flag is cleared even while inactive, so a stale warning is not shown
				// on the next entry.
				this.m_IsDuoLensWarningReceived = false;
				
				if(!this.getProperty(PROPERTY_IS_UFOCUS_ACTIVE).booleanValue())
				{
					LOG.V(TAG, "Skip message since UFocus is not active now");
					break;
				}
				
				// If a delayed hide is already queued, hiding is left to it, so the toast keeps
				// its minimum display time.
				if(!this.hasMessages(MSG_HIDE_LENS_COVERED_TOAST_MESSAGE))
					this.hideLensCoveredToastMessage();
				break;
			}
			
			case MSG_HIDE_LENS_COVERED_TOAST_MESSAGE:
			{
				// A delayed hide closes the toast only if no warning is active any more. A warning
				// that arrived in between keeps the toast.
				if(!this.m_IsDuoLensWarningReceived)
					this.hideLensCoveredToastMessage();
				break;
			}
			
			case MSG_CLOSE_LENS_COVERED_TOAST_BY_MSG:
			{
				this.hideLensCoveredToastMessage();
				break;
			}
			
			case MSG_ON_FOCUS_BEGIN:
			{
				if(this.m_FocusIndicator != null)
				{
					// The current handle is passed in, so the indicator updates the same state
					// holder, and the returned handle replaces the field.
					this.m_SetFocusIndicatorStateHandle = this.m_FocusIndicator.setFocusIndicatorState(
							this.m_SetFocusIndicatorStateHandle, 
							IFocusIndicator.FocusIndicatorState.FOCUSING, 
							0, 
							(RectF[])msg.obj);
				}
				break;
			}
			
			case MSG_RESET_FOCUS_INDICATOR:
			{
				if(this.m_FocusIndicator != null)
				{
					this.m_SetFocusIndicatorStateHandle = this.m_FocusIndicator.setFocusIndicatorState(
							this.m_SetFocusIndicatorStateHandle, 
							IFocusIndicator.FocusIndicatorState.NONE, 
							0, 
							null);
					// The indicator is set to NONE and then the handle is closed, so a later focus
					// begins from a fresh handle.
					this.m_SetFocusIndicatorStateHandle = CloseableHandle.close(this.m_SetFocusIndicatorStateHandle);
				}
				break;
			}
			
			case MSG_ON_FOCUS_END:
			{
				if(this.m_FocusIndicator != null)
				{
					this.m_SetFocusIndicatorStateHandle = this.m_FocusIndicator.setFocusIndicatorState(
							this.m_SetFocusIndicatorStateHandle, 
							IFocusIndicator.FocusIndicatorState.FOCUS_SUCCESS, 
							0, 
							null);
					// The success state is shown and a reset is scheduled with a 2000L delay. The
					// reset then sets the state to NONE and releases the handle.
					this.sendMessage(this, MSG_RESET_FOCUS_INDICATOR, 2000L);
				}
				break;
			}
			
			case MSG_SHOW_UNCOMPATIBLE_TOAST:
				this.showToastMessage((String)msg.obj, true);
				break;
			
			case MSG_HIDE_PROCESSING_DIALOG:
				this.hideProcessingDialog();
				break;
			
			// Stopping review replaces any toast with the processing dialog.
			case MSG_STOP_REVIEW:
				this.hideToastMessage();
				this.showProcessingDialog();
				break;
			
			default:
				super.handleMessage(msg);
				break;
		}
	}// end handleMessage()
	
	private void hideErrorToastMessage()
	{
		// The toast manager is looked up lazily and cached. The show and hide methods repeat this
		// lookup, so each works no matter which one runs first.
		if(this.m_ToastManager == null)
			this.m_ToastManager = this.getUIComponent(IBubbleToastManager.class);
		if(this.m_ToastManager != null)
		{
			if(this.m_ErrorToastHandle != null)
			{
				LOG.V(TAG, "hideErrorToastMessage()");
				this.m_ToastManager.closeBubbleToast(this.m_ErrorToastHandle);
				this.m_ErrorToastHandle = null;
			}
		}
		else
			LOG.E(TAG, "hideToastMessage() - cannot find interface IToastManager");
	}
	
	/**
	 * Closes the lens-covered toast through its handle and stores the returned value back into the
	 * field.
	 */
	private void hideLensCoveredToastMessage()
	{
		LOG.V(TAG, "hideLensCoveredToastMessage()");
		this.m_LensCoveredToastHandle = CloseableHandle.close(this.m_LensCoveredToastHandle);
	}
	
	/**
	 * The processing dialog manager comes only from component monitoring, with no lazy lookup.
	 * Before it arrives, hiding only logs.
	 */
	private void hideProcessingDialog()
	{
		if (this.m_ProcessingDialogManager == null)
			LOG.E(TAG, "showProcessingDialog() - cannot find IProcessingDialogManager");
		else if (this.m_ProcessingDialogHandle != null)
		{
			LOG.V(TAG, "hideProcessingDialog()");
			this.m_ProcessingDialogManager.closeProcessingDialog(this.m_ProcessingDialogHandle);
			this.m_ProcessingDialogHandle = null;
		}
	}
	
	private void hideToastMessage()
	{
		if(this.m_ToastManager == null)
			this.m_ToastManager = this.getUIComponent(IBubbleToastManager.class);
		if(this.m_ToastManager != null)
		{
			if(this.m_ToastHandle != null)
			{
				LOG.V(TAG, "hideToastMessage()");
				this.m_ToastManager.closeBubbleToast(this.m_ToastHandle);
				this.m_ToastHandle = null;
			}
		}
		else
			LOG.E(TAG, "hideToastMessage() - cannot find interface IToastManager");
	}// end hideToastMessage()
		
	/**
	 * Only marks the UI initialized, so later calls return at once.
	 */
	private void initializeUI()
	{
		LOG.V(TAG, "initializeUI() - start");
		if(this.m_IsUIInitialized)
			return;
		
		this.m_IsUIInitialized = true;
		LOG.V(TAG, "initializeUI() - end");
	}// end initializeUI()
	
	// Link to UFocus controller.
	private boolean linkToController()
	{
		// check controller in local
		if(this.m_Controller != null)
			return true;
		// check whether camera thread is running
		if(!this.getCameraActivity().getProperty(HTCCamera.PROPERTY_IS_CAMERA_THREAD_RUNNING).booleanValue())
			return false;
		// route controller
		this.m_Controller = this.getCameraThreadComponent(UFocusController.class);
		// Returns false without caching while the camera thread is not running or the controller
		// is not found, so a later call retries. On success it sends MSG_LINK carrying this
		// component and the current UFocus type.
		if(this.m_Controller == null)
			return false;
		// register controller
		this.sendMessage(this.m_Controller, UFocusController.MSG_LINK, 0, 0, new Object[]{this, this.getProperty(PROPERTY_UFOCUS_TYPE)});
		// OK
		return true;
	}// linkToController
	
	// Lock rotation.
	private void lockRotation()
	{
		// Locks the UI to the rotation manager's current rotation under the tag UFocus. It does
		// nothing if there is no manager or a lock is already held.
		if (this.m_RotationManager == null)
		{
			LOG.W(TAG, "lockRotation() - NO UIRotationManager");
			return;
		}
		if(this.m_LockedCapturingRotationHandle != null)
		{
			LOG.W(TAG, "lockRotation() - Already locked");
			return;
		}
		LOG.V(TAG, "lockRotation() - Lock rotation:" + this.m_RotationManager.rotation);
		this.m_LockedCapturingRotationHandle = this.m_RotationManager.lockRotation("UFocus", this.m_RotationManager.rotation.getValue());
	}// end lockRotation()
	
	// Called when taking picture aborting
	private void onTakingPictureAborting(CaptureHandle captureHandle)
	{
		// An aborted shot is ended like a completed one: the dialog is hidden, the capture handle
		// is completed and the state goes back to READY, with no review step.
		LOG.V(TAG, "onTakingPictureAborting() - start");
		final HTCCamera cameraActivity = this.getCameraActivity();
		this.hideProcessingDialog();
		cameraActivity.completeTakingPicture(captureHandle);
		this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, UFocusCaptureState.READY);
		LOG.V(TAG, "onTakingPictureAborting() - end");
	}// end onTakingPictureAborting()
	
	private void onAccelerometerValuesChanged(Property<float[]> p, PropertyChangedEventArgs<float[]> e)
	{
		// Acts only for single-lens and only when the reading differs from the stored one. The
		// snapshot goes to the controller only while a picture is starting or being taken.
		if(this.getProperty(PROPERTY_UFOCUS_TYPE) == UFocusType.SingleLens &&
			(e.newValue[0] != this.m_LastAccelerometerValues[0] 
			|| e.newValue[1] != this.m_LastAccelerometerValues[1] 
			|| e.newValue[2] != this.m_LastAccelerometerValues[2]))
		{
			this.copyAccelerometerValues(e.newValue, true);
			if (this.getCameraActivity().takingPictureState.equals(TakingPictureState.Starting)
					|| this.getCameraActivity().takingPictureState.equals(TakingPictureState.TakingPicture))
			{
				this.sendMessage(this.m_Controller, UFocusController.MSG_ACCELEROMETER_VALUE_CHANGED, 0, 0, this.m_LastAccelerometerValues.clone());
			}
		}
	}// end onAccelerometerValuesChanged()
	
	private void onActionScreenStateChanged(Property<UIState> p, PropertyChangedEventArgs<UIState> e)
	{
		// Only an activity that needs an action screen cares here. When that screen closes, the
		// capture state goes back to READY.
		LOG.V(TAG, "onActionScreenStateChanged() - new state = " + e.newValue.toString());
		final HTCCamera cameraActivity = this.getCameraActivity();
		
		if(cameraActivity.needsActionScreen())
		{
			switch(e.newValue)
			{
				case Closed:
					this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, UFocusCaptureState.READY);
					break;
			}
		}
	}// end onActionScreenStateChanged()
	
	private void onActivityPausing(Property<Boolean> p, PropertyChangedEventArgs<Boolean> e)
	{
	}
	
	private void onCameraOpenStateChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e)
	{
		LOG.V(TAG, "onCameraOpenStateChanged() - isOpened = " + e.newValue);
		// Runs only when the camera closes while a lens-covered toast handle exists. It hides the
		// toast, clears the warning and drops the queued lens-toast messages, so none of them
		// reopen it afterwards.
		if(!e.newValue.booleanValue() && this.m_LensCoveredToastHandle != null)
		{
			this.hideLensCoveredToastMessage();
			this.m_IsDuoLensWarningReceived = false;
			this.removeMessages(MSG_ON_DUO_LENS_WARNING_RECEIVED);
			this.removeMessages(MSG_ON_DUO_LENS_READY_RECEIVED);
			this.removeMessages(MSG_HIDE_LENS_COVERED_TOAST_MESSAGE);
			this.removeMessages(MSG_CLOSE_LENS_COVERED_TOAST_BY_MSG);
		}
	}
	
	private void onCameraThreadRunning()
	{
		LOG.V(TAG, "onCameraThreadRunning()");
		// No-op when the controller still cannot be linked. Otherwise it re-runs entry with the
		// active check bypassed.
		if(this.linkToController())
		{
			LOG.V(TAG, "onCameraThreadRunning() - UFocus mode");
			this.enterInternal(true);
		}
	}// end onCameraThreadRunning()
	
	private void onDrawPreviewOverlay(Object sender, EventKey<DrawCameraPreviewOverlayEventArgs> key, DrawCameraPreviewOverlayEventArgs e)
	{
		// Draws only when a review image exists and the capture state is REVIEW or READY. The
		// canvas is filled opaque black, then the whole bitmap is scaled into m_ReviewImageBounds;
		// for example, a 4000x3000 image fills whatever rectangle the sender supplied.
		if(this.m_ReviewImage == null)
			return;
		if(this.getProperty(PROPERTY_CAPTURE_STATE) != UFocusCaptureState.REVIEW
				&& this.getProperty(PROPERTY_CAPTURE_STATE) != UFocusCaptureState.READY)
			return;
		
		final Canvas canvas = e.canvas;
		canvas.drawColor(0xFF000000);
		// draw review image
		Rect resultBounds = new Rect(0, 0, this.m_ReviewImage.getWidth(), this.m_ReviewImage.getHeight());
		LOG.V(TAG, "onDrawPreviewOverlay() - resultBounds = " + resultBounds);
		canvas.drawBitmap(m_ReviewImage, resultBounds, m_ReviewImageBounds, new Paint());
	}// end onDrawPreviewOverlay()
	
	private void onErrorCodeReceived(UFocusEngineErrorCode code)
	{
		LOG.V(TAG, "onErrorCodeReceived() - code = " + code.toString());
		// NO_ERROR produces nothing. Any other code shows an error toast built from that code's
		// string id.
		if(code != UFocusEngineErrorCode.NO_ERROR)
			this.showErrorToastMessage(code.stringId);
	}// end onErrorCodeReceived()
	
	private void onFaceDetectedObjectsChanged(Property<List<ObjectTrackingInfo>> p, PropertyChangedEventArgs<List<ObjectTrackingInfo>> e)
	{
		// Single-lens only. While a picture is Starting, the previously chosen object is kept, so
		// the target does not change mid-capture.
		if(this.getProperty(PROPERTY_UFOCUS_TYPE) != UFocusType.SingleLens)
			return;
		
		boolean isTakingPictureNow = this.getCameraActivity().takingPictureState.equals(TakingPictureState.Starting);
		if (!isTakingPictureNow)
			this.m_LastLargestObjectInfo = this.findLargestObject(e.newValue);
		else
			LOG.V(TAG, "onFaceDetectedObjectsChanged() - taking picture now, skip face changed information");
			
		if(this.m_LastLargestObjectInfo != null && this.m_LastLargestObjectInfo.bounds != null)
			LOG.V(TAG,
					"onFaceDetectedObjectsChanged() - largest object area = " + 
							(this.m_LastLargestObjectInfo.bounds.width()*this.m_LastLargestObjectInfo.bounds.height()) + 
							", bounds = " + this.m_LastLargestObjectInfo.bounds.toString());
		else
			LOG.V(TAG, "onFaceDetectedObjectsChanged() - no object detected");
			
		if (this.getCameraActivity().takingPictureState.equals(TakingPictureState.Starting))
		{
			this.sendMessage(
					this.m_Controller, 
					MSG_HIDE_TOAST_MESSAGE, 
					0, 
					0, 
					this.m_LastLargestObjectInfo != null ? new RectF(this.m_LastLargestObjectInfo.bounds): null);
		}
	}// end onFaceDetectedObjectsChanged()
	
	private void onFirstPreviewFrameReceived()
	{
		LOG.V(TAG, "onFirstPreviewFrameReceived()");
		
		// The bitmap is recycled only if it is not recycled already, and the field is always
		// cleared. The overlay is then invalidated, so the next draw skips the review image.
		if(this.m_ReviewImage != null && !this.m_ReviewImage.isRecycled())
			this.m_ReviewImage.recycle();
		this.m_ReviewImage = null;
		
		if(this.m_CameraPreviewOverlay != null)
			this.m_CameraPreviewOverlay.invalidateOverlay();
	}// end onFirstPreviewFrameReceived()
	
	private void onImageProcessing()
	{
		LOG.V(TAG, "onImageProcessing() - start");
		// Moves the capture state to PROCESSING. Drawing of the review overlay stops, because it
		// needs REVIEW or READY.
		this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, UFocusCaptureState.PROCESSING);
		LOG.V(TAG, "onImageProcessing() - end");
	}// end onImageProcessing()
	
	private void onImageProcessingCompleted(CaptureHandle captureHandle)
	{
		LOG.V(TAG, "onImageProcessingCompleted() - start");
		final HTCCamera cameraActivity = this.getCameraActivity();
		
		// complete capturing
		this.hideProcessingDialog();
		cameraActivity.completeTakingPicture(captureHandle);
		// invalidate overlay if needed
		if(cameraActivity.needsActionScreen())
		{
			this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, UFocusCaptureState.REVIEW);
			if(this.m_CameraPreviewOverlay != null)
				this.m_CameraPreviewOverlay.invalidateOverlay();
		}
		else
			this.setReadOnlyProperty(PROPERTY_CAPTURE_STATE, UFocusCaptureState.READY);
		LOG.V(TAG, "onImageProcessingCompleted() - end");
	}// end onImageProcessingCompleted()
	
	@Override
	protected void onMonitoredComponentAdded(Component component)
	{
		// Each matching component is stored once and monitoring of its type stops, so later
		// instances are ignored. A component that implements several interfaces fills every
		// matching field.
		super.onMonitoredComponentAdded(component);
		
		// Rotation manager
		if(component instanceof IUIRotationManager)
		{
			this.m_RotationManager = (IUIRotationManager)component;
			this.stopMonitoringComponent(IUIRotationManager.class);
		}
		// CaptureUIBlockManager
		if(component instanceof ICaptureUIBlockManager)
		{
			this.m_CaptureUIBlockManager = (ICaptureUIBlockManager)component;
			this.stopMonitoringComponent(ICaptureUIBlockManager.class);
		}
		// ProcessingDialogManager
		if(component instanceof IProcessingDialogManager)
		{
			this.m_ProcessingDialogManager = (IProcessingDialogManager)component;
			this.stopMonitoringComponent(IProcessingDialogManager.class);
		}
		// Camera preview overlay
		if(component instanceof ICameraPreviewOverlay)
		{
			this.m_CameraPreviewOverlay = (ICameraPreviewOverlay)component;
			this.stopMonitoringComponent(ICameraPreviewOverlay.class);
			// The draw handler stays registered after exit, but draws only while the mode is
			// active.
			this.m_CameraPreviewOverlay.addEventHandler(ICameraPreviewOverlay.EVENT_DRAW_OVERLAY, new EventHandler<DrawCameraPreviewOverlayEventArgs>()
			{
				@Override
				public void onEventReceived(Object sender, EventKey<DrawCameraPreviewOverlayEventArgs> key, DrawCameraPreviewOverlayEventArgs e)
				{
					if (UFocusUI.this.getProperty(PROPERTY_IS_UFOCUS_ACTIVE).booleanValue())
					{
						UFocusUI.this.onDrawPreviewOverlay(sender, key, e);
					}
				}
			});
		}
		if(component instanceof ICaptureBar)
		{
			this.m_CaptureBar = (ICaptureBar)component;
			this.stopMonitoringComponent(ICaptureBar.class);
		}
	}// end onMonitoredComponentAdded()
	
	private void onCameraPreviewStarted()
	{
		LOG.V(TAG, "onCameraPreviewStarted() - start");
		
		// initializeUI is idempotent, so calling it on each preview start is harmless. A warning
		// received earlier is shown without forcing a refresh.
		this.initializeUI();
		
		if(this.m_IsDuoLensWarningReceived)
			this.showLensCoveredToastMessage(false);
		
		LOG.V(TAG, "onCameraPreviewStarted() - end");
	}
	
	private void onTakingPictureStateChanged(Property<TakingPictureState> p, PropertyChangedEventArgs<TakingPictureState> e)
	{
		// Drives the controller through each capture phase. Ready picks the target object,
		// Starting and TakingPicture send the accelerometer snapshot, and TakingPicture also sends
		// whether an action screen is needed.
		switch(e.newValue)
		{
			case Ready: // capture ready
			{
				if(this.getProperty(PROPERTY_UFOCUS_TYPE) == UFocusType.SingleLens)
				{
					if(this.m_ObjectTracker != null)
					{
						// Recomputes the largest object from the tracker's current list and sends
						// its bounds as a new RectF, or null when nothing is detected.
						this.m_LastLargestObjectInfo = this.findLargestObject(this.m_ObjectTracker.detectedObjects.getValue());
						if(this.m_LastLargestObjectInfo != null && this.m_LastLargestObjectInfo.bounds != null)
							LOG.V(TAG,
									"onTakingPictureStateChanged() - largest object area = " + 
										(this.m_LastLargestObjectInfo.bounds.width()*this.m_LastLargestObjectInfo.bounds.height()) + 
										", bounds = " + this.m_LastLargestObjectInfo.bounds.toString());
						else
							LOG.V(TAG, "onTakingPictureStateChanged() - no object detected");
						
						this.sendMessage(
								this.m_Controller, 
								MSG_HIDE_TOAST_MESSAGE, 
								0, 
								0, 
								this.m_LastLargestObjectInfo != null ? new RectF(this.m_LastLargestObjectInfo.bounds) : null);
					}
					else
						LOG.W(TAG, "onTakingPictureStateChanged() - m_ObjectTracker is null, canot find objets information");
				}
				break;
			}
			
			case Starting: // capture start
				if(this.getProperty(PROPERTY_UFOCUS_TYPE) == UFocusType.SingleLens)
					this.sendMessage(this.m_Controller, UFocusController.MSG_ACCELEROMETER_VALUE_CHANGED, 0, 0, this.m_LastAccelerometerValues.clone());
				break;
				
			case TakingPicture: // shutter callback
			{
				if(this.getProperty(PROPERTY_UFOCUS_TYPE) == UFocusType.SingleLens)
					this.sendMessage(this.m_Controller, UFocusController.MSG_ACCELEROMETER_VALUE_CHANGED, 0, 0, this.m_LastAccelerometerValues.clone());
				// The controller is told at shutter time whether an action screen is needed, since
				// that decides whether processing ends in REVIEW or READY.
				this.sendMessage(this.m_Controller, UFocusController.MSG_SET_NEED_ACTION_SCREEN, 0, 0, this.getCameraActivity().needsActionScreen());
				break;
			}
		}// end switch
	}// end onTakingPictureStateChanged()
	
	/**
	 * Any existing error toast is closed and replaced, never kept. The new toast uses Highest
	 * priority, and a hide is scheduled with a 3000L delay.
	 */
	private void showErrorToastMessage(int string)
	{
		if(this.m_ToastManager == null)
			this.m_ToastManager = this.getUIComponent(IBubbleToastManager.class);
		if(this.m_ToastManager != null)
		{
			if(this.m_ErrorToastHandle != null)
			{
				LOG.W(TAG, "showErrorToastMessage() - handle exist, close it first");
				this.hideErrorToastMessage();
			}
			LOG.V(TAG, "showErrorToastMessage()");
			this.m_ErrorToastHandle = this.m_ToastManager.showBubbleToast(this.getCameraActivity().getString(string), 
					BubbleToastPriority.Highest,
					2);
			this.sendMessage(this, MSG_HIDE_ERROR_TOAST_MESSAGE, 3000L, true);
		}
		else
			LOG.E(TAG, "showErrorToastMessage() - cannot find interface IToastManager");
	}// end showErrorToastMessage()
	
	/**
	 * The toast is recreated only when there is no valid handle or closeExist is set. Otherwise
	 * the visible toast stays. Each recreation schedules a hide with a 500L delay, which closes
	 * the toast only once the warning has cleared.
	 */
	private void showLensCoveredToastMessage(boolean closeExist)
	{
		LOG.V(TAG, "showLensCoveredToastMessage() - closeExist = " + closeExist);
		if(this.m_HandCoveredToast == null)
			this.m_HandCoveredToast = this.getUIComponent(IHandCoveredToast.class);
		if(this.m_HandCoveredToast != null)
		{
			boolean isHandleValid = CloseableHandle.isValid(this.m_LensCoveredToastHandle);
			if(!isHandleValid || closeExist)
			{
				if(isHandleValid)
					this.m_LensCoveredToastHandle = CloseableHandle.close(this.m_LensCoveredToastHandle);
				
				// Only TOO_CLOSE and COVERED are treated as known types. Any other value, null
				// included, is logged before the delayed hide is scheduled.
				switch(this.m_CurrentDuoLensWarningType)
				{
					case TOO_CLOSE:
						break;
				
					case COVERED:
						break;
					
					default:
						LOG.W(TAG, "showLensCoveredToastMessage() - m_CurrentDuoLensWarningType invalid = " + 
								(this.m_CurrentDuoLensWarningType != null ? this.m_CurrentDuoLensWarningType.toString() : "null"));
						break;
				}
				this.sendMessage(this, MSG_HIDE_LENS_COVERED_TOAST_MESSAGE, 0, 0, null, 500L, true);
			}
			else
			{
				LOG.V(TAG, "showLensCoveredToastMessage() - lens covered toast already showed, skip process");
			}
		}
		else
		{
			LOG.E(TAG, "showLensCoveredToastMessage() - Cannot find interface IHandCoveredToast, skip showing toast process");
		}
	}// end showLensCoveredToastMessage()
	
	/**
	 * Only one processing dialog handle is kept. An existing one is closed before a new dialog
	 * with the processing-image text is opened.
	 */
	private void showProcessingDialog()
	{
		if(this.m_ProcessingDialogManager == null)
			LOG.E(TAG, "showProcessingDialog() - cannot find IProcessingDialogManager");
		else
		{
			if(this.m_ProcessingDialogHandle != null)
			{
				LOG.W(TAG, "showProcessingDialog() - handle exists! Close the last one first");
				this.hideProcessingDialog();
			}
			if(this.m_ProcessingDialogManager != null)
			{
				LOG.V(TAG, "showProcessingDialog()");
				this.m_ProcessingDialogHandle = this.m_ProcessingDialogManager.showProcessingDialog(R.string.processing_image);
			}
		}
	}// end showProcessingDialog()
	
	/**
	 * When a toast already exists, closeExist decides the outcome: true replaces it, false keeps
	 * it and shows nothing new. A new toast uses High priority.
	 */
	private void showToastMessage(int string, boolean closeExist)
	{
		if(this.m_ToastManager == null)
			this.m_ToastManager = this.getUIComponent(IBubbleToastManager.class);
		if(this.m_ToastManager != null)
		{
			if(this.m_ToastHandle != null)
			{
				if(closeExist)
				{
					LOG.W(TAG, "showToastMessage() - handle exist, close previous one first");
					this.hideToastMessage();
				}
				else
				{
					LOG.W(TAG, "showToastMessage() - handle exist, skip process");
					return;
				}
			}
			LOG.V(TAG, "showToastMessage()");
			this.m_ToastHandle = this.m_ToastManager.showBubbleToast(this.getCameraActivity().getString(string), BubbleToastPriority.High, 2);
		}
		else
			LOG.E(TAG, "showToastMessage() - cannot find interface IToastManager");
	}// end showToastMessage()
	
	/**
	 * Same replace-or-skip rule as the resource-id overload, but it takes the text directly, as
	 * sent with the incompatible-toast message.
	 */
	private void showToastMessage(String string, boolean closeExist)
	{
		if (this.m_ToastManager == null)
			this.m_ToastManager = this.getUIComponent(IBubbleToastManager.class);
		if (this.m_ToastManager != null)
		{
			if (this.m_ToastHandle != null)
			{
				if (closeExist)
				{
					LOG.W(TAG, "showToastMessage() - handle exist, close previous one first");
					this.hideToastMessage();
				}
				else
				{
					LOG.W(TAG, "showToastMessage() - handle exist, skip process");
					return;
				}
			}
			LOG.V(TAG, "showToastMessage()");
			this.m_ToastHandle = this.m_ToastManager.showBubbleToast(string, BubbleToastPriority.High, 2);
		}
		else
			LOG.E(TAG, "showToastMessage() - cannot find interface IToastManager");
	}// end showToastMessage()
	
	// Unlock rotation.
	private void unlockRotation()
	{
		// Releases the lock held in m_LockedCapturingRotationHandle. It is a no-op when there is
		// no rotation manager or no lock is held, which lets exit call it every time.
		if (this.m_RotationManager == null)
		{
			LOG.W(TAG, "lockRotation() - NO UIRotationManager");
			return;
		}
		if(this.m_LockedCapturingRotationHandle == null)
		{
			LOG.W(TAG, "lockRotation() - Already unlocked");
			return;
		}
		LOG.V(TAG, "unlockRotation() - Lock rotation:" + this.m_RotationManager.rotation);
		this.m_RotationManager.unlockRotation(this.m_LockedCapturingRotationHandle);
		this.m_LockedCapturingRotationHandle = null;
	}// end unlockRotation()
}// end class
