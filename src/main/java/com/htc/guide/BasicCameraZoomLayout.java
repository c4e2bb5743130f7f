/*
 * Zoom overlay: a seek bar between minus and plus icons maps progress 0..1000 linearly onto zoom
 * from 1.0 up to a maximum the caller sets. Zoom changes come from dragging the bar, touching the
 * end icons, or pinching through onScale. All of them go through setZoom, which checks the range,
 * notifies the ZoomChangeListener and restarts a five-second hide timer. When the timer fires,
 * ZoomHandler fades the layout out, and onZoomChangingStart shows it again. While mMaxZoom keeps
 * its default of 0, setZoom rejects every value.
 */
package com.htc.guide;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.widget.HorizontalSeekBar;

import java.lang.ref.WeakReference;

public class BasicCameraZoomLayout extends FrameLayout implements SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "BasicCameraZoomLayout";

    private static final long HIDE_DELAY = 5 * 1000;
    private static final int MSG_HIDE = 0;

    private RelativeLayout mZoomContainer;
    private ImageView mZoomMinus;
    private HorizontalSeekBar mZoomBar;
    private ImageView mZoomPlus;

    /**
     * Seek-bar resolution: progress 0 maps to MINIMUM_ZOOM and progress 1000 maps to mMaxZoom.
     */
    private static final int PROGRESS_MAX = 1000;
    private float mZoomValue;
    private static final float MINIMUM_ZOOM = 1.0f;
    private float mMaxZoom;

    private static final long FADE_OUT_ANIMATION_DURATION = 400;

    private final ZoomHandler mHandler;
    private final AlphaAnimation mFadeOutAnimation;

    private ZoomChangeListener mListener;

    public interface ZoomChangeListener {
        void onZoomChanged(float zoom);
    }

    /**
     * Holds the layout weakly, so a pending delayed hide message does not keep a discarded layout
     * reachable. If the layout is gone, the message is dropped.
     */
    private static class ZoomHandler extends Handler {
        final WeakReference<BasicCameraZoomLayout> mLayout;

        public ZoomHandler(BasicCameraZoomLayout layout) {
            mLayout = new WeakReference<BasicCameraZoomLayout>(layout);
        }

        @Override
        public void handleMessage(Message msg) {
            BasicCameraZoomLayout layout = mLayout.get();
            if (layout == null) {
                return;
            }
            switch (msg.what) {
                case MSG_HIDE: {
                    layout.fadeOut();
                    break;
                }

                default: {
                    LOG.W(TAG, "Unknown message.");
                }
            }
        }
    }

    public BasicCameraZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mHandler = new ZoomHandler(this);
        // Built once and reused by every fadeOut call.
        mFadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        mFadeOutAnimation.setDuration(FADE_OUT_ANIMATION_DURATION);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mZoomContainer = (RelativeLayout) findViewById(R.id.basic_camera_zoom_container);
        mZoomMinus = (ImageView) findViewById(R.id.basic_camera_zoom_minus);
        mZoomBar = (HorizontalSeekBar) findViewById(R.id.basic_camera_zoom_bar);
        mZoomPlus = (ImageView) findViewById(R.id.basic_camera_zoom_plus);

        // Touching an icon jumps straight to one end: minus sets progress 0 and zoom 1.0, plus
        // sets progress 1000 and mMaxZoom. The listener returns true for every event on the icons,
        // so each down, move and up event repeats the jump and restarts the hide timer.
        OnTouchListener listener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;
                if (mZoomBar == null) {
                    LOG.E(TAG, "onFinishInflate() - mZoomBar is null");

                } else {
                    if (v == mZoomMinus || v == mZoomPlus) {
                        if (v == mZoomMinus) {
                            mZoomBar.setProgress(0);
                            setZoom(MINIMUM_ZOOM);

                        } else if (v == mZoomPlus) {
                            mZoomBar.setProgress(PROGRESS_MAX);
                            setZoom(mMaxZoom);
                        }
                        consumed = true;
                    }
                }
                return consumed;
            }
        };

        mZoomMinus.setOnTouchListener(listener);
        mZoomPlus.setOnTouchListener(listener);

        // The progress drawable is transparent, so no filled track is drawn; only the bar's thumb
        // is visible.
        mZoomBar.setProgressDrawable(new ColorDrawable(Color.TRANSPARENT));
        mZoomBar.setMax(PROGRESS_MAX);
        mZoomBar.setOnSeekBarChangeListener(this);

        resizeLayout();
    }

    /**
     * Sizes the container from the zoom-in icon: its height is the icon height, and its width is
     * the seek-bar dimension plus two icon widths. For example, 48 px icons and a 400 px dimension
     * give 496 by 48. This runs once, from onFinishInflate.
     */
    private void resizeLayout() {
        if (mZoomContainer == null) {
            LOG.E(TAG, "resizeLayout() - mZoomContainer is null");
        } else {
            Drawable drawable = getResources().getDrawable(R.drawable.camera_icon_zoom_in, null);
            if (drawable == null) {
                LOG.E(TAG, "resizeLayout() - drawable is null");
            } else {
                ViewGroup.LayoutParams layoutParams = mZoomContainer.getLayoutParams();
                layoutParams.height = drawable.getIntrinsicHeight();
                layoutParams.width = (getResources().getDimensionPixelOffset(R.dimen.makeup_seekbar_height)
                        + (2 * drawable.getIntrinsicWidth()));
                mZoomContainer.requestLayout();
            }
        }
    }

    public void setZoomChangeListener(ZoomChangeListener listener) {
        mListener = listener;
    }

    public void setMaxZoom(float maxZoom) {
        mMaxZoom = maxZoom;
    }

    /**
     * Linear mapping. For example, max 4.0 and progress 500 give 0.5 × 3.0 + 1.0 = 2.5.
     */
    private float getZoomValueFromProgress(int progress) {
        final float percent = progress * 1.0f / PROGRESS_MAX;
        float zoomValue = percent * (mMaxZoom - MINIMUM_ZOOM) + MINIMUM_ZOOM;

        return zoomValue;
    }

    /**
     * Inverse of the mapping above, truncated toward zero: zoom 2.5 with max 4.0 gives 500. When
     * the maximum equals 1.0 the division is skipped and 0 is returned.
     */
    private int getProgressFromZoomValue(float zoom) {
        int progress = 0;
        if (mMaxZoom == MINIMUM_ZOOM) {
            LOG.E(TAG, "getProgressFromZoomValue - mMaxZoom is " + mMaxZoom);
        } else {
            float percentage = (zoom - MINIMUM_ZOOM) / (mMaxZoom - MINIMUM_ZOOM);
            float progressFloat = (percentage * PROGRESS_MAX);
            progress = (int) (progressFloat);
        }
        return progress;
    }

    /**
     * Out-of-range values are only logged, with no notification and no timer change. mZoomValue is
     * updated only when a listener is set. Each accepted value replaces any pending hide message,
     * so the layout hides 5 s after the last change.
     */
    private void setZoom(float zoom) {
        if (zoom < MINIMUM_ZOOM || zoom > mMaxZoom) {
            LOG.E(TAG, "setZoom - Illegal zoom value " + zoom);

        } else {
            if (mListener != null) {
                mListener.onZoomChanged(zoom);
                mZoomValue = zoom;
            }
            if (mHandler.hasMessages(MSG_HIDE)) {
                mHandler.removeMessages(MSG_HIDE);
            }
            mHandler.sendEmptyMessageDelayed(MSG_HIDE, HIDE_DELAY);
        }
    }

    /**
     * Pinch entry point. It clamps zoom into [1.0, mMaxZoom] first, so setZoom never rejects it.
     * Returns false only when the bar is missing.
     */
    public boolean onScale(float zoom) {
        boolean ret = false;
        if (mZoomBar == null) {
            LOG.E(TAG, "onScale() - mZoomBar is null");
        } else {
            if (zoom < MINIMUM_ZOOM) {
                zoom = MINIMUM_ZOOM;
            }
            if (zoom > mMaxZoom) {
                zoom = mMaxZoom;
            }
            LOG.V(TAG, "onScale - new zoom value: " + zoom);
            // This programmatic setProgress reports fromUser as false, so onProgressChanged does
            // not call setZoom a second time.
            mZoomBar.setProgress(getProgressFromZoomValue(zoom));
            setZoom(zoom);
            ret = true;
        }
        return ret;
    }

    public void onScaleBegin() {
        onZoomChangingStart();
    }

    public void onScaleEnd() {
        onZoomChangingEnd();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are turned into zoom; progress set by onScale or the icon listener is
        // ignored here.
        if (fromUser) {
            float zoom = getZoomValueFromProgress(progress);
            LOG.V(TAG, "onProgressChanged - new zoom value: " + zoom);
            setZoom(zoom);
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        onZoomChangingStart();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        onZoomChangingEnd();
    }

    /**
     * Shows the layout and restarts the hide timer when a drag or pinch starts, even before any
     * zoom value changes.
     */
    private void onZoomChangingStart() {
        LOG.V(TAG, "onZoomChangingStart");
        setVisibility(VISIBLE);
        if (mHandler.hasMessages(MSG_HIDE)) {
            mHandler.removeMessages(MSG_HIDE);
        }
        mHandler.sendEmptyMessageDelayed(MSG_HIDE, HIDE_DELAY);
    }

    /**
     * Only logs; the layout still hides on the timer scheduled by the last start or change.
     */
    private void onZoomChangingEnd() {
        LOG.V(TAG, "onZoomChangingEnd");
    }

    /**
     * Marks the layout INVISIBLE before the alpha animation starts. A hide message that arrives
     * while it is already hidden does nothing.
     */
    private void fadeOut() {
        if (getVisibility() != View.VISIBLE) {
            LOG.V(TAG, "fadeOut - already hide.");
        } else {
            setVisibility(INVISIBLE);
            clearAnimation();
            startAnimation(mFadeOutAnimation);
        }
    }

    public void onRotationChange(int oldRotation, int newRotation) {
        // newRotation counts quarter turns (0..3) and is scaled by 90 below.
        synchronized (this) {
            // -1 and any value outside 0..3 only log, and the icons keep their current angle.
            switch (newRotation) {
                case -1: {
                    LOG.V(TAG, "resetProperty - unknown rotation, do nothing.");
                    break;
                }
                case 0:
                case 1:
                case 2:
                case 3: {
                    // -2 marks a rotation reset: no animation from it
                    if (oldRotation != -2) {
                        // Both icons turn the same way. For example, old 0 and new 1 animate from
                        // 0° to 90° before negation.
                        setRotateAnimation(mZoomMinus, oldRotation * 90, newRotation * 90);
                        setRotateAnimation(mZoomPlus, oldRotation * 90, newRotation * 90);
                    }
                    break;
                }
                default: {
                    LOG.V(TAG, "resetProperty - no rotation matched: " + newRotation);
                    break;
                }
            }
        }
    }

    /**
     * Takes the short way round: when the angles differ by more than 180, one end is shifted by
     * -360. For example, 0→270 becomes 0→-90 and 270→0 becomes -90→0. Both angles are negated
     * before animating, and fillAfter keeps each icon at its final angle after the animation ends.
     */
    private void setRotateAnimation(View v, float fromAngle, float toAngle) {
        if (Math.abs(toAngle - fromAngle) > 180) {
            if (toAngle > fromAngle) {
                toAngle = toAngle - 360;
            } else {
                fromAngle = fromAngle - 360;
            }
        }
        RotateAnimation rotateAnimation = new RotateAnimation(-fromAngle, -toAngle, Animation.RELATIVE_TO_SELF, .5f,
                Animation.RELATIVE_TO_SELF, .5f);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setDuration(FADE_OUT_ANIMATION_DURATION);
        v.startAnimation(rotateAnimation);
    }
}
