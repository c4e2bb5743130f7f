package com.htc.guide;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Full screen overlay which flashes black when a picture is taken.
 */
public class CaptureAnimationOverlay extends View {

    private static final long FLASH_DURATION = 200;

    public CaptureAnimationOverlay(Context context) {
        this(context, null);
    }

    public CaptureAnimationOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        setVisibility(INVISIBLE);
    }

    /**
     * Show the overlay and fade it out. Can be called from any thread.
     */
    public void playFlashAnimation() {
        post(new Runnable() {
            @Override
            public void run() {
                animate().cancel();
                setAlpha(1f);
                setVisibility(VISIBLE);
                animate().alpha(0f).setDuration(FLASH_DURATION).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(INVISIBLE);
                    }
                });
            }
        });
    }
}
