package com.htc.camera2.burst;

/**
 * Auto-burst state.
 */
public enum AutoBurstState
{
	/// Start capturing.
	Capturing("contiburst-capturing"),
	/// Done capturing.
	Done("contiburst-done");
	
	
	/// Parameter value.
	public String parameterValue;
	
	
	// constructor
	AutoBurstState(String paramValue)
	{
		// Value written to the "contiburst-state" camera parameter.
		this.parameterValue = paramValue;
	}
};
