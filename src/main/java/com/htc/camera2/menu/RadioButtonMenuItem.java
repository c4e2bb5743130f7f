package com.htc.camera2.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.R;
import com.htc.camera2.widget.ColorMultiplyRenderer;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem2LineText;

/**
 * Implementation of menu item with right radio button for MenuListView.
 **/
public class RadioButtonMenuItem extends MenuItem {

    /**
     * View info for radio button menu item
     **/
    protected static class ItemViewInfo {

        /**
         * A separate holder with no expand button. Because its type differs from MenuItem's
         * holder, MenuItem.getView() never reuses these views.
         */
        public RadioButton leftRadioButton;
        public RadioButton rightRadioButton;
        public HtcListItem2LineText textViews;
    }

    /**
     * Initialize new instance.
     *
     * @param context Context application context.
     **/
    public RadioButtonMenuItem(HTCCamera context) {
        super(context);
    }

    /**
     * Initialize new instance.
     *
     * @param context      Context application context.
     * @param titleResId   Title resource ID.
     **/
    public RadioButtonMenuItem(HTCCamera context, int titleResId) {
        // Summary 0 means no summary line, and the ID is 0.
        super(context, titleResId, 0);
    }

    public RadioButtonMenuItem(HTCCamera context, String title) {
        super(context, title, 0);
    }

    @Override
    protected View getViewOverride(Context context, LayoutInflater inflater, int groupLevel, View convertView) {
        // get view info
        ItemViewInfo viewInfo;
        // A recycled view must have been built by this method; its tag is cast to this class's
        // ItemViewInfo without a check.
        if (convertView == null) { // view初始化
            convertView = inflater.inflate(R.layout.specific_common_menu_item_layout_end_of_radio_button, null);
            viewInfo = new ItemViewInfo();
            ((HtcListItem) convertView.findViewById(R.id.htcListItem)).setLastComponentAlign(true); // 表示一个item最后的东西
            viewInfo.leftRadioButton = (RadioButton) convertView.findViewById(R.id.leftRadioButton);
            viewInfo.textViews = (HtcListItem2LineText) convertView.findViewById(R.id.textViews);
            viewInfo.rightRadioButton = (RadioButton) convertView.findViewById(R.id.rightRadioButton);
            convertView.setTag(viewInfo);
        } else {
            viewInfo = (ItemViewInfo) convertView.getTag();
        }
        // setup right radio button
        if (viewInfo.rightRadioButton != null) { // 设置是否选中
            viewInfo.rightRadioButton.setVisibility(View.VISIBLE);
            viewInfo.rightRadioButton.setChecked(this.isChecked());
            // Non-clickable so the button does not take the tap; its state only follows
            // isChecked().
            viewInfo.rightRadioButton.setClickable(false);
            viewInfo.rightRadioButton.setButtonTintList(ColorMultiplyRenderer.getAndroidWidgetThemeColor(context));
        }
        // setup left radio button
        if (viewInfo.leftRadioButton != null) // 没有设置隐藏
            viewInfo.leftRadioButton.setButtonTintList(ColorMultiplyRenderer.getAndroidWidgetThemeColor(context));
        // setup text style
        viewInfo.textViews.setPrimaryTextStyle(R.style.darklist_primary_m);
        viewInfo.textViews.setSecondaryTextStyle(R.style.darklist_secondary_m);
        // setup text
        this.setText(viewInfo.textViews, this.getTitle(), this.getSummary());
        // setup background 设置样式
        this.setBackgroundForView(convertView, groupLevel);
        // setup padding
        ((HtcListItem) convertView).setLeftIndent(groupLevel > 1); // 缩进设置
        // return
        return convertView;
    }


    @Override
    public boolean isCustomView() {
        return true;
    }

}
