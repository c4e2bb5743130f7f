// Stand-in for the Google Lens client (com.google.lens.sdk.LensApi). Lens is an outside app
// service that can't be had here: availability answers LENS_UNAVAILABLE and launching refuses.
package com.google.lens.sdk;

import android.app.Activity;
import android.content.Context;

public class LensApi {

    // The status HTCCamera.sendGoogleLensProperty reads as LENS_UNAVAILABLE
    private static final int LENS_UNAVAILABLE = 1;

    public interface LensAvailabilityCallback {
        void onAvailabilityStatusFetched(int status);
    }

    public LensApi(Context context) {
    }

    public void checkLensAvailability(LensAvailabilityCallback callback) {
        callback.onAvailabilityStatusFetched(LENS_UNAVAILABLE);
    }

    public void launchLensActivity(Activity activity) {
        throw new IllegalStateException("Lens is not available");
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
