package com.htc.camera2.photopattern;

/**
 * Base class of uniform-like patterns.
 */
public abstract class UniFormPattern extends PhotoBoothPattern
{

	/**
	 *Construct an this UniFormPattern object.
	 *@param name - The name of to be created PhotoBoothPattern.
	 */
	protected UniFormPattern( String name)
	{
		super(name);
	}	
	
	/**
	 * These fields are private. Same-named fields in subclasses are separate copies and do not
	 * replace these values.
	 */
	private final int NUMBEROFROW = 1;

	private final int NUMBEROFCOL = 1;

	@SuppressWarnings("unused")
	private final float  SCALERATE = (float) 0.5;
	
	@SuppressWarnings("unused")
	private boolean mNeedToscale=true;
}
