/*
 * Declares the self-timer service that other components listen to, as the HDR UI does with
 * timerFinishedEvent. startCountDown returns a Handle, and stopCountDown takes that handle back.
 * The tick, canceled and finished events carry SelfTimerEventArgs, and isSelfTimerStarted starts
 * as false.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IAsyncOperationExecutor;
import com.htc.camera2.event.Event;
import com.htc.camera2.photopattern.SelfTimerEventArgs;
import com.htc.camera2.property.BooleanProperty;
import com.htc.camera2.property.Property;

public abstract class ICountDownTimer extends ServiceCameraComponent{
	public final Property<Boolean> isSelfTimerStarted = new BooleanProperty("ICountDownTimer.isSelfTimerStarted", 3, this.propertyOwnerKey, false);
	public final Event<SelfTimerEventArgs> timerTickEvent = new Event<SelfTimerEventArgs>(this, "ISelfTimer.TimerTickEvent");
	public final Event<SelfTimerEventArgs> timerCanceledEvent = new Event<SelfTimerEventArgs>(this, "ISelfTimer.TimerCanceledEvent");
	public final Event<SelfTimerEventArgs> timerFinishedEvent = new Event<SelfTimerEventArgs>(this, "ISelfTimer.TimerFinishedEvent");	
	protected ICountDownTimer(String name, boolean hasHandler, HTCCamera cameraActivity,
			boolean isUIComponent) {
		super(name, hasHandler, cameraActivity, isUIComponent);
	}
	
    public abstract Handle startCountDown(String tag, long time_ms,
        		IAsyncOperationExecutor executor, Object userData);
    public abstract void stopCountDown(Handle SelfTimerHandle);
}
