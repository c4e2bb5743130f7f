/*
 * Image view for the capture button that shrinks while pressed and returns to full size on
 * release, and can draw its image rotated relative to the screen. onTouchEvent only tracks whether
 * a touch is inside and pressed. The scaling is driven by the two-argument dispatchTouchEvent, by
 * setEnabled and by the end of a shrink animation. Scaling uses the view's ViewPropertyAnimator,
 * and the two animator fields mark which animation is current. Every scaleUp or scaleDown call
 * clears both fields, so end actions of replaced animations do nothing.
 */
package com.htc.camera2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;

import com.htc.camera2.rotate.UIRotation;

/**
 * A image view class which has scaling animation
 * when user press/release the button.<br/>
 * It is designed for capture button in camera UI.
 */
public class CaptureButtonImageView extends ImageView
{
    /**
     * Scale factor stored on a down event and used as the target of the animated shrink.
     */
    private float m_SCALE_DOWN_RATIO;
    
    
	// Constructor
    public CaptureButtonImageView(Context context, AttributeSet attrs)
    {
		super(context, attrs);
    }
    
    
    /** Check if scaling down animation is running. */
    public boolean isScalingDown()
    {
        return (m_ScaleDownAnimator != null);
    }
    
    
    /** Draw something on the Canvas. */
    @Override
    protected void onDraw(Canvas canvas)
    {
        // rotate canvas if needed
        if (m_ImageRotation != null)
        {
            // Rotation is the difference of the two surfaceRotation values in quarter turns, about
            // the view centre; a difference of 1 rotates 90 degrees.
            int degrees = (m_ImageRotation.surfaceRotation - UIRotation.SCREEN_ROTATION.surfaceRotation)*90;
            canvas.rotate(degrees, getWidth()/2, getHeight()/2);
        }
        // draw
        super.onDraw(canvas);
    }
    
    
    /** Hook scale down animation completion. */
    private void onScaleDownAnimationCompleted(ViewPropertyAnimator animation)
    {
        if(animation == m_ScaleDownAnimator)
        {
            // The identity check fails once scaleUp or scaleDown has cleared the field, so a
            // replaced animation does not trigger a grow.
            m_ScaleDownAnimator = null;
            // If the press already ended or the view was disabled during the shrink, the button
            // grows back now, so a quick tap still shows the full shrink first.
            if(!isEnabled() || (!m_IsPressed && !m_IsDelegatePressed))
                scaleUp(true);
        }
    }
    

    
    /** Invoked when a motion event is dispatched to this view. */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	// Never calls the base handler: events outside the view clear the press and return false,
    	// and anything inside returns true.
    	boolean handled = true;
        int x = (int)event.getX();
        int y = (int)event.getY();
        if (x < 0 || x > getWidth() || y < 0 || y > getHeight())
        {
        	// if m_IsPressed is on, clear the state
        	if (m_IsPressed)
        	{
        		m_IsPressed = false;
        	}
        	handled = false;
        }
        else
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                {
                    m_IsPressed = true;
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                {
                    m_IsPressed = false;
                    break;
                }
            } // switch
        }        
        return handled;
    }
    
    public float getScaleRatic()
    {
    	return m_SCALE_DOWN_RATIO;
    }
    /**
     * Snaps the scale at once on down and on up or cancel. The ratio is stored on down for later
     * animated shrinks, while this instant shrink uses a fixed 0.9.
     */
    public void dispatchTouchEvent(MotionEvent event, float ratic)
    {
    	switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
            	m_SCALE_DOWN_RATIO = ratic;
                scaleDown(false);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            {
                scaleUp(false);
                break;
            }
        }
    }

    /** Scale down with or without animation. */
    public void scaleDown(boolean animation)
    {
        // An animated shrink already running is not restarted; an instant call always proceeds.
        if(animation && m_ScaleDownAnimator!= null)
            return;
        m_ScaleDownAnimator = null;
        m_ScaleUpAnimator = null;
        if(animation)
        {
            final ViewPropertyAnimator animator = animate();
            animator.withEndAction(new Runnable()
            {
                @Override
                public void run()
                {
                    onScaleDownAnimationCompleted(animator);
                }
            });
            // A 100 ms shrink to the stored ratio, which is still 0 until a down has been
            // dispatched.
            animator.scaleX(getScaleRatic()).scaleY(getScaleRatic()).setDuration(100);
            animator.start();
            m_ScaleDownAnimator = animator;
        }
        else
        {
        	setScaleX(0.9f);
        	setScaleY(0.9f);
        }
    }
    
    
    /** Scale up with or without animation. */
    public void scaleUp(boolean animation)
    {
        if(animation && m_ScaleUpAnimator!= null)
            return;
        m_ScaleDownAnimator = null;
        m_ScaleUpAnimator = null;
        if(animation)
        {
            final ViewPropertyAnimator animator = animate();
            animator.withEndAction(new Runnable()
            {
                @Override
                public void run()
                {
                    // Clears the marker only if no later call replaced it.
                    if(m_ScaleUpAnimator == animator)
                        m_ScaleUpAnimator = null;
                }
            });
            animator.scaleX(1).scaleY(1).setDuration(100);
            animator.start();
            m_ScaleUpAnimator = animator;
        }
        else
        {
            setScaleX(1);
            setScaleY(1);
        }
    }
    
    
    /** Set as enable/disable. */
    @Override
    public void setEnabled(boolean enabled)
    {
        if(!enabled)
        {
            m_IsPressed = false;
            // If a shrink is animating, its completion handler grows the button back, since the
            // view will then be disabled; otherwise grow now.
            if(!isScalingDown())
                scaleUp(true);
        }
        super.setEnabled(enabled);
    }
    
    
    /** Set image rotation with UI rotation instance. */
    public void setImageRotation(UIRotation rotation)
    {
        if(m_ImageRotation == rotation)
            return;
        m_ImageRotation = rotation;
        invalidate();
    }
    
    
    /** Set delegate pressed state. */
    public void setIsDelegatePressed(boolean pressed)
    {
        m_IsDelegatePressed = pressed;
    }
    
    
    // Private members
    private UIRotation m_ImageRotation;
    private boolean m_IsDelegatePressed;
    private boolean m_IsPressed;
    private ViewPropertyAnimator m_ScaleDownAnimator;
    private ViewPropertyAnimator m_ScaleUpAnimator;
}
