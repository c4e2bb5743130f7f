/*
 * Photo booth pattern whose private constants give one row and four columns.
 */
package com.htc.camera2.photopattern;

public class FilmPhotoBoothPattern extends UniFormPattern
{

	public FilmPhotoBoothPattern()
	{
		super("FlimPhotoBoothPattern");
	}

	private final int NUMBEROFROW = 1;

	private final int NUMBEROFCOL = 4;

}
