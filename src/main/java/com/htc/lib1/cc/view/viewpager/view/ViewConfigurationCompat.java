/*
 * Returns the scaled paging touch slop through an implementation picked once by SDK level.
 */
package com.htc.lib1.cc.view.viewpager.view;

import android.os.Build;
import android.view.ViewConfiguration;

public class ViewConfigurationCompat {

	static ViewConfigurationCompatImpl IMPL;

    static {
        // API 11 and later get the Api11 implementation; older releases use the base one.
        if (Build.VERSION.SDK_INT >= 11) {
            IMPL = new ViewConfigurationCompatImplApi11();
        } else {
            IMPL = new ViewConfigurationCompatImplBase();
        }
    }

	public static int getScaledPagingTouchSlop(ViewConfiguration config) {
        return IMPL.getScaledPagingTouchSlop(config);
    }

}
