/*
 * Prepares the camera app ahead of use from a bound service. onCreate registers a boot-completed
 * receiver that flags the application state. onBind either preinitializes settings and component
 * factories at once (semi-persistent mode off) or, one second later, picks between launching the
 * camera activity hidden and preinitializing, based on the bind extras and keyguard state. With
 * the debug flag set, onBind also starts a periodic memory logger and registers the tuning
 * receiver, which onUnbind stops again.
 */
package com.htc.camera2.service;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;

import com.htc.camera2.CameraApplication;
import com.htc.camera2.CameraEntry;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.LOG;
import com.htc.camera2.component.CameraThreadComponentFactory;
import com.htc.camera2.component.UIComponentFactory;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraBackgroundService extends Service {
    // timer to measure memory usage
    private Timer mMemoryMonitoringTimer;
    /**
     * Set only on the semi-persistent debug path of onBind; otherwise stays null and onUnbind
     * skips unregistering it.
     */
    private TuningIntentReceiver mTuningIntentReceiver;

    /**
     * Returned from every onBind path; each call reads FeatureConfig at call time rather than a
     * cached value.
     */
    private final ICameraBackgroundService.Stub mBinder = new ICameraBackgroundService.Stub() {
        @Override
        public boolean isSemiPersistentEnabled() {
            return FeatureConfig.isSemiPersistentEnabled();
        }

        @Override
        public boolean isPrelaunchEnabled() {
            return FeatureConfig.isInstantLaunchPreLaunchEnabled();
        }
    };

    /**
     * Records that executeInstantLaunch started the camera activity in prelaunch mode.
     */
    private boolean mIsPrelaunched = false;

    @Override
    public void onCreate() {
        LOG.W("CameraBackgroundService", "onCreate()");
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BOOT_COMPLETED);
        // BOOT_COMPLETED is delivered as an ordered broadcast, so the high priority puts this
        // receiver ahead of lower-priority ones.
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        registerReceiver(mBootCompletedReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOG.W("CameraBackgroundService", "onStartCommand()");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        LOG.W("CameraBackgroundService", "onDestroy()");
        if (mBootCompletedReceiver != null) {
            unregisterReceiver(mBootCompletedReceiver);
        }
        super.onDestroy();
    }

    BroadcastReceiver mBootCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the boot action is registered, but the check keeps other actions from setting
            // the boot state.
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                LOG.W("CameraBackgroundService", "BOOT_COMPLETED received");
                CameraApplication app = CameraApplication.current();
                app.setBootCompletedIntentState(true);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        LOG.W("CameraBackgroundService", "onBind()");
        try {
            // Without semi-persistent mode the warm-up runs synchronously here, and the delayed
            // instant launch, memory monitoring and tuning receiver are all skipped.
            if (!FeatureConfig.isSemiPersistentEnabled()) {
                LOG.W("CameraBackgroundService", "SemiPersistent is not enabled.");
                preinitialize();
                return mBinder;
            }
            LOG.W("CameraBackgroundService", "SemiPersistent is enabled.");
            // Missing extras come back as null, which executeInstantLaunch treats differently from
            // any present value.
            final String sysBootCompleted = intent.getStringExtra("android.intent.extra.boot_completed");
            final String extraBootBind = intent.getStringExtra("android.intent.extra.boot_bind");
            final String extraUserUnlock = intent.getStringExtra("android.intent.extra.unlock_user");
            // The Handler binds to the looper of the thread running onBind, so the instant-launch
            // decision runs on that thread 1000 ms later.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    executeInstantLaunch(sysBootCompleted, extraBootBind, extraUserUnlock);
                }
            }, 1000);
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                startMemoryMonitoring();
            }
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                mTuningIntentReceiver = new TuningIntentReceiver();
                registerReceiver(mTuningIntentReceiver, new IntentFilter("com.htc.camera2.action.VISIDON"));
                LOG.V("CameraBackgroundService",
                        "registerReceiver TuningIntentReceiver.");
            }
        } catch (Exception ex) {
            // Any failure is only logged; the binder is still returned so the bind succeeds.
            LOG.E("CameraBackgroundService", "onBind() - exception: " + ex);
        }
        return mBinder;
    }

    @Override
    public boolean onUnbind (Intent intent) {
        LOG.W("CameraBackgroundService", "onUnbind()");
        // Cancelling stops any further memory checks; the timer exists only if onBind took the
        // debug path.
        if (mMemoryMonitoringTimer != null) {
            mMemoryMonitoringTimer.cancel();
        }
        if (mTuningIntentReceiver != null) {
            unregisterReceiver(mTuningIntentReceiver);
        }
        return super.onUnbind(intent);
    }

    /**
     * Acts only when the prelaunch feature is on and Settings.Global DEVICE_PROVISIONED reads 1
     * (an unset value defaults to 0, which skips everything). Every failure, such as from Settings
     * or KeyguardManager, is caught and logged.
     */
    private void executeInstantLaunch(String sysBootCompleted, String extraBootBind,
            String extraUserUnlock) {
        LOG.W("CameraBackgroundService",
                String.format(
                        "executeInstantLaunch - sysBootCompleted: %s, extraBootBind: %s, extraUserUnlock: %s",
                        sysBootCompleted, extraBootBind, extraUserUnlock));
        try {
            if (FeatureConfig.isInstantLaunchPreLaunchEnabled()) {
                LOG.V("CameraBackgroundService", String.format(
                        "device_provisioned: '%d', boot_completed: '%s'",
                        Settings.Global.getInt(CameraApplication.current().getApplicationContext()
                                .getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0),
                        sysBootCompleted));
                if (Settings.Global.getInt(CameraApplication.current().getApplicationContext()
                                .getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) == 1) {
                    boolean isKeyguardLocked = ((KeyguardManager) getSystemService(
                            Context.KEYGUARD_SERVICE)).isKeyguardLocked();
                    boolean isKeyguardSecure = ((KeyguardManager) getSystemService(
                            Context.KEYGUARD_SERVICE)).isKeyguardSecure();

                    LOG.V("CameraBackgroundService",
                            String.format("isKeyguardLocked: %s, isKeyguardSecure: %s",
                                    isKeyguardLocked, isKeyguardSecure));

                    boolean isPrelaunch = false;

                    // First prelaunch case: an unlock_user extra other than "1", boot_bind equal
                    // to "1", and a locked but non-secure keyguard; e.g. unlock_user "0",
                    // boot_bind "1" with a swipe lock showing prelaunches.
                    if (extraUserUnlock != null && !extraUserUnlock.equals("1") &&
                            "1".equals(extraBootBind) && !isKeyguardSecure && isKeyguardLocked) {
                        isPrelaunch = true;
                    } else if (extraBootBind == null && extraUserUnlock == null &&
                            (sysBootCompleted == null || !sysBootCompleted.equals("1"))) {
                        // Second case: neither bind extra present and boot_completed absent or not
                        // "1"; e.g. all three extras null prelaunches, while boot_completed "1"
                        // alone falls to preinitialize.
                        isPrelaunch = true;
                    }

                    if (isPrelaunch) {
                        prelaunchActivity();
                        mIsPrelaunched = true;
                        LOG.W("CameraBackgroundService", "[InstantLaunch] Pre-launch is enabled.");
                    } else {
                        preinitialize();
                        LOG.V("CameraBackgroundService", "[InstantLaunch] Pre-initialize.");
                    }
                }
            }
        } catch (Exception ex) {
            LOG.E("CameraBackgroundService", "[InstantLaunch] - Pre-launch exception:" + ex);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because a service has no activity task to launch into;
     * excluding from recents keeps the hidden prelaunch out of the recents list.
     */
    private void prelaunchActivity() {
        Intent mIntent = new Intent(this, CameraEntry.class);
        mIntent.putExtra("com.htc.camera2.extra.INSTANT_LAUNCH_PRELAUNCH", true);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 0x10000000
        mIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS); // 0x00800000
        startActivity(mIntent);
    }

    /**
     * Warms up settings, the UI component factory and the camera-thread component factory, in this
     * order.
     */
    private void preinitialize() {
        CameraSettings.preinitialize();
        UIComponentFactory.preinitialize();
        CameraThreadComponentFactory.preinitialize();
    }

    /**
     * The Timer runs its task on its own thread: first after 60 s, then every 5 s, and it measures
     * only while no foreground process lists this package.
     */
    private void startMemoryMonitoring() {
        mMemoryMonitoringTimer = new Timer();
        // monitor memory every 5 seconds after a min delay
        final long kDelayTime = 60 * 1000; // 60 seconds delay for background service
        final long kMemoryMeasurementPeriod = 5000; // 5 seconds
        try {
            mMemoryMonitoringTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (isAppIsInBackground(CameraApplication.current().getApplicationContext()))
                        checkMemoryUsage();
                }
            }, kDelayTime, kMemoryMeasurementPeriod);
        } catch (Exception ex) {
            LOG.E("CameraBackgroundService", "Start schedule timer of memory monitoring exception:"
                    + ex);
        }
    }

    /**
     * Debug.getPss reports KB while maxMemory is in bytes, hence the division. The threshold is
     * 110 * 1024 = 112640 KB, so a Pss of 120000 KB logs a warning.
     */
    private void checkMemoryUsage() {
        long mem = Runtime.getRuntime().maxMemory();
        long pss = Debug.getPss();
        long maxKB = mem / 1024;
        LOG.V("CameraBackgroundService", String.format("Memory usage, Pss = %d KB / %d KB", pss, maxKB));
        // Pss threshold in KB above which a warning is logged
        final int MeasureMemoryThreshold = 110 * 1024;
        if (pss > MeasureMemoryThreshold) {
            LOG.W("CameraBackgroundService", String.format("Current memory usage (%d KB) is over threshold (%d KB)", pss, MeasureMemoryThreshold));
        }
    }

    /**
     * Starts as true and becomes false only when a process at IMPORTANCE_FOREGROUND lists this
     * package. The check runs only above API 20; on older releases, a null process list, or an
     * exception, the result stays true.
     */
    private boolean isAppIsInBackground(Context context) {
        boolean isInBackground = true;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
                if (runningProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        for (String activeProcess : processInfo.pkgList) {
                            if (activeProcess.equals(context.getPackageName())) {
                                isInBackground = false;
                            }
                        }
                    }
                }
                }
            }
        } catch (Exception ex) {
            LOG.E("CameraBackgroundService", "isAppIsInBackground exception:" + ex);
        }
        return isInBackground;
    }
}
