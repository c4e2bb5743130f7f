package com.htc.guide;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.ArrayMap;
import android.util.Base64;

import com.htc.camera2.LOG;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.TreeSet;

/**
 * <h1>PreferenceUtil</h1>
 * <P>
 * This util is used for saving guide data into the shared preference file with
 * the {@code SharedPreferences}. Also, this util provides the helper functions
 * to get the guide data.
 * </p>
 */
public class PreferenceUtil {

    /**
     * Tag shared by every log line from this class.
     */
    private static final String TAG = "PreferenceUtil";

    /**
     * Holds the guide booleans and the int counters under one name space, so a boolean key must
     * never equal a counter key or the typed getter for it will throw.
     */
    private static final String GUIDE_SP = "com.htc.camera2.LocalGuide";

    /**
     * Kept apart from GUIDE_SP because it holds only the serialized picture set as one Base64
     * string.
     */
    private static final String GUIDE_IMAGE_SP = "com.htc.camera2.LocalGuide_Image";

    private static final String PREF_GUIDE_IMAGE_INFO = "pref_guide_image_info";

    private static final String PREF_LANDINGPAGE_CONFIRMED = "pref_landing_page_confirmed";

    /**
     * Third file, used only for the last picture's thumbnail and landmark URIs.
     */
    private static final String LAST_PIC_GUIDE_SP = "LastPic";

    private static final String LAST_PIC_THUMBNAIL = "thumbnailUri";

    private static final String LAST_PIC_LANDMARK = "landmarkUri";

    /**
     * Set the boolean value to bind with the key, it won't do anything when
     * context or key is null.
     *
     * @param context
     *            The context to create {@code SharedPreferences}
     * @param key
     *            The key for binding
     * @param value
     *            The value for binding
     */
    public static void setBoolean(Context context,
    		String key, boolean value) {
        if (context == null || key == null) {
            LOG.E(TAG,
                    "setBoolean - Illegal input.");
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(
                GUIDE_SP,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        // commit writes to disk synchronously on the calling thread; its boolean result is not
        // checked.
        editor.commit();
    }

    /**
     * Get the boolean value which binds with the specified key and the default
     * value to false.
     *
     * @param context
     *            The context to create {@code SharedPreferences}
     * @param key
     *            The key for binding
     * @return The boolean value which binds with the specified key, default is
     *         false
     */
    public static boolean getBoolean(Context context,
    		String key) {
        return getBoolean(context, key, false);
    }

    /**
     * Get the boolean value which binds with the specified key and the default
     * value with default.
     *
     * @param context
     *            The context to create {@code SharedPreferences}
     * @param key
     *            The key for binding
     * @param defValue
     *            The default value
     * @return The boolean value which binds with the specified key, default is
     *         the default boolean value
     */
    public static boolean getBoolean(Context context,
    		String key,
    		boolean defValue) {
        boolean value = defValue;
        if (context == null || key == null) {
            LOG.E(TAG,
                    "getBoolean - Illegal input.");
        } else {
            SharedPreferences preferences = context.getSharedPreferences(
                    GUIDE_SP,
                    Context.MODE_PRIVATE);
            value = preferences.getBoolean(key, defValue);
        }
        return value;
    }

    /**
     * Reset the camera guide state to default.
     *
     * @param context
     *            The context for creating SharedPreferences
     */
    public static void resetToDefault(Context context) {
        // Only the landing page flag is reset; counters, picture history and last picture URIs
        // stay as stored.
        setBoolean(context, PREF_LANDINGPAGE_CONFIRMED, false);
    }

    /**
     * Get the whole current history and save it into the specified
     * {@code ArrayMap}.
     *
     * @param context
     *            The context to create {@code SharedPreferences}
     * @param map
     *            The {@code ArrayMap} for saving these data
     * @param items
     *            All the guide data that you want to get
     */
    public static void getCurrentHistory(Context context,
                                         ArrayMap<String, Integer> map,
                                         String[] items) {
        if (context == null || map == null) {
            LOG.E(TAG,
                    "getCurrentHistory - Illegal input.");
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(
                GUIDE_SP,
                Context.MODE_PRIVATE);

        // items must be non-null; only context and map are checked above.
        for (String key : items) {
            // A missing key reads as 0, so every requested item ends up in the map. StatisticTool
            // relies on this, because it only counts keys already present.
            int value = preferences.getInt(key, 0);
            map.put(key, value);
        }
    }

    /**
     * Save the whole history into the shared preference file.
     *
     * @param context
     *            The context to create {@code SharedPreferences}
     * @param map
     *            The data that you want to save all
     */
    public static void saveHistory(Context context,
                                   ArrayMap<String, Integer> map) {
        // An empty map is refused, so stored counters are left as they were rather than being
        // cleared.
        if (context == null || map == null || map.isEmpty()) {
            LOG.E(TAG,
                    "saveHistory - Illegal input.");
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(
                GUIDE_SP,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            // Values are unboxed here, so the map must not hold a null value.
            editor.putInt(entry.getKey(), entry.getValue());
            LOG.V(TAG,
                    "saveHistory: " + entry.getKey()
                    + " - " + entry.getValue());
        }
        // All entries go out in one commit, so either the whole batch is written or none of it.
        editor.commit();
    }

    /**
     * Get the all {@code GuidePictureInfo} (data) from the shared history file
     * which may store the picture information you recorded.
     *
     * @param context
     *            The context to create {@code SharedPreferences}
     *
     * @return The set of {@code GuidePictureInfo}, return null if there's no
     *         history recorded
     */
    @SuppressWarnings("unchecked")
	public static TreeSet<GuidePictureInfo> getPictureHistory(Context context) {
        if (context == null) {
            LOG.E(TAG,
                    "getPictureHistory - Illegal input.");
            return null;
        }
        SharedPreferences preferences = context.getSharedPreferences(
                GUIDE_IMAGE_SP,
                Context.MODE_PRIVATE);
        // History stored as bytes(String by Base64 Encode)
        String strPictureHistory = preferences.getString(
                PREF_GUIDE_IMAGE_INFO,
                null);

        if (strPictureHistory == null) {
            LOG.E(TAG,
                    "getPictureHistory - Failed to get history info.");
            return null;
        }

        byte[] rawPictureHistory = Base64.decode(strPictureHistory,
                Base64.DEFAULT);

        // Null when the bytes cannot be read back as an object. A null cast below succeeds, so the
        // method then returns null.
        Object objectFromBytes = getObjectFromBytes(rawPictureHistory);

        TreeSet<GuidePictureInfo> historySet = null;

        try {
            // The cast checks only for TreeSet. Element types are not checked until the elements
            // are used. Any other class is caught below and leaves the result null.
            historySet = (TreeSet<GuidePictureInfo>) objectFromBytes;
        } catch (Exception e) {
            LOG.E(TAG,
                    "getPictureHistory - Can't get the set from bytes.");
        }

        return historySet;
    }

    /**
     * Save all global history information into the shared preference file.
     *
     * @param context
     *            The context to create {@code SharedPreferences}, can't be null
     * @param pictureInfoSet
     *            The set of {@code GuidePictureInfo} that need to save, it
     *            can't be null or empty
     */
    public static void savePictureHistory(Context context,
                                          TreeSet<GuidePictureInfo> pictureInfoSet) {
        // An empty set is refused, so an emptied in-memory set never overwrites a stored history.
        if (context == null || pictureInfoSet == null
                || pictureInfoSet.isEmpty()) {
            LOG.E(TAG,
                    "savePictureHistory"
                            + " - Illegal input.");
            return;
        }

        // Null when serialization fails, for example when an element is not Serializable.
        byte[] rawArray = getBytesFromObject(pictureInfoSet);

        if (rawArray == null) {
            LOG.E(TAG,
                    "savePictureHistory - Can't get bytes from the set.");
            return;
        }
        // Need to save as Base64 String
        String saveStr = Base64.encodeToString(rawArray, Base64.DEFAULT);
        SharedPreferences preferences = context.getSharedPreferences(
                GUIDE_IMAGE_SP,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(PREF_GUIDE_IMAGE_INFO, saveStr);
        editor.commit();
    }

    /*
     * Get the object from the array of bytes.
     */
    private static Object getObjectFromBytes(byte[] input) {
        Object object = null;
        ByteArrayInputStream bis = new ByteArrayInputStream(input);
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(bis);
            object = ois.readObject();
        } catch (IOException ioExcpt) {
            LOG.E(TAG,
                    "getObjectFromBytes - IOException. ",
                    ioExcpt);
        } catch (ClassNotFoundException cnfe) {
            LOG.E(TAG,
                    "getObjectFromBytes - ClassNotFoundException. ",
                    cnfe);
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (ois != null) {
                    // Closing ois also closes bis. Both are in-memory streams, so a close failure
                    // is only logged.
                    ois.close();
                }
            } catch (IOException e) {
                LOG.E(TAG,
                        "getObjectFromBytes - IOException, ignore. ",
                        e);
            }
        }
        return object;
    }

    /*
     * Get the array of bytes from the specified object.
     */
    private static byte[] getBytesFromObject(Serializable obj) {
        ObjectOutputStream oos = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] res = null;
        try {
            // The constructor writes the stream header into bos. If that fails, there is nothing
            // to return.
            oos = new ObjectOutputStream(bos);
        } catch (IOException ioe) {
            LOG.E(TAG,
                    "getBytesFromObject - IOException. ",
                    ioe);
            return res;
        }

        try {
            oos.writeObject(obj);
            // Pushes buffered object data into bos before the bytes are copied out, so the array
            // holds the whole object.
            oos.flush();
            res = bos.toByteArray();
        } catch (IOException ioe) {
            LOG.E(TAG,
                    "getBytesFromObject - IOException. ",
                    ioe);
        } finally {
            try {
                if (bos != null) {
                    bos.close();
                }
                if (oos != null) {
                    oos.close();
                }
            } catch (IOException e) {
                LOG.E(TAG,
                        "getBytesFromObject - IOException, ignore. ",
                        e);
            }
        }

        return res;
    }
    
    /**
     * The URIs are not checked. Under SharedPreferences a null value removes that key, so a later
     * getter returns null.
     */
    public static void saveLastPic(Context context,String thumbnailUri, String landMarkUri) {
        if(context == null) {
            LOG.E(TAG,"saveLastPic - Illegal input.");
            return;
        }
        LOG.W(TAG,"saveLastPic() - thumbnailUri == "+thumbnailUri);
        LOG.W(TAG,"saveLastPic() - landmarkUri == "+landMarkUri);

        SharedPreferences sp = context.getSharedPreferences(LAST_PIC_GUIDE_SP,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(LAST_PIC_THUMBNAIL, thumbnailUri);
        editor.putString(LAST_PIC_LANDMARK, landMarkUri);
        editor.commit();
    }
    
    /**
     * Null when context is null or no thumbnail URI has been saved.
     */
    public static String getLastThumbnailUri(Context context) {
        if(context == null) {
            LOG.E(TAG, "getLastThumbnailUri - Illegal input.");
            return null;
        }
        
        SharedPreferences sp = context.getSharedPreferences(LAST_PIC_GUIDE_SP,Context.MODE_PRIVATE);
        LOG.W(TAG, "getLastThumbnailUri() == "+sp.getString(LAST_PIC_THUMBNAIL, null));
        return sp.getString(LAST_PIC_THUMBNAIL, null);
        
    }

    /**
     * Null when context is null or no landmark URI has been saved.
     */
    public static String getLastLandmarkUri(Context context) {
        if(context == null) {
            LOG.E(TAG, "getLastLandmarkUri - Illegal input.");
            return null;
        }
        
        SharedPreferences sp = context.getSharedPreferences(LAST_PIC_GUIDE_SP,Context.MODE_PRIVATE);
        LOG.W(TAG, "getLastLandmarkUri() == "+sp.getString(LAST_PIC_LANDMARK, null));
        return sp.getString(LAST_PIC_LANDMARK, null);
    }

}
