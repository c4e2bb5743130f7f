/*
 * Lists the permissions a camera activity still lacks and decides whether to show a rationale for
 * them, with both checks applied only from API 23. Callers pass either permission array or their
 * own, take the missing ones from getLostPermissions and then ask
 * shouldShowRequestPermissionRationale about those.
 */
package com.htc.camera2.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;

public class PermissionUtil
{
    public static String[] BASIC_PERMISSIONS_LIST = {Manifest.permission.CAMERA,
                                                     Manifest.permission.RECORD_AUDIO,
                                                     Manifest.permission.READ_EXTERNAL_STORAGE,
                                                     Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                     };

    public static String[] LOCATION_PERMISSIONS_LIST = {Manifest.permission.ACCESS_FINE_LOCATION};
    
    /**
     * True only for API 23 and later, the levels where runtime permissions and checkSelfPermission
     * exist.
     */
    public static boolean isAboveLollipop()
    {
        return Build.VERSION.SDK_INT > 22;
    }

    /**
     * Returns null both below API 23 and when every permission is granted, so callers test for
     * null and never get an empty array; for example, with CAMERA granted and RECORD_AUDIO denied
     * the result is just RECORD_AUDIO.
     */
    public static String[] getLostPermissions(Activity activity, String[] Requirements)
    {
        String[] lostPermissions = null;
        if (isAboveLollipop())
        {
            ArrayList<String> temp = new ArrayList<String>();
            for (String permission : Requirements)
            {
                if (activity.checkSelfPermission(permission)
                        != PackageManager.PERMISSION_GRANTED)
                {
                        temp.add(permission);
                }
            }
            if (temp.size() != 0)
            {
                int i = 0;
                lostPermissions = new String[temp.size()];
                // Copies the denied permissions into the array in the order they were checked.
                for (String permission : temp)
                {
                    lostPermissions[i] = temp.get(i);
                    i++;
                }
            }
        }
        return lostPermissions;
    }

    /**
     * True only if every permission wants a rationale; an empty array or a level below API 23 also
     * gives true.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity,
            String[] permissions)
    {
        if (isAboveLollipop())
        {
            for (String permission : permissions)
            {
                if (!activity.shouldShowRequestPermissionRationale(permission))
                {
                    return false;
                }
            }
            return true;
        }
        return true;
    }
}
