package com.htc.camera2;

import android.app.Dialog;
import android.content.DialogInterface;

import com.htc.camera2.component.ServiceCameraComponent;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventMode;
import com.htc.camera2.input.KeyEventArgs;
import com.htc.camera2.property.Property;

/**
 * Represent base class of manager to show dialog with correct UI rotation <br />
 * (the dialog buttons always keep a fix position after rotation)
 */
public abstract class IRotateDialogManager extends ServiceCameraComponent
{
	
	// Fields
	/**
	 * Raised when key is DOWN in dialog.
	 */
	public final Event<KeyEventArgs> dialogKeyDownEvent;
	
	/**
	 * Raised when key is UP in dialog.
	 */
	public final Event<KeyEventArgs> dialogKeyUpEvent;

	/**
	 * Whether a dialog is shown or not.
	 */
	public final Property<Boolean> hasDialog = new Property<Boolean>("IRotateDialogManager.hasDialog", 3, this.propertyOwnerKey, false);
	
	
	// Constructor
	protected IRotateDialogManager(String name, boolean dedicatedThread, HTCCamera cameraActivity, boolean logEnabled)
	{
		super(name, dedicatedThread, cameraActivity, logEnabled);

		// Both dialog key events are created in SingleHandler mode through Event.create, unlike
		// the plain Event constructor used by other components.
		this.dialogKeyDownEvent = Event.<KeyEventArgs>create(this, "IRotateDialogManager.DialogKeyDownEvent", EventMode.SingleHandler);
		this.dialogKeyUpEvent = Event.<KeyEventArgs>create(this, "IRotateDialogManager.DialogKeyUpEvent", EventMode.SingleHandler);
	}
	
	
	/**
	 * Show dialog and lock ui rotation.
	 * @param dialog dialog to show
	 * @return event handle
	 */
	public final Handle showDialog(Dialog dialog)
	{
		// Defaults to no dismiss listener, with the back key handled by the manager.
		return this.showDialog(dialog, null, true);
	}
	
	/**
	 * Show dialog and lock ui rotation.
	 * @param dialog dialog to show
	 * @param dismissListener Listener to listen to the cancellation of a dialog being dismissed.
	 * @param isHandleBackKeyEvent handle back key event
	 * @return event handle
	 */
	public Handle showDialog(Dialog dialog, DialogInterface.OnDismissListener dismissListener, boolean isHandleBackKeyEvent)
	{
		// Passes -1 as the window flag, so the four-argument overload receives -1 whenever the
		// caller gives no flags.
		return this.showDialog(dialog, dismissListener, isHandleBackKeyEvent, -1);
	}
	
	/**
	 * Show dialog and lock ui rotation.
	 * @param dialog dialog to show
	 * @param dismissListener Listener to listen to the cancellation of a dialog being dismissed.
	 * @param isHandleBackKeyEvent handle back key event
	 * @param windowFlag window flags of dialog
	 * @return event handle
	 */
	public abstract Handle showDialog(Dialog dialog, DialogInterface.OnDismissListener dismissListener, boolean isHandleBackKeyEvent, int windowFlag);
	
	/**
	 * Hide dialog that shown by showDialog() 
	 * @param handle Event handle that be returned when calling showDialog().
	 */
	public abstract void hideDialog(Handle handle);


	/**
	 * Teardown order is properties, then the events created in the constructor, then the base
	 * class.
	 */
	@Override
	protected void deinitializeOverride()
	{
		// remove all properties
		Property.destroyAllProperties(this.propertyOwnerKey);

		// Releases dialogKeyDownEvent and dialogKeyUpEvent, which were created against this
		// component as owner.
		Event.destroyAllEvents(this);

		// super
		super.deinitializeOverride();
	}
	
	
}
