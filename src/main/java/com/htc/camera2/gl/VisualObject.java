package com.htc.camera2.gl;

import android.annotation.SuppressLint;

import com.htc.camera2.ThreadDependencyObject;

/**
 * Visual object.
 */
@Deprecated
public abstract class VisualObject extends ThreadDependencyObject {
	
	
	private final float[] m_LastMvpMatrix = new float[16];
	
	
	/**
	 * onDraw is called directly here, which the WrongCall lint check would otherwise flag.
	 */
	@SuppressLint("WrongCall")
	final void internalDraw() {
		this.onDraw(m_LastMvpMatrix);
	}
	
	
	/**
	 * Called to draw object.
	 * @param mvpMatrix Model-View-Projection matrix.
	 */
	protected void onDraw(float[] mvpMatrix) {
		// nothing to do here
	}
}
