/*
 * Lifecycle states of the camera menu, including icon dragging and closing.
 */
package com.htc.camera2.component;

enum CameraMenuUI$MenuState {
	OPEN, DRAGGING, CLOSED, CLOSING
}
