/*
 * Buffers camera YUV frames in a fixed-size ring of CacheImage slots and hands out counted
 * references to them through asynchronous acquire requests. feedImage and feedCaptureResult pair
 * each Image with the CaptureResult that has the same sensor timestamp, whichever arrives first.
 * cacheImage stores the frame in the next slot that holds no reference, then re-checks every
 * pending AcquireTask against it. acquireImagesAsync either answers at once from frames already
 * cached or leaves a pending task that later frames or results complete. Results are delivered on
 * a private HandlerThread, and a consumer must hand each result back to stopAcquireImages to
 * release its slots. init must run before anything else, and disabling schedules close() on a
 * one-second retry loop.
 */
package com.htc.camera2;

import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.htc.camera2.hdr.AutoHdrQtype;
import com.htc.camera2.hdr.ImageUtil;
import com.htc.camera2.hdr.PhotoSolidEngine;
import com.htc.camera2.imaging.YuvImageBuffer;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Methods that lock synchronize on Cam2CacheImageManager.class, a single monitor shared by every
 * instance. Java monitors are reentrant, so nested calls such as closeUnusedImages calling
 * close(), or HasImageUsed calling getUnusedImageSize, do not block on themselves.
 */
public class Cam2CacheImageManager {
    /**
     * Not final, because the constructor appends the instance name so that logs from several
     * managers can be told apart.
     */
    private String TAG = "Cam2CacheImageManager";

    /**
     * Created by startCallbackThread in init and stopped in close. sendCallback posts every
     * consumer callback onto this thread.
     */
    private HandlerThread mCallbackThread;
    private Handler mCallbackHandler;
    /**
     * Built lazily in init and then reused across later init calls. It serves only the delayed
     * close message.
     */
    private Handler m_Handler;

    /**
     * NV21 copy of one frame from the most recent delivered result. It is rebuilt by
     * CacheQuickViewFrameBuffer and cleared by closeUnusedImages.
     */
    private YuvImageBuffer mQuickViewCache;

    public Cam2CacheImageManager(String name) {
        // A manager named "Main" therefore logs as "Cam2CacheImageManager(Main)".
        TAG = String.format("%s(%s)", TAG, name);
        LOG.W(TAG, "Cam2CacheImageManager");
    }

    /**
     * Owned here once assigned: close() closes the reader and drops the reference.
     */
    public CameraController.RefCountedAutoCloseable<ImageReader> mYUVImageReader = null;

    /**
     * Null means the ring is not initialised or has been closed, and nearly every method checks
     * for this. Slots are non-null between init and close.
     */
    private CacheImage[] mCacheImageQueue = null;

    /**
     * Read from FeatureConfig once, when the class is loaded, and shared by all instances.
     */
    public static int YUV_BUFFER_FRAMES_MAIN = FeatureConfig.getAutoHdrQueueSize_Main();
    public static int YUV_BUFFER_FRAMES_FRONT = FeatureConfig.getAutoHdrQueueSize_Front();
    /**
     * The static thresholds below are returned by the getter methods at the end of the class when
     * FeatureConfig.allowChangeAutoHdrToNone() is false.
     */
    public static int FORCE_REJECT_THRESHOLD = 2;
    private static int FORCE_SINGLE_SHOT_THRESHOLD_HDR = 5;
    private static int FORCE_REJECT_THRESHOLD_HDR = 4;
    private static int FORCE_SINGLE_SHOT_THRESHOLD_PHOTOSOLID = 5;
    private static int FORCE_REJECT_THRESHOLD_PHOTOSOLID = 2;
    private static int FORCE_REJECT_THRESHOLD_RESERVE_OUTPUT = 1;
    private static int FORCE_REJECT_THRESHOLD_RESERVE_POLL = 1;

    /**
     * Slot that receives the next stored frame. cacheImage advances it by one only after a
     * successful store, so the slot just before it, found with step -1, holds the newest frame.
     */
    private int mCurrentIndex = 0;
    private int mAcquireTaskIndex = 0;
    /**
     * Null before init and after close. acquireImagesAsync and stopAcquireImages refuse to work
     * while it is null.
     */
    private List<AcquireTask> mListAcquareTask = null;
    /**
     * Highest number of referenced slots seen at one time. It is only logged by
     * dumpAcquireNumStatus.
     */
    private int mMaxTotalUsedNum = 0;
    /**
     * Increases with every stored frame and is stamped into the slot, so findPrevNearestIndex can
     * walk back in capture order whatever the ring position. The first frame stored after
     * construction gets 2. close() resets the counter to 0, and init does not touch it.
     */
    private int mGlobalFrameNumber = 1;

    /**
     * Set by setEnabled. The delayed close message and stopAcquireImages read it to decide whether
     * to shut down.
     */
    private boolean m_bEnabled = false;
    /**
     * True until init succeeds and again after close().
     */
    private boolean mClosed = true;

    // queue of capture results waiting to be matched with images by timestamp
    private final int CAPTURE_RESULT_QUEUE_SIZE = 40;
    /**
     * Largest image timestamp passed to feedImage. ACQUIRE_CLOSEST_TIMESTAMP tasks use it to tell
     * whether frames at or beyond their targets have arrived.
     */
    private long mImageLastTimeStamp = 0;
    /**
     * Next write position in mAlighQueueResult. It wraps at CAPTURE_RESULT_QUEUE_SIZE, so the 41st
     * result overwrites the first, whether or not that one was ever matched.
     */
    private int mAlighQueueResult_Index = 0;
    /**
     * Largest SENSOR_TIMESTAMP fed so far. feedImage searches the result queue only for images at
     * or below it.
     */
    private long mAlighQueueResult_LastTimeStamp = 0;
    private CaptureResult[] mAlighQueueResult = new CaptureResult[CAPTURE_RESULT_QUEUE_SIZE];

    // message to close the manager once it is disabled
    private static final int MSG_CLOSE_CACHE_IMAGE_MANAGER = 10001;

    // camera controller
    private CameraController mCameraController = null;

    /**
     * Size of the last stored frame, compared by checkImageResolution. Both stay 0 until a frame
     * is stored.
     */
    private int mImageWidth = 0;
    private int mImageHeight = 0;

    /**
     * Together with the counter below, this drops every second frame while the first 30 frames
     * after launch are being counted. See cacheImage for the trace.
     */
    private final int DROP_FRAME_AFTER_CAM_LAUNCH = 2;
    //check drop frame after camera launching until total count reached 30
    private final int TOTAL_CHECK_DROP_FRAME_AFTER_CAM_LAUNCH = 30;
    /**
     * Post-incremented for every frame that reaches the drop check in cacheImage.
     * resetDropFrameCount and stopDropFrameCount set it directly.
     */
    private int mDropFrameCount = 0;
    /**
     * The four fields below only feed the once-per-second frame-rate and drop-rate log lines.
     */
    int nFrameCount = 0;
    long lPrevTime = 0;
    int nDropFrameCount = 0;
    long lDropFrameTime_temp = 0;
    /**
     * Set once ABNORMAL_DROP_FRAME_THRESHOLD images in a row are dropped by feedImage, and cleared
     * by the next image that is not dropped. isNeedToTriggerCaptureBurst reads it.
     */
    private boolean m_bAbnormalDropFrame = false;
    private final int ABNORMAL_DROP_FRAME_THRESHOLD = 10;
    private int m_nAbnormalDropFrameCount = 0;

    /**
     * Requirements a frame must meet, checked by isCacheImageMeetRequire. Each flag switches on
     * one test. Qtype is compared by ordinal with the first element of the controller's Q-type key
     * array.
     */
    public class CompareImageInfo {
        public boolean bNeed_FrameValid = false;
        public boolean bNeed_AFCoverged = false;
        public boolean bNeed_MatchQType = false;
        public boolean bNeed_EdgeMode = false;
        public AutoHdrQtype Qtype = AutoHdrQtype.None;
    }

    /**
     * One ring slot. The slot owns its Image and closes it in clean(). nRefCount counts the
     * references handed to consumers, and cacheImage will not overwrite a slot whose count is
     * non-zero. bForJpeg marks frames handed out by ACQUIRE_SINGLE_JPEG_TEMP, which keeps them
     * from being chosen as input elsewhere.
     */
    private class CacheImage {
        private Image image = null;
        private boolean bForJpeg = false;
        private int nRefCount = 0;
        private int nFrameNumber = 0;

        CaptureResult captureResult = null;

        /**
         * Returns the slot to the empty state. nFrameNumber is left unchanged, but a slot without
         * an image is never chosen by findPrevNearestIndex.
         */
        public void clean() {
            if (image != null) {
                try {
                    // The consumer may already have closed the Image. Image.close throws
                    // IllegalStateException in that case, and the slot is reset anyway.
                    image.close();
                } catch (IllegalStateException err) {
                    LOG.W(TAG, "Image is closed already");
                }
            }
            image = null;
            nRefCount = 0;
            bForJpeg = false;
            captureResult = null;
        }

        /**
         * Any non-zero count locks the slot against being overwritten in cacheImage.
         */
        public boolean isLock() {
            boolean bRet = false;
            if (nRefCount != 0)
                bRet = true;
            return bRet;
        }

        public boolean hasImage() {
            boolean bRet = false;
            if (image != null)
                bRet = true;
            return bRet;
        }

        /**
         * A frame can be handed out as processing input only if it holds an image that is not
         * reserved for JPEG.
         */
        public boolean canSelectAsInput() {
            return (hasImage() && !bForJpeg);
        }

        /**
         * Replacing an image closes the old one first, so the slot never drops an Image without
         * closing it.
         */
        public void addImage(Image newImage, CaptureResult _CaptureResult) {
            if (image != null) {
                clean();
            }
            image = newImage;
            this.captureResult = _CaptureResult;
        }

        public void addRef() {
            nRefCount++;
        }

        /**
         * Clamped at zero, so an extra release cannot make the count negative and unlock the slot
         * early on a later addRef.
         */
        public void subRef() {
            nRefCount--;
            if (nRefCount < 0)
                nRefCount = 0;
        }

        public void setForJpeg(boolean bJpeg) {
            bForJpeg = bJpeg;
        }
    }

    /**
     * One acquire request. It stays in mListAcquareTask, completed or not, until stopAcquireImages
     * removes it by ID. bIsCompleted starts true, so only modes that explicitly set it false are
     * re-examined by cacheImage and feedCaptureResult.
     */
    private class AcquireTask {
        public int nTaskID = 0;
        public int nAcquireNum = 0;
        public int nFoundNum = 0;
        public int AcquireMode = 0;
        public List<Image> listImage = null;
        public List<CaptureResult> listCaptureResult = null;
        public List<Long> listAcquireTimeStamp = null;
        public OnImagesAvailabledCallback Callback = null;
        public boolean bIsCompleted = true;
        /**
         * Number of cacheImage calls seen while pending. Modes 1 and 101 give up when it reaches
         * 10.
         */
        public int nWaitFrameNum = 0;
        public long nTagId = -1;
        public int nQuickViewIndex = 0;

        public AutoHdrQtype Qtype = AutoHdrQtype.None;
        public CompareImageInfo compareImageInfo = null;

        /**
         * Only listImage and listAcquireTimeStamp are created here. Each mode in
         * acquireImagesAsync allocates listCaptureResult itself, and mode 200 leaves it null.
         */
        public AcquireTask(int nID) {
            nTaskID = nID;
            listImage = new ArrayList<Image>();
            listAcquireTimeStamp = new ArrayList<Long>();
        }
    }

    /**
     * Delivered to the callback. listImage and listCaptureResult are the task's own lists, not
     * copies. The consumer must pass the object back to stopAcquireImages, which matches it by
     * TaskID and releases each listed image. ResultState is 0 on full success, 2 for a partial set
     * and -2 when the request gave up or found nothing.
     */
    public class ImageResult {
        public List<Image> listImage = null;
        public List<CaptureResult> listCaptureResult = null;
        public int TaskID = -1;
        public int ResultState = 0;
        public int AcquireMode = 0;
        public long TagId = -1;
        public int QuickViewIndex = 0;
        public ImageResult ImageResult_Sub = null;
    }

    /**
     * Invoked on the callback thread, never while the class lock is held.
     */
    public interface OnImagesAvailabledCallback {
        void onAvailabled(ImageResult imageResult);
    }

    /**
     * Allocates a ring of nCacheImageSize empty slots, a fresh task list and a new callback
     * thread, then marks the manager open. It returns false for a size of 0 or less, when a ring
     * already exists (close() must run first), or on any exception.
     */
    public boolean init(int nCacheImageSize) {
        LOG.W(TAG, "init() +");
        boolean bRet = true;
        synchronized (Cam2CacheImageManager.class) {
            try {
                if (nCacheImageSize <= 0) {
                    LOG.E(TAG, "init() invalid parameter");
                    bRet = false;
                } else if (mCacheImageQueue != null) {
                    LOG.E(TAG, "init() mCacheImageQueue is not null. Must call close() first");
                    bRet = false;
                } else {
                    mCacheImageQueue = new CacheImage[nCacheImageSize];
                    if (m_Handler == null) {
                        // The no-argument Handler binds to the Looper of the calling thread. init
                        // must therefore run on a thread that has a Looper, and the close message
                        // is handled on that thread.
                        m_Handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                switch (msg.what) {
                                    case MSG_CLOSE_CACHE_IMAGE_MANAGER:
                                        // The check is repeated here because setEnabled(true) or
                                        // another close may have happened during the one-second
                                        // delay.
                                        if (!mClosed && !m_bEnabled) {
                                            // Passing true makes every referenced slot block
                                            // closing, JPEG-marked ones included. The message
                                            // re-posts itself every 1000 ms until all consumers
                                            // have released their frames.
                                            if (!isReadyToClose(true)) {
                                                LOG.W(TAG, "MSG_CLOSE_CACHE_IMAGE_MANAGER not ready to close");
                                                MessageHandler.sendEmptyMessageDelayed(m_Handler, MSG_CLOSE_CACHE_IMAGE_MANAGER, 1000);
                                            } else {
                                                LOG.W(TAG, "MSG_CLOSE_CACHE_IMAGE_MANAGER close");
                                                close();
                                            }
                                        } else {
                                            LOG.W(TAG, "MSG_CLOSE_CACHE_IMAGE_MANAGER mClosed:" + mClosed + " m_bEnabled:" + m_bEnabled);
                                        }
                                        break;
                                }
                            }
                        };
                    }
                    // Every slot is filled with an empty CacheImage, so the rest of the class can
                    // dereference slots without null checks until close() nulls them.
                    for (int i = 0; i < mCacheImageQueue.length; i++) {
                        mCacheImageQueue[i] = new CacheImage();
                    }
                    mCurrentIndex = 0;

                    mListAcquareTask = new ArrayList<AcquireTask>();
                    mAcquireTaskIndex = 0;
                    // Started before mClosed is cleared, so sendCallback has a handler as soon as
                    // the manager counts as open.
                    startCallbackThread();
                    mClosed = false;
                }
            } catch (Exception err) {
                bRet = false;
                LOG.E(TAG, "init() exception: " + err);
            }
        }
        LOG.W(TAG, "init() -");
        return bRet;
    }

    /**
     * Disabling posts MSG_CLOSE_CACHE_IMAGE_MANAGER with a 1000 ms delay through MessageHandler.
     * Enabling removes any such message still waiting. m_Handler is created in init, so call this
     * only after init.
     */
    public void setEnabled(boolean bEnabled) {
        LOG.W(TAG, "setEnabled() " + bEnabled);
        if (!bEnabled) {
            LOG.W(TAG, "setEnabled() send MSG_CLOSE_CACHE_IMAGE_MANAGER");
            MessageHandler.sendEmptyMessageDelayed(m_Handler, MSG_CLOSE_CACHE_IMAGE_MANAGER, 1000);
        } else {
            LOG.W(TAG, "setEnabled() remove MSG_CLOSE_CACHE_IMAGE_MANAGER");
            m_Handler.removeMessages(MSG_CLOSE_CACHE_IMAGE_MANAGER);
        }
        // Written after the message is queued. This is safe because the handler reads the flag
        // only when the delay expires.
        m_bEnabled = bEnabled;
    }

    public boolean isClosed() {
        return mClosed;
    }

    /**
     * Returns false if any slot still holds a reference. When bIgnoreJpeg is false, referenced
     * slots reserved for JPEG are left out of the test. cacheImage is not involved: the check
     * looks only at reference counts.
     */
    public boolean isReadyToClose(boolean bIgnoreJpeg) {
        boolean bRet = true;

        // Called before taking the lock, because cleanClosedJpeg synchronizes on its own. JPEG
        // slots whose images the consumer already closed are freed first, so they do not block
        // closing.
        cleanClosedJpeg();
        synchronized (Cam2CacheImageManager.class) {
            if (mCacheImageQueue != null) {
                for (int i = 0; i < mCacheImageQueue.length; i++) {
                    if (mCacheImageQueue[i] != null && mCacheImageQueue[i].nRefCount != 0 && (bIgnoreJpeg || !mCacheImageQueue[i].bForJpeg)) {
                        bRet = false;
                        dumpCacheImage();
                        break;
                    }
                }
            }
        }
        LOG.V(TAG, "isReadyToClose() :" + bRet);
        return bRet;
    }

    /**
     * Closes every cached image whatever its reference count, closes the YUV reader and joins the
     * callback thread. Pending tasks are dropped without a callback. Returns true when already
     * closed, and false only if an exception interrupts the teardown.
     */
    public boolean close() {
        LOG.W(TAG, "close() +");
        boolean bRet = true;
        synchronized (Cam2CacheImageManager.class) {
            int nIndex = 0;
            try {
                if (mCacheImageQueue == null) {
                    LOG.W(TAG, "close() mCacheImageQueue is null. Ignore");
                } else {
                    // The task list is dropped first, so acquireImagesAsync and stopAcquireImages
                    // see null and refuse work from this point on.
                    mListAcquareTask = null;
                    for (nIndex = 0; nIndex < mCacheImageQueue.length; nIndex++) {
                        if ((mCacheImageQueue[nIndex].hasImage())) {
                            mCacheImageQueue[nIndex].clean();
                        } else {
                            LOG.W(TAG, "close() mCacheImageQueue index is null. " + nIndex);
                        }
                        // Nulled slots are what the null checks in the search and dump methods
                        // guard against after close.
                        mCacheImageQueue[nIndex] = null;
                    }
                    if (mYUVImageReader != null) {
                        mYUVImageReader.close();
                        mYUVImageReader = null;
                    }
                    mCacheImageQueue = null;
                    // stopCallbackThread joins the callback thread, so close() must not be reached
                    // from a callback running on that thread, or it would wait on itself.
                    stopCallbackThread();
                    mClosed = true;
                    // init does not reset this counter, so frame numbering restarts from 0 on the
                    // next init.
                    mGlobalFrameNumber = 0;
                }
            } catch (Exception err) {
                LOG.E(TAG, "close() exception on index:" + nIndex);
                bRet = false;
                LOG.E(TAG, "close() exception: " + err);
            }
        }
        LOG.W(TAG, "close() -");
        return bRet;
    }

    /**
     * Frees JPEG-reserved slots whose Image the consumer has already closed. getTimestamp on a
     * closed Image throws IllegalStateException, and that exception is what identifies such a
     * slot. Such slots are recycled without a stopAcquireImages call.
     */
    public void cleanClosedJpeg() {
        LOG.W(TAG, "cleanClosedJpeg() +");
        synchronized (Cam2CacheImageManager.class) {
            if (mCacheImageQueue == null) {
                LOG.W(TAG, "cleanClosedJpeg() mCacheImageQueue is null. Ignore");
            } else {
                for (int nIndex = 0; nIndex < mCacheImageQueue.length; nIndex++) {
                    if (mCacheImageQueue[nIndex] != null && mCacheImageQueue[nIndex].hasImage() && mCacheImageQueue[nIndex].bForJpeg && mCacheImageQueue[nIndex].nRefCount > 0) {
                        try {
                            mCacheImageQueue[nIndex].image.getTimestamp();
                        } catch (IllegalStateException err) {
                            LOG.W(TAG, "Image is closed already");
                            mCacheImageQueue[nIndex].clean();
                        }
                    }
                }
            }
        }
        LOG.W(TAG, "cleanClosedJpeg() -");
    }

    /**
     * Drops the quick-view buffer and closes every image in a slot with no references. If no slot
     * remains referenced, the whole manager is closed. stopAcquireImages calls this after each
     * release while the manager is disabled.
     */
    public boolean closeUnusedImages() {
        boolean bRet = true;
        LOG.W(TAG, "closeUnusedImages() +");
        synchronized (Cam2CacheImageManager.class) {
            int nIndex = 0;
            int nUsedImageCount = 0;
            try {
                // The quick-view buffer is dropped even when the ring is already null.
                resetQuickViewImageBuffer();
                if (mCacheImageQueue == null) {
                    LOG.W(TAG, "closeUnusedImages() mCacheImageQueue is null. Ignore");
                } else {
                    for (nIndex = 0; nIndex < mCacheImageQueue.length; nIndex++) {
                        if (mCacheImageQueue[nIndex] != null) {
                            if (mCacheImageQueue[nIndex].nRefCount == 0) {
                                mCacheImageQueue[nIndex].clean();
                            } else {
                                nUsedImageCount++;
                            }
                        }
                    }
                    // Reaching zero here means the last consumer has released its frames, so
                    // teardown can run at once instead of waiting for the delayed close message.
                    if (nUsedImageCount == 0) {
                        LOG.W(TAG, "closeUnusedImages() all image are closed. ");
                        close();
                    } else {
                        dumpCacheImage();
                    }
                }
            } catch (Exception err) {
                LOG.E(TAG, "closeUnusedImages() exception on index:" + nIndex);
                bRet = false;
                LOG.E(TAG, "closeUnusedImages() exception: " + err);
            }
        }
        LOG.W(TAG, "closeUnusedImages() -");
        return bRet;
    }

    /**
     * Counts slots with a zero reference count, empty slots included. With nothing handed out the
     * result equals the ring length, which is what HasImageUsed relies on.
     */
    public int getUnusedImageSize() {
        LOG.W(TAG, "getUnusedImageSize() +");
        int nRet = 0;
        synchronized (Cam2CacheImageManager.class) {
            try {
                if (mCacheImageQueue == null) {
                    LOG.W(TAG, "getUnusedImageSize() mCacheImageQueue is null. Ignore");
                } else {
                    for (int nIndex = 0; nIndex < mCacheImageQueue.length; nIndex++) {
                        if (mCacheImageQueue[nIndex] != null && mCacheImageQueue[nIndex].nRefCount == 0) {
                            nRet++;
                        }
                    }
                }
            } catch (Exception err) {
                LOG.W(TAG, "getUnusedImageSize() Exception:" + err);
                nRet = 0;
            }
        }
        LOG.W(TAG, "getUnusedImageSize() - Size:" + nRet);
        return nRet;
    }

    private void startCallbackThread() {
        LOG.V(TAG, "startCallbackThread()");
        // A new thread is created on every init. The thread name is fixed, so several managers'
        // threads share it.
        mCallbackThread = new HandlerThread("CameraBackground");
        mCallbackThread.start();
        mCallbackHandler = new Handler(mCallbackThread.getLooper());
    }

    private void stopCallbackThread() {
        LOG.V(TAG, "stopCallbackThread()+");
        // quitSafely lets messages that are already due run before the looper stops. The join then
        // waits for them. If the join is interrupted, both fields stay set.
        mCallbackThread.quitSafely();
        try {
            mCallbackThread.join();
            mCallbackThread = null;
            mCallbackHandler = null;
        } catch (InterruptedException e) {
            LOG.E(TAG, "stopCallbackThread() exception:", e);
        }
        LOG.V(TAG, "stopCallbackThread()-");
    }

    /**
     * Refreshes the quick-view buffer synchronously, on the caller's thread and under its lock,
     * and then queues the callback. Returns false without delivering anything once the callback
     * thread has been stopped.
     */
    private boolean sendCallback(final OnImagesAvailabledCallback callback, final ImageResult result) {
        boolean bRet = true;
        if (mCallbackHandler == null) {
            LOG.E(TAG, "sendCallback() mCallbackHandler is null");
            bRet = false;
        } else {
            // no quick view cache for ACQUIRE_CLOSEST_TIMESTAMP
            if (result.AcquireMode != 102) {
                processQuickViewCache(result);
            }

            // post the callback to the callback thread
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onAvailabled(result);
                    }
                }
            });
        }
        return bRet;
    }

    /**
     * Stores one frame and re-evaluates pending tasks. The warm-up check may drop the frame first.
     * The frame then goes into mCurrentIndex, moving forward past locked slots. Every pending task
     * sees the new slot while mCurrentIndex still points at it, and the index advances only after
     * that. On the warm-up drop and queue-full paths the image is closed here. Returns whether the
     * frame was stored.
     */
    public boolean cacheImage(Image image, CaptureResult captureResult) {
        boolean bRet = true;
        synchronized (Cam2CacheImageManager.class) {
            try {
                if (mCacheImageQueue == null) {
                    LOG.W(TAG, "cacheImage() mCacheImageQueue is null");
                    bRet = false;
                } else if (image == null) {
                    LOG.W(TAG, "cacheImage() image is null");
                    bRet = false;
                } else {
                    // The left side compares the value before the increment and the modulo uses
                    // the value after it. Frame 1 (1 is odd) is kept, frame 2 is dropped, and so
                    // on up to frame 30 (old 29, new 30), which is dropped. Frame 31 fails the "<
                    // 30" test, so from then on nothing is dropped. 15 of the first 30 frames are
                    // discarded.
                    if (mDropFrameCount++ < TOTAL_CHECK_DROP_FRAME_AFTER_CAM_LAUNCH && mDropFrameCount % DROP_FRAME_AFTER_CAM_LAUNCH == 0) {
                        LOG.W(TAG, "cacheImage() " + mDropFrameCount + " is drop after camera launching");
                        bRet = false;
                    } else {
                        mImageWidth = image.getWidth();
                        mImageHeight = image.getHeight();
                        // Incremented only for frames that are actually considered for storage, so
                        // warm-up drops leave no gaps in frame numbers.
                        mGlobalFrameNumber++;
                        if (mGlobalFrameNumber > Integer.MAX_VALUE) {
                            mGlobalFrameNumber = 0;
                        }
                        nFrameCount++;
                        // nFrameCount is logged and reset once more than 1000 ms have passed, so
                        // the log shows frames per window of roughly one second.
                        if (SystemClock.elapsedRealtime() - lPrevTime > 1000) { //if time between now and prev higher than 1 sec
                            LOG.V(TAG, "cacheImage() framerate: " + nFrameCount);
                            nFrameCount = 0;
                            lPrevTime = SystemClock.elapsedRealtime();
                        }

                        // find next usable index
                        if (mCacheImageQueue[mCurrentIndex].hasImage()) { // slot is occupied, need find the usable index
                            int nOriIndex = mCurrentIndex;
                            boolean bGetPosition = true;

                            while (mCacheImageQueue[mCurrentIndex].isLock()) {
                                // Steps forward with wrap-around: in a 5-slot ring, index 4 moves
                                // to 0. Coming back to nOriIndex means every slot is locked.
                                mCurrentIndex = getNextAvaliableIndex(mCurrentIndex, 1, mCurrentIndex);
                                if (nOriIndex == mCurrentIndex) {
                                    bGetPosition = false;
                                    break;
                                }
                            }

                            // Every slot is referenced by some consumer. The frame is rejected,
                            // and the end of the method closes it.
                            if (bGetPosition == false) {
                                LOG.W(TAG, "cacheImage() cache queue is full. index:" + mCurrentIndex);
                                bRet = false;
                            } else {
                                // The old frame in the unlocked slot is closed before the new one
                                // is stored.
                                mCacheImageQueue[mCurrentIndex].clean();
                                mCacheImageQueue[mCurrentIndex].addImage(image, captureResult);
                                mCacheImageQueue[mCurrentIndex].nFrameNumber = mGlobalFrameNumber;
                            }
                        } else {
                            mCacheImageQueue[mCurrentIndex].addImage(image, captureResult);
                            mCacheImageQueue[mCurrentIndex].nFrameNumber = mGlobalFrameNumber;
                        }
                    }
                }

                // check acquire task to see if there are any image that can acquire. include return YUV image for JPEG
                for (final AcquireTask task : mListAcquareTask) {
                    if (task.bIsCompleted == true) {
                        continue;
                    }
                    switch (task.AcquireMode) {
                        // Waits for the first new frame that meets compareImageInfo. After 10
                        // frames without one it completes with ResultState -2 and empty lists. The
                        // frame is referenced before the callback is queued, so the slot cannot be
                        // overwritten in between.
                        case 1: // ACQUIRE_SINGLE_ZSL
                            task.nWaitFrameNum++;
                            if (task.compareImageInfo != null && mCacheImageQueue[mCurrentIndex] != null) {
                                if (isCacheImageMeetRequire(mCacheImageQueue[mCurrentIndex], task.compareImageInfo) == true) {
                                    LOG.W(TAG, "cacheImage() ACQUIRE_SINGLE_ZSL image found time:" + mCacheImageQueue[mCurrentIndex].image.getTimestamp());
                                    mCacheImageQueue[mCurrentIndex].addRef();
                                    task.listImage.add(mCacheImageQueue[mCurrentIndex].image);
                                    task.listCaptureResult.add(mCacheImageQueue[mCurrentIndex].captureResult);
                                    ImageResult imageResult = new ImageResult();
                                    imageResult.listImage = task.listImage;
                                    imageResult.listCaptureResult = task.listCaptureResult;
                                    imageResult.TaskID = task.nTaskID;
                                    imageResult.ResultState = 0;
                                    imageResult.AcquireMode = 1;
                                    imageResult.TagId = getTagId();
                                    imageResult.QuickViewIndex = task.nQuickViewIndex;
                                    task.bIsCompleted = true;
                                    sendCallback(task.Callback, imageResult);
                                }
                            }
                            // nWaitFrameNum counts the current frame too, so the timeout fires on
                            // the tenth frame seen while pending.
                            if (task.bIsCompleted == false && task.nWaitFrameNum >= 10) {
                                ImageResult imageResult = new ImageResult();
                                imageResult.TaskID = task.nTaskID;
                                imageResult.listImage = task.listImage;
                                imageResult.listCaptureResult = task.listCaptureResult;
                                imageResult.ResultState = -2;
                                imageResult.AcquireMode = 1;
                                imageResult.TagId = getTagId();
                                imageResult.QuickViewIndex = task.nQuickViewIndex;
                                task.bIsCompleted = true;

                                if (task.Callback != null)
                                    sendCallback(task.Callback, imageResult);
                            }
                            break;
                        // Retries every outstanding timestamp against the whole ring, not just the
                        // new slot. Any match resets nWaitFrameNum, so the timeout means 10
                        // consecutive frames in which nothing matched.
                        case 101: // ACQUIRE_MATCH_TIMESTAMP
                            if (task.listAcquireTimeStamp != null) {
                                task.nWaitFrameNum++;
                                // Iterating from the end lets remove(TimeStampIndex) drop a found
                                // entry without shifting entries not yet visited.
                                for (int TimeStampIndex = task.listAcquireTimeStamp.size() - 1; TimeStampIndex >= 0; TimeStampIndex--) {
                                    long lSearchValue = task.listAcquireTimeStamp.get(TimeStampIndex);
                                    LOG.W(TAG, "cacheImage() ACQUIRE_MATCH_TIMESTAMP time:" + mCacheImageQueue[mCurrentIndex].image.getTimestamp());
                                    int nIndex = findTimeStampMatchIndex(lSearchValue);
                                    if (nIndex >= 0) {
                                        task.nWaitFrameNum = 0;
                                        LOG.W(TAG, "cacheImage() found: " + lSearchValue);

                                        // A JPEG-reserved frame is never shared as input. Its
                                        // timestamp stays in the list and is retried on the next
                                        // frame.
                                        if (!mCacheImageQueue[nIndex].canSelectAsInput()) {
                                            LOG.W(TAG, "acquireImagesAsync() ACQUIRE_MATCH_TIMESTAMP Image is selected as JPEG");
                                        } else {
                                            mCacheImageQueue[nIndex].addRef();
                                            task.listImage.add(mCacheImageQueue[nIndex].image);
                                            task.listCaptureResult.add(mCacheImageQueue[nIndex].captureResult);
                                            task.nFoundNum++;
                                            task.listAcquireTimeStamp.remove(TimeStampIndex);
                                        }
                                    }
                                }
                                // Success requires nFoundNum to equal nAcquireNum exactly.
                                // Otherwise the task gives up after 10 frames and delivers the
                                // partial lists with ResultState -2.
                                if (task.nFoundNum == task.nAcquireNum) {
                                    ImageResult imageResult = new ImageResult();
                                    imageResult.TaskID = task.nTaskID;
                                    imageResult.listImage = task.listImage;
                                    imageResult.listCaptureResult = task.listCaptureResult;
                                    imageResult.ResultState = 0;
                                    imageResult.AcquireMode = 101;
                                    imageResult.TagId = getTagId();
                                    imageResult.QuickViewIndex = task.nQuickViewIndex;
                                    // Images and results are sorted separately by timestamp. The
                                    // two lists line up index by index as long as each result's
                                    // SENSOR_TIMESTAMP equals the timestamp of the image it was
                                    // stored with.
                                    Collections.sort(imageResult.listImage, new Comparator<Image>() {
                                        @Override
                                        public int compare(Image lhs, Image rhs) {
                                            return (int) (lhs.getTimestamp() - rhs.getTimestamp());
                                        }
                                    });
                                    Collections.sort(imageResult.listCaptureResult, new Comparator<CaptureResult>() {
                                        @Override
                                        public int compare(CaptureResult lhs, CaptureResult rhs) {
                                            return (int) (lhs.get(CaptureResult.SENSOR_TIMESTAMP) - rhs.get(CaptureResult.SENSOR_TIMESTAMP));
                                        }
                                    });
                                    task.bIsCompleted = true;
                                    if (task.Callback != null) {
                                        sendCallback(task.Callback, imageResult);
                                    }
                                } else if (task.nWaitFrameNum >= 10) {
                                    ImageResult imageResult = new ImageResult();
                                    imageResult.TaskID = task.nTaskID;
                                    imageResult.listImage = task.listImage;
                                    imageResult.listCaptureResult = task.listCaptureResult;
                                    imageResult.ResultState = -2;
                                    imageResult.AcquireMode = 101;
                                    imageResult.TagId = getTagId();
                                    imageResult.QuickViewIndex = task.nQuickViewIndex;
                                    Collections.sort(imageResult.listImage, new Comparator<Image>() {
                                        @Override
                                        public int compare(Image lhs, Image rhs) {
                                            return (int) (lhs.getTimestamp() - rhs.getTimestamp());
                                        }
                                    });
                                    Collections.sort(imageResult.listCaptureResult, new Comparator<CaptureResult>() {
                                        @Override
                                        public int compare(CaptureResult lhs, CaptureResult rhs) {
                                            return (int) (lhs.get(CaptureResult.SENSOR_TIMESTAMP) - rhs.get(CaptureResult.SENSOR_TIMESTAMP));
                                        }
                                    });
                                    task.bIsCompleted = true;
                                    if (task.Callback != null) {
                                        sendCallback(task.Callback, imageResult);
                                    }
                                }
                            }
                            break;
                        // The last element is the largest target, because acquireImagesAsync
                        // sorted the list. The task completes once an image at or beyond that
                        // timestamp has passed through feedImage, and then each target gets its
                        // closest frame.
                        case 102: // ACQUIRE_CLOSEST_TIMESTAMP
                            if (task.listAcquireTimeStamp != null) {
                                long maxSearchImageTime = task.listAcquireTimeStamp.get(task.listAcquireTimeStamp.size() - 1);
                                if (mImageLastTimeStamp < maxSearchImageTime) {
                                    LOG.W(TAG, "cacheImage() ACQUIRE_CLOSEST_TIMESTAMP image is not ready. searchMax:" + maxSearchImageTime + " CurrentMax:" + mImageLastTimeStamp);
                                    // Moves on to the next pending task and leaves this one
                                    // pending.
                                    continue;
                                } else {
                                    LOG.W(TAG, "cacheImage() ACQUIRE_CLOSEST_TIMESTAMP image ready.");
                                    ImageResult imageResult = new ImageResult();
                                    prepareCloseestTimeStamp(task, imageResult);
                                    task.bIsCompleted = true;
                                    if (task.Callback != null) {
                                        LOG.W(TAG, "cacheImage() ACQUIRE_CLOSEST_TIMESTAMP callback");
                                        sendCallback(task.Callback, imageResult);
                                    }
                                }
                            }
                            break;
                        // Extends the burst with each new frame that meets the requirements. The
                        // first frame that fails ends the task with whatever has been gathered. If
                        // nothing was gathered, that failing frame is taken anyway so the result
                        // holds at least one image. There is no frame-count timeout in this mode.
                        case 100: // ACQUIRE_MULTI_PHOTOSOLID
                            LOG.W(TAG, "cacheImage() ACQUIRE_MULTI_PHOTOSOLID");
                            task.nWaitFrameNum++;
                            if (task.compareImageInfo != null) {
                                if (isCacheImageMeetRequire(mCacheImageQueue[mCurrentIndex], task.compareImageInfo) == true) {
                                    task.nFoundNum++;
                                    task.listImage.add(mCacheImageQueue[mCurrentIndex].image);
                                    task.listCaptureResult.add(mCacheImageQueue[mCurrentIndex].captureResult);
                                    mCacheImageQueue[mCurrentIndex].addRef();
                                } else {
                                    // frame does not meet the requirement: complete the task with what was found
                                    task.bIsCompleted = true;
                                    if (task.nFoundNum == 0) {
                                        LOG.W(TAG, "cacheImage() ACQUIRE_MULTI_PHOTOSOLID no suitable frame. Froce to assign one frame");
                                        task.nFoundNum++;
                                        task.listImage.add(mCacheImageQueue[mCurrentIndex].image);
                                        task.listCaptureResult.add(mCacheImageQueue[mCurrentIndex].captureResult);
                                        mCacheImageQueue[mCurrentIndex].addRef();
                                    }
                                }
                                // The result is 0 when the full count was collected and 2 for a
                                // partial burst. The -2 branch applies when nothing was found.
                                if (task.nFoundNum == task.nAcquireNum || task.bIsCompleted == true) {
                                    ImageResult imageResult = new ImageResult();
                                    imageResult.TaskID = task.nTaskID;
                                    imageResult.listImage = task.listImage;
                                    imageResult.listCaptureResult = task.listCaptureResult;

                                    if (task.nFoundNum == 0)
                                        imageResult.ResultState = -2;
                                    else if (task.nFoundNum < task.nAcquireNum)
                                        imageResult.ResultState = 2;
                                    else
                                        imageResult.ResultState = 0;

                                    imageResult.AcquireMode = 100;
                                    imageResult.TagId = getTagId();
                                    imageResult.QuickViewIndex = task.nQuickViewIndex;
                                    Collections.sort(imageResult.listImage, new Comparator<Image>() {
                                        @Override
                                        public int compare(Image lhs, Image rhs) {
                                            return (int) (lhs.getTimestamp() - rhs.getTimestamp());
                                        }
                                    });
                                    Collections.sort(imageResult.listCaptureResult, new Comparator<CaptureResult>() {
                                        @Override
                                        public int compare(CaptureResult lhs, CaptureResult rhs) {
                                            return (int) (lhs.get(CaptureResult.SENSOR_TIMESTAMP) - rhs.get(CaptureResult.SENSOR_TIMESTAMP));
                                        }
                                    });
                                    task.bIsCompleted = true;

                                    if (task.Callback != null)
                                        sendCallback(task.Callback, imageResult);
                                }
                            } else {
                                LOG.W(TAG, "cacheImage() ACQUIRE_MULTI_PHOTOSOLID compareImageInfo is null");
                            }
                            break;
                    }
                }
                // close the image if it was not cached
                if (bRet == true)
                    mCurrentIndex = getNextAvaliableIndex(mCurrentIndex, 1, mCurrentIndex);
                else if( image != null)
                    image.close();
            } catch (Exception err) {
                LOG.E(TAG, "cacheImage() exception on index:" + mCurrentIndex);
                bRet = false;
                LOG.E(TAG, "cacheImage() exception: " + err);
            }
        }
        return bRet;
    }

    /**
     * Same as the five-argument form with quick-view index 0, so the first image of a result fills
     * the quick-view buffer.
     */
    public boolean acquireImagesAsync(int nAcquireMode, int nNumFrame, Object Params, OnImagesAvailabledCallback cb) {
        return acquireImagesAsync(nAcquireMode, nNumFrame, Params, cb, 0);
    }

    /**
     * Starts an acquire in one of five modes. Params must be a CompareImageInfo for modes 1 and
     * 100, a List<Long> of timestamps for 101 and 102, and a Long start timestamp for 200.
     * Requests that can be met from the ring complete immediately, with the callback queued before
     * this returns; otherwise a pending task is left for later frames. Returns false for a null
     * callback, a closed manager, an unknown mode or an exception. A rejected timestamp list still
     * returns true, with no task created.
     */
    public boolean acquireImagesAsync(int nAcquireMode, int nNumFrame, Object Params, OnImagesAvailabledCallback cb, int nQuickViewIndex) {
        LOG.V(TAG, "acquireImagesAsync()+ mode:", nAcquireMode);
        boolean bRet = true;
        synchronized (Cam2CacheImageManager.class) {
            try {
                if (cb == null) {
                    LOG.W(TAG, "acquireImagesAsync() callback is null. Ignore");
                    bRet = false;
                } else if (mCacheImageQueue == null) {
                    LOG.W(TAG, "acquireImagesAsync() mCacheImageQueue is null. Ignore");
                    bRet = false;
                } else if (mListAcquareTask == null) {
                    LOG.W(TAG, "acquireImagesAsync() mListAcquareTask is null. Ignore");
                    bRet = false;
                } else {
                    // The new ID is one above the largest ID still in the list: tasks 1 and 3 give
                    // 4. IDs of tasks already removed can be reused.
                    int nNewTaskID = getNewTaskID();
                    // The tag is the current wall-clock time in milliseconds.
                    long tagId = getTagId();
                    LOG.V(TAG, "acquireImagesAsync()+ TaskID:", nNewTaskID);
                    switch (nAcquireMode) {
                        case 1: // ACQUIRE_SINGLE_ZSL
                            // A null Params sets every flag false. isCacheImageMeetRequire still
                            // insists on a non-null CaptureResult, so only frames that have been
                            // paired with a result qualify.
                            CompareImageInfo compareImageInfo = (CompareImageInfo) Params;
                            if (compareImageInfo == null) {
                                LOG.V(TAG, "acquireImagesAsync() ACQUIRE_SINGLE_ZSL compareImageInfo is null");
                                compareImageInfo = new CompareImageInfo();
                                compareImageInfo.bNeed_FrameValid = false;
                                compareImageInfo.bNeed_AFCoverged = false;
                                compareImageInfo.bNeed_MatchQType = false;
                                compareImageInfo.Qtype = AutoHdrQtype.None;
                            }
                            // The search starts at the newest frame (one slot behind
                            // mCurrentIndex) and walks backward round the whole ring, so the
                            // newest frame that qualifies wins.
                            int nTargetIndex = findSelectAsInputIndex(getNextAvaliableIndex(mCurrentIndex, -1, mCurrentIndex), compareImageInfo);
                            LOG.V(TAG, "acquireImagesAsync() ACQUIRE_SINGLE_ZSL CurrentIndex:" + mCurrentIndex + " nTargetIndex:" + nTargetIndex);

                            AcquireTask newTask = new AcquireTask(nNewTaskID);
                            newTask.AcquireMode = 1;
                            newTask.listImage = new ArrayList<Image>();
                            newTask.Callback = cb;
                            newTask.nTagId = tagId;
                            newTask.nQuickViewIndex = nQuickViewIndex;
                            newTask.listCaptureResult = new ArrayList<CaptureResult>();
                            ImageResult imageResult = new ImageResult();

                            // When nothing in the ring qualifies, the task stays pending with its
                            // requirements. cacheImage then tests each new frame against them.
                            if (nTargetIndex >= 0) {
                                mCacheImageQueue[nTargetIndex].addRef();
                                newTask.listImage.add(mCacheImageQueue[nTargetIndex].image);
                                newTask.listCaptureResult.add(mCacheImageQueue[nTargetIndex].captureResult);

                                imageResult.listImage = newTask.listImage;
                                imageResult.listCaptureResult = newTask.listCaptureResult;
                                imageResult.TaskID = nNewTaskID;
                                imageResult.ResultState = 0;
                                imageResult.AcquireMode = 1;
                                imageResult.TagId = tagId;
                                imageResult.QuickViewIndex = newTask.nQuickViewIndex;
                                newTask.bIsCompleted = true;
                            } else {
                                LOG.W(TAG, "acquireImagesAsync() ACQUIRE_SINGLE_ZSL task not completed:" + nNewTaskID);
                                newTask.compareImageInfo = compareImageInfo;
                                newTask.bIsCompleted = false;
                            }
                            // Completed tasks are kept in the list too, so stopAcquireImages can
                            // find them by TaskID and release their frames.
                            mListAcquareTask.add(newTask);
                            if (newTask.bIsCompleted == true) {
                                sendCallback(cb, imageResult);
                            }
                            break;
                        // Collects up to nNumFrame qualifying frames, walking back from the newest
                        // in frame-number order and stopping at the first frame that is reserved
                        // or fails the requirements. If too few are found, the task stays pending
                        // and cacheImage appends newer frames to the same lists.
                        case 100: // ACQUIRE_MULTI_PHOTOSOLID
                            newTask = new AcquireTask(nNewTaskID);
                            newTask.AcquireMode = 100;
                            newTask.listImage = new ArrayList<Image>();
                            newTask.Callback = cb;
                            newTask.nAcquireNum = nNumFrame;
                            newTask.nTagId = tagId;
                            newTask.nQuickViewIndex = nQuickViewIndex;
                            newTask.listCaptureResult = new ArrayList<CaptureResult>();

                            compareImageInfo = (CompareImageInfo) Params;
                            if (compareImageInfo == null) {
                                LOG.V(TAG, "acquireImagesAsync() ACQUIRE_MULTI_PHOTOSOLID compareImageInfo is null");
                                compareImageInfo = new CompareImageInfo();
                                compareImageInfo.bNeed_FrameValid = false;
                                compareImageInfo.bNeed_AFCoverged = false;
                                compareImageInfo.bNeed_MatchQType = false;
                                // With every flag false, the PhotoSolid Qtype is never compared,
                                // because bNeed_MatchQType is false.
                                compareImageInfo.Qtype = AutoHdrQtype.PhotoSolid;
                            }
                            nTargetIndex = getNextAvaliableIndex(mCurrentIndex, -1, mCurrentIndex);
                            LOG.V(TAG, "acquireImagesAsync() ACQUIRE_MULTI_PHOTOSOLID CurrentIndex:" + mCurrentIndex + " nTargetIndex:" + nTargetIndex);

                            // findPrevNearestIndex maps a frame number to the slot holding it, or
                            // to the nearest older selectable frame. If the newest frame is 57,
                            // the loop takes 57, then asks for 56, then 55, skipping over any
                            // gaps.
                            do {
                                int CurrFrameNum = mCacheImageQueue[nTargetIndex].nFrameNumber;
                                nTargetIndex = findPrevNearestIndex(CurrFrameNum);
                                if (mCacheImageQueue[nTargetIndex].canSelectAsInput() == false || isCacheImageMeetRequire(mCacheImageQueue[nTargetIndex], compareImageInfo) == false) {
                                    LOG.V(TAG, "acquireImagesAsync() ACQUIRE_MULTI_PHOTOSOLID stop at Index " + nTargetIndex);
                                    dumpCacheImage();
                                    break;
                                }
                                newTask.listImage.add(mCacheImageQueue[nTargetIndex].image);
                                newTask.listCaptureResult.add(mCacheImageQueue[nTargetIndex].captureResult);
                                mCacheImageQueue[nTargetIndex].addRef();
                                newTask.nFoundNum++;
                                // The next step asks for one frame number below the frame just
                                // taken.
                                nTargetIndex = findPrevNearestIndex(mCacheImageQueue[nTargetIndex].nFrameNumber - 1);
                            }
                            while (newTask.nFoundNum < newTask.nAcquireNum);
                            newTask.compareImageInfo = compareImageInfo;

                            imageResult = new ImageResult();
                            // Full success leaves ResultState at its default of 0.
                            if (newTask.nFoundNum == newTask.nAcquireNum) {
                                imageResult.TaskID = nNewTaskID;
                                imageResult.listImage = newTask.listImage;

                                imageResult.listCaptureResult = newTask.listCaptureResult;
                                imageResult.AcquireMode = 100;
                                imageResult.TagId = tagId;
                                imageResult.QuickViewIndex = newTask.nQuickViewIndex;
                                Collections.sort(imageResult.listImage, new Comparator<Image>() {
                                    @Override
                                    public int compare(Image lhs, Image rhs) {
                                        return (int) (lhs.getTimestamp() - rhs.getTimestamp());
                                    }
                                });
                                Collections.sort(imageResult.listCaptureResult, new Comparator<CaptureResult>() {
                                    @Override
                                    public int compare(CaptureResult lhs, CaptureResult rhs) {
                                        return (int) (lhs.get(CaptureResult.SENSOR_TIMESTAMP) - rhs.get(CaptureResult.SENSOR_TIMESTAMP));
                                    }
                                });
                                newTask.bIsCompleted = true;
                            } else {
                                newTask.bIsCompleted = false;
                            }
                            mListAcquareTask.add(newTask);
                            if (newTask.bIsCompleted == true) {
                                sendCallback(cb, imageResult);
                            }
                            break;
                        case 101: // ACQUIRE_MATCH_TIMESTAMP
                            // The caller's list itself is kept by the task, and found entries are
                            // removed from it, so the caller sees its list shrink. It must hold at
                            // least nNumFrame timestamps.
                            List<Long> listAcquireTimeStamp = (List<Long>) Params;
                            if (listAcquireTimeStamp == null || listAcquireTimeStamp.size() < nNumFrame) {
                                LOG.W(TAG, "acquireImagesAsync() ACQUIRE_MATCH_TIMESTAMP listAcquireTimeStamp is wrong");
                                break;
                            }

                            newTask = new AcquireTask(nNewTaskID);
                            newTask.AcquireMode = 101;
                            newTask.listImage = new ArrayList<Image>();
                            newTask.listCaptureResult = new ArrayList<CaptureResult>();
                            newTask.listAcquireTimeStamp = listAcquireTimeStamp;
                            newTask.Callback = cb;
                            newTask.nAcquireNum = nNumFrame;
                            newTask.nTagId = tagId;
                            newTask.nQuickViewIndex = nQuickViewIndex;

                            // Only exact timestamp matches count here. Entries are visited from
                            // the end so that removal does not disturb entries not yet visited.
                            for (int TimeStampIndex = newTask.listAcquireTimeStamp.size() - 1; TimeStampIndex >= 0; TimeStampIndex--) {
                                long lSearchValue = newTask.listAcquireTimeStamp.get(TimeStampIndex);
                                int nIndex = findTimeStampMatchIndex(lSearchValue);
                                if (nIndex >= 0) {
                                    LOG.W(TAG, "acquireImagesAsync() found: " + lSearchValue);
                                    if (!mCacheImageQueue[nIndex].canSelectAsInput()) {
                                        LOG.W(TAG, "acquireImagesAsync() ACQUIRE_MATCH_TIMESTAMP Image is selected as JPEG");
                                    } else {
                                        mCacheImageQueue[nIndex].addRef();
                                        newTask.listImage.add(mCacheImageQueue[nIndex].image);
                                        newTask.listCaptureResult.add(mCacheImageQueue[nIndex].captureResult);
                                        newTask.nFoundNum++;
                                        newTask.listAcquireTimeStamp.remove(TimeStampIndex);
                                    }
                                }
                            }

                            LOG.W(TAG, "acquireImagesAsync() ACQUIRE_MATCH_TIMESTAMP task  nFoundNum:" + newTask.nFoundNum + " nAcquireNum:" + newTask.nAcquireNum);
                            imageResult = new ImageResult();
                            // The count must equal nNumFrame exactly. Unmatched timestamps stay in
                            // the list for cacheImage to retry, and are logged below.
                            if (newTask.nFoundNum == newTask.nAcquireNum) {
                                imageResult.TaskID = nNewTaskID;
                                imageResult.listImage = newTask.listImage;
                                imageResult.listCaptureResult = newTask.listCaptureResult;
                                imageResult.ResultState = 0;
                                imageResult.AcquireMode = 101;
                                imageResult.TagId = tagId;
                                imageResult.QuickViewIndex = newTask.nQuickViewIndex;
                                Collections.sort(imageResult.listImage, new Comparator<Image>() {
                                    @Override
                                    public int compare(Image lhs, Image rhs) {
                                        return (int) (lhs.getTimestamp() - rhs.getTimestamp());
                                    }
                                });
                                Collections.sort(imageResult.listCaptureResult, new Comparator<CaptureResult>() {
                                    @Override
                                    public int compare(CaptureResult lhs, CaptureResult rhs) {
                                        return (int) (lhs.get(CaptureResult.SENSOR_TIMESTAMP) - rhs.get(CaptureResult.SENSOR_TIMESTAMP));
                                    }
                                });
                                newTask.bIsCompleted = true;
                            } else {
                                LOG.W(TAG, "acquireImagesAsync() ACQUIRE_MATCH_TIMESTAMP task not completed:" + nNewTaskID);
                                newTask.bIsCompleted = false;
                                for (Long value : newTask.listAcquireTimeStamp) {
                                    LOG.W(TAG, "acquireImagesAsync() remain: " + value);
                                }
                            }
                            mListAcquareTask.add(newTask);
                            if (newTask.bIsCompleted == true) {
                                LOG.W(TAG, "acquireImagesAsync() callback");
                                sendCallback(cb, imageResult);
                            }
                            break;
                        // Completes at once only if an image strictly newer than the largest
                        // target has already arrived. Otherwise cacheImage completes the task when
                        // the image timestamp reaches the target, or feedCaptureResult does when
                        // results run more than 100 ms past it. This mode sets no quick-view
                        // index.
                        case 102: // ACQUIRE_CLOSEST_TIMESTAMP
                            listAcquireTimeStamp = (List<Long>) Params;
                            if (listAcquireTimeStamp == null || listAcquireTimeStamp.size() < nNumFrame) {
                                LOG.W(TAG, "acquireImagesAsync() ACQUIRE_CLOSEST_TIMESTAMP listAcquireTimeStamp is wrong");
                                break;
                            }

                            newTask = new AcquireTask(nNewTaskID);
                            newTask.AcquireMode = 102;
                            newTask.listImage = new ArrayList<Image>();
                            newTask.listCaptureResult = new ArrayList<CaptureResult>();
                            newTask.listAcquireTimeStamp = listAcquireTimeStamp;
                            newTask.Callback = cb;
                            newTask.nAcquireNum = nNumFrame;
                            newTask.nTagId = tagId;

                            // Sorts the caller's list in place, ascending. The largest target is
                            // then the last element, which the waiting logic in cacheImage and
                            // feedCaptureResult also reads.
                            Collections.sort(listAcquireTimeStamp);
                            long maxSearchImageTime = listAcquireTimeStamp.get(listAcquireTimeStamp.size() - 1);
                            imageResult = new ImageResult();
                            // This test is strict, while cacheImage treats an image with a
                            // timestamp equal to the target as ready.
                            if (mImageLastTimeStamp > maxSearchImageTime) {
                                prepareCloseestTimeStamp(newTask, imageResult);
                                newTask.bIsCompleted = true;
                            } else {
                                LOG.W(TAG, "acquireImagesAsync() ACQUIRE_CLOSEST_TIMESTAMP image is not ready. searchMax:" + maxSearchImageTime + " CurrentMax:" + mImageLastTimeStamp);
                                newTask.bIsCompleted = false;
                            }
                            mListAcquareTask.add(newTask);
                            if (newTask.bIsCompleted == true) {
                                LOG.W(TAG, "acquireImagesAsync() ACQUIRE_CLOSEST_TIMESTAMP callback");
                                sendCallback(cb, imageResult);
                            }
                            break;
                        // Reserves up to nNumFrame unreferenced frames for JPEG, walking backward
                        // from the newest frame or from the slot matching the given start
                        // timestamp. Reserved frames are excluded as input elsewhere. Releasing
                        // one through subRef_CacheImage closes it. The callback is always queued,
                        // even when no frame was found.
                        case 200: // ACQUIRE_SINGLE_JPEG_TEMP
                            long lStartTimeStame = 0;
                            // A null Params keeps the start at 0, which means starting from the
                            // newest frame.
                            if (Params != null) {
                                lStartTimeStame = (Long) Params;
                            }

                            newTask = new AcquireTask(nNewTaskID);
                            newTask.AcquireMode = 200;
                            newTask.listImage = new ArrayList<Image>();
                            newTask.Callback = cb;
                            newTask.nAcquireNum = nNumFrame;
                            newTask.nTagId = tagId;
                            newTask.nQuickViewIndex = nQuickViewIndex;

                            nTargetIndex = getNextAvaliableIndex(mCurrentIndex, -1, mCurrentIndex);
                            if (lStartTimeStame != 0) {
                                int StartIndex = findTimeStampMatchIndex(lStartTimeStame);
                                if (StartIndex >= 0) {
                                    nTargetIndex = StartIndex;
                                }
                            }

                            //mark images as JPEG input
                            nTargetIndex = findSelectAsJpegIndex(nTargetIndex);
                            while (nTargetIndex >= 0) {
                                newTask.listImage.add(mCacheImageQueue[nTargetIndex].image);
                                mCacheImageQueue[nTargetIndex].addRef();
                                mCacheImageQueue[nTargetIndex].setForJpeg(true);
                                LOG.W(TAG, "ACQUIRE_SINGLE_JPEG_TEMP set :" + nTargetIndex);
                                newTask.nFoundNum++;

                                //find next one
                                int oriIndex = nTargetIndex;
                                // These two lines restart the search two slots back. After taking
                                // slot 5, the next search begins at slot 3, so slot 4 is passed
                                // over and reserved frames are at least two slots apart.
                                nTargetIndex = getNextAvaliableIndex(nTargetIndex, -1, oriIndex);
                                nTargetIndex = findSelectAsJpegIndex(nTargetIndex - 1);
                                if (newTask.nFoundNum >= newTask.nAcquireNum) {
                                    break;
                                }
                            }

                            imageResult = new ImageResult();
                            imageResult.TaskID = nNewTaskID;
                            imageResult.listImage = newTask.listImage;
                            imageResult.AcquireMode = 200;
                            // The result is 0 for the full count, 2 for a partial set and -2 when
                            // no free frame was found at all. listCaptureResult stays null in this
                            // mode.
                            if (newTask.nFoundNum == newTask.nAcquireNum) {
                                imageResult.ResultState = 0;
                            } else if (newTask.nFoundNum > 0)
                                imageResult.ResultState = 2;
                            else
                                imageResult.ResultState = -2;

                            imageResult.TagId = tagId;
                            imageResult.QuickViewIndex = newTask.nQuickViewIndex;

                            // bIsCompleted keeps its default of true, so this task is never
                            // re-checked and exists only for stopAcquireImages to find.
                            mListAcquareTask.add(newTask);
                            sendCallback(cb, imageResult);

                            break;
                        default:
                            LOG.W(TAG, "acquireImagesAsync() specify AcquireMode is not supportted. mode:" + nAcquireMode);
                            bRet = false;
                            break;
                    }
                }
                // Logs the current and peak number of referenced slots after every request,
                // successful or not.
                dumpAcquireNumStatus();
            } catch (Exception err) {
                LOG.E(TAG, "acquireImagesAsync() exception on index:" + mCurrentIndex);
                bRet = false;
                LOG.E(TAG, "acquireImagesAsync() exception: " + err);
                dumpCacheImage();
            }
        }
        LOG.V(TAG, "acquireImagesAsync()-");
        return bRet;
    }

    /**
     * Releases the slots referenced by a delivered result and removes its task, matched by TaskID.
     * It returns false if no task has that ID, and in that case nothing is released. While the
     * manager is disabled it also tries closeUnusedImages, which may close the manager outright.
     */
    public boolean stopAcquireImages(ImageResult stopImageResult) {
        boolean bRet = true;
        LOG.W(TAG, "stopAcquireImagesAsync()+");

        synchronized (Cam2CacheImageManager.class) {
            try {
                if (stopImageResult == null) {
                    bRet = false;
                    LOG.W(TAG, "stopAcquireImagesAsync() originalResult is null");
                } else if (mListAcquareTask == null) {
                    bRet = false;
                    LOG.W(TAG, "stopAcquireImagesAsync() mListAcquareTask is null");
                } else {
                    LOG.W(TAG, "stopAcquireImagesAsync()+  id:" + stopImageResult.TaskID + " mode:" + stopImageResult.AcquireMode);

                    boolean bTaskFound = false;
                    for (AcquireTask task : mListAcquareTask) {
                        if (task.nTaskID == stopImageResult.TaskID) {
                            bTaskFound = true;
                            if (stopImageResult.listImage != null) {
                                for (Image img : stopImageResult.listImage) {
                                    // Each image is matched to its slot by identity. A
                                    // JPEG-reserved slot is closed outright, and any other slot
                                    // loses one reference.
                                    subRef_CacheImage(img);
                                }
                            }
                            // Removing the task and breaking at once means the for-each iterator
                            // is never advanced after the list changes, which would otherwise
                            // throw ConcurrentModificationException.
                            mListAcquareTask.remove(task);
                            break;
                        }
                    }
                    if (bTaskFound == false) {
                        LOG.W(TAG, "stopAcquireImagesAsync() Task not found. ID:" + stopImageResult.TaskID);
                        bRet = false;
                    }
                    if (!m_bEnabled)
                        closeUnusedImages();
                }
            } catch (Exception err) {
                LOG.E(TAG, "stopAcquireImagesAsync() exception on index:" + mCurrentIndex);
                bRet = false;
                LOG.E(TAG, "stopAcquireImagesAsync() exception: " + err);
            }
        }
        LOG.W(TAG, "stopAcquireImagesAsync()-");
        return bRet;
    }

    /**
     * Scans for the largest live task ID and returns one more, starting from 1 when the list is
     * empty.
     */
    private int getNewTaskID() {
        int nRetID = 1;

        for (AcquireTask task : mListAcquareTask) {
            if (task.nTaskID >= nRetID) {
                nRetID = task.nTaskID + 1;
            }
        }
        if (nRetID > Integer.MAX_VALUE) {
            LOG.W(TAG, "getNewTaskID() NewTaskID is reached to Integer.MAX_VALUE. Ignore");
            nRetID = -1;
        }
        return nRetID;
    }

    /**
     * Moves one slot forward or backward with wrap-around. In an 8-slot ring, (0 - 1 + 8) % 8
     * gives 7. It returns 0 for a step other than +1 or -1 or when there is no ring. The stopIndex
     * argument does not affect the result.
     */
    private int getNextAvaliableIndex(int oriIndex, int step, int stopIndex) {
        int nTargetIndex = 0;

        synchronized (Cam2CacheImageManager.class) {
            if (mCacheImageQueue == null) {
                LOG.W(TAG, "getNextAvaliableIndex() mCacheImageQueue is null");
            } else if (step == 0 || Math.abs(step) > 1) {
                LOG.W(TAG, "getNextAvaliableIndex() Math.abs(step) > 1 is not supported ");
            } else {
                nTargetIndex = oriIndex + step;
                // Adding the length before the modulo keeps a -1 result non-negative. Java's %
                // keeps the sign of the dividend, so (0 - 1) % 8 alone would be -1.
                nTargetIndex += mCacheImageQueue.length;
                nTargetIndex %= mCacheImageQueue.length;
            }
        }
        return nTargetIndex;
    }

    /**
     * Scans every slot that can be used as input and returns the one whose timestamp is nearest to
     * the target, or -1 if there is none. On equal distances the lower index wins, because only a
     * strictly smaller difference replaces the best so far.
     */
    private int findClosestTimeStampIndex(long timeStamp) {
        int nRetIndex = -1;
        synchronized (Cam2CacheImageManager.class) {
            int nTargetIndex = 0;
            long TimeStampDiff = 0;
            long minTimeStampDiff = Long.MAX_VALUE;

            for (nTargetIndex = 0; nTargetIndex < mCacheImageQueue.length; nTargetIndex++) {
                try {
                    if (mCacheImageQueue[nTargetIndex] != null && mCacheImageQueue[nTargetIndex].canSelectAsInput()) {
                        TimeStampDiff = Math.abs(mCacheImageQueue[nTargetIndex].image.getTimestamp() - timeStamp);
                        if (TimeStampDiff < minTimeStampDiff) {
                            nRetIndex = nTargetIndex;
                            minTimeStampDiff = TimeStampDiff;
                        }
                    }
                } catch (IllegalStateException err) {

                }
            }
        }
        return nRetIndex;
    }

    /**
     * Returns the first slot whose image timestamp equals the target exactly, or -1. JPEG-reserved
     * slots also match, so callers check canSelectAsInput themselves.
     */
    private int findTimeStampMatchIndex(long timeStamp) {
        int nRetIndex = -1;
        synchronized (Cam2CacheImageManager.class) {
            int nTargetIndex = 0;
            boolean bGetPosition = false;
            for (nTargetIndex = 0; nTargetIndex < mCacheImageQueue.length; nTargetIndex++) {
                try {
                    if (mCacheImageQueue[nTargetIndex] != null && mCacheImageQueue[nTargetIndex].hasImage()) {
                        if (mCacheImageQueue[nTargetIndex].image.getTimestamp() == timeStamp) {
                            bGetPosition = true;
                            break;
                        }
                    }
                } catch (IllegalStateException err) {

                }
            }
            if (bGetPosition)
                nRetIndex = nTargetIndex;
        }
        return nRetIndex;
    }

    /**
     * Normalises the start into the ring, then walks backward until it finds a slot with an image
     * and no references. It returns -1 after a full circle. The start slot is tested first, and is
     * not re-tested when the walk returns to it.
     */
    private int findSelectAsJpegIndex(int nStartIndex) {
        int nRetIndex = -1;
        synchronized (Cam2CacheImageManager.class) {
            int nOriIndex = 0;
            int nTargetIndex = 0;
            boolean bGetPosition = true;

            //add length for negative start index
            while (nStartIndex < 0)
                nStartIndex += mCacheImageQueue.length;

            nStartIndex %= mCacheImageQueue.length;

            //find first position
            nOriIndex = nStartIndex;
            nTargetIndex = nOriIndex;
            while (mCacheImageQueue[nTargetIndex] == null || mCacheImageQueue[nTargetIndex].nRefCount != 0 || !mCacheImageQueue[nTargetIndex].hasImage()) {
                nTargetIndex = getNextAvaliableIndex(nTargetIndex, -1, nOriIndex);
                if (nTargetIndex == nOriIndex) {
                    bGetPosition = false;
                    break;
                }
            }

            if (bGetPosition) {
                nRetIndex = nTargetIndex;
            }
        }
        return nRetIndex;
    }

    /**
     * Returns the selectable slot with the largest frame number not above the one requested, or -1
     * if there is none. With slots numbered 40, 41 and 43, a request for 42 returns the slot
     * holding 41. Because the running maximum starts at 0, only frame numbers above 0 can be
     * chosen.
     */
    private int findPrevNearestIndex(int nSpecifyFrameNumber) {
        int nMaxNearestFrameNumber = 0;
        int nRetIndex = -1;

        synchronized (Cam2CacheImageManager.class) {
            if (mCacheImageQueue == null) {
                LOG.W(TAG, "findCacheImageIndex mCacheImageQueue is null");
            } else {
                for (int i = 0; i < mCacheImageQueue.length; i++) {
                    if (mCacheImageQueue[i] != null) {
                        if (mCacheImageQueue[i].canSelectAsInput()) {
                            if (mCacheImageQueue[i].nFrameNumber <= nSpecifyFrameNumber && mCacheImageQueue[i].nFrameNumber > nMaxNearestFrameNumber) {
                                nMaxNearestFrameNumber = mCacheImageQueue[i].nFrameNumber;
                                nRetIndex = i;
                                // An exact match cannot be beaten, so the scan stops early.
                                if (mCacheImageQueue[i].nFrameNumber == nSpecifyFrameNumber) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return nRetIndex;
    }

    /**
     * Walks backward round the whole ring from nStartIndex and returns the first slot usable as
     * input. With compareInfo present, the slot must also meet those requirements. Returns -1 when
     * nothing qualifies.
     */
    private int findSelectAsInputIndex(int nStartIndex, CompareImageInfo compareInfo) {
        int nRetIndex = -1;
        synchronized (Cam2CacheImageManager.class) {
            int nOriIndex = nStartIndex;
            int nTargetIndex = nOriIndex;
            boolean bGetPosition = true;

            if (compareInfo != null) {
                bGetPosition = false;
                do {
                    if (mCacheImageQueue[nTargetIndex] != null) {
                        if (mCacheImageQueue[nTargetIndex].canSelectAsInput() && isCacheImageMeetRequire(mCacheImageQueue[nTargetIndex], compareInfo) == true) {
                            bGetPosition = true;
                            break;
                        }
                    }
                    nTargetIndex = getNextAvaliableIndex(nTargetIndex, -1, nOriIndex);
                }
                while (nTargetIndex != nOriIndex);
            } else {
                while (mCacheImageQueue[nTargetIndex] == null || !mCacheImageQueue[nTargetIndex].canSelectAsInput()) {
                    nTargetIndex = getNextAvaliableIndex(nTargetIndex, -1, nOriIndex);
                    if (nTargetIndex == nOriIndex) {
                        bGetPosition = false;
                        break;
                    }
                }
            }
            if (bGetPosition) {
                nRetIndex = nTargetIndex;
            }
        }
        return nRetIndex;
    }

    /**
     * Finds the slot holding queryImage and releases one reference. A JPEG-reserved slot is
     * instead cleaned at once, closing its image whatever its count. The result is false only for
     * a null image or an uninitialised ring.
     */
    public boolean subRef_CacheImage(Image queryImage) {
        boolean bFind = true;
        synchronized (Cam2CacheImageManager.class) {
            if (queryImage == null) {
                LOG.W(TAG, "findCacheImageIndex queryImage is null");
                bFind = false;
            } else {
                if (mCacheImageQueue != null) {
                    for (int i = 0; i < mCacheImageQueue.length; i++) {
                        if (mCacheImageQueue[i] != null) {
                            if (mCacheImageQueue[i].image != null) {
                                if (mCacheImageQueue[i].image.equals(queryImage)) {
                                    bFind = true;
                                    if (mCacheImageQueue[i].bForJpeg) {
                                        mCacheImageQueue[i].clean();
                                    } else {
                                        mCacheImageQueue[i].subRef();
                                        mCacheImageQueue[i].setForJpeg(false);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    LOG.W(TAG, "findCacheImageIndex mCacheImageQueue is null");
                    bFind = false;
                }
            }
        }
        return bFind;
    }

    /**
     * Counts the slots holding references, raises the recorded peak if needed, and logs both
     * against the ring length.
     */
    public void dumpAcquireNumStatus() {
        synchronized (Cam2CacheImageManager.class) {
            if (mCacheImageQueue != null) {
                int nTotalUsedNum = 0;
                for (int i = 0; i < mCacheImageQueue.length; i++) {
                    if (mCacheImageQueue[i] != null && mCacheImageQueue[i].nRefCount != 0) {
                        nTotalUsedNum++;
                    }
                }
                if (nTotalUsedNum > mMaxTotalUsedNum)
                    mMaxTotalUsedNum = nTotalUsedNum;
                LOG.W(TAG, "dumpAcquireNumStatus() Now:" + nTotalUsedNum + "/" + mCacheImageQueue.length + " Peak:" + mMaxTotalUsedNum);
            } else
                LOG.W(TAG, "dumpAcquireNumStatus() mCacheImageQueue is null");
        }
    }

    public void dumpCacheImage() {
        dumpCacheImage("dumpCacheImage()");
    }

    /**
     * Logs one line per slot: index, image timestamp (or NoImage/Closed), reference count, JPEG
     * flag, frame number, the controller's Q-type/valid key values, AF state, edge mode and, when
     * enabled, the YUV post-processing key. Any exception ends the dump with a single error line.
     */
    public void dumpCacheImage(String strTagName) {
        synchronized (Cam2CacheImageManager.class) {
            int nIndex = 0;
            boolean bIsNull;
            String strOutput = "";
            try {
                if (mCacheImageQueue == null) {
                    LOG.W(TAG, strTagName + " mCacheImageQueue is null");
                } else {
                    for (nIndex = 0; nIndex < mCacheImageQueue.length; nIndex++) {
                        bIsNull = (mCacheImageQueue[nIndex] == null);
                        strOutput = "";
                        if (bIsNull) {
                            strOutput += String.format("[%2d]", nIndex);
                            strOutput += " null";
                        } else {
                            strOutput += String.format("[%2d]", nIndex);
                            try {
                                if (mCacheImageQueue[nIndex].hasImage())
                                    strOutput += " [" + mCacheImageQueue[nIndex].image.getTimestamp() + "]";
                                else
                                    strOutput += " [NoImage]";
                            } catch (IllegalStateException err) {
                                strOutput += " [Closed]";
                            }
                            strOutput += " [" + mCacheImageQueue[nIndex].nRefCount + "]";
                            strOutput += " [" + mCacheImageQueue[nIndex].bForJpeg + "]";
                            strOutput += " [" + mCacheImageQueue[nIndex].nFrameNumber + "]";
                        }
                        if (mCacheImageQueue[nIndex].captureResult != null) {
                            String resultInfo = "";
                            if (mCameraController != null && mCameraController.mCaptureResultKey_Q_Type_and_Frame_Valid != null) {
                                int[] tmpArray = mCacheImageQueue[nIndex].captureResult.get(mCameraController.mCaptureResultKey_Q_Type_and_Frame_Valid);
                                for (int index = 0; index < tmpArray.length; index++) {
                                    resultInfo += tmpArray[index];
                                }
                            }
                            strOutput += " [R:" + resultInfo + "]";

                            int afState = mCacheImageQueue[nIndex].captureResult.get(CaptureResult.CONTROL_AF_STATE);
                            strOutput += " [AF" + afState + "]";

                            int edgeMode = mCacheImageQueue[nIndex].captureResult.get(CaptureResult.EDGE_MODE);
                            strOutput += " [Edge" + edgeMode + "]";

                            if (FeatureConfig.isEnabledSwitchYuvPP()) {
                                if (mCameraController != null && mCameraController.mCaptureResultKey_SwithcYuvPP != null) {
                                    int[] tmpArray = mCacheImageQueue[nIndex].captureResult.get(mCameraController.mCaptureResultKey_SwithcYuvPP);
                                    if (tmpArray != null && tmpArray.length >= 1)
                                        strOutput += " [PP" + tmpArray[0] + "]";
                                    else
                                        strOutput += " [PP:N]";
                                }
                            }
                        } else {
                            strOutput += " [R:NULL]";
                        }
                        LOG.W(TAG, strTagName + " " + strOutput);
                    }
                }
            } catch (Exception err) {
                LOG.E(TAG, strTagName + " exception on index:" + nIndex + " exception:" + err);
            }
        }
    }

    /**
     * Writes each cached frame through ImageUtil to a file named DumpAll_<index>.yuv. The lock is
     * taken per slot, so capture can continue between writes. Closed images are detected with the
     * getTimestamp probe and skipped.
     */
    public void DumpAllCachedImagesToStorage() {
        int nIndex = 0;

        try {

            if (mCacheImageQueue == null) {
                LOG.W(TAG, "DumpAllCachedImagesToStorage() mCacheImageQueue is null");
            } else {
                for (nIndex = 0; nIndex < mCacheImageQueue.length; nIndex++) {
                    LOG.W(TAG, "DumpAllCachedImagesToStorage() dump:" + nIndex);
                    synchronized (Cam2CacheImageManager.class) {
                        if (mCacheImageQueue[nIndex] != null && mCacheImageQueue[nIndex].hasImage()) {
                            try {
                                // throws if the image is already closed
                                mCacheImageQueue[nIndex].image.getTimestamp();
                                ImageUtil.DumpNV21YUVFrame("DumpAll_" + nIndex + ".yuv", mCacheImageQueue[nIndex].image, true);
                            } catch (IllegalStateException err) {
                                LOG.W(TAG, "DumpAllCachedImagesToStorage() dump:" + nIndex + " image closed");
                            }
                        }
                    }
                }
                LOG.W(TAG, "DumpAllCachedImagesToStorage() dump completed");
            }
        } catch (Exception err) {
            LOG.E(TAG, "DumpAllCachedImagesToStorage() exception: " + err);
        }
    }

    /**
     * Tag IDs are wall-clock milliseconds, so two requests within the same millisecond share a
     * tag.
     */
    private long getTagId() {
        return System.currentTimeMillis();
    }

    /**
     * For modes 1, 100 and 101, copies the result image at QuickViewIndex into the quick-view
     * buffer. If the list is shorter than that index, nothing is copied and the buffer keeps its
     * previous frame, tag included.
     */
    private void processQuickViewCache(ImageResult imageResult) {
        LOG.W(TAG, "processQuickViewCache() +");

        if (imageResult == null) {
            LOG.E(TAG, "processQuickViewCache() - imageResult is null");
        } else if (imageResult.listImage == null) {
            LOG.E(TAG, "processQuickViewCache() - imageResult.listImage is null");
        } else {
            int quickViewIndex = imageResult.QuickViewIndex;
            LOG.V(TAG, "processQuickViewCache() - AcquireMode: " + imageResult.AcquireMode
                    + ", listImage.size: " + imageResult.listImage.size()
                    + ", QuickViewIndex: " + quickViewIndex);
            switch (imageResult.AcquireMode) {
                case 1:   // ACQUIRE_SINGLE_ZSL
                case 100: // ACQUIRE_MULTI_PHOTOSOLID
                case 101: // ACQUIRE_MATCH_TIMESTAMP
                    if (imageResult.listImage.size() > quickViewIndex) {
                        CacheQuickViewFrameBuffer(imageResult.TagId, imageResult.listImage.get(quickViewIndex));
                    }
                    break;
            }
        }
        LOG.W(TAG, "processQuickViewCache() -");
    }

    /**
     * Copies a three-plane YUV Image into NV21 layout: width*height luma bytes followed by
     * width*height/2 chroma bytes. For 4000x3000 that is 12,000,000 + 6,000,000 = 18,000,000
     * bytes. The byte array is reused while the size matches. Each row is read at its plane's row
     * stride, so any padding past width is left out.
     */
    private void CacheQuickViewFrameBuffer(long tagId, Image image) {
        LOG.W(TAG, "CacheQuickViewFrameBuffer() + tagId: " + tagId);
        try {
            if (image == null) {
                LOG.W(TAG, "CacheQuickViewFrameBuffer() image is null");
                return;
            }
            // Fewer than three planes means a format this copy does not handle.
            if (image.getPlanes().length < 3) {
                LOG.W(TAG, "CacheQuickViewFrameBuffer() image format is wrong");
                return;
            }
            int width = image.getWidth();
            int height = image.getHeight();
            ((Buffer) image.getPlanes()[0].getBuffer()).position(0);
            ((Buffer) image.getPlanes()[1].getBuffer()).position(0);
            ((Buffer) image.getPlanes()[2].getBuffer()).position(0);
            // With a height of 3000, chroma rows 0 to 1498 come from plane 2 in the loop below,
            // and row 1499 from plane 1.
            int nYLength = width * height;
            int nBufferSize = (nYLength * 3) >> 1;
            if (mQuickViewCache == null) {
                mQuickViewCache = new YuvImageBuffer();
            }
            // The tag is updated before the copy. If the copy throws partway, the buffer carries
            // the new tag over partly copied bytes.
            mQuickViewCache.tagId = tagId;
            if (mQuickViewCache.imageBytes == null
                    || mQuickViewCache.imageBytes.length != nBufferSize
                    || mQuickViewCache.width != width
                    || mQuickViewCache.height != height) {
                mQuickViewCache.imageBytes = new byte[nBufferSize];
                mQuickViewCache.width = width;
                mQuickViewCache.height = height;
            }
            // copy Y rows, then interleaved chroma rows into NV21 layout
            for (int h = 0; h < height; h++) {
                ((Buffer) image.getPlanes()[0].getBuffer()).position(image.getPlanes()[0].getRowStride() * h);
                image.getPlanes()[0].getBuffer()
                        .get(mQuickViewCache.imageBytes, h * width, width);
            }
            // Chroma rows are copied from plane 2 at its row stride, width bytes each, into the
            // area after the luma block.
            for (int h = 0; h < height / 2 - 1; h++) {
                ((Buffer) image.getPlanes()[2].getBuffer()).position(image.getPlanes()[2].getRowStride() * h);
                image.getPlanes()[2].getBuffer()
                        .get(mQuickViewCache.imageBytes, h * width + nYLength, width);
            }
            ((Buffer) image.getPlanes()[1].getBuffer()).position((height / 2 - 1) * image.getPlanes()[2].getRowStride() - 1);
            // The last chroma row is read from plane 1, starting one byte before that row's offset
            // in plane 2, rather than reading a full width from the end of plane 2.
            image.getPlanes()[1].getBuffer()
                    .get(mQuickViewCache.imageBytes, (height / 2 - 1) * width + nYLength, width);
            ((Buffer) image.getPlanes()[0].getBuffer()).position(0);
            ((Buffer) image.getPlanes()[1].getBuffer()).position(0);
            ((Buffer) image.getPlanes()[2].getBuffer()).position(0);
            // Buffer positions were reset to 0 just above, so later readers of the same Image
            // start at the beginning of each plane.
            LOG.W(TAG, "CacheQuickViewFrameBuffer() -");
        } catch (Exception e) {
            LOG.E(TAG, "CacheQuickViewFrameBuffer() exception:", e);
            e.printStackTrace();
        }
    }

    private void resetQuickViewImageBuffer() {
        mQuickViewCache = null;
    }

    /**
     * Returns the shared buffer itself. Later results overwrite it, and it is null after
     * closeUnusedImages.
     */
    public YuvImageBuffer getQuickViewImageBuffer() {
        return mQuickViewCache;
    }

    /**
     * Supplies the vendor CaptureResult keys used for the Q-type/valid check, the dump and the YUV
     * post-processing switch. The feature checks that need them fail while it is null.
     */
    public void setCameraController(CameraController controller) {
        LOG.W(TAG, "setCameraController() ");
        mCameraController = controller;
    }

    public boolean isDropFrameStatusAbonormal() {
        return m_bAbnormalDropFrame;
    }

    /**
     * Pairs an incoming Image with a queued CaptureResult of the same timestamp, if that result
     * has already arrived, and then caches it. With the YUV post-processing switch off, the image
     * is always cached, with a null result if none matched yet; feedCaptureResult attaches a late
     * result. With the switch on, an image is cached only if its result was found and that result
     * does not flag it for dropping. Returns whether a result was found, or the image was
     * discarded for lacking one.
     */
    public boolean feedImage(Image image) {
        boolean bMatchCaptureResult = false;
        if (image == null)
            LOG.E(TAG, "feedImage() image is null");
        else {
            synchronized (Cam2CacheImageManager.class) {
                long currentTimeStamp = image.getTimestamp();
                boolean bDropImage = false;

                // Kept as a running maximum, so an out-of-order image cannot move it backward.
                if (currentTimeStamp > mImageLastTimeStamp)
                    mImageLastTimeStamp = currentTimeStamp;

                CaptureResult imageCaptureResult = null;
                boolean bFindCaptureResult = false;

                // The queue is searched only when results have reached this timestamp. A later
                // timestamp means the result simply has not arrived yet.
                if (currentTimeStamp <= mAlighQueueResult_LastTimeStamp) {
                    bFindCaptureResult = false;
                    //find the capture result with the same timestamp
                    for (int i = 0; i < mAlighQueueResult.length; i++) {
                        if (mAlighQueueResult[i] != null && mAlighQueueResult[i].get(CaptureResult.SENSOR_TIMESTAMP) == currentTimeStamp) {
                            imageCaptureResult = mAlighQueueResult[i];
                            // The result moves into the image slot, and its queue entry is cleared
                            // so it cannot be matched twice.
                            mAlighQueueResult[i] = null;
                            bFindCaptureResult = true;
                            break;
                        }
                    }
                    // Results newer than this image exist but none matches it. With the switch on,
                    // the image is treated as lost and closed.
                    if (bFindCaptureResult == false) {
                        if (FeatureConfig.isEnabledSwitchYuvPP()) {
                            bMatchCaptureResult = true;
                            bDropImage = true;
                            image.close();
                        }
                    } else
                        bMatchCaptureResult = true;
                }

                if (FeatureConfig.isEnabledSwitchYuvPP()) {
                    if (mCameraController != null && mCameraController.mCaptureResultKey_SwithcYuvPP != null) {
                        if (imageCaptureResult != null) {
                            int[] value = imageCaptureResult.get(mCameraController.mCaptureResultKey_SwithcYuvPP);
                            if (value != null && value.length >= 1) {
                                // A first key value of 0 drops the frame. The drops are counted
                                // and logged about once per second.
                                if (value[0] == 0) {
                                    image.close();
                                    bDropImage = true;
                                    nDropFrameCount++;
                                    if (SystemClock.elapsedRealtime() - lDropFrameTime_temp > 1000) {
                                        LOG.V(TAG, "feedImage() Drop frame fps:" + nDropFrameCount);
                                        lDropFrameTime_temp = SystemClock.elapsedRealtime();
                                        nDropFrameCount = 0;
                                    }
                                }
                            }
                        }
                    } else {
                        LOG.W(TAG, "feedImage() mCameraController or mCaptureResultKey_SwithcYuvPP is null");
                    }
                }

                if (FeatureConfig.isEnabledSwitchYuvPP()) {
                    if (bMatchCaptureResult == true && bDropImage == false) {
                        cacheImage(image, imageCaptureResult);
                    }
                } else {
                    cacheImage(image, imageCaptureResult);
                }

                // Counts consecutive dropped images only. Ten in a row raise the abnormal flag
                // read by isNeedToTriggerCaptureBurst, and any kept image clears it.
                if (bDropImage) {
                    m_nAbnormalDropFrameCount++;
                    if (m_nAbnormalDropFrameCount >= ABNORMAL_DROP_FRAME_THRESHOLD) {
                        m_bAbnormalDropFrame = true;
                        LOG.E(TAG, "feedImage() Abnormal drop frames:" + m_nAbnormalDropFrameCount);
                    }
                } else {
                    m_nAbnormalDropFrameCount = 0;
                    m_bAbnormalDropFrame = false;
                }
            }
        }
        return bMatchCaptureResult;
    }

    /**
     * Stores the result in the 40-entry ring, overwriting the oldest entry. If the image with the
     * same timestamp is already cached, the result is attached to that slot at once. Pending
     * ACQUIRE_CLOSEST_TIMESTAMP tasks are then re-checked even if the result was rejected above.
     */
    public void feedCaptureResult(CaptureResult captureResult) {
        if (mAlighQueueResult == null)
            LOG.E(TAG, "feedCaptureResult() mAlighQueueResult is null");
        else if (mCacheImageQueue == null)
            LOG.E(TAG, "feedCaptureResult() mCacheImageQueue is null");
        else if (captureResult == null)
            LOG.E(TAG, "feedCaptureResult() captureResult is null");
        else {
            synchronized (Cam2CacheImageManager.class) {
                // Overwrites whatever result was left in this entry, matched or not.
                mAlighQueueResult[mAlighQueueResult_Index] = captureResult;
                long currentTimeStamp = mAlighQueueResult[mAlighQueueResult_Index].get(CaptureResult.SENSOR_TIMESTAMP);

                if (currentTimeStamp > mAlighQueueResult_LastTimeStamp)
                    mAlighQueueResult_LastTimeStamp = currentTimeStamp;

                // Searched only if an image with this timestamp can already have arrived. The walk
                // starts at mCurrentIndex (the next write slot), then goes backward from the
                // newest frame round the whole ring.
                if (mCacheImageQueue != null && currentTimeStamp <= mImageLastTimeStamp) {
                    // find image and assign capture result
                    boolean bFindImage = false;
                    int startIndex = mCurrentIndex;
                    int searchIndex = mCurrentIndex;

                    do {
                        if (mCacheImageQueue[searchIndex] != null && mCacheImageQueue[searchIndex].hasImage()) {
                            long imageTimeStamp = 0;
                            try {
                                // A closed image leaves the timestamp at 0, so it cannot match.
                                imageTimeStamp = mCacheImageQueue[searchIndex].image.getTimestamp();
                            } catch (IllegalStateException err) {
                                LOG.W(TAG, "feedCaptureResult() Image is closed already");
                            }

                            if (imageTimeStamp == currentTimeStamp) {
                                mCacheImageQueue[searchIndex].captureResult = mAlighQueueResult[mAlighQueueResult_Index];
                                //move reference to image and assign null here
                                mAlighQueueResult[mAlighQueueResult_Index] = null;
                                bFindImage = true;
                                break;
                            }
                        }
                        searchIndex = getNextAvaliableIndex(searchIndex, -1, searchIndex);
                    }
                    while (searchIndex != startIndex);
                }
            }
            // Uses the overload with an explicit length, because this ring is the result queue,
            // not the image ring. Index 39 wraps to 0.
            mAlighQueueResult_Index = getNextAvaliableIndex(mAlighQueueResult_Index, 1, mAlighQueueResult_Index, mAlighQueueResult.length);
        }

        //check acquire task to see if there are any image that can acquire
        synchronized (Cam2CacheImageManager.class) {
            if (mListAcquareTask != null) {
                for (final AcquireTask task : mListAcquareTask) {
                    if (task.bIsCompleted == true) {
                        continue;
                    }
                    switch (task.AcquireMode) {
                        case 102: // ACQUIRE_CLOSEST_TIMESTAMP
                            if (task.listAcquireTimeStamp != null) {
                                long maxSearchImageTime = task.listAcquireTimeStamp.get(task.listAcquireTimeStamp.size() - 1);
                                // SENSOR_TIMESTAMP is in nanoseconds, so the task completes once
                                // results run more than 100 ms past the largest target. With a
                                // target of 1,000,000,000 ns, a result at 1,100,000,001 ns
                                // triggers it, even if no image that late has arrived.
                                if (mAlighQueueResult_LastTimeStamp - maxSearchImageTime > 100000000) {
                                    LOG.W(TAG, "feedCaptureResult() ACQUIRE_CLOSEST_TIMESTAMP image is not ready. searchMax:" + maxSearchImageTime + " CurrentMax:" + mAlighQueueResult_LastTimeStamp);
                                    LOG.W(TAG, "feedCaptureResult() ACQUIRE_CLOSEST_TIMESTAMP image ready.");
                                    ImageResult imageResult = new ImageResult();
                                    prepareCloseestTimeStamp(task, imageResult);
                                    task.bIsCompleted = true;
                                    if (task.Callback != null) {
                                        LOG.W(TAG, "feedCaptureResult() ACQUIRE_CLOSEST_TIMESTAMP callback");
                                        sendCallback(task.Callback, imageResult);
                                    }
                                }
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Works from the largest target down, giving each one the closest selectable cached frame and
     * taking a reference to it. Two targets can pick the same frame, which then holds two
     * references. Found targets are removed from the list. ResultState is always 0, even when some
     * targets found no frame, so callers should compare list sizes with their request.
     */
    private void prepareCloseestTimeStamp(AcquireTask newTask, ImageResult imageResult) {
        synchronized (Cam2CacheImageManager.class) {
            for (int i = newTask.listAcquireTimeStamp.size() - 1; i >= 0; i--) {
                long lSearchTime = newTask.listAcquireTimeStamp.get(i);
                int nIndex = findClosestTimeStampIndex(lSearchTime);
                if (nIndex >= 0) {
                    long lFoundTimestamp = mCacheImageQueue[nIndex].image.getTimestamp();
                    LOG.W(TAG, "prepareCloseestTimeStamp() ACQUIRE_CLOSEST_TIMESTAMP search:" + lSearchTime + " found:" + lFoundTimestamp);
                    mCacheImageQueue[nIndex].addRef();
                    newTask.listImage.add(mCacheImageQueue[nIndex].image);
                    newTask.listCaptureResult.add(mCacheImageQueue[nIndex].captureResult);
                    newTask.nFoundNum++;
                    // lSearchTime is a long, which cannot widen to int, so it is boxed and
                    // List.remove(Object) removes the first equal value rather than an index.
                    newTask.listAcquireTimeStamp.remove(lSearchTime);
                } else
                    LOG.W(TAG, "prepareCloseestTimeStamp() ACQUIRE_CLOSEST_TIMESTAMP found: " + lSearchTime + " not found");
            }

            imageResult.TaskID = newTask.nTaskID;
            imageResult.listImage = newTask.listImage;
            imageResult.listCaptureResult = newTask.listCaptureResult;
            imageResult.ResultState = 0;
            imageResult.AcquireMode = 102;
            imageResult.TagId = newTask.nTagId;
            Collections.sort(imageResult.listImage, new Comparator<Image>() {
                @Override
                public int compare(Image lhs, Image rhs) {
                    return (int) (lhs.getTimestamp() - rhs.getTimestamp());
                }
            });
            Collections.sort(imageResult.listCaptureResult, new Comparator<CaptureResult>() {
                @Override
                public int compare(CaptureResult lhs, CaptureResult rhs) {
                    return (int) (lhs.get(CaptureResult.SENSOR_TIMESTAMP) - rhs.get(CaptureResult.SENSOR_TIMESTAMP));
                }
            });

            dumpCacheImage();
        }
    }


    /**
     * Returns true when every requested test passes for a slot that has a CaptureResult. Tuning
     * mode accepts every frame unchecked. The do/while(false) lets each failing test break out to
     * a single log line naming it.
     */
    public boolean isCacheImageMeetRequire(CacheImage cacheImage, CompareImageInfo compareInfo) {
        // tuning mode accepts every frame
        if (PhotoSolidEngine.ALLOW_TUNING == 1) {
            return true;
        }

        boolean bRet = true;
        String strLogInfo = "";

        do {
            if (cacheImage == null || compareInfo == null || cacheImage.captureResult == null) {
                strLogInfo += "[Ret]";
                bRet = false;
                break;
            }
            strLogInfo = "[NUM:" + cacheImage.nFrameNumber + "]";

            // The AF test runs only if it is requested and FeatureConfig says pre-capture focus is
            // triggered. Otherwise AF state is ignored.
            if (compareInfo.bNeed_AFCoverged == true && FeatureConfig.isNeedTriggerPreCaptureFocus()) {
                int afState = cacheImage.captureResult.get(CaptureResult.CONTROL_AF_STATE);
                // Locked states, focused or not, always pass. The passive focused and unfocused
                // states pass only when DisplayDevice's platform check returns false.
                if (afState != CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED &&
                        afState != CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED &&
                        // on non-MTK platforms the passive AF states also count as focused
                        (DisplayDevice.isMTKPlatform() || afState != CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED) &&
                        (DisplayDevice.isMTKPlatform() || afState != CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED)) {
                    bRet = false;
                    strLogInfo += "[AF]";
                    break;
                }
            }

            if (compareInfo.bNeed_FrameValid == true || compareInfo.bNeed_MatchQType == true) {
                // Either check needs the controller's vendor key. Without it the frame is rejected
                // instead of being accepted untested.
                if (mCameraController == null || mCameraController.mCaptureResultKey_Q_Type_and_Frame_Valid == null) {
                    strLogInfo += "[Key]";
                    bRet = false;
                    break;
                }

                int tmpArray[];
                tmpArray = cacheImage.captureResult.get(mCameraController.mCaptureResultKey_Q_Type_and_Frame_Valid);
                if (tmpArray == null) {
                    strLogInfo += "[NULL]";
                    bRet = false;
                    break;
                }
                // The first array element must equal the requested Qtype's ordinal, and the second
                // must be non-zero for a valid frame. A shorter array fails the test it cannot
                // answer.
                if (compareInfo.bNeed_MatchQType == true && ((tmpArray.length < 1 || tmpArray[0] != compareInfo.Qtype.ordinal()))) {
                    strLogInfo += "[Q]";
                    bRet = false;
                    break;
                }
                if (compareInfo.bNeed_FrameValid == true && ((tmpArray.length < 2 || tmpArray[1] == 0))) {
                    strLogInfo += "[V]";
                    bRet = false;
                    break;
                }
            }

            // Only an explicit EDGE_MODE_OFF fails here.
            if (compareInfo.bNeed_EdgeMode == true) {
                int nEdgeMode = cacheImage.captureResult.get(CaptureResult.EDGE_MODE);
                if (nEdgeMode == CaptureResult.EDGE_MODE_OFF) {
                    strLogInfo += "[Edge]";
                    bRet = false;
                    break;
                }
            }
        }
        while (false);
        if (bRet == false)
            LOG.W(TAG, "Ignore for " + strLogInfo);
        return bRet;
    }

    /**
     * Same wrap-around step as the ring version, but with an explicit length and no lock, for use
     * on the result queue.
     */
    private int getNextAvaliableIndex(int oriIndex, int step, int stopIndex, int nTotalLength) {
        int nTargetIndex = 0;

        if (step == 0 || Math.abs(step) > 1) {
            LOG.W(TAG, "getNextAvaliableIndex() Math.abs(step) > 1 is not supported ");
        } else {
            nTargetIndex = (oriIndex + step + nTotalLength) % nTotalLength;
        }
        return nTargetIndex;
    }


    /**
     * Compares against the size of the last stored frame. Before any frame is stored, only 0x0
     * matches.
     */
    public boolean checkImageResolution(int width, int height) {
        if (width == mImageWidth && height == mImageHeight)
            return true;
        return false;
    }

    /**
     * An abnormal drop state always asks for a burst. Otherwise the decision is left to the
     * edge-mode check.
     */
    public boolean isNeedToTriggerCaptureBurst() {
        boolean bRet = true;

        if (isDropFrameStatusAbonormal())
            bRet = true;
        else
            bRet = isNeedToTriggerCaptureBurstForDenoise();
        return bRet;
    }

    /**
     * Returns false only when both the newest cached frame and the selectable frame just before it
     * have CaptureResults with edge mode present and not OFF. Missing data, an OFF value or any
     * exception, for example when no earlier frame exists, leaves the answer true. It reads the
     * ring without taking the lock.
     */
    public boolean isNeedToTriggerCaptureBurstForDenoise() {
        boolean bRet = true;

        try {
            do {
                if (mCacheImageQueue == null) {
                    LOG.W(TAG, "isNeedToTriggerCaptureBurstForDenoise() mCacheImageQueue == null");
                    break;
                }
                //get latest frame
                int nCurrentIndex = getNextAvaliableIndex(mCurrentIndex, -1, mCurrentIndex);

                //get prev index
                int nPrevIndex = findPrevNearestIndex(mCacheImageQueue[nCurrentIndex].nFrameNumber - 1);
                LOG.W(TAG, "isNeedToTriggerCaptureBurstForDenoise() check index " + nCurrentIndex);

                if (mCacheImageQueue[nCurrentIndex].captureResult == null) {
                    LOG.W(TAG, "isNeedToTriggerCaptureBurstForDenoise() mCacheImageQueue[nCurrentIndex].captureResult == null");
                    break;
                }
                if (mCacheImageQueue[nPrevIndex].captureResult == null) {
                    LOG.W(TAG, "isNeedToTriggerCaptureBurstForDenoise() mCacheImageQueue[nPrevIndex].captureResult == null");
                    break;
                }
                Integer nEdgeMode = mCacheImageQueue[nCurrentIndex].captureResult.get(CaptureResult.EDGE_MODE);
                if (nEdgeMode == null) {
                    LOG.W(TAG, "isNeedToTriggerCaptureBurstForDenoise() nCurrentIndex nEdgeMode == null");
                    break;
                }
                if (nEdgeMode == CaptureResult.EDGE_MODE_OFF) {
                    LOG.W(TAG, "isNeedToTriggerCaptureBurstForDenoise() nCurrentIndex nEdgeMode is off");
                    break;
                }
                nEdgeMode = mCacheImageQueue[nPrevIndex].captureResult.get(CaptureResult.EDGE_MODE);
                if (nEdgeMode == null) {
                    LOG.W(TAG, "isNeedToTriggerCaptureBurstForDenoise() nPrevIndex nEdgeMode == null");
                    break;
                }
                if (nEdgeMode == CaptureResult.EDGE_MODE_OFF) {
                    LOG.W(TAG, "isNeedToTriggerCaptureBurstForDenoise() nPrevIndex nEdgeMode is off");
                    break;
                }
                bRet = false;
            }
            while (false);
        } catch (Exception ex) {
            LOG.W(TAG, "isNeedToTriggerCaptureBurstForDenoise() exception:" + ex);
        }
        return bRet;
    }

    // reset drop frame count
    public void resetDropFrameCount(int nCount) {
        LOG.E(TAG, "resetDropFrameCount() " + nCount);
        mDropFrameCount = nCount;
    }

    /**
     * Jumping to the limit ends warm-up dropping immediately. A counter already past the limit is
     * left alone.
     */
    public void stopDropFrameCount() {
        if (mDropFrameCount < TOTAL_CHECK_DROP_FRAME_AFTER_CAM_LAUNCH) {
            LOG.W(TAG, "stopDropFrameCount() curr " + mDropFrameCount);
            mDropFrameCount = TOTAL_CHECK_DROP_FRAME_AFTER_CAM_LAUNCH;
        }
    }

    // check if YUV image has been used
    public boolean HasImageUsed() {
        synchronized (Cam2CacheImageManager.class) {
            if (mCacheImageQueue != null && getUnusedImageSize() != mCacheImageQueue.length)
                return true;
            else
                return false;
        }
    }

    /**
     * Returns false whatever FeatureConfig reports.
     */
    public boolean allowChangeToNoneFromHdr() {
        if (FeatureConfig.allowChangeAutoHdrToNone()) {
        }
        return false;
    }

    /**
     * When FeatureConfig allows changing auto-HDR to none, a fixed 3 replaces the HDR threshold.
     * The getters below follow the same pattern with their own values.
     */
    public int getForceSingleShotThredhold_HDR() {
        return FeatureConfig.allowChangeAutoHdrToNone() ? 3 : FORCE_SINGLE_SHOT_THRESHOLD_HDR;
    }

    public int getForceRejectThredhold_HDR() {
        return FeatureConfig.allowChangeAutoHdrToNone() ? 3 : FORCE_REJECT_THRESHOLD_HDR;
    }

    public boolean allowChangeToNoneFromPhotoSolid() {
        return FeatureConfig.allowChangeAutoHdrToNone();
    }

    public int getForceSingleShotThredhold_PhotoSolid() {
        return FeatureConfig.allowChangeAutoHdrToNone() ? 2 : FORCE_SINGLE_SHOT_THRESHOLD_PHOTOSOLID;
    }

    public int getForceRejectThredhold_PhotoSolid() {
        return FeatureConfig.allowChangeAutoHdrToNone() ? 2 : FORCE_REJECT_THRESHOLD_PHOTOSOLID;
    }

    public int getForceRejectThredhold_ReserveOutput() {
        return (FeatureConfig.allowChangeAutoHdrToNone()) ? 1 : FORCE_REJECT_THRESHOLD_RESERVE_OUTPUT;
    }

    /**
     * This is the only getter whose override (0) is lower than its static default (1).
     */
    public int getForceRejectThredhold_ReservePool() {
        return (FeatureConfig.allowChangeAutoHdrToNone()) ? 0 : FORCE_REJECT_THRESHOLD_RESERVE_POLL;
    }

    /**
     * Mirrors allowChangeAutoHdrToNone directly.
     */
    public boolean allowCaptureJpegForReCaptureQtypeNone() {
        return FeatureConfig.allowChangeAutoHdrToNone();
    }
}
