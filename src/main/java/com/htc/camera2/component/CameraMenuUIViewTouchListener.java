/*
 * Touch listener for the menu pager that turns a released tap into a capture mode change, consumes
 * moves while the menu animates, and passes every other event to CameraMenuUI's gesture detector,
 * returning false.
 */
package com.htc.camera2.component;

import android.view.MotionEvent;
import android.view.View;

class CameraMenuUIViewTouchListener implements View.OnTouchListener
{
    CameraMenuUIViewTouchListener(CameraMenuUI p)
    {
        cameraMenuUI = p;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction();
        // Masking removes the pointer index, so ACTION_POINTER_UP from any finger matches the case
        // below.
        int actionCode = action & MotionEvent.ACTION_MASK;

        switch (actionCode)
        {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:

                // If message 10006 is still pending at release, it is cancelled and the mode is
                // set straight away; the second argument is true when the capture mode has not
                // changed yet or the tap position is 99.
                if(cameraMenuUI.hasMessages(cameraMenuUI, 10006))
                {
                    cameraMenuUI.removeMessages(10006);
                    cameraMenuUI.setCaptureMode(cameraMenuUI.mTapPosition,
                            ((!cameraMenuUI.m_IsCaptureModeChanged ||
                            cameraMenuUI.mTapPosition == 99) ? true : false), true);
                }
                else if(cameraMenuUI.mTapPosition >= 0)
                {
                    // Otherwise the tap is applied only if the finger lifts over the same item it
                    // went down on; lifting elsewhere discards the tap.
                    int position = cameraMenuUI.pointToViewPosition((int) event.getX(), (int) event.getY(), false);
                    if (position == cameraMenuUI.mTapPosition)
                    {
                        cameraMenuUI.setCaptureMode(position, !cameraMenuUI.m_IsCaptureModeChanged, true);
                    }
                    else
                    {
                        cameraMenuUI.mTapPosition = MotionEvent.INVALID_POINTER_ID;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // During menu animation, moves are consumed here and never reach the gesture
                // detector.
                if(cameraMenuUI.m_IsAnimating)
                    return true;
                break;
            default:
                break;
        }

        if(cameraMenuUI.m_GestureDetector != null)
        {
            cameraMenuUI.m_GestureDetector.onTouchEvent(event);
        }
        return false;
    }

    private final CameraMenuUI cameraMenuUI;
}
