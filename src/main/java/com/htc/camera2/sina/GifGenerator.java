/*
 * Holds shared GIF generation state: three read-only boolean properties that GifModeUI changes
 * through the notify methods, plus the Uri and MediaInfo of the last finished GIF in static
 * fields. When GifModeUI reports that encoding ended, notifyGifGenerateEnd records the result and
 * resets the state to Undo. If the starter trigger is set, it also disables the action screen and
 * hands the Uri to AlbumGifStarter.start.
 */
package com.htc.camera2.sina;

import android.net.Uri;

import com.htc.camera2.CameraApplication;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.io.FileFormat;
import com.htc.camera2.io.Path;
import com.htc.camera2.media.MediaInfo;
import com.htc.camera2.property.Property;

import java.lang.ref.WeakReference;

public class GifGenerator {

    private GifGenerator_State mCurState;
    /**
     * Key each property is created read-only against; every setValue call in this class passes it.
     */
    private final Object mPropertyOwnerKey;
    private static GifGenerator sGifGenerator = null;
    private static WeakReference<HTCCamera> sHTCCamera = null;

    public final Property<Boolean> isShareKeyLongPressed;
    public final Property<Boolean> isGifModeSceneReady;
    public final Property<Boolean> isOneShotGifMode;

    /**
     * Static, so AlbumGifStarter.handleOnActivityResult can read it after the player returns,
     * without holding this instance.
     */
    public static Uri lastGenerateGIfUri = null;
    public static MediaInfo slastGifMediaInfo = null;

    private GifGenerator() {
        mCurState = GifGenerator_State.Undo;
        mPropertyOwnerKey = new Object();
        this.isShareKeyLongPressed = Property.createAsReadOnlyBoolean(
                "GifGenerator.IsShareKeyLongPressed", this.mPropertyOwnerKey);
        this.isGifModeSceneReady = Property.createAsReadOnlyBoolean(
                "GifGenerator.IsGifModeSceneReady", this.mPropertyOwnerKey);
        this.isOneShotGifMode = Property.createAsReadOnlyBoolean(
                "GifGenerator.IsOneShotGifMode", this.mPropertyOwnerKey);
    }

    /**
     * Same lazy singleton pattern as AlbumGifStarter: the activity reference is replaced on each
     * call.
     */
    public static GifGenerator getInst(HTCCamera cameraActitvity) {
        if (sGifGenerator == null) {
            synchronized (GifGenerator.class) {
                if (sGifGenerator == null) {
                    sGifGenerator = new GifGenerator();
                }
            }
        }

        sHTCCamera = new WeakReference<HTCCamera>(cameraActitvity);
        return sGifGenerator;
    }

    public void setState(GifGenerator_State pState) {
        mCurState = pState;
    }

    public void notifyGifGenerateEnd(Uri pGifUri) {
        lastGenerateGIfUri = pGifUri;
        // Pairs the same Uri with its MediaStore file path and the GIF file format.
        slastGifMediaInfo = new MediaInfo(
                lastGenerateGIfUri,
                new Path(AlbumGifStarter.getAbsoluteImagePathFromUri(CameraApplication.current(),
                        lastGenerateGIfUri)), FileFormat.Gif);
        setState(GifGenerator_State.Undo);

        HTCCamera cameraActivity = null;
        if (sHTCCamera != null) {
            cameraActivity = sHTCCamera.get();
        }

        // Disabling the action screen here is undone by AlbumGifStarter, either in
        // cancelAlbumLaunch or in handleOnActivityResult.
        if (cameraActivity != null) {
            if (SinaWeiboStarter.getInst(cameraActivity).getTrigger()) {
                cameraActivity.disableActionScreen();
                AlbumGifStarter.getInst(cameraActivity).start(lastGenerateGIfUri);
            }
        }
    }

    public void notifyGifModeEnter() {
        this.isGifModeSceneReady.setValue(this.mPropertyOwnerKey, true);
    }

    public void notifySenseChange() {
        // A scene change clears the long-press flag that GifModeUI checks before marking the GIF
        // scene ready.
        this.isShareKeyLongPressed.setValue(this.mPropertyOwnerKey, false);
    }

    public void notifyGifMode(boolean isOneShot) {
        this.isOneShotGifMode.setValue(this.mPropertyOwnerKey, isOneShot);
    }

    public enum GifGenerator_State {
        Undo,
        Photoing,
        GifGenerating
    }

}
