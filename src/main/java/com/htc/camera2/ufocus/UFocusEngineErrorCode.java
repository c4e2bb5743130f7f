/*
 * Reduces engine result codes to two outcomes: zero is NO_ERROR, and anything else is ERROR, which
 * carries a message string id.
 */
package com.htc.camera2.ufocus;

import com.htc.camera2.R;

public enum UFocusEngineErrorCode {
	//Basic error code
	NO_ERROR(0), ERROR(-2147483648,R.string.ufocus_cannot_find_subject); //1<<31

    public final int code;
    public final int stringId;

	UFocusEngineErrorCode(int Code){
		code = Code;
		// A string id of -1 marks a code with no message.
		stringId = -1;
    }

    
	UFocusEngineErrorCode(int Code, int String){
		code = Code;
		stringId = String;
    }
    public static UFocusEngineErrorCode findMatchingCode(int errorCode) {
	
		// Any non-zero code maps to ERROR, not just the minimum int.
		return (errorCode == NO_ERROR.code) ? NO_ERROR : ERROR;
	}
}
