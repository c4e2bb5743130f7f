/*
 * Defines a catalogue of fixed photo and video capture sizes and a string-keyed registry of sizes,
 * for lookup by key name. Each instance fixes its width, height, string resource ids, key name and
 * camera mode at construction, and builds its per-quality EncodedPictureSize figures from its key
 * name, or from its pixel count if the name is not in the table. The static block registers a
 * listed subset of the constants. The Context constructor builds and registers sizes at run time,
 * and addResolutionToResolutionStorage registers any instance. getResolution then reads entries
 * back by key, and compareTo orders sizes by priority, then area, then width.
 */
package com.htc.camera2;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Natural order from compareTo puts higher mPriority first, then smaller pixel area, then narrower
 * width, so two sizes with equal dimensions compare as 0 even when equals is false because their
 * names differ.
 */
public class Resolution implements Comparable<Resolution> {

    /**
     * Size class shown to the user in place of the raw dimensions; getResolutionCategoryResId maps
     * each value to a label string and a null category to 0.
     */
    public enum Category {
        Large,
        Medium,
        Small
    }

    /**
     * Video sizes: the six-argument constructor with CameraMode.Video leaves photoSizeMode null,
     * and the is...Video predicates test the dimensions of these entries.
     */
    public static Resolution Video_3840x2160 = new Resolution(3840, 2160, R.string.resolution_video_3840x2160, R.string.resolution_video_3840x2160_description_2, "Video_3840x2160", CameraMode.Video);
    public static Resolution Video_3840x2176 = new Resolution(3840, 2176, R.string.resolution_video_3840x2176, R.string.resolution_video_3840x2176_description_2, "Video_3840x2176", CameraMode.Video);
    public static Resolution Video_1080p = new Resolution(1920, 1080, R.string.resolution_1080p, R.string.resolution_video_1080p_description_2, "1080p", CameraMode.Video);
    public static Resolution Video_1088p = new Resolution(1920, 1088, R.string.resolution_1088p, R.string.resolution_video_1088p_description_2, "1088p", CameraMode.Video);
    public static Resolution Video_720p = new Resolution(1280, 720, R.string.resolution_720p, R.string.resolution_video_720p_description_2, "720p", CameraMode.Video);
    /**
     * Height and description both depend on the same DisplayDevice platform check, 960x540 on one
     * branch and 960x544 on the other, so the description always matches the chosen height.
     */
    public static Resolution Video_QHD = new Resolution(960, DisplayDevice.isBroadcomPlatform() ? 540 : 544, R.string.resolution_QHD, DisplayDevice.isBroadcomPlatform() ?R.string.resolution_video_qhd_description_2: R.string.resolution_video_qhd_960x544_description_2, "QHD", CameraMode.Video);
    public static Resolution Video_WVGA = new Resolution(800, 480, R.string.resolution_WVGA, R.string.resolution_video_wvga_description_2, "WVGA", CameraMode.Video);
    public static Resolution Video_HVGA = new Resolution(720, 480, R.string.resolution_HVGA, R.string.resolution_video_hvga_description_2, "HVGA", CameraMode.Video);
    public static Resolution Video_VGA = new Resolution(640, 480, R.string.resolution_VGA, R.string.resolution_video_vga_description_2, "VGA", CameraMode.Video);
    public static Resolution Video_HVGA480 = new Resolution(480, 320, R.string.resolution_HVGA480, R.string.resolution_video_hvga_description_3, "HVGA480", CameraMode.Video);
    public static Resolution Video_QVGA = new Resolution(320, 240, R.string.resolution_QVGA, R.string.resolution_video_QVGA_description_3, "QVGA", CameraMode.Video);
    public static Resolution Video_QCIF = new Resolution(176, 144, R.string.resolution_QCIF, R.string.resolution_video_qcif_description_3, "QCIF", CameraMode.Video);
    /**
     * Online variants reuse the display name resource of the regular entry but carry their own key
     * and description; 1080p_ONLINE is 1920x1088, not 1920x1080, and isFullHDVideo accepts both
     * heights.
     */
    public static Resolution Video_720p_Online = new Resolution(1280, 720, R.string.resolution_720p, R.string.resolution_video_720p_description_3, "720p_ONLINE", CameraMode.Video);
    public static Resolution Video_1080p_Online = new Resolution(1920, 1088, R.string.resolution_1080p, R.string.resolution_video_1080p_description_3, "1080p_ONLINE", CameraMode.Video);
    public static Resolution Video_VGA_Online = new Resolution(640, 480, R.string.resolution_VGA, R.string.resolution_video_vga_description_3, "VGA_ONLINE", CameraMode.Video);
    //Service Mode
    public static Resolution Video_QVGA_Service = new Resolution(320, 240, R.string.resolution_QVGA, R.string.resolution_video_QVGA_description_2, "QVGA", CameraMode.Video);
    /**
     * Shares key "QCIF" and dimensions with Video_QCIF, so equals treats the two as equal, and
     * whichever is registered last owns the "QCIF" key.
     */
    public static Resolution Video_QCIF_Service = new Resolution(176, 144, R.string.resolution_QCIF, R.string.resolution_video_qcif_description_3, "QCIF", CameraMode.Video);
    //Slow Motion Mode
    public static Resolution Video_SlowMotion_800_480 = new Resolution(800, 480, 0, R.string.resolution_slow_motion_800x480_description, "SlowMotion_800x480", CameraMode.Video);
    /**
     * Slow-motion entries pass 0 as the name resource id and have only a description resource.
     */
    public static Resolution Video_SlowMotion_768_464 = new Resolution(768, 464, 0, R.string.resolution_slow_motion_768x464_description, "SlowMotion_768x464", CameraMode.Video);
    public static Resolution Video_SlowMotion_768_432 = new Resolution(768, 432, 0, R.string.resolution_slow_motion_768x432_description, "SlowMotion_768x432", CameraMode.Video);

    // For HTC Camera
    public static Resolution QVGA = new Resolution(320, 240, R.string.resolution_QVGA, R.string.resolution_QVGA_description, "QVGA");
    /**
     * Shares key "VGA" and 640x480 with VGA, which the static block registers after this one, so
     * getResolution("VGA") returns VGA rather than this second-camera entry.
     */
    public static Resolution VGA_Second = new Resolution(640, 480, R.string.resolution_VGA, R.string.resolution_VGA_2nd_description, "VGA");
    public static Resolution VGA = new Resolution(640, 480, R.string.resolution_VGA, R.string.resolution_VGA_description, "VGA");
    /**
     * Named "SXGA", which is not in the createEncodedPictureSize table, so its super size comes
     * from the area formula: 1280*960 = 1,228,800 pixels, below 1,500,000, times 0.3 gives
     * 368,640.
     */
    public static Resolution SXGA = new Resolution(1280, 960, R.string.resolution_SXGA, R.string.resolution_1m_description, "SXGA");
    public static Resolution Capture_720P_4_3 = new Resolution(960, 720, R.string.resolution_720P_4_3, R.string.resolution_07m_description, "Capture_720P_4_3");
    public static Resolution UXGA = new Resolution(1600, 1200, R.string.resolution_UXGA, R.string.resolution_2m_description, "UXGA");
    public static Resolution THREE_MEGA = new Resolution(2048, 1536, R.string.resolution_THREE_MEGA, R.string.resolution_3m_description, "THREE_MEGA");
    public static Resolution FOUR_MEGA = new Resolution(2304, 1728, R.string.resolution_FOUR_MEGA, R.string.resolution_4m_description, "FOUR_MEGA");
    public static Resolution FIVE_MEGA = new Resolution(2592, 1952, R.string.resolution_FIVE_MEGA, R.string.resolution_5m_description, "FIVE_MEGA");
    public static Resolution EIGHT_MEGA = new Resolution(3264, 2448, R.string.resolution_EIGHT_MEGA, R.string.resolution_8m_description, "EIGHT_MEGA");
    
    /**
     * Key names in the PHOTO_ratio_WxH form match entries in the createEncodedPictureSize table,
     * so this one gets the fixed figures 230000/160000/140000/70000.
     */
    public static Resolution PHOTO_4_3_960x720 = new Resolution(960, 720, R.string.resolution_photo_4_3_960x720, R.string.resolution_photo_4_3_960x720_description, "PHOTO_4_3_960x720", CameraMode.Photo, PhotoSizeMode.Regular);
    public static Resolution PHOTO_4_3_640x480 = new Resolution(640, 480, R.string.resolution_photo_4_3_640x480, R.string.resolution_photo_4_3_640x480_description, "PHOTO_4_3_640x480", CameraMode.Photo, PhotoSizeMode.Regular);
    
    public static Resolution SXGA_5_4 = new Resolution(1280, 1024, R.string.resolution_SXGA_5_4, R.string.resolution_1m_5_4_description, "SXGA_5_4");
    public static Resolution CONTACT_1_1_272x272 = new Resolution(272, 272, R.string.resolution_CONTACT_STYLE, R.string.resolution_contact_description, "CONTACT_1_1_272x272");
    public static Resolution CONTACT_1_1_360x360 = new Resolution(360, 360, R.string.resolution_CONTACT_STYLE, R.string.resolution_contact_description, "CONTACT_1_1_360x360");
    public static Resolution CONTACT_1_1_720x720 = new Resolution(720, 720, R.string.resolution_CONTACT_STYLE, R.string.resolution_contact_description, "CONTACT_1_1_720x720");
    /**
     * A 0x0 placeholder; its name is not in the size table, so the area formula gives a super size
     * of 0.
     */
    public static Resolution SQUARE_STYLE = new Resolution(0, 0, R.string.resolution_CONTACT_STYLE, R.string.resolution_contact_description, "SQUARE_STYLE");

    /**
     * The boolean constructor marks these entries as wide-ratio, while cameraMode is still Photo
     * and photoSizeMode stays null.
     */
    public static Resolution VGA_3_2 = new Resolution(640, 416, R.string.resolution_VGA_3_2, R.string.resolution_VGA_3_2_description, "VGA_3_2", true);
    public static Resolution SXGA_3_2 = new Resolution(1280, 848, R.string.resolution_SXGA_3_2, R.string.resolution_1m_3_2_description, "SXGA_3_2", true);
    public static Resolution UXGA_3_2 = new Resolution(1584, 1056, R.string.resolution_UXGA_3_2, R.string.resolution_2m_3_2_description, "UXGA_3_2", true);
    public static Resolution THREE_MEGA_3_2 = new Resolution(2048, 1360, R.string.resolution_THREE_MEGA_3_2, R.string.resolution_3m_3_2_description, "THREE_MEGA_3_2", true);
    public static Resolution FOUR_MEGA_3_2 = new Resolution(2304, 1536, R.string.resolution_FOUR_MEGA_3_2, R.string.resolution_4m_3_2_description, "FOUR_MEGA_3_2", true);
    public static Resolution FIVE_MEGA_3_2 = new Resolution(2592, 1728, R.string.resolution_FIVE_MEGA_3_2, R.string.resolution_5m_3_2_description, "FIVE_3_2", true);
    public static Resolution EIGHT_MEGA_3_2 = new Resolution(3264, 2176, R.string.resolution_EIGHT_MEGA_3_2, R.string.resolution_8m_3_2_description, "EIGHT_MEGA_3_2", true);

    public static Resolution VGA_5_3 = new Resolution(640, 384, R.string.resolution_VGA_5_3, R.string.resolution_VGA_5_3_description, "VGA_5_3", true);
    public static Resolution SXGA_5_3 = new Resolution(1280, 768, R.string.resolution_SXGA_5_3, R.string.resolution_1m_5_3_description, "SXGA_5_3", true);
    public static Resolution THREE_MEGA_5_3 = new Resolution(2048, 1216, R.string.resolution_THREE_MEGA_5_3, R.string.resolution_3m_5_3_description, "THREE_MEGA_5_3", true);
    public static Resolution FIVE_MEGA_5_3 = new Resolution(2592, 1552, R.string.resolution_FIVE_MEGA_5_3, R.string.resolution_5m_5_3_description, "FIVE_5_3", true);
    public static Resolution EIGHT_MEGA_5_3 = new Resolution(3264, 1952, R.string.resolution_EIGHT_MEGA_5_3, R.string.resolution_8m_5_3_description, "EIGHT_MEGA_5_3", true);

    public static Resolution VGA_16_9 = new Resolution(640, 368, R.string.resolution_VGA_16_9, R.string.resolution_VGA_16_9_description, "VGA_16_9", true);
    public static Resolution SXGA_16_9 = new Resolution(1280, 720, R.string.resolution_SXGA_16_9, R.string.resolution_1m_16_9_description, "SXGA_16_9", true);
    public static Resolution UXGA_16_9 = new Resolution(1600, 896, R.string.resolution_UXGA_16_9, R.string.resolution_2m_16_9_description, "UXGA_16_9", true);
    public static Resolution THREE_MEGA_16_9 = new Resolution(2048, 1152, R.string.resolution_THREE_MEGA_16_9, R.string.resolution_3m_16_9_description, "THREE_MEGA_16_9", true);
    public static Resolution FIVE_MEGA_16_9 = new Resolution(2592, 1456, R.string.resolution_FIVE_MEGA_16_9, R.string.resolution_5m_16_9_description, "FIVE_16_9", true);
    public static Resolution EIGHT_MEGA_16_9 = new Resolution(3264, 1840, R.string.resolution_EIGHT_MEGA_16_9, R.string.resolution_8m_16_9_description, "EIGHT_16_9", true);
    
    /**
     * Photo entries with an explicit PhotoSizeMode; the Wide and UltraWide groups differ only in
     * that mode value and their resources.
     */
    public static Resolution PHOTO_5_3_2048x1216 = new Resolution(2048, 1216, R.string.resolution_photo_5_3_2048x1216, R.string.resolution_photo_5_3_2048x1216_description, "PHOTO_5_3_2048x1216", CameraMode.Photo, PhotoSizeMode.Wide);
    public static Resolution PHOTO_5_3_1280x768 = new Resolution(1280, 768, R.string.resolution_photo_5_3_1280x768, R.string.resolution_photo_5_3_1280x768_description, "PHOTO_5_3_1280x768", CameraMode.Photo, PhotoSizeMode.Wide);
    public static Resolution PHOTO_16_9_2688x1520 = new Resolution(2688, 1520, R.string.resolution_photo_16_9_2688x1520, R.string.resolution_photo_16_9_2688x1520_description, "PHOTO_16_9_2688x1520", CameraMode.Photo, PhotoSizeMode.Wide);
    public static Resolution PHOTO_16_9_2048x1152 = new Resolution(2048, 1152, R.string.resolution_photo_16_9_2048x1152, R.string.resolution_photo_16_9_2048x1152_description, "PHOTO_16_9_2048x1152", CameraMode.Photo, PhotoSizeMode.Wide);
    public static Resolution PHOTO_16_9_1920x1088 = new Resolution(1920, 1088, R.string.resolution_photo_16_9_1920x1088, R.string.resolution_photo_16_9_1920x1088_description, "PHOTO_16_9_1920x1088", CameraMode.Photo, PhotoSizeMode.Wide);
    
    public static Resolution PHOTO_18_9_4032x2016 = new Resolution(4032, 2016, R.string.resolution_photo_18_9_4032x2016, R.string.resolution_photo_18_9_4032x2016_description, "PHOTO_18_9_4032x2016", CameraMode.Photo, PhotoSizeMode.UltraWide);
    public static Resolution PHOTO_18_9_3264x1632 = new Resolution(3264, 1632, R.string.resolution_photo_18_9_3264x1632, R.string.resolution_photo_18_9_3264x1632_description, "PHOTO_18_9_3264x1632", CameraMode.Photo, PhotoSizeMode.UltraWide);

    // Tablet
    public static Resolution Tablet_VGA_16_9 = new Resolution(640, 368, R.string.resolution_Tablet_VGA_16_9, R.string.resolution_Tablet_VGA_16_9_description, "Tablet_VGA_16_9", true);
    /**
     * Tablet entries reuse several dimensions across the 16:9 and 16:10 groups, for example
     * 640x368 and 1280x752, so only the key name tells them apart in equals and in the registry.
     */
    public static Resolution Tablet_SXGA_16_9 = new Resolution(1280, 752, R.string.resolution_Tablet_SXGA_16_9, R.string.resolution_Tablet_1m_16_9_description, "Tablet_SXGA_16_9", true);
    public static Resolution Tablet_FrontCam_SXGA_16_9 = new Resolution(1232, 720, R.string.resolution_Tablet_FrontCam_SXGA_16_9, R.string.resolution_Tablet_1m_16_9_description, "Tablet_FrontCam_SXGA_16_9", true);
    public static Resolution Tablet_THREE_MEGA_16_9 = new Resolution(2048, 1200, R.string.resolution_Tablet_THREE_MEGA_16_9, R.string.resolution_Tablet_3m_16_9_description, "Tablet_THREE_MEGA_16_9", true);
    public static Resolution Tablet_FIVE_MEGA_16_9 = new Resolution(2592, 1520, R.string.resolution_Tablet_FIVE_MEGA_16_9, R.string.resolution_Tablet_5m_16_9_description, "Tablet_FIVE_16_9", true);

    public static Resolution Tablet_VGA_16_10 = new Resolution(640, 368, R.string.resolution_Tablet_VGA_16_10, R.string.resolution_Tablet_VGA_16_10_description, "Tablet_VGA_16_10", true);
    public static Resolution Tablet_SXGA_16_10 = new Resolution(1280, 752, R.string.resolution_Tablet_SXGA_16_10, R.string.resolution_Tablet_1m_16_10_description, "Tablet_SXGA_16_10", true);
    public static Resolution Tablet_FrontCam_SXGA_16_10 = new Resolution(1232, 720, R.string.resolution_Tablet_FrontCam_SXGA_16_10, R.string.resolution_Tablet_FrontCam_1m_16_10_description, "Tablet_FrontCam_SXGA_16_10", true);
    public static Resolution Tablet_THREE_MEGA_16_10 = new Resolution(2048, 1200, R.string.resolution_Tablet_THREE_MEGA_16_10, R.string.resolution_Tablet_3m_16_10_description, "Tablet_THREE_MEGA_16_10", true);
    public static Resolution Tablet_FIVE_MEGA_16_10 = new Resolution(2592, 1520, R.string.resolution_Tablet_FIVE_MEGA_16_10, R.string.resolution_Tablet_5m_16_10_description, "Tablet_FIVE_16_10", true);
    public static Resolution Tablet_EIGHT_MEGA_16_10 = new Resolution(3264, 1920, R.string.resolution_Tablet_EIGHT_MEGA_16_10, R.string.resolution_Tablet_8m_16_10_description, "Tablet_EIGHT_16_10", true);

    //for 3D 
    public static Resolution Capture_1080P_3D = new Resolution(1920, 1088, R.string.resolution_Capture_1080P_3D, R.string.resolution_Capture_1080P_3D_description, "Capture_1080P_3D", true);
    public static Resolution Video_720P_3D = new Resolution(1280, 720, R.string.resolution_Video_720P_3D, R.string.resolution_Video_720P_3D_description, "Video_720P_3D", true);

    //for Sharp 5MP ISO
    public static Resolution SHARP_FIVE_MEGA = new Resolution(2560, 1920, R.string.resolution_SHARP_FIVE_MEGA, R.string.resolution_sharp_5m_description, "SHARP_FIVE_MEGA");
    /**
     * Like the other wide constructors, this one sets mbWideRatio and Photo mode; the key
     * "SHARP_FIVE_16_9" differs from the field name.
     */
    public static Resolution SHARP_FIVE_MEGA_16_9 = new Resolution(2560, 1440, R.string.resolution_SHARP_FIVE_MEGA_16_9, R.string.resolution_sharp_5m_16_9_description, "SHARP_FIVE_16_9", true);
    public static Resolution SHARP_FIVE_MEGA_5_3 = new Resolution(2560, 1536, R.string.resolution_SHARP_FIVE_MEGA_5_3, R.string.resolution_sharp_5m_5_3_description, "SHARP_FIVE_5_3", true);

    /**
     * Both 2592-wide 4:3 entries use the same name resource, but only the 2592x1952 key appears in
     * the size table; the 2592x1936 key falls back to the area formula.
     */
    public static Resolution PHOTO_4_3_2592x1936 = new Resolution(2592, 1936, R.string.resolution_photo_4_3_2592x1952, R.string.resolution_photo_4_3_2592x1936_description, "PHOTO_4_3_2592x1936");
    public static Resolution PHOTO_4_3_2592x1952 = new Resolution(2592, 1952, R.string.resolution_photo_4_3_2592x1952, R.string.resolution_photo_4_3_2592x1952_description, "PHOTO_4_3_2592x1952");

    /**
     * These small GIF sizes are Photo-mode Wide entries whose keys are absent from the size table,
     * so their super size is estimated: 320*208 = 66,560, times 0.3 gives 19,968.
     */
    public static Resolution SINA_CAMERA_GIF_3_2_320x208 = new Resolution(320, 208, R.string.resolution_photo_3_2_320x208, R.string.resolution_photo_3_2_320x208_description, "SINA_CAMERA_GIF_3_2_320x208", CameraMode.Photo, PhotoSizeMode.Wide);
    public static Resolution SINA_CAMERA_GIF_5_3_320x192 = new Resolution(320, 192, R.string.resolution_photo_5_3_320x192, R.string.resolution_photo_5_3_320x192_description, "SINA_CAMERA_GIF_5_3_320x192", CameraMode.Photo, PhotoSizeMode.Wide);
    public static Resolution SINA_CAMERA_GIF_16_9_320x184 = new Resolution(320, 184, R.string.resolution_photo_16_9_320x184, R.string.resolution_photo_16_9_320x184_description, "SINA_CAMERA_GIF_16_9_320x184", CameraMode.Photo, PhotoSizeMode.Wide);

    /**
     * Immutable set of four size figures, one per PictureQuality level, as filled in by
     * createEncodedPictureSize.
     */
    public static class EncodedPictureSize {

        public final long sizeSuper;

        public final long sizeFine;

        public final long sizeNormal;

        public final long sizeBasic;

        /**
         * Arguments go in descending quality order: super, fine, normal, basic.
         */
        public EncodedPictureSize(long superSize, long fineSize, long normalSize, long basicSize) {
            this.sizeSuper = superSize;
            this.sizeFine = fineSize;
            this.sizeNormal = normalSize;
            this.sizeBasic = basicSize;
        }

        /**
         * A null quality makes the switch throw NullPointerException before any case runs, because
         * Java switches on an enum call ordinal() on it.
         */
        public long getSize(PictureQuality quality) {
            switch (quality) {
                case Super:
                    return this.sizeSuper;
                case Fine:
                    return this.sizeFine;
                case Normal:
                    return this.sizeNormal;
                case Basic:
                    return this.sizeBasic;
                // Any quality value outside the four cases is logged and answered with the super
                // figure, the largest in most table rows.
                default:
                    LOG.E("Resolution", "EncodedPictureSize - invalid quality");
                    return this.sizeSuper;
            }
        }

    }

    /**
     * The remaining predicates all need CameraMode.Video, so a Photo entry with the same
     * dimensions, such as photo QVGA at 320x240, answers false.
     */
    public final boolean isMmsVideo() {
        return cameraMode == CameraMode.Video && width == 176 && height == 144;
    }

    public final boolean is720pVideo() {
        return cameraMode == CameraMode.Video && width == 1280 && height == 720;
    }

    /**
     * Accepts both 1080 and 1088 as full-HD heights, so Video_1080p, Video_1088p and
     * Video_1080p_Online all answer true.
     */
    public final boolean isFullHDVideo() {
        return cameraMode == CameraMode.Video && width == 1920 && (height == 1088 || height == 1080);
    }

    /**
     * Tests only the width, so any video size at least 3840 wide counts, for example 3840x2160 and
     * 3840x2176.
     */
    public final boolean is4K2KVideo() {
        return cameraMode == CameraMode.Video && width >= 3840;
    }

    public final boolean isQvgaVideo() {
        return cameraMode == CameraMode.Video && width == 320 && height == 240;
    }

    /**
     * Package-private dimensions that other classes in the package can read directly; equals,
     * compareTo and toString all use them.
     */
    int width = 0;
    int height = 0;
    int mNameResId = 0;
    int mDescriptionResId = 0;
    public final EncodedPictureSize encodedPictureSize;
    String mName;
    /**
     * Set only by the boolean constructors and copied by the category constructor; every other
     * constructor leaves it false.
     */
    boolean mbWideRatio = false;
    /**
     * Larger values sort earlier in compareTo; the constructors shown set it to 0 or copy it.
     */
    int mPriority = 0;
    public final CameraMode cameraMode;
    public final PhotoSizeMode photoSizeMode;
    /**
     * Null unless given to the category-taking constructors; while null,
     * getResolutionDescription(Context) falls back to "WxH" for photo sizes.
     */
    Category category;

    /**
     * Requires a non-null quality; the choice of figure is made by EncodedPictureSize.getSize.
     */
    public final long getEncodedPictureSize(PictureQuality quality) {
        return encodedPictureSize.getSize(quality);
    }

    /**
     * Legacy photo constructor: fixes the mode to Photo and leaves category, photoSizeMode and the
     * wide flag unset.
     */
    @Deprecated
    protected Resolution(int w, int h, int nameResId, int descriptionResId, String name) {
        this.width = w;
        this.height = h;
        this.mNameResId = nameResId;
        this.mDescriptionResId = descriptionResId;
        this.mName = name;
        this.mbWideRatio = false;
        this.mPriority = 0;
        this.cameraMode = CameraMode.Photo;
        this.category = null;
        this.photoSizeMode = null;
        this.encodedPictureSize = createEncodedPictureSize(mName, width, height);
    }
    /**
     * Does not touch mAllResolutions, so the static constants can use it before the registry field
     * is assigned.
     */
    public Resolution(int w, int h, int nameResId, int descriptionResId, String name, CameraMode mode, PhotoSizeMode wideMode) {
        this.width = w;
        this.height = h;
        this.mNameResId = nameResId;
        this.mDescriptionResId = descriptionResId;
        this.mName = name;
        this.cameraMode = mode;
        this.photoSizeMode = wideMode;
        this.mbWideRatio = false;
        this.encodedPictureSize = createEncodedPictureSize(mName, width, height);
    }

    /**
     * Looks up the key name first; dimensions are used only when no name in the chain matches, so
     * a 3264x2448 entry named "EIGHT_MEGA" gets the estimate, not the PHOTO_4_3_3264x2448 row. A
     * null name throws NullPointerException at the first equals call.
     */
    private static EncodedPictureSize createEncodedPictureSize(String name, int width, int height) {
        // Exact, case-sensitive string matches; keys built by the Context constructor have this
        // form, so sizes created at run time for listed dimensions pick up these rows.
        if (name.equals("PHOTO_1_1_3752x3752")) {
            return new EncodedPictureSize(2358946L, 1000000L, 900000L, 800000L);
        } else if (name.equals("PHOTO_1_1_3136x3136")) {
            return new EncodedPictureSize(1440491L, 1000000L, 900000L, 800000L);
        } else if (name.equals("PHOTO_1_1_3120x3120")) {
            return new EncodedPictureSize(1230000L, 1000000L, 900000L, 800000L);
        } else if (name.equals("PHOTO_1_1_2448x2448")) {
            return new EncodedPictureSize(1072000L, 288000L, 256000L, 144000L);
        } else if (name.equals("PHOTO_1_1_1952x1952")) {
            return new EncodedPictureSize(857600L, 230400L, 204800L, 115200L);
        } else if (name.equals("PHOTO_1_1_1536x1536")) {
            return new EncodedPictureSize(676000L, 181000L, 161000L, 90900L);
        } else if (name.equals("PHOTO_1_1_1520x1520")) {
            return new EncodedPictureSize(670000L, 180000L, 160000L, 90000L);
        } else if (name.equals("PHOTO_1_1_1088x1088")) {
            return new EncodedPictureSize(215000L, 200000L, 180000L, 130000L);
        } else if (name.equals("PHOTO_1_1_960x960")) {
            return new EncodedPictureSize(167000L, 155000L, 140000L, 101000L);                 
        } else if (name.equals("PHOTO_4_3_4208x3120")) {
            return new EncodedPictureSize(2200000L, 2000000L, 1180000L, 1180000L);
        } else if (name.equals("PHOTO_4_3_3264x2448")) {
            return new EncodedPictureSize(2000000L, 1180000L, 710000L, 710000L);
        } else if (name.equals("PHOTO_4_3_2592x1952")) {
            return new EncodedPictureSize(1550000L, 900000L, 680000L, 360000L);
        } else if (name.equals("PHOTO_4_3_2048x1536")) {
            return new EncodedPictureSize(830000L, 570000L, 400000L, 210000L);
        } else if (name.equals("PHOTO_4_3_2048x1520")) {
            return new EncodedPictureSize(820000L, 570000L, 400000L, 210000L);
        } else if (name.equals("PHOTO_4_3_1600x1200")) {
            return new EncodedPictureSize(750000L, 510000L, 370000L, 107000L);
        } else if (name.equals("PHOTO_4_3_1456x1088")) {
            return new EncodedPictureSize(410000L, 285000L, 195000L, 88000L);
        } else if (name.equals("PHOTO_4_3_1440x1088")) {
            return new EncodedPictureSize(400000L, 280000L, 190000L, 87000L);
        } else if (name.equals("PHOTO_4_3_1280x960")) {
            return new EncodedPictureSize(360000L, 230000L, 170000L, 84000L);
        } else if (name.equals("PHOTO_4_3_960x720")) {
            return new EncodedPictureSize(230000L, 160000L, 140000L, 70000L);
        }  else if (name.equals("PHOTO_4_3_640x480")) {
            return new EncodedPictureSize(180000L, 140000L, 130000L, 48000L);
        }  else if (name.equals("PHOTO_10_7_3840x2688")) {
            return new EncodedPictureSize(1724582L, 59000L, 34000L, 27000L);   
        }  else if (name.equals("PHOTO_10_7_5376x3752")) {
            return new EncodedPictureSize(3379982L, 59000L, 34000L, 27000L);                    	
        } else if (name.equals("PHOTO_5_3_3264x1952")) {
            return new EncodedPictureSize(1510000L, 930000L, 520000L, 520000L);
        } else if (name.equals("PHOTO_5_3_2592x1552")) {
            return new EncodedPictureSize(1340000L, 1030000L, 400000L, 250000L);
        } else if (name.equals("PHOTO_5_3_2048x1216")) {
            return new EncodedPictureSize(740000L, 330000L, 270000L, 210000L);
        } else if (name.equals("PHOTO_5_3_1280x768")) {
            return new EncodedPictureSize(250000L, 180000L, 160000L, 90000L);
        } else if (name.equals("PHOTO_5_3_640x384")) {
            return new EncodedPictureSize(110000L, 59000L, 34000L, 27000L);
        } else if (name.equals("PHOTO_16_9_5024x2848")) {
            return new EncodedPictureSize(2397628L, 1510000L, 930000L, 930000L);
        } else if (name.equals("PHOTO_16_9_4224x2368")) {
            return new EncodedPictureSize(1666311L, 1510000L, 930000L, 930000L);            
        } else if (name.equals("PHOTO_16_9_4208x2368")) {
            return new EncodedPictureSize(1660000L, 1510000L, 930000L, 930000L);            
        } else if (name.equals("PHOTO_16_9_3264x1840")) {
            return new EncodedPictureSize(1510000L, 930000L, 520000L, 520000L);
        } else if (name.equals("PHOTO_16_9_2688x1520")) {
            return new EncodedPictureSize(1430000L, 1030000L, 400000L, 250000L);
        } else if (name.equals("PHOTO_16_9_2592x1456")) {
            return new EncodedPictureSize(1340000L, 1030000L, 400000L, 250000L);
        } else if (name.equals("PHOTO_16_9_2048x1152")) {
            return new EncodedPictureSize(740000L, 330000L, 270000L, 210000L);
        } else if (name.equals("PHOTO_16_9_1920x1088")) {
            return new EncodedPictureSize(410000L, 300000L, 250000L, 140000L);
        } else if (name.equals("PHOTO_16_9_1600x896")) {
            return new EncodedPictureSize(500000L, 300000L, 250000L, 140000L);     
        } else if (name.equals("PHOTO_16_9_1456x828")) {
            return new EncodedPictureSize(410000L, 300000L, 250000L, 140000L);
        } else if (name.equals("PHOTO_16_9_1280x720")) {
            return new EncodedPictureSize(250000L, 180000L, 160000L, 90000L);
        } else if (name.equals("PHOTO_16_9_640x368")) {
            return new EncodedPictureSize(110000L, 59000L, 34000L, 27000L);            
        }

        // Unknown size: estimate the super-quality size from the pixel count
        int dpi = width * height;
        // Three bands by pixel count: below 1,500,000 scales by 0.3, up to 5,000,000 by 0.25,
        // above that by 0.2. For 2048x1536 the count is 3,145,728, which gives 786,432. For
        // 3264x2448 it is 7,990,272, which gives 1,598,054.
        if (dpi < 1500000) {
            dpi = (int) (dpi * 0.3f);
        } else if (dpi >= 1500000 && dpi < 5000000) {
            dpi = (int) (dpi * 0.25f);
        } else {
            dpi = (int) (dpi * 0.2f);
        }
         
        // Only the super figure is estimated; fine, normal and basic always take the fixed
        // fallback values 1030000, 400000 and 250000.
        return new EncodedPictureSize(dpi, 1030000L, 400000L, 250000L);
    }

    /**
     * Delegates with a null photoSizeMode, so video entries never carry a PhotoSizeMode.
     */
    public Resolution(int w, int h, int nameResId, int descriptionResId, String name, CameraMode mode) {
        this(w, h, nameResId, descriptionResId, name, mode, null);
    }

    /**
     * Copies every field of the source except category, which comes from the argument, and
     * recomputes the size figures from the same name and dimensions, so they match the source. The
     * copy is not registered.
     */
    public Resolution(Resolution resolution, Category category) {
        this.width = resolution.width;
        this.height = resolution.height;
        this.mNameResId = resolution.mNameResId;
        this.mDescriptionResId = resolution.mDescriptionResId;
        this.mName = resolution.mName;
        this.mbWideRatio = resolution.mbWideRatio;
        this.mPriority = resolution.mPriority;
        this.photoSizeMode = resolution.photoSizeMode;
        this.cameraMode = resolution.cameraMode;
        this.category = category;
        this.encodedPictureSize = createEncodedPictureSize(mName, width, height);
    }

    /**
     * Same as the five-argument legacy constructor except that it stores the wide-ratio flag.
     */
    @Deprecated
    protected Resolution(int w, int h, int nameResId, int descriptionResId, String name, boolean bWide) {
        this.width = w;
        this.height = h;
        this.mNameResId = nameResId;
        this.mDescriptionResId = descriptionResId;
        this.mName = name;
        this.mbWideRatio = bWide;
        this.mPriority = 0;
        this.cameraMode = CameraMode.Photo;
        this.category = null;
        this.photoSizeMode = null;
        this.encodedPictureSize = createEncodedPictureSize(mName, width, height);
    }

    /**
     * Builds the key name from the ratio and dimensions, finds the description resource by name
     * and registers itself. Because it locks mAllResolutions, it must not run during static
     * initialisation before that field is assigned.
     */
    public Resolution(Context context, int w, int h, CameraMode mode, PhotoSizeMode wideMode, Category category) {
        this.width = w;
        this.height = h;
        this.cameraMode = mode;
        this.photoSizeMode = wideMode;
        this.category = category;
        this.mNameResId = 0;
        this.mbWideRatio = false;
        // The ratio class decides the name prefix. For 4032x2016 classed as Ratio_18x9 the key
        // becomes "PHOTO_18_9_4032x2016" and the resource name
        // "resolution_photo_18_9_4032x2016_description".
        AspectRatio aspectRatio = AspectRatio.getAspectRatio(w, h);
        StringBuffer strNameBuffer = new StringBuffer();
        StringBuffer strDescriptionResBuffer = new StringBuffer();
        strNameBuffer.append("PHOTO_");
        strDescriptionResBuffer.append("resolution_photo_");
        switch (aspectRatio) {
            case Ratio_1x1:
                strNameBuffer.append("1_1_");
                strDescriptionResBuffer.append("1_1_");
                break;
            // 5:4 and 16:10 add no ratio segment, so a 16:10 size of 1280x800 would be named
            // "PHOTO_1280x800".
            case Ratio_5x4:
                break;
            case Ratio_4x3:
                strNameBuffer.append("4_3_");
                strDescriptionResBuffer.append("4_3_");
                break;
            case Ratio_10x7:
                strNameBuffer.append("10_7_");
                strDescriptionResBuffer.append("10_7_");
                break;
            case Ratio_5x3:
                strNameBuffer.append("5_3_");
                strDescriptionResBuffer.append("5_3_");
                break;
            case Ratio_16x10:
                break;
            case Ratio_16x9:
                strNameBuffer.append("16_9_");
                strDescriptionResBuffer.append("16_9_");
                break;
            case Ratio_18x9:
                strNameBuffer.append("18_9_");
                strDescriptionResBuffer.append("18_9_");
                break;
        }

        // The same dimensions end both strings, so the key name and the description resource name
        // stay in step.
        strNameBuffer.append(w).append("x").append(h);
        strDescriptionResBuffer.append(w).append("x").append(h).append("_description");
        LOG.V("Resolution", "name is ", strNameBuffer);
        // Resources.getIdentifier returns 0 when no string has that name, and
        // getResolutionDescription(Context) then yields "" for Video mode.
        mDescriptionResId = context.getResources().getIdentifier(strDescriptionResBuffer.toString(), "string", "com.htc.camera2");
        this.mName = strNameBuffer.toString();
        this.encodedPictureSize = createEncodedPictureSize(mName, width, height);
        // A later instance with the same key replaces the earlier one in the registry.
        if (this.mName != null) {
            synchronized (mAllResolutions) {
                mAllResolutions.put(this.mName, this);
            }
        }
    }

    /**
     * Registers under getKeyName(), replacing any entry with that key; a null name is skipped, and
     * a null argument throws NullPointerException.
     */
    public static void addResolutionToResolutionStorage(Resolution resolution) {
        String keyName = resolution.getKeyName();
        if (keyName != null) {
            synchronized (mAllResolutions) {
                mAllResolutions.put(keyName, resolution);
            }
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getResolutionDescription() {
        return this.mDescriptionResId;
    }

    /**
     * Logs a warning and returns 0 when no category is set; callers treat 0 as no label.
     */
    public int getResolutionCategoryResId() {
        int resId = 0;
        if (this.category == null) {
            LOG.W("Resolution", "getResolutionTypeResId() - type == null , return 0.");
        } else {
            switch (this.category) {
                case Large:
                    resId = R.string.resolution_category_large;
                    break;
                case Medium:
                    resId = R.string.resolution_category_medium;
                    break;
                case Small:
                    resId = R.string.resolution_category_small;
                    break;
            }
        }
        return resId;
    }

    /**
     * Returns "" for any ratio not listed here, so callers should handle an empty string.
     */
    public String getResolutionScreenRatioDescription() {
        String strScreenRatio = "";
        AspectRatio aspectRatio = AspectRatio.getAspectRatio(this.width, this.height);
        switch (aspectRatio) {
            case Ratio_5x4:
                strScreenRatio = "5:4";
                break;
            case Ratio_10x7:
                strScreenRatio = "10:7";
                break;
            case Ratio_16x10:
                strScreenRatio = "16:10";
                break;
            case Ratio_18x9:
                strScreenRatio = "18:9";
                break;
            case Ratio_16x9:
                strScreenRatio = "16:9";
                break;
            case Ratio_5x3:
                strScreenRatio = "5:3";
                break;
            case Ratio_4x3:
                strScreenRatio = "4:3";
                break;
            case Ratio_1x1:
                strScreenRatio = "1:1";
                break;
        }
        return strScreenRatio;
    }

    /**
     * Returns "" for a null context. Photo mode prefers the category label and otherwise gives
     * plain "WxH", for example "1280x960". Video mode uses the description resource, or "" when
     * its id is 0.
     */
    public String getResolutionDescription(Context context) {
        String descrption = "";
        if (context == null)
            return descrption;
        switch (this.cameraMode) {
            case Photo:
                // getResolutionCategoryResId runs twice here, so a missing category logs its
                // warning each time.
                if (getResolutionCategoryResId() != 0) {
                    descrption = context.getString(getResolutionCategoryResId());
                } else {
                    descrption = this.width + "x" + this.height;
                }
                break;
            case Video:
                if (getResolutionDescription() != 0) {
                    descrption = context.getString(getResolutionDescription());
                }
                break;
        }
        return descrption;
    }

    /**
     * For a size classed as Ratio_4x3 at 1280x960 this gives "(4:3 | 1280 x 960)". An unmatched
     * ratio leaves the part before the bar empty.
     */
    public String getPhotoMenuItemSummary(Context context) {
        return "(" + this.getResolutionScreenRatioDescription() + " | " + this.width + " x " + this.height + ")";
    }
    
    public String getKeyName() {
        return this.mName;
    }
    
    @Override
    public String toString() {
        return this.mName + "(" + this.width + "x" + this.height + ")";
    }

    /**
     * Equal means same width, height and key name, with cameraMode ignored, so Video_QVGA,
     * Video_QVGA_Service and photo QVGA, all "QVGA" at 320x240, are mutually equal.
     */
    @Override
    public boolean equals(Object object) {
        if (object != null) {
            Resolution res = (Resolution)object;
            return this.width == res.width && this.height == res.height && this.mName.equals(res.mName);
        }
        
        return false;
    }
    
    /**
     * Null keys and unregistered keys both give null.
     */
    public static Resolution getResolution(String key) {
        if (key != null) {
            synchronized (mAllResolutions) {
                return mAllResolutions.get(key);
            }
        } else {
            return null;
        }

    }

    @Override
    public int compareTo(Resolution another) {
        if (this.mPriority != another.mPriority) {
            // Higher priority comes first: 5 against 0 gives -5, so the priority-5 size sorts
            // ahead.
            return another.mPriority - this.mPriority;
        } else {
            // Area in int; for SXGA (1,228,800) against Capture_720P_4_3 (691,200) v is 537,600,
            // so SXGA sorts after.
            int a = this.width * this.height;
            int b = another.width * another.height;

            int v = a - b;
            // Equal areas fall back to width, so 1280x720 sorts after 960x960 (921,600 each) by a
            // difference of 320.
            if (v == 0) {
                v = this.width - another.width;
            }

            return v;
        }
    }
    
    /**
     * Static fields initialise in text order, so this table is still null while the constants
     * above are built; only constructors that leave it alone may be used there.
     */
    private static final Hashtable<String, Resolution> mAllResolutions = new Hashtable<String, Resolution>();
    
    static {
        // Collected in a list first, then put into the table in list order, so for shared keys the
        // last entry wins.
        ArrayList<Resolution> resolutions = new ArrayList<Resolution>();
        
        resolutions.add(Video_3840x2160);
        resolutions.add(Video_3840x2176);
        resolutions.add(Video_1080p);
        resolutions.add(Video_720p);
        resolutions.add(Video_QHD);
        resolutions.add(Video_WVGA);
        resolutions.add(Video_HVGA);
        resolutions.add(Video_VGA);
        resolutions.add(Video_HVGA480);
        resolutions.add(Video_QVGA);
        resolutions.add(Video_QCIF);
        resolutions.add(Video_720p_Online);
        resolutions.add(Video_VGA_Online);
        resolutions.add(Video_1080p_Online);
        //Service Mode
        resolutions.add(Video_QVGA_Service);
        // After this, "QVGA" and "QCIF" both map to the service-mode entries, until QVGA below
        // takes the "QVGA" key again.
        resolutions.add(Video_QCIF_Service);
        //Camera
        resolutions.add(QVGA);
        // Only the constants listed in this block are registered at load. The others reach
        // getResolution only through addResolutionToResolutionStorage or the Context constructor.
        resolutions.add(VGA_Second);
        resolutions.add(VGA);
        resolutions.add(Capture_720P_4_3);
        resolutions.add(SXGA);
        resolutions.add(UXGA);
        resolutions.add(THREE_MEGA);
        resolutions.add(FOUR_MEGA);
        resolutions.add(FIVE_MEGA);
        resolutions.add(EIGHT_MEGA);
        resolutions.add(SXGA_5_4);
        resolutions.add(CONTACT_1_1_272x272);
        //3:2
        resolutions.add(VGA_3_2);
        resolutions.add(SXGA_3_2);
        resolutions.add(UXGA_3_2);
        resolutions.add(THREE_MEGA_3_2);
        resolutions.add(FOUR_MEGA_3_2);
        resolutions.add(FIVE_MEGA_3_2);
        resolutions.add(EIGHT_MEGA_3_2);
        //5:3
        resolutions.add(VGA_5_3);
        resolutions.add(SXGA_5_3);
        resolutions.add(THREE_MEGA_5_3);
        resolutions.add(FIVE_MEGA_5_3);
        resolutions.add(EIGHT_MEGA_5_3);
        //16:9
        resolutions.add(VGA_16_9);
        resolutions.add(SXGA_16_9);
        resolutions.add(UXGA_16_9);
        resolutions.add(THREE_MEGA_16_9);
        resolutions.add(FIVE_MEGA_16_9);
        resolutions.add(EIGHT_MEGA_16_9);
        
        //Tablet
        resolutions.add(Tablet_VGA_16_9);
        resolutions.add(Tablet_SXGA_16_9);   
        resolutions.add(Tablet_FrontCam_SXGA_16_9);     	        
        resolutions.add(Tablet_THREE_MEGA_16_9);
        resolutions.add(Tablet_FIVE_MEGA_16_9);        
        
        resolutions.add(Tablet_VGA_16_10);
        resolutions.add(Tablet_SXGA_16_10);
        resolutions.add(Tablet_FrontCam_SXGA_16_10); 
        resolutions.add(Tablet_THREE_MEGA_16_10);
        resolutions.add(Tablet_FIVE_MEGA_16_10);        
        resolutions.add(Tablet_EIGHT_MEGA_16_10);
    
        //3D
        resolutions.add(Capture_1080P_3D);
        resolutions.add(Video_720P_3D);

        //Sharp 5MP ISO
        resolutions.add(SHARP_FIVE_MEGA);
        resolutions.add(SHARP_FIVE_MEGA_16_9);
        resolutions.add(SHARP_FIVE_MEGA_5_3); 
        
        // Runs during class initialisation, so it fills the table without taking its lock. Entries
        // with a null key are skipped, and a repeated key replaces the earlier entry.
        for (Resolution resolution : resolutions) {
            String key = resolution.getKeyName();
            if (key != null) {
                mAllResolutions.put(key, resolution);
            }
        }
    }

}
