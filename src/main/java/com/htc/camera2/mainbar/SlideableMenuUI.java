/*
 * Builds and runs the camera's slide-out menu. Its main list holds capture-mode entries grouped as
 * main-camera photo, main-camera video and front-camera entries, followed by a settings entry.
 * Beside it sit a column of icon toggles and an extra popup list that an expanding toggle opens.
 * initializeOverride finds the views and manager components, registers property callbacks and then
 * calls initSlideableMenu to fill the lists; later property changes run updateDisabledItems and
 * the toggle update methods. Panel moves go through setPanelState, and the panel's slide callbacks
 * step slidingMenuState through Opening, Opened, Closing and Closed.
 */
package com.htc.camera2.mainbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.camera2.CameraAPI;
import com.htc.camera2.CameraController;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraPreviewState;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CameraStartMode;
import com.htc.camera2.CameraThread;
import com.htc.camera2.Duration;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.IAudioManager;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.RecordingState;
import com.htc.camera2.Resolution;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.UIState;
import com.htc.camera2.Util;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.capturemode.CaptureMode;
import com.htc.camera2.capturemode.CaptureModeEventArgs;
import com.htc.camera2.capturemode.FrontCameraCaptureMode;
import com.htc.camera2.capturemode.ICaptureModeManager;
import com.htc.camera2.capturemode.MainCameraCaptureMode;
import com.htc.camera2.capturemode.MainCameraVideoCaptureMode;
import com.htc.camera2.capturemode.MainVideoCaptureMode;
import com.htc.camera2.capturemode.PhotoBoothCaptureMode;
import com.htc.camera2.dualcamera.IDualCameraController;
import com.htc.camera2.effect.AutoScene;
import com.htc.camera2.effect.EffectBase;
import com.htc.camera2.effect.IEffectManager;
import com.htc.camera2.hyperlapsevideo.HyperlapseVideoCaptureMode;
import com.htc.camera2.io.IStorageManager;
import com.htc.camera2.location.ILocationManager;
import com.htc.camera2.menu.MenuItem;
import com.htc.camera2.menu.MenuListView;
import com.htc.camera2.menu.SettingsMenu;
import com.htc.camera2.panorama.IPanoramaController;
import com.htc.camera2.panorama.IPanoramaPlusController;
import com.htc.camera2.panorama.PanoramaCaptureMode;
import com.htc.camera2.photopattern.IPhotoBoothController;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.rawphoto.IPhotoLabUI;
import com.htc.camera2.rawphoto.IRawPhotoController;
import com.htc.camera2.rawphoto.ProPhotoType;
import com.htc.camera2.rotate.RotateRelativeLayout;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.selfiepanorama.ISelfiePanoramaController;
import com.htc.camera2.selfiepanorama.SelfiePanoramaCaptureMode;
import com.htc.camera2.selfiepanorama.SelfiePanoramaController;
import com.htc.camera2.shoppingcamera.IShoppingCameraController;
import com.htc.camera2.shoppingcamera.ShoppingCaptureMode;
import com.htc.camera2.slowmotionvideo.ISlowmotionVideoController;
import com.htc.camera2.slowmotionvideo.SlowmotionVideoCaptureMode;
import com.htc.camera2.splitcapture.ISplitPhotoController;
import com.htc.camera2.splitcapture.ISplitVideoController;
import com.htc.camera2.ufocus.IUFocusController;
import com.htc.camera2.widget.SlidingMenuPanel;
import com.htc.camera2.zoe.IZoeController;
import com.htc.camera2.zoe.ZoeCaptureMode;
import com.htc.lib1.cc.widget.HtcIconButton;
import com.htc.lib3.media.HtcMediaRecorderUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Component user interface of slideable menu.
 */
public class SlideableMenuUI extends ISlideableMenuUI implements IconMenuButtonItem.IconButtonClickedListener , SlidingMenuPanel.PanelSlideListener
{
    /**
     * Cleared at the start of initializeOverride and in deinitializeOverride, and set true only as
     * the last step of initSlideableMenu, so it is true only once both lists have been built.
     */
    private boolean m_IsMenuInitialized = false;

    private static final String TAG = "SlideableMenuUI";
    private HTCCamera m_CameraActivity;
    private SlidingMenuPanel m_SlidingMenuPanel;
    private LinearLayout m_MenuContainer;
    private ScrollMenuListView m_MenuList;
    private ScrollMenuListView m_SubMenuList;
    private SubPopupMenu m_ThirdMenuList;
    private ICaptureModeManager m_CaptureModeManager;
    private ICaptureResolutionManager m_ResolutionManager;
    private ILocationManager m_LocationManager;
    private IStorageManager m_StorageManager;
    private IEffectManager m_EffectManager;
    private IShoppingCameraController m_ShoppingCameraController;
    private IRawPhotoController m_RawPhotoController;
    private ISelfiePanoramaController m_SelfiePanoramaController;
    private ISlowmotionVideoController m_SlowmotionVideoController;
    /**
     * True while the last state passed to setPanelState was HIDDEN and the panel accepted it.
     * canUpdateMenuState returns false while it is set, so panel callbacks fired while the menu is
     * hidden for the settings panel leave slidingMenuState alone.
     */
    private boolean m_SetSlidingMenuPanelToHidden = false;
    /**
     * Main list entries, separators and the settings entry included. Each capture-mode entry's id
     * is the list size at the moment it was added, so an id is also that entry's index here and in
     * m_MenuList.getItems().
     */
    private ArrayList<SlidingMenuItem> m_Items = new ArrayList<>();
    /**
     * Side toggle column: a head separator followed by pairs of toggle item and its own separator,
     * as built by insertItemToSubList.
     */
    private ArrayList<SlidingMenuItem> m_SubItems = new ArrayList<>();
    /**
     * Ids of main list entries hidden after their capture mode was deleted; scrollToPosition
     * subtracts them to turn an id into a visible row.
     */
    private ArrayList<Integer> m_InvisibleItems = new ArrayList<>();
    /**
     * Maps a main list id to its capture mode info. Only capture-mode entries are put here, so
     * separators, the settings entry and toggle items look up as null.
     */
    private HashMap<Integer, SlidingMenuInfo> m_CaptureModeListItemMap = new HashMap<>();
    private SlidingMenuItem m_SeparatorItem,m_Separator_ListEndItem;
    private SlidingMenuItem m_IconListSeparatorItem_Head;
    private int m_IconSeparatorHeight;
    /**
     * Id, and so index into m_MenuList.getItems(), of the checked capture-mode entry.
     * updateCurrentCaptureModeItem(int) reads it to uncheck the old entry before checking the new
     * one.
     */
    private int m_MainListCheckedId;
    private SlidingMenuItem m_SelfTimerItem,m_MakeupMenuItem,m_ProPhotoTypeItem,m_ResolutionMenuItem,m_HdAudioMenuItem,m_FaceBeautifyMenuItem,m_Video1080P60FPSMenuItem,m_AudioZoomMenuItem,m_SelfiePanoramaTypeMenuItem;
    /**
     * Info of the checked entry; always re-read from m_CaptureModeListItemMap with
     * m_MainListCheckedId, so the two stay in step.
     */
    private SlidingMenuInfo m_CurrentCheckedItem;
    /**
     * Photo or Video side of the checked entry. The toggle update methods read it to hide
     * video-only toggles in Photo and photo-only toggles in Video.
     */
    private CameraMode m_CurrentMode;
    private boolean m_isPhotoModeSupported,m_isVideoModeSupported;
    private SettingsMenu m_SettingsMenu;
    private HtcIconButton m_SettingsMenuBackBtn;
    private RelativeLayout m_SettingsMenuContainer, m_GlobalSettingsMenuTitleContainer, m_SettingsMenuBackBtnContainer;
    private RotateRelativeLayout m_GlobalSettingsMenuContainer, m_SlidingMenuContainer;
    private TextView m_GlobalSettingsMenuTitle;
    private boolean m_NeedToShowGlobalDialog;
    private Drawable m_BackButtonDrawable;
    /**
     * Static cache of HD audio support, shared by all instances. null means not yet queried; it is
     * filled once on SDK 23 and below, and refreshed on every updateHdAudioToggleIcon call above
     * that.
     */
    private static Boolean m_IsHdAudioRecordingSupported = null;
    /**
     * Read once during initializeOverride and not refreshed by later slow-motion changes in this
     * class.
     */
    boolean m_isSlowmotionVideoActive;

    /**
     * Reports which main list rows are on screen. The checked entry counts as visible when its id
     * lies in [startPosition, startPosition + count); for example start 3 and count 4 covers ids 3
     * to 6, so id 7 is off screen. A count of 0 changes nothing.
     */
    protected ScrollMenuListView.OnMenuItemVisibleChangeListener onScrollChangeListener = new ScrollMenuListView.OnMenuItemVisibleChangeListener() {
        @Override
        public void onMenuItemVisibilitychange(int startPosition, int count) {
            if (m_CurrentCheckedItem != null && count>0 )
            {
                if(m_CurrentCheckedItem.getId()>=startPosition && m_CurrentCheckedItem.getId()<startPosition+count)
                    m_CurrentCheckedItem.setVisible(true);
                else
                {
                    // Once the checked entry scrolls out, the open extra popup is closed and the
                    // side column shrunk back with animation, since that popup belongs to the
                    // column shown next to the checked entry.
                    m_CurrentCheckedItem.setVisible(false);
                    if (m_ThirdMenuList != null && m_ThirdMenuList.getVisibility() == View.VISIBLE) {
                        SlidingMenuItem item = getItemByType(m_ThirdMenuList.getCurrentType());
                        updateSubMenuItem(item, false);
                        renovateSubMenu(false, true);
                        showUI(m_ThirdMenuList, false, true);
                    }
                }

                // The side column follows the checked entry: shown while it is in view and hidden
                // when it leaves, and only if canShowSubMenu allows it at all.
                if(m_SubMenuList != null && canShowSubMenu())
                    showUI(m_SubMenuList, m_CurrentCheckedItem.isVisible(),true);
            }
        }
    };

    /**
     * Shared by the main list and the side column. Only ids found in m_CaptureModeListItemMap
     * switch capture mode; 778 is the id given to the settings entry in initSlideableMenu and
     * opens the settings panel. Other ids only cause the redraw at the end.
     */
    protected ScrollMenuListView.OnMenuItemClickListener onClickListener = new ScrollMenuListView.OnMenuItemClickListener()
    {
        @Override
        public void onMenuItemClick(ScrollMenuListView scrollMenuListView, SlidingMenuItem item, int index, int id) {
            LOG.V(TAG,"onMenuItemClick - "+item.isChecked() + ", id:"+id+", index="+index);

            SlidingMenuInfo target = m_CaptureModeListItemMap.get(id);
            if (target != null)
            {
                LOG.V(TAG,"onMenuItemClick - target="+target.m_Mode.getDisplayName());
                boolean bResult = false;
                if(m_CaptureModeManager == null)
                    return;

                // A mode switch is refused while capture UI is blocked or the preview is not
                // STARTED; the menu stays open and the check mark does not move.
                if(getCameraActivity().isCaptureUIBlocked.getValue() || !getCameraActivity().getProperty(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE).equals(CameraPreviewState.STARTED) )
                {
                    LOG.W(TAG, " CaptureUIBlocked or Preview not Ready!  ignore this captureMode change.");
                    return;
                }

                if(target.isPhotoMode())
                    bResult = m_CaptureModeManager.setCaptureMode(target.m_Mode.getClass());
                else
                    bResult = m_CaptureModeManager.setCaptureMode(target.m_Mode.getClass());

                // The check mark moves only if the manager accepted the new mode; the menu
                // collapses either way.
                if(bResult)
                    updateCurrentCaptureModeItem(id);

                // false asks for the animated collapse; slidingMenuState becomes Closing now and
                // Closed when onPanelCollapsed arrives.
                closeSlideableMenu(false);
            }
            // settings item
            if(id == 778)
                showSettingsPanel();

            // Redraws the list that was clicked so the checked state set above shows up.
            scrollMenuListView.notifyItemsChanged();
        }
    };

    /**
     * Tapping any toggle in the side column while the extra popup is open closes that popup and
     * shrinks the column, both over 100 ms, before the toggle's own handling.
     */
    private ScrollMenuListView.OnSubMenuItemClickedListener mSubMenuItemClickedListener = new ScrollMenuListView.OnSubMenuItemClickedListener() {
        @Override
        public void onSubMenuItemClicked(SlidingMenuItem slidingMenuItem) {
            if (m_ThirdMenuList != null && m_ThirdMenuList.getVisibility() == View.VISIBLE) {
                SlidingMenuItem item = getItemByType(m_ThirdMenuList.getCurrentType());
                updateSubMenuItem(item, false);
                renovateSubMenu(false, 100);
                showUI(m_ThirdMenuList, false, 100);
            }
        }
    };

    // Private static class

    private static class SlidingMenuInfo
    {
        private OnVisibilityChangedListener m_VisibilityChangeListener;

        public SlidingMenuInfo(int Id, CaptureMode mode,boolean checked,boolean isPhotoMode)
        {
            m_IndexInList = Id;
            m_Mode=mode;
            m_isChecked = checked;
            m_isPhotoMode = isPhotoMode;
        }
        public CaptureMode m_Mode;
        private boolean m_isVisible = true;
        private boolean m_isPhotoMode = true;
        private boolean m_isChecked = false;

        public boolean isPhotoMode()
        {
            return m_isPhotoMode;
        }
        private int m_IndexInList;

        /**
         * Returns early when nothing changes, so the listener only hears real visibility changes,
         * along with the checked state recorded at construction and the entry's id.
         */
        public void setVisible(boolean enable)
        {
            if(m_isVisible == enable)
                return;

            m_isVisible = enable;
            if(m_VisibilityChangeListener != null)
                m_VisibilityChangeListener.onVisibilityChanged(m_isChecked,m_isVisible,m_IndexInList);

        }
        public boolean isVisible()
        {
            return m_isVisible;
        }
        public int getId()
        {
            return m_IndexInList;
        }

        interface OnVisibilityChangedListener
        {
            public void onVisibilityChanged(boolean ch,boolean bv,int pos);
        }
    }

    /**
     * Initializes a new instance of SlideableMenuUI.
     */
    protected SlideableMenuUI(final HTCCamera cameraActivity)
    {
        super("Slideable Menu UI",true, cameraActivity, 0);

        m_CameraActivity = cameraActivity;
        // Only when the extra popup feature is on: reopening from Closed shrinks the side column
        // back to its normal width without animation and clears every toggle's popup flag, so the
        // menu never reopens in the expanded layout; reaching Closed hides a popup that is still
        // showing.
        if (FeatureConfig.isAdditionalThirdMenuSupported()) {
            this.slidingMenuState.addChangedCallback(new PropertyChangedCallback<UIState>() {
                @Override
                public void onPropertyChanged(Property<UIState> property, PropertyChangedEventArgs<UIState> e) {
                    if((e.oldValue ==UIState.Closed && e.newValue ==UIState.Opening) ) {
                        if (m_SubMenuList != null && m_SubMenuList.getItems() != null) {
                            renovateSubMenu(false);
                            for (SlidingMenuItem item : m_SubMenuList.getItems()) {
                                if (item instanceof IconMenuButtonItem && (((IconMenuButtonItem) item).isSubPopupMenuEnabled() == true)) {
                                    updateSubMenuItem(item, false);
                            }
                            }
                        }
                    } else if (e.newValue == UIState.Closed && m_ThirdMenuList != null
                        && m_ThirdMenuList.getVisibility() == View.VISIBLE) {
                        showUI(m_ThirdMenuList, false, false);
                    }
                }
            });
        }
    }

    /**
     * Message 1000 is the retry that setPanelState posts when the panel refuses or a retry is
     * already waiting. The PanelState in msg.obj is replayed through the public entry points:
     * EXPANDED opens, HIDDEN hides as a user request, and every other state, COLLAPSED included,
     * goes through closeSlideableMenu(true), so a retried collapse ends as an immediate RESET.
     */
    @Override
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            // delayed panel state change
            case 1000: {
                SlidingMenuPanel.PanelState state = ((SlidingMenuPanel.PanelState) msg.obj);
                if (state.equals(SlidingMenuPanel.PanelState.EXPANDED)) {
                    openSlideableMenu();
                } else if (state.equals(SlidingMenuPanel.PanelState.HIDDEN)) {
                    hideSlideableMenu(true);
                } else {
                    closeSlideableMenu(true);
                }
                break;
            }
        }
    }

    /**
     * Order matters: views are found first, then components are fetched and callbacks registered,
     * and initSlideableMenu runs last because it reads both the views and m_CaptureModeManager.
     * The menu container is fixed at Landscape; the lists rotate themselves in
     * onUIRotationChanged.
     */
    @Override
    protected void initializeOverride() {
        super.initializeOverride();
        m_IsMenuInitialized = false;
        // Get camera activity and related objects.
        final HTCCamera cameraActivity = this.getCameraActivity();

        View baseLayout = cameraActivity.getPreLoader().takeStubLayout(R.id.slideable_menu, cameraActivity.getFullScreenCaptureUiContainer());
        this.m_SlidingMenuContainer = (RotateRelativeLayout) baseLayout.findViewById(R.id.slideable_menu_container);
        this.m_SlidingMenuContainer.setRotation(UIRotation.Landscape);
        this.m_SlidingMenuPanel = (SlidingMenuPanel) baseLayout.findViewById(R.id.scroll_menu_panel);
        this.m_SettingsMenuContainer = (RelativeLayout) baseLayout.findViewById(R.id.settingsmenu_container);
        this.m_SettingsMenuBackBtnContainer = (RelativeLayout) baseLayout.findViewById(R.id.settingsmenu_backbtn_container);
        this.m_GlobalSettingsMenuContainer = (RotateRelativeLayout) baseLayout.findViewById(R.id.global_settings_menu_container);
        this.m_GlobalSettingsMenuTitleContainer = (RelativeLayout) baseLayout.findViewById(R.id.global_settings_menu_title_container);
        this.m_SettingsMenuBackBtn = (HtcIconButton) baseLayout.findViewById(R.id.settingsmenu_back_button);
        this.m_GlobalSettingsMenuTitle = (TextView) baseLayout.findViewById(R.id.global_settings_menu_title_textview);

        // These views get a listener that consumes every touch, so touches on the settings title,
        // its container and the back button area stop there.
        disableViewTouchable(m_GlobalSettingsMenuTitle);
        disableViewTouchable(m_GlobalSettingsMenuTitleContainer);
        disableViewTouchable(m_GlobalSettingsMenuContainer);
        disableViewTouchable(m_SettingsMenuBackBtnContainer);

        this.m_MenuContainer = (LinearLayout) this.m_SlidingMenuPanel.findViewById(R.id.dragview);
        this.m_MenuList = (ScrollMenuListView) this.m_MenuContainer.findViewById(R.id.listview_test);
        this.m_SubMenuList = (ScrollMenuListView) this.m_MenuContainer.findViewById(R.id.listview_sublist);
        this.m_ThirdMenuList = (SubPopupMenu) this.m_MenuContainer.findViewById(R.id.additional_third_list);


        m_SeparatorItem = new SeparatorItem(cameraActivity, R.drawable.camera_l_grid_divider, 884, 60);
        m_SeparatorItem.setId(66);

        m_IconSeparatorHeight = (int) getCameraActivity().getResources().getDimension(R.dimen.camera_icon_menu_separator_height);

        int CaptureModeListEndWidth = (int) getCameraActivity().getResources().getDimension(R.dimen.camera_capturemode_list_end_separator_width);
        m_Separator_ListEndItem = new SeparatorItem(cameraActivity, 0, CaptureModeListEndWidth, CaptureModeListEndWidth);

        // Head separator of the side column; insertItemToSubList places it first.
        m_IconListSeparatorItem_Head = new SeparatorItem(cameraActivity, 0, SlidingMenuItem.M1 * 2, SlidingMenuItem.M1 * 2 );
        this.m_SlidingMenuPanel.setPanelSlideListener(this);
        m_BackButtonDrawable = getCameraActivity().getResources().getDrawable(R.drawable.camera_icon_btn_back);
        // Each component is fetched only if the field is still null, so values already present are
        // kept.
        if(m_EffectManager==null)
            m_EffectManager = this.m_CameraActivity.getComponentManager().getComponent(IEffectManager.class);

        if(m_EffectManager !=null) {
            // A scene change can change which toggles fit, so the whole item state is recomputed.
            m_EffectManager.currentScene.addChangedCallback(new PropertyChangedCallback<EffectBase>() {
                @Override
                public void onPropertyChanged(Property<EffectBase> property, PropertyChangedEventArgs<EffectBase> e) {
                    updateDisabledItems();
                }
            });
        }

        if(m_CaptureModeManager==null)
            m_CaptureModeManager = this.m_CameraActivity.getComponentManager().getComponent(ICaptureModeManager.class);
        if(m_ResolutionManager==null)
            m_ResolutionManager = this.m_CameraActivity.getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
        if(m_LocationManager==null)
            m_LocationManager = this.m_CameraActivity.getComponentManager().getComponent(ILocationManager.class);
        if(m_RawPhotoController ==null)
            m_RawPhotoController = this.m_CameraActivity.getComponentManager().getComponent(IRawPhotoController.class);
        if(m_SelfiePanoramaController ==null)
            m_SelfiePanoramaController = this.m_CameraActivity.getComponentManager().getComponent(ISelfiePanoramaController.class);
        if(m_ShoppingCameraController==null)
            m_ShoppingCameraController = this.m_CameraActivity.getComponentManager().getComponent(IShoppingCameraController.class);

        if(m_StorageManager==null)
            m_StorageManager = this.m_CameraActivity.getComponentManager().getComponent(IStorageManager.class);

        if(m_SlowmotionVideoController==null)
            m_SlowmotionVideoController = this.m_CameraActivity.getComponentManager().getComponent(ISlowmotionVideoController.class);

        m_isSlowmotionVideoActive = ((m_SlowmotionVideoController != null) && m_SlowmotionVideoController.isSlowmotionVideoActive.getValue());

        if(m_CaptureModeManager!=null) {
        // Capture mode changes recompute the photo/video support flags, re-read the camera mode
        // and move the check mark to the entry matching both. A null new mode clears both flags,
        // and updateCurrentCaptureModeItem then returns without moving the mark.
        this.m_CaptureModeManager.captureMode.addChangedCallback(new PropertyChangedCallback<CaptureMode>() {
            @Override
            public void onPropertyChanged(Property<CaptureMode> property, PropertyChangedEventArgs<CaptureMode> e) {
                CaptureMode mode = e.newValue;
                m_isPhotoModeSupported = (mode != null) ? mode.isPhotoModeSupported.getValue() : false;
                m_isVideoModeSupported = (mode != null) ? mode.isVideoModeSupported.getValue() : false;
                m_CurrentMode = getCameraMode();
                updateCurrentCaptureModeItem(mode, m_CurrentMode);
                updateDisabledItems();
            }
        });

            // Hides the entry of a deleted capture mode. The map is searched in HashMap order and
            // the loop stops at the first match, so when a mode has both a photo and a video entry
            // only one of them is hidden per event. The hidden id is recorded for
            // scrollToPosition, and the check mark is re-applied at its current id.
            m_CaptureModeManager.addEventHandler(ICaptureModeManager.EVENT_CAPTURE_MODE_DELETED, new EventHandler<CaptureModeEventArgs>() {
                @Override
                public void onEventReceived(Object sender, EventKey<CaptureModeEventArgs> eventKey, CaptureModeEventArgs e) {

                    Iterator it = m_CaptureModeListItemMap.keySet().iterator();
                    int id = -1;
                    while(it.hasNext())
                    {
                        Integer key = (Integer)it.next();
                        SlidingMenuInfo info = m_CaptureModeListItemMap.get(key);
                        if(info != null ) {
                            if( info.m_Mode.equals(e.captureMode)) {
                                id = info.getId();
                                break;
                            }
                        }
                    }
                    LOG.V(TAG,"EVENT_CAPTURE_MODE_DELETED !!! delete mode :"+ e.captureMode.getName());
                    if(id != -1)
                    {
                        if(m_Items.isEmpty() || id > m_Items.size())
                            return;
                        m_Items.get(id).setVisibility(false);
                        m_InvisibleItems.add(id);
                        updateCurrentCaptureModeItem(m_MainListCheckedId);
                    }
                }
            });
        }

        if (m_RawPhotoController != null) {
            this.m_RawPhotoController.addPropertyChangedCallback(IRawPhotoController.PROPERTY_CURRENT_PRO_PHOTO_TYPE, new com.htc.camera2.base.PropertyChangedCallback<ProPhotoType>() {
                @Override
                public void onPropertyChanged(Object o, PropertyKey<ProPhotoType> propertyKey, PropertyChangeEventArgs<ProPhotoType> e) {
                    updateDisabledItems();
                }
            });
        }

        if (this.m_SelfiePanoramaController != null) {
            // While a selfie panorama is active, starting its capture locks panel touches and
            // ending it unlocks them. Other modes are ignored here.
            this.m_SelfiePanoramaController.isSelfiePanoramaCapturing.addChangedCallback(new PropertyChangedCallback<Boolean>() {
                @Override
                public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
                    if (!m_SelfiePanoramaController.isSelfiePanoramaActive.getValue())
                        return;

                    if (m_SlidingMenuPanel != null) {
                        if (e.newValue) {
                            m_SlidingMenuPanel.setTouchEnabled(false);
                        } else {
                            m_SlidingMenuPanel.setTouchEnabled(true);
                        }
                    }
                }
            });
        }
        // Resolution properties are registered on the camera thread, where the resolution manager
        // is fetched, and the callback hands the icon refresh to the activity through invokeAsync
        // before any menu item is touched.
        final HTCCamera cameraActivityFinal = cameraActivity;
        final PropertyChangedCallback callback = new PropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Property property, PropertyChangedEventArgs e) {
                cameraActivityFinal.invokeAsync(new Runnable() {
                    @Override
                    public void run() {
                        updateResolutionToggleIcon();
                        updateHdAudioToggleIcon();
                        updateAudioZoomToggleIcon();
                        updateVideoAPI21080p60fpsToggleIcon();
                    }
                });
            }
        };
        final ICaptureResolutionManager resolutionManager = cameraActivity.getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
        CameraThread cameraThread = cameraActivity.getCameraThread();
        cameraThread.invokeAsync(new Runnable() {
            @Override
            public void run() {
                resolutionManager.photoResolution.addChangedCallback(callback);
                resolutionManager.videoResolution.addChangedCallback(callback);
            }
        });

        // Camera mode changes refresh the resolution and HD audio toggles. The check mark moves
        // only if the current capture mode is still the checked entry's mode and the Photo/Video
        // side really changed; a change that also switches capture mode is left to the captureMode
        // callback. Reads m_CurrentCheckedItem without a null check, so it depends on
        // initSlideableMenu having set it.
        cameraActivity.cameraMode.addChangedCallback(new PropertyChangedCallback<CameraMode>() {
            @Override
            public void onPropertyChanged(Property<CameraMode> property, PropertyChangedEventArgs<CameraMode> e) {
                updateResolutionToggleIcon();
                updateHdAudioToggleIcon();

                CaptureMode currentCaptureMode = m_CurrentCheckedItem.m_Mode;
                if (m_CaptureModeManager != null) {
                    currentCaptureMode = m_CaptureModeManager.captureMode.getValue();
                }

                if (currentCaptureMode.equals(m_CurrentCheckedItem.m_Mode) && m_CurrentMode != e.newValue) {
                    m_CurrentMode = e.newValue;
                    updateCurrentCaptureModeItem(currentCaptureMode, m_CurrentMode);
                    updateDisabledItems();
                }
            }
        });

        cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE, new com.htc.camera2.base.PropertyChangedCallback<CameraPreviewState>() {
            @Override
            public void onPropertyChanged(Object o, PropertyKey<CameraPreviewState> propertyKey, PropertyChangeEventArgs<CameraPreviewState> e) {
                updateDisabledItems();
            }
        });

        // listen activity properties
        cameraActivity.hasDialog.addChangedCallback(new PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {

                    if(e.newValue)
                        closeSlideableMenu();
            }
        });

        // Any change of the reset-to-default flag, in either direction, resets the panel at once.
        cameraActivity.isResettingToDefault.addChangedCallback(new PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
                closeSlideableMenu(true);
            }
        });

        // bindProperties
        cameraActivity.bindProperties(this.slidingMenuState, cameraActivity.settingsMenuState);

        cameraActivity.isActivityPausing.addChangedCallback(new PropertyChangedCallback<Boolean>()
        {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
                if(e.newValue)
                    closeSlideableMenu(true);
            }
        });
        // Closing the capture UI collapses the menu and locks panel touches; reopening it unlocks
        // them.
        cameraActivity.isCaptureUIOpen.addChangedCallback(new PropertyChangedCallback<Boolean>()
        {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
                if(!e.newValue) {
                    closeSlideableMenu();
                    if (m_SlidingMenuPanel != null)
                        m_SlidingMenuPanel.setTouchEnabled(false);
                }
                else  {
                    if (m_SlidingMenuPanel != null)
                        m_SlidingMenuPanel.setTouchEnabled(true);
                }
            }
        });

        // The selfie panorama component is fetched again on every change, and an active selfie
        // panorama is skipped because its own callback handles touches. Starting collapses the
        // menu, Started locks touches and Ready unlocks them; other states leave the panel as is.
        cameraActivity.recordingState.addChangedCallback(new PropertyChangedCallback<RecordingState>()
        {
            @Override
            public void onPropertyChanged(Property<RecordingState> property, PropertyChangedEventArgs<RecordingState> e) {
                m_SelfiePanoramaController = getCameraActivity().getComponentManager().getComponent(ISelfiePanoramaController.class);
                if(m_SelfiePanoramaController!= null && m_SelfiePanoramaController.isSelfiePanoramaActive.getValue()) {
                    return;
                }
                switch(e.newValue)
                {
                    case Starting:
                        closeSlideableMenu();
                        break;
                    case Started:
                        if(m_SlidingMenuPanel!=null)
                            m_SlidingMenuPanel.setTouchEnabled(false);
                        break;
                    case Ready:
                        if(m_SlidingMenuPanel!=null)
                            m_SlidingMenuPanel.setTouchEnabled(true);
                        break;
                }
            }
        });

        // Ignored unless recording is Ready, so a capture during recording can't unlock touches
        // the recording locked. Starting falls into TakingPicture, so it both collapses the menu
        // and locks touches.
        cameraActivity.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>() {
            @Override
            public void onPropertyChanged(Property<TakingPictureState> property, PropertyChangedEventArgs<TakingPictureState> e) {
                if(!m_CameraActivity.recordingState.getValue().equals(RecordingState.Ready))
                    return;
                m_SelfiePanoramaController = getCameraActivity().getComponentManager().getComponent(ISelfiePanoramaController.class);
                if(m_SelfiePanoramaController!= null && m_SelfiePanoramaController.isSelfiePanoramaActive.getValue()) {
                    return;
                }
                switch(e.newValue)
                {
                    case Starting:
                        closeSlideableMenu();
                        // fall through
                    case TakingPicture:
                        if(m_SlidingMenuPanel!=null)
                            m_SlidingMenuPanel.setTouchEnabled(false);
                        break;
                    case Ready:
                        if(m_SlidingMenuPanel!=null)
                            m_SlidingMenuPanel.setTouchEnabled(true);
                        break;
                }
            }
        });

        cameraActivity.addEventHandler(HTCCamera.EVENT_DEACTIVATED, new EventHandler<EventArgs>() {
            @Override
            public void onEventReceived(Object o, EventKey<EventArgs> eventKey, EventArgs eventArgs) {
                closeSlideableMenu();
            }
        });

        cameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).isAudioZoomEnabled.addChangedCallback(new PropertyChangedCallback<Boolean>()
        {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
                if (m_AudioZoomMenuItem != null) {
                    m_AudioZoomMenuItem.updateContent();
                }
            }
        });

        // The audio zoom item is hidden while HD audio recording is on, so a change of the HD
        // audio choice reruns the audio zoom rules.
        cameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).isHdAudioUserSelectedEnabled.addChangedCallback(new PropertyChangedCallback<Boolean>()
        {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
                LOG.W(TAG, "isHdAudioUserSelectedEnabled.addChangedCallback");
                updateAudioZoomToggleIcon();
            }
        });

        cameraActivity.addPropertyChangedCallback(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED, new com.htc.camera2.base.PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Object o, PropertyKey<Boolean> propertyKey, PropertyChangeEventArgs<Boolean> e) {
                if (m_HdAudioMenuItem != null) {
                    m_HdAudioMenuItem.updateContent();
                }
            }
        });


        // Must run after every field above is set, because it reads the capture mode manager and
        // fills the list views found earlier.
        this.initSlideableMenu();

        cameraActivity.getPreLoader().loadLayout(R.layout.specific_slidemenu_iconitem_layout, 4);
    }

    /**
     * Builds both lists. Photo booth and selfie panorama modes go to the front-camera groups by
     * their photo/video support; front-camera modes are photo only when FrontCameraCaptureMode and
     * video otherwise, and main-camera modes likewise with MainCameraCaptureMode; any other mode
     * is listed in each main group it supports, so it may get two entries. Entries are appended as
     * main photo, separator, main video, separator, front photo, front video, separator, settings,
     * end padding; for example three main photo modes take ids 0 to 2, the separator sits at 3 and
     * the first video entry gets id 4.
     */
    private void initSlideableMenu() {
        LOG.W(TAG, "initSlideableMenu() - start");

        CaptureMode currentCaptureMode = null;
        boolean isPhotoMode = true;
        List<CaptureMode> allCaptureModeList = new ArrayList<>();
        List<CaptureMode> selfiePhotoModeList = new ArrayList<>();
        List<CaptureMode> selfieVideoModeList = new ArrayList<>();
        List<CaptureMode> MainCamPhotoModeList = new ArrayList<>();
        List<CaptureMode> MainCamVideoModeList = new ArrayList<>();
        if (m_CaptureModeManager != null) {
            allCaptureModeList = this.m_CaptureModeManager.captureModeList.getValue();
             currentCaptureMode = this.m_CaptureModeManager.captureMode.getValue();
             isPhotoMode = this.m_CameraActivity.cameraMode.getValue().equals(CameraMode.Photo);
            
            for (CaptureMode mode : allCaptureModeList) {
                if (!(mode instanceof PhotoBoothCaptureMode) && !(mode instanceof SelfiePanoramaCaptureMode)) {
                    if (Util.isFrontCameraMode(mode)) { // front camera capture mode
                        if (mode instanceof FrontCameraCaptureMode) {
                            selfiePhotoModeList.add(mode);
                        } else {
                            selfieVideoModeList.add(mode);
                        }
                    } else if (Util.isMainCameraMode(mode)) { // main camera capture mode
                        if (mode instanceof MainCameraCaptureMode) {
                            MainCamPhotoModeList.add(mode);
                        } else {
                            MainCamVideoModeList.add(mode);
                        }
                    } else // Other capture modes
                    {
                        if (mode.isPhotoModeSupported.getValue()) // All capture modes supporting Photo mode has to be listed under Photo category
                            MainCamPhotoModeList.add(mode);
                        if (mode.isVideoModeSupported.getValue()) // All capture modes supporting Video mode has to be listed under Video category
                            MainCamVideoModeList.add(mode);
                    }
                } else {
                    if (mode.isPhotoModeSupported.getValue())
                        selfiePhotoModeList.add(mode);
                    if (mode.isVideoModeSupported.getValue())
                        selfieVideoModeList.add(mode);
                }
            }
        }

        // Only m_Items is emptied here; ids are recomputed from its size, so they restart at 0.
        m_Items.clear();

        for (CaptureMode mode : MainCamPhotoModeList) {
            SlidingMenuItem item = new SlidingMenuItem(m_CameraActivity, mode.getImageResourceId(CaptureMode.ImageUsage.BANNER_SLIDEMENU_ICON), mode.getDisplayName(CameraMode.Photo));
            if (currentCaptureMode != null && mode.equals(currentCaptureMode) && isPhotoMode) {
                item.setChecked(true);
            }
            item.setId(m_Items.size());
            m_Items.add(item);
            if (item.isChecked())
                m_MainListCheckedId = item.getId();
            SlidingMenuInfo itemInfo = new SlidingMenuInfo(item.getId(), mode, item.isChecked(), true);
            m_CaptureModeListItemMap.put(item.getId(), itemInfo);
        }

        if (MainCamPhotoModeList.size() != 0) {// need to show separator
            m_Items.add(m_SeparatorItem);
        }

        for (CaptureMode mode : MainCamVideoModeList) {
            SlidingMenuItem item = new SlidingMenuItem(m_CameraActivity, mode.getImageResourceId(CaptureMode.ImageUsage.BANNER_SLIDEMENU_VIDEO_ICON), mode.getDisplayName(CameraMode.Video));
            if (currentCaptureMode != null && mode.equals(currentCaptureMode) && !isPhotoMode) {
                item.setChecked(true);
            }
            item.setId(m_Items.size());
            m_Items.add(item);
            if (item.isChecked())
                m_MainListCheckedId = item.getId();
            SlidingMenuInfo itemInfo = new SlidingMenuInfo(item.getId(), mode, item.isChecked(), false);
            m_CaptureModeListItemMap.put(item.getId(), itemInfo);
        }

        if (MainCamVideoModeList.size() != 0) {// need to show separator
            m_Items.add(m_SeparatorItem);
        }

        for (CaptureMode mode : selfiePhotoModeList) {
            SlidingMenuItem item = new SlidingMenuItem(m_CameraActivity, mode.getImageResourceId(CaptureMode.ImageUsage.BANNER_SLIDEMENU_ICON), mode.getDisplayName(CameraMode.Photo));
            if (currentCaptureMode != null && mode.equals(currentCaptureMode) && isPhotoMode) {
                item.setChecked(true);
            }
            item.setId(m_Items.size());
            m_Items.add(item);
            if (item.isChecked())
                m_MainListCheckedId = item.getId();
            SlidingMenuInfo itemInfo = new SlidingMenuInfo(item.getId(), mode, item.isChecked(), true);
            m_CaptureModeListItemMap.put(item.getId(), itemInfo);
        }

        for (CaptureMode mode : selfieVideoModeList) {
            SlidingMenuItem item = new SlidingMenuItem(m_CameraActivity, mode.getImageResourceId(CaptureMode.ImageUsage.BANNER_SLIDEMENU_VIDEO_ICON), mode.getDisplayName(CameraMode.Video));
            if (currentCaptureMode != null && mode.equals(currentCaptureMode) && !isPhotoMode) {
                item.setChecked(true);
            }
            item.setId(m_Items.size());
            m_Items.add(item);
            if (item.isChecked())
                m_MainListCheckedId = item.getId();
            SlidingMenuInfo itemInfo = new SlidingMenuInfo(item.getId(), mode, item.isChecked(), false);
            m_CaptureModeListItemMap.put(item.getId(), itemInfo);
        }

        // With no front-camera entries the separator just added after the last main-camera group
        // is dropped, so it doesn't sit next to the separator added next. The size check skips the
        // removal when the manager returned no modes.
        if (selfiePhotoModeList.size() + selfieVideoModeList.size() == 0 && allCaptureModeList.size() != 0) //no selfie modes, drop the trailing separator
            m_Items.remove(m_Items.size() - 1);

        m_Items.add(m_SeparatorItem);

        // Add settings button into list
        String settings_title = m_CameraActivity.getResources().getString(R.string.settings_title);
        SlidingMenuItem settingsItem = new SlidingMenuItem(m_CameraActivity, R.drawable.camera_icon_btn_setting, settings_title);
        settingsItem.setId(778);
        m_Items.add(settingsItem);

        m_Items.add(m_Separator_ListEndItem);

        // m_MainListCheckedId is the entry checked above: the one whose mode is the current
        // capture mode and whose side matches the current camera mode. Its photo flag then sets
        // m_CurrentMode, which updateDisabledItems relies on below.
        m_CurrentCheckedItem = m_CaptureModeListItemMap.get(m_MainListCheckedId);
        if (m_CurrentCheckedItem.isPhotoMode()) {
            m_CurrentMode = CameraMode.Photo;
        } else {
            m_CurrentMode = CameraMode.Video;
        }

        UIRotation rot = getUIRotation();
        m_MenuList.setCurrentRotation(rot);
        m_MenuList.setItems(m_Items);
        // Preloads one item layout for each main list entry, using the layout for the current
        // rotation.
        getCameraActivity().getPreLoader().loadLayout(getItemLayoutResId(rot), m_Items.size());

        updateMenuLayoutParams(rot);

        m_MenuList.setMenuItemClickListener(onClickListener);
        m_MenuList.setMenuItemVisibleChangeListener(onScrollChangeListener);

        //Sub Menu Items
        CameraStartMode startMode = this.m_CameraActivity.getStartMode();
        if (startMode.supportsPhotoMode) {
            m_ProPhotoTypeItem = new ProTypeSwitchIconMenuButtonItem(m_CameraActivity);
            insertItemToSubList(m_ProPhotoTypeItem);
        }

        if (startMode.supportsPhotoMode) {
            m_SelfTimerItem = new SelfTimerIconMenuButtonItem(m_CameraActivity);
            if (m_SelfTimerItem instanceof IconMenuButtonItem) {
                ((IconMenuButtonItem) m_SelfTimerItem).setIconClickedListener(this);
            }

            insertItemToSubList(m_SelfTimerItem);
        }

        if (startMode.supportsPhotoMode) {
            m_FaceBeautifyMenuItem = new MakeupIconMenuButtonItem(m_CameraActivity);
            insertItemToSubList(m_FaceBeautifyMenuItem);
        }

        if (startMode.supportsPhotoMode) {
            m_MakeupMenuItem = new MakeUpLevelIconMenuButtonItem(m_CameraActivity);
            insertItemToSubList(m_MakeupMenuItem);
        }

        if (startMode.supportsPhotoMode) {
            m_SelfiePanoramaTypeMenuItem = new SelfiePanoramaTypeSwitchIconMenuItem(m_CameraActivity);
            insertItemToSubList(m_SelfiePanoramaTypeMenuItem);
        }

        m_ResolutionMenuItem = new ResolutionIconMenuButtonItem(m_CameraActivity);
        if (m_ResolutionMenuItem instanceof IconMenuButtonItem) {
            ((IconMenuButtonItem) m_ResolutionMenuItem).setIconClickedListener(this);
        }
        insertItemToSubList(m_ResolutionMenuItem);

        if (startMode.supportsVideoMode) {
            m_HdAudioMenuItem = new HdAudioIconMenuButtonItem(m_CameraActivity);
            insertItemToSubList(m_HdAudioMenuItem);
        }

        if (startMode.supportsVideoMode && getComponent(IAudioManager.class).is3DAudioSupported()) {
            m_AudioZoomMenuItem = new AudioZoomIconMenuButtonItem(m_CameraActivity);
            insertItemToSubList(m_AudioZoomMenuItem);
        }

        if (startMode.supportsVideoMode) {
            m_Video1080P60FPSMenuItem = new M1080P60FPSIconMenuButtonItem(m_CameraActivity);
            insertItemToSubList(m_Video1080P60FPSMenuItem);
        }

        m_SubMenuList.setCurrentRotation(rot);
        m_SubMenuList.setItems(m_SubItems);
        m_SubMenuList.setMenuItemClickListener(onClickListener);
        m_SubMenuList.setOnSubMenuItemClickedListener(mSubMenuItemClickedListener);

        m_ThirdMenuList.setCurrentRotation(rot);

        // Jumps, without animation, to the checked entry so it is on screen when the menu first
        // opens.
        scrollToPosition(false, m_MainListCheckedId);
        LOG.W(TAG, "initSlideableMenu() - end");

        updateDisabledItems();
        m_IsMenuInitialized = true;
    }

    /**
     * Portrait is the default, used for Portrait and any rotation not matched below.
     */
    public static int getItemLayoutResId(UIRotation rot) {
        int res_id =R.layout.specific_slidemenu_item_layout_portrait;
        if (rot == UIRotation.Landscape) {
            res_id = R.layout.specific_slidemenu_item_layout;
        } else if (rot == UIRotation.InverseLandscape) {
            res_id = R.layout.specific_slidemenu_item_layout_inverselandscape;
        } else if (rot == UIRotation.InversePortrait) {
            res_id = R.layout.specific_slidemenu_item_layout_inverseportrait;
        }
        return res_id;
    }

    /**
     * Keeps the column in the shape head, item, separator, item, separator, so its size is odd
     * before every insert. For example an empty list becomes [head], the first call adds A and its
     * separator (size 3), and the second adds B and its separator (size 5). Each item is given its
     * own separator through setObservedItem.
     */
    public void insertItemToSubList(SlidingMenuItem item) {
        if (m_SubItems.size() == 0) {
            m_SubItems.add(m_IconListSeparatorItem_Head);
        }
        if (m_SubItems.size() >= 1 && (1 == m_SubItems.size() % 2)) {
            m_SubItems.add(item);
            SlidingMenuItem IconListSeparatorItem_Internal = new SeparatorItem(m_CameraActivity, 0, m_IconSeparatorHeight, m_IconSeparatorHeight);
            m_SubItems.add(IconListSeparatorItem_Internal);
            item.setObservedItem(IconListSeparatorItem_Internal);
        }

    }

    /**
     * Landscape and portrait each read their own list width and panel offset from dimension
     * resources; the list is rebuilt with a new LayoutParams and the offset goes to
     * updatePanelLayout.
     */
    private void updateMenuLayoutParams(UIRotation rotation) {
        int panelWidth;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        if (rotation.isLandscape()) {
            int menuwidth = (int) getCameraActivity().getResources().getDimension(R.dimen.camera_capturemode_list_width);
            panelWidth = (int) getCameraActivity().getResources().getDimension(R.dimen.camera_menu_list_margin_left);
            params.width = menuwidth;
        } else {
            int menuwidth = (int) getCameraActivity().getResources().getDimension(R.dimen.camera_capturemode_list_portrait_width);
            panelWidth = (int) getCameraActivity().getResources().getDimension(R.dimen.camera_menu_portrait_list_margin_left);

            params.width = menuwidth;
        }

        m_MenuList.setLayoutParams(params);
        this.m_SlidingMenuPanel.updatePanelLayout(panelWidth);
    }

    /**
     * Finds the entry whose mode equals mode and whose photo flag equals the camera mode's side:
     * (!isPhotoMode ^ info.isPhotoMode()) is true only when both flags agree. For example Photo
     * gives !true = false, and false ^ true = true for a photo entry. With no match the current id
     * is kept and re-applied; the menu collapses in both cases.
     */
    private void updateCurrentCaptureModeItem(CaptureMode mode,CameraMode cameraMode)
    {
        // Both arguments are required. With a null mode or camera mode, the old item stays
        // checked.
        if(mode == null || cameraMode == null)
            return;
        int id=m_MainListCheckedId;
        boolean isPhotoMode = false;

        if (cameraMode.equals(CameraMode.Photo))
            isPhotoMode = true;
        Iterator it = m_CaptureModeListItemMap.keySet().iterator();
        while(it.hasNext())
        {
            Integer key = (Integer)it.next();
            SlidingMenuInfo info = m_CaptureModeListItemMap.get(key);
            if(info != null ) {
                if (    info.m_Mode.equals(mode)  && (!isPhotoMode ^ info.isPhotoMode()) ) {
                    id = info.getId();
                    break;
                }
            }
        }
        updateCurrentCaptureModeItem(id);
        closeSlideableMenu(false);
    }

    /**
     * Indexes the list items by id, which works because ids were assigned as list positions. The
     * old entry is unchecked first, so passing the current id re-applies the check. The indicator
     * shows only when the side column has more than one visible item, the same threshold
     * canShowSubMenu uses.
     */
    private void updateCurrentCaptureModeItem(int id)
    {
        SlidingMenuItem [] candidats = m_MenuList.getItems();
        candidats[m_MainListCheckedId].setChecked(false);
        candidats[m_MainListCheckedId].setIndicatorVisiblity(false);
        candidats[id].setChecked(true);
        candidats[id].setIndicatorVisiblity(m_SubMenuList == null || m_SubMenuList.getVisibleItems().size() > 1);
        m_MainListCheckedId = id;
        m_CurrentCheckedItem = m_CaptureModeListItemMap.get(m_MainListCheckedId);
    }

    /**
     * Hides the slide menu as a user request, setting m_SetSlidingMenuPanelToHidden, before
     * opening the global settings panel.
     */
    private void showSettingsPanel() {
        hideSlideableMenu(true);
        showSettingsPanel(true);
    }

    /**
     * Nothing happens while the activity is idle or paused or capture UI is blocked; auto focus is
     * cancelled before the blocked check. The settings menu is created once and added to its
     * container on first use. It is shown only when initializeMenuItems succeeds, and the title
     * container is rotated a quarter turn by convertUIRotationTofitPortraitUI to match the current
     * rotation.
     */
    private void showSettingsPanel(boolean isGlobal) {
        if (getCameraActivity().isIdleOrPaused()) {
            return;
        }

        getCameraActivity().cancelAutoFocus();

        if (getCameraActivity().isCaptureUIBlocked.getValue()) {
            // Don't show settings when capture UI is blocked
            return;
        }

        if (m_SettingsMenu == null) {
            m_SettingsMenu = new SettingsMenu(this.getCameraActivity(), null);
            m_SettingsMenu.setOnMenuItemClickedListener(new MenuListView.OnMenuItemClickedListener() {
                @Override
                public void onItemClicked(MenuListView menu, MenuItem item, int index, int id) {
                    onMenuItemClicked(item, index, id);
                    getCameraActivity().resetScreenSaveTimer();
                }
            });
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.leftMargin = getResources().getDimensionPixelSize(R.dimen.expandablemenu_width);
            params.topMargin = getResources().getDimensionPixelSize(R.dimen.camera_menu_global_settings_margin_top);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            m_SettingsMenuContainer.setBackgroundResource(R.drawable.camera_modes_panel);
            m_SettingsMenuContainer.addView(m_SettingsMenu, params);
        }

        if (m_SettingsMenu.initializeMenuItems(isGlobal)) {

            // Load settings
            m_GlobalSettingsMenuTitle.setText(R.string.settings_title);
            m_GlobalSettingsMenuTitle.setTextAppearance(R.style.darklist_primary_m);
            m_SettingsMenuBackBtn.setIconDrawable(m_BackButtonDrawable);
            m_SettingsMenu.updateItemContents();
            m_SettingsMenu.setSelection(0);
            m_SettingsMenu.collapseAllItems();
            m_SettingsMenuContainer.setVisibility(View.VISIBLE);
            m_SettingsMenuBackBtnContainer.setVisibility(View.VISIBLE);
            m_GlobalSettingsMenuTitleContainer.setVisibility(View.VISIBLE);
            m_GlobalSettingsMenuContainer.setRotation(this.convertUIRotationTofitPortraitUI(this.getUIRotation()));
            showUI(m_GlobalSettingsMenuContainer, true, true);

            // Show back arrow button in menu title.
            m_SettingsMenuBackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeSettingsPanel();
                    LOG.V(TAG, "global settings menu BACK button clicked");
                }
            });
        }
    }

    private void onMenuItemClicked(MenuItem item, int index, int id) {
        switch (id) {
            case 52: {
                closeSettingsPanel();
                break;
            }
            case 70: {
                m_NeedToShowGlobalDialog = true;
                break;
            }
            default: {
                break;
            }
        }
    }

    public void closeSettingsPanel() {
        this.closeSettingsPanel(true);
    }

    /**
     * Hides all four settings containers. With restoreSlideableMenu the slide menu goes back to
     * EXPANDED or COLLAPSED according to isMenuExpanded; closeSlideableMenu passes false so the
     * menu isn't brought back just before it resets. settingsPanelClosedEvent is raised in both
     * cases.
     */
    private void closeSettingsPanel(boolean restoreSlideableMenu) {
        m_SettingsMenuBackBtnContainer.setVisibility(View.INVISIBLE);
        m_SettingsMenuContainer.setVisibility(View.INVISIBLE);
        m_GlobalSettingsMenuTitleContainer.setVisibility(View.INVISIBLE);
        m_GlobalSettingsMenuContainer.setVisibility(View.INVISIBLE);

        if (restoreSlideableMenu)
            this.hideSlideableMenu(false);

        this.settingsPanelClosedEvent.raise(this, com.htc.camera2.event.EventArgs.empty);
    }

    /**
     * fromUser true hides the panel. false undoes a hide by returning to the last expanded or
     * collapsed state recorded in isMenuExpanded.
     */
    private void hideSlideableMenu(boolean fromUser) {
        LOG.V(TAG, "hideSlideableMenu :" + fromUser);
        if (fromUser) {
            this.setPanelState(SlidingMenuPanel.PanelState.HIDDEN);
        } else {
            LOG.V(TAG, "hideSlideableMenu undo hide:" + this.isMenuExpanded.getValue());
            if (this.isMenuExpanded.getValue()) {
                this.setPanelState(SlidingMenuPanel.PanelState.EXPANDED);
            } else {
                this.setPanelState(SlidingMenuPanel.PanelState.COLLAPSED);
            }
        }
    }

    /**
     * An open settings panel is always closed first. If the menu isn't Closed, fromUser true drops
     * any pending retry and sends RESET straight to the panel, so there is no 100 ms retry; on
     * success the state becomes Closed at once. fromUser false collapses through setPanelState,
     * hides the side column and popup and sets Closing, leaving Closed to onPanelCollapsed. A menu
     * already Closed is only re-scrolled to the checked entry.
     */
    @Override
    public void closeSlideableMenu(boolean fromUser) {
        LOG.V(TAG, "closeSlideableMenu() fromUser:" + fromUser);
        if (m_SettingsMenuContainer.getVisibility() == View.VISIBLE) {
            this.closeSettingsPanel(false);
        }

        if(!this.slidingMenuState.getValue().equals(UIState.Closed)) {
            if (fromUser) {
                this.getHandler().removeMessages(1000);
                boolean res = m_SlidingMenuPanel.setPanelState(SlidingMenuPanel.PanelState.RESET);
                if (res) {
                    m_SetSlidingMenuPanelToHidden = false;
                    this.slidingMenuState.setValue(this.propertyOwnerKey, UIState.Closed);
                    this.isMenuExpanded.setValue(this.propertyOwnerKey, false);
                }
            } else {
                if (this.setPanelState(SlidingMenuPanel.PanelState.COLLAPSED)) {
                    this.showUI(m_SubMenuList, false, false);
                    this.showUI(m_ThirdMenuList, false, false);
                    this.slidingMenuState.setValue(this.propertyOwnerKey, UIState.Closing);
                }
            }
        }else
            scrollToPosition(false,m_MainListCheckedId);
    }

    /**
     * Sets Opening only when the panel accepted the request; Opened follows in onPanelExpanded,
     * and a refused request is retried through handleMessage.
     */
    @Override
    public void openSlideableMenu() {
        if (this.setPanelState(SlidingMenuPanel.PanelState.EXPANDED)) {
            this.slidingMenuState.setValue(this.propertyOwnerKey, UIState.Opening);
        }
    }

    /**
     * Returns true only when the panel applied the state now. While a retry message is waiting,
     * the new state is posted as another message 1000 after 100 ms instead of being applied. When
     * the panel refuses, the hidden flag is cleared and the same retry is posted. Callers change
     * slidingMenuState only on true.
     */
    private boolean setPanelState(SlidingMenuPanel.PanelState state)
    {
        boolean setPanelStateSuccess = false;
        if(this.getHandler().hasMessages(1000)) {
            LOG.V(TAG, "setPanelState + msg:" + state);
            this.sendMessage(this, 1000, 0, 0,state, Duration.fromMilliseconds(100L), true);
        }
        else {
            m_SetSlidingMenuPanelToHidden = state.equals(SlidingMenuPanel.PanelState.HIDDEN);
            setPanelStateSuccess = m_SlidingMenuPanel.setPanelState(state);
            if(!setPanelStateSuccess)
            {
                LOG.V(TAG, "setPanelState not success + msg:" + state);
                m_SetSlidingMenuPanelToHidden = false;
                this.sendMessage(this, 1000, 0, 0,state, Duration.fromMilliseconds(100L), true);
            }
        }
        return setPanelStateSuccess;
    }

    /**
     * Works on a copy whose location is set to the raw screen position, so the panel gets screen
     * coordinates whatever view delivered the event. The copy is recycled after handling; the
     * caller's event is left as it was.
     */
    @Override
    public void notifyTouchEvent(MotionEvent ev) {
        MotionEvent newMotionEvent = MotionEvent.obtain(ev);
        newMotionEvent.setLocation(ev.getRawX(), ev.getRawY());
        this.handleTouchEvent(newMotionEvent);
        newMotionEvent.recycle();
    }

    /**
     * Returns false, leaving the touch to others, while a picture is being taken, a recording runs
     * or the self timer is counting. Otherwise every action is passed to the panel unless the
     * activity is pausing or paused, and true is returned even when nothing was passed.
     */
    public boolean handleTouchEvent(MotionEvent event)  {
        boolean consumeTouch = true;

        if (isTakingPictureOrRecording() || getCameraActivity().isSelfTimerStarted.getValue().booleanValue()) {
            consumeTouch = false;
        } else {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                default: {
                    if (!getCameraActivity().isActivityPausing.getValue() && !getCameraActivity().isActivityPaused.getValue())
                    {
                        LOG.V(TAG, "handleTouchEvent() - transfer TouchEvent to SlidingMenu ++");
                        m_SlidingMenuPanel.notifyTouchEvent(event);
                        LOG.V(TAG, "handleTouchEvent() - transfer TouchEvent to SlidingMenu --");
                    }
                    break;
                }
            }
        }
        return consumeTouch;
    }

    /**
     * Any state other than Preparing or Ready counts as busy, for both picture taking and
     * recording.
     */
    private boolean isTakingPictureOrRecording()    {
        HTCCamera activity = getCameraActivity();
        boolean isTakingPicture = !(activity.takingPictureState.getValue() == TakingPictureState.Preparing||
                activity.takingPictureState.getValue() == TakingPictureState.Ready);

        RecordingState recordingState = activity.recordingState.getValue();
        boolean isRecording = !(recordingState == RecordingState.Preparing || recordingState == RecordingState.Ready);

        return (isTakingPicture || isRecording);
    }


    /**
     * Only a real rotation change rebuilds the lists: they take the new rotation, the panel is
     * hidden without animation, resized and shown again, and the smooth scroll to the checked
     * entry runs after it is shown. The settings title container is rotated on every call.
     */
    @Override
    protected void onUIRotationChanged(UIRotation prevRotation, UIRotation rotation) {

        if(rotation != m_MenuList.getCurrentRotation()) {
            m_MenuList.setCurrentRotation(rotation);
            m_SubMenuList.setCurrentRotation(rotation);
            m_ThirdMenuList.setCurrentRotation(rotation);

            this.m_SlidingMenuPanel.getPanelState();

            this.showUI(m_SlidingMenuPanel, false, false);

            this.updateMenuLayoutParams(rotation);

            this.showUI(m_SlidingMenuPanel, true, false, new Runnable() {
                @Override
                public void run() {
                    scrollToPosition(true, m_MainListCheckedId);
                }
            });
        }
        m_GlobalSettingsMenuContainer.setRotation(this.convertUIRotationTofitPortraitUI(rotation));
    }


    // Updates visibility and state of the sub menu items for the current capture mode.
    private void updateDisabledItems() {
        // A component that isn't present counts as inactive below, so each mode flag is true only
        // when its controller exists and reports itself active.
        ISplitPhotoController SplitPhotoController = m_CameraActivity.getComponentManager().getComponent(ISplitPhotoController.class);
        ISplitVideoController splitVideoController = m_CameraActivity.getComponentManager().getComponent(ISplitVideoController.class);
        IPhotoBoothController component = m_CameraActivity.getComponentManager().getComponent(IPhotoBoothController.class);

        IUFocusController UFocusController =  m_CameraActivity.getComponentManager().getComponent(IUFocusController.class);
        IZoeController zoeController = m_CameraActivity.getComponentManager().getComponent(IZoeController.class);
        IDualCameraController dualCameraController = m_CameraActivity.getComponentManager().getComponent(IDualCameraController.class);
        IPanoramaController PanoramaController = m_CameraActivity.getComponentManager().getComponent(IPanoramaController.class);
        IPanoramaPlusController PanoramaPlusController = m_CameraActivity.getComponentManager().getComponent(IPanoramaPlusController.class);
        ISelfiePanoramaController SelfiePanoramaController = m_CameraActivity.getComponentManager().getComponent(ISelfiePanoramaController.class);
        IPhotoLabUI component1 = m_CameraActivity.getComponentManager().getComponent(IPhotoLabUI.class);

        boolean isZoeMode = false, isDualCam = false, isSplitPhoto = false, isSplitVideo = false, isUFocus = false, isPanorama = false,
                isPanoramaPlus = false, isSelfiePanorama = false, isRawPhotoEnable = false, isShoppingCamera = false;

        if(zoeController != null && zoeController.isZoeActive.getValue())
            isZoeMode = true;

        if(dualCameraController!=null && dualCameraController.isDualCameraEnabled.getValue())
            isDualCam = true;

        if(splitVideoController!=null && splitVideoController.isSplitCaptureActive.getValue())
            isSplitVideo = true;

        if(SplitPhotoController != null && SplitPhotoController.isSplitCaptureActive.getValue())
            isSplitPhoto = true;

        if(UFocusController != null && UFocusController.getProperty(IUFocusController.PROPERTY_IS_UFOCUS_ACTIVE))
            isUFocus = true;

        if(PanoramaController !=null && PanoramaController.isPanoramaActive.getValue())
            isPanorama = true;

        if(PanoramaPlusController != null && PanoramaPlusController.isPanoramaPlusActive.getValue())
            isPanoramaPlus = true;

        if(SelfiePanoramaController != null && SelfiePanoramaController.isSelfiePanoramaActive.getValue())
            isSelfiePanorama = true;
        if (m_RawPhotoController != null && m_RawPhotoController.getProperty(IRawPhotoController.PROPERTY_IS_RAW_PHOTO_ENABLED)) {
            isRawPhotoEnable = true;
        }

        if(m_ShoppingCameraController != null && m_ShoppingCameraController.isShoppingCameraActive.getValue())
            isShoppingCamera =true;



        // local var from common interface and CameraSettings
        CameraSettings settings = m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS);

        EffectBase effect = null, scene = null, videoscene = null;
        if (m_EffectManager != null) {
            effect = m_EffectManager.currentEffect.getValue();
            scene = m_EffectManager.currentScene.getValue();
            videoscene = m_EffectManager.currentVideoScene.getValue();
        }
        // The scene wins unless it is missing or an AutoScene, in which case the effect is used.
        EffectBase finalEffect = scene;
        if (finalEffect == null || finalEffect instanceof AutoScene) {
            finalEffect = effect;
        }

        if(finalEffect != null) {
            if (finalEffect != null) {
                finalEffect.getDisabledImageSettings();
            }
        }

        boolean disabledOverride = false;
        if(isZoeMode || (scene!=null && scene.isFixedResolution()) || (effect!=null && effect.isFixedResolution()))
            disabledOverride = true;
        if(videoscene!=null && videoscene.isFixedResolution())
            disabledOverride = true;

        // pro photo item
        if (m_ProPhotoTypeItem != null) {
            m_ProPhotoTypeItem.updateContent();
            m_ProPhotoTypeItem.setVisibility(isRawPhotoEnable);
            m_ProPhotoTypeItem.setEnabled(isRawPhotoEnable);
        }

        // The timer shows only in Photo without Zoe, panorama or shopping camera; it stays
        // disabled under Zoe or when the activity disables the self timer.
        if(m_SelfTimerItem != null) {
            boolean visibleItem = m_CurrentMode.equals(CameraMode.Photo) && !isZoeMode && !isPanorama && !isShoppingCamera;
            m_SelfTimerItem.updateContent();
            m_SelfTimerItem.setVisibility(visibleItem);

            m_SelfTimerItem.setEnabled(!m_CameraActivity.isSelfTimerDisabled.getValue() && !isZoeMode);
        }

        //face beautify item and Makeup item
        if (m_FaceBeautifyMenuItem != null && m_MakeupMenuItem != null) {
            boolean supportLiveFaceBeauty = false;
            boolean supportMakeUplevel = false;
            CameraController cameraController = m_CameraActivity.getCameraThread().getCameraController();
            if (cameraController != null) {
                supportLiveFaceBeauty = cameraController.isLiveFaceBeautySupported();
                supportMakeUplevel = cameraController.isMakeUpLevelSupported();
            } else {
                LOG.E(TAG, "No camera controller");
            }
            boolean isFrontCam = m_CameraActivity.cameraType.getValue().isFrontCamera();
            boolean enableLiveFaceBeautyInView = isFrontCam && supportLiveFaceBeauty &&
                    ((FeatureConfig.canEnableLiveFaceBeautyInVideoMode() && m_CurrentMode.equals(CameraMode.Video)) || (m_CurrentMode.equals(CameraMode.Photo))) &&
                    !isSplitVideo && !isDualCam && !isRawPhotoEnable && !isPanorama && (!isSelfiePanorama || !getCameraActivity().cameraAPI.getValue().equals(CameraAPI.V2));

            this.m_FaceBeautifyMenuItem.setVisibility(enableLiveFaceBeautyInView);

            LOG.V(TAG, "updateDisabledItems() -  m_CurrentMode:" + m_CurrentMode + "," +
                    settings.getBoolean("pref_live_face_beautifier", false) + ":" +
                    settings.getBoolean("pref_videolive_face_beautifier", false));
            this.m_FaceBeautifyMenuItem.setChecked((m_CurrentMode.equals(CameraMode.Photo)) ?
                    settings.getBoolean("pref_live_face_beautifier", false) :
                    settings.getBoolean("pref_videolive_face_beautifier", false));
            this.m_FaceBeautifyMenuItem.setEnabled(true);
            // Makeup level follows the same rules as face beautify but only in Photo, and it reads
            // the same preference keys for its checked state.
            boolean enableLiveMakeuplevel = isFrontCam && supportMakeUplevel && (m_CurrentMode.equals(CameraMode.Photo)) && !isSplitVideo && !isDualCam && !isRawPhotoEnable && !isPanorama &&
                    (!isSelfiePanorama || !getCameraActivity().cameraAPI.getValue().equals(CameraAPI.V2));
            this.m_MakeupMenuItem.setVisibility(enableLiveMakeuplevel);

            this.m_MakeupMenuItem.setChecked((m_CurrentMode.equals(CameraMode.Photo)) ?
                    settings.getBoolean("pref_live_face_beautifier", false) :
                    settings.getBoolean("pref_videolive_face_beautifier", false));
            this.m_MakeupMenuItem.setEnabled(true);

        }

        // Each toggle's own rules run after the mode flags above; resolution, HD audio, audio zoom
        // and 1080p60 read the capture mode and resolution managers themselves.
        updateSelfiePanoramaCaptureTypeToggleIcon();
        updateResolutionToggleIcon();
        updateHdAudioToggleIcon();
        updateAudioZoomToggleIcon();
        updateVideoAPI21080p60fpsToggleIcon();

        LOG.V(TAG, "SubMenuList size()=" + m_SubMenuList.getVisibleItems().size());
        // update SubList
        if(canShowSubMenu()) {

            m_SubMenuList.setVisibility(View.VISIBLE);

        }
        else
        {

            m_SubMenuList.setVisibility(View.INVISIBLE);
            renovateSubMenu(false);
            for (SlidingMenuItem item : m_SubMenuList.getItems()) {
                if (item instanceof IconMenuButtonItem && (((IconMenuButtonItem) item).isSubPopupMenuEnabled() == true)) {
                    updateSubMenuItem(item, false);
                }
            }
            m_ThirdMenuList.setVisibility(View.INVISIBLE);
        }

        // Re-applies the check mark so its indicator follows the new number of visible toggles.
        if (m_CurrentCheckedItem != null) {
            updateCurrentCaptureModeItem(m_CurrentCheckedItem.getId());
        }
    }



    /**
     * One visible item or fewer means nothing to show. When menu state updates are blocked
     * (activity paused or menu hidden) the column may always be shown, since slidingMenuState
     * would be stale; otherwise only at rest, Opened or Closed, not mid-slide.
     */
    private boolean canShowSubMenu()
    {
        boolean result = false;
        if(m_SubMenuList.getVisibleItems().size()<=1) {
            result = false;
            LOG.V(TAG, "canShowSubMenu() - no VisibleItems.");
        }else if (!canUpdateMenuState()) {
            result = true; // for not allow to update state, just show UI.
        }
        else if (slidingMenuState.getValue().equals(UIState.Opened) || slidingMenuState.getValue().equals(UIState.Closed))
        {
            result = true;
        }
        else
        {
            result = false;
            LOG.V(TAG,"canShowSubMenu() - slidingMenu is not Idle, return false");
        }
        LOG.V(TAG,"canShowSubMenu() - result:"+result);
        return result;
    }

    // *************************
    // Interface implementation
    // *************************
    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        LOG.V(TAG,"onPanelSlide !!");
        if (slideOffset >= 0.0f)
        {
            if(canUpdateMenuState())    {
                this.slidingMenuState.setValue(this.propertyOwnerKey, UIState.Opening);
            }
        }
        else
        {
            if(canUpdateMenuState() && isLegalUIStateChange(UIState.Closing) ){
                this.slidingMenuState.setValue(this.propertyOwnerKey, UIState.Closing);
            }

            if(slideOffset> -0.1) {
                scrollToPosition(false, m_MainListCheckedId);
            }
        }
    }
    /**
     * The list scrolls by visible position, while ids are indices that still count hidden, deleted
     * items. The position is lowered once for each hidden id below it. For example, hidden ids [2,
     * 5] and position 7 give 7 > 2 and 7 > 5, giving 5.
     */
    private void scrollToPosition(boolean anim,int position)
    {
        int visiblePos = position;
        for(int itemPos:m_InvisibleItems)
        {
            if(position>itemPos)
                visiblePos--;
        }

        if(anim)
            m_MenuList.smoothScrollToPosition(visiblePos);
        else
            m_MenuList.setSelection(visiblePos);
    }

    /**
     * Closed and collapsed are recorded only when state updates are allowed, but the list is
     * re-scrolled in any case.
     */
    @Override
    public void onPanelCollapsed(View panel) {
        LOG.V(TAG,"onPanelCollapsed !!");
        if (canUpdateMenuState()) {
            this.slidingMenuState.setValue(this.propertyOwnerKey, UIState.Closed);
            this.isMenuExpanded.setValue(this.propertyOwnerKey, false);
        }

        scrollToPosition(false,m_MainListCheckedId);
    }

    /**
     * The side column appears only when it can be shown and the checked entry is on screen,
     * matching onScrollChangeListener.
     */
    @Override
    public void onPanelExpanded(View panel) {
        LOG.V(TAG,"onPanelExpanded !!");
        if(canUpdateMenuState()) {
            this.slidingMenuState.setValue(this.propertyOwnerKey, UIState.Opened);
            this.isMenuExpanded.setValue(this.propertyOwnerKey, true);
        }
        if(canShowSubMenu() && m_CurrentCheckedItem != null && m_CurrentCheckedItem.isVisible()) {
            this.showUI(m_SubMenuList, true, true);
        }else {
            this.showUI(m_SubMenuList, false, true);
        }
    }

    @Override
    public void onPanelAnchored(View panel) {
        LOG.V(TAG,"onPanelAnchored !!");
    }

    @Override
    public void onPanelHidden(View panel) {
        LOG.V(TAG,"onPanelHidden !!");
    }


    /**
     * Blocks state changes while the activity is paused or while the panel is hidden for the
     * settings panel.
     */
    private boolean canUpdateMenuState()
    {
        return !m_CameraActivity.isActivityPaused.getValue() && !m_SetSlidingMenuPanelToHidden;
    }

    /**
     * Update resolution toggle icon and tool tip.
     */
    private void updateResolutionToggleIcon()
    {
        if (m_ResolutionMenuItem != null)
        {
            boolean visible = true;
            if ( m_CaptureModeManager != null ){
                CaptureMode captureMode =m_CaptureModeManager.captureMode.getValue();
                if (captureMode instanceof ZoeCaptureMode ||
                    captureMode instanceof HyperlapseVideoCaptureMode||
                    captureMode instanceof SlowmotionVideoCaptureMode||
                    captureMode instanceof ShoppingCaptureMode ||
                    captureMode instanceof PanoramaCaptureMode||
                    captureMode instanceof SelfiePanoramaCaptureMode)
                    visible =false;
            }
            if(visible){
               LOG.V(TAG, "updateResolutionToggleIcon - update Content!");
               m_ResolutionMenuItem.updateContent();
            }
            m_ResolutionMenuItem.setVisibility(visible);
            m_ResolutionMenuItem.setEnabled(visible);
        }
    }

    /**
     * Forces the makeup toggle visible and enabled, bypassing the front-camera rules of
     * updateDisabledItems. Expects m_MakeupMenuItem to exist, which initSlideableMenu does only
     * when the start mode supports photo.
     */
    @Override
    public void updateMakeupToggleIcon() {
        LOG.V(TAG, "updateMakeupToggleIcon");
        this.m_MakeupMenuItem.updateContent();
        this.m_MakeupMenuItem.setVisibility(true);
        this.m_MakeupMenuItem.setEnabled(true);
    }

    /**
     * Update HdAudio toggle icon and tool tip.
     */
    private void updateHdAudioToggleIcon()   {
        if (m_HdAudioMenuItem != null) {
            if (m_CurrentMode.equals(CameraMode.Photo)) {

                m_HdAudioMenuItem.setVisibility(false);
                LOG.V(TAG, "HdAudioIconMenuButtonItem hide in photo mode");
            } else {
                CaptureMode captureMode = null;
                Resolution resolution = null;
                if (m_CaptureModeManager!=null && m_CaptureModeManager.captureMode != null) {
                    captureMode = m_CaptureModeManager.captureMode.getValue();
                }
                if (m_ResolutionManager!= null && m_ResolutionManager.videoResolution !=null) {
                    resolution=m_ResolutionManager.videoResolution.getValue();
                }
                // Above SDK 23 support is asked of the audio manager on every call; otherwise a
                // temporary MediaRecorder is queried once and the answer cached in the static
                // field, with any of the caught exceptions counting as unsupported.
                if(Build.VERSION.SDK_INT > 23) {
                    m_IsHdAudioRecordingSupported = getComponent(IAudioManager.class).isHDAudioSupported();
                    LOG.V(TAG, "m_IsHdAudioRecordingSupported :" + m_IsHdAudioRecordingSupported);
                }
                else
                {
                    if(m_IsHdAudioRecordingSupported == null ) { // not queried yet
                        MediaRecorder recorder = new MediaRecorder();
                        try {
                            m_IsHdAudioRecordingSupported = HtcMediaRecorderUtils.isHDAudioSupported(recorder);
                        } catch (IllegalStateException ill_state) {
                            m_IsHdAudioRecordingSupported = false;
                            LOG.E(TAG, "recorder.release() - Runtime exception caught : " + ill_state);
                        } catch (IllegalArgumentException ill_arg) {
                            m_IsHdAudioRecordingSupported = false;
                            LOG.E(TAG, "recorder.release() - Runtime exception caught : " + ill_arg);
                        } catch (NoSuchMethodException msg_exception) {
                            m_IsHdAudioRecordingSupported = false;
                            LOG.E(TAG, "recorder.release() - Runtime exception caught : " + msg_exception);
                        }

                        LOG.V(TAG, "m_IsHdAudioRecordingSupported is never queried, query it to framework now, m_IsHdAudioRecordingSupported: " + m_IsHdAudioRecordingSupported);
                        // Reset and release each run in their own try, so a failing reset still
                        // lets the recorder be released.
                        try {
                            recorder.reset();
                        } catch (RuntimeException exception) {
                            LOG.E(TAG, "recorder.reset() - Runtime exception caught", exception);
                        }
                        try {
                            recorder.release();
                        } catch (RuntimeException exception) {
                            LOG.E(TAG, "recorder.release() - Runtime exception caught", exception);
                        }
                    } else {
                        LOG.V(TAG, "m_IsHdAudioRecordingSupported has been queried, m_IsHdAudioRecordingSupported: " + m_IsHdAudioRecordingSupported);
                    }
                }
                boolean enableHdAudio = ( m_IsHdAudioRecordingSupported == true && captureMode!=null && !(captureMode instanceof HyperlapseVideoCaptureMode)
                        && captureMode!=null  && !(captureMode instanceof SlowmotionVideoCaptureMode)
                        && (((resolution != null) && resolution.is720pVideo()) ||
                        ((resolution != null) && resolution.isFullHDVideo()) ||
                                ((resolution != null) && resolution.is4K2KVideo())));

                m_HdAudioMenuItem.setVisibility(enableHdAudio);

                // set magenta toggle status
                m_HdAudioMenuItem.setChecked(m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getBoolean("pref_hd_audio_recording", false));

                m_HdAudioMenuItem.setEnabled(enableHdAudio);

            }
            m_HdAudioMenuItem.updateContent();
        }
    }

    /**
     * Update Selfie Panorama Capture Type toggle icon and tool tip.
     */
    private void updateSelfiePanoramaCaptureTypeToggleIcon()   {
        LOG.V(TAG, "updateSelfiePanoramaCaptureTypeToggleIcon");
        if ( m_SelfiePanoramaTypeMenuItem != null )
        {
            ISelfiePanoramaController manager = m_CameraActivity.getComponentManager().getComponent(ISelfiePanoramaController.class);
            boolean isSelfiePanorama = ( manager != null && manager.isSelfiePanoramaActive.getValue());
            m_SelfiePanoramaTypeMenuItem.updateContent();
            m_SelfiePanoramaTypeMenuItem.setVisibility(!isSelfiePanorama || !SelfiePanoramaController.SUPPORT_WIDEST_CAPTURE ? false : true);
            m_SelfiePanoramaTypeMenuItem.setEnabled(isSelfiePanorama);
        }
    }

    /**
     * enabled stays false in Photo, so the later code hides the item again and disables it. In
     * Video it needs MainCameraVideoCaptureMode, surround sound or the audio_3d parameter at "1",
     * and the audio_zoom parameter at "1". An enabled item is still hidden while HD audio
     * recording is on.
     */
    private void updateAudioZoomToggleIcon()   {
        boolean enabled = false;
        if (m_AudioZoomMenuItem != null) {
            if (m_CurrentMode.equals(CameraMode.Photo)) {
                m_AudioZoomMenuItem.setVisibility(false);
                LOG.V(TAG, "updateAudioZoomToggleIcon hide in photo mode");
            } else {
                CaptureMode captureMode = null;
                if (m_CaptureModeManager!=null && m_CaptureModeManager.captureMode != null) {
                    captureMode = m_CaptureModeManager.captureMode.getValue();
                }

                LOG.V(TAG, "updateAudioZoomToggleIcon() - " + captureMode);
                IAudioManager audioManager = getCameraThreadComponent(IAudioManager.class);
                enabled = (captureMode !=null && captureMode instanceof MainCameraVideoCaptureMode &&
                          (FeatureConfig.isSurroundSoundSupported() || audioManager.getParameters("htc.audio.hw.audio_3d").equals("1")) &&
                          audioManager.getParameters("htc.audio.hw.audio_zoom").equals("1"));
            }

            m_AudioZoomMenuItem.updateContent();
            m_AudioZoomMenuItem.setEnabled(enabled);

            if(enabled) /* audio zoom item stays hidden while HD audio is on */{
                if(m_CameraActivity.getProperty(HTCCamera.PROPERTY_SETTINGS).getProperty(CameraSettings.PROPERTY_IS_HD_AUDIO_RECORDING_ENABLED))
                    m_AudioZoomMenuItem.setVisibility(false);
                else
                    m_AudioZoomMenuItem.setVisibility(true);
            }
            else {
                m_AudioZoomMenuItem.setVisibility(enabled);
            }
        }
    }

    /**
     * Hidden in Photo. In Video, shown and enabled only for main-camera video modes at a full HD
     * resolution when the camera controller reports 1080p60 support for the current camera type.
     */
    private void updateVideoAPI21080p60fpsToggleIcon() {
        if (m_Video1080P60FPSMenuItem != null) {
            if (m_CurrentMode.equals(CameraMode.Photo)) {
                m_Video1080P60FPSMenuItem.setVisibility(false);
                LOG.V(TAG, "update60FPSToggleIcon hide in photo mode");
            } else {
                CaptureMode captureMode = null;
                Resolution resolution = null;
                CameraController cameraController = null;

                if (m_CaptureModeManager!=null && m_CaptureModeManager.captureMode != null) {
                    captureMode = m_CaptureModeManager.captureMode.getValue();
                }

                if (m_ResolutionManager!= null && m_ResolutionManager.videoResolution !=null) {
                    resolution=m_ResolutionManager.videoResolution.getValue();
                }

                if(m_CameraActivity != null && m_CameraActivity.getCameraThread() != null) {
                    cameraController = m_CameraActivity.getCameraThread().getCameraController();
                }

                LOG.V(TAG, "updateVideoAPI21080p60fpsToggleIcon() - " + captureMode);
                boolean enableVideoAPI2 = (captureMode !=null && (captureMode instanceof MainCameraVideoCaptureMode || captureMode instanceof MainVideoCaptureMode) && resolution != null && resolution.isFullHDVideo() && (cameraController != null && cameraController.isVideoAPI21080p60fpsSupported(getCameraType())));
                FeatureConfig.enableVideoAPI2();
                m_Video1080P60FPSMenuItem.updateContent();
                m_Video1080P60FPSMenuItem.setEnabled(enableVideoAPI2);
                m_Video1080P60FPSMenuItem.setVisibility(enableVideoAPI2);
            }
        }
    }

    /**
     * Returning true from the listener consumes every touch on the view.
     */
    private static void disableViewTouchable(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    @Override
    protected void deinitializeOverride() {

        m_IsMenuInitialized = false;
        Property.destroyAllProperties(this);

    }
    /**
     * Transition table for slidingMenuState: from Closed anything but Closing, from Opening
     * anything, from Closing anything but Opened, from Opened anything but Opening, and from any
     * other state nothing. onPanelSlide only asks about Closing, so in practice it blocks Closing
     * while Closed.
     */
    private boolean isLegalUIStateChange(UIState nextState)  {
        boolean result = false;
        UIState currentState = slidingMenuState.getValue();
        switch (currentState) {
            case Closed:
                result = nextState != UIState.Closing;
                break;
            case Opening:
                result = true;
                break;
            case Closing:
                result = nextState != UIState.Opened;
                break;
            case Opened:
                result = nextState != UIState.Opening;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Maps each rotation one quarter turn on: Portrait to InverseLandscape, Landscape to Portrait,
     * InversePortrait to Landscape, and anything else to InversePortrait. Used for the settings
     * title container.
     */
    public static UIRotation convertUIRotationTofitPortraitUI(UIRotation rotation) {
        return (rotation.equals(UIRotation.Portrait)) ? UIRotation.InverseLandscape :
                       (rotation.equals(UIRotation.Landscape))        ? UIRotation.Portrait :
                       (rotation.equals(UIRotation.InversePortrait))  ? UIRotation.Landscape :
                                                                        UIRotation.InversePortrait;
    }

    /**
     * Side column widths in pixels, read from resources on first use and then cached.
     */
    private Integer mOriginalSubMenuWidth;
    private Integer mExpandedSubMenuWidth;

    private int getOriginalSubMenuWidth() {
        if (mOriginalSubMenuWidth == null) {
            mOriginalSubMenuWidth = getCameraActivity().getResources().getDimensionPixelSize(R.dimen.camera_capturemode_sublist_width);
        }
        return mOriginalSubMenuWidth;
    }

    private int getExpandedSubMenuWidth() {
        if (mExpandedSubMenuWidth == null) {
            mExpandedSubMenuWidth = getCameraActivity().getResources().getDimensionPixelSize(R.dimen.camera_capturemode_expanded_sublist_width);
        }
        return mExpandedSubMenuWidth;
    }

    /**
     * Only the timer and resolution toggles lead here. If the extra popup is hidden it opens for
     * this toggle and the column widens; if it already shows this toggle's options it closes and
     * the column shrinks; if it shows another toggle's options the flags swap and the options are
     * reloaded without resizing. Returns true only when needShowThirdMenu accepted the toggle and
     * its item was found.
     */
    @Override
    public boolean onIconButtonClicked(IconMenuButtonInfo info) {
        boolean handled = false;
        if (info == null || info.isIllegal()) {
            return handled;
        }

        if (m_ThirdMenuList != null && m_ThirdMenuList.needShowThirdMenu(info)) {
             if(m_ThirdMenuList.getVisibility() != View.VISIBLE) {
                 // just only show sub-third menu
                 SlidingMenuItem item = getItemByType(info.getType());
                 if(item ==null) {
                        return handled;
                     }
                 updateSubMenuItem(item, true);
                 renovateSubMenu(true, 100);
                 m_ThirdMenuList.updateOptions(m_CameraActivity, info);
                 showUI(m_ThirdMenuList, true, 100);
            } else {
                 if(info.getType() == m_ThirdMenuList.getCurrentType()) {
                     // just hide sub-third menu because sub-third menu shows now
                     SlidingMenuItem item = getItemByType(info.getType());
                     if(item ==null) {
                         return handled;
                     }
                     updateSubMenuItem(item, false);
                     renovateSubMenu(false, 100);
                     showUI(m_ThirdMenuList, false, 100);
                 } else {
                     SlidingMenuItem currentItem = getItemByType(m_ThirdMenuList.getCurrentType());
                     SlidingMenuItem targetItem = getItemByType(info.getType());
                     if(currentItem ==null || targetItem==null) {
                         return handled;
                     }
                     updateSubMenuItem(currentItem, false);
                     updateSubMenuItem(targetItem, true);
                     m_ThirdMenuList.updateOptions(m_CameraActivity, info);
                 }
             }
            handled = true;
        }

        return handled;
    }

    /**
     * Only Resolution and Timer map to items; any other type, or null, gives null, and callers
     * then return without handling.
     */
    private SlidingMenuItem getItemByType(IconMenuButtonInfo.Type type) {
        SlidingMenuItem item = null;
        if (type != null && type == IconMenuButtonInfo.Type.Resolution) {
            item = m_ResolutionMenuItem;
        } else if (type != null && type == IconMenuButtonInfo.Type.Timer) {
            item = m_SelfTimerItem;
        }
        return item;
    }

    /**
     * Only IconMenuButtonItem toggles carry a popup flag; other items are ignored.
     */
    private void updateSubMenuItem(SlidingMenuItem item,boolean visible) {
        if (item != null && item instanceof IconMenuButtonItem) {
            ((IconMenuButtonItem) item).setSubPopupMenuVisible(visible);
            item.updateContent();
        }
    }

    private void renovateSubMenu(boolean shouldExpend) {
        renovateSubMenu(shouldExpend, false);
    }

    /**
     * A boolean animation request becomes 400 ms, or 0 for an immediate change.
     */
    private void renovateSubMenu(boolean shouldExpend, boolean showAnim) {
        renovateSubMenu(shouldExpend, showAnim ? 400 : 0, null);
    }

    private void renovateSubMenu(boolean shouldExpend, int animDuration) {
        renovateSubMenu(shouldExpend, animDuration, null);
    }

    /**
     * Expanding switches to the wide background and width, collapsing to the normal ones; the
     * background changes even when the width already matches, and then nothing else happens. With
     * a duration the width is animated, and each frame is skipped while the menu is Closing;
     * without one it is set at once unless Closing. The listener is told only when an animation
     * ends, never on the immediate path.
     */
    private void renovateSubMenu(boolean shouldExpend, int animDuration, final SubMenuRenovateListener listener) {
        if (m_SubMenuList == null) {
            return;
        }

        int targetWidth = 0;
        if (shouldExpend) {
            m_SubMenuList.setBackgroundResource(R.drawable.camera_toggle_settings_panel_l);
            targetWidth = getExpandedSubMenuWidth();
        } else {
            m_SubMenuList.setBackgroundResource(R.drawable.camera_toggle_settings_panel);
            targetWidth = getOriginalSubMenuWidth();
        }

        final LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) m_SubMenuList.getLayoutParams();
        if (params == null) {
            return;
        }

        if (targetWidth != params.width) {
            if (animDuration > 0) {
                ValueAnimator anim = ValueAnimator.ofInt(params.width, targetWidth);
                anim.setDuration(animDuration);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator anim) {
                        if (listener != null) {
                            listener.onRenovateDone();
                        }
                    }
                });
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if(!slidingMenuState.getValue().equals(UIState.Closing)) {
                            int animValue = (Integer) animation.getAnimatedValue();
                            params.width = animValue;
                            m_SubMenuList.setLayoutParams(params);
                        }
                    }
                });
                anim.start();
            } else {
                if(!slidingMenuState.getValue().equals(UIState.Closing)) {
                    params.width = targetWidth;
                    m_SubMenuList.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Callback run when a width animation in renovateSubMenu ends.
     */
    private interface SubMenuRenovateListener {
        void onRenovateDone();
    }

}
