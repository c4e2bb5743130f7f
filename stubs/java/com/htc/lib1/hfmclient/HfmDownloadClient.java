// Stand-in for the phone maker's library class com.htc.lib1.hfmclient.HfmDownloadClient, which no
// registry serves: it asks the user whether to download the speech service's language pack and
// downloads it from the maker's server. The dialog is the platform's AlertDialog; no download
// server is here, so a started download finishes with a failure (DOWNLOAD_FAILED).
package com.htc.lib1.hfmclient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

public class HfmDownloadClient {

    public static final int DOWNLOAD_SUCCESS = 0;
    public static final int DOWNLOAD_FAILED = -1;

    public interface DownloadCallback {
        void onDownloadFinish(int errorCode, String path);
    }

    private final DownloadCallback m_Callback;
    private final Handler m_Handler = new Handler(Looper.getMainLooper());
    private boolean m_IsCallbackStarted;

    public HfmDownloadClient(Context context, DownloadCallback callback) {
        m_Callback = callback;
    }

    /**
     * Download results reach the callback only between startDownloadCallback and
     * stopDownloadCallback.
     */
    public void startDownloadCallback() {
        m_IsCallbackStarted = true;
    }

    public void stopDownloadCallback() {
        m_IsCallbackStarted = false;
        m_Handler.removeCallbacksAndMessages(null);
    }

    public void showDownloadDialog(Context context, String content, DialogInterface.OnClickListener negativeListener,
            DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(context)
                .setMessage(content)
                .setNegativeButton(android.R.string.cancel, negativeListener)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setOnCancelListener(cancelListener)
                .show();
    }

    public void startDownloadLangPack(Context context, Locale locale) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                if (m_IsCallbackStarted)
                    m_Callback.onDownloadFinish(DOWNLOAD_FAILED, null);
            }
        });
    }
}
