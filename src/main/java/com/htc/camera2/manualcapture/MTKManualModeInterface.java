package com.htc.camera2.manualcapture;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraThread;
import com.htc.camera2.LOG;
import com.htc.camera2.Rational;

import java.util.ArrayList;
import java.util.List;

/** Manual mode interface implementation for MTK camera. */
public class MTKManualModeInterface extends HTCManualModeInterface
{

	/**
	 * Initialize new MTKManualModeInterface instance.
	 * @param name Component name.
	 * @param cameraThread Camera thread.
	 */
	public MTKManualModeInterface(String name, CameraThread cameraThread)
	{
		super(name, cameraThread);
	}


	// Called when manual mode disabled.
	@Override
	protected void onDisableManualMode(int flags)
	{
		super.onDisableManualMode(flags);

		CameraThread cameraThread = this.getCameraThread();
		CameraController cameraController = this.getCameraController();
		// Restarting the preview re-runs the before-preview parameter setup, which is where the
		// zsd mode is switched.
		if (cameraController!=null && cameraThread.isPreviewStarted.getValue())
		{
			//here to restart preview to cancel non zsd mode
			LOG.V(TAG, "Restart preview to cancel non zsd mode");
			cameraThread.restartPreview(null);
		}
	}


	// Called when manual mode enabled
	@Override
	protected void onEnableManualMode(int flags)
	{
		CameraThread cameraThread = this.getCameraThread();
		// The preview is restarted before the base class applies the manual values.
		if (cameraThread.isPreviewStarted.getValue())
		{
			//here to restart preview to cancel zsd mode
			cameraThread.restartPreview(null);
		}
		super.onEnableManualMode(flags);
	}


	// Called when preparing camera parameters needed.
	@Override
	protected boolean onPreparingParamsBeforePreviewStartEvent()
	{
		CameraController cameraController = this.getCameraController();
		if (cameraController != null)
		{
			LOG.V(TAG, "Switch to non zsd mode");
			cameraController.setCameraParameter("zsd-mode", "off");
		}

		super.onPreparingParamsBeforePreviewStartEvent();

		// Always reports a change, so the zsd-mode setting is applied even without a scene
		// controller.
		return true;
	}


	// Get supported ISO speeds by camera
	@Override
	protected List<Rational> getSupportedISOSpeeds()
	{
		this.threadAccessCheck();
		CameraController cameraController = this.getCameraController();
		if (cameraController == null)
		{
			LOG.W(TAG, "getSupportedISOSpeeds() - No camera controller");
			// Returns null rather than an empty list when there is no camera controller.
			return null;
		}
		List<String> isoList = new ArrayList<String>();
		String[] isoArray = cameraController.getStringCameraParameter("iso-speed-values").split(",");
		for (String isoStr : isoArray)
		{
			// The "auto" entry is dropped, so only numeric speeds are parsed.
			if (!isoStr.equals("auto"))
				isoList.add(isoStr);
		}

		List<Rational> isoSpeeds = new ArrayList<>();
		if (isoList != null && isoList.size() > 0)
		{
			for (String isoStr : isoList)
				isoSpeeds.add(Rational.parseRational(isoStr));
		}
		return isoSpeeds;
	}

}
