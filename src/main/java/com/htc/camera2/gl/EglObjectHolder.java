/*
 * Holds a weak reference to one registered EglObject, plus links to neighbouring holders.
 */
package com.htc.camera2.gl;

import java.lang.ref.WeakReference;

/**
 * Internally-used EGL object holder.
 */
final class EglObjectHolder{
	public EglObjectHolder nextHolder;
	public EglObjectHolder prevHolder;
	public WeakReference<EglObject> target;
}
