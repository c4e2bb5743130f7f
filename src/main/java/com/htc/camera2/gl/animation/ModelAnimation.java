/*
 * Base for animations that drive a ModelBase: the model must be non-null at construction, and each
 * update is forwarded with it to the four-argument onUpdate that subclasses implement.
 */
package com.htc.camera2.gl.animation;

import com.htc.camera2.gl.ModelBase;

/**
 * Model animation.
 */
public abstract class ModelAnimation extends Animation {
	private ModelBase m_Model;
	protected ModelAnimation(ModelBase model) {
		if(model == null)
			throw new IllegalArgumentException("No target model");
		m_Model = model;
	}
	
	public ModelBase getModel() {
		return m_Model;
	}
	
	@Override
	protected void onUpdate(long duration, long time, float progress) {
		this.onUpdate(m_Model, duration, time, progress);
	}
	
	protected abstract void onUpdate(ModelBase model, long duration, long time, float progress);
}
