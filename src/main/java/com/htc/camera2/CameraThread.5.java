package com.htc.camera2;
import android.content.pm.ActivityInfo;
import android.os.Message;
import android.view.SurfaceHolder;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.gl.ExternalOESTexture;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.io.StorageState;
import com.htc.camera2.property.Property;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.IOpenGLViewfinder;
import com.htc.camera2.ui.ISurfaceHolderViewfinder;
import com.htc.camera2.ui.IViewfinder;
import com.htc.camera2.viewfinder.PreviewRenderingPolicy;
import java.util.ArrayList;

/**
 * Camera control thread class.
 */
public class CameraThread extends Thread implements IAsyncOperationExecutor, IBaseObject, IComponentOwner, EventHandler
{

	// Private fields
	private CaptureSessionType mCaptureSessionType = CaptureSessionType.None;
	private final ArrayList<Handle> mEnable3DPreviewHandles;
	private boolean mIsParamsPrepared;
	private CameraOpenFailedReason mLastCameraOpenFailedReason;
	private HTCCamera mCameraActivity = null;

	private final Object mPropertyOwnerKey = new Object();

	// Public events
	public Event<CameraParamsSetupEventArgs> preparingParamsAfterPreviewStartEvent;
	public Event<CameraPreviewEventArgs> previewStartFailedEvent;
	public Event<CameraPreviewEventArgs> previewStartedEvent;
	public Event<CameraPreviewEventArgs> firstPreviewFrameReceivedEvent;

	private final ISurfaceHolderViewfinder.SurfaceHolderListener mSurfaceHolderListener;

	private Handle mPreviewCallbackTimerHandle;

	private CameraController mCamController;

	private CameraAPI mCameraAPI = CameraAPI.V1;
	private MainHandler mCameraHandler;

	private IViewfinder mViewfinder;

	/** Camera type property object */
	public Property<CameraType> cameraType;
	/** Whether preview is started or not */
	public Property<Boolean> isPreviewStarted;
	/** Preview size property object */
	public Property<Size> previewSize;
	/** Preview output target object (SurfaceHolder or preview texture) */
	public Property<Object> previewOutputTarget;
	/** Storage state property object */
	public Property<StorageState> storageState;

	// Start preview (Internal)
	private CameraPreviewStartResult startPreviewInternal(Handle handle, CameraType type, boolean bCalledFromRestartPreview)
	{
		// Log
		LOG.V("CameraThread", "startPreviewInternal() - Start");
		LOG.V("CameraThread", "startPreviewInternal() - Handle : ", handle);

		// check preview started
		if (isPreviewStarted.getValue())
		{
			LOG.V("CameraThread", "startPreviewInternal() - Preview is already started");
			this.previewStartedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.Successful));
			// raise first frame event again if no preview callback timer is pending
			if (this.mPreviewCallbackTimerHandle == null)
				this.firstPreviewFrameReceivedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.Successful));
			return CameraPreviewStartResult.Successful;
		}

		// check storage state
		if (this.storageState.getValue() == StorageState.Full)
			this.storageState.setValue(this.mPropertyOwnerKey, StorageState.OK);

		// check camera type
		if (type == null)
		{
			// A null type means reuse the current camera type.
			type = this.cameraType.getValue();
		}
		else if (type != this.cameraType.getValue())
		{
			LOG.W("CameraThread", "Start preview with different camera, close previous camera first");
			// Closing clears the controller, so the open step below reopens with the requested
			// type.
			this.closeCamera();
		}

		// reopen Camera2 controller when restarting preview
		if (mCamController != null && mCamController.getCameraAPI() == CameraAPI.V2 && bCalledFromRestartPreview) {
			this.closeCamera();
		}

		// open camera
		if (this.mCamController == null)
		{
			this.openCamera(type, this.mCameraAPI, this.mCaptureSessionType);
			// Opening counts as successful only if a controller exists and the camera type
			// property now equals the requested type.
			if (this.mCamController == null || !this.cameraType.isValueEquals(type))
			{
				LOG.W("CameraThread", "startPreviewInternal mLastCameraOpenFailedReason:" + mLastCameraOpenFailedReason);
				// Each open-failure reason maps to its own result and failed event. Any reason not
				// listed falls back to CameraOpenFailed.
				switch (this.mLastCameraOpenFailedReason)
				{
					case NoToken:
						LOG.E("CameraThread", "startPreviewInternal() - Cannot get camera token");
						this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.NoCameraToken));
						return CameraPreviewStartResult.NoCameraToken;
					case LowPowerRestrict3D:
						LOG.E("CameraThread", "startPreviewInternal() - LowPowerRestrict3D");
						this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.LowPowerRestrict3D));
						return CameraPreviewStartResult.LowPowerRestrict3D;
					case LowPowerDualModeCalling:
						LOG.E("CameraThread", "startPreviewInternal() - LowPowerDualModeCalling");
						this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.LowPowerDualModeCalling));
						return CameraPreviewStartResult.LowPowerDualModeCalling;
					case CameraResourceOccupy:
						LOG.E("CameraThread", "startPreviewInternal() - CameraResourceOccupy");
						this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.CameraResourceOccupy));
						return CameraPreviewStartResult.CameraResourceOccupy;
					case CameraInNoMem:
						LOG.E("CameraThread", "startPreviewInternal() - CameraInNoMem");
						this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.CameraInNoMem));
						return CameraPreviewStartResult.CameraInNoMem;
					case CameraHWOpenFail:
						LOG.E("CameraThread", "startPreviewInternal() - CameraHWOpenFail");
						this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.CameraHWOpenFail));
						return CameraPreviewStartResult.CameraHWOpenFail;
					case CameraPolicyDisabled:
						LOG.E("CameraThread", "startPreviewInternal() - CameraPolicyDisabled");
						this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.CameraPolicyDisabled));
						return CameraPreviewStartResult.CameraPolicyDisabled;
					default:
						LOG.E("CameraThread", "startPreviewInternal() - Cannot open camera");
						this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.CameraOpenFailed));
						return CameraPreviewStartResult.CameraOpenFailed;
				}

			}
		}

		// get viewfinder
		if (this.mViewfinder == null)
		{
			this.mViewfinder = this.mCameraActivity.getComponentManager().getComponent(IViewfinder.class);
			if (this.mViewfinder == null)
			{
				LOG.E("CameraThread", "startPreviewInternal() - No IViewfinder interface");
				this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.InvalidState));
				return CameraPreviewStartResult.InvalidState;
			}
		}

		// setup parameters before starting preview
		if (!this.mIsParamsPrepared)
		{
			this.setupParamsBeforeStartingPreview(handle);
		}
		else
		{
			LOG.V("CameraThread", "startPreviewInternal() - No need to setup parameters");
			this.mIsParamsPrepared = false;
		}

		// setup preview
		synchronized (this.mCameraActivity.getPreviewResourceLock())
		{
			if (!this.mCameraActivity.isPreviewResourceReady())
			{
				LOG.E("CameraThread", "startPreviewInternal() - Preview resource is unavailable");
				this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.InvalidState));
				return CameraPreviewStartResult.InvalidState;
			}

			try
			{
				// setup orientation
				if (FeatureConfig.allowSystemRotate()) {
					// With system rotation allowed, orientation is fixed at 90 for every camera.
					if (null != mCamController) {
						LOG.V("CameraThread", "startPreviewInternal() - Orientation is 90");
						mCamController.setDisplayOrientation(90);
					}
				} else if (this.getCameraActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
				{
					// calculate display orientation
					int displayOrientation = type.orientation - (360 - UIRotation.SCREEN_ROTATION.deviceOrientation);
					if (type.isFrontCamera())
						displayOrientation += 180;
					// Negative values get 360 added once, and others are reduced modulo 360. Back
					// camera: orientation 270, deviceOrientation 0 gives 270 - 360 = -90, then
					// 270. Front camera: orientation 270, deviceOrientation 90 gives 270 - 270 =
					// 0, plus 180 = 180.
					if (displayOrientation < 0)
						displayOrientation += 360;
					else
						displayOrientation %= 360;

					// Log
					LOG.V("CameraThread", "startPreviewInternal() - Orientation is " + displayOrientation);

					// set orientation
					this.mCamController.setDisplayOrientation(displayOrientation);
				}
				else
				{
					// In non-landscape orientation, a front camera always gets 90. A back camera
					// uses its own orientation value.
					if (type.isFrontCamera())
					{
						LOG.V("CameraThread", "startPreviewInternal() - Orientation is 90");
						this.mCamController.setDisplayOrientation(90);
					}
					else
					{
						LOG.V("CameraThread", "startPreviewInternal() - Orientation is " + type.orientation);
						this.mCamController.setDisplayOrientation(type.orientation);
					}
				}

				// get preview texture
				ExternalOESTexture previewTexture = null;
				// The texture is only used when at least one 3D preview handle is held and the
				// viewfinder is OpenGL-based.
				if (this.mEnable3DPreviewHandles.size() > 0 && this.mViewfinder instanceof IOpenGLViewfinder)
				{
					// wait for texture become available
					long now = System.nanoTime();
					// This busy-waits, yielding, for up to 100 ms. If the texture is still null,
					// the SurfaceHolder path is used. If a texture exists but is not yet available
					// at timeout, it is still used below.
					while (true)
					{
						// try getting texture
						previewTexture = ((IOpenGLViewfinder) this.mViewfinder).getProperty(IOpenGLViewfinder.PROPERTY_PREVIEW_TEXTURE);
						if (previewTexture != null && previewTexture.isAvailable())
							break;

						// check timeout (100 ms)
						if (System.nanoTime() - now >= 100000000L)
						{
							if (previewTexture == null)
								LOG.W("CameraThread", "startPreviewInternal() - Cannot get preview texture in 100 ms, use SurfaceHolder");
							break;
						}
						else
							Thread.yield();
					}
				}

				// setup preview output target
				LOG.V("CameraThread", "startPreviewInternal() - Set preview display");
				if (previewTexture != null)
				{
					LOG.V("CameraThread", "startPreviewInternal() - Use SurfaceTexture");
					this.mCamController.setPreviewTexture(previewTexture);
					this.previewOutputTarget.setValue(this.mPropertyOwnerKey, previewTexture);
					
					// Set TextureView to camera controller
					PreviewRenderingPolicy renderingPolicy = FeatureTable.current().
							getEnum(FeatureTable.CAMERA_PREVIEW_RENDERING_POLICY, PreviewRenderingPolicy.class, FeatureTable.DefaultValues.CAMERA_PREVIEW_RENDERING_POLICY);
					if (renderingPolicy.equals(PreviewRenderingPolicy.OPENGL)) {
						// Under the OPENGL policy, the viewfinder is cast to
						// ISurfaceHolderViewfinder. If that cast fails, it ends up in the catch
						// below as UnknownError.
						this.mCamController.setPreviewTextureView(((ISurfaceHolderViewfinder) this.mViewfinder)
								.getProperty(ISurfaceHolderViewfinder.PROPERTY_PREVIEW_TEXTUREVIEW));
					}
				}
				else
				{
					// check viewfinder
					if (this.mViewfinder instanceof ISurfaceHolderViewfinder)
					{
						LOG.V("CameraThread", "startPreviewInternal() - Use SurfaceHolder");

						// set surface holder of display
						SurfaceHolder holder = ((ISurfaceHolderViewfinder) this.mViewfinder)
								.getProperty(ISurfaceHolderViewfinder.PROPERTY_PREVIEW_SURFACE_HOLDER);
						this.mCamController.setPreviewDisplay(holder);
						this.previewOutputTarget.setValue(this.mPropertyOwnerKey, holder);

						// check surfaceview size
						((ISurfaceHolderViewfinder) this.mViewfinder).setSurfaceHolderListener(this.mSurfaceHolderListener);
						Size viewSize = ((ISurfaceHolderViewfinder) this.mViewfinder).getSurfaceViewSize();
						// The session is created immediately only when the surface view size
						// already equals the preview size.
						if (viewSize.equals(this.previewSize.getValue()))
						{
							// update preview size
							this.mCamController.onSurfaceViewSizeChanged(viewSize.width, viewSize.height);

							// notify controller
							this.mCamController.createCameraPreviewSession();
						}
					}
					else
					{
						LOG.E("CameraThread", "startPreviewInternal() - No preview target");
						this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.InvalidState));
						return CameraPreviewStartResult.InvalidState;
					}
				}
			}
			catch (Throwable ex)
			{
				// Any throwable during orientation or target setup becomes UnknownError, with the
				// failed event raised.
				LOG.E("CameraThread", "startPreviewInternal() - Cannot setup preview parameters", ex);
				this.previewStartFailedEvent.raise(this, new CameraPreviewEventArgs(handle, CameraPreviewStartResult.UnknownError));
				return CameraPreviewStartResult.UnknownError;
			}
		}

		// start camera
		CameraPreviewStartResult result = this.startPreviewDirectlyInternal(handle, bCalledFromRestartPreview);

		// start camera parameters setup process
		if (result == CameraPreviewStartResult.Successful)
		{
			// Listeners receive the controller before doSetCameraParameters runs, so they can
			// adjust parameters first. This runs only after a successful start.
			CameraParamsSetupEventArgs args = new CameraParamsSetupEventArgs(handle, this.mCamController);
			this.preparingParamsAfterPreviewStartEvent.raise(this, args);
			this.mCamController.doSetCameraParameters();
		}
		else
		{
			LOG.E("CameraThread", "startPreviewInternal() - Cannot start preview, no need to set parameters");
		}

		// complete
		LOG.V("CameraThread", "startPreviewInternal() - End");
		return result;
	}

	public final Handle startPreviewDirectly()
	{

		// create handle
		SessionHandle handle = new SessionHandle("StartPreview");
		LOG.V("CameraThread", "startPreviewDirectly() - Create handle : ", handle);

		// check thread
		if (Thread.currentThread() == this)
		{

			// start preview directly
			this.startPreviewDirectlyInternal(handle);
		}
		else
		{
			// post to camera thread
			LOG.V("CameraThread", "startPreviewDirectly() - Called from another thread");
			if (this.mCameraHandler != null)
			{
				Message.obtain(this.mCameraHandler, 10002, handle).sendToTarget();
			}
			else
			{
				// Without a handler, nothing is started and no event is raised, but the handle is
				// still returned.
				LOG.E("CameraThread", "startPreviewDirectly() - No camera handler");
			}
		}


		// complete
		return handle;
	}

	// Start preview directly (without camera parameters setup process) (Internal)
	private CameraPreviewStartResult startPreviewDirectlyInternal(Handle handle)
	{
		// Direct starts from this path are never treated as a restart.
		return this.startPreviewDirectlyInternal(handle, false);
	}
}
