/*
 * Counts recorded videos per duration in four separate tables, choosing the table from the capture
 * mode that was active when recording started, and stores each table as a settings string. A
 * trigger on the recording state entering Started samples the current capture mode. The
 * media-saved event then passes each video save, with that mode, to rebuildComposeKey, which bumps
 * the count for the video's duration and sets that table's dirty flag. Pausing writes every dirty
 * table and empties it, and resuming reloads all four tables from settings.
 */
package com.htc.camera2.bi;

import com.htc.camera2.CameraSettings;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.RecordingState;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.FrontCameraVideoCaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.capturemode.MainCameraVideoCaptureMode;
import com.htc.camera2.component.UIComponent;
import com.htc.camera2.dualcamera.HumanJointCaptureMode;
import com.htc.camera2.dualcamera.IDualCameraController;
import com.htc.camera2.io.MediaSaveEventArgs;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.splitcapture.SplitCaptureMode;
import com.htc.camera2.trigger.Trigger;

import java.util.HashMap;

/**
 *  This class is used to do the video duration statistics
 */
public class VideoDurationStatisticController extends UIComponent {

    /**
     * Capture mode sampled when recording last entered Started; it is null until then, and a null
     * mode means a saved video is not counted.
     */
    private CaptureMode captureMode;
    /**
     * Dirty flags, one per table; saveToPreference writes only the tables whose flag is set and
     * then clears that flag.
     */
    private boolean mFrontHasChanged;
    private boolean mMainHasChanged;
    private boolean mSynchronizedHasChanged;
    private boolean mCropMeInHasChanged;
    /**
     * Each table maps a duration in seconds to how many saved videos had that duration.
     */
    private HashMap<Integer, Integer> mMainVideoHistoryTable = new HashMap<>();
    private HashMap<Integer, Integer> mFrontVideoHistoryTable = new HashMap<>();
    private HashMap<Integer, Integer> mSynchronizedVideoHistoryTable = new HashMap<>();
    private HashMap<Integer, Integer> mCropMeInVideoHistoryTable = new HashMap<>();
    IDualCameraController mDualCameraController;

    public VideoDurationStatisticController(HTCCamera cameraActivity) {
        super("VideoDurationStatisticController", true, cameraActivity, 0);
    }

    @Override
    protected void initializeOverride() {
        super.initializeOverride();
        final HTCCamera cameraActivity = this.getCameraActivity();
        // May be null; rebuildComposeKey checks it before counting split-capture videos.
        mDualCameraController = this.getUIComponent(IDualCameraController.class);
        loadFromPreference();
        // Reset so that a video saved before any recording start has been seen is not counted.
        captureMode = null;
        cameraActivity.addEventHandler(HTCCamera.EVENT_MEDIA_SAVED, new EventHandler<MediaSaveEventArgs>() {
            @Override
            public void onEventReceived(Object sender, EventKey<MediaSaveEventArgs> eventKey, MediaSaveEventArgs e) {
                // Only video saves are counted, and the mode passed is the one sampled at the last
                // recording start, not the mode at save time.
                if(e.mediaInfo.isVideo()) {
                    rebuildComposeKey(e, captureMode);
                }
            }
        });

        // Sampling the mode here keeps the mode that was active when recording began, even if the
        // mode changes before the save event arrives.
        this.legacyTriggers.add(new Trigger(cameraActivity.recordingState, RecordingState.Started) {
            @Override
            protected void onEnter() {

                ICaptureModeManager cmm = VideoDurationStatisticController.this.getCameraActivity().getComponentManager().getComponent(ICaptureModeManager.class);
                if (cmm != null) {
                    captureMode = cmm.captureMode.getValue();
                }
            }
        });


        cameraActivity.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
                // True means paused, so the dirty tables are written; false means resumed, so all
                // four tables are rebuilt from settings and their in-memory contents are replaced.
                if (e.newValue) {
                    if(mFrontHasChanged||mMainHasChanged||mSynchronizedHasChanged||mCropMeInHasChanged) {
                        saveToPreference();
                    }
                }
                else {
                    loadFromPreference();
                }
            }
        });
    }

    protected void loadFromPreference()
    {
        // Tables are cleared first so that durations absent from storage do not survive from
        // earlier state.
        mFrontVideoHistoryTable.clear();
        mMainVideoHistoryTable.clear();
        mSynchronizedVideoHistoryTable.clear();
        mCropMeInVideoHistoryTable.clear();

        CameraSettings settings = this.getSettings();
        String frontHistory = settings.getString("pref_bi_frontcam_video_duration");
        String mainHistory = settings.getString("pref_bi_maincam_video_duration");
        String synchronizedHistory = settings.getString("pref_bi_synchronized_video_duration");
        String cropmeinHistory = settings.getString("pref_bi_cropmein_video_duration");

        // One try covers all four strings, so a parse error stops loading at that entry; the rest
        // of that table and every later table stay empty, and the error is only logged.
        try {
            // Each stored string holds comma-separated duration=times pairs; for example,
            // "12=2,30=1" gives {12→2, 30→1}. Pieces without '=' are skipped, a repeated duration
            // keeps the last pair, and a missing or empty string leaves the table empty.
            if (frontHistory!=null && frontHistory.length() > 0) {
                String[] recordingDataArray = frontHistory.split(",");
                for(String recordingData:recordingDataArray){
                    if (recordingData.contains("=")) {
                        String[] recordingDuration = recordingData.split("=");
                        int duration = Integer.parseInt(recordingDuration[0]);
                        int times = Integer.parseInt(recordingDuration[1]);
                        mFrontVideoHistoryTable.put(duration, times);
                    }
                }
            }
            if (mainHistory!=null && mainHistory.length() > 0) {
                String[] recordingDataArray = mainHistory.split(",");
                for(String recordingData:recordingDataArray){
                    if (recordingData.contains("=")) {
                        String[] recordingDuration = recordingData.split("=");
                        int duration = Integer.parseInt(recordingDuration[0]);
                        int times = Integer.parseInt(recordingDuration[1]);
                        mMainVideoHistoryTable.put(duration, times);
                    }
                }
            }
            if (synchronizedHistory!=null && synchronizedHistory.length() > 0) {
                String[] recordingDataArray = synchronizedHistory.split(",");
                for(String recordingData:recordingDataArray){
                    if (recordingData.contains("=")) {
                        String[] recordingDuration = recordingData.split("=");
                        int duration = Integer.parseInt(recordingDuration[0]);
                        int times = Integer.parseInt(recordingDuration[1]);
                        mSynchronizedVideoHistoryTable.put(duration, times);
                    }
                }
            }
            if (cropmeinHistory!=null && cropmeinHistory.length() > 0) {
                String[] recordingDataArray = cropmeinHistory.split(",");
                for(String recordingData:recordingDataArray){
                    if (recordingData.contains("=")) {
                        String[] recordingDuration = recordingData.split("=");
                        int duration = Integer.parseInt(recordingDuration[0]);
                        int times = Integer.parseInt(recordingDuration[1]);
                        mCropMeInVideoHistoryTable.put(duration, times);
                    }
                }
            }
        }
        catch (Exception er){
            LOG.E(TAG, "loadFromPreference() - Error when parse integer", er);
        }
    }

    protected void rebuildComposeKey(MediaSaveEventArgs mediaSaveEventArgs, CaptureMode captureMode)
    {
        HTCCamera cameraActivity = this.getCameraActivity();
        // saveToPreference empties the tables after writing. When a save arrives while paused, the
        // stored counts are therefore reloaded first; otherwise the single increment below would
        // be written over them.
        if(cameraActivity.isActivityPaused.getValue()) {
            loadFromPreference();
        }

        // A save without a duration is ignored. The seconds value is cast to int and used as the
        // key: a 12-second video with {12→2} stored gives {12→3}, and an unseen duration starts at
        // 1.
        if(mediaSaveEventArgs.mediaInfo.duration != null) {
            int duration = (int) mediaSaveEventArgs.mediaInfo.duration.getSeconds();
            // Only these four mode types are counted; a null mode or any other mode changes no
            // table and no flag.
            if (captureMode != null) {
                if (captureMode instanceof MainCameraVideoCaptureMode) {
                    if (mMainVideoHistoryTable.containsKey(duration)) {
                        int times = mMainVideoHistoryTable.get(duration) + 1;
                        mMainVideoHistoryTable.put(duration, times);
                    } else {
                        mMainVideoHistoryTable.put(duration, 1);
                    }
                    mMainHasChanged = true;
                } else if (captureMode instanceof FrontCameraVideoCaptureMode) {
                    if (mFrontVideoHistoryTable.containsKey(duration)) {
                        int times = mFrontVideoHistoryTable.get(duration) + 1;
                        mFrontVideoHistoryTable.put(duration, times);
                    } else {
                        mFrontVideoHistoryTable.put(duration, 1);
                    }
                    mFrontHasChanged = true;
                } else if (captureMode instanceof SplitCaptureMode) {
                    // Split-capture videos are counted only when the dual camera controller exists
                    // and reports dual camera enabled; otherwise nothing changes.
                    if (mDualCameraController != null && mDualCameraController.isDualCameraEnabled.getValue()) {
                        if (mSynchronizedVideoHistoryTable.containsKey(duration)) {
                            int times = mSynchronizedVideoHistoryTable.get(duration) + 1;
                            mSynchronizedVideoHistoryTable.put(duration, times);
                        } else {
                            mSynchronizedVideoHistoryTable.put(duration, 1);
                        }
                        mSynchronizedHasChanged = true;
                    }
                } else if (captureMode instanceof HumanJointCaptureMode) {
                    if (mCropMeInVideoHistoryTable.containsKey(duration)) {
                        int times = mCropMeInVideoHistoryTable.get(duration) + 1;
                        mCropMeInVideoHistoryTable.put(duration, times);
                    } else {
                        mCropMeInVideoHistoryTable.put(duration, 1);
                    }
                    mCropMeInHasChanged = true;
                }

                // While paused, the pause callback that saves dirty tables has already fired, so
                // the change is written here instead.
                if (cameraActivity.isActivityPaused.getValue()) {
                    saveToPreference();
                }
            }
        }
    }

    protected void saveToPreference()
    {
        // One builder is reused for all four tables and emptied after each, so each settings
        // string holds only its own table's pairs.
        StringBuilder recordingresultBuilder = new StringBuilder();
        CameraSettings settings = this.getSettings();
        if(mFrontHasChanged) {
            // HashMap iteration order is unspecified, so the order of pairs in the stored string
            // may vary; loadFromPreference does not depend on that order. An empty table is
            // written as an empty string.
            for (int duration : mFrontVideoHistoryTable.keySet()) {
                if(recordingresultBuilder.length()!=0) {recordingresultBuilder.append(",");}
                recordingresultBuilder.append(duration);
                recordingresultBuilder.append("=");
                recordingresultBuilder.append(mFrontVideoHistoryTable.get(duration));
            }
            String finalresult = recordingresultBuilder.toString();
            recordingresultBuilder.delete(0,recordingresultBuilder.length());
            // The table is emptied after writing. It is refilled from the stored string by
            // loadFromPreference on resume, or by rebuildComposeKey when a save arrives while
            // paused.
            mFrontVideoHistoryTable.clear();
            settings.set("pref_bi_frontcam_video_duration", finalresult);
            mFrontHasChanged = false;
        }
        // The same steps are repeated for the main-camera, synchronized and crop-me-in tables,
        // each with its own settings key and dirty flag.
        if(mMainHasChanged) {
            for (int duration : mMainVideoHistoryTable.keySet()) {
                if(recordingresultBuilder.length()!=0) {recordingresultBuilder.append(",");}
                recordingresultBuilder.append(duration);
                recordingresultBuilder.append("=");
                recordingresultBuilder.append(mMainVideoHistoryTable.get(duration));
            }
            String finalresult = recordingresultBuilder.toString();
            recordingresultBuilder.delete(0,recordingresultBuilder.length());
            mMainVideoHistoryTable.clear();
            settings.set("pref_bi_maincam_video_duration", finalresult);
            mMainHasChanged = false;
        }

        if(mSynchronizedHasChanged) {
            for (int duration : mSynchronizedVideoHistoryTable.keySet()) {
                if(recordingresultBuilder.length()!=0) {recordingresultBuilder.append(",");}
                recordingresultBuilder.append(duration);
                recordingresultBuilder.append("=");
                recordingresultBuilder.append(mSynchronizedVideoHistoryTable.get(duration));
            }
            String finalresult = recordingresultBuilder.toString();
            recordingresultBuilder.delete(0,recordingresultBuilder.length());
            mSynchronizedVideoHistoryTable.clear();
            settings.set("pref_bi_synchronized_video_duration", finalresult);
            mSynchronizedHasChanged = false;
        }
        if(mCropMeInHasChanged) {
            for (int duration : mCropMeInVideoHistoryTable.keySet()) {
                if(recordingresultBuilder.length()!=0) {recordingresultBuilder.append(",");}
                recordingresultBuilder.append(duration);
                recordingresultBuilder.append("=");
                recordingresultBuilder.append(mCropMeInVideoHistoryTable.get(duration));
            }
            String finalresult = recordingresultBuilder.toString();
            recordingresultBuilder.delete(0,recordingresultBuilder.length());
            mCropMeInVideoHistoryTable.clear();
            settings.set("pref_bi_cropmein_video_duration", finalresult);
            mCropMeInHasChanged = false;
        }
    }
}
