/*
 * Chooses whether tracking follows a general object or a face.
 */
package com.htc.camera2;

public enum ObjectTrackingMode {
    Object, Face;
}
