/*
 * Extends the platform's System settings with longer key lists and keeps per-package quick-tip
 * switches inside one System setting string, "show_all_quick_tips". The two public quick-tip
 * methods each start by reloading that string into static state: a global flag plus a map from
 * package name to Boolean. getQuickTipFlag only reads that state, while disableQuickTipFlag
 * changes the map and writes the whole string back through saveQuickTipState. The reload replaces
 * the map each time, so each public call sees what is stored at that moment rather than an older
 * in-memory copy.
 */
package com.htc.lib1.settings.provider;

import android.util.Log;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import android.content.ContentResolver;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HtcWrapSettings {

    /**
     * Read once when the class is initialised; it gates all the extra logging below.
     */
    static final boolean DEBUG = HtcWrapHtcDebugFlag.Htc_DEBUG_flag;

    /**
     * Returns a new array with every element of a1 followed by every element of a2. For example,
     * lengths 3 and 2 give length 5, and a2 starts at index 3. Repeated keys are kept as they are,
     * and passing a null array throws NullPointerException when its length is read.
     */
    static String[] combineStringArrays(String[] a1, String[] a2) {
        String[] ret = new String[a1.length + a2.length];
        java.lang.System.arraycopy(a1, 0, ret, 0, a1.length);
        java.lang.System.arraycopy(a2, 0, ret, a1.length, a2.length);
        return ret;
    }

    /**
     * Sends the message to logcat at debug level under one fixed tag, so all output from this
     * class can be filtered together.
     */
    static void Log(String msg) {
        Log.d("HtcWrapSettings", msg);
    }

    public static class System extends b {
        /**
         * Starts true and is replaced only when a stored string is loaded. If the setting is
         * absent, the value already held in this process stays in force.
         */
        private static boolean sGlobalQuickTipFlag=true;
        /**
         * Stays null until the first loadQuickTipState call. Each public method loads first, so it
         * is never read while still null.
         */
        private static ConcurrentHashMap<String,Boolean> sQuickTipMap;

        /**
         * Holds the platform's volume keys followed by two extra stream keys, in that order.
         */
        public static final String[] VOLUME_SETTINGS = HtcWrapSettings.combineStringArrays(android.provider.Settings.System.VOLUME_SETTINGS, new String[] {
            "volume_system",
            "volume_dtmf"
        });

        /**
         * Holds the platform's backup key list followed by the keys added here. Because the
         * combining step does not remove repeats, a key such as "bt_ftp_enable" or
         * "notifications_use_ring_volume" can appear more than once in the result. The
         * PROFILE_PREFIX entries build the same per-stream volume and ringer keys under two
         * prefixes.
         */
        public static final String[] SETTINGS_TO_BACKUP = HtcWrapSettings.combineStringArrays(android.provider.Settings.System.SETTINGS_TO_BACKUP, new String[] {
            "weather_wallpaper_animation_allowed", "wifi_sleep_policy", "bt_ftp_enable", "bt_map_enable",
            "inactivity_time", "notifications_use_ring_volume", "volume_dtmf", "volume_voice_earpiece",
            "volume_system_earpiece", "volume_ring_earpiece", "volume_music_earpiece", "volume_alarm_earpiece",
            "volume_notification_earpiece", "volume_voice_last_audible_earpiece", "volume_system_last_audible_earpiece",
            "volume_ring_last_audible_earpiece", "volume_music_last_audible_earpiece",
            "volume_alarm_last_audible_earpiece", "volume_notification_last_audible_earpiece", "volume_voice_speaker",
            "volume_system_speaker", "volume_ring_speaker", "volume_music_speaker", "volume_alarm_speaker",
            "volume_notification_speaker", "volume_voice_last_audible_speaker", "volume_system_last_audible_speaker",
            "volume_ring_last_audible_speaker", "volume_music_last_audible_speaker",
            "volume_alarm_last_audible_speaker", "volume_notification_last_audible_speaker", "volume_voice_headset",
            "volume_system_headset", "volume_ring_headset", "volume_music_headset", "volume_alarm_headset",
            "volume_notification_headset", "volume_voice_last_audible_headset", "volume_system_last_audible_headset",
            "volume_ring_last_audible_headset", "volume_music_last_audible_headset",
            "volume_alarm_last_audible_headset", "volume_notification_last_audible_headset", "volume_voice_headphone",
            "volume_system_headphone", "volume_ring_headphone", "volume_music_headphone", "volume_alarm_headphone",
            "volume_notification_headphone", "volume_voice_last_audible_headphone",
            "volume_system_last_audible_headphone", "volume_ring_last_audible_headphone",
            "volume_music_last_audible_headphone", "volume_alarm_last_audible_headphone",
            "volume_notification_last_audible_headphone", "volume_voice_bt_sco", "volume_system_bt_sco",
            "volume_ring_bt_sco", "volume_music_bt_sco", "volume_alarm_bt_sco", "volume_notification_bt_sco",
            "volume_voice_last_audible_bt_sco", "volume_system_last_audible_bt_sco", "volume_ring_last_audible_bt_sco",
            "volume_music_last_audible_bt_sco", "volume_alarm_last_audible_bt_sco",
            "volume_notification_last_audible_bt_sco", "volume_voice_bt_sco_hs", "volume_system_bt_sco_hs",
            "volume_ring_bt_sco_hs", "volume_music_bt_sco_hs", "volume_alarm_bt_sco_hs",
            "volume_notification_bt_sco_hs", "volume_voice_last_audible_bt_sco_hs",
            "volume_system_last_audible_bt_sco_hs", "volume_ring_last_audible_bt_sco_hs",
            "volume_music_last_audible_bt_sco_hs", "volume_alarm_last_audible_bt_sco_hs",
            "volume_notification_last_audible_bt_sco_hs", "volume_voice_bt_sco_carkit", "volume_system_bt_sco_carkit",
            "volume_ring_bt_sco_carkit", "volume_music_bt_sco_carkit", "volume_alarm_bt_sco_carkit",
            "volume_notification_bt_sco_carkit", "volume_voice_last_audible_bt_sco_carkit",
            "volume_system_last_audible_bt_sco_carkit", "volume_ring_last_audible_bt_sco_carkit",
            "volume_music_last_audible_bt_sco_carkit", "volume_alarm_last_audible_bt_sco_carkit",
            "volume_notification_last_audible_bt_sco_carkit", "volume_voice_bt_a2dp", "volume_system_bt_a2dp",
            "volume_ring_bt_a2dp", "volume_music_bt_a2dp", "volume_alarm_bt_a2dp", "volume_notification_bt_a2dp",
            "volume_voice_last_audible_bt_a2dp", "volume_system_last_audible_bt_a2dp",
            "volume_ring_last_audible_bt_a2dp", "volume_music_last_audible_bt_a2dp",
            "volume_alarm_last_audible_bt_a2dp", "volume_notification_last_audible_bt_a2dp", "volume_voice_bt_a2dp_hp",
            "volume_system_bt_a2dp_hp", "volume_ring_bt_a2dp_hp", "volume_music_bt_a2dp_hp", "volume_alarm_bt_a2dp_hp",
            "volume_notification_bt_a2dp_hp", "volume_voice_last_audible_bt_a2dp_hp",
            "volume_system_last_audible_bt_a2dp_hp", "volume_ring_last_audible_bt_a2dp_hp",
            "volume_music_last_audible_bt_a2dp_hp", "volume_alarm_last_audible_bt_a2dp_hp",
            "volume_notification_last_audible_bt_a2dp_hp", "volume_voice_bt_a2dp_spk", "volume_system_bt_a2dp_spk",
            "volume_ring_bt_a2dp_spk", "volume_music_bt_a2dp_spk", "volume_alarm_bt_a2dp_spk",
            "volume_notification_bt_a2dp_spk", "volume_voice_last_audible_bt_a2dp_spk",
            "volume_system_last_audible_bt_a2dp_spk", "volume_ring_last_audible_bt_a2dp_spk",
            "volume_music_last_audible_bt_a2dp_spk", "volume_alarm_last_audible_bt_a2dp_spk",
            "volume_notification_last_audible_bt_a2dp_spk", "volume_voice_aux_digital", "volume_system_aux_digital",
            "volume_ring_aux_digital", "volume_music_aux_digital", "volume_alarm_aux_digital",
            "volume_notification_aux_digital", "volume_voice_last_audible_aux_digital",
            "volume_system_last_audible_aux_digital", "volume_ring_last_audible_aux_digital",
            "volume_music_last_audible_aux_digital", "volume_alarm_last_audible_aux_digital",
            "volume_notification_last_audible_aux_digital", "volume_voice_analog_dock", "volume_system_analog_dock",
            "volume_ring_analog_dock", "volume_music_analog_dock", "volume_alarm_analog_dock",
            "volume_notification_analog_dock", "volume_voice_last_audible_analog_dock",
            "volume_system_last_audible_analog_dock", "volume_ring_last_audible_analog_dock",
            "volume_music_last_audible_analog_dock", "volume_alarm_last_audible_analog_dock",
            "volume_notification_last_audible_analog_dock", "volume_voice_digital_dock", "volume_system_digital_dock",
            "volume_ring_digital_dock", "volume_music_digital_dock", "volume_alarm_digital_dock",
            "volume_notification_digital_dock", "volume_voice_last_audible_digital_dock",
            "volume_system_last_audible_digital_dock", "volume_ring_last_audible_digital_dock",
            "volume_music_last_audible_digital_dock", "volume_alarm_last_audible_digital_dock",
            "volume_notification_last_audible_digital_dock", "volume_voice_usb_accessory",
            "volume_system_usb_accessory", "volume_ring_usb_accessory", "volume_music_usb_accessory",
            "volume_alarm_usb_accessory", "volume_notification_usb_accessory",
            "volume_voice_last_audible_usb_accessory", "volume_system_last_audible_usb_accessory",
            "volume_ring_last_audible_usb_accessory", "volume_music_last_audible_usb_accessory",
            "volume_alarm_last_audible_usb_accessory", "volume_notification_last_audible_usb_accessory",
            "volume_voice_usb_device", "volume_system_usb_device", "volume_ring_usb_device", "volume_music_usb_device",
            "volume_alarm_usb_device", "volume_notification_usb_device", "volume_voice_last_audible_usb_device",
            "volume_system_last_audible_usb_device", "volume_ring_last_audible_usb_device",
            "volume_music_last_audible_usb_device", "volume_alarm_last_audible_usb_device",
            "volume_notification_last_audible_usb_device", "volume_voice_fm_device", "volume_system_fm_device",
            "volume_ring_fm_device", "volume_music_fm_device", "volume_alarm_fm_device",
            "volume_notification_fm_device", "volume_voice_last_audible_fm_device",
            "volume_system_last_audible_fm_device", "volume_ring_last_audible_fm_device",
            "volume_music_last_audible_fm_device", "volume_alarm_last_audible_fm_device",
            "volume_notification_last_audible_fm_device", "volume_voice_fm_tx_device", "volume_system_fm_tx_device",
            "volume_ring_fm_tx_device", "volume_music_fm_tx_device", "volume_alarm_fm_tx_device",
            "volume_notification_fm_tx_device", "volume_voice_last_audible_fm_tx_device",
            "volume_system_last_audible_fm_tx_device", "volume_ring_last_audible_fm_tx_device",
            "volume_music_last_audible_fm_tx_device", "volume_alarm_last_audible_fm_tx_device",
            "volume_notification_last_audible_fm_tx_device", "volume_voice_direct_output",
            "volume_system_direct_output", "volume_ring_direct_output", "volume_music_direct_output",
            "volume_alarm_direct_output", "volume_notification_direct_output",
            "volume_voice_last_audible_direct_output", "volume_system_last_audible_direct_output",
            "volume_ring_last_audible_direct_output", "volume_music_last_audible_direct_output",
            "volume_alarm_last_audible_direct_output", "volume_notification_last_audible_direct_output",
            "volume_voice_hdmi", "volume_system_hdmi", "volume_ring_hdmi", "volume_music_hdmi", "volume_alarm_hdmi",
            "volume_notification_hdmi", "volume_voice_last_audible_hdmi", "volume_system_last_audible_hdmi",
            "volume_ring_last_audible_hdmi", "volume_music_last_audible_hdmi", "volume_alarm_last_audible_hdmi",
            "volume_notification_last_audible_hdmi", "volume_fm",
            PROFILE_PREFIX[0] + "volume_voice",
            PROFILE_PREFIX[0] + "volume_system",
            PROFILE_PREFIX[0] + "volume_ring",
            PROFILE_PREFIX[0] + "volume_music",
            PROFILE_PREFIX[0] + "volume_alarm",
            PROFILE_PREFIX[0] + "volume_notification",
            PROFILE_PREFIX[0] + "volume_voice_last_audible",
            PROFILE_PREFIX[0] + "volume_system_last_audible",
            PROFILE_PREFIX[0] + "volume_ring_last_audible",
            PROFILE_PREFIX[0] + "volume_music_last_audible",
            PROFILE_PREFIX[0] + "volume_alarm_last_audible",
            PROFILE_PREFIX[0] + "volume_notification_last_audible",
            PROFILE_PREFIX[0] + "mode_ringer",
            PROFILE_PREFIX[1] + "volume_voice",
            PROFILE_PREFIX[1] + "volume_system",
            PROFILE_PREFIX[1] + "volume_ring",
            PROFILE_PREFIX[1] + "volume_music",
            PROFILE_PREFIX[1] + "volume_alarm",
            PROFILE_PREFIX[1] + "volume_notification",
            PROFILE_PREFIX[1] + "volume_voice_last_audible",
            PROFILE_PREFIX[1] + "volume_system_last_audible",
            PROFILE_PREFIX[1] + "volume_ring_last_audible",
            PROFILE_PREFIX[1] + "volume_music_last_audible",
            PROFILE_PREFIX[1] + "volume_alarm_last_audible",
            PROFILE_PREFIX[1] + "volume_notification_last_audible",
            PROFILE_PREFIX[1] + "mode_ringer", "volume_dtmf_last_audible", "be_polite",
            "pocket_mode", "flip_to_speaker", "window_animation_scale", "transition_animation_scale", "silent_mode",
            "FOTA_periodic_checkin", "roaming_ringtone_on", "sd_card_notifications", "psaver_enable", "psaver_schedule",
            "htc_application_automatic_startup", "htc_application_notification", "htc_wireless_sleep_mode_enabled",
            "htc_wireless_sleep_start_time", "htc_wireless_sleep_end_time", "charm_message_notification",
            "charm_phone_notification", "charm_voice_mail_notification", "charm_message_received_notification",
            "charm_indicator_supported", "htcspeak_default_lang", "enable_power_efficiency", "set_powermode",
            "powersaver_enable", "htc_app_storage_loc_backup", "htc_gestures_enabled", "htc_animation_enabled",
            "htc_window_animation_scale", "htc_transition_animation_scale", "htc_font_size", "compass_warning",
            "date_format_short", "accelerometer_rotation", "htc_magnifier_setting", "bluetooth_name", "bt_ftp_enable",
            "bt_map_enable", "vibrate_on", "htc_pull_to_fresh_sound_enabled", "emergency_tone",
            "htc_dnd_auto_turn_off_enabled", "htc_dnd_auto_turn_off_minutes", "htc_dnd_play_sound_enabled",
            "notifications_use_ring_volume"
        });

        /**
         * Gives the effective switch for one package: the stored global flag AND that package's
         * own flag. A package with no entry counts as true. For example, with the stored string
         * "true;com.a:false;", com.a gets false and com.b gets true. With "false;", every package
         * gets false.
         */
        public static boolean getQuickTipFlag(ContentResolver cr, String pkgName){

            // Reloads first so that a change written by another caller is seen here.
            loadQuickTipState(cr);

            Boolean appQuickTipFlag = sQuickTipMap.get(pkgName);
            // A missing entry means the package was never disabled, so its tips stay on unless the
            // global flag is off.
            if(appQuickTipFlag == null) appQuickTipFlag=true;
            if(HtcWrapSettings.DEBUG) {
            	HtcWrapSettings.Log("package name: "+pkgName);
            	HtcWrapSettings.Log("appQuickTipFlag: "+appQuickTipFlag);
            	// Reads the raw setting again, so the log shows the stored string next to the map.
            	printQuickTipState(cr);
            }

            return  sGlobalQuickTipFlag && appQuickTipFlag;
        }

        /**
         * Turns off quick tips for one package by recording false for it and then writing the
         * whole state back. Calling it again for the same package just overwrites the same entry.
         */
        public static void disableQuickTipFlag(ContentResolver cr, String pkgName){

            // Loads before changing anything. Otherwise the save would write a map that lacks the
            // entries other callers stored earlier.
            loadQuickTipState(cr);
            boolean appQuickTipFlag=false;
            sQuickTipMap.put(pkgName, appQuickTipFlag);
            // Saving can also switch the global flag off. If the map then holds no true value at
            // all, for example when com.a is its only entry, the string becomes
            // "false;com.a:false;". From then on every package, including ones not in the map,
            // gets false.
            saveQuickTipState(cr);
            if(HtcWrapSettings.DEBUG) printQuickTipState(cr);
        }

        // Stored as "<global>;<pkg>:<flag>;<pkg>:<flag>;..."
        private static void saveQuickTipState(ContentResolver cr){
            // Writes the global flag first and then one "pkg:flag" segment per map entry. Each
            // segment ends with ';', so the format needs package names that contain neither ';'
            // nor ':'.
            if (HtcWrapSettings.DEBUG) HtcWrapSettings.Log("saveQuickTipState()");

            StringBuilder builder = new StringBuilder();
            // The global flag can only go from true to false here, never back. It stays true only
            // while it is already true and at least one package still maps to true.
            sGlobalQuickTipFlag = (sGlobalQuickTipFlag && sQuickTipMap.containsValue(true))
                                      ?  true : false;
            builder.append(sGlobalQuickTipFlag);
            builder.append(';');

            // ConcurrentHashMap has no fixed iteration order, so the order of package segments in
            // the stored string can change from one save to the next.
            for (Map.Entry<String,Boolean> entry : sQuickTipMap.entrySet()) {
                builder.append(entry.getKey())
                       .append(':')
                       .append(entry.getValue())
                       .append(';');
            }
            // Replaces the previous value completely. No merge happens here, so any entry that is
            // not in the map at this point is dropped from storage.
            android.provider.Settings.System.putString(cr, "show_all_quick_tips",builder.toString());
        }
        /**
         * Rebuilds the static state from the stored string. This is the only place the map is
         * created.
         */
        private static void loadQuickTipState(ContentResolver cr){
            if (HtcWrapSettings.DEBUG) HtcWrapSettings.Log("loadQuickTipState()");
            // A fresh map is made before parsing, so entries from an earlier load never survive a
            // reload.
            sQuickTipMap = new ConcurrentHashMap<String,Boolean>();

            String quickTipStr=android.provider.Settings.System.getString(cr, "show_all_quick_tips");
            // When nothing is stored, the map stays empty and sGlobalQuickTipFlag keeps its
            // current value, which is true on a first load.
            if(quickTipStr != null){
                // String.split drops trailing empty strings, so the final ';' written by
                // saveQuickTipState does not create an empty segment.
                String s[] = quickTipStr.split(";");
                for (int i = 0; i < s.length; i++) {
                    if (HtcWrapSettings.DEBUG) HtcWrapSettings.Log("QuickTip["+i+"]="+s[i]);
                    // Segment 0 is always the global flag, and every later segment is a package
                    // entry.
                    switch(i){
                    case 0:
                        // Boolean.valueOf gives true only for "true", ignoring case, and false for
                        // anything else.
                        sGlobalQuickTipFlag = Boolean.valueOf(s[0]);
                        break;
                    default:
                        // The text before the first ':' is the package name and the text after it
                        // is the flag. "com.a:false" gives the key com.a with value false.
                        String[] state = s[i].split(":");
                        // If a package name appears twice, the later segment wins because put
                        // overwrites the earlier one.
                        sQuickTipMap.put(state[0], Boolean.valueOf(state[1]));
                        break;
                    }
                }
                if (HtcWrapSettings.DEBUG) printQuickTipState(cr);
            }
        }
        /**
         * Only for debugging: it shows the in-memory map next to the raw stored string so the two
         * can be compared.
         */
        private static void printQuickTipState(ContentResolver cr){
            HtcWrapSettings.Log("quick-tip-set: "+ sQuickTipMap+
                ", show_all_quick_tips: "+ android.provider.Settings.System.getString(cr, "show_all_quick_tips"));
        }
    }
}
