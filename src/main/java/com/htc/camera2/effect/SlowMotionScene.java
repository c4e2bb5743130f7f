/*
 * Slow-motion video scene whose capability mask depends on whether the active camera supports
 * slow-motion recording. Support is asked of the camera controller once per camera type and cached
 * in a static table shared by all instances. When there is no controller, the answer is false and
 * is not cached, so a later call asks again. applyEffect only delegates to VideoSceneBase.
 */
package com.htc.camera2.effect;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraType;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;

import java.util.Hashtable;

/**
 * Class to define slow motion scene effect.
 */
public class SlowMotionScene extends VideoSceneBase implements IVideoScene
{
	
	// Private static class
	private final static Hashtable<CameraType, Boolean> m_SupportTable = new Hashtable<CameraType, Boolean>();


	// Constructor
	protected SlowMotionScene(HTCCamera cameraActivity)
	{
		super("slow-motion", cameraActivity);
	}


	@Override
	public int getCapabilities()
	{
		// Check camera type
		int capabilities = 0;
		final CameraType cameraType = this.getCameraActivity().cameraType.getValue();

		// Check support
		boolean isSupported = false;
		// A cached answer is used when present, so the controller is queried at most once per
		// camera type while that camera has a controller.
		if(m_SupportTable.containsKey(cameraType))
			isSupported = m_SupportTable.get(cameraType).booleanValue();
		else
		{
			final CameraController cameraController = this.getCameraActivity().getCameraThread().getCameraController();
			isSupported = (cameraController != null && (cameraController.isVideoSlowMotionSupported()));
			if(cameraController == null)
				LOG.W(TAG, "Camera controller is null");
			else
				m_SupportTable.put(cameraType, isSupported);
		}
		if(isSupported)
		{
			// 48 sets bits 0x10 and 0x20; the main camera adds 1 (49), other cameras add 4 (52)
			// only when all cameras share features, and otherwise stay at 48; unsupported returns
			// 0.
			capabilities = 48;
			if(cameraType.isMainCamera())
			{
				capabilities |= 1;
			}
			else if(FeatureConfig.supportSameFeaturesForAllCameras())
			{
				capabilities |= 4;
			}
		}
		else
			LOG.W(TAG, "SlowMotionScene video recording is not supported.");

		// Complete
		return capabilities;
	}

	@Override
	protected void applyEffect(EffectBase prevEffect) {
		super.applyEffect(prevEffect);
		
	}
}
