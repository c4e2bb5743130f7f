package com.htc.camera2.effect;

import android.os.Message;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraThread;
import com.htc.camera2.LOG;

/**
 * Effect controller on camera thread: puts the color effect on the camera and keeps the GPU effect.
 */
final class EffectController extends IEffectController
{
	// Private fields
	private GpuEffectInfo m_GpuEffect;
	
	
	// Constructor
	EffectController(CameraThread cameraThread)
	{
		// Registered under the same name as EffectControllerBuilder.
		super("Effect Controller", true, cameraThread.getCameraActivity(), false);
	}
	
	
	@Override
	protected void handleMessage(Message msg)
	{
		// Posted by the setters when called from another thread.
		switch(msg.what)
		{
			case 10001:
				this.setColorEffect((String)msg.obj, msg.arg1 != 0);
				break;
			
			case 10002:
				this.setGpuEffect((GpuEffectInfo)msg.obj, msg.arg1 != 0);
				break;
			
			case 10003:
				this.setGpuEffectParameters((GpuEffectParameters)msg.obj);
				break;
			
			default:
				super.handleMessage(msg);
				break;
		}
	}
	
	
	@Override
	public void setColorEffect(String colorEffect, boolean flushPreviousRequest)
	{
		// Handle thread switch
		if(!this.isDependencyThread())
		{
			this.sendMessage(this, 10001, (flushPreviousRequest ? 1 : 0), 0, colorEffect);
			return;
		}
		
		// Check state
		if(!this.isRunning())
		{
			LOG.E(TAG, "setColorEffect() - Component is not running");
			return;
		}
		CameraController cameraController = this.getCameraThread().getCameraController();
		if(cameraController == null)
		{
			LOG.W(TAG, "setColorEffect() - No camera controller");
			return;
		}
		
		// Set effect, null or "none" resets it; flushing sends the pending parameters to the camera
		LOG.V(TAG, "setColorEffect(", colorEffect, ", ", flushPreviousRequest, ")");
		cameraController.setColorEffect(colorEffect);
		if(flushPreviousRequest)
			cameraController.doSetCameraParameters();
	}
	
	
	@Override
	public void setGpuEffect(GpuEffectInfo gpuEffectInfo, boolean flushPreviousRequest)
	{
		// Handle thread switch
		if(!this.isDependencyThread())
		{
			this.sendMessage(this, 10002, (flushPreviousRequest ? 1 : 0), 0, gpuEffectInfo);
			return;
		}
		
		// Null clears the GPU effect; no preview renderer of this version draws one
		LOG.V(TAG, "setGpuEffect(", (gpuEffectInfo != null ? gpuEffectInfo.name : null), ", ", flushPreviousRequest, ")");
		m_GpuEffect = gpuEffectInfo;
	}
	
	
	@Override
	public void setGpuEffectParameters(GpuEffectParameters parameters)
	{
		// Handle thread switch
		if(!this.isDependencyThread())
		{
			this.sendMessage(this, 10003, 0, 0, parameters);
			return;
		}
		
		// Check state
		if(m_GpuEffect == null || m_GpuEffect.parameters == null)
		{
			LOG.E(TAG, "setGpuEffectParameters() - No GPU effect");
			return;
		}
		
		// Replace the parameters of same key in current GPU effect
		for(int i = m_GpuEffect.parameters.length - 1 ; i >= 0 ; --i)
		{
			if(m_GpuEffect.parameters[i] != null && parameters.key.equals(m_GpuEffect.parameters[i].key))
			{
				LOG.V(TAG, "setGpuEffectParameters() - ", parameters.key);
				m_GpuEffect.parameters[i] = parameters;
				return;
			}
		}
		LOG.E(TAG, "setGpuEffectParameters() - No parameters '" + parameters.key + "' in " + m_GpuEffect.name);
	}
}
