/*
 * Shows a processing dialog with the saving-video text while a recording is stopping, and closes
 * it once the recording state moves on to Ready, Preparing or Reviewing. The recording-state
 * callback registered at initialization drives both paths. The dialog handle returned on show is
 * kept so that the later hide can close that same dialog. Both paths skip the dialog whenever a
 * split-video controller reports that split capture is active.
 */
package com.htc.camera2.component;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IProcessingDialogManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.RecordingState;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.splitcapture.ISplitVideoController;

/**
 * Saving-recording-based UI component.
 */
public final class SavingRecordingUI extends UIComponent
{

	// Private members.
	private Handle m_ProcessingDialogHandle;
	/**
	 * Looked up on the first show or hide and then cached; it stays null while no such component
	 * is found, so later calls retry the lookup.
	 */
	private ISplitVideoController m_SplitVideoController;


	// Constructor.
	public SavingRecordingUI(HTCCamera cameraActivity)
	{
		super("Saving Recording UI", true, cameraActivity, 0);
	}


	// Initialize.
	@Override
	protected void initializeOverride()
	{
		// call super
		super.initializeOverride();
		
		// setup property-changed callbacks
		this.setupPropertyChangedCallbacks();
	}


	// Setup property-changed callbacks.
	private void setupPropertyChangedCallbacks()
	{
		final HTCCamera cameraActivity = this.getCameraActivity();
		cameraActivity.recordingState.addChangedCallback(new PropertyChangedCallback<RecordingState>()
		{
			@Override
			public void onPropertyChanged(Property<RecordingState> property, PropertyChangedEventArgs<RecordingState> e)
			{
				// Any other state leaves the dialog as it is, so it stays up from Stopping until
				// one of the listed states arrives.
				switch (e.newValue)
				{
					case Stopping:
						SavingRecordingUI.this.showSavingRecordingUI();
						break;
					case Ready:
					case Preparing:
						SavingRecordingUI.this.hideSavingRecordingUI();
						break;
					case Reviewing:
						SavingRecordingUI.this.hideSavingRecordingUI();
						break;
					default:
						break;
				}
			}
		});
	}


	// Show saving-recording UI.
	private void showSavingRecordingUI()
	{
		LOG.V(TAG, "showSavingRecordingUI()");
		if(this.m_SplitVideoController == null)
			this.m_SplitVideoController = this.getUIComponent(ISplitVideoController.class);
		if(this.m_SplitVideoController == null || !this.m_SplitVideoController.isSplitCaptureActive.getValue())
		{
			IProcessingDialogManager dialogManager = this.getUIComponent(IProcessingDialogManager.class);
			if(dialogManager != null)
				this.m_ProcessingDialogHandle = dialogManager.showProcessingDialog(R.string.saving_video);
			else
				LOG.E(TAG, "showSavingRecordingUI() - No IProcessingDialogManager interface");
		}
	}


	// Hide saving-recording UI.
	private void hideSavingRecordingUI()
	{
		LOG.V(TAG, "hideSavingRecordingUI()");
		if(this.m_SplitVideoController == null)
			this.m_SplitVideoController = this.getUIComponent(ISplitVideoController.class);
		// A null handle means no dialog was shown, for example because split capture was active at
		// Stopping, so there is nothing to close.
		if((this.m_SplitVideoController == null || !this.m_SplitVideoController.isSplitCaptureActive.getValue()) && this.m_ProcessingDialogHandle != null)
		{
			IProcessingDialogManager dialogManager = this.getUIComponent(IProcessingDialogManager.class);
			if(dialogManager != null)
				dialogManager.closeProcessingDialog(this.m_ProcessingDialogHandle);
			else
				LOG.E(TAG, "hideSavingRecordingUI() - No IProcessingDialogManager interface");
			// Cleared even when no manager was found, so a repeated hide does not try to close the
			// same dialog again.
			this.m_ProcessingDialogHandle = null;
		}
	}
}
