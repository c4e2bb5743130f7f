package com.htc.camera2;

/**
 * Enumerate bubble toast priority.
 */
public enum BubbleToastPriority
{
	Highest(0),
	High(3),
	Normal(5),
	Low(7),
	Lowest(10);
	
	// Constructor
	private BubbleToastPriority(int priatityValue)
	{
		this.priorityValue = priatityValue;
	}
	
	// Public fields
	/**
	 * Priority value.
	 */
	public final int priorityValue;
}
