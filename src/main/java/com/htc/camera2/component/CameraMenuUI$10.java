/*
 * Trigger whose onEnter closes the camera menu unless it is already closing or closed, then flags
 * that a relayout is needed.
 */
package com.htc.camera2.component;

import com.htc.camera2.property.Property;
import com.htc.camera2.trigger.Trigger;

class CameraMenuUI$10  extends Trigger {
	final CameraMenuUI outer;
	
	CameraMenuUI$10(CameraMenuUI paramAnonymous, Property paramAnonymousProperty, Object paramAnonymousObject)
	{
		outer = paramAnonymous;
		super(paramAnonymousProperty, paramAnonymousObject);
	}
	
	protected void onEnter()
	{
		if (outer.mMenuState != CameraMenuUI$MenuState.CLOSING && outer.mMenuState != CameraMenuUI$MenuState.CLOSED)
		{
			outer.closeCameraMenuUI();
		}
		// The relayout flag is set even when the menu was already closed.
		outer.m_IsRelayoutNeeded = true;
	}
}
