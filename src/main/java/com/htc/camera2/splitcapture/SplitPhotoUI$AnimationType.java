package com.htc.camera2.splitcapture;

/**
 * Panel animation types. With None, a panel rebuild draws once and leaves the animation buffers
 * untouched.
 */
enum SplitPhotoUI$AnimationType {

	None, MoveToRight, MoveToLeft, ExchangeLeftRight
}
