/*
 * Reports the save progress of a writer running on its own camera thread, sending each
 * notification either to a main MediaFileWriter or to this writer's own listeners. All four
 * callbacks check the same condition. When a main writer was given and its isRunning() returns
 * true, the SaveHandle is sent to that writer as a message whose code marks the stage: 10001
 * saving, 10002 file saved, 10003 media saved, 10004 failed. Otherwise the matching event is
 * raised on this writer. The main writer reference is fixed at construction.
 */
package com.htc.camera2.io;

import com.htc.camera2.CameraThread;

/**
 * Slave version of {@link MediaFileWriter}. (Notify results to master {@link MediaFileWriter})
 */
public class StandaloneMediaFileWriter extends MediaFileWriter
{
    //############################################################################################################
    // Private fields
    //############################################################################################################

    // Private members
    private MediaFileWriter mMainMediaFileWriter;


    //############################################################################################################
    // Constructor
    //############################################################################################################

    // Constructor
    public StandaloneMediaFileWriter(CameraThread cameraThread, MediaFileWriter mainMediaFileWriter)
    {
        super(cameraThread);
        // Null is accepted here, and in that case every callback raises its event locally instead
        // of messaging.
        mMainMediaFileWriter = mainMediaFileWriter;
    }


    //############################################################################################################
    // Protected methods
    //############################################################################################################
    
    // On saved
    @Override
    protected void onMediaFileSaved(SaveHandle handle)
    {
        // notify to master writer
        if(mMainMediaFileWriter != null && mMainMediaFileWriter.isRunning())
            this.sendMessage(mMainMediaFileWriter, 10002, 0, 0, handle);
        else
        {
            // This branch runs when there is no running main writer, so this writer's own
            // listeners get the event directly; its result is fixed to SUCCEEDED.
            final MediaSaveEventArgs e = new MediaSaveEventArgs(handle, handle.saveMediaTask, FileSaveResult.SUCCEEDED);
            this.raiseEvent(EVENT_MEDIA_FILE_SAVED, e);
        }
    }

    // On media saved
    @Override
    protected void onMediaSaved(SaveHandle handle)
    {
        // notify to master writer
        if(mMainMediaFileWriter != null && mMainMediaFileWriter.isRunning())
            this.sendMessage(mMainMediaFileWriter, 10003, 0, 0, handle);
        else
        {
            // As with the file-saved case, the local event carries SUCCEEDED; only the failure
            // callback copies handle.result into its event.
            this.raiseEvent(EVENT_MEDIA_SAVED, new MediaSaveEventArgs(handle, handle.saveMediaTask, FileSaveResult.SUCCEEDED));
        }
    }

    // On media save failed
    @Override
    protected void onMediaSaveFailed(SaveHandle handle)
    {
        // notify to master writer
        if(mMainMediaFileWriter != null && mMainMediaFileWriter.isRunning())
            this.sendMessage(mMainMediaFileWriter, 10004, 0, 0, handle);
        else
            this.raiseEvent(EVENT_MEDIA_SAVE_FAILED, new MediaSaveEventArgs(handle, handle.saveMediaTask, handle.result));
    }

    // On media saving
    @Override
    protected void onMediaSaving(SaveHandle handle)
    {
        // notify to master writer
        if(mMainMediaFileWriter != null && mMainMediaFileWriter.isRunning())
            this.sendMessage(mMainMediaFileWriter, 10001, 0, 0, handle);
        else
            this.raiseEvent(EVENT_MEDIA_SAVING, new MediaSaveEventArgs(handle, handle.saveMediaTask, FileSaveResult.SUCCEEDED));
    }
}
