/*
 * Manages two camera seek bars, numbered 0 and 1, each in its own panel with increase and decrease
 * buttons, a background and a touch receiver, and sends every progress change to the subclass's
 * onSeekBarProgressChanged. Subclasses set visibility, short-bar flags, thumbs and progress into
 * per-index arrays, which are cached until the views exist. showControls binds the views once in
 * initializeUI and copies the cached state onto them in updateUI. hideControls reads the live
 * progress back into the cache first, so the next showControls restores it. Photo or video
 * resolution changes trigger a relayout of panel 0, and preview size changes resend both bars'
 * progress.
 */
package com.htc.camera2.component;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.htc.camera2.CameraThread;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.splitcapture.ISplitPhotoController;

import java.util.ArrayList;

/**
 * Subclasses supply onSeekBarProgressChanged and drive the bars only through index-based setters,
 * which bound-check against the two-element arrays below.
 */
public abstract class SeekBarUI extends CameraComponent
{
	private ICaptureResolutionManager m_ResolutionManager;
	private ISplitPhotoController m_SplitPhotoController;
	protected RelativeLayout m_SeekBarControlPanel0 = null;
	protected RelativeLayout m_SeekBarControlPanel1 = null;

	protected SeekBar m_ControlBar0 = null;
	protected SeekBar m_ControlBar1 = null;
	protected View 	  m_IncreaseButton0 = null;
	protected View    m_IncreaseButton1 = null;
	protected View 	  m_DecreaseButton0 = null;
	protected View 	  m_DecreaseButton1 = null;
	protected View    m_Background0 = null;
	protected View    m_Background1 = null;
	/**
	 * Each array below is indexed by seek bar index (0 or 1) and holds the state that updateUI
	 * copies onto the views.
	 */
	private int[]   m_SeekBarVisibility = {View.INVISIBLE, View.INVISIBLE};
	private int[]   m_SeekBarMax = {100,100};
	private int[]   m_CurrentProgress = {0,0};
	/**
	 * Read only on the isResized path of updateControlBar(boolean).
	 */
	private boolean m_IsShoterBar[] = {false, false};
	private Drawable[] m_SeekBarTumbDrawable = new Drawable[2];
	/**
	 * Filled in initializeUI in index order, so a list position matches the index captured by the
	 * listeners and by onSeekBarProgressChanged.
	 */
	private ArrayList<SeekBar> m_SeekBarList = new ArrayList<SeekBar>();
	private ArrayList<View> m_ReceiverList = new ArrayList<View>();



	///////////////////////////////////////////////////////////////////////////
	// Constructor
	///////////////////////////////////////////////////////////////////////////

	protected SeekBarUI(String name, boolean hasHandler, HTCCamera cameraActivity)
	{
		super(name, hasHandler, cameraActivity);
		
		// setup host layout
		disableAutoInflateView();
		// Only the base layout id is recorded here; the panels, bars and buttons inside it are
		// looked up later in initializeUI.
		setBaseLayoutId(R.id.seekbar_control_view);
		
	}
	
	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();
		HTCCamera cameraActivity = this.getCameraActivity();
		this.m_SplitPhotoController = this.getUIComponent(ISplitPhotoController.class);
		// A missing split photo controller is only logged; initialization carries on without it.
		if(this.m_SplitPhotoController == null)
		{
			LOG.W(this.TAG, "initializeOverride() - No ISplitPhotoController interface");
		}
		this.m_ResolutionManager = this.getCameraThreadComponent(ICaptureResolutionManager.class);
		
		// listen to property event
		PropertyChangedCallback resolutionCallback = new PropertyChangedCallback()
		{
			@Override
			public void onPropertyChanged(Property property, PropertyChangedEventArgs e)
			{
				HTCCamera cameraActivity = SeekBarUI.this.getCameraActivity();
				// The relayout of panel 0 is deferred through the activity's invokeAsync instead
				// of running in the property callback itself.
				cameraActivity.invokeAsync(new Runnable() {
					@Override
					public void run() {
						SeekBarUI.this.configSeekBarContainerLayout0();
					}
				});								
			}
		};
		ICaptureResolutionManager resolutionManager = cameraActivity.getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
		CameraThread cameraThread = cameraActivity.getCameraThread();
		// The same callback is added to the photo and video resolution properties inside a
		// runnable on the camera thread, so either change reaches configSeekBarContainerLayout0.
		cameraThread.invokeAsync(new Runnable()
		{
			@Override
			public void run() 
			{
				resolutionManager.photoResolution.addChangedCallback(resolutionCallback);
				resolutionManager.videoResolution.addChangedCallback(resolutionCallback);
			}			
		});

		// setup default tumb
		for(int i =0; i<SeekBarUI.this.m_SeekBarVisibility.length; i++){

			// Passing null loads the default slider-dots drawable, so each index has a thumb even
			// if the subclass never sets one.
			this.setSeekBarThumbDrawable(i, null);
		}
		
	}	

	protected void initializeUI()
	{
		// The views are bound only once; later calls from showControls return here and rely on
		// updateUI to refresh state.
		if (this.m_ControlBar0 != null && this.m_ControlBar1 != null )
		{
			return;
		}
		View view = this.getBaseLayout();		
		m_SeekBarControlPanel0 = (RelativeLayout)view.findViewById(R.id.seek_control_bar_container0);
		m_SeekBarControlPanel1 = (RelativeLayout)view.findViewById(R.id.seek_control_bar_container1);
		
		m_ControlBar0 = (SeekBar)m_SeekBarControlPanel0.findViewById(R.id.seek_control_bar0);
		m_ControlBar1 = (SeekBar)m_SeekBarControlPanel1.findViewById(R.id.seek_control_bar1);
		m_IncreaseButton0 = m_SeekBarControlPanel0.findViewById(R.id.seek_control_increase0);
		m_IncreaseButton1 = m_SeekBarControlPanel1.findViewById(R.id.seek_control_increase1);
		m_DecreaseButton0 = m_SeekBarControlPanel0.findViewById(R.id.seek_control_decrease0);
		m_DecreaseButton1 = m_SeekBarControlPanel1.findViewById(R.id.seek_control_decrease1);
		m_Background0 = m_SeekBarControlPanel0.findViewById(R.id.seek_background0);
		m_Background1 = m_SeekBarControlPanel1.findViewById(R.id.seek_background1);
		

		// Adding in this order makes list position 0 the bar in container 0 and position 1 the bar
		// in container 1.
		m_SeekBarList.add(m_ControlBar0);
		m_SeekBarList.add(m_ControlBar1);

		final View receiver0 = view.findViewById(R.id.seek_control_bar_touch_receiver0);
		final View receiver1 = view.findViewById(R.id.seek_control_bar_touch_receiver1);
		m_ReceiverList.add(receiver0);
		m_ReceiverList.add(receiver1);
		
		HTCCamera cameraActivity = this.getCameraActivity();
		cameraActivity.previewSize.addChangedCallback(new PropertyChangedCallback<Size>()
		{
			@Override
			public void onPropertyChanged(Property<Size> property, PropertyChangedEventArgs<Size> e)
			{
				
				// When the preview size changes to a non-null value, the bars' current progress is
				// sent to the subclass again so it can reapply the values.
				if(e.newValue != null)
				{
					SeekBarUI.this.onSeekBarProgressChanged(0, m_ControlBar0.getProgress());
					SeekBarUI.this.onSeekBarProgressChanged(1, m_ControlBar1.getProgress());
				}
			}
		});

		for(int i=0;i < m_SeekBarList.size(); i++)
		{
			final int index = i;
			SeekBar seekBar = this.m_SeekBarList.get(index);

			if(seekBar != null)
			{
				seekBar.setOnSeekBarChangeListener
				(
						new OnSeekBarChangeListener()
						{
							@Override
							public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
							{
		
								// Both user drags and programmatic setProgress calls come through
								// here, but m_CurrentProgress is not updated; the cache catches up
								// only in saveCurrentSeekBarProgress or setSeekBarProgress.
								SeekBarUI.this.onSeekBarProgressChanged(index, progress);
							}
		
							@Override
							public void onStartTrackingTouch(SeekBar bar)
							{
	
							}
	
							@Override
							public void onStopTrackingTouch(SeekBar bar)
							{
	
							}
						}
				);
			}
		}

		for(int i=0; i < m_ReceiverList.size(); i++) {

			final int index = i;
			View receiver = m_ReceiverList.get(index);
			if(receiver != null){
				receiver.setOnTouchListener(new OnTouchListener() {

					@Override
					public boolean onTouch(View view, MotionEvent mv) {
						// forward the touch to the seek bar, centered vertically in its container
						int height = ((View) SeekBarUI.this.m_SeekBarList.get(index).getParent()).getHeight();
						int seekbarHeight = SeekBarUI.this.m_SeekBarList.get(index).getHeight();
						// This moves the touch up by half the height difference so a touch on the
						// receiver lands on the bar. Example: container 120 px, bar 40 px, offset
						// -40, so a touch at y=60 reaches the bar at y=20, its vertical middle.
						// The event object itself is changed.
						mv.offsetLocation(0, -((height - seekbarHeight) / 2));
						return SeekBarUI.this.m_SeekBarList.get(index).dispatchTouchEvent(mv);
					}
				});
			}
		}

		this.invokeAsync(new Runnable(){

			@Override
			public void run() 
			{
				// Applies the current rotation to the buttons once after binding. It reuses the
				// fake-rotation entry handler when a fake rotation is active, and otherwise runs
				// the exit handler with the real rotation as both old and new.
				UIRotation rotation = SeekBarUI.this.getFakeUIRotation();
				if (rotation == null)
				{
					rotation = SeekBarUI.this.getUIRotation();
					SeekBarUI.this.onExitingFakeUIRotation(rotation, rotation);
				}
				else
				{
					SeekBarUI.this.onEnteringFakeUIRotation(rotation, rotation);
				}
			}
			
		});
		
		// Layout parameters are set before updateUI, so panel 1's top margin is computed from the
		// container height as it stands now, before updateControlBar resets it.
		updateUIParams();
		updateUI();
		
	}

	private void updateUIParams(){

		int makeUp_improve_wid = getResources().getDrawable(R.drawable.camera_icon_makeup_impair).getIntrinsicWidth();
		int makeUp_improve_hei = getResources().getDrawable(R.drawable.camera_btn_base_l).getIntrinsicWidth();
		int margin_l = getCameraActivity().getResources().getDimensionPixelSize(R.dimen.margin_l);
		int margin_m = getCameraActivity().getResources().getDimensionPixelSize(R.dimen.margin_m);
		int margin_s = getCameraActivity().getResources().getDimensionPixelSize(R.dimen.margin_s);
		int margin_xs = getCameraActivity().getResources().getDimensionPixelSize(R.dimen.margin_xs);
		int spacing = getCameraActivity().getResources().getDimensionPixelSize(R.dimen.spacing);
		configSeekBarContainerLayout0();
		if(this.m_SeekBarControlPanel1 != null) {

			// Centres panel 1 vertically. Example: screen height 1920 and container height 600
			// give (1920-600)/2 = 660.
			int marginTop = (DisplayDevice.SCREEN_HEIGHT - this.m_SeekBarControlPanel1.getLayoutParams().height)/2;
			MarginLayoutParams parent = (MarginLayoutParams)this.m_SeekBarControlPanel1.getLayoutParams();
			parent.topMargin = marginTop;
			if (m_ControlBar1 != null){
				this.m_ControlBar1.setPadding(-margin_s, 0 ,-margin_s, 0);
				MarginLayoutParams imagePara = (MarginLayoutParams)this.m_ControlBar1.getLayoutParams();
				// Integer arithmetic. Example: icon width 60 and margin_m 10 give 60 - (30 - 10) +
				// 4 = 44.
				imagePara.leftMargin = makeUp_improve_wid - (makeUp_improve_wid/2 - margin_m) + 4;
			}

			if (m_Background1 != null){
				MarginLayoutParams icon_ensemble_para = (MarginLayoutParams)m_Background1.getLayoutParams();
				// Places the background just past the icon width plus margin_m, a little below
				// margin_xs.
				icon_ensemble_para.leftMargin = makeUp_improve_wid + margin_m;
				icon_ensemble_para.topMargin = margin_xs + 5;
			}
		}
	}

	private void updateControlBar(){

		boolean isResized = false;
		updateControlBar(isResized);
	}

	private void updateControlBar(boolean isResized){

		if(this.m_SeekBarControlPanel1 != null) {

			ViewGroup.LayoutParams parent = this.m_SeekBarControlPanel1.getLayoutParams();
			RelativeLayout.LayoutParams child = (RelativeLayout.LayoutParams)m_Background1.getLayoutParams();
			int background_offset = 10;
			int margin_xs = getCameraActivity().getResources().getDimensionPixelSize(R.dimen.margin_xs);
			int marginTop = DisplayDevice.SCREEN_HEIGHT - this.m_SeekBarControlPanel1.getLayoutParams().height;

			// The container is stretched to full screen height only on a resize for a bar that is
			// not marked short; the background is always 10 px shorter than the container.
			if(isResized && !this.m_IsShoterBar[1])
			{
				parent.height = DisplayDevice.SCREEN_HEIGHT;
				child.height = parent.height - background_offset;
			}
			else
			{
				// Example: a 600 px zoom_bar_container_height gives a 590 px background.
				parent.height = getCameraActivity().getResources().getDimensionPixelSize(R.dimen.zoom_bar_container_height);
				child.height = parent.height - background_offset;
			}
			m_Background1.requestLayout();
			m_SeekBarControlPanel1.requestLayout();
		}
	}

	protected void showControls()
	{
		// initializeUI binds the views on the first call only, while updateUI reapplies the cached
		// state every time the controls are shown.
		this.initializeUI();
		this.updateUI();
		View view = this.getBaseLayout();
		this.showUI(view, true, true);
	}
	
	private void updateUI()
	{
		if(this.m_SeekBarControlPanel0 != null)
		{
			// The cached visibilities take effect only here, so setSeekBarVisibility has no
			// visible effect until the next showControls.
			this.m_SeekBarControlPanel0.setVisibility(this.m_SeekBarVisibility[0]);
			m_SeekBarControlPanel1.setVisibility(this.m_SeekBarVisibility[1]);

			for(int i =0; i<this.m_SeekBarList.size(); i++){
				SeekBar bar = this.m_SeekBarList.get(i);
				if(bar != null){

					// A transparent progress drawable hides the track fill, so only the thumb
					// drawn over the background view shows.
					bar.setProgressDrawable(new ColorDrawable(Color.TRANSPARENT));
					bar.setThumb(this.m_SeekBarTumbDrawable[i]);
					bar.setThumbOffset(getCameraActivity().getResources().getDimensionPixelSize(R.dimen.zoom_bar_thumb_offset));
					// The max is set before the progress because SeekBar clamps progress to the
					// current max; reversing the order could cut a restored value down to the old
					// max.
					bar.setMax(this.m_SeekBarMax[i]);
					bar.setProgress(this.m_CurrentProgress[i]);
				}
			}
				// The no-argument overload passes isResized=false, so panel 1 gets the fixed zoom
				// bar height here.
				updateControlBar();

		}
	}

	protected void setSeekBarVisibility(int seekBarIndex, int visibility){

		// Only the upper bound is checked, so callers must pass 0 or 1.
		if(seekBarIndex < m_SeekBarVisibility.length){

			m_SeekBarVisibility[seekBarIndex] = visibility;
		}		
	}

	protected void setIsShortSeekBar(int seekBarIndex, boolean isShortbar){

		if(seekBarIndex < m_IsShoterBar.length){

			m_IsShoterBar[seekBarIndex] = isShortbar;
			// The no-argument overload ignores the flag, so setting it does not by itself change
			// the container height.
			updateControlBar();
		}		
	}

    protected int getSeekBarMax(int seekBarIndex ) {

        // Out-of-range indexes return -1; otherwise the cached max, which starts at 100, is
        // returned.
        int max = -1;
        if (seekBarIndex < m_SeekBarMax.length){
            max = m_SeekBarMax[seekBarIndex];
        }

        return max;
    }

	protected void setSeekBarProgress(int seekBarIndex, int progress) {
		// Negative progress is ignored. The cache, the SeekBar view once bound, and the subclass
		// are updated.
		if (seekBarIndex < m_CurrentProgress.length && progress >= 0 ) {
			m_CurrentProgress[seekBarIndex] = progress;
			if (seekBarIndex < m_SeekBarList.size() && m_SeekBarList.get(seekBarIndex) != null) {
				m_SeekBarList.get(seekBarIndex).setProgress(progress);
			}
			// The subclass is notified even before the views are bound or when the value is
			// unchanged. Once bound, it may get the same value twice, because the bar's
			// setProgress can also fire the listener.
			onSeekBarProgressChanged(seekBarIndex, progress);
		}
	}

	protected void saveCurrentSeekBarProgress() {
		for(int i =0; i<this.m_SeekBarList.size(); i++){
			SeekBar bar = this.m_SeekBarList.get(i);
			if(bar != null){
				// Copies the live bar positions into the cache so hideControls keeps the user's
				// drag for the next updateUI.
				this.m_CurrentProgress[i] = bar.getProgress();
			}
		}
	}

	/**
	 * No bounds check, and while the bars are shown the cached value can lag behind a user drag.
	 */
	protected int getSeekBarProgress(int index) {return m_CurrentProgress[index];}

	protected void setSeekBarThumbDrawable(int seekBarIndex, Drawable drawableId){
		
		if(seekBarIndex >= m_SeekBarVisibility.length){
			return;
		}
		
		// null means "use the default slider dots". The drawable is only stored, and reaches the
		// bar on the next updateUI.
		if(drawableId == null){
			Resources resource = getCameraActivity().getResources();
			m_SeekBarTumbDrawable[seekBarIndex] = resource.getDrawable(R.drawable.camera_makeup_slider_dots);
		}else{
			m_SeekBarTumbDrawable[seekBarIndex] = drawableId;
		}
	}
	
	protected void hideControls()
	{
		// Progress is saved before hiding, so the next showControls restores the position instead
		// of the value from the last setSeekBarProgress.
		this.saveCurrentSeekBarProgress();
		View view = this.getBaseLayout();
		this.showUI(view, false, false);
	}
	
	@Override
	protected void onEnteringFakeUIRotation(UIRotation oldRotation, UIRotation newRotation)
	{
		// During a fake rotation the buttons are turned from oldRotation to angle 0.
		this.rotateView(this.m_IncreaseButton0, oldRotation, 0);
		this.rotateView(this.m_DecreaseButton0, oldRotation, 0);	
		this.rotateView(this.m_IncreaseButton1, oldRotation, 0);
		this.rotateView(this.m_DecreaseButton1, oldRotation, 0);
	}
	
	@Override
	protected void onExitingFakeUIRotation(UIRotation oldRotation, UIRotation currentRotation)
	{
		// Leaving a fake rotation turns the buttons from oldRotation to the real currentRotation.
		this.rotateView(this.m_IncreaseButton0, oldRotation, currentRotation);
		this.rotateView(this.m_DecreaseButton0, oldRotation, currentRotation);
		this.rotateView(this.m_IncreaseButton1, oldRotation, currentRotation);
		this.rotateView(this.m_DecreaseButton1, oldRotation, currentRotation);
	}
	
	@Override
	protected void onUIRotationChanged(UIRotation oldRotation, UIRotation currentRotation)
	{
		// Only the increase and decrease buttons rotate; the bars and backgrounds keep their
		// layout.
		this.rotateView(this.m_IncreaseButton0, currentRotation);
		this.rotateView(this.m_DecreaseButton0, currentRotation);		
		this.rotateView(this.m_IncreaseButton1, currentRotation);
		this.rotateView(this.m_DecreaseButton1, currentRotation);
	}
	
	/**
	 * Receives the bar index (0 or 1) and the progress value, from user drags, programmatic
	 * setProgress, setSeekBarProgress and preview size changes.
	 */
	protected abstract void onSeekBarProgressChanged(int targetSeekBarIndex, int progress);

	private void configSeekBarContainerLayout0()
	{
		// Resolution callbacks can arrive before initializeUI has bound the panel, so in that case
		// nothing is laid out.
		if(this.m_SeekBarControlPanel0 == null)
		{
			return;
		}
		// modify makeup seek bar's layout width/height and margin
		ViewGroup.LayoutParams params = this.m_SeekBarControlPanel0.getLayoutParams();
		Drawable makeUp_improve=  getCameraActivity().getResources().getDrawable(R.drawable.camera_icon_makeup_improve);
		params.height = makeUp_improve.getIntrinsicWidth();
		// Height comes from the improve icon's intrinsic width, and width is makeup_seekbar_height
		// plus twice that icon's intrinsic height.
		params.width = getCameraActivity().getResources().getDimensionPixelSize(R.dimen.makeup_seekbar_height) + getCameraActivity().getResources().getDrawable(R.drawable.camera_icon_makeup_improve).getIntrinsicHeight() * 2;
		int margin_m = getCameraActivity().getResources().getDimensionPixelSize(R.dimen.margin_m);
		int spacing = getCameraActivity().getResources().getDimensionPixelSize(R.dimen.spacing);
		int marginHDRIndicatorRight = getCameraActivity().getResources().getDimensionPixelOffset(R.dimen.hdr_indicator_right_margin);
		int margin_hdr_indicator_width 	= getCameraActivity().getResources().getDrawable(R.drawable.camera_icon_hdr_processing,null).getIntrinsicWidth();
		int margin_between_hdr_indicator = getResources().getDimensionPixelSize(R.dimen.zoom_bar_margin_hdr_indicator);
		ICaptureModeManager m_CaptureModeManager = this.getUIComponent(ICaptureModeManager.class);
		MarginLayoutParams parent = (MarginLayoutParams)this.m_SeekBarControlPanel0.getLayoutParams();
		Drawable drawable = getCameraActivity().getResources().getDrawable(R.drawable.camera_btn_base_l,null);
		int icon_hei = drawable.getIntrinsicWidth();
		// The bottom margin stacks the spacing, button, capture mode name text and HDR indicator
		// sizes. Example: spacing 8, margin_m 10, button 100, text 30, HDR margin 12, HDR icon 40,
		// gap 6 give 16+10+100+30+12+40+6 = 214 px. The ICaptureModeManager component must be
		// present.
		parent.bottomMargin = spacing * 2 + margin_m + icon_hei + m_CaptureModeManager.getMaxCaptureModeNameTextHeight() + marginHDRIndicatorRight + margin_hdr_indicator_width + margin_between_hdr_indicator;
		this.m_SeekBarControlPanel0.requestLayout();
	}
	
}
