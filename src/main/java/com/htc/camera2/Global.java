/*
 * Package-private enum of request codes; each constant differs only by its ordinal.
 */
package com.htc.camera2;

public class Global {

	enum REQUEST_CODE
	{
	 INTENT_ALBUM_RESULT,
	 REQUEST_CODE_CROP_MSG,
	 SCENE_SELECTOR_RESULT,
	 ;
	}
	
}
