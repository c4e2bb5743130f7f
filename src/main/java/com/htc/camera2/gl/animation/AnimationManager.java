/*
 * Keeps each thread's running animations in a doubly linked list threaded through the animations'
 * own nextAnimation and prevAnimation fields. Animation.start calls register, its cancel and
 * completion paths call unregister, and the owning thread calls updateAnimations to advance them
 * all with one shared timestamp.
 */
package com.htc.camera2.gl.animation;

import android.os.SystemClock;

/**
 * Manager of animation updating. There should be only one animation manager for each thread.
 */
public final class AnimationManager {
	private AnimationManager() { }

	private Animation m_FirstActiveAnimation; // double linked-list
	private static final ThreadLocal<AnimationManager> m_AnimationManager = new ThreadLocal<AnimationManager>();

    /**
     * Pushes onto the head of the list; Animation.start only runs in PREPARING state, which keeps
     * an animation from being pushed twice.
     */
    static void register(Animation animation) {
		AnimationManager manager = m_AnimationManager.get();
		if(manager == null) {
			manager = new AnimationManager();
			m_AnimationManager.set(manager);
		}
		if(manager.m_FirstActiveAnimation != null) {
			animation.nextAnimation = manager.m_FirstActiveAnimation;
			manager.m_FirstActiveAnimation.prevAnimation = animation;
		}
		manager.m_FirstActiveAnimation = animation;
    }
    
    static void unregister(Animation animation) {
		AnimationManager manager = m_AnimationManager.get();
		// An animation that is neither the head nor linked to any neighbour is not in this
		// thread's list, so there is nothing to unlink.
		if(manager == null || (manager.m_FirstActiveAnimation != animation && animation.nextAnimation == null && animation.prevAnimation == null))
			return;
		if(manager.m_FirstActiveAnimation == animation) {
			manager.m_FirstActiveAnimation = animation.nextAnimation;
			if(manager.m_FirstActiveAnimation != null)
				manager.m_FirstActiveAnimation.prevAnimation = null;
			animation.nextAnimation = null;
			return;
		}
		Animation prevAnimation = animation.prevAnimation;
		if(prevAnimation != null) {
			prevAnimation.nextAnimation = animation.nextAnimation;
			animation.prevAnimation = null;
		}
		if(animation.nextAnimation != null) {
			animation.nextAnimation.prevAnimation = prevAnimation;
			animation.nextAnimation = null;
		}
    }

	/**
	 * Update all animations running in current thread.
	 */
	public static void updateAnimations() {
		AnimationManager manager = m_AnimationManager.get();
		if(manager == null || manager.m_FirstActiveAnimation == null)
			return;
		long time = SystemClock.elapsedRealtime();
		Animation animation = manager.m_FirstActiveAnimation;
		while(animation != null) {
			// The next link is saved first because an animation that completes or cancels inside
			// update unlinks itself and clears its nextAnimation.
			Animation nextAnimation = animation.nextAnimation;
			animation.update(time);
			animation = nextAnimation;
		}
	}
}
