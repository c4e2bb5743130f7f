/*
 * Capture progress of a panorama frame: unavailable, ready, or captured.
 */
package com.htc.camera2.panorama;

enum PanoramaFrameState
{
	Unavailable,
	ReadyToCapture,
	Captured
}
