package com.htc.camera2.splitcapture;

/**
 * Three vertical positions a control can take: Bottom, Center or Top.
 */
enum SplitPhotoUI$ControlPosition {

	Bottom, Center, Top
}
