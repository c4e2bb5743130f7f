/*
 * Empty subclass of HTCCamera; it declares no members of its own.
 */
package com.htc.camera2;

public class CameraEntry extends HTCCamera
{
}
