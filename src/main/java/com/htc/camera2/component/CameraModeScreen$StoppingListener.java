package com.htc.camera2.component;

import android.view.View;

import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventKey;

class CameraModeScreen$StoppingListener implements com.htc.camera2.base.b<EventArgs> {

	final CameraModeScreen owner;

    CameraModeScreen$StoppingListener(final CameraModeScreen owner) {
		this.owner = owner;
	}

	@Override
	public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e) {
		
		// hide mode icon
		if (this.owner.m_ModeImageView != null)
		{
			// The mode icon container is hidden on stop, whatever its previous state.
			View se = (View)this.owner.m_ModeImageView.getParent();
			this.owner.showUI(se, false, false);
		}		
	}
}
