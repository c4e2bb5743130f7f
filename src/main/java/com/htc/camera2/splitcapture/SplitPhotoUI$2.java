package com.htc.camera2.splitcapture;

import android.view.MotionEvent;
import android.view.View;

import com.htc.camera2.CloseableHandle;

class SplitPhotoUI$2
    implements android.view.View.OnTouchListener
{

    /**
     * On lift (action 1, MotionEvent.ACTION_UP) or cancel the high-frame-rate handle taken in
     * onDown is closed; every event still reaches the gesture detector.
     */
    public boolean onTouch(View view, MotionEvent motionevent)
    {
        if (motionevent.getAction() == 1 || motionevent.getAction() == MotionEvent.ACTION_CANCEL)
            owner.m_PreviewHighFrameRateOnTouchHandle = CloseableHandle.close(owner.m_PreviewHighFrameRateOnTouchHandle);
        return owner.m_GestureDetector.onTouchEvent(motionevent);
    }

    final SplitPhotoUI owner;


    SplitPhotoUI$2(SplitPhotoUI splitphotoui)
    {
        super();
        owner = splitphotoui;
    }
}
