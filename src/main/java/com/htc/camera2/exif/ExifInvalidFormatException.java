/*
 * Checked exception carrying a message for a malformed EXIF format.
 */
package com.htc.camera2.exif;

public class ExifInvalidFormatException extends Exception{
	public ExifInvalidFormatException(String meg){
		super(meg);
	}
}
