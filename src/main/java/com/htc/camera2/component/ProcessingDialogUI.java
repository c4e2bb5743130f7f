/*
 * Opens the processing-image dialog through IProcessingDialogManager during raw capture, or after
 * a shutter event while an EisScene capture is taking or processing. updateProcessingDialog
 * recomputes this on every taking-picture state change, every shutter event and every change of
 * the camera thread's raw-capture property. Raw-capture changes arrive as messages 10000 and 10001
 * and set m_IsCapturingRawPhoto in handleMessage. The held handle ensures one open call and one
 * close call per display.
 */
package com.htc.camera2.component;

import android.os.Message;

import com.htc.camera2.CameraThread;
import com.htc.camera2.CaptureEventArgs;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IProcessingDialogManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.effect.EisScene;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;

public class ProcessingDialogUI extends CameraComponent 
{
	private boolean m_IsCapturingRawPhoto = false;
	private boolean m_IsShutterReceived = false;
	private IProcessingDialogManager m_ProcessingDialogManager;
	private Handle m_ProcessingDialogHandle;
	public ProcessingDialogUI(HTCCamera cameraActivity) {
		super("Processing Dialog UI", true, cameraActivity);
		
	}
	
	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();
		
		final HTCCamera cameraActivity = this.getCameraActivity();
		
		m_ProcessingDialogManager = this.getUIComponent(IProcessingDialogManager.class);
		if(m_ProcessingDialogManager == null)
		{
			LOG.E(this.TAG, "initializeOverride() - Cannot get IProcessingDialogManager");
		}
		cameraActivity.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>()
		{
			@Override
			public void onPropertyChanged(Property<TakingPictureState> property, PropertyChangedEventArgs<TakingPictureState> e) 
			{	
				updateProcessingDialog();
			}
		});
		cameraActivity.shutterEvent.addHandler(new EventHandler<CaptureEventArgs>()
		{
			@Override 
			public void onEventReceived(Event<CaptureEventArgs> event, Object sender, CaptureEventArgs e) 
			{
				m_IsShutterReceived = true;	
				updateProcessingDialog();
			}
		});
		
		// link to camera thread
		this.getCameraThread().invokeAsync(new Runnable(){
			@Override
			public void run() { linkToCameraThread(); } });
	}
	
	@Override
	protected void handleMessage(Message msg) 
	{
		switch(msg.what)
		{
			// raw photo capture started
			case 10000:
			m_IsCapturingRawPhoto = true;
			updateProcessingDialog();
			break;
			
			// raw photo capture stopped
			case 10001:
			m_IsCapturingRawPhoto = false;
			updateProcessingDialog();
			break;
			
			default:
			super.handleMessage(msg);
			break;
		}
		
	}
	
	// Link to camera thread.
	private void linkToCameraThread()
	{
		final CameraThread cameraThread = this.getCameraThread();
		
		cameraThread.addPropertyChangedCallback(CameraThread.PROPERTY_IS_CAPTURING_RAW_PHOTO, new com.htc.camera2.base.PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e)
			{
				if (e.newValue) {
					// The callback does not touch fields itself; it posts 10000 or 10001 so that
					// handleMessage applies the change.
					sendMessage(ProcessingDialogUI.this, 10000);
				}
				else {
					sendMessage(ProcessingDialogUI.this, 10001);
				}
			}
		});
	}
	
	private void updateProcessingDialog()
	{
		boolean closeDialog = false;
		if (m_IsCapturingRawPhoto) {
			closeDialog = true;
		}
		HTCCamera cameraActivity = this.getCameraActivity();
		
		if (!closeDialog) {
			switch(cameraActivity.takingPictureState.getValue())
			{
				case TakingPicture:
				case Processing:
					// For example, after a shutter event with state Processing and the current
					// scene an EisScene, the dialog is opened.
					if (m_IsShutterReceived && cameraActivity.currentScene.getValue() instanceof EisScene) {
						closeDialog = true;
					}
					break;
				
				default:
					break;
			}
		}
		
		if (m_IsShutterReceived) {
			switch(cameraActivity.takingPictureState.getValue())
			{
				case Preparing:
				case Ready:
					// The shutter flag stays set through TakingPicture and Processing and is
					// cleared only when the state returns to Preparing or Ready.
					m_IsShutterReceived = false;
					break;
				
				default:
					break;
			}
		}
		
		if (closeDialog) {
			// Repeated updates while the dialog is open do nothing, so only one dialog is
			// requested per display.
			if (m_ProcessingDialogHandle == null && m_ProcessingDialogManager != null) {
				m_ProcessingDialogHandle = m_ProcessingDialogManager.showProcessingDialog(R.string.processing_image);
			}
		}
		else {
			if (m_ProcessingDialogHandle != null) {
				// No null check on the manager is needed here, because a handle is only stored
				// when the manager was non-null.
				m_ProcessingDialogManager.closeProcessingDialog(m_ProcessingDialogHandle);
				m_ProcessingDialogHandle = null;
			}
		}
	
		
	}
	
	
}
