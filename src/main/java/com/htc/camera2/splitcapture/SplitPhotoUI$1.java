/*
 * Turns touch gestures on the split-photo preview into grip drags, panel swaps and review swipes
 * for the owning SplitPhotoUI. onDown resets the per-gesture flags and decides whether the press
 * hits a panel or, before the first capture, one of three grip rectangles. It records the starting
 * ratio and raises the preview rendering rate through a handle held on the owner. onScroll then
 * works from the total displacement since that press: in FirstCaptureReady it feeds onGripping,
 * which turns horizontal pixels into a ratio change, and in later states it swaps panels once a
 * threshold is passed. The scrolled flag holds that decision until the next onDown.
 */
package com.htc.camera2.splitcapture;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.htc.camera2.CameraPreviewState;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.imaging.Size;

class SplitPhotoUI$1 extends GestureDetector.SimpleOnGestureListener
{
    /**
     * At most one of grip, gripBottom and gripTop is set, chosen in onDown, and all three are
     * cleared on every press.
     */
    private boolean grip;
    private boolean gripBottom;
    private boolean gripTop;
    /**
     * Ratio captured at press time; onGripping subtracts the normalised drag from it, so each
     * scroll sets the ratio outright instead of adding to it.
     */
    private float initRatio;
    /**
     * Once true, onScroll ignores the rest of the gesture until the next onDown clears it.
     */
    private boolean scrolled;

    SplitPhotoUI$1(SplitPhotoUI splitphotoui)
    {
        super();
        owner = splitphotoui;
        grip = false;
        gripBottom = false;
        gripTop = false;
        scrolled = false;
    }

    private void onGripping(float f)
    {
        if (owner.m_Viewfinder == null)
        {
            LOG.E(owner.TAG, "onGripping() - Cannot find IOpenGLViewfinder");
            return;
        }
        HTCCamera hTCCamera = owner.getCameraActivity();
        Size size = hTCCamera.previewSize.getValue();
        // Normalises the pixel drag by preview width: a width of 1920 and a 192 px drag give 0.1,
        // so an initRatio of 0.5 becomes 0.4, meaning a drag to the right lowers the ratio.
        f /= size.width;
        SplitPhotoUI$ControlPosition position;
        if (grip)
            position = SplitPhotoUI$ControlPosition.Center;
        else if (gripBottom)
            position = SplitPhotoUI$ControlPosition.Bottom;
        else if (gripTop)
            position = SplitPhotoUI$ControlPosition.Top;
        else
            return;
        owner.setSplitRatio(position, initRatio - f);
    }

    public void onLongPress(MotionEvent motionevent)
    {
    }

    public boolean onDown(MotionEvent e)
    {
        boolean result;
        result = false;
        scrolled = false;
        grip = false;
        gripBottom = false;
        gripTop = false;
        // A hit on a panel claims the gesture without testing the grips.
        if (owner.findPanelInfoFromLocation(e.getX(), e.getY()) != null)
            result = true;
        // grips can only be dragged before the first capture
        if (!result && owner.getProperty(ISplitPhotoController.PROPERTY_CAPTURE_STATE) == ISplitPhotoController$SplitPhotoState.FirstCaptureReady) {
            // Grips are tested centre, then bottom, then top, so where rectangles overlap the
            // earlier one wins.
            if (owner.isIntersectGripRectangle(e.getX(), e.getY())) {
		LOG.V(owner.TAG, "onDown() - Start to grip: (", Float.valueOf(e.getX()), ",", Float.valueOf(e.getY()), ")");
                grip = true;
                // The centre grip moves the midpoint and keeps the current gap: top 0.4 and bottom
                // 0.6 give an initRatio of 0.5 and a preferred distance of 0.2.
                initRatio = (owner.m_SplitPrimaryRatioTop + owner.m_SplitPrimaryRatioBottom) / 2.0F;
                owner.m_PerferredDistOfRatioBottomTop = owner.m_SplitPrimaryRatioBottom - owner.m_SplitPrimaryRatioTop;
                result = true;
            } else if (owner.isIntersectGripRectangleBottom(e.getX(), e.getY())) {
		LOG.V(owner.TAG, "onDown() - Start to grip bottom: (", Float.valueOf(e.getX()), ",", Float.valueOf(e.getY()), ")");
                gripBottom = true;
                initRatio = owner.m_SplitPrimaryRatioBottom;
                result = true;
            } else if (owner.isIntersectGripRectangleTop(e.getX(), e.getY())) {
		LOG.V(owner.TAG, "onDown() - Start to grip top: (", Float.valueOf(e.getX()), ",", Float.valueOf(e.getY()), ")");
                gripTop = true;
                initRatio = owner.m_SplitPrimaryRatioTop;
                result = true;
            } else {
                result = false;
            }
        }
        if (result) {
            if (owner.m_OpenGLContext != null) {
                // Any earlier handle is closed before the new one is stored; the touch listener
                // closes it again on lift or cancel.
                owner.m_PreviewHighFrameRateOnTouchHandle = CloseableHandle.close(owner.m_PreviewHighFrameRateOnTouchHandle);
                owner.m_PreviewHighFrameRateOnTouchHandle = owner.m_OpenGLContext.setDefaultSurfaceRenderingRate((0.0F / 0.0F), (1.0F / 0.0F), 0);
            }
            return true;
        }
        return false;
    }

    public boolean onScroll(MotionEvent motionevent, MotionEvent motionevent1, float f, float f1)
    {
        if (scrolled)
            return false;
        // The incoming distance arguments are replaced by the total offset from the press to the
        // current event.
        f = motionevent1.getX() - motionevent.getX();
        f1 = motionevent1.getY() - motionevent.getY();
	LOG.V(owner.TAG, "onScroll() - e1: (", Float.valueOf(motionevent.getX()), ",", Float.valueOf(motionevent.getY()), "), (", Float.valueOf(motionevent1.getX()), ",", Float.valueOf(motionevent1.getY()), ")");
        // Without a grip, a vertical move beyond 200 px ends handling for this gesture.
        if (!grip && !gripBottom && !gripTop && Math.abs(f1) > 200F)
        {
            scrolled = true;
            return false;
        }
        switch (owner.getProperty(ISplitPhotoController.PROPERTY_CAPTURE_STATE))
        {
        case FirstCaptureReady:
            if (grip || gripBottom || gripTop)
                onGripping(f);
            break;
        case NextCaptureReady:
            if (owner.getCameraActivity().getProperty(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE) != CameraPreviewState.STARTED)
            {
                scrolled = true;
                return false;
            }
            // A swipe toward the other panel: in Primary a drag of +160 swaps the panels and
            // blocks the capture UI, while in Secondary the drag must go below -150.
            if (owner.m_PreviewPosition == SplitPhotoUI$SplitPosition.Primary && f > 150F || owner.m_PreviewPosition == SplitPhotoUI$SplitPosition.Secondary && f < -150F)
            {
                scrolled = true;
                owner.swipePanelInfo();
                owner.blockCaptureUI();
                return true;
            }
            // A drag past 80 px the opposite way abandons the gesture, for example -90 in Primary;
            // between the two thresholds, such as +100, later scrolls are still checked.
            if (owner.m_PreviewPosition == SplitPhotoUI$SplitPosition.Primary && f < -80F || owner.m_PreviewPosition == SplitPhotoUI$SplitPosition.Secondary && f > 80F)
            {
                scrolled = true;
                return false;
            }
            break;
        case Reviewing:
        case WaitingNextSwiping:
            // While reviewing, a move past 150 px in either direction swipes once.
            if (Math.abs(f) > 150F)
            {
                scrolled = true;
                owner.onSwipingPanelWhenReviewing();
                return true;
            }
            break;
        default:
            break;
        }
        return false;
    }

    final SplitPhotoUI owner;
}
