/*
 * Turns vendor camera callbacks into properties and an event on the camera thread. Each camera
 * open installs mHtcCallbackReceiveListener on the camera controller, which forwards to OnReceive.
 * OnReceive moves onto the camera thread if needed, updates one of four private properties by
 * callback type, and then raises HtcCallbackReceivedEvent. The four properties are bound to the
 * camera thread's matching properties at initialization and destroyed at deinitialization.
 */
package com.htc.camera2.component;

import android.hardware.Camera;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraThread;
import com.htc.camera2.HtcCallbackEventArgs;
import com.htc.camera2.LOG;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.property.Property;

/**
 * Component to receive HTC specific call-backs.
 */
public final class HtcCallbackController extends CameraThreadComponent
{
	//--------------------------------------------------
	// Private fields
	//--------------------------------------------------
	
	// RT HTC call-back receiver
	private final CameraController.HtcCallbackReceiver mHtcCallbackReceiveListener = new CameraController.HtcCallbackReceiver()
	{
		@Override
		public void OnReceive(int callbackType, int arg1, int arg2, CameraController camera)
		{
			// Passes on the underlying Camera rather than the controller wrapper.
			HtcCallbackController.this.OnReceive(callbackType, arg1, arg2, camera.getCamera());
		}
	};
	
	// Private fields
	private final Property<Boolean> isEyeBlinked = Property.create("HtcCallbackController.IsEyeBlinked", 2, this, false);
	private final Property<Boolean> isHdrSuggested = Property.create("HtcCallbackController.IsHdrSuggested", 2, this, false);
	private final Property<Boolean> isLowlight = Property.create("HtcCallbackController.IsLowlight", 2, this, false);
	private final Property<Boolean> isLaserChanged = Property.create("HtcCallbackController.isFlashLedCovered", 2, this, false);
	
	
	//--------------------------------------------------
	// Constructor
	//--------------------------------------------------
	
	/**
	 * Initialize new HtcCallbackController instance.
	 */
	HtcCallbackController(CameraThread cameraThread)
	{
		super("HTC Call-back Controller", true, cameraThread);
	}

	@Override
	protected void deinitializeOverride()
	{
		Property.destroyAllProperties(this);
		
		super.deinitializeOverride();
	}
	
	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();
		
		CameraThread cameraThread = this.getCameraThread();
		cameraThread.bindProperties(this.isEyeBlinked, cameraThread.isEyeBlinked);
		cameraThread.bindProperties(this.isHdrSuggested, cameraThread.isHdrSuggested);
		cameraThread.bindProperties(this.isLowlight, cameraThread.isLowlight);
		cameraThread.bindProperties(this.isLaserChanged, cameraThread.isLaserChanged);
		
		
		// register callback to receive event when camera is closed
		cameraThread.cameraClosedEvent.addHandler(new EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs e)
			{
				// Only the low-light flag is reset when the camera closes; the other three keep
				// their last values.
				HtcCallbackController.this.isLowlight.setValue(false);
			}
		});
		
		// register callback to receive event when camera is opened
		cameraThread.cameraOpenEvent.addHandler(new EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Event<EventArgs> event, Object sender, EventArgs e)
			{
				// register HTC call-back receiver
				LOG.V(TAG, "Setup HTC call-back");
				// Runs on every open, so each newly opened camera gets the receiver.
				HtcCallbackController.this.getCameraController().setHtcCallbackReceiver(HtcCallbackController.this.mHtcCallbackReceiveListener);
			}
		});
	}
	
	public void OnReceive(final int callbackType, final int arg1, final int arg2, final Camera camera)
	{
		LOG.W(TAG, "onReceive() - callbackType = " + callbackType  + ", arg1 = " +arg1 + ", arg2 = " + arg2);
		// Calls from other threads are posted again to the camera thread with the same arguments
		// and handled there, so property changes and the event always happen on the camera thread.
		if(Thread.currentThread() != this.getCameraThread())
		{
			LOG.V(TAG, "onReceive() - call from anothre thread");
			this.invokeAsync(new Runnable(){
				@Override 
				public void run(){
					HtcCallbackController.this.OnReceive(callbackType, arg1, arg2, camera);
				}
			});
			
			return;
		}
		
		// check state
		if(!this.isRunning())
		{
			LOG.E(TAG, "onReceive() - Component is not running");
			return;
		}
		
		// Types 2, 4, 6 and 16 each set one property, true only when arg1 is 1; any other type
		// changes no property but still reaches the event below.
		switch(callbackType)
		{
			case 2:
				this.isEyeBlinked.setValue(arg1 == 1);
				break;
				
			case 4:
				this.isLowlight.setValue(arg1 == 1);
				break;
			case 6:
				this.isHdrSuggested.setValue(arg1 ==1? true:false);
				break;
			case 16:
				this.isLaserChanged.setValue(arg1 ==1?true:false);
				break;
		}
		
		// Raised for every callback handled while the component runs, whether or not its type
		// matched a case.
		this.getCameraThread().HtcCallbackReceivedEvent.raise(this, new HtcCallbackEventArgs(callbackType, arg1, arg2));
	}
}
