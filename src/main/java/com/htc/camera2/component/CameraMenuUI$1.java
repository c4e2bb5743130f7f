/*
 * Gesture listener for the capture-mode grid. onDown (only while OPEN) records the tap point and
 * item index in mTapPoint and mTapPosition, then either selects that mode at once or posts message
 * 10006 with a 200 ms delay. onScroll cancels that pending message when the finger strays too far
 * or leaves the tapped item. onLongPress cancels it, selects the mode directly, starts a drag of
 * the pressed view with the shadow builder and moves the menu to DRAGGING.
 */
package com.htc.camera2.component;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.htc.camera2.LOG;
import com.htc.camera2.ScreenResolution;

class CameraMenuUI$1  extends GestureDetector.SimpleOnGestureListener {final CameraMenuUI outer;

    CameraMenuUI$1(CameraMenuUI paramAnonymous) {
		outer = paramAnonymous;
		super();
	}
	
	public boolean onDown(MotionEvent e)
    {
		// SimpleOnGestureListener.onDown returns false, so ret is false on every path.
		boolean ret = false;
		if(outer. mMenuState != CameraMenuUI$MenuState.OPEN)
		{
			ret = super.onDown(e);
		}
		else
		{
			outer.mTapPoint.set((int)e.getX(), (int)e.getY());
			outer.mTapPosition = outer.pointToViewPosition((int)e.getX(), (int)e.getY(), false);
			if (outer.mTapPosition != -1)
			{
				if (outer.m_CameraMenuViewPagerAdapter.getCount() > 1) {
					// With more than one adapter entry, selection is delayed so a scroll or long
					// press can cancel it; with a single entry the mode is applied immediately.
					outer.sendMessage(outer, 10006, 200L);
				} else {
					outer.setCaptureMode(outer.mTapPosition, true, false);
				}
				ret = super.onDown(e);
			}
		}
	        return ret;
    }
	
	public void onLongPress(MotionEvent e) {
		
		if (outer.mShowingCaptureModeIntroUI) {
			LOG.V(outer.TAG, "onLongPress() ShowingCaptureModeIntroUI. Ingore.");
			return;
		}
		
		final int position = outer.pointToViewPosition((int) e.getX(), (int) e.getY(), false);

		// Rejects -1 (no item), 99, and every state but OPEN, so a long press during a drag starts
		// nothing new.
		if (position != -1 && position != 99 && outer.mMenuState == CameraMenuUI$MenuState.OPEN) {
			// The pending delayed selection from onDown is dropped because the mode is set
			// directly next.
			outer.removeMessages(10006);
			outer.setCaptureMode(position, true, false);

			// position is a menu-wide index, while position % 6 is the child on the current page:
			// position 8 maps to child 2.
			ViewGroup pagerLayout = outer.getViewPage(
					outer.m_CameraMenuViewPager.getCurrentItem());

			// six items per page
			outer.m_CurrentLongPressedView = pagerLayout.getChildAt(position % 6);

			outer.m_LockRotation = outer.getUIRotation();

			CameraMenuUI$1$1 shadowBuilder = new CameraMenuUI$1$1(this, outer.m_CurrentLongPressedView);

			// Drop and drag positions both begin at the pressed item's index.
			outer.mDropPosition = position;
			outer.mDragPosition = position;
			outer.m_CurrentLongPressedView.startDrag(null, shadowBuilder,
					null, 0);
			outer.mMenuState = CameraMenuUI$MenuState.DRAGGING;
		}
	}

	@Override
	public boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float vX, float vY) {
		if (outer.mTapPosition >= 0) {
			double distanceX = outer.mTapPoint.x - moveEvent.getX();
			double distanceY = outer.mTapPoint.y - moveEvent.getY();
			// The slop is 5% of the shorter screen side, so on a 1080x1920 screen it is 54 px.
			double touchSlope = Math.min(ScreenResolution.CURRENT.actualWidth, ScreenResolution.CURRENT.actualHeight) * 0.05;

			// A move of at least the slop cancels the delayed selection but keeps mTapPosition. A
			// smaller move that leaves the tapped item also clears mTapPosition, which ends these
			// checks for the gesture.
			if (Math.abs(distanceX) >= touchSlope || Math.abs(distanceY) >= touchSlope) {
				outer.removeMessages(outer, 10006);
			} else {
				if (outer.pointToViewPosition((int) moveEvent.getX(), (int) moveEvent.getY(), false) != outer.mTapPosition) {
					outer.removeMessages(outer, 10006);
					outer.mTapPosition = -1;
				}
			}
		}

		return super.onScroll(downEvent, moveEvent, vX, vY);
	}
	
	
}
