package com.htc.camera2;

/**
 * Provides functions to implement timer.
 */
public final class StopWatch
{
    // Private variables.
    private long m_ElapsedTimeNano;
    private boolean m_IsStarted;
    /**
     * m_ElapsedTimeNano holds only finished runs. The running segment since m_LastStartTimeNano is
     * added on read.
     */
    private long m_LastStartTimeNano;
    
    /**
     * Get elapsed time of the timer in milli-second.
     * @return Elapsed time of the timer in milli-second.
     */
    public long getElapsedMilliSeconds()
    {
        // Truncates, so 1,999,999 ns reads as 1 ms.
        return (this.getElapsedNanoSeconds() / 1000000);
    }
    
    /**
     * Get elapsed time of the timer in nano-second.
     * @return Elapsed time of the timer in nano-second.
     */
    public long getElapsedNanoSeconds()
    {
        // stop() followed by start() pauses and resumes, and the time accumulates. System.nanoTime
        // is monotonic, so wall-clock changes do not affect the result.
        long t = m_ElapsedTimeNano;
        if(m_IsStarted)
            t += (System.nanoTime() - m_LastStartTimeNano);
        return t;
    }
    
    /**
     * Check whether the timer is started or not.
     * @return True if the timer is started, otherwise False.
     */
    public boolean isStarted()
    {
        return m_IsStarted;
    }
    
    /**
     * Restart the timer.
     */
    public void restart()
    {
        // Unlike start(), this discards accumulated time and starts even when the timer is already
        // running.
        m_IsStarted = true;
        m_ElapsedTimeNano = 0;
        m_LastStartTimeNano = System.nanoTime();
    }
    
    /**
     * Start the timer.
     */
    public void start()
    {
        // Skip if timer is started.
        if(m_IsStarted)
            return;
        
        // Update the status of timer.
        m_IsStarted = true;
        
        // Record the time of last starting.
        m_LastStartTimeNano = System.nanoTime();
    }
    
    /**
     * Stop the timer.
     */
    public void stop()
    {
        // Skip if timer is not started.
        if(!m_IsStarted)
            return;
        
        // Update the status of timer.
        m_IsStarted = false;
        
        // Calculate current time.
        long currTimeNano = System.nanoTime();
        
        // Calculate the duration from last starting to current time.
        long duration = currTimeNano - m_LastStartTimeNano;
        
        // Calculate the accumulate elapsed time.
        m_ElapsedTimeNano += duration;
    }
}
