package com.htc.camera2;

/**
 * Adds a recording duration cap to resolution lookup; null means there is no cap.
 */
public interface IVideoResolutionProvider extends IResolutionProvider
{
	/**
	 * Get recording limited duration.
	 * @return Limited duration, null if there is no duration limit.
	 */
	Duration getLimitedDuration();
}
