/*
 * Marks the owning menu for relayout on each event it receives, and reopens the menu with
 * openCameraMenuUI(false) when the owner's mNeedToShowNewCreateMode flag is set.
 */
package com.htc.camera2.component;

import com.htc.camera2.LOG;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventKey;

class CameraMenuUI$ResumingListener implements com.htc.camera2.base.b<EventArgs> {

    final CameraMenuUI owner;
    
	CameraMenuUI$ResumingListener(final CameraMenuUI owner) {
		this.owner = owner;
	}
	
	@Override
	public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e) {
		// notify layout change			
		this.owner.m_IsRelayoutNeeded = true;
		LOG.V(this.owner.TAG, "EVENT_RESUMING mNeedToShowNewCreateMode:", this.owner.mNeedToShowNewCreateMode);
		if (this.owner.mNeedToShowNewCreateMode) {
			this.owner.openCameraMenuUI(false);
		}
	}
};
