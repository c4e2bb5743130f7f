/*
 * Runs the UI thread's side of dual-camera capture with three capture styles, Normal, HumanJoint
 * and HalfSplit. It enters and exits the mode, links to a DualCameraController taken from the
 * camera thread, and forwards state to that controller as numbered messages: split ratios, whether
 * an action screen is needed, the mask type, detected objects and camera switches. Its own
 * messages drive the capture lifecycle: a handle is recorded, a processing dialog is shown, review
 * textures are built on the GL thread, and completeCapture clears everything. The secondary
 * preview bound is computed per style and stored under m_PreviewBoundLock together with its
 * border, touch and resize rectangles, while texture-coordinate work is queued to the rendering
 * thread. initializeOverride must register its callbacks before enter, and enter links the
 * controller before it sets isDualCameraEnabled.
 */
package com.htc.camera2.dualcamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewStub;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraPreviewState;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.FocusEventArgs;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IBubbleToastManager;
import com.htc.camera2.ICaptureUIBlockManager;
import com.htc.camera2.IObjectTracker;
import com.htc.camera2.IProcessingDialogManager;
import com.htc.camera2.IToastManager;
import com.htc.camera2.LOG;
import com.htc.camera2.ObjectTrackingInfo;
import com.htc.camera2.OneValueEventArgs;
import com.htc.camera2.R;
import com.htc.camera2.RecordingState;
import com.htc.camera2.Reference;
import com.htc.camera2.ScreenResolution;
import com.htc.camera2.StopWatch;
import com.htc.camera2.SupportState;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.UIState;
import com.htc.camera2.actionscreen.CommonActionScreen;
import com.htc.camera2.base.DynamicPropertyChangedListener;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.Component;
import com.htc.camera2.data.Trigger;
import com.htc.camera2.event.Event;
import com.htc.camera2.gl.EglObject;
import com.htc.camera2.gl.ExternalOESTexture;
import com.htc.camera2.gl.IOpenGLContext;
import com.htc.camera2.gl.Model;
import com.htc.camera2.gl.Texture2D;
import com.htc.camera2.gl.TextureFragmentShader;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.IOpenGLViewfinder;
import com.htc.camera2.ui.IViewfinder;
import com.htc.camera2.widget.ColorMultiplyDrawable;

import java.util.List;

// Class for handling UI of dual-capture
final class DualCameraUI extends IDualCameraController
{
	// Messages
	private static final int MSG_SECONDARY_PREVIEW_STARTED = 10003;
	/**
	 * Message codes handled by handleMessage on this component's own thread; the comments beside a
	 * code give the payload in msg.obj or msg.arg1.
	 */
	private static final int MSG_BLOCK_CAPTURE_UI = 10004; // obj = message
	private static final int MSG_UNBLOCK_CAPTURE_UI = 10005;
	private static final int MSG_FIRST_SHUTTER_RECEIVED = 10006;
	private static final int MSG_CAPTURE_STARTED = 10007; // obj = CaptureHandle
	private static final int MSG_CAPTURE_CANCELLED = 10008;
	private static final int MSG_CAPTURE_FAILED = 10009;
	private static final int MSG_PROCESSING_FINAL_IMAGE = 10010;
	private static final int MSG_FINAL_IMAGE_PROCESSED = 10011; // obj = Object[]
	private static final int MSG_IMPERFECT_HJ_RESULT = 10020; // arg1 = result code
	private static final int MSG_RESTORE_PV_RENDER_MODE = 10050;
	private static final int MSG_SETUP_UI = 10060;
	private static final int MSG_FIRST_SECONDARY_PREVIEW_FRAME_RECEIVED = 10070;
	private static final int MSG_RESET_HALF_SPLIT_IMAGES = 10080;
	private static final int MSG_HALF_SPLIT_IMAGES_SWAP_ANIMATION_COMPLETED = 10090;


	// Private constants
	private static final float HALF_SPLIT_RATIO_MAX = 0.75f;
	/**
	 * The split ratio range is symmetric, so with MAX 0.75 the minimum is 0.25; setSplitRatio
	 * clamps both the top and the bottom ratio into [0.25, 0.75].
	 */
	private static final float HALF_SPLIT_RATIO_MIN = 1 - HALF_SPLIT_RATIO_MAX;
	/**
	 * Evaluated once when the class loads, from the screen's actual height; on a 1920-pixel-high
	 * screen it comes to 192.
	 */
	private static final int SPLIT_RATIO_GRIP_TOUCH_PADDING = ScreenResolution.CURRENT.actualHeight / 10;


	// Private fields
	private Handle m_CapturingToastHandle;
	/**
	 * Non-null only between MSG_CAPTURE_STARTED and completeCapture; onFinalImageProcessed and
	 * completeCapture log and return when it is null.
	 */
	private CaptureHandle m_CaptureHandle;
	private PropertyChangedCallback<float[]> m_AccelerometerValuesChangedCallback;
	private CloseableHandle m_AnimationFpsHandle;
	private IBubbleToastManager m_BubbleToastManager;
	private Handle m_CaptureUIBlockHandle;
	private ICaptureUIBlockManager m_CaptureUIBlockManager;
	private DualCameraController m_Controller;
	private CloseableHandle m_CpuCountLockHandle;
	private CloseableHandle m_CpuFrequencyLockHandle;
	private RectF m_DefaultPreviewBound;
	private View m_DualCamSecondaryView;
	private CloseableHandle m_Force3DPreviewRenderingHandle;
	private GestureDetector.OnGestureListener m_GestureListener;
	private GestureDetector m_GestureDetector;
	/**
	 * Volatile because isPreviewTextureAvailable may be read from a thread other than the one that
	 * writes it.
	 */
	private volatile boolean m_IsPreviewTextureAvailable;
	/**
	 * Set by onProcessingFinalImage and cleared by onFinalImageProcessed or completeCapture; a
	 * mismatch is only logged, not treated as an error.
	 */
	private boolean m_IsProcessingFinalImage;
	private boolean m_IsSetupUI;
	/**
	 * True while the half-split swap animation runs; onHalfSplitImagesSwapAnimationCompleted
	 * ignores calls when it is false.
	 */
	private boolean m_IsSwappingHalfSplitImages;
	private boolean m_IsWaitingForFirstPreviewFrame;
	private RectF m_PreviewBorderBound;
	private int m_PreviewBorderWidth;
	private int m_PreviewBorderOffset;
	private RectF m_PreviewBound;
	/**
	 * Guards m_PreviewBound and the border, touch and resize rectangles that updatePreviewBound
	 * derives from it.
	 */
	private Object m_PreviewBoundLock;
	/**
	 * Each of these three lists holds exactly four rectangles once updatePreviewBound has run for
	 * the first time; later calls update the elements in place by index.
	 */
	private List<RectF> m_PreviewResizedBounds;
	private List<RectF> m_PreviewResizedBorderBounds;
	private List<RectF> m_PreviewResizedTouchBounds;
	private ColorMultiplyDrawable m_BorderDrawable;
	private int m_PreviewResizeBorderWidth;
	private int m_PreviewResizeIconOffset;
	private int m_PreviewResizeIconWidth;
	private RectF m_PreviewTouchBound;
	private int m_PreviewTouchOffset;
	private int m_PreviewTouchWidth;
	private int m_PreviewTouchResizeWidth;
	private CloseableHandle m_PreviewBoundsCalcHandle;
	private IOpenGLViewfinder.PreviewBoundsCalculator m_PreviewBoundsCalculator;
	private CloseableHandle m_PreviewCoverHandle;
	private long m_StartPreviewDrawingTime;
	private Model m_PreviewModel;
	/**
	 * Four corners of the secondary preview quad, in the order top-left, top-right, bottom-left,
	 * bottom-right; setupSecondaryPreviewTexCoords fills them.
	 */
	private PointF[] m_PreviewModelTexCoords;
	private IOpenGLViewfinder.PreviewRenderer m_PreviewRenderer;
	private CloseableHandle m_PreviewRendererHandle;
	private CloseableHandle m_PreviewRenderingDisableHandle;
	private CloseableHandle m_PreviewSrcRectHandle;
	private Rect m_PreviewSurfaceBound;
	/**
	 * Returned by getPreviewTextureSyncRoot so other code can synchronize on access to
	 * m_PreviewTexture.
	 */
	private Object m_PreviewTextureSyncRoot;
	private volatile ExternalOESTexture m_PreviewTexture;
	private Model m_PrimaryReviewImageModel;
	private TextureFragmentShader m_PrimaryReviewImageShader;
	private Handle m_ProcessingDialogHandle;
	private IProcessingDialogManager m_ProcessingDialogManager;
	private CloseableHandle m_RecordingFpsHandle;
	/**
	 * One array shared by the primary and secondary review models, so writing into it from the GL
	 * thread affects both models.
	 */
	private PointF[] m_ReviewModelTexCoords;
	private CloseableHandle m_ReviewScreenFpsHandle;
	private Model m_SecondaryReviewImageModel;
	private TextureFragmentShader m_SecondaryReviewImageShader;
	private boolean m_ReminderToastShown;
	private Runnable m_ResetHalfSplitSwapStateRunnable;
	/**
	 * Filled lazily by setupSplitRatioGrip from the bounds of a drawable resource, and only while
	 * it is still empty.
	 */
	private Size m_SplitRatioGripSize;
	/**
	 * Volatile because the GL thread reads the split ratios while the UI thread writes them
	 * through setSplitRatio.
	 */
	private volatile float m_SplitPrimaryRatioBottom;
	private volatile float m_SplitPrimaryRatioTop;
	private Runnable m_StartRenderingReviewImagesRunnable;
	private Runnable m_StopRenderingReviewImagesRunnable;
	private IToastManager m_ToastManager;
	private Runnable m_UpdateSecondaryPreviewTexCoordsRunnable;
	private View.OnTouchListener m_TouchListener;
	private boolean m_IsHalfSplitImagesSwapped;
	private IOpenGLContext m_OpenGLContext;
	private IOpenGLViewfinder m_Viewfinder;
	private Size m_MinPreviewSize;
	private Size m_MaxPreviewSize;
	private Handle m_ObjectTrackingDisableHandle;
	private boolean m_IsShowPreviewResizeUI;
	private IObjectTracker m_ObjectTracker;
	/**
	 * Set when the controller must swap the half-split result images; MSG_RESET_HALF_SPLIT_IMAGES
	 * consumes it and completeCapture clears it.
	 */
	private boolean m_IsHalfSplitImagesSwapNeeded;
	/**
	 * Margin computed by getDefaultSecondaryPreviewBounds; only the Normal style produces a
	 * non-zero value.
	 */
	private int m_PreviewMargin;


	// Change state of capture
	private void completeCapture(boolean isResultIntentSet)
	{
		// check state
		if(this.m_CaptureHandle == null)
		{
			// Without a capture handle nothing is torn down, so a second completion, for example a
			// cancel arriving after the image was processed, only logs.
			LOG.E(TAG, "completeCapture() - Not capturing");
			return;
		}
		
		// complete
		LOG.V(TAG, "completeCapture()");
		// Teardown order: close the dialog, re-enable the review buttons, drop the 10 fps
		// review-screen rate, notify the controller, hand the handle back to the activity, then
		// clear the local flags.
		if(this.m_ProcessingDialogManager != null && this.m_ProcessingDialogHandle != null)
		{
			this.m_ProcessingDialogManager.closeProcessingDialog(this.m_ProcessingDialogHandle);
			this.m_ProcessingDialogHandle = null;
		}
		this.enableActionScreenUI();
		this.m_ReviewScreenFpsHandle = CloseableHandle.close(this.m_ReviewScreenFpsHandle);
		HTCCamera camera = this.getCameraActivity();
		this.sendMessage(this.m_Controller, 10007);
		// The activity is told to complete only while it is still taking a picture; without a
		// result intent the action screen is disabled around that call and enabled again after it.
		if(camera.takingPictureState.equals(TakingPictureState.TakingPicture))
		{
			if (!isResultIntentSet)
			{
				camera.disableActionScreen();
			}
			camera.completeTakingPicture(this.m_CaptureHandle);
			if (!isResultIntentSet)
			{
				camera.enableActionScreen();
			}
		}
		// Clearing the handle here makes any later completion or final-image message a logged
		// no-op until the next MSG_CAPTURE_STARTED.
		this.m_CaptureHandle = null;
		this.m_IsHalfSplitImagesSwapNeeded = false;
		this.m_IsSwappingHalfSplitImages = false;
		this.m_IsProcessingFinalImage=false;
		// Drops a reset still queued by onHalfSplitImagesSwapAnimationCompleted, so it cannot run
		// against a capture that has already finished.
		this.removeMessages(MSG_RESET_HALF_SPLIT_IMAGES);
		// The swap state is reset through a runnable on the GL thread, because the rendering side
		// reads that state.
		if (this.m_OpenGLContext != null)
			this.m_OpenGLContext.runInGLThread(this.m_ResetHalfSplitSwapStateRunnable, 0);
	}

	/**
	 * Turns the action screen's back key and its delete, set-as and share buttons back on, if that
	 * component exists; it is called when a capture completes or its final image arrives.
	 */
	private void enableActionScreenUI()
	{
		CommonActionScreen actionScreen = this.getComponent(CommonActionScreen.class);

		if (actionScreen != null)
		{
			actionScreen.setBackKeyEnabled(true);
			actionScreen.setDeleteButtonEnabled(true);
			actionScreen.setSetAsButtonEnabled(true);
			actionScreen.setShareButtonEnabled(true);
		}
	}

	// Enter dual-camera mode
	@Override
	public void enter(int flags)
	{
		// check state
		if(this.isDualCameraEnabled.getValue().booleanValue())
		{
			// Entering twice is rejected, so handles such as the bounds calculator and the forced
			// 3D rendering are not registered a second time.
			LOG.W(TAG, "enter() - Dual-camera mode is already entered");
			return;
		}

		// log
		LOG.V(TAG, "enter(", flags, ")");

		// switch camera
		HTCCamera camera = this.getCameraActivity();
		CameraPreviewState previewState = camera.getProperty(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE);
		// A reload is requested only when bit 0 of flags is clear and the preview is STARTED or
		// STARTING; with flags = 1 the camera is never reloaded here.
		boolean needReloadCamera = ((flags & 1) == 0
										&& (previewState == CameraPreviewState.STARTED
											|| previewState == CameraPreviewState.STARTING));
		CameraType cameraType;
		boolean isPreLoad;
		// Normal keeps the current camera type and preloads, HumanJoint forces the Main camera
		// without preloading, and any other style, such as HalfSplit, forces Main with preloading.
		switch (captureStyle.getValue())
		{
			case Normal:
				cameraType = this.getCameraType();
				isPreLoad = true;
				break;

			case HumanJoint:
				cameraType = CameraType.Main;
				isPreLoad = false;
				break;

			default:
				cameraType = CameraType.Main;
				isPreLoad = true;
				break;
		}
		camera.switchMode(cameraType, CameraMode.Photo, isPreLoad, needReloadCamera);

		// force 3D preview rendering
		if(!CloseableHandle.isValid(this.m_Force3DPreviewRenderingHandle) && this.m_Viewfinder != null)
			this.m_Force3DPreviewRenderingHandle = this.m_Viewfinder.force3DPreviewRendering(1);
		// A restore queued by an earlier exit with flag 0x10000 would close the handle just taken,
		// so it is cancelled here.
		this.removeMessages(MSG_RESTORE_PV_RENDER_MODE);
		// link to controller
		if(this.linkToController(true))
		{
			// linkToController(true) polls for the controller for up to 5000 ms before this point
			// is reached.
			this.m_Controller.enter(0);
		}
		else
		{
			// On failure the forced rendering is released and isDualCameraEnabled stays false, so
			// a later enter can try again.
			LOG.E(TAG, "enter() - Cannot link to controller");
			this.m_Force3DPreviewRenderingHandle = CloseableHandle.close(this.m_Force3DPreviewRenderingHandle);
			return;
		}

		// update state
		this.isDualCameraEnabled.setValue(this.propertyOwnerKey, true);
		
		this.lockOrUnlockCpu();
		
		if(this.m_Viewfinder != null)
		{
			// The handle is kept so exit can remove this calculator from the viewfinder.
			this.m_PreviewBoundsCalcHandle = this.m_Viewfinder.addPreviewBoundsCalculator(this.m_PreviewBoundsCalculator, 0);
		}
		if(this.captureStyle.equals(IDualCameraController.CaptureStyle.HalfSplit))
		{
			// The grip size must be known before the half-split UI is laid out.
			this.setupSplitRatioGrip();
		}
		
		// Must run after isDualCameraEnabled is set to true, because setupPrimaryPreviewSourceRect
		// only crops the preview when the mode is enabled.
		this.setupPrimaryPreviewSourceRect();

		// While the activity is still launching, setupUI is deferred through MSG_SETUP_UI so that
		// it runs in a later message; exit removes a setup that is still pending.
		if (this.getCameraActivity().isLaunching.getValue().booleanValue()) {
			 
			this.sendMessage(this, MSG_SETUP_UI);
		} else {
			this.setupUI();
		}

		//reset properties
		this.resetPreviewRenderingStates(true);

		// update object tracker
		this.updateObjectTrackingState();
		
		//Handling accelerometer change
		this.getCameraActivity().accelerometerValues.addChangedCallback(this.m_AccelerometerValuesChangedCallback);
	}


	// Exit dual-camera mode
	@Override
	public void exit(int flags)
	{
		// check state
		if(!this.isDualCameraEnabled.getValue().booleanValue())
			return;

		// log
		LOG.V(TAG, "exit(", flags, ")");
		
		// release handles
		int closeFlags = 0;
		// Bit 0 of exit's flags becomes close flag 1, which is passed to the handle closes below.
		if ((flags & 1) != 0)
			closeFlags |= 1;
		if(CloseableHandle.isValid(this.m_Force3DPreviewRenderingHandle))
		{
			// With flag 0x10000 the forced 3D rendering handle is kept for now and closed later by
			// MSG_RESTORE_PV_RENDER_MODE; enter and the switch to video mode cancel that message
			// when they reuse the handle.
			if ((flags & 0x10000) == 0)
				this.m_Force3DPreviewRenderingHandle = CloseableHandle.close(this.m_Force3DPreviewRenderingHandle, closeFlags);
			else
				this.sendMessage(this, MSG_RESTORE_PV_RENDER_MODE);
		}
		// Closing the calculator stops the viewfinder from applying the dual-camera bounds.
		this.m_PreviewBoundsCalcHandle = CloseableHandle.close(this.m_PreviewBoundsCalcHandle, closeFlags);
		this.m_PreviewSrcRectHandle = CloseableHandle.close(this.m_PreviewSrcRectHandle);
		if(this.m_Viewfinder != null)
		{
			// The rendering-disable handle is created on the rendering thread in
			// resetPreviewRenderingStates, so it is released on that same queue.
			this.m_Viewfinder.queueRenderingEvent(new Runnable()
			{
				@Override
				public void run()
				{
					m_PreviewRenderingDisableHandle = CloseableHandle.close(m_PreviewRenderingDisableHandle);
				}
			});
		}
		// Cancels a setupUI still deferred from enter, so the UI is not built after the mode has
		// been left.
		this.removeMessages(MSG_SETUP_UI);

		// link to controller
		if(this.linkToController())
		{
			// Failing to link only logs here, and the rest of exit still clears the local state.
			this.m_Controller.exit(0);
		}
		else
		{
			LOG.E(TAG, "exit() - Cannot link to controller");
		}

		// unblock UI
		if(this.m_CaptureUIBlockHandle != null)
		{
			// Releases any capture UI block, and the removal below drops queued block requests so
			// the UI is not blocked again after exit.
			this.m_CaptureUIBlockManager.unblockCaptureUI(this.m_CaptureUIBlockHandle);
			this.m_CaptureUIBlockHandle = null;
		}
		this.removeMessages(MSG_BLOCK_CAPTURE_UI);
		
		// update state
		this.isDualCameraEnabled.setValue(this.propertyOwnerKey, false);
		// Resetting the flag lets the Normal-style reminder toast appear again on the next enter.
		this.m_ReminderToastShown = false;
		// isDualCameraEnabled is already false, so this hands back any object-detection disable
		// handle.
		this.updateObjectTrackingState();

		// reset preview renderer
		this.m_PreviewRendererHandle = CloseableHandle.close(this.m_PreviewRendererHandle);
		// Closing the cover handle removes the preview cover if it is still shown.
		this.m_PreviewCoverHandle = CloseableHandle.close(this.m_PreviewCoverHandle);
		if(this.m_DualCamSecondaryView != null)
		{
			// setupUI attaches the touch listener again on the next enter.
			this.m_DualCamSecondaryView.setOnTouchListener(null);
		}
		// Removes the accelerometer callback that enter registered.
		this.getCameraActivity().accelerometerValues.removeChangedCallback(this.m_AccelerometerValuesChangedCallback);
		this.unlockCpu();
	}

    // Get default bounds of secondary preview
	final void getDefaultSecondaryPreviewBounds(final CaptureStyle captureStyle, final RectF previewBound, final Size minSize, final Size maxSize, Reference<Integer> previewMarginRef)
    {
		// check state
		if(this.m_Viewfinder == null)
		{
			// Without a viewfinder the output rectangle and sizes are left unchanged.
			LOG.E(TAG, "getDefaultSecondaryPreviewBounds() - No IViewfinder interface");
			return;
		}

		// get preview bound
		Rect previewSurfaceBound;
		// On the dependency thread the viewfinder's Rect is used directly; any other thread works
		// on a copy taken when it is read.
		if(this.isDependencyThread())
			previewSurfaceBound = this.m_Viewfinder.getProperty(IViewfinder.PROPERTY_PREVIEW_BOUNDS);
		else
			previewSurfaceBound = new Rect(this.m_Viewfinder.getProperty(IViewfinder.PROPERTY_PREVIEW_BOUNDS));
		
		// get UI rotation
		UIRotation uiRotation = this.getUIRotation();
		Size previewSize = new Size();
		int margin = 0;
		switch (captureStyle) {
		case Normal:
			// Normal uses 25% of each side, with a minimum of 22.5% and a maximum of 37.5%; a
			// 1080x1440 surface gives 270x360, a minimum of 243x324 and a maximum of 405x540.
			previewSize.width = (int) (previewSurfaceBound.width() * 0.25f);
			previewSize.height = (int) (previewSurfaceBound.height() * 0.25f);
			if (minSize != null) {
				minSize.width = (int) (previewSurfaceBound.width() * 0.225f); // = (int)((capture area width) * 0.9 * 0.25)
				minSize.height = (int) (previewSurfaceBound.height() * 0.225f); // = (int)((capture area height) *0.9 / 4)
			}
			if (maxSize != null) {
				maxSize.width = (int) (previewSurfaceBound.width() * 0.375f);
				maxSize.height = (int) (previewSurfaceBound.height() * 0.375f);
			}
			// The Normal margin is the default-left dimension plus the border width, so the border
			// sits inside the margin.
			margin = this.getDimension(R.dimen.dual_capture_secondary_preview_default_left) + this.m_PreviewBorderWidth;
			break;

		case HumanJoint:
			// HumanJoint uses 60% of the surface in landscape with a 22.5% minimum, and 50% in
			// portrait with a 33% minimum; its maximum is the whole surface.
			if (uiRotation.isLandscape()) {
				previewSize.width = (int) (previewSurfaceBound.width() * 0.6f);
				previewSize.height = (int) (previewSurfaceBound.height() * 0.6f);
				if(minSize != null){
					minSize.width = (int) (previewSurfaceBound.width() * 0.225f); // = (int)((capture area width) * 0.9 * 0.25)
					minSize.height = (int) (previewSurfaceBound.height() * 0.225f); // = (int)((capture area height) *0.9 / 4)
				}
			}
			else {
				previewSize.width = (int) (previewSurfaceBound.width() * 0.5f);
				previewSize.height = (int) (previewSurfaceBound.height() * 0.5f);
				if(minSize != null){
					minSize.width = (int) (previewSurfaceBound.width() * 0.33f);
					minSize.height = (int) (previewSurfaceBound.height() * 0.33f);
				}
			}

            if (this.getSettings().getProperty(CameraSettings.PROPERTY_HUMAN_JOINT_MASK_TYPE) != HumanJointMaskType.ORIGINAL)
            {
                previewSize.width *= 1.0f;
            	previewSize.height *= 1.0f;
            }
			// maxSize may be null, and then only the preview size and the minimum are produced.
			if(maxSize != null){
				maxSize.width = previewSurfaceBound.width();
				maxSize.height = previewSurfaceBound.height();
			}
			break;

		// HalfSplit width is the surface width times secondary/primary at the larger primary
		// ratio; with top 0.6 and bottom 0.5 the secondary ratio is 0.4 and a 1080-wide surface
		// gives 720. Minimum and maximum equal this size, so the preview cannot be resized.
		case HalfSplit:
            // calculate image size
            float maxPrimaryRatio = Math.max(m_SplitPrimaryRatioTop, m_SplitPrimaryRatioBottom);
            float secondaryRatio = 1 - maxPrimaryRatio;
            previewSize.width = (int)(previewSurfaceBound.width() * (secondaryRatio / maxPrimaryRatio));
            previewSize.height = previewSurfaceBound.height();
			if(minSize != null)
			{
				minSize.width = previewSize.width;
				minSize.height = previewSize.height;
			}
			if(maxSize != null)
			{
				maxSize.width = previewSize.width;
				maxSize.height = previewSize.height;
			}
			break;
		}

		// calculate preview position
		switch (captureStyle) {
		// HumanJoint is centred horizontally. In landscape, Landscape rotation aligns it to the
		// surface bottom, since yOffset is 0 with a 0 margin percentage, and the other landscape
		// rotation places it at y = 0. In portrait, Portrait aligns it to the bottom and other
		// rotations to the top.
		case HumanJoint: {
            previewBound.set(0, 0,
            		previewSize.width,
            		previewSize.height);
			if (uiRotation.isLandscape()) {
                int realSurfaceHeight = previewSurfaceBound.height();
				float marginPercentage = 0.0f;
                int yOffset = (int) (realSurfaceHeight * marginPercentage);

                if (uiRotation == UIRotation.Landscape)
					previewBound.offsetTo(previewSurfaceBound.left + (previewSurfaceBound.width() - previewBound.width()) / 2f, previewSurfaceBound.height() - previewBound.height() + yOffset);
				else {
					previewBound.offsetTo(previewSurfaceBound.left + (previewSurfaceBound.width() - previewBound.width()) / 2f, -yOffset);
				}
			}
			else {
				if (uiRotation == UIRotation.Portrait)
					previewBound.offsetTo(previewSurfaceBound.left + (previewSurfaceBound.width() - previewBound.width()) / 2f, previewSurfaceBound.bottom - previewBound.height());
				else
					previewBound.offsetTo(previewSurfaceBound.left + (previewSurfaceBound.width() - previewBound.width()) / 2f, previewSurfaceBound.top);
			}
			break;
		}

		case HalfSplit: {
			// HalfSplit writes m_DefaultPreviewBound, which is the same object resetPreviewBound
			// passes in as previewBound. Its left edge is screen width minus surface right minus
			// surface left; a 1080-wide screen with a surface spanning 0 to 1080 gives 0.
			int left = ScreenResolution.CURRENT.actualWidth - previewSurfaceBound.right - previewSurfaceBound.left;
			m_DefaultPreviewBound.set(left,
										previewSurfaceBound.top,
										previewSize.width + left,
										previewSurfaceBound.bottom);
			break;
		}

		default: {
			// For Normal, left is margin plus the surface's left edge, and top centres the preview
			// within the surface height; a 1440-high surface and a 360-high preview give a top of
			// 540.
			int left = margin + previewSurfaceBound.left;
			int top = previewSurfaceBound.height() / 2 - previewSize.height / 2;
			previewBound.set(left,
							 top,
							 previewSize.width + left,
							 previewSize.height + top);
			break;
		}
		}
		if (previewMarginRef != null) {
			// Only Normal sets margin, so every other style reports 0.
			previewMarginRef.target = margin;
		}
    }
	
	
	// Get synchronization root of preview texture
	public final Object getPreviewTextureSyncRoot()
	{
		return this.m_PreviewTextureSyncRoot;
	}
	
	// Get preview bound
	public final RectF getPreviewBound()
	{
		// Returns the live rectangle; after the first update, updatePreviewBound changes it in
		// place, so callers see later changes.
		final RectF val;
		synchronized (this.m_PreviewBoundLock) {
			val = this.m_PreviewBound;
		}
		return val;
	}


	// Get property
	@SuppressWarnings("unchecked")
	@Override
	public <TValue> TValue getProperty(PropertyKey<TValue> key)
	{
		if(key == PROPERTY_SECONDARY_PREVIEW_TEXTURE)
			return (TValue)this.m_PreviewTexture;
		if(key == PROPERTY_SPLIT_PRIMARY_RATIO)
			return (TValue)Float.valueOf((this.m_SplitPrimaryRatioTop + this.m_SplitPrimaryRatioBottom) / 2);
		if(key == PROPERTY_SPLIT_PRIMARY_RATIO_BOTTOM)
			return (TValue)Float.valueOf(this.m_SplitPrimaryRatioBottom);
		if(key == PROPERTY_SPLIT_PRIMARY_RATIO_TOP)
			return (TValue)Float.valueOf(this.m_SplitPrimaryRatioTop);
		return super.getProperty(key);
	}
	
	
	// Handle auto-focus
	private void handleAutoFocus(FocusEventArgs e)
	{
		// Only a single focus area in half-split mode is checked; any other case lets focusing go
		// ahead.
		if(!this.isDualCameraEnabled.getValue().booleanValue())
			return;
		if(!this.captureStyle.equals(IDualCameraController.CaptureStyle.HalfSplit))
			return;
		if(e.focusAreas == null || e.focusAreas.length != 1)
			return;
		if(e.focusAreas[0] == null)
			return;
		// The horizontal position is shifted by 0.25 and compared with the slanted split line at
		// that height, using centerY as a 0..1 fraction. With top 0.6 and bottom 0.5 the line runs
		// from 0.4 at the top to 0.5 at the bottom, so a centerX of 0.1 at the top gives 0.35 <
		// 0.4.
		float touchX = e.focusAreas[0].centerX() + 0.25f; // center to left, and then + left side view ratio
		float touchY = e.focusAreas[0].centerY();
		float splitLine = (1 - this.m_SplitPrimaryRatioTop) + (this.m_SplitPrimaryRatioTop - this.m_SplitPrimaryRatioBottom) * touchY; // 1-ratio top: start point of split line, ratio top-bottom: gradient of split line
		// Marking the event handled stops the autofocus for touches on the primary side of the
		// split line.
		if (touchX < splitLine) {
			// cannot focus on main camera image
			e.setHandled();
		}
	}

	// Handle imperfect HJ result
	private void handleImperfectHumanJointResult(int resultCode)
	{
		// get message
		LOG.W(TAG, "handleImperfectHumanJointResult(" + resultCode + ")");
		// Result codes 1 to 6 each map to a message string; any other code returns without showing
		// a toast.
		int resourceId;
		switch (resultCode)
		{
			case 1:
				resourceId = R.string.human_joint_message_head_over_window;
				break;

			case 2:
				resourceId = R.string.human_joint_message_side_face;
				break;

			case 3:
				resourceId = R.string.human_joint_message_lowlight;
				break;

			case 4:
				resourceId = R.string.human_joint_message_close_face;
				break;

			case 5:
				resourceId = R.string.human_joint_message_multiple_face;
				break;

			case 6:
				resourceId = R.string.human_joint_message_device_angle_too_large;
				break;

			default:
				return;
		}

		// show toast
		IToastManager toastMgr = this.getComponent(IToastManager.class);
		if (toastMgr != null)
			toastMgr.showToast(resourceId);
	}


	// Handle message
	@Override
	protected void handleMessage(Message msg)
	{
		// Messages not listed here go to the base class.
		switch(msg.what)
		{
			case MSG_SECONDARY_PREVIEW_STARTED:
				this.onSecondaryPreviewStarted();
				break;

			case MSG_BLOCK_CAPTURE_UI:
				// Any existing block is released before a new one is taken, so at most one block
				// handle is held; msg.obj is the reason string.
				if(this.m_CaptureUIBlockManager != null)
				{
					if(this.m_CaptureUIBlockHandle != null)
						this.m_CaptureUIBlockManager.unblockCaptureUI(this.m_CaptureUIBlockHandle);
					this.m_CaptureUIBlockHandle = this.m_CaptureUIBlockManager.blockCaptureUI((String)msg.obj, 0);
				}
				break;

			case MSG_UNBLOCK_CAPTURE_UI:
				if(this.m_CaptureUIBlockHandle != null)
				{
					this.m_CaptureUIBlockManager.unblockCaptureUI(this.m_CaptureUIBlockHandle);
					this.m_CaptureUIBlockHandle = null;
				}
				break;

			case MSG_FIRST_SHUTTER_RECEIVED:
				this.onFirstShutterReceived();
				break;

			case MSG_CAPTURE_STARTED:
				this.onCaptureStarted((CaptureHandle)msg.obj);
				break;

			case MSG_CAPTURE_CANCELLED:
			case MSG_CAPTURE_FAILED:
				this.onCaptureCancelledOrFailed();
				break;

			case MSG_PROCESSING_FINAL_IMAGE:
				this.onProcessingFinalImage();
				break;

			case MSG_FINAL_IMAGE_PROCESSED:
				{
					Object[] results = (Object[])msg.obj;
					// msg.obj is an Object[] holding {Boolean result-intent flag, Bitmap[]
					// results}, and this path does not ignore the bitmaps.
					this.onFinalImageProcessed((Boolean) results[0], (Bitmap[])results[1], false);
				}
				break;

			case MSG_IMPERFECT_HJ_RESULT:
				this.handleImperfectHumanJointResult(msg.arg1);
				break;

			case MSG_RESTORE_PV_RENDER_MODE:
				// Completes the deferred close of forced 3D rendering that exit queued for flag
				// 0x10000.
				this.m_Force3DPreviewRenderingHandle = CloseableHandle.close(this.m_Force3DPreviewRenderingHandle, 0);
				break;

			case MSG_SETUP_UI:
				this.setupUI();
				break;

			case MSG_FIRST_SECONDARY_PREVIEW_FRAME_RECEIVED:
				this.onFirstSecondaryPreviewFrameReceived();
				break;

			case MSG_RESET_HALF_SPLIT_IMAGES:
				// If a swap is still pending, the controller is told and the UI goes back to the
				// processing state with its dialog; otherwise the capture finishes with a result
				// intent and the bitmaps are ignored.
				if(this.m_IsHalfSplitImagesSwapNeeded) {
					this.m_IsHalfSplitImagesSwapNeeded = false;
					// swap images in controller
					this.sendMessage(m_Controller, 10100);
					this.onProcessingFinalImage();
				}else{
					this.onFinalImageProcessed(true, null, true);
				}
				break;

			case MSG_HALF_SPLIT_IMAGES_SWAP_ANIMATION_COMPLETED:
				this.onHalfSplitImagesSwapAnimationCompleted();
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

		// get components
		this.getComponent(IProcessingDialogManager.class, new Component.ComponentGotCallback<IProcessingDialogManager>()
		{
			@Override
			public void onComponentGot(IProcessingDialogManager component, Object arg)
			{
				// Both component lookups complete through callbacks, so these fields stay null
				// until the callbacks run and are checked where they are used.
				m_ProcessingDialogManager = component;
			}
		});
		this.getComponent(IObjectTracker.class, new Component.ComponentGotCallback<IObjectTracker>()
		{
			@Override
			public void onComponentGot(IObjectTracker component, Object arg) 
			{
				m_ObjectTracker = component;
				// The tracker may arrive after enter has already run, so its disabled state is
				// brought up to date as soon as it is obtained.
				updateObjectTrackingState();
				m_ObjectTracker.detectedObjects.addChangedCallback(new PropertyChangedCallback<List<ObjectTrackingInfo>>()
				{
					@Override
					public void onPropertyChanged(Property<List<ObjectTrackingInfo>> property,PropertyChangedEventArgs<List<ObjectTrackingInfo>> e)
					{
						if(!isDualCameraEnabled.getValue().booleanValue())
							return;
						if(!captureStyle.equals(IDualCameraController.CaptureStyle.HumanJoint))
							return;
						// A null or empty list is forwarded as a null array; otherwise the list is
						// copied into an array for the controller.
						ObjectTrackingInfo[] OTInfos = null;
						if(e.newValue != null && e.newValue.size() > 0)
						{
							OTInfos = new ObjectTrackingInfo[e.newValue.size()];
							e.newValue.toArray(OTInfos);
						}
						// pass detected objects to controller
						sendMessage(m_Controller, 10010,  0, 0, OTInfos);
					}
				});
			}
		});
		// These lookups return at once and may yield null; the methods that use them check for
		// null.
		this.m_Viewfinder = this.getComponent(IOpenGLViewfinder.class);
		this.m_OpenGLContext = this.getComponent(IOpenGLContext.class);
		this.m_ToastManager = this.getComponent(IToastManager.class);
		this.m_CaptureUIBlockManager = this.getComponent(ICaptureUIBlockManager.class);
		
		// register event handlers
		HTCCamera camera = this.getCameraActivity();
		// Lets handleAutoFocus stop focusing on the primary part of a half-split preview.
		camera.addEventHandler(HTCCamera.EVENT_AUTO_FOCUS_STARTING, new EventHandler<FocusEventArgs>()
		{
			@Override
			public void onEventReceived(Object sender, EventKey<FocusEventArgs> key, FocusEventArgs e)
			{
				handleAutoFocus(e);
			}
		});
		camera.switchingCameraEvent.addHandler(new com.htc.camera2.event.EventHandler<OneValueEventArgs<CameraType>>()
		{
			@Override
			public void onEventReceived(Event<OneValueEventArgs<CameraType>> event, Object sender, OneValueEventArgs<CameraType> e)
			{
				if(!isDualCameraEnabled.getValue().booleanValue())
					return;
				// The new camera type goes to the controller only while dual-camera mode is
				// enabled.
				if(linkToController())
					sendMessage(m_Controller, 10006, 0, 0, e.value);
				else
					LOG.E(TAG, "[" + event.name + "] Cannot link to controller");
			}
		});
		camera.switchingCameraModeEvent.addHandler(new com.htc.camera2.event.EventHandler<OneValueEventArgs<CameraMode>>()
		{
			@Override
			public void onEventReceived(Event<OneValueEventArgs<CameraMode>> event, Object sender, OneValueEventArgs<CameraMode> e)
			{
			}
		});
		// Opening, in photo mode only, sets a 10 fps rate and starts review-image rendering on the
		// GL thread. Closing shows the preview cover and completes the capture with a result
		// intent. Closed stops review rendering through the viewfinder's queue.
		camera.actionScreenState.addChangedCallback(new PropertyChangedCallback<UIState>()
		{
			@Override
			public void onPropertyChanged(Property<UIState> property, PropertyChangedEventArgs<UIState> e)
			{
				if(e.newValue == UIState.Opening)
				{
					if(!isDualCameraEnabled.getValue().booleanValue())
						return;
					if(getCameraMode() != CameraMode.Photo)
						return;
					if(m_OpenGLContext != null)
					{
						// The validity check keeps a second rate request from being stacked on top
						// of one that is still held.
						if(!CloseableHandle.isValid(m_ReviewScreenFpsHandle))
							m_ReviewScreenFpsHandle = m_OpenGLContext.setDefaultSurfaceRenderingRate(Float.NaN, 10, 0);
						m_OpenGLContext.runInGLThread(m_StartRenderingReviewImagesRunnable, 0);
					}
				}
				else if(e.newValue == UIState.Closing)
				{
					if (!isDualCameraEnabled.getValue().booleanValue())
						return;
					if (m_Viewfinder != null)
					{
						// show preview cover
						m_Viewfinder.showPreviewCover(1);
					}
					completeCapture(true);
				}
				else if(e.newValue == UIState.Closed)
				{
					if(m_Viewfinder != null)
						m_Viewfinder.queueRenderingEvent(m_StopRenderingReviewImagesRunnable);
				}
			}
		});
		camera.cameraMode.addChangedCallback(new PropertyChangedCallback<CameraMode>()
		{
			@Override
			public void onPropertyChanged(Property<CameraMode> property, PropertyChangedEventArgs<CameraMode> e)
			{
				boolean isEnabled = isDualCameraEnabled.getValue().booleanValue();
				//show render surface if user switches camera mode to video
				if(e.newValue == CameraMode.Video && isEnabled && !(CloseableHandle.isValid(m_Force3DPreviewRenderingHandle)))
				{
					m_Force3DPreviewRenderingHandle = m_Viewfinder.force3DPreviewRendering(1);
					removeMessages(MSG_RESTORE_PV_RENDER_MODE);
				}
			}
		});
		camera.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Property<Boolean> prop, PropertyChangedEventArgs<Boolean> e)
			{
				// The CPU handles are released while the activity is paused.
				if(e.newValue.booleanValue())
				{
					unlockCpu();	
				}
				else
					lockOrUnlockCpu();
			}
		});
		// onEnter runs each time the camera opens; the support states are looked up only while the
		// dual-capture state is still UNKNOWN.
		this.triggers.add(new Trigger<Boolean>(camera, HTCCamera.PROPERTY_IS_CAMERA_OPEN, true)
		{
			@Override
			protected void onEnter()
			{
				// get dual-capture support state
				if(getProperty(PROPERTY_DUAL_CAPTURE_SUPPORT_STATE) == SupportState.UNKNOWN)
				{
					// With no camera controller yet, the state stays UNKNOWN and is looked up
					// again on the next open.
					CameraController cameraController = getCameraThread().getCameraController();

					if(cameraController != null)
					{
						SupportState supportState;

						if(cameraController.isDualCameraSupported())
							supportState = SupportState.SUPPORT;
						else
							supportState = SupportState.NOT_SUPPORT;
						
						
						setReadOnlyProperty(PROPERTY_DUAL_CAPTURE_SUPPORT_STATE, supportState);
						LOG.V(TAG, "Dual-capture is ", supportState);

						// get Human-joint support state
						
						if (!FeatureConfig.canEnableHumanJoint())
						{
							// When the feature configuration does not allow Human-joint, its
							// support is NOT_SUPPORT; otherwise it matches the dual-capture
							// support state.
							supportState = SupportState.NOT_SUPPORT;
						}
						else if (supportState == SupportState.SUPPORT)
						{
							String humanJointMode = cameraController.getStringCameraParameter("human-joint-mode");
							if (humanJointMode != null)
							{
								supportState = SupportState.SUPPORT;
							}
							else
							{
								supportState = SupportState.SUPPORT;
							}
						}
						LOG.V(TAG, "Human-joint mode is ", supportState);
						setReadOnlyProperty(PROPERTY_HUMAN_JOINT_SUPPORT_STATE, supportState);

					}
				}
				lockOrUnlockCpu();
			}

			@Override
			protected void onExit()
			{
				// A camera close while enabled disables preview rendering again and shows the
				// cover, so the next open does not show stale frames.
				if(isDualCameraEnabled.getValue().booleanValue())
				{
					resetPreviewRenderingStates(true);	
					unlockCpu();
				}
			}
		});
		camera.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>()
		{
			@Override
			public void onPropertyChanged(Property<TakingPictureState> property, PropertyChangedEventArgs<TakingPictureState> e)
			{
				if(isDualCameraEnabled.getValue().booleanValue())
				{
					if(e.newValue.equals(TakingPictureState.Starting))
					{
						// At capture start the resize UI is hidden, and the current split ratios
						// and action-screen need are sent to the controller.
						showPreviewResizeUI(false);

						// pass split ratios and action screen state to controller
						sendMessage(m_Controller, 10050, 0, 0,
									new float[] { m_SplitPrimaryRatioTop, m_SplitPrimaryRatioBottom }
						);
						sendMessage(m_Controller, 10030, 0, 0,
									Boolean.valueOf(getCameraActivity().needsActionScreen())
						);
					}
				}

				// Leaving TakingPicture in any direction closes the steady-capture bubble toast.
				if(e.oldValue == TakingPictureState.TakingPicture)
				{
					if(m_CapturingToastHandle != null)
					{
						m_BubbleToastManager.closeBubbleToast(m_CapturingToastHandle);
						m_CapturingToastHandle = null;
					}
				}
			}
		});
		camera.recordingState.addChangedCallback(new PropertyChangedCallback<RecordingState>()
		{
			@Override
			public void onPropertyChanged(Property<RecordingState> property, PropertyChangedEventArgs<RecordingState> e)
			{
				if(isDualCameraEnabled.getValue().booleanValue())
				{
					switch(e.newValue)
					{
						case Starting:
							// Recording gets a 25 fps rate while it starts, and the handle is
							// closed once the state leaves Stopping.
							if(m_OpenGLContext != null)
								m_RecordingFpsHandle = m_OpenGLContext.setDefaultSurfaceRenderingRate(Float.NaN, 25, 0);
							showPreviewResizeUI(false);
							break;

						case Stopping:
							showPreviewResizeUI(false);
							break;
					}
				}
				if(e.oldValue == RecordingState.Stopping)
				{
					m_RecordingFpsHandle = CloseableHandle.close(m_RecordingFpsHandle);
				}
			}
		});
		if (this.m_Viewfinder != null) 
		{
			m_Viewfinder.addPropertyChangedCallback(IViewfinder.PROPERTY_PREVIEW_BOUNDS, new com.htc.camera2.base.PropertyChangedCallback<Rect>()
			{
				@Override
				public void onPropertyChanged(Object sender, PropertyKey<Rect> key, PropertyChangeEventArgs<Rect> e)
				{
					if (!isDualCameraEnabled.getValue().booleanValue())
						return;
					// A change in the viewfinder's preview bounds makes the secondary bound and
					// its texture coordinates be computed again.
					resetPreviewBound();
				}
			});
		}
		else 
		{
			LOG.E(TAG, "initializeOverride() - No IOpenGLViewfinder interface");
		}

		this.dynamicPropertyChangedListeners.add(new DynamicPropertyChangedListener<HumanJointMaskType>(camera, "Settings.HumanJointMaskType")
		{
			@Override
			protected void onPropertyChanged(PropertyKey<HumanJointMaskType> key, PropertyChangeEventArgs<HumanJointMaskType> e)
			{
				// pass mask type to controller
				sendMessage(m_Controller,10040,0,0,e.newValue);
			}
		});
	}

	/**
	 * Reads the volatile flag, so it may be called from any thread.
	 */
	public boolean isPreviewTextureAvailable(){
		return m_IsPreviewTextureAvailable;
	}
	
	// Link to controller.
	private boolean linkToController()
	{
		// Tries once without waiting.
		return this.linkToController(false);
	}
	
	
	// Link to controller.
	private boolean linkToController(boolean isWaitForController)
	{
		// Once found, the controller is cached. When waiting, the lookup repeats until it succeeds
		// or 5000 ms pass; when not waiting it runs once, and the short-circuit keeps the null
		// stopwatch from being used.
		if (this.m_Controller == null)
		{
			StopWatch stopWatch = null;
			if (isWaitForController)
			{
				stopWatch = new StopWatch();
				stopWatch.start();
			}
			do 
			{
				this.m_Controller = this.getCameraThreadComponent(DualCameraController.class);
				if (this.m_Controller != null)
				{
					// On success the controller is linked back to this UI and receives the current
					// style, including one that setCaptureStyle stored before any link existed.
					this.m_Controller.link(this);
					this.m_Controller.setCaptureStyle(this.captureStyle.getValue());
					return true;
				}
			}
			while (isWaitForController && (stopWatch.getElapsedMilliSeconds() < 5000));
			return false;
		}
		return true;
	}

	private void lockOrUnlockCpu(){
	}

	// Called when final image processed
	private void onFinalImageProcessed(boolean isResultIntentSet, final Bitmap[] resultBitmaps, boolean isResultBitmapIgnored)
	{
		//check state
		if(this.m_CaptureHandle == null)
		{
			LOG.E(TAG, "onFinalImageProcessed() - Not capturing");
			return;
		}

		//sanity check
		LOG.V(TAG, "onFinalImageProcessed()");
		// A call without a matching onProcessingFinalImage is only logged.
		if(!m_IsProcessingFinalImage) {
			LOG.W(TAG, "onFinalImageProcessed() - Processing flags is False");
		} else {
			m_IsProcessingFinalImage=false;
		}

		// close processing dialog
		if(this.m_ProcessingDialogManager != null && this.m_ProcessingDialogHandle != null)
		{
			this.m_ProcessingDialogManager.closeProcessingDialog(this.m_ProcessingDialogHandle);
			this.m_ProcessingDialogHandle = null;
		}

		this.enableActionScreenUI();

		// When an action screen is needed, review textures are built on the GL thread unless the
		// bitmaps are ignored, and the capture handle is kept until the screen closes and calls
		// completeCapture. Otherwise the capture completes at once.
		if(this.getCameraActivity().needsActionScreen()){
			if (!isResultBitmapIgnored && this.m_OpenGLContext != null)
			{
				this.m_OpenGLContext.runInGLThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The previous review shaders are released before new textures replace
						// them.
						m_PrimaryReviewImageShader = EglObject.release(m_PrimaryReviewImageShader);
						m_SecondaryReviewImageShader = EglObject.release(m_SecondaryReviewImageShader);
						Texture2D primaryReviewImageTexture;
						Texture2D secondaryReviewImageTexture;
						// A null or empty bitmap array leaves the review models unchanged.
						if ((resultBitmaps != null) && (resultBitmaps.length != 0))
						{
							// A secondary review image needs at least two bitmaps with the second
							// one non-null.
							boolean isBitmapValid = resultBitmaps.length >= 2 && resultBitmaps[1] != null;
							if (resultBitmaps[0] != null) {
								// After a half-split swap the two bitmaps trade roles, so bitmap 1
								// becomes the primary review image.
								if(m_IsHalfSplitImagesSwapped)
									primaryReviewImageTexture = new Texture2D(resultBitmaps[1]);
								else
									primaryReviewImageTexture = new Texture2D(resultBitmaps[0]);
								m_PrimaryReviewImageShader = new TextureFragmentShader(primaryReviewImageTexture, true);
								if (m_PrimaryReviewImageModel == null)
								{
									// Each model is created once with four vertices, using the
									// shared review coordinate array.
									m_PrimaryReviewImageModel = new Model(4).setTextureCoordinates(m_ReviewModelTexCoords);
								}
								m_PrimaryReviewImageModel.setFragmentShader(m_PrimaryReviewImageShader);
							}
							if (isBitmapValid) {
								if(m_IsHalfSplitImagesSwapped)
									secondaryReviewImageTexture = new Texture2D(resultBitmaps[0]);
								else
									secondaryReviewImageTexture= new Texture2D(resultBitmaps[1]);
								m_SecondaryReviewImageShader = new TextureFragmentShader(secondaryReviewImageTexture, true);
								if (m_SecondaryReviewImageModel == null)
								{
									m_SecondaryReviewImageModel = new Model(4).setTextureCoordinates(m_ReviewModelTexCoords);
								}
								m_SecondaryReviewImageModel.setFragmentShader(m_SecondaryReviewImageShader);
							} else {
								// With only one usable image, the coordinates are reset to the
								// full 0..1 quad for the primary model.
								m_ReviewModelTexCoords[0].set(0, 0);
								m_ReviewModelTexCoords[1].set(1, 0);
								m_ReviewModelTexCoords[2].set(0, 1);
								m_ReviewModelTexCoords[3].set(1, 1);
								m_PrimaryReviewImageModel.setTextureCoordinates(m_ReviewModelTexCoords);
							}
						}
					}
				}, 0);
			}
			this.getCameraActivity().completeTakingPicture(this.m_CaptureHandle);
		}else {
			this.completeCapture(true);
		}
	}

	// Called when capture is cancelled or failed
	private void onCaptureCancelledOrFailed()
	{
		// complete capture
		LOG.W(TAG, "onCaptureCancelledOrFailed()");
		this.completeCapture(false);
	}
	
	// Called when capture started
	private void onCaptureStarted(CaptureHandle captureHandle)
	{
		// check state
		if(this.m_CaptureHandle != null)
			LOG.W(TAG, "onCaptureStarted() - Old capture may not be completed, handle : " + this.m_CaptureHandle);
		
		// An unfinished earlier handle is overwritten, with only a warning logged.
		this.m_CaptureHandle = captureHandle;
	}
	
	
	// Called when first frame of secondary preview received
	private void onFirstSecondaryPreviewFrameReceived()
	{
		LOG.V(TAG, "onFirstSecondaryPreviewFrameReceived()");
		// The first secondary frame ends the cover that enter or resetPreviewRenderingStates
		// showed.
		this.m_PreviewCoverHandle = CloseableHandle.close(this.m_PreviewCoverHandle);
	}
	
	
	// Called when first shutter received
	private void onFirstShutterReceived()
	{

		//show steady capture toast
		if(this.captureStyle.equals(IDualCameraController.CaptureStyle.HumanJoint))
		{
			// The steady-capture hint appears only in HumanJoint, only when a camera controller
			// exists and only when it has autofocus.
			CameraController cameraController = this.m_Controller.cameraController.getValue();
			if(cameraController == null)
				return;

			// return if no af function because focus will always be fixed.
			if (!cameraController.hasAutoFocus())
				return;
			if(this.m_BubbleToastManager == null){
				this.m_BubbleToastManager = this.getComponent(IBubbleToastManager.class);
				if(this.m_BubbleToastManager == null)
					return;						
			}
			// The toast is shown once per capture; the handle is cleared when processing starts or
			// the taking-picture state moves on.
			if(this.m_CapturingToastHandle == null)
				this.m_CapturingToastHandle = this.m_BubbleToastManager.showBubbleToast(R.string.human_join_notify_steady_capture, 2);
		}
		
	}
	
	// Called when swapping of secondary preview animation completed
	private void onHalfSplitImagesSwapAnimationCompleted()
	{
		// Guards against a completion arriving when no swap is in progress.
		if(!this.m_IsSwappingHalfSplitImages)
		{
			LOG.E(TAG, "onHalfSplitImagesSwapAnimationCompleted() - Not swapping");
			return;
		}
		this.m_IsSwappingHalfSplitImages = false;
		CloseableHandle.close(this.m_AnimationFpsHandle);
		// Goes back to the 10 fps review-screen rate once the animation no longer needs its own
		// rate.
		if(!CloseableHandle.isValid(this.m_ReviewScreenFpsHandle))
			this.m_ReviewScreenFpsHandle = this.m_OpenGLContext.setDefaultSurfaceRenderingRate(Float.NaN, 10, 0);
		// Queues the image reset 500 ms later; completeCapture removes it if the capture ends
		// first.
		this.sendMessage(this, MSG_RESET_HALF_SPLIT_IMAGES, 500, true);
	}


	/**
	 * Only HumanJoint placement depends on rotation, so only that style recomputes, and only after
	 * a bound exists.
	 */
	@Override
	protected void onUIRotationChanged(UIRotation prevRotation, UIRotation rotation)
	{
		// call super
		super.onUIRotationChanged(prevRotation, rotation);

		// update preview bound
		if(this.isDualCameraEnabled.getValue().booleanValue()
			&& this.captureStyle.equals(IDualCameraController.CaptureStyle.HumanJoint)
			&& this.m_PreviewBound != null)
		{
			resetPreviewBound();
		}
	}


	// Reset preview bound to default
	private void resetPreviewBound()
	{
		if (this.m_Viewfinder == null) {
			LOG.E(TAG, "resetPreviewBound() - Cannot find IOpenGLViewfinder");
			return;
		}

		// variables for multi-thread
		final Rect previewSurfaceBound = this.m_Viewfinder.getProperty(IViewfinder.PROPERTY_PREVIEW_BOUNDS);
		// Carries the margin out of getDefaultSecondaryPreviewBounds.
		final Reference<Integer> previewMargin = new Reference<Integer>(Integer.valueOf(0));

		// get default bound
		if (this.m_DefaultPreviewBound == null)
			this.m_DefaultPreviewBound = new RectF();
		// The default bound is computed on this thread into the reused m_DefaultPreviewBound; the
		// minimum and maximum sizes are filled in the same call.
		this.getDefaultSecondaryPreviewBounds(this.captureStyle.getValue(), this.m_DefaultPreviewBound, this.m_MinPreviewSize, this.m_MaxPreviewSize, previewMargin);
		this.m_PreviewMargin = previewMargin.target;

		// update preview bound
		this.m_Viewfinder.queueRenderingEvent(new Runnable()
		{
			@Override
			public void run()
			{
				// The surface bound is stored on the rendering thread before the texture
				// coordinates are recomputed there, so both are updated together.
				m_PreviewSurfaceBound = previewSurfaceBound;

				// update texture coordinates of secondary preview
				setupSecondaryPreviewTexCoords();
			}
		});
		// The bound and its derived rectangles are updated on the caller's thread under
		// m_PreviewBoundLock.
		this.updatePreviewBound(this.m_DefaultPreviewBound);
	}


	// Called when start processing taken image
	private void onProcessingFinalImage()
	{
		//sanity check
		if(!m_IsProcessingFinalImage) {
			// A second call while processing is already flagged only logs.
			m_IsProcessingFinalImage = true;
		} else {
			LOG.W(TAG, "onProcessingFinalImage() - Processing flags is True");
		}
		//Close capturing toast
		if(this.m_CapturingToastHandle != null)
		{
			// The handle is only ever created through m_BubbleToastManager, so that manager is set
			// whenever the handle is not null.
			this.m_BubbleToastManager.closeBubbleToast(this.m_CapturingToastHandle);
			this.m_CapturingToastHandle = null;
		}
		
		//Show processing dialog
		if(this.m_ProcessingDialogManager != null)
		{
			// The dialog is shown once per capture; completeCapture or onFinalImageProcessed
			// closes it.
			if(this.m_ProcessingDialogHandle == null)
			{
				LOG.V(TAG, "onProcessingFinalImage()");
				this.m_ProcessingDialogHandle = this.m_ProcessingDialogManager.showProcessingDialog(R.string.processing_image);
			}
		}
		else
			LOG.E(TAG, "onProcessingFinalImage() - No IProcessingDialogManager interface");
	}
	
	
	// Called when secondary preview was restarted
	private void onSecondaryPreviewStarted()
	{
		// show reminder
		if(!this.m_ReminderToastShown 
			&& this.m_ToastManager != null 
			&& this.captureStyle.equals(IDualCameraController.CaptureStyle.Normal))
		{
			// Shown once per dual-camera session in Normal style; exit resets the flag.
			this.m_ToastManager.showToast(R.string.dual_capture_reminder);
			this.m_ReminderToastShown = true;
		}
	}
	

	/**
	 * In half-split, preview rendering stays off until the first preview frame arrives; the
	 * drawing start time and the waiting flag are recorded on the rendering thread.
	 */
	private void resetPreviewRenderingStates(boolean needPreviewCover){
		
		if(this.isDualCameraEnabled.getValue().booleanValue() && this.captureStyle.equals(IDualCameraController.CaptureStyle.HalfSplit))
    	{
	    	if(this.m_Viewfinder != null)
			{
				this.m_Viewfinder.queueRenderingEvent(new Runnable()
				{
					@Override
					public void run()
					{
						if(!CloseableHandle.isValid(m_PreviewRenderingDisableHandle))
							m_PreviewRenderingDisableHandle = m_Viewfinder.disablePreviewRendering(0); // disable preview rendering until preview frame received
						m_StartPreviewDrawingTime = System.nanoTime();
						m_IsWaitingForFirstPreviewFrame = true;
					}
				});
			}
    	}
    	if (needPreviewCover)
    	{
    		// showPreviewCover itself acts only in half-split while enabled, so callers may pass
    		// true for any style.
    		this.showPreviewCover();
    	}
	}
	
	// Set capture style
	@Override
	public boolean setCaptureStyle(IDualCameraController.CaptureStyle style)
	{
		// check parameter
		if(style == null)
		{
			// A null style is rejected without any change.
			LOG.E(TAG, "setCaptureStyle() - No style specified");
			return false;
		}

		// check thread
		this.threadAccessCheck();

		// check UI state
		HTCCamera camera = this.getCameraActivity();
		// The style may change only while both the taking-picture and recording states are
		// Preparing or Ready; otherwise false is returned.
		switch (camera.takingPictureState.getValue()) {
			case Preparing:
			case Ready:
				break;

			default:
				LOG.E(TAG, "setCaptureStyle() - Taking picture state is " + camera.takingPictureState);
				return false;
		}
		switch (camera.recordingState.getValue())
		{
			case Preparing:
			case Ready:
				break;

			default:
				LOG.E(TAG, "setCaptureStyle() - Recording state is " + camera.recordingState);
				return false;
		}

		// Without a controller the style is only stored and true is returned; linkToController
		// pushes it to the controller later.
		if (!this.linkToController()) {
			// not controller, apply capture style when link
			LOG.W(TAG, "setCaptureStyle() - Not controller, apply capture style later");
			this.captureStyle.setValue(this.propertyOwnerKey, style);
			return true;
		}
		
		LOG.V(TAG, "setCaptureStyle(", style, ")");

		// update controller
		if(!this.m_Controller.setCaptureStyle(style))
			return false;

		// update property
		IDualCameraController.CaptureStyle prevStyle = this.captureStyle.getValue();
		// The side effects below run only when the property's setValue returns true.
		if(this.captureStyle.setValue(this.propertyOwnerKey, style))
		{
			if(this.isDualCameraEnabled.getValue().booleanValue())
			{
				// lock/unlock Cpu performance
				this.lockOrUnlockCpu();

				// set mask mode
				if (style == IDualCameraController.CaptureStyle.HumanJoint)
				{
					// Entering HumanJoint sends the current mask type from the settings to the
					// controller.
					this.sendMessage(this.m_Controller, 10040, 0, 0, 
						this.getSettings().getProperty(CameraSettings.PROPERTY_HUMAN_JOINT_MASK_TYPE));
				}
				switch (style)
				{
					case HumanJoint:
					case HalfSplit:
						// switch to main camera
						if (!this.getCameraActivity().switchMode(CameraType.Main, CameraMode.Photo))
						{
							// If switching to the Main camera fails, both the controller and the
							// property go back to the previous style, so they stay consistent.
							LOG.E(TAG, "setCaptureStyle() - Fail to switch camera");
							this.m_Controller.setCaptureStyle(prevStyle);
							this.captureStyle.setValue(this.propertyOwnerKey, prevStyle);
							return false;
						}
						break;
				}

				// initialize split images
				if(style == IDualCameraController.CaptureStyle.HalfSplit)
					this.setupSplitRatioGrip();
				// The primary source crop and the secondary texture coordinates depend on the
				// style, so both are refreshed after the bounds are invalidated.
				if(this.m_Viewfinder != null)
				{
					this.m_Viewfinder.invalidatePreviewBounds();
					this.setupPrimaryPreviewSourceRect();
					this.m_Viewfinder.queueRenderingEvent(this.m_UpdateSecondaryPreviewTexCoordsRunnable);
				}
				
				// reset properties
				this.resetPreviewRenderingStates(true);
				// update object tracker
				this.updateObjectTrackingState();
			}
			// update preview bound
			resetPreviewBound();
		}
		
		// Reaching here means either the style is unchanged or every step succeeded.
		return true;
	}


	// Set property
	@Override
	public <TValue> boolean setProperty(PropertyKey<TValue> key, TValue value)
	{
		// The combined key sets both ratios; the top and bottom keys each keep the other ratio's
		// current value.
		if(key == PROPERTY_SPLIT_PRIMARY_RATIO)
		{
			this.threadAccessCheck();
			this.setSplitRatio(((Float)value).floatValue());
			return true;
		}
		else if(key == PROPERTY_SPLIT_PRIMARY_RATIO_BOTTOM)
		{
			this.threadAccessCheck();
			this.setSplitRatio(this.m_SplitPrimaryRatioTop, ((Float)value).floatValue());
			return true;
		}
		else if(key == PROPERTY_SPLIT_PRIMARY_RATIO_TOP)
		{
			this.threadAccessCheck();
			this.setSplitRatio(((Float)value).floatValue(), this.m_SplitPrimaryRatioBottom);
			return true;
		}
		return super.setProperty(key, value);
	}
	
	
	// Set split ratio
	private void setSplitRatio(float primaryRatio)
	{
		// Applies the same ratio to top and bottom, which gives a vertical split line.
		this.setSplitRatio(primaryRatio, primaryRatio);
	}
	private void setSplitRatio(float primaryRatioTop, float primaryRatioBottom)
	{
		// Each ratio is clamped to [0.25, 0.75]; for example 0.9 becomes 0.75 and 0.1 becomes
		// 0.25.
		if (primaryRatioTop < HALF_SPLIT_RATIO_MIN)
			primaryRatioTop = HALF_SPLIT_RATIO_MIN;
		else if (primaryRatioTop > HALF_SPLIT_RATIO_MAX)
			primaryRatioTop = HALF_SPLIT_RATIO_MAX;
		if (primaryRatioBottom < HALF_SPLIT_RATIO_MIN)
			primaryRatioBottom = HALF_SPLIT_RATIO_MIN;
		else if (primaryRatioBottom > HALF_SPLIT_RATIO_MAX)
			primaryRatioBottom = HALF_SPLIT_RATIO_MAX;
		// Changes of at most 0.001 on both ratios are ignored, so repeated small updates do not
		// trigger a recomputation.
		if(Math.abs(this.m_SplitPrimaryRatioTop - primaryRatioTop) <= 0.001f
			&& Math.abs(this.m_SplitPrimaryRatioBottom - primaryRatioBottom) <= 0.001f)
		{
			return;
		}
		LOG.V(TAG, "setSplitRatio() - Primary ratio : (", primaryRatioTop, ", ", primaryRatioBottom, ")");
		this.m_SplitPrimaryRatioTop = primaryRatioTop;
		this.m_SplitPrimaryRatioBottom = primaryRatioBottom;
		// The bounds are recomputed only when half-split is active, enabled and a viewfinder
		// exists; otherwise the ratios are just stored.
		if(this.isDualCameraEnabled.getValue().booleanValue()
			&& this.captureStyle.equals(IDualCameraController.CaptureStyle.HalfSplit)
			&& this.m_Viewfinder != null)
		{
			// update texture coordinates of primary/secondary preview
			resetPreviewBound();
		}
	}
	
	
	// Setup split ratio grip
	private void setupSplitRatioGrip()
	{
		// calculate grip size
		if(this.m_SplitRatioGripSize.isEmpty())
		{
			// Decodes only the image bounds (inJustDecodeBounds), so no bitmap is allocated to
			// learn the grip size.
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(this.getResources(), R.drawable.camera_icon_btn_makeup_off, bitmapOptions);
			this.m_SplitRatioGripSize.width = bitmapOptions.outWidth;
			this.m_SplitRatioGripSize.height = bitmapOptions.outHeight;
		}
	}

	
	// Setup source rectangle of primary preview
	private void setupPrimaryPreviewSourceRect()
	{
		if(this.m_Viewfinder != null)
		{
			if(this.isDualCameraEnabled.getValue().booleanValue()
				&& this.captureStyle.equals(IDualCameraController.CaptureStyle.HalfSplit))
			{
				// In half-split the primary preview is cropped to the left 75% of its width over
				// the full height; any other state closes the crop handle.
				this.m_PreviewSrcRectHandle = this.m_Viewfinder.setPreviewSourceRect(this.m_PreviewSrcRectHandle, 0f, 0f,
					HALF_SPLIT_RATIO_MAX, 1f, 2);
			}
			else 
				this.m_PreviewSrcRectHandle = CloseableHandle.close(this.m_PreviewSrcRectHandle, 2);
		}
	}
	
	
	// Setup texture coordinates of secondary preview
	private void setupSecondaryPreviewTexCoords()
	{
		// Does nothing until a preview model exists.
		if(this.m_PreviewModel == null)
			return;
		if(this.captureStyle.equals(IDualCameraController.CaptureStyle.HalfSplit))
		{
			// calculate texture coordinates
			float secondaryRatioTop = 1 - this.m_SplitPrimaryRatioTop;
			float secondaryRatioBottom = 1 - this.m_SplitPrimaryRatioBottom;
			// Half-split samples a trapezoid starting at u = 0.25; top 0.6 and bottom 0.5 give u1
			// = 0.65 and u3 = 0.75. If the larger edge passes 1, all three values shift left by
			// the excess.
			float u0 = 0.25f;
			float u1 = u0 + secondaryRatioTop;
			float u3 = u0 + secondaryRatioBottom;
			float maxU = Math.max(u1, u3);
			if(maxU > 1)
			{
				maxU -= 1;
				u0 -= maxU;
				u1 -= maxU;
				u3 -= maxU;
			}
			
			// update texture coordinates
			this.m_PreviewModelTexCoords[0].set(u0, 0);
			this.m_PreviewModelTexCoords[1].set(u1, 0);
			this.m_PreviewModelTexCoords[2].set(u0, 1);
			this.m_PreviewModelTexCoords[3].set(u3, 1);
		}
		else
		{
			// update texture coordinates
			this.m_PreviewModelTexCoords[0].set(0, 0);
			this.m_PreviewModelTexCoords[1].set(1, 0);
			this.m_PreviewModelTexCoords[2].set(0, 1);
			this.m_PreviewModelTexCoords[3].set(1, 1);
		}
		this.m_PreviewModel.setTextureCoordinates(this.m_PreviewModelTexCoords);
	}
	
	private void setupUI(){
		// ViewStub.inflate can run only once, so the m_IsSetupUI guard keeps the stub from being
		// inflated a second time.
		if (!this.m_IsSetupUI) {
			final HTCCamera activity = this.getCameraActivity();
			boolean isCameraLoaded = activity.getProperty(HTCCamera.PROPERTY_IS_CAPTURE_UI_LOADED);
			if (!isCameraLoaded) {
				LOG.W(TAG, "setupUI() - Capture UI is not loaded yet, setup later");
				// The callback calls setupUI again once the capture UI reports loaded, and only
				// while dual-camera mode is still enabled.
				activity.addPropertyChangedCallback(HTCCamera.PROPERTY_IS_CAPTURE_UI_LOADED, new com.htc.camera2.base.PropertyChangedCallback<Boolean>() {
					@Override
					public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e) {
						if (e.newValue.booleanValue() && isDualCameraEnabled.getValue().booleanValue()) {
							setupUI();
						}
					}
				});
				return;
			}
			
			//Create a view stub to inflate layout for secondary preview
			final ViewStub viewStub = (ViewStub)activity.getFullScreenCaptureUiContainer().findViewById(R.id.dual_cam_view);
			final View baseView = viewStub.inflate();
			this.m_DualCamSecondaryView = baseView.findViewById(R.id.dual_cam_secondary);
			
			// initialize
			this.m_PreviewBorderWidth = this.getDimension(R.dimen.dual_capture_secondary_preview_border_width);
			// Border offset is twice the border width, and touch offset is twice the border offset
			// plus the touch width; a border of 3 and a touch width of 20 give 6 and 32.
			this.m_PreviewBorderOffset = this.m_PreviewBorderWidth * 2;
			this.m_PreviewTouchWidth = this.getDimension(R.dimen.dual_capture_secondary_preview_touch_width);
			this.m_PreviewTouchOffset = this.m_PreviewBorderOffset * 2 + this.m_PreviewTouchWidth;
			m_PreviewTouchResizeWidth = getDimension(R.dimen.dual_capture_secondary_preview_touch_resize_width);
			m_PreviewResizeIconOffset = this.getDimension(R.dimen.dual_capture_secondary_preview_resize_icon_offset);
			m_PreviewResizeBorderWidth = this.getDimension(R.dimen.dual_capture_secondary_preview_resize_border_width);

			//Create border drawable from an empty drawable
			Drawable dumDrawable = new Drawable() {
				@Override
				public void draw(Canvas canvas) {

				}
				@Override
				public void setAlpha(int alpha) {

				}
				@Override
				public void setColorFilter(ColorFilter cf) {

				}
				@Override
				public int getOpacity() {
					return 0;
				}
			};
			this.m_BorderDrawable = new ColorMultiplyDrawable(activity,dumDrawable);
			this.m_IsSetupUI = true;
		} else {
			LOG.V(TAG, "setupUI() - UI already setup");
		}
		// Done on every call, because exit detaches the listener.
		this.m_DualCamSecondaryView.setOnTouchListener(this.m_TouchListener);
		if (this.m_GestureDetector == null)
			this.m_GestureDetector = new GestureDetector(this.getCameraActivity(), this.m_GestureListener);

		// Computes the bound only after the dimensions above are known, since updatePreviewBound
		// uses them.
		this.resetPreviewBound();

		// The preview renderer is added once and stays until exit closes its handle.
		if (this.m_Viewfinder != null && !CloseableHandle.isValid(this.m_PreviewRendererHandle))
			this.m_PreviewRendererHandle = this.m_Viewfinder.addPreviewRenderer(this.m_PreviewRenderer, 5, 0);
	}

	private void showPreviewCover(){
		// Shows the cover only in enabled half-split mode and only when no cover handle is held.
		if(this.isDualCameraEnabled.getValue().booleanValue() && this.captureStyle.equals(IDualCameraController.CaptureStyle.HalfSplit) && this.m_Viewfinder != null && !CloseableHandle.isValid(this.m_PreviewCoverHandle))
			this.m_PreviewCoverHandle = this.m_Viewfinder.showPreviewCover(0);
	}
	
	//Enable adjust preview by touch-event or not, False mean disable
	private void showPreviewResizeUI(boolean show) {
		// Only stores the flag; other code decides whether touch resizing is enabled from it.
		this.m_IsShowPreviewResizeUI = show;
	}
	
	private void unlockCpu(){
		// Releases both CPU handles and keeps the fields in step with what the close calls return.
		this.m_CpuCountLockHandle = CloseableHandle.close(this.m_CpuCountLockHandle);
		this.m_CpuFrequencyLockHandle = CloseableHandle.close(this.m_CpuFrequencyLockHandle);
	}
	// Update object tracking state
	private void updateObjectTrackingState()
	{
		// check state
		if(this.m_ObjectTracker == null)
			return;
		
		// update object tracking state
		if(this.isDualCameraEnabled.getValue().booleanValue() && this.captureStyle.equals(IDualCameraController.CaptureStyle.HumanJoint))
		{
			// disable object tracking
			if(this.m_ObjectTrackingDisableHandle == null)
				this.m_ObjectTrackingDisableHandle = this.m_ObjectTracker.disableObjectDetection();
		}
		else
		{
			// enable object tracking
			if(this.m_ObjectTrackingDisableHandle != null)
			{
				// Object detection is disabled while HumanJoint is enabled, holding a single
				// handle; in any other state that handle is given back and cleared.
				this.m_ObjectTracker.enableObjectDetection(this.m_ObjectTrackingDisableHandle);
				this.m_ObjectTrackingDisableHandle = null;
			}
		}
	}
	
	// Update preview bound
	private void updatePreviewBound(RectF previewBound)
	{
		// update private fields
		if (previewBound != null) 
		{
			// The lock keeps readers from seeing the bound and its derived rectangles half
			// updated.
			synchronized (this.m_PreviewBoundLock) 
			{
				// The first call allocates the rectangles and fills the four-element lists; every
				// later call writes into those same objects.
				if(this.m_PreviewBound == null)
				{
					this.m_PreviewBound = new RectF(previewBound);
					this.m_PreviewBorderBound = new RectF(previewBound);
					// Only Normal draws a border outside the preview, so only Normal expands the
					// border bound by the border offset.
					if(this.captureStyle.equals(IDualCameraController.CaptureStyle.Normal))
						this.m_PreviewBorderBound.inset(-this.m_PreviewBorderOffset, -this.m_PreviewBorderOffset);
					this.m_PreviewTouchBound = new RectF(previewBound);
					// Every style gets a touch area grown by the touch offset on each side.
					this.m_PreviewTouchBound.inset(-this.m_PreviewTouchOffset, -this.m_PreviewTouchOffset);

					this.m_PreviewResizedTouchBounds.clear();
					// Corner touch squares in the order top-left, top-right, bottom-right,
					// bottom-left; a touch bound of (100,200,400,600) and a width of 60 give
					// (100,200,160,260) for the top-left square.
					int labWidth = m_PreviewTouchResizeWidth;
					this.m_PreviewResizedTouchBounds.add(new RectF(m_PreviewTouchBound.left,
							m_PreviewTouchBound.top,
							m_PreviewTouchBound.left + labWidth,
							m_PreviewTouchBound.top + labWidth));
					this.m_PreviewResizedTouchBounds.add(new RectF(m_PreviewTouchBound.right - labWidth,
							m_PreviewTouchBound.top,
							m_PreviewTouchBound.right,
							m_PreviewTouchBound.top + labWidth));
					this.m_PreviewResizedTouchBounds.add(new RectF(m_PreviewTouchBound.right - labWidth,
							m_PreviewTouchBound.bottom - labWidth,
							m_PreviewTouchBound.right,
							m_PreviewTouchBound.bottom));
					this.m_PreviewResizedTouchBounds.add(new RectF(m_PreviewTouchBound.left,
							m_PreviewTouchBound.bottom - labWidth,
							m_PreviewTouchBound.left + labWidth,
							m_PreviewTouchBound.bottom));

					this.m_PreviewResizedBounds.clear();
					// Resize icons are squares of the icon width that overhang each border corner
					// by the icon offset, in the same corner order.
					this.m_PreviewResizedBounds.add(new RectF(this.m_PreviewBorderBound.left - this.m_PreviewResizeIconOffset,
							this.m_PreviewBorderBound.top - this.m_PreviewResizeIconOffset,
							this.m_PreviewBorderBound.left - this.m_PreviewResizeIconOffset + this.m_PreviewResizeIconWidth,
							this.m_PreviewBorderBound.top - this.m_PreviewResizeIconOffset + this.m_PreviewResizeIconWidth));
					this.m_PreviewResizedBounds.add(new RectF(this.m_PreviewBorderBound.right + this.m_PreviewResizeIconOffset - this.m_PreviewResizeIconWidth,
							this.m_PreviewBorderBound.top - this.m_PreviewResizeIconOffset,
							this.m_PreviewBorderBound.right + this.m_PreviewResizeIconOffset,
							this.m_PreviewBorderBound.top - this.m_PreviewResizeIconOffset + this.m_PreviewResizeIconWidth));
					this.m_PreviewResizedBounds.add(new RectF(this.m_PreviewBorderBound.right + this.m_PreviewResizeIconOffset - this.m_PreviewResizeIconWidth,
							this.m_PreviewBorderBound.bottom + this.m_PreviewResizeIconOffset - this.m_PreviewResizeIconWidth,
							this.m_PreviewBorderBound.right + this.m_PreviewResizeIconOffset,
							this.m_PreviewBorderBound.bottom + this.m_PreviewResizeIconOffset));
					this.m_PreviewResizedBounds.add(new RectF(this.m_PreviewBorderBound.left - this.m_PreviewResizeIconOffset,
							this.m_PreviewBorderBound.bottom + this.m_PreviewResizeIconOffset - this.m_PreviewResizeIconWidth,
							this.m_PreviewBorderBound.left - this.m_PreviewResizeIconOffset + this.m_PreviewResizeIconWidth,
							this.m_PreviewBorderBound.bottom + this.m_PreviewResizeIconOffset));

					this.m_PreviewResizedBorderBounds.clear();//{left,top,right,bottom}
					// Border bars link the icon centres in the order left, top, right, bottom; the
					// thickness uses integer division, so a width of 5 gives a bar 4 wide.
					this.m_PreviewResizedBorderBounds.add(new RectF(this.m_PreviewResizedBounds.get(0).centerX() - this.m_PreviewResizeBorderWidth / 2,
							this.m_PreviewResizedBounds.get(0).centerY(),
							this.m_PreviewResizedBounds.get(0).centerX() + this.m_PreviewResizeBorderWidth / 2,
							this.m_PreviewResizedBounds.get(3).centerY()));
					this.m_PreviewResizedBorderBounds.add(new RectF(this.m_PreviewResizedBounds.get(0).centerX(),
							this.m_PreviewResizedBounds.get(0).centerY() - this.m_PreviewResizeBorderWidth / 2,
							this.m_PreviewResizedBounds.get(1).centerX(),
							this.m_PreviewResizedBounds.get(0).centerY() + this.m_PreviewResizeBorderWidth / 2));
					this.m_PreviewResizedBorderBounds.add(new RectF(this.m_PreviewResizedBounds.get(1).centerX() - this.m_PreviewResizeBorderWidth / 2,
							this.m_PreviewResizedBounds.get(1).centerY(),
							this.m_PreviewResizedBounds.get(1).centerX() + this.m_PreviewResizeBorderWidth / 2,
							this.m_PreviewResizedBounds.get(2).centerY()));
					this.m_PreviewResizedBorderBounds.add(new RectF(this.m_PreviewResizedBounds.get(3).centerX(),
							this.m_PreviewResizedBounds.get(3).centerY() - this.m_PreviewResizeBorderWidth / 2,
							this.m_PreviewResizedBounds.get(2).centerX(),
							this.m_PreviewResizedBounds.get(3).centerY() + this.m_PreviewResizeBorderWidth / 2));

				}
				else
				{
					// The rectangles update in place, so references already handed out by
					// getPreviewBound stay current.
					this.m_PreviewBound.set(previewBound);
					this.m_PreviewBorderBound.set(previewBound);
					if(this.captureStyle.equals(IDualCameraController.CaptureStyle.Normal))
						this.m_PreviewBorderBound.inset(-this.m_PreviewBorderOffset, -this.m_PreviewBorderOffset);
					this.m_PreviewTouchBound.set(previewBound);
					this.m_PreviewTouchBound.inset(-this.m_PreviewTouchOffset, -this.m_PreviewTouchOffset);

					int labWidth = m_PreviewTouchResizeWidth;
					// set copies the values from the temporary RectF, so each list keeps its own
					// element objects.
					this.m_PreviewResizedTouchBounds.get(0).set(new RectF(m_PreviewTouchBound.left,
							m_PreviewTouchBound.top,
							m_PreviewTouchBound.left + labWidth,
							m_PreviewTouchBound.top + labWidth));
					this.m_PreviewResizedTouchBounds.get(1).set(new RectF(m_PreviewTouchBound.right - labWidth,
							m_PreviewTouchBound.top,
							m_PreviewTouchBound.right,
							m_PreviewTouchBound.top + labWidth));
					this.m_PreviewResizedTouchBounds.get(2).set(new RectF(m_PreviewTouchBound.right - labWidth,
							m_PreviewTouchBound.bottom - labWidth,
							m_PreviewTouchBound.right,
							m_PreviewTouchBound.bottom));
					this.m_PreviewResizedTouchBounds.get(3).set(new RectF(m_PreviewTouchBound.left,
							m_PreviewTouchBound.bottom - labWidth,
							m_PreviewTouchBound.left + labWidth,
							m_PreviewTouchBound.bottom));

					this.m_PreviewResizedBounds.get(0).set(new RectF(this.m_PreviewBorderBound.left - this.m_PreviewResizeIconOffset,
							this.m_PreviewBorderBound.top - this.m_PreviewResizeIconOffset,
							this.m_PreviewBorderBound.left - this.m_PreviewResizeIconOffset + this.m_PreviewResizeIconWidth,
							this.m_PreviewBorderBound.top - this.m_PreviewResizeIconOffset + this.m_PreviewResizeIconWidth));
					this.m_PreviewResizedBounds.get(1).set(new RectF(this.m_PreviewBorderBound.right + this.m_PreviewResizeIconOffset - this.m_PreviewResizeIconWidth,
							this.m_PreviewBorderBound.top - this.m_PreviewResizeIconOffset,
							this.m_PreviewBorderBound.right + this.m_PreviewResizeIconOffset,
							this.m_PreviewBorderBound.top - this.m_PreviewResizeIconOffset + this.m_PreviewResizeIconWidth));
					this.m_PreviewResizedBounds.get(2).set(new RectF(this.m_PreviewBorderBound.right + this.m_PreviewResizeIconOffset - this.m_PreviewResizeIconWidth,
							this.m_PreviewBorderBound.bottom + this.m_PreviewResizeIconOffset - this.m_PreviewResizeIconWidth,
							this.m_PreviewBorderBound.right + this.m_PreviewResizeIconOffset,
							this.m_PreviewBorderBound.bottom + this.m_PreviewResizeIconOffset));
					this.m_PreviewResizedBounds.get(3).set(new RectF(this.m_PreviewBorderBound.left - this.m_PreviewResizeIconOffset,
							this.m_PreviewBorderBound.bottom + this.m_PreviewResizeIconOffset - this.m_PreviewResizeIconWidth,
							this.m_PreviewBorderBound.left - this.m_PreviewResizeIconOffset + this.m_PreviewResizeIconWidth,
							this.m_PreviewBorderBound.bottom + this.m_PreviewResizeIconOffset));

					//{left,top,right,bottom}
					this.m_PreviewResizedBorderBounds.get(0).set(new RectF(this.m_PreviewResizedBounds.get(0).centerX() - this.m_PreviewResizeBorderWidth / 2,
							this.m_PreviewResizedBounds.get(0).centerY(),
							this.m_PreviewResizedBounds.get(0).centerX() + this.m_PreviewResizeBorderWidth / 2,
							this.m_PreviewResizedBounds.get(3).centerY()));
					this.m_PreviewResizedBorderBounds.get(1).set(new RectF(this.m_PreviewResizedBounds.get(0).centerX(),
							this.m_PreviewResizedBounds.get(0).centerY() - this.m_PreviewResizeBorderWidth / 2,
							this.m_PreviewResizedBounds.get(1).centerX(),
							this.m_PreviewResizedBounds.get(0).centerY() + this.m_PreviewResizeBorderWidth / 2));
					this.m_PreviewResizedBorderBounds.get(2).set(new RectF(this.m_PreviewResizedBounds.get(1).centerX() - this.m_PreviewResizeBorderWidth / 2,
							this.m_PreviewResizedBounds.get(1).centerY(),
							this.m_PreviewResizedBounds.get(1).centerX() + this.m_PreviewResizeBorderWidth / 2,
							this.m_PreviewResizedBounds.get(2).centerY()));
					this.m_PreviewResizedBorderBounds.get(3).set(new RectF(this.m_PreviewResizedBounds.get(3).centerX(),
							this.m_PreviewResizedBounds.get(3).centerY() - this.m_PreviewResizeBorderWidth / 2,
							this.m_PreviewResizedBounds.get(2).centerX(),
							this.m_PreviewResizedBounds.get(3).centerY() + this.m_PreviewResizeBorderWidth / 2));
				}
			}
		}
	}
}
