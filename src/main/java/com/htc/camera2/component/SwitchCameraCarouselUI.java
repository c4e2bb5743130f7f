/*
 * Runs a carousel for picking a capture mode, opened by a long drag on the preview and closed by a
 * timer or a tap. Touches from two views and from notifyTouchEvent go through handleTouchEvent,
 * which records finger points and feeds a GestureDetector; its GestureListener adds up drag
 * distance and calls updateCarouselStatus, which opens the carousel once
 * isOverEnterCarouselThreshold passes. The status moves READY to RUNNING to EXIT, and an
 * EVENT_EXIT_CAROUSEL message returns it to READY. On exit the item nearest the screen middle
 * becomes the capture mode, or its introduction is shown first. mCaptureModeIntroLock guards the
 * introduction state shared with the intro-dismissed and key-down handlers.
 */
package com.htc.camera2.component;

import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.ICameraMenuUI;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.RecordingState;
import com.htc.camera2.ScreenResolution;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.UIState;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.CaptureModeChangeEventArgs;
import com.htc.camera2.capturemode.CaptureModeEventArgs;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.effect.DepthOfFieldEffect;
import com.htc.camera2.effect.DistortionEffect;
import com.htc.camera2.event.Event;
import com.htc.camera2.input.KeyEventArgs;
import com.htc.camera2.property.Property;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.ISwitchCameraCarouselUI;
import com.htc.camera2.widget.CarouselItemView;
import com.htc.camera2.widget.ElasticScrollView;
import com.htc.camera2.widget.ElasticScrollView.OnAdjustItemsListener;
import com.htc.camera2.widget.ElasticScrollView.OnScrollRestartListener;
import com.htc.camera2.widget.ElasticScrollView.OnScrollStoppedListener;
import com.htc.camera2.widget.UIRotationDelegator;

import java.util.ArrayList;
import java.util.List;

public class SwitchCameraCarouselUI extends ISwitchCameraCarouselUI
{
	/**
	 * Supplies the list of available modes, the current mode and the mode-changed and
	 * intro-dismissed events.
	 */
	ICaptureModeManager mCaptureModeManager;
	/**
	 * Drag distance needed to open the carousel: a fifth of the screen height, e.g. 384 pixels on
	 * a 1920 pixel high screen.
	 */
	final private static int ENTER_CAROUSEL_MOVING_THRESHOLD= DisplayDevice.SCREEN_HEIGHT/5;
	/**
	 * Fixed orientation that picks the axis in GestureListener.onScroll and the branch in
	 * updateSwipingDistance; as Landscape, only the Landscape branch runs.
	 */
	final static UIRotation CAMERA_ORIENTATION= UIRotation.Landscape;
	
	/**
	 * Delayed exit posted once the carousel stops scrolling; cancelled when scrolling restarts.
	 */
	final private static int EVENT_COUNTDOWN_TIMER = 0;
	/**
	 * Posted 100 ms after the fade-out starts to finish closing; while it is pending,
	 * handleTouchEvent swallows every touch.
	 */
	final private static int EVENT_EXIT_CAROUSEL = 1;
	/**
	 * Posted on each finger down; it unblocks touch focus only if the carousel is READY by then.
	 */
	final private static int EVENT_TOUCH_FOCUS_Unblocked = 2;
	
	/**
	 * READY means closed and watching for an opening drag, RUNNING means open, EXIT lasts from
	 * exitCarousel until EVENT_EXIT_CAROUSEL is handled.
	 */
	public enum CarouselStatus
	{
		CAROUSEL_STATUS_READY,
		CAROUSEL_STATUS_RUNNING,
		CAROUSEL_STATUS_EXIT
	}
	
	/**
	 * Direction of the latest move, later turned into the argument of scrollToNextItem.
	 */
	private enum SwipeDirection
	{
		SWIPE_DIRECTION_UP,
		SWIPE_DIRECTION_DOWN,
		SWIPE_DIRECTION_NONE
	}
	
	/**
	 * NONE at finger down; once a check finds the drag too steep it stays INVALID for the rest of
	 * that gesture.
	 */
	private enum SwipeAngle
	{
		SWIPE_ANGLE_NONE,
		SWIPE_ANGLE_VALID,
		SWIPE_ANGLE_INVALID
	}
	
    /**
     * Modes in carousel order; item views get their index here as their id, and later code matches
     * items to entries by that id.
     */
    private List<CaptureMode> mCaptureModeList = null;
	ElasticScrollView mCaptureModeCarousel;
	private CaptureUIBlockManager mCaptureUIBlockManager;
	private Handle mTouchFocusBlockHandle;
	private ICameraMenuUI mCameraMenuUI;	
	
	private Point mFingerDownPoint = new Point(0,0);
	/**
	 * Signed drag distance along the carousel axis, reset on finger down, finger up, cancel,
	 * second finger up and invalid operations.
	 */
	private int mTotalSwipingDistance = 0;
	CarouselStatus mCarouselStatus = CarouselStatus.CAROUSEL_STATUS_READY;
	/**
	 * Set when a second finger lands while READY, so a pinch-zoom is never taken as an opening
	 * drag.
	 */
	private boolean mIsChangingZoom = false;
	/**
	 * Set by multi-finger input while the carousel is open; cleared only on the next finger down.
	 */
	private boolean mIsInvalidOperation = false;
	/**
	 * Last order string used to build mCaptureModeList; starting empty, the first non-empty order
	 * string always counts as a change.
	 */
	private String mPrevCameraOrderListString = "";
	private Point mPrevFingerPoint = new Point(0,0);
	private Point mCurrFingerPoint = new Point(0,0);
	private SwipeDirection mSwipeDirection = SwipeDirection.SWIPE_DIRECTION_NONE;
	private boolean mIsTouchFocusDisabled = false;
	boolean mIsButtonClicked = false;
	/**
	 * Set once a gesture has opened the carousel so the rest of that gesture cannot trigger the
	 * threshold again; cleared on finger down.
	 */
	private boolean mIsFingerDownPointStale = false;
	private SwipeAngle mSwipeAngleType = SwipeAngle.SWIPE_ANGLE_NONE;
	private GestureDetector mGestureDetector;
	/**
	 * Mode whose introduction is showing; written and cleared only under mCaptureModeIntroLock.
	 */
	CaptureMode mTargetCaptureMode;
	/**
	 * Full-screen view that darkens the preview while the carousel is open and receives touches on
	 * it.
	 */
	private View mOnTouchSlidingView;
	boolean mShowingCaptureModeIntro = false;
	Object mCaptureModeIntroLock= new Object();
	
	public SwitchCameraCarouselUI(HTCCamera camera)
	{
		super("Switch Camera Carousel", true, camera, R.id.switch_camera_carousel_ui);
		this.enablePropertyLogs(ISwitchCameraCarouselUI.PROPERTY_CAROUSEL_UI_STATE, 1);		
	}
	
	/**
	 * Wires touch, scroll and mode events to this class; the mode manager, block manager and menu
	 * UI fetched here are required by every later call.
	 */
	protected void initializeOverride()
	{
		super.initializeOverride();
		HTCCamera camera = this.getCameraActivity();
		mOnTouchSlidingView = camera.findViewById(R.id.switch_camera_carousel_sliding_view);
		mOnTouchSlidingView.setOnTouchListener(new View.OnTouchListener() {
			@Override
	        public boolean onTouch(View v, MotionEvent event) {        	
	        	// The sliding view reports whether this class consumed the touch, and the activity
	        	// still gets every event.
	        	boolean ret = handleTouchEvent(event);
	        	getCameraActivity().handleTouchEvent(event);
	        	return ret;
			}
		});
		mGestureDetector = new GestureDetector(this.getCameraActivity(), new GestureListener(this));
		mCaptureModeCarousel = (ElasticScrollView) camera.findViewById(R.id.switch_camera_carousel);
		mCaptureModeCarousel.setVerticalScrollBarEnabled(false);
		mCaptureModeCarousel.setPadding(0, 0, ScreenResolution.CURRENT.navigationBarHeight, 0);
		mCaptureModeCarousel.setOnTouchListener(new View.OnTouchListener() {
			@Override
	        public boolean onTouch(View v, MotionEvent event) {
        		// The result is ignored and false returned so the ElasticScrollView still gets the
        		// touch and can be dragged.
        		handleTouchEvent(event);        			
	        	getCameraActivity().handleTouchEvent(event);
	        	return false;//don't consume the event, we need to drag
			}
		});
		mCaptureModeCarousel.setOnScrollStoppedListener(new OnScrollStoppedListener() {

			@Override
			public void onScrollStopped(){
				// After a tap scrolls an item to the center, the carousel closes 100 ms after it
				// stops; after a drag, countdownTimer waits a full second.
				if (mIsButtonClicked) {
					LOG.V(TAG, "onScrollStopped() - button gets clicked");
					removeMessage(EVENT_COUNTDOWN_TIMER);
					sendMessage(EVENT_COUNTDOWN_TIMER, 100L);
				} else {
					LOG.V(TAG, "onScrollStopped() - button not clicked");
					countdownTimer();
				}			
			}
		});
		
		mCaptureModeCarousel.setOnScrollRestartListener(new OnScrollRestartListener() {
			@Override
			public void onScrollRestart() {
				LOG.V(TAG, "onScrollRestart()" );
				// Dragging again cancels the pending auto-exit so the carousel stays open while in
				// use.
				removeMessage(EVENT_COUNTDOWN_TIMER);
			}					
		});
		mCaptureModeCarousel.setOnAdjustItemsListener(new OnAdjustItemsListener() {

			@Override
			public void onAdjustItems() {
				adjustItemsScalingAndOpacity();				
			}
		});
		mCaptureModeList = new ArrayList<CaptureMode>();
		
		this.mCaptureModeManager = this.getUIComponent(ICaptureModeManager.class);
		this.mCaptureModeManager.addEventHandler(ICaptureModeManager.EVENT_CAPTURE_MODE_CHANGED, new EventHandler<CaptureModeChangeEventArgs>()
		{
			@Override
			public void onEventReceived(Object sender, EventKey<CaptureModeChangeEventArgs> key, CaptureModeChangeEventArgs args) 
			{
				// A mode change from elsewhere recenters the carousel only while it is closed, so
				// an open carousel is never moved under the finger.
				if(mCarouselStatus == CarouselStatus.CAROUSEL_STATUS_READY)
				{
					updateAppliedCaptureMode();
				}
			}
		});
		this.mCaptureModeManager.addEventHandler(ICaptureModeManager.EVENT_CAPTURE_MODE_INTRO_DISMISSED, new EventHandler<CaptureModeEventArgs>() {
			@Override
			public void onEventReceived(Object sender, EventKey<CaptureModeEventArgs> key, CaptureModeEventArgs args) {
				// Applies the mode only if this class asked for its introduction; the switch was
				// deferred from updateCarouselStatus until the introduction is dismissed.
				synchronized( mCaptureModeIntroLock ){
					if( mShowingCaptureModeIntro ){
						LOG.V(TAG, "updateCarouselStatus() - change mode to " + args.captureMode.getDisplayName());
						mShowingCaptureModeIntro= false;					
						args.captureMode.showIntroUI(false);
						mCaptureModeManager.setCaptureMode(args.captureMode);
						mTargetCaptureMode= null;
					}
				}
			}
		});
		
		camera.keyDownEvent.addHandler(new com.htc.camera2.event.EventHandler<KeyEventArgs>() {
			@Override
			public void onEventReceived(final Event<KeyEventArgs> e, final Object sender, final KeyEventArgs args) {
				// Any key press while an introduction is showing closes it without switching mode
				// and marks the key handled.
				synchronized( mCaptureModeIntroLock ){
					if( mShowingCaptureModeIntro ){
						mShowingCaptureModeIntro= false;
						mTargetCaptureMode.showIntroUI(false);
						mTargetCaptureMode= null;
						args.setHandled();
					}
				}
			}
		});
		
		this.mCaptureUIBlockManager= getCameraActivity().getComponentManager().getComponent(CaptureUIBlockManager.class);
		
		this.mCameraMenuUI = this.getUIComponent(ICameraMenuUI.class);
	}
	
	
	protected void deinitializeOverride()
	{
		// Exits first, while the UI state property still exists, because exitCarousel reads it and
		// releases the focus block.
		this.exitCarousel();
		
		Property.destroyAllProperties(this);
		
		super.deinitializeOverride();
	}
	
	
	/**
	 * Rebuilds mCaptureModeList from the menu's semicolon-separated order string and returns true
	 * whenever that string differs from the last one seen. For the order "A;Main Camera Capture
	 * Mode", the mode named A comes first, then both the photo and video main camera modes in the
	 * manager's order. A null string returns false. An empty string, or an empty mode list, still
	 * returns true but leaves the old list in place.
	 */
	private boolean updateCaptureModeOrderList(){
		boolean shouldUpdate = false;
		if(this.mCameraMenuUI != null)
		{
			String captureModeOrderListString = this.mCameraMenuUI.getCaptureModeOrderString();
			LOG.V(TAG, "captureModeOrderListString = "+captureModeOrderListString);
			if(captureModeOrderListString!= null && !mPrevCameraOrderListString.equals(captureModeOrderListString))
			{
				List<CaptureMode> changeCaptureModeList = this.mCaptureModeManager.captureModeList.getValue();
				String [] captureModes = captureModeOrderListString.split(";");
				// Stored before the list is rebuilt, so a changed string is taken only once even
				// when no list is built from it.
				mPrevCameraOrderListString = captureModeOrderListString;
				shouldUpdate = true;
				if(changeCaptureModeList.size() > 0)
				{
					if(captureModeOrderListString.length() > 0)
					{
						this.mCaptureModeList.clear();
						for(String captureModeString : captureModes)
						{
							for(CaptureMode captureMode : changeCaptureModeList)
							{
								boolean match = false;
								// The single order entry for the main camera matches both its
								// photo and its video mode.
								if(captureModeString.equals("Main Camera Capture Mode") && (captureMode.getName().equals("Main Camera (Photo) Mode") || captureMode.getName().equals("Main Camera (Video) Mode") ))
								{
									match = true;
								}
								// In service mode, user-defined modes are left out even when they
								// are named in the order string.
								if( this.getCameraActivity().isServiceMode() ){
									if(!captureMode.isUserDefined() && (captureModeString.equals(captureMode.getName()) || match ))
									{
										LOG.V(TAG, "updateCaptureModeOrderList() - add "+captureModeString+" into list");
										this.mCaptureModeList.add(captureMode);
									}
								}
								else if(captureModeString.equals(captureMode.getName()) || match )
								{
									LOG.V(TAG, "updateCaptureModeOrderList() - add "+captureModeString+" into list");
									this.mCaptureModeList.add(captureMode);
								}
							}
						}
					}
				}
			}
		}	
		return shouldUpdate;
	}
	
	/**
	 * Replaces every carousel item only when the order list changed; otherwise the existing views
	 * and their ids stay.
	 */
	private void updateCaptureModeCarousel(){
		boolean shouldUpdate = updateCaptureModeOrderList();
		if(this.mCaptureModeList != null && shouldUpdate == true)
		{
			LOG.V(TAG, "updateCaptureModeCarousel() - removeAllItems");
			mCaptureModeCarousel.removeAllItems();
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	        List<View> viewList = new ArrayList<View>();
	        for(int i = 0; i < mCaptureModeList.size(); i++){
	        	final CarouselItemView modeButton = new CarouselItemView(getCameraActivity(),mCaptureModeList.get(i));
	        	modeButton.setUIRotationDelegator(new UIRotationDelegator() {					
					@Override
					public UIRotation getCurrentRotation() {
						return getUIRotation();
					}
				});
	        	
	        	modeButton.setOnButtonClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View view) {
						// A tap on the centered item closes the carousel once it has stopped
						// scrolling; a tap on any other item scrolls that item to the center, and
						// onScrollStopped then closes quickly.
						if(((CarouselItemView)mCaptureModeCarousel.getNearestScreenMiddleItem()).getId() == modeButton.getId() && mCaptureModeCarousel.isScrollStopped())
						{
							exitCarousel();
						}
						else
						{
							LOG.V(TAG, "change capture mode to: "+modeButton.getCaptureMode().getDisplayName());
							mCaptureModeCarousel.scrollItemToCenter(modeButton, true);
							mIsButtonClicked = true;
						}
					}
				});
	        	// The id equals the index in mCaptureModeList; setCarouselVisibility and the click
	        	// check compare ids to indices.
	        	modeButton.setId(i);
	        	viewList.add(modeButton);
	        }
	        
	        mCaptureModeCarousel.addItem(viewList, layoutParams, CarouselItemView.ITEN_HEIGHT);
	        mCaptureModeCarousel.requestLayout();
		}
	}
	
	/**
	 * Does nothing while the UI state is Closing or Closed, so the timer, a tap and
	 * deinitialization together close an open carousel only once.
	 */
	final void exitCarousel()
	{	
		UIState uiState = getProperty(ISwitchCameraCarouselUI.PROPERTY_CAROUSEL_UI_STATE);
		if( UIState.Closing!= uiState && UIState.Closed!= uiState ){
			mCarouselStatus = CarouselStatus.CAROUSEL_STATUS_EXIT;
			this.updateCarouselStatus();
			mIsButtonClicked = false;
		}
	}
	
	private boolean sendMessage(int what, long delayMillis)
	{
		return sendMessage(this, what, delayMillis);
	}
	
	final void removeMessage(int what)
	{
		removeMessages(this, what);
	}
	
	/**
	 * This method is used to fade the mode selection carousel in or out.
	 * @param isShow - :{@code true} make the carousel visible and fade it in, 
	 * 				   :{@code false} fade it out.
	 */
	private void setCarouselVisibility( boolean isShow ){
    	// Items other than the centered one fade in from 0 to 1 over 300 ms or out from 1 to 0
    	// over 100 ms; the centered item is not animated. The overlay goes from 0 to 0.8 over 300
    	// ms when shown, and from 0.8 to 1.0 over 100 ms when hidden; EVENT_EXIT_CAROUSEL clears
    	// its background at the same 100 ms mark.
    	float alphaOfCurrentItem =  0.0F;
    	float alphaOfButton = 0.0F;
    	float alphaOfOnTouchView = 0.0F;
    	float alphaOfOnTouchViewEnd = 0.0F;
    	if(isShow){
    		mCaptureModeCarousel.setVisibility(View.VISIBLE);
    		alphaOfOnTouchView = 0.0F;
			alphaOfOnTouchViewEnd = 0.8F;
			alphaOfButton = 0.0F;
	    	alphaOfCurrentItem =  1.0F;
	    }else{
	    	alphaOfOnTouchView = 0.8F;
			alphaOfOnTouchViewEnd = 1.0F;
	    	alphaOfButton = 1.0F;
	    	alphaOfCurrentItem =  0.0F;
	    }

    	// Relies on item ids equal to item indices to skip the centered item in the loop.
    	CarouselItemView currentItem = (CarouselItemView)mCaptureModeCarousel.getNearestScreenMiddleItem();
        for(int i = 0; i < mCaptureModeCarousel.getItemCount(); i++ ){
        	if(i != currentItem.getId()){
        		CarouselItemView item = (CarouselItemView)mCaptureModeCarousel.getItemAt(i);
        		Animation alphaAnim = new AlphaAnimation(alphaOfButton, alphaOfCurrentItem);
        		if(isShow){
        			alphaAnim.setDuration(300);
        		}else{
        			alphaAnim.setDuration(100);
        		}
        		item.startAnimation(alphaAnim);
        	}
        }
        ObjectAnimator anim;
        if(isShow){
			anim = ObjectAnimator.ofFloat(mOnTouchSlidingView, "alpha", alphaOfOnTouchView,alphaOfOnTouchViewEnd);
			// Alpha is set to zero before the background turns black so the overlay does not flash
			// opaque before the animation runs.
			mOnTouchSlidingView.setAlpha(0.0F);
			mOnTouchSlidingView.setBackgroundColor(0xFF000000);
    		anim.setDuration(300);
    	}else{
    		anim = ObjectAnimator.ofFloat(mOnTouchSlidingView, "alpha", alphaOfOnTouchView,alphaOfOnTouchViewEnd);
        	anim.setDuration(100);
    	}
		anim.start();	
	}
	
	@Override
	protected void handleMessage(Message message)
	{
		switch (message.what)
		{		
			case EVENT_COUNTDOWN_TIMER:
				exitCarousel();
				break;
				
			case EVENT_EXIT_CAROUSEL:
				// Finishes the close started in updateCarouselStatus: status back to READY, state
				// Closed, carousel hidden and the overlay background cleared.
				mSwipeDirection = SwipeDirection.SWIPE_DIRECTION_NONE;
				this.mCarouselStatus = CarouselStatus.CAROUSEL_STATUS_READY;
				setReadOnlyProperty(ISwitchCameraCarouselUI.PROPERTY_CAROUSEL_UI_STATE, UIState.Closed);
				mCaptureModeCarousel.setVisibility(View.INVISIBLE);
				mOnTouchSlidingView.setBackgroundColor(0);	
				break;
				
			case EVENT_TOUCH_FOCUS_Unblocked:
				// A finger down while the carousel is open must not release the focus block taken
				// on opening.
				if( this.mCarouselStatus== CarouselStatus.CAROUSEL_STATUS_READY ){
					unblockFocus();
				}
				break;
		}
	}
	
	@Override
	public void notifyTouchEvent(MotionEvent event) {
		// Works on a copy moved to raw screen coordinates, so points from this path are measured
		// like the screen-sized thresholds; the copy is recycled afterwards.
		MotionEvent convertedEvent= MotionEvent.obtain(event);
		convertedEvent.setLocation(event.getRawX(), event.getRawY());
		this.handleTouchEvent(convertedEvent);
		convertedEvent.recycle();
	}	
	
	/**
	 * Returns false, ignoring the touch, while a picture or video is being taken, the self-timer
	 * runs, or a distortion or depth-of-field effect is active. It returns true while an exit is
	 * pending, before the detector sees the touch. Otherwise the GestureDetector runs first, so
	 * its onScroll, which may open the carousel, sees the finger points of earlier events. Then
	 * this event's points are stored. Every remaining path returns true.
	 */
	public boolean handleTouchEvent(MotionEvent event)
	{
		if(isTakingPictureOrRecording())
				return false;
		
		if(getCameraActivity().isSelfTimerStarted.getValue()
				|| (getCameraActivity().currentEffect.getValue() instanceof DistortionEffect)
				|| (getCameraActivity().currentEffect.getValue() instanceof DepthOfFieldEffect))
			return false;
		
		if(hasMessages(EVENT_EXIT_CAROUSEL))
			return true;
		
		if(this.mGestureDetector != null)
			this.mGestureDetector.onTouchEvent(event);
		
		switch(event.getAction() & MotionEvent.ACTION_MASK)
		{
			// A second finger while closed means zoom; while open or exiting it marks the whole
			// gesture invalid.
			case MotionEvent.ACTION_POINTER_DOWN:
				if(mCarouselStatus != CarouselStatus.CAROUSEL_STATUS_READY)
				{
					LOG.W(TAG, "Carousel got invalid operations");
					mIsInvalidOperation = true;
				}
				else
				{
					mIsChangingZoom = true;
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				mIsChangingZoom = false;	
				mTotalSwipingDistance = 0;
				break;
			// Starts a new gesture: clears the stale and invalid flags, puts all three points at
			// the touch, and posts the focus unblock.
			case MotionEvent.ACTION_DOWN:
				mIsFingerDownPointStale = false;
				this.mFingerDownPoint.set((int)event.getX(0), (int)event.getY(0));
				this.mTotalSwipingDistance = 0;
				this.mSwipeAngleType = SwipeAngle.SWIPE_ANGLE_NONE;
				this.mPrevFingerPoint.set((int)event.getX(0), (int)event.getY(0));
				this.mCurrFingerPoint.set((int)event.getX(0), (int)event.getY(0));
				mIsInvalidOperation = false;
				this.sendMessage(EVENT_TOUCH_FOCUS_Unblocked,0L);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				mIsChangingZoom = false;	
				mTotalSwipingDistance = 0;
				break;	
			case MotionEvent.ACTION_MOVE:
				// Only multi-finger moves while not READY are rejected; single-finger moves shift
				// the current point to previous and compute the new direction.
				if(mCarouselStatus != CarouselStatus.CAROUSEL_STATUS_READY && (event.getPointerCount() > 1))
				{	
					LOG.W(TAG, "Carousel doesn't accept multiple pointers operations");
					mIsInvalidOperation = true;
				}
				else
				{
					this.mPrevFingerPoint.set(mCurrFingerPoint.x, mCurrFingerPoint.y);
					this.mCurrFingerPoint.set((int)event.getX(0), (int)event.getY(0));	
					mSwipeDirection = computeSwipeDirection(this.mPrevFingerPoint, this.mCurrFingerPoint);
				}
				break;
		}
				
		// An invalid gesture has its distance and zoom flag cleared on every event, so it can
		// never reach the opening threshold.
		if(mIsInvalidOperation)
		{
			mIsChangingZoom = false;	
			mTotalSwipingDistance = 0;
			return true;
		}			
		return true;
	}
	
	/**
	 * Holds at most one block handle; repeated calls before unblockFocus do nothing.
	 */
	private void blockFocus(){
		if(!this.mIsTouchFocusDisabled)
		{
			LOG.V(TAG, "blockFocus()");
			this.mIsTouchFocusDisabled = true;
			this.mTouchFocusBlockHandle = this.mCaptureUIBlockManager.blockCaptureUI("Touch focus", 0);
		}
	}
	
	/**
	 * Also cancels a pending unblock message, so a later message cannot act on a newer block.
	 */
	private void unblockFocus(){
		if(this.hasMessages(EVENT_TOUCH_FOCUS_Unblocked))
			this.removeMessage(EVENT_TOUCH_FOCUS_Unblocked);
		if(this.mIsTouchFocusDisabled && this.mTouchFocusBlockHandle != null)
			this.mCaptureUIBlockManager.unblockCaptureUI(this.mTouchFocusBlockHandle);
		this.mIsTouchFocusDisabled = false;
		this.mTouchFocusBlockHandle = null;
	}
	
	/**
	 * Uses the x delta in portrait rotation and the y delta otherwise; a positive delta is UP and
	 * zero is NONE. For example, y going from 500 to 520 in landscape gives UP.
	 */
	private SwipeDirection computeSwipeDirection(Point prevPoint, Point currPoint)
	{
		if(this.getUIRotation().isPortrait())
		{
			return ((currPoint.x - prevPoint.x) > 0 ? 
					SwipeDirection.SWIPE_DIRECTION_UP : ((currPoint.x - prevPoint.x) < 0 ? 
																	SwipeDirection.SWIPE_DIRECTION_DOWN : 
																		SwipeDirection.SWIPE_DIRECTION_NONE));				
		}
		else
		{
			return ((currPoint.y - prevPoint.y) > 0 ? 
														SwipeDirection.SWIPE_DIRECTION_UP : ((currPoint.y - prevPoint.y) < 0 ? 
																						SwipeDirection.SWIPE_DIRECTION_DOWN : 
																							SwipeDirection.SWIPE_DIRECTION_NONE));
								
		}
	}
	
	/**
	 * GestureDetector passes the previous minus the current position, so in Landscape a finger
	 * moving from y 400 to 430 gives -30 and the total grows by 30. The total is capped at the
	 * screen size only on the positive side; negative totals are unbounded.
	 */
	final void updateSwipingDistance(int computedDistance)
	{
		switch(CAMERA_ORIENTATION)
		{
		case Portrait:
			this.mTotalSwipingDistance += (-computedDistance);
			if(this.mTotalSwipingDistance >= DisplayDevice.SCREEN_WIDTH )
				this.mTotalSwipingDistance = DisplayDevice.SCREEN_WIDTH;
			break;
		case InversePortrait:
			this.mTotalSwipingDistance += computedDistance;
			if(this.mTotalSwipingDistance >= DisplayDevice.SCREEN_WIDTH )
				this.mTotalSwipingDistance = DisplayDevice.SCREEN_WIDTH;
			break;
		case Landscape:
			this.mTotalSwipingDistance += (-computedDistance);
			if(this.mTotalSwipingDistance >= DisplayDevice.SCREEN_HEIGHT )
				this.mTotalSwipingDistance = DisplayDevice.SCREEN_HEIGHT;
			break;
		case InverseLandscape:
			this.mTotalSwipingDistance += computedDistance;
			if(this.mTotalSwipingDistance >= DisplayDevice.SCREEN_HEIGHT )
				this.mTotalSwipingDistance = DisplayDevice.SCREEN_HEIGHT;
			break;
		}
		LOG.V(TAG, "updateSwipingDistance() - mTotalSwipingDistance: " + this.mTotalSwipingDistance);
	}
	
	/**
	 * Moves the carousel one item past the current mode in the drag direction; NONE leaves it in
	 * place.
	 */
	private void scrollCarouselByDirection()
	{
		LOG.V(TAG, "scrollCarouselByDirection() - " + this.mSwipeDirection);
		if(this.mSwipeDirection == SwipeDirection.SWIPE_DIRECTION_DOWN)
		{
			mCaptureModeCarousel.scrollToNextItem(0);
		}
		else if(this.mSwipeDirection == SwipeDirection.SWIPE_DIRECTION_UP)
		{
			mCaptureModeCarousel.scrollToNextItem(1);
		}
	}
	
	/**
	 * Centers, without animation, each carousel item whose mode name equals the current mode's
	 * name; it needs the items built from the same list in the same order.
	 */
	final void updateAppliedCaptureMode()
	{
		for(int i = 0; i< mCaptureModeList.size(); i++)
		{
			CaptureMode appliedCaptureMode = this.mCaptureModeManager.captureMode.getValue();
			if(mCaptureModeList.get(i).getName().equals(appliedCaptureMode.getName()))
			{
				LOG.V(TAG, "updateAppliedCaptureMode() - "+mCaptureModeManager.captureMode.getValue().getName());
				mCaptureModeCarousel.scrollItemToCenter(mCaptureModeCarousel.getItemAt(i), false);
			}
		}
	}

	/**
	 * Called from GestureListener.onScroll while not RUNNING and from exitCarousel with EXIT.
	 * RUNNING does nothing here; the scroll view handles dragging then.
	 */
	final void updateCarouselStatus()
	{
		switch(this.mCarouselStatus)
		{
		case CAROUSEL_STATUS_READY:
			LOG.V(TAG, "updateCarouselStatus() - CAROUSEL_STATUS_READY");
			if(isOverEnterCarouselThreshold())
			{
				LOG.V(TAG, "updateCarouselStatus() - isOverEnterCarouselThreshold");
				// Opening is set before the rotation call below, so onUIRotationChanged rotates
				// the buttons with rotateButton on this first open.
				setReadOnlyProperty(ISwitchCameraCarouselUI.PROPERTY_CAROUSEL_UI_STATE, UIState.Opening);
				updateCaptureModeCarousel();				
				this.onUIRotationChanged(CAMERA_ORIENTATION, this.getUIRotation());//This is for first open
				updateAppliedCaptureMode();
				
				// Touch focus and autofocus are stopped so the opening drag does not also trigger
				// a focus.
				blockFocus();
				getCameraActivity().cancelAutoFocus();				
				// Hide shutter and mode button when open switch camera carousel UI.
				setCaptureUIVisibility(false);
				setCarouselVisibility(true);				
				// Scrolling one item in the drag direction happens after the list is built and the
				// current mode centered, so it lands next to the current mode.
				this.scrollCarouselByDirection();
				mCarouselStatus = CarouselStatus.CAROUSEL_STATUS_RUNNING;
				setReadOnlyProperty(ISwitchCameraCarouselUI.PROPERTY_CAROUSEL_UI_STATE, UIState.Opened);
			}
			break;
		case CAROUSEL_STATUS_RUNNING:
			LOG.V(TAG, "updateCarouselStatus() - CAROUSEL_STATUS_RUNNING");
			break;
		case CAROUSEL_STATUS_EXIT:
			LOG.V(TAG, "updateCarouselStatus() - CAROUSEL_STATUS_EXIT");
			// Closing is set first so exitCarousel ignores further calls while the fade and the
			// delayed finish are pending.
			setReadOnlyProperty(ISwitchCameraCarouselUI.PROPERTY_CAROUSEL_UI_STATE, UIState.Closing);
			
			this.removeMessage(EVENT_COUNTDOWN_TIMER);
			
			setCarouselVisibility(false);	
			this.sendMessage(EVENT_EXIT_CAROUSEL, 100L);
			
			unblockFocus();
			
			// The item nearest the middle is the choice. The same mode, or a pausing or paused
			// activity, means no switch. A mode whose introduction was already shown is applied
			// now; otherwise its introduction is shown and the switch waits for the
			// intro-dismissed event.
			CarouselItemView targetItem= (CarouselItemView)mCaptureModeCarousel.getNearestScreenMiddleItem();
			if( null!= targetItem ){
				CaptureMode targetCaptureMode= targetItem.getCaptureMode();
				CaptureMode currentCaptureMode= this.mCaptureModeManager.captureMode.getValue();
				// Modes count as the same by equals or by equal names.
				if( currentCaptureMode.equals(targetCaptureMode) || currentCaptureMode.getName().equals(targetCaptureMode.getName()) ){
					LOG.V(TAG, "updateCarouselStatus() - the same mode: "+targetCaptureMode.getDisplayName());
				}else if( this.getCameraActivity().isActivityPausing.getValue() || this.getCameraActivity().isActivityPaused.getValue() ){
					LOG.V(TAG, "updateCarouselStatus() - activity is going to background, skip this mode switching");
				}else{
					if( targetCaptureMode.isIntroductionEverShown() ){
						LOG.V(TAG, "updateCarouselStatus() - change mode to " + targetCaptureMode.getDisplayName());
						this.mCaptureModeManager.setCaptureMode(targetCaptureMode);
					}else{
						LOG.V(TAG, "updateCarouselStatus() - show " + targetCaptureMode.getDisplayName() + " introduction");
						// Set under the lock shared with the intro-dismissed and key-down
						// handlers, so they see the target and the flag together.
						synchronized( mCaptureModeIntroLock){
						mTargetCaptureMode= targetCaptureMode;
							mShowingCaptureModeIntro= true;
							targetCaptureMode.showIntroUI(true);
						}
					}
				}
			}
			// Show shutter and mode button again when leaving the carousel.
			setCaptureUIVisibility(true);
			break;
		}		
	}
	
	/**
	 * Schedules the one-second auto-exit only while open; when closed or exiting, the stop of a
	 * scroll is ignored.
	 */
	final void countdownTimer(){
		if(mCarouselStatus == CarouselStatus.CAROUSEL_STATUS_RUNNING)
			this.sendMessage(EVENT_COUNTDOWN_TIMER, 1000L);
	}
	
	/**
	 * Shows or hides the capture UI, such as shutter button, thumbnails and mode button.
	 * @param isVisible: true to open the capture UI, false to close it.
	 */
	private void setCaptureUIVisibility(boolean isVisible){
		if(isVisible)
			this.getCameraActivity().openCaptureUI();
		else
			this.getCameraActivity().closeCaptureUI();
	}
	
	/**
	 * Returns true at most once per gesture. The accumulated distance must pass the threshold:
	 * positive sets DOWN and negative sets UP. The angle from the finger-down point to the current
	 * point must also stay within 45 degrees of the y axis, with no zoom and no invalid operation.
	 * For example, with a 384 threshold, a total of 400 and a drift of 4 degrees passes; distance
	 * and angle state are then reset and the finger-down point marked stale. A failed check clears
	 * the direction.
	 */
	private boolean isOverEnterCarouselThreshold()
	{
		boolean shouldUpdateCaptureMode = false;
		boolean valid = false;
		
		if(!mIsFingerDownPointStale)
		{	
			if(mTotalSwipingDistance > ENTER_CAROUSEL_MOVING_THRESHOLD)
			{
				this.mSwipeDirection = SwipeDirection.SWIPE_DIRECTION_DOWN;	
				valid = true;
			}
			else if(mTotalSwipingDistance < -ENTER_CAROUSEL_MOVING_THRESHOLD)
			{
				this.mSwipeDirection = SwipeDirection.SWIPE_DIRECTION_UP;	
				valid = true;		
			}
			
			float angle = computeAngle(mFingerDownPoint, mCurrFingerPoint);
			// A drag found too steep once stays invalid even if it later straightens.
			if(angle <= 45 && mSwipeAngleType != SwipeAngle.SWIPE_ANGLE_INVALID)
				mSwipeAngleType = SwipeAngle.SWIPE_ANGLE_VALID;
			else
				mSwipeAngleType = SwipeAngle.SWIPE_ANGLE_INVALID;
				
			if(!mIsInvalidOperation &&
					!mIsChangingZoom &&
					valid &&
					mSwipeAngleType == SwipeAngle.SWIPE_ANGLE_VALID)
			{
				mTotalSwipingDistance = 0;
				mIsFingerDownPointStale = true;
				mSwipeAngleType = SwipeAngle.SWIPE_ANGLE_NONE;
				shouldUpdateCaptureMode = true;
			}
			else
			{
				LOG.V(TAG, "zoom:"+mIsChangingZoom+", overThres:"+valid+", angle:"+mSwipeAngleType+" ("+angle+"), point:("+mFingerDownPoint.x+","+mFingerDownPoint.y+")->("+mCurrFingerPoint.x+","+mCurrFingerPoint.y+")");
				this.mSwipeDirection = SwipeDirection.SWIPE_DIRECTION_NONE;				
			}		
		}
		
		return shouldUpdateCaptureMode;
	}
	
	/**
	 * Uses the triangle from finger-down to the current point: a is the path length, b the x leg,
	 * c the y leg. A is the angle between the path and the x axis, and 90 - A is the drift from
	 * the y axis. Zero lengths become 1 so acos never divides by zero. For example, dx 30 and dy
	 * 400 give a about 401.1, cos A about 0.075, A about 85.7 and a result of about 4.3 degrees.
	 * No movement at all gives 30 degrees.
	 */
	private float computeAngle(Point fingerDownPoint, Point currFingerPoint)
	{
		//law of cosines
		float a, b, c;
		float A, theta;
		
		a = (float) Math.sqrt(Math.pow(currFingerPoint.x - fingerDownPoint.x, 2) + Math.pow(currFingerPoint.y - fingerDownPoint.y, 2));	
		if(a == 0F){a=1F;}
		
		b = Math.abs(currFingerPoint.x - fingerDownPoint.x);
		if(b == 0F){b=1F;}
		
		c = Math.abs(currFingerPoint.y - fingerDownPoint.y);
		if(c == 0F){c=1F;}
		
		A = (float) (Math.acos((a*a + b*b - c*c)/(a*b*2F))/Math.PI*180F);
		theta = 90F - A;
		
		return theta; 
	}
	
	/**
	 * Styles each item by its distance d from the carousel center, using one item height D. Within
	 * D, r = (D - d) / D grows the button scale from 0.6667 to 1 and its alpha from 0.7 to 1; text
	 * scales from its base toward 1. For D 200 and d 50, r is 0.75, scale 0.9167 and alpha 0.925.
	 * Beyond D, text alpha falls linearly from 0.7 to 0 at half the screen height; for a 1920
	 * screen, d 580 gives 0.35. The work is skipped when the item count and middle positions
	 * disagree.
	 */
	final void adjustItemsScalingAndOpacity(){
		List<Integer> midPositions = mCaptureModeCarousel.getItemMiddlePositions();
		if( mCaptureModeCarousel.getItemCount() == 0 ||
				midPositions == null ||
				(mCaptureModeCarousel.getItemCount() != midPositions.size())) 
		{
			LOG.W(TAG, "adjustItemsScalingAndOpacity - skip item scaling");
			LOG.W(TAG, "\t\t\t\t\t\t\t - item count: " + mCaptureModeCarousel.getItemCount());
			if(midPositions == null)
			{
				LOG.W(TAG, "                             - midPositions is null");
			}
			else
			{
				LOG.W(TAG, "                             - midPositions size: " + midPositions.size());
			}
		
			return;
		}		
		
		int diameter= CarouselItemView.ITEN_HEIGHT;
		float scaleRatio = 0.6667F;
    	float distanceRatio = 0F;
    	float alphaOfButton = 0F;		
		float scaleRatioText = 0F;
    	float alphaOfText= 0F;
		for( int i= 0; i< mCaptureModeList.size() ; i++ ){
			int distanceFromCenter= mCaptureModeCarousel.getCurrentDistanceFromCenter(i);
			CarouselItemView item= (CarouselItemView)mCaptureModeCarousel.getItemAt(i);
			scaleRatio = 0.6667F;
			distanceRatio= 0F;
			alphaOfButton= 0.7F;
			scaleRatioText= item.BASE_TEXT_SCALE_RATIO;
			alphaOfText= 0F;
			if( distanceFromCenter< diameter ){
				distanceRatio= ((float)(diameter- distanceFromCenter))/ diameter;
				scaleRatio= 0.6667F+ 0.3333F* distanceRatio;
				alphaOfButton= 0.7F+ 0.3F* distanceRatio;
				scaleRatioText+= (1F- scaleRatioText)* distanceRatio;
			}else{
				// fades out between one item height and half the screen height from the center
				alphaOfText= 0.7F* (1F-((float)(distanceFromCenter- diameter)/ (DisplayDevice.SCREEN_HEIGHT/ 2- diameter)));
			}
			item.scaleButtonBy(scaleRatio);
			// Alpha layer 0 gets the raw ratio, so it is zero for every item at least one item
			// height from the center.
			item.setButtonAlpha(distanceRatio, 0);
			item.setButtonAlpha(alphaOfButton, 1);
			if(distanceFromCenter >= (DisplayDevice.SCREEN_HEIGHT/2))
			{
				item.setButtonAlpha(0.0f, 2);
			}
			else if(distanceFromCenter >= diameter && distanceFromCenter < (DisplayDevice.SCREEN_HEIGHT/2))
			{
				item.setButtonAlpha(alphaOfText, 2);
			}
			else
			{
				item.setButtonAlpha(alphaOfButton, 2);
			}
			
			item.scaleTextBy(scaleRatioText);
			if(distanceFromCenter >= (DisplayDevice.SCREEN_HEIGHT/2))
			{
				item.setTextAlpha(0.0f);
			}
			else if(distanceFromCenter >= diameter && distanceFromCenter < (DisplayDevice.SCREEN_HEIGHT/2))
			{
				item.setTextAlpha(alphaOfText);
			}
			else
			{
				item.setTextAlpha(alphaOfButton);
			}
		}
	}
	
	/**
	 * Restyles the items and rotates each item's text. While opening, whole buttons turn with
	 * rotateButton; otherwise only the mode button view is turned. A pending auto-exit restarts at
	 * a full second.
	 */
	@Override
	protected void onUIRotationChanged(UIRotation oldRotation, UIRotation newRotation){
		for( int i= 0; i< mCaptureModeCarousel.getItemCount(); i++ ){
			adjustItemsScalingAndOpacity();
			CarouselItemView item= (CarouselItemView)mCaptureModeCarousel.getItemAt(i);			
			if( UIState.Opening== this.getProperty(ISwitchCameraCarouselUI.PROPERTY_CAROUSEL_UI_STATE) ){
				item.rotateButton( newRotation );
			}
			else{
				rotateView(item.getModeButton(), newRotation);
			}
			item.rotateText( newRotation );
		}
		if( this.hasMessages(EVENT_COUNTDOWN_TIMER) ){
			this.removeMessage(EVENT_COUNTDOWN_TIMER);
			this.sendMessage(EVENT_COUNTDOWN_TIMER, 1000L);
		}
	}
	
	private boolean isTakingPictureOrRecording(){
		TakingPictureState takingPictureState = getCameraActivity().takingPictureState.getValue();
		// Any picture or recording state other than Preparing or Ready counts as busy, so touches
		// then never open the carousel.
		boolean isTakingPicture = !(takingPictureState == TakingPictureState.Preparing || takingPictureState == TakingPictureState.Ready);
		RecordingState recordingState = getCameraActivity().recordingState.getValue();
		boolean isRecording = !(recordingState == RecordingState.Preparing || recordingState == RecordingState.Ready);
		return isTakingPicture || isRecording;
	}
	
	public boolean isCarouselRunning(){
		return mCarouselStatus.equals(CarouselStatus.CAROUSEL_STATUS_RUNNING)? true : false;
	}
	
	/**
	 * Implement onGesture function to get swiping distance.
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		/**
		 * Keeps the outer instance to read its status and to add drag distance to it.
		 */
		final SwitchCameraCarouselUI carouselUI;
		
		GestureListener(final SwitchCameraCarouselUI carouselUI){
			super();
			this.carouselUI= carouselUI;
		}
		
	    @Override
	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	    	// While the carousel is open, drags scroll the carousel itself, so distance is only
	    	// added up when it is closed.
	    	if(carouselUI.mCarouselStatus != SwitchCameraCarouselUI.CarouselStatus.CAROUSEL_STATUS_RUNNING)
	    	{
	        	// Takes the gesture delta along the axis set by CAMERA_ORIENTATION and adds it to
	        	// the running total before the status check.
	        	int computedDistance = (SwitchCameraCarouselUI.CAMERA_ORIENTATION.isPortrait()?
	            		(int)distanceX:(int)distanceY);
	    		carouselUI.updateSwipingDistance(computedDistance);
				carouselUI.updateCarouselStatus(); 
	    	}               
	        return super.onScroll(e1, e2, distanceX, distanceY);
	    }
	};
}
