/*
 * Runs the on-screen side of a panorama capture mode. It posts messages to a
 * PanoramaPlusController found on the camera thread and reacts to the messages that come back. A
 * session starts with enter, which forces 3D preview rendering, disables flash, self timer,
 * capture and fast shot-to-shot, and inflates the views. Next comes onEnginePrepared, which
 * registers accelerometer and gyroscope listeners through the async thread and adds the 2D overlay
 * handler and the GL preview renderer. A private UI state moves from Stopped through
 * WaitingControllerReady, WaitingDeviceRotationReady, Ready and Capturing to Stopping and back to
 * Stopped; it decides which sensor readings reach the controller, whether the native engine draws
 * and whether a stop is accepted. exit reverses each step of enter, releasing every handle it
 * still holds.
 */
package com.htc.camera2.panorama;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import com.htc.camera2.CameraPreviewState;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IBubbleToastManager;
import com.htc.camera2.IFlashController;
import com.htc.camera2.IObjectTracker;
import com.htc.camera2.IRotateDialogManager;
import com.htc.camera2.IToastManager;
import com.htc.camera2.IUIRotationManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.SessionHandle;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.UIState;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.component.Component;
import com.htc.camera2.data.Trigger;
import com.htc.camera2.event.Event;
import com.htc.camera2.gl.DrawingContext;
import com.htc.camera2.gl.DrawingTransaction;
import com.htc.camera2.gl.IOpenGLContext;
import com.htc.camera2.input.KeyEventArgs;
import com.htc.camera2.io.FileUtility;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.RotateRelativeLayout;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.DrawCameraPreviewOverlayEventArgs;
import com.htc.camera2.ui.ICameraPreviewOverlay;
import com.htc.camera2.ui.IOpenGLViewfinder;
import com.htc.camera2.ui.IViewfinder;
import com.htc.camera2.widget.CaptureBarButton;
import com.htc.camera2.widget.ColorMultiplyRenderer;
import com.htc.lib1.cc.app.HtcProgressDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * All work starts from enter, the two message handlers and the callbacks hooked in
 * initializeOverride. The native renderer and engine are held as plain long values, and the code
 * sets both to 0 when they are released.
 */
public final class PanoramaPlusUI extends IPanoramaPlusController
{

	// UI states
	private static enum PanoramaPlusUIState
	{

		// States
		WaitingControllerReady,
		/**
		 * Entered from WaitingControllerReady when MSG_ON_CONTROLLER_ORIENTATION_READY arrives.
		 * The sensor listeners start forwarding readings from here, but onDeviceRotationChanged
		 * only moves on to Ready once a non-zero elevation arrives.
		 */
		WaitingDeviceRotationReady,
		/**
		 * Device rotation is tracked in this state and the next one, and an elevation between -3
		 * and 3 schedules the automatic MSG_TAKE_PICTURE. The native engine draws in onPostRender
		 * only in Ready or Capturing.
		 */
		Ready,
		/**
		 * Set by the MSG_TAKE_PICTURE handler right after takePicture is requested.
		 */
		Capturing,
		/**
		 * Set by stopCapture before the controller is asked to stop. A second stopCapture here
		 * only logs, and onCaptureStopped accepts the controller's reply only from this state.
		 */
		Stopping,
		/**
		 * Initial value and final state of a capture. Sensor readings are dropped and stopCapture
		 * only logs here.
		 */
		Stopped,
		;

	}

	// Constants
	/**
	 * Flag used to preserve preview state when calling exit().
	 */
	public static final int FLAG_PRESERVE_PREVIEW_STATE = 1;

	/**
	 * Flag used to defer 3D preview rendering releasing to next MSG_RELEASE_3D_PREVIEW_RENDERING message.
	 */
	public static final int FLAG_DEFER_RELEASE_3D_PREVIEW_RENDERING = 1 << 16;
	
	// Constants
	private static final int CAPTURE_TIMEOUT = 120000;
	/**
	 * Throttle window in nanoseconds (3,000,000,000 ns is 3 s). It is compared with
	 * System.nanoTime differences, so each sensor, rotation and draw log line is written at most
	 * once per window.
	 */
	private static final long DUMP_SENSOR_DURATION = 3000000000l;				// 3 secs.
	private static final boolean GUIDE_ENABLED = false;
	/**
	 * Delay used with MSG_HIDE_HOW_TO_START in onEnginePrepared, so the how-to-start toast closes
	 * on its own unless exit closes it first.
	 */
	private static final int HOW_TO_START_DURATION = 5000; // 5 seconds
	/**
	 * Delay between elevation entering the -3..3 band and MSG_TAKE_PICTURE. Leaving the band
	 * before the message fires removes it, so the device must stay in the band for this long to
	 * start a capture.
	 */
	private static final int TAKE_PICTURE_DELAY = 900;
	/**
	 * Reference angle for the landscape or reverse-landscape decision in
	 * updateCurrentDeviceOrientation; every threshold there is an offset from it.
	 */
	private static final int DEVICE_ORIENTATION_PORTRAIT = UIRotation.Portrait.deviceOrientation;
	
	/**
	 * Name of this panel.
	 */
	static final String NAME = "Panorama+ UI";
	
	// Messages
	static final int MSG_CAPTURE_COMPLETED = 10011;
	/**
	 * These codes serve both directions. Some are posted to m_Controller (MSG_CAPTURE_STARTED,
	 * MSG_SETUP_FRAMES, MSG_DEVICE_ROTATION_CHANGED), and the same numbers arriving here are
	 * dispatched by handleMessage. What a code means therefore depends on which side receives it.
	 */
	static final int MSG_CAPTURE_STARTED = 10002;
	static final int MSG_CAPTURE_STOPPED = 10007;
	static final int MSG_DEVICE_ROTATION_CHANGED = 10003;
	static final int MSG_ENGINE_PREPARED = 10017;
	static final int MSG_FRAME_CAPTURED = 10005;
	static final int MSG_FRAME_STATE_CHANGED = 10006;
	/**
	 * The three private codes below are posted with sendAsyncMessage and handled in
	 * handleAsyncMessage, which keeps sensor registration and the calibration file read off the
	 * message handler that draws the UI.
	 */
	private static final int MSG_READ_SENSOR_CALIBRATION_DATA = 10072;
	private static final int MSG_REGISTER_SENSOR = 10070;
	private static final int MSG_UNREGISTER_SENSOR = 10071;
	static final int MSG_LASTFRAME_CAPTURED = 10012;
	static final int MSG_ON_NATIVE_ENGINE_CHANGED = 10016;
	static final int MSG_RESET_SAVE_SCREEN = 10020;
	static final int MSG_REVIEW_CREATED = 10014;
	static final int MSG_SETUP_FRAMES = 10001;
	static final int MSG_HIDE_HOW_TO_START = 10021;
	/**
	 * Posted by exit under FLAG_DEFER_RELEASE_3D_PREVIEW_RENDERING and removed again by enter.
	 * Re-entering before it runs therefore keeps the forced-rendering handle that is still open.
	 */
	private static final int MSG_RELEASE_3D_PREVIEW_RENDERING = 10050;
	static final int MSG_TAKE_PICTURE = 10030;
	static final int MSG_STITCHING_PROGRESS = 10018;
	static final int MSG_CAPTURE_TIMEOUT = 10025;
	static final int MSG_ON_CONTROLLER_ORIENTATION_READY = 10035;
	static final int MSG_APPLY_DEVICE_ORIENTATION = 10036;
	static final int MSG_HANDLE_CAPTURING_ERROR = 10040;

	// Private fields
	private long m_AccTimestamp;
	private Handle m_AimingToastHandle;
	private View m_ArrowsContainer;
	private View m_BaseView;
	private ImageView m_BottomArrow;
	private IBubbleToastManager m_BubbleToastManager;
	private CaptureBarButton m_CancelBtn;
	/**
	 * Set by onCaptureStarted and cleared by onCaptureCompleted. While it is set, stopCapture()
	 * asks for stitching and the frame callbacks accept updates.
	 */
	private CaptureHandle m_CaptureHandle;
	/**
	 * Frames captured in the current capture. A value of 1 reveals the cancel button. Auto-start
	 * and the elevation abort both require 0. Any non-zero count lets the back key stop the
	 * capture and turns on the navigation map.
	 */
	private int m_CapturedFrameCount;
	private PanoramaPlusController m_Controller;
	/**
	 * The frame whose elevation and rotation ranges contain the latest device rotation. It is kept
	 * while the device points between frames and is highlighted in the navigation map.
	 */
	private PanoramaFrame m_CurrentAimedFrame;
	/**
	 * A new SessionHandle is made on each successful enter. onEnginePrepared compares by identity
	 * and drops replies that carry any other handle, and exit clears it.
	 */
	private Handle m_CurrentHandle;
	/**
	 * -1 means unknown, 0 landscape, 1 reverse landscape. exit resets it to -1, so the next
	 * decision uses the default split rather than the hysteresis bands.
	 */
	private int m_CurrentDeviceOrientation = -1;
	/**
	 * Orientation most recently scheduled with MSG_APPLY_DEVICE_ORIENTATION. It stops the same
	 * target from being re-posted on every rotation update, and it is reset to -1 when that
	 * message is cancelled.
	 */
	private int m_NextDeviceOrientation = -1;
	/**
	 * Created on the first rotation update in Ready or Capturing and nulled by onCaptureCompleted.
	 * drawPreview skips the navigation map while it is null.
	 */
	private DeviceRotation m_DeviceRotation;
	private IRotateDialogManager m_DialogManager;
	/**
	 * Capture stays disabled through this handle except from MSG_TAKE_PICTURE until
	 * onCaptureCompleted. Each path that takes a new handle first releases the old one.
	 */
	private Handle m_DisableCaptureHandle;
	private Handle m_DisableFastShotToShotHandle;
	private IFlashController m_FlashController;
	/**
	 * Non-null while flash is disabled. It is set in enter, or in onMonitoredComponentAdded if the
	 * flash controller appears later, and released in exit.
	 */
	private Handle m_FlashDisabledHandle;
	/**
	 * Forces 3D preview rendering for the session. exit closes it directly, or
	 * MSG_RELEASE_3D_PREVIEW_RENDERING closes it later.
	 */
	private CloseableHandle m_Force3DPreviewRenderingHandle;
	/**
	 * Frames addressed by each frame's own index field, used by the frame-captured and frame-state
	 * callbacks.
	 */
	private PanoramaFrame[] m_FramesByIndex;
	/**
	 * Frames by row, with each row rotated by setupFrameInfos. Used for aiming and for laying out
	 * the navigation map.
	 */
	private PanoramaFrame[][] m_FramesByPosition;
	private View m_FullScreenBaseView;
	/**
	 * Handle returned by setDefaultSurfaceRenderingRate in enter and closed in exit.
	 */
	private CloseableHandle m_GLFrameRate;
	private long m_GyroTimestamp;
	private int m_HAngle;
	
	private Handle m_HowToStartToastHandle;
	
	private boolean m_Is2DFilterStarted;
	private boolean m_IsControllerOrientationReady;
	/**
	 * Guards startSensor and stopSensor against double registration, which both run on the async
	 * thread. onDeviceRotationChanged also ignores rotations while it is false.
	 */
	private boolean m_IsSensorStarted;
	/**
	 * Set once the views are inflated; after that, setupUI only makes them visible again.
	 */
	private boolean m_IsUISetup;
	private long m_LastTimeDumpAcc;
	private long m_LastTimeDumpDeviceRotation;
	private long m_LastTimeDumpGyro;
	private long m_LastTimeOnDraw;
	private ImageView m_LeftArrow;
	/**
	 * Engine pointer taken from MSG_ON_NATIVE_ENGINE_CHANGED. It is checked with
	 * m_Controller.checkEngine before drawing or forwarding sensor values, and exit sets it to 0.
	 */
	private long m_NativeEngine;
	/**
	 * Created in onEglContextCreated, and closed and zeroed in onEglContextDestroyed.
	 */
	private long m_NativeUIRenderer;
	/**
	 * Navigation map bitmap. m_NaviCanvas redraws it from scratch on each overlay draw that has
	 * captured frames.
	 */
	private Bitmap m_NaviBitmap;
	private Canvas m_NaviCanvas;
	private int m_NaviCanvasHeight;
	private int m_NaviCanvasWidth;
	private int m_NaviCapturedColor;
	private int m_NaviHoverColor;
	private int m_NaviLineColor;

	private float m_NaviRectHeight;
	private float m_NaviRectMargin;
	private float m_NaviRectWidth;
	/**
	 * Set by enter and after a stitched stop. onEnginePrepared shows the how-to-start toast once
	 * and then clears it.
	 */
	private boolean m_NeedShowHowToStart;
	private IObjectTracker m_ObjectTracker;
	private Handle m_ObjectTrackerHandle;
	private IOpenGLContext m_OpenGLContext;
	private Paint m_Paint;
	private double m_PixelPerElevationDegree;
	private double m_PixelPerRotationDegree;
	private ICameraPreviewOverlay m_PreviewOverlay;
	/**
	 * Open while the GL preview renderer is added. drawPreview draws the viewfinder corners only
	 * while this handle is valid.
	 */
	private CloseableHandle m_RendererHandle;
	private Bitmap m_ReviewBitmap;
	private RotateRelativeLayout m_ReviewImageContainer;
	private ImageView m_ReviewImageView;
	private ImageView m_RightArrow;
	private Handle m_RollCenterToastHandle;
	private SensorManager m_SensorManager;
	private View m_ShutterBar;
	private Handle m_ShutterToastHandle;
	private HtcProgressDialog m_StitchingProgressDialog;
	private IToastManager m_ToastManager;
	private ImageView m_TopArrow;
	private Handle m_UIRotationHandle;
	private IUIRotationManager m_UIRotationManager;
	/**
	 * Volatile because the sensor listeners and the GL post-render callback read it as well as the
	 * message handlers. changeUIStateTo is the only writer.
	 */
	private volatile PanoramaPlusUIState m_UIState = PanoramaPlusUIState.Stopped;
	private int m_VAngle;
	private float m_VfBottom;
	private float m_VfLeft;
	private float m_VfLineLength;
	private float m_VfRectHeight;
	private float m_VfRectWidth;
	private float m_VfRight;
	
	private int m_VfStrokeWidth;
	private float m_VfTop;
	/**
	 * Twelve points, three per corner mark, built in setupUI and drawn as four polylines.
	 */
	private PointF[] m_VfVertices;
	private IOpenGLViewfinder m_Viewfinder;
	
	
	
	

	// Constructor
	PanoramaPlusUI(HTCCamera cameraActivity)
	{
		super(NAME, true, cameraActivity, true);
		
		this.disableMessageLogs();
	}
	
	

	/**
	 * Link this panel to related components.
	 */
	private void linkToComponents()
	{
		// link to viewfinder
		if (m_Viewfinder == null)
		{
			// Each lookup runs only while its field is null, so repeated enter calls keep earlier
			// links and retry only the missing ones. A missing component is logged rather than
			// treated as an error, and many later uses check the field for null.
			m_Viewfinder = this.getComponent(IOpenGLViewfinder.class);
			if (m_Viewfinder == null)
				LOG.E(TAG, "linkToComponents() - No IOpenGLViewfinder interface");
		}
		
		// link to OpenGL context
		if (m_OpenGLContext == null)
		{
			m_OpenGLContext = this.getComponent(IOpenGLContext.class);
			if (m_OpenGLContext == null)
				LOG.E(TAG, "linkToComponents() - No IOpenGLContext interface");
		}
		
		// link to camera preview overlay
		if (m_PreviewOverlay == null)
		{
			m_PreviewOverlay = this.getComponent(ICameraPreviewOverlay.class);
			if (m_PreviewOverlay == null)
				LOG.E(TAG, "linkToComponents() - No ICameraPreviewOverlay interface");
		}
		
		// link to Bubble toast manager
		if (m_BubbleToastManager == null)
		{
			m_BubbleToastManager = this.getUIComponent(IBubbleToastManager.class);
			if (m_BubbleToastManager == null)
				LOG.E(TAG, "linkToComponents() - No IBubbleToastManager interface");
		}
		
		// link to Toast manager
		if (m_ToastManager == null)
		{
			m_ToastManager = this.getUIComponent(IToastManager.class);
			if (m_ToastManager == null)
				LOG.E(TAG, "linkToComponents() - No IToastManager interface");
		}

		// link to UI rotation manager
		if (m_UIRotationManager == null)
		{
			m_UIRotationManager = this.getUIComponent(IUIRotationManager.class);
			if (m_UIRotationManager == null)
				LOG.E(TAG, "linkToComponents() - No IUIRotationManager interface");
		}

		// link to object tracker
		if (m_ObjectTracker == null)
		{
			m_ObjectTracker = this.getUIComponent(IObjectTracker.class);
			if (m_ObjectTracker == null)
				LOG.E(TAG, "linkToComponents() - No IObjectTracker interface");
		}
		
		//link to rotate dialog 
		if(m_DialogManager == null)
		{
			m_DialogManager = this.getUIComponent(IRotateDialogManager.class);
			if ( m_DialogManager == null )
				LOG.E(TAG, "linkToComponents() - No IRotateDialogManager interface");
		}
	}

	
	/**
	 * Change UI state to another state and make related actions
	 * 
	 * @param state
	 *            The state to transfer to
	 */
	private void changeUIStateTo(PanoramaPlusUIState state)
	{
		// Only logs and assigns, and only on an actual change. Callers perform whatever actions
		// belong to a state themselves.
		if (m_UIState != state)
		{
			LOG.V(TAG, "changeUIStateTo() - State: ", state);
			m_UIState = state;
		}
	}

	
	/**
	 * Enter panorama+ mode.
	 * 
	 * @param flags
	 *            Combination of ENTER_FLAG_XXXX.
	 */
	public void enter(int flags)
	{
		// Passes forceEnter as false, so a call while the mode is already active is ignored.
		this.enter(flags, false);
	}

	
	/**
	 * Enter panorama+ mode.
	 * 
	 * @param flags
	 *            Combination of ENTER_FLAG_XXXX.
	 * @param forceEnter
	 *            Enter even if isPanoramaPlusActive==true.
	 */
	private void enter(int flags, boolean forceEnter)
	{
		//
		if (!forceEnter && isPanoramaPlusActive.getValue().booleanValue())
		{
			LOG.V(TAG, "enter() - Already entered");
			return;
		}
		// isPanoramaPlusActive is set before linking. If the controller is not found, the
		// preview-started trigger from initializeOverride then sees an active mode with no
		// controller and retries with enter(0, true).
		LOG.V(TAG, "enter(", flags, ")");
		
		// update state
		this.isPanoramaPlusActive.setValue(propertyOwnerKey, true);

		// link to components
		this.linkToComponents();

		//
		if (this.linkToController())
		{
			// reserve current handle
			m_CurrentHandle = new SessionHandle();

			// notify controller
			this.sendMessage(m_Controller, MSG_CAPTURE_STARTED, flags, 0, m_CurrentHandle);
			
			//
			if (!CloseableHandle.isValid(m_Force3DPreviewRenderingHandle))
			{
				// Rendering is forced only when no valid handle remains. A handle kept open by a
				// deferred release from the last exit is reused.
				m_Force3DPreviewRenderingHandle = m_Viewfinder.force3DPreviewRendering(1);
			}
			
			
			
			// Cancels a deferred release posted by a previous exit, so it cannot close the handle
			// this session now depends on.
			this.removeMessages(MSG_RELEASE_3D_PREVIEW_RENDERING);
			
			//
			if (m_OpenGLContext != null)
			{
				// The returned handle is kept so exit can close it and restore the previous
				// rendering rate setting.
				m_GLFrameRate = m_OpenGLContext.setDefaultSurfaceRenderingRate(Float.NaN, Float.POSITIVE_INFINITY, 0);
			}

			// If the camera is already Ready, orientation is decided and applied at once and sent
			// to the controller. Otherwise the takingPictureState callback or later rotation
			// updates do it.
			if( getCameraActivity().takingPictureState.getValue() == TakingPictureState.Ready){
				this.updateCurrentDeviceOrientation(true);
				this.notifyDeviceOrientationChanged();
			}
			
			//  disable flash
				HTCCamera cameraActivity = this.getCameraActivity();
				
				if (m_FlashController != null && m_FlashDisabledHandle == null)
					m_FlashDisabledHandle = m_FlashController.disableFlash();

				//  disable self timer
				
				
				cameraActivity.disableSelfTimer();
				
				// Releases a disable left over from an earlier session before disabling again, so
				// only one disable is outstanding at a time.
				if(m_DisableCaptureHandle != null)
				{
					cameraActivity.enableCapture(m_DisableCaptureHandle);
				}
				m_DisableCaptureHandle = cameraActivity.disableCapture("Panorama+ UI");
				cameraActivity.lockZoom();
				// Makes the first engine preparation after entering show the how-to-start hint.
				m_NeedShowHowToStart = true;
			// disable object detection
			if (m_ObjectTracker != null)
				m_ObjectTrackerHandle =  m_ObjectTracker.disableObjectDetection();

		// disable fast shot to shot
		m_DisableFastShotToShotHandle = cameraActivity.disableFastShotToShot("Panorama+ UI");

		// setup UI
		this.setupUI();
		}
		else
		{
			LOG.W(TAG, "enter() - Cannot linke to controller, enter later");
		}
	}

	
	
	/**
	 * Exit panorama+ mode
	 * 
	 * @param flags
	 *            Combination of EXIT_FLAG_XXXX
	 */
	public void exit(int flags)
	{
		// Returns early when the mode is not active, so repeated exit calls do nothing.
		if (!isPanoramaPlusActive.getValue().booleanValue())
		{
			LOG.V(TAG, "exit() - Not enter");
			return;
		}
		LOG.V(TAG, "exit(", flags, ")");

		// update viewfinder flags
		if (CloseableHandle.isValid(m_Force3DPreviewRenderingHandle))
		{
			// FLAG_PRESERVE_PREVIEW_STATE maps to viewfinder flag 1. With the defer flag, the
			// handle stays open and the posted message later closes it with flags 0, so the
			// preserve bit is not passed on that path. For example, flags 1 closes now with 1,
			// while flags 0x10001 defers and later closes with 0.
			int viewfinderFlags = 0;
			if ((flags & FLAG_PRESERVE_PREVIEW_STATE) != 0)
				viewfinderFlags |= 1;
			if ((flags & FLAG_DEFER_RELEASE_3D_PREVIEW_RENDERING) == 0)
			{
				m_Force3DPreviewRenderingHandle = CloseableHandle.close(m_Force3DPreviewRenderingHandle, viewfinderFlags);
			}
			else
			{
				//DEFER RELEASE 3D
				this.sendMessage(this, MSG_RELEASE_3D_PREVIEW_RENDERING);
			}
			
		}
		
		m_GLFrameRate = CloseableHandle.close(m_GLFrameRate);

		// stop capture
		this.stopCapture();

		// remove unused messages
		this.removeMessages(MSG_APPLY_DEVICE_ORIENTATION);
		// Pending orientation changes are dropped before the rotation lock is released, so none
		// can relock rotation after exit.
		this.unlockRotation();

		// update state
		this.isPanoramaPlusActive.setValue(propertyOwnerKey, false);

		// reset engine and orientation
		m_NativeEngine = 0;
		// With orientation back to -1, the next session derives it from the default split instead
		// of from the last value.
		m_CurrentDeviceOrientation = -1;
		m_NextDeviceOrientation = -1;
		m_IsControllerOrientationReady = false;

		// notify engine
		if (this.linkToController())
		{
			// Clearing the session handle makes any MSG_ENGINE_PREPARED still in flight for this
			// session fail the identity check in onEnginePrepared.
			m_CurrentHandle = null;
			this.sendMessage(m_Controller, MSG_DEVICE_ROTATION_CHANGED, flags, 0, null);
		}

		// remove messages
		this.removeMessages(MSG_RESET_SAVE_SCREEN);

		// enable caused UI/Camera.API
			HTCCamera cameraActivity = this.getCameraActivity();
			
			//enable flash
			if(m_FlashDisabledHandle != null)
			{
				// Flash, capture and fast shot-to-shot are re-enabled only if their handles are
				// held, and each handle is nulled so it is not released twice.
				m_FlashController.enableFlash(m_FlashDisabledHandle);
				m_FlashDisabledHandle = null;
			}		

			//enable selftimer
			
			
			cameraActivity.enableSelfTimer();
			
			// enable capture
			if (m_DisableCaptureHandle != null){
				cameraActivity.enableCapture(m_DisableCaptureHandle);
				m_DisableCaptureHandle = null;
			}

			//release zoom lock
			cameraActivity.unlockZoom();

			//
			this.removeMessages(MSG_HIDE_HOW_TO_START);
			// The timed hide is removed first, and then the toast is closed directly.
			this.hideHowToStartToast();
			
			// enable object detection
			if (m_ObjectTracker != null )
				m_ObjectTracker.enableObjectDetection(m_ObjectTrackerHandle);

		// enable fast shot to shot
		if (m_DisableFastShotToShotHandle != null)
		{
			cameraActivity.restoreFastShotToShot(m_DisableFastShotToShotHandle);
			m_DisableFastShotToShotHandle = null;
		}
			

		// hide UI
		if (m_BaseView != null)
		{
			// Views are only hidden. m_IsUISetup stays true, so the next setupUI just shows them
			// again.
			m_BaseView.setVisibility(View.GONE);
			m_FullScreenBaseView.setVisibility(View.GONE);
		}
	}


	/*
	*  handle message received in Asynchronous thread
	*/
	@Override
	protected void handleAsyncMessage(Message msg){
		// Messages here come from the sendAsyncMessage calls in onEnginePrepared and stopCapture.
		switch (msg.what)
		{
			//register panorama accelerometer listeners
			case MSG_REGISTER_SENSOR:
				this.startSensor();
				break;

			//unregister panorama accelerometer listeners
			case MSG_UNREGISTER_SENSOR:
				this.stopSensor();
				break;
			//read sensor calibration file if needed
			case MSG_READ_SENSOR_CALIBRATION_DATA:
				this.readSensorCalibrationData();
				break;				
		}
	}

	/*
	*  handle message received in ui thread
	*/
	@Override
	@SuppressWarnings("unchecked")
	protected void handleMessage(Message msg)
	{
		// Codes not handled here fall through to the base class.
		switch (msg.what)
		{
			// handle sensor values
			//TODO : Does panorama+ need lock ?
			case MSG_DEVICE_ROTATION_CHANGED:
			{
				// msg.obj carries rotation, elevation and roll as its first three floats.
				float[] rotation = (float[]) msg.obj;
				this.onDeviceRotationChanged(rotation[0], rotation[1], rotation[2]);
				break;
			}

			// handle frames
			//TODO : Does panorama+ need lock ?
			case MSG_FRAME_CAPTURED:
				this.onFrameCaptured(msg.arg1);
				break;
			//TODO : Does panorama+ need lock ?
			case MSG_FRAME_STATE_CHANGED:
				this.onFrameStateChanged(msg.arg1, (PanoramaFrameState) msg.obj);
				break;
			case MSG_HANDLE_CAPTURING_ERROR:
				this.handleCaptureError(msg.arg1);
				break;

			case MSG_CAPTURE_COMPLETED:
				this.onCaptureCompleted();
				break;					
			case MSG_SETUP_FRAMES:
				// arg1 is the total frame count and obj holds the frames grouped by row.
				this.setupFrameInfos(msg.arg1, (PanoramaFrame[][]) msg.obj);
				break;
			case MSG_CAPTURE_STARTED:
				this.onCaptureStarted((CaptureHandle)msg.obj);
				break;
			case MSG_CAPTURE_STOPPED:
				this.onCaptureStopped((Boolean)msg.obj);
				break;
			case MSG_LASTFRAME_CAPTURED:
				// The last frame ends the capture with stitching and releases the renderer and
				// sensors.
				this.stopCapture(true, false);
				break;
			case MSG_REVIEW_CREATED:
				this.onReviewImageCreated((Bitmap)msg.obj);
				break;
			//TODO : Does panorama+ need lock ?
			case MSG_ON_NATIVE_ENGINE_CHANGED:
				this.onNativeEngineChanged((Long)msg.obj);
				break;

			// handle engine prepared
			case MSG_ENGINE_PREPARED:
				this.onEnginePrepared((Handle)msg.obj);
				break;

			// reset screen save timer
			case MSG_RESET_SAVE_SCREEN:
				this.resetSaveScreen();
				break;
			case MSG_HIDE_HOW_TO_START:
				this.hideHowToStartToast();
				break;
			case MSG_TAKE_PICTURE:
			{
				HTCCamera cameraActivity = this.getCameraActivity();
				// The disable held since enter must be released, or takePicture would be refused.
				// The state becomes Capturing only after the request is made.
				if(m_DisableCaptureHandle != null){
					cameraActivity.enableCapture(m_DisableCaptureHandle);
					m_DisableCaptureHandle = null;
				}
				this.getCameraActivity().takePicture("PanoramaPlus UI");
				this.changeUIStateTo(PanoramaPlusUIState.Capturing);
				break;
			}
			case MSG_STITCHING_PROGRESS:
				this.onStitchingProgress(msg.arg1);
				break;
			//TODO : Does panorama+ need lock ?
			case MSG_CAPTURE_TIMEOUT:
				this.stopCapture();
				break;
			case MSG_ON_CONTROLLER_ORIENTATION_READY:
				this.onControllerOrientationReady();
				break;
				
			case MSG_APPLY_DEVICE_ORIENTATION:
				this.applyDeviceOrientation(msg.arg1);
				break;
				
			case MSG_RELEASE_3D_PREVIEW_RENDERING:
				// Deferred close requested by exit, always with flags 0.
				m_Force3DPreviewRenderingHandle = CloseableHandle.close(m_Force3DPreviewRenderingHandle, 0);
				break;

			//
			default:
				super.handleMessage(msg);
				break;
		}
	}

	
	/**
	 * Called to initialize panel
	 */
	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();
		
		//
		HTCCamera cameraActivity = this.getCameraActivity();
		// The review image is shown while the action screen opens and hidden (with its bitmap
		// recycled) while it closes, but only while active and after the views exist.
		cameraActivity.actionScreenState.addChangedCallback(new PropertyChangedCallback<UIState>()
		{
			@Override
			public void onPropertyChanged(Property<UIState> property, final PropertyChangedEventArgs<UIState> e)
			{
				if (isPanoramaPlusActive.getValue().booleanValue() && m_IsUISetup)
				{
					if (e.newValue == UIState.Opening)
						showReviewScreen(true);
					else if (e.newValue == UIState.Closing)
						showReviewScreen(false);
				}
			}
		});
		
		
		// stop capture when back key is pressed after frames were captured
		cameraActivity.keyDownEvent.addHandler(new com.htc.camera2.event.EventHandler<KeyEventArgs>()
		{
			@Override
			public void onEventReceived(Event<KeyEventArgs> event, Object sender, KeyEventArgs e)
			{
				// Back stops the capture only once at least one frame has been captured. With
				// m_CaptureHandle set, that stop requests stitching.
				if (isPanoramaPlusActive.getValue().booleanValue() && e.keyCode == KeyEvent.KEYCODE_BACK && m_CapturedFrameCount > 0)
				{
					stopCapture();
				}
			}
		});
		
		// stop capture when activity is paused
		cameraActivity.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>() 
		{
			@Override
			public void onPropertyChanged(Property<Boolean> host, final PropertyChangedEventArgs<Boolean> args) 
			{
				// Stop capturing when activity is paused in Panorama+ mode
				if (isPanoramaPlusActive.getValue().booleanValue() && args.newValue.booleanValue())
				{
					stopCapture();
				}
			}
		});
		
		// lock/unlock rotation according to taking picture state
		cameraActivity.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>()
		{
			@Override
			public void onPropertyChanged(Property<TakingPictureState> property, final PropertyChangedEventArgs<TakingPictureState> e)
			{
				if (isPanoramaPlusActive.getValue().booleanValue())
				{
					switch (e.newValue)
					{
						case Starting:
						case Preparing:
							// A new capture starting cancels any pending orientation change and
							// unlocks rotation. Reaching Ready relocks rotation for the current
							// orientation.
							removeMessages(MSG_APPLY_DEVICE_ORIENTATION);
							m_NextDeviceOrientation = -1;
							unlockRotation();
							break;
						case Ready:
							lockRotation();
							// The orientation is pushed at once only while waiting for the
							// controller; in other states, rotation updates drive it through the
							// debounced path.
							if(m_UIState.equals(PanoramaPlusUIState.WaitingControllerReady)){
								updateCurrentDeviceOrientation(true);
								notifyDeviceOrientationChanged();
							}
							break;
					}
				}
			}
		});
		triggers.add(new Trigger<CameraPreviewState>(cameraActivity, HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE, CameraPreviewState.STARTED)
		{
			@Override
			protected void onEnter()
			{
				// Runs each time the preview state becomes STARTED. forceEnter bypasses the
				// already-active check that would otherwise return early.
				if (m_Controller == null && isPanoramaPlusActive.getValue().booleanValue())
				{
					LOG.V(TAG, "Enter PanoramaPlus");
					PanoramaPlusUI.this.enter(0, true);
				}
			}
		});
		
		// wait for flash controller to disable flash while in panorama+ mode
		this.startMonitoringComponent(IFlashController.class);
	}
	
	
	/**
	 * Link to controller.
	 * 
	 * @return Whether actually linked to controller.
	 */
	private boolean linkToController()
	{
		// The controller is looked up until found. MSG_SETUP_FRAMES, with this panel as obj, is
		// sent only on the first successful lookup, and later calls just return true.
		boolean linked = false;
		
		if (m_Controller != null)
		{
			linked = true;
		}
		else
		{
			m_Controller = this.getCameraThreadComponent(PanoramaPlusController.class);
			if (m_Controller != null)
			{
				// notify controller
				this.sendMessage(m_Controller, MSG_SETUP_FRAMES, 0, 0, this);
				linked = true;
			}
			else
			{
				LOG.E(TAG, "linkToController() - Cannot find panorama+ controller");
			}
		}
		
		//
		return linked;
	}


	@Override
	protected void onMonitoredComponentAdded(Component component)
	{
		if (component instanceof IFlashController)
		{
			// If the flash controller arrives after enter, flash is disabled now. Monitoring stops
			// after the first flash controller is seen.
			m_FlashController = (IFlashController)component;
			if (this.isPanoramaPlusActive.getValue().booleanValue() && m_FlashDisabledHandle == null)
				m_FlashDisabledHandle = m_FlashController.disableFlash();
			this.stopMonitoringComponent(IFlashController.class);
		}
		super.onMonitoredComponentAdded(component);
	}


	/**
	 * Start 3D renderer.
	 */
	private void startRenderer()
	{
		// Adding the renderer makes m_RendererHandle valid, which drawPreview checks before
		// drawing the viewfinder corners, hence the overlay refresh right after.
		if (m_Viewfinder == null)
		{
			LOG.W(TAG, "startRenderer() - Viewfinder is not initialized");
			return;
		}
		//
		if (CloseableHandle.isValid(m_RendererHandle))
		{
			LOG.W(TAG, "startRenderer() - 3D Renderer is already started");
			return;
		}
		LOG.V(TAG, "startRenderer() - Add 3D renderer");
		m_RendererHandle = m_Viewfinder.addPreviewRenderer(m_PreviewFilterRenderer, 5, 0);
		this.refreshPreview();
	}
	
	
	/**
	 * Stop 3D renderer.
	 */
	private void stopRenderer()
	{
		// Closing the handle also makes drawPreview stop drawing the viewfinder corners on its
		// next pass.
		if (m_Viewfinder == null)
		{
			LOG.W(TAG, "stopRenderer() - Viewfinder is not initialized");
			return;
		}
		//
		if (!CloseableHandle.isValid(m_RendererHandle))
		{
			LOG.W(TAG, "stopRenderer() - 3D Renderer is already destroyed");
			return;
		}
		LOG.V(TAG, "stopRenderer() - Remove 3D renderer");
		m_RendererHandle = CloseableHandle.close(m_RendererHandle);
	}
	
	
	/**
	 * Preview renderer.
	 */
	private final IOpenGLViewfinder.PreviewRenderer m_PreviewFilterRenderer = new IOpenGLViewfinder.PreviewRenderer()
	{
		@Override
		public void onEglContextCreated(IOpenGLViewfinder.PreviewRenderingParams params)
		{
			// One native UI renderer is created per EGL context, sized to the surface and given a
			// fixed rotation value.
			int uiRotation = 1;
			m_NativeUIRenderer = CreatePanoramaUIRenderer(params.surfaceSize.width, params.surfaceSize.height, uiRotation);
			m_LastTimeOnDraw = 0;
			LOG.V(TAG, "onEglContextCreated() - Renderer=", m_NativeUIRenderer);
		}


		@Override
		public void onEglContextDestroyed(IOpenGLViewfinder.PreviewRenderingParams params)
		{
			// The surface is cleared to transparent before the native renderer is closed, and the
			// handle is zeroed so no draw uses it.
			GLES20.glClearColor(0, 0, 0, 0);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
			ClosePanoramaUIRenderer(m_NativeUIRenderer);
			m_NativeUIRenderer = 0;
			LOG.V(TAG, "onDeinitialize() - Renderer stop");
		}


		@Override
		public void onInitialize(IOpenGLViewfinder.PreviewRenderingParams params)
		{}


		@Override
		public void onDeinitialize(IOpenGLViewfinder.PreviewRenderingParams params)
		{}


		@Override
		public void onPostRender(DrawingContext dc, IOpenGLViewfinder.PreviewRenderingParams params)
		{
			synchronized (m_Controller.getGLEngineLock())
			{
				// The engine pointer is copied once, so the checkEngine test and DrawFrame use the
				// same value even if the field is rewritten meanwhile.
				long nativeEngine = m_NativeEngine;
				if (m_Controller.checkEngine(nativeEngine) && (m_UIState.equals(PanoramaPlusUIState.Ready) || m_UIState.equals(PanoramaPlusUIState.Capturing)))
				{
					// Pending drawing transaction and context state are committed before native
					// code draws on the same GL surface.
					DrawingTransaction.currentTransaction().commit();
					dc.commit();
					DrawFrame(m_NativeUIRenderer, nativeEngine);
					
					long currentTime = System.nanoTime();
					if ((currentTime - m_LastTimeOnDraw) > DUMP_SENSOR_DURATION)
					{
						m_LastTimeOnDraw = currentTime;
						LOG.V(TAG, "onDrawFrame() - Renderer: ", m_NativeUIRenderer, ", Engine: ", nativeEngine);
					}
				}
			}
		}
		
		@Override
		public void onPreRender(DrawingContext dc, IOpenGLViewfinder.PreviewRenderingParams params)
		{}
		
		
		@Override
		public void onRender(DrawingContext dc, IOpenGLViewfinder.PreviewRenderingParams params)
		{}

	};

	
	/**
	 * Preview filter event handler.
	 */
	private EventHandler<DrawCameraPreviewOverlayEventArgs> m_DrawPreviewFilterHandler = new EventHandler<DrawCameraPreviewOverlayEventArgs>()
	{
		@Override
		public void onEventReceived(Object sender, EventKey<DrawCameraPreviewOverlayEventArgs> eventKey, DrawCameraPreviewOverlayEventArgs e)
		{
			//
			drawPreview(e);
		}

	};
	
	
	/**
	 * Accelerometer Sensor listener.
	 */
	private final SensorEventListener m_AccelerometerListener = new SensorEventListener()
	{
		@Override
		public void onSensorChanged(SensorEvent event)
		{
			// Readings are forwarded only in WaitingDeviceRotationReady, Ready and Capturing.
			// data[3] is seconds since the previous event; for example, timestamps 10,000,000 ns
			// apart give 0.01.
			switch (m_UIState)
			{
				case WaitingDeviceRotationReady:
				case Ready:
				case Capturing:
					
					float[] data = new float[] { event.values[0], event.values[1], event.values[2], (float)((event.timestamp - m_AccTimestamp) * 0.000000001) };
					m_AccTimestamp = event.timestamp;
					
					// correct acc.Y with calibration data (0: landscape, 1: reverse landscape)
					if (m_CurrentDeviceOrientation == 0)
					{
						// Calibration offsets from readSensorCalibrationData are subtracted from Y
						// only while orientation is decided; at -1, Y is passed unchanged.
						data[1] -= m_CalibYAxisLandscape;
					}
					else if(m_CurrentDeviceOrientation == 1)
					{
						data[1] -= m_CalibYAxisReverseLandscape;
					}
					
					long currentTime = System.nanoTime();
					if ((currentTime - m_LastTimeDumpAcc) > DUMP_SENSOR_DURATION)
					{
						m_LastTimeDumpAcc = currentTime;
						LOG.V(TAG, "onSensorChanged() - Acc: {", data[0], ", ", data[1], ", ", data[2], ", ", data[3], "}");
					}
					
					PanoramaPlusUI.this.onSensorValuesChanged(Sensor.TYPE_ACCELEROMETER, data);
			
					break;
				default:
					break;
			}
			
		}


		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{}
	};

	
	/**
	 * Gyro Sensor listener.
	 */
	private final SensorEventListener m_GyroscopeListener = new SensorEventListener()
	{		

		@Override
		public void onSensorChanged(SensorEvent event)
		{

			switch (m_UIState)
			{
				case WaitingDeviceRotationReady:
				case Ready :
				case Capturing :

					// Same packing as the accelerometer: three axes plus seconds since the
					// previous gyroscope event, with no calibration applied.
					float[] data = new float[] { event.values[0], event.values[1], event.values[2], (float)((event.timestamp - m_GyroTimestamp) * 0.000000001) };
					m_GyroTimestamp = event.timestamp;


					long currentTime = System.nanoTime();
					if ((currentTime - m_LastTimeDumpGyro) > DUMP_SENSOR_DURATION)
					{
						m_LastTimeDumpGyro = currentTime;
						LOG.V(TAG, "onSensorChanged() - Gyro: {", data[0], ", ", data[1], ", ", data[2], ", ", data[3], "}");
					}

					PanoramaPlusUI.this.onSensorValuesChanged(Sensor.TYPE_GYROSCOPE, data);
			
					break;
				default:
					break;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{}
	};
	private long m_LastTimeReceivedGyro = 0;
	/**
	 * Read by readSensorCalibrationData. If the file is missing, both offsets below stay 0.
	 */
	private static final String SENSOR_CALIBRATION_FILE = "/sys/class/htc_sensorhub/sensor_hub/AP_calibrator_data_accRL";
	/**
	 * Subtracted from accelerometer Y while orientation is 0.
	 */
	private double m_CalibYAxisLandscape = 0.0;
	/**
	 * Subtracted from accelerometer Y while orientation is 1.
	 */
	private double m_CalibYAxisReverseLandscape = 0.0;




	/**
	 * Register sensor listeners.
	 */
	private void startSensor()
	{
		// Timestamps are reset to now, so the first delta is measured from registration. The log
		// throttles are zeroed, so the next readings log at once. The started flag is set even
		// without a sensor manager, and stopSensor then just skips unregistering.
		if (m_IsSensorStarted)
		{
			LOG.W(TAG, "startSensor() - Sensor already started");
			return;
		}
		
		//
		LOG.V(TAG, "startSensor() - Register Accelerometer and Gyro listeners");
		
		if(m_SensorManager == null)
			m_SensorManager = (SensorManager)this.getCameraActivity().getSystemService(Context.SENSOR_SERVICE);
		
		m_AccTimestamp = System.nanoTime();
		m_GyroTimestamp = m_AccTimestamp;
		m_LastTimeDumpGyro = 0;
		m_LastTimeDumpAcc = 0;
		m_LastTimeDumpDeviceRotation = 0;
		
		
		if( m_SensorManager != null )
		{

			// Both listeners use the sampling rate from FeatureConfig.
			int sampling_rate = FeatureConfig.getSensorSamplingRateInPan360();
			m_SensorManager.registerListener(m_AccelerometerListener, m_SensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), sampling_rate);		
			m_SensorManager.registerListener(m_GyroscopeListener, m_SensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), sampling_rate);

			LOG.V(TAG, "startSensor() - Acc: ", m_AccelerometerListener, ", Gyro: ", m_GyroscopeListener + " SamplingRate:"+sampling_rate);

		}else{
			LOG.E(TAG, "startSensor() - No sensor manager");
		}
		
		//
		m_IsSensorStarted = true;
	}
	
	
	/**
	 * Unregister sensor listeners.
	 */
	private void stopSensor()
	{
		// Unregisters both listeners and clears the flag, which also makes onDeviceRotationChanged
		// ignore later rotations.
		if (!m_IsSensorStarted)
		{
			LOG.W(TAG, "stopSensor() - Snesor already stopped");
			return;
		}
		
		//
		LOG.V(TAG, "stopSensor() - unregister Accelerometer and Gyro listeners");
		
		if( m_SensorManager != null ){
			m_SensorManager.unregisterListener(m_AccelerometerListener);
			m_SensorManager.unregisterListener(m_GyroscopeListener);
		}
		
		//
		m_IsSensorStarted = false;
	}


	/**
	 * Reads only the first line and splits it on single spaces. Fields 1 and 4, divided by 100,
	 * become the landscape and reverse-landscape Y offsets; for example, "a 25 b c -40" gives 0.25
	 * and -0.4. A read failure is logged and leaves the previous offsets in place.
	 */
	private void readSensorCalibrationData() 
	{
		File calibFile = new File(SENSOR_CALIBRATION_FILE);
		if (!calibFile.exists()) 
		{
			LOG.W(TAG, "readSensorCalibrationData() - Sensor calibration file doesn't exist");
			return;
		}

		BufferedReader reader = null;
		String data = null;
		try 
		{
			reader = new BufferedReader(new FileReader(calibFile));

			data = reader.readLine();
		} 
		catch (Exception e) 
		{
			LOG.E(TAG, "readSensorCalibrationData() - Fail: " + e.getMessage());
		} 
		finally 
		{
			FileUtility.closeSilently(reader);
		}

		if (data != null && data.length() > 0) 
		{
			String[] datas = data.split(" ");

			m_CalibYAxisLandscape = Double.parseDouble(datas[1])/ 100.0;
			m_CalibYAxisReverseLandscape = Double.parseDouble(datas[4])/ 100.0;

			LOG.V(TAG, "readSensorCalibrationData() - LY/100:", m_CalibYAxisLandscape, " RY/100:", m_CalibYAxisReverseLandscape);
		}
	}
	
	/**
	 * Add 2D preview filter for drawing vertex guide and triggering ProcessFrame.
	 */
	private void start2DPreviewFilter()
	{
		// The handler is added at most once; the flag blocks a second add until
		// stop2DPreviewFilter clears it.
		if (m_PreviewOverlay == null)
		{
			LOG.W(TAG, "start2DPreviewFilter() - CameraPreviewOverlay is not initialized");
			return;
		}
		
		//
		if (m_Is2DFilterStarted)
		{
			LOG.W(TAG, "start2DPreviewFilter() - 2D filter is already started");
			return;
		}
		LOG.V(TAG, "start2DPreviewFilter() - add 2D filter");
		
		// add panel as 2D preview renderer
		m_PreviewOverlay.addEventHandler(ICameraPreviewOverlay.EVENT_DRAW_OVERLAY, m_DrawPreviewFilterHandler);
		
		m_Is2DFilterStarted = true;
	}
	
	
	/**
	 * Remove 2D preview filter.
	 */
	private void stop2DPreviewFilter()
	{
		// Mirrors start2DPreviewFilter. Once it runs, onFrameCaptured rejects frames because the
		// flag is false.
		if (m_PreviewOverlay == null)
		{
			LOG.W(TAG, "stop2DPreviewFilter() - CameraPreviewOverlay is not initialized");
			return;
		}
		
		//
		if (!m_Is2DFilterStarted)
		{
			LOG.W(TAG, "stop2DPreviewFilter() - 2D filter is already stopped");
			return;
		}
		LOG.V(TAG, "stop2DPreviewFilter() - remove 2D filter");
		
		// remove Panel as 2D preview renderer
		m_PreviewOverlay.removeEventHandler(ICameraPreviewOverlay.EVENT_DRAW_OVERLAY, m_DrawPreviewFilterHandler);

		m_Is2DFilterStarted = false;
	}
	
	
	/**
	 * Called when native engine changed
	 * @param nativeEngine
	 * 			Changed native engine's pointer
	 */
	private void onNativeEngineChanged(long nativeEngine)
	{
		// Ignored while the mode is inactive, so a notification after exit leaves m_NativeEngine
		// at 0.
		if (isPanoramaPlusActive.getValue().booleanValue())
		{
			LOG.V(TAG, "onNativeEngineChanged() - Set native engine: ", nativeEngine);
			
			
			m_NativeEngine = nativeEngine;
		}
	}
	
	
	/**
	 * Called when engine prepared.
	 */
	private void onEnginePrepared(Handle handle)
	{
		//
		if (isPanoramaPlusActive.getValue().booleanValue())
		{
			// check handle
			if (m_CurrentHandle != handle)
			{
				// A preparation for an earlier session carries a different handle object and is
				// dropped.
				LOG.W(TAG, "onEnginePrepared() - Invalid handle: " + handle);
				return;
			}
			
			// check Activity
			if (this.getCameraActivity().isActivityPaused.getValue().booleanValue())
			{
				// While paused, nothing is started and the state is left unchanged.
				LOG.W(TAG, "onEnginePrepared() - Activity paused");
			}
			else
			{
				LOG.V(TAG, "onEnginePrepared()");

				// registe and start sensor
				this.sendAsyncMessage(MSG_READ_SENSOR_CALIBRATION_DATA);
				// The calibration read is queued before registration, so the offsets are loaded
				// before the first accelerometer reading is corrected.
				this.sendAsyncMessage(MSG_REGISTER_SENSOR);

				// start renderer
				this.start2DPreviewFilter();
				this.startRenderer();
				
				//show how to start toast message 
				if ( m_NeedShowHowToStart)
				{
					this.showHowToStartToast();
					// The hide message fires after HOW_TO_START_DURATION, and exit removes it.
					this.sendMessage(this, MSG_HIDE_HOW_TO_START, HOW_TO_START_DURATION, true);
					m_NeedShowHowToStart = false;
				}

				//
				if( getCameraActivity().takingPictureState.getValue() == TakingPictureState.Ready){
					// Uses the debounced path here, unlike enter, which applies the orientation at
					// once.
					this.updateCurrentDeviceOrientation(false);
					this.notifyDeviceOrientationChanged();
				}
				// Sensor readings stay blocked until the controller reports orientation ready.
				this.changeUIStateTo(PanoramaPlusUIState.WaitingControllerReady);
			}
		}
	}

	
	/**
	 * Stop capture
	 * 
	 * @param stitch
	 *            Whether need to do stitching or not.
	 * @param keepRenderer
	 *            Whether keep current 3D renderer or not.
	 */
	private void stopCapture(boolean stitch, boolean keepRenderer)
	{
		// Acts in the four active states; in Stopping or Stopped it only logs. Pending
		// save-screen, take-picture and timeout messages are cancelled first, so none fires after
		// the stop.
		switch (m_UIState)
		{
			case WaitingDeviceRotationReady:
			case Ready:
			case Capturing:
			case WaitingControllerReady:
				LOG.W(TAG, "stopCapture(" + stitch + ", "+ keepRenderer +")");
				
				this.removeMessages(MSG_RESET_SAVE_SCREEN);
				this.removeMessages(MSG_TAKE_PICTURE);
				this.stopCaptureTimer();
				
				// release renderer and sensors before asking controller to stop
				if (!keepRenderer)
				{
					this.stopRenderer();
					this.sendAsyncMessage(MSG_UNREGISTER_SENSOR); //send Async first, then stop2DPreviewFilter
					this.stop2DPreviewFilter();
				}
				
				// Stopping is set before the controller is asked, so its MSG_CAPTURE_STOPPED reply
				// finds the state onCaptureStopped expects.
				this.changeUIStateTo(PanoramaPlusUIState.Stopping);
				
				// stop capture on controller
				this.sendMessage(m_Controller, 10004, stitch ? 1 : 0, 0, null);
				break;
				
			case Stopping:
				LOG.W(TAG, "stopCapture() - Invalid state: " + m_UIState);
				break;
			default:
				LOG.W(TAG, "stopCapture() - Invalid state: " + m_UIState);
				break;
		}
	}


	/**
	 * Stop capture
	 */
	private void stopCapture()
	{
		// Stitching is requested only when a capture handle exists; a stop before
		// MSG_CAPTURE_STARTED arrives passes stitch as false.
		if (m_CaptureHandle == null)
			this.stopCapture(false, false);
		else
			this.stopCapture(true, false);
	}

	
	
	/**
	 * Called when panorama+ capture(including stitching) is completed.
	 */
	private void onCaptureCompleted()
	{
		// Without a capture handle nothing is reset, which keeps the frame data of a capture that
		// never started.
		if (m_CaptureHandle == null)
		{
			LOG.W(TAG, "onCaptureCompleted() - No capture handle");
			return;
		}
		LOG.V(TAG, "onCaptureCompleted() - Start");
		
		// reset frame status
		m_CapturedFrameCount = 0;
		m_DeviceRotation = null;
		m_FramesByIndex = null;
		m_FramesByPosition = null;

		// dismiss stitching progress dialog
		if (m_StitchingProgressDialog != null)
		{
			m_StitchingProgressDialog.dismiss();
			m_StitchingProgressDialog = null;
		}

		// complete taking panorama+ picture
		this.getCameraActivity().completeTakingPicture(m_CaptureHandle);
		// The handle is cleared after completeTakingPicture, so later frame callbacks are
		// rejected.
		m_CaptureHandle = null;
		
		// disable capture again until next auto start
			HTCCamera cameraActivity = getCameraActivity();

			if (m_DisableCaptureHandle != null)
				cameraActivity.enableCapture(m_DisableCaptureHandle);

			// Capture is disabled again only while the mode is still active; after exit the handle
			// stays null.
			m_DisableCaptureHandle = (isPanoramaPlusActive.getValue().booleanValue() ? cameraActivity.disableCapture("Panorama+ UI") : null);
		
		// refresh preview
		this.refreshPreview();
		
		LOG.V(TAG, "onCaptureCompleted() - End");
	}
	
	
	/**
	 * Called when panorama+ capture started(native side is already ready)
	 */
	private void onCaptureStarted(CaptureHandle handle)
	{
		// Starts the screen-save reset loop and the capture timeout, and stores the handle that
		// decides stitching and frame acceptance.
		LOG.V(TAG, "onCaptureStarted()");

		
		this.resetSaveScreen();
		this.resetCaptureTimer();
		m_CaptureHandle = handle;

	}
	
	
	/**
	 * Called when panorama+ capture stopped(stitching should be started)
	 * 
	 * @param stitch
	 *            Whether stitching should be processed or not.
	 */
	private void onCaptureStopped(boolean stitch)
	{
		if (isPanoramaPlusActive.getValue().booleanValue())
		{
			//
			switch (m_UIState)
			{
				case Stopping:
					// Only a stop that passed through stopCapture is accepted. The cancel button
					// is hidden in both the stitch and no-stitch cases.
					LOG.V(TAG, "onCaptureStopped()");
					
					// switch state
					this.changeUIStateTo(PanoramaPlusUIState.Stopped);
					
					// hide cancel button
					this.showCancelButton(false, true);
					
					// show progress dialog
					if (stitch)
					{
						// create progress dialog
						if (m_DialogManager != null)
						{
							m_StitchingProgressDialog = new HtcProgressDialog(this.getCameraActivity())
							{
								@Override
								public boolean dispatchTouchEvent(MotionEvent ev)
								{
									// Returning true consumes every touch on the dialog, and
									// together with the non-cancelable settings the dialog stays
									// until onCaptureCompleted dismisses it.
									return true;
								};
							};
							m_StitchingProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							// The maximum of 100 matches the percentage passed to
							// onStitchingProgress.
							m_StitchingProgressDialog.setMax(100);
							m_StitchingProgressDialog.setTitle(R.string.panorama_plus_stitching_images);
							m_StitchingProgressDialog.setProgressNumberFormat("");
							m_StitchingProgressDialog.setCancelable(false);
							m_StitchingProgressDialog.setCanceledOnTouchOutside(false);
							m_DialogManager.showDialog(m_StitchingProgressDialog);
						}
						else
						{
							LOG.E(TAG, "onCaptureStopped() - No IRotateDialogManager interface");
						}
						
						// Notification results of taking photo is not ready.
						
						this.getCameraActivity().notifyProcessingTakenPictures();
						
						// After a stitched capture, the next engine preparation shows the
						// how-to-start hint again.
						m_NeedShowHowToStart = true;
					}
					
					break;

				default:
					LOG.W(TAG, "onCaptureStopped() - Invalid state: " + m_UIState);
					break;
			}
		}
	}
	
	
	private void onControllerOrientationReady(){
		LOG.V(TAG, "onControllerOrientationReady()");
		// Readiness only advances the state from WaitingControllerReady; in any other state it is
		// ignored.
		if(m_UIState.equals(PanoramaPlusUIState.WaitingControllerReady)){
			this.changeUIStateTo(PanoramaPlusUIState.WaitingDeviceRotationReady);
		}
	}

	/**
	 * Called when device rotation changed.
	 * 
	 * @param rotation
	 * @param elevation
	 * @param roll
	 */
	private void onDeviceRotationChanged(double rotation, double elevation, double roll)
	{
		// Rotations are ignored until the sensors are registered; each reading drives state
		// changes, auto-start, abort, orientation and aiming.
		if (m_IsSensorStarted)
		{
			long currentTime = System.nanoTime();
			if ((currentTime - m_LastTimeDumpDeviceRotation) > DUMP_SENSOR_DURATION)
			{
				m_LastTimeDumpDeviceRotation = currentTime;
				LOG.V(TAG, "onDeviceRotationChanged()- rotation: ", rotation, ", elevation: ", elevation, ", roll: ", roll);
			}
			
			switch (m_UIState)			
			{	
				case WaitingDeviceRotationReady:
					// Any non-zero elevation moves the state to Ready; the values themselves are
					// not stored yet.
					if(elevation != 0){
						this.changeUIStateTo(PanoramaPlusUIState.Ready);
					}
					break;
				case Capturing:
				case Ready:
					// update device rotation
					if (m_DeviceRotation == null)
						m_DeviceRotation = new DeviceRotation();
					m_DeviceRotation.rotation = (float)rotation;
					m_DeviceRotation.elevation = (float)elevation;
					m_DeviceRotation.roll = (float)roll;

					if (this.getCameraActivity().takingPictureState.getValue() == TakingPictureState.Ready)
					{
						// Auto-start happens only before any frame exists. For example, an
						// elevation of 2.0 posts MSG_TAKE_PICTURE with a 900 delay unless one is
						// pending, and a later 4.0 removes it.
						if (m_CapturedFrameCount == 0 && elevation != 0L)
						{
							if ((elevation > -3 && elevation < 3))
							{
								if (!this.hasMessages(MSG_TAKE_PICTURE))
									this.sendMessage(this, MSG_TAKE_PICTURE, TAKE_PICTURE_DELAY, true);
							}
							else
							{
								if (this.hasMessages(MSG_TAKE_PICTURE))
									this.removeMessages(MSG_TAKE_PICTURE);
							}
						}
					}
					else if (this.getCameraActivity().takingPictureState.getValue() == TakingPictureState.TakingPicture)
					{
						if(m_UIState.equals(PanoramaPlusUIState.Capturing)){
							// During the first frame, tilting past 6 either way aborts without
							// stitching; for example, -7 stops the capture while -5 does not.
							if ((elevation < -6 || elevation > 6 ) && m_CapturedFrameCount == 0 ){
								this.stopCapture(false, false);
							}
						}
					}


					//update Angle
					if (this.getCameraActivity().takingPictureState.getValue() == TakingPictureState.Ready)
					{
						// Orientation follows the device only while Ready, through the 500-delay
						// debounced path.
						updateCurrentDeviceOrientation(false);
					}

					// update current aimed frame
					if (updateCurrentAimedFrame())
						this.refreshPreview();
					break;
					
			}
		}
	}
	
	
	/**
	 * Called when a frame captured.
	 * 
	 * @param frameIndex
	 *            The index of frame been captured.
	 */
	private void onFrameCaptured(int frameIndex)
	{
		// Frames are accepted only while capturing, with frame data set up, a valid index and the
		// 2D filter still running. Anything else is logged and dropped.
		if (m_CaptureHandle == null)
			LOG.E(TAG, "onFrameCaptured() - Not capturing");
		else if (m_FramesByIndex == null)
			LOG.E(TAG, "onFrameCaptured() - No frame information");
		else if (frameIndex < 0 || frameIndex >= m_FramesByIndex.length)
			LOG.E(TAG, "onFrameCaptured() - Invalid frame index : " + frameIndex);
		else if (!m_Is2DFilterStarted )
			LOG.E(TAG, "onFrameCaptured() - Already stopped");
		else
		{
			LOG.V(TAG, "onFrameCaptured(", frameIndex, ")");
			m_CapturedFrameCount++;
			m_FramesByIndex[frameIndex].state = PanoramaFrameState.Captured;

			// The timer is restarted only if it is still pending, so once stopCapture has removed
			// it no new timeout is posted.
			if (this.hasMessages(MSG_CAPTURE_TIMEOUT))
				this.resetCaptureTimer();
			if (m_CapturedFrameCount == 1)
			{
				// The first captured frame is marked so updateNavigationBitmap centres the map on
				// it.
				m_FramesByIndex[frameIndex].isFirstFrame = true;
				this.showCancelButton(true, true);
			}
			else if ( m_CapturedFrameCount == 2)
			{
			}
			this.refreshPreview();
		}

	}
	
	
	/**
	 * Called when frame's state changed.
	 * 
	 * @param frameIndex
	 *            The index of frame.
	 * @param state
	 *            New frame state.
	 */
	private void onFrameStateChanged(int frameIndex, PanoramaFrameState state)
	{
		// Same guards as onFrameCaptured, except that a state change is accepted after the 2D
		// filter stops.
		if (m_CaptureHandle == null)
			LOG.E(TAG, "onFrameStateChanged() - Not capturing");
		else if (m_FramesByIndex == null)
			LOG.E(TAG, "onFrameStateChanged() - No frame information");
		else if (frameIndex < 0 || frameIndex >= m_FramesByIndex.length)
			LOG.E(TAG, "onFrameStateChanged() - Invalid frame index : " + frameIndex);
		else
		{
			LOG.V(TAG, "onFrameStateChanged(index = ", frameIndex, ", state = ", state, ")");
			m_FramesByIndex[frameIndex].state = state;
			this.refreshPreview();
		}
	}


	/**
	 * The timestamp is taken before waiting for the controller's UI engine lock. Values are
	 * dropped unless checkEngine accepts the current engine pointer.
	 */
	private void onSensorValuesChanged(int sensor, float[] values)
	{
		// TODO : remove lock here
		long startTime = System.nanoTime();
		
		synchronized (m_Controller.getUIEngineLock())
		{
			if (m_Controller.checkEngine(m_NativeEngine))
			{
				m_Controller.updateSensorValues(sensor, values, startTime);
			}
		}

	}
	
	
	/**
	 * Called when stitching progress changed.
	 * 
	 * @param progress
	 *            Current progress percentage.
	 */
	private void onStitchingProgress(int progress)
	{
		// Progress is ignored when no dialog exists, for example when no rotate dialog manager was
		// linked.
		LOG.V(TAG, "onStitchingProgress() - Progress: " + progress);
		
		if (m_StitchingProgressDialog != null)
			m_StitchingProgressDialog.setProgress(progress);
	}


	/**
	 * Called when review image created.
	 * @param reviewBitmap
	 */
	private void onReviewImageCreated(Bitmap reviewBitmap)
	{
		// The bitmap is recycled at once when it will not be shown. A shown bitmap is owned here
		// until showReviewScreen(false) recycles it.
		if (getCameraActivity().isIdleOrPaused() || !isPanoramaPlusActive.getValue().booleanValue() || !m_IsUISetup)
		{
			LOG.W(TAG, "onReviewImageCreated() - No need to show review now");
			if (reviewBitmap != null)
				reviewBitmap.recycle();
		}
		else if (reviewBitmap == null)
		{
			LOG.W(TAG, "onReviewImageCreated() - Bitmap is null");
		}
		else
		{
			LOG.V(TAG, "onReviewImageCreated()");
			m_ReviewBitmap = reviewBitmap;
			m_ReviewImageView.setImageBitmap(m_ReviewBitmap);
		}
	}


	/**
	 * Refresh camera preview.
	 */
	private void refreshPreview()
	{
		// Invalidation makes the overlay raise EVENT_DRAW_OVERLAY, which reaches drawPreview
		// through m_DrawPreviewFilterHandler.
		if (m_PreviewOverlay != null)
			m_PreviewOverlay.invalidateOverlay();
	}
	
	/**
	 * Runs on each overlay draw. The viewfinder corners depend on the GL renderer handle, and the
	 * navigation map depends on captured frames and a known device rotation.
	 */
	private void drawPreview(DrawCameraPreviewOverlayEventArgs e)
	{
		//Draw viewfinder
		if (CloseableHandle.isValid(m_RendererHandle))
		{
			//set paint
			gsResetPaint();
			//set line color
			m_Paint.setColor(Color.WHITE);
			//set style
			m_Paint.setStyle(Style.STROKE);
			//set stroke width
			m_Paint.setStrokeWidth(m_VfStrokeWidth);
			//set stroke
			m_Paint.setStrokeJoin(Join.MITER);
			
			// Each group of three vertices is one corner mark. For example, with left 100, top 50
			// and line length 20, the first path is (100,70) to (100,50) to (120,50).
			for (int i = 0; i < m_VfVertices.length; i += 3)
			{
				Path path = new Path();
				path.moveTo(m_VfVertices[i  ].x, m_VfVertices[i  ].y);
				
				path.lineTo(m_VfVertices[i+1].x, m_VfVertices[i+1].y);
				
				path.lineTo(m_VfVertices[i+2].x, m_VfVertices[i+2].y);
				
				e.canvas.drawPath(path, m_Paint);
			}
		}
		
		//Draw navigation map
		if (m_CapturedFrameCount > 0 && m_DeviceRotation != null)
		{		
			// update navigation map
			updateNavigationBitmap();
			
			//set map location (orientation 0: landscape, otherwise reverse landscape)
			Matrix matrix = new Matrix();
			// The rotation and offset that place the map at the screen corner depend on UI
			// landscape mode and on whether orientation is 0. In landscape at orientation 1, the
			// 180 degree turn is offset by width and height so the map lands back inside the
			// margin.
			if (UIRotation.isLandscapeMode())
			{
				if (m_CurrentDeviceOrientation == 0)
				{
					matrix.setRotate(0.0f);
					matrix.postTranslate(m_NaviRectMargin, m_NaviRectMargin);
				}
				else
				{
					matrix.setRotate(180.0f);
					matrix.postTranslate(m_NaviRectWidth + m_NaviRectMargin, m_NaviRectHeight + m_NaviRectMargin);
				}
			}
			else
			{
				if (m_CurrentDeviceOrientation == 0)
				{
					matrix.setRotate(-90.0f);
					matrix.postTranslate(DisplayDevice.SCREEN_HEIGHT - m_NaviRectMargin, m_NaviRectMargin);
				}
				else
				{
					matrix.setRotate(90.0f);
					matrix.postTranslate(DisplayDevice.SCREEN_HEIGHT - m_NaviRectHeight - m_NaviRectMargin, m_NaviRectWidth + m_NaviRectMargin);
				}
			}
			
			//set paint
			gsResetPaint();
			
			//draw navigation bitmap
			e.canvas.drawBitmap(m_NaviBitmap, matrix, m_Paint);
		}
	}
	
	
	/**
	 * The bitmap is cleared and rebuilt from frame states on every call. Captured frames are
	 * filled, the aimed frame is highlighted, and row boundaries next to captured or ready frames
	 * get lines.
	 */
	private void updateNavigationBitmap()
	{
		m_NaviBitmap.eraseColor(Color.TRANSPARENT);
		
		//
		float left = m_NaviRectWidth;
		float right = 0.0f;
		float centerX = m_NaviRectWidth/2;
		// Starts large so the loop leaves the narrowest column width. For example, a width of 200
		// with rows of 8 and 5 columns gives 25.
		float frameWidth = 100000;
		int rowNum = m_FramesByPosition.length;
		int colNum = 0;
		int maxColNum = 0;
		// One line per row boundary, so 3 rows give 4 candidate lines.
		int lineNum = rowNum + 1;
		boolean[] drawLine = new boolean[lineNum];
		
		//
		float frameHeight = m_NaviRectHeight / rowNum;
		
		for (int i = 0; i < rowNum; i++)
		{
			colNum = m_FramesByPosition[i].length;
			float curFrameWidth = m_NaviRectWidth / colNum;
			if (curFrameWidth < frameWidth)
				frameWidth = curFrameWidth;
			if (colNum > maxColNum)
				maxColNum = colNum;
			for (int j = 0; j < colNum; j++)
			{
				//get current frame rect
				Rect frameRect = new Rect((int)(curFrameWidth * j) + 1,
										  (int)(frameHeight * i) + 1,
										  (int)(curFrameWidth * (j + 1)) - 1,
										  (int)(frameHeight * (i + 1) + 1));
				
				// Draw captured or ready to capture frame as background
				if (m_FramesByPosition[i][j].state == PanoramaFrameState.Captured)
				{
					// Centres the line span on the first captured frame; without one, the map
					// centre is used.
					if (m_FramesByPosition[i][j].isFirstFrame)
						centerX = frameRect.centerX();
					if (frameRect.left < left)
						left = frameRect.left;
					if (frameRect.right > right)
						right = frameRect.right;
					drawLine[i] = true;
					drawLine[i + 1] = true;
					gsResetPaint();
					m_Paint.setColor(m_NaviCapturedColor);
					m_Paint.setStyle(Style.FILL);
					m_Paint.setStrokeWidth(2);
					// The first and last columns are trimmed by one pixel on their outer edge.
					if (j == 0)
						m_NaviCanvas.drawRect(new Rect(frameRect.left + 1, frameRect.top, frameRect.right, frameRect.bottom), m_Paint);
					else if (j == colNum - 1)
						m_NaviCanvas.drawRect(new Rect(frameRect.left, frameRect.top, frameRect.right - 1, frameRect.bottom), m_Paint);
					else
						m_NaviCanvas.drawRect(new Rect(frameRect.left, frameRect.top, frameRect.right, frameRect.bottom), m_Paint);
				}
				else if (m_FramesByPosition[i][j].state == PanoramaFrameState.ReadyToCapture)
				{
					drawLine[i] = true;
					drawLine[i + 1] = true;
				}
				
				// Draw current frame as highlighted background 
				if (m_FramesByPosition[i][j] == this.m_CurrentAimedFrame)
				{
					gsResetPaint();
					m_Paint.setColor(m_NaviHoverColor);
					m_Paint.setStyle(Style.FILL);
					m_Paint.setStrokeWidth(2);
					m_NaviCanvas.drawRect(new Rect(frameRect.left, frameRect.top, frameRect.right, frameRect.bottom), m_Paint);
				}
			}
		}
		
		// Normalize left and right
		float startX = centerX - 2.5f * frameWidth;
		// The default line span is five frames wide around centerX. For example, centerX 112 and
		// frameWidth 25 give 49.5 to 174.5.
		float stopX = centerX + 2.5f * frameWidth;
		if (left > startX)
			left = startX;
		if (right < stopX)
			right = stopX;
		// The span grows in whole-frame steps until it covers the captured extent. For example, a
		// left of 26 moves startX from 49.5 to 24.5, which rounds to 25, then clamps at 0.
		while (startX > left && (startX - left) > 1)
			startX -= frameWidth;
		startX = Math.round(startX);
		if (startX < 0)
			startX = 0;
		while (stopX < right && (right - stopX) > 1)
			stopX += frameWidth;
		stopX = Math.round(stopX);
		if (stopX > m_NaviRectWidth)
			stopX = m_NaviRectWidth;
		
		// Draw lines
		for (int i = 0; i < lineNum; i++)
		{
			if (drawLine[i])
			{
				gsResetPaint();
				m_Paint.setColor(m_NaviLineColor);
				m_Paint.setStyle(Style.STROKE);
				m_Paint.setStrokeWidth(2);
				// Lines sit one pixel below each boundary. The canvas is two pixels taller than
				// the map, so the bottom line at map height plus 1 still fits.
				m_NaviCanvas.drawLine(startX, frameHeight * i + 1.0f, stopX, frameHeight * i + 1.0f, m_Paint);
			}
		}
	}
	
	
	/**
	 * The shared Paint is reset before each use, so colour, style and stroke from an earlier draw
	 * do not carry over.
	 */
	private void gsResetPaint()
	{
		if (m_Paint == null)
			m_Paint = new Paint();
		else
			m_Paint.reset();
	}
	
	
	/**
	 * The first frame whose ranges contain the current rotation wins. When no frame matches, the
	 * previous aim is kept and false is returned. m_DeviceRotation must be set, which
	 * onDeviceRotationChanged does before calling this.
	 */
	private boolean updateCurrentAimedFrame()
	{
		boolean changed = false;
		if (m_FramesByPosition != null)
		{
			int rowNum = m_FramesByPosition.length;
			for (int i = 0; i < rowNum; i++)
			{
				int columnNum = m_FramesByPosition[i].length;
				for (int j = 0; j < columnNum; j++)
				{
					boolean isAim = false;
					if (m_DeviceRotation.elevation >= m_FramesByPosition[i][j].elevationBottom &&
						m_DeviceRotation.elevation < m_FramesByPosition[i][j].elevationTop)
					{
						if (m_FramesByPosition[i][j].rotationRight > m_FramesByPosition[i][j].rotationLeft)
						{
							if (m_DeviceRotation.rotation >= m_FramesByPosition[i][j].rotationLeft &&
								m_DeviceRotation.rotation < m_FramesByPosition[i][j].rotationRight)
								isAim = true;
						}
						else
						{
							// When the right bound is not above the left, the range wraps past
							// 360. For example, left 340 and right 20 match rotations 350 and 10
							// but not 30.
							if ((m_DeviceRotation.rotation >= m_FramesByPosition[i][j].rotationLeft && m_DeviceRotation.rotation < 360.0f) ||
								(m_DeviceRotation.rotation >= 0 && m_DeviceRotation.rotation < m_FramesByPosition[i][j].rotationRight))
								isAim = true;
						}
					}
					if (isAim)
					{
						if (m_CurrentAimedFrame != m_FramesByPosition[i][j])
						{
							m_CurrentAimedFrame = m_FramesByPosition[i][j];
							changed = true;
						}
						return changed;
					}
				}
			}
		}
		return changed;
	}


	/**
	 * Setup frame informations
	 * 
	 * @param totalFrameCount
	 *            Total frame count.
	 * @param frames
	 *            All frames specified by position(for setup UI).
	 */
	private void setupFrameInfos(int totalFrameCount, PanoramaFrame[][] frames)
	{
		// Every frame's index must lie below totalFrameCount, or the array store fails.
		LOG.V(TAG, "setupFrameInfos() - Total frame count : ", totalFrameCount);
		
		//
		m_FramesByIndex = new PanoramaFrame[totalFrameCount];
		for (int i = frames.length - 1; i >= 0; i--)
		{
			PanoramaFrame[] framesOfLevel = frames[i];
			for (int j = framesOfLevel.length - 1; j >= 0; j--)
			{
				m_FramesByIndex[framesOfLevel[j].index] = framesOfLevel[j];
			}
		}
		m_FramesByPosition = new PanoramaFrame[frames.length][];
		for (int i=0; i<m_FramesByPosition.length; i++)
		{
			m_FramesByPosition[i] = new PanoramaFrame[frames[i].length];
			// Each row is rotated so input column 0 lands near the middle. For 8 columns,
			// firstIndex is round(4.0)-1 = 3, so j=0 goes to slot 3 and j=5 wraps to slot 0. For 5
			// columns, round(2.5)-1 = 2.
			int firstIndex = Math.round(m_FramesByPosition[i].length / 2.0f) - 1;
			for (int j=0; j<m_FramesByPosition[i].length; j++)
			{
				int shiftIndex = j + firstIndex;
				if (shiftIndex >= m_FramesByPosition[i].length)
					shiftIndex -= m_FramesByPosition[i].length;
				m_FramesByPosition[i][shiftIndex] = frames[i][j];
			}
		}
	}
	
	
	/**
	 * Setup UI.
	 */
	private void setupUI()
	{
		if (m_IsUISetup)
		{
			// resume UI
			if (m_BaseView != null)
			{
				LOG.V(TAG, "setupUI() - Set view visible");
				m_BaseView.setVisibility(View.VISIBLE);
				m_FullScreenBaseView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// Both view stubs are inflated only once, since m_IsUISetup stops later calls from
			// reaching here.
			m_BaseView = ((ViewStub)this.getCameraActivity().getCaptureUiContainer().findViewById(R.id.panorama_plus_view)).inflate();
			m_FullScreenBaseView = ((ViewStub)this.getCameraActivity().getFullScreenCaptureUiContainer().findViewById(R.id.panorama_plus_full_view)).inflate();
			m_ArrowsContainer = m_FullScreenBaseView.findViewById(R.id.panorama_plus_arrows_container);
			m_ReviewImageContainer = (RotateRelativeLayout) m_FullScreenBaseView.findViewById(R.id.panorama_plus_review_image_container);
			m_ReviewImageView = (ImageView) m_FullScreenBaseView.findViewById(R.id.panorama_plus_review_image);
			// setup shutter bar
			m_ShutterBar = m_BaseView.findViewById(R.id.panorama_plus_shutter_bar);
			m_CancelBtn = (CaptureBarButton) m_ShutterBar.findViewById(R.id.panorama_plus_cancel_btn);

			m_CancelBtn.setIconResource(R.drawable.common_circle_pressed);
			m_CancelBtn.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					switch (event.getAction())
					{
						// Lifting a finger stops the capture. Returning false leaves the button's
						// own touch handling in place.
						case MotionEvent.ACTION_UP:
							stopCapture();
							break;
					}
					return false;
				}
			});

			m_Paint = new Paint();

			// Setup navigation default value
			m_NaviRectWidth = getDimension(R.dimen.panoramaplus_navigation_rect_width);
			m_NaviRectHeight = getDimension(R.dimen.panoramaplus_navigation_rect_height);
			m_NaviRectMargin = getDimension(R.dimen.panoramaplus_navigation_rect_margin);
			m_NaviCanvasWidth = (int)m_NaviRectWidth;
			// Two extra pixels make room for the row lines, which sit one pixel below each
			// boundary.
			m_NaviCanvasHeight = (int)(m_NaviRectHeight + 2);
			m_NaviHoverColor = ColorMultiplyRenderer.getCategoryColor(this.getCameraActivity());
			m_NaviCapturedColor = getColor(R.color.panorama_plus_navigation_captured_color);
			m_NaviLineColor = getColor(R.color.panorama_plus_navigation_line_color);
			
			// Create navigation bitmap
			m_NaviBitmap = Bitmap.createBitmap(m_NaviCanvasWidth, m_NaviCanvasHeight, Bitmap.Config.ARGB_8888);
			m_NaviCanvas = new Canvas(m_NaviBitmap);

			// Setup viewfinder rect
			m_VfRectWidth = getDimension(R.dimen.panoramaplus_viewfinder_rect_width);
			m_VfRectHeight = getDimension(R.dimen.panoramaplus_viewfinder_rect_height);
			
			m_VfLineLength = getDimension(R.dimen.panoramaplus_viewfinder_line_length);

			// Compute viewfinder center
			int centerX = 0;
			int centerY = 0;
			// Without a viewfinder, the corners are laid out around (0,0).
			if (m_Viewfinder != null)
			{
				Rect previewBounds = m_Viewfinder.getProperty(IViewfinder.PROPERTY_PREVIEW_BOUNDS);
				centerX = previewBounds.centerX();
				centerY = previewBounds.centerY();
			}

			// Compute viewfinder four boundaries
			if (UIRotation.isLandscapeMode())
			{
				m_VfLeft = centerX - m_VfRectWidth / 2;
				m_VfTop = centerY - m_VfRectHeight / 2;
				m_VfRight = centerX + m_VfRectWidth / 2;
				m_VfBottom = centerY + m_VfRectHeight / 2;
			}
			else
			{
				// In portrait, the rectangle's width dimension runs vertically, so the centre
				// coordinates are applied to swapped axes.
				m_VfTop = centerX - m_VfRectWidth / 2;
				m_VfLeft = centerY - m_VfRectHeight / 2;
				m_VfBottom = centerX + m_VfRectWidth / 2;
				m_VfRight = centerY + m_VfRectHeight / 2;
			}

			// Generate viewfinder vertices
			m_VfVertices = new PointF[]
			{ new PointF(m_VfLeft,                   m_VfTop + m_VfLineLength),
			  new PointF(m_VfLeft,                   m_VfTop),
			  new PointF(m_VfLeft + m_VfLineLength,  m_VfTop),
			  new PointF(m_VfRight - m_VfLineLength, m_VfTop),
			  new PointF(m_VfRight,                  m_VfTop),
			  new PointF(m_VfRight,                  m_VfTop + m_VfLineLength),
			  new PointF(m_VfRight,                  m_VfBottom - m_VfLineLength),
			  new PointF(m_VfRight,                  m_VfBottom),
			  new PointF(m_VfRight - m_VfLineLength, m_VfBottom),
			  new PointF(m_VfLeft + m_VfLineLength,  m_VfBottom),
			  new PointF(m_VfLeft,                   m_VfBottom),
			  new PointF(m_VfLeft,                   m_VfBottom - m_VfLineLength) };

			//set stroke width
			m_VfStrokeWidth = getDimension(R.dimen.panoramaplus_viewfinder_stroke_width);

			m_IsUISetup = true;
		}
	}

	/**
	 * Show what to do when first time into PanoramaPlus mode.
	 */
	private void showArrows()
	{
		showUI(this.m_LeftArrow,   true, true);
		showUI(this.m_TopArrow,    true, true);
		showUI(this.m_RightArrow,  true, true);
		showUI(this.m_BottomArrow, true, true);
		((AnimationDrawable)(this.m_LeftArrow.getDrawable())).start();
		((AnimationDrawable)(this.m_TopArrow.getDrawable())).start();
		((AnimationDrawable)(this.m_RightArrow.getDrawable())).start();
		((AnimationDrawable)(this.m_BottomArrow.getDrawable())).start();
	}


	/**
	 * Show the image that will be saved.
	 * @param show
	 */
	private void showReviewScreen(boolean show) 
	{
		// The container takes the current UI rotation before showing. Hiding also detaches and
		// recycles the stored review bitmap.
		LOG.V(TAG, "showReviewScreen() - visible=", show);
		
		if (show)
		{
			this.m_ReviewImageContainer.setRotation(getUIRotation());
			showUI(this.m_ReviewImageContainer,true,false);
			showUI(this.m_ReviewImageView,true,true);
		}
		else
		{
			showUI(this.m_ReviewImageContainer,false,false);
			showUI(this.m_ReviewImageView,false,true);
			this.m_ReviewImageView.setImageBitmap(null);
			if (m_ReviewBitmap != null)
			{
				m_ReviewBitmap.recycle();
				m_ReviewBitmap = null;
			}
		}
	}

	
	
	/**
	 * Show/Hide Cancel Button.
	 */
	private void showCancelButton(boolean show, boolean animation)
	{
		// The button is rotated to the current UI rotation before the bar appears. Its tag is null
		// after the show animation ends and false while hiding.
		if (show)
		{
			// rotate buttons
			rotateView(m_CancelBtn, getUIRotation());
			
			//
			showUI(this.m_ShutterBar, true, animation, new Runnable()
			{
				@Override
				public void run()
				{
					m_CancelBtn.setTag(null);
				}
			});
		}
		else
		{

			this.m_CancelBtn.setTag(false);
			showUI(this.m_ShutterBar, false, animation);
		}
	}



	/**
	 * Show hint toast for the first time user start panorama.
	 */
	private void showShutterHintToast()
	{
		// Earlier hint toasts are closed first, so at most one of them is open.
		if (m_BubbleToastManager != null)
		{
			// hide previous hint toast
			this.hideHintToast();

			// show new hint toast
			LOG.V(TAG, "showShutterHintToast()");
			m_ShutterToastHandle = m_BubbleToastManager.showBubbleToast(R.string.how_to_start_panorama_plus);
		}
	}


	/**
	 * Show hint toast to let user know how to aim the following frames.
	 */
	private void showAimingHintToast()
	{
		if (m_BubbleToastManager != null)
		{
			LOG.V(TAG, "showAimingHintToast()");
			m_AimingToastHandle = m_BubbleToastManager.showBubbleToast(R.string.how_to_start_panorama_plus_aiming);
		}
	}


	
	/**
	 * Show What to do first when first time into PanoramaPlus mode.
	 */
	private void showHowToStartToast()
	{
		// Only one how-to-start toast is kept; a second call while the handle is held does
		// nothing.
		if (m_BubbleToastManager != null && m_HowToStartToastHandle == null)
		{
			LOG.V(TAG, "showHowToStartToast()");
			m_HowToStartToastHandle = m_BubbleToastManager.showBubbleToast(R.string.how_to_start_panorama_plus, 2);
		}
	}


	/**
	 * Show error message when out of memory.
	 */
	private void showMemoryErrorToast()
	{
		// Called only from handleCaptureError for the memory allocation code.
		if (m_ToastManager != null)
		{
			LOG.V(TAG, "showMemoryErrorToast()");
			m_ToastManager.showToast(R.string.unable_capture_panorama_photo);
		}
	}
		
	
	/**
	 * hide arrows.
	 */
	private void hideArrows()
	{
		m_LeftArrow.setVisibility(View.GONE);
		((AnimationDrawable)(m_LeftArrow.getDrawable())).stop();
		m_TopArrow.setVisibility(View.GONE);
		((AnimationDrawable)(m_TopArrow.getDrawable())).stop();
		m_RightArrow.setVisibility(View.GONE);
		((AnimationDrawable)(m_RightArrow.getDrawable())).stop();
		m_BottomArrow.setVisibility(View.GONE);
		((AnimationDrawable)(m_BottomArrow.getDrawable())).stop();
	}
	
	
	/**
	 * hide hint toast.
	 */
	private void hideHintToast()
	{
		// Closes each held hint toast and clears its handle; the how-to-start toast has its own
		// handle and is not touched here.
		if (m_BubbleToastManager != null)
		{
			LOG.V(TAG, "hideHintToast()");
			
			if (m_ShutterToastHandle != null)
			{
				m_BubbleToastManager.closeBubbleToast(m_ShutterToastHandle);
				m_ShutterToastHandle = null;
			}
			if (m_AimingToastHandle != null)
			{
				m_BubbleToastManager.closeBubbleToast(m_AimingToastHandle);
				m_AimingToastHandle = null;
			}
			if (m_RollCenterToastHandle != null)
			{
				m_BubbleToastManager.closeBubbleToast(m_RollCenterToastHandle);
				m_RollCenterToastHandle = null;
			}
		}
	}
	
	
	/**
	 * hide Aiming hint toast.
	 */
	private void hideAimingHintToast()
	{
		if (m_BubbleToastManager != null)
		{
			LOG.V(TAG, "hideAimingHintToast()");
			
			if (m_AimingToastHandle != null)
			{
				m_BubbleToastManager.closeBubbleToast(m_AimingToastHandle);
				m_AimingToastHandle = null;
			}
		}
	}
		
	
	/*
	 * Remove how to start hint.
	 */
	private void hideHowToStartToast()
	{
		// Guarded by the handle, so the timed message and exit can both call this without closing
		// twice.
		if (m_BubbleToastManager != null && m_HowToStartToastHandle != null )
		{
			LOG.V(TAG, "hideHowToStartToast()");
			m_BubbleToastManager.closeBubbleToast(m_HowToStartToastHandle);
			m_HowToStartToastHandle = null;
		}
	}


	/**
	 * Called when want to reset secreen saver timer.
	 */
	private void resetSaveScreen()
	{
		// Reposts itself every 25000 while the mode is active, keeping the screen saver timer
		// reset. stopCapture and exit remove the pending message.
		LOG.W(TAG, "resetSaveScreen()");
		if (this.isPanoramaPlusActive.getValue().booleanValue())
		{
			this.getCameraActivity().resetScreenSaveTimer();
			this.sendMessage(this, MSG_RESET_SAVE_SCREEN, 25000L);
		}
	}


	/**
	 * Update Device Orientation by Acc.Sense
	 * (orientation 0: landscape, 1: reverse landscape)
	 */
	private void updateCurrentDeviceOrientation(boolean now) 
	{
		// Decides landscape (0) or reverse landscape (1) from the device angle, using hysteresis
		// around the current value.
		if (m_UIRotationManager == null)
		{
			LOG.W(TAG, "updateCurrentDeviceOrientation() - NO UIRotationManager");
			return;
		}

		int deviceRotation = m_UIRotationManager.getAvailableDeviceOrientation();
		int newOrientaion = m_CurrentDeviceOrientation;
		switch (	m_CurrentDeviceOrientation )
		{
			case 0:
				// With P as the portrait angle, landscape flips to reverse only inside (P+20,
				// P+160). The unknown state uses the plain split [P, P+180). So P+10 gives 1 from
				// the unknown state but stays 0 from landscape.
				if (deviceRotation > (DEVICE_ORIENTATION_PORTRAIT + 20) && deviceRotation < (DEVICE_ORIENTATION_PORTRAIT + 160))
					newOrientaion = 1;
				break;
			case 1:
				if (deviceRotation < ((DEVICE_ORIENTATION_PORTRAIT + 340) % 360) && deviceRotation > (DEVICE_ORIENTATION_PORTRAIT + 200))
				newOrientaion = 0;
				break;
			default:
				if (deviceRotation >= DEVICE_ORIENTATION_PORTRAIT && deviceRotation < (DEVICE_ORIENTATION_PORTRAIT + 180))
					newOrientaion = 1;
				else 
					newOrientaion = 0;
				break;
		}

		//orientation changed
		if (now)
		{
			// The immediate path applies at once. The other path posts with a 500 delay, so only
			// an orientation that is still chosen when the message runs takes effect.
			this.applyDeviceOrientation(newOrientaion);
		}
		else 
		{	
			// send message for device orientation changed
			if (newOrientaion != m_NextDeviceOrientation)
			{
				this.sendMessage(this, MSG_APPLY_DEVICE_ORIENTATION, newOrientaion, 0, null, 500L, true);
				m_NextDeviceOrientation = newOrientaion;
			}
		}
	}


	/**
	 * Does nothing when the orientation is unchanged. Otherwise rotation is unlocked before
	 * locking because lockRotation ignores calls while a handle is held.
	 */
	private void applyDeviceOrientation(int newOrientaion) 
	{

		if (newOrientaion != m_CurrentDeviceOrientation)
		{
			LOG.V(TAG, "applyDeviceOrientation() - Apply new orientation");
			m_CurrentDeviceOrientation = newOrientaion;
			unlockRotation();
			lockRotation();
			this.notifyDeviceOrientationChanged();
		}
	}

	/**
	 * Notify device orientation changed 
	 * 
	 */
	private void notifyDeviceOrientationChanged()
	{
		// The current orientation goes to the controller in arg1, including -1 if none has been
		// decided.
		LOG.V(TAG, "notifyDeviceOrientationChanged() - Notify engine: ", m_CurrentDeviceOrientation);

		// device orientation changed message of controller
		this.sendMessage(m_Controller, 10006, m_CurrentDeviceOrientation, 0, null);
	}

	/**
	 * Orientation 1 locks to inverse landscape; 0 and -1 both lock to landscape.
	 */
	private void lockRotation()
	{
		if (m_UIRotationManager == null)
		{
			LOG.W(TAG, "lockRotation() - NO UIRotationManager");
			return;
		}
		
		if (m_UIRotationHandle != null)
		{
			LOG.W(TAG, "lockRotation() - Already locked");
		}
		else if (m_CurrentDeviceOrientation == 1)
		{
			LOG.V(TAG, "lockRotation() - Lock rotation: reverselandscape");
			m_UIRotationHandle = m_UIRotationManager.lockRotation("Panorama+", UIRotation.InverseLandscape);
		}
		else
		{
			LOG.V(TAG, "lockRotation() - Lock rotation: landscape");
			m_UIRotationHandle = m_UIRotationManager.lockRotation("Panorama+", UIRotation.Landscape);
		}
	}


	/**
	 * Releasing the handle lets the next lockRotation take the current orientation.
	 */
	private void unlockRotation()
	{
		if (m_UIRotationManager == null)
		{
			LOG.W(TAG, "unlockRotation() - NO UIRotationManager");
			return;
		}
		
		if (m_UIRotationHandle == null)
		{
			LOG.V(TAG, "unlockRotation() - No locked rotation");
		}
		else
		{
			LOG.V(TAG, "unlockRotation() - Unlock rotation");
			m_UIRotationManager.unlockRotation(m_UIRotationHandle);
			m_UIRotationHandle = null;
		}
	}
	
	
	/**
	 * Handle native capturing error
	 * @param errorCode
	 * 			Error code of native side
	 */
	private void handleCaptureError(int errorCode)
	{
		// Codes other than the two listed stop the capture without stitching and without a toast.
		LOG.E(TAG, "handleCaptureError() - Error code: " + errorCode);
		
		boolean stitch = false;
		switch(errorCode)
		{
			// Capture has already completed, should do stitching
			case 0x196:
				stitch = true;
				break;
				
			// Memory allocation failed, should show error message
			case 0x1A4:
				this.showMemoryErrorToast();
				break;
		}
		this.stopCapture(stitch, false);
	}

	/**
	 * (Re)Start capture timer
	 */
	private void resetCaptureTimer()
	{
		// When the timeout fires, stopCapture() ends the capture, stitching if a capture handle is
		// held. Each captured frame restarts the timer.
		LOG.V(TAG, "resetCaptureTimer() - Reset capture timer");
		this.sendMessage(this, MSG_CAPTURE_TIMEOUT, CAPTURE_TIMEOUT, true);
	}
	
	/**
	 * Stop capture timer
	 */
	private void stopCaptureTimer()
	{
		// Called by stopCapture, so a timeout cannot fire after a stop.
		LOG.V(TAG, "stopCaptureTimer() - Stop capture timer");
		this.removeMessages(MSG_CAPTURE_TIMEOUT);
	}
	
	//
	// NATIVE
	//

	private static native void DrawFrame(long drawHandler, long engineHandle);

	private static native boolean SetFrameIndicatorImage(int frameIndex, int imageSize, int imageMargin, byte[] imageData);

	/**
	 * Called from onEglContextDestroyed with the handle from CreatePanoramaUIRenderer.
	 */
	private static native void ClosePanoramaUIRenderer(long drawHandler);

	/**
	 * Called from onEglContextCreated; the returned value is stored in m_NativeUIRenderer and
	 * later passed to DrawFrame.
	 */
	private static native long CreatePanoramaUIRenderer(int glViewportWidth, int glViewportHeight, int uiRotation);
}
