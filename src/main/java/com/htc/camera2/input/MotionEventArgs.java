package com.htc.camera2.input;

import android.view.MotionEvent;

import com.htc.camera2.event.SingleHandlerEventArgs;

/**
 * Represents event argument of which contains information of {@linkplain MotionEvent}.
 */
public class MotionEventArgs extends SingleHandlerEventArgs {
	
	/**
	 * Initialize new {@linkplain MotionEventArgs} instance.
	 * @param evt Event data.
	 */
	public MotionEventArgs(MotionEvent evt) {
		// A null event is rejected, not defaulted, because the action and both coordinates can
		// only be read from a real event.
		if(evt == null)
			throw new IllegalArgumentException();
		this.motionEvent = evt;
		// getAction() keeps the pointer index bits of multi-touch actions, and getX()/getY() give
		// the first pointer's position.
		this.action = evt.getAction();
		this.x = evt.getX();
		this.y = evt.getY();
	}
	
	
	/**
	 * Get the kind of action performed.
	 */
	public final int action;
	/**
	 * Get event data.
	 */
	public final MotionEvent motionEvent;
	/**
	 * The X coordinate of this event.
	 */
	public final float x;
	/**
	 * The Y coordinate of this event.
	 */
	public final float y;
	
}
