/*
 * Looks up System.isShippingRom by reflection once, at class load, and reports its result. The
 * answer defaults to true when the method is absent or the call fails.
 */
package com.htc.lib1.seconddisplay.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DebugUtil {

    private static Method FIELD_SYSTEM_IS_SHIPPING_ROM = null;
    static {
        try {
            // Found only if this runtime's System class declares the method itself; otherwise the
            // field stays null.
            FIELD_SYSTEM_IS_SHIPPING_ROM = System.class.getDeclaredMethod("isShippingRom");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public static boolean isShippingRom() {
        boolean result = true;
        // System.isShippingRom() may be missing on this platform
        if (FIELD_SYSTEM_IS_SHIPPING_ROM == null) {
            return result;
        }
        try {
            // The target is null because the method is static.
            result = (Boolean) FIELD_SYSTEM_IS_SHIPPING_ROM.invoke(null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String CHINA_PRODUCT_NAME = "dtwl";
}
