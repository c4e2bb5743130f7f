package com.htc.camera2;

/**
 * A mutable holder, letting a value be replaced through a shared reference.
 */
public final class Reference<T> {
	// Changeable target object.
	public T target;
	
	// Create new reference object with null target object.
	public Reference() {
	}
	// Create new reference object with given target object.
	public Reference(T target) {
		this.target = target;
	}
}
