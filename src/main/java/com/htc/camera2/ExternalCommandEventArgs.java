package com.htc.camera2;

import android.util.Log;

import com.htc.camera2.event.SingleHandlerEventArgs;

public class ExternalCommandEventArgs extends SingleHandlerEventArgs
{
	/**
	 * Unique ID of external command.
	 */
	public final String id;
	/**
	 * External command.
	 */
	public final String command;
	/**
	 * External command arguments.
	 */
	public final String[] arguments;
	
	/**
	 * Initialize new ExternalCommandEventArgs instance.
	 * @param id Unique ID of external command.
	 * @param command External command.
	 * @param args External command arguments.
	 */
	public ExternalCommandEventArgs(String id, String command, String[] args)
	{
		this.id = id;
		// command is never null, and a missing command becomes "".
		this.command = (command != null) ? command : "";
		// The array is cloned, so later changes to the caller's array do not show here.
		this.arguments = (args != null) ? args.clone() : new String[]{};
	}
	
	/**
	 * Post command response to caller.
	 * @param tag Tag.
	 * @param response Response.
	 */
	public final void response(String tag, String response)
	{
		if (tag == null)
			tag = "";
		// The response is emitted only as a debug log line tagged "ExternalCommandResponse",
		// formatted as {{id}}{{tag}}response.
		Log.d("ExternalCommandResponse", "{{" + id + "}}{{" + tag + "}}" + response);
	}
}
