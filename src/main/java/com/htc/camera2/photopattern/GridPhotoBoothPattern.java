/*
 * Photo booth pattern whose private constants give two rows and two columns.
 */
package com.htc.camera2.photopattern;

public class GridPhotoBoothPattern extends UniFormPattern
{

	public GridPhotoBoothPattern()
	{
		super("GridPhotoBoothPattern");
	}

	private final int NUMBEROFROW = 2;

	private final int NUMBEROFCOL = 2;

}
