/*
 * Lays out and draws its children rotated by a multiple of 90 degrees from the current
 * orientation. For quadrants 1 and 3, width and height are swapped for measuring and layout.
 * rotateMeasureMent builds a forward matrix from view to child coordinates and its inverse.
 * Drawing and dirty rectangles go through the inverse, while touches go through the forward
 * matrix. setOrientation applies a change at once, while setOrientationDelay only stores a value
 * that onAnimationEnd later applies.
 */
package com.htc.camera2.rotate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import com.htc.camera2.widget.LinearLayout;

public class RotateLinearLayout extends LinearLayout {

    private int mCurrentOrientation = UIRotation.SCREEN_ROTATION.surfaceRotation;
    private int mTempOrientation = UIRotation.SCREEN_ROTATION.surfaceRotation;

    public RotateLinearLayout(Context context) {
        super(context);
    }

    public RotateLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Odd quadrants swap the left/top and right/bottom edges, so children are laid out in
        // their own unrotated frame.
        if (RotationUtil.getQuadrant(mCurrentOrientation) % 2 > 0) {
            super.onLayout(changed, t, l, b, r);
        } else {
            super.onLayout(changed, l, t, r, b);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Swapped specs let the children measure as if the parent's width were its height.
        if (RotationUtil.getQuadrant(mCurrentOrientation) % 2 > 0) {
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        rotateMeasureMent();
    }

    protected void rotateMeasureMent() {
        int quadrant = RotationUtil.getQuadrant(mCurrentOrientation);
        if (quadrant % 2 > 0) {
            // Swapping back reports the rotated footprint to the parent. For example, content
            // measured at 200x100 reports 100x200 in quadrant 1.
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        }

        rotMatrix.reset();
        switch (quadrant) {
            case 0:
                rotMatrix.setRotate(0);
                rotMatrix.postTranslate(0, 0);
                break;
            case 1:
                rotMatrix.setRotate(90);
                // The translation shifts the rotated view coordinates back into the children's
                // positive range. For example, in quadrant 1 with the view 100x200, the view point
                // (10,0) rotates to (0,10) and shifts to (200,10) in the 200x100 child frame.
                rotMatrix.postTranslate(getMeasuredHeight(), 0);
                break;
            case 2:
                rotMatrix.setRotate(180);
                rotMatrix.postTranslate(getMeasuredWidth(), getMeasuredHeight());
                break;
            case 3:
                rotMatrix.setRotate(270);
                rotMatrix.postTranslate(0, getMeasuredWidth());
                break;

        }
        // Inverting writes into invMatrix, which then maps child coordinates back to the view's
        // own coordinates.
        invMatrix = new Matrix(rotMatrix);
        rotMatrix.invert(invMatrix);

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        // Drawing through the inverse places the children's unrotated output into the rotated
        // view.
        canvas.concat(invMatrix);
        super.dispatchDraw(canvas);
        canvas.restore();
    }

    private Matrix rotMatrix = new Matrix();
    private Matrix invMatrix = new Matrix();

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x0 = ev.getX();
        float y0 = ev.getY();
        float[] orig = new float[] {
                x0, y0
        };
        float[] trns = new float[2];
        // The touch point is mapped into the child frame for dispatch, and the original location
        // is restored afterwards so callers still see the event's own coordinates.
        rotMatrix.mapPoints(trns, orig);
        ev.setLocation(trns[0], trns[1]);
        boolean handled = super.dispatchTouchEvent(ev);
        ev.setLocation(x0, y0);
        return handled;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        // Trackball values are relative motions, so they are only rotated and not translated.
        switch (RotationUtil.getQuadrant(mCurrentOrientation)) {
            case 0:
                event.setLocation(event.getX(), event.getY());
                break;
            case 1:
                event.setLocation(-event.getY(), event.getX());
                break;
            case 2:
                event.setLocation(-event.getX(), -event.getY());
                break;
            case 3:
                event.setLocation(event.getY(), -event.getX());
                break;
        }
        return super.dispatchTrackballEvent(event);
    }

    private RectF newRectF = new RectF();

    @Override
    public ViewParent invalidateChildInParent(final int[] location, final Rect r) {
        // The dirty rectangle is mapped through the inverse and rounded outward, so the repainted
        // area covers the rotated region.
        r.offset(location[0], location[1]);
        newRectF.set(r);
        invMatrix.mapRect(newRectF);
        newRectF.roundOut(r);
        invalidate(r);
        return super.invalidateChildInParent(location, r);
    }

    public void setOrientationDelay(int delay){
        mTempOrientation = delay;
    }

    @Override
    public void setOrientation(int orientation) {
        // A value of -1 or an unchanged value is ignored. Setting both fields also overrides any
        // pending delayed orientation.
        if (mCurrentOrientation != orientation && orientation != -1) {
            mCurrentOrientation = orientation;
            mTempOrientation = orientation;
            requestLayout();
            invalidate();
        }
    }

    public final void setRotation(UIRotation rotation){
        setOrientation(rotation.surfaceRotation);
    }

    @Override
    public int getOrientation() {
        return mCurrentOrientation;
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        // A delayed orientation takes effect only here, after the animation ends, followed by a
        // new layout and redraw.
        mCurrentOrientation = mTempOrientation;
        requestLayout();
        invalidate();
    }

}
