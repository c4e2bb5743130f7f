package com.htc.guide;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay which draws a focus ring at the touched point: white while focusing, green when focus
 * has completed, then hidden shortly after. Methods can be called from any thread.
 */
public class FocusOverlay extends View {

    private static final int COLOR_FOCUSING = 0xFFFFFFFF;
    private static final int COLOR_FOCUSED = 0xCC6BFF00;
    private static final float RING_RADIUS_DP = 36;
    private static final float RING_WIDTH_DP = 2;
    private static final long HIDE_DELAY = 800;

    private static final int STATE_HIDDEN = 0;
    private static final int STATE_FOCUSING = 1;
    private static final int STATE_FOCUSED = 2;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private volatile int mState = STATE_HIDDEN;
    private volatile float mFocusX = -1;
    private volatile float mFocusY = -1;
    private volatile Point mDisplaySize;

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            mState = STATE_HIDDEN;
            invalidate();
        }
    };

    public FocusOverlay(Context context) {
        this(context, null);
    }

    public FocusOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRadius = RING_RADIUS_DP * density;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(RING_WIDTH_DP * density);
    }

    /**
     * Hide the focus ring.
     */
    public void hide() {
        removeCallbacks(mHideRunnable);
        post(mHideRunnable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int state = mState;
        if (state == STATE_HIDDEN) {
            return;
        }
        float x = mFocusX;
        float y = mFocusY;
        // Without a touched point the ring is at the centre of the display.
        if (x < 0 || y < 0) {
            Point displaySize = mDisplaySize;
            x = (displaySize != null ? displaySize.x : getWidth()) / 2f;
            y = (displaySize != null ? displaySize.y : getHeight()) / 2f;
        }
        mPaint.setColor(state == STATE_FOCUSED ? COLOR_FOCUSED : COLOR_FOCUSING);
        canvas.drawCircle(x, y, mRadius, mPaint);
    }

    /**
     * Focus has completed: show the ring as focused, then hide it.
     */
    public void onFocusCompleted() {
        post(new Runnable() {
            @Override
            public void run() {
                mState = STATE_FOCUSED;
                invalidate();
                removeCallbacks(mHideRunnable);
                postDelayed(mHideRunnable, HIDE_DELAY);
            }
        });
    }

    /**
     * Focus has started: show the ring as focusing.
     */
    public void onFocusStarted() {
        post(new Runnable() {
            @Override
            public void run() {
                removeCallbacks(mHideRunnable);
                mState = STATE_FOCUSING;
                invalidate();
            }
        });
    }

    /**
     * Set display size, the ring is centred in it when no point has been touched.
     */
    public void setDisplaySize(Point displaySize) {
        mDisplaySize = displaySize;
    }

    /**
     * Set touched point which the ring is drawn at.
     */
    public void setFocusPosition(float x, float y) {
        mFocusX = x;
        mFocusY = y;
        postInvalidate();
    }
}
