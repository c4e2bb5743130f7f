/*
 * Animator listener that logs the camera menu container's X and Y position when an animation
 * starts and when it ends, reading the container from the shared CameraMenuUI; cancel and repeat
 * events are ignored.
 */
package com.htc.camera2.component;

import android.animation.Animator;

import com.htc.camera2.LOG;

class CameraMenuUIAnimatorListener implements Animator.AnimatorListener
{
    CameraMenuUIAnimatorListener(CameraMenuUI p)
    {
        cameraMenuUI = p;
    }

    @Override
    public void onAnimationCancel(Animator animation) { }

    @Override
    public void onAnimationEnd(Animator animation) {
        LOG.V("CameraMenuUI", "onAnimationEnd - " + cameraMenuUI.m_CameraMenuContainer.getX() + "," + cameraMenuUI.m_CameraMenuContainer.getY());
    }

    @Override
    public void onAnimationRepeat(Animator animation) { }

    @Override
    public void onAnimationStart(Animator animation) {
        LOG.V("CameraMenuUI", "onAnimationStart - " + cameraMenuUI.m_CameraMenuContainer.getX() + "," + cameraMenuUI.m_CameraMenuContainer.getY());
    }

    /**
     * Menu UI whose container position is logged; set once in the constructor.
     */
    private final CameraMenuUI cameraMenuUI;
}
