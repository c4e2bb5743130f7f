package com.htc.camera2.splitcapture;

/**
 * Animation states for GL drawing. A panel rebuild sets DrawOnce or Preparing, and closing the UI
 * during review sets NotDraw.
 */
enum SplitPhotoUI$AnimationState {

	Draw, DrawOnce, NotDraw, Preparing, Prepared, Start, Stop
}
