/*
 * Holds per-task data: a log id, a mirror flag and an orientation in degrees.
 */
package com.htc.camera2.processing;

public class ImageTaskInfo {
    public long id;
    public boolean isMirrorFlip;
    public int orientation;
}
