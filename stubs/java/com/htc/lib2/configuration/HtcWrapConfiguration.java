// Stand-in for the phone maker's framework library class
// com.htc.lib2.configuration.HtcWrapConfiguration, which no registry serves: it keeps an
// activity's font scale at the one the user chose in the system settings.
package com.htc.lib2.configuration;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.provider.Settings;

public class HtcWrapConfiguration {

    private static float getSystemFontScale(Context context, float defaultScale) {
        return Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE, defaultScale);
    }

    /**
     * Puts the system font scale into the context's resources.
     */
    public static void applyHtcFontscale(Context context) {
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        float scale = getSystemFontScale(context, config.fontScale);
        if (scale != config.fontScale) {
            config.fontScale = scale;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    /**
     * True when the system font scale is no longer the one given.
     */
    public static boolean checkHtcFontscaleChanged(Context context, float fontScale) {
        return getSystemFontScale(context, fontScale) != fontScale;
    }
}
