/*
 * Video resolution provider for dual capture. It narrows the base list to sizes that are not MMS
 * and at most 1920 wide, cached per camera type. When there is neither a previous nor a saved
 * resolution, it can default to a 720-high option if the feature table enables that. The recording
 * limit comes from the split-capture maximum duration entry, with that entry's default value.
 */
package com.htc.camera2.dualcamera;

import com.htc.camera2.CameraType;
import com.htc.camera2.DefaultVideoResolutionProvider;
import com.htc.camera2.Duration;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Resolution;
import com.htc.camera2.ResolutionOptions;
import com.htc.camera2.config.FeatureTable;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class DualCaptureVideoResolutionProvider extends DefaultVideoResolutionProvider {

    /**
     * Read once when the class is loaded; later feature table changes do not affect it.
     */
    private static final boolean DEFAULT_720P = FeatureTable.current().getBoolean(
            FeatureTable.DEFAULT_720P_SPLIT_CAPTURE_RECORDING, false);

    private final Hashtable<CameraType, List<Resolution>> mDualCaptureResolutions = new Hashtable<CameraType, List<Resolution>>();

    public DualCaptureVideoResolutionProvider(HTCCamera camera) {
        super(camera);
    }

    @Override
    public Resolution getResolution(CameraType cameraType, List<Resolution> options, Resolution previousResolution,
            ResolutionOptions resolutionOptions) {

        Resolution currentResolution = previousResolution;

        // A saved setting only stands in when the caller gave no previous resolution; a given
        // previous resolution goes straight to the base logic.
        if (currentResolution == null) {
            currentResolution = super.getResolutionFromSettings(getResolutionSettingsKey(cameraType));
            if (currentResolution == null && DEFAULT_720P && options != null) {
                for (Resolution r : options) {
                    // The first option with height 720 is returned directly, bypassing the base
                    // selection. For example, options 1920x1080 then 1280x720 gives 1280x720. With
                    // no such option, the base method gets a null current resolution.
                    if (r.getHeight() == 720) {
                        return r;
                    }
                }
            }
        }
        return super.getResolution(cameraType, options, currentResolution, resolutionOptions);
    }

    @Override
    public List<Resolution> getResolutionList(CameraType cameraType, ResolutionOptions options) {
        // An empty filtered list is never cached, and Hashtable.get then returns null. Such a
        // camera type is filtered again on every call and yields null.
        if (!mDualCaptureResolutions.containsKey(cameraType)) {
            List<Resolution> filtered = new ArrayList<Resolution>();
            List<Resolution> all = super.getResolutionList(cameraType, options);
            for (Resolution r : all) {
                if (r.isMmsVideo()) {
                    continue;
                }
                // For example, 3840x2160 is skipped while 1920x1080 is kept.
                if (r.getWidth() > 1920) {
                    continue;
                }
                filtered.add(r);
            }
            if (!filtered.isEmpty()) {
                mDualCaptureResolutions.put(cameraType, filtered);
            }
        }
        return mDualCaptureResolutions.get(cameraType);
    }

    @Override
    public Duration getLimitedDuration() {
        return FeatureTable.current().getObj(FeatureTable.MAX_RECORDING_DURATION_IN_SPLIT_CAPTURE, Duration.class,
                FeatureTable.DefaultValues.MAX_RECORDING_DURATION_IN_SPLIT_CAPTURE);
    }
}
