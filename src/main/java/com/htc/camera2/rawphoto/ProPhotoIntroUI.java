/*
 * Builds and drives the introduction overlay for the RAW photo capture mode: an explanation panel,
 * a confirm button and, when an external storage is found, a two-row list for choosing phone or
 * external storage. configUI finds the views inside the capture mode's intro base view once, hides
 * the storage rows, runs checkShowStoragePreference and then lays out the panels through onRotate.
 * initializeOverride and a storage added/removed handler rerun that check when the preview starts
 * or storage changes. checkShowStoragePreference retries through message 10012 while the storage
 * manager or its list is not ready, and otherwise picks showStoragePreference or
 * hideStoragePreference. mProPhotoIntroUIContainer is the shared gate: it is null before configUI
 * and after deinitializeOverride, and the check, show, hide and rotate paths return early while it
 * (or mProPhotoInfoLayout) is null.
 */
package com.htc.camera2.rawphoto;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.htc.camera2.AspectRatio;
import com.htc.camera2.CameraPreviewState;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.ScreenResolution;
import com.htc.camera2.Util;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.CaptureModeIntroduction;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.io.IStorage;
import com.htc.camera2.io.IStorageManager;
import com.htc.camera2.io.StorageEventArgs;
import com.htc.camera2.io.StorageType;
import com.htc.camera2.io.StorageUtility;
import com.htc.camera2.rotate.RotateRelativeLayout;
import com.htc.camera2.rotate.UIRotation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Subclass of CaptureModeIntroduction whose overrides build, show, rotate, refresh and tear down
 * the RAW photo intro views.
 */
public class ProPhotoIntroUI extends CaptureModeIntroduction
{

    /**
     * Hands the tag and mode to the base class and keeps the mode here as well, because every
     * confirm click handler passes it to dismissIntroduction; mName is the settings key those
     * handlers write "true" under.
     */
    protected ProPhotoIntroUI(CaptureMode captureMode)
    {
        super("ProPhotoIntroUI", captureMode);
        this.mCaptureMode = captureMode;
        mName = "ProPhotoIntroUIIntro";
    }

    private CaptureMode mCaptureMode;
    private String mName;

    @Override
    protected void initializeOverride()
    {
        super.initializeOverride();
        HTCCamera camera = this.getCameraActivity();
        // listen to the preview started event to show RAW Photo preference UI
        this.m_StorageManager = this.getComponent(IStorageManager.class);
        camera.addPropertyChangedCallback(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE, new PropertyChangedCallback<CameraPreviewState>()
        {
            @Override
            public void onPropertyChanged(Object sender, PropertyKey<CameraPreviewState> key, PropertyChangeEventArgs<CameraPreviewState> e)
            {
                LOG.V(ProPhotoIntroUI.this.TAG, "mProPhotoIntroUIContainer: " + ProPhotoIntroUI.this.mProPhotoIntroUIContainer);
                // The callback can fire before configUI has built the views, and such calls are
                // ignored; once the container exists, each STARTED state reruns the storage check
                // and every other preview state is ignored.
                if (ProPhotoIntroUI.this.mProPhotoIntroUIContainer != null)
                {
                    switch (e.newValue)
                    {
                        case STARTED:

                            ProPhotoIntroUI.this.checkShowStoragePreference();
                            break;

                        default:
                            break;
                    }
                }
            }
        });

    }

    @Override
    protected void deinitializeOverride()
    {
        LOG.V(TAG, "deinitializeOverride()");
        // Teardown only runs if configUI built the views; removing the handlers from both events
        // keeps a later storage change from reaching the fields cleared below.
        if (this.mProPhotoIntroUIContainer != null)
        {
            if (this.m_SdCardEventHandler != null)
            {
                this.m_StorageManager.removeEventHandler(IStorageManager.EVENT_STORAGE_ADDED, this.m_SdCardEventHandler);
                this.m_StorageManager.removeEventHandler(IStorageManager.EVENT_STORAGE_REMOVED, this.m_SdCardEventHandler);
            }
            // The background ImageView that configUI added is detached before the container is
            // passed to Util.recycleBitmap.
            this.mProPhotoIntroUIContainer.removeView(mIntroBackground);
            Util.recycleBitmap(mProPhotoIntroUIContainer);
            // With the container null, the preview callback, checkShowStoragePreference and the
            // show/hide methods return early, and a later configUI call builds everything again.
            this.mProPhotoIntroUIContainer = null;
            this.mProPhotoInfoLayout = null;
            this.mIntroBackground = null;
        }
    }

    /**
     * Intro panel found inside the capture mode's base view; null means the views are not built,
     * so most paths test it before touching any view.
     */
    private RelativeLayout mProPhotoIntroUIContainer;

    /**
     * Parent of the two rotating panels; onRotate returns at once while it is null.
     */
    private RelativeLayout mProPhotoInfoLayout;

    /**
     * First panel; onRotate anchors it to the top edge in Portrait and Landscape and to the bottom
     * edge in the inverse orientations, with margins that depend on rotation.
     */
    private RotateRelativeLayout mProPhotoInfoLayout_1;

    /**
     * Second panel, placed below the first in Portrait and Landscape and above it in
     * InversePortrait and InverseLandscape.
     */
    private RotateRelativeLayout mProPhotoInfoLayout_2;

    private static final String PREF_RAW_PHOTO_INTRO_SUCCESS = "pref_raw_photo_intro_success";

    /**
     * Set in initializeOverride and looked up again on demand; it may be null until the component
     * exists.
     */
    private IStorageManager m_StorageManager;
    /**
     * Full-size image inserted at index 0 of the container by configUI, so it draws beneath the
     * panels; onRotate gives it a new rotated bitmap for each orientation.
     */
    private ImageView mIntroBackground;
    private TextView mIntroTitleTextView;
    private TextView mDescriptionTextView;
    private TextView mStorageTitleTextView;
    /**
     * One handler shared by the storage added and removed events; created only in configUI and
     * removed in deinitializeOverride.
     */
    private EventHandler<StorageEventArgs> m_SdCardEventHandler;
    private View mIntroDividerView;
    private View mIntroDividerView_top;
    private View mIntroDividerView_bottom;
    /**
     * Two-row storage list: row 0 is phone storage and row 1 is external storage, and the click
     * handler relies on that order.
     */
    private ListView mLv;

    /**
     * Applies any changes to the intro UI based on the storage preference.
     */
    private void checkShowStoragePreference()
    {
        LOG.V(this.TAG, "checkShowStoragePreference()");
        // Nothing to update until configUI has found the views.
        if (this.mProPhotoIntroUIContainer == null)
            return;
        // The manager may not have existed when initializeOverride ran, so it is fetched again
        // here.
        if (m_StorageManager == null)
            m_StorageManager = this.getComponent(IStorageManager.class);
        if (m_StorageManager == null)
        {
            LOG.V(this.TAG, "checkShowStoragePreference() m_StorageManager is null");
            // Retry path: handleMessage answers message 10012 by calling this method again, so the
            // check is re-posted (with 200L passed along) each time the manager is still missing.
            this.sendMessage(this, 10012, 200L);
        }
        else
        {
            // Check to see how many storage options are available.
            List<IStorage> storageList = this.m_StorageManager.getProperty(IStorageManager.PROPERTY_STORAGE_LIST);
            if (storageList == null)
            {
                LOG.V(this.TAG, "checkShowStoragePreference() storageList is null");
                // Same retry as above for the case where the manager exists but has not produced a
                // storage list yet.
                this.sendMessage(this, 10012, 200L);
            }
            else
            {
                // Any list with more than one entry counts as a second storage; for example a list
                // of internal plus SD card has size 2 and goes to showStoragePreference, while a
                // one-entry or empty list goes to hideStoragePreference.
                boolean isSDCardMounted = storageList.size() > 1;
                if (isSDCardMounted)
                {
                    this.showStoragePreference();
                }
                else
                {
                    this.hideStoragePreference();
                }
            }
        }
    }

    /**
     * Show the storage preference, which enables the user to select between internal storage and
     * external storage if available.
     */
    private void showStoragePreference()
    {
        // First, ensure that the required components are initialized.
        if (this.m_StorageManager == null || this.mProPhotoIntroUIContainer == null || this.mStorageTitleTextView == null || this.mIntroDividerView_top == null
                || this.mLv == null || this.mIntroDividerView_bottom == null)
        {
            LOG.V(this.TAG, "showStoragePreference() mProPhotoIntroUIContainer: " + this.mProPhotoIntroUIContainer + ", mStorageTitleTextView: "
                    + this.mStorageTitleTextView + ", mIntroDividerView_top: " + mIntroDividerView_top + ", mLv:" + mLv);
            // Returns without change if configUI has not run or the manager is missing, so it is
            // harmless to call early.
            return;
        }

        // If the activity is paused, no need to show anymore.
        HTCCamera camera = this.getCameraActivity();
        // A paused activity leaves the UI as it is.
        if (camera.isActivityPaused.getValue())
        {
            LOG.V(this.TAG, "showStoragePreference() - Already paused");
            return;
        }

        LOG.V(this.TAG, "showStoragePreference()");

        // A second list entry is not enough on its own: the chooser is shown only when findStorage
        // returns a storage of type EXTERNAL; otherwise this method changes nothing and the
        // current button layout stays.
        IStorage externalStorage = StorageUtility.findStorage(this.m_StorageManager, StorageType.EXTERNAL);
        boolean isSDCardMounted = externalStorage != null ? true : false;
        LOG.V(this.TAG, "showStoragePreference isSDCardMounted: " + isSDCardMounted);
        if (isSDCardMounted)
        {
            this.mStorageTitleTextView.setVisibility(View.VISIBLE);
            this.mIntroDividerView_top.setVisibility(View.VISIBLE);
            this.mIntroDividerView_bottom.setVisibility(View.VISIBLE);
            this.mLv.setVisibility(View.VISIBLE);
            // The plain confirm button is swapped for the one laid out with the list, and
            // mConfirmButton is repointed to it so onRotate and the storage handler move the
            // visible button.
            this.mProPhotoIntroUIContainer.findViewById(R.id.pro_intro_button).setVisibility(View.GONE);
            this.mProPhotoIntroUIContainer.findViewById(R.id.pro_intro_button_pref).setVisibility(View.VISIBLE);
            this.mConfirmButton = ((Button) this.mProPhotoIntroUIContainer.findViewById(R.id.pro_intro_button_pref));
            this.mConfirmButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Writes "true" under the mName key in settings, then asks the capture mode
                    // manager to dismiss the intro for the stored mode.
                    ProPhotoIntroUI.this.getSettings().set(mName, "true");
                    ICaptureModeManager captureModeManager = getUIComponent(ICaptureModeManager.class);
                    captureModeManager.dismissIntroduction(mCaptureMode);
                }
            });

            // This touch listener only recolours the button, using the pressed colour on
            // ACTION_DOWN and the resting colour on ACTION_UP; returning false leaves the event
            // unconsumed, so the click listener above still fires.
            this.mConfirmButton.setOnTouchListener(new OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (event.getAction() == MotionEvent.ACTION_UP)
                    {
                        mConfirmButton.setBackgroundColor(Color.parseColor("#323840"));
                    }
                    else if (event.getAction() == MotionEvent.ACTION_DOWN)
                    {
                        mConfirmButton.setBackgroundColor(Color.parseColor("#3bba75"));
                    }
                    return false;
                }
            });

            // Create the items for the preference display.
            final ArrayList<HashMap<String, Object>> listview_data = new ArrayList<HashMap<String, Object>>();
            // Each row is a map whose keys match the from-array given to SimpleAdapter below;
            // "checked" holds a Boolean that the adapter binds to the row's RadioButton.
            HashMap<String, Object> item_1 = new HashMap<String, Object>();
            HashMap<String, Object> item_2 = new HashMap<String, Object>();
            item_1.put("maintext", this.getResources().getString(R.string.raw_photo_intro_dialog_item_phone_storage));
            item_1.put("subtext", this.getResources().getString(R.string.raw_photo_intro_dialog_item_phone_storage_desc));

            // If available, use the display name of the last storage in the list.
            List<IStorage> storageList = this.m_StorageManager.getProperty(IStorageManager.PROPERTY_STORAGE_LIST);
            // With more than one storage, row 2 is labelled with the display name of the last list
            // entry, while choosing that row switches to whatever findStorage returns for
            // EXTERNAL; with one storage or none, a fixed external-storage string is used.
            if (storageList != null && storageList.size() > 1)
            {
                item_2.put("maintext", storageList.get(storageList.size() - 1).getProperty(IStorage.PROPERTY_DISPLAY_NAME).toString());
            }
            else
            {
                item_2.put("maintext", this.getResources().getString(R.string.raw_photo_intro_dialog_item_external_storage));
            }
            item_2.put("subtext", this.getResources().getString(R.string.raw_photo_intro_dialog_item_sd_card_desc));
            // The first check mark follows the storage in use: INTERNAL checks row 0, and any
            // other type checks row 1.
            if (StorageUtility.getStorageType(this.m_StorageManager.getProperty(IStorageManager.PROPERTY_STORAGE)) == StorageType.INTERNAL)
            {
                item_1.put("checked", true);
                item_2.put("checked", false);
            }
            else
            {
                item_1.put("checked", false);
                item_2.put("checked", true);
            }

            // Add the items to the listview data.
            listview_data.add(item_1);
            listview_data.add(item_2);

            // Configure the listview.
            this.mLv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // The three keys map in order onto the main text, sub text and radio button of each
            // row layout, so SimpleAdapter sets each radio from the Boolean under "checked".
            final SimpleAdapter adapter = new SimpleAdapter(this.getCameraActivity(), listview_data, R.layout.specific_storage_preference_layout, new String[] {
                    "maintext", "subtext", "checked" }, new int[] { R.id.tv_MainText, R.id.tv_SubText, R.id.rb_Choice });
            this.mLv.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                {
                    RadioButton rb = (RadioButton) v.findViewById(R.id.rb_Choice);
                    // Tapping the row that is already checked does nothing. Otherwise all rows are
                    // cleared, the tapped row is checked, the storage is switched and the adapter
                    // rebinds so the radios redraw. Example: with INTERNAL in use and a tap on
                    // position 1, row 0 becomes false, row 1 true, and the EXTERNAL storage is
                    // set.
                    if (!rb.isChecked())
                    {
                        for (HashMap<String, Object> m : listview_data)
                        {
                            m.put("checked", false);
                        }
                        listview_data.get(position).put("checked", true);

                        // Switch the current storage to the selected one.
                        IStorage storage = position == 0 ? StorageUtility.findStorage(m_StorageManager, StorageType.INTERNAL) : StorageUtility
                                .findStorage(m_StorageManager, StorageType.EXTERNAL);
                        if (position == 0)
                            LOG.V(ProPhotoIntroUI.this.TAG, "showStoragePreference set INTERNAL");
                        else
                            LOG.V(ProPhotoIntroUI.this.TAG, "showStoragePreference set EXTERNAL");
                        if (storage != null)
                        {
                            // setStorage runs only when a storage of the chosen type was found.
                            ProPhotoIntroUI.this.m_StorageManager.setStorage(storage, 0);
                        }

                        // Refresh the preference display.
                        adapter.notifyDataSetChanged();
                    }
                }
            });

            // Apply the adapter to the ListView.
            this.mLv.setAdapter(adapter);
        }
    }

    /**
     * Hide the storage preference and show the default button (which just confirms and dismisses
     * the intro UI).
     */
    private void hideStoragePreference()
    {
        // First, ensure that the required components are initialized.
        if (this.m_StorageManager == null || this.mProPhotoIntroUIContainer == null || this.mStorageTitleTextView == null || this.mIntroDividerView_top == null
                || this.mLv == null || this.mIntroDividerView_bottom == null)
        {
            LOG.V(this.TAG, "hideStoragePreference() mProPhotoIntroUIContainer: " + this.mProPhotoIntroUIContainer + ", mStorageTitleTextView: "
                    + this.mStorageTitleTextView + ", mIntroDividerView_top: " + mIntroDividerView_top + ", mLv:" + mLv);
            // Returns without change if configUI has not run or the manager is missing.
            return;
        }

        // If the activity is paused, no need to show anymore.
        HTCCamera camera = this.getCameraActivity();
        if (camera.isActivityPaused.getValue())
        {
            LOG.V(this.TAG, "hideStoragePreference() - Already paused");
            // A paused activity leaves the UI as it is.
            return;
        }

        LOG.V(this.TAG, "hideStoragePreference()");

        // Hide the storage options.
        this.mStorageTitleTextView.setVisibility(View.GONE);
        this.mIntroDividerView_top.setVisibility(View.GONE);
        this.mIntroDividerView_bottom.setVisibility(View.GONE);
        this.mLv.setVisibility(View.GONE);

        // Show the default intro button.
        this.mProPhotoIntroUIContainer.findViewById(R.id.pro_intro_button).setVisibility(View.VISIBLE);
        this.mProPhotoIntroUIContainer.findViewById(R.id.pro_intro_button_pref).setVisibility(View.GONE);
        // mConfirmButton is pointed back at the plain button so later layout changes move the
        // visible one; this is the only place the plain button gets the recolouring touch
        // listener.
        this.mConfirmButton = ((Button) this.mProPhotoIntroUIContainer.findViewById(R.id.pro_intro_button));
        this.mConfirmButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Writes "true" under mName and dismisses the intro for the stored mode, as the
                // chooser's button does.
                ProPhotoIntroUI.this.getSettings().set(mName, "true");
                ICaptureModeManager captureModeManager = getUIComponent(ICaptureModeManager.class);
                captureModeManager.dismissIntroduction(mCaptureMode);
            }
        });

        this.mConfirmButton.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    mConfirmButton.setBackgroundColor(Color.parseColor("#323840"));
                }
                else if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    mConfirmButton.setBackgroundColor(Color.parseColor("#3bba75"));
                }
                // Returning false lets the click listener above still receive the tap.
                return false;
            }
        });

    }

    @Override
    protected void configUI()
    {
        LOG.V(TAG, "configUI mProPhotoIntroUIContainer:" + mProPhotoIntroUIContainer);
        // Builds the view references only once; later calls do nothing until deinitializeOverride
        // clears the container.
        if (mProPhotoIntroUIContainer == null)
        {
            // find the referenced layout
            HTCCamera camera = this.getCameraActivity();
            ICaptureModeManager captureModeManager = camera.getComponentManager().getComponent(ICaptureModeManager.class);
            // The base view comes from the RawPhotoCaptureMode found through the component
            // manager, not from mCaptureMode.
            CaptureMode captureMode = captureModeManager.getCaptureMode(RawPhotoCaptureMode.class);
            View baseView = captureMode.getIntroUIBaseView();
            // Without the base view nothing can be built, so the failure is raised at once as a
            // RuntimeException.
            if (baseView == null)
                throw new RuntimeException("Can't get UI layout");

            // Returning true consumes every touch that reaches the base view, so taps on empty
            // parts of the intro are not passed to views behind it.
            baseView.setOnTouchListener(new OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent mv)
                {
                    return true;
                }
            });

            // get references of the layout components
            mProPhotoIntroUIContainer = (RelativeLayout) baseView.findViewById(R.id.pro_info_container);
            mProPhotoInfoLayout = (RelativeLayout) this.mProPhotoIntroUIContainer.findViewById(R.id.pro_info_layout);

            // hide the button for showing storage preference by default
            this.mProPhotoIntroUIContainer.findViewById(R.id.pro_intro_button_pref).setVisibility(View.GONE);
            // The plain button starts as mConfirmButton; checkShowStoragePreference below may swap
            // it for the chooser's button.
            this.mConfirmButton = ((Button) this.mProPhotoIntroUIContainer.findViewById(R.id.pro_intro_button));
            // add click listener of this button
            this.mConfirmButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Same confirm action as the other buttons: store "true" under mName, then
                    // dismiss the intro.
                    ProPhotoIntroUI.this.getSettings().set(mName, "true");
                    ICaptureModeManager captureModeManager = getUIComponent(ICaptureModeManager.class);
                    captureModeManager.dismissIntroduction(mCaptureMode);
                }
            });

            // create background of the intro container dynamically
            mIntroBackground = new ImageView(this.getCameraActivity());
            // The background takes the container's LayoutParams set to MATCH_PARENT in both
            // directions so the image fills the container, and adding it at index 0 puts it under
            // every other child.
            LayoutParams currentInfoParams = (LayoutParams) this.mProPhotoIntroUIContainer.getLayoutParams();
            currentInfoParams.width = LayoutParams.MATCH_PARENT;
            currentInfoParams.height = LayoutParams.MATCH_PARENT;
            mIntroBackground.setLayoutParams(currentInfoParams);
            this.mProPhotoIntroUIContainer.addView(mIntroBackground, 0);

            // get references of the layout components
            mProPhotoInfoLayout_1 = (RotateRelativeLayout) this.mProPhotoInfoLayout.findViewById(R.id.pro_info_layout_1);
            mProPhotoInfoLayout_2 = (RotateRelativeLayout) this.mProPhotoInfoLayout.findViewById(R.id.pro_info_layout_2);
            mIntroTitleTextView = (TextView) this.mProPhotoIntroUIContainer.findViewById(R.id.pro_text_info_title);
            mDescriptionTextView = (TextView) this.mProPhotoIntroUIContainer.findViewById(R.id.pro_text_info);
            mStorageTitleTextView = (TextView) this.mProPhotoInfoLayout.findViewById(R.id.storage_title);
            mIntroDividerView = this.mProPhotoInfoLayout.findViewById(R.id.intro_divider_1);
            mIntroDividerView_top = this.mProPhotoInfoLayout.findViewById(R.id.intro_divider_list_view_top);
            mIntroDividerView_bottom = this.mProPhotoInfoLayout.findViewById(R.id.intro_divider_list_view_bottom);
            this.mLv = (ListView) this.mProPhotoIntroUIContainer.findViewById(R.id.lv1);
            // The storage title, both list dividers and the list start hidden;
            // showStoragePreference reveals them only when an external storage is found.
            this.mStorageTitleTextView.setVisibility(View.GONE);
            this.mIntroDividerView_top.setVisibility(View.GONE);
            this.mIntroDividerView_bottom.setVisibility(View.GONE);
            this.mLv.setVisibility(View.GONE);

            // apply rotation
            UIRotation rotation = this.getCameraActivity().rotation.getValue();

            // Apply the UI Changes based on the storage preference.
            checkShowStoragePreference();

            // The storage check runs first so mConfirmButton already refers to the right button
            // when onRotate moves it. Passing null as the previous rotation skips onRotate's
            // visibility check, so the panels and background are laid out even though the intro
            // may not be shown yet.
            this.onRotate(null, rotation);

            // The handler is registered only if the storage manager is already available at this
            // point. Without it, storage changes are not followed after configUI.
            if (this.m_StorageManager != null)
            {
                this.m_SdCardEventHandler = new EventHandler<StorageEventArgs>()
                {
                    @Override
                    public void onEventReceived(Object sender, EventKey<StorageEventArgs> eventKey, StorageEventArgs e)
                    {
                        // One handler serves both events, and the key tells them apart.
                        if (eventKey == IStorageManager.EVENT_STORAGE_ADDED || eventKey == IStorageManager.EVENT_STORAGE_REMOVED)
                        {
                            LayoutParams lParams;

                            // When the storage configuration changes, the UI needs to be rebuilt.
                            ProPhotoIntroUI.this.checkShowStoragePreference();

                            // Adjust the layout margins and button position for the new storage state.
                            switch (ProPhotoIntroUI.this.getCameraActivity().rotation.getValue())
                            {
                                case Portrait:
                                    // Portrait: after an add the first panel's top margin uses the
                                    // sd-card dimension and after a remove the default one, the
                                    // same values onRotate chooses for each state; the button is
                                    // centred horizontally.
                                    lParams = (LayoutParams) ProPhotoIntroUI.this.mProPhotoInfoLayout_1.getLayoutParams();
                                    if (eventKey == IStorageManager.EVENT_STORAGE_ADDED)
                                    {
                                        lParams.topMargin = getResources().getDimensionPixelSize(R.dimen.pro_intro_view_margin_top_sdcard_mounted_portrait);
                                    }
                                    else if (eventKey == IStorageManager.EVENT_STORAGE_REMOVED)
                                    {
                                        lParams.topMargin = getResources().getDimensionPixelSize(R.dimen.zoe_intro_view_margin_top);
                                    }
                                    RelativeLayout.LayoutParams buttonLayoutParams_PT = (RelativeLayout.LayoutParams) ProPhotoIntroUI.this.mConfirmButton
                                            .getLayoutParams();
                                    buttonLayoutParams_PT.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                                    buttonLayoutParams_PT.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                                    ProPhotoIntroUI.this.mProPhotoInfoLayout_1.setLayoutParams(lParams);
                                    break;
                                case InversePortrait:
                                    // InversePortrait mirrors the portrait case with the bottom
                                    // margin, because onRotate anchors the first panel to the
                                    // bottom edge there.
                                    lParams = (LayoutParams) ProPhotoIntroUI.this.mProPhotoInfoLayout_1.getLayoutParams();
                                    if (eventKey == IStorageManager.EVENT_STORAGE_ADDED)
                                    {
                                        lParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.pro_intro_view_margin_top_sdcard_mounted_portrait);
                                    }
                                    else if (eventKey == IStorageManager.EVENT_STORAGE_REMOVED)
                                    {
                                        lParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.zoe_intro_view_margin_top);
                                    }
                                    RelativeLayout.LayoutParams buttonLayoutParams_PTR = (RelativeLayout.LayoutParams) ProPhotoIntroUI.this.mConfirmButton
                                            .getLayoutParams();
                                    buttonLayoutParams_PTR.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                                    buttonLayoutParams_PTR.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                                    ProPhotoIntroUI.this.mProPhotoInfoLayout_1.setLayoutParams(lParams);
                                    break;
                                case Landscape:
                                    // In both landscape cases only the button moves, pinned to the
                                    // left edge with centring cleared; panel margins there do not
                                    // depend on storage.
                                    RelativeLayout.LayoutParams buttonLayoutParams_L = (RelativeLayout.LayoutParams) ProPhotoIntroUI.this.mConfirmButton
                                            .getLayoutParams();
                                    buttonLayoutParams_L.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                                    buttonLayoutParams_L.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                                    break;
                                case InverseLandscape:
                                    RelativeLayout.LayoutParams buttonLayoutParams_LR = (RelativeLayout.LayoutParams) ProPhotoIntroUI.this.mConfirmButton
                                            .getLayoutParams();
                                    buttonLayoutParams_LR.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                                    buttonLayoutParams_LR.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
                                    break;
                            }
                            // trigger onMeasure and onLayout again
                            ProPhotoIntroUI.this.mProPhotoInfoLayout.requestLayout();
                            ProPhotoIntroUI.this.mConfirmButton.requestLayout();
                        }
                    }
                };
                // Registered for both events so deinitializeOverride can remove both with this
                // same handler.
                this.m_StorageManager.addEventHandler(IStorageManager.EVENT_STORAGE_ADDED, this.m_SdCardEventHandler);
                this.m_StorageManager.addEventHandler(IStorageManager.EVENT_STORAGE_REMOVED, this.m_SdCardEventHandler);
            }
        }

    }

    @Override
    protected void showUI_l(boolean visible)
    {

        // The container's visibility changes first; the layout is refreshed only when showing, and
        // the null previous rotation forces onRotate past its hidden-container check.
        this.showUI(mProPhotoIntroUIContainer, visible, false);
        if (visible)
        {
            // Apply the rotation for the intro UI only if we are showing the UI.
            HTCCamera camera = this.getCameraActivity();
            UIRotation rotation = camera.rotation.getValue();
            this.onRotate(null, rotation);
        }
    }

    @Override
    protected void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            // 10012 is the retry posted by checkShowStoragePreference; every other code goes to
            // the base class.
            case 10012: {
                this.checkShowStoragePreference();
                break;
            }

            default:
                super.handleMessage(msg);
                break;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onRotate(UIRotation previousRotation, UIRotation newRotation)
    {
        // Nothing to lay out before configUI has found the panels.
        if (mProPhotoInfoLayout == null)
            return;

        // Skip rotation changes while the container is hidden.
        if (previousRotation != null && this.mProPhotoIntroUIContainer.getVisibility() != View.VISIBLE)
        {
            LOG.W(this.TAG, "mProPhotoIntroUIContainer is not visible. Ignore");
            return;
        }

        // Wide screen means an 18:9 aspect ratio, which selects the wide-screen background images
        // below.
        boolean bIsWideScreenDevice = ScreenResolution.CURRENT.aspectRatio == AspectRatio.Ratio_18x9;
        // Phone_Height is half the absolute difference of the two dimensions; for example 900px
        // and 700px give (200) / 2 = 100px.
        int Phone_Height = Math.abs(getResources().getDimensionPixelSize(R.dimen.zoe_intro_view_width)
                - getResources().getDimensionPixelSize(R.dimen.pro_intro_view_height)) / 2;

        // This looks for an EXTERNAL storage directly rather than counting list entries, so the
        // storage-dependent margins follow the same test that showStoragePreference uses.
        IStorage externalStorage = StorageUtility.findStorage(this.m_StorageManager, StorageType.EXTERNAL);
        boolean bIsSDCardMounted = externalStorage != null ? true : false;
        LayoutParams lParams;
        LOG.V(this.TAG, "onRotate");
        // Each case re-anchors the first panel, places the second one relative to it, loads a
        // rotated background and aligns the confirm button. addRule with one argument turns a rule
        // on and with 0 turns it off, so the opposite anchor left by an earlier orientation is
        // cleared each time.
        switch (newRotation)
        {
            case Portrait:
                lParams = (LayoutParams) mProPhotoInfoLayout_1.getLayoutParams();
                lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                lParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                lParams.bottomMargin = 0;
                if (bIsSDCardMounted)
                {
                    lParams.topMargin = getResources().getDimensionPixelSize(R.dimen.pro_intro_view_margin_top_sdcard_mounted_portrait);
                }
                else
                {
                    lParams.topMargin = getResources().getDimensionPixelSize(R.dimen.zoe_intro_view_margin_top);
                }

                mProPhotoInfoLayout_1.setLayoutParams(lParams);

                LayoutParams lParams2 = (LayoutParams) mProPhotoInfoLayout_2.getLayoutParams();
                lParams2.addRule(RelativeLayout.ABOVE, 0);
                lParams2.addRule(RelativeLayout.BELOW, (R.id.pro_info_layout_1));

                // The second panel is pulled up by a negative margin of ten times Phone_Height;
                // with Phone_Height 100 the top margin is -1000px.
                lParams2.topMargin = Phone_Height * -10;
                lParams2.bottomMargin = 0;

                mProPhotoInfoLayout_2.setLayoutParams(lParams2);

                mProPhotoInfoLayout.requestLayout();
                Bitmap bitMap;
                if (bIsWideScreenDevice)
                {
                    // Portrait uses the portrait artwork turned 90 degrees; InversePortrait turns
                    // the same artwork 270.
                    bitMap = rotateDrawable(R.drawable.camera_intro_raw_wide_screen, 90);
                }
                else
                {
                    bitMap = rotateDrawable(R.drawable.camera_intro_raw, 90);
                }
                mIntroBackground.setImageBitmap(bitMap);

                // Rotations go back to 0 because an earlier orientation may have left the panels
                // at 90, 180 or 270.
                mIntroBackground.setRotation(0);
                mProPhotoInfoLayout_1.setRotation(0);
                mProPhotoInfoLayout_2.setRotation(0);

                RelativeLayout.LayoutParams buttonLayoutParams_PT = (RelativeLayout.LayoutParams) mConfirmButton.getLayoutParams();
                // In portrait the button is centred rather than pinned to the left edge.
                buttonLayoutParams_PT.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                buttonLayoutParams_PT.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

                mConfirmButton.requestLayout();
                break;
            case InversePortrait:
                lParams = (LayoutParams) mProPhotoInfoLayout_1.getLayoutParams();
                // InversePortrait flips the anchors: the first panel sits on the bottom edge with
                // the storage-dependent value as its bottom margin, and the second panel goes
                // above it.
                lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);

                lParams.topMargin = 0;
                if (bIsSDCardMounted)
                {
                    lParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.pro_intro_view_margin_top_sdcard_mounted_portrait);
                }
                else
                {
                    lParams.bottomMargin = getResources().getDimensionPixelSize(R.dimen.zoe_intro_view_margin_top);
                }

                mProPhotoInfoLayout_1.setLayoutParams(lParams);

                lParams2 = (LayoutParams) mProPhotoInfoLayout_2.getLayoutParams();
                lParams2.addRule(RelativeLayout.BELOW, 0);
                lParams2.addRule(RelativeLayout.ABOVE, (R.id.pro_info_layout_1));

                lParams2.topMargin = 0;
                // The negative pull moves to the bottom margin; with Phone_Height 100 it is
                // -1000px.
                lParams2.bottomMargin = Phone_Height * -10;

                mProPhotoInfoLayout_2.setLayoutParams(lParams2);
                mProPhotoInfoLayout.requestLayout();

                if (bIsWideScreenDevice)
                {
                    bitMap = rotateDrawable(R.drawable.camera_intro_raw_wide_screen, 270);
                }
                else
                {
                    bitMap = rotateDrawable(R.drawable.camera_intro_raw, 270);
                }
                mIntroBackground.setImageBitmap(bitMap);

                // Both panels are turned 180 degrees as views, while the background is supplied as
                // a bitmap already rotated by 270.
                mProPhotoInfoLayout_1.setRotation(180);
                mProPhotoInfoLayout_2.setRotation(180);

                RelativeLayout.LayoutParams buttonLayoutParams_PTR = (RelativeLayout.LayoutParams) mConfirmButton.getLayoutParams();
                buttonLayoutParams_PTR.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                buttonLayoutParams_PTR.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

                mConfirmButton.requestLayout();
                break;
            case Landscape:
                lParams = (LayoutParams) mProPhotoInfoLayout_1.getLayoutParams();
                // Landscape anchors the first panel to the top with a margin of
                // pro_intro_view_margin_left minus Phone_Height; for example 300px and 100px give
                // a top margin of 200px.
                lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                lParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                int margin_left = getResources().getDimensionPixelSize(R.dimen.pro_intro_view_margin_left);
                lParams.topMargin = margin_left - Phone_Height;
                lParams.bottomMargin = 0;

                mProPhotoInfoLayout_1.setLayoutParams(lParams);

                lParams2 = (LayoutParams) mProPhotoInfoLayout_2.getLayoutParams();
                lParams2.addRule(RelativeLayout.ABOVE, 0);
                lParams2.addRule(RelativeLayout.BELOW, (R.id.pro_info_layout_1));

                // Here the second panel is separated by a fixed gap dimension instead of the
                // negative pull used in the portrait cases.
                lParams2.topMargin = getResources().getDimensionPixelSize(R.dimen.pro_intro_view_margin_between_intro_and_storage_preference);
                lParams2.bottomMargin = 0;

                mProPhotoInfoLayout_2.setLayoutParams(lParams2);
                mProPhotoInfoLayout.requestLayout();

                if (bIsWideScreenDevice)
                {
                    bitMap = rotateDrawable(R.drawable.camera_intro_raw_land_wide_screen, 90);
                }
                else
                {
                    bitMap = rotateDrawable(R.drawable.camera_intro_raw_land, 90);
                }
                mIntroBackground.setImageBitmap(bitMap);

                // The panels are turned 90 degrees as views, while the landscape background is a
                // bitmap rotated by 90.
                mProPhotoInfoLayout_1.setRotation(90);
                mProPhotoInfoLayout_2.setRotation(90);

                RelativeLayout.LayoutParams buttonLayoutParams_L = (RelativeLayout.LayoutParams) mConfirmButton.getLayoutParams();
                // In landscape the button is pinned to the parent's left edge and horizontal
                // centring is cleared.
                buttonLayoutParams_L.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                buttonLayoutParams_L.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);

                mConfirmButton.requestLayout();
                break;
            case InverseLandscape:
                lParams = (LayoutParams) mProPhotoInfoLayout_1.getLayoutParams();
                // InverseLandscape mirrors Landscape: bottom anchor, the derived margin as the
                // bottom margin, the second panel above the first, and 270-degree rotations.
                lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);

                lParams.topMargin = 0;
                margin_left = getResources().getDimensionPixelSize(R.dimen.pro_intro_view_margin_left);
                // Same derivation as Landscape; 300px and 100px give a bottom margin of 200px.
                lParams.bottomMargin = margin_left - Phone_Height;

                mProPhotoInfoLayout_1.setLayoutParams(lParams);

                lParams2 = (LayoutParams) mProPhotoInfoLayout_2.getLayoutParams();
                lParams2.addRule(RelativeLayout.BELOW, 0);
                lParams2.addRule(RelativeLayout.ABOVE, (R.id.pro_info_layout_1));

                lParams2.topMargin = 0;
                lParams2.bottomMargin = getResources().getDimensionPixelSize(R.dimen.pro_intro_view_margin_between_intro_and_storage_preference);

                mProPhotoInfoLayout_2.setLayoutParams(lParams2);

                mProPhotoInfoLayout.requestLayout();

                if (bIsWideScreenDevice)
                {
                    bitMap = rotateDrawable(R.drawable.camera_intro_raw_land_wide_screen, 270);
                }
                else
                {
                    bitMap = rotateDrawable(R.drawable.camera_intro_raw_land, 270);
                }
                mIntroBackground.setImageBitmap(bitMap);

                mProPhotoInfoLayout_1.setRotation(270);
                mProPhotoInfoLayout_2.setRotation(270);

                RelativeLayout.LayoutParams buttonLayoutParams_LR = (RelativeLayout.LayoutParams) mConfirmButton.getLayoutParams();
                buttonLayoutParams_LR.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                buttonLayoutParams_LR.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);

                mConfirmButton.requestLayout();
                break;
            // Any other rotation value leaves the layout unchanged.
            default:
                break;
        }
    }

    /**
     * Decodes a drawable resource, rotates it by the given degrees with filtering, and recycles
     * the decoded original, so each call returns a new bitmap. At 90 or 270 degrees width and
     * height swap; for example a 1080x1920 image comes back as 1920x1080.
     */
    private Bitmap rotateDrawable(int drawableID, float degree)
    {
        Bitmap bmpOriginal = BitmapFactory.decodeResource(getResources(), drawableID);
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bmpOriginal, 0, 0, bmpOriginal.getWidth(), bmpOriginal.getHeight(), matrix, true);
        // Every caller here passes 90 or 270, a non-identity matrix, so createBitmap returns a
        // separate bitmap and the decoded source can be recycled.
        bmpOriginal.recycle();
        return rotatedBitmap;
    }
}
