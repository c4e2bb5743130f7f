/*
 * Shows a one-time intro screen with intro text, three landmark icons and a confirm button, then
 * gates the rest of the app on runtime permissions. onCreateView either hides the page and
 * requests permissions at once, or builds a container with a background image and calls
 * resetProperty. resetProperty lays out, rotates and re-skins the content for each device
 * rotation, and also runs when the rotation changes. It inflates fresh layouts only when switching
 * between portrait and landscape. Tapping confirm saves a preference and checks permissions; the
 * result handler then calls the listener or finishes the activity. showBackground and
 * setResultCodes are read only in onCreateView, so they must be called before the view is created.
 */
package com.htc.guide;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.camera2.AspectRatio;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.ScreenResolution;
import com.htc.camera2.Util;
import com.htc.camera2.rotate.RotateRelativeLayout;

import java.io.IOException;
import java.io.InputStream;

public class LandingPage extends Page implements View.OnClickListener {
    private final String TAG = "LandingPage";
    /**
     * Keys into mContainedLayouts. Portrait uses one layout holding everything; landscape splits
     * the content into a start layout (upper text and icons) and an end layout (lower text and
     * confirm button).
     */
    private final int LAYOUT_PORTRAIT = 10;
    private final int LAYOUT_LANDSCAPE_START = 11;
    private final int LAYOUT_LANDSCAPE_END = 12;

    private LandingListener mLandingListener;

    private RelativeLayout mContainer;
    private SparseArray<RotateRelativeLayout> mContainedLayouts;
    private ImageView mBackground;

    /**
     * -1 means no rotation has been applied yet. isConfigurationChanged treats it as forcing the
     * first fill, and resetProperty compares against it to skip repeated rotations.
     */
    private int mRotation = -1;
    /**
     * Set between sending a permission request and receiving its result. If onStop arrives in that
     * window, mRequestInterrupt makes the result handler re-query the real permission state
     * instead of trusting grantResults.
     */
    private boolean mPermissionRequesting = false;
    private boolean mRequestInterrupt = false;
    private boolean mShowBackground = false;
    private int mResultCodes = 0;

    public interface LandingListener {
        void onLandingConfirmed();
    }

    public LandingPage() {
    }

    public void showBackground(boolean show) {
        mShowBackground = show;
    }

    public void setResultCodes(int code) {
        mResultCodes = code;
    }

    public void setLandingListener(LandingListener listener) {
        mLandingListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View landinPage = inflater.inflate(R.layout.main_landing_page, container, false);
        // With no background wanted and pending codes, the page is inflated but hidden and
        // permissions are requested straight away. No container is built, so mContainer stays null
        // and later rotation calls only log and return.
        if (!mShowBackground && mResultCodes != 0) {
            landinPage.setVisibility(View.GONE);
            requestPermissions(mResultCodes);
        } else {
            landinPage.setVisibility(View.VISIBLE);
            mContainer = (RelativeLayout) landinPage.findViewById(R.id.landing_page_container);
            mContainedLayouts = new SparseArray<>();

            mBackground = new ImageView(getActivity());
            ViewGroup.LayoutParams paramsBg = mContainer.getLayoutParams();
            paramsBg.width = ViewGroup.LayoutParams.MATCH_PARENT;
            paramsBg.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Index 0 keeps the background below the content layouts, which fillContainer appends
            // later.
            mContainer.addView(mBackground, 0);

            int rotation = getRotation();
            // An unknown rotation would be rejected by resetProperty, so it falls back to 0 and
            // the portrait layout is built.
            if (rotation == -1) {
                rotation = 0;
            }
            resetProperty(rotation);
        }
        return landinPage;
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mPermissionRequesting) {
            // The pending request may come back without usable grant results once the page has
            // stopped, so the result handler is told to check permissions itself.
            mRequestInterrupt = true;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        release();
    }

    /**
     * Rotations 0 and 2 are portrait and inverse portrait; 3 and 1 are landscape, turning the
     * content by 90 and 270 degrees. mRotation is set only at the end. A missing landscape layout
     * returns early, leaving mRotation unchanged so the next call retries. A missing portrait
     * layout only breaks, so the rotation is still recorded.
     */
    private synchronized void resetProperty(int rotation) {
        if (mContainer == null) {
            LOG.E(TAG, "resetProperty() - mContainer is null.");
            return;
        } else if (rotation == -1) {
            LOG.W(TAG, "resetProperty() - Unknown rotation.");
            return;
        } else if (rotation == mRotation) {
            LOG.W(TAG, "resetProperty() - Rotation doesn't change.");
            return;
        }

        LOG.V(TAG, "resetProperty() " + rotation);

        // Example: -1 to 0 fills; 0 to 2 reuses the portrait layout and only repositions it; 0 to
        // 3 swaps in the two landscape layouts.
        if (isConfigurationChanged(mRotation, rotation)) {
            refillContainer(rotation);
        }

        if (mContainedLayouts == null ||
            mContainedLayouts.size() == 0) {
            LOG.E(TAG, "resetProperty() - No layouts contained after fill.");
            return;
        }

        // 18:9 screens get wide-screen variants of each background drawable.
        boolean wideperc = ScreenResolution.CURRENT.aspectRatio == AspectRatio.Ratio_18x9;
        Bitmap bitmap = null;
        Resources res = getResources();

        switch (rotation) {
            case 0: {
                RotateRelativeLayout layoutP = mContainedLayouts.get(LAYOUT_PORTRAIT);
                if (layoutP == null) {
                    LOG.E(TAG, "resetProperty() - portrait layout not found.");
                    break;
                }

                RelativeLayout.LayoutParams paramsP = (RelativeLayout.LayoutParams) layoutP.getLayoutParams();

                // The same params object may still carry case 2's end and bottom anchors. These
                // are removed first so the layout is not pinned to both opposite edges.
                paramsP.removeRule(RelativeLayout.ALIGN_PARENT_END);
                paramsP.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                paramsP.addRule(RelativeLayout.ALIGN_PARENT_START);
                paramsP.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                int offsetH = res.getDimensionPixelOffset(R.dimen.guide_intro_portrait_layout_start_margin);
                int offsetV = res.getDimensionPixelOffset(R.dimen.guide_intro_portrait_layout_top_margin);
                // Margins are measured from the start and top edges anchored just above.
                paramsP.setMargins(offsetH, offsetV, 0, 0);

                layoutP.setRotation(0);
                layoutP.setLayoutParams(paramsP);

                if (wideperc) {
                    bitmap = rotateDrawable(R.drawable.camera_intro_local_guide_wide_screen, 0.f);
                } else {
                    bitmap = rotateDrawable(R.drawable.camera_intro_local_guide, 0.f);
                }
                mBackground.setImageBitmap(bitmap);
                break;
            }

            case 3: {
                RotateRelativeLayout layoutStartLS = mContainedLayouts.get(LAYOUT_LANDSCAPE_START);
                RotateRelativeLayout layoutEndLS = mContainedLayouts.get(LAYOUT_LANDSCAPE_END);
                if (layoutStartLS == null || layoutEndLS == null) {
                    LOG.E(TAG, "resetProperty() - landscape layouts not found.");
                    return;
                }

                RelativeLayout.LayoutParams paramsStartLS = (RelativeLayout.LayoutParams) layoutStartLS.getLayoutParams();
                RelativeLayout.LayoutParams paramsEndLS = (RelativeLayout.LayoutParams) layoutEndLS .getLayoutParams();

                paramsStartLS.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                paramsStartLS.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                paramsStartLS.addRule(RelativeLayout.CENTER_HORIZONTAL);

                paramsEndLS.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                paramsEndLS.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                paramsEndLS.addRule(RelativeLayout.CENTER_HORIZONTAL);

                int offset = res.getDimensionPixelOffset(R.dimen.guide_intro_landscape_layout_start_margin);
                int layoutWidth = res.getDimensionPixelOffset(R.dimen.guide_intro_landscape_layout_width);
                int layoutHeight = res.getDimensionPixelOffset(R.dimen.guide_intro_landscape_layout_height);
                int spacing = res.getDimensionPixelOffset(R.dimen.margin_m_2);
                // With the default centre pivot, a W by H box turned 90 degrees is drawn (W minus
                // H)/2 above its box top. Adding that amount puts the drawn edge at the start
                // margin. Example: margin 40, W 600, H 200 gives offset 240; the drawn top is at
                // 240 + 100 - 300 = 40.
                offset = offset + (layoutWidth - layoutHeight) / 2;

                paramsStartLS.setMargins(0, offset, 0, 0);
                // The end layout sits one drawn length plus spacing further down. With the numbers
                // above and spacing 24, its box top is 864 and its drawn top is 664. That leaves a
                // 24-pixel gap after the first layout, which ends at 640.
                paramsEndLS.setMargins(0, offset + layoutWidth + spacing, 0, 0);

                layoutStartLS.setRotation(90.f);
                layoutStartLS.setLayoutParams(paramsStartLS);
                layoutEndLS.setRotation(90.f);
                layoutEndLS.setLayoutParams(paramsEndLS);

                if (wideperc) {
                    bitmap = rotateDrawable(R.drawable.camera_intro_local_guide_land_wide_screen, 90.f);
                } else {
                    bitmap = rotateDrawable(R.drawable.camera_intro_local_guide_land, 90.f);
                }
                mBackground.setImageBitmap(bitmap);
                break;
            }

            // Mirror of case 0: the layout is anchored to the end and bottom edges, its margins
            // move to the right and bottom, and it is turned 180 degrees.
            case 2: {
                RotateRelativeLayout layoutIP = mContainedLayouts.get(LAYOUT_PORTRAIT);
                if (layoutIP == null) {
                    LOG.E(TAG, "resetProperty() - inverse portrait layout not found.");
                    break;
                }

                RelativeLayout.LayoutParams paramsIP = (RelativeLayout.LayoutParams) layoutIP.getLayoutParams();

                // Removes case 0's start and top anchors so they do not conflict with the end and
                // bottom anchors added next.
                paramsIP.removeRule(RelativeLayout.ALIGN_PARENT_START);
                paramsIP.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                paramsIP.addRule(RelativeLayout.ALIGN_PARENT_END);
                paramsIP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                int offsetH = res.getDimensionPixelOffset(R.dimen.guide_intro_portrait_layout_start_margin);
                int offsetV = res.getDimensionPixelOffset(R.dimen.guide_intro_portrait_layout_top_margin);
                paramsIP.setMargins(0, 0, offsetH, offsetV);

                layoutIP.setRotation(180.f);
                layoutIP.setLayoutParams(paramsIP);

                if (wideperc) {
                    bitmap = rotateDrawable(R.drawable.camera_intro_local_guide_wide_screen, 180.f);
                } else {
                    bitmap = rotateDrawable(R.drawable.camera_intro_local_guide, 180.f);
                }
                mBackground.setImageBitmap(bitmap);
                break;
            }

            // Mirror of case 3, measured from the bottom edge. The same offset arithmetic is
            // applied as bottom margins, and the layouts are turned 270 degrees.
            case 1: {
                RotateRelativeLayout layoutStartILS = mContainedLayouts.get(LAYOUT_LANDSCAPE_START);
                RotateRelativeLayout layoutEndILS = mContainedLayouts.get(LAYOUT_LANDSCAPE_END);
                if (layoutStartILS == null || layoutEndILS == null) {
                    LOG.E(TAG, "resetProperty() - inverse landscape layouts not found.");
                    return;
                }

                RelativeLayout.LayoutParams paramsStartILS = (RelativeLayout.LayoutParams) layoutStartILS.getLayoutParams();
                RelativeLayout.LayoutParams paramsEndILS = (RelativeLayout.LayoutParams) layoutEndILS.getLayoutParams();

                // Clears the top anchor left by case 3 or by the base landscape params before
                // anchoring to the bottom.
                paramsStartILS.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                paramsStartILS.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                paramsStartILS.addRule(RelativeLayout.CENTER_HORIZONTAL);

                paramsEndILS.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                paramsEndILS.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                paramsEndILS.addRule(RelativeLayout.CENTER_HORIZONTAL);

                int offset = res.getDimensionPixelOffset(R.dimen.guide_intro_landscape_layout_start_margin);
                int layoutWidth = res.getDimensionPixelOffset(R.dimen.guide_intro_landscape_layout_width);
                int layoutHeight = res.getDimensionPixelOffset(R.dimen.guide_intro_landscape_layout_height);
                int spacing = res.getDimensionPixelOffset(R.dimen.margin_m_2);
                offset = offset + (layoutWidth - layoutHeight) / 2;

                paramsStartILS.setMargins(0, 0, 0, offset);
                paramsEndILS.setMargins(0, 0, 0, offset + layoutWidth + spacing);

                layoutStartILS.setRotation(270.f);
                layoutStartILS.setLayoutParams(paramsStartILS);
                layoutEndILS.setRotation(270.f);
                layoutEndILS.setLayoutParams(paramsEndILS);

                if (wideperc) {
                    bitmap = rotateDrawable(R.drawable.camera_intro_local_guide_land_wide_screen, 270.f);
                } else {
                    bitmap = rotateDrawable(R.drawable.camera_intro_local_guide_land, 270.f);
                }
                mBackground.setImageBitmap(bitmap);
                break;
            }
        }

        // Recorded only after a successful pass, so a repeat call with the same value is skipped
        // at the top.
        mRotation = rotation;
    }

    private boolean isConfigurationChanged(int oldRotation, int newRotation) {
        // True on the first real rotation, or when the rotation moves between the landscape group
        // (1, 3) and the portrait group (0, 2).
        return ((oldRotation == -1) && (newRotation != -1)) || isRotationLandScape(oldRotation) != isRotationLandScape(newRotation);
    }

    private boolean isRotationLandScape(int rotation) {
        return rotation == 3 || rotation == 1;
    }

    /**
     * The container must already exist. The old layouts are cleared first because fillContainer
     * refuses to run while the map is non-empty.
     */
    private void refillContainer(int rotation) {
        if (mContainer == null) {
            LOG.E(TAG, "refillContainer() - container is null.");
            return;
        }

        LOG.V(TAG, "refillContainer() " + rotation);
        cleanContainer();
        fillContainer(rotation);
    }

    /**
     * Each contained layout is detached from the container and handed to Util.recycleBitmap, then
     * the map is emptied. An empty or missing map returns without touching the container.
     */
    private void cleanContainer() {
        if (mContainer == null) {
            LOG.E(TAG, "cleanContainer() - container is null.");
            return;
        } else if (mContainedLayouts == null ||
                   mContainedLayouts.size() == 0) {
            LOG.W(TAG, "cleanContainer() - No layouts contained.");
            return;
        }

        LOG.V(TAG, "cleanContainer()");
        RotateRelativeLayout layout;

        for (int i = 0; i < mContainedLayouts.size(); i++) {
            layout = mContainedLayouts.valueAt(i);
            mContainer.removeView(layout);

            Util.recycleBitmap(layout);
        }
        mContainedLayouts.clear();
    }

    /**
     * Requires an empty, non-null map, so it must follow cleanContainer or the initial map
     * creation. Layouts are inflated with no parent, so their layout params are set here
     * explicitly before they are added.
     */
    private void fillContainer(int rotation) {
        if (mContainer == null) {
            LOG.E(TAG, "fillContainer() - container is null.");
            return;
        }
        if (mContainedLayouts == null ||
            mContainedLayouts.size() != 0) {
            LOG.W(TAG, "fillContainer()() - Contained layouts abnormal.");
            return;
        }

        LOG.V(TAG, "fillContainer() " + rotation);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        Resources res = getResources();

        TextView tvUpperText = null;
        ImageView ivLandmarkSites = null;
        ImageView ivLandmarkAttractions = null;
        ImageView ivLandmarkTower = null;
        TextView tvLowerText = null;
        Button btnConfirm = null;

        RotateRelativeLayout addedLayout = null;
        // Landscape spreads the same widgets over two layouts with _l ids; portrait keeps them in
        // one layout with _p ids. Both branches feed the shared setup code below.
        if (isRotationLandScape(rotation)) {
            RotateRelativeLayout landscapeStartLayout = (RotateRelativeLayout) inflater.inflate(R.layout.specific_landing_page_landscape_start_layout, null);
            RotateRelativeLayout landscapeEndLayout = (RotateRelativeLayout) inflater.inflate(R.layout.specific_landing_page_landscape_end_layout, null);
            if (landscapeStartLayout == null || landscapeEndLayout == null) {
                LOG.E(TAG, "fillContainer() - Can't get landscape layouts.");
                return;
            }

            tvUpperText = (TextView) landscapeStartLayout.findViewById(R.id.landing_page_intro_upper_text_l);
            ivLandmarkSites = (ImageView) landscapeStartLayout.findViewById(R.id.landing_page_intro_landmark_sites_image_l);
            ivLandmarkAttractions = (ImageView) landscapeStartLayout.findViewById(R.id.landing_page_intro_landmark_attractions_image_l);
            ivLandmarkTower = (ImageView) landscapeStartLayout.findViewById(R.id.landing_page_intro_landmark_tower_image_l);
            tvLowerText = (TextView) landscapeEndLayout.findViewById(R.id.landing_page_intro_lower_text_l);
            btnConfirm = (Button) landscapeEndLayout.findViewById(R.id.landing_page_confirm_button_l);

            // Each landscape layout gets its own params object. resetProperty later changes the
            // rules and margins on these objects for the current rotation.
            landscapeStartLayout.setLayoutParams(getBasicLandscapeLayoutParams());
            landscapeEndLayout.setLayoutParams(getBasicLandscapeLayoutParams());

            mContainedLayouts.put(LAYOUT_LANDSCAPE_START, landscapeStartLayout);
            mContainedLayouts.put(LAYOUT_LANDSCAPE_END, landscapeEndLayout);
        } else {
            RotateRelativeLayout portraitLayout = (RotateRelativeLayout) inflater.inflate(R.layout.specific_landing_page_portrait_layout, null);
            if (portraitLayout == null) {
                LOG.E(TAG, "fillContainer() - Can't get portrait layout.");
                return;
            }

            tvUpperText = (TextView) portraitLayout.findViewById(R.id.landing_page_intro_upper_text_p);
            ivLandmarkSites = (ImageView) portraitLayout.findViewById(R.id.landing_page_intro_landmark_sites_image_p);
            ivLandmarkAttractions = (ImageView) portraitLayout.findViewById(R.id.landing_page_intro_landmark_attractions_image_p);
            ivLandmarkTower = (ImageView) portraitLayout.findViewById(R.id.landing_page_intro_landmark_tower_image_p);
            tvLowerText = (TextView) portraitLayout.findViewById(R.id.landing_page_intro_lower_text_p);
            btnConfirm = (Button) portraitLayout.findViewById(R.id.landing_page_confirm_button_p);

            portraitLayout.setLayoutParams(getBasicPortraitLayoutParams());

            mContainedLayouts.put(LAYOUT_PORTRAIT, portraitLayout);
        }

        // Each widget is filled only if its id was found in the inflated layout.
        if (tvUpperText != null) {
            tvUpperText.setText(res.getString(R.string.local_guide_landing_page_intro)
                    + "\n\n"
                    + res.getString(R.string.local_guide_landing_page_landmarks_title));
        }
        if (ivLandmarkSites != null) {
            // Icons are decoded unrotated because the enclosing layout's own rotation turns them
            // with the content.
            Bitmap bp = rotateDrawable(R.drawable.camera_intro_icon_historical_site, 0.f);
            ivLandmarkSites.setImageBitmap(bp);
        }
        if (ivLandmarkAttractions != null) {
            Bitmap bp = rotateDrawable(R.drawable.camera_intro_icon_city, 0.f);
            ivLandmarkAttractions.setImageBitmap(bp);
        }
        if (ivLandmarkTower != null) {
            Bitmap bp = rotateDrawable(R.drawable.camera_intro_icon_tower, 0.f);
            ivLandmarkTower.setImageBitmap(bp);
        }
        if (tvLowerText != null) {
            tvLowerText.setText(
                    res.getString(R.string.local_guide_landing_page_permission)
                    + "\n"
                    +res.getString(R.string.local_guide_landing_page_feature));
        }
        if (btnConfirm != null) {
            // Both the portrait and landscape confirm buttons lead to onClick.
            btnConfirm.setOnClickListener(this);
        }

        int layoutID;
        // Layouts are added after the background, so they draw above it. Iteration follows
        // SparseArray key order, which is ascending.
        for (int i = 0; i < mContainedLayouts.size(); i++) {
            layoutID = mContainedLayouts.keyAt(i);
            LOG.V(TAG, "fillContainer() - add layout " + layoutID);
            addedLayout = mContainedLayouts.valueAt(i);
            mContainer.addView(addedLayout);
        }
    }

    /**
     * Size comes from the landscape width and height dimensions, anchored top-centre. Margins and
     * final anchors are set by resetProperty.
     */
    private RelativeLayout.LayoutParams getBasicLandscapeLayoutParams() {
        Resources res = getResources();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                res.getDimensionPixelOffset(R.dimen.guide_intro_landscape_layout_width),
                res.getDimensionPixelOffset(R.dimen.guide_intro_landscape_layout_height));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Fixing the params to left-to-right keeps start/end values from flipping in right-to-left
        // locales.
        params.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        return params;
    }

    /**
     * Portrait size comes from the portrait dimensions and is anchored to the start edge.
     * resetProperty adds the vertical anchor and margins.
     */
    private RelativeLayout.LayoutParams getBasicPortraitLayoutParams() {
        Resources res = getResources();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                res.getDimensionPixelOffset(R.dimen.guide_intro_portrait_layout_width),
                res.getDimensionPixelOffset(R.dimen.guide_intro_portrait_layout_height));
        params.addRule(RelativeLayout.ALIGN_PARENT_START);
        params.addRule(RelativeLayout.ALIGN_PARENT_START);
        params.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        return  params;
    }

    /**
     * Runs from onDestroyView. It drops the listener and empties the content layouts, then removes
     * the background and hands the container to Util.recycleBitmap. References are nulled so later
     * resetProperty calls stop at the null-container check.
     */
    private void release() {
        mLandingListener = null;
        cleanContainer();
        if (mContainer != null) {
            mContainer.removeView(mBackground);
            Util.recycleBitmap(mContainer);
            mContainer = null;
        }
        mBackground = null;
    }

    /**
     * The raw resource is opened twice because the bounds-only pass consumes the first stream. The
     * second pass decodes at full size (inSampleSize 1). A non-zero angle builds a filtered,
     * rotated copy and recycles the decoded original; at 90 or 270 degrees the width and height
     * swap.
     */
    private Bitmap rotateDrawable(int resId, float degree) {
        InputStream is = getActivity().getResources().openRawResource(resId);
        BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
        bfoOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, bfoOptions);
        closeStream(is);
        is = getActivity().getResources().openRawResource(resId);
        bfoOptions.inJustDecodeBounds = false;
        bfoOptions.inSampleSize = 1;
        Bitmap bmpOriginal = BitmapFactory.decodeStream(is, null, bfoOptions);
        closeStream(is);
        if (degree != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            Bitmap newBitmap = Bitmap.createBitmap(bmpOriginal, 0, 0, bmpOriginal.getWidth(), bmpOriginal.getHeight(), matrix, true);
            bmpOriginal.recycle();
            bmpOriginal = newBitmap;
        }
        return bmpOriginal;
    }

    /**
     * Close failures are logged and swallowed so decoding can continue.
     */
    private void closeStream(InputStream is) {
        try {
            is.close();
        } catch (IOException e) {
            LOG.W(TAG, "closeStream() - " + e);
        }
    }

    @Override
    protected boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }

    @Override
    protected void onRotationChange(int oldRotation, int newRotation) {
        LOG.V(TAG, "onRotationChange from " + oldRotation + " -> " + newRotation);
        resetProperty(newRotation);
    }

    @Override
    public void onClick(View view) {
        StatisticTool.getInstance(getActivity()).onLandingPageConfirmed();
        PreferenceUtil.setBoolean(getActivity(), "pref_landing_page_confirmed", true);

        int permissionCodes = PermissionUtil.getPermissionRequestCodes(getActivity());
        if (permissionCodes == 0) {
            onPermissionsGranted();
        } else {
            requestPermissions(permissionCodes);
        }
    }

    private void onPermissionsGranted() {
        if (mLandingListener != null) {
            mLandingListener.onLandingConfirmed();
        }
    }

    /**
     * Any denied permission ends the host activity.
     */
    private void onPermissionsDenied() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * An empty or missing permission list counts as granted. Otherwise the code is passed on as
     * the request code to the two-argument platform request.
     */
    private void requestPermissions(int requestCode) {
        String[] permissions = PermissionUtil.getPermissionsFromCodes(requestCode);
        if (permissions == null || permissions.length <= 0) {
            onPermissionsGranted();
            return;
        }
        mPermissionRequesting = true;
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mPermissionRequesting = false;
        if (mRequestInterrupt) {
            int permissionCodes = PermissionUtil.getPermissionRequestCodes(getActivity());
            if (permissionCodes == 0) {
                onPermissionsGranted();
            }
            mRequestInterrupt = false;
            return;
        } else if (permissions == null || grantResults == null ||
                   permissions.length == 0 || grantResults.length == 0 ||
                   permissions.length != grantResults.length) {
            LOG.E(TAG, "onRequestPermissionsResult - Abnormal result, ignore.");
            return;
        }

        boolean granted = true;
        String s;
        int result;
        // The loop checks every entry instead of stopping at the first denial, so each denied
        // permission is logged.
        for (int i = 0; i < grantResults.length; i++) {
            s = permissions[i];
            result = grantResults[i];
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                LOG.W(TAG, "onRequestPermissionsResult, Permission" + s + " denied.");
            }
        }
        if (granted) {
            onPermissionsGranted();
        } else {
            onPermissionsDenied();
        }
    }
}
