/*
 * Broadcast receiver that, on each connectivity or location setting change, re-reads network and
 * location availability through IsSettingAvailable and passes both flags to one listener. The
 * listener must be set through setSendMessageListener before a matching broadcast arrives, because
 * onReceive calls it without checking for null.
 */
package com.htc.guide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.htc.camera2.LOG;

public class IsSettingReceiver extends BroadcastReceiver {
    /**
     * Hold the latest availability results, true when the network or location is usable; each
     * matching broadcast overwrites both.
     */
    private boolean isNetDialog = false;
    private boolean isLocationDialog = false;
    SendMessageListener mListener;
    public interface SendMessageListener {
        public void updateIdentifyPage(boolean isNetDialog, boolean isLocationDialog);
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
    	LOG.W("IsSettingReceiver","onReceive()");
        // Other actions are ignored, which leaves the stored flags unchanged and does not notify
        // the listener.
        if (  (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
           || (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction()))
           || (LocationManager.MODE_CHANGED_ACTION.equals(intent.getAction()))) {

            if (IsSettingAvailable.isNetworkAvailable(context))
                isNetDialog = true; 
            else 
                isNetDialog = false;
            
            if(IsSettingAvailable.isGPSAvailable(context)) 
                isLocationDialog = true;
            else
                isLocationDialog = false;
            LOG.W("IsSettingReceiver","onReceive() - isNetDialog == " + isNetDialog + " && isLocationDialog == " + isLocationDialog);
            mListener.updateIdentifyPage(isNetDialog, isLocationDialog);
        }
    }

    public void setSendMessageListener(SendMessageListener listener) {
        this.mListener = listener;
    }

}
