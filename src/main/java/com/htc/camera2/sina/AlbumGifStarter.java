/*
 * Opens a finished GIF in an external player activity and handles what comes back.
 * GifGenerator.notifyGifGenerateEnd calls start with the new GIF's content Uri. start resolves
 * that Uri to a file path through MediaStore and launches the player with request code 100 from
 * the most recently registered camera activity. When the result reaches handleOnActivityResult,
 * the starter trigger is cleared and the action screen is re-enabled; on RESULT_OK the last
 * generated GIF is passed on to SinaWeiboStarter.start. A failure before launch goes through
 * cancelAlbumLaunch, which undoes the same trigger and action-screen state.
 */
package com.htc.camera2.sina;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.htc.camera2.CameraApplication;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;

import java.lang.ref.WeakReference;

public class AlbumGifStarter {

    private static final String TAG = "AlbumGifStarter";

    private static AlbumGifStarter sAlbumStarter = null;
    /**
     * Held weakly so this singleton does not keep the activity alive; it is replaced on every
     * getInst call, so start and the result handler use the latest caller's activity.
     */
    private static WeakReference<HTCCamera> sHTCCamera = null;

    private AlbumGifStarter() {}

    /**
     * Creates the shared instance lazily under a class lock, then rebinds the activity reference
     * on every call, including calls where the instance already exists.
     */
    public static AlbumGifStarter getInst(HTCCamera cameraActitvity) {
        if (sAlbumStarter == null) {
            synchronized (AlbumGifStarter.class) {
                if (sAlbumStarter == null) {
                    sAlbumStarter = new AlbumGifStarter();
                }
            }
        }
        sHTCCamera = new WeakReference<HTCCamera>(cameraActitvity);
        return sAlbumStarter;
    }

    public void start(Uri uriGif) {
        try {
            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClassName("com.htc.albumgp", "com.htc.albumgp.SinaCollage.SinaGifPlayer");

            String path = getAbsoluteImagePathFromUri(CameraApplication.current(), uriGif);
            // A null path stops the launch, and cancelAlbumLaunch restores the action screen that
            // the caller disabled before calling start.
            if (path == null) {
                LOG.E(TAG, "AlbumGifStarter start() getAbsoluteImagePathFromUri() return null, cancel start album");
                cancelAlbumLaunch();
                return;
            }

            intent.putExtra("Path", path);

            HTCCamera cameraActivity = null;
            if (sHTCCamera != null) {
                cameraActivity = sHTCCamera.get();
            }

            if (cameraActivity != null) {
                // Request code 100 is the value handleOnActivityResult matches, which routes this
                // player's result back here.
                cameraActivity.startActivityForResult(intent, 100);
                LOG.V(TAG, "AlbumGifStarter start()");
            } else {
                LOG.E(TAG, "AlbumGifStarter start() sContext == null");
            }
        } catch (Exception e) {
            LOG.E(TAG, "AlbumGifStarter start() with exception: ", e);
            cancelAlbumLaunch();
        }
    }

    private static void cancelAlbumLaunch() {
        HTCCamera cameraActivity = (sHTCCamera != null) ? sHTCCamera.get() : null;
        // State is undone only while the trigger is set and the activity is still reachable.
        if (cameraActivity != null && SinaWeiboStarter.getInst(cameraActivity).getTrigger()) {
            SinaWeiboStarter.getInst(cameraActivity).setTrigger(false);
            cameraActivity.enableActionScreen();
        }
    }

    /**
     * Queries only the DATA column and reads it from the first row; the cursor is closed in the
     * finally block after the string is read, and null is returned only when the resolver gives no
     * cursor.
     */
    public static String getAbsoluteImagePathFromUri(Context context, Uri imageUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(imageUri, proj, null, null, null);
        if (cursor != null) {
            try {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                return cursor.getString(column_index);
            } finally {
                cursor.close();
            }
        } else {
            return null;
        }
    }

    public void handleOnActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        LOG.V(TAG, "AlbumGifStarter handleOnActivityResult()");
        if (requestCode == 100) {
            LOG.V(TAG, "AlbumGifStarter handleOnActivityResult() requestCode = ALBUM_REQUEST_CODE");

            HTCCamera cameraActivity = null;
            if (sHTCCamera != null) {
                cameraActivity = sHTCCamera.get();
            }
            if (null != cameraActivity) {
                // The trigger gates the whole follow-up: it is cleared and the action screen
                // re-enabled for any result code, and only RESULT_OK continues to the share step
                // with the stored GIF Uri.
                if (SinaWeiboStarter.getInst(cameraActivity).getTrigger()) {
                    LOG.V(TAG, "AlbumGifStarter handleOnActivityResult() getTrigger()");

                    SinaWeiboStarter.getInst(cameraActivity).setTrigger(false);
                    cameraActivity.enableActionScreen();

                    if (resultCode == Activity.RESULT_OK) {
                        LOG.V(TAG,
                                "AlbumGifStarter handleOnActivityResult() resultCode = Activity.RESULT_OK");
                        SinaWeiboStarter.getInst(cameraActivity).start(GifGenerator.lastGenerateGIfUri);
                    }
                }
            }
        }
    }

}
