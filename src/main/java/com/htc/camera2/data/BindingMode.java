package com.htc.camera2.data;

/**
 * Data binding mode.
 */
public enum BindingMode
{
	/**
	 * one-way from source to target.
	 */
	ONE_WAY,
	/**
	 * one-way from target to source.
	 */
	ONE_WAY_TO_SOURCE,
	/**
	 * two-way between source and target.
	 */
	TWO_WAY,
};
