/*
 * Drives a camera zoom seek bar and keeps it in step with the activity's zoomValue and zoomRange
 * properties. Drags and volume-key steps (message 10002) reach the seek bar listener, which passes
 * the progress to activity.changeZoom. If auto focus cannot be cancelled, the capture UI is
 * blocked or the self timer is running, the bar snaps back to the current zoom instead. Showing
 * the bar schedules a hide message 5000 ms later, and many state changes hide it at once.
 * initializeOverride must run first: it looks up every view, registers all callbacks and sizes the
 * container.
 */
package com.htc.camera2.component;

import android.graphics.drawable.ColorDrawable;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.htc.camera2.CameraThread;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IZoomBar;
import com.htc.camera2.IZoomBar_dual;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.Range;
import com.htc.camera2.RecordingState;
import com.htc.camera2.UIState;
import com.htc.camera2.VolumeKeyType;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventArgs;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.input.KeyEventArgs;
import com.htc.camera2.mainbar.IExpandableMenuUI;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.trigger.Trigger;

/**
 * Represents zoom bar component.
 */
public final class ZoomBar extends IZoomBar
{
	// Fields
	private ICaptureModeManager m_CaptureModeManager;
	private IExpandableMenuUI m_ExpandableMenuUI;
	/**
	 * Set while code here is writing progress into the seek bar or calling changeZoom, so
	 * onProgressChanged ignores the callbacks those writes cause and they never loop back into
	 * another zoom change.
	 */
	private boolean m_IsUpdatingZoom;
	private ICaptureResolutionManager m_ResolutionManager;
	private SeekBar m_ZoomBar;
	private View m_ZoomBarBackground;
	private View m_ZoomBarContainer;
	private View m_ZoomInButton;
	private View m_ZoomOutButton;
	
	// Listeners
	private SeekBar.OnSeekBarChangeListener m_ZoomBarListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			// Raise event
			ZoomBar.this.zoomBarTrackingStoppedEvent.raise(ZoomBar.this, EventArgs.empty);
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			// Raise event
			ZoomBar.this.zoomBarTrackingStartedEvent.raise(ZoomBar.this, EventArgs.empty);
		}
		
		// Receives drags, the setProgress calls made by syncFromCurrentZoom (skipped through the
		// flag), and the direct call from the volume-key step in handleMessage.
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Check state
			if(m_IsUpdatingZoom)
				return;
			
			// check interface
			HTCCamera activity = ZoomBar.this.getCameraActivity();
			// cancelAutoFocus runs first and short-circuits, so the blocked and self-timer checks
			// only run once focusing is idle or was cancelled; any failure resyncs the thumb so it
			// never shows a zoom the camera did not take.
			if(!ZoomBar.this.cancelAutoFocus() || activity.isCaptureUIBlocked.getValue() || activity.isSelfTimerStarted.getValue())
			{
				ZoomBar.this.syncFromCurrentZoom();
				return;
			}
			
			// change zoom
			m_IsUpdatingZoom = true;
			// The flag is raised around changeZoom so that a resync it may trigger, and the
			// onProgressChanged that follows, is ignored here.
			activity.changeZoom(progress);
			m_IsUpdatingZoom = false;
		}
	};
	
	
	// Constructor
	public ZoomBar(HTCCamera cameraActivity)
	{
		super("Zoom Bar", true, cameraActivity, false);
	}
	
	
	// Check whether auto focus can be cancelled or not
	private boolean cancelAutoFocus()
	{
		// check state
		HTCCamera activity = this.getCameraActivity();
		// Focusing state 0 needs no cancel and allows zoom; state 1 allows zoom only if the
		// activity manages to cancel; any other state rejects the zoom.
		switch(activity.getFocusingState())
		{
			case 0:
				return true;
			
			case 1:
				return activity.cancelAutoFocus();
		}
		
		return false;
	}
	
	
	
	
	@Override
	protected void handleMessage(Message msg)
	{
		// Message codes handled here: 10001 resync, 10002 step the zoom by arg1, 10003 show, 10004
		// hide; anything else goes to the base class.
		switch(msg.what)
		{
			// synchronize from current zoom
			case 10001:
				this.syncFromCurrentZoom();
				break;
			
			// zoom by msg.arg1 steps
			case 10002:
				
				if(m_ZoomBar == null){
					break;
				}
				
				HTCCamera activity = this.getCameraActivity();
				// A step is applied only if no popup or dialog is up, auto focus can be cancelled
				// and capture UI is not blocked. The capture UI must be open or recording Started.
				// When FeatureConfig disables zooming during recording, the state must also be
				// Preparing or Ready.
				if(!activity.isIdleOrPaused() && 
					!activity.hasPopupBubble.getValue() && 
					!activity.hasDialog.getValue() && 
					(activity.isCaptureUIOpen.getValue() || activity.recordingState.getValue() == RecordingState.Started) &&
					this.cancelAutoFocus() && !activity.isCaptureUIBlocked.getValue() &&
					(FeatureConfig.enableZoomingDuringVideRecording() || activity.recordingState.getValue() == RecordingState.Preparing || activity.recordingState.getValue() == RecordingState.Ready))
				{
					// When the bar is hidden, the first key press only reveals it and does not
					// change the zoom.
					if(m_ZoomBarContainer.getVisibility() != View.VISIBLE)
					{
						// show zoom bar first if it is hidden
						this.showZoomBar();
					}else {
						// SeekBar.setProgress clamps to 0..max, so a -1 step at progress 0 stays
						// at 0; calling the listener directly then sends the result through the
						// same checks and changeZoom path as a drag.
						m_ZoomBar.setProgress(m_ZoomBar.getProgress() + msg.arg1);
						m_ZoomBarListener.onProgressChanged(m_ZoomBar, m_ZoomBar.getProgress(), true);
					}
				}
				break;
				
			// show zoom bar
			case 10003:
				this.showZoomBar();
				break;
				
			// hide zoom bar
			case 10004:
				this.hideZoomBar();
				break;
				
			default:
				super.handleMessage(msg);
				break;
		}
	}
	
	// hide the zoom bar
	private void hideZoomBar()
	{
		// Hide zoom bar
		if(m_ZoomBarContainer != null)
		{
				// Hiding animates, because isEnableAnimation returns true, while showZoomBar shows
				// the bar without animation.
				this.showUI(m_ZoomBarContainer, false, this.isEnableAnimation());
		}
		// set zoom state
		this.removeMessages(10003);
		// Dropping the queued show and hide messages stops a pending 5-second timer or show
		// request from acting after the bar was closed here.
		this.removeMessages(10004);
		this.zoomBarState.setValue(this.propertyOwnerKey, UIState.Closed);
	}
	
	// Called when initializing
	@SuppressWarnings("unchecked")
	@Override
	protected void initializeOverride()
	{
		// call super
		super.initializeOverride();
		
		// get zoom bar
		HTCCamera activity = this.getCameraActivity();
		// All views are looked up here; the rest of the class relies on these IDs existing inside
		// the capture UI container.
		m_ZoomBarContainer = activity.getCaptureUiContainer().findViewById(R.id.zoom_bar_container);
		m_ZoomBarBackground = m_ZoomBarContainer.findViewById(R.id.zoom_background);
		m_ZoomBar = (SeekBar)(m_ZoomBarContainer.findViewById(R.id.zoom_bar));
		
		// get buttons
		m_ZoomInButton = m_ZoomBarContainer.findViewById(R.id.zoom_in);
		m_ZoomOutButton = m_ZoomBarContainer.findViewById(R.id.zoom_out);
		View zoomBarReceiver = m_ZoomBarContainer.findViewById(R.id.zoom_bar_touch_receiver);
		zoomBarReceiver.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int containerWidth = m_ZoomBarContainer.getWidth();
				int seekBarWidth = m_ZoomBar.getWidth();
				// Moves the touch vertically before handing it to the seek bar. With container
				// width 300 and seek bar width 200, metrix is 50 and y shifts by -50. With a
				// difference of 101, integer division gives metrix 50 and a shift of -51.
				int metrix = (containerWidth - seekBarWidth) / 2;
				event.offsetLocation(0, -(containerWidth - seekBarWidth - metrix));
				return m_ZoomBar.dispatchTouchEvent(event);
			}
		});
		
		// initialize zoom bar
		this.syncFromCurrentZoom();
		// A ColorDrawable with color 0 is fully transparent, so the track is not drawn and only
		// the thumb shows.
		m_ZoomBar.setProgressDrawable(new ColorDrawable(0));
		m_ZoomBar.setOnSeekBarChangeListener(m_ZoomBarListener);
		
		// zoom by volume keys
		activity.keyDownEvent.addHandler(new EventHandler<KeyEventArgs>()
		{
			@Override
			public void onEventReceived(Event<KeyEventArgs> sender, Object unused, KeyEventArgs args)
			{
				// Volume keys zoom only when the volume-key setting is Zoom: up queues a +1 step
				// and down a -1 step as message 10002, and the key is marked handled.
				if(ZoomBar.this.getSettings().volumeKeyControlType.equals(VolumeKeyType.Zoom))
				{
					switch(args.keyCode)
					{
						case KeyEvent.KEYCODE_VOLUME_UP:
							ZoomBar.this.sendMessage(ZoomBar.this, 10002, 1, 0, null, true);
							args.setHandled();
							break;
						
						case KeyEvent.KEYCODE_VOLUME_DOWN:
							ZoomBar.this.sendMessage(ZoomBar.this, 10002, -1, 0, null, true);
							args.setHandled();
							break;
					}
				}
			}
		});
		// Key-up for the same keys is also marked handled, so both halves of a volume press are
		// consumed whenever key-down was.
		activity.keyUpEvent.addHandler(new EventHandler<KeyEventArgs>()
		{
			@Override
			public void onEventReceived(Event<KeyEventArgs> sender, Object unused, KeyEventArgs args)
			{
				// check volume key control type
				if(!ZoomBar.this.getSettings().volumeKeyControlType.equals(VolumeKeyType.Zoom))
					return;
				
				// check key
				switch(args.keyCode)
				{
					case KeyEvent.KEYCODE_VOLUME_UP:
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						args.setHandled();
						break;
				}
			}
		});
		
		// setup triggers and callbacks
		activity.restartingCameraEvent.addHandler(new EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Event<EventArgs> sender, Object unused, EventArgs e)
			{
				ZoomBar.this.hideZoomBar();
				
			}
		});
		// Pausing the activity hides the bar and cancels its pending show and hide messages.
		activity.addEventHandler(HTCCamera.EVENT_PAUSING, new com.htc.camera2.base.EventHandler<com.htc.camera2.base.EventArgs>()
		{
			@Override
			public void onEventReceived(Object sender, EventKey<com.htc.camera2.base.EventArgs> key, com.htc.camera2.base.EventArgs e)
			{
				ZoomBar.this.hideZoomBar();
				
			}
		});
		// Raw callback shared by cameraMode and cameraType, so any mode or camera switch closes
		// the bar.
		@SuppressWarnings("rawtypes")
		PropertyChangedCallback modeChangedCallback = new PropertyChangedCallback()
		{
			@Override
			public void onPropertyChanged(Property sender, PropertyChangedEventArgs e)
			{
				ZoomBar.this.hideZoomBar();
			}
		};
		activity.cameraMode.addChangedCallback(modeChangedCallback);
		activity.cameraType.addChangedCallback(modeChangedCallback);
		activity.hasPopupBubble.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Property<Boolean> sender, PropertyChangedEventArgs<Boolean> e)
			{
				if(e.newValue.booleanValue())
					ZoomBar.this.hideZoomBar();
			}
		});
		// Clears any running animation on the zoom buttons when the isActivityPaused trigger for
		// false is entered.
		this.legacyTriggers.add(new Trigger(activity.isActivityPaused, false)
		{
			@Override
			protected void onEnter()
			{
				m_ZoomInButton.clearAnimation();
				m_ZoomOutButton.clearAnimation();
			}
		});
		activity.isCaptureUIOpen.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Property<Boolean> sender, PropertyChangedEventArgs<Boolean> e)
			{
				if(!e.newValue.booleanValue())
					ZoomBar.this.hideZoomBar();
			}
		});
		activity.isZoomLocked.addChangedCallback(new PropertyChangedCallback<Boolean>(){

			@Override
			public void onPropertyChanged(Property<Boolean> sender, PropertyChangedEventArgs<Boolean> e) {
				if (e.newValue) {
					ZoomBar.this.hideZoomBar();
				}
			}
				
		});
		
		// May be null; the zoomValue callback checks for this before using it.
		final IZoomBar_dual iZoombar_dual = this.getUIComponent(IZoomBar_dual.class);
		activity.zoomValue.addChangedCallback(new PropertyChangedCallback<Integer>()
		{
			@Override
			public void onPropertyChanged(Property<Integer> sender, PropertyChangedEventArgs<Integer> e)
			{
				// skip the first zoom change while the zoom bar is closed
				if(iZoombar_dual != null && !iZoombar_dual.getFirstZoomState() && ZoomBar.this.zoomBarState.getValue().equals(UIState.Closed))
				{
					// The first zoomValue change that arrives while the bar is closed, and while
					// the dual component's flag is still false, only sets that flag and leaves the
					// bar hidden.
					LOG.V(TAG,"isChangeFirstZoom = " + iZoombar_dual.getFirstZoomState());
					iZoombar_dual.setFirstZoomState(true);
					return;
				}else{
					// Every other zoom change shows the bar, which restarts its 5-second hide
					// timer. The extra sync still updates the thumb when showZoomBar returns
					// early, for example on the front camera or while zoom is locked.
					ZoomBar.this.showZoomBar();
					ZoomBar.this.syncFromCurrentZoom();
				}
			}
		});
		// A new range changes the seek bar max, so the thumb is recomputed.
		activity.zoomRange.addChangedCallback(new PropertyChangedCallback<Range<Integer>>()
		{
			@Override
			public void onPropertyChanged(Property<Range<Integer>> sender, PropertyChangedEventArgs<Range<Integer>> e)
			{
				ZoomBar.this.syncFromCurrentZoom();
			}
		});

		// On entering Stopping, the bar is closed after the expanded-menu update.
		this.legacyTriggers.add(new Trigger(activity.recordingState, RecordingState.Stopping)
		{
			@Override
			protected void onEnter()
			{
				// Update when stop recording
				if(m_ExpandableMenuUI.isMenuExpanded.getValue()) {
					ZoomBar.this.updateZoomBar(m_ExpandableMenuUI.isMenuExpanded.getValue());
				}
				ZoomBar.this.hideZoomBar();
			}
		});
		
		this.legacyTriggers.add(new Trigger(activity.recordingState, RecordingState.Started)
		{
			@Override
			protected void onEnter()
			{
				if(m_ExpandableMenuUI.isMenuExpanded.getValue()){
					ZoomBar.this.updateZoomBar(false);
				}
			}
		});
		
		// The recording triggers above dereference this field, so they depend on this lookup
		// having run before recordingState changes.
		if (m_ExpandableMenuUI == null) {
			m_ExpandableMenuUI = this.getUIComponent(IExpandableMenuUI.class);
		}
		
		m_ExpandableMenuUI.isMenuExpanded.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Property<Boolean> sender, PropertyChangedEventArgs<Boolean> e)
			{
				boolean isExpanded = e.newValue.booleanValue();
				ZoomBar.this.updateZoomBar(isExpanded);
			}
		});

		 m_ResolutionManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);
		 m_CaptureModeManager = this.getUIComponent(ICaptureModeManager.class);
		 
		 @SuppressWarnings("rawtypes")
		 PropertyChangedCallback callback = new PropertyChangedCallback() {
	            @Override
	            public void onPropertyChanged(Property sender, PropertyChangedEventArgs e) {
	                // The resolution properties are registered from the camera thread, so the
	                // layout work is posted through activity.invokeAsync instead of running inside
	                // the callback.
	                HTCCamera activity = getCameraActivity();
	                activity.invokeAsync(new Runnable(){
	                    @Override
	                    public void run() {
	                    	updateZoomBarParams();
	                    }
	                });
	            }
	        };

	        final ICaptureResolutionManager resolutionManager = activity.getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
	        CameraThread thread = activity.getCameraThread();
	        // Registration is queued on the camera thread, so it completes some time after
	        // initializeOverride returns; resolution changes before that do not resize the bar.
	        thread.invokeAsync(new Runnable() {
	            @SuppressWarnings("unchecked")
	            @Override
	            public void run() {

	                resolutionManager.photoResolution.addChangedCallback(callback);
	                resolutionManager.videoResolution.addChangedCallback(callback);
	            }
	        });
	          
		 updateZoomBarParams();
		 updateZoomBar(m_ExpandableMenuUI.isMenuExpanded.getValue());
		 
		 // A zoom lock already in place at startup closes the bar at once; later lock changes are
		 // handled by the isZoomLocked callback.
		 if(activity.isZoomLocked.getValue()){
			hideZoomBar();
		 }
	}
	
	private void updateZoomBarParams(){
    	int zoomBarAlignToExposureValue = 0;
    	if(m_ZoomBarContainer != null){
            zoomBarAlignToExposureValue = getDimension(R.dimen.capture_bar_primary_button_width)-getCameraActivity().getResources().getDrawable(R.drawable.camera_btn_base_l).getIntrinsicWidth();
            int mMarginM = getCameraActivity().getResources().getDimensionPixelSize(R.dimen.margin_m);
            int spacing = getCameraActivity().getResources().getDimensionPixelSize(R.dimen.spacing);
            ViewGroup.MarginLayoutParams lP = (ViewGroup.MarginLayoutParams) m_ZoomBarContainer.getLayoutParams();
            int right_offset = getCameraActivity().getResources().getDimensionPixelOffset(R.dimen.hdr_indicator_right_margin);
            int hdr_indicator_width = getCameraActivity().getResources().getDrawable(R.drawable.camera_icon_hdr_processing ,null).getIntrinsicWidth();
            int margin_between_hdr_indicator = getResources().getDimensionPixelSize(R.dimen.zoom_bar_margin_hdr_indicator);
            // Bottom margin adds two spacings, margin_m, the base button drawable width, the
            // tallest capture-mode name text, the HDR indicator right margin, the HDR icon width
            // and the zoom-bar-to-HDR margin. This needs m_CaptureModeManager to be non-null.
            lP.bottomMargin = spacing*2+mMarginM+getCameraActivity().getResources().getDrawable(R.drawable.camera_btn_base_l, null).getIntrinsicWidth()+m_CaptureModeManager.getMaxCaptureModeNameTextHeight()+right_offset+hdr_indicator_width+margin_between_hdr_indicator;

            ViewGroup.LayoutParams params = m_ZoomBarContainer.getLayoutParams();
            params.height= getCameraActivity().getResources().getDrawable(R.drawable.camera_icon_zoom_in).getIntrinsicWidth();
            // Width is the seek bar dimension plus twice the zoom-in icon height, and height is
            // that icon's intrinsic width.
            params.width = getCameraActivity().getResources().getDimensionPixelSize(R.dimen.makeup_seekbar_height) + getCameraActivity().getResources().getDrawable(R.drawable.camera_icon_zoom_in).getIntrinsicHeight() *2;
            m_ZoomBarContainer.requestLayout();
            
            View zoomBarReceiver = m_ZoomBarContainer.findViewById(R.id.zoom_bar_touch_receiver);
            ViewGroup.LayoutParams params2 = zoomBarReceiver.getLayoutParams();
            // Matches the touch receiver's height to the container's height.
            params2.height = params.height;
            zoomBarReceiver.requestLayout();
            
    	}
    }  
	
	
	private void updateZoomBar(boolean isExpanded){
	}
	

	@Override
	protected void onEnteringFakeUIRotation(UIRotation fakeRotation, UIRotation currentRotation)
	{
		// rotate buttons
		this.rotateView(m_ZoomInButton, fakeRotation, 0);
		this.rotateView(m_ZoomOutButton, fakeRotation, 0);
	}
	
	
	// Called when exiting fake UI rotation
	@Override
	protected void onExitingFakeUIRotation(UIRotation fakeRotation, UIRotation uiRotation)
	{
		// rotate buttons
		this.rotateView(m_ZoomInButton, fakeRotation, uiRotation);
		this.rotateView(m_ZoomOutButton, fakeRotation, uiRotation);
	}
	
	
	// Called when UI rotation changed
	@Override
	protected void onUIRotationChanged(UIRotation prevRotation, UIRotation uiRotation)
	{
		// rotate buttons
		this.rotateView(m_ZoomInButton, uiRotation);
		this.rotateView(m_ZoomOutButton, uiRotation);
	}
	
	
	// Show zoom bar
	private void showZoomBar()
	{
		// check state
		HTCCamera activity = this.getCameraActivity();
		// Showing is refused while paused, before preview starts, before the views exist, on the
		// front camera, while zoom is locked or while a popup bubble is shown.
		if(activity.isActivityPaused.getValue() || !activity.isPreviewStarted.getValue())
			return;
		if (m_ZoomBarContainer == null) 
			return; 
		if (activity.cameraType.getValue().isFrontCamera())
			return;
		if (activity.isZoomLocked.getValue()==true)
			return;
		if(activity.hasPopupBubble.getValue())
			return;
		
		// show zoom bar
		this.syncFromCurrentZoom();
		this.showUI(m_ZoomBarContainer, true, false);
		
		// set message
		this.removeMessages(10003);
		// Each successful show replaces any pending hide with a new one 5000 ms out, so every zoom
		// change that reaches showZoomBar keeps the bar visible for another five seconds.
		this.zoomBarState.setValue(this.propertyOwnerKey, UIState.Opened);
		this.removeMessages(10004);
		// hide zoom bar after 5 seconds
		this.sendMessage(this, 10004, 5000L);
	}
	
	// Synchronize current zoom value
	private void syncFromCurrentZoom()
	{
		LOG.V(TAG, "syncFromCurrentZoom()");
		
		// check zoom bar
		if(m_ZoomBar == null)
			return;
		
		// synchronize
		HTCCamera activity = this.getCameraActivity();		
		Range<Integer> zoomRange = activity.zoomRange.getValue();
		// The flag makes the setMax and setProgress calls below skip the listener, so a resync
		// never calls changeZoom.
		m_IsUpdatingZoom = true;
		if(zoomRange != null)
		{
			// synchronize zoom value
			LOG.V(TAG, "syncFromCurrentZoom() - [" + zoomRange.minimum + ", " + zoomRange.maximum + "]");
			// Max is the span of the range, for example 60 for [0, 60]; the progress written next
			// is the raw zoomValue.
			m_ZoomBar.setMax(zoomRange.maximum - zoomRange.minimum);
			m_ZoomBar.setProgress(activity.zoomValue.getValue());
		}
		else
		{
			LOG.W(TAG, "syncFromCurrentZoom() - No zoom range");
			// With no range, max 0 leaves a single position, so dragging cannot pick a zoom.
			m_ZoomBar.setMax(0);
		}
		m_IsUpdatingZoom = false;
	}
	
	// check whether animation enabled or not
	private boolean isEnableAnimation()
	{
		// Always true, so hideZoomBar always animates.
		return true;
	}
}
