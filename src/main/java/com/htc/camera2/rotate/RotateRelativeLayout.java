/*
 * Shows its children turned by a quarter-turn multiple while keeping layout, drawing, touch and
 * invalidation in step. setRotation stores a 0..3 rotation and requests a new layout. For
 * rotations 1 and 3, onMeasure and onLayout swap width and height. rotateMeasureMent then builds
 * rotMatrix, which maps this view's coordinates into the children's, and invMatrix, its inverse.
 * dispatchDraw draws through invMatrix, dispatchTouchEvent moves touches through rotMatrix, and
 * invalidateChildInParent maps dirty areas back through invMatrix.
 */
package com.htc.camera2.rotate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.RelativeLayout;

public class RotateRelativeLayout extends RelativeLayout {

    /**
     * Surface rotation in quarter turns, 0 to 3; it starts at 0.
     */
    private int mLastRotation;
    
    private OnInterceptTouchEventListener mInterceptTouchListener = null;
    /**
     * Maps a point in this view's coordinates to the children's coordinates; it stays identity
     * until the first measure.
     */
    private Matrix rotMatrix = new Matrix();
    /**
     * Inverse of rotMatrix, used to draw children and to map their dirty areas back onto this
     * view.
     */
    private Matrix invMatrix = new Matrix();
    private RectF newRectF = new RectF();
    
    public RotateRelativeLayout(Context context) {
        this(context, null);
    }

    public RotateRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
	public interface OnInterceptTouchEventListener {
        void onInterceptTouchEvent(MotionEvent event);
    }

    public void setInterceptTouchListener(OnInterceptTouchEventListener l) {
        this.mInterceptTouchListener = l;
    }
    
    /**
     * The listener gets the event after dispatchTouchEvent has moved it into the children's
     * coordinates; it cannot change the result, which comes from RelativeLayout.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	Log.d("RotateRelativeLayout", "onInterceptTouchEvent ACTION = " + ev.getAction());
        if (mInterceptTouchListener != null) {
            mInterceptTouchListener.onInterceptTouchEvent(ev);
        }
        
        return super.onInterceptTouchEvent(ev);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {               
    	Log.d("RotateRelativeLayout", "onTouchEvent ACTION = " + event.getAction());
        if (mInterceptTouchListener != null) {
            mInterceptTouchListener.onInterceptTouchEvent(event);
        }        
        
        return super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // For quarter turns the children get a box of width b - t and height r - l, matching the
        // swapped measure.
        if (1 == mLastRotation || 3 == mLastRotation) {
            super.onLayout(changed, t, l, b, r);
        } else {
            super.onLayout(changed, l, t, r, b);
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Quarter turns measure the content with the specs swapped, so a 1080x1920 slot gives
        // children 1920 wide by 1080 high.
        if (1 == mLastRotation || 3 == mLastRotation) {
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        
        //rotate measurement
    	rotateMeasureMent();
    }
    
    protected void rotateMeasureMent(){
    	int rotation = mLastRotation;
        if (0 != rotation && 2 != rotation) {
            // Swaps the measured size back so the parent sees the slot it offered, e.g. content
            // 1920x1080 reports 1080x1920.
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        }
        
        rotMatrix.reset();
        
    	// Rotation values follow Surface.ROTATION_0 .. Surface.ROTATION_270 (0 .. 3)
        switch (rotation) {
	        case 0:
	        	rotMatrix.setRotate(0);
	        	rotMatrix.postTranslate(0,0);
	            break;
	        case 1:
	        	rotMatrix.setRotate(90);
	        	// Rotating 90 sends (x, y) to (-y, x), and the shift by height H gives (H - y, x);
	        	// in a 1080x1920 view, a touch at (100, 200) becomes (1720, 100).
	        	rotMatrix.postTranslate(getMeasuredHeight(),0);
	            break;
	        case 2:
	        	rotMatrix.setRotate(180);
	        	// Maps (x, y) to (W - x, H - y).
	        	rotMatrix.postTranslate(getMeasuredWidth(),getMeasuredHeight());
	            break;
	        case 3:
	        	rotMatrix.setRotate(270);
	        	// Rotating 270 gives (y, -x), and the shift by width W gives (y, W - x).
	        	rotMatrix.postTranslate(0,getMeasuredWidth());
	            break;
        }
        // invert overwrites the copy with the inverse, which always exists for a rotation plus
        // shift.
        invMatrix = new Matrix(rotMatrix);
        rotMatrix.invert(invMatrix);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
    	// save and restore keep the inverse transform off anything drawn after the children.
    	canvas.save();
    	canvas.concat(invMatrix);
    	super.dispatchDraw(canvas);
    	canvas.restore();
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	float x = ev.getX(), y = ev.getY();
    	float[] pt = {x, y};
    	rotMatrix.mapPoints(pt);
    	// The event is changed in place for the children, and given back to the caller as it came.
    	ev.setLocation(pt[0], pt[1]);
    	boolean handled = super.dispatchTouchEvent(ev);
    	ev.setLocation(x, y);
    	return handled;
    }
    
    public boolean dispatchTrackballEvent(MotionEvent event) {
        int rotation = mLastRotation;
        if (2 == rotation) {
            // Only a rotation is applied here, with no shift; rotation 0 passes the event through
            // unchanged.
            event.setLocation(-event.getX(), -event.getY());
        } else if (1 == rotation) {
            event.setLocation(-event.getY(), event.getX());
        } else if (3 == rotation) {
            event.setLocation(event.getY(), -event.getX());
        }
       
        return super.dispatchTrackballEvent(event);
    }
        
    @Override
    public ViewParent invalidateChildInParent(final int[] location,
            final Rect dirty) {
    	// location holds the child's offset, so this puts the child's dirty rect in content
    	// coordinates before mapping it into this view's.
    	dirty.offset(location[0], location[1]);
    	newRectF.set(dirty);
		invMatrix.mapRect(newRectF);
    	// roundOut grows the rect to whole pixels so a fractional edge is still redrawn.
    	newRectF.roundOut(dirty);
    	invalidate(dirty);
    	
    	// invalidate(dirty) already passes the area up, so returning null ends the parent walk
    	// here.
    	return null;
    }


    public void setRotation(int rotation) {
        mLastRotation = rotation;
        Log.d("RotateRelativeLayout", "setRotation = " + rotation);
        // requestLayout rebuilds both matrices through onMeasure, and invalidate redraws with
        // them.
        requestLayout();
        invalidate();
    }

    /**
     * Turns the content to the given UI rotation, using its 0..3 surface rotation.
     */
    public final void setRotation(UIRotation rotation) {
        setRotation(rotation.surfaceRotation);
    }
}
