/*
 * Names two positions, Primary and Secondary, with no fields or methods.
 */
package com.htc.camera2.splitcapture;

public enum SplitPhotoUI$SplitPosition
{
    Primary,
    Secondary
}
