package com.htc.camera2.component;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Message;
import android.os.SystemClock;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraParamsSetupEventArgs;
import com.htc.camera2.CameraPreviewStartResult;
import com.htc.camera2.CameraThread;
import com.htc.camera2.CaptureEventArgs;
import com.htc.camera2.CaptureFailedReason;
import com.htc.camera2.CaptureHandle;
import com.htc.camera2.CloseableHandleReference;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.DriverCallBackEventArgs;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.FlashMode;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.HtcCallbackEventArgs;
import com.htc.camera2.IAudioManager;
import com.htc.camera2.IAutoFocusController;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.IPhotoCaptureHandler;
import com.htc.camera2.IThumbnailImageManager;
import com.htc.camera2.LOG;
import com.htc.camera2.MediaProvider;
import com.htc.camera2.PictureInfo;
import com.htc.camera2.R;
import com.htc.camera2.Reference;
import com.htc.camera2.Resolution;
import com.htc.camera2.debug.IOperationTimeoutController;
import com.htc.camera2.duallens.IDualLensServiceManager;
import com.htc.camera2.effect.AutoHdrScene;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.imaging.ImageEventArgs;
import com.htc.camera2.imaging.ImageUtility;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.imaging.ThumbnailUtility;
import com.htc.camera2.io.DCFInfo;
import com.htc.camera2.io.DCFPath;
import com.htc.camera2.io.DCFUtility;
import com.htc.camera2.io.FileCounter;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.FileUtility;
import com.htc.camera2.io.IMediaFileWriter;
import com.htc.camera2.io.Path;
import com.htc.camera2.io.SaveImageTask;
import com.htc.camera2.media.IThumbnailImagePool;
import com.htc.camera2.media.MediaInfo;
import com.htc.camera2.property.Property;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/** Controller of continuous burst shots. */
public final class ContinuousBurstController extends AsyncCameraThreadComponent
        implements CameraController.PictureCallback, CameraController.ShutterCallback, IPhotoCaptureHandler {
    // Fields
    /** Default maximum picture count in unlimited continuous burst mode */
    static final int DEFAULT_UNLIMITED_PICTURE_COUNT = FeatureConfig.getBurstContinueousShotCount();
    /**
     * Minimum time in milliseconds the burst click plays before stopShutterSound really stops it.
     * stopShutterSound doubles it when the sound is forced and a wired headset is on, so 300
     * becomes 600 ms. Low-end devices use 400.
     */
    private static final int SHUTTER_SOUND_LENGTH = DisplayDevice.isLowEndDevice() ? 400 : 300; // in millisecond

    /**
     * DCF naming settings shared by every SaveBurstImageTask, by findNextDirectoryCounters and by
     * the bucket ID lookup, so all burst files and counters use one folder and name scheme.
     */
    private static final DCFInfo m_DcfInfo = DCFInfo.DEFAULT;

    // Burst modes
    private static final int BURST_MODE_DISABLED = 0;
    /**
     * Burst mode values arrive as arg1 of MSG_SET_BURST_MODE and are stored in m_BurstMode. The
     * countdown mode stops after JPEG index 4, which is five pictures. The continuous mode keeps
     * shooting until the UI, the count limit or a failure stops it.
     */
    private static final int BURST_MODE_SINGLE_SHOT = 1;
    private static final int BURST_MODE_COUNTDOWN_SINGLE_SHOT = 2;
    private static final int BURST_MODE_CONTINUOUS = 3;
    /**
     * Fallback for the max picture count when the setting is missing or not positive.
     * takeNextPicture also treats a max count of exactly 20 as the limit-20 burst type and any
     * other value as unlimited.
     */
    private static final int DEFAULT_PICTURE_COUNT = 20;
    /**
     * Settings key under which MSG_SET_MAX_PICTURE_COUNT persists the max count and from which
     * initializeOverride reads it back.
     */
    private static final String KEY_MAX_PICTURE_COUNT = "pref_max_conti_burst_picture_count";

    // Flags for handling JPEG call-back
    private static final int CALLBACK_FLAG_CALLED = 1;
    /**
     * Bit flags for the private onPictureTaken, tested with a bitwise AND. CALLED marks a real
     * driver callback and enables interval timing. TIMEOUT marks a synthesized call after a timer
     * fired or a save failed. CANCELED marks the call from cancelTakingPicture.
     */
    private static final int CALLBACK_FLAG_TIMEOUT = 2;
    private static final int CALLBACK_FLAG_CANCELED = 4;

    // HTC call-back values
    private static final int HTC_CALLBACK_NOTIFY_DATA = 8;
    /**
     * An HtcCallbackReceivedEvent with type HTC_CALLBACK_NOTIFY_DATA and this arg1 value is taken
     * as the driver's end of an auto burst; other arg1 values are ignored.
     */
    private static final int NOTIFY_DATA_CONTINUOUS_FRAME = 3;

    /**
     * Read once in the constructor. Auto makes useAutoBurst() true unless the make-up controller
     * check overrides it, and that switches many branches to the driver-driven burst path.
     */
    private final CameraController.ContiBurstSupportMode mContiBurstSupportMode;
    /**
     * Public read-only view of the burst mode. Only code holding mPropertyOwnerKey can set it,
     * which happens in onBurstModeChanged and when the second continuous picture is requested.
     */
    public final Property<Integer> PROPERTY_BURST_MODE;
    private CaptureHandle m_CaptureHandle;
    private int m_BurstMode = BURST_MODE_DISABLED;
    /**
     * Current step of the burst state machine. It is changed only through setCaptureState, which
     * also turns long-shot off on Stopping and Ready.
     */
    private CaptureState m_CaptureState = CaptureState.Unavailable;
    private boolean m_GotFirstPicture;
    /**
     * True from takePicture until the private onPictureTaken finishes a run without an early
     * return. m_GotFirstPicture records that the first JPEG arrived before the burst mode was
     * known.
     */
    private boolean m_IsFirstPicture;
    private ContinuousBurstUI m_UI;
    private final Set<SaveBurstImageTask> m_SavedImageTasks = new HashSet<>(); // must accessed after entering block synchronized(m_SavedImageTasks)
    /**
     * Timeout timers indexed by JPEG index: entry n belongs to JPEG n, so onPictureTaken stops the
     * entry at m_JpegIndex. The list is cleared at the start of each burst and emptied by
     * cancelTakingPicture.
     */
    private final ArrayList<Handle> m_JpegTimeoutTimerHandles = new ArrayList<>();
    private int m_MaxPictureCount = DEFAULT_PICTURE_COUNT; // reloaded from settings in initializeOverride()
    private Handle m_ShutterSoundHandle;
    /**
     * Holds the media store suspension taken at the first continuing picture. closeHandle()
     * returns the value to store back, so the suspension is released in the stop sequence or
     * replaced by the next burst.
     */
    private CloseableHandleReference m_MediaStoreUpdateSuspendHandleRef = CloseableHandleReference.EMPTY;
    private Handle m_DualLensServiceSuspensionHandle;
    private IAudioManager mAudioManager;
    private IDualLensServiceManager m_DualLensServiceManager;
    /**
     * First picture parked by onPictureTaken while the burst mode is still disabled; onExited
     * drops it.
     */
    private PictureInfo m_FirstJpegRawData;
    /**
     * JPEG orientation of the first picture of a continuing burst, sent to the UI with
     * MSG_UI_SAVING_COMPLETED.
     */
    private int m_Orientation;
    /**
     * nanoTime of the latest take request. Each real JPEG callback adds the time elapsed since
     * then to m_TotalCaptureInterval, which is reset per burst and used for the average-interval
     * log.
     */
    private long m_StartTime;
    private long m_TotalCaptureInterval;
    private FlashMode m_OriginalFlashMode;
    private IThumbnailImageManager m_ThumbnailImageManager;
    /**
     * Save task held back by one JPEG callback while capture continues, so it can be marked
     * isLastMedia once it is known that nothing follows it.
     */
    private SaveImageTask m_PreviousSaveImageTask;
    private Size m_ThumbnailImageSize;
    private Size m_PhotoSize;
    private ICaptureResolutionManager m_ResolutionManager;
    private Handle m_DisableThumbUpdateHandle;
    /**
     * Records how the fill level of the media writer queue affected recent pictures; see the drop
     * logic in onPictureTaken.
     */
    private DropState m_DropState;
    private FileCounter m_DirectoryCounter;
    /**
     * Directory and image counters found for the current burst by findNextDirectoryCounters. Each
     * SaveBurstImageTask copies these references when it is built, so the images of one burst
     * share the same counter objects.
     */
    private FileCounter m_ImageCounter;
    /**
     * Set by setCaptureMode once the burst parameters are applied, so they are set only once per
     * entry. onExited restores the normal capture mode only when this is true, and then clears it.
     */
    private boolean m_IsCaptureModeChanged;
    private boolean m_IsEntered;
    /**
     * Set when index 1 is requested. Once it is set, the first JPEG no longer restarts preview in
     * onPictureTaken, and where DisplayDevice.isNvidiaPlatform() is true onPictureTaken stops
     * requesting further pictures.
     */
    private boolean m_IsSecondPictureTaken;
    private boolean m_IsShutterSoundPlayed;
    /**
     * Index of the next burst image to save, and the count of burst images kept so far. It is
     * decremented when a save task is dropped, so the next picture reuses the index. It is
     * compared with m_MaxPictureCount - 1 to end the burst.
     */
    private int m_ContinuousBurstImageCounter;
    /**
     * Number of consecutive pictures dropped while the writer queue is at least 95% full; eight in
     * a row stop the burst.
     */
    private int m_ContDroppingCounter;
    /**
     * Three burst positions: m_TakePictureIndex is the last requested picture, m_ShutterIndex the
     * next expected shutter callback, and m_JpegIndex the next expected JPEG. A JPEG is accepted
     * only when m_ShutterIndex > m_JpegIndex and m_JpegIndex <= m_TakePictureIndex.
     */
    private int m_TakePictureIndex;
    private int m_ShutterIndex;
    private int m_JpegIndex;
    private IOperationTimeoutController m_TimeoutController;
    private IMakeUpController m_MakeUpController;
    private int m_CaptureInterval; // in nanoseconds
    private IAutoFocusController m_AutoFocusController;
    /**
     * Set to zero by every getBurstFPS() call.
     */
    private Integer m_BurstFps; // fps
    private String m_BucketId;
    private Path m_LastSavedImageFilePath;
    /**
     * True from takePicture until onPhotoSaveCompleted. While it is false, thumbnails built for
     * saved images are discarded, and end-of-burst callbacks send MSG_UI_SAVING_COMPLETED
     * themselves instead of leaving it to onPhotoSaveCompleted.
     */
    private boolean m_IsSavingPhotos;
    /**
     * Makes MSG_UI_SAVING_STARTED go to the UI at most once per burst, whichever stop path gets
     * there first.
     */
    private boolean m_IsSavingStartMsgSent;
    private int m_SavedBurstImageCount; // the counter to record how many images already saved to disk
    /**
     * Time the shutter sound started (elapsedRealtime) and its stream handle. Only looping sounds
     * keep a stream handle, so stopShutterSound has nothing to stop after a one-shot click.
     */
    private Long m_ShutterSoundStartTime;
    private Handle m_ShutterSoundStreamHandle;
    private int m_ShutterSoundDelay = 400; // in millisecond
    /**
     * When set, single-shot captures raise the camera thread's shutter event at the first shutter
     * callback.
     */
    private boolean m_EnableShutterAnimation = FeatureConfig.isSimpleCamera();

    /**
     * Set once the end of an auto burst has been signalled. The HtcCallbackReceivedEvent handler
     * ends a burst only while it is false. In auto bursts, onPhotoSaveCompleted waits with
     * MSG_SHUTTER while it is false. takePicture resets it.
     */
    private boolean m_IfGotHTCCallback;
    private IndicatorsUI m_IndicatorUI;
    /**
     * Owner token for PROPERTY_BURST_MODE; only code holding it can change the value.
     */
    private final Object mPropertyOwnerKey = new Object();

    //MTK Camera related
    private Class<?> m_camera;
    /**
     * Members found by reflection in initializeOverride. Each stays null if its lookup fails, and
     * cancelContinuousShot and setCaptureMode check for null before using them.
     */
    private Class<?> m_ContinuousShotCallback;
    private Method m_cancelContinuousShot;
    private Method m_setContinuousShotCallback;
    private Object m_BurstCallbackInstance;
    /**
     * Set when takePicture returns without shooting because the burst mode is still unknown.
     * onBurstModeChanged then takes the first picture, but only if single shot is chosen.
     */
    private boolean m_reTake1stPhoto = false;
    /**
     * Codes handled by this component's own handleMessage. MSG_IMAGE_SAVED is also posted to the
     * async handler, with a different payload.
     */
    private static final int MSG_ENTERED = 10000;
    private static final int MSG_EXITED = 10001;
    private static final int MSG_POST_SHUTTER_SOUND = 10002;
    private static final int MSG_STOP_SHUTTER_SOUND = 10003;
    private static final int MSG_SET_BURST_MODE = 10004;
    private static final int MSG_SET_MAX_PICTURE_COUNT = 10005;
    private static final int MSG_STOP_PLAYING_SAVE_SHUTTER_SOUND = 10006;
    private static final int MSG_PHOTO_SAVE_COMPLETED = 10007;
    private static final int MSG_THUMBNAIL_IMAGE_CREATED = 10008;
    private static final int MSG_IMAGE_SAVED = 10009;
    private static final int MSG_IMAGE_SAVE_FAILED = 10010;
    private static final int MSG_SHUTTER = 10012;
    private static final int MSG_SET_SHUTTER_SOUND_DELAY = 10013;
    private static final int MSG_SET_SCENE_MODE_CHANGE = 10016;
    private static final int MSG_SHUTTER_TAKEN = 10017;
    private static final int MSG_PICTURE_TAKEN = 10018;

    // Messages to UI components
    private static final int MSG_UI_SAVING_STARTED = 10000;
    /**
     * Codes sent to the UI component. They may equal the codes above because they are delivered to
     * another component's handler.
     */
    private static final int MSG_UI_SAVING_COMPLETED = 10001;
    private static final int MSG_UI_START_FLICKER = 10003;
    private static final int MSG_UI_SECOND_SHUTTER = 10010;
    private static final int MSG_UI_HDR_CHANGED = 10020;
    /**
     * Code sent to IndicatorsUI when the AutoHdr scene reports HDR.
     */
    private static final int MSG_INDICATOR_HDR_NOTIFY = 6;

    static {
        // Registers the burst file name checker once, when the class loads, before any counter
        // search.
        registerBurstFileNameChecker();
    }

    // Private classes
    private enum CaptureState {
        /**
         * Order within one burst: Ready, Capturing, optionally Stopping while pending JPEGs drain,
         * then back to Ready. Unavailable holds only between onExited and the next onEntered.
         */
        Unavailable,
        Ready,
        Capturing,
        Stopping,
    }
    private enum DropState {
        /**
         * Queue pressure states: Unavailable below 80% fill; Dropped after a picture was dropped
         * at 80-95%; Dropping after the following picture was kept; ContinuousDropping at 95% or
         * more. Between 80% and 95% the state alternates, so about every other picture is kept.
         */
        Unavailable,
        Dropping,
        Dropped,
        ContinuousDropping,
    }
    /**
     * Saves one JPEG of a continuous burst under a burst file name, with a burst ID in its XMP
     * data. Index 1 is the cover image, index 0 starts a new burst ID, and the task marked last
     * reports burst completion to the controller.
     */
    private static class SaveBurstImageTask extends SaveImageTask
    {
        // Burst ID shared by images of the same burst
        private static UUID uuid = UUID.randomUUID();

        // Fields
        private final int index;
        private final FileCounter directoryCounter;
        private final FileCounter imageCounter;
        /**
         * Weak reference to the controller; every callback checks it for null and leaves the
         * controller alone once it is gone.
         */
        private final WeakReference<ContinuousBurstController> m_Controller;

        // Constructor
        public SaveBurstImageTask(ContinuousBurstController controller, CaptureHandle captureHandle, int index, byte[] jpegRawData, boolean isLastPicture) {
            super(controller.getCameraThread(), captureHandle, jpegRawData);

            //
            this.isLastMedia = isLastPicture;
            this.index = index;
            this.dcfInfo = m_DcfInfo;
            // Counter objects are taken from the controller when the task is created, so
            // findNextDirectoryCounters must have run for the burst before its first task is
            // built.
            this.directoryCounter = controller.m_DirectoryCounter;
            this.imageCounter = controller.m_ImageCounter;
            // The base class prepares no thumbnail here; the controller builds burst thumbnails in
            // onImageSaved, and only the cover image gets one before saving.
            this.prepareThumbnailImage = false;
            this.isSingleShot = false;
            this.m_Controller = new WeakReference<>(controller);
        }

        // Get an available file name
        @Override
        protected DCFPath getAvailableFileName() throws IOException {
            // The directory comes from the shared DCF info, the task's storage and the burst
            // directory counter.
            String dirPath = DCFUtility.getDirectoryPath(this.dcfInfo, this.storage, this.directoryCounter);
            // IMAGnnnn_BURSTnnn[_COVER]
            String fileName = "IMAG" + String.format(Locale.US, "%d", 10000 + this.imageCounter.mainCounter).substring(1) + "_BURST" + String.format(Locale.US, "%d", 1001+index).substring(1);
            // File name example: mainCounter 37 with index 1 gives "IMAG" + "10037".substring(1) =
            // 0037 and "_BURST" + "1002".substring(1) = 002, so the name is
            // IMAG0037_BURST002_COVER plus the JPEG extension. Index 0 gives IMAG0037_BURST001.
            // Adding 10000 and 1001 keeps the leading zeros for four and three digits.
            if(index == 1) {
                fileName += "_COVER";
            }
            fileName += FileFormat.Jpeg.fileNameExtension;
            return new DCFPath(dirPath, fileName, this.directoryCounter, this.imageCounter);
        }

        // Create thumbnail image before saving media file
        @Override
        protected Handle onCreateThumbnailImageBeforeSavingMedia(IThumbnailImagePool thumbImagePool) {
            // Only the cover image gets a thumbnail from the base class before saving; every other
            // index returns null.
            return this.index == 1 ? super.onCreateThumbnailImageBeforeSavingMedia(thumbImagePool) : null;
        }

        // Called when media saved to file with given file path
        @Override
        protected void onMediaSaved(Path filePath) {
            ContinuousBurstController controller = this.m_Controller.get();
            if (controller != null) {
                // Under the set's lock the task is registered and two MSG_IMAGE_SAVED messages go
                // out. The one to the main handler carries the path and updates the saved count
                // and last path. The one to the async handler carries the task and leads to a
                // thumbnail.
                synchronized (controller.m_SavedImageTasks) {
                    controller.m_SavedImageTasks.add(this);
                    controller.sendMessage(controller, MSG_IMAGE_SAVED, 0, 0, filePath);
                    controller.sendAsyncMessage(MSG_IMAGE_SAVED, 0, 0, new Object[]{this,filePath});
                }
            }
        }

        // Callback for save media to file failed
        @Override
        protected void onMediaSaveFailed(Path filePath, Throwable exception) {
            // Reports the failed index to the controller's handler, where onImageSaveFailed may
            // stop the burst; the base class handling still runs afterwards.
            ContinuousBurstController controller = this.m_Controller.get();
            if (controller != null) {
                LOG.E(TAG, "onMediaSaveFailed() - filepath=" + filePath);
                controller.sendMessage(controller, MSG_IMAGE_SAVE_FAILED, this.index, 0, filePath);
            }
            super.onMediaSaveFailed(filePath, exception);
        }

        // Callback for media store data inserted
        @Override
        protected void onMediaStoreDataInserted(boolean succeeded, MediaInfo mediaInfo) {
            // Only the task marked isLastMedia ends the burst's saving. Its media store insert
            // result is not checked, so MSG_PHOTO_SAVE_COMPLETED is sent whether or not the insert
            // succeeded.
            if(this.isLastMedia) {
                ContinuousBurstController controller = this.m_Controller.get();
                if (controller != null && controller.m_UI != null) {
                    String m_BucketId = null;

                    // The bucket ID of the burst directory is looked up only when auto review is
                    // on; otherwise null is sent.
                    if (controller.getSettings().isContinuousBurstAutoReview.getValue().booleanValue()) {
                        m_BucketId = String.valueOf(MediaProvider.getBucketID(DCFUtility.getDirectoryName(m_DcfInfo, this.directoryCounter)));
                        LOG.V(TAG, "Get bucketID: result=" + m_BucketId);
                    }

                    controller.sendMessage(controller, MSG_PHOTO_SAVE_COMPLETED, 0, 0, new Object[]{this.captureHandle, m_BucketId});
                }
            }
        }

        // Save media to file
        @SuppressWarnings("IfCanBeSwitch")
        @Override
        protected boolean onSaveMediaToFile(Path filePath) {
            boolean succeeded = true;
            FileOutputStream outputStream = null;
            InputStream inputStream = null;
            // New burst ID for the first image of a burst
            if (this.index == 0) {
                // The burst ID is static and shared by all tasks. Each index 0 image draws a new
                // one, which later images carry until the next burst starts.
                uuid = UUID.randomUUID();
            }
            try {
                outputStream = new FileOutputStream(filePath.getFullPath());

                // Raw data is fetched before the XMP is built. Index 1 is flagged as the burst's
                // primary image, matching its _COVER file name.
                byte[] jpegRawData = getJpegRawData(false);
                // create XMPMeta
                OemXmpBuilder xmpBuilder = createXmpBuilder(uuid.toString(), index == 1);
                XMPMeta xmpMeta;
                try {
                    xmpMeta = xmpBuilder.build();
                } catch (XMPException exception) {
                    // The XMP error is rethrown unchecked so the outer catch logs it, releases the
                    // JPEG data and returns false.
                    throw new RuntimeException(exception);
                }

                // Write JPEG raw data with XMP
                if (jpegRawData != null) {
                    // The JPEG bytes are copied to the file with the XMP packet written in.
                    // Without data, the output file has already been created empty and the save
                    // reports failure.
                    inputStream = new ByteArrayInputStream(jpegRawData);
                    XmpUtil.writeXMPMeta(inputStream, outputStream, xmpMeta);
                } else {
                    LOG.E(TAG, "onSaveMediaToFile() - Cannot get JPEG raw data from native buffer");
                    succeeded = false;
                }
            } catch (Throwable exception) {
                LOG.E(TAG, "onSaveMediaToFile() - Exception occurred while saving image to file", exception);
                this.clearJpegRawData();
                succeeded = false;
            } finally {
                // Both streams are closed on every path; either may still be null.
                FileUtility.closeSilently(outputStream);
                FileUtility.closeSilently(inputStream);
            }
            //
            return succeeded;
        }

        // Create content values for media store
        @Override
        protected ContentValues prepareMediaStoreValues(Path filePath) {
            ContentValues values = new ContentValues();
            // The cover image gets a different media store "favorite" value from the other burst
            // images.
            if(this.index!=1) {
                values.put("favorite", 0x10);
            }
            else
                values.put("favorite", 0x30);
            return values;
        }
    }

    // Constructor
    public ContinuousBurstController(CameraThread cameraThread) {
        super("Continuous Burst Controller", true, cameraThread);
        CameraController cameraController = getCameraController();
        // The support mode is fixed here. When no camera controller exists yet, Auto is assumed,
        // which selects the driver-driven burst path in useAutoBurst().
        if(cameraController != null)
            this.mContiBurstSupportMode = cameraController.getContiBurstSupportMode();
        else
            this.mContiBurstSupportMode = CameraController.ContiBurstSupportMode.Auto;//initial by auto because the cameraController not ready
        PROPERTY_BURST_MODE = Property.createAsReadOnly("HTCCamera.CameraMode", mPropertyOwnerKey, BURST_MODE_DISABLED);

    }

    @SuppressWarnings("Anonymous2MethodRef")
    public static void registerBurstFileNameChecker() {
        // Lets DCF counter searches treat an image number as taken when that number already has
        // burst files, whose names carry suffixes the plain name lacks.
        DCFUtility.registerFileNameChecker(new DCFUtility.FileNameChecker() {
            // Check whether file physically exists
            @Override
            public boolean checkFileExistence(String storage, DCFInfo dcfInfo, FileCounter imageCounter, FileFormat fileFormat) {
                String filePath = Path.combine(storage, DCFUtility.getFileName(dcfInfo, imageCounter, null));
                // Checks the names that indices 0 and 1 can produce: BURST001, BURST001_COVER and
                // BURST002.
                return (new File(filePath + "_BURST001" + FileFormat.Jpeg.fileNameExtension)).exists() || (new File(filePath + "_BURST001_COVER" + FileFormat.Jpeg.fileNameExtension)).exists() || (new File(filePath + "_BURST002" + FileFormat.Jpeg.fileNameExtension)).exists();
            }
        });

    }

    // MTK
    private void cancelContinuousShot(Camera mCamera){
        // Runs only where DisplayDevice.isMTKPlatform() is true and reflection found the method;
        // reflection errors are logged and swallowed.
        if(DisplayDevice.isMTKPlatform() && mCamera != null && m_cancelContinuousShot != null){
            LOG.W(TAG, "cancelContinuousShot())");
            try {
                m_cancelContinuousShot.invoke(mCamera);
            } catch (IllegalAccessException e) {
                LOG.E(TAG, "m_cancelContinuousShot.invoke failed",e);
            } catch (IllegalArgumentException e) {
                LOG.E(TAG, "m_cancelContinuousShot.invoke failed",e);
            } catch (InvocationTargetException e) {
                LOG.E(TAG, "m_cancelContinuousShot.invoke failed",e);
            }
        }
    }

    // Deinitialize
    @Override
    protected void deinitializeOverride() {
        // Drops the UI and thumbnail manager references; linkToUI and takePicture look them up
        // again when needed.
        this.m_UI = null;
        this.m_ThumbnailImageManager = null;
        //
        super.deinitializeOverride();
    }

    // Find next directory counters
    private boolean findNextDirectoryCounters() {
        Reference<Integer> directoryCounter = new Reference<Integer>();
        Reference<Integer> imageCounter = new Reference<Integer>();
        // Searches the DCIM folder of the current storage for the next free directory and image
        // numbers. On failure the old counters stay in place and false is returned.
        if (!DCFUtility.findNextDirAndFileCounters(this.getSettings(), DCFUtility.getDcimPath(this.getCameraThread().getProperty(CameraThread.PROPERTY_STORAGE)), m_DcfInfo, FileFormat.Jpeg, directoryCounter, imageCounter)) {
            return false;
        }
        // Fresh counter objects are made per burst, so tasks built for an earlier burst keep their
        // own counters.
        this.m_DirectoryCounter = new FileCounter(directoryCounter.target);
        this.m_ImageCounter = new FileCounter(imageCounter.target);
        //
        return true;
    }

    /**
     * Resets the FPS field to zero and returns it.
     */
    public int getBurstFPS() {
        m_BurstFps = 0;
        return m_BurstFps;
    }

    // Handle message on async handler thread
    @Override
    protected void handleAsyncMessage(Message message) {
        switch (message.what) {
            case MSG_IMAGE_SAVED:
                // The payload is {task, path} from SaveBurstImageTask.onMediaSaved.
                Object[] params = (Object[])message.obj;
                SaveBurstImageTask saveImageTask = (SaveBurstImageTask)params[0];
                // Only the oldest saved image waiting here is processed. Every other task already
                // registered has its JPEG data released and its queued message removed, so a
                // backlog collapses into one thumbnail. Example: if A and B are saved before A's
                // message runs, A gets a thumbnail and B does not.
                synchronized (m_SavedImageTasks) {
                    m_SavedImageTasks.remove(saveImageTask);

                    // clear other pending tasks
                    for (SaveImageTask task : this.m_SavedImageTasks)
                        task.clearJpegRawData();
                    m_SavedImageTasks.clear();
                    removeAsyncMessages(MSG_IMAGE_SAVED);
                }
                onImageSaved(saveImageTask, (Path)params[1]);
                break;

            default:
                super.handleAsyncMessage(message);
                break;
        }
    }

    // Handle message on message handler thread
    @SuppressWarnings({"RedundantThrows", "fallthrough"})
    @Override
    protected void handleMessage(Message message) {
        switch (message.what) {
            case MSG_ENTERED:
                onEntered();
                break;

            case MSG_EXITED:
                onExited();
                break;

            case MSG_POST_SHUTTER_SOUND:
                // Fallback sound posted by takePicture after m_ShutterSoundDelay ms. It plays only
                // if capture is still running and no sound has played yet, and playShutterSound
                // removes any pending copy.
                if (getCameraThread().isShutterSoundNeeded() && m_CaptureState == CaptureState.Capturing && !m_IsShutterSoundPlayed) {
                    // Play
                    switch (m_BurstMode) {
                        case BURST_MODE_DISABLED:
                        // Disabled and continuous modes play the looping sound, because the burst
                        // may still continue.
                        case BURST_MODE_CONTINUOUS: {
                            LOG.W(TAG, "Timeout, play burst shutter sound");
                            playShutterSound(true);
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;

            case MSG_STOP_SHUTTER_SOUND: {
                // The payload is {startTime, streamHandle} from the delayed path of
                // stopShutterSound, so the stop is retried with the same start time.
                Object[] shutterSoundInfo = (Object[])message.obj;
                if (this.mAudioManager != null && shutterSoundInfo[1] != null)
                    this.stopShutterSound((long)shutterSoundInfo[0], (Handle)shutterSoundInfo[1]);
                break;
            }
            case MSG_SET_BURST_MODE:
                // Handle burst mode change event.
                try {
                    // Any failure while applying the new mode, including a failed deferred first
                    // picture, cancels the current capture.
                    onBurstModeChanged(message.arg1);
                } catch (Throwable e) {
                    LOG.E(TAG, "MSG_SET_BURST_MODE - onBurstModeChanged fail! " + e);
                    cancelTakingPicture(m_CaptureHandle, getCameraController());
                }
                break;

            case MSG_SET_MAX_PICTURE_COUNT:
                // A value of zero or less falls back to DEFAULT_PICTURE_COUNT, and the result is
                // saved so initializeOverride reloads it.
                m_MaxPictureCount = message.arg1;

                if(m_MaxPictureCount<=0) m_MaxPictureCount=DEFAULT_PICTURE_COUNT;
                getSettings().set(KEY_MAX_PICTURE_COUNT, m_MaxPictureCount);
                break;

            case MSG_STOP_PLAYING_SAVE_SHUTTER_SOUND:
                this.stopShutterSound();
                break;

            case MSG_PHOTO_SAVE_COMPLETED: {
                    Object[] params = (Object[])message.obj;
                    // The payload is {captureHandle, bucketId}. The image count is passed as null,
                    // so onPhotoSaveCompleted uses m_SavedBurstImageCount.
                    onPhotoSaveCompleted((CaptureHandle)params[0], null, (String)params[1]);
                }
                break;

            case MSG_THUMBNAIL_IMAGE_CREATED: {
                    Object[] params = (Object[])message.obj;
                    onThumbnailImageCreated((MediaInfo)params[0], (Bitmap)params[1]);
                }
                break;

            case MSG_IMAGE_SAVED:
                // Main-thread bookkeeping for each saved burst image, used later in
                // MSG_UI_SAVING_COMPLETED.
                m_SavedBurstImageCount++;
                m_LastSavedImageFilePath = (Path)message.obj;
                break;

            case MSG_IMAGE_SAVE_FAILED:
                onImageSaveFailed(message.arg1, (Path)message.obj);
                break;

            case MSG_SHUTTER:
                // Two-second fallback posted by onPhotoSaveCompleted when an auto burst's end
                // callback has not come. The message is ignored if its handle is no longer the
                // current one or if it arrives after exit.
                LOG.E(TAG, "wait HTCCallback timeout");
                if (!m_IsEntered || m_CaptureHandle != message.obj) {
                    LOG.E(TAG,"m_IsEntered:" + m_IsEntered);
                    break;
                }
                // The flag stops a late HtcCallbackReceivedEvent from ending the same burst again.
                m_IfGotHTCCallback = true;
                getCameraThread().endTakePicture(m_CaptureHandle);
                if (m_UI != null) {
                    sendMessage(m_UI, MSG_UI_SAVING_COMPLETED, m_SavedBurstImageCount, 0, new Object[]{m_CaptureHandle, m_BucketId, m_LastSavedImageFilePath, m_Orientation});
                }

                setCaptureState(CaptureState.Ready);
                m_CaptureHandle = null;
                break;

            case MSG_SET_SHUTTER_SOUND_DELAY:
                m_ShutterSoundDelay = message.arg1;
                LOG.V(TAG, "m_ShutterSoundDelay:", m_ShutterSoundDelay);
                break;

            case MSG_SET_SCENE_MODE_CHANGE:
                //send message to change indicatorsUI
                if(getCameraController() != null){
                    // HDR hints are shown only for the AutoHdr scene, and only when the controller
                    // reports HDR.
                    if(getCameraActivity().currentScene.getValue() instanceof AutoHdrScene){

                        boolean showHDRHint = getCameraController().checkHdrStatus();
                        // The UI hint is skipped when reprocessable capture sessions are enabled
                        // for this camera type; the indicator is still notified.
                        if(m_UI != null && showHDRHint &&
                                !FeatureConfig.isEnableReprocessableCaptureSession(getCameraType())) {
                            LOG.V(TAG,"show Hdr Nofify UI !");
                            sendMessage(m_UI, MSG_UI_HDR_CHANGED, true);
                        }
                        // IndicatorsUI is looked up lazily and kept once found.
                        if(m_IndicatorUI == null){
                            m_IndicatorUI = getUIComponent(IndicatorsUI.class);
                        }
                        if(m_IndicatorUI!=null && showHDRHint)
                            sendMessage(m_IndicatorUI, MSG_INDICATOR_HDR_NOTIFY, true);
                    }
                }
                //
                break;

            case MSG_PICTURE_TAKEN:
                // Picture callbacks from other threads are re-posted here by the public
                // onPictureTaken, so all burst state changes on the camera thread.
                onPictureTaken((PictureInfo)message.obj, getCameraController());
                break;

            case MSG_SHUTTER_TAKEN:
                // Shutter callbacks from other threads are re-posted here by the private onShutter
                // for the same reason.
                onShutter((int)message.obj);
                break;

            default:
                super.handleMessage(message);
                break;
        }
    }

    // Initialize
    @Override
    protected void initializeOverride() {
        super.initializeOverride();

        // load max picture count from settings
        m_MaxPictureCount = this.getSettings().getInt(KEY_MAX_PICTURE_COUNT, DEFAULT_PICTURE_COUNT);
        // Stored values of zero or less are replaced by the default.
        if (m_MaxPictureCount <= 0)
            m_MaxPictureCount = DEFAULT_PICTURE_COUNT;

        //
        this.mAudioManager = this.getCameraThreadComponent(IAudioManager.class);
        // Each of these components may be null; later code checks them before use.
        m_DualLensServiceManager = getCameraThreadComponent(IDualLensServiceManager.class);
        //
        m_ResolutionManager = getCameraThreadComponent(ICaptureResolutionManager.class);
        m_TimeoutController = getCameraThreadComponent(IOperationTimeoutController.class);

        //MTK
        m_MakeUpController = getCameraThreadComponent(IMakeUpController.class);
        // Looks up the continuous-shot API by reflection where DisplayDevice.isMTKPlatform() is
        // true. Each failed step is logged and leaves its fields null.
        if(DisplayDevice.isMTKPlatform()){
            try {
                m_camera = Class.forName("android.hardware.Camera");
                m_ContinuousShotCallback = Class.forName("android.hardware.Camera$ContinuousShotCallback");
            } catch (ClassNotFoundException e) {
                LOG.E(TAG, "Reflect android.hardware.Camera failed", e);
            }
            if(m_camera != null){
                try {
                    m_cancelContinuousShot = m_camera.getMethod("cancelContinuousShot");
                    m_setContinuousShotCallback = m_camera.getMethod("setContinuousShotCallback", m_ContinuousShotCallback);
                } catch (NoSuchMethodException e) {
                    LOG.E(TAG, "Reflect cancelContinuousShot failed",e);
                }
            }
            if(m_ContinuousShotCallback != null){
                // A dynamic proxy implements the callback interface. A call named
                // onConinuousShotDone, spelled exactly so, ends the burst and returns 1; any other
                // call returns -1.
                m_BurstCallbackInstance = Proxy.newProxyInstance(m_ContinuousShotCallback.getClassLoader(), new Class<?>[] { m_ContinuousShotCallback }, new InvocationHandler()
                {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        int ret = -1;
                        if (method.getName().equals("onConinuousShotDone")) {
                            LOG.V(TAG, "onContinuousShotDone() - capNum:" + args[0].toString());
                            onContinuousShotDone();
                            ret = 1;
                        }

                        return ret;
                    }
                });
            }
        }
        //
        if (this.mAudioManager != null) {
            // Sense 5+ capture sound when shutter sound is forced
            if(FeatureConfig.isUseSense5PlusCaptureSound() && FeatureConfig.forceSutterSound()) {
                // One click sound is loaded per component: the Sense 5+ short variant when forced
                // sound uses it, the long click on low-end devices, and the standard short click
                // otherwise.
                this.m_ShutterSoundHandle = this.mAudioManager.loadSoundToMemory(R.raw.burst_click_short_5_plus);
            } else if (DisplayDevice.isLowEndDevice()) {
                this.m_ShutterSoundHandle = this.mAudioManager.loadSoundToMemory(R.raw.burst_click_long);
            } else {
                this.m_ShutterSoundHandle = this.mAudioManager.loadSoundToMemory(R.raw.burst_click_short);
            }
        }
        //
        this.m_ThumbnailImageSize = new Size(this.getDimension(R.dimen.thumbnail_width), this.getDimension(R.dimen.thumbnail_height));
        // Before each take, the camera thread raises this event so burst parameters can be applied
        // for the current burst mode.
        this.getCameraThread().preparingParamsBeforeTakingPictureEvent.addHandler(new EventHandler<CameraParamsSetupEventArgs>() {
            @Override
            public void onEventReceived(Event<CameraParamsSetupEventArgs> event, Object source, CameraParamsSetupEventArgs e) {
                setupParamsBeforeTakingPicture(e.cameraController);
            }
        });


        CameraThread cameraThread = this.getCameraThread();

        cameraThread.HtcCallbackReceivedEvent.addHandler(new EventHandler<HtcCallbackEventArgs>() {
            @Override
            public void onEventReceived(Event<HtcCallbackEventArgs> event, Object sender, HtcCallbackEventArgs e) {
                // Only NOTIFY_DATA callbacks with the continuous-frame value can end a burst. The
                // first one after entering takes effect; later ones are ignored until takePicture
                // resets the flag.
                if (e.type == HTC_CALLBACK_NOTIFY_DATA ) {
                    LOG.V(TAG,"HtcCallback e.type:" + e.type + ", e.arg1:" + e.arg1);
                    if (e.arg1 != NOTIFY_DATA_CONTINUOUS_FRAME) {
                        return;
                    }
                    // removeMessages cancels the pending MSG_SHUTTER fallback. If saving is still
                    // running, the UI is not notified here; onPhotoSaveCompleted later sees the
                    // flag set and notifies the UI itself.
                    if(m_IsEntered && !m_IfGotHTCCallback) {
                        m_IfGotHTCCallback = true;
                        removeMessages(MSG_SHUTTER);
                        getCameraThread().endTakePicture(m_CaptureHandle);
                        if(!m_IsSavingPhotos) {
                            if (m_UI != null)
                                sendMessage(m_UI, MSG_UI_SAVING_COMPLETED, m_SavedBurstImageCount, 0, new Object[]{m_CaptureHandle, m_BucketId, m_LastSavedImageFilePath, m_Orientation});
                        } else {
                            LOG.V(TAG,"m_IsSavingPhotos true, wait saving picture to do OnExited");
                        }
                        setCaptureState(CaptureState.Ready);
                        m_CaptureHandle = null;
                    }
                }
            }
        });
    }

    /**
     * Supported only with an activity that is not in service mode, and only when the feature
     * config enables continuous burst.
     */
    public static final boolean isSupported(HTCCamera cameraActivity){
        return (cameraActivity != null) && !cameraActivity.isServiceMode() && FeatureConfig.isSupportContinuousBurstShot();
    }

    // Link to UI
    private boolean linkToUI() {
        // Looks up the UI component by its registered name once and caches it. False means there
        // is no UI, and later UI messages are then skipped.
        if (this.m_UI == null) {
            //
            HTCCamera cameraActivity = this.getCameraThread().getCameraActivity();
            this.m_UI = (cameraActivity != null ? (ContinuousBurstUI)cameraActivity.getComponentManager().getComponent("Continuous Burst UI") : null);
        }
        //
        return (this.m_UI != null);
    }

    // Called when burst mode changed
    private void onBurstModeChanged(int mode) throws Throwable {
        // Mode changes are ignored outside the mode.
        if (!m_IsEntered)
            return;
        LOG.V(TAG, "onBurstModeChanged(", mode, ")");
        // Rejects switching from one active mode to another during capture. Switching to disabled,
        // or setting a mode while none is set, is always accepted. Example: continuous arriving
        // while single shot is capturing is ignored.
        if (mode != BURST_MODE_DISABLED && mode != m_BurstMode && m_CaptureState == CaptureState.Capturing && m_BurstMode != BURST_MODE_DISABLED) {
            LOG.W(TAG, "onBurstModeChanged() - " + mode + ". Illegal mode change, ignore. current Mode is " + m_BurstMode);
            return;
        }

        m_BurstMode = mode;
        // Continuous bursts ask the camera thread to discard its take-picture timer.
        if (m_BurstMode == BURST_MODE_CONTINUOUS)
            getCameraThread().disguardTakePictureTimer();
        //Raise shutter event for standard shut
        if ((m_CaptureState == CaptureState.Capturing || m_CaptureState == CaptureState.Stopping) && m_BurstMode == BURST_MODE_SINGLE_SHOT) {
            // An m_ShutterIndex of 1 means exactly one shutter callback has arrived, so the
            // shutter event is raised here for a single shot decided after that callback.
            if (m_EnableShutterAnimation && m_ShutterIndex == 1) {
                getCameraThread().raiseShutterEvent(m_CaptureHandle);
            }
        }
        if (m_CaptureState == CaptureState.Capturing && m_BurstMode == BURST_MODE_SINGLE_SHOT)
        {
            // Set camera parameters of 1-shot
            CameraController cameraController = this.getCameraController();
            if (cameraController != null)
            {
                // A first picture deferred by takePicture is taken now; takePicture sees
                // single-shot mode and shoots index 0 directly. On failure the flag is cleared and
                // the error propagates to MSG_SET_BURST_MODE, which cancels the capture.
                if (m_reTake1stPhoto) {
                    LOG.V(TAG, "onBurstModeChanged() - m_BurstMode:" + m_BurstMode + " take 1st Photo.");
                    try {
                        takePicture(m_CaptureHandle, cameraController);
                    } catch (Throwable e) {
                        LOG.E(TAG, "onBurstModeChanged() - re-takePicture failed!");
                        m_reTake1stPhoto = false;
                        throw e;
                    }
                }
                cameraController.doSetCameraParameters();
            }
            else
                LOG.E(TAG, "onBurstModeChanged() - No camera controller to update time-consuming post-processing mode");
            PROPERTY_BURST_MODE.setValue(mPropertyOwnerKey, (Integer)mode);
        }
        else if (m_BurstMode == BURST_MODE_CONTINUOUS)
        {
            // In continuous mode during capture, the first picture (index 0) is requested here
            // because takePicture deferred it. takeNextPicture applies the burst capture mode at
            // that index, except where DisplayDevice.isMTKPlatform() is true, where it does so at
            // index 1.
            if (m_CaptureState == CaptureState.Capturing) {
                // Take next picture
                if (!this.takeNextPicture(0)) {
                    // Failed to take picture
                    LOG.E(TAG, "onBurstModeChanged() - Cannot take next picture");
                    this.cancelTakingPicture(m_CaptureHandle, this.getCameraController());
                }
            }
        }
        else{
            PROPERTY_BURST_MODE.setValue(mPropertyOwnerKey, (Integer)mode);
        }

        //Nvidia needs another preview start
        if(DisplayDevice.isNvidiaPlatform() && m_BurstMode == BURST_MODE_CONTINUOUS && m_CaptureState == CaptureState.Capturing && m_ShutterIndex == 1 && !m_IsSecondPictureTaken) {
            LOG.V(TAG, "onBurstModeChanged() - Start preview");
            if (getCameraThread().startPreviewSilently() != CameraPreviewStartResult.Successful) {
                LOG.E(TAG, "onBurstModeChanged() - Cannot start preview");
            }
            else {
                LOG.W(TAG, "onBurstModeChanged() - Start taking burst shots for nVidia platform");
                if (!this.takeNextPicture(1))
                    LOG.E(TAG, "onBurstModeChanged() - Cannot take next picture");
            }
        }
    }

    //MTK
    private void onContinuousShotDone(){
        // Performs the same end-of-burst steps as the HtcCallbackReceivedEvent handler, reached
        // through the reflection proxy. It does not check m_IsEntered, and it also clears
        // m_reTake1stPhoto.
        m_IfGotHTCCallback = true;
        removeMessages(MSG_SHUTTER);
        getCameraThread().endTakePicture(m_CaptureHandle);
        if(!m_IsSavingPhotos) {
            if (m_UI != null)
                sendMessage(m_UI, MSG_UI_SAVING_COMPLETED, m_SavedBurstImageCount, 0, new Object[]{m_CaptureHandle, m_BucketId, m_LastSavedImageFilePath, m_Orientation});
        } else {
            LOG.V(TAG,"m_IsSavingPhotos true, wait saving picture to do OnExited");
        }
        setCaptureState(CaptureState.Ready);
        m_CaptureHandle = null;
        m_reTake1stPhoto = false;
    }

    // Called when entered continuous burst mode
    private void onEntered() {
        // Entering applies only to the V1 camera API and only once until onExited. It resets the
        // capture state to Ready and caches the auto focus controller and the UI.
        if (!m_IsEntered && getCameraController().getCameraAPI().equals(CameraAPI.V1)) {
            m_IsEntered = true;

            // Reset parameters
            m_reTake1stPhoto = false;
            setCaptureState(CaptureState.Ready);

            //
            if (m_AutoFocusController == null) {
                m_AutoFocusController = getCameraThreadComponent(IAutoFocusController.class);
                if (m_AutoFocusController == null)
                    LOG.E(TAG, "Cannot find IAutoFocusController interface");
            }

            // Link to UI
            if (!linkToUI())
                LOG.E(TAG, "Cannot link to UI");
        }
    }

    // Called when exited continuous burst mode.
    private void onExited() {
        // Leaving resets the burst state. If setCaptureMode changed the driver parameters, a
        // normal capture mode is restored the same way setCaptureMode chose it: by scene mode when
        // capture-mode-values is absent, otherwise by the capture-mode parameter.
        if (m_IsEntered && getCameraController().getCameraAPI().equals(CameraAPI.V1)) {
            m_IsEntered = false;

            //
            m_FirstJpegRawData = null;
            m_GotFirstPicture = false;
            m_BurstMode = BURST_MODE_DISABLED;
            setCaptureState(CaptureState.Unavailable);

            // Reset capture mode
            if (m_IsCaptureModeChanged) {
                CameraController cameraController = this.getCameraController();
                if (cameraController != null) {
                    // Set capture mode
                    LOG.V(TAG, "onExited() - Set capture mode to previous mode");
                    // The autohdr or auto scene is restored, depending on the scene now selected.
                    if (cameraController.getStringCameraParameter("capture-mode-values") == null)
                    {
                        if((getCameraActivity().currentScene.getValue() instanceof AutoHdrScene)) {
                            cameraController.setSceneMode("autohdr");
                            LOG.V(TAG, "onExited() - setScene = AutoHdr");
                        }else {
                            cameraController.setSceneMode("auto");
                            LOG.V(TAG, "onExited() - setScene = AutoScene");
                        }
                    }
                    else
                    {
                        // zsl is restored where DisplayDevice.isNvidiaPlatform() is true, normal
                        // elsewhere.
                        if(DisplayDevice.isNvidiaPlatform())
                            cameraController.setCameraParameter("capture-mode", "zsl");
                        else{
                            cameraController.setCameraParameter("capture-mode", "normal");
                        }
                    }
                    if(DisplayDevice.isMTKPlatform())
                        cameraController.setCameraParameter("cap-mode", "normal");
                    //
                    cameraController.doSetCameraParameters();
                }
                else
                    LOG.E(TAG, "onExited() - No camera controller to reset capture mode");
                // Cleared even without a camera controller, so a later setCaptureMode applies the
                // parameters again.
                m_IsCaptureModeChanged = false;

            }
        }
    }

    // Called when image saved to file
    private void onImageSaved(SaveBurstImageTask saveImageTask, Path filePath) {
        // Runs on the async handler thread for the one task picked in handleAsyncMessage; a null
        // path leaves nothing to show.
        LOG.V(TAG, "onImageSaved('", (filePath != null ? filePath.getFullPath() : "null"), "')");
        if (filePath == null)
            return;

        // Create and notify thumbnail image
        try {
            // The thumbnail is scaled from the in-memory JPEG first and decoded from the saved
            // file only if that fails. The result goes to the main handler, which shows it only
            // while saving is active.
            byte[] jpegRawData = saveImageTask.getJpegRawData(true);
            Bitmap image = ThumbnailUtility.createThumbnailImage(jpegRawData, saveImageTask.imageWidth, saveImageTask.imageHeight, m_ThumbnailImageSize.width, m_ThumbnailImageSize.height);
            if (image == null)
                image = ThumbnailUtility.createThumbnailImage(filePath.getFullPath(), ThumbnailUtility.MediaType.MEDIA_TYPE_IMAGE);

            //
            if (image != null) {
                MediaInfo mediaInfo = new MediaInfo(null, filePath, FileFormat.Jpeg, saveImageTask.takenDateTime);
                sendMessage(this, MSG_THUMBNAIL_IMAGE_CREATED, 0, 0, new Object[] { mediaInfo, image });
            } else
                LOG.E(TAG, "onImageSaved() - Cannot create thumbnail image");
        } catch (Throwable e) {
            LOG.E(TAG, "onImageSaved() - Cannot create thumbnail image", e);
        } finally {
            // JPEG data is released on every path, including failures.
            saveImageTask.clearJpegRawData();
        }
    }

    // Called when image save failed.
    private void onImageSaveFailed(int index, Path path) {
        LOG.E(TAG, "onImageSaveFailed() - Index : " + index + ", file path = " + path);
        // A save failure stops only a running capture; failures in Stopping or later states are
        // just logged.
        if (m_CaptureState != CaptureState.Capturing) {
            LOG.W(TAG, "onImageSaveFailed() - Capture state is " + m_CaptureState + ", ignore error");
            return;
        }

        LOG.W(TAG, "onImageSaveFailed() - Stop capture");
        setCaptureState(CaptureState.Stopping);
        // In auto bursts the driver is told the burst is done and the continuous shot is cancelled
        // where available. The UI is told saving started, unless it was already told.
        if(useAutoBurst()) {// for proto
        //just for stop burst capture. ignore error
            CameraController cameraController = getCameraController();
            if(cameraController != null){
                LOG.W(TAG, "onImageSaveFailed() - stop driver capturing");
                cameraController.setCameraParameter("contiburst-state", "contiburst-done");
                cameraController.doSetCameraParameters();
                cancelContinuousShot(cameraController.getCamera());
            }
            if (m_UI != null && !m_IsSavingStartMsgSent)
            {
                sendMessage(m_UI, MSG_UI_SAVING_STARTED, index, 0, m_CaptureHandle);
                m_IsSavingStartMsgSent = true;
            }

            // If every requested JPEG has already arrived, the stop path in onPictureTaken has no
            // callback left to run on, so a synthetic timeout callback is made for one more index.
            // Example: take index 5 and JPEG index 6 make the take index 6; onPictureTaken(6,
            // null, TIMEOUT) sees the index equal to the take index and finishes, and the JPEG
            // index becomes 7.
            if (m_JpegIndex == m_TakePictureIndex + 1) {
                m_TakePictureIndex++;
                //dump due to timer already stopped
                LOG.W(TAG, "onImageSaveFailed- onPictureTaken");
                onPictureTaken(m_JpegIndex, null, getCameraController(), CALLBACK_FLAG_TIMEOUT);
                m_JpegIndex++;
            }
        }
    }

    // Called when take picture (RAW + JPEG) timeout
    private void onJpegCallbackTimeout(int index) {
        // Stop capturing
        LOG.E(TAG, "onJpegCallbackTimeout(" + index + ")");
        // A JPEG timer firing outside Capturing is ignored. Otherwise the state moves to Stopping
        // and the missing JPEG is handled as a timed-out callback with no data.
        if (m_CaptureState != CaptureState.Capturing) {
            LOG.W(TAG, "onJpegCallbackTimeout() - Capture state is " + m_CaptureState + ", ignore timeout");
            return;
        }
        setCaptureState(CaptureState.Stopping);

        // Handle JPEG with timeout
        onPictureTaken(index, null, getCameraController(), CALLBACK_FLAG_TIMEOUT);
    }

    // Called when all burst images are saved
    private void onPhotoSaveCompleted(CaptureHandle captureHandle, Integer capturedImageCount, String bucketId) {
        // Burst completion; a null count means the number of images saved so far. Resumes the
        // thumbnail auto update and the dual lens service that were suspended for the burst, then
        // notifies the UI.
        if (capturedImageCount == null)
            capturedImageCount = m_SavedBurstImageCount;
        LOG.V(TAG, "onPhotoSaveCompleted(", capturedImageCount, ", ", bucketId, ")");
        LOG.V(TAG, "onPhotoSaveCompleted() - Last file path : ", m_LastSavedImageFilePath);
        m_IsSavingPhotos = false;
        m_BucketId = bucketId;
        // resume update thumbnail image
        if (m_DisableThumbUpdateHandle != null && m_ThumbnailImageManager != null) {
            m_ThumbnailImageManager.enableAutoUpdate(m_DisableThumbUpdateHandle);
            m_DisableThumbUpdateHandle = null;
        }

        //
        if (m_DualLensServiceSuspensionHandle != null) {
            m_DualLensServiceManager.resumeDualLensService(m_DualLensServiceSuspensionHandle);
            m_DualLensServiceSuspensionHandle = null;
        }

        // Notify UI
        if (m_UI != null)
        {
            // An auto burst whose end callback has not come yet waits up to 2000 ms via
            // MSG_SHUTTER, which then notifies the UI; otherwise the UI is told now.
            if(useAutoBurst() && !m_IfGotHTCCallback){ //wait for HTC callback up to 2s
                sendMessage(this, MSG_SHUTTER, 0, 0, m_CaptureHandle, 2000L, true);
            }
            else
                sendMessage(m_UI, MSG_UI_SAVING_COMPLETED, capturedImageCount, 0, new Object[] { captureHandle, bucketId, m_LastSavedImageFilePath, m_Orientation});
        }
        else
            LOG.E(TAG, "onPhotoSaveCompleted() - No UI to notify");
    }

    // Called when take picture callback received
    @Override
    public void onPictureTaken(PictureInfo pictureInfo, CameraController cameraController) {
        // Callbacks on other threads are re-posted to the camera thread with MSG_PICTURE_TAKEN and
        // handled there.
        if (Thread.currentThread() != getCameraThread())
        {
            LOG.V(TAG, "onPictureTaken() - Called from another thread");
            sendMessage(this, MSG_PICTURE_TAKEN, 0, 0, pictureInfo);
            return;
        }
        // Stop JPEG timeout timer
        if (m_JpegIndex < m_JpegTimeoutTimerHandles.size()) {
            // The timer for this JPEG is stopped. A JPEG without a timer entry is only logged; in
            // auto bursts, entries after index 0 are added by the private onPictureTaken.
            if (m_TimeoutController != null)
                m_TimeoutController.stopTimer(m_JpegTimeoutTimerHandles.get(m_JpegIndex));
        } else
            LOG.E(TAG, "onPictureTaken() - JPEG index is " + m_JpegIndex + ", but there is no timeout timer");

        // check shutter callback
        if(m_ShutterIndex <= m_JpegIndex) {
            // m_ShutterIndex <= m_JpegIndex means this JPEG came before its shutter callback, for
            // example the first JPEG while m_ShutterIndex is still 0. Where
            // DisplayDevice.isMTKPlatform() is true the JPEG is simply dropped; elsewhere it is
            // handled as a timeout that stops the burst.
            if(DisplayDevice.isMTKPlatform()) {
                //sometime the first picture callback earlier than shutter callback
                LOG.V(TAG, "onPictureTaken() - Current capture state is " + m_CaptureState + ", drop extra picture");
                return;
            }
            else
                LOG.E(TAG,"onPictureTaken() - Shutter call-back["+ m_JpegIndex + "] is missing");

            onJpegCallbackTimeout(m_JpegIndex);

            return;
        }
        // Check current capture state
        switch (m_CaptureState) {
            case Capturing:
            case Stopping:
                // JPEGs beyond the last requested index are dropped.
                if (m_JpegIndex > m_TakePictureIndex) {
                    LOG.W(TAG, "onPictureTaken() - Current capture state is " + m_CaptureState + ", drop picture" + " m_JpegIndex:" + m_JpegIndex + ",m_TakePictureIndex:" + m_TakePictureIndex);
                    return;
                }
                // quick view
                DriverCallBackEventArgs eventArgs = new DriverCallBackEventArgs(DriverCallBackEventArgs.DriverCallBackType.onPictureTaken);
                raiseEvent(EVENT_JPEG_RECEIVED, eventArgs);
                // The accepted JPEG is processed at its own index, and only then is m_JpegIndex
                // advanced.
                onPictureTaken(m_JpegIndex, pictureInfo, cameraController, CALLBACK_FLAG_CALLED);
                m_JpegIndex++;
                break;

            default:
                LOG.W(TAG, "onPictureTaken() - Current capture state is " + m_CaptureState + ", drop picture");
                return;
        }
    }

    // Called when take picture callback received
    private void onPictureTaken(int index, PictureInfo pictureInfo, CameraController cameraController, int flags) {
        // Handles one JPEG, or a synthetic call (timeout, cancel, save failure) with null data. It
        // decides whether to continue, saves or drops the image, requests the next picture and,
        // when no more will come, runs the stop sequence.
        LOG.V(TAG, "JPEG call-back [", index, "]");
        byte[] jpegRawData = (pictureInfo != null ? pictureInfo.data : null);
        boolean timeout = ((flags & CALLBACK_FLAG_TIMEOUT) != 0);
        // Capture interval
        if ((flags & CALLBACK_FLAG_CALLED) != 0) {
            // Nanoseconds since this picture was requested, added up as a long. Example average:
            // 900 ms in total after index 2 gives 300 ms.
            long captureInterval = System.nanoTime() - m_StartTime;
            m_CaptureInterval = (int)captureInterval;
            m_TotalCaptureInterval += captureInterval;
            LOG.W(TAG, "onPictureTaken() - Average capture interval = " + m_TotalCaptureInterval / 1000000 / (index + 1) + " ms");
        }

        // Check whether to continue capturing
        CameraThread cameraThread = this.getCameraThread();
        // Despite its name, stopCapturing is true while capture should continue. It starts true
        // only in Capturing, and each check below clears it when the burst must end.
        boolean stopCapturing = (m_CaptureState == CaptureState.Capturing);
        if (stopCapturing) {
            // The countdown mode ignores the capture button; other modes continue only while the
            // UI's canCapture() returns true.
            if (m_BurstMode != BURST_MODE_COUNTDOWN_SINGLE_SHOT)
            {
                // Check UI's canCapture() method
                if (m_UI != null)
                    stopCapturing = m_UI.canCapture();
                else
                    stopCapturing = false;
            }

            if(stopCapturing)
            {
                // Check resource
                if (jpegRawData == null || jpegRawData.length == 0) {
                    LOG.W(TAG, "onPictureTaken() - No memory for JPEG RAW data, stop capturing");
                    stopCapturing = false;
                }
                // Check count
                else if (m_ContinuousBurstImageCounter >= m_MaxPictureCount - 1) {
                    // Count check example: with a max of 20, the picture arriving with the counter
                    // at 19 is still saved, as the 20th image, and it ends the burst.
                    LOG.W(TAG, "onPictureTaken() - This is the " + m_MaxPictureCount + " picture, stop capturing");
                    stopCapturing = false;
                }
            }
            else if (jpegRawData == null || jpegRawData.length == 0) {
                LOG.W(TAG, "onPictureTaken() - No memory for JPEG RAW data");
            }
        } else {
            if (jpegRawData == null || jpegRawData.length == 0) {
                LOG.W(TAG, "onPictureTaken() - No memory for JPEG RAW data");
            }
        }

        // Check burst mode now
        switch (m_BurstMode) {
            case BURST_MODE_DISABLED:
                // Handle JPEG raw data later
                if (stopCapturing) {
                    // A first picture arriving before the burst mode is known is parked and the
                    // method returns early, so nothing is saved and m_IsFirstPicture stays true.
                    if (m_IsFirstPicture) {
                        LOG.W(TAG, "onPictureTaken() - Burst mode is undefined, handle JPEG raw data later.");
                        m_FirstJpegRawData = pictureInfo;
                        m_GotFirstPicture = true;
                        return;
                    } else
                        LOG.E(TAG, "onPictureTaken() - Burst mode is undefined, but this is not the first picture.");
                }
                break;

            // A single shot always ends after this picture.
            case BURST_MODE_SINGLE_SHOT:
                LOG.W(TAG, "onPictureTaken() - Burst mode is 1-shot, stop taking picture.");
                if (!m_IsFirstPicture) {
                    LOG.E(TAG, "onPictureTaken() - Burst mode is 1-shot, but this is not the first picture.");
                }
                stopCapturing = false;
                break;

            case BURST_MODE_COUNTDOWN_SINGLE_SHOT:
                if (stopCapturing) {
                    // Countdown mode ends at index 4, which is after five pictures. For indices
                    // 0-3 preview is restarted so the next picture can be taken.
                    if (index == 4) {
                        LOG.W(TAG, "onPictureTaken() - Burst mode is 5-shots, stop taking picture.");
                        stopCapturing = false;
                    } else if (index > 4) {
                        LOG.E(TAG, "onPictureTaken() - Burst mode is 5-shots, but we have taken more than 5 pictures.");
                        stopCapturing = false;
                    } else {
                        LOG.W(TAG, "onPictureTaken() - Start preview again");
                        CameraController controller = getCameraController();
                        if (controller != null) {
                            controller.startPreview();
                        } else
                            LOG.E(TAG, "onPictureTaken() - No camera controller");
                    }
                }
                break;

            case BURST_MODE_CONTINUOUS:
                break;
        }

    // Check directory counter and file counter for first picture
        if (index == 0 && m_BurstMode != BURST_MODE_SINGLE_SHOT) {
            // Counters for the burst directory are found before the first SaveBurstImageTask
            // copies them, but only when the first picture will be saved as a burst image. Failure
            // ends the burst.
            if (stopCapturing || index != m_TakePictureIndex) {
                if (!this.findNextDirectoryCounters()) {
                    LOG.E(TAG, "onPictureTaken() - Cannot find available directory counters, stop capturing");
                    stopCapturing = false;
                }
            }
        }

        // Save image
        SaveImageTask saveImageTask = null;
        if(jpegRawData != null) {
            // This branch excludes single shot and a lone first picture; a first picture that ends
            // the capture while nothing else was requested is saved as an ordinary image instead.
            // Example: index 0 with stopCapturing false and m_TakePictureIndex 0 takes the else
            // branch.
            if (m_BurstMode != BURST_MODE_SINGLE_SHOT && ((index != 0 || stopCapturing || index != m_TakePictureIndex))) {
                // Save image to file (continuous burst)
                if (m_ContinuousBurstImageCounter < m_MaxPictureCount) {
                    LOG.W(TAG, "onPictureTaken() - m_ContinuousBurstImageCounter :" + m_ContinuousBurstImageCounter);
                    // The image is last when capture ends here and either this was the last
                    // request or the counter hits the final index, for example 19 with a max of
                    // 20.
                    saveImageTask = new SaveBurstImageTask(this, m_CaptureHandle, m_ContinuousBurstImageCounter, jpegRawData, !stopCapturing && (index == m_TakePictureIndex || m_ContinuousBurstImageCounter == m_MaxPictureCount - 1));

                    // pause update thumbnail image
                    if (m_DisableThumbUpdateHandle == null && m_ThumbnailImageManager != null) {
                        // Thumbnail auto update is paused once per burst and resumed in
                        // onPhotoSaveCompleted.
                        m_DisableThumbUpdateHandle = m_ThumbnailImageManager.disableAutoUpdate();
                    }
                } else {
                    // Pictures beyond the max count are not saved and end the burst; the counter
                    // still advances.
                    LOG.W(TAG, "onPictureTaken() - Drop this index :" + m_ContinuousBurstImageCounter + ",Drop count:" + (m_ContinuousBurstImageCounter - m_MaxPictureCount + 1));
                    stopCapturing = false;
                }
                m_ContinuousBurstImageCounter++;

            } else { //first photo or 1shot
                // Save image to file (first picture or 1-shot burst)
                saveImageTask = new SaveImageTask(cameraThread, m_CaptureHandle, jpegRawData, pictureInfo.tagId);
            }
        }

        // Drop save tasks while the media file queue is nearly full
        boolean dropTask = false;
        // Only while capture continues does the writer queue fill ratio decide drops. Example: 96
        // of 100 gives 0.96, so the picture is dropped and the consecutive counter grows, and
        // eight such pictures end the burst. 85 of 100 drops every other picture. A zero capacity
        // with an empty queue gives NaN, which fails both tests.
        if (stopCapturing) {
            IMediaFileWriter fileWriter = getCameraThreadComponent(IMediaFileWriter.class);
            if (fileWriter != null) {
                long capacity = fileWriter.getMediaQueueCapacity();
                long size = fileWriter.getMediaQueueSize();
                double ratio = (double)size / (double)capacity;
                // Percentage with two decimals: a ratio of 0.8567 gives (int)8567.0 / 100.0 =
                // 85.67.
                LOG.V(TAG, "onPictureTaken() - File buffer : " + size + "/" + capacity + " (" + (int)(10000.0 * ratio) / 100.0 + "%)");

                // 95%, 80%
                if (ratio >= 0.95f) {
                    m_DropState = DropState.ContinuousDropping;
                    dropTask = true;
                    m_ContDroppingCounter ++;
                    LOG.W(TAG, "onPictureTaken() - Drop previous save task, DropState: Continuous(" + m_ContDroppingCounter + ")");
                    if(m_ContDroppingCounter >= 8){
                        stopCapturing = false;
                        LOG.W(TAG, "onPictureTaken() - Reach maximum continuous dropping limitation(8), stop capturing");
                    }
                }
                else if(ratio >= 0.80f) {
                    m_ContDroppingCounter = 0;
                    if(m_DropState != DropState.Dropped) {
                        m_DropState = DropState.Dropped;
                        dropTask = true;
                        LOG.W(TAG, "onPictureTaken() - Drop current save task");
                    }else{
                        m_DropState = DropState.Dropping;
                        LOG.W(TAG, "onPictureTaken() - Save current save task due to previous was dropped");
                    }
                }
                else{
                    m_DropState = DropState.Unavailable;
                    m_ContDroppingCounter = 0;
                }
                if (dropTask) {
                    //clear
                    if (saveImageTask != null)
                        saveImageTask.clearJpegRawData();
                    saveImageTask = null;

                    // The counter goes back one, so the next kept picture reuses the dropped
                    // image's index and file name.
                    m_ContinuousBurstImageCounter--;

                }
            } else
                LOG.E(TAG, "onPictureTaken() - fileWriter is null");
        }

        //
        if (stopCapturing && index == 0) {
            // Disable media store update
            IMediaFileWriter mediaFileWriter = this.getCameraThreadComponent(IMediaFileWriter.class);
            // On the first continuing picture, media store updates are suspended for the burst,
            // after any suspension still held is released.
            if (mediaFileWriter != null) {
                m_MediaStoreUpdateSuspendHandleRef = m_MediaStoreUpdateSuspendHandleRef.closeHandle();
                m_MediaStoreUpdateSuspendHandleRef = new CloseableHandleReference(mediaFileWriter.suspendUpdatingMediaStore());
            }
            else
                LOG.E(TAG, "onPictureTaken() - No IMediaFileWriter interface");

            // for send orientation to appllication. when burst finish
            m_Orientation = ImageUtility.getJpegImageOrientation(jpegRawData);

            // Suspend dual lens service
            if (m_DualLensServiceManager != null)
                m_DualLensServiceSuspensionHandle = m_DualLensServiceManager.suspendDualLensService();
        }

        // Enqueue previous save task
        if (m_PreviousSaveImageTask != null) {
            // The held-back task is marked last when nothing follows it. When this picture was
            // dropped, the held task waits for the next callback, unless capture is ending, in
            // which case it is marked last and saved now.
            if (saveImageTask == null && !dropTask)
                m_PreviousSaveImageTask.isLastMedia = true;
            if(!dropTask){
                cameraThread.saveImage(m_PreviousSaveImageTask);
                m_PreviousSaveImageTask = null;
                LOG.V(TAG, "onPictureTaken() - Continuous Burst [" + m_ContinuousBurstImageCounter + "]");
            }
            else if(!stopCapturing && dropTask){
                m_PreviousSaveImageTask.isLastMedia = true;
                cameraThread.saveImage(m_PreviousSaveImageTask);
                m_PreviousSaveImageTask = null;
                LOG.V(TAG, "onPictureTaken() - Continuous Burst [" + m_ContinuousBurstImageCounter + "]");
            }
        }
            // Save current media
        if(saveImageTask != null) {
            // While capture continues, the current task is held for the next callback; when
            // capture ends, it is saved immediately.
            if (stopCapturing) {
                // Cache save task for enqueuing in next JPEG call-back
                m_PreviousSaveImageTask = saveImageTask;
                //
            } else
                cameraThread.saveImage(saveImageTask);
        }
        else if(!timeout && (flags & CALLBACK_FLAG_CANCELED)==0) { //no jpeg or timeout
            // When a real callback leaves no task, because there was no data or the picture was
            // dropped, capture failure is raised only for a single shot or a first picture.
            if(m_BurstMode == BURST_MODE_SINGLE_SHOT || index == 0)
                getCameraThread().captureFailedEvent.raise(this, new CaptureEventArgs(m_CaptureHandle, CaptureFailedReason.DriverFail));
        }

        //

        if (stopCapturing && ((index == 0 && !m_IsSecondPictureTaken) || DisplayDevice.isMTKPlatform() && !useAutoBurst())) {
            // The camera's preview stops after takePicture, so it is restarted after the first
            // picture. Where DisplayDevice.isMTKPlatform() is true without auto burst, it is
            // restarted after every picture. Failure ends the burst.
            LOG.V(TAG, "onPictureTaken() - Start preview");
            if (cameraThread.startPreviewSilently() != CameraPreviewStartResult.Successful) {
                LOG.E(TAG, "onPictureTaken() - Cannot start preview");
                stopCapturing = false;
            }
        }

        // Take next picture
        synchronized (this)
        {
            // Synchronized on the controller. The next picture is requested here, except after the
            // second picture where DisplayDevice.isNvidiaPlatform() is true, and except after the
            // first JPEG in auto bursts, where onShutter requests the rest.
            if ((stopCapturing && (!DisplayDevice.isNvidiaPlatform() || !m_IsSecondPictureTaken)) && (!useAutoBurst() || index == 0) ) {
                if (!this.takeNextPicture(index + 1))
                {
                    LOG.E(TAG, "onPictureTaken() - Cannot take next picture, stop capturing");
                    stopCapturing = false;
                }
            }

            if(useAutoBurst()) {
                if(stopCapturing || (index != m_TakePictureIndex && !DisplayDevice.isMTKPlatform())) {
                    if(m_TimeoutController != null) {
                        // In auto bursts the timer for the next JPEG is started here, because
                        // takeNextPicture starts only the first one. A timer is also started for
                        // pictures still pending when capture ends, except where
                        // DisplayDevice.isMTKPlatform() is true.
                        Handle timerHandle = m_TimeoutController.startTimer("JPEG [" + (index + 1) + "]", 10000L, m_JpegCallbackTimeoutCallback, this, index + 1);
                        m_JpegTimeoutTimerHandles.add(timerHandle);
                    }
                }

                // Where DisplayDevice.isMTKPlatform() is true, auto bursts get a synthesized
                // shutter callback for each continuing picture after the first, which advances
                // m_ShutterIndex.
                if(stopCapturing && DisplayDevice.isMTKPlatform()&& !m_IsFirstPicture) {
                    onShutter(false);
                }
            }

            // Play or stop shutter sound
            if (!stopCapturing) {
                // On stop, a one-shot click is played if the burst ended at its first picture with
                // no other request and no sound yet; otherwise a playing loop is stopped.
                if (getCameraThread().isShutterSoundNeeded()) {
                    if (!m_IsShutterSoundPlayed && index==0&& index==m_TakePictureIndex) // Play
                    {
                        playShutterSound(false);
                    }
                    else if (m_IsShutterSoundPlayed)
                        stopShutterSound();
                }

                switch (m_CaptureState)
                {
                    case Capturing:
                        // Pending pictures remain, so the state moves to Stopping and the stop
                        // sequence waits for the last requested JPEG. Auto bursts also tell the
                        // driver to stop and tell the UI that saving started.
                        if (index != m_TakePictureIndex) {
                            this.setCaptureState(CaptureState.Stopping);
                            LOG.W(TAG, "onPictureTaken() - Waiting for pending pictures");
                            LOG.W(TAG, "index:" + index + ",m_TakePictureIndex:" + m_TakePictureIndex);
                            if(useAutoBurst()) {
                                cameraController = getCameraController();
                                if(cameraController != null){
                                    LOG.W(TAG, "onPictureTaken() - stop driver capturing. one shot");
                                    cameraController.setCameraParameter("contiburst-state", "contiburst-done");
                                    cameraController.doSetCameraParameters();
                                    cancelContinuousShot(cameraController.getCamera());
                                }
                                if(m_UI!=null && !m_IsSavingStartMsgSent) {
                                     sendMessage(m_UI, MSG_UI_SAVING_STARTED, m_TakePictureIndex + 1, 0, m_CaptureHandle);
                                     m_IsSavingStartMsgSent = true;
                                 }
                            }
                            return;
                        }

                        // Last JPEG callback
                        if (!useAutoBurst() && m_PreviousSaveImageTask != null)
                        {
                            // For the last JPEG while still Capturing, the held-back task is saved
                            // as the last media, except in auto bursts.
                            LOG.V(TAG, "onPictureTaken() - Last Jpeg call-back, save last image task: ",
                                    (m_PreviousSaveImageTask instanceof SaveBurstImageTask ? ((SaveBurstImageTask)m_PreviousSaveImageTask).index : 0));
                            m_PreviousSaveImageTask.isLastMedia = true;
                            cameraThread.saveImage(m_PreviousSaveImageTask);
                            m_PreviousSaveImageTask = null;
                        }
                        break;

                    case Stopping:
                        // In Stopping, the stop sequence runs only for the last requested JPEG; a
                        // cancel call forces it by making this index the last request.
                        if ((flags & CALLBACK_FLAG_CANCELED)==0) {
                            if (index != m_TakePictureIndex) {
                                LOG.W(TAG, "onPictureTaken() Stopping - Waiting for pending pictures");
                                LOG.W(TAG, "index:" + index + ",m_TakePictureIndex:" + m_TakePictureIndex);
                                return;
                            }
                        }else{
                            LOG.W(TAG, "onPictureTaken() - cancel taking picture - ignore jpeg call back");
                            m_TakePictureIndex=index;//only one shot can comes here
                        }
                        break;

                    default:
                        LOG.E(TAG, "onPictureTaken() - Unexpected capture state : " + m_CaptureState);
                        return;
                }

                //
                LOG.V(TAG, "onPictureTaken() - Stop capturing");
                // Start of the stop sequence: media store updates resume here.
                m_MediaStoreUpdateSuspendHandleRef = m_MediaStoreUpdateSuspendHandleRef.closeHandle();
                // A timeout at the first picture goes to the camera thread's common timeout
                // handling. Otherwise the take ends now, except in auto bursts with more than one
                // request, which wait for the driver's end callback. A timeout at a later index
                // also closes the camera.
                if (timeout && index <= 0) {
                    // Call timeout handler in camera thread
                    cameraThread.handleCommonCallbackTimeout("JPEG [" + index + "]");
                } else {
                    if (useAutoBurst() && m_TakePictureIndex != 0) {
                        LOG.V(TAG,"wait HTCCallback to endTakePicture m_TakePictureIndex:" + m_TakePictureIndex);
                    } else {
                        cameraThread.endTakePicture(m_CaptureHandle);
                    }
                    if (timeout) {
                        LOG.W(TAG, "onPictureTaken() - Close camera for recovering");
                        cameraThread.closeCamera();
                    }
                }

                // Add picture
                if (index == 0) {
                    // For a first picture, completion is reported here with a count of 1, or with
                    // 0 when there was no task to save.
                    if (saveImageTask != null)
                    {
                        this.onPhotoSaveCompleted(m_CaptureHandle, 1, null);
                    }
                    else
                    {
                        LOG.E(TAG, "onPictureTaken() - No photo to save");
                        this.onPhotoSaveCompleted(m_CaptureHandle, 0, null);
                    }
                }

                //for Proto
                if(useAutoBurst()) {
                    // Auto bursts tell the driver the burst is done and cancel the continuous shot
                    // where available.
                    cameraController = getCameraController();
                    if(cameraController != null){
                        LOG.W(TAG, "onPictureTaken() - stop driver capturing");
                        cameraController.setCameraParameter("contiburst-state", "contiburst-done");
                        cameraController.doSetCameraParameters();
                        cancelContinuousShot(cameraController.getCamera());
                    }
                }

                // Reset parameters
                if (m_OriginalFlashMode != null)
                    cameraThread.setFlashMode(m_OriginalFlashMode);

                // abandon audio focus when capture finishes
                if(cameraThread.isShutterSoundNeeded() && FeatureConfig.forceSutterSound()) {
                    // The audio focus requested in takePicture for forced sound is abandoned here.
                    if (this.mAudioManager != null)
                        this.mAudioManager.abandonAudioFocus();
                }
                // Notify UI


                if (m_UI != null &&!m_IsSavingStartMsgSent)
                {
                    // The UI gets saving-started with the picture count, index + 1, unless another
                    // stop path already sent it.
                    sendMessage(m_UI, MSG_UI_SAVING_STARTED, index + 1, 0, m_CaptureHandle);
                    m_IsSavingStartMsgSent = true;
                }

                // Ready and handle release happen here, unless an auto burst with more than one
                // request is still waiting for its end callback, which then does both.
                if(!useAutoBurst() || m_TakePictureIndex==0) {
                    setCaptureState(CaptureState.Ready);
                    m_CaptureHandle = null;
                }
            }
        }

        //
        m_IsFirstPicture = false;
    }

    // Called when shutter ready
    @Override
    public void onShutter(boolean isPlaybackSteamAllowedToStartHere) {
        // In auto bursts, shutter callbacks more than one past the last request are dropped
        // without advancing m_ShutterIndex.
        if(useAutoBurst() && m_ShutterIndex > m_TakePictureIndex+1) {
            LOG.W(TAG, "Shutter call-back [" + m_ShutterIndex + "] to drop picture" + " m_TakePictureIndex:" + m_TakePictureIndex + ",m_ShutterIndex:" + m_ShutterIndex);
        }
        else {
            // Processes the callback at the current shutter index, then advances it;
            // onPictureTaken compares this index with the JPEG index to detect JPEGs that arrive
            // without a shutter.
            onShutter(m_ShutterIndex);
            m_ShutterIndex++;
        }
    }

    // Called when shutter ready
    private void onShutter(int index) {
        // Re-posted to the camera thread when called from elsewhere.
        if (Thread.currentThread() != getCameraThread())
        {
            LOG.V(TAG, "onShutter() - Called from another thread");
            sendMessage(this, MSG_SHUTTER_TAKEN, 0, 0, index);
            return;
        }
        LOG.V(TAG, "Shutter call-back [", index, "]");
        // Notify UI
        if (index == 0)
            sendMessage(m_UI, MSG_UI_START_FLICKER);
        else if(index == 1)
            sendMessage(m_UI, MSG_UI_SECOND_SHUTTER);

        // Play shutter
        if (this.getCameraThread().isShutterSoundNeeded()) {

            // The sound starts at the first shutter: a click for single shot, a loop for
            // continuous. Other modes play nothing here.
            if (!m_IsShutterSoundPlayed && index == 0) {
                switch (m_BurstMode) {
                    case BURST_MODE_SINGLE_SHOT:
                        playShutterSound(false);
                        break;

                    case BURST_MODE_CONTINUOUS:
                        playShutterSound(true);
                        break;

                    default:
                        break;
                }
            }
        }

        //
        if(m_BurstMode == BURST_MODE_SINGLE_SHOT && m_EnableShutterAnimation && index==0)
        {
            getCameraThread().raiseShutterEvent(m_CaptureHandle);
        }

        boolean bTakeNextPictureFail = false;

        // Here shutter callbacks drive the burst: where DisplayDevice.isNvidiaPlatform() is true,
        // and in auto bursts from the third shutter on. In auto bursts, takeNextPicture for an
        // index of 2 or more does not call the camera; it only sets m_TakePictureIndex, so each
        // shutter raises the expected count.
        if ((DisplayDevice.isNvidiaPlatform() || ( useAutoBurst() && index>1 )) && m_CaptureState == CaptureState.Capturing) {
            LOG.W(TAG, "onShutter() - Trying to take next picture for nVidia platform or Proto");

            // Burst mode check
            if (m_BurstMode != BURST_MODE_CONTINUOUS){
                LOG.W(TAG, "onShutter() - Burst mode is " + m_BurstMode + ", no need to take next picture");
                return;
            }

            // Check if need to handle next picture
            if (m_UI == null || !m_UI.canCapture()) {
                LOG.W(TAG, "onShutter() - canCapture() = false, no need to take next picture");
                // Auto bursts keep the bookkeeping going even when the button is released; the
                // stop check below handles that case.
                if (!useAutoBurst())
                    return;
            }

            // Check count
            if (m_ContinuousBurstImageCounter >= m_MaxPictureCount - 1 && !useAutoBurst()) {
                LOG.W(TAG, "onShutter() - Max picture count reached, no need to take next picture");
                return;
            }

            // Start preview
            if (index == 0) {
                // The first shutter restarts preview before the next request.
                LOG.V(TAG, "onShutter() - Start preview");
                if (getCameraThread().startPreviewSilently() != CameraPreviewStartResult.Successful) {
                    LOG.E(TAG, "onShutter() - Cannot start preview");
                    return;
                }
            }

            // Auto bursts record the shutter's own index; other paths request the following index.
            if (!this.takeNextPicture(useAutoBurst() ? index : index+1)){
                bTakeNextPictureFail = true;
            }else{
                bTakeNextPictureFail = false;
            }
            if(bTakeNextPictureFail) {
                LOG.E(TAG, "onShutter() - Cannot take next picture");
            }
        }

        if (useAutoBurst()) {
            LOG.V(TAG, "Proto ShutterIndex " + index);
            // Auto bursts stop at the count limit, or when the button is released in continuous
            // mode after the first JPEG. The state then goes to Stopping, the driver is told, and
            // the UI learns that saving started.
            if (m_ContinuousBurstImageCounter >= m_MaxPictureCount - 1 || ((m_UI == null || !m_UI.canCapture()) && BURST_MODE_CONTINUOUS==m_BurstMode && m_JpegIndex>0)) {
                // Stop burst shutter for Proto

                setCaptureState(CaptureState.Stopping);
                CameraController cameraController = this.getCameraController();
                if(cameraController != null){
                    LOG.W(TAG, "onShutter() - stop driver capturing");
                    cameraController.setCameraParameter("contiburst-state", "contiburst-done");
                    cameraController.doSetCameraParameters();
                }

                if(m_UI!=null && !m_IsSavingStartMsgSent) {
                    sendMessage(m_UI, MSG_UI_SAVING_STARTED, index + 1, 0, m_CaptureHandle);
                    m_IsSavingStartMsgSent = true;
                }

                // If the next request just failed and all requested JPEGs are in, a synthetic
                // timeout callback runs the stop sequence, as in onImageSaveFailed.
                if((m_JpegIndex == m_TakePictureIndex +1)&& bTakeNextPictureFail) {
                    m_TakePictureIndex++;
                    //dump due to timer already stopped
                    onPictureTaken(m_JpegIndex, null, getCameraController(), CALLBACK_FLAG_TIMEOUT);
                    LOG.W(TAG, "onShutter- onPictureTaken");
                    m_JpegIndex++;
                }
            }
            //
        }
    }

    // Create thumbnail image
    private void onThumbnailImageCreated(MediaInfo mediaInfo, Bitmap thumbnailImage) {
        LOG.V(TAG, "onThumbnailImageCreated()");
        try {
            // Thumbnails arriving after saving has completed are ignored. The bitmap is recycled
            // in every case, so it is valid only during the update call.
            if (!this.m_IsSavingPhotos)
                return;
            // Update thumbnail image
            if (m_ThumbnailImageManager != null)
                m_ThumbnailImageManager.updateThumbnailImageDirectly(mediaInfo, thumbnailImage);
            else
                LOG.E(TAG, "onThumbnailImageCreated() - No IThumbnailImageManager interface");
        } finally {
            if(thumbnailImage != null)
                thumbnailImage.recycle();
        }
    }

    // Play shutter sound
    private void playShutterSound(boolean isLoop) {
        LOG.V(TAG, "playShutterSound(", isLoop, ")");
        int loop = isLoop ? -1 : 0;//-1 loop forever 0 no loop
        if (this.mAudioManager != null && m_ShutterSoundHandle != null) {
            m_ShutterSoundStartTime = SystemClock.elapsedRealtime();
            // With the self-timer on, no sound is played, but the method still records the start
            // time and marks the sound as played.
            if(!getCameraActivity().getProperty(HTCCamera.PROPERTY_HAS_SELF_TIMER).booleanValue())
                m_ShutterSoundStreamHandle = this.mAudioManager.playInMemorySound(m_ShutterSoundHandle, loop,false);
            if (!isLoop) {
                // A non-looping sound is not stopped later
                m_ShutterSoundStreamHandle = null;
            }
            m_IsShutterSoundPlayed = true;
        }
        //
        removeMessages(MSG_POST_SHUTTER_SOUND);
    }

    // set capture mode. MTK do not support burst mode change
    private void setCaptureMode(boolean apply){
        // Skipped where DisplayDevice.isMTKPlatform() is true without auto burst; otherwise the
        // burst parameters are set once per entry.
        if (DisplayDevice.isMTKPlatform() && !useAutoBurst())
        {
            LOG.V(TAG, "setCaptureMode() - No need to set burst mode for MTK face beauty burst shots");
            return;
        }
        if(!m_IsCaptureModeChanged) {
            CameraController cameraController = this.getCameraController();
            if(cameraController != null) {
                // Set capture mode
                LOG.V(TAG, "setCaptureMode() - Set capture mode to contiburst");
                // Without capture-mode-values, the burst scene mode is used, the same in both
                // scene branches; otherwise capture-mode selects one-shot or full contiburst. Auto
                // bursts also mark the driver as capturing.
                if (cameraController.getStringCameraParameter("capture-mode-values") == null) {
                    if(getCameraActivity().currentScene.getValue() instanceof AutoHdrScene) {
                        cameraController.setSceneMode("burst");
                        LOG.V(TAG, "setCaptureMode() - setScene = burst, currentScene = AutoHDR");
                    } else {
                        cameraController.setSceneMode("burst");
                        LOG.V(TAG, "setCaptureMode() - setScene = burst");
                    }
                    if(useAutoBurst())
                        cameraController.setCameraParameter("contiburst-state", "contiburst-capturing");
                }
                else {
                    if(useAutoBurst()) {
                        cameraController.setCameraParameter("capture-mode", "contiburst-one-shot");
                        cameraController.setCameraParameter("contiburst-state", "contiburst-capturing");
                    }
                    else
                        cameraController.setCameraParameter("capture-mode", "contiburst");
                }
                LOG.V(TAG, "setCaptureMode() - set long-shot on.");
                cameraController.setCameraParameter("long-shot", "on");
                if(DisplayDevice.isMTKPlatform()) {
                    cameraController.setSceneMode("continuous-shot");
                    cameraController.setCameraParameter("cap-mode", "continuousshot");
                    // The extra continuous-shot parameters and the reflected done callback are
                    // applied where DisplayDevice.isMTKPlatform() is true.
                    cameraController.setCameraParameter("burst-num", 268435455);

                    Camera mCamera = cameraController.getCamera();
                    if (m_setContinuousShotCallback != null && m_BurstCallbackInstance != null && mCamera != null) {
                        try {
                            m_setContinuousShotCallback.invoke(mCamera, m_BurstCallbackInstance);
                        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                            LOG.E(TAG, "setContinuousShotCallback() failed",e);
                        }
                    }
                }
                // With apply false the parameters are set but doSetCameraParameters is not called;
                // setupParamsBeforeTakingPicture passes false.
                if (apply) {
                    cameraController.doSetCameraParameters();
                }

                m_IsCaptureModeChanged = true;
            } else
                LOG.E(TAG, "setCaptureMode() - No camera controller to set capture mode");
        }
    }

    // Set capture state
    private void setCaptureState(CaptureState newState) {
        LOG.V(TAG, "setCaptureState(", newState, ")");
        m_CaptureState = newState;

        // Leaving Capturing turns long-shot off, undoing setCaptureMode; the parameter is set here
        // but not applied.
        if(newState.equals(CaptureState.Stopping) ||newState.equals(CaptureState.Ready)) {
            CameraController cameraController = this.getCameraThread().getCameraController();
            if (cameraController != null) {
                LOG.V(TAG, "setCaptureState() - set long-shot off.");
                cameraController.setCameraParameter("long-shot", "off");
            }
        }
    }

    // Action for CameraParamsSetupEventArgs from camera thread
    private boolean setupParamsBeforeTakingPicture(CameraController cameraController) {
        if (!m_IsEntered)
            return false;
        // Disabled applies pending parameters, and countdown sets the burst parameters. Other
        // modes return false and change nothing.
        switch (m_BurstMode) {
            case BURST_MODE_DISABLED:
                cameraController.doSetCameraParameters();
                break;

            case BURST_MODE_COUNTDOWN_SINGLE_SHOT:
                setCaptureMode(false);
                break;
            default:
                return false;
        }

        //
        return true;
    }

    // Stop shutter sound
    private void stopShutterSound() {
        // Stops the current loop, possibly after a delay, and forgets its handle. The start time
        // is cleared even when nothing was playing.
        if (this.mAudioManager != null && m_ShutterSoundStreamHandle != null) {
            this.stopShutterSound(m_ShutterSoundStartTime != null ? m_ShutterSoundStartTime : 0L, m_ShutterSoundStreamHandle);
            m_ShutterSoundStreamHandle = null;
        }
        m_ShutterSoundStartTime = null;
    }

    // Stop shutter sound
    private void stopShutterSound(long startTime, Handle streamHandle) {
        LOG.V(TAG, "stopShutterSound(", startTime, ", ", (streamHandle != null ? streamHandle.name : "null"), ")");

        // Keeps the sound playing for its minimum length. Example: a sound started 250 ms ago with
        // a length of 300 gives a 50 ms delay, so the stop is re-posted as MSG_STOP_SHUTTER_SOUND.
        // With forced sound and a wired headset, the minimum is 600 and the delay 350. A start
        // time of 0 stops at once.
        if(startTime > 0) {
            int minimumTime = 1;
            if (FeatureConfig.forceSutterSound() && this.mAudioManager.isWiredHeadsetOn())
                minimumTime = 2; // keep the shutter sound twice as long with a wired headset
            long duration = SystemClock.elapsedRealtime() - startTime;
            long delayTime = SHUTTER_SOUND_LENGTH * minimumTime - duration;
            if (delayTime > 0) {
                LOG.W(TAG, "stopShutterSound() - Stop shutter sound after " + delayTime + " ms");
                sendMessage(this, MSG_STOP_SHUTTER_SOUND, 0, 0, new Object[]{startTime, streamHandle}, delayTime);
                return;
            }
        }
        this.mAudioManager.stopInMemorySound(streamHandle);
    }

    // Take next picture
    private boolean takeNextPicture(int index) {
        LOG.V(TAG, "takeNextPicture()");
        // Runs under the activity's preview resource lock, and fails when the preview resources
        // are not ready.
        synchronized (getCameraActivity().getPreviewResourceLock())
        {
            // Check preview resource
            if (!getCameraActivity().isPreviewResourceReady())
            {
                LOG.E(TAG, "takeNextPicture() - Preview resource is unavailable");
                return false;
            }
            CameraThread cameraThread = this.getCameraThread();

            // Set capture mode
            if (m_IsEntered)
            {
                // Burst parameters are applied at the first request, or at index 1 where
                // DisplayDevice.isMTKPlatform() is true.
                if(DisplayDevice.isMTKPlatform() ? index==1 : index==0)
                    setCaptureMode(true); //mtk need set burst state
                // Reset original flash mode
                if (index == 1 && m_BurstMode == BURST_MODE_CONTINUOUS)
                {
                    // From the second continuous picture on, flash is forced off, and the saved
                    // mode is restored in the stop sequence. The burst mode property is published
                    // here.
                    m_OriginalFlashMode = cameraThread.flashMode.getValue();
                    cameraThread.setFlashMode(FlashMode.Off);
                    PROPERTY_BURST_MODE.setValue(mPropertyOwnerKey, (Integer)m_BurstMode);
                }
            }

            // Play shutter sound
            if (cameraThread.isShutterSoundNeeded()) {
                // Countdown plays a click for each request; continuous starts its loop with the
                // first request.
                switch (m_BurstMode) {
                    case BURST_MODE_COUNTDOWN_SINGLE_SHOT:
                        playShutterSound(false);
                        break;
                    case BURST_MODE_CONTINUOUS:
                        // looping sound starts with the first picture
                        if (index == 0)
                            playShutterSound(true);
                        break;
                    default:
                        break;
                }
            }
            // At the second continuous request, drop tracking resets. If the driver lists capture
            // modes, the burst type is then chosen: limit-20 for a max count of exactly 20,
            // unlimited otherwise.
            if (m_BurstMode == BURST_MODE_CONTINUOUS && index == 1) {
                m_ContDroppingCounter = 0;
                m_DropState = DropState.Unavailable;
                // Set continuous burst type when second image taken.
                CameraController cameraController = getCameraController();
                if (cameraController.getStringCameraParameter("capture-mode-values") != null){
                    if(m_MaxPictureCount == 20) {
                        LOG.V(TAG, "Set continuous burst type to limit-20");
                        cameraController.setCameraParameter("contiburst-type", "limit-20");
                    }else {
                        LOG.V(TAG, "Set continuous burst type to unlimited");
                        cameraController.setCameraParameter("contiburst-type", "unlimited");
                    }
                    cameraController.doSetCameraParameters();
                }
            }

            if (index == 1)
                m_IsSecondPictureTaken = true;

            // Start timeout timer
            Handle timeoutTimerHandle;
            // Each request gets a JPEG timer, except in auto bursts, which time only index 0 here.
            if (this.m_TimeoutController != null && !useAutoBurst()) {
                timeoutTimerHandle = this.m_TimeoutController.startTimer("JPEG [" + index + "]", 10000L, m_JpegCallbackTimeoutCallback, this, index);
                m_JpegTimeoutTimerHandles.add(timeoutTimerHandle);
            }
            else if(this.m_TimeoutController != null && useAutoBurst() && index == 0) { // The first photo of burst start the timer.
                timeoutTimerHandle = this.m_TimeoutController.startTimer("JPEG [" + index + "]", 10000L, m_JpegCallbackTimeoutCallback, this, index);
                m_JpegTimeoutTimerHandles.add(timeoutTimerHandle);
            } else
                timeoutTimerHandle = null;

            // Interval control
            m_StartTime = System.nanoTime();
            if (getBurstFPS() > 0) {
                long sleepinterval = 1000 / getBurstFPS() * index - m_TotalCaptureInterval / 1000000;
                if (sleepinterval > 0) {
                    try {
                        LOG.V(TAG, "Sleep:" + sleepinterval);
                        Thread.sleep(sleepinterval);
                    } catch (InterruptedException e) {
                        // ignore interruption
                    }
                }
            }
            // Take picture
            LOG.V(TAG, "Take picture [", index, "]");
            try
            {
                // Auto bursts call the camera only for indices 0 and 1; higher indices only update
                // m_TakePictureIndex.
                if(useAutoBurst()) {
                    if(index < 2) {
                        this.getCameraController().takePicture(this, null, this);
                        LOG.V(TAG, "Proto takePicture()"+index);
                    }
                    else
                        LOG.V(TAG, "Proto NextPicture()"+index);
                }
                else {
                    // Review is disabled before the second picture.
                    if (index == 1)
                        this.getCameraController().disableReview();
                    this.getCameraController().takePicture(this, null, this);
                    LOG.V(TAG, "takeNextPicture() - takePicture()");
                }
                //
                m_TakePictureIndex=index;
            }
            catch (Throwable exception)
            {
                LOG.E(TAG, "takeNextPicture() - Cannot take picture [" + index + "]", exception);
                // On failure, the timer started for this request is stopped and removed, and false
                // is returned without advancing m_TakePictureIndex.
                if (this.m_TimeoutController != null && timeoutTimerHandle != null) {
                    this.m_TimeoutController.stopTimer(timeoutTimerHandle);
                    // The handle started for this request is removed from the list.
                    m_JpegTimeoutTimerHandles.remove(timeoutTimerHandle);
                }
                return false;
            }

            //
            return true;
        }
    }

    // Take picture
    @Override
    public boolean takePicture(CaptureHandle captureHandle, CameraController cameraController) throws Throwable {
        LOG.V(TAG, "takePicture()");

        // Works only with the V1 API and only after onEntered; otherwise it returns false before
        // touching any state.
        if (!getCameraController().getCameraAPI().equals(CameraAPI.V1))
            return false;

        // Check state
        if (!m_IsEntered)
            return false;

        CameraThread cameraThread = this.getCameraThread();
        //Proto sense5 sound ,request audio focus at first
        if(cameraThread.isShutterSoundNeeded() && FeatureConfig.forceSutterSound()) {
            // Audio focus is requested when forced sound is used, and abandoned in the stop
            // sequence.
            if (this.mAudioManager != null)
                this.mAudioManager.requestAudioFocus();
        }
        //

        // Set photo thumbnail image size
        if (this.m_ThumbnailImageManager == null) {
            // The thumbnail manager is looked up lazily; without it, thumbnail updates are neither
            // paused nor shown.
            this.m_ThumbnailImageManager = this.getCameraThreadComponent(IThumbnailImageManager.class);
            if (this.m_ThumbnailImageManager == null)
                LOG.W(TAG, "takePicture() - Cannot find IThumbnailImageManager interface");
        }

        // Set photo size
        if (m_ResolutionManager != null) {
            // Photo size follows the capture rotation: a 4000x3000 resolution in portrait becomes
            // 3000x4000.
            Resolution photoResolution = m_ResolutionManager.photoResolution.getValue();
            if (photoResolution != null)
                m_PhotoSize = (cameraThread.captureRotation.getValue().isPortrait() ? new Size(photoResolution.getHeight(), photoResolution.getWidth()) : new Size(photoResolution.getWidth(), photoResolution.getHeight()));
            else {
                LOG.E(TAG, "takePicture() - No photo resolution");
                m_PhotoSize = null;
            }
        } else {
            LOG.E(TAG, "takePicture() - No ICaptureResolutionManager interface");
            m_PhotoSize = null;
        }

        // reset
        m_IsFirstPicture = true;
        // Every per-burst index, flag and counter is reset before the state becomes Capturing;
        // callbacks compare their indices against these values.
        m_GotFirstPicture = false;
        m_TotalCaptureInterval = 0;
        m_IsShutterSoundPlayed = false;
        m_IsSavingPhotos = true;
        m_OriginalFlashMode = null;
        m_IsSecondPictureTaken = false;
        m_TakePictureIndex = 0;
        m_ShutterIndex = 0;
        m_JpegIndex =0;
        m_BucketId = "";
        m_IfGotHTCCallback=false;
        m_JpegTimeoutTimerHandles.clear();
        m_CaptureHandle = captureHandle;
        m_DropState=DropState.Unavailable;
        m_ContinuousBurstImageCounter = 0;
        m_IsSavingStartMsgSent=false;
        m_LastSavedImageFilePath = null;
        m_SavedBurstImageCount = 0;
        // Set states
        this.setCaptureState(CaptureState.Capturing);

        //
        if (m_BurstMode != BURST_MODE_SINGLE_SHOT && m_UI != null && !m_UI.canCapture()) {
            // If the button is already released when capture starts, the burst becomes a single
            // shot at once through onBurstModeChanged.
            LOG.W(TAG, "takePicture() - Change to 1-shot mode because capture button was released");
            // Take 1-shot picture now
            this.onBurstModeChanged(BURST_MODE_SINGLE_SHOT);
        } else {
            if (m_BurstMode != BURST_MODE_SINGLE_SHOT)
            {
                // Continuous mode requests index 0 through onBurstModeChanged. Disabled or
                // countdown mode defers the first picture, which onBurstModeChanged takes only if
                // single shot is chosen. In both cases true is returned without running the code
                // below.
                if (m_BurstMode == BURST_MODE_CONTINUOUS) {
                    switch (m_BurstMode) {
                        // Take first picture firstly

                        case BURST_MODE_CONTINUOUS:
                            this.onBurstModeChanged(BURST_MODE_CONTINUOUS);
                            break;
                    }
                }
                else {
                    // Take the first picture once the burst mode is known
                    m_reTake1stPhoto = true;
                }
                return true;
            }
        }
        // Single-shot path: index 0 is taken directly here.
        m_reTake1stPhoto = false;

        // Flash mode
        if (m_BurstMode == BURST_MODE_COUNTDOWN_SINGLE_SHOT)
        {
            // Reset original flash mode
            m_OriginalFlashMode = cameraThread.flashMode.getValue();
            cameraThread.setFlashMode(FlashMode.Off);
        }

        // Play shutter sound

        if (cameraThread.isShutterSoundNeeded()) {
            // Countdown plays a click now. Other modes post MSG_POST_SHUTTER_SOUND after
            // m_ShutterSoundDelay ms, and it plays only if no sound has played by then.
            if (m_BurstMode == BURST_MODE_COUNTDOWN_SINGLE_SHOT)
                this.playShutterSound(false);
            else
                // Play shutter sound after m_ShutterSoundDelay ms unless it is played earlier
                this.sendMessage(this, MSG_POST_SHUTTER_SOUND, m_ShutterSoundDelay, true);
        }

        if (m_TimeoutController != null) {
            // Timer for JPEG 0, stored at list position 0.
            Handle timeoutTimerHandle = this.m_TimeoutController.startTimer("JPEG [" + 0 + "]", 10000L, m_JpegCallbackTimeoutCallback, this, 0);
            m_JpegTimeoutTimerHandles.add(timeoutTimerHandle);
        }

        // burst always only apply in one shot
        String burstAlways = cameraController.getStringCameraParameter("burst-always");
        // If the driver reports burst-always, burst parameters are applied for this single shot
        // too.
        if(burstAlways != null && burstAlways.equals("true")){
            LOG.V(TAG,"takePicture() - burst always is true");
            setCaptureMode(true);// set capture mode is same as 1 shot case
        }else
            LOG.V(TAG,"takePicture() - burst always is false");
        // take picture(RAW + JPEG)
        LOG.V(TAG, "Take picture [0]");
        try
        {
            m_StartTime = System.nanoTime();
            // A postview callback is passed only when the activity needs the action screen.
            cameraController.takePicture(this, null, getCameraActivity().needsActionScreen() ? m_PostviewCallback : null, this);
        }
        catch (Throwable exception)
        {
            if (m_TimeoutController != null) {
                // On failure, the index 0 timer is stopped and the list emptied before the error
                // propagates.
                this.m_TimeoutController.stopTimer(m_JpegTimeoutTimerHandles.get(0));
                m_JpegTimeoutTimerHandles.clear();
            }
            throw exception;
        }

        //
        this.sendMessage(this, MSG_SET_SCENE_MODE_CHANGE, true);//show scene notification ui, ex: AutoHDR

        return true;
    }

    /**
     * Auto burst is off when make-up is enabled where DisplayDevice.isMTKPlatform() is true;
     * otherwise it follows the support mode read in the constructor.
     */
    private boolean useAutoBurst(){
        if(m_MakeUpController != null && m_MakeUpController.isMakeUpEnabled.getValue() && DisplayDevice.isMTKPlatform())
            return false;

        return (this.mContiBurstSupportMode == CameraController.ContiBurstSupportMode.Auto);
    }

    /**
     * The timer parameter is the JPEG index passed to startTimer.
     */
    private final IOperationTimeoutController.TimeoutCallback m_JpegCallbackTimeoutCallback = new IOperationTimeoutController.TimeoutCallback() {
        @Override
        public void onTimeout(Handle timerHandle, String operationDescription, long operationTimeout, long timeoutTime, Object timeoutCallbackParams) {
            onJpegCallbackTimeout((int)timeoutCallbackParams);
        }
    };
    /**
     * Postview data is treated as a preview-format frame at preview size and raised as
     * EVENT_POSTVIEW_RECEIVED; the event args are recycled right after.
     */
    private final CameraController.PictureCallback m_PostviewCallback = new CameraController.PictureCallback() {
        @Override
        public void onPictureTaken(PictureInfo pictureInfo, CameraController cameraController) {
            int format = cameraController.getPreviewFormat();
            Camera.Size previewSize = cameraController.getPreviewSizeParameter();

            ImageEventArgs imageEventArgs = ImageEventArgs.obtain(format, pictureInfo.data, previewSize.width, previewSize.height);
            raiseEvent(EVENT_POSTVIEW_RECEIVED, imageEventArgs);
            imageEventArgs.recycle();
        }
    };

    /** Cancel taking picture */
    @Override
    public boolean cancelTakingPicture(CaptureHandle captureHandle, CameraController cameraController) {

        // Cancels only the current capture, and only while Capturing. All JPEG timers are stopped,
        // newest first, the state goes to Stopping, and a canceled callback at the current JPEG
        // index runs the stop sequence. A null or different handle returns false.
        if(captureHandle !=null) {
            if (captureHandle != m_CaptureHandle) {
                LOG.E(TAG, "handle is not equal , handle = " + captureHandle.name);
                return false;
            }
            if (m_CaptureState != CaptureState.Capturing) {
                LOG.W(TAG, "cancelTakingPicture() - Capture state is " + m_CaptureState);
                return false;
            }
            LOG.W(TAG, "cancelTakingPicture()");
            if (m_TimeoutController != null && !m_JpegTimeoutTimerHandles.isEmpty()) {
                for (int index = m_JpegTimeoutTimerHandles.size() - 1; index >= 0; index--) {
                    LOG.V(TAG, "stopTimer [" + index + "]");
                    this.m_TimeoutController.stopTimer(m_JpegTimeoutTimerHandles.get(index));
                }
                m_JpegTimeoutTimerHandles.clear();
            }
            this.setCaptureState(CaptureState.Stopping);

            onPictureTaken(m_JpegIndex, null, cameraController, CALLBACK_FLAG_CANCELED);

            return true;
        }
        return false;
    }

    /** Create XMP meta builder */
    private static OemXmpBuilder createXmpBuilder(String BurstId, boolean IsPrimaryInBurst)
    {
        // create XMP meta builder
        OemXmpBuilder xmpBuilder = new OemXmpBuilder();

        // set Burst Id
        xmpBuilder.setBurstId(BurstId);
        // Only the cover image is flagged primary; the others carry the burst ID alone.
        if (IsPrimaryInBurst)
            xmpBuilder.setIsPrimaryInBurst(true);

        //
        return xmpBuilder;
    }
}
