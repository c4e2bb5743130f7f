package com.htc.camera2.input;

import android.view.KeyEvent;

import com.htc.camera2.event.SingleHandlerEventArgs;

/**
 * Represents event argument of which contains information of {@linkplain KeyEvent}.
 */
public class KeyEventArgs extends SingleHandlerEventArgs {
	
	/**
	 * Initialize new {@linkplain KeyEventArgs} instance.
	 * @param evt Event data.
	 */
	public KeyEventArgs(KeyEvent evt) {
		this.keyEvent = evt;
		if(evt != null) {
			this.keyCode = evt.getKeyCode();
			this.repeatCount = evt.getRepeatCount();
		}
		else {
			// A null event gives key code -1 and repeat count 0, so handlers can read the fields
			// without checking for null first.
			this.keyCode = -1;
			this.repeatCount = 0;
		}
	}
	
	
	/**
	 * Get key code.
	 */
	public final int keyCode;
	/**
	 * Get event data.
	 */
	public final KeyEvent keyEvent;
	/**
	 * Get repeat count.
	 */
	public final int repeatCount;
	
}
