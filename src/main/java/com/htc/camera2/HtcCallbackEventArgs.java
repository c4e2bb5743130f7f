package com.htc.camera2;

import com.htc.camera2.event.EventArgs;

/**
 * Event data of HTC camera callback: callback type and its two arguments.
 */
public class HtcCallbackEventArgs extends EventArgs
{
	/**
	 * Callback type.
	 */
	public final int type;
	/**
	 * First argument.
	 */
	public final int arg1;
	/**
	 * Second argument.
	 */
	public final int arg2;


	/**
	 * Initialize new HtcCallbackEventArgs instance.
	 * @param type Callback type.
	 * @param arg1 First argument.
	 * @param arg2 Second argument.
	 */
	public HtcCallbackEventArgs(int type, int arg1, int arg2)
	{
		this.type = type;
		this.arg1 = arg1;
		this.arg2 = arg2;
	}
}
