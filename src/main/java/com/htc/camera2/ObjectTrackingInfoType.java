/*
 * Kinds of tracked target: face, off-screen face, or object.
 */
package com.htc.camera2;

public enum ObjectTrackingInfoType {
    Face, FaceOutSideScreen, Object;
}
