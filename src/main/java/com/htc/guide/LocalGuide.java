package com.htc.guide;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;

import com.htc.camera2.LOG;

/**
 * Activity of the local guide. It shows the landing page until the user has confirmed it and the
 * permissions are granted, then the basic camera page which identifies landmarks in pictures.
 * The camera starts it for a result: "update" in the result tells the state of the guide button.
 */
public class LocalGuide extends Activity implements LandingPage.LandingListener,
        BasicCameraPage.ShutterListener, BasicCameraPage.UpdateButtonListener {
    private static final String TAG = "LocalGuide";

    private static final String PREF_LANDING_PAGE_CONFIRMED = "pref_landing_page_confirmed";
    private static final String EXTRA_NEED_SHUTTER = "need_shutter";
    private static final String EXTRA_START_TYPE = "start_type";
    private static final String EXTRA_UPDATE = "update";

    private CameraSound mCameraSound;
    private FrameLayout mContainer;
    private Page mCurrentPage;
    private OrientationEventListener mOrientationListener;
    /**
     * Surface rotation index 0..3 of the device, -1 until the first orientation arrives.
     */
    private int mRotation = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.V(TAG, "onCreate()");

        mContainer = new FrameLayout(this);
        mContainer.setId(View.generateViewId());
        setContentView(mContainer);

        Intent intent = getIntent();
        StatisticTool.getInstance(this).onApplicationStarted(intent.getStringExtra(EXTRA_START_TYPE));
        mCameraSound = new CameraSound(this, intent.getBooleanExtra(EXTRA_NEED_SHUTTER, false));

        mOrientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Nearest quarter turn, e.g. 80 degrees gives 1 and 350 gives 0.
                onDeviceRotationChanged(((orientation + 45) / 90) % 4);
            }
        };

        int permissionCodes = PermissionUtil.getPermissionRequestCodes(this);
        boolean confirmed = PreferenceUtil.getBoolean(this, PREF_LANDING_PAGE_CONFIRMED, false);
        if (!confirmed || permissionCodes != 0) {
            // Unconfirmed: the landing page is shown. Confirmed: it only asks for the permissions.
            LandingPage landingPage = new LandingPage();
            landingPage.showBackground(!confirmed);
            landingPage.setResultCodes(permissionCodes);
            landingPage.setLandingListener(this);
            showPage(landingPage);
        } else {
            showBasicCameraPage();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        }
    }

    @Override
    protected void onPause() {
        mOrientationListener.disable();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mCameraSound != null) {
            mCameraSound.release();
            mCameraSound = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = (mCurrentPage != null && mCurrentPage.onTouchEvent(ev));
        return super.dispatchTouchEvent(ev) || handled;
    }

    /**
     * Device rotation as a Surface rotation index 0..3, or -1 when unknown.
     */
    int getDeviceRotation() {
        return mRotation;
    }

    /**
     * Last known location, or null when location permission is not granted or no location is known.
     */
    public Location getLocation() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        Location location = null;
        for (String provider : locationManager.getProviders(true)) {
            Location candidate = locationManager.getLastKnownLocation(provider);
            if (candidate != null && (location == null || candidate.getTime() > location.getTime())) {
                location = candidate;
            }
        }
        return location;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Pages take every key they get, so Back stays with the activity to close the guide.
        if (keyCode != KeyEvent.KEYCODE_BACK && mCurrentPage != null && mCurrentPage.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLandingConfirmed() {
        LOG.V(TAG, "onLandingConfirmed()");
        showBasicCameraPage();
    }

    // Pass rotation change to the page on screen.
    private void onDeviceRotationChanged(int rotation) {
        if (rotation == mRotation) {
            return;
        }
        int previousRotation = mRotation;
        mRotation = rotation;
        if (mCurrentPage != null && mCurrentPage.isAdded()) {
            mCurrentPage.onRotationChange(previousRotation, rotation);
        }
    }

    @Override
    public void onFocus() {
        if (mCameraSound != null) {
            mCameraSound.playFocus();
        }
    }

    @Override
    public void onShutter() {
        if (mCameraSound != null) {
            mCameraSound.playShutter();
        }
    }

    // Show basic camera page.
    private void showBasicCameraPage() {
        BasicCameraPage basicCameraPage = new BasicCameraPage();
        basicCameraPage.setShutterListener(this);
        basicCameraPage.setUpdateButtonListener(this);
        showPage(basicCameraPage);
    }

    // Replace the page on screen.
    private void showPage(Page page) {
        LOG.V(TAG, "showPage() - " + page.getClass().getSimpleName());
        mCurrentPage = page;
        getFragmentManager().beginTransaction().replace(mContainer.getId(), page).commit();
    }

    /**
     * Tells the camera the state of the guide button when the guide is closed.
     */
    @Override
    public void update(int state) {
        LOG.V(TAG, "update() - state : " + state);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_UPDATE, state));
    }
}
