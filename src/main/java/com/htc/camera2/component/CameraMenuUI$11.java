/*
 * Trigger whose onEnter closes the menu unless a newly created mode is waiting to be shown. It
 * then clears that flag and mHiddenCaptureModeActivityStarted.
 */
package com.htc.camera2.component;

import com.htc.camera2.property.Property;
import com.htc.camera2.trigger.Trigger;

class CameraMenuUI$11  extends Trigger {
	final CameraMenuUI outer;
	
	CameraMenuUI$11(CameraMenuUI paramAnonymous, Property paramAnonymousProperty, Object paramAnonymousObject)
	{
		outer = paramAnonymous;
		super(paramAnonymousProperty, paramAnonymousObject);
	}
	
	protected void onEnter()
	{
		if (!outer.mNeedToShowNewCreateMode)
		{
			outer.closeCameraMenuUI();
		}
		// Clearing the flag here makes the skipped close apply to one entry only.
		outer.mNeedToShowNewCreateMode = false;
		outer.mHiddenCaptureModeActivityStarted = false;
	}
}
