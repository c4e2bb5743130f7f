package com.htc.camera2.component;

import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventKey;

class CameraModeScreen$CaptureModeChangingListener implements com.htc.camera2.base.b<EventArgs> {

    final CameraModeScreen owner;
    
    CameraModeScreen$CaptureModeChangingListener(final CameraModeScreen owner) {
		this.owner = owner;
	}

	@Override
	public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e) {
		// Mode icon updates stay suppressed until the next preview start resets this flag.
		this.owner.m_IsChangingCaptureMode = true;
	}
}
