/*
 * Three recording phases for slow-motion video: ready, started, stopped.
 */
package com.htc.camera2.slowmotionvideo;

public enum SlowmotionVideoRecordingState {
	Ready,
	Started,
	Stopped
}
