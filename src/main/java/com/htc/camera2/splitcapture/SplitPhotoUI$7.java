/*
 * Stores the flash controller once it is obtained. If split capture is active and no provider
 * handle exists yet, it registers the owner's flash provider with argument 0 and keeps the
 * returned handle.
 */
package com.htc.camera2.splitcapture;

import com.htc.camera2.IFlashController;
import com.htc.camera2.component.z;

class SplitPhotoUI$7 implements z<IFlashController> {

	public void onComponentGot(IFlashController iflashcontroller, Object obj) {
		owner.m_FlashController = iflashcontroller;
		// The null check stops a repeated delivery from registering the provider twice.
		if (owner.isSplitCaptureActive.c() && owner.m_FlashProviderHandle == null)
			owner.m_FlashProviderHandle = owner.m_FlashController.setFlashProvider(owner.m_FlashProvider, 0);
	}

	final SplitPhotoUI owner;

	SplitPhotoUI$7(SplitPhotoUI splitphotoui) {
		owner = splitphotoui;
	}
}
