/*
 * Plays camera shutter and focus clicks from a single-stream SoundPool whose two samples are
 * loaded in the constructor. When sound is forced, the pool uses a system-enforced stream type
 * looked up by reflection. In that mode each play also takes transient audio focus, and
 * SoundHandler gives it back 150 ms later. release() cancels any pending hand-back, abandoning
 * focus at once, then detaches the handler and frees the pool; later play calls only log.
 */
package com.htc.guide;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;

import com.htc.camera2.LOG;
import com.htc.camera2.R;

import java.lang.reflect.Field;

public class CameraSound {
    private static final int MSG_ABANDON_AUDIO_FOCUS = 0;

    private final Context mContext;
    private AudioManager mAudioManager;
    private SoundPool mSoundPool;
    private int mShutterSoundId = 0;
    private int mFocusSoundId = 0;
    /**
     * Set by each load-complete callback, so it reflects whichever of the two samples reported
     * last.
     */
    private boolean mLoadCompleted = false;
    private SoundHandler mHandler;
    private final boolean mSoundForced;

    public CameraSound(Context context, boolean forceSound) {
        mContext = context;
        mSoundForced = forceSound;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mHandler = new SoundHandler(this);
        buildSoundPool();
    }

    private void buildSoundPool() {
        AudioAttributes.Builder builder = new AudioAttributes.Builder();
        builder.setLegacyStreamType(getStreamType());

        SoundPool.Builder soundPoolBuilder = new SoundPool.Builder();
        soundPoolBuilder.setMaxStreams(1);
        soundPoolBuilder.setAudioAttributes(builder.build());
        mSoundPool = soundPoolBuilder.build();
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                mLoadCompleted = (status == 0);
            }
        });

        mShutterSoundId = mSoundPool.load(mContext, R.raw.camera_click, 1);
        mFocusSoundId = mSoundPool.load(mContext, R.raw.focusing, 1);
    }

    /**
     * Defaults to the ring stream. Forced sound reads the STREAM_SYSTEM_ENFORCED field by
     * reflection and falls back to the literal 7 if the lookup throws. The value is read during
     * construction, after mSoundForced and mAudioManager are set.
     */
    private int getStreamType() {
        final int defaultSteam = AudioManager.STREAM_RING;
        int ret = defaultSteam;
        if (mSoundForced) {
            try {
                Field systemEnforced = mAudioManager.getClass().getDeclaredField("STREAM_SYSTEM_ENFORCED");
                ret = systemEnforced.getInt(mAudioManager);
            } catch (Exception e) {
                ret = 7;
                LOG.E("ShutterSound", "getStreamType - Can't get STREAM_SYSTEM_ENFORCED, use default.", e);
            }
        }
        return ret;
    }

    public void playShutter() {
        play(mShutterSoundId);
    }

    public void playFocus() {
        play(mFocusSoundId);
    }

    /**
     * Plays only after a successful load and with a nonzero sample id. Focus is requested after
     * playback starts, and only when sound is forced. When focus is granted, an abandon message is
     * queued 150 ms later.
     */
    private synchronized void play(int soundId) {
        if (mSoundPool == null) {
            LOG.W("ShutterSound", "play() - null sound pool.");
        } else {
            if (mLoadCompleted && soundId != 0) {
                LOG.V("ShutterSound", "play shutter sound");
                mSoundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
                final boolean enableRelease = mSoundForced && requestAudioFocus();
                final int sampleResTime = 150;
                if (enableRelease && mHandler != null) {
                    mHandler.sendEmptyMessageDelayed(MSG_ABANDON_AUDIO_FOCUS, sampleResTime);
                }
            } else {
                LOG.W("ShutterSound", "play() - load not complete.");
            }
        }
    }

    private boolean requestAudioFocus() {
        boolean ret = false;
        if (mAudioManager != null) {
            // Requests transient focus on the music stream with no listener; any result other than
            // FAILED counts as granted.
            int result = mAudioManager.requestAudioFocus(null,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (result != AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                ret = true;
            }
        }
        return ret;
    }

    private void abandonAudioFocus() {
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(null);
        }
    }

    /**
     * Focus is abandoned here only when a hand-back is still pending, so focus taken by the last
     * play is not left held. mHandler.release() clears the handler's back-reference, so a late
     * message only logs.
     */
    public void release() {
        if (mHandler != null) {
            if (mHandler.hasMessages(MSG_ABANDON_AUDIO_FOCUS)) {
                mHandler.removeMessages(MSG_ABANDON_AUDIO_FOCUS);
                abandonAudioFocus();
            }
            mHandler.release();
            mHandler = null;
        }
        if (mSoundPool != null) {
            mSoundPool.release();
        }
        mSoundPool = null;
        mAudioManager = null;
    }

    /**
     * Holds a strong back-reference that release() clears. Messages run on the looper of the
     * thread that created the CameraSound.
     */
    private static class SoundHandler extends Handler {
        private CameraSound mCameraSound;

        public SoundHandler(CameraSound cameraSound) {
            mCameraSound = cameraSound;
        }

        public void release() {
            mCameraSound = null;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mCameraSound == null) {
                LOG.E("ShutterSound", "handleMessage() - mCameraSound is null");
            } else {
                switch (msg.what) {
                    case MSG_ABANDON_AUDIO_FOCUS: {
                        mCameraSound.abandonAudioFocus();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
}
