/*
 * Photo booth pattern with two-by-two constants, left out of the supported list on MTK platforms.
 */
package com.htc.camera2.photopattern;

public class SquarePhotoBoothPattern extends UniFormPattern
{

	public SquarePhotoBoothPattern()
	{
		super("SquarePhotoBoothPattern");
	}

	private final int NUMBEROFROW = 2;

	private final int NUMBEROFCOL = 2;


}
