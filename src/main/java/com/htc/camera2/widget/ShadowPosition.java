/*
 * Shadow placement options: none, centre, or one of four sides.
 */
package com.htc.camera2.widget;

public enum ShadowPosition
{
	None,
	Center,
	Left,
	Top,
	Right,
	Bottom,
}
