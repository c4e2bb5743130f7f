/*
 * Reports camera usage statistics through HtcUPManager when a broadcast with the MEDIACOUNT action
 * arrives. The statistics are read from nineteen default shared preferences that hold delimited
 * strings. Each preference is read with the literal "null" as its default, and its section runs
 * only when the string is neither "null" nor empty. Each section parses its own format into
 * columns and writes one or more records under the app name "com.htc.camera2". Every section has
 * its own try/catch, so a malformed history is logged and the remaining sections still run. All
 * nineteen preferences are then reset to empty, including any whose report failed or was skipped,
 * so nothing is retried.
 */
package com.htc.camera2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.htc.lib1.upm.HtcUPManager;

import java.util.ArrayList;

public class AlarmIntentReceiver extends BroadcastReceiver{
    private String TAG = "AlarmIntentReceiver";
    @Override
    public void onReceive(Context context, Intent intent){
        LOG.V(TAG, "onReceive()");
        String action = intent.getAction();

        // Only this action is handled; any other action only logs a warning and leaves the stored
        // histories untouched.
        if ("com.htc.camera2.MEDIACOUNT".equals(action)) {
            // Each history falls back to the string "null" when absent, so a missing key and a
            // stored "null" are both skipped by the checks below.
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            //Photo-mode setting
            String photo_settings = preferences.getString(
                    "pref_bi_photo_mode_setting_snap_history", "null");
            //Video setting
            String video_settings = preferences.getString(
                    "pref_bi_video_setting_recording_history", "null");
            //Continuous burst
            String continuousburst_count = preferences.getString(
                    "pref_bi_continuousburst_history", "null");
            //Shoot in video
            String in_video_capture_count = preferences.getString(
                    "pref_bi_in_video_capture_history", "null");
            //Launch gallery count
            String launch_gallery_count = preferences.getString(
                    "pref_bi_launch_gallery_history", "null");
            //Swipe camera count
            String swipe_camera_count = preferences.getString(
                    "pref_bi_swipe_camera_history", "null");
            //Zoe file enabled count
            String zoe_file_enabled_count = preferences.getString(
                    "pref_bi_zoe_file_enabled_history", "null");
            //Launch mode from gridview count
            String launch_mode_from_gridview = preferences.getString(
                    "pref_bi_launch_mode_from_gridview_history", "null");
            //Custom camera amount
            String custom_camera_amount = preferences.getString(
                    "pref_bi_customized_camera_count", "null");
            //Split capture photo count
            String split_photo_count = preferences.getString(
                    "pref_bi_splitcapture_photo_history", "null");
            //Split capture video count
            String split_video_count = preferences.getString(
                    "pref_bi_splitcapture_video_history", "null");
            //MainCam Video duration
            String maincam_video_duration = preferences.getString(
                    "pref_bi_maincam_video_duration", "null");
            //Front-Cam Video duration
            String frontcam_video_duration = preferences.getString(
                    "pref_bi_frontcam_video_duration", "null");
            //Synchronized Video duration
            String synchronized_video_duration = preferences.getString(
                    "pref_bi_synchronized_video_duration", "null");
            //Crop me in video duration
            String cropmein_video_duration = preferences.getString(
                    "pref_bi_cropmein_video_duration", "null");
            //Shopping camera amount
            String shopping_camera_amount = preferences.getString(
                    "pref_shopping_camera_history", "null");
            //Main-cam and Front-cam toggle count
            String main_front_cam_toggle_count = preferences.getString(
                    "pref_main_front_cam_toggle_history", "null");
            //Launch Performance info
            String launch_performance_info = preferences.getString(
                    "pref_bi_launch_performance_info_history", "null");
            //Selfie panorama capture failure info
            String selfie_panorama_capture_failure = preferences.getString(
                    "pref_bi_selfie_panorama_capture_failure_info", "null");

            // Scratch lists shared by several sections. Each section that fills them clears them
            // on both the success path and in its catch, so leftovers cannot skew the next
            // section's size checks.
            ArrayList<String> keyArray = new ArrayList<String>();
            ArrayList<String> valueArray = new ArrayList<String>();
            // Column names for one photo record, 35 in total. The first column is the count, which
            // matches the parse order below: the value after '=' is added before the
            // colon-separated settings. Each entry therefore needs exactly 34 settings to be
            // written.
            String[] photoSettingsKeyArray = {
                    "count",
                    "camera_sensor",
                    "scene",
                    "effect",
                    "smile_capture",
                    "exposure",
                    "contrast",
                    "saturation",
                    "sharpness",
                    "resolution",
                    "continuousburst_enabled",
                    "continuousburst_auto_review",
                    "review_duration",
                    "self_timer",
                    "geo_tag",
                    "auto_upload",
                    "face_detection",
                    "make_up_level",
                    "tap_to_capture",
                    "shutter_sound",
                    "grid",
                    "ISO",
                    "white_balance",
                    "storage",
                    "flash_light",
                    "save_mirror_image",
                    "mode",
                    "photobooth",
                    "voice_capture",
                    "auto_capture",
                    "manual_custom_scene",
                    "selfiepanorama_capturetype",
                    "orientation",
                    "touch_autoexposure",
                    "auto_selfie"
            };

            // Ten video columns: the count first, then nine settings, in the same layout as the
            // photo entries.
            String[] videoSettingsKeyArray = {
                    "count",
                    "camera_sensor",
                    "effect",
                    "slow_motion",
                    "video_quality",
                    "review_duration",
                    "video_stabilization",
                    "video_scene",
                    "mode",
                    "hd_audio"
            };

            // Two positional columns; the stored value must hold exactly two comma-separated
            // counts.
            String[] swipeCameraKeyArray = {
                    "switch_from_menu",
                    "switch_from_sliding"
            };
            // Seventeen positional columns for per-mode launch counts. A shorter stored list is
            // padded with zeros below.
            String[] launchModeFromGridviewKeyArray = {
                    "customization",
                    "photo",
                    "video",
                    "zoe",
                    "selfie",
                    "dual_capture",
                    "panorama",
                    "crop_me_in",
                    "split_capture",
                    "photo_booth",
                    "ufocus",
                    "sweep_panorama",
                    "shopping_camera",
                    "pro",
                    "hyperlapse",
                    "slow_motion",
                    "slefie_panorama"
            };
            // Each comma-separated entry must split on ':' into exactly these three values, in
            // this order.
            String[] launchPerformanceInfoKeyArray = {
                    "timestamp",
                    "launch_time_duration",
                    "battery_temperature"
            };
            // Ten columns filled from a single colon-separated record, not from a comma list.
            String[] selfiePanoramaCaptureFailureInfoKeyArray = {
                    "wide_error_toofar1",
                    "wide_error_toofar2",
                    "wide_warning_toofar",
                    "wide_warning_toofast",
                    "wide_align_failure",
                    "widest_error_toofar1",
                    "widest_error_toofar2",
                    "widest_warning_toofar",
                    "widest_warning_toofast",
                    "widest_align_failure"
            };

            if (!photo_settings.equals("null") && !photo_settings.equals("")) {
                try {
                    HtcUPManager hum = HtcUPManager.getInstance(context);
                    // Each comma-separated entry becomes a separate photo_settings record.
                    String[] photoSettingsArray = photo_settings.split(",");
                    for (String s:photoSettingsArray) {
                        // Example: the entry "a:b:...=5" gives split_array ["a:b:...", "5"], so
                        // valueArray becomes ["5", "a", "b", ...], with "5" under "count" and "a"
                        // under "camera_sensor".
                        String[] split_array = s.split("=");
                        String[] key_split = split_array[0].split(":");
                        // An entry without '=' throws an index exception here. The catch then
                        // drops this entry and every later photo entry.
                        valueArray.add(split_array[1]);
                        for (String key:key_split) {
                            valueArray.add(key);
                        }
                        // An entry with the wrong number of settings is skipped with a warning
                        // rather than written with misaligned columns, and the loop moves on to
                        // the next entry.
                        if (photoSettingsKeyArray.length == valueArray.size()) {
                            hum.write("com.htc.camera2", "photo_settings",
                            null, photoSettingsKeyArray,
                            valueArray.toArray(new String[valueArray.size()]));
                        } else {
                            LOG.W(TAG,"photo_settings BI report format not matching");
                        }
                        // Cleared after every entry so the next record's size check starts from
                        // zero.
                        valueArray.clear();
                    }
                }
                catch (Throwable t) {
                    LOG.E(TAG, "HtcUPManager write photo_settings BI report failed", t);
                    valueArray.clear();
                }
            }
            if (!video_settings.equals("null") && !video_settings.equals("")) {
                try {
                    HtcUPManager hum = HtcUPManager.getInstance(context);
                    // Same entry layout as the photo history ("settings=count"), checked against
                    // the ten video columns.
                    String[] videoSettingsArray = video_settings.split(",");
                    for (String s:videoSettingsArray) {
                        String[] split_array = s.split("=");
                        String[] key_split = split_array[0].split(":");
                        valueArray.add(split_array[1]);
                        for (String key:key_split) {
                            valueArray.add(key);
                        }
                        if (videoSettingsKeyArray.length == valueArray.size()) {
                            hum.write("com.htc.camera2", "video_settings",
                            null, videoSettingsKeyArray,
                            valueArray.toArray(new String[valueArray.size()]));
                        } else {
                            LOG.W(TAG,"video_settings BI report format not matching");
                        }
                        // Reset per entry, as in the photo loop.
                        valueArray.clear();
                    }
                }
                catch (Throwable t) {
                    LOG.E(TAG, "HtcUPManager write video_settings BI report failed", t);
                    valueArray.clear();
                }
            }
            if (!continuousburst_count.equals("null") && !continuousburst_count.equals("")) {
                try {
                    HtcUPManager hum = HtcUPManager.getInstance(context);
                    String[] continuousburst_count_array =
                            continuousburst_count.split(",");
                    // Each comma-separated number is written as its own single-field record. For
                    // example, "3,5" writes two records, 3 and then 5. A non-numeric item throws
                    // and skips every item after it.
                    for (String s:continuousburst_count_array) {
                        hum.write("com.htc.camera2",
                                "continuousburst_count", null, "continuousburst_count",
                                Integer.parseInt(s));
                    }
                }
                catch (Throwable t) {
                    LOG.E(TAG, "HtcUPManager write continuousburst_count BI report failed", t);
                }
            }
            if (!in_video_capture_count.equals("null") && !in_video_capture_count.equals("")) {
                try {
                    HtcUPManager hum = HtcUPManager.getInstance(context);
                    String[] in_video_capture_count_array =
                    in_video_capture_count.split(",");
                    // Same one-record-per-number scheme as the burst counts above.
                    for ( String s : in_video_capture_count_array) {
                        hum.write("com.htc.camera2",
                               "in_video_capture_count", null, "in_video_capture_count",
                               Integer.parseInt(s));
                    }
                }
                catch (Throwable t) {
                    LOG.E(TAG, "HtcUPManager write in_video_capture_count BI report failed", t);
                }
            }
            // A single integer, not a list; a value such as "4,2" fails to parse and is only
            // logged.
            if (!launch_gallery_count.equals("null") && !launch_gallery_count.equals("")) {
                try {
                    HtcUPManager hum = HtcUPManager.getInstance(context);
                    hum.write("com.htc.camera2",
                            "launch_gallery_count", null, "launch_gallery_count",
                            Integer.parseInt(launch_gallery_count));
                }
                catch (Throwable t) {
                    LOG.E(TAG, "HtcUPManager write launch_gallery_count BI report failed", t);
                }
            }
            if (!swipe_camera_count.equals("null") && !swipe_camera_count.equals("")) {
                try {
                    HtcUPManager hum = HtcUPManager.getInstance(context);
                    String[] swipe_camera_count_array = swipe_camera_count.split(",");
                    // The values are written as strings by position. For example, "2,7" gives
                    // switch_from_menu=2 and switch_from_sliding=7; any other count logs a
                    // warning.
                    if (swipeCameraKeyArray.length == swipe_camera_count_array.length) {
                        hum.write("com.htc.camera2",
                        "swipe_camera_count", null, swipeCameraKeyArray,
                        swipe_camera_count_array);
                    } else {
                        LOG.W(TAG,"swipe_camera_count BI report format not matching");
                    }
                }
                catch (Throwable t) {
                    LOG.E(TAG, "HtcUPManager write swipe_camera_count BI report failed", t);
                }
            }
            if (!zoe_file_enabled_count.equals("null") && !zoe_file_enabled_count.equals("")) {
                try {
                    HtcUPManager hum = HtcUPManager.getInstance(context);
                    String[] zoe_file_enabled_count_array = zoe_file_enabled_count.split(",");
                    // Keys are taken from the data, not from a fixed array. For example, "a=1,b=0"
                    // yields keys [a, b] and values [1, 0], written as one record.
                    for (String s:zoe_file_enabled_count_array) {
                        String[] split_array = s.split("=");
                        keyArray.add(split_array[0]);
                        valueArray.add(split_array[1]);
                    }
                    if (keyArray.size() == valueArray.size()) {
                        hum.write("com.htc.camera2", "zoe_file_enabled",
                        null, keyArray.toArray(new String[keyArray.size()]),
                        valueArray.toArray(new String[valueArray.size()]));
                    } else {
                        LOG.W(TAG,"zoe_file_enabled BI report format not matching");
                    }
                    // Both shared lists are emptied before the next section reuses them.
                    keyArray.clear();
                    valueArray.clear();
                }
                catch (Throwable t) {
                    LOG.E(TAG, "HtcUPManager write zoe_file_enabled_count BI report failed", t);
                    keyArray.clear();
                    valueArray.clear();
                }
            }
            if (!launch_mode_from_gridview.equals("null") &&
                    !launch_mode_from_gridview.equals("")) {
                try {
                    HtcUPManager hum = HtcUPManager.getInstance(context);
                    String[] launch_mode_from_gridview_array =
                    launch_mode_from_gridview.split(",");
                    // Counts are positional: the first value goes to "customization", the second
                    // to "photo", and so on.
                    for (String s:launch_mode_from_gridview_array) {
                        valueArray.add(s);
                    }
                    // Pad missing trailing modes with zero counts
                    if (launchModeFromGridviewKeyArray.length > valueArray.size()) {
                        // Example: a stored list of 14 counts gets three "0" entries appended to
                        // reach 17. A list longer than 17 is not trimmed and falls to the warning
                        // below.
                        int diff = launchModeFromGridviewKeyArray.length - valueArray.size();
                        for (int i = 0; i < diff; i++) {
                            valueArray.add("0");
                        }
                    }

                    if (launchModeFromGridviewKeyArray.length == valueArray.size()) {
                        hum.write("com.htc.camera2",
                            "launch_mode_from_gridview", null, launchModeFromGridviewKeyArray,
                            valueArray.toArray(new String[valueArray.size()]));
                    } else {
                        LOG.W(TAG,"launch_mode_from_gridview BI report format not matching");
                    }
                    valueArray.clear();
                }
                catch (Throwable t) {
                    LOG.E(TAG, "HtcUPManager write launch_mode_from_gridview BI report failed", t);
                    valueArray.clear();
                }
            }
            // A single integer, written under its own name as a one-field record.
            if (!custom_camera_amount.equals("null") && !custom_camera_amount.equals("")) {
                try {
                    HtcUPManager hum = HtcUPManager.getInstance(context);
                    hum.write("com.htc.camera2",
                            "custom_camera_amount", null, "custom_camera_amount",
                            Integer.parseInt(custom_camera_amount));
                }
                catch (Throwable t) {
                    LOG.E(TAG, "HtcUPManager write custom_camera_amount BI report failed", t);
                }
            }
            if (!split_photo_count.equals("null") && !split_photo_count.equals("")) {
                try {
                    HtcUPManager hum = HtcUPManager.getInstance(context);
                    // Expected layout is "main,front:key=value,key=value". For example,
                    // "4,1:x=2,y=3" gives keys [main_cam, front_cam, x, y] and values [4, 1, 2,
                    // 3].
                    String[] split_photo_count_array = split_photo_count.split(":");
                    // A missing ':' or a single sensor count throws an index exception here, which
                    // is logged; the shared lists are then cleared in the catch.
                    String[] cameraSensorSplit = split_photo_count_array[0].split(",");
                    keyArray.add("main_cam");
                    keyArray.add("front_cam");
                    valueArray.add(cameraSensorSplit[0]);
                    valueArray.add(cameraSensorSplit[1]);
                    String[] bodySplit = split_photo_count_array[1].split(",");
                    for (String s:bodySplit) {
                        String[] bodySplitArr = s.split("=");
                        keyArray.add(bodySplitArr[0]);
                        valueArray.add(bodySplitArr[1]);
                    }
                    if (keyArray.size() == valueArray.size()) {
                        hum.write("com.htc.camera2", "split_photo_count",
                        null, keyArray.toArray(new String[keyArray.size()]),
                        valueArray.toArray(new String[valueArray.size()]));
                    } else {
                        LOG.W(TAG,"split_photo_count BI report format not matching");
                    }
                    keyArray.clear();
                    valueArray.clear();
                }
                catch (Throwable t) {
                    LOG.E(TAG, "HtcUPManager write split_photo_count BI report failed", t);
                    keyArray.clear();
                    valueArray.clear();
                }
            }
            if (!split_video_count.equals("null") && !split_video_count.equals("")) {
                try {
                    HtcUPManager hum = HtcUPManager.getInstance(context);
                    // Same "main,front:key=value,..." layout as the split photo history, reported
                    // under the video name.
                    String[] split_video_count_array = split_video_count.split(":");
                    String[] cameraSensorSplit = split_video_count_array[0].split(",");
                    keyArray.add("main_cam");
                    keyArray.add("front_cam");
                    valueArray.add(cameraSensorSplit[0]);
                    valueArray.add(cameraSensorSplit[1]);
                    String[] bodySplit = split_video_count_array[1].split(",");
                    for (String s:bodySplit) {
                        String[] bodySplitArr = s.split("=");
                        keyArray.add(bodySplitArr[0]);
                        valueArray.add(bodySplitArr[1]);
                    }
                    if (keyArray.size() == valueArray.size()) {
                        hum.write("com.htc.camera2", "split_video_count",
                        null, keyArray.toArray(new String[keyArray.size()]),
                        valueArray.toArray(new String[valueArray.size()]));
                    } else {
                        LOG.W(TAG,"split_video_count BI report format not matching");
                    }
                    keyArray.clear();
                    valueArray.clear();
                }
                catch (Throwable t) {
                    LOG.E(TAG, "HtcUPManager write split_video_count BI report failed", t);
                    keyArray.clear();
                    valueArray.clear();
                }
            }
            if (!maincam_video_duration.equals("null") && !maincam_video_duration.equals("")) {
                try {
                    HtcUPManager hum = HtcUPManager.getInstance(context);
                    // Each name=number pair becomes its own record, keyed by the name with an
                    // integer value. For example, "a=30,b=12" writes two records.
                    String[] maincam_video_duration_array = maincam_video_duration.split(",");
                    for (String s:maincam_video_duration_array) {
                        String[] maincam_video_duration_array_split = s.split("=");
                        hum.write("com.htc.camera2",
                        "maincam_video_duration", null, maincam_video_duration_array_split[0],
                        Integer.parseInt(maincam_video_duration_array_split[1]));
                    }
                }
                catch (Throwable t) {
                    LOG.E(TAG, "HtcUPManager write maincam_video_duration BI report failed", t);
                }
            }
            if (!frontcam_video_duration.equals("null") && !frontcam_video_duration.equals("")) {
                try {
                    HtcUPManager hum = HtcUPManager.getInstance(context);
                    // Same name=number scheme as the main camera durations.
                    String[] frontcam_video_duration_array = frontcam_video_duration.split(",");
                    for (String s:frontcam_video_duration_array) {
                        String[] frontcam_video_duration_array_split = s.split("=");
                        hum.write("com.htc.camera2",
                        "frontcam_video_duration", null, frontcam_video_duration_array_split[0],
                        Integer.parseInt(frontcam_video_duration_array_split[1]));
                    }
                }
                catch (Throwable t) {
                    LOG.E(TAG, "HtcUPManager write frontcam_video_duration BI report failed", t);
                }
            }
            if (!synchronized_video_duration.equals("null") &&
             !synchronized_video_duration.equals("")) {
                try {
                    HtcUPManager hum = HtcUPManager.getInstance(context);
                    // Same name=number scheme, one record per pair.
                    String[] synchronized_video_duration_array =
                    synchronized_video_duration.split(",");
                    for (String s:synchronized_video_duration_array) {
                        String[] synchronized_duration_array_split = s.split("=");
                        hum.write("com.htc.camera2",
                        "synchronized_video_duration", null, synchronized_duration_array_split[0],
                        Integer.parseInt(synchronized_duration_array_split[1]));
                    }
                }
                catch (Throwable t) {
                    LOG.E(TAG, "HtcUPManager write synchronized_video_duration BI report failed",
                     t);
                }
            }
            if (!cropmein_video_duration.equals("null") && !cropmein_video_duration.equals("")) {
                try {
                    HtcUPManager hum = HtcUPManager.getInstance(context);
                    // Same name=number scheme, one record per pair.
                    String[] cropmein_video_duration_array =
                    cropmein_video_duration.split(",");
                    for (String s:cropmein_video_duration_array) {
                        String[] cropmein_video_duration_array_split = s.split("=");
                        hum.write("com.htc.camera2",
                        "cropmein_video_duration", null, cropmein_video_duration_array_split[0],
                        Integer.parseInt(cropmein_video_duration_array_split[1]));
                    }
                }
                catch (Throwable t) {
                    LOG.E(TAG, "HtcUPManager write cropmein_video_duration BI report failed", t);
                }
            }
            if (!shopping_camera_amount.equals("null") &&
             !shopping_camera_amount.equals("")) {
                try {
                // Reported under "shopping_camera_count", even though the preference key differs.
                HtcUPManager hum = HtcUPManager.getInstance(context);
                hum.write("com.htc.camera2",
                         "shopping_camera_count", null, "shopping_camera_count",
                         Integer.parseInt(shopping_camera_amount));
                }
                catch (Throwable t) {
                    LOG.E(TAG, "HtcUPManager write shopping_camera_count BI report failed", t);
                }
            }
            if (!main_front_cam_toggle_count.equals("null") &&
            !main_front_cam_toggle_count.equals("")) {
                try {
                    HtcUPManager hum = HtcUPManager.getInstance(context);
                    // A single integer, written as a one-field record.
                    hum.write("com.htc.camera2",
                            "main_front_cam_toggle_count", null, "main_front_cam_toggle_count",
                            Integer.parseInt(main_front_cam_toggle_count));
                }
                catch (Throwable t) {
                    LOG.E(TAG, "HtcUPManager write main_front_cam_toggle_count BI report failed", t);
                }
            }
            if (!launch_performance_info.equals("null") &&
            !launch_performance_info.equals("")) {
                try {
                    HtcUPManager hum = HtcUPManager.getInstance(context);
                    // Trimmed once as a whole, so whitespace inside or between entries is kept.
                    String string_launch_performance_info=
                    launch_performance_info.trim();
                    String[] launch_performance_info_array=
                    string_launch_performance_info.split(",");
                    for (String s:launch_performance_info_array) {
                        // Example: "100:850:31" gives timestamp=100, launch_time_duration=850 and
                        // battery_temperature=31. An entry with more or fewer colons is skipped
                        // with a warning.
                        String[] split_array = s.split(":");
                        for (String key:split_array) {
                            valueArray.add(key);
                        }
                        if (launchPerformanceInfoKeyArray.length == valueArray.size()) {
                            hum.write("com.htc.camera2", "launch_performance_info",
                            null, launchPerformanceInfoKeyArray,
                            valueArray.toArray(new String[valueArray.size()]));
                        } else {
                            LOG.W(TAG,"launch_performance_info BI report format not matching");
                        }
                        // Cleared per entry so each record is checked on its own.
                        valueArray.clear();
                    }
                }
                catch (Throwable t) {
                    LOG.E(TAG, "HtcUPManager write launch_performance_info BI report failed", t);
                    valueArray.clear();
                }
            }
            if (!selfie_panorama_capture_failure.equals("null") &&
            !selfie_panorama_capture_failure.equals("")) {
                try {
                    HtcUPManager hum = HtcUPManager.getInstance(context);
                    // Unlike the other histories, the whole value is one record; exactly ten
                    // fields are required, or nothing is written.
                    String[] string_selfie_panorama_capture_failure =
                    selfie_panorama_capture_failure.split(":");
                    if (selfiePanoramaCaptureFailureInfoKeyArray.length ==
                    string_selfie_panorama_capture_failure.length) {
                        hum.write("com.htc.camera2",
                        "selfie_panorama_capture_failure", null,
                        selfiePanoramaCaptureFailureInfoKeyArray,
                        string_selfie_panorama_capture_failure);
                    } else {
                        LOG.W(TAG,"selfie_panorama_capture_failure BI report format not matching");
                    }
                }
                catch (Throwable t) {
                    LOG.E(TAG, "HtcUPManager write selfie_panorama_capture_failure"+
                    " BI report failed", t);
                }
            }
            // Histories are overwritten with empty strings rather than removed. An empty string
            // fails the checks above just like the "null" default, so the next broadcast skips
            // them until new data is stored.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("pref_bi_photo_mode_setting_snap_history", "");
            editor.putString("pref_bi_video_setting_recording_history", "");
            editor.putString("pref_bi_continuousburst_history", "");
            editor.putString("pref_bi_in_video_capture_history", "");
            editor.putString("pref_bi_launch_gallery_history", "");
            editor.putString("pref_bi_swipe_camera_history", "");
            editor.putString("pref_bi_zoe_file_enabled_history", "");
            editor.putString("pref_bi_launch_mode_from_gridview_history", "");
            editor.putString("pref_bi_customized_camera_count", "");
            editor.putString("pref_bi_splitcapture_photo_history", "");
            editor.putString("pref_bi_splitcapture_video_history", "");
            editor.putString("pref_bi_maincam_video_duration", "");
            editor.putString("pref_bi_frontcam_video_duration", "");
            editor.putString("pref_bi_synchronized_video_duration", "");
            editor.putString("pref_bi_cropmein_video_duration", "");
            editor.putString("pref_shopping_camera_history", "");
            editor.putString("pref_main_front_cam_toggle_history", "");
            editor.putString("pref_bi_launch_performance_info_history", "");
            editor.putString("pref_bi_selfie_panorama_capture_failure_info", "");
            // apply() writes in the background, so onReceive does not wait on the disk write.
            editor.apply();
            keyArray.clear();
            valueArray.clear();
        }
        else {
            // Any other action ends here without reading or clearing the histories.
            LOG.W(TAG, "Unexpected intent : " + action);
        }
    }
}
