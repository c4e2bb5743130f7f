/*
 * Tracks opened camera controllers per camera type on the camera thread and lets callers preserve
 * a controller so that closing it leaves the device open. openCamera either builds a new
 * CameraController, first taking a shared camera token when none is held, or reuses the controller
 * of a preserved type. closeCamera detaches preview state and only really closes the device when
 * no preservation handle exists. beginPreserveCamera and endPreserveCamera keep a reference count
 * per type, and when the count falls to zero after the camera was already closed, the deferred
 * close runs.
 */
package com.htc.camera2.component;

import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraOpenFailedReason;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CameraThreadBlockReason;
import com.htc.camera2.CameraToken;
import com.htc.camera2.CameraType;
import com.htc.camera2.CaptureSessionType;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.ICameraDeviceManager;
import com.htc.camera2.LOG;
import com.htc.camera2.Reference;
import com.htc.camera2.debug.Debugger;
import com.htc.camera2.debug.IOperationTimeoutController;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Camera device manager to open/close/preserve camera.
 */
final class CameraDeviceManager extends ICameraDeviceManager
{

	// Camera preservation handle
	private static final class CameraPreservationHandle extends Handle
	{

		/**
		 * Initialize new CameraPreservationHandle instance.
		 * @param cameraController Camera controller to be preserved.
		 */
		public CameraPreservationHandle(CameraController cameraController)
		{
			super("Preserve Camera");
			this.cameraController = cameraController;
		}

		// Fields
		public final CameraController cameraController;
		/**
		 * Starts at 1 because creating the handle counts as the first preservation; each further
		 * beginPreserveCamera for the same type adds one and each endPreserveCamera removes one.
		 */
		public int referenceCount = 1;

	}


	// Private fields
	private final Hashtable<CameraType, CameraPreservationHandle> m_CameraPreservationHandles = new Hashtable<CameraType, CameraPreservationHandle>();
	/**
	 * Controllers currently handed out by openCamera, one per type; a type present here makes
	 * openCamera report CameraResourceOccupy.
	 */
	private final Hashtable<CameraType, CameraController> m_Cameras = new Hashtable<CameraType, CameraController>();
	/**
	 * Shared camera token taken on the first real open and held until both maps are empty.
	 */
	private Object m_CameraToken;
	/**
	 * Looked up in initializeOverride; while it is null, closes run without a watchdog timer.
	 */
	private IOperationTimeoutController m_TimeoutController;

	// Callback when timeout happened
	private final IOperationTimeoutController.TimeoutCallback m_ReleaseCameraTimeoutCallback = new IOperationTimeoutController.TimeoutCallback() 
	{
		@Override
		public void onTimeout(Handle timerHandle, String name, long startTime, long timeout, Object userState) 
		{
			// Fires only if a close started by closeCamera is still running after its limit,
			// reporting the camera thread as blocked in the camera driver.
			CameraDeviceManager.this.getCameraActivity().notifyCameraThreadBlocked(CameraThreadBlockReason.BlockedInCameraDriver);
		}
	};


	/**
	 * Initialize new CameraDeviceManager instance.
	 * @param cameraThread Camera thread.
	 */
	CameraDeviceManager(CameraThread cameraThread)
	{ super("Camera Device Manager", false, cameraThread, false); }


	// Begin preserve camera.
	@Override
	public Handle beginPreserveCamera(CameraController cameraController)
	{
		CameraPreservationHandle preserveResult = null;
		if(cameraController == null)
		{
			LOG.E(TAG, "beginPreserveCamera() - No camera controller");
			return preserveResult;
		}
		this.threadAccessCheck();
		if(!this.isRunning())
		{
			LOG.E(TAG, "beginPreserveCamera() - Component is not running");
			return preserveResult;
		}

		// find out preservation result
		CameraType cameraType = cameraController.getCameraType();
		// Only the controller currently open for its type can be preserved; a closed type or a
		// different controller object for that type yields null.
		CameraController curCameraController = m_Cameras.get(cameraType);
		LOG.W(TAG, "beginPreserveCamera(" + cameraType + ")");
		if(curCameraController == null)
		{
			LOG.E(TAG, "beginPreserveCamera() - Camera is closed");
			return preserveResult;
		}
		if(curCameraController != cameraController)
		{
			LOG.E(TAG, "beginPreserveCamera() - Invalid camera controller");
			return preserveResult;
		}
		// Repeated calls for one type return the same handle object, e.g. two calls leave one
		// handle with count 2, which then needs two endPreserveCamera calls.
		preserveResult = m_CameraPreservationHandles.get(cameraType);
		if(preserveResult == null)
		{
			preserveResult = new CameraPreservationHandle(cameraController);
			m_CameraPreservationHandles.put(cameraType, preserveResult);
		}
		else
			++(preserveResult.referenceCount);
		LOG.V(TAG, "beginPreserveCamera() - Handle reference count : ", preserveResult.referenceCount);

		// complete
		return preserveResult;
	}


	// Close camera
	@Override
	public void closeCamera(CameraController cameraController)
	{
		if(cameraController == null)
		{
			LOG.W(TAG, "closeCamera() - No camera controller");
			return;
		}
		
		// validate source
		this.threadAccessCheck();
		if(!this.isRunning())
		{
			LOG.E(TAG, "closeCamera() - Component is not running");
			return;
		}
		
		LOG.W(TAG, "closeCamera(" + cameraController.getCameraType() + ")");
		
		// stop preview
		cameraController.stopPreview();
		try
		{
			// Preview texture and display are cleared even for a preserved camera, so a controller
			// reused by openCamera comes back without a preview target.
			cameraController.setPreviewTexture(null);
			cameraController.setPreviewDisplay(null);
		}
		catch(IOException ex) 
		{ 
			LOG.E(TAG, "closeCamera() - Fail to clear preview texture(surface)", ex); 
		}
		
		// reset zoom
		cameraController.setZoom(0);
		
		// reset error callback
		cameraController.setErrorCallback(null);
		
		// check preservation
		CameraPreservationHandle preserveHandle = m_CameraPreservationHandles.get(cameraController.getCameraType());
		// Without a preservation handle the device is really released; with one it stays open and
		// only drops out of the active map, so openCamera can hand the same controller back.
		if(preserveHandle == null)
		{
			HTCCamera activity = this.getCameraActivity();
			Handle timerHandle = null;
			// camera2 gets a longer close timeout than camera1
			if (m_TimeoutController != null) {
				// Camera2 controllers get a 10000 ms watchdog and all others 5000 ms, e.g. a V1
				// close still running after 5 s triggers the timeout callback.
				long timeout_limit = (cameraController != null && cameraController.getCameraAPI() == CameraAPI.V2) ?
					10000L :
					5000L;

				// start timer
				timerHandle = m_TimeoutController.startTimer("Close camera", timeout_limit, m_ReleaseCameraTimeoutCallback, activity, activity);
			}
			// The timer is stopped in finally, so it is cleared even if close() throws.
			try
			{
				// release camera
				LOG.W(TAG, "closeCamera() - Release camera - start");
				cameraController.close();
				LOG.W(TAG, "closeCamera() - Release camera - end");
			}
			finally
			{
				// stop timer
				if(timerHandle != null)
					m_TimeoutController.stopTimer(timerHandle);
			}
		}
		else
			LOG.W(TAG, "closeCamera() - Preserve camera");
		
		// remove reference
		m_Cameras.remove(cameraController.getCameraType());
		LOG.V(TAG, "closeCamera() - Active camera : ", m_Cameras.size(), ", preserved camera : ", m_CameraPreservationHandles.size());
		// The token stays held while any camera is active or preserved; a preserved camera that
		// was closed keeps it until endPreserveCamera brings its count to zero.
		if(m_Cameras.size() == 0 && m_CameraPreservationHandles.size() == 0)
		{
			if(m_CameraToken != null)
			{
				CameraToken.releaseToken(m_CameraToken);
				m_CameraToken = null;
			}
		}
	}


	// End preserve camera.
	@Override
	public void endPreserveCamera(Handle preserveHandle)
	{
		if(preserveHandle == null)
		{
			LOG.W(TAG, "endPreserveCamera() - Null handle");
			return;
		}
		else if(!(preserveHandle instanceof CameraPreservationHandle))
		{
			LOG.E(TAG, "endPreserveCamera() - Invalid handle");
			return;
		}
		this.threadAccessCheck();
		if(!this.isRunning())
		{
			LOG.W(TAG, "endPreserveCamera() - Component is not running");
			return;
		}

		// get handle
		CameraPreservationHandle thisHandle = (CameraPreservationHandle)preserveHandle;
		CameraType cameraType = thisHandle.cameraController.getCameraType();
		LOG.W(TAG, "endPreserveCamera(" + cameraType + ")");

		// validate handle registered
		CameraPreservationHandle curHandle = m_CameraPreservationHandles.get(cameraType);
		// A handle whose count already reached zero was removed from the map, so it no longer
		// matches and is rejected here.
		if(thisHandle != curHandle)
		{
			LOG.E(TAG, "endPreserveCamera() - Invalid handle");
			return;
		}

		// decrease reference count
		--(thisHandle.referenceCount);
		LOG.V(TAG, "endPreserveCamera() - Handle reference count : ", thisHandle.referenceCount);
		// Other holders remain, e.g. a count of 2 drops to 1 and the camera stays preserved.
		if(thisHandle.referenceCount > 0)
			return;

		// remove preservation and close camera if necessary
		m_CameraPreservationHandles.remove(cameraType);
		// If closeCamera already ran while the camera was preserved, the type is absent from
		// m_Cameras and the deferred close happens now; because the handle was removed first,
		// closeCamera takes the real release path and may then release the token.
		if(!m_Cameras.containsKey(cameraType))
			this.closeCamera(thisHandle.cameraController);
	}


	// Initialize.
	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();
		// Both openCamera and closeCamera read this field, so it stays null until initialization
		// runs.
		m_TimeoutController = this.getCameraThreadComponent(IOperationTimeoutController.class);
	}


	// Open camera.
	@Override
	public CameraOpenFailedReason openCamera(CameraType cameraType, Reference<CameraController> cameraControllerRef)
	{ return openCamera(cameraType, cameraControllerRef, CameraAPI.V1, CaptureSessionType.None); }
	/**
	 * Returns null on success with the controller stored in cameraControllerRef.target, otherwise
	 * a failure reason; a null cameraType or reference throws IllegalArgumentException. The
	 * two-argument overload opens with CameraAPI.V1 and CaptureSessionType.None.
	 */
	@Override
	public CameraOpenFailedReason openCamera(CameraType cameraType, Reference<CameraController> cameraControllerRef, CameraAPI cameraAPI, CaptureSessionType captureSessionType)
	{
		// check parameter
		CameraOpenFailedReason ret_reason = null;
		if(cameraType == null)
		{
			Debugger.printArgumentNullLog("cameraType");
			throw new IllegalArgumentException();
		}
		if(cameraControllerRef == null)
		{
			Debugger.printArgumentNullLog("cameraControllerRef");
			throw new IllegalArgumentException();
		}
		
		// validate source
		this.threadAccessCheck();
		if(!this.isRunning()) 
		{
			LOG.E(TAG, "openCamera() - Component is not running");
			return CameraOpenFailedReason.Unknown;
		}
		
		LOG.W(TAG, "openCamera(" + cameraType + ";" + cameraAPI + ";" + captureSessionType + ")");
		
		// validate camera
		if(m_Cameras.containsKey(cameraType))
		{
			LOG.E(TAG, "openCamera() - Camera is already open");
			return CameraOpenFailedReason.CameraResourceOccupy;
		}
		if(!cameraType.isSupported)
		{
			LOG.E(TAG, "openCamera() - Camera is not supported");
			return CameraOpenFailedReason.InvalidCamera;
		}
		
		// get camera token
		boolean hasToken = false;
		CameraController openedCamera = null;
		// use camera token
		CameraPreservationHandle cameraPreserveHandle = m_CameraPreservationHandles.get(cameraType);
		// A preserved type reuses its still-open controller and needs no new token, since the
		// token was kept while the preservation existed.
		if(cameraPreserveHandle == null) 
		{
			// hasToken records whether this call took the token, so a failed open releases only a
			// token it acquired itself and leaves one already held for other cameras.
			if(m_CameraToken == null) 
			{
				m_CameraToken = CameraToken.getToken();
				// no token
				if(m_CameraToken == null) 
				{
					LOG.E(TAG, "openCamera() - Cannot get camera token");
					return CameraOpenFailedReason.NoToken;
				}
				// have token
				hasToken = true;
			}

			// open camera
			try {
				// Open failures arrive as RuntimeException and the reason is chosen by searching
				// the exception text, e.g. text containing CAMERA_IN_NO_MEM maps to CameraInNoMem
				// and text matching none of the markers maps to Unknown.
				openedCamera = new CameraController(cameraType, m_TimeoutController, cameraAPI, captureSessionType);
			} catch (RuntimeException e) {
				// catch open fail exception
				LOG.E(TAG, "openCamera() - Fail to open camera", e);
				// release camera token
				if (hasToken) {
					CameraToken.releaseToken(m_CameraToken);
					m_CameraToken = null;
				}
			// get the reason
				if(e.toString().contains("CAMERA_LOW_POWER_RESTRCTION_3D")){
					ret_reason = CameraOpenFailedReason.LowPowerRestrict3D;
				}else if (e.toString().contains("CAMERA_LOW_POWER_RESTRCTION_DUAL_MODE")){
					ret_reason = CameraOpenFailedReason.LowPowerDualModeCalling;
				}else if (e.toString().contains("CAMERA_RESOURCE_OCCUPY")){
					ret_reason = CameraOpenFailedReason.CameraResourceOccupy;
				}else if (e.toString().contains("CAMERA_IN_NO_MEM")){
					ret_reason = CameraOpenFailedReason.CameraInNoMem;
				}else if (e.toString().contains("CAMERA_HARDWARE_OPENED_FAIL")){
					ret_reason = CameraOpenFailedReason.CameraHWOpenFail;
				}else if (e.toString().contains("CAMERA_POLICY_DISABLED")){
					ret_reason = CameraOpenFailedReason.CameraPolicyDisabled;
				}else{
					ret_reason = CameraOpenFailedReason.Unknown;
				}
			return ret_reason;
			}
		}
		// use camera preserve handle
		else 
		{
			LOG.W(TAG, "openCamera() - Use preserved camera");
			openedCamera = cameraPreserveHandle.cameraController;
		}
		
		// keep it
		m_Cameras.put(cameraType, openedCamera);
		LOG.V(TAG, "openCamera() - Active camera : ", m_Cameras.size(), ", preserved camera : ", m_CameraPreservationHandles.size());

		// complete
		cameraControllerRef.target = openedCamera;
		// Null signals success; the caller reads the controller from the reference.
		return null;
	}

}
