/*
 * Click listener that opens the global settings list in a rotating dialog, acting only when the
 * camera menu is fully OPEN. It creates the SettingsMenu and the dialog on first use and caches
 * them on the shared CameraMenuUI, along with the dialog manager and the handle of the shown
 * dialog. The dismiss listener detaches the menu view and clears the dialog and handle, so the
 * next click wraps the same cached menu in a new dialog. Picking a menu item with no visible
 * sub-items hides the dialog through the manager.
 */
package com.htc.camera2.component;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.IRotateDialogManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.menu.CheckBoxMenuItem;
import com.htc.camera2.menu.MenuItem;
import com.htc.camera2.menu.MenuListView;
import com.htc.camera2.menu.SettingsMenu;
import com.htc.lib1.cc.widget.HtcAlertDialog.Builder;

class CameraMenuUISettingsClickListener implements View.OnClickListener
{
    CameraMenuUISettingsClickListener(CameraMenuUI menuUI, HTCCamera activity)
    {
        cameraMenuUI = menuUI;
        cameraActivity = activity;
    }

    @Override
    public void onClick(View v) {
        // Ignore the touch event when the menu is not fully opened
        if(cameraMenuUI.mMenuState == CameraMenuUI.MenuState.OPEN)
        {
            // Create GlobalSettingsMenu
            if(cameraMenuUI.m_GlobalSettingsMenu == null)
            {
                // The settings menu is built once and reused on later clicks; its item-click
                // listener is attached only when it is built.
                cameraMenuUI.m_GlobalSettingsMenu = new SettingsMenu(cameraActivity, null);
                cameraMenuUI.m_GlobalSettingsMenu.setOnMenuItemClickedListener(new MenuListView.OnMenuItemClickedListener() {
                    @Override
                    public void onItemClicked(MenuListView menuListView, MenuItem item, int index, int level) {
                        // Check-box items never close the dialog; other items close it only when
                        // they have no visible sub-items.
                        if (!(item instanceof CheckBoxMenuItem)) {
                            // try to close dialog if menu item selected
                            if (!item.hasVisibleItems()) {
                                // no visible contents in menu item
                                // close the menu
                                if (cameraMenuUI.m_GlobalSettingsDialogHandle != null) {
                                    // Clearing the handle after hiding lets the next click show
                                    // the dialog again.
                                    cameraMenuUI.m_DialogManager.hideDialog(cameraMenuUI.m_GlobalSettingsDialogHandle);
                                    cameraMenuUI.m_GlobalSettingsDialogHandle = null;
                                }
                            }
                        }
                    }
                });
            }

            // Nothing is shown if initializeMenuItems(true) returns false; otherwise the contents
            // are refreshed, the list is moved to the first item and the items are collapsed
            // before the dialog is shown.
            if(cameraMenuUI.m_GlobalSettingsMenu.initializeMenuItems(true))
            {
                cameraMenuUI.m_GlobalSettingsMenu.updateItemContents();
                cameraMenuUI.m_GlobalSettingsMenu.setSelection(0);
                cameraMenuUI.m_GlobalSettingsMenu.collapseAllItems();

                // A new dialog is built only after a dismiss has cleared the old one, and it wraps
                // the cached menu view.
                if(cameraMenuUI.m_GlobalSettingsDialog == null)
                {
                    cameraMenuUI.m_GlobalSettingsDialog =
                            new Builder(cameraActivity)
                                    .setTitle(R.string.title_global_settings)
                                    .setView(cameraMenuUI.m_GlobalSettingsMenu)
                                    .create();
                }

                // set settings menu dismiss listener
                DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        LOG.V("CameraMenuUI", "onDismiss()");

                        // The menu view must leave its old parent because the same view is put
                        // into a new dialog next time, and Android will not add a view that
                        // already has a parent.
                        ViewGroup v = (ViewGroup)cameraMenuUI.m_GlobalSettingsMenu.getParent();
                        if(v != null) v.removeView(cameraMenuUI.m_GlobalSettingsMenu);

                        // Remove the dialog so that it is re-created next time
                        cameraMenuUI.m_GlobalSettingsDialog = null;
                        cameraMenuUI.m_GlobalSettingsDialogHandle = null;
                    }
                };

                // The dialog manager is looked up from the activity's component manager on first
                // use and cached; if the lookup finds nothing, the error is logged and the click
                // shows nothing.
                if(cameraMenuUI.m_DialogManager == null)
                {
                    cameraMenuUI.m_DialogManager = cameraActivity.getComponentManager().getComponent(IRotateDialogManager.class);
                }

                if(cameraMenuUI.m_DialogManager != null)
                {
                    // show settings menu dialog
                    if (cameraMenuUI.m_GlobalSettingsDialogHandle == null)
                    {
                        // This runs only when no handle is stored, so a click while the dialog is
                        // showing does not open a second one; the last argument is the screen
                        // height minus the global_settings_height dimension, for example 1920 -
                        // 1200 = 720 pixels.
                        cameraMenuUI.m_GlobalSettingsDialogHandle =
                                cameraMenuUI.m_DialogManager.showDialog(
                                        cameraMenuUI.m_GlobalSettingsDialog,
                                        dismissListener,
                                        true,
                                        DisplayDevice.SCREEN_HEIGHT-
                                        (int)cameraActivity.getResources().getDimension(R.dimen.global_settings_height));
                    }
                }
                else
                {
                    LOG.E("CameraMenuUI", "Cannot find IRotateDialogManager interface");
                }
            }
        }
    }

    private final CameraMenuUI cameraMenuUI;
    private final HTCCamera cameraActivity;
}
