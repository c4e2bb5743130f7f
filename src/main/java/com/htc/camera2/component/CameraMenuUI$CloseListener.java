/*
 * Closes the owning camera menu through closeCameraMenuUI whenever its event arrives; sender and
 * arguments are ignored.
 */
package com.htc.camera2.component;

import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventKey;

class CameraMenuUI$CloseListener implements com.htc.camera2.base.b<EventArgs> {

    final CameraMenuUI owner;
    
	CameraMenuUI$CloseListener(final CameraMenuUI owner) {
		this.owner = owner;
	}

	@Override
	public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e) {
		this.owner.closeCameraMenuUI();
	}
}
