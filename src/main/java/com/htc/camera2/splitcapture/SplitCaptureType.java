package com.htc.camera2.splitcapture;

/**
 * Enumeration data for split-capture types.
 */
public enum SplitCaptureType {
	/**
	 * Split photo to top and bottom parts.
	 */
	SplitPhoto,
    /**
     * The split video types differ only in recording length, six or fifteen seconds.
     */
    SplitVideo_6_Seconds,
    SplitVideo_15_Seconds,
	/**
	 * Dual camera split-capture
	 */
	DualCamera,

	/**
	 * Split photo to top and bottom parts with dual camera.
	 */
	SplitDualCamera,
	/**
	 * Human joint capture.
	 */
	HumanJointCapture,
}
