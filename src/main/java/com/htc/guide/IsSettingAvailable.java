/*
 * Static checks of the current connectivity and location settings, read from the system services
 * again on every call.
 */
package com.htc.guide;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.htc.camera2.LOG;

public class IsSettingAvailable {

    public static boolean isNetworkAvailable(Context ctx) {
        LOG.W("IsSettingAvailable","isNetworkAvailable()");
        ConnectivityManager cm =(ConnectivityManager)ctx.getSystemService(ctx.CONNECTIVITY_SERVICE);
        // A null active network counts as no connection, so the method returns false rather than
        // querying it.
        return cm.getActiveNetworkInfo() != null ? cm.getActiveNetworkInfo().isAvailable() : false;
    }
    
    public static boolean isGPSAvailable(Context ctx) {
        LOG.W("IsSettingAvailable","isGPSAvailable()");
        LocationManager locationManager  = (LocationManager)
                ctx.getSystemService(ctx.LOCATION_SERVICE);
        
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean net = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        LOG.W("IsSettingAvailable","isGPSAvailable() - gps == " + gps + " && net == " + net);
        // True when either the GPS or the network location provider is enabled, so network-only
        // location also counts as available.
        return ((gps) || (net));
        
    }
}
