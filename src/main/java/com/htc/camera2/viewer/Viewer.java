package com.htc.camera2.viewer;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.camera2.CaptureHandle;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.UIState;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.component.UIComponent;
import com.htc.camera2.event.Event;
import com.htc.camera2.imaging.QuickViewImageType;
import com.htc.camera2.input.KeyEventArgs;
import com.htc.camera2.io.MediaSaveEventArgs;
import com.htc.camera2.media.MediaEventArgs;
import com.htc.camera2.property.Property;

/**
 * Base class of all viewer component.
 */
public abstract class Viewer extends UIComponent
{
	// Private fields
	private View m_Layout;
	private int m_LayoutID;
	private CaptureHandle m_CaptureHandle;
	private boolean m_IsPrepared;
	
	/**
	 * State of viewer.
	 */
	public final Property<UIState> state;
	
	
	// Constructor
	protected Viewer(String name, HTCCamera cameraActivity, int layoutId)
	{
		super(name, true, cameraActivity, R.id.image_viewer_container);
		m_LayoutID = layoutId;
		// State runs Closed, Opening, Opened, Closing, then back to Closed. Others can read it,
		// but only this class sets it.
		this.state = Property.createAsReadOnly("Viewer.State", this, UIState.Closed);
	}
	

	// Initialize
	@Override
	protected void initializeOverride() 
	{
		super.initializeOverride();
		final HTCCamera cameraActivity = this.getCameraActivity();

		EventHandler<MediaEventArgs> mediaSaveEventHandler = new EventHandler<MediaEventArgs>() {
			
			@Override
			public void onEventReceived(Object sender, EventKey<MediaEventArgs> key, MediaEventArgs e) {
				
				LOG.V(TAG,String.format( "mediaSavedEventHandler"));
				
				// Check if ready
				if(!m_IsPrepared)
				{
					LOG.V(TAG, "mediaSavedEventHandler - is not prepared");
					return;
				}
				if(null == e.mediaInfo)
				{
					LOG.W(TAG, "mediaSavedEventHandler - mediaInfo is null");
					return;
				}
				
				LOG.V(TAG,String.format( "mediaSavedEventHandler - tagId: %s", e.mediaInfo.tagId));
					
				// Notify media save completed
				if(e.captureHandle != m_CaptureHandle)
					LOG.W(TAG,String.format( "mediaSavedEventHandler - e.captureHandle(%s) != m_CaptureHandle(%s)", e.captureHandle, m_CaptureHandle));
				// A save from a different capture handle is only logged and still forwarded;
				// subclasses filter by tag id. The cast relies on EVENT_MEDIA_SAVED carrying
				// MediaSaveEventArgs.
				onMediaSaveCompleted((MediaSaveEventArgs)e);
			}
		};
		
		// Add event listeners
		cameraActivity.keyDownEvent.addHandler(new com.htc.camera2.event.EventHandler<KeyEventArgs>()
		{
			@Override
			public void onEventReceived(Event<KeyEventArgs> event, Object sender, KeyEventArgs e) 
			{
				// Keys reach the subclass only while Opened; a true result marks the event
				// handled.
				if(Viewer.this.state.getValue() == UIState.Opened && Viewer.this.onKeyDown(e.keyCode, e))
					e.setHandled();
			}
		});
		cameraActivity.keyUpEvent.addHandler(new com.htc.camera2.event.EventHandler<KeyEventArgs>()
		{
			@Override
			public void onEventReceived(Event<KeyEventArgs> event, Object sender, KeyEventArgs e) 
			{
				if(Viewer.this.state.getValue() == UIState.Opened && Viewer.this.onKeyUp(e.keyCode, e))
					e.setHandled();
			}
		});
		cameraActivity.addEventHandler(HTCCamera.EVENT_MEDIA_SAVED, mediaSaveEventHandler);
		cameraActivity.addEventHandler(HTCCamera.EVENT_STOPPING, new EventHandler<EventArgs>(){
			@Override
			public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e) 
			{
				// Closing without animation reaches Closed at once, so the viewer is never left in
				// Closing when the activity stops.
				Viewer.this.close(false);
			}
		});
	}
	

	// Deinitialize
	@Override
	protected void deinitializeOverride()
	{
		// Properties are destroyed before the base class deinitializes.
		Property.destroyAllProperties(this);
		super.deinitializeOverride();
	}
	
	
	/**
	 * Check whether Viewer is open or not.
	 * @return True if Viewer is open, otherwise false.
	 */
	public final boolean isOpen()
	{
		return (this.state.getValue() == UIState.Opened);
	}
	
	
	/**
	 * Check whether Viewer is opening or not.
	 * @return True if Viewer is opening, otherwise false.
	 */
	public final boolean isOpening()
	{
		return (this.state.getValue() == UIState.Opening);
	}
	
	
	/**
	 * Check whether Viewer is closing or not.
	 * @return True if Viewer is closing, otherwise false.
	 */
	public final boolean isClosing()
	{
		return (this.state.getValue() == UIState.Closing);
	}
	
	
	// Get layout
	protected final View getLayout()
	{
		return m_Layout;
	}


	// Key event
	protected boolean onKeyDown(int keyCode, KeyEventArgs e) 
	{
		// By default every key is consumed while the viewer is open.
		return true;
	}
	protected boolean onKeyUp(int keyCode, KeyEventArgs e) 
	{
		return true;
	}


	// Called when media save completed
	protected void onMediaSaveCompleted(MediaSaveEventArgs e)
	{
		
	}
	
	
	/**
	 * Prepare Viewer.
	 * @param captureHandle The capture handle of the Viewer.
	 */
	public final void prepare(CaptureHandle captureHandle)
	{
		LOG.V(TAG, "prepare() - start");
		LOG.V(TAG, "prepare() - Capture handle : '", captureHandle != null ? captureHandle.name : "null", "'");
		if (captureHandle == null)
			LOG.W(TAG, "prepare() - Null capture handle");
		
		// Inflate view and add to UI component container
		if (m_Layout == null && m_LayoutID > 0)
		{
			// Inflated only once, on the first prepare with a positive layout id, and added
			// full-size to the component's base layout.
			LayoutInflater layoutInflater = LayoutInflater.from(this.getCameraActivity());
			m_Layout = layoutInflater.inflate(m_LayoutID, null);
			m_Layout.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			ViewGroup container = (ViewGroup)this.getBaseLayout();
			container.addView(m_Layout);
		}
		
		// Prepare
		m_CaptureHandle = captureHandle;
		this.prepareViewer(captureHandle);
		// Set only after prepareViewer, so media-save events are handled only once the layout
		// exists.
		m_IsPrepared = true;
		LOG.V(TAG, "prepare() - end");
	}
	
	
	// Prepare layout
	protected abstract void prepareViewer(CaptureHandle captureHandle);
	
	
	/**
	 * Open Viewer.
	 * @param quickviewTagId The tag ID of quick view media.
	 * @param imageBmp The bitmap of quick view image.
	 * @param imageType The type of quick view image.
	 */
	public final void open(long quickviewTagId, Bitmap imageBmp, QuickViewImageType imageType)
	{
		// Ignored unless the state is Closed and prepare() has run; a second open while Opened
		// does nothing.
		LOG.V(TAG, "open() - start");
		LOG.V(TAG, "open() - tagId:" + quickviewTagId);
		// Check UI state
		if(!(this.state.getValue() == UIState.Closed))
		{
			LOG.W(TAG, "Viewer is not closed");
			return;
		}
		if(!m_IsPrepared)
		{
			LOG.E(TAG, "Viewer is not prepared");
			return;
		}
		
		// Open viewer
		this.state.setValue(this, UIState.Opening);
		// openViewer runs with the state at Opening, so isOpening() is true inside it.
		this.openViewer(quickviewTagId, imageBmp, imageType);
		this.state.setValue(this, UIState.Opened);
		LOG.V(TAG, "open() - end");
	}
	
	
	/**
	 * Close Viewer.
	 * @param animation Play closing animation or not.
	 */
	public final void close(boolean animation) 
	{
		LOG.V(TAG, "close() - start");
		// Check state
		if(!(this.state.getValue() == UIState.Opened))
		{
			LOG.W(TAG, "Viewer is already closed");
			return;
		}
		
		// Close viewer
		this.state.setValue(this, UIState.Closing);
		closeViewer(animation);
		// With animation, the subclass must call completeCloseViewer; until it does, the state
		// stays Closing and open() is refused.
		if(!animation)
			this.completeCloseViewer();
		LOG.V(TAG, "close() - end");
	}
	
	
	// Open viewer
	protected abstract void openViewer(long quickTagId, Bitmap imageBmp, QuickViewImageType imageType);
	
	
	// Close viewer
	protected abstract void closeViewer(boolean animation);
	
	
	// Complete close viewer
	protected final void completeCloseViewer()
	{
		LOG.V(TAG, "completeCloseViewer() - start");
		// Check state
		if(!(this.state.getValue() == UIState.Closing))
		{
			LOG.W(TAG, "Viewer is not closing");
			return;
		}
		// Only a Closing viewer moves to Closed, so a second call just logs.
		this.state.setValue(this, UIState.Closed);
		LOG.V(TAG, "completeCloseViewer() - end");
	}
}
