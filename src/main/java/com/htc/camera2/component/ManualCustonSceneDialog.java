/*
 * Builds and shows a dialog that lets the user pick one of the custom scene slots to save into.
 * DialogHintPopUp turns the saved scenes it is given into one row per entry of a string array.
 * Each row is marked saved or unsaved and carries a summary of its stored settings, and a
 * description row comes first. DialogHintAdapter draws the description row and the radio-button
 * rows and keeps the selected position, which the list click handler updates. The Save button
 * sends that selection, shifted past the description row, to ManualCaptureUI. The dialog is shown
 * through IRotateDialogManager, and m_DialogHandle stays set until the dismiss listener clears it.
 */
package com.htc.camera2.component;

import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IRotateDialogManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.manualcapture.CustomSceneToggleButton.CustomScene;
import com.htc.camera2.manualcapture.ManualCaptureUI;
import com.htc.camera2.widget.ColorMultiplyRenderer;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem2LineText;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ManualCustonSceneDialog} provides the confirmation dialog for performing Custom Scene save operation.
 */
public class ManualCustonSceneDialog extends UIComponent {

    /**
     * List view placed inside the dialog; a new one is created on every DialogHintPopUp call and
     * detached from its parent on dismiss.
     */
    private ListView m_DialogView;
    /**
     * Adapter of the current popup; the Save listener reads its selected position when the button
     * is pressed.
     */
    private DialogHintAdapter m_Adapter;
    /**
     * Dialog built by the last popup; it is only rebuilt while m_DialogHandle is null.
     */
    private HtcAlertDialog m_AnswerDialog;
    /**
     * Handle returned by IRotateDialogManager.showDialog; non-null from showing until onDismiss
     * resets it, and it gates rebuilding m_AnswerDialog.
     */
    private Handle m_DialogHandle;

    /**
     * Initializes a new instance of {@link ManualCustonSceneDialog}
     */
    public ManualCustonSceneDialog(HTCCamera cameraActivity) {
        super("ManualCustonSceneDialog", true, cameraActivity, 0);
    }

    protected void initializeOverride() {
        super.initializeOverride();

    }
    
    /**
     * Each scene in the list is matched to a slot by nSceneID, and its settings summary becomes
     * that slot's second line; a null list shows every slot as unsaved.
     */
    public void DialogHintPopUp(List<CustomScene> list) {
        final HTCCamera cameraActivity = getCameraActivity();
        int strResDescription = R.string.dialog_manual_custom_scene_hint_description;
        int strResArray = R.array.pref_manual_custom_scene_displayvalues;

        List<DialogHintAdapter.Item2LineText> m_Options;
        m_Options = new ArrayList<DialogHintAdapter.Item2LineText>();

        m_DialogView = new ListView(cameraActivity);
        //description
        m_Options.add(new DialogHintAdapter.Item2LineText(cameraActivity.getResources().getString(strResDescription), ""));
        //items 2 line text
        final String dialoghintOptions[] = cameraActivity.getResources().getStringArray(strResArray);
        boolean bOptionExist1 = false;
        boolean bOptionExist2 = false;
        boolean bOptionExist3 = false;
        String str2ndLineText_1 = "";
        String str2ndLineText_2 = "";
        String str2ndLineText_3 = "";
        
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                int nSceneID = list.get(i).nSceneID;
                // Scene IDs 20, 21 and 22 map to options 0, 1 and 2 of the display array; any
                // other ID is ignored, and a later duplicate ID overwrites the earlier summary.
                if (nSceneID == 20) {
                    str2ndLineText_1 = preparePropsStatus(list.get(i));
                    bOptionExist1 = true;
                } else if (nSceneID == 21) {
                    str2ndLineText_2 = preparePropsStatus(list.get(i));
                    bOptionExist2 = true;
                } else if (nSceneID == 22) {
                    str2ndLineText_3 = preparePropsStatus(list.get(i));
                    bOptionExist3 = true;
                }
            }
        }

        for (int i = 0; i < dialoghintOptions.length; i++) {
            String strAppend = cameraActivity.getResources().getString(R.string.dialog_manual_custom_scene_unsaved);
            String str2ndText = "";
            // Only the first three options can be marked saved; options beyond index 2 always get
            // the unsaved label and an empty second line.
            if ((i == 0 && bOptionExist1) || (i == 1 && bOptionExist2) || (i == 2 && bOptionExist3)) {
                strAppend = cameraActivity.getResources().getString(R.string.dialog_manual_custom_scene_saved);
            }
            if (i == 0) {
                str2ndText = str2ndLineText_1;
            } else if (i == 1) {
                str2ndText = str2ndLineText_2;
            } else if (i == 2) {
                str2ndText = str2ndLineText_3;
            }
            // Primary text is the option name, a space, then the saved or unsaved label.
            m_Options.add(new DialogHintAdapter.Item2LineText(dialoghintOptions[i] + " " + strAppend, str2ndText));
        }

        m_Adapter = new DialogHintAdapter(cameraActivity, m_Options, true);
        // Preselects the first slot that is still free, counting only the first two slots: nothing
        // saved gives position 1, slot 1 saved gives 2, slots 1 and 2 saved give 3. If slot 1 is
        // free the result stays 1 even when slot 2 is saved.
        int nSelectIndex = 1;
        if (bOptionExist1) {
            nSelectIndex = 2;
            if (bOptionExist2) {
                nSelectIndex = 3;
            }
        }
        m_Adapter.setCurrentSelected(nSelectIndex);

        m_DialogView.setAdapter(m_Adapter);
        m_DialogView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Clicks on the description row (view type 1) are ignored so that the selection
                // always points at an option.
                if (m_Adapter.getItemViewType(position) != 0) {
                    return;
                }
                m_Adapter.setCurrentSelected(position);
                // Redraws the rows so the radio buttons follow m_currentSelectedItem, since
                // getView sets their checked state from that field.
                m_Adapter.notifyDataSetChanged();
            }
        });

        // Reads the divider drawable from the HtcListView style; the TypedArray is recycled once
        // the drawable is taken, so it is read first.
        TypedArray a = cameraActivity.obtainStyledAttributes(R.style.HtcListView, R.styleable.HtcListView);
        Drawable dividerDrawable = a.getDrawable(R.styleable.HtcListView_android_divider);
        a.recycle();
        m_DialogView.setDivider(dividerDrawable);

        LOG.V(TAG, "DialogHint popup");
        DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(final DialogInterface dialog) {
                 // Removes the list view from its parent on dismiss so the view tree does not keep
                 // holding it, and clears the handle so the next popup builds a fresh dialog.
                 ViewGroup vg = (ViewGroup) m_DialogView.getParent();
                 if (vg!=null) vg.removeView(m_DialogView);
                 m_DialogHandle = null;
                 LOG.V(TAG, "DialogHintPopUp() - onDismiss");
            }

        };
        
        DialogInterface.OnShowListener onshowListener = new DialogInterface.OnShowListener() {
            
            @Override
            public void onShow(DialogInterface dialog) {
                LOG.V("TAG", "DialogHintPopUp  - onShow");
            }
        };

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (m_Adapter != null) {
                    LOG.V(TAG, "Save custom scene");
                    ManualCaptureUI manualCaptureUI = getCameraActivity().getComponentManager().getComponent(ManualCaptureUI.class);
                    if(manualCaptureUI!=null) {
                        // Subtracts 1 to undo the description-row offset, so position 1 becomes
                        // slot index 0; the value travels as the first argument of message 1037.
                        sendMessage(manualCaptureUI, 1037, m_Adapter.getCurrentSelectedIndex()-1, 0, null);
                    } else {
                        LOG.V(TAG, "Save custom scene fail. manualCaptureUI is null");
                    }
                }
            }
        };
        
        // A new dialog is created only when no dialog handle is held; otherwise m_AnswerDialog
        // from the earlier call is shown again.
        if(m_DialogHandle == null) {
            m_AnswerDialog = new HtcAlertDialog.Builder(cameraActivity).setTitle(R.string.dialog_manual_custom_scene_hint_title)
                    .setView(m_DialogView)
                    .setPositiveButton(R.string.dialog_manual_custom_scene_btn_save, positiveListener)
                    .setNegativeButton(R.string.dialog_manual_custom_scene_btn_cancel, null).create();
        }
        m_AnswerDialog.setOnShowListener(onshowListener);
        
        IRotateDialogManager dialogManager = getUIComponent(IRotateDialogManager.class);
        if (dialogManager != null) {
            // The manager shows the dialog and calls onDismissListener when it closes; if no
            // manager is found nothing is shown and the handle stays null.
            m_DialogHandle = dialogManager.showDialog(m_AnswerDialog, onDismissListener, true);
        }
        else {
            LOG.E(TAG, "onDeleteClicked() -  Cannot find IRotateDialogManager interface");
        }
    }
    
    /**
     * Adapter for the dialog list. With hasdescription set, position 0 is a plain description row
     * and every other position is an option row with a radio button; without it, all rows are
     * options.
     */
    public static class DialogHintAdapter extends BaseAdapter {
        private String TAG = "DialogHintAdapter";
        private final HTCCamera m_CameraActivity;
        /**
         * Adapter position of the checked option; it starts at 1 when a description row exists,
         * otherwise at 0.
         */
        private int m_currentSelectedItem;
        private List<Item2LineText> m_OptionList;
        private boolean m_hasdescription;

        public static class Item2LineText {
            public String strPrimaryText = null;
            public String strSecondaryText = null;

            public Item2LineText(String strFirstText, String strSecondText) {
                strPrimaryText = strFirstText;
                strSecondaryText = strSecondText;
            }
        }
        
        public DialogHintAdapter(HTCCamera cameraActivity, List<Item2LineText> sceneList, boolean hasdescription) {
            m_CameraActivity = cameraActivity;
            // A null list is replaced with an empty one, so getCount and getItem never see null.
            m_OptionList = sceneList == null ? new ArrayList<Item2LineText>() : sceneList;
            m_hasdescription = hasdescription;
            m_currentSelectedItem = m_hasdescription ? 1 : 0;
        }

        @Override
        public int getCount() {
            return m_OptionList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return m_OptionList.get(arg0);
        }

        @Override
        public long getItemId(int position) {
            // Item IDs come from the item's identity hash, so two rows with equal text still get
            // different IDs.
            return m_OptionList.get(position).hashCode();
        }

        @Override
        public int getViewTypeCount() {
            return m_hasdescription ? 2 : 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 gets type 1, and only when a description exists; every other
            // position is type 0.
            return (position <= 0 && m_hasdescription) ? 1 : 0;
        }

        protected class ItemViewInfo {
            public HtcListItem2LineText textViews;
            public RadioButton rightRadioButton;
            public TextView description;
        }

        @Override
        @SuppressWarnings("deprecation")
        public View getView(int index, View convertView, ViewGroup parent) {
            ItemViewInfo itemInfo = null;
            // A recycled view is reused only if its tag is an ItemViewInfo. Description rows never
            // set a tag, so they are inflated again each time.
            if (convertView != null) {
                Object tag = convertView.getTag();
                if (tag instanceof ItemViewInfo) {
                    itemInfo = (ItemViewInfo) tag;
                } else {
                    convertView = null;
                }
            }
            final int TYPE_OPTION = 0;

            if (getItemViewType(index) == TYPE_OPTION) {
                if (convertView == null) {
                    convertView = m_CameraActivity.getLayoutInflater().inflate(
                            R.layout.specific_common_menu_item_layout_end_of_radio_button, null);

                    itemInfo = new ItemViewInfo();
                    HtcListItem htcListItem = (HtcListItem) convertView.findViewById(R.id.htcListItem);
                    // Aligns the row's last component, the radio button, to the end of the row.
                    htcListItem.setLastComponentAlign(true);
                    itemInfo.textViews = (HtcListItem2LineText) convertView.findViewById(R.id.textViews);
                    itemInfo.rightRadioButton = (RadioButton) convertView.findViewById(R.id.rightRadioButton);
                    convertView.setTag(itemInfo);
                }
                itemInfo.textViews.setPrimaryTextStyle(R.style.list_primary_m);
                // Hides the second line first because recycled rows may still show another item's
                // second line; set2LineText shows it again only when the current item has
                // secondary text.
                itemInfo.textViews.setSecondaryTextVisibility(View.GONE);

                if (itemInfo.rightRadioButton != null) {
                    itemInfo.rightRadioButton.setVisibility(View.VISIBLE);
                    // The radio button is not clickable, so taps reach the list's item click
                    // listener, which moves the selection.
                    itemInfo.rightRadioButton.setClickable(false);
                    itemInfo.rightRadioButton.setButtonTintList(ColorMultiplyRenderer.getAndroidWidgetThemeColor(m_CameraActivity));
                }
                
                if (index == m_currentSelectedItem) {
                    itemInfo.rightRadioButton.setChecked(true);
                } else {
                    itemInfo.rightRadioButton.setChecked(false);
                }
                if (itemInfo.textViews != null) {
                    set2LineText(itemInfo.textViews, m_OptionList.get(index));
                }

            } else {
                if (convertView == null) {
                    convertView = m_CameraActivity.getLayoutInflater().inflate(R.layout.specific_description_layout, null);
                    itemInfo = new ItemViewInfo();
                    TextView text_descript = (TextView) convertView.findViewById(R.id.text_description);
                    itemInfo.description = text_descript;
                }
                itemInfo.description.setText(m_OptionList.get(index).strPrimaryText);
                itemInfo.description.setVisibility(View.VISIBLE);
            }
            setBackgroundForView(convertView);
            return convertView;
        }
        
        /**
         * Hides the widget when the item is null or its primary text is empty, and shows the
         * second line only when secondary text is non-empty. Returns true whenever an item was
         * given. Both strings must be non-null because length() is called on them.
         */
        private boolean set2LineText(HtcListItem2LineText htcListItem2LineText, Item2LineText ItemText)
        {
            boolean bRet = false;
            if (ItemText == null) {
                htcListItem2LineText.setVisibility(View.GONE);
            } else {
                htcListItem2LineText.setVisibility(View.VISIBLE);
                if (ItemText.strPrimaryText.length()>0) {
                    htcListItem2LineText.setPrimaryText(ItemText.strPrimaryText);
                    if (ItemText.strSecondaryText.length()>0) {
                        htcListItem2LineText.setSecondaryTextVisibility(View.VISIBLE);
                        htcListItem2LineText.setSecondaryText(ItemText.strSecondaryText);
                    }
                } else{
                    htcListItem2LineText.setVisibility(View.GONE);
                }
                bRet = true;
            }

            return bRet;
        }

        public void setBackgroundForView(View v) {
            v.setBackgroundResource(R.drawable.child_view_selector);
        }
        
        public void setCurrentSelected(int position) {
            m_currentSelectedItem = position;
        }

        public int getCurrentSelectedIndex() {
            return m_currentSelectedItem;
        }
    }
    
    
    /**
     * Returns a copy of the scene whose string fields are filled from ManualCaptureUI, which
     * formats the numeric progress values. Focus becomes "AUTO" for -1 and "MF" for any other
     * value. If ManualCaptureUI is missing, the copy comes back without these strings filled in; a
     * null input or an exception thrown before the copy is made yields null.
     */
    private CustomScene fillPropName(CustomScene srcCustomScene) {
        CustomScene CustomSceneRet = null;
        
        try {
            if (srcCustomScene == null) {
                LOG.W(TAG, "fillPropName() -  srcCustomScene is null");
            } else {
                ManualCaptureUI manualCaptureUI = getCameraActivity().getComponentManager().getComponent(ManualCaptureUI.class);
                CustomSceneRet = new CustomScene(srcCustomScene);
                if(manualCaptureUI!=null) {
                    CustomSceneRet.strProgress_WhiteBalance = manualCaptureUI.getWBString(CustomSceneRet.nProgress_WhiteBalance);
                    CustomSceneRet.strProgress_Exposure = manualCaptureUI.getEVString(CustomSceneRet.nProgress_Exposure);
                    CustomSceneRet.strProgress_ISO = manualCaptureUI.getISOString(CustomSceneRet.nProgress_ISO);
                    CustomSceneRet.strProgress_Shutter = manualCaptureUI.getShutterSpeedString(CustomSceneRet.nProgress_Shutter);
                    if (CustomSceneRet.nProgress_Focus == -1) {
                        CustomSceneRet.strProgress_Focus = "AUTO";
                    } else {
                        CustomSceneRet.strProgress_Focus = "MF";
                    }
                } else {
                    LOG.W(TAG, "fillPropName() -  manualModeInterface is null");
                }
            }
        } catch (Exception e) {
            LOG.E(TAG, "fillPropName() -  exception" + e);
        }
        
        return CustomSceneRet;
    }
    
    /**
     * Builds the second-line summary from the named copy. Each setting of -1 is left out and
     * present parts are joined with ", ". EV is shown only when ISO or shutter is -1. Example: WB
     * -1, EV 2, ISO -1, shutter 5, focus -1 gives "EV <ev>, <shutter>s". Returns null when the
     * input is null or naming fails.
     */
    private String preparePropsStatus(CustomScene srcCustomScene) {
        String strProps = null;
        
        try {
            if(srcCustomScene == null) {
                LOG.W(TAG, "preparePropsStatus() -  srcCustomScene is null");
            } else {
                CustomScene customSceneWithName = fillPropName(srcCustomScene);
                if(customSceneWithName == null) {
                    LOG.W(TAG, "preparePropsStatus() -  customSceneWithName is null");
                } else  {
                    if (customSceneWithName.nProgress_WhiteBalance != -1) {
                        strProps = "WB " + customSceneWithName.strProgress_WhiteBalance;
                    } else {
                        strProps = "";
                    }
                    
                    if ((customSceneWithName.nProgress_ISO == -1 || customSceneWithName.nProgress_Shutter == -1) && (customSceneWithName.nProgress_Exposure != -1)) {
                        // A comma is added only when earlier parts were already written.
                        if(strProps != "")
                            strProps = strProps + ", ";
                        strProps = strProps + "EV " + customSceneWithName.strProgress_Exposure;
                    }
                    if (customSceneWithName.nProgress_ISO != -1) {
                        if(strProps != "")
                            strProps = strProps + ", ";                    
                        strProps = strProps + "ISO " + customSceneWithName.strProgress_ISO;
                    }
                    if (customSceneWithName.nProgress_Shutter != -1) {
                        if(strProps != "")
                            strProps = strProps + ", ";                    
                        strProps = strProps + customSceneWithName.strProgress_Shutter + "s";
                    }
                    if (customSceneWithName.nProgress_Focus != -1) {
                        if(strProps != "")
                            strProps = strProps + ", ";                    
                        strProps = strProps + customSceneWithName.strProgress_Focus;
                    }
                }
            }
        } catch (Exception e) {
            LOG.E(TAG, "preparePropsStatus() -  exception" + e);
        }
        
        return strProps;
    }
}
