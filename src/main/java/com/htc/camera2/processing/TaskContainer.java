/*
 * Wraps an ImageProcessingTask as a Runnable so an executor can run its whole process() pipeline.
 */
package com.htc.camera2.processing;

public class TaskContainer implements Runnable {

    public TaskContainer(ImageProcessingTask task) {
        mImageProcessingTask = task;
    }

    @Override
    public void run() {
        mImageProcessingTask.process();
    }

    private ImageProcessingTask mImageProcessingTask;
}
