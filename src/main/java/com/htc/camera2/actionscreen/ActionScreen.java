package com.htc.camera2.actionscreen;

import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.camera2.CameraThread;
import com.htc.camera2.CaptureEventArgs;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.ICaptureUIBlockManager;
import com.htc.camera2.ImageCacheEventArgs;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.UIState;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.component.UIComponent;
import com.htc.camera2.event.Event;
import com.htc.camera2.input.KeyEventArgs;
import com.htc.camera2.io.MediaSaveEventArgs;
import com.htc.camera2.media.MediaEventArgs;
import com.htc.camera2.property.Property;

/// <summary>
/// Provide base implementation of action screen.
/// </summary>
public abstract class ActionScreen extends UIComponent
{
	// Constructor
	protected ActionScreen(String name, HTCCamera context, int layoutID)
	{
		super(name, true, context, R.id.action_screen_container);
		m_LayoutID = layoutID;
		// Both properties are read-only from outside and bound to the activity's properties in
		// initializeOverride().
		this.closeReason = Property.createAsReadOnly("ActionScreen.CloseReason", this, ActionScreenCloseReason.Unknown);
		this.state = Property.createAsReadOnly("ActionScreen.State", this, UIState.Closed);
	}


	/// <summary>
	/// Close action screen.
	/// </summary>
	/// <param name="animation">Whether closing is animated and completed later.</param>
	public final void close(boolean animation)
	{
		LOG.V(TAG, "close() - start");
		
		// check state
		if(this.state.getValue() != UIState.Opened)
		{
			LOG.W(TAG, "Action screen is already closed");
			return;
		}
		
		// block UI
		ICaptureUIBlockManager uiBlockManager = this.<ICaptureUIBlockManager>getUIComponent(ICaptureUIBlockManager.class);
		if(uiBlockManager != null)
			m_ClosingBlockHandle = uiBlockManager.blockCaptureUI("Closing action screen", 0);
		
		// change state
		this.state.setValue(this, UIState.Closing);
		
		// close action screen
		this.closeActionScreen(animation);
		
		// complete immediately when there is no animation
		if(!animation)
			this.completeCloseActionScreen();
		
		LOG.V(TAG, "close() - end");
	}
	
	
	/// <summary>
	/// Close action screen.
	/// </summary>
	/// <param name="reason">Reason of closing.</param>
	/// <param name="animation">Whether closing is animated and completed later.</param>
	public final void close(ActionScreenCloseReason reason, boolean animation)
	{
		// save reason
		this.closeReason.setValue(this, reason);
		
		// close action screen
		this.close(animation);
	}
	
	
	/// <summary>
	/// Close action screen.
	/// </summary>
	/// <param name="animation">Whether closing is animated.</param>
	protected abstract void closeActionScreen(boolean animation);
	
	
	/// <summary>
	/// Complete closing of action screen.
	/// </summary>
	protected final void completeCloseActionScreen()
	{
		LOG.V(TAG, "completeCloseActionScreen() - start");
		
		// check state
		if(this.state.getValue() != UIState.Closing)
		{
			LOG.W(TAG, "Action screen is not closing");
			return;
		}
		
		// unblock UI
		ICaptureUIBlockManager uiBlockManager = this.<ICaptureUIBlockManager>getUIComponent(ICaptureUIBlockManager.class);
		if(uiBlockManager != null)
			uiBlockManager.unblockCaptureUI(m_ClosingBlockHandle);
		// Cleared even without a block manager. The state then turns Closed while closeReason
		// still holds the reason given to close(), and is then reset to AutoClose, so a later
		// close(boolean) reports AutoClose.
		m_ClosingBlockHandle = null;
		
		// change state
		this.state.setValue(this, UIState.Closed);
		
		// update close reason
		this.closeReason.setValue(this, ActionScreenCloseReason.AutoClose);
		
		// reset
		m_IsPrepared = false;
		m_LatestSavedMedia = null;
		
		LOG.V(TAG, "completeCloseActionScreen() - end");
	}
	
	
	/// <summary>
	/// Deinitialize the resources for UI component.
	/// </summary>
	@Override
	protected void deinitializeOverride()
	{
		// cleanup properties
		Property.destroyAllProperties(this);
		
		// call base interface
		super.deinitializeOverride();
	}
	
	
	/// <summary>
	/// Get layout of action screen.
	/// </summary>
	protected final View getLayout()
	{
		return m_Layout;
	}
	
	
	/// <summary>
	/// Get handle of captured image which need to be handled by this action screen.
	/// </summary>
	public final CaptureHandle getTargetCaptureHandle()
	{
		return m_CaptureHandle;
	}
	
	
	/// <summary>
	/// Initialize the resources for UI component.
	/// </summary>
	@Override
	protected void initializeOverride()
	{
		// call base implementation
		super.initializeOverride();
		
		// get context
		HTCCamera context = this.getCameraActivity();
		
		// initialize properties
		context.<UIState>bindProperties(this.state, context.actionScreenState);
		context.<ActionScreenCloseReason>bindProperties(this.closeReason, context.actionScreenCloseReason);
		
		// attach to events
		EventHandler<MediaEventArgs> eventHandler = new EventHandler<MediaEventArgs>()
		{
			@Override
			public void onEventReceived(Object sender, EventKey<MediaEventArgs> key, MediaEventArgs e)
			{
				// A false return means the event is dropped and only logged.
				if(!invokeAsync(new Runnable()
				{
					@Override
					public void run()
					{
						// check parameter
						if(!m_IsPrepared || e.mediaInfo == null || e.captureHandle != m_CaptureHandle)
							return;
						
						// notify
						if(state.getValue() == UIState.Opened)
						{
							// Both the saved and the save-failed events reach here, so this flag
							// keeps onMediaSaveCompleted() to at most once per prepare().
							if(!m_IsMediaSaved)
							{
								m_IsMediaSaved = true;
								onMediaSaveCompleted((MediaSaveEventArgs)e);
							}
							// While not Opened the event is kept in m_LatestSavedMedia instead,
							// and open() replays it after opening.
							m_LatestSavedMedia = null;
						}
						else
							m_LatestSavedMedia = (MediaSaveEventArgs)e;
					}
				}))
				{
					LOG.E(TAG, "Cannot handle event '" + key + "'");
				}
			}
		};
		context.keyDownEvent.addHandler(new com.htc.camera2.event.EventHandler<KeyEventArgs>()
		{
			@Override
			public void onEventReceived(Event<KeyEventArgs> ev, Object sender, KeyEventArgs e)
			{
				// Keys reach the screen only while Opened; the default onKeyDown() and onKeyUp()
				// return true, so every key is consumed then.
				if(state.getValue() == UIState.Opened)
					if(onKeyDown(e.keyCode, e))
						e.setHandled();
			}
		});
		context.keyUpEvent.addHandler(new com.htc.camera2.event.EventHandler<KeyEventArgs>()
		{
			@Override
			public void onEventReceived(Event<KeyEventArgs> ev, Object sender, KeyEventArgs e)
			{
				if(state.getValue() == UIState.Opened)
					if(onKeyUp(e.keyCode, e))
						e.setHandled();
			}
		});
		context.addEventHandler(HTCCamera.EVENT_MEDIA_SAVE_FAILED, eventHandler);
		context.addEventHandler(HTCCamera.EVENT_MEDIA_SAVED, eventHandler);
		final CameraThread cameraThread = this.getCameraThread();
		final com.htc.camera2.event.EventHandler<CaptureEventArgs> captureFailedEventHandler = new com.htc.camera2.event.EventHandler<CaptureEventArgs>()
		{
			@Override
			public void onEventReceived(Event<CaptureEventArgs> ev, Object sender, CaptureEventArgs e)
			{
				// A failure while not Opened is kept in m_IsCaptureFailed and handled by open().
				if(!invokeAsync(new Runnable()
				{
					@Override
					public void run()
					{
						// check parameter
						if(!m_IsPrepared || e.captureHandle != m_CaptureHandle)
							return;
						
						// notify
						if(state.getValue() == UIState.Opened)
							onCaptureFailed();
						else
							m_IsCaptureFailed = true;
					}
				}))
				{
					LOG.E(TAG, "Cannot handle event '" + ev.name + "'");
				}
			}
		};
		final com.htc.camera2.event.EventHandler<ImageCacheEventArgs> jpegImageDataCachedEventHandler = new com.htc.camera2.event.EventHandler<ImageCacheEventArgs>()
		{
			@Override
			public void onEventReceived(Event<ImageCacheEventArgs> ev, Object sender, ImageCacheEventArgs e)
			{
				if(!invokeAsync(new Runnable()
				{
					@Override
					public void run()
					{
						// check parameter
						if(!m_IsPrepared)
							return;
						
						// update state
						m_IsMediaCached = true;
						// When no save is needed the screen is opened through open(), which
						// checks and changes the state.
						m_IsMediaSaveNeeded = e.isMediaSaveNeeded;
						
						// open action screen if saving is not needed
						if(!m_IsMediaSaveNeeded)
							open();
					}
				}))
				{
					LOG.E(TAG, "Cannot handle event '" + ev.name + "'");
				}
			}
		};
		// Capture-thread events are registered on the camera thread; each handler hops back here
		// through invokeAsync before touching fields.
		cameraThread.invokeAsync(new Runnable()
		{
			@Override
			public void run()
			{
				cameraThread.captureFailedEvent.addHandler(captureFailedEventHandler);
				cameraThread.jpegImageDataCachedEvent.addHandler(jpegImageDataCachedEventHandler);
			}
		});
	}
	
	
	/// <summary>
	/// Indicate whether action screen is in closing state or not.
	/// </summary>
	public final boolean isClosing()
	{
		return (this.state.getValue() == UIState.Closing);
	}
	
	
	/// <summary>
	/// Check whether the target of this action screen is saved or not.
	/// </summary>
	protected final boolean isMediaSaved()
	{
		return m_IsMediaSaved;
	}
	
	
	/// <summary>
	/// Check whether the target of this action screen needs to be saved or not.
	/// </summary>
	protected final boolean isMediaSaveNeeded()
	{
		return m_IsMediaSaveNeeded;
	}
	
	
	/// <summary>
	/// Check whether the target of this action screen is cached or not.
	/// </summary>
	protected final boolean isMediaCached()
	{
		return m_IsMediaCached;
	}
	
	
	/// <summary>
	/// Indicate whether action screen is in opened state or not.
	/// </summary>
	public final boolean isOpen()
	{
		return (this.state.getValue() == UIState.Opened);
	}
	
	
	/// <summary>
	/// Indicate whether action screen is in opening state or not.
	/// </summary>
	public final boolean isOpening()
	{
		return (this.state.getValue() == UIState.Opening);
	}
	
	
	/// <summary>
	/// Called when capture failure.
	/// </summary>
	protected void onCaptureFailed()
	{
		this.close(ActionScreenCloseReason.AutoClose, false);
	}
	
	
	/// <summary>
	/// Called when key down.
	/// </summary>
	/// <param name="keyCode">Key code.</param>
	/// <param name="e">Event data.</param>
	/// <returns>True if the event is handled by this method.</returns>
	protected boolean onKeyDown(int keyCode, KeyEventArgs e)
	{
		return true;
	}
	
	
	/// <summary>
	/// Called when key up.
	/// </summary>
	/// <param name="keyCode">Key code.</param>
	/// <param name="e">Event data.</param>
	/// <returns>True if the event is handled by this method.</returns>
	protected boolean onKeyUp(int keyCode, KeyEventArgs e)
	{
		return true;
	}
	
	
	/// <summary>
	/// Called when media saving completed.
	/// </summary>
	/// <param name="e"> Event data.</param>
	protected void onMediaSaveCompleted(MediaSaveEventArgs e)
	{
		// Do nothing
	}
	
	
	/// <summary>
	/// Open action screen.
	/// </summary>
	public final void open()
	{
		LOG.V(TAG, "open() - start");
		
		// check state
		if(this.state.getValue() != UIState.Closed)
		{
			LOG.W(TAG, "Action screen is not closed");
			return;
		}
		
		// check prepared state
		if(!m_IsPrepared)
		{
			LOG.E(TAG, "Action screen is not prepared");
			return;
		}
		
		// change state
		this.state.setValue(this, UIState.Opening);
		
		// open action screen
		this.openActionScreen();
		
		// Opened is set right after the hook returns; an opening animation does not delay it.
		this.state.setValue(this, UIState.Opened);
		
		// keep current time
		m_ActionScreenStartTime = SystemClock.elapsedRealtime();
		
		// handle capture failure
		if(m_IsCaptureFailed)
		{
			// The flag is cleared before the call because the default onCaptureFailed() closes at
			// once, and that close also clears m_LatestSavedMedia, so the saved-media replay below
			// is then skipped.
			m_IsCaptureFailed = false;
			this.onCaptureFailed();
		}
		
		// handle saving
		if(m_LatestSavedMedia != null && m_LatestSavedMedia.captureHandle == m_CaptureHandle)
		{
			m_IsMediaSaved = true;
			this.onMediaSaveCompleted(m_LatestSavedMedia);
			m_LatestSavedMedia = null;
		}
		
		LOG.V(TAG, "open() - end");
	}


	/// <summary>
	/// Open action screen.
	/// </summary>
	protected abstract void openActionScreen();


	/// <summary>
	/// Prepare for opening.
	/// </summary>
	/// <param name="handle">The capture handle for preoare.</param>
	public final void prepare(CaptureHandle handle)
	{
		LOG.V(TAG, "prepare() - start");
		LOG.V(TAG, "prepare() - Capture handle : '", (handle != null ? handle.name : "null"), "'");
		// A null handle is accepted; it still matches events whose capture handle is null.
		if(handle == null)
			LOG.W(TAG, "prepare() - Null capture handle");

		// initialize layout
		if(m_Layout == null && m_LayoutID > 0)
		{
			// Inflated once and only for a positive layout ID, then kept across prepare() calls.
			LayoutInflater inflater = LayoutInflater.from(this.getCameraActivity());
			m_Layout = inflater.inflate(m_LayoutID, null);
			((ViewGroup)this.getBaseLayout()).addView(m_Layout);
		}

		// reset state
		m_IsCaptureFailed = false;
		// m_LatestSavedMedia is not cleared here; open() replays it only if its capture handle
		// equals the new one.
		m_IsMediaSaved = false;
		// Assumed true until the cached-image event reports otherwise.
		m_IsMediaSaveNeeded = true;
		m_IsMediaCached = false;

		// preare
		m_CaptureHandle = handle;
		// Stored before the hook so getTargetCaptureHandle() already returns it inside
		// prepareActionScreen().
		this.prepareActionScreen(handle);
		// Set only after the subclass hook returns, so the event handlers ignore events that
		// arrive while prepareActionScreen() runs.
		m_IsPrepared = true;
		
		LOG.V(TAG, "prepare() - end");
	}


	/// <summary>
	/// Prepare action screen.
	/// </summary>
	/// <param name="handle">The capture handle for preoare.</param>
	protected abstract void prepareActionScreen(CaptureHandle handle);

	
	// Fields
	protected long m_ActionScreenStartTime;
	/**
	 * Non-null only between close() and completeCloseActionScreen(), and only when a block manager
	 * was found.
	 */
	private Handle m_ClosingBlockHandle;
	private boolean m_IsCaptureFailed;
	private boolean m_IsMediaCached;
	private boolean m_IsMediaSaveNeeded;
	private boolean m_IsMediaSaved;
	private boolean m_IsPrepared;
	private MediaSaveEventArgs m_LatestSavedMedia;
	private View m_Layout;
	private int m_LayoutID;
	private CaptureHandle m_CaptureHandle;


	// [Property] Reason of action screen closing
	public final Property<ActionScreenCloseReason> closeReason;

	// [Property] Current state
	public final Property<UIState> state;
}
