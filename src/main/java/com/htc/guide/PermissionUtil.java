package com.htc.guide;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;

/**
 * Permissions of the guide as bit codes: the codes of missing permissions are used as the request
 * code, and turned back into permission names for the request.
 */
public final class PermissionUtil {

    /** Camera, to take pictures. */
    public static final int CODE_CAMERA = 0x1;
    /** Storage, to save pictures. */
    public static final int CODE_STORAGE = 0x2;
    /** Location, to tag pictures for landmark identification. */
    public static final int CODE_LOCATION = 0x4;

    private static final int[] CODES = { CODE_CAMERA, CODE_STORAGE, CODE_LOCATION };
    private static final String[][] PERMISSIONS = {
        { Manifest.permission.CAMERA },
        { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE },
        { Manifest.permission.ACCESS_FINE_LOCATION },
    };

    private PermissionUtil() {
    }

    /**
     * Codes of the permissions not granted yet, 0 when all are granted.
     */
    public static int getPermissionRequestCodes(Context context) {
        int codes = 0;
        if (context == null) {
            return codes;
        }
        for (int i = 0; i < CODES.length; i++) {
            for (String permission : PERMISSIONS[i]) {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    codes |= CODES[i];
                    break;
                }
            }
        }
        return codes;
    }

    /**
     * Permission names of the given codes, empty when no code is set.
     */
    public static String[] getPermissionsFromCodes(int codes) {
        ArrayList<String> permissions = new ArrayList<>();
        for (int i = 0; i < CODES.length; i++) {
            if ((codes & CODES[i]) != 0) {
                for (String permission : PERMISSIONS[i]) {
                    permissions.add(permission);
                }
            }
        }
        return permissions.toArray(new String[permissions.size()]);
    }
}
