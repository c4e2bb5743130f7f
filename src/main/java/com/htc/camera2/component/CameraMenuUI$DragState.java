/*
 * Drag phases of a menu icon; the page adapter special-cases DROP_TO_DELETE.
 */
package com.htc.camera2.component;

// drag/reorder
enum CameraMenuUI$DragState {
	DROP_TO_REORDER,
	DROP_TO_DELETE,
	DRAG_TO_REORDER
}
