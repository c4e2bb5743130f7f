/*
 * Builds a row with minus and plus buttons around a SeekBar and keeps an integer level within
 * limits given at construction. Buttons step the level and call onLevelChanged, which moves the
 * bar and notifies the level listener; the button listener is told after the step. Dragging the
 * bar updates m_Level through its change listener but notifies only when tracking stops.
 * Subclasses provide the initial level by overriding updateLevel, which refreshLevel calls from
 * the constructor. Overrides therefore run before subclass fields are initialized, and subclasses
 * react to changes by overriding onLevelChanged.
 */
package com.htc.camera2.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.htc.camera2.R;
import com.htc.lib1.cc.widget.HtcIconButton;

public class ScaleMeterItem extends LinearLayout{

	protected final String TAG = getClass().getSimpleName();	
	
	public interface OnButtonClickedListener {
        /**
         *
         * @param item Specifies the Button's ScaleMeterItem
         * @param buttonView The Button view whose state has changed.
         */
        public void onButtonClicked(ScaleMeterItem item, View buttonView);
    }
	
	public interface OnLevelChangedListener {
        /**
         *
         * @param item Specifies the Button's ScaleMeterItem
         * @param newLevel State the new level of SeekBar
         */
		public void onLevelChanged(ScaleMeterItem item,int newLevel);
    }
	
	private LinearLayout m_TitleBar;
	public LinearLayout getTitleBar(){return m_TitleBar;}
	
	private ImageView m_Icon;
	private TextView m_Title;
	private LinearLayout m_ScaleTextColumn;
	public LinearLayout getScaleTextColumn(){return m_ScaleTextColumn;}
	
	private OnButtonClickedListener mOnButtonClickedListener;
	public final void setOnButtonClickedListener(OnButtonClickedListener listener) 
	{
		mOnButtonClickedListener = listener;
    }
	
	private OnLevelChangedListener mOnLevelChangedListener;
	public final void setOnLevelChangedListener(OnLevelChangedListener listener) 
	{
		mOnLevelChangedListener = listener;
    }

	private HtcIconButton m_MinusBtn;
	private HtcIconButton m_PlusBtn;
	
	private View.OnClickListener m_MinusBtnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The level changes before the listener runs, so getLevel inside the callback returns
			// the new value.
			ScaleMeterItem.this.decreaseLevel();
			
			if (mOnButtonClickedListener != null) {
				mOnButtonClickedListener.onButtonClicked(ScaleMeterItem.this,v);
			}
		}
	};
	
	private View.OnClickListener m_PlusBtnOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ScaleMeterItem.this.increaseLevel();

			if (mOnButtonClickedListener != null) {
				mOnButtonClickedListener.onButtonClicked(ScaleMeterItem.this,v);
			}
		}
	};
	
	private int LEVEL_NUMBER_MAX;
	private int LEVEL_NUMBER_MIN;

	private SeekBar m_ControlBar;	
	private int m_Level;
	public int getLevel(){return m_Level;}
	public void setLevel(int level){
		// Clamped into range, so with max 3, setLevel(5) stores 3; listeners are notified even
		// when the level did not change.
		m_Level = level;
		
		if (m_Level > LEVEL_NUMBER_MAX)
			m_Level = LEVEL_NUMBER_MAX;
		else if(m_Level < LEVEL_NUMBER_MIN)
			m_Level = LEVEL_NUMBER_MIN;
		
		m_ControlBar.setProgress(m_Level);
		onLevelChanged();
	}
	
	private SeekBarBaseDrawable m_seekBarBaseDrawable;
	
	private void increaseLevel()
	{
		// At the limit the value goes past it and is pulled back without notifying: with max 3, a
		// level of 3 becomes 4, then 3, and no callback fires.
		m_Level++;
		if(m_Level > LEVEL_NUMBER_MAX){
			m_Level = LEVEL_NUMBER_MAX;
		}
		else{
			onLevelChanged();
		}
	}
	
	private void decreaseLevel()
	{
		// Mirrors increaseLevel: at the minimum the level is restored and no callback fires.
		m_Level--;
		if(m_Level < LEVEL_NUMBER_MIN){
			m_Level = LEVEL_NUMBER_MIN;
		}
		else{
			onLevelChanged();
		}
	}

	/**
	 * The SeekBar runs from 0 to level_max, so level_min is enforced only by clamping in
	 * decreaseLevel, setLevel and the SeekBar change listener.
	 */
	public ScaleMeterItem(Context context, int level_max, int level_min)
	{
		super(context);
		LEVEL_NUMBER_MAX = level_max;
		LEVEL_NUMBER_MIN = level_min;		
		this.initialize();
	}
	
	private void initialize(){
		// Inflate item view
		LayoutInflater inflater = LayoutInflater.from(getContext());
		LinearLayout baseLayout = (LinearLayout)inflater.inflate(R.layout.specific_scalemeter_item, this);
		
		// Setup UI
		m_TitleBar = (LinearLayout)baseLayout.findViewById(R.id.title_bar);
		m_Icon = (ImageView)baseLayout.findViewById(R.id.icon);
		m_Title = (TextView)baseLayout.findViewById(R.id.title);		
		m_seekBarBaseDrawable = new SeekBarBaseDrawable(this.getResources());
		// The drawable receives the maximum as its level count.
		m_seekBarBaseDrawable.setLevels(this.LEVEL_NUMBER_MAX);
		m_ControlBar = (SeekBar)baseLayout.findViewById(R.id.seek_control_bar);
		if(m_ControlBar != null){
			m_ControlBar.setMax(this.LEVEL_NUMBER_MAX);
			m_ControlBar.setBackground(m_seekBarBaseDrawable);
		}		
		// Touches on a separate receiver view are forwarded to the SeekBar, which lets that view
		// drive the bar.
		View adjustBarTouchReceiver = baseLayout.findViewById(R.id.adjust_bar_touch_receiver);
		if(m_ControlBar != null && adjustBarTouchReceiver != null){
			adjustBarTouchReceiver.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent ev) {
					if(ev.getAction() == MotionEvent.ACTION_DOWN)
					{
						// ev itself is changed, so both dispatches carry ACTION_MOVE.
						ev.setAction(MotionEvent.ACTION_MOVE);
						m_ControlBar.dispatchTouchEvent(ev);
					}					
					// The SeekBar's return value decides whether the receiver keeps receiving the
					// rest of the gesture.
					return m_ControlBar.dispatchTouchEvent(ev);
				}
			});
		}
		m_ScaleTextColumn = (LinearLayout)baseLayout.findViewById(R.id.index_column);
		m_MinusBtn = (HtcIconButton)baseLayout.findViewById(R.id.button_minus);
		m_PlusBtn  = (HtcIconButton)baseLayout.findViewById(R.id.button_plus);
		m_MinusBtn.setContentDescription(this.getResources().getText(R.string.talkback_button_minus));
		m_PlusBtn.setContentDescription(this.getResources().getText(R.string.talkback_button_plus));
		m_MinusBtn.setOnClickListener(m_MinusBtnOnClickListener);
		m_PlusBtn.setOnClickListener(m_PlusBtnOnClickListener);
		m_MinusBtn.setIconResource(R.drawable.camera_slider_setting_minus);
		m_PlusBtn.setIconResource(R.drawable.camera_slider_setting_plus);
		if(m_ControlBar != null)
			m_ControlBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

				@Override
				public void onStopTrackingTouch(SeekBar arg0) {
					// Listeners hear about a drag only once, when the finger lifts; setProgress in
					// onLevelChanged also snaps the bar to the clamped level.
					onLevelChanged();
				}
				@Override
				public void onStartTrackingTouch(SeekBar arg0) {
					
				}
				@Override
				public void onProgressChanged(SeekBar seekBar, int newProgress, boolean fromUser) {
					// A drag below the minimum stores the minimum while the bar still shows the
					// lower position. With min 1, dragging to 0 keeps m_Level at 1 until release
					// moves the bar back to 1.
					m_Level = newProgress;
					if(m_Level < LEVEL_NUMBER_MIN)
						m_Level = LEVEL_NUMBER_MIN;
				}

			});
		
		m_MinusBtn.setFocusable(false);
		m_PlusBtn.setFocusable(false);
		// Sets the bar from updateLevel without notifying the level listener.
		refreshLevel();
	}
	public void refreshLevel()
	{
		m_Level = updateLevel();
		// Calling refreshLevel again picks up any later change in the value updateLevel returns.
		m_ControlBar.setProgress(m_Level);
	}
	
	public void onLevelChanged(){
		m_ControlBar.setProgress(m_Level);
		if(mOnLevelChangedListener != null){
			mOnLevelChangedListener.onLevelChanged(this,m_Level);
		}
	}
	
	public int updateLevel()
	{		
		// The base class has no stored value, so the bar starts at 0.
		return 0;
	}
}
