/*
 * Page change listener for the menu pager in which only scrolling does any work.
 */
package com.htc.camera2.component;

import android.view.MotionEvent;

import com.htc.lib1.cc.view.viewpager.OnPageChangeListener;

class CameraMenuUIPageChangeListener implements OnPageChangeListener
{
    CameraMenuUIPageChangeListener(CameraMenuUI p)
    {
        cameraMenuUI = p;
    }

    @Override
    public void onPageScrollStateChanged(int num) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Each scroll step refreshes the page indicator, cancels a pending message 10006 and
        // clears mTapPosition, so a tap started before the page moved is not applied when the
        // finger is lifted.
        cameraMenuUI.updatePageIndicatorState();
        cameraMenuUI.removeMessages(cameraMenuUI, 10006);
        cameraMenuUI.mTapPosition = MotionEvent.INVALID_POINTER_ID;
    }

    @Override
    public void onPageSelected(int position) {

    }

    private final CameraMenuUI cameraMenuUI;
}
