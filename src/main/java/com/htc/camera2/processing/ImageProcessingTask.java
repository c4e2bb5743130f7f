/*
 * Defines a two-stage image job: process() runs the subclass's preprocessTask, reports that
 * outcome to an optional listener, and only on success runs processTask and reports its result to
 * a second listener. Subclasses supply the two stages, and callers register listeners before
 * process() runs, since process reads them at call time.
 */
package com.htc.camera2.processing;

import java.nio.ByteBuffer;

public abstract class ImageProcessingTask {

    public ImageProcessingTask() {
    }

    public PreprocessingResult preprocess() {
        return preprocessTask();
    }

    public ProcessingResult process() {
        ProcessingResult result;
        PreprocessingResult preResult = preprocess();

        // The preprocess listener hears failures too, so it is the only signal a caller gets when
        // preprocessing fails.
        if (mPreprocessCompletedListener != null) {
            mPreprocessCompletedListener.onDone(preResult);
        }

        if (!preResult.isSuccess) {
            // The done listener is skipped here; a failed preprocess yields a fresh unsuccessful
            // result with an empty image.
            result = new ProcessingResult(false);
        } else {
            result = processTask();

            if (mDoneListener != null) {
                mDoneListener.onDone(result);
            }
        }

        return result;
    }

    public void setPreprocessCompletedListener(PreprocessCompletedListener listener) {
        mPreprocessCompletedListener = listener;
    }

    public void setDoneListener(DoneListener listener) {
        mDoneListener = listener;
    }

    public abstract PreprocessingResult preprocessTask();
    public abstract ProcessingResult processTask();

    public class PreprocessingResult {
        public final boolean isSuccess;

        public PreprocessingResult(boolean success) {
            isSuccess = success;
        }
    }

    public class ProcessingResult {
        public final boolean isSuccess;
        public ImageResult image;

        public ProcessingResult(boolean success) {
            isSuccess = success;
            // The image is never null, but its fields stay zero or null until a task fills them.
            image = new ImageResult();
        }
    }

    public class ImageResult {
        public int format;
        public int width;
        public int height;
        public int orientation;
        public ByteBuffer buffer;
    }

    public interface PreprocessCompletedListener {
        void onDone(PreprocessingResult result);
    }

    public interface DoneListener {
        void onDone(ProcessingResult result);
    }

    private PreprocessCompletedListener mPreprocessCompletedListener;
    private DoneListener mDoneListener;
}
