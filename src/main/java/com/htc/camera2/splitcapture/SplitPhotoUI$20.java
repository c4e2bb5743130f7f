/*
 * Starts the GL animation by setting its state to Start and restarting the stopwatch, so animation
 * time counts from when this runs.
 */
package com.htc.camera2.splitcapture;

class SplitPhotoUI$20
    implements Runnable
{

    public void run()
    {
        owner.m_GLAnimationState = SplitPhotoUI$AnimationState.Start;
        owner.m_GLAnimationStopWatch.restart();
    }

    final SplitPhotoUI owner;

    SplitPhotoUI$20(SplitPhotoUI splitphotoui)
    {
        super();
        owner = splitphotoui;
    }
}
