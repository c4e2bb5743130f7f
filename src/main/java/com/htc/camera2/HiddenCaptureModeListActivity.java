/*
 * Activity that lists the capture modes passed in its launching intent and starts CameraEntry with
 * the name of the mode the user taps. onCreate applies the theme, builds an action bar with a back
 * button and a drop-down title, copies and sorts the passed modes by name, and shows them through
 * CaptureModeListAdapter with one column in portrait and two in landscape. switchStatusBarBkg
 * builds the window and action-bar backgrounds from HtcThemeUIController and runs again on each
 * configuration change. A theme-change observer sets a static flag that makes the next onResume
 * recreate the activity and the next onCreate drop cached theme drawables.
 */
package com.htc.camera2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ListView;

import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarDropDown;
import com.htc.lib1.cc.widget.ActionBarExt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HiddenCaptureModeListActivity extends Activity {
    private ActionBarExt mActionBarExt = null;
    private ActionBarContainer mActionBarCustomContainer = null;
    private ActionBarDropDown mActionBarDropDowm = null;
    Context mHiddenCaptureModeListContext;
    private HtcThemeUIController mThemeUI;
    private LayerDrawable mWindowBkg;
    private Drawable mActionBarBkg;

    /**
     * Static, so a change seen by one instance is still visible to the instance built by
     * recreate(); onResume clears it after scheduling the recreate.
     */
    static boolean mIsThemeChanged = false;
    private HtcCommonUtil.ThemeChangeObserver mThemeChangeObserver = new HtcCommonUtil.ThemeChangeObserver() {

        @Override
        public void onThemeChange(int aType) {

            // Reacts only to the two theme types registered in onCreate and unregistered in
            // onDestroy.
            if (aType == 0 || aType == 1) {
                LOG.V("HiddenCaptureModeListActivity", "onThemeChange!!!");
                mIsThemeChanged = true;
            }
        }
    };
    private Drawable mAppBackGroundDrawable;
    private int statusBarHeight;
    private final int STATUS_BAR_BKG_ID = 1;
    private CaptureModeListAdapter mCaptureModeListAdapter;
    private final String NAME = "HiddenCaptureModeListActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HtcCommonUtil.initTheme(this, 3);
        HtcCommonUtil.registerThemeChangeObserver(this, 0, mThemeChangeObserver);
        HtcCommonUtil.registerThemeChangeObserver(this, 1, mThemeChangeObserver);
        // With a translucent status bar the window content extends under it, which is why
        // switchStatusBarBkg insets the theme layer by the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            HiddenCaptureModeListActivity.this.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        setContentView(R.layout.hidden_capture_mode_list_layout);
        LOG.V(NAME, "onCreate()");
        mHiddenCaptureModeListContext = getBaseContext();
        mActionBarExt = new ActionBarExt(HiddenCaptureModeListActivity.this, getActionBar());
        mActionBarCustomContainer = mActionBarExt.getCustomContainer();
        // set Back up Action enabled.
        mActionBarCustomContainer.setBackUpEnabled(true);

        // Initial center dropDown widget.
        mActionBarDropDowm = new ActionBarDropDown(mHiddenCaptureModeListContext);

        // The drop-down is added to the center of the custom container unless it already sits
        // there; exceptions from adding are only printed.
        ViewParent parent = mActionBarDropDowm.getParent();
        if (parent == null) {
            try {
                mActionBarCustomContainer.addCenterView(mActionBarDropDowm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mActionBarCustomContainer != parent) {
            try {
                mActionBarCustomContainer.addCenterView(mActionBarDropDowm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mActionBarDropDowm.setPrimaryText(R.string.string_set);
        mThemeUI = new HtcThemeUIController(mHiddenCaptureModeListContext);
        // After a theme change the controller's cached drawables are cleared so the backgrounds
        // are fetched again for the new theme.
        if (mIsThemeChanged) {
            LOG.V(NAME, "oncreate - " + mIsThemeChanged);
            mThemeUI.resetResources();
        }
        ListView lv_Listview = (ListView) findViewById(R.id.listView);
        // Requires extras holding both "PreferenceName" and the "CaptureModeValues" parcelable
        // list; without them the calls below throw.
        Bundle bundle = getIntent().getExtras();
        String dropDownPreferenceValue = (String) bundle.get("PreferenceName");
        ArrayList<CaptureModeObj> mCaptureModesList = bundle.getParcelableArrayList("CaptureModeValues");
        LOG.V(NAME,
                "show Preference = " + dropDownPreferenceValue + " mCaptureModesList size=" + mCaptureModesList.size());
        LOG.V(NAME,
                "get preference String value"
                        + PreferenceManager.getDefaultSharedPreferences(this).getString(dropDownPreferenceValue, ""));
        for (CaptureModeObj mode : mCaptureModesList) {
            LOG.V(NAME, "CaptureModes V=" + mode.getName() + "," + mode.getDescription() + ","
                    + mode.getBackgroundImageId() + "," + mode.getSmallIconId());
        }
        // A separate copy is sorted, leaving the extras list in its passed order; the adapter and
        // the click listener share this copy, so a reported index addresses the sorted order.
        final ArrayList<CaptureModeObj> list = new ArrayList<CaptureModeObj>();
        for (int i = 0; i < mCaptureModesList.size(); i++) {
            LOG.V(NAME, "mCaptureModesList -" + mCaptureModesList.get(i).getName());
            list.add(mCaptureModesList.get(i));
        }

        // Sorted by getName, e.g. modes named "b" then "a" become "a" at index 0 and "b" at index
        // 1.
        Collections.sort(list, new Comparator<CaptureModeObj>() {
            @Override
            public int compare(CaptureModeObj s1, CaptureModeObj s2) {
                return s1.getName().compareTo(s2.getName());
            }
        });


        CaptureModeListAdapter.OnImageClickedListener listener = new CaptureModeListAdapter.OnImageClickedListener() {

            public void onImageClicked(int position) {
                if (list != null) {
                    // position is the list index stored in the tapped image's tag by the adapter,
                    // not a row number.
                    CaptureModeObj selectedMode = list.get(position);

                    if (selectedMode != null) {
                        LOG.V(NAME, "selected Mode :" + selectedMode.getName() + " position:" + position);
                        Intent entry = new Intent(mHiddenCaptureModeListContext, CameraEntry.class);
                        entry.putExtra("showHiddenMode", selectedMode.getName());
                        startActivity(entry);
                    }
                }

            }

        };
        // The adapter is built once with this column count; a later rotation that does not
        // recreate the activity keeps it, and the adapter stops binding rows once the orientation
        // differs.
        int columns = 1;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columns = 2;
        }
        mCaptureModeListAdapter = new CaptureModeListAdapter(this, list, listener, columns);
        lv_Listview.setAdapter(mCaptureModeListAdapter);

        mActionBarCustomContainer.setBackUpOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                HiddenCaptureModeListActivity.this.finish();
            }
        });

        // Fills mWindowBkg and mActionBarBkg, which the next two lines apply.
        switchStatusBarBkg(getResources().getConfiguration().orientation);

        getWindow().setBackgroundDrawable(mWindowBkg);
        mActionBarExt.setBackgroundDrawable(mActionBarBkg);
    }

    /**
     * Landscape uses the theme color for both the window and the action bar; portrait uses the
     * status-bar and action-bar textures and falls back to the theme color when a texture is null.
     * The theme drawable is layer 0 and the app background layer 1, so the app background is drawn
     * on top.
     */
    void switchStatusBarBkg(int orientation) {
        LOG.E(NAME, "switchStatusBarBkg - orientation :" + orientation);
        Drawable mCustomBg;
        Drawable mCustomActionBg;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mCustomBg = mThemeUI.getMultiplyThemeColorDrawable();
            mCustomActionBg = mThemeUI.getMultiplyThemeColorDrawable();
        } else {
            mCustomBg = mThemeUI.getStatusBarThemeTextureDrawable();
            mCustomActionBg = mThemeUI.getAcionBarThemeTextureDrawable();
            if (mCustomBg == null) {
                mCustomBg = mThemeUI.getMultiplyThemeColorDrawable();
            }

            if (mCustomActionBg == null) {
                mCustomActionBg = mThemeUI.getMultiplyThemeColorDrawable();
            }
        }

        // get underneath status bar height
        statusBarHeight = getResources().getDimensionPixelSize(
                getResources().getIdentifier("status_bar_height", "dimen", "android"));
        mAppBackGroundDrawable = getResources().getDrawable(R.drawable.bg);

        // A null mCustomBg is kept as a layer here; the instanceof check below then skips the
        // gravity call.
        Drawable[] layers = { mCustomBg, mAppBackGroundDrawable };
        mWindowBkg = new LayerDrawable(layers);
        // TOP gravity places the texture bitmap at the top edge of its layer instead of scaling it
        // to fill the whole window.
        if (mCustomBg != null && mCustomBg instanceof BitmapDrawable) {
            ((BitmapDrawable) mCustomBg).setGravity(Gravity.TOP);
        }
        // Both branches give layer 0 the id STATUS_BAR_BKG_ID and push its top down by the status
        // bar height, so the theme layer begins just below the status bar.
        int current_orientation_layout = getResources().getConfiguration().orientation;
        if (current_orientation_layout == Configuration.ORIENTATION_LANDSCAPE) {
            mWindowBkg.setId(0, STATUS_BAR_BKG_ID);
            mWindowBkg.setDrawableByLayerId(STATUS_BAR_BKG_ID, mCustomBg);
            mWindowBkg.setLayerInset(STATUS_BAR_BKG_ID, 0, statusBarHeight, 0, 0);

        } else {
            mWindowBkg.setId(0, STATUS_BAR_BKG_ID);
            mWindowBkg.setDrawableByLayerId(STATUS_BAR_BKG_ID, mCustomBg);
            mWindowBkg.setLayerInset(STATUS_BAR_BKG_ID, 0, statusBarHeight, 0, 0);
        }

        getWindow().setBackgroundDrawable(mWindowBkg);
        // Only stored here; callers apply it to the action bar, as onCreate and
        // onConfigurationChanged do.
        mActionBarBkg = mCustomActionBg;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the two observers registered in onCreate.
        HtcCommonUtil.unregisterThemeChangeObserver(0, mThemeChangeObserver);
        HtcCommonUtil.unregisterThemeChangeObserver(1, mThemeChangeObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LOG.V(NAME, "onResume() " + mIsThemeChanged);
        if (mIsThemeChanged) {
            LOG.W(NAME, "onResume() - changeTheme.");
            // Posting to the next animation frame lets onResume return before the shared theme
            // resources are notified and the activity is recreated.
            getWindow().getDecorView().postOnAnimation(new Runnable() {
                public void run() {
                    HtcCommonUtil.notifyChange(mHiddenCaptureModeListContext, 4);
                    HiddenCaptureModeListActivity.this.recreate();
                }
            });
            // Cleared right after scheduling so later resumes do not recreate again until the
            // observer fires anew.
            mIsThemeChanged = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LOG.V(NAME, "onConfigurationChanged ---");
        // Refreshes shared theme resources for the new configuration before the backgrounds are
        // rebuilt for the new orientation; the adapter and column count are left as they are.
        HtcCommonUtil.updateCommonResConfiguration(mHiddenCaptureModeListContext);
        switchStatusBarBkg(newConfig.orientation);
        mActionBarExt.setBackgroundDrawable(mActionBarBkg);
    }

}
