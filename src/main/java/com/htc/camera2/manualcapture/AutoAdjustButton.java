/*
 * Draws an auto-adjust button: a background with an "A" label centered on it. The background is a
 * color-multiplied variant while the light flag is on and the plain drawable otherwise. Layout and
 * rotation both go through updateDrawableBounds, which pins the background to one edge of the view
 * according to the angle and centers the label on it. The label's text size, color and typeface
 * come from the fixed_camera_28 style, and loading the class requires the application object.
 */
package com.htc.camera2.manualcapture;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.htc.camera2.CameraApplication;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.R;
import com.htc.camera2.ViewUtil;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.widget.ColorMultiplyDrawable;
import com.htc.camera2.widget.ShadowTextDrawable;

/**
 * Represents the auto-adjust button of manual capture.
 */
public class AutoAdjustButton extends View {
	
	// Private constants
	private static final Typeface DEFAULT_TYPEFACE;
	/**
	 * These values are read from fixed_camera_28 in the static block below. The constructor styles
	 * its label from the same style through a TextView.
	 */
	private static final int DEFAULT_TEXT_COLOR;
	private static final float DEFAULT_TEXT_SIZE;
	
	/**
	 * Static initialization.
	 */
	static {
		// Requires the application object to exist when the class loads.
		Context context = CameraApplication.current();
		// Index 0 is textSize and index 1 is textColor, following the order of this attribute
		// array. The defaults are opaque white and -1.
		TypedArray typedArray = context.obtainStyledAttributes(R.style.fixed_camera_28, new int[] { android.R.attr.textSize, android.R.attr.textColor });
		DEFAULT_TEXT_COLOR = typedArray.getColor(1, 0xFFFFFFFF);
		DEFAULT_TEXT_SIZE = typedArray.getDimension(0, -1f);
		typedArray.recycle();
		DEFAULT_TYPEFACE = ViewUtil.getTypefaceFromStyle(R.style.fixed_camera_28);
	}

	/**
	 * Initialize AutoAdjustButton instance.
	 * @param context Parent camera activity.
	 */
	public AutoAdjustButton(Context context) {
		super(context, null);
		
		// initialize private members
		m_CameraActivity = (HTCCamera)context;
		// The context must be an HTCCamera, or the cast above throws ClassCastException.
		m_Background = context.getResources().getDrawable(R.drawable.camera_manual_auto_bg);
		// Tinted variant of the background, drawn while the light flag is on.
		m_BackgroundAuto = new ColorMultiplyDrawable(m_CameraActivity, m_CameraActivity.getResources().getDrawable(R.drawable.camera_manual_auto));

		// initialize
		m_Background.setBounds(new Rect(0, 0, m_Background.getIntrinsicWidth(), m_Background.getIntrinsicHeight()));
		m_BackgroundAuto.setBounds(new Rect(0, 0, m_BackgroundAuto.getIntrinsicWidth(), m_BackgroundAuto.getIntrinsicHeight()));

		// A temporary TextView resolves the style into the text size, color and typeface for the
		// "A" label.
		TextView label = new TextView(getContext());
		label.setTextAppearance(getContext(), R.style.fixed_camera_28);
		
		mTextDrawable = new ShadowTextDrawable("A");
        mTextDrawable.setTextSize(label.getTextSize());
        mTextDrawable.setColor(label.getCurrentTextColor());
        mTextDrawable.setTypeface(label.getTypeface());
        mTextDrawable.setShadow(false);
        mTextDrawable.setStroke(false);
	}
	
	// Private members
	private HTCCamera m_CameraActivity;
	private Drawable m_Background;
	private ShadowTextDrawable mTextDrawable;
	private ColorMultiplyDrawable m_BackgroundAuto;
	/**
	 * Starts true, so the tinted background is drawn until setLightOn(false) is called.
	 */
	private boolean mIsLightOn = true;


	@Override
    public void draw(Canvas canvas) {
		// Draws one background only, then the label on top of it.
		if(!mIsLightOn){
			if (m_Background != null)
				m_Background.draw(canvas);
		} else if(m_BackgroundAuto != null) {
			m_BackgroundAuto.draw(canvas);
		}
		
		if(mTextDrawable != null) mTextDrawable.draw(canvas);
		
    }

	@Override
    public void setRotation(float rotation) {
		// Maps any angle down to -360 into [0, 360), so -90 becomes 270. Only exactly 0, 90, 180
		// or 270 after the int cast moves the drawables; other angles leave the bounds as they
		// were.
		rotation = (rotation + 360f) % 360f;
		super.setRotation(rotation);
		// update UI coordinates
        int rotateDegree = (int) (rotation);
        updateDrawableBounds(rotateDegree);
        // invalidate
        invalidate();
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Bounds depend on getWidth and getHeight, so they are recomputed after each layout.
        // initUI derives the angle as (screen orientation - device orientation + 360) % 360; for
        // example, 0 and 90 give 270.
        initUI();
    }
    
    public void setLightOn(boolean isLightOn){
    	// Only stores the flag; the change shows on the next draw, because nothing here calls
    	// invalidate.
    	mIsLightOn = isLightOn;
    }
    
	/**
	 * Initialize UI components of auto-adjust button.
	 */
    private void initUI() {
    	// get ui rotation
    	int rotationInDegree = (UIRotation.SCREEN_ROTATION.deviceOrientation - m_CameraActivity.rotation.getValue().deviceOrientation + 360) % 360;
    	// update ui coordinates
        updateDrawableBounds(rotationInDegree);
    }
    
    /**
     * Update the bounds of drawable for UI components.
     * @param rotateDegree The degree of rotation.
     */
    private void updateDrawableBounds(int rotateDegree) {
    	// Every case, and the constructor, gives the background its intrinsic size, so
    	// textBounds.height() is always the intrinsic height. Each label top is therefore centered
    	// vertically on the background's new top.
    	Rect textBounds = m_Background.getBounds();
		// The angle picks the edge the background sits on: left for 0, bottom for 90, right for
		// 180 and top for 270. Any other value changes nothing.
		switch (rotateDegree) {
		case 0:
			// background			
			{
				// The two terms cancel, so left is 0.
				int left = (getWidth() - m_Background.getIntrinsicWidth()) - ((getWidth() - m_Background.getIntrinsicWidth())); 
				int right = left + m_Background.getIntrinsicWidth(); 
				int top = (getHeight() / 2) - (m_Background.getIntrinsicHeight() / 2); 
				int bottom = top + m_Background.getIntrinsicHeight();
	            m_Background.setBounds(new Rect(left, top, right, bottom));
	            // The tinted variant shares the same bounds, so switching the flag does not move
	            // the button.
	            m_BackgroundAuto.setBounds(new Rect(left, top, right, bottom));
			}
			// text, centered vertically on the background
			{
				// Reduces to half the background width minus half the label width, which centers
				// the label on the background. For example, a 100-wide background and a 20-wide
				// label give left 40 and right 60.
				int left = (getWidth() - (getWidth() - m_Background.getIntrinsicWidth()) - (m_Background.getIntrinsicWidth()/2 + (mTextDrawable.getIntrinsicWidth()/2))); 
				int right = left + mTextDrawable.getIntrinsicWidth(); 				 
				int top = m_Background.getBounds().top + (textBounds.height() - mTextDrawable.getIntrinsicHeight())/2; 
				int bottom = top + mTextDrawable.getIntrinsicHeight();
	            mTextDrawable.setBounds(new Rect(left, top, right, bottom));	
			}
			break;
		case 90:
			// background			
			{
				// Centered horizontally, with its bottom flush against the view's bottom.
				int left = (getWidth() / 2) - (m_Background.getIntrinsicWidth() / 2); 
				int right = left + m_Background.getIntrinsicWidth(); 
				int top = (getHeight() - m_Background.getIntrinsicHeight()); 
				int bottom = top + m_Background.getIntrinsicHeight();
	            m_Background.setBounds(new Rect(left, top, right, bottom));
	            m_BackgroundAuto.setBounds(new Rect(left, top, right, bottom));
			}
			// text			
			{
				// Centered in the view's width, which is also the background's center here.
				int left = (getWidth() / 2 - mTextDrawable.getIntrinsicWidth()/2); 
				int right = left + mTextDrawable.getIntrinsicWidth(); 
				int top = m_Background.getBounds().top + (textBounds.height() - mTextDrawable.getIntrinsicHeight())/2; 
				int bottom = top + mTextDrawable.getIntrinsicHeight(); 
				mTextDrawable.setBounds(new Rect(left, top, right, bottom));
			}
			break;
		case 180:
			// background
			{
				// Flush with the right edge; a 300-wide view and a 100-wide background give 200 to
				// 300.
				int left = (getWidth() - m_Background.getIntrinsicWidth()); 
				int right = left + m_Background.getIntrinsicWidth(); 
				int top = (getHeight() / 2) - (m_Background.getIntrinsicHeight() / 2); 
				int bottom = top + m_Background.getIntrinsicHeight();
				m_Background.setBounds(new Rect(left, top, right, bottom));
				m_BackgroundAuto.setBounds(new Rect(left, top, right, bottom));
			}
			// text			
			{
				// With the same numbers and a 20-wide label, left is 300 - (50 + 10) = 240,
				// centering the label on the background at 250.
				int left = (getWidth() - (m_Background.getIntrinsicWidth() / 2 + mTextDrawable.getIntrinsicWidth() / 2));
				int right = left + mTextDrawable.getIntrinsicWidth(); 
				int top = m_Background.getBounds().top + (textBounds.height() - mTextDrawable.getIntrinsicHeight())/2; 
				int bottom = top + mTextDrawable.getIntrinsicHeight(); 
				mTextDrawable.setBounds(new Rect(left, top, right, bottom));
			}
			break;
		case 270:
			// background			
			{
				int left = (getWidth() / 2) - (m_Background.getIntrinsicWidth() / 2); 
				int right = left + m_Background.getIntrinsicWidth(); 
				// The terms cancel, so top is 0 and the background sits at the top edge.
				int top = (getHeight() - m_Background.getIntrinsicHeight() - (getHeight() - m_Background.getIntrinsicHeight())); 
				int bottom = top + m_Background.getIntrinsicHeight();
	            m_Background.setBounds(new Rect(left, top, right, bottom));
	            m_BackgroundAuto.setBounds(new Rect(left, top, right, bottom));
			}
			// text			
			{	
				int left = (getWidth() / 2 - mTextDrawable.getIntrinsicWidth()/2); 
				int right = left + mTextDrawable.getIntrinsicWidth(); 
				int top = m_Background.getBounds().top + (textBounds.height() - mTextDrawable.getIntrinsicHeight())/2; 
				int bottom = top + mTextDrawable.getIntrinsicHeight(); 
				mTextDrawable.setBounds(new Rect(left, top, right, bottom));
			}
			break;
		}
    }
}
