package com.htc.guide;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.ArrayMap;

import com.htc.camera2.LOG;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TreeSet;

/**
 * <h1>StatisticTool</h1>
 * <P>
 * This tool is used to do statistics for some guide-related events happened in
 * camera2, such as the startup type of the guide. The whole data is saved into
 * the shared preference file on release and loaded when the tool is created.
 * </P>
 */
public class StatisticTool {

    private static final String TAG = "StatisticTool";

    private static final String PREF_BI_APP_STARTUP_SHORTCUT_HISTORY = "pref_bi_start_guide_shortcut_history";

    private static final String PREF_BI_APP_STARTUP_EDGESENSOR_HISTORY = "pref_bi_start_guide_edge_sensor_history";

    private static final String PREF_BI_APP_STARTUP_LAUNCHER_HISTORY = "pref_bi_start_guide_launcher_history";

    private static final String PREF_BI_LANDING_PAGE_CONFIRMED_HISTORY = "pref_bi_landing_confirm_history";

    private static final String PREF_BI_CAMERA_START_WHEN_IDLE_HISTORY = "pref_bi_camera_when_idle_history";

    private static final String PREF_BI_CAMERA_START_WHEN_IDENTIFY_HISTORY = "pref_bi_camera_when_identifying_history";

    private static final String PREF_BI_CAMERAGUIDE_RECOGNIZING_HISTORY = "pref_bi_recognize_view_history";

    private static final String SHORTCUT = "shortcut";

    private static final String EDGESENSOR = "edge_sensor";

    private static final String LAUNCHER = "launcher";

    /**
     * Action of the broadcast sent by the daily alarm. A receiver must match this exact string.
     */
    private static final String CAMERA_GUIDE_ALARM_INTENT = "com.htc.camera2.action.CAMERA_GUIDE_ALARM";

    /**
     * The full statistical items that will be handled by this tool. It contains
     * follow events for BI.
     */
    public static final String[] STATISTICAL_ITEMS = {
            PREF_BI_APP_STARTUP_SHORTCUT_HISTORY,
            PREF_BI_APP_STARTUP_EDGESENSOR_HISTORY,
            PREF_BI_APP_STARTUP_LAUNCHER_HISTORY,
            PREF_BI_LANDING_PAGE_CONFIRMED_HISTORY,
            PREF_BI_CAMERA_START_WHEN_IDLE_HISTORY,
            PREF_BI_CAMERA_START_WHEN_IDENTIFY_HISTORY,
    PREF_BI_CAMERAGUIDE_RECOGNIZING_HISTORY
    };

    /**
     * Lazily created and not synchronized, so getInstance and release are meant to be called from
     * one thread.
     */
    private static StatisticTool sTool = null;

    /**
     * Get the single instance.
     *
     * @param context
     *            The application context
     *
     * @return The single instance of this tool
     */
    public static StatisticTool getInstance(Context context) {
        // Only the context from the creating call is kept. Later calls reuse it until release.
        if (sTool == null) {
            sTool = new StatisticTool(context);
        }
        return sTool;
    }

    /**
     * Save the data into the shared preference file and drop the single
     * instance.
     */
    public static void release() {
        if (sTool == null) {
            LOG.W(TAG, "release - tool is null.");
            return;
        }

        // Save the history first.
        sTool.saveHistory();

        // The next getInstance builds a new tool, reloads both histories and reschedules the
        // alarm.
        sTool = null;
    }

    private final Context mContext;

    private ArrayMap<String, Integer> mHistoryMap;

    // Used to store the GuidePictureInfo globally.
    private TreeSet<GuidePictureInfo> mPictureInfoSet;

    private StatisticTool(Context context) {
        mContext = context;
        loadHistory();
        // Schedule the daily alarm at 6:00.
        setAlarm();
    }

    /*
     * Load the history data from global shared preferences.
     */
    private void loadHistory() {
        if (mHistoryMap != null) {
            mHistoryMap.clear();
            mHistoryMap = null;
        }

        mHistoryMap = new ArrayMap<String, Integer>();

        // Fills every STATISTICAL_ITEMS key, using the stored count or 0. updateHistory counts
        // only keys present here.
        PreferenceUtil.getCurrentHistory(
                mContext,
                mHistoryMap,
                STATISTICAL_ITEMS);

        // Try to load the picture information if it exists.
        if (mPictureInfoSet != null) {
            mPictureInfoSet.clear();
            mPictureInfoSet = null;
        }

        // Null when nothing was stored or it could not be read. A fresh empty set replaces it, and
        // it only overwrites the stored one once it is non-empty.
        mPictureInfoSet = PreferenceUtil.getPictureHistory(mContext);

        if (mPictureInfoSet == null) {
            mPictureInfoSet = new TreeSet<GuidePictureInfo>();
            LOG.W(TAG, "loadHistory - new TreeSet<>().");
        }

    }

    /*
     * Save all history data into global shared preferences and clear the whole
     * map.
     */
    private void saveHistory() {
        // Save current history map into shared preferences.
        if (mHistoryMap == null || mHistoryMap.isEmpty()) {
            LOG.E(TAG, "saveHistory -  mHistoryMap is empty.");
        } else {
            // After saving, the map becomes null, so updateHistory ignores any later event on this
            // instance.
            PreferenceUtil.saveHistory(mContext, mHistoryMap);
            mHistoryMap.clear();
            mHistoryMap = null;
        }

        // Save picture info information into shared preferences.
        if (mPictureInfoSet == null || mPictureInfoSet.isEmpty()) {
            LOG.W(TAG, "saveHistory -  mPictureInfoSet is empty.");
        } else {
            PreferenceUtil.savePictureHistory(mContext, mPictureInfoSet);
            mPictureInfoSet.clear();
            mPictureInfoSet = null;
        }
    }

    /*
     * Increase 1 of the value binding with the specified key.
     */
    private void updateHistory(String key) {
        // Null after saveHistory, so events arriving after release are dropped.
        if (mHistoryMap == null) {
            return;
        }

        // Unknown keys are ignored, not added. For example, a stored count of 4 becomes 5.
        if (mHistoryMap.containsKey(key)) {
            int value = mHistoryMap.get(key);
            value++;
            mHistoryMap.put(key, value);

            LOG.V(TAG, "updateHistory - key: " + key
                    + " value: " + value);
        }
    }

    /*
     * Put the specified {@code GuidePictureInfo} into the whole set.
     */
    private void updatePictureHistory(GuidePictureInfo info) {
        if (mPictureInfoSet == null) {
            return;
        }
        // Ordering and duplicates follow GuidePictureInfo's compareTo. An info that compares equal
        // to one already held is not added.
        mPictureInfoSet.add(info);
    }

    /**
     * A null or unrecognised type only logs a warning.
     */
    public void onApplicationStarted(String type) {
        if (SHORTCUT.equals(type)) {
            updateHistory(PREF_BI_APP_STARTUP_SHORTCUT_HISTORY);
        } else if (EDGESENSOR.equals(type)) {
            updateHistory(PREF_BI_APP_STARTUP_EDGESENSOR_HISTORY);
        } else if (LAUNCHER.equals(type)) {
            updateHistory(PREF_BI_APP_STARTUP_LAUNCHER_HISTORY);
        } else {
            LOG.W(TAG, "onApplicationStarted - Unknown type "
                    + type);
        }
    }

    public void onLandingPageConfirmed() {
        updateHistory(PREF_BI_LANDING_PAGE_CONFIRMED_HISTORY);
    }

    public void onReturnToCamera(boolean idle) {
        if (idle) {
            updateHistory(PREF_BI_CAMERA_START_WHEN_IDLE_HISTORY);
        } else {
            updateHistory(PREF_BI_CAMERA_START_WHEN_IDENTIFY_HISTORY);
        }
    }

    public void onRecognizing() {
        updateHistory(PREF_BI_CAMERAGUIDE_RECOGNIZING_HISTORY);
    }

    public void onPictureTaken(GuidePictureInfo info) {
        updatePictureHistory(info);
    }

    private void setAlarm() {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(CAMERA_GUIDE_ALARM_INTENT);
        // The same action, request code 0 and FLAG_UPDATE_CURRENT give the same PendingIntent for
        // every instance. setRepeating therefore replaces the earlier alarm instead of stacking a
        // new one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        long current = System.currentTimeMillis();
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        // Today at 06:00:00.000 local time.
        calendar.set(Calendar.HOUR_OF_DAY, 6);

        long first = calendar.getTimeInMillis();

        // If 06:00 has already passed, start tomorrow. Created at 09:30, the first alarm is
        // tomorrow 06:00. Created at 05:10, it is today 06:00.
        if (first < current) {
            calendar.add(Calendar.DATE, 1);
            first = calendar.getTimeInMillis();
        }

        // RTC does not wake the device, so a due alarm is delivered at the next wake-up.
        alarmManager.setRepeating(AlarmManager.RTC, first, AlarmManager.INTERVAL_DAY, pendingIntent);

    }
}
