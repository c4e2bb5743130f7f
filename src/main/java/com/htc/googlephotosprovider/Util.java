/*
 * Caches two device checks in static ints for the life of the process: whether the camera's
 * features provider reports RAW capture support, and whether a customization flag allows
 * hyperlapse. Both public checks are synchronized static methods that compute their value on the
 * first call and reuse it afterward. The provider's queryData and queryType rely on them.
 */
package com.htc.googlephotosprovider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.htc.lib0.customization.HtcWrapCustomizationManager;
import com.htc.lib0.customization.HtcWrapCustomizationReader;

public class Util {
    /**
     * -1 means not yet read; afterward 1 means allowed and 2 not allowed.
     */
    private static int sHyperlapseSupport = -1;
    /**
     * -1 means not yet queried; afterward it holds the value returned by the camera provider,
     * where only 1 counts as support.
     */
    private static int sCameraSupport = -1;

    public synchronized static boolean isCameraSupportRaw(Context context) {
        LOG.D("Util", "isCameraSupportRaw");
        if(sCameraSupport == -1) {
            // A failed query or a null context stores 0, which is never retried.
            sCameraSupport = queryRAWFeatureStateFromCamera(context);
        }
        return sCameraSupport == 1 ? true : false;
    }

    private static int queryRAWFeatureStateFromCamera(Context context) {
        LOG.D("Util", "queryRAWFeatureStateFromCamera");
        int queryValue = 0;
        if(context != null)
        {
            // Only the first row of the single requested column is read.
            final Uri SERVICE_FEATURE_CAMERA_URI = Uri.parse("content://com.htc.camera2/features");
            final String[] projection = new String[] { "raw_capture_support_state", };
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(SERVICE_FEATURE_CAMERA_URI,
                        projection,
                        null,
                        null,
                        null);
                if(cursor != null) {
                    if (cursor.moveToNext()) {
                        // Any value other than 1, such as 2, makes isCameraSupportRaw return
                        // false.
                        queryValue = cursor.getInt(0);
                    } else {
                        LOG.W("Util", "[queryRAWFeatureStateFromCamera], cursor is empty");
                    }
                }
                else {
                    LOG.W("Util", "[queryRAWFeatureStateFromCamera], query cursor is null");
                }
            } catch (Exception ex) {
                LOG.W("Util", "[queryRAWFeatureStateFromCamera], exception while querying, " + ex.getMessage());
                queryValue = 0;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        else
        {
            LOG.W("Util", "[queryRAWFeatureStateFromCamera], context = null");
        }
        return queryValue;
    }

    private static HtcWrapCustomizationReader getCustomizationReader() {
        LOG.D("Util", "getCustomizationReader");
        HtcWrapCustomizationManager manager = createCustomizationManager();
        return manager.getCustomizationReader("Trim_n_Slow", 1, true);
    }

    private static HtcWrapCustomizationManager createCustomizationManager() {
        LOG.D("Util", "createCustomizationManager");
        return new HtcWrapCustomizationManager();
    }

    public synchronized static boolean isAllowHyperlapseDevice() {
        LOG.D("Util", "isAllowHyperlapseDevice value : "+sHyperlapseSupport);
        if (sHyperlapseSupport == -1) {
            HtcWrapCustomizationReader reader = getCustomizationReader();
            boolean ret;
            // A null reader, or the false default passed to readBoolean, leads to "not allowed".
            if(reader != null)
                ret = reader.readBoolean("videoeditor_allow_hyperlapse_edit", false);
            else
                ret = false;
            // Storing 1 or 2 replaces -1, so the reader is consulted at most once per process.
            if (ret) {
                sHyperlapseSupport = 1;
            }
            else {
                sHyperlapseSupport = 2;
            }
        }
        boolean ret = (sHyperlapseSupport == 1) ? true :false;
        LOG.D("Util", "isAllowHyperlapseDevice ret : "+ret);
        return ret;
    }
}
