package com.htc.camera2;

import android.graphics.RectF;

import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.event.Event;
import com.htc.camera2.property.Property;

import java.util.List;

/**
 * Auto-focus controller service.
 */
public abstract class IAutoFocusController extends ServiceCameraComponent
{
    
    /**
     * Property represents focus distance on current camera.
     */
    public static final PropertyKey<Float> PROPERTY_FOCUS_DISTANCE = new PropertyKey<Float>("FocusDistance", Float.class, IAutoFocusController.class, 1, 0f);
    
    /**
     * Property represents focus step on current camera.
     */
    public static final PropertyKey<Integer> PROPERTY_FOCUS_STEP = new PropertyKey<Integer>("FocusStep", Integer.class, IAutoFocusController.class, 1, 0);
    
    
    /**
     * Get event raised when auto-focus has been canceled.
     */
    public final Event<AutoFocusEventArgs> autoFocusCanceledEvent;
    
    
    /**
     * Get event raised when focus action has been finished.
     * */
    public final Event<AutoFocusEventArgs> autoFocusFinishedEvent;
    
    
    /**
     * Get event raised when auto-focus has started actually.
     */
    public final Event<AutoFocusEventArgs> autoFocusStartedEvent;
    
    
    /**
     * Get event raised when auto-focus is going to start but hasn't started yet.
     */
    public final Event<AutoFocusEventArgs> autoFocusStartingEvent;
    
    
	/**
     * Get whether camera is auto-focusing or not.
	 */
    public final Property<Boolean> isAutoFocusing = new Property<Boolean>("IAutoFocusController.IsAutoFocusing", 3, this.propertyOwnerKey, false);
    
    /**
     * Get whether auto-focus was locked or not.
     */
    public final Property<Boolean> isAutoFocusLocked = new Property<Boolean>("IAutoFocusController.IsAutoFocusLocked", 3, this.propertyOwnerKey, false);
    
    
    // Constructor.
    protected IAutoFocusController(String name, boolean isDependencyResolver, HTCCamera cameraActivity, CameraThread accessThread, boolean isLogEnabled)
    {
        // Java runs the field initializers for isAutoFocusing and isAutoFocusLocked only after
        // this call returns, so their propertyOwnerKey comes from the base class.
        super(name, isDependencyResolver, cameraActivity, accessThread, isLogEnabled);
        
        // enable logs
        this.isAutoFocusLocked.enableLogs(4);
        // Focus distance and step are keyed by the static PropertyKey objects, not by Property
        // fields, so their logging is switched on through the component here.
        this.enablePropertyLogs(PROPERTY_FOCUS_DISTANCE, 1);
        this.enablePropertyLogs(PROPERTY_FOCUS_STEP, 1);
        
        // create events
        this.autoFocusCanceledEvent = new Event<AutoFocusEventArgs>(this, "IAutoFocusController.AutoFocusCanceled");
        // The events are final fields, so they must be created in the constructor. They register
        // with this component as owner, and Event.destroyAllEvents(this) tears them all down in
        // deinitializeOverride().
        this.autoFocusFinishedEvent = new Event<AutoFocusEventArgs>(this, "IAutoFocusController.AutoFocusFinished");
        // Each event name is prefixed with the interface name, like the property names above.
        this.autoFocusStartedEvent = new Event<AutoFocusEventArgs>(this, "IAutoFocusController.AutoFocusStarted");
        this.autoFocusStartingEvent = new Event<AutoFocusEventArgs>(this, "IAutoFocusController.AutoFocusStarting");
    }
    
    
    /**
     * Start auto-focus.
     * @param mode Auto-focus mode.
     * @param autoFocusArea Auto-focus area.
     * @param meteringArea Metering area for AE.
     * @param playFocusingSound True to play focusing sound when auto-focus started.
     * @param focusCaptureRect Additional auto-focus option.
     * @return Auto-focus handle.
     */
    public abstract Handle autoFocus(AutoFocusMode mode, List<RectF> autoFocusArea, List<RectF> meteringArea, boolean playFocusingSound, boolean focusCaptureRect);
    
    
    /**
     * Start auto-focus.
     * @param mode Auto-focus mode.
     * @param autoFocusArea Auto-focus area.
     * @param meteringArea Metering area for AE.
     * @param playFocusingSound True to play focusing sound when auto-focus started.
     * @return Auto-focus handle.
     */
    public final Handle autoFocus(AutoFocusMode mode, List<RectF> autoFocusArea, List<RectF> meteringArea, boolean playFocusingSound)
    {
        // This overload always passes true for focusCaptureRect.
        return this.autoFocus(mode, autoFocusArea, meteringArea, playFocusingSound, true);
    }
    
    
    /**
     * Start auto-focus.
     * @param mode Auto-focus mode.
     * @param area Auto-focus and metering area.
     * @return Auto-focus handle.
     */
    public final Handle autoFocus(AutoFocusMode mode, List<RectF> area)
    {
        // The same list serves as both the focus and the metering area. The focusing sound is
        // always played, and focusCaptureRect ends up true.
        return this.autoFocus(mode, area, area, true);
    }
    
    
    /**
     * Cancel auto-focus.
     * @param handle Auto-focus handle.
     */
    public abstract void cancelAutoFocus(Handle handle);
    
    
    /**
     * Disable continuous auto-focus temporarily.
     * @return Disable handle.
     */
    public abstract Handle disableContinuousAutoFocus();
    
    
    /**
     * Re-enable disabled continuous auto-focus.
     * @param handle The handle got from disableContinuousAutoFocus().
     */
    public abstract void enableContinuousAutoFocus(Handle handle);
    
    
    /**
     * Lock auto-focus on current focal distance.
     * @param reason The reason string for who requires this lock operation.
     * @return Auto-focus lock handle.
     */
    public abstract Handle lockAutoFocus(String reason);
    
    
    /**
     * Unlock auto-focus.
     * @param handle Auto-focus lock handle.
     */
    public abstract void unlockAutoFocus(Handle handle);
    
    
    /**
     * Release all resources.
     */
    @Override
    protected void deinitializeOverride()
    {
        // destroy events
        Event.destroyAllEvents(this);
        
        // destroy properties
        Property.destroyAllProperties(this.propertyOwnerKey);
        
        // call super
        super.deinitializeOverride();
    }
}
