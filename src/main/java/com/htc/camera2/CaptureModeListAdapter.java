/*
 * Adapter that feeds capture modes to a ListView, either one mode per row or mColums modes per
 * row, where the multi-column layout has a left and a right slot. getCount turns the mode count
 * into a row count, and getItem and getItemId map a row to its first mode. getView inflates a row
 * layout only when no recycled view is given, caches its child views as an ItemViewInfo array in
 * the view's tag, and then binds mode data on every call. Each background image carries its list
 * index as a tag, which its click handler passes to OnImageClickedListener. Rows are bound only
 * while the screen orientation matches the one recorded at construction.
 */
package com.htc.camera2;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class CaptureModeListAdapter extends BaseAdapter {
    private Activity mActivity;
    private List<CaptureModeObj> mCaptureModeList;
    /**
     * Called from every background-image click handler with no null check, so it must be set
     * before any row can be clicked.
     */
    OnImageClickedListener mImageViewClickedListener = null;
    /**
     * Orientation at construction time; getView compares it with the current orientation and binds
     * nothing when they differ.
     */
    private final int mOrientation;
    /**
     * Modes per row; the multi-column path of getView fills only array slots 0 and 1, matching the
     * left and right halves of the row layout.
     */
    private final int mColums;

    public CaptureModeListAdapter(Activity act, List<CaptureModeObj> captureModeList, OnImageClickedListener l,
            int colums) {
        mActivity = act;
        mCaptureModeList = captureModeList;
        mOrientation = act.getResources().getConfiguration().orientation;
        mColums = colums;
        mImageViewClickedListener = l;
    }

    // ImageView click listener
    public interface OnImageClickedListener {
        /**
         * Receives an index into the whole mode list, not a row number: row 1 of a two-column list
         * reports 2 for its left slot and 3 for its right slot.
         */
        void onImageClicked(int position);
    }

    @Override
    public int getCount() {
        int cnt = 0;

        // Rows are the ceiling of size / mColums, e.g. 5 modes in 2 columns give 5 / 2 = 2 plus
        // one row for the remainder, so 3; an empty list gives 0.
        if (mColums == 1) {
            cnt = mCaptureModeList.size();
        } else {
            cnt = mCaptureModeList.size() / mColums;
            cnt = (mCaptureModeList.size() % mColums) > 0 ? cnt + 1 : cnt;
        }

        return cnt;
    }

    @Override
    public Object getItem(int position) {
        // A multi-column row is represented by its first (left) mode, e.g. row 2 with 2 columns
        // returns the mode at index 4.
        if (mColums == 1) {
            return mCaptureModeList.get(position);
        } else {
            return mCaptureModeList.get(position * mColums);
        }
    }

    @Override
    public long getItemId(int position) {

        // The id is the hashCode of the same mode getItem returns for the row, so it is only as
        // distinct as those hash codes.
        if (mColums == 1) {
            return mCaptureModeList.get(position).hashCode();
        } else {
            return mCaptureModeList.get(position * mColums).hashCode();
        }
    }

    /**
     * Holds the views of one slot in a row; getView stores an array of these, one per slot, as the
     * row view's tag so recycled rows skip the findViewById lookups.
     */
    public class ItemViewInfo {
        public ImageView m_ColorIcon;
        public TextView modeName;
        public TextView modeDescription;
        public ImageView modeBackgroundImg;
        public ImageView modeShadowBackgroundImg;

        final CaptureModeListAdapter adapter;

        protected ItemViewInfo(CaptureModeListAdapter adapter) {
            this.adapter = adapter;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LOG.V("skkk", "getView --- " + position + " convertView = ?" + (convertView == null));

        ItemViewInfo[] itemViewInfo;

        // When the orientation changed since construction, a plain empty View is created, or the
        // recycled view is handed back unchanged, and no mode data is bound.
        if (mOrientation != mActivity.getResources().getConfiguration().orientation) {
            LOG.W("skkk", "getView() - Different orientation, expected orientation : " + mOrientation);
            if (convertView == null) {
                convertView = new View(mActivity);
            }
        } else {

            // Views are looked up and styled only for a freshly inflated row; recycled rows only
            // get the binding step further down.
            if (convertView == null) {
                itemViewInfo = new ItemViewInfo[mColums];
                // inflate the view
                LayoutInflater layoutInflater = mActivity.getLayoutInflater();
                convertView = layoutInflater.inflate(R.layout.hidden_capture_mode_list_item, null);

                if (mColums == 1) {
                    itemViewInfo[0] = new ItemViewInfo(this);
                    itemViewInfo[0].m_ColorIcon = (ImageView) convertView.findViewById(R.id.capture_mode_icon);
                    itemViewInfo[0].modeBackgroundImg = (ImageView) convertView.findViewById(R.id.mode_background);
                    // The handler reads the index from the clicked view's tag rather than
                    // capturing position, so a recycled row reports whatever index the binding
                    // step last stored.
                    itemViewInfo[0].modeBackgroundImg.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mImageViewClickedListener.onImageClicked((Integer) v.getTag());
                        }
                    });
                    itemViewInfo[0].modeBackgroundImg.setTag(position);
                    itemViewInfo[0].modeName = (TextView) convertView.findViewById(R.id.capture_mode_name);
                    itemViewInfo[0].modeDescription = (TextView) convertView
                            .findViewById(R.id.capture_mode_description);
                    itemViewInfo[0].modeName.setTextAppearance(mActivity, R.style.title_small);
                    itemViewInfo[0].modeDescription.setTextAppearance(mActivity, R.style.caption);
                    // After the caption style is applied, the name's bottom padding is grown by
                    // the description's text size plus two dimension resources, giving room for
                    // the description line.
                    int paddingAdjust = (int) (itemViewInfo[0].modeDescription.getTextSize()
                            + mActivity.getResources().getDimension(R.dimen.capture_mode_list_name_extra_space)
                            + mActivity.getResources().getDimension(R.dimen.capture_mode_list_description_margin_top));
                    itemViewInfo[0].modeName.setPaddingRelative(
                            itemViewInfo[0].modeName.getPaddingStart(),
                            itemViewInfo[0].modeName.getPaddingTop(),
                            itemViewInfo[0].modeName.getPaddingEnd(), itemViewInfo[0].modeName
                                    .getPaddingBottom() + paddingAdjust);

                } else {

                    itemViewInfo[0] = new ItemViewInfo(this);
                    itemViewInfo[0].m_ColorIcon = (ImageView) convertView.findViewById(R.id.capture_mode_icon_left);

                    itemViewInfo[0].modeBackgroundImg = (ImageView) convertView
                            .findViewById(R.id.mode_background_left);
                    itemViewInfo[0].modeShadowBackgroundImg = (ImageView) convertView
                            .findViewById(R.id.mode_shadow_background_left);
                    itemViewInfo[0].modeName = (TextView) convertView.findViewById(R.id.capture_mode_name_left);
                    itemViewInfo[0].modeDescription = (TextView) convertView
                            .findViewById(R.id.capture_mode_description_left);
                    itemViewInfo[0].modeName.setTextAppearance(mActivity, R.style.title_small);
                    itemViewInfo[0].modeDescription.setTextAppearance(mActivity, R.style.caption);
                    int paddingAdjust = (int)(itemViewInfo[0].modeDescription.getTextSize() + mActivity.getResources().getDimension(R.dimen.capture_mode_list_name_extra_space) +
                                                mActivity.getResources().getDimension(R.dimen.capture_mode_list_description_margin_top));
                    itemViewInfo[0].modeName.setPaddingRelative(
                                            itemViewInfo[0].modeName.getPaddingStart(),
                                            itemViewInfo[0].modeName.getPaddingTop(),
                                            itemViewInfo[0].modeName.getPaddingEnd(),
                                            itemViewInfo[0].modeName.getPaddingBottom() + paddingAdjust);

                    itemViewInfo[0].modeBackgroundImg.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mImageViewClickedListener.onImageClicked((Integer) v.getTag());
                        }
                    });
                    // Left slot of row n holds index n * mColums, e.g. row 3 with 2 columns is
                    // index 6.
                    itemViewInfo[0].modeBackgroundImg.setTag(position * mColums);

                    //adjust relativelayout size
                    CaptureModeObj modeObj = mCaptureModeList.get(0);
                    Drawable lefBgDrawable = mActivity.getDrawable(modeObj.getBackgroundImageId());
                    RelativeLayout leftSpaceRelativeLayout = (RelativeLayout) convertView
                            .findViewById(R.id.left_space_relative_layout);
                    ViewGroup.LayoutParams leftParam = leftSpaceRelativeLayout.getLayoutParams();
                    leftParam.width = lefBgDrawable.getIntrinsicWidth();
                    leftSpaceRelativeLayout.setLayoutParams(leftParam);


                    itemViewInfo[1] = new ItemViewInfo(this);
                    itemViewInfo[1].m_ColorIcon = (ImageView) convertView.findViewById(R.id.capture_mode_icon_right);
                    itemViewInfo[1].modeBackgroundImg = (ImageView) convertView
                            .findViewById(R.id.mode_background_right);
                    itemViewInfo[1].modeShadowBackgroundImg = (ImageView) convertView
                            .findViewById(R.id.mode_shadow_background_right);
                    itemViewInfo[1].modeName = (TextView) convertView.findViewById(R.id.capture_mode_name_right);
                    itemViewInfo[1].modeDescription = (TextView) convertView
                            .findViewById(R.id.capture_mode_description_right);
                    itemViewInfo[1].modeName.setTextAppearance(mActivity, R.style.title_small);
                    itemViewInfo[1].modeDescription.setTextAppearance(mActivity, R.style.caption);
                    // The right slot reuses the left slot's paddingAdjust because both
                    // descriptions get the same caption style.
                    itemViewInfo[1].modeName.setPaddingRelative(
                            itemViewInfo[1].modeName.getPaddingStart(),
                            itemViewInfo[1].modeName.getPaddingTop(),
                            itemViewInfo[1].modeName.getPaddingEnd(),
                            itemViewInfo[1].modeName.getPaddingBottom() + paddingAdjust);

                    itemViewInfo[1].modeBackgroundImg.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mImageViewClickedListener.onImageClicked((Integer) v.getTag());
                        }
                    });
                    // Right slot holds the next index after the left one, e.g. row 3 with 2
                    // columns is index 7.
                    itemViewInfo[1].modeBackgroundImg.setTag(position * mColums + 1);

                    //adjust relativelayout size
                    RelativeLayout rightSpaceRelativeLayout = (RelativeLayout) convertView
                            .findViewById(R.id.right_space_relative_layout);
                    ViewGroup.LayoutParams rightParam = rightSpaceRelativeLayout.getLayoutParams();
                    rightParam.width = lefBgDrawable.getIntrinsicWidth();
                    rightSpaceRelativeLayout.setLayoutParams(rightParam);
                }
                // Stored so a later call with this view as convertView can take the cached slots
                // back from the tag.
                convertView.setTag(itemViewInfo);
            } else {
                LOG.E("skkk", "convertView != null");
                // A recycled row brings back the ItemViewInfo array cached when it was inflated.
                itemViewInfo = (ItemViewInfo[]) convertView.getTag();
            }
            LOG.V("skkk", "getView --- " + position + " !!! , mColums=" + mColums + " ,captureListSize="
                    + mCaptureModeList.size());
            CaptureModeObj modeObj;
            if (mColums == 1) {
                modeObj = mCaptureModeList.get(position);
                // The tag is reset on every bind so a recycled row's click reports this row's
                // index, not that of the row it first showed.
                itemViewInfo[0].modeBackgroundImg.setTag(position);
                itemViewInfo[0].modeBackgroundImg.setImageResource(modeObj.getBackgroundImageId());
                itemViewInfo[0].m_ColorIcon.setImageResource(modeObj.getSmallIconId());
                itemViewInfo[0].modeName.setText(modeObj.getDisplayName());
                itemViewInfo[0].modeDescription.setText(modeObj.getDescription());

            } else {

                // For row 2 with 2 columns the left mode is index 4 and the right one index 5.
                int pos_left = position * mColums;
                // Any row below getCount always has a left mode; this guards positions beyond the
                // last row.
                if (pos_left <= mCaptureModeList.size() - 1) {
                    modeObj = mCaptureModeList.get(pos_left);
                    itemViewInfo[0].modeBackgroundImg.setTag(pos_left);
                    itemViewInfo[0].modeBackgroundImg.setImageDrawable(mActivity.getDrawable(modeObj
                            .getBackgroundImageId()));
                    itemViewInfo[0].m_ColorIcon.setImageResource(modeObj.getSmallIconId());
                    itemViewInfo[0].modeName.setText(modeObj.getDisplayName());
                    itemViewInfo[0].modeDescription.setText(modeObj.getDescription());

                    // The right slot is filled only when a mode follows the left one, so the last
                    // row of an odd-sized list shows just one mode.
                    if (pos_left + 1 <= mCaptureModeList.size() - 1) {
                        modeObj = mCaptureModeList.get(pos_left + 1);
                        if (modeObj != null) {
                            itemViewInfo[1].modeBackgroundImg.setTag(pos_left + 1);
                            itemViewInfo[1].modeBackgroundImg.setImageDrawable(mActivity.getDrawable(modeObj
                                    .getBackgroundImageId()));
                            // Visibility is restored explicitly because a recycled view may come
                            // from a last row whose right slot was hidden.
                            itemViewInfo[1].modeBackgroundImg.setVisibility(View.VISIBLE);
                            itemViewInfo[1].modeShadowBackgroundImg.setVisibility(View.VISIBLE);
                            itemViewInfo[1].m_ColorIcon.setImageResource(modeObj.getSmallIconId());
                            itemViewInfo[1].m_ColorIcon.setVisibility(View.VISIBLE);
                            itemViewInfo[1].modeName.setText(modeObj.getDisplayName());
                            itemViewInfo[1].modeDescription.setText(modeObj.getDescription());

                        }

                    } else {
                        // INVISIBLE keeps the right slot's space so the left mode stays the same
                        // size, and the texts are cleared so a recycled row shows none of its
                        // previous right mode.
                        itemViewInfo[1].modeBackgroundImg.setVisibility(View.INVISIBLE);
                        itemViewInfo[1].modeShadowBackgroundImg.setVisibility(View.INVISIBLE);
                        itemViewInfo[1].m_ColorIcon.setVisibility(View.INVISIBLE);
                        itemViewInfo[1].modeName.setText("");
                        itemViewInfo[1].modeDescription.setText("");
                    }

                }
            }
        }
        // Returned view is either a bound row or, after an orientation change, an unbound
        // placeholder.
        return convertView;

    }

}
