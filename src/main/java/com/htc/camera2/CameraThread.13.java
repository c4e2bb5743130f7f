package com.htc.camera2;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Handler;
import android.os.StatFs;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.component.CameraThreadComponentManager;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.io.DCFUtility;
import com.htc.camera2.io.IMediaFileWriter;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.IStorageManager;
import com.htc.camera2.io.StorageState;
import com.htc.camera2.io.StorageType;
import com.htc.camera2.io.StorageUtility;
import com.htc.camera2.property.Property;
import java.util.List;
import java.util.Locale;

public class CameraThread extends Thread implements IAsyncOperationExecutor, IBaseObject, IComponentOwner, EventHandler {

    /**
     * Defaults to IStorage.INVALID, which checkStorageStateInternal replaces with a listed
     * storage.
     */
    public static final PropertyKey<IStorage> PROPERTY_STORAGE = new PropertyKey<IStorage>("Storage", IStorage.class, CameraThread.class, IStorage.INVALID);

    public Property<Boolean> hasEnoughInternalDataSpace;
    private CameraThreadComponentManager mComponentManager;
    private volatile CaptureHandle mCurrentVideoCaptureHandle;
    private IMediaFileWriter mMediaFileWriter;
    private IRecordingLimitController mRecordingLimitController;
    private ICaptureResolutionManager mResolutionManager;
    private ISettingsManager mSettingsManager;
    private ISharedBackgroundWorker mSharedBackgroundWorker;
    private IStorageManager mStorageManager;
    public Property<CameraMode> mode;
    public Property<RecordingState> recordingState;
    public Property<StorageState> storageState;
    /**
     * The owner key passed to setValue on the properties this thread publishes.
     */
    private final Object mPropertyOwnerKey = new Object();
    private HTCCamera mCameraActivity = null;
    private PictureQuality mJPEGQuality = PictureQuality.Super;
    Handler mUIHandler;

    /**
     * The mimetype is used as a regular expression against each supported type, and the whole type
     * must match. The second argument chooses encoders (true) or decoders (false). The search
     * stops at the first match.
     */
    private boolean isCodecSupported(String mimetype, boolean findEncoderOrDecoder) {
        boolean btypeSupported = false;
        boolean isEncoder = findEncoderOrDecoder;
        MediaCodecList mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] mci = mcl.getCodecInfos();
        for (MediaCodecInfo codecInfo : mci) {
            if (codecInfo.isEncoder() != isEncoder) {
                continue;
            }
            for (String mime : codecInfo.getSupportedTypes()) {
                if (mime != null && mime.matches(mimetype)) {
                    btypeSupported = true;
                    LOG.V("CameraThread", "["+mimetype + "] is supported");
                    break;
                }
            }
            if (btypeSupported) {
                break;
            }
        }
        return btypeSupported;
    }

    /**
     * True for the 720p, 1080p and both 3840-wide video resolutions, including the Online
     * variants. Photo mode or a null resolution gives false.
     */
    public boolean IsEqualOrAbove720p(){
        if(mode.getValue() != CameraMode.Photo){
            Resolution videoResolution = mResolutionManager.videoResolution.getValue();
            if (videoResolution == null) {
                return false;
            }
            if (videoResolution.equals(Resolution.Video_720p) || videoResolution.equals(Resolution.Video_720p_Online)) {
                return true;
            } else if (videoResolution.equals(Resolution.Video_1080p) || videoResolution.equals(Resolution.Video_1080p_Online)) {
                return true;
            } else if (videoResolution.equals(Resolution.Video_3840x2160) || videoResolution.equals(Resolution.Video_3840x2176)) {
                return true;
            }
        }

        return false;
    }

    public boolean Is1080p() {
        if (mode.getValue() != CameraMode.Photo) {
            Resolution videoResolution = mResolutionManager.videoResolution.getValue();
            if (videoResolution == null) {
                return false;
            }
            if (videoResolution.equals(Resolution.Video_1080p) || videoResolution.equals(Resolution.Video_1080p_Online)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs both an MMS recording (MmsVideo start mode or QCIF resolution) and the isMMSneedAMRNB
     * feature flag.
     */
    private boolean NeedToApplyAMR_NB() {
        if (mode.getValue() != CameraMode.Photo) {
            Resolution videoResolution = mResolutionManager.videoResolution.getValue();
            if (videoResolution == null) {
                return false;
            }
            if ((mCameraActivity.getStartMode() == CameraStartMode.MmsVideo || videoResolution.equals(Resolution.Video_QCIF))) {
                if (FeatureConfig.isMMSneedAMRNB()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same MMS test as NeedToApplyAMR_NB, without the feature flag.
     */
    private boolean isMMSRecording() {
        if (mode.getValue() != CameraMode.Photo) {
            Resolution videoResolution = mResolutionManager.videoResolution.getValue();
            if (videoResolution == null) {
                return false;
            }
            if ((mCameraActivity.getStartMode() == CameraStartMode.MmsVideo || videoResolution.equals(Resolution.Video_QCIF))) {
                return true;
            }
        }
        return false;
    }

    // Check queue is full or not
    // @return true: queue is available
    private boolean checkMediaQueueState() {
        // With no writer the capacity is Long.MAX_VALUE, so the queue never counts as full.
        long queueMax = Long.MAX_VALUE;
        if ( mMediaFileWriter != null )
            queueMax = mMediaFileWriter.getMediaQueueCapacity();

        long queueSize = getMediaQueueSize();
        LOG.W("CameraThread", String.format(Locale.US, "checkImageQueueState() - size = %d/%d (%.2f%%)", queueSize, queueMax, queueSize * 100.0d / queueMax));

        return (queueSize < queueMax);
    }

    private void onRecordingLimitStateChanged(RecordingLimitState state)
    {
        LOG.W("CameraThread", "onRecordingLimitStateChanged("+state+")");
        // None is ignored, and so is any limit reached while recording is not Started. Every other
        // state stops the recording, and only IOBusyError shows a toast first.
        if(state == RecordingLimitState.None) {
            return;
        }

        // Check recording state.
        if (!recordingState.isValueEquals(RecordingState.Started)) {
            LOG.W("CameraThread", "onRecordingLimitStateChanged() - Current recording state is " + String.valueOf(recordingState.getValue()));
            return;
        }

        switch(state)
        {
            case IOBusyError:
                IToastManager toastManager = mCameraActivity.getComponentManager().getComponent(IToastManager.class);
                if (toastManager != null) {
                    toastManager.showToast(R.string.stop_recording_due_to_fragmentation, 5000);
                }
                break;
            default:
                break;
        }
        stopVideoRecordingInternal(mCurrentVideoCaptureHandle, true, false);
    }

    /**
     * A non-OK or full storage is rechecked with checkSize true, which may switch to the other
     * slot. The result follows the storageState that exists after that recheck.
     */
    private boolean checkCanTakePicture() {

        boolean ret = true;


        long pendingFileSize = getPendingFileSize();
        StorageState ss = storageState.getValue();

        if (ss != StorageState.OK) {
            LOG.E("CameraThread", "storage error");
            checkStorageStateInternal(ss, true, pendingFileSize);
            if ( storageState.getValue() != StorageState.OK )
                ret = false;
        } else {
            long reaminpic = calculatePicturesRemaining(pendingFileSize);
            if (reaminpic < 1) {
                ss = StorageState.Full;
                checkStorageStateInternal(ss, true, pendingFileSize);
                if (storageState.getValue() != StorageState.OK)
                    ret = false;
            }
        }

        // ContactsPhoto always returns true, but only after the checks above have run. Any storage
        // switch and toast they caused still happens.
        if(mCameraActivity.getStartMode() == CameraStartMode.ContactsPhoto) {
            ret = true;
        }

        return ret;
    }


    private boolean checkCanTakeRecorder() {
        boolean ret = true;

        long pendingFileSize = getPendingFileSize();
        StorageState ss = storageState.getValue();
        if (ss != StorageState.OK) {
            LOG.E("CameraThread", "storage error");
            checkStorageStateInternal(ss, true, pendingFileSize);
            if ( storageState.getValue() != StorageState.OK )
                ret = false;
        } else {

            Duration remainTime = mRecordingLimitController.getRemainingRecordingDuration(pendingFileSize, 0);
            // A null duration returns false without updating storageState.
            if ( remainTime  == null )
            {
                LOG.E("CameraThread", "checkCanTakeRecorder() - remainingRecordingDuration is null");
                return false;
            }
            long nRemainTime = remainTime.getSeconds();
            if (nRemainTime < 1) {
                ss = StorageState.Full;
                checkStorageStateInternal(ss, true, pendingFileSize);
                if (storageState.getValue() != StorageState.OK)
                    ret = false;

            }
        }
        return ret;
    }

    // Calculate amount of remain photo
    // Pre-condition: JPEG Quality and Resolution must be set.
    // @return Amount of remain picture
    public long calculatePicturesRemaining() {
        return calculatePicturesRemaining( getPendingFileSize() );
    }

    public long calculatePicturesRemaining(long pendingFileSize) {
        IStorage storage = getProperty(PROPERTY_STORAGE);
        return calculatePicturesRemaining(storage, pendingFileSize);
    }

    public long calculatePicturesRemaining(IStorage storage, long pendingFileSize) {

        LOG.V("CameraThread", "calculatePicturesRemaining() - start");
        long freshot = -1;
        try {
            if (!StorageUtility.isAvailable(storage)) {
                return -1;
            }
            // Keep 1 MB of the free space in reserve.
            long realTotalAvailableSpaceForShots = -1048576L - pendingFileSize;
            // Support external SD card
            if (FeatureConfig.isCheckSdCardCapabilityAsync()) {
                CameraSettings settings = mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS);
                if (settings != null) {
                    if (StorageUtility.getStorageType(storage).equals(StorageType.EXTERNAL)) {
                        long freeSpace;
                        // The value is the string the background task in checkSdCardStateAsync
                        // stores. -1 skips it in favour of the system property or a direct read.
                        long approximateFreeSpace = Long.parseLong(settings.getString("pref_sd_card_approximate_free_space"));
                        if (approximateFreeSpace != -1) {
                            freeSpace = approximateFreeSpace;
                        } else {
                            // A system property value of 0 counts as unset, and free space is then
                            // read from the storage itself.
                            freeSpace = StorageUtility.getSdCardFreeSpaceFromSystemProperties() != 0 ? StorageUtility.getSdCardFreeSpaceFromSystemProperties() : (long) storage.getProperty(IStorage.PROPERTY_FREE_SPACE);
                        }
                        realTotalAvailableSpaceForShots += freeSpace;
                        LOG.V("CameraThread", "calculatePicturesRemaining() - approximateFreeSpace = " + approximateFreeSpace);
                    } else {
                        realTotalAvailableSpaceForShots += (long) storage.getProperty(IStorage.PROPERTY_FREE_SPACE);
                    }
                } else {
                    LOG.V("CameraThread", "calculatePicturesRemaining() - CameraSetting is null, check SD card free space from I/O directly");
                    realTotalAvailableSpaceForShots += (long) storage.getProperty(IStorage.PROPERTY_FREE_SPACE);
                }
            } else {
                realTotalAvailableSpaceForShots += (long) storage.getProperty(IStorage.PROPERTY_FREE_SPACE);
            }

            // The first estimator that returns a non-negative count wins. A negative result means
            // that estimator has no answer, and the loop tries the next one before falling back to
            // the size division below.
            for (IRemainingStorageEstimator estimator : mComponentManager.getComponents(IRemainingStorageEstimator.class)) {
                freshot = estimator.estimateRemainingPhotoCount(storage, realTotalAvailableSpaceForShots);
                if (freshot >= 0) {
                    break;
                }
            }
            if (freshot < 0) {
                long mFileSize = 0;
                Resolution resolution = mResolutionManager.photoResolution.getValue();
                if (resolution != null) {
                    mFileSize = resolution.getEncodedPictureSize(mJPEGQuality);
                } else {
                    LOG.E("CameraThread", "calculatePicturesRemaining() - No photo resolution");
                    mFileSize = -1;
                }
                // getEncodedPictureSize returning -1 is treated the same as having no photo
                // resolution.
                if (-1 == mFileSize) {
                    LOG.E("CameraThread", "getResolutionSize fail: " + resolution + ", " + mJPEGQuality.key + ", " + mFileSize);
                    mFileSize = 400000; // Fall back to an average JPEG file size.
                }
                // Integer division truncates, e.g. 7340032 / 400000 = 18 shots. A negative usable
                // space is clamped to 0 below.
                freshot = realTotalAvailableSpaceForShots / mFileSize;
                if (freshot < 0) {
                    freshot = 0;
                }
            }
            LOG.V("CameraThread", "return freeshot = " + freshot);

        } catch (Exception ex) {
            LOG.E("CameraThread", "catch - calculatePicturesRemaining with exception: ", ex);
            LOG.E("CameraThread", "return freeshot = -1");
            freshot = -1;
        }
        LOG.V("CameraThread", "calculatePicturesRemaining() - end");
        return freshot;
    }

    private StorageState hasStorageTest() {
        IStorage storage = getProperty(PROPERTY_STORAGE);
        return hasStorageTest(storage);
    }

    /**
     * With the async SD card check enabled, no probing is done and the result is always OK. Any
     * exception while probing reports Unknown.
     */
    private StorageState hasStorageTest(IStorage storage) {
        StorageState result = StorageState.OK;
        try {
            if (FeatureConfig.isCheckSdCardCapabilityAsync()) {
                result = StorageState.OK;
            } else {
                // If storage is not present.
                if (!StorageUtility.isAvailable(storage)) {
                    result = StorageState.NoStorage;
                } else {
                    // If the DCIM directory cannot be written.
                    if (!DCFUtility.isDcimDirectoryWritable(storage)) {
                        result = StorageState.ReadOnly;
                    } else {
                        result = StorageState.OK;
                    }
                }
            }
        } catch (Exception ex) {
            LOG.E("CameraThread", "cannot know storage state", ex);
            result = StorageState.Unknown;
        }
        return result;
    }

    private boolean hasEnoughFreeSpace(long pendingFileSize) {
        IStorage storage = getProperty(PROPERTY_STORAGE);
        return hasEnoughFreeSpace(storage, pendingFileSize);
    }

    /**
     * In async mode this starts a background refresh of the approximate free space. The count
     * below still uses the previously stored value.
     */
    private boolean hasEnoughFreeSpace(IStorage storage, long pendingFileSize) {
        if(FeatureConfig.isCheckSdCardCapabilityAsync()) {
            checkSdCardStateAsync(storage);
        }
        // Photo mode needs at least one shot. Other modes need at least one second of remaining
        // recording time.
        if (mode.getValue() == CameraMode.Photo) {
            long reaminpic = calculatePicturesRemaining(storage, pendingFileSize);
            return (reaminpic > 0);
        } else {
            Duration remainTime = mRecordingLimitController.getRemainingRecordingDuration(storage, pendingFileSize, 0);
            if ( remainTime  == null )
            {
                LOG.E("CameraThread", "remainingRecordingDuration is null");
                return false;
            }
            long nRemainTime = remainTime.getSeconds();
            return (nRemainTime > 0);
        }
    }

    /**
     * This is a no-op unless async checking is enabled and the storage is not internal. Settings
     * are captured at call time, and the free space read runs on the shared background worker.
     */
    public void checkSdCardStateAsync(final IStorage storage) {
        if(FeatureConfig.isCheckSdCardCapabilityAsync() && !StorageUtility.getStorageType(storage).equals(StorageType.INTERNAL)) {
            LOG.W("CameraThread", "checkSdCardStateAsync() - Benchmark = " + StorageUtility.getSdCardBenchmarkFromSystemProperties() + ", Freespace = " + StorageUtility.getSdCardFreeSpaceFromSystemProperties());
            final CameraSettings settings = mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS);

            if (mSharedBackgroundWorker == null) {
                mSharedBackgroundWorker = mComponentManager.getComponent(ISharedBackgroundWorker.class);
            }
            if (mSharedBackgroundWorker != null) {
                mSharedBackgroundWorker.enqueueTask(new Runnable() {
                    @Override
                    public void run() {
                        if (settings != null) {
                            long startTime = System.currentTimeMillis();
                            //Approximate free space
                            settings.set("pref_sd_card_approximate_free_space", String.valueOf((Object) storage.getProperty(IStorage.PROPERTY_FREE_SPACE)));
                            long endTime = System.currentTimeMillis();
                            // A free space read taking 5000 ms or more posts UI message 10704.
                            if( (endTime - startTime) >= 5000L ){
                                MessageHandler.sendEmptyMessageDelayed(mUIHandler, 10704, 0L);
                            }
                            LOG.W("CameraThread", "checkSdCardStateAsync() - Check sd card free async = " + Long.parseLong(settings.getString("pref_sd_card_approximate_free_space")) + ", spent " + (endTime - startTime) + " ms");
                        } else {
                            LOG.E("CameraThread", "checkSdCardStateAsync() - settings is null");
                        }
                    }
                });
            } else {
                LOG.E("CameraThread", "checkSdCardStateAsync() - sharedBackgroundWorker is null");
            }

            boolean performanceIsLow = false;
            // A benchmark in the range [5000, 99999) also posts message 10704. A single call can
            // therefore post it twice.
            if (StorageUtility.getSdCardBenchmarkFromSystemProperties() >= 5000 && StorageUtility.getSdCardBenchmarkFromSystemProperties() < 99999) {
                LOG.W("CameraThread", "checkSdCardStateAsync() - The performance of SD card is not good");
                performanceIsLow = true;
            }
            if (performanceIsLow) {
                MessageHandler.sendEmptyMessageDelayed(mUIHandler, 10704, 0L);
            }
        }
    }

    public void OnNotifyExternalStorageRemoved(){
        LOG.V("CameraThread","OnNotifyExternalStorageRemoved");
        int changeStorageTipResId = R.string.txt_switch_to_phone_storage_external_storage_unavailable;
        IToastManager toastManager = mCameraActivity.getComponentManager().getComponent(IToastManager.class);
        if (toastManager != null) {
            toastManager.showToast(changeStorageTipResId);
        }
    }

    /**
     * Calls made from other threads are queued onto this thread, so checkStorageStateInternal
     * always runs here. The pending file size is read when the work runs, not when it is queued.
     */
    public final void checkStorageState(final boolean checkSize){
        if ( Thread.currentThread() != this )
        {
            invokeAsync( new Runnable() { public void run() { checkStorageStateInternal(null, checkSize,  getPendingFileSize());  } } );
        }
        else
        {
            checkStorageStateInternal(null, checkSize,  getPendingFileSize());
        }
    }

    /**
     * The order matters. An INVALID storage is first replaced by internal storage, or else by the
     * first listed one. An unavailable storage is toggled before its state is tested, so the test
     * and size check run against the slot actually in use.
     */
    private void checkStorageStateInternal(StorageState initState, boolean checkSize, long pendingFileSize) {
        LOG.V("CameraThread", "checkStorageStateInternal(initState = ", initState, ", checkSize = ", checkSize, ")");

        // Need to check Storage is in status ready / available.
        IStorage storage = getProperty(PROPERTY_STORAGE);
        if ( storage == IStorage.INVALID ) {
            LOG.W("CameraThread", "checkStorageStateInternal() - Storage is '"+IStorage.INVALID+"', try to find available storage slot");
            // Find internal storage
            List<IStorage> availableStorageList = mStorageManager.getProperty(IStorageManager.PROPERTY_STORAGE_LIST);
            storage = StorageUtility.findStorage(availableStorageList, StorageType.INTERNAL);
            if ( storage != null ) {
                LOG.W("CameraThread", "checkStorageStateInternal() - Use '"+storage+"'");
                mStorageManager.setStorage(storage, 0);
            } else {
                // No internal storage? let's check if having external storage
                if ( availableStorageList != null && !availableStorageList.isEmpty() ) {
                    // Use first available storage
                    storage = availableStorageList.get(0);
                    LOG.W("CameraThread", "checkStorageStateInternal() - Use '"+storage+"'");
                    mStorageManager.setStorage(storage, 0);
                } else {
                    // No available storage
                    LOG.E("CameraThread", "checkStorageStateInternal() - Still no available storage");
                }
            }
        }

        if ( storage != null && !storage.getProperty(IStorage.PROPERTY_IS_AVAILABLE).booleanValue() ) {
            LOG.E("CameraThread", "checkStorageStateInternal() - Storage '"+storage+"' is unavailable, toggle storage");
            toggleStorageSlot();
        }

        // A caller-supplied initState skips hasStorageTest, so only the size check can still
        // change it to Full.
        StorageState state = initState;
        if( state == null ) {
            state = hasStorageTest();
        }

        if(checkSize)
        {
            if( state == StorageState.OK && !hasEnoughFreeSpace(pendingFileSize)) {
                state = StorageState.Full;
            }

            // A fallback slot is tried only when more than one storage is listed. It must pass
            // both the state test and the free space check for the same pendingFileSize.
            if (state != StorageState.OK) {
                // Check the other storage is fine or not.
                List<IStorage> availableStorageList = mStorageManager.getProperty(IStorageManager.PROPERTY_STORAGE_LIST);
                if (availableStorageList != null && availableStorageList.size() > 1) {
                    IStorage anotherStorage = getAnotherStorageSlot();
                    StorageState anotherStorageState = hasStorageTest(anotherStorage);
                    if(anotherStorageState == StorageState.OK && hasEnoughFreeSpace(anotherStorage, pendingFileSize)) {
                        StorageState oldState = state;
                        // After a successful switch the published state is OK, but the old state
                        // still picks the toast text.
                        state = anotherStorageState;

                        // The current storage is no longer valid, change to another storage slot
                        toggleStorageSlot();

                        storage = getProperty(PROPERTY_STORAGE);
                        int changeStorageTipResId = 0;
                        if(StorageUtility.getStorageType(storage) == StorageType.INTERNAL) {
                            // Switched from external storage to phone storage
                            changeStorageTipResId = (oldState.equals(StorageState.Full)) ? R.string.txt_switch_to_phone_storage_external_storage_full : R.string.txt_switch_to_phone_storage_external_storage_unavailable;
                        } else {
                            // Switched from phone storage to external storage
                            changeStorageTipResId = (oldState.equals(StorageState.Full)) ? R.string.txt_switch_to_external_storage_phone_storage_full : R.string.txt_switch_to_external_storage_phone_storage_unavailable;
                        }
                        // Show toast option is not available for toggleStorageSlot(), because the changing of storage slot
                        // might be initiated by internal computation.
                        IToastManager toastManager = mCameraActivity.getComponentManager().getComponent(IToastManager.class);
                        if (toastManager != null) {
                            toastManager.showToast(changeStorageTipResId);
                        }
                    }
                } else {
                    LOG.E("CameraThread", "checkStorageStateInternal() - No storage to switch");
                }
            }
        }
        // The state is always published and UI message 30 is always posted, even when the state
        // did not change.
        storageState.setValue( mPropertyOwnerKey, state );
        MessageHandler.sendEmptyMessageDelayed(mUIHandler, 30, 0L);
    }

    /**
     * Writes false on any failure. A value of true needs strictly more than 1048576 bytes
     * available on /data.
     */
    private void checkInternalDataSpace()
    {
        LOG.V("CameraThread", "checkInternalDataSpace()");

        try {
            StatFs statFs = new StatFs("/data");
            long availableSpace = statFs.getAvailableBytes();

            final long LowestGeneralAvailable = 1048576; // 1MB

            LOG.V("CameraThread", "checkInternalDataSpace() - internal memory : ", availableSpace);

            hasEnoughInternalDataSpace.setValue(mPropertyOwnerKey, availableSpace > LowestGeneralAvailable);

        } catch (Exception e) {
            LOG.E("CameraThread", "checkInternalDataSpace() - Error checking internal storage", e);
            hasEnoughInternalDataSpace.setValue(mPropertyOwnerKey, false);
        }
    }

    /**
     * Internal storage switches to external, and any other type switches to internal. If the
     * target type is not listed, PROPERTY_STORAGE becomes INVALID, which the next
     * checkStorageStateInternal call resolves again. Nothing changes while the slot is locked.
     */
    private void toggleStorageSlot () {
        if ( mCameraActivity != null && mCameraActivity.isStorageSlotLocked() == true ) {
            LOG.W("CameraThread", "toggleStorageSlot() - Storage slot settings is locked");
            return;
        }
        List<IStorage> availBelePGEStorageList = mStorageManager.getProperty(IStorageManager.PROPERTY_STORAGE_LIST);
        if(StorageUtility.getStorageType(getProperty(PROPERTY_STORAGE)) == StorageType.INTERNAL){
            IStorage storage = StorageUtility.findStorage(availBelePGEStorageList, StorageType.EXTERNAL);
            if (storage != null) {
                LOG.V("CameraThread", "toggleStorageSlot() - Change to " + storage);
                mStorageManager.setStorage(storage, 0);
            } else {
                LOG.E("CameraThread", "toggleStorageSlot() - No external storage, change to "+IStorage.INVALID);
                setReadOnlyProperty(PROPERTY_STORAGE, IStorage.INVALID);
            }
        }else{
            IStorage storage = StorageUtility.findStorage(availBelePGEStorageList, StorageType.INTERNAL);
            if (storage != null) {
                LOG.V("CameraThread", "toggleStorageSlot() - Change to " + storage);
                mStorageManager.setStorage(storage, 0);
            } else {
                LOG.E("CameraThread", "toggleStorageSlot() - No internal storage, change to "+IStorage.INVALID);
                setReadOnlyProperty(PROPERTY_STORAGE, IStorage.INVALID);
            }
        }
    }

    /**
     * This uses the same choice as toggleStorageSlot but changes nothing. It returns null when the
     * slot is locked or when no storage of the other type is listed.
     */
    private IStorage getAnotherStorageSlot() {
        if ( mCameraActivity != null && mCameraActivity.isStorageSlotLocked() == true ) {
            LOG.W("CameraThread", "getAnotherStorageSlot() - Storage slot settings is locked");
            return null;
        }
        List<IStorage> availBelePGEStorageList = mStorageManager.getProperty(IStorageManager.PROPERTY_STORAGE_LIST);
        IStorage storage = null;
        if(StorageUtility.getStorageType(getProperty(PROPERTY_STORAGE)) == StorageType.INTERNAL){
            storage = StorageUtility.findStorage(availBelePGEStorageList, StorageType.EXTERNAL);
            if (storage != null) {
                LOG.V("CameraThread", "getAnotherStorageSlot() - Get " + storage);
            } else {
                storage = null;
            }
        }else{
            storage = StorageUtility.findStorage(availBelePGEStorageList, StorageType.INTERNAL);
            if (storage != null) {
                LOG.V("CameraThread", "getAnotherStorageSlot() - Get " + storage);
            } else {
                storage = null;
            }
        }
        return storage;
    }

}
