package com.htc.camera2.manualcapture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.htc.camera2.CameraApplication;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.R;
import com.htc.camera2.rotate.UIRotation;

/**
 * Represents the add button of manual capture.
 */
public class AddButton extends View {

	static
	{
		// Access application root object when the class is loaded.
		CameraApplication.current();
	}
	
	/**
	 * Initialize AddButton instance.
	 * @param context Parent camera activity.
	 */
	public AddButton(Context context) {
		super(context, null);
		
		// The context must be an HTCCamera. Any other context throws ClassCastException.
		m_CameraActivity = (HTCCamera)context;
		// background
		m_Background = context.getResources().getDrawable(R.drawable.camera_manual_auto);
		if (m_Background != null) {
			// Bounds start at the origin. onLayout centers them once the view size is known.
			m_Background.setBounds(new Rect(0, 0, m_Background.getIntrinsicWidth(), m_Background.getIntrinsicHeight()));
			// 204 of 255 draws the background at 80% opacity.
			m_Background.setAlpha(204);
		}
		// foreground icon
		m_Foreground = context.getResources().getDrawable(R.drawable.camera_icon_btn_add_custom);
		if (m_Foreground != null)
			m_Foreground.setBounds(new Rect(0, 0, m_Foreground.getIntrinsicWidth(), m_Foreground.getIntrinsicHeight()));
	}
	
	// Private members
	private HTCCamera m_CameraActivity;
	private Drawable m_Background;
	private Drawable m_Foreground;

	@Override
    public void draw(Canvas canvas) {
		// The background is drawn first so the icon lies on top. A drawable that failed to load is
		// skipped.
		if (m_Background != null)
			m_Background.draw(canvas);
		if (m_Foreground != null)
			m_Foreground.draw(canvas);
    }

	/**
	 * Get height of background in pixels.
	 * @return Height of background in pixels.
	 */
    public int getBackgroundHeight() {
    	// Zero when the background drawable could not be loaded.
    	return (m_Background != null) ? m_Background.getIntrinsicHeight() : 0;
    }

    @Override
    public void setRotation(float rotation) {
		super.setRotation(rotation);
		// update UI coordinates
        int rotateDegree = (int) (rotation);
        // Both drawables stay centered at every angle, so the degree value does not change their
        // bounds. The view itself is turned by super.setRotation.
        updateDrawableBounds(rotateDegree);	
        // invalidate
        invalidate();
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
 
        initUI();
    }

	/**
	 * Initialize UI components of add button.
	 */
    private void initUI() {
    	// get ui rotation
    	int rotationInDegree = UIRotation.SCREEN_ROTATION.deviceOrientation - m_CameraActivity.rotation.getValue().deviceOrientation;
    	
    	// update ui coordinates
        updateDrawableBounds(rotationInDegree);
    }
    
    /**
     * Update the bounds of drawable for UI components.
     * @param rotateDegree The degree of rotation.
     */
    private void updateDrawableBounds(int rotateDegree) {
		// background
		if (m_Background != null) {					
			// Centered in the view. For example, width 100 and intrinsic width 60 give left 20 and
			// right 80.
			int left = (getWidth() - m_Background.getIntrinsicWidth()) / 2; 
			int right = left + m_Background.getIntrinsicWidth(); 
			int top = (getHeight() / 2) - (m_Background.getIntrinsicHeight() / 2); 
			int bottom = top + m_Background.getIntrinsicHeight();
            m_Background.setBounds(new Rect(left, top, right, bottom));
		}
		// foreground icon
		if (m_Foreground != null) {					
			int left = (getWidth() - m_Foreground.getIntrinsicWidth()) / 2; 
			int right = left + m_Foreground.getIntrinsicWidth(); 
			int top = (getHeight() / 2) - (m_Foreground.getIntrinsicHeight() / 2);
			int bottom = top + m_Foreground.getIntrinsicHeight();
			m_Foreground.setBounds(new Rect(left, top, right, bottom));
		}
    }
}
