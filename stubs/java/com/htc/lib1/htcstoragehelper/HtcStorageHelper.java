// Stand-in for the phone maker's library class com.htc.lib1.htcstoragehelper.HtcStorageHelper,
// which no registry serves: it finds the phone's own storage and the removable ones (SD cards),
// here from the platform's StorageManager volumes.
package com.htc.lib1.htcstoragehelper;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HtcStorageHelper {

    /**
     * Directories of the mounted removable volumes; empty when there are none.
     */
    public static File[] getRemovableStorageDirs(Context context) {
        List<File> dirs = new ArrayList<File>();
        StorageManager storageManager = context.getSystemService(StorageManager.class);
        if (storageManager != null) {
            for (StorageVolume volume : storageManager.getStorageVolumes()) {
                File dir = volume.getDirectory();
                if (volume.isRemovable() && dir != null && Environment.MEDIA_MOUNTED.equals(volume.getState()))
                    dirs.add(dir);
            }
        }
        return dirs.toArray(new File[dirs.size()]);
    }

    /**
     * Directory of the phone's own (primary, not removable) storage, or null when the primary
     * storage is removable or not there.
     */
    public static File getPhoneStorageDir(Context context) {
        if (Environment.isExternalStorageRemovable())
            return null;
        return Environment.getExternalStorageDirectory();
    }
}
