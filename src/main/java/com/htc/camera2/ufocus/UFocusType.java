/*
 * Distinguishes single-lens from dual-lens UFocus capture.
 */
package com.htc.camera2.ufocus;

public enum UFocusType {
	SingleLens,
	DualLens;
}
