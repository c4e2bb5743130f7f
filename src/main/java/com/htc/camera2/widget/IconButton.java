/*
 * Image view used as a control-panel icon that shrinks to 90% scale over 33 ms when pressed inside
 * its bounds and returns to full size over 66 ms on release, cancel or when the touch leaves the
 * view. The m_IsScaledDown flag keeps each animation from restarting while already in that state.
 */
package com.htc.camera2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;

/**
 * Image Button for Icon used on control panels.
 */
public class IconButton extends ImageView
{
	// Private fields
	private boolean m_IsScaledDown;
	
	
	/*
	 * Initialize.
	 */
	public IconButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	
	/*
	 * Scale-down with animation
	 */
	private void scaleDown()
	{
		if(!m_IsScaledDown)
		{
			ViewPropertyAnimator vpa = this.animate();
			vpa.scaleX(0.9f);
	    	vpa.scaleY(0.9f);
	    	vpa.setDuration(33);
	    	vpa.start();
	    	
	    	m_IsScaledDown = true;
		}
	}
	
	
	/*
	 * Scale-up with animation
	 */
	private void scaleUp()
	{
		if(m_IsScaledDown)
		{
			ViewPropertyAnimator vpa = this.animate();
			vpa.scaleX(1f);
	    	vpa.scaleY(1f);
	    	vpa.setDuration(66);
	    	vpa.start();
	    	
	    	m_IsScaledDown = false;
		}
	}
	
	
	/*
	 * Override of onTouchEvent.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean isHandled = false;
		
		// Check point
		float x = event.getX();
		float y = event.getY();
		// Coordinates are view-relative, so a point outside 0..width or 0..height means the finger
		// has left the button: restore scale and return false whatever the base class reports.
		if(x < 0 || x > this.getWidth() || y < 0 || y > this.getHeight())
		{
			this.scaleUp();
			super.onTouchEvent(event);
		}
		else
		{
			// Scale when touch event casted
	        switch(event.getAction())
	    	{
		    	case MotionEvent.ACTION_DOWN:
		    		this.scaleDown();
		 			break;
		 			
		    	case MotionEvent.ACTION_UP:
		    	case MotionEvent.ACTION_CANCEL:
		    		this.scaleUp();
		    		break;
		 			
		 		default:
		 			break;
	    	}
	        isHandled = super.onTouchEvent(event);
		}
		
		// Complete
		return isHandled;
	}
}
