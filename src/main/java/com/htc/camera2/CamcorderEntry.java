/*
 * Adds nothing to HTCCamera; it is a separately named subclass of that activity.
 */
package com.htc.camera2;

public class CamcorderEntry extends HTCCamera {
}
