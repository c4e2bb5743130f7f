package com.htc.camera2.io;

/**
 * Represents result of file save operation.
 */
public enum FileSaveResult {
	/** Succeeded **/
	SUCCEEDED,
	/** Unknown error **/
	UNKNOWN_ERROR,
	/** Not enough storage space **/
	NO_ENOUGH_STORAGE;
}
