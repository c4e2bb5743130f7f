package com.htc.camera2.photopattern;

import com.htc.camera2.Handle;
import com.htc.camera2.event.EventArgs;

/**
 * Carries one self-timer countdown snapshot. All fields are final and set once.
 */
public class SelfTimerEventArgs extends EventArgs
{
    // Fields
	/**
	 * Count down Handle number.
	 */
    public final Handle mSelfTimerHandle;

    /**
     * Name of PhotoBooth.
     */
    public final String mName;
    
    /**
     * Count down total time.
     */
    public final long   mTotalTime;

    /**
     * Count down left time.
     */
    public final long   mRemainingTime;
    
    /**
     * Client defined user object.
     */
    public final Object mUserState;
    
    
    // Constructor
    public SelfTimerEventArgs(Handle timerHandle, String Name, long totalTime, long remainingTime, Object userState)
    {
        // Values are stored as given, with no range check; remaining time is not checked against
        // total time.
        mSelfTimerHandle = timerHandle;
        mName = Name;
        mTotalTime = totalTime;
        mRemainingTime = remainingTime;
        mUserState = userState;
    }

}
