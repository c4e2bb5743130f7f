/*
 * Intercepts the volume keys until the user has picked a volume-key behaviour, and pops up a
 * dialog that lets them choose it, except when FeatureConfig makes capture the default. Key down
 * consumes the key and shows the dialog only when recording and picture-taking are both Ready and
 * no action screen is open. Key up is consumed only in the busy case. The dialog is a ListView
 * with a description row followed by option rows from a string array, shown through
 * IRotateDialogManager. Picking an option writes volumeKeyControlType, marks the hint as shown and
 * hides the dialog. m_DialogHandle is non-null while a dialog is shown and is cleared on dismiss.
 */
package com.htc.camera2.component;

import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IRotateDialogManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.RecordingState;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.VolumeKeyType;
import com.htc.camera2.event.Event;
import com.htc.camera2.event.EventHandler;
import com.htc.camera2.input.KeyEventArgs;
import com.htc.camera2.widget.ColorMultiplyRenderer;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem2LineText;

import java.util.ArrayList;
import java.util.List;

public class VolumeKeyDialogHintUI extends UIComponent {

    /**
     * Reused across pop-ups; a new dialog is built only when m_DialogHandle is null.
     */
    private HtcAlertDialog m_AnswerDialog;
    private Handle m_DialogHandle;
    private DialogHintAdapter m_Adapter;
    private ListView m_DialogView;

    public VolumeKeyDialogHintUI(HTCCamera cameraActivity) {
        super("DialogHintUI", true, cameraActivity, 0);
    }

    /*
        Setup property changed callbacks here.
    */
    @Override
    protected void initializeOverride() {
        // The base initialization runs before the key handlers are attached.
        super.initializeOverride();

        setupPropertyChangedCallbacks();

        return;
    }

    /*
        Setup property changed callbacks.
    */
    private void setupPropertyChangedCallbacks() {
        HTCCamera cameraActivity = getCameraActivity();

        // Only the volume up and down keys are examined; all other key codes pass through
        // untouched.
        cameraActivity.keyDownEvent.addHandler(new EventHandler<KeyEventArgs>() {
            @Override
            public void onEventReceived(Event<KeyEventArgs> event, Object sender, KeyEventArgs e) {
                if (e.keyCode == KeyEvent.KEYCODE_VOLUME_UP || e.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    // When capture is the default volume action, the key is logged and left
                    // unhandled, so no hint is shown.
                    if(FeatureConfig.isDefaultVolumeToCapture()){
                        LOG.V(TAG,"onEventReceived(keyDownEvent) KEYCODE_VOLUM VZW sku, set as capture");
                    }else{
                        if (!getSettings().isVolumeKeyHintShown.getValue()) {
                            // The key is marked handled whether or not the dialog opens, as long
                            // as the hint has not yet been shown.
                            e.setHandled();
                            // The empty branch covers the busy case: recording or picture-taking
                            // is not Ready, or an action screen is open. The key is still
                            // consumed, but no dialog appears.
                            if (!(getCameraActivity().recordingState.getValue() == RecordingState.Ready
                                    && getCameraActivity().takingPictureState.getValue() == TakingPictureState.Ready)
                                    || getCameraActivity().isActionScreenOpen()) {
                            } else {
                                DialogHintPopUp();
                            }
                        }
                    }
                }
            }
        });
        // On key up, the event is consumed only in the busy case. When idle, key up is left
        // unhandled because key down already opened the dialog.
        cameraActivity.keyUpEvent.addHandler(new EventHandler<KeyEventArgs>() {
            @Override
            public void onEventReceived(Event<KeyEventArgs> event, Object sender, KeyEventArgs e) {
                if (e.keyCode == KeyEvent.KEYCODE_VOLUME_UP || e.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    if(FeatureConfig.isDefaultVolumeToCapture()){
                        LOG.V(TAG,"onEventReceived(keyUpEvent) KEYCODE_VOLUM VZW sku, set as capture");
                    }else if (!getSettings().isVolumeKeyHintShown.getValue()) {
                        if (!(getCameraActivity().recordingState.getValue() == RecordingState.Ready
                                && getCameraActivity().takingPictureState.getValue() == TakingPictureState.Ready)
                                || getCameraActivity().isActionScreenOpen()) {
                            e.setHandled();
                        }
                    }
                }
            }
        });
    }

    /**
     * Hides whichever dialog m_DialogHandle refers to, through the component manager's
     * IRotateDialogManager.
     */
    public void DialogHinthide() {
        IRotateDialogManager dialogManager = getCameraActivity().getComponentManager().getComponent(IRotateDialogManager.class);
        if(dialogManager != null) {
            dialogManager.hideDialog(m_DialogHandle);
        }
    }

    /**
     * Each call builds a new ListView and adapter. Position 0 holds the description string, and
     * positions 1 onward hold the entries of pref_volume_control_type_displayvalues in array
     * order.
     */
    public void DialogHintPopUp() {
        HTCCamera cameraActivity = getCameraActivity();
        int description = R.string.dialog_volume_hint_description;
        int singleOptions = R.array.pref_volume_control_type_displayvalues;
        ArrayList<String> m_Options = new ArrayList<String>();

        m_DialogView = new ListView(cameraActivity);
        m_Options.add(cameraActivity.getResources().getString(description));
        String[] options = cameraActivity.getResources().getStringArray(singleOptions);
        for (int i = 0 ; i < options.length; i++) {
            m_Options.add(options[i]);
        }

        m_Adapter = new DialogHintAdapter(cameraActivity, m_Options ,true);
        m_DialogView.setAdapter(m_Adapter);

        m_DialogView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position,
                                    long id) {
                // Records the tapped row so the next time the rows are drawn, only that row's
                // radio button is checked.
                m_Adapter.setCurrentSelected(position);
                VolumeKeyType origin = getSettings().volumeKeyControlType.getValue();
                VolumeKeyType selectType = null;
                // Positions 1, 2 and 3 map to None, Capture and Zoom. Any other position, such as
                // the description at 0, leaves selectType null. For example, tapping position 2
                // stores Capture and sets isVolumeKeyHintShown, so later key presses skip the
                // dialog.
                switch(position){
                    case 1:
                        selectType = VolumeKeyType.None;
                        break;
                    case 2:
                        selectType = VolumeKeyType.Capture;
                        break;
                    case 3:
                        selectType = VolumeKeyType.Zoom;
                        break;
                }
                if (null == selectType){
                    // Falling back to the current type means the later write leaves the setting
                    // unchanged and the hint is not marked as shown.
                    selectType = origin;
                }else{
                    getSettings().isVolumeKeyHintShown.setValue(propertyOwnerKey, true);
                }
                // The setting is written and the dialog hidden on every tap, even a tap on the
                // description row.
                getSettings().volumeKeyControlType.setValue(propertyOwnerKey, selectType);
                DialogHinthide();
            }
        });

        // Reads the divider drawable from the HtcListView style. The TypedArray is recycled
        // immediately after reading, and before the drawable is used.
        TypedArray typedArray = cameraActivity.obtainStyledAttributes(R.style.HtcListView, R.styleable.HtcListView);
        Drawable divider = typedArray.getDrawable(R.styleable.HtcListView_android_divider);
        typedArray.recycle();
        m_DialogView.setDivider(divider);

        LOG.V(TAG, "DialogHint popup");
        DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // On dismiss, the ListView is detached from the dialog's content, and the handle
                // is cleared so the next pop-up creates a new dialog.
                ViewGroup content = (ViewGroup) m_DialogView.getParent();
                if (content != null) {
                    content.removeView(m_DialogView);
                }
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

        // While a handle is still held, the earlier m_AnswerDialog is shown again instead of
        // building a new one.
        if (m_DialogHandle == null) {
            m_AnswerDialog = new HtcAlertDialog.Builder(cameraActivity)
                    .setTitle(R.string.dialog_volume_hint_title)
                    .setView(m_DialogView)
                    .create();
        }
        m_AnswerDialog.setOnShowListener(onshowListener);

        IRotateDialogManager dialogManager = getUIComponent(IRotateDialogManager.class);
        if(dialogManager != null) {
            // The returned handle is what DialogHinthide later passes to hideDialog.
            m_DialogHandle = dialogManager.showDialog(m_AnswerDialog, onDismissListener, true);
        } else {
            LOG.E(TAG, "onDeleteClicked() -  Cannot find IRotateDialogManager interface");
        }
    }

    /**
     * Supplies the dialog's rows. With a description there are two view types: the description row
     * at position 0 and radio-button rows after it.
     */
    private class DialogHintAdapter extends BaseAdapter {
        private String TAG = "DialogHintAdapter";
        private final HTCCamera m_CameraActivity;
        private List<String> m_OptionList;
        private boolean m_hasdescription;
        private int m_currentSelectedItem;

        public DialogHintAdapter(HTCCamera cameraActivity, List<String> list, boolean hasDescription) {
            m_CameraActivity = cameraActivity;
            m_OptionList = (list == null) ? new ArrayList<String>() : list;
            m_hasdescription = hasDescription;
            // The default checked row is the first option row: 1 when a description occupies 0,
            // otherwise 0. It does not reflect the current setting.
            m_currentSelectedItem = m_hasdescription ? 1 : 0;
        }

        @Override
        public int getCount() {
            return m_OptionList.size();
        }

        @Override
        public Object getItem(int position) {
            return m_OptionList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the option string's hash, so two identical strings share an id.
            return m_OptionList.get(position).hashCode();
        }

        @Override
        public int getViewTypeCount() {
            // Two view types when there is a description, otherwise one; getItemViewType stays
            // within this range.
            return 1 + (m_hasdescription ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 (description) is used only for position 0, and only when there is a
            // description; every other row is type 0.
            return (position <= 0 && m_hasdescription) ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewInfo viewinfo = null;
            // A recycled view is reused only if its tag is an ItemViewInfo. Anything else forces a
            // fresh inflate.
            if (convertView != null) {
                Object tag = convertView.getTag();
                if (tag instanceof ItemViewInfo)
                    viewinfo = (ItemViewInfo) tag;
                else
                    convertView = null;
            }

            // Option rows inflate the radio-button layout once and keep their child views in an
            // ItemViewInfo set as the tag, for reuse.
            if (getItemViewType(position) == 0) { // Value
                if (convertView == null) {
                    convertView = m_CameraActivity.getLayoutInflater().inflate(R.layout.specific_common_menu_item_layout_end_of_radio_button, null);
                    viewinfo = new ItemViewInfo();

                    HtcListItem htcListItem = (HtcListItem) convertView.findViewById(R.id.htcListItem);
                    htcListItem.setLastComponentAlign(true);

                    viewinfo.textViews = (HtcListItem2LineText) convertView.findViewById(R.id.textViews);
                    viewinfo.rightRadioButton = (RadioButton) convertView.findViewById(R.id.rightRadioButton);

                    convertView.setTag(viewinfo);
                }
                // set right radio button
                viewinfo.textViews.setPrimaryTextStyle(R.style.list_primary_m);
                viewinfo.textViews.setSecondaryTextVisibility(View.GONE);
                if(viewinfo.rightRadioButton != null){
                    viewinfo.rightRadioButton.setVisibility(View.VISIBLE);
                    viewinfo.rightRadioButton.setClickable(false);
                    viewinfo.rightRadioButton.setButtonTintList(ColorMultiplyRenderer.getAndroidWidgetThemeColor(getCameraActivity()));
                }
                // Exactly one row is checked: the one whose position equals m_currentSelectedItem.
                if (position == m_currentSelectedItem) {
                    viewinfo.rightRadioButton.setChecked(true);
                } else {
                    viewinfo.rightRadioButton.setChecked(false);
                }
                if (viewinfo.textViews != null)
                    setPrimaryText (viewinfo.textViews, m_OptionList.get(position));

            } else {	// Description
                // The description view never gets an ItemViewInfo tag, so the tag check above
                // always discards it and the layout is inflated again for each bind.
                if (convertView == null) {
                    convertView = m_CameraActivity.getLayoutInflater().inflate(R.layout.specific_description_layout, null);
                    viewinfo = new ItemViewInfo();

                    TextView text_descript = (TextView) convertView.findViewById(R.id.text_description);
                    viewinfo.description = text_descript;
                }
                viewinfo.description.setText(m_OptionList.get(position));
                viewinfo.description.setVisibility(View.VISIBLE);
            }

            setBackgroundForView (convertView);
            return convertView;
        }

        /**
         * A null title hides the text views. An Integer above 0 is treated as a string resource
         * id, and zero or less hides them. An empty String hides them. Any other object shows its
         * toString. The method returns true for every non-null title, even when the views end up
         * hidden.
         */
        private boolean setPrimaryText(HtcListItem2LineText textViews,
                                       Object primaryTitle) {
            boolean isSet = false;

            if (null == primaryTitle) {
                textViews.setVisibility(View.GONE);
            } else {
                textViews.setVisibility(View.VISIBLE);
                if (primaryTitle instanceof Integer) {
                    int id = ((Integer) primaryTitle).intValue();
                    if (id > 0) {
                        textViews.setPrimaryText(id);
                    } else {
                        textViews.setVisibility(View.GONE);
                    }
                } else if (primaryTitle instanceof String) {
                    String text = (String) primaryTitle;
                    if (text.length() > 0) {
                        textViews.setPrimaryText(text);
                    } else {
                        textViews.setVisibility(View.GONE);
                    }
                } else {
                    textViews.setPrimaryText(primaryTitle.toString());
                }
                isSet = true;
            }
            return isSet;
        }

        /**
         * Every row, whether option or description, gets the same child_view_selector background.
         */
        public void setBackgroundForView (View v) {
            v.setBackgroundResource(R.drawable.child_view_selector);
        }

        /**
         * Only stores the position; the checked marks change the next time getView binds the rows.
         */
        public void setCurrentSelected(int position)
        {
            m_currentSelectedItem = position;
        }

        /**
         * Holder kept in a row view's tag. Option rows fill textViews and rightRadioButton, and
         * description views fill only description.
         */
        protected class ItemViewInfo {
            public HtcListItem2LineText textViews;
            public RadioButton rightRadioButton;
            public TextView description;
        }
    }
}
