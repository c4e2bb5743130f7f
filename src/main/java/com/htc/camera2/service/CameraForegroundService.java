/*
 * Holds a short-lived foreground notification while processing runs. Each start posts an
 * indeterminate progress notification through startForeground, using the process id as the
 * notification id. It then schedules a stop 20 seconds later through a handler that holds the
 * service only weakly. A new start replaces any pending stop, so the countdown restarts, and
 * START_NOT_STICKY keeps the system from recreating the service after a kill.
 */
package com.htc.camera2.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.htc.camera2.LOG;
import com.htc.camera2.R;

import java.lang.ref.WeakReference;

public class CameraForegroundService extends Service {

    /**
     * Application context used to build the notification.
     */
    private Context mContext = null;
    private RequestHandler mRequestHandler = null;
    private NotificationManager mNotificationManager = null;
    /**
     * Channel id; the channel itself is created only on API 26 and above.
     */
    private static String NOTIFICATION_CHANNEL = "HTCCAMERA_NOTIFICATION_CHANNEL";

    @Override
    public void onCreate() {
        super.onCreate();
        LOG.V("CameraForegroundService", "onCreate>");
        mContext = this.getApplicationContext();
        mRequestHandler = new RequestHandler(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The pid serves as the notification id; startForeground requires a nonzero id, which a
        // process id always is.
        int mid = android.os.Process.myPid();
        LOG.V("CameraForegroundService", "onStartCommand> " + intent + ", " + flags + ", " + startId + "uid:" + mid);

        showForegroundNotification(mid);

        // stop the service after 20 seconds.
        autoStopServiceIfNecessary(20 * 1000);

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        LOG.V("CameraForegroundService", "onDestroy>");
        // With the handler cleared, a later autoStopServiceIfNecessary call stops the service
        // immediately instead of scheduling.
        mRequestHandler = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    /**
     * API 26+ requires a channel before a notification can be posted; setProgress(0, 0, true)
     * shows an indeterminate bar.
     */
    private void showForegroundNotification(int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        Notification.Builder notificationBuilder = new Notification.Builder(mContext)
                .setSmallIcon(R.drawable.stat_notify_camera)
                .setContentTitle(getResources().getString(R.string.camera_htc_private_app))
                .setContentText(getResources().getString(R.string.hdr_plus_processing_message))
                .setWhen(System.currentTimeMillis())
                .setProgress(0, 0, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(NOTIFICATION_CHANNEL);
        }
        Notification notification = notificationBuilder.build();
        startForeground(id, notification);
    }

    /**
     * Example: a start at t=0 schedules the stop for 20 s; a second start at 15 s removes it and
     * reschedules for 35 s.
     */
    private void autoStopServiceIfNecessary(int delayMillis) {
        if (mRequestHandler == null) {
            LOG.V("CameraForegroundService", "autoStopServiceIfNecessary> handler is gone, finish.");
            this.stopSelf();
        } else {
            if (mRequestHandler.hasMessages(RequestHandler.STOP_CAMERA_SERVICE)) {
                mRequestHandler.removeMessages(RequestHandler.STOP_CAMERA_SERVICE);
            }
            mRequestHandler.sendEmptyMessageDelayed(RequestHandler.STOP_CAMERA_SERVICE, delayMillis);
        }
    }

    /**
     * Static with a weak reference so a pending delayed message does not keep the destroyed
     * service reachable; created in onCreate, it uses that thread's looper.
     */
    static private final class RequestHandler extends Handler {

        static private final int STOP_CAMERA_SERVICE = 7519;

        private final WeakReference<CameraForegroundService> mTarget;

        public RequestHandler(CameraForegroundService target) {
            mTarget = new WeakReference<CameraForegroundService>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            CameraForegroundService target = mTarget.get();

            switch (msg.what) {
                case STOP_CAMERA_SERVICE:
                    // The service may already have been collected, in which case the stop is
                    // dropped.
                    if (target != null) {
                        //Service start time out, auto stopService
                        target.stopSelf();
                    }
                    break;
                default:
                    LOG.V("CameraForegroundService", "RequestHandler> Message: " + msg.what + " is not in scope.");
                    break;
            }
        }
    }

}
