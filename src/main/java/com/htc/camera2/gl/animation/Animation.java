package com.htc.camera2.gl.animation;

import android.os.SystemClock;
import android.view.animation.Interpolator;

import com.htc.camera2.ThreadDependencyObject;

/**
 * Base class of animation. Means that all derived class must run on same thread with provided {@link AnimationManager} class.
 */
public abstract class Animation extends ThreadDependencyObject {
	/**
	 * Subclasses are created in the PREPARING state and configured there before start().
	 */
	protected Animation() { }

	private AnimationCallback m_Callback;
	private long m_Duration;
	private Interpolator m_Interpolator;
    private AnimationState m_State = AnimationState.PREPARING;
    private long m_StartTime;
    private long m_StartTimeOffset;
    private long m_ActualStartTime;
    /**
     * These links are owned by AnimationManager and are non-null only while the animation is in
     * its active list.
     */
    Animation nextAnimation;
    Animation prevAnimation;

	/**
	 * Cancel running animation.
	 */
	public void cancel() {
		this.threadAccessCheck();
		// Cancelling an idle animation does nothing and raises no callbacks.
		if(m_State == AnimationState.PREPARING)
			return;
        // The state is reset before the callbacks run, so a callback may call start() again
        // without hitting throwIfNotPreparing().
        m_State = AnimationState.PREPARING;
        AnimationManager.unregister(this);
		this.onCancelled();
		if(m_Callback != null)
			m_Callback.onCancelled(this);
	}

    /**
     * Get current state.
     * @return Animation state.
     */
	public AnimationState getState() {
    	return m_State;
    }
	
	/**
	 * Called when animation has been cancelled.
	 */
	protected void onCancelled() { }
	
	/**
	 * Called when animation has been started.
	 */
	protected void onStarted() { }
	
	/**
	 * Request animation to update status for specific current time.
	 * @param currentTime The current time for animation update.
	 * @return Current state.
	 */
    final AnimationState update(long currentTime) {
        long elapsedTime;
        switch (m_State) {
            case PREPARING:
                return AnimationState.PREPARING;
            case READY:
                // check start time
                elapsedTime = currentTime - m_StartTime;
                // A READY animation waits until m_StartTimeOffset ms have passed since start().
                if (elapsedTime < m_StartTimeOffset)
                    break;

                // start animation
                m_State = AnimationState.STARTED;
                // onStarted() or the callback may cancel or restart the animation, so the state is
                // checked again before the first update.
                this.onStarted();
                if (m_Callback != null)
                    m_Callback.onStarted(this);

                // test state
                if (m_State != AnimationState.STARTED)
                    break; // get out of case-stmt

                // fall through
            case STARTED:
            {
                // Time is measured from the actual start, which is start() plus the offset.
                elapsedTime = currentTime - m_ActualStartTime;
                // Progress is capped at 1, e.g. 50 ms of 200 gives 0.25 and 250 ms of 200 gives 1.
                float progress = (m_Duration > 0 ? Math.min(1, ((float) elapsedTime) / m_Duration) : 1);
                if (m_Interpolator != null)
                    progress = m_Interpolator.getInterpolation(progress);
                this.onUpdate(m_Duration, elapsedTime, progress);
                // The animation completes only if onUpdate() did not cancel it.
                if (elapsedTime >= m_Duration && m_State == AnimationState.STARTED) {
                    m_State = AnimationState.PREPARING;
                    AnimationManager.unregister(this);
                    if (m_Callback != null)
                        m_Callback.onCompleted(this);
                }
            }
            break;
        }
        return m_State;
    }

    public Animation setCallback(AnimationCallback callback) {
		this.threadAccessCheck();
		m_Callback = callback;
		return this;
	}
    
	/**
	 * Set duration in millisecond of animation.
	 * @param duration Duration in millisecond of animation.
	 * @return Current animation object.
	 */
	public Animation setDuration(long duration) {
		this.throwIfNotPreparing();
		// Negative durations are clamped to 0.
		m_Duration = Math.max(0, duration);
		return this;
	}
    
    /**
     * Start animation running.
     */
    public void start() {
        this.throwIfNotPreparing();
        // With no offset the animation starts at once; onStarted() and the callback run before it
        // is registered.
        if (m_StartTimeOffset <= 0) {
            m_State = AnimationState.STARTED;
            this.onStarted();
            if (m_Callback != null)
                m_Callback.onStarted(this);
            // If a callback cancelled or changed the state, the animation is not registered.
            if (m_State != AnimationState.STARTED)
                return;
            m_StartTime = SystemClock.elapsedRealtime();
            m_ActualStartTime = m_StartTime;
        } else {
            // A delayed start waits in READY until update() reaches the offset.
            m_State = AnimationState.READY;
            m_StartTime = SystemClock.elapsedRealtime();
            m_ActualStartTime = m_StartTime + m_StartTimeOffset;
        }
        AnimationManager.register(this);
    }

    /**
     * Throw exception if current state is not {@link AnimationState#PREPARING}
     */
    protected void throwIfNotPreparing() {
        this.threadAccessCheck();
        // Configuration and start() are allowed only in the PREPARING state.
        if(m_State != AnimationState.PREPARING)
            throw new RuntimeException("Animation state is " + m_State);
    }
    
    /**
     * Called when requesting animation object to perform specific update for specific time.
     * @param duration Total duration in millisecond.
     * @param time Elapsed time in millisecond.
     * @param progress Progress value between 0 and 1.
     */
    protected abstract void onUpdate(long duration, long time, float progress);
}
