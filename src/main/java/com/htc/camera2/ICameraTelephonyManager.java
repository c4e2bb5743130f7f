/*
 * Declares a telephony component type whose only member is an integer phone-state property key.
 */
package com.htc.camera2;

import android.telephony.TelephonyManager;

import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.IComponent;

/**
 * Camera telephony manager service
 */
public interface ICameraTelephonyManager extends IComponent
{
	/**
	 * Passes TelephonyManager.CALL_STATE_IDLE as the key's initial value, so the phone reads as
	 * idle until something sets this property.
	 */
	public PropertyKey<Integer> PhoneState = new PropertyKey<Integer>("PhoneState", Integer.class, ICameraTelephonyManager.class, TelephonyManager.CALL_STATE_IDLE);
}
