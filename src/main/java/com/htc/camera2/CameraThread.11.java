package com.htc.camera2;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import com.htc.camera2.base.IBaseObject;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.component.CameraThreadComponentManager;
import com.htc.camera2.component.IComponentOwner;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.hyperlapsevideo.HyperlapseVideoCaptureMode;
import com.htc.camera2.io.DCFInfo;
import com.htc.camera2.io.DCFPath;
import com.htc.camera2.io.DCFUtility;
import com.htc.camera2.io.FileCounter;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.FileUtility;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.Path;
import com.htc.camera2.property.Property;
import com.htc.camera2.slowmotionvideo.ISlowmotionVideoController;

public class CameraThread extends Thread implements IAsyncOperationExecutor, IBaseObject, IComponentOwner, EventHandler
{
    
    private CaptureSessionType mCaptureSessionType = CaptureSessionType.None;
    private HTCCamera mCameraActivity = null;
    private CameraThreadComponentManager mComponentManager;
    private FileCounter mFileCounter;
    private MediaRecorder mRecorder;
    private MainHandler mCameraHandler;
    private ICaptureModeManager mCaptureModeManager;
    private IAudioManager mAudioManager;
    private ISettingsManager mSettingsManager;


    public static final DCFInfo VIDEO_DCF_INFO = new DCFInfo("MEDIA", "VIDEO", null, "counter_video", 100, Integer.MAX_VALUE);
    
    private FileFormat mRecordingVideoFileFormat;
    private Path mRecordingVideoFilePath;
    private Path mRequestedFilePath;
    // Service mode
    ParcelFileDescriptor mServiceModeVideoFileDescriptor;

    Handler mUIHandler;

    public static final PropertyKey<IStorage> PROPERTY_STORAGE = new PropertyKey<IStorage>("Storage", IStorage.class, CameraThread.class, IStorage.INVALID);
    public Property<Boolean> hasEnoughInternalDataSpace;
    public Property<CameraType> cameraType;
    public Property<RecordingState> recordingState;
    

    /**
     * [Look up]
     * 1. Check storage.
     * 2. Find available DCF directory.
     * 3. Find available DCF file name.
     */
    private void getVideoFilePath()
    {
        // Check storage.
        if (!this.checkCanTakeRecorder())
            LOG.E("CameraThread", "getVideoFilePath() - Storage error");
        this.checkInternalDataSpace();
        if(!this.hasEnoughInternalDataSpace.getValue())
            LOG.E("CameraThread", "getVideoFilePath() - Low internal data space");

        // choose correct FileFormat
        ISlowmotionVideoController IscmsCtrl = mComponentManager.getComponent(ISlowmotionVideoController.class);
        // Format precedence: a 3D camera always gets Mpeg4For3D; otherwise MP4-only devices
        // (outside MMS recording) get Mkv or Mpeg4; everything else gets ThreeGPP.
        if (this.cameraType.getValue().is3DCamera()){
            mRecordingVideoFileFormat = FileFormat.Mpeg4For3D;
            LOG.V("CameraThread", "getVideoFilePath() - FileFormat Mpeg4For3D");
        }
        else if (DisplayDevice.supportOnlyMP4VideoFormat()&&!this.isMMSRecording()){
            // Mkv only when all four hold: at least 720p, HD audio enabled, not hyperlapse, and
            // slow motion not active. A missing slow-motion controller counts as inactive.
            if (this.IsEqualOrAbove720p()
                && mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED)
                && (!(mCaptureModeManager.captureMode.getValue() instanceof HyperlapseVideoCaptureMode))
                && ((IscmsCtrl == null)||(!IscmsCtrl.isSlowmotionVideoActive.getValue()))){
                mRecordingVideoFileFormat = FileFormat.Mkv;
                LOG.V("CameraThread", "getVideoFilePath() - FileFormat Mkv");
            }else{
                mRecordingVideoFileFormat = FileFormat.Mpeg4;
                LOG.V("CameraThread", "getVideoFilePath() - FileFormat Mpeg4");
            }

        } else{
            mRecordingVideoFileFormat = FileFormat.ThreeGPP;
            LOG.V("CameraThread", "getVideoFilePath() - FileFormat ThreeGPP");
        }
        // Check requested file path.
        mRecordingVideoFilePath = null;
        if (mRequestedFilePath != null) {
            if (FileUtility.createDirectories(mRequestedFilePath.directoryPath)) {
                // The extension is lowercased before comparing, so a request ending in ".MP4" is
                // accepted only if the format's extension is "mp4".
                String requestedFileNameExtension = Path.getExtension(mRequestedFilePath.fileName).toLowerCase();
                // A requested path is used only when its directory exists or was created and its
                // extension matches the chosen format. Otherwise the DCF lookup below supplies the
                // path.
                if (requestedFileNameExtension.equals(mRecordingVideoFileFormat.fileNameExtension)) {
                    LOG.V("CameraThread", "getVideoFilePath() - Use requested file path");
                    mRecordingVideoFilePath = mRequestedFilePath;
                }
                else {
                    LOG.E("CameraThread", "getVideoFilePath() - Format mismatch, requested file name extension is '" +requestedFileNameExtension + "', but actual format is " + mRecordingVideoFileFormat);
                }
            }
            else {
                LOG.E("CameraThread", "getVideoFilePath() - Fail to create directory '" + mRequestedFilePath.directoryPath + "'");
            }
        }else{
            LOG.V("CameraThread", "getVideoFilePath() mRequestedFilePath is null");
        }

        // With a service-mode descriptor no path is looked up, and mRecordingVideoFilePath keeps
        // whatever the requested-path check left, possibly null.
        if (mServiceModeVideoFileDescriptor != null) {
            // File path is not required when service mode.
        }else if (mRecordingVideoFilePath == null) {
            String dcimPath = DCFUtility.getDcimPath(getProperty(PROPERTY_STORAGE));
            Reference<Integer> dirCounter = new Reference<Integer>();
            Reference<Integer> fileCounter = new Reference<Integer>();
            LOG.V("CameraThread", "getVideoFilePath() dcimPath = " + dcimPath);
            if (DCFUtility.findNextDirAndFileCounters(mSettingsManager.getProperty(ISettingsManager.PROPERTY_SETTINGS), dcimPath, VIDEO_DCF_INFO, mRecordingVideoFileFormat, dirCounter, fileCounter)) {
                FileCounter directoryCounter = new FileCounter(dirCounter.target);
                // mFileCounter is replaced by the newly found counter. The directory counter lives
                // only inside the DCFPath.
                mFileCounter = new FileCounter(fileCounter.target);
                mRecordingVideoFilePath = new DCFPath(
                    Path.combine(dcimPath, DCFUtility.getDirectoryName(VIDEO_DCF_INFO, directoryCounter)),
                    DCFUtility.getFileName(VIDEO_DCF_INFO, mFileCounter, mRecordingVideoFileFormat),
                    directoryCounter,
                    mFileCounter
                );
            }
            else {
                LOG.E("CameraThread", "getVideoFilePath() - Cannot find available video file location, please check the storage card");
                // Returns with mRecordingVideoFilePath still null.
                return;
            }
        }

        if (mServiceModeVideoFileDescriptor != null) {
            // File path is not required when service mode.
        }
        else if(mRecordingVideoFilePath != null){
            LOG.W("CameraThread", "getVideoFilePath() - Save video: default directory name = " + mRecordingVideoFilePath.directoryPath + ", default file name = " + mRecordingVideoFilePath.fileName);
        }
        
    }
    
    private void releasePersistentSurface(){}

    public void releasePersistentSurfaceMessage(){
        MessageHandler.sendEmptyMessage(mCameraHandler, 10204);
    }
    

    /**
     * [Look up] Validate and release media recorder.
     */
    private void releaseMediaRecorder() {
        LOG.V("CameraThread", "releaseMediaRecorder()");
        if (null != mRecorder) {
            // Each recorder call has its own try, so a failure in one still lets reset and release
            // run.
            try {
                mRecorder.setOnInfoListener(null);
            }catch ( RuntimeException e) {
                LOG.E("CameraThread" , "mRecorder.setOnInfoListener(null - Runtime exception caught", e);
            }

            try {
                mRecorder.reset();
            } catch (RuntimeException e) {
                LOG.E("CameraThread", "mRecorder.reset() - Runtime exception caught", e);
            }
            try {
                mRecorder.release();
            } catch (RuntimeException e) {
                LOG.E("CameraThread" , "mRecorder.release() - Runtime exception caught", e);
            }
            // Nulled even if release threw, so later calls skip the recorder block.
            mRecorder = null;
        }

        // Audio is restored even when there was no recorder. It is left alone only while a video
        // session is starting to record, so resetting the recorder then does not switch camcorder
        // mode off.
        if (mCaptureSessionType != CaptureSessionType.CaptureSession_Video ||
              recordingState.getValue() != RecordingState.Starting) {
            if (mAudioManager != null)
            {
                mAudioManager.setParameters("CAMCORDER_MODE=OFF");
                mAudioManager.setNotificationStreamMute(false);
            }
        } else {
            LOG.V("CameraThread", "releaseMediaRecorder() - prevent set CAMCORDER_MODE parameter to AudioManger at reset MediaRecorder for Video API2");
        }
    }

    public void release()
    {
        // Only the activity and UI handler references are dropped; the recorder and other state
        // are left as they are.
        mCameraActivity = null;
        mUIHandler = null;
    }

    
}
