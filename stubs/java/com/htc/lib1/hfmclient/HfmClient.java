// Stand-in for the phone maker's library class com.htc.lib1.hfmclient.HfmClient, which no registry
// serves: the client of the maker's hands-free speech service (voice commands). That service
// isn't on this device: the locale check answers "not installed", a reservation fails, and each
// request is answered through the callback, on the main thread, as the service would answer a
// client it has not reserved for.
package com.htc.lib1.hfmclient;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.htc.hfm.Speech;

import java.util.Locale;

public class HfmClient {

    public static final int RESULT_SUCCESS = 1;
    public static final int ERROR_SERVICE_NOT_AVAILABLE = -1;

    // isSupportedLocaleEx: the speech service is not installed
    public static final int LOCALE_SERVICE_NOT_INSTALLED = 1;

    public interface Callback {
        void onReserveServiceComplete(int result);

        void onReleaseServiceComplete(int result);

        void onSpeakComplete(int result);

        void onSelectCommandComplete(int result, String command);

        void onAbortComplete(int result);

        void onTimeout();

        void onInterrupt();

        void onCancelReservationComplete(int result);

        void onHfmShutdown();

        void onWakeUpModeComplete(int result);
    }

    private final Callback m_Callback;
    private final Handler m_Handler = new Handler(Looper.getMainLooper());
    private boolean m_IsClosed;
    private boolean m_NotificationSoundEnabled = true;
    private boolean m_DefaultRetryEnabled = true;
    private int m_ConfidenceLevel;

    public HfmClient(Callback callback, Context context, Bundle appInfo, String packageName, String clientName, int timeout, int id) {
        m_Callback = callback;
    }

    public static int isSupportedLocaleEx(Context context, Locale locale) {
        return LOCALE_SERVICE_NOT_INSTALLED;
    }

    public int reserveService(boolean flag, boolean checkVersion) {
        post(new Runnable() {
            @Override
            public void run() {
                m_Callback.onReserveServiceComplete(ERROR_SERVICE_NOT_AVAILABLE);
            }
        });
        return ERROR_SERVICE_NOT_AVAILABLE;
    }

    public void releaseService() {
        post(new Runnable() {
            @Override
            public void run() {
                m_Callback.onReleaseServiceComplete(RESULT_SUCCESS);
            }
        });
    }

    public void selectCommand(Speech[] commands) {
        post(new Runnable() {
            @Override
            public void run() {
                m_Callback.onSelectCommandComplete(ERROR_SERVICE_NOT_AVAILABLE, null);
            }
        });
    }

    /**
     * Nothing is listening, so the abort is done at once.
     */
    public void abort() {
        post(new Runnable() {
            @Override
            public void run() {
                m_Callback.onAbortComplete(RESULT_SUCCESS);
            }
        });
    }

    public void setNotificationSoundEnabled(boolean enabled) {
        m_NotificationSoundEnabled = enabled;
    }

    public void setDefaultRetryEnabled(boolean enabled) {
        m_DefaultRetryEnabled = enabled;
    }

    public void setConfidenceLevel(int level) {
        m_ConfidenceLevel = level;
    }

    /**
     * No callback comes after close.
     */
    public void close() {
        m_IsClosed = true;
        m_Handler.removeCallbacksAndMessages(null);
    }

    private void post(Runnable answer) {
        if (!m_IsClosed)
            m_Handler.post(answer);
    }
}
