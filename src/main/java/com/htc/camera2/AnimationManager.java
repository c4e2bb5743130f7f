/*
 * Static helpers that run alpha fades on a view. One starts a plain fade and returns the animation
 * to the caller. The other fades the view out and, when the fade ends, hands the view and the
 * requested orientation to a callback.
 */
package com.htc.camera2;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimationManager {

    /**
     * Called once the fade-out ends, with the same view and orientation given to
     * showAlphaRotateAnimation.
     */
    public interface AlphaRotateAnimationCallback {
        public void updateOrientation(View v, int orientation);
    }

    public static AlphaAnimation showAlphaAnimation(View v, float fromAlpha,
            float toAlpha, int offset, int duration) {
        // Any running animation is cleared first, so the new fade replaces it instead of competing
        // with it.
        v.clearAnimation();
        final AlphaAnimation showBarAni = new AlphaAnimation(fromAlpha, toAlpha);
        showBarAni.setStartOffset(offset);
        showBarAni.setDuration(duration);
        v.startAnimation(showBarAni);
        return showBarAni;
    }

    public static void showAlphaRotateAnimation(View v, int orientation, int duration,
            AlphaRotateAnimationCallback callback) {
        final View view = v;
        final int newOrientation = orientation;
        final AlphaRotateAnimationCallback callbackImpl = callback;
        v.clearAnimation();
        final AlphaAnimation startAni = new AlphaAnimation(1.0f, 0.0f);
        startAni.setDuration(duration);
        // With fill-after off, the view returns to its normal alpha when the fade ends, just as
        // the callback runs.
        startAni.setFillAfter(false);
        startAni.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation ani) {
                callbackImpl.updateOrientation(view, newOrientation);
            }

            @Override
            public void onAnimationRepeat(Animation ani) {

            }

            @Override
            public void onAnimationStart(Animation ani) {

            }
        });
        v.startAnimation(startAni);
    }

}
