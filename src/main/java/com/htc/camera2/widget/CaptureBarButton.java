/*
 * Draws a capture-bar button whose background and icon change size while touched and go back on
 * release, with an optional color-multiply tint over the icon while pressed. Touch, visibility and
 * enable changes call the public scale and cancel methods. These only set a state, a start scale
 * and a start time, then invalidate. The animation itself runs inside draw: each frame, the
 * prepare methods work out the scale from the nanoTime elapsed, centre the drawable in the view
 * and invalidate again until the 60 ms span is over. Background and icon each keep their own
 * state, start scale and start time.
 */
package com.htc.camera2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A button view class which has scaling animation and color multiplication
 * when user press/release the button.<br/>
 * It is designed for capture bar in camera UI.
 */
public class CaptureBarButton extends View
{
	// Constructor
	public CaptureBarButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
	
	
	/** Cancel scaling background. */
	public final void cancelBackgroundScaling()
    {
        // Defaults to an animated return to normal size.
        cancelBackgroundScaling(true);
    }
	
	/** Cancel scaling background. */
    public final void cancelBackgroundScaling(boolean animation)
    {
        // Idle needs nothing. An animated cancel while already shrinking leaves that animation
        // running, but an instant cancel still snaps it to rest.
        switch (m_BackgroundScalingState)
        {
            case BACKGROUND_SCALING_STATE_IDLE:
                return;
            case BACKGROUND_SCALING_STATE_SCALING_DOWN:
                if (animation)
                    return;
                break;
        } // switch
        if (animation)
        {
            // make sure the background scaling down makes sense by adjusting
            // background scale standard
            if (m_BackgroundScalingState == BACKGROUND_SCALING_STATE_SCALING_UP && m_BackgroundScale == 1.0f)
                m_BackgroundScale = BACKGROUND_SCALE_UP;
            // With the bump above, a tap whose grow never drew a frame still shows a 1.3 to 1.0
            // shrink. Otherwise the shrink starts from the last drawn scale, e.g. 1.15 runs to 1.0
            // over 60 ms.
            m_BackgroundStartScaling = m_BackgroundScale;
            m_BackgroundScalingState = BACKGROUND_SCALING_STATE_SCALING_DOWN;
            // Restarting the clock makes prepareBackgroundDrawable measure elapsed time from this
            // call.
            m_BackgroundScalingStartTime = System.nanoTime();
        }
        else
        {
            // Without animation the background snaps straight to rest, and the invalidate below
            // redraws it at intrinsic size.
            m_BackgroundStartScaling = 1.0f;
            m_BackgroundScale = 1.0f;
            m_BackgroundScalingState = BACKGROUND_SCALING_STATE_IDLE;
        }
        invalidate();
    }

    /** Cancel scaling icon. */
	public final void cancelIconScaling()
    {
        cancelIconScaling(true);
    }
    
    /** Cancel scaling icon. */
    public final void cancelIconScaling(boolean animation)
    {
        // Returns early when the icon is idle or already heading back to 1.0 in the current mode:
        // with m_ScaleUpIcon set that return trip is SCALING_DOWN, otherwise it is SCALING_UP. A
        // settled icon falls through and starts its return.
        switch (m_IconScalingState)
        {
            case ICON_SCALING_STATE_IDLE:
                return;
            case ICON_SCALING_STATE_SCALING_DOWN:
                if (m_ScaleUpIcon && animation)
                    return;
                break;
            case ICON_SCALING_STATE_SCALING_UP:
                if (!m_ScaleUpIcon && animation)
                    return;
                break;
        } // switch
        if (animation)
        {
            // In shrink-on-press mode the press took the icon toward 0.8, so release animates up
            // from the current scale to 1.0.
            if (!m_ScaleUpIcon)
            {
                m_IconStartScaling = m_IconScale;
                m_IconScalingState = ICON_SCALING_STATE_SCALING_UP;
                m_IconScalingStartTime = System.nanoTime();
            }
            else
            {
                // make sure the icon scaling down makes sense by adjusting
                // icon scale standard
                if (m_IconScalingState == ICON_SCALING_STATE_SCALING_UP && m_IconScale == 1.0f)
                    m_IconScale = ICON_SCALE_UP;
                // In grow-on-press mode release animates down from the current scale to 1.0; the
                // scale was bumped to 1.3 above if no grow frame was drawn.
                m_IconStartScaling = m_IconScale;
                m_IconScalingState = ICON_SCALING_STATE_SCALING_DOWN;
                m_IconScalingStartTime = System.nanoTime();
            }
        }
        else
        {
            // Snap to rest without animation.
            m_IconStartScaling = 1.0f;
            m_IconScale = 1.0f;
            m_IconScalingState = ICON_SCALING_STATE_IDLE;
        }
        invalidate();
    }
    
    
    /** Dispatch the Touch event before the event is dispatched to the child. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // A disabled button still forwards to the base dispatch and reports the event as handled,
        // without changing pressed state or scale.
        boolean handled = true;
        if (isEnabled())
        {
            int x = (int)event.getX();
            int y = (int)event.getY();
            // Any event outside the view, including a move that drags off it, releases the button
            // and returns false. A coordinate equal to the width or height still counts as inside.
            if (x < 0 || x > getWidth() || y < 0 || y > getHeight())
            {
                if (m_IsAutoScalingEnabled)
                {
                    cancelBackgroundScaling();
                    cancelIconScaling();
                }
                m_IsPressed = false;
                handled = false;
            }
            else
            {
                // Moves inside the view change nothing; only down starts the press animations, and
                // only up or cancel ends them.
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        if (m_IsAutoScalingEnabled)
                        {
                            scaleUpBackground();
                            scaleUpIcon();
                        }
                        m_IsPressed = true;
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                    {
                        if (m_IsAutoScalingEnabled)
                        {
                            cancelBackgroundScaling();
                            cancelIconScaling();
                        }
                        m_IsPressed = false;
                        break;
                    }
                } // switch
            }
        }
        // The base dispatch runs for every event, but its result is ignored in favour of handled.
        super.dispatchTouchEvent(event);
        return handled;
    }


    /** Draw something on the Canvas. */
    @Override
    public void draw(Canvas canvas)
    {
        // draw background
        Drawable background = getBackground();
        // The base draw is not called, so the background is sized by prepareBackgroundDrawable
        // instead of being stretched to the view.
        if (background != null)
        {
            prepareBackgroundDrawable(background);
            background.draw(canvas);
        }

        // draw static icon
        if (m_StaticIconDrawable != null)
        {
            // The static icon is never scaled: it is centred at intrinsic size, e.g. a 48x48 icon
            // in a 100x100 view gets bounds 26,26 to 74,74.
            int width = getWidth();
            int height = getHeight();
            int iconWidth = m_StaticIconDrawable.getIntrinsicWidth();
            int iconHeight = m_StaticIconDrawable.getIntrinsicHeight();
            int left = (width - iconWidth) / 2;
            int top = (height - iconHeight) / 2;
            m_StaticIconDrawable.setBounds(left, top, left + iconWidth, top + iconHeight);
            m_StaticIconDrawable.draw(canvas);
        }
        
        // draw capture icon with ripple (scaling and tinting)
        if (m_IconDrawable != null)
        {
            // Sizing the icon also advances its animation and may request the next frame.
            prepareIconDrawable(m_IconDrawable);
            // The tint is drawn only while pressed with auto color on. The renderer gets the icon
            // bounds just set and a callback that draws the icon.
            if (m_IsPressed && m_IsAutoColorOn)
            {
                // tint icon drawable with color overlay
            	ColorMultiplyRenderer.render(getContext(), canvas, new RectF(m_IconDrawable.getBounds()), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        m_IconDrawable.draw(canvas);
                    }
                });
            }
            else
                m_IconDrawable.draw(canvas);
        }
    }


    /** Hook onVisibilityChanged() to turn off capture ripple if needed. */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        // Only INVISIBLE while pressed triggers the release. The cancel calls redraw on their own
        // when an animation is active, and the extra invalidate removes the pressed tint.
        if (visibility == View.INVISIBLE && m_IsPressed)
        {
            m_IsPressed = false;
            if (m_IsAutoScalingEnabled)
            {
                cancelBackgroundScaling();
                cancelIconScaling();
            }
            if (m_IsAutoColorOn)
                invalidate();
        }
        super.onVisibilityChanged(changedView, visibility);
    }


    // Drawing preparation of background
    private void prepareBackgroundDrawable(Drawable drawable)
    {
        // Called from draw each frame. It advances the background animation from the elapsed time,
        // switches state once 60 ms have passed, and centres the drawable at its intrinsic size
        // times the current scale.
        int newWidth;
        int newHeight;
        switch (m_BackgroundScalingState)
        {
            case BACKGROUND_SCALING_STATE_SCALING_DOWN: // scaling down
            {
                long timeElapsed = System.nanoTime() - m_BackgroundScalingStartTime;
                if (timeElapsed < BACKGROUND_SCALING_TIME)
                {
                    // Linear interpolation from the start scale down to 1.0. For example, starting
                    // at 1.3, after 30 ms of 60 the scale is 1.3 - 0.3 * 0.5 = 1.15; invalidate
                    // keeps frames coming until the time is up.
                    m_BackgroundScale = m_BackgroundStartScaling - (m_BackgroundStartScaling - 1.0f) * timeElapsed
                        / (float)BACKGROUND_SCALING_TIME;
                    invalidate();
                }
                else
                {
                    // Past the time the formula would go below 1.0, so the scale is pinned and the
                    // state goes idle.
                    m_BackgroundScale = 1.0f;
                    m_BackgroundScalingState = BACKGROUND_SCALING_STATE_IDLE;
                }
                // Sizes are truncated to whole pixels by the int cast.
                newWidth = (int)(drawable.getIntrinsicWidth() * m_BackgroundScale);
                newHeight = (int)(drawable.getIntrinsicHeight() * m_BackgroundScale);
                break;
            }
            case BACKGROUND_SCALING_STATE_SCALING_UP: // scaling up
            {
                long timeElapsed = System.nanoTime() - m_BackgroundScalingStartTime;
                if (timeElapsed < BACKGROUND_SCALING_TIME)
                {
                    // Linear interpolation from the start scale up to 1.3. A grow resumed from
                    // 1.15 covers only the remaining 0.15 but still takes the full 60 ms.
                    m_BackgroundScale = m_BackgroundStartScaling + (BACKGROUND_SCALE_UP - m_BackgroundStartScaling)
                        * timeElapsed / (float)BACKGROUND_SCALING_TIME;
                    invalidate();
                }
                else
                {
                    // Past the time the scale is pinned at 1.3 and the state becomes SCALED_UP,
                    // which holds the size without requesting more frames.
                    m_BackgroundScale = BACKGROUND_SCALE_UP;
                    m_BackgroundScalingState = BACKGROUND_SCALING_STATE_SCALED_UP;
                }
                newWidth = (int)(drawable.getIntrinsicWidth() * m_BackgroundScale);
                newHeight = (int)(drawable.getIntrinsicHeight() * m_BackgroundScale);
                break;
            }
            case BACKGROUND_SCALING_STATE_SCALED_UP: // scaled up
            {
                // Held at 1.3 until a cancel starts the shrink.
                newWidth = (int)(drawable.getIntrinsicWidth() * BACKGROUND_SCALE_UP);
                newHeight = (int)(drawable.getIntrinsicHeight() * BACKGROUND_SCALE_UP);
                break;
            }
            default: // none
            {
                newWidth = drawable.getIntrinsicWidth();
                newHeight = drawable.getIntrinsicHeight();
                break;
            }
        } // switch
        // set bounds
        int actualWidth = getWidth();
        int actualHeight = getHeight();
        // Centring uses integer division. A scaled drawable larger than the view gets negative
        // left and top and extends past its edges; e.g. 130 wide in a 120-pixel view gives left
        // -5.
        int left = ((actualWidth - newWidth) / 2);
        int top = ((actualHeight - newHeight) / 2);
        drawable.setBounds(left, top, left + newWidth, top + newHeight);
    }
    
    // Drawing preparation of icon
    private void prepareIconDrawable(Drawable drawable)
    {
        // Same frame-driven scheme as the background, but the direction of each state depends on
        // m_ScaleUpIcon. With it set, SCALING_UP grows toward 1.3 and SCALING_DOWN returns to 1.0;
        // without it, SCALING_DOWN shrinks toward 0.8 and SCALING_UP returns to 1.0.
        int newWidth;
        int newHeight;
        switch (m_IconScalingState)
        {
            case ICON_SCALING_STATE_SCALING_DOWN: // scaling down
            {
                if (!m_ScaleUpIcon)
                {
                    long timeElapsed = System.nanoTime() - m_IconScalingStartTime;
                    if (timeElapsed < ICON_SCALING_TIME)
                    {
                        // Shrink toward 0.8; e.g. from 1.0, after 30 ms the scale is 1.0 - 0.2 *
                        // 0.5 = 0.9.
                        m_IconScale = m_IconStartScaling - (m_IconStartScaling - ICON_SCALE_DOWN) * timeElapsed
                            / (float)ICON_SCALING_TIME;
                        invalidate();
                    }
                    else
                    {
                        // The shrink ends in the settled state, not idle, so the icon stays small
                        // until released.
                        m_IconScale = ICON_SCALE_DOWN;
                        m_IconScalingState = ICON_SCALING_STATE_SCALED_DOWN;
                    }
                    newWidth = (int)(drawable.getIntrinsicWidth() * m_IconScale);
                    newHeight = (int)(drawable.getIntrinsicHeight() * m_IconScale);
                }
                else
                {
                    long timeElapsed = System.nanoTime() - m_IconScalingStartTime;
                    if (timeElapsed < ICON_SCALING_TIME)
                    {
                        // Return from a grown scale to 1.0, ending idle.
                        m_IconScale = m_IconStartScaling - (m_IconStartScaling - 1.0f) * timeElapsed
                            / (float)ICON_SCALING_TIME;
                        invalidate();
                    }
                    else
                    {
                        m_IconScale = 1.0f;
                        m_IconScalingState = ICON_SCALING_STATE_IDLE;
                    }
                    newWidth = (int)(drawable.getIntrinsicWidth() * m_IconScale);
                    newHeight = (int)(drawable.getIntrinsicHeight() * m_IconScale);
                }
                break;
            }
            case ICON_SCALING_STATE_SCALING_UP: // scaling up
            {
                if (!m_ScaleUpIcon)
                {
                    long timeElapsed = System.nanoTime() - m_IconScalingStartTime;
                    if (timeElapsed < ICON_SCALING_TIME)
                    {
                        // Return from the shrunk scale up to 1.0, ending idle.
                        m_IconScale = m_IconStartScaling + (1.0f - m_IconStartScaling) * timeElapsed
                            / (float)ICON_SCALING_TIME;
                        invalidate();
                    }
                    else
                    {
                        m_IconScale = 1.0f;
                        m_IconScalingState = ICON_SCALING_STATE_IDLE;
                    }
                    newWidth = (int)(drawable.getIntrinsicWidth() * m_IconScale);
                    newHeight = (int)(drawable.getIntrinsicHeight() * m_IconScale);
                }
                else
                {
                    long timeElapsed = System.nanoTime() - m_IconScalingStartTime;
                    if (timeElapsed < ICON_SCALING_TIME)
                    {
                        m_IconScale = m_IconStartScaling + (ICON_SCALE_UP - m_IconStartScaling) * timeElapsed
                            / (float)ICON_SCALING_TIME;
                        invalidate();
                    }
                    else
                    {
                        // The grow ends held at 1.3 in the settled state.
                        m_IconScale = ICON_SCALE_UP;
                        m_IconScalingState = ICON_SCALING_STATE_SCALED_UP;
                    }
                    newWidth = (int)(drawable.getIntrinsicWidth() * m_IconScale);
                    newHeight = (int)(drawable.getIntrinsicHeight() * m_IconScale);
                }
                break;
            }
            // SCALED_DOWN and SCALED_UP have the same value, so this one case covers both settled
            // states and m_ScaleUpIcon picks the size held.
            case ICON_SCALING_STATE_SCALED_DOWN: // scaled down (or scaled up)
            {
                if (!m_ScaleUpIcon)
                {
                    newWidth = (int)(drawable.getIntrinsicWidth() * ICON_SCALE_DOWN);
                    newHeight = (int)(drawable.getIntrinsicHeight() * ICON_SCALE_DOWN);
                }
                else
                {
                    newWidth = (int)(drawable.getIntrinsicWidth() * ICON_SCALE_UP);
                    newHeight = (int)(drawable.getIntrinsicHeight() * ICON_SCALE_UP);
                }
                break;
            }
            default: // none
            {
                newWidth = drawable.getIntrinsicWidth();
                newHeight = drawable.getIntrinsicHeight();
                break;
            }
        } // switch
        // set bounds
        int actualWidth = getWidth();
        int actualHeight = getHeight();
        int left = (actualWidth - newWidth) / 2;
        int top = (actualHeight - newHeight) / 2;
        drawable.setBounds(left, top, left + newWidth, top + newHeight);
    }
    
    
    /** Scale up icon. */
    public final void scaleUpIcon()
    {
        // Puts the icon into grow-on-press mode for this and every later press, since this is the
        // only place the flag is set.
        m_ScaleUpIcon = true;
        // Only idle or shrinking states start a grow. Growing or settled states are left alone, so
        // repeated calls don't restart the animation.
        switch (m_IconScalingState)
        {
            case ICON_SCALING_STATE_IDLE: // none
            {
                m_IconScalingStartTime = System.nanoTime();
                m_IconScalingState = ICON_SCALING_STATE_SCALING_UP;
                m_IconStartScaling = 1.0f;
                invalidate();
                break;
            }
            case ICON_SCALING_STATE_SCALING_DOWN: // scaling down
            {
                m_IconScalingStartTime = System.nanoTime();
                m_IconScalingState = ICON_SCALING_STATE_SCALING_UP;
                // Starting from the current scale avoids a jump when pressed again mid-return.
                m_IconStartScaling = m_IconScale;
                invalidate();
                break;
            }
        }
    }
    
    /** Scale up background. */
    public final void scaleUpBackground()
    {
        // Only an idle or shrinking background starts a grow; a repeated down while growing or
        // fully grown keeps the running timeline.
        switch (m_BackgroundScalingState)
        {
            case BACKGROUND_SCALING_STATE_IDLE: // none
            {
                m_BackgroundScalingStartTime = System.nanoTime();
                m_BackgroundScalingState = BACKGROUND_SCALING_STATE_SCALING_UP;
                m_BackgroundStartScaling = 1.0f;
                invalidate();
                break;
            }
            case BACKGROUND_SCALING_STATE_SCALING_DOWN: // scaling down
            {
                m_BackgroundScalingStartTime = System.nanoTime();
                m_BackgroundScalingState = BACKGROUND_SCALING_STATE_SCALING_UP;
                m_BackgroundStartScaling = m_BackgroundScale;
                invalidate();
                break;
            }
        }
    }

    
    /** Set as enable/disable auto color with ripple effect. */
    public final void setAutoColorOn(boolean autoColorOn)
    {
        // No change means no redraw. Otherwise a redraw is needed only while pressed, because the
        // tint is drawn only then.
        if (m_IsAutoColorOn == autoColorOn)
            return;
        m_IsAutoColorOn = autoColorOn;
        if (m_IsPressed)
            invalidate();
    }
    
    
    /** Set as enable/disable scaling up/down animation. */
    public final void setAutoScalingEnabled(boolean enable)
    {
        // Affects only later touch, visibility and enable handling; an animation already running
        // is neither stopped nor reset.
        m_IsAutoScalingEnabled = enable;
    }
    
    
    /** Set as enable/disable. */
    @Override
    public void setEnabled(boolean enabled)
    {
        // Disabling while pressed releases the button like an up event, because dispatchTouchEvent
        // ignores the up that would otherwise end the press once disabled.
        if(!enabled && m_IsPressed)
        {
            m_IsPressed = false;
            if (m_IsAutoScalingEnabled)
            {
                cancelBackgroundScaling();
                cancelIconScaling();
            }
            if(m_IsAutoColorOn)
                invalidate();
        }
        super.setEnabled(enabled);
    }
    
    
    /** Set icon drawable. */
    public final void setIcon(Drawable icon)
    {
        // Compared by reference, so passing the same instance skips the redraw.
        if (m_IconDrawable != icon)
        {
            m_IconDrawable = icon;
            invalidate();
        }
    }
    
    /** Set icon resource ID. */
    public final void setIconResource(int iconResId)
    {
        setIcon(getContext().getResources().getDrawable(iconResId));
    }


    /** Set static icon drawable. */
    public final void setStaticIcon(Drawable icon)
    {
        if (m_StaticIconDrawable != icon)
        {
            m_StaticIconDrawable = icon;
            invalidate();
        }
    }
    
    /** Sets static icon resource ID. */
    public final void setStaticIconResource(int iconResId)
    {
        setStaticIcon(getContext().getResources().getDrawable(iconResId));
    }


    // Private members
    private static final float BACKGROUND_SCALE_UP = 1.3f;
    /**
     * Background states: idle at 1.0, shrinking back to 1.0, growing to 1.3, and held at 1.3.
     */
    private static final int BACKGROUND_SCALING_STATE_IDLE = 0;
    private static final int BACKGROUND_SCALING_STATE_SCALED_UP = 3;
    private static final int BACKGROUND_SCALING_STATE_SCALING_DOWN = 1;
    private static final int BACKGROUND_SCALING_STATE_SCALING_UP = 2;
    /**
     * Animation length in nanoseconds, matching System.nanoTime differences: 60 ms.
     */
    private static final long BACKGROUND_SCALING_TIME = 60000000;
    private float m_BackgroundScale = 1.0f;
    private int m_BackgroundScalingState = BACKGROUND_SCALING_STATE_IDLE;
    private long m_BackgroundScalingStartTime;
    /**
     * Scale at the moment the current background animation began; interpolation runs from here to
     * the target.
     */
    private float m_BackgroundStartScaling;
    private Drawable m_IconDrawable;
    private boolean m_IsAutoColorOn = true;
    private boolean m_IsAutoScalingEnabled = true;
    /**
     * Set by an in-bounds down and cleared on release, drag-off, hide or disable; draw tints the
     * icon only while it is set.
     */
    private boolean m_IsPressed;
    private static final float ICON_SCALE_DOWN = 0.8f;
    private static final float ICON_SCALE_UP = 1.3f;
    private static final int ICON_SCALING_STATE_IDLE = 0;
    /**
     * Shares its value with SCALED_UP, so the settled state's size depends on m_ScaleUpIcon.
     */
    private static final int ICON_SCALING_STATE_SCALED_DOWN = 3;
    private static final int ICON_SCALING_STATE_SCALED_UP = 3;
    private static final int ICON_SCALING_STATE_SCALING_DOWN = 1;
    private static final int ICON_SCALING_STATE_SCALING_UP = 2;
    /**
     * Icon animation length in nanoseconds: 60 ms.
     */
    private static final long ICON_SCALING_TIME = 60000000;
    private float m_IconScale = 1.0f;
    private int m_IconScalingState = ICON_SCALING_STATE_IDLE;
    private long m_IconScalingStartTime;
    private float m_IconStartScaling;
    /**
     * Chooses grow-on-press (1.3) or shrink-on-press (0.8) behaviour for the icon states.
     */
    private boolean m_ScaleUpIcon = false;
    private Drawable m_StaticIconDrawable;
}
