package com.htc.camera2;

import com.htc.camera2.io.Path;

/**
 * Interface of object which can complete MediaRecorder setup process.
 *
 */
public interface IRecorderSetupHandler
{
    
    /**
     * Called to complete MediaRecoder setup.
     * @param parameters MediaRecorder parameters.
     * @param videoStoragePath Video storage path to be configured.
     * @return True if MediaRecorder setup was completed.
     */
    public boolean setupMediaRecorder(MediaRecorderParameters parameters, Path videoStoragePath);
}
