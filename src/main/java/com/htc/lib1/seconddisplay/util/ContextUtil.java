/*
 * Returns the application context of the given context, or the context itself when that is null;
 * null input gives null.
 */
package com.htc.lib1.seconddisplay.util;

import android.content.Context;

public class ContextUtil {
    public static Context normalizeContext(Context context) {
        Context result = context;
        if (context == null) {
            result = null;
        } else if (context.getApplicationContext() != null) {
            result = context.getApplicationContext();
        }
        return result;
    }
}
