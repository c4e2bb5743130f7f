package com.htc.camera2.io;

/**
 * Storage state.
 */
public enum StorageState
{
	/**
	 * Unknown storage state.
	 */
	Unknown,
	/**
	 * Storage OK.
	 */
	OK,
	/**
	 * Storage no exist.
	 */
	NoStorage,
	/**
	 * Storage PC shared.
	 */
	Shared,
	/**
	 * Storage full.
	 */
	Full,
	/**
	 * Storage is read only mode.
	 */
	ReadOnly
}
