/*
 * Shows the camera settings menu inside an alert dialog and moves a panel state property, bound to
 * the activity's settings menu state, through Opening, Opened, Closing and Closed.
 * showSettingsPanel builds the menu and dialog lazily and passes the dialog to the rotate dialog
 * manager, whose returned handle marks the panel as open. The dismiss listener clears the dialog
 * and handle, and may reopen the panel in its variant form. Callbacks registered in
 * initializeOverride close the panel when the activity pauses or deactivates, when the capture UI
 * closes, or when recording or picture taking starts.
 */
package com.htc.camera2.component;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.htc.camera2.CloseableHandle;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IRotateDialogManager;
import com.htc.camera2.LOG;
import com.htc.camera2.RecordingState;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.UIState;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.menu.CameraIsoMenuItem;
import com.htc.camera2.menu.CheckBoxMenuItem;
import com.htc.camera2.menu.MenuItem;
import com.htc.camera2.menu.MenuListView;
import com.htc.camera2.menu.SettingsMenu;
import com.htc.camera2.menu.WhiteBalanceMenuItem;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.ui.ISettingsDialog;
import com.htc.lib1.cc.widget.HtcAlertDialog;

class SettingsDialog extends CameraComponent implements ISettingsDialog {

    static String NAME = "Settings Dialog";
    /**
     * Set by a click with extra 70, then read and cleared in the dismiss listener, which reopens
     * the panel with variant true.
     */
    boolean m_NeedToShowGlobalDialog;
    /**
     * Built on a show when null and set back to null on dismiss, so each opening after a dismiss
     * wraps the same menu view in a new dialog.
     */
    HtcAlertDialog m_SettingsDialog;
    /**
     * Non-null from a show through the rotate dialog manager until dismissal; while set,
     * showSettingsPanel does nothing more.
     */
    Handle m_SettingsDialogHandle;
    /**
     * Created once and kept; on dismiss it is detached from its parent so a later dialog can host
     * it again.
     */
    SettingsMenu m_SettingsMenu;
    /**
     * Bound to the activity's settingsMenuState in initializeOverride, so each setValue here is
     * seen through that property too.
     */
    final Property<UIState> settingsPanelState = new Property<UIState>("SettingsMainBarItem.SettingsPanelState", 0x3, this, UIState.Closed);

    public SettingsDialog(HTCCamera camera) {
        super(NAME, false, camera);
    }

    @Override
    protected void initializeOverride() {
        super.initializeOverride();
        HTCCamera camera = this.getCameraActivity();
        // bind properties
        camera.bindProperties(this.settingsPanelState, camera.settingsMenuState);
        // listen to property changes
        camera.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
                if (e.newValue)
                    closeSettingsPanel(SettingsDialog.this.m_SettingsDialogHandle);
            }
        });
        camera.isCaptureUIOpen.addChangedCallback(new PropertyChangedCallback<Boolean>() {
            @Override
            public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e) {
                if (!e.newValue)
                    closeSettingsPanel(SettingsDialog.this.m_SettingsDialogHandle);
            }
        });
        camera.recordingState.addChangedCallback(new PropertyChangedCallback<RecordingState>() {
            @Override
            public void onPropertyChanged(Property<RecordingState> property, PropertyChangedEventArgs<RecordingState> e) {
                if (e.newValue == RecordingState.Starting)
                    closeSettingsPanel(SettingsDialog.this.m_SettingsDialogHandle);
            }
        });
        camera.takingPictureState.addChangedCallback(new PropertyChangedCallback<TakingPictureState>() {
            @Override
            public void onPropertyChanged(Property<TakingPictureState> property, PropertyChangedEventArgs<TakingPictureState> e) {
                if (e.newValue == TakingPictureState.Starting)
                    closeSettingsPanel(SettingsDialog.this.m_SettingsDialogHandle);
            }
        });
        // listen to events
        camera.addEventHandler(HTCCamera.EVENT_DEACTIVATED, new EventHandler<EventArgs>() {
            @Override
            public void onEventReceived(Object sender, EventKey<EventArgs> type, EventArgs e) {
                SettingsDialog.this.closeSettingsPanel(SettingsDialog.this.m_SettingsDialogHandle);
            }
        });
    }

    @Override
    public CloseableHandle showSettingsDialog(int flags) {
        // Bit 0x1 of flags picks the variant menu items and the alternate dialog title.
        this.showSettingsPanel((flags & 0x1) != 0);
        // Captured right after the show, so closing the returned handle hides this dialog and not
        // one opened later.
        Handle dialogHandle = this.m_SettingsDialogHandle;
        return new CloseableHandle("Show Settings Dialog") {
            @Override
            protected void onClose(int flags) {
                SettingsDialog.this.closeSettingsPanel(dialogHandle);
            }
        };
    }

    @Override
    public void closeSettingsPanel() {
        this.closeSettingsPanel(this.m_SettingsDialogHandle);
    }

    final void closeSettingsPanel(Handle handle){
        // Only Closing is set here; Closed is set by the dismiss listener once the dialog is
        // actually gone.
        if (this.m_SettingsDialogHandle != null){
            this.settingsPanelState.setValue(this, UIState.Closing);
        }
        IRotateDialogManager rotateDialogMgr = this.getCameraActivity().getComponentManager().getComponent(IRotateDialogManager.class);
        if (rotateDialogMgr != null){
            rotateDialogMgr.hideDialog(handle);
        }
    }

    final void onMenuItemClicked(MenuItem item, int flags, int extra){
        // Extra 52 always closes the panel. Extra 70 flags a reopen and then follows the default
        // rule: the panel closes unless the item is a check box, a child of a white balance or ISO
        // item, or has visible sub-items. For example, clicking a check box item leaves the panel
        // open.
        switch (extra){
            case 52:
                this.closeSettingsPanel(this.m_SettingsDialogHandle);
                break;
            case 70:
                this.m_NeedToShowGlobalDialog = true;
                // fall through
            default:
                if (!(item instanceof CheckBoxMenuItem)
                        && !(item.getParent() instanceof WhiteBalanceMenuItem)
                        && !(item.getParent() instanceof CameraIsoMenuItem)
                        && !item.hasVisibleItems()){
                    this.closeSettingsPanel(this.m_SettingsDialogHandle);
                }
                break;
        }
    }

    final void showSettingsPanel(boolean variant){
        // Nothing happens while the activity is idle or paused, and autofocus is left untouched.
        if (this.getCameraActivity().isIdleOrPaused()){
            return;
        }
        // Autofocus is cancelled before the capture UI blocked check, so it is cancelled even when
        // that check then stops the panel from opening.
        this.getCameraActivity().cancelAutoFocus();
        if (!(this.getCameraActivity().isCaptureUIBlocked.getValue())){
            if (this.m_SettingsDialogHandle == null){
                if (this.m_SettingsMenu == null){
                    this.m_SettingsMenu = new SettingsMenu(this.getCameraActivity(), null);
                    this.m_SettingsMenu.setOnMenuItemClickedListener(new MenuListView.OnMenuItemClickedListener(){
                        @Override
                        public void onItemClicked(MenuListView menu, MenuItem item, int flags, int extra) {
                            SettingsDialog.this.onMenuItemClicked(item, flags, extra);
                            SettingsDialog.this.getCameraActivity().resetScreenSaveTimer();
                        }
                    });
                }
                // When initializeMenuItems returns false, no dialog is shown and the panel state
                // stays unchanged.
                if (this.m_SettingsMenu.initializeMenuItems(variant)){
                    this.m_SettingsMenu.updateItemContents();
                    this.m_SettingsMenu.setSelection(0);
                    // Starts each opening at the first row with every item collapsed, whatever was
                    // left from the last opening.
                    this.m_SettingsMenu.collapseAllItems();
                    DialogInterface.OnShowListener onShowListener = new DialogInterface.OnShowListener(){
                        @Override
                        public void onShow(DialogInterface dialog) {
                            // The comparison ignores events from a dialog instance that is no
                            // longer current.
                            if (dialog == SettingsDialog.this.m_SettingsDialog){
                                SettingsDialog.this.settingsPanelState.setValue(SettingsDialog.this, UIState.Opened);
                                LOG.V(SettingsDialog.this.TAG, "showSettingsPanel() - onShow: ", dialog);
                                WindowManager.LayoutParams layoutParams = SettingsDialog.this.m_SettingsDialog.getWindow().getAttributes();
                                // A zero dim amount leaves the camera preview behind the dialog
                                // undimmed.
                                layoutParams.dimAmount = 0.0f;
                                SettingsDialog.this.m_SettingsDialog.getWindow().setAttributes(layoutParams);
                            }
                        }
                    };
                    DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener(){
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (dialog == SettingsDialog.this.m_SettingsDialog){
                                // A view can have only one parent, so the menu must leave the old
                                // dialog before a new dialog can take it as its content.
                                ViewGroup parent = (ViewGroup)SettingsDialog.this.m_SettingsMenu.getParent();
                                if (parent != null){
                                    parent.removeView(SettingsDialog.this.m_SettingsMenu);
                                }
                                SettingsDialog.this.m_SettingsDialog = null;
                                // Clearing the handle before the reopen below lets
                                // showSettingsPanel pass its null-handle check.
                                SettingsDialog.this.m_SettingsDialogHandle = null;
                                SettingsDialog.this.settingsPanelState.setValue(SettingsDialog.this, UIState.Closed);
                                LOG.V(SettingsDialog.this.TAG, "showSettingsPanel() - onDismiss: ", dialog);
                                // The reopen runs after the state is Closed, so the new show goes
                                // through Opening and Opened again.
                                if (SettingsDialog.this.m_NeedToShowGlobalDialog) {
                                    SettingsDialog.this.m_NeedToShowGlobalDialog = false;
                                    SettingsDialog.this.showSettingsPanel(true);
                                }
                            }
                        }
                    };
                    if (this.m_SettingsDialog == null){
                        this.m_SettingsDialog = new HtcAlertDialog.Builder(this.getCameraActivity()).setTitle(2131296824).setView(this.m_SettingsMenu).create();
                    }
                    // Without variant the dialog keeps the title given to the builder; the variant
                    // title replaces it.
                    if (variant){
                        this.m_SettingsDialog.setTitle(2131296444);
                    }
                    this.m_SettingsDialog.setOnShowListener(onShowListener);
                    IRotateDialogManager rotateDialogMgr = this.getCameraActivity().getComponentManager().getComponent(IRotateDialogManager.class);
                    if (rotateDialogMgr != null){
                        // The last argument is the screen height minus a dimension resource; the
                        // handle returned here is what closeSettingsPanel later passes to
                        // hideDialog.
                        this.m_SettingsDialogHandle = rotateDialogMgr.showDialog(this.m_SettingsDialog, onDismissListener, true, DisplayDevice.SCREEN_HEIGHT - (int)this.getCameraActivity().getResources().getDimension(2131231094));
                    }
                    else {
                        LOG.E(this.TAG, "onDeleteClicked() -  Cannot find IRotateDialogManager interface");
                    }
                    // Opening is set after the dialog is handed off; the onShow listener later
                    // moves the state to Opened.
                    this.settingsPanelState.setValue(this, UIState.Opening);
                }
            }
        }
    }
}
