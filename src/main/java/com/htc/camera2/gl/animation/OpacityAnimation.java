/*
 * Fades a model's opacity linearly from a source value to a target value as the animation's
 * progress runs from 0 to 1.
 */
package com.htc.camera2.gl.animation;

import com.htc.camera2.gl.ModelBase;

public class OpacityAnimation extends ModelAnimation {
	private float m_ActualSourceOpacity;
	private Float m_SourceOpacity;
	private float m_TargetOpacity;
	
	public OpacityAnimation(ModelBase model, Float sourceOpacity, float targetOpacity) {
		super(model);
		m_SourceOpacity = sourceOpacity;
		m_TargetOpacity = targetOpacity;
	}
	
	@Override
	protected void onStarted() {
		super.onStarted();
		// A null source means starting from the model's opacity at start time, not at
		// construction.
		if(m_SourceOpacity == null)
			m_ActualSourceOpacity = this.getModel().getOpacity();
		else {
			m_ActualSourceOpacity = m_SourceOpacity.floatValue();
			this.getModel().setOpacity(m_ActualSourceOpacity);
		}
	}
	
	@Override
	protected void onUpdate(ModelBase model, long duration, long time, float progress) {
		// Source 0.2, target 1, progress 0.5 gives 0.2 + 0.8 × 0.5 = 0.6.
		float opacity = m_ActualSourceOpacity + (m_TargetOpacity - m_ActualSourceOpacity) * progress;
		model.setOpacity(opacity);
	}
}
