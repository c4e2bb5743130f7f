package com.htc.camera2;

import android.util.Log;

/**
 * Abstract class of thread dependency object.
 */
public abstract class ThreadDependencyObject
{
    // Private fields
    private final Thread m_DependencyThread;
    /**
     * Holds the runtime subclass name, not ThreadDependencyObject.
     */
    protected String TAG = this.getClass().getSimpleName();

    /**
     * Initialize ThreadDependencyObject instance.
     */
    protected ThreadDependencyObject()
    {
        // Captures the thread running the constructor, which for a subclass is the thread that
        // created the instance.
        m_DependencyThread = Thread.currentThread();
    }
    
    /**
     * Get dependent thread.
     * @return Dependent thread.
     */
    public final Thread getDependencyThread()
    {
        return m_DependencyThread;
    }
    
    /**
     * Check whether current thread is dependent thread or not.
     * @return True if current thread is dependent thread, otherwise False.
     */
    public final boolean isDependencyThread()
    {
        return (Thread.currentThread() == m_DependencyThread);
    }
    
    /**
     * Check whether current thread is same as dependent thread or not.
     */
    protected final void threadAccessCheck()
    {
        // Throws an unchecked RuntimeException, so a call from another thread fails immediately
        // instead of continuing.
        if(Thread.currentThread() != m_DependencyThread)
        {
            Log.e(TAG, "cross-thread access");
            throw new RuntimeException("cross-thread access");
        }
    }
}
