// Stand-in for the phone maker's UI library class com.htc.lib1.cc.util.HtcCommonUtil, which no
// registry serves: access to the common theme (colors, textures) and theme change notices. The
// maker's theme service isn't here: colors come from the app theme's ThemeColor attributes,
// there are no textures, and changes are those the app itself notifies.
package com.htc.lib1.cc.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HtcCommonUtil {

    public interface ThemeChangeObserver {
        void onThemeChange(int themeType);
    }

    private static final HashMap<Integer, List<ThemeChangeObserver>> s_Observers = new HashMap<Integer, List<ThemeChangeObserver>>();

    // Attributes of the app's ThemeColor styleable, looked up once
    private static int[] s_ThemeColorAttrs;

    /**
     * The maker's theme packages aren't installed, so the activity keeps the theme its manifest
     * gives it.
     */
    public static void initTheme(Context context, int category) {
    }

    public static void registerThemeChangeObserver(Context context, int themeType, ThemeChangeObserver observer) {
        synchronized (s_Observers) {
            List<ThemeChangeObserver> list = s_Observers.get(themeType);
            if (list == null) {
                list = new ArrayList<ThemeChangeObserver>();
                s_Observers.put(themeType, list);
            }
            if (!list.contains(observer))
                list.add(observer);
        }
    }

    public static void unregisterThemeChangeObserver(int themeType, ThemeChangeObserver observer) {
        synchronized (s_Observers) {
            List<ThemeChangeObserver> list = s_Observers.get(themeType);
            if (list != null)
                list.remove(observer);
        }
    }

    /**
     * Tells the observers registered for the theme type that it changed.
     */
    public static void notifyChange(Context context, int themeType) {
        List<ThemeChangeObserver> list;
        synchronized (s_Observers) {
            List<ThemeChangeObserver> registered = s_Observers.get(themeType);
            if (registered == null)
                return;
            list = new ArrayList<ThemeChangeObserver>(registered);
        }
        for (ThemeChangeObserver observer : list)
            observer.onThemeChange(themeType);
    }

    /**
     * Drops what was read from the resources, so the next reads follow the new configuration.
     */
    public static void updateCommonResConfiguration(Context context) {
        synchronized (HtcCommonUtil.class) {
            s_ThemeColorAttrs = null;
        }
    }

    /**
     * Color at the index of the ThemeColor styleable, resolved in the context's theme; 0 when
     * the theme doesn't set it.
     */
    public static int getCommonThemeColor(Context context, int index) {
        int[] attrs = getThemeColorAttrs(context);
        if (attrs == null || index < 0 || index >= attrs.length)
            return 0;
        TypedArray array = context.obtainStyledAttributes(attrs);
        try {
            return array.getColor(index, 0);
        } finally {
            array.recycle();
        }
    }

    /**
     * The plain theme has no textures; callers fall back to their colors.
     */
    public static Drawable getCommonThemeTexture(Context context, int index) {
        return null;
    }

    private static synchronized int[] getThemeColorAttrs(Context context) {
        if (s_ThemeColorAttrs == null) {
            try {
                Class<?> styleable = Class.forName(context.getPackageName() + ".R$styleable", true, context.getClassLoader());
                s_ThemeColorAttrs = (int[]) styleable.getField("ThemeColor").get(null);
            } catch (ReflectiveOperationException e) {
                return null;
            }
        }
        return s_ThemeColorAttrs;
    }
}
