/*
 * Maps a shortcut id to the capture-mode name handed to the camera and to the label and icon
 * resources of its launcher shortcut. It also decides from camera and feature flags whether each
 * mode can be offered. The constructor fills every field from one switch. An unknown id leaves the
 * name and resources unset, which isIllegal reports so that ShortcutHelper can skip it.
 * ShortcutHelper uses isModeSupported to choose which shortcuts to publish and whether pinned ones
 * stay enabled.
 */
package com.htc.camera2;

public class ShortcutMode
{
    /**
     * Ids double as ShortcutInfo ids. They must be compile-time constants to serve as switch case
     * labels.
     */
    private static final String ID_PHOTO = "shortcut_photo";
    private static final String ID_VIDEO = "shortcut_video";
    private static final String ID_SELFIE_PHOTO = "shortcut_selfie_photo";
    private static final String ID_SELFIE_VIDEO = "shortcut_selfie_video";
    private static final String ID_ZOE = "shortcut_zoe";
    private static final String ID_SELFIE_PANORAMA = "shortcut_selfie_panorama";
    private static final String ID_PANORAMA = "shortcut_panorama";
    private static final String ID_RAW = "shortcut_raw";
    private static final String ID_SHOPPING = "shortcut_shopping";
    private static final String ID_HYPER_LAPSE_VIDEO = "shortcut_hyper_lapse";
    private static final String ID_SLOW_MOTION_VIDEO = "shortcut_slow_motion";

    private String mId;
    /**
     * Value that ShortcutHelper puts in the "initial-capture-mode" launch extra; null for an
     * unknown id.
     */
    private String mName;
    /**
     * Resource ids in this and the following fields use 0 to mean "not set".
     */
    private int mShortLabelRes;
    private int mLongLabelRes;
    private int mDisabledMessageRes;
    private int mIconRes;

    public String getId()
    {
        return mId;
    }

    public String getName()
    {
        return mName;
    }

    public int getShortLabel()
    {
        return mShortLabelRes;
    }

    public int getLongLabel()
    {
        return mLongLabelRes;
    }

    public int getDisabledMessage()
    {
        return mDisabledMessageRes;
    }

    public int getIcon()
    {
        return mIconRes;
    }

    /**
     * id must not be null, because a switch on a null String throws NullPointerException. For
     * example, "shortcut_raw" gives the name "Raw Photo Mode", the pro photo label and the pro
     * photo icon. An unknown id is logged and sets only mId.
     */
    public ShortcutMode(String id)
    {
        String mode = null;
        int labelRes = 0;
        int iconRes = 0;
        switch (id)
        {
        case ID_PHOTO:
            mode = "Main Camera Photo Capture Mode";
            labelRes = R.string.default_capture_mode_main_camera_photo;
            iconRes = R.drawable.app_shortcut_icon_camera;
            break;
        case ID_VIDEO:
            mode = "Main Camera Video Capture Mode";
            labelRes = R.string.default_capture_mode_main_camera_video;
            iconRes = R.drawable.app_shortcut_icon_camcorder;
            break;
        case ID_SELFIE_PHOTO:
            mode = "Front Camera Photo Capture Mode";
            labelRes = R.string.default_capture_mode_front_camera_photo;
            iconRes = R.drawable.app_shortcut_icon_selfie;
            break;
        case ID_SELFIE_VIDEO:
            mode = "Front Camera Video Capture Mode";
            labelRes = R.string.default_capture_mode_front_camera_video;
            iconRes = R.drawable.camera_icon_btn_selfie_video;
            break;
        case ID_ZOE:
            mode = "Zoe Capture Mode";
            labelRes = R.string.default_capture_mode_zoe;
            iconRes = R.drawable.camera_icon_btn_zoe;
            break;
        case ID_SELFIE_PANORAMA:
            mode = "Selfie Panorama Mode";
            labelRes = R.string.default_capture_mode_selfie_panorama;
            iconRes = R.drawable.camera_icon_btn_selfie_panorama;
            break;
        case ID_PANORAMA:
            mode = "Panorama Mode";
            labelRes = R.string.default_capture_mode_panorama;
            iconRes = R.drawable.camera_icon_btn_panorama;
            break;
        case ID_RAW:
            mode = "Raw Photo Mode";
            labelRes = R.string.default_capture_mode_pro_photo;
            iconRes = R.drawable.app_shortcut_icon_pro_photo;
            break;
        case ID_SHOPPING:
            mode = "Shopping Capture Mode";
            labelRes = R.string.default_capture_mode_barcode;
            iconRes = R.drawable.camera_icon_btn_camera;
            break;
        case ID_HYPER_LAPSE_VIDEO:
            mode = "Hyper lapse Video Mode";
            labelRes = R.string.default_capture_mode_hyperlapse_video;
            iconRes = R.drawable.camera_icon_btn_hyperlapse;
            break;
        case ID_SLOW_MOTION_VIDEO:
            mode = "Slow Motion Video Mode";
            labelRes = R.string.default_capture_mode_slowmotion_video;
            iconRes = R.drawable.camera_icon_btn_slow_motion;
            break;
        default:
            LOG.E("ShortcutMode", "Unknown shortcut mode " + id);
        }

        // Each mode has one label resource, stored as the long label. The short label and disabled
        // message stay 0.
        build(id, mode, labelRes, iconRes);
    }

    private void build(String id, String name, int labelRes, int iconRes)
    {
        build(id, name, 0, labelRes, 0, iconRes);
    }

    /**
     * Sets the whole state in one place, so a mode never keeps values from another id.
     */
    private void build(String id, String name, int shortLabelRes, int longLabelRes, int disabledMessageRes, int iconRes)
    {
        mId = id;
        mName = name;
        mShortLabelRes = shortLabelRes;
        mLongLabelRes = longLabelRes;
        mDisabledMessageRes = disabledMessageRes;
        mIconRes = iconRes;
    }

    /**
     * A mode is illegal when its id, name, long label or icon is missing. The short label and
     * disabled message are optional. For an unknown id the name is null, so the result is true.
     */
    public boolean isIllegal()
    {
        return mId == null ||
               mName == null ||
               mLongLabelRes == 0 ||
               mIconRes == 0;
    }

    /**
     * Support always requires the matching camera (main or front) and, for most modes, one or more
     * feature flags. For example, raw needs both a supported main camera and raw photo support. An
     * unknown id is logged and returns false. A null id throws from the switch.
     */
    public static boolean isModeSupported(String mode)
    {
        boolean result = false;
        boolean mainSupported = CameraType.Main.isSupported;
        boolean frontSupported = CameraType.Front.isSupported;
        switch (mode)
        {
        case ID_PHOTO:
        case ID_VIDEO:
            result = mainSupported;
            break;
        case ID_SELFIE_PHOTO:
        case ID_SELFIE_VIDEO:
            result = frontSupported;
            break;
        case ID_ZOE:
            // Zoe is offered only when the main camera is supported, Zoe scene is not preferred,
            // and Zoe can be enabled.
            result = mainSupported &&
                     !FeatureConfig.isPreferZoeScene() &&
                     FeatureConfig.canEnableZoe();
            break;
        case ID_SELFIE_PANORAMA:
            result = frontSupported &&
                     FeatureConfig.isSelfiePanoramaSupported();
            break;
        case ID_PANORAMA:
            result = mainSupported &&
                     FeatureConfig.isPanoramaSupported();
            break;
        case ID_RAW:
            result = mainSupported &&
                     FeatureConfig.isRawPhotoSupported();
            break;
        case ID_SHOPPING:
            // Shopping needs both China Sense feature flags as well as the main camera.
            result = mainSupported &&
                     FeatureConfig.isSupportChinaSenseFeature() &&
                     FeatureConfig.isSupportChinaSenseFeatureTypeB();
            break;
        case ID_HYPER_LAPSE_VIDEO:
            result = mainSupported &&
                     FeatureConfig.isHyperlapseVideoSupported();
            break;
        case ID_SLOW_MOTION_VIDEO:
            result = mainSupported &&
                     FeatureConfig.isSlowmotionVideoSupported();
            break;
        default:
            LOG.E("ShortcutMode", "Unknown shortcut mode " + mode);
            break;
        }

        return result;
    }
}
