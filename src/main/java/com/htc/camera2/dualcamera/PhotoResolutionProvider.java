/*
 * Builds dual-camera photo resolutions from the base provider's full list. It caps the size at 8
 * megapixels and keeps only the wide, regular, 1:1 and 18:9 aspect ratios. The regular ratio
 * becomes 4:3 for every camera type whenever the main and front cameras disagree on theirs. The
 * result is null when settings are missing or nothing matches.
 */
package com.htc.camera2.dualcamera;

import com.htc.camera2.AspectRatio;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraType;
import com.htc.camera2.DefaultPhotoResolutionProvider;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.PhotoSizeMode;
import com.htc.camera2.Resolution;
import com.htc.camera2.ResolutionOptions;

import java.util.ArrayList;
import java.util.List;

class PhotoResolutionProvider extends DefaultPhotoResolutionProvider {
    protected final String TAG = getClass().getSimpleName();

    public PhotoResolutionProvider(HTCCamera camera) {
        super(camera);
    }

    @Override
    public List<Resolution> getResolutionList(CameraType cameraType, ResolutionOptions overrideOptions) {
        CameraSettings settings = cameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS);

        if (settings == null) {
            LOG.E(TAG, "getResolutionList() - No settings");
            return null;
        }
        PhotoSizeMode mode = settings.getProperty(CameraSettings.PROPERTY_PHOTO_SIZE_MODE);
        // Falls back to Regular with an error log rather than failing when settings have no photo
        // size mode.
        if (mode == null) {
            LOG.E(TAG, "getResolutionList() - No photo size mode, use Regular");
            mode = PhotoSizeMode.Regular;
        }
        ResolutionOptions options = overrideOptions;
        if (options == null) {
            options = new ResolutionOptions();
        }
        // limit to 8 megapixels
        if (!options.hasMaxMegaPixels() || options.maxMegaPixels > 8) {
            options.maxMegaPixels = 8;
        }

        List<Resolution> resolutions = new ArrayList<Resolution>();

        // use 4:3 as regular aspect ratio when main and front cameras differ
        final boolean isAspectRatioMismatch = CameraType.Main.getRegularAspectRatio() != CameraType.Front
                .getRegularAspectRatio();
        // Without a mismatch, the current camera type's own regular ratio is used.
        final AspectRatio regularAspectRatio = isAspectRatioMismatch ? AspectRatio.Ratio_4x3
                : cameraType.getRegularAspectRatio();
        List<Resolution> list = super.getAllResolutionList(cameraType, 1, options);
        for (int i = 0; i < list.size(); i++) {
            Resolution r = list.get(i);
            // The checks are exclusive, so each resolution is added at most once even if its ratio
            // matches more than one rule. Base list order is kept.
            if (AspectRatio.getAspectRatio(r) == cameraType.getWideAspectRatio()) {
                resolutions.add(r);
            } else if (AspectRatio.getAspectRatio(r) == regularAspectRatio) {
                resolutions.add(r);
            } else if (AspectRatio.getAspectRatio(r) == AspectRatio.Ratio_1x1) {
                resolutions.add(r);
            } else if (AspectRatio.getAspectRatio(r) == AspectRatio.Ratio_18x9) {
                resolutions.add(r);
            }
        }


        // An empty result is turned into null, so callers see null both for missing settings and
        // for no match.
        if (resolutions == null || resolutions.size() <= 0) {
            LOG.E(TAG, "getResolutionList() - no resolution found");
            resolutions = null;
        }
        return resolutions;
    }
}
