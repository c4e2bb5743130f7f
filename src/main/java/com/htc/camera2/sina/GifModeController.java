/*
 * Captures a short burst of preview frames and turns them into one animated GIF. takePicture arms
 * a timeout timer and a one-shot preview callback. Each frame reaching onPreviewFrame becomes a
 * SaveGifImageTask, and the next callback is armed through takeNextPicture. Every saved frame task
 * is held back one step, so the final frame can be flagged isLastMedia before it is queued. That
 * last frame's onMediaSaved encodes every saved JPEG path with MTGIFEncoder, inserts the GIF into
 * the media store and posts messages to the UI and back here. The enter message (10000) must
 * arrive before takePicture, otherwise takePicture returns false, and the static first-picture
 * fields are shared with the inner task.
 */
package com.htc.camera2.sina;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;

import com.htc.camera2.CameraController;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CaptureEventArgs;
import com.htc.camera2.CaptureFailedReason;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.CloseableHandleReference;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.FlashMode;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IPhotoCaptureHandler;
import com.htc.camera2.IThumbnailImageManager;
import com.htc.camera2.LOG;
import com.htc.camera2.component.AsyncCameraThreadComponent;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.effect.IEffectController;
import com.htc.camera2.effect.ISceneController;
import com.htc.camera2.imaging.ImageUtility;
import com.htc.camera2.imaging.ThumbnailUtility;
import com.htc.camera2.io.DCFInfo;
import com.htc.camera2.io.DCFPath;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.FileUtility;
import com.htc.camera2.io.IMediaFileWriter;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.IStorageManager;
import com.htc.camera2.io.Path;
import com.htc.camera2.io.SaveImageTask;
import com.htc.camera2.media.MediaInfo;
import com.htc.camera2.rotate.UIRotation;
import com.mt.gifencoder.MTGIFEncoder;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the camera thread's photo capture handler, so CameraThread routes takePicture and
 * cancelTakingPicture here, and as the preview callback that receives each one-shot frame.
 */
@SuppressWarnings("unused")
public final class GifModeController extends AsyncCameraThreadComponent implements CameraController.PreviewCallback, IPhotoCaptureHandler
{
    static
    {
        // Loaded once at class initialization; if the library can't be loaded, class
        // initialization fails and no controller can be created.
        System.loadLibrary("cimagegif-jni");
    }

    // Private members
    private CaptureHandle m_CaptureHandle;
    /**
     * Unavailable until entered, Ready between bursts, Capturing during a burst, and Stopping
     * after a cancel or while the stop path runs; onPreviewFrame drops frames in any state other
     * than Capturing or Stopping.
     */
    private CaptureState m_CaptureState;
    /**
     * elapsedRealtime taken just before each one-shot callback is armed; onPreviewFrame measures
     * the frame interval from it and takeNextPicture paces the next frame against it.
     */
    private long m_StartCaptureTime;
    /**
     * Sum of the measured frame intervals since takePicture; once it reaches
     * kGifModeCaptureDuringMs, takeNextPicture refuses to arm another frame.
     */
    private long m_TotalCaptureInterval;
    private int m_CaptureInterval;
    /**
     * Non-null while thumbnail auto update is disabled for a burst; onGifSaved hands it back to
     * enableAutoUpdate and clears it.
     */
    private Handle m_DisableThumbUpdateHandle;
    /**
     * Reset in takePicture so the encoding-start message goes to the UI at most once per burst.
     */
    private boolean m_IsEncodingStartMsgSent;
    private GifModeUI m_UI;
    /**
     * The task for the previous frame, not yet queued; keeping it back lets the stop path set
     * isLastMedia on it before it reaches the saver.
     */
    private SaveImageTask m_PreviousSaveImageTask;
    /**
     * Index of the frame the next real callback belongs to, and also the position of that frame's
     * timer in m_PreviewTimeoutTimerHandles.
     */
    private int m_FrameIndex;
    /**
     * Temp JPEG paths in the order frames finish saving; that order becomes the GIF frame order,
     * and encodeGif empties the list.
     */
    private ArrayList<String> m_SavedPicturePathList = new ArrayList<>();
    private IOperationTimeoutController m_TimeoutController;
    /**
     * Timer handles appended as frames are armed, so with a timeout controller present, position i
     * holds the timer for frame i.
     */
    private ArrayList<Handle> m_PreviewTimeoutTimerHandles = new ArrayList<>();
    private IOperationTimeoutController.TimeoutCallback m_PreviewCallbackTimeoutCallback;
    private Handle m_ResolutionProviderHandle;
    private GifResolutionProvider m_ResolutionProvider;
    private IThumbnailImageManager m_ThumbnailImageManager;
    private CloseableHandleReference m_MediaStoreUpdateSuspendHandleRef;
    private IStorageManager m_StorageManager;

    /**
     * Static so the inner task can read them: set from the first frame of a burst, the portrait
     * flag picks the GIF dimensions and the degree rotates the first-frame bitmap sent to the UI.
     */
    private static boolean m_FirstPicturePortrait = true;
    private static int m_FirstPictureDegree = 0;
    /**
     * Set by takePicture and cleared by the first onPreviewFrame, so only frame 0 sets the static
     * orientation fields.
     */
    private boolean m_IsFirstPicture;

    /**
     * Mark gif mode controller entered or not
     */
    private boolean m_IsEntered;

    /**
     * Initialize a new GIFModeController instance
     */
    protected GifModeController()
    {
        super(null, false, null);


    }

    // Saved gif frame path list
    public void addSavedPictureToList(String str) {
        // Called from each frame's onMediaSaved, so the order of these calls decides the order of
        // frames in the encoded GIF.
        m_SavedPicturePathList.add(str);
    }
    /**
     * Returns the live list itself; encodeGif passes it straight to the encoder and then clears
     * it.
     */
    public ArrayList<String> getSavedPictureList() {
        return m_SavedPicturePathList;
    }
    /**
     * Emptied after encoding and when the storage is unusable, so a later burst does not encode
     * stale frames.
     */
    public void clearSavedPictureList() {
        m_SavedPicturePathList.clear();
    }

    @Override
    protected void deinitializeOverride()
    {
        m_UI = null;
        m_ThumbnailImageManager = null;
        super.deinitializeOverride();
    }

    @Override
    protected void handleAsyncMessage(Message msg)
    {
    	int messageId = msg.what;
        super.handleAsyncMessage(msg);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void handleMessage(Message msg)
    {
        // Message 10000 enters and 10001 exits the mode with client flags in arg1; the thumbnail
        // and GIF-saved messages come from this class's own posts; the stop messages are forwarded
        // to the UI; anything else goes to the base class.
        switch (msg.what)
        {
            case 10000:
            {
                onEntered(msg.arg1);

            }
            return;

            case 10001:
            {
                onExited(msg.arg1);

            }
            return;
            case MESSAGE_THUMBNAIL_IMAGE_CREATED:
            {
                Object[] params = (Object[])msg.obj;
                onThumbnailImageCreated((MediaInfo)(params[0]), (Bitmap)(params[1]));
            }
            return;

            // saveGifImage posts obj as {insert task, GIF path}; with no obj, onGifSaved receives
            // two nulls.
            case MESSAGE_GIF_SAVED:
            {
                Object[] params = (Object[])msg.obj;
                SaveImageTask saveImageTask = null;
                Path filePath = null;
                if (params != null)
                {
                	saveImageTask = (SaveImageTask)(params[0]);
                	filePath = (Path)(params[1]);
                    
            	}
                onGifSaved(saveImageTask, filePath);
            }
            return;

            // Leaves the switch with no action.
            case MESSAGE_REC_STOPPED:
                break;
            // Posted when GIF saving fails; the UI gets message 10005 with no payload.
            case MESSAGE_REC_STOPPED_NEED_FILE_CLOSE:
                if (m_UI != null)
                {
                    sendMessage(m_UI, 10005);
                }
            return;
            // Posted after a successful GIF save or a failed last frame; the UI gets message 10001
            // with the {captureHandle} array unchanged.
            case MESSAGE_REC_STOPPED_FOR_CLOSE:
                if (m_UI != null)
                {
                    sendMessage(m_UI, 10001, 0, 0, msg.obj);
                }
                break;
            default:
                super.handleMessage(msg);
                return;
        }
    }

    @Override
    protected void initializeOverride()
    {
        super.initializeOverride();
        m_TimeoutController = getCameraThreadComponent(IOperationTimeoutController.class);
        m_StorageManager = getComponent(IStorageManager.class);
        // Built once here; onEntered installs it with the resolution manager and
        // restoreResolutionProvider removes it.
        m_ResolutionProvider = new GifResolutionProvider(getCameraActivity());
    }


    
    /**
     * GIF mode is a China SKU feature (see GifModeScene capabilities), not offered in service mode.
     */
    public static boolean isSupported(HTCCamera cameraActivity) {
        return cameraActivity != null && !cameraActivity.isServiceMode() && DisplayDevice.ishtcChina();
    }

    /**
     * Zoom is reported unsupported while in GIF mode.
     */
    public static boolean isZoomingSupported() {
        return false;
    }
    
    // Link to the gif mode UI component
    private boolean linkToUI()
    {
        // Looks the UI component up by name only while no link exists; after one success, later
        // calls return true without a lookup.
        if (m_UI == null)
        {
            HTCCamera camera = getCameraThread().getCameraActivity();
            m_UI = (camera != null ? (GifModeUI)(camera.getComponentManager().getComponent("Gif Mode UI")) : null);
            return m_UI != null;
        }
        return true;
    }

    private void onEntered(int clientFlags)
    {
        // Repeated enter messages do nothing until onExited clears the flag.
        if (!m_IsEntered)
        {
            m_IsEntered = true;

            // disable all effects
            IEffectController effectCtrl = getCameraThreadComponent(IEffectController.class);
            if (effectCtrl != null)
            {
                // Both color and GPU effects are cleared so burst frames are captured without
                // effects.
                effectCtrl.setColorEffect(null, false);
                effectCtrl.setGpuEffect(null);
            }

            // reset scene mode
            ISceneController sceneController = getCameraThreadComponent(ISceneController.class);
            // Scene falls back to "auto" on entry; nothing here restores the earlier scene on
            // exit.
            if (sceneController != null)
                sceneController.setScene("auto");

            // set resolution provider
            if (m_ResolutionProvider != null && m_ResolutionProviderHandle == null)
            {
                ICaptureResolutionManager captureResManager = getCameraThreadComponent(ICaptureResolutionManager.class);
                if (captureResManager != null)
                {
                    // Bit 1 is always set, and bit 2 is added when client flag bit 1 is set:
                    // clientFlags 1 gives providerFlags 3, clientFlags 0 gives 1.
                    int providerFlags = 1;
                    if((clientFlags & 1)!=0)
                        providerFlags |= 2;
                    // A null handle means installation failed; restoreResolutionProvider then has
                    // nothing to undo, and the next onEntered tries again.
                    m_ResolutionProviderHandle = captureResManager.setPhotoResolutionProvider(m_ResolutionProvider, providerFlags);
                    if (m_ResolutionProviderHandle != null)
                        LOG.V(TAG, "onEntered() - Resolution provider changed");
                    else
                        LOG.E(TAG, "onEntered() - Cannot change resolution provider");
                }
                else
                    LOG.E(TAG, "onEntered() - No ICaptureResolutionManager interface");
            }

            // update state
            this.setCaptureState(CaptureState.Ready);

            // link to UI
            if(!linkToUI())
                LOG.E(TAG, "Cannot link to UI");


        }
    }

    private void onExited(int clientFlags)
    {
        // Exit is only processed after an enter, so a stray exit message does not touch the
        // resolution provider.
        if (m_IsEntered)
        {
            m_IsEntered = false;

            // update state
            this.setCaptureState(CaptureState.Unavailable);

            // restore resolution provider
            this.restoreResolutionProvider(clientFlags);


        }
    }

    // Restore resolution profile
    private void restoreResolutionProvider(int clientFlags)
    {
        if (m_ResolutionProviderHandle != null)
        {
            ICaptureResolutionManager captureResManager = getCameraThreadComponent(ICaptureResolutionManager.class);
            if (captureResManager != null)
            {
                // Starts at 2 and keeps bit 2 only when client flag bit 1 is set: clientFlags 1
                // gives 2, clientFlags 0 gives 0.
                int providerFlags = 2;
                if((clientFlags & 1)==0)
                    providerFlags &= ~2;
                captureResManager.restorePhotoResolutionProvider(m_ResolutionProviderHandle, providerFlags);



                LOG.V(TAG, "restoreResolutionProvider() - Resolution provider restored");
            }
            else
                LOG.E(TAG, "restoreResolutionProvider() - No ICaptureResolutionManager interface");
            // Cleared even when the manager is missing, so a later onEntered installs the provider
            // afresh.
            m_ResolutionProviderHandle = null;
        }
    }
    // Raised by camera driver when one-shot preview call-back enabled
    @Override
    public void onPreviewFrame(byte[] data, CameraController camera)
    {
        // Stops the timeout timer armed for this frame; m_FrameIndex still holds this frame's
        // index because it is incremented only after processing.
        if(m_FrameIndex < m_PreviewTimeoutTimerHandles.size()){
            if (m_TimeoutController != null)
                m_TimeoutController.stopTimer(m_PreviewTimeoutTimerHandles.get(m_FrameIndex));
        }else{
            LOG.E(TAG, "onPreviewFrame() - Frame index is " + m_FrameIndex + ", but there is no timeout timer");
        }
        // check capture state
        switch (m_CaptureState)
        {
            // Frames in Ready or Unavailable are dropped after their timer is stopped, and the
            // frame index is not advanced for them.
            case Capturing:
            case Stopping:
                break;

            default:
                LOG.W(TAG, "onPreviewFrame() - Current capture state is " + m_CaptureState + ", drop picture");
                return;
        }
        // take picture
        this.onPreviewFrame(m_FrameIndex, data, camera, 1);
        // Incremented after processing, so it matches the frameIndex+1 that takeNextPicture just
        // used for the next timer.
        m_FrameIndex++;
    }

    /**
     * Flag bits: 1 marks a real driver callback whose interval is measured, 2 an index out of
     * range, 4 a timeout or cancel; cancelTakingPicture calls with flag 4 and null data to force
     * the stop path.
     */
    private void onPreviewFrame(int frameIndex, byte[] data, CameraController camera, int flags)
    {
        LOG.V(TAG, "Preview call-back [" + frameIndex + "]");
        boolean isIndexOutOfRange = (flags & 2) != 0;
        boolean isTimeout = (flags & 4) != 0;

        if((flags & 1) != 0){
            // Interval since the callback was armed: armed at 1000 ms and delivered at 1330 ms
            // adds 330 to the running total.
            m_CaptureInterval = ((int) (SystemClock.elapsedRealtime() - m_StartCaptureTime));
            m_TotalCaptureInterval += m_CaptureInterval;
            // Average over frames so far: after frames 0 to 2 with a total of 990 ms, 990 / 3 =
            // 330 ms.
            LOG.W(TAG, "onPreviewFrame() - Average capture interval = " + m_TotalCaptureInterval / (frameIndex + 1) + " ms");
        }
        // get thread
        CameraThread thread = this.getCameraThread();

        // check capturing
        boolean isCapturing = false;
        if (m_CaptureState == CaptureState.Capturing)
        {
            // The burst continues only while the UI allows capture and the shutter button is still
            // pressed; releasing the button ends it on the next frame.
            if (m_UI != null && m_UI.canCapture() && getCameraActivity().isPhotoCaptureButtonPressed.getValue())
            {
                isCapturing = true;
            }
            LOG.V(TAG, "onPreviewFrame() - isCapturing = " + isCapturing);
        }
        else
        {
            LOG.W(TAG, "onPreviewFrame() -Capture State is " + m_CaptureState + ", stop taking picture.");
            isCapturing = false;
        }

        // check data
        if (isCapturing)
        {
            if(data != null && data.length != 0){
                // check max gif picture number
                if (frameIndex >= 19)
                {
                    LOG.W(TAG, "onPreviewFrame() - Gif mode is 20-shots, stop taking picture.");
                    isCapturing = false;
                }
            }else{
                LOG.W(TAG, "onPreviewFrame() - No memory for YUV RAW data, stop capturing");
                isCapturing = false;
            }
        }
        else
        {	
            if (data == null || data.length == 0)
            {
                LOG.W(TAG, "onPreviewFrame() - No memory for YUV RAW data");
            }
        }



        // create save task
        int orientationDegrees = getCameraActivity().rotation.getValue().deviceOrientation + 90;
        // Maps deviceOrientation plus 90: device 0 gives 90, device 90 gives 180 → 0, device 180
        // gives 270 → 90, device 270 gives 360 → 0, so only 0 and 90 reach the task.
        if (orientationDegrees > 270)
            orientationDegrees = 0;		// landscape
        else if (orientationDegrees > 180)
        	orientationDegrees = 90;	// portrait
        else if (orientationDegrees > 90)
        	orientationDegrees = 0;		// landscape
        
        // Only the first frame of a burst records the portrait flag; with an action screen it also
        // records the rotation degree, swapping 90 and 270, so device orientation 90 stores 270.
        if(m_IsFirstPicture){
        	UIRotation uiRotation = getCameraActivity().rotation.getValue();
        	m_FirstPicturePortrait = uiRotation.isPortrait();
        	if (getCameraActivity().needsActionScreen()) {
        		m_FirstPictureDegree = uiRotation.deviceOrientation;
        		if (uiRotation.deviceOrientation == 90)
        			m_FirstPictureDegree = 270;
        		else if (uiRotation.deviceOrientation == 270)
        			m_FirstPictureDegree = 90;
        	}
        		
        }
        m_IsFirstPicture = false;
        SaveImageTask saveImageTask = null;
        if(data != null){
            LOG.W(TAG, "onPreviewFrame() - m_GifModeImageCounter :" + frameIndex );
            // The frame is last when capturing has already stopped, when it is the twentieth
            // frame, or when the UI no longer allows capture.
            boolean isLastMedia = ((isCapturing == false) || (frameIndex == 19) || !m_UI.canCapture());
            // Each frame is saved at the GIF-mode resolution with the mapped orientation.
            saveImageTask = new SaveGifImageTask(this, m_CaptureHandle, frameIndex, data, isLastMedia, orientationDegrees, true);

            // disable update of thumbnail
            if (m_DisableThumbUpdateHandle == null && m_ThumbnailImageManager != null)
                m_DisableThumbUpdateHandle = m_ThumbnailImageManager.disableAutoUpdate();
        }

        // check saver
        if (isCapturing)
        {
            // Compares the saver's queued media against its capacity before holding another frame.
            IMediaFileWriter saver = getCameraThreadComponent(IMediaFileWriter.class);
            long mediaQueueCapactiy = saver.getMediaQueueCapacity();
            long mediaQueueSize = saver.getMediaQueueSize();
            // Fill ratio as a fraction: 95 queued of 100 gives 0.95; the log shows (int)(0.9512 ×
            // 10000) / 100.0 = 95.12%.
            double mediaQueueSizePercent = (double)mediaQueueSize / mediaQueueCapactiy;
            LOG.V(TAG, "onPreviewFrame() - File buffer : " + mediaQueueSize + "/" + mediaQueueCapactiy + " (" + ((int)(mediaQueueSizePercent * 10000)) / 100.0 + "%)");
            //Buffer size warning
            if(mediaQueueSizePercent >= 0.95f){
            	isCapturing = false;
                if(m_PreviousSaveImageTask != null){
                	m_PreviousSaveImageTask.isLastMedia = true;
                }
            	saveImageTask.clearJpegRawData();
            	saveImageTask = null;
            	LOG.W(TAG, "onPreviewFrame() - buffer size is leak");
            }
        }

        // suspend update media store
        if (isCapturing && frameIndex == 0)
        {
            // On the first frame of a burst that continues, media store updates are suspended; any
            // earlier suspend handle is closed first so only one is outstanding, and the stop path
            // resumes updates.
            IMediaFileWriter fileWriter = getCameraThreadComponent(IMediaFileWriter.class);
            if (fileWriter != null)
            {
                if (m_MediaStoreUpdateSuspendHandleRef != null)
                    m_MediaStoreUpdateSuspendHandleRef.closeHandle();
                m_MediaStoreUpdateSuspendHandleRef = new CloseableHandleReference(fileWriter.suspendUpdatingMediaStore());
            }
            else
                LOG.E(TAG, "onPreviewFrame() - No IMediaFileWriter interface");
        }

        // save image
        if (m_PreviousSaveImageTask != null)
        {
            // The held previous frame is queued now; if this call produced no task, that previous
            // frame is the final one.
            if(saveImageTask == null)
                m_PreviousSaveImageTask.isLastMedia = true;
            thread.saveImage(m_PreviousSaveImageTask);
            m_PreviousSaveImageTask = null;
        }
        // A continuing burst holds the new task back one step; otherwise it is queued at once with
        // the isLastMedia value computed above.
        if (saveImageTask != null)
        {
            if (isCapturing)
                m_PreviousSaveImageTask = saveImageTask;
            else
                thread.saveImage(saveImageTask);
        }
        else
        {
            // Having no task on frame 0 counts as a driver failure, except for out-of-range and
            // timeout calls, which stop without raising the event.
            if (!isIndexOutOfRange && !isTimeout && frameIndex == 0)
            {
                this.getCameraThread().captureFailedEvent.raise(this, new CaptureEventArgs(m_CaptureHandle, CaptureFailedReason.DriverFail));
            }
        }

        // take next picture
        synchronized (this)
        {
            // Arms the callback for the next frame; a refusal from takeNextPicture (preview
            // resource gone, time cap reached, arming failed) turns into the stop path below.
            if (isCapturing)
            {
                if (!this.takeNextPicture(frameIndex+1, camera))
                {
                    LOG.E(TAG, "onPreviewFrame() - Cannot take next picture, stop capturing");
                    // stop capturing
                    isCapturing = false;
                }
            }

            // stop capturing
            if (!isCapturing)
            {
                // restore flash mode and stop preview
                if(thread.flashMode.isValueEquals(FlashMode.Torch)){
                    // Torch was set by takePicture when flash was On; switching it back to On ends
                    // the continuous light.
                    thread.setFlashMode(FlashMode.On);
                }
                // Stops preview so no further frames are delivered after the burst.
                camera.stopPreview();

                // update state
                if (m_CaptureState == CaptureState.Capturing)
                    this.setCaptureState(CaptureState.Stopping);

                // save last image
                if (m_PreviousSaveImageTask != null)
                {
                    // Any frame still held is queued flagged last, so its onMediaSaved starts GIF
                    // encoding.
                    m_PreviousSaveImageTask.isLastMedia = true;
                    thread.saveImage(m_PreviousSaveImageTask);
                    m_PreviousSaveImageTask = null;
                }
                LOG.V(TAG, "onPreviewFrame() - Stop capturing");
                

                // resume update media store
                if (m_MediaStoreUpdateSuspendHandleRef != null)
                    m_MediaStoreUpdateSuspendHandleRef = m_MediaStoreUpdateSuspendHandleRef.closeHandle();
                
                // end capture picture
                if(isIndexOutOfRange == false || frameIndex > 0)
                {
                    // endTakePicture is skipped only for an out-of-range call on frame 0; an
                    // out-of-range stop also closes the camera.
                    thread.endTakePicture(m_CaptureHandle);
                    if (isIndexOutOfRange){
                        LOG.W(TAG, "onPreviewFrame() - Close camera for recovering");
                        thread.closeCamera();
                    }
                }
                // send gif encoding start message
                if(m_UI != null && m_IsEncodingStartMsgSent == false)
                {
                    // arg1 is the frame count: stopping at frameIndex 19 tells the UI 20.
                    sendMessage(m_UI, 10000, (frameIndex + 1), 0, null);
                    m_IsEncodingStartMsgSent = true;
                }

                // set state
                this.setCaptureState(CaptureState.Ready);
                // Cleared so cancelTakingPicture no longer matches the finished burst's handle.
                m_CaptureHandle = null;
            }
        }
    }

    // Called when thumbnail images was created
    private void onThumbnailImageCreated(MediaInfo mediaInfo, Bitmap thumbBitmap)
    {
        LOG.V(TAG, "onThumbnailImageCreated()");
        try
        {
            // The bitmap is recycled in finally whether or not the update succeeds, so it is valid
            // only during updateThumbnailImageDirectly.
            if (m_ThumbnailImageManager != null)
                m_ThumbnailImageManager.updateThumbnailImageDirectly(mediaInfo, thumbBitmap);
            else
                LOG.E(TAG, "onThumbnailImageCreated() - No IThumbnailImageManager interface");
        }
        finally
        {
            if (thumbBitmap != null)
                thumbBitmap.recycle();
        }
    }

    // Change capture state
    private void setCaptureState(CaptureState newState)
    {
        LOG.V(TAG, "setCaptureState(", newState, ")");
        m_CaptureState = newState;
    }

    // Take next picture
    private boolean takeNextPicture(int frameIndex, CameraController camera)
    {
        Handle timerHandle = null;
        // Holds the preview resource lock for the whole check-sleep-arm sequence, including the
        // pacing sleep.
        synchronized (getCameraActivity().getPreviewResourceLock())
        {
            if(!((getCameraActivity().isPreviewResourceReady())))
            {
                LOG.E(TAG, "takeNextPicture() - Preview resource is unavailable");
                return false;
            }

            // Caps the burst by summed intervals: eighteen frames at 340 ms total 6120 ms, so the
            // burst stops before reaching 20 frames.
            if(m_TotalCaptureInterval >=kGifModeCaptureDuringMs )
                return false;

            // Enforces at least 320 ms between arming frames: if 200 ms have passed, the thread
            // sleeps the remaining 120 ms.
            long interval = SystemClock.elapsedRealtime() - m_StartCaptureTime;
            if(interval < kGifModeCaptureMinIntervalMs)
            {
                try
                {
                    LOG.V(TAG, "fps is 4 fps up, go to sleep. minInterval is "+kGifModeCaptureMinIntervalMs+", interval:"+m_StartCaptureTime);
                    Thread.sleep(kGifModeCaptureMinIntervalMs - interval);
                }
                catch (InterruptedException e)
                {

                }
            }

            // start timeout timer
            if (m_TimeoutController != null)
            {
                // 10000 ms timeout per frame, tagged with its frame index; appending keeps the
                // list position equal to the frame index.
                timerHandle = m_TimeoutController.startTimer(
                        "JPEG [" + frameIndex + "]",
                        10000L,
                        m_PreviewCallbackTimeoutCallback,
                        this, frameIndex);
                m_PreviewTimeoutTimerHandles.add(timerHandle);        	
            }

            // take picture
            LOG.V(TAG, "Take picture [", frameIndex, "]");
            // Reset just before arming, so the next onPreviewFrame measures only this frame's
            // wait.
            m_StartCaptureTime = SystemClock.elapsedRealtime();
            try
            {
                // A one-shot callback delivers a single frame, so every frame must be armed again
                // here.
                camera.setOneShotPreviewCallback(this);
            }
            catch (Throwable ex)
            {
                LOG.E(TAG, "takeNextPicture() - Cannot take picture [" + frameIndex + "]", ex);

                // stop timeout timer
                if (m_TimeoutController != null)
                {
                    m_TimeoutController.stopTimer(timerHandle);
                    // remove(int) removes by list position, relying on the timer for this frame
                    // sitting at position frameIndex.
                    m_PreviewTimeoutTimerHandles.remove(frameIndex);
                }
                return false;
            }

            // complete
            return true;
        }
    }
    // Called by Camera Thread to take picture
    @Override
    public boolean takePicture(CaptureHandle handle, CameraController camera) throws Throwable
    {
        // check entered state
        if (!m_IsEntered)
            return false;

        // disable update of thumbnail image
        if (m_ThumbnailImageManager == null)
        {
            // Fetched lazily on the first capture and kept until deinitializeOverride clears it.
            m_ThumbnailImageManager = getCameraThreadComponent(IThumbnailImageManager.class);
            if (m_ThumbnailImageManager == null)
                LOG.W(TAG, "takePicture() - Cannot find IThumbnailImageManager interface");
        }

        // Thumbnail auto update stays off for the whole burst and is turned back on in onGifSaved.
        if (m_ThumbnailImageManager != null && m_DisableThumbUpdateHandle == null)
            m_DisableThumbUpdateHandle = m_ThumbnailImageManager.disableAutoUpdate();

        // Per-burst state is reset before the first frame is armed, so indexes and intervals start
        // from zero.
        m_IsFirstPicture = true;
        // clear
        m_TotalCaptureInterval = 0;
        m_FrameIndex = 0;
        m_PreviewTimeoutTimerHandles.clear();

        // set state
        m_CaptureHandle = handle;
        m_IsEncodingStartMsgSent = false;
        this.setCaptureState(CaptureState.Capturing);

        // start timeout timer
        if (m_TimeoutController != null)
        {
            // Frame 0's timer goes in at position 0, matching the list cleared above.
            Handle timerHandle = m_TimeoutController.startTimer(
					"FRAME [0]",
                    10000L,
                    m_PreviewCallbackTimeoutCallback,
                    this, 0);
            m_PreviewTimeoutTimerHandles.add(timerHandle);
        }

        // Flash On becomes Torch with a 200 ms wait so frames are lit continuously; any other
        // flash mode is turned Off for the burst.
        if(getCameraThread().flashMode.isValueEquals(FlashMode.On))
        {
            getCameraThread().setFlashMode(FlashMode.Torch);
            LOG.W(TAG, "change flash mode, wait 200ms");
            Thread.sleep(200);
        }
        else
        {
            getCameraThread().setFlashMode(FlashMode.Off);
        }

        // take first picture
        LOG.V(TAG, "Take picture [0]");
        try
        {
            // Start time is taken just before arming frame 0 so its interval excludes the flash
            // wait.
            m_StartCaptureTime = SystemClock.elapsedRealtime();
            camera.setOneShotPreviewCallback(this);
        }
        catch (Throwable ex)
        {
            // stop timer
            if (m_TimeoutController != null)
            {
                // On failure, frame 0's timer is stopped and the list emptied before the exception
                // is rethrown to the camera thread.
                m_TimeoutController.stopTimer(m_PreviewTimeoutTimerHandles.get(0));
                m_PreviewTimeoutTimerHandles.clear();
            }
            throw ex;
        }

        // complete
        return true;
    }

    // Called by Camera Thread to cancel taking picture in requested state (Only Nvidia)
    @Override
    public boolean cancelTakingPicture(CaptureHandle handle, CameraController camera)
    {
        // Other platforms don't support cancelling.
    	if (DisplayDevice.isNvidiaPlatform()==false) {
			// On other platforms nothing is stopped and false is returned.
			LOG.V(TAG,"Not NvidiaPlatform , without cancel");
		} else {
			// check handle
			if (handle != null) {
				// Only the handle of the running burst can be cancelled.
				if (handle != m_CaptureHandle) {
					LOG.E(TAG, "handle is not equal , handle = " + handle.name);
				} else {
					if (m_CaptureState != CaptureState.Capturing) {
						LOG.W(TAG, "cancelTakingPicture() - Capture state is "+ m_CaptureState);
					} else {
						// stop timers
						if (!(m_TimeoutController == null || m_PreviewTimeoutTimerHandles.isEmpty())) {
							// Every armed timer is stopped, newest first, before the list is
							// emptied.
							for (int i = (m_PreviewTimeoutTimerHandles.size() - 1);
								i >= 0; i--) {
								LOG.V(TAG, "stopTimer [", i, "]");
								m_TimeoutController.stopTimer(m_PreviewTimeoutTimerHandles.get(i));
							}
							m_PreviewTimeoutTimerHandles.clear();
						}

						// set state
						this.setCaptureState(CaptureState.Stopping);

						// stop capturing
						onPreviewFrame(m_FrameIndex, null, camera, 4);
						// The forced onPreviewFrame call above runs with Stopping state, null data
						// and flag 4, so no task is created, the held frame is queued as last,
						// preview stops and no DriverFail event is raised.
						return true;
					}
				}
			}
		}
        return false;
    }

    // Called when GIF file was saved
    private void onGifSaved(SaveImageTask saveImageTask, Path filePath)
    {

        // Runs on this component's handler thread through MESSAGE_GIF_SAVED, posted by
        // saveGifImage.
        LOG.V(TAG, "onImageSaved('", (filePath != null ? filePath.getFullPath() : "null"), "')");

        // enable thumbnail update
        if (m_DisableThumbUpdateHandle != null && m_ThumbnailImageManager != null)
        {
            // Pairs with the disableAutoUpdate call made at burst start, so auto update resumes
            // once the GIF exists.
            m_ThumbnailImageManager.enableAutoUpdate(m_DisableThumbUpdateHandle);
            m_DisableThumbUpdateHandle = null;
        }
        // add to manager
        if (m_ThumbnailImageManager != null)
            m_ThumbnailImageManager.addNewMedia(saveImageTask.getSavedMediaInfo());

        // create thumbnail image
        if (filePath != null)
        {
            // The thumbnail is built from the saved GIF file and posted back here;
            // onThumbnailImageCreated recycles the bitmap after handing it on.
            Bitmap thumbBitmap = null;
            try
            {
                thumbBitmap = ThumbnailUtility.createThumbnailImage(filePath.getFullPath(), ThumbnailUtility.MediaType.MEDIA_TYPE_IMAGE);
                if (thumbBitmap != null)
                {
                    MediaInfo mediaInfo = new MediaInfo(null, filePath, FileFormat.Gif);
                    sendMessage(this, MESSAGE_THUMBNAIL_IMAGE_CREATED, 0, 0, new Object[] { mediaInfo, thumbBitmap });
                }    
                else
                    LOG.E(TAG, "onImageSaved() - Cannot create thumbnail image");
            }
            catch (Throwable ex)
            {
                LOG.E(TAG, "onImageSaved() - Cannot create thumbnail image", ex);
            }
        }
    }
    
    public String getTempFileSavingPath(HTCCamera activity)
    {
        final long SIZE_TEMP_FILE_MIN = 5 * 1024 * 1024;
        final String SAVE_TEMP_FILE = "com.htc.camera2/cache";

        // Without an activity there is no cache directory to use, so null is returned.
        if (null == activity)
        {
            LOG.E(TAG, "getTempFileSavingPath cameraActivity == null");
            return null;
        }
        String cacheFilePath = null;

        // 5 * 1024 * 1024 = 5,242,880 bytes. When the data directory's file system has more than
        // that free, the app cache directory is used. Otherwise the first storage with more than
        // that free is used, with com.htc.camera2/cache appended. Returns null if none qualifies.
        if (getAvailableFileSystemSize() > SIZE_TEMP_FILE_MIN)
        {
            File cacheDir = activity.getCacheDir();
            if (null != cacheDir)
            {
                cacheFilePath = cacheDir.getPath();
            }
            else
            {
                LOG.E(TAG, "getTempFileSavingPath cameraActivity.getCacheDir() == null");
            }
        }
        else
        {
            List<IStorage> listStorage = m_StorageManager.getProperty(com.htc.camera2.io.IStorageManager.PROPERTY_STORAGE_LIST);
            for(IStorage storage : listStorage)
            {
                if (storage.getProperty(IStorage.PROPERTY_FREE_SPACE) > SIZE_TEMP_FILE_MIN)
                {
                    LOG.V(TAG, "getTempFileSavingPath() - use path: " + storage.toString());
                    // The returned path is the storage directory plus "/" and the cache suffix;
                    // getTempFileName then appends "temp".
                    cacheFilePath = storage.getProperty(IStorage.PROPERTY_DIRECTORY) + "/" + SAVE_TEMP_FILE;
                    break;
                }
            }
        }
        return cacheFilePath;
    }

    /**
    * Get available file system size
    */
    private long getAvailableFileSystemSize()
    {
        // Measures bytes available to the app on the data partition, which decides between the
        // cache directory and external storage.
        File root = Environment.getDataDirectory();
        StatFs sf = new StatFs(root.getPath());

        return sf.getAvailableBytes();
    }
    // Capture state
    private enum CaptureState
    {
        /**
         * Gif mode is unavailable.
         */
        Unavailable,

        /**
         * Ready to capture image.
         */
        Ready,

        /**
         * Capturing Picture
         */
        Capturing,

        /**
         * Stopping capture picture.
         */
        Stopping
    }


    // Constants
    private static final String TAG = "GifModeController";
    /**
     * Limit on the summed frame intervals of one burst, checked by takeNextPicture.
     */
    private static final long kGifModeCaptureDuringMs = 6000;
    /**
     * Minimum spacing between armed frames, enforced by the sleep in takeNextPicture.
     */
    private static final int kGifModeCaptureMinIntervalMs = 320;
    private static final int MESSAGE_GIF_SAVED = 10007;
    private static final int MESSAGE_THUMBNAIL_IMAGE_CREATED = 10008;
    private static final int MESSAGE_REC_STOPPED = 10011;

    private static final int MESSAGE_REC_STOPPED_NEED_FILE_CLOSE = 10014;
    private static final int MESSAGE_REC_STOPPED_FOR_CLOSE = 10015;



    // Task saving a single gif frame
    @SuppressWarnings("unchecked")
    private class SaveGifImageTask extends SaveImageTask
    {
        /**
         * Weak so queued save tasks don't keep the controller alive; onMediaSaved,
         * onMediaSaveFailed, saveGifImage and encodeGif return early once it is cleared.
         */
        private final WeakReference<GifModeController> m_Controller;
        private final int index;

        public SaveGifImageTask(GifModeController controller, CaptureHandle handle, int index, byte[] data, boolean isLastPicture, int orientationDegrees, boolean isPeekOnly)
        {
            // Every frame uses the GIF-mode width and height, matching the dimensions encodeGif
            // passes to the encoder.
            super(controller.getCameraThread(), handle, data, GifResolutionProvider.GIF_MODE_RESOLUTION.getWidth(), GifResolutionProvider.GIF_MODE_RESOLUTION.getHeight(), orientationDegrees, isPeekOnly);
            this.isLastMedia = isLastPicture;
            this.index = index;
            m_Controller = new WeakReference<>(controller);
        }

        /**
        * Insert saved image to media provider
        */
        @Override
        protected Uri onInsertIntoMediaStore(MediaInfo mediaInfo)
        {
               // Frames report no content URI; the burst's media store entry comes from the
               // separate task built in saveGifImage.
               return null;
        }

        @Override
        protected Path getTempFileName() throws IOException{
            // Frames go into a "temp" subdirectory of the temp-save path, created if missing; a
            // failed creation returns null.
            String directoryPath = Path.combine(getTempFileSavingPath(m_Controller.get().getCameraActivity()), "temp");
            if (!FileUtility.createDirectory(directoryPath))
            {
                LOG.E(TAG, "getTempFileName() - Cannot create directory '" + directoryPath + "'");
                return null;
            }
            else
            {
                // Name is the prefix, current millis and a four-digit index: index 3 gives 10004 →
                // "0004", index 19 gives "0019", so frames saved in the same millisecond still
                // differ.
                String fileName = "TMP_IMAG" + System.currentTimeMillis() + String.format(Locale.US, "%d", index + 10001).substring(1);
                fileName += FileFormat.Jpeg.fileNameExtension;
                return new Path(directoryPath, fileName);
            }
        }
        @Override
        protected void onMediaSaved(Path filePath)
        {
            GifModeController controller = m_Controller.get();
            if(controller != null){
                // Appended in the order frames finish saving; encodeGif reads the list in this
                // order.
                controller.addSavedPictureToList(filePath.getFullPath());
                // For frame 0 with an action screen, a copy rotated by the degree recorded from
                // the first frame is sent to the UI before the original is recycled.
                if (index == 0) {
                    if (cameraActivity.needsActionScreen() && bitmap != null && !bitmap.isRecycled()){
                        Bitmap rotateBitmap = ImageUtility.rotateBitmap(bitmap, m_FirstPictureDegree,false);
                        controller.sendMessage(controller.m_UI, 10006, 0, 0, new Object[] { rotateBitmap });
                    }
                }
                // Each frame's decoded bitmap is recycled once used, so only the JPEG file on disk
                // is kept.
                if (bitmap != null && !bitmap.isRecycled()){
                    bitmap.recycle();
                    bitmap = null;
                }
                // Only the last frame triggers encoding, and only while the UI is linked; its raw
                // data is released first.
                if(controller.m_UI != null && isLastMedia)
                {
                    clearJpegRawData();
                    // A failed GIF save posts the file-close stop message; success posts the
                    // for-close message carrying the capture handle.
                    if(!saveGifImage())
                    {
                        controller.sendMessage(controller, MESSAGE_REC_STOPPED_NEED_FILE_CLOSE);
                    }else{
                        controller.sendMessage(controller,MESSAGE_REC_STOPPED_FOR_CLOSE,0,0,new Object[] { captureHandle});
                    }
                }
            }
        }

        @Override
        protected void onMediaSaveFailed(Path filePath, Throwable exception)
        {
            GifModeController controller = m_Controller.get();
            if(controller != null){
            	// Message 10013 is not in this class's switch, so handleMessage passes it to the
            	// base class with the frame index in arg1.
            	controller.sendMessage(controller, 10013, index, 0, filePath);
                // A failing last frame still ends the burst through the for-close stop message.
                if(isLastMedia && controller.m_UI != null)
                {
                    controller.sendMessage(controller,MESSAGE_REC_STOPPED_FOR_CLOSE,0,0,new Object[] { captureHandle});
                }
            }
        }

        private boolean saveGifImage()
        {
            LOG.V(TAG, "saveGifImage() - start");
    		try
            {
    		    GifModeController controller = m_Controller.get();
                if(controller == null)
                {
                    LOG.E(TAG,"saveGifImage() - No Controller");
                    return false;
                }
                HTCCamera camera = controller.getCameraActivity();
                if(camera == null)
                {
                    LOG.E(TAG,"saveGifImage() - No camera activity");
                    return false;
                }

                // check storage
                if (storage == null)
                {
                    LOG.E(TAG, "saveGifImage() - No storage");
                    controller.clearSavedPictureList();
                    return false;
                }
                // check storage state
                dcfInfo = DCFInfo.DEFAULT;
                fileFormat = FileFormat.Gif;
                if (!storage.getProperty(IStorage.PROPERTY_IS_AVAILABLE))
                {
                    LOG.E(TAG, "saveGifImage() - Storage '" + storage + "' is unavailable");
                    controller.clearSavedPictureList();
                    return false;
                }

                // get available file
                Path newPicturePath = getAvailableFileName();
            	// No output name means no GIF; the saved-path list is left as it is here.
            	if(newPicturePath == null){
            		LOG.E(TAG, "saveGifImage() getAvailableFileName = null");
                    return false;            		
            	}

                String fileName = null,folder = null,filePath = null;
                fileName = newPicturePath.fileName;
                folder = newPicturePath.directoryPath;
                // Full output path passed to the encoder, joined from the directory and file name.
                filePath = folder+"/"+fileName;

                //encode gif
                LOG.V(TAG, "encodeGif - start");
                // encodeGif consumes and empties the saved-path list whatever the encoder returns.
                if(!encodeGif(filePath, m_FirstPicturePortrait))
                {
                    LOG.E(TAG,"Cannot encode gif image");
                    onMediaSaveFailed(newPicturePath,null);
                    return false;
                }
                
                LOG.V(TAG, "encodeGif() - end");

                //update media store
                CameraThread cameraThread = controller.getCameraThread();
                // A separate task inserts the GIF into the media store, copying storage, capture
                // time and location from this frame's task.
                SaveImageTask taskToInsertMediaStore = new SaveImageTask(cameraThread);
                taskToInsertMediaStore.captureHandle = captureHandle;
                taskToInsertMediaStore.storage = storage;
                taskToInsertMediaStore.fileFormat = FileFormat.Gif;
                taskToInsertMediaStore.takenDateTime = takenDateTime;
                taskToInsertMediaStore.gpsLocation = gpsLocation;

                taskToInsertMediaStore.setFilePathToMediaInfo(newPicturePath);
                
                taskToInsertMediaStore.insertIntoMediaStore();

                Uri contentUri = null;
                // Without a content URI from the media store, a file URI built from the output
                // path is sent instead.
                if(taskToInsertMediaStore.getSavedMediaInfo().contentUri == null)
                {
                    LOG.E(TAG, "Save image - Content URI = null");
                    contentUri = Uri.parse("file://" + filePath);
                }
                else
                {
                    contentUri = taskToInsertMediaStore.getSavedMediaInfo().contentUri;
                    LOG.W(TAG, "Save image - " + contentUri);
                }

                // The UI receives message 10004 and then 10007 with the URI; this controller
                // receives MESSAGE_GIF_SAVED to restore thumbnails.
                controller.sendMessage(controller.m_UI, 10004,0,0,null);
                controller.sendMessage(controller.m_UI, 10007, 0, 0, contentUri);
                controller.sendMessage(controller, MESSAGE_GIF_SAVED, 0, 0, new Object[]{taskToInsertMediaStore, newPicturePath});
                // check DCF path
                if (newPicturePath instanceof DCFPath)
                {
                    // For DCF-style paths, the file and directory counters are saved to settings
                    // so the next name continues from them.
                    DCFPath dcfPath = (DCFPath)newPicturePath;
                    if (dcfPath.fileNumber != null)
                        updateFileCounter(cameraActivity, dcfInfo.fileCounterPrefKey, dcfPath.fileNumber.mainCounter);
                    if (dcfPath.directoryNumber != null)
                        updateFileCounter(cameraActivity, dcfInfo.dirCounterPrefKey, dcfPath.directoryNumber.mainCounter);
                }

                FileUtility.updateCachedFileCount(folder, 1);

                //remove temp image
                File file = null;
                File tempFile = null;

                // A fresh temp name is built only to find the temp directory; every file in that
                // directory is then deleted.
                Path path = getTempFileName();
                String tmpPath = null;
                if (path != null)
                {
                    tmpPath = path.directoryPath;
                }
                tempFile = new File(tmpPath);
                if(null != tempFile && tempFile.isDirectory())
                {
                    File[] list = tempFile.listFiles();
                    for(int i = 0; i < list.length; i++)
                    {
                        file = list[i];
                        file.delete();
                    }
                }
                LOG.V(TAG, "saveGifImage() - end");
            }
            catch (IOException e)
            {
            	LOG.E(TAG, "Cannot find available image file location, please check the storage card", e);
                return false;
            }
    		catch (Exception e){
                LOG.E(TAG, "Exception while compressing image.", e);
                return false;
    		}
            LOG.V(TAG, "saveGifImage() - end");
            return true;
        }

        /**
         * Portrait swaps the GIF-mode width and height, so a portrait burst is encoded with the
         * height as width.
         */
        private boolean encodeGif(String filePath, boolean portrait)
        {
            GifModeController controller = m_Controller.get();
            if(controller == null)
                return false;

            Bundle bundle = new Bundle();
            int width = GifResolutionProvider.GIF_MODE_RESOLUTION.getWidth();
            int height = GifResolutionProvider.GIF_MODE_RESOLUTION.getHeight();

            // get image size from preview size
            int imageWidth, imageHeight;
            if(portrait)
            {
                imageWidth = height;
                imageHeight = width;
                bundle.putInt("Width",imageWidth);
                bundle.putInt("Height",imageHeight);
            }
            else
            {
                imageWidth = width;
                imageHeight = height;
                bundle.putInt("Width",imageWidth);
                bundle.putInt("Height",imageHeight);
            }

            // Frame delay passed to the encoder under "TimeDelay"; the encoder defines its unit.
            bundle.putInt("TimeDelay",32);
            LOG.V(TAG, "SavedPictureList():" + controller.getSavedPictureList());
            LOG.V(TAG, "filePath:" + filePath);
            LOG.V(TAG, "bundle:" + bundle);
            // Reads the first saved path only for the length log; an empty list throws here and
            // saveGifImage catches it as a failure.
            File tempFile = new File(controller.getSavedPictureList().get(0));
            LOG.V(TAG, "tempFile.length():"+tempFile.length());
            long result = MTGIFEncoder.GIFEncoder(controller.getSavedPictureList(),filePath, bundle);
            // Cleared whatever the encoder returned, so a failed encode does not leave frames for
            // the next burst.
            controller.clearSavedPictureList();
            // A result of 0 counts as success; any other value fails the save.
            if(result == 0)
                return true;
            else
                return false;
        }


        @Override
        protected void updateFileCounter(HTCCamera cameraActivity, String dcfPrefKey, int fileCounter)
        {
            // A null key skips the update; a NumberFormatException from the settings store is
            // logged rather than propagated.
            if (dcfPrefKey != null)
            {
                try
                {
                    cameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).set(dcfPrefKey, fileCounter);
                }
                catch (NumberFormatException ex)
                {
                    LOG.E(TAG, "updateFileCounter() - " + fileCounter, ex);
                }
            }
        }
    }


}
