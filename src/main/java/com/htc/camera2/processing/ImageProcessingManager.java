/*
 * Queues image processing tasks onto a single worker thread, so tasks run one at a time in
 * submission order; each task is wrapped in a TaskContainer, and its results reach callers only
 * through the task's listeners.
 */
package com.htc.camera2.processing;

import com.htc.camera2.LOG;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageProcessingManager {

    private final ExecutorService mThreadPool;

    public ImageProcessingManager() {
        mThreadPool = Executors.newFixedThreadPool(1);
    }

    public boolean executeTask(ImageProcessingTask task) {
        LOG.V(TAG, "executeTask() - start");
        mThreadPool.execute(new TaskContainer(task));
        LOG.V(TAG, "executeTask() - end");
        return true;
    }

    public void shutdown() {
        LOG.V(TAG, "shutdown() - start");
        mThreadPool.shutdown();
        LOG.V(TAG, "shutdown() - end");
    }

    private static final String TAG = ImageProcessingManager.class.getSimpleName();
}
