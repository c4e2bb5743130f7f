package com.htc.camera2;

import android.content.Intent;

import com.htc.camera2.base.EventArgs;

public class IntentEventArgs extends EventArgs
{
	/**
	 * The Intent of the event.
	 */
	public final Intent intent;
	
	
	/**
	 * Initialize new IntentEventArgs instance.
	 * @param intent Intent.
	 */
	public IntentEventArgs(Intent intent)
	{
		super();
		// Stored as given; a null intent is not rejected.
		this.intent = intent;
	}
}
