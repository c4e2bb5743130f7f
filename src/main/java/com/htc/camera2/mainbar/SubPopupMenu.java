/*
 * Builds and lays out the third-level option strip for a menu button whose info is of type
 * Resolution or Timer. updateOptions turns the button's drawable map into option items through
 * SubPopupMenuHelper and sorts them with the helper's comparator. It then derives the gap between
 * options from their average icon size and the screen width, and wraps the options in separator
 * items before passing them to setItems. The cached gap sizes are shared with setCurrentRotation,
 * which resizes the inner separators when the orientation changes.
 */
package com.htc.camera2.mainbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.htc.camera2.Duration;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.R;
import com.htc.camera2.Resolution;
import com.htc.camera2.rotate.UIRotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubPopupMenu extends ScrollMenuListView {

    private final Context mContext;
    private final SubPopupMenuHelper mHelper;
    private IconMenuButtonInfo mCurrentInfo;

    /**
     * Gaps between options in landscape and portrait. They stay null until calculateInternalSize
     * sets them or a getter loads the dimension resource as a fallback.
     */
    private Integer mInternalSize_L;
    private Integer mInternalSize_P;
    /**
     * Edge separator size, copied from SlidingMenuItem.M2 on first use.
     */
    private Integer mBilateralSize;

    public SubPopupMenu(Context context) {
        super(context);
        this.mContext = context;
        this.mHelper = new SubPopupMenuHelper();
    }

    public SubPopupMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        this.mHelper = new SubPopupMenuHelper();
    }

    public SubPopupMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        this.mHelper = new SubPopupMenuHelper();
    }

    public IconMenuButtonInfo.Type getCurrentType() {
        // Returns Unknown until updateOptions has accepted a legal info.
        return (mCurrentInfo == null) ? IconMenuButtonInfo.Type.Unknown : mCurrentInfo.getType();
    }

    public boolean needShowThirdMenu(IconMenuButtonInfo info) {
        // Needs at least three drawables; a null drawable map counts as zero.
        return (info != null) &&
                !info.isIllegal() &&
                (((info.getAvailableDrawables() == null) ? 0 : info.getAvailableDrawables().size()) >= 3);
    }

    public void updateOptions(HTCCamera activity, IconMenuButtonInfo info) {
        // Null or illegal info leaves the current items and mCurrentInfo unchanged.
        if ((info == null) ||
            info.isIllegal()) {
            return;
        }

        mCurrentInfo = info;
        ArrayList<SlidingMenuItem> options = buildOptions(activity, info);
        setItems(options);
    }

    private ArrayList<SlidingMenuItem> buildOptions(HTCCamera activity, IconMenuButtonInfo info) {
        // Gaps are computed before separators are inserted, because addSeparatorItem reads them.
        ArrayList<SlidingMenuItem> options = getBasicOptions(activity, info);
        Comparator comp = getComparator(info);
        // Other types get no comparator and keep the map's iteration order.
        if (comp != null) {
            Collections.sort(options, comp);
        }

        calculateInternalSize(options);

        return addSeparatorItem(activity, options);
    }

    private ArrayList<SlidingMenuItem> getBasicOptions(HTCCamera activity, IconMenuButtonInfo info) {
        ArrayList<SlidingMenuItem> options = new ArrayList<SlidingMenuItem>();

        // HashMap iteration order is unspecified, which is why buildOptions sorts afterwards.
        // Entries whose key maps to null are dropped, and types other than Resolution and Timer
        // yield an empty list.
        HashMap<String, Drawable> map = info.getAvailableDrawables();
        List list = info.getAvailableValues();
        for (Map.Entry<String, Drawable> entry : map.entrySet()) {
            if (info.getType() == IconMenuButtonInfo.Type.Resolution) {
                Resolution resolution = mHelper.getResolution(entry.getKey(), list);
                if (resolution != null) {
                    options.add(new ResolutionOptionMenuItem(activity, resolution, entry.getValue()));
                }
            } else if (info.getType() == IconMenuButtonInfo.Type.Timer) {
                Duration duration = mHelper.getDuration(entry.getKey());
                if (duration != null) {
                    options.add(new TimerOptionMenuItem(activity, duration, entry.getValue()));
                }
            }
        }

        return options;
    }

    private Comparator getComparator(IconMenuButtonInfo info) {
        Comparator comparator = null;

        if ((info != null) && !info.isIllegal()) {
            if (info.getType() == IconMenuButtonInfo.Type.Resolution) {
                comparator = mHelper.getResolutionComparator();
            } else if (info.getType() == IconMenuButtonInfo.Type.Timer) {
                comparator = mHelper.getTimerComparator();
            }
        }

        return comparator;
    }

    private void calculateInternalSize(ArrayList<SlidingMenuItem> options) {
        if ((options == null) ||
            options.isEmpty()) {
            return;
        }

        // Only IconMenuButtonItem entries add to the totals and the count.
        int totalOptionsWidth = 0;
        int totalOptionsHeight = 0;
        int optionsCount = 0;

        for (SlidingMenuItem item : options) {
            if (item instanceof IconMenuButtonItem) {
                totalOptionsWidth += ((IconMenuButtonItem)item).getImageDrawable().getIntrinsicWidth();
                totalOptionsHeight += ((IconMenuButtonItem)item).getImageDrawable().getIntrinsicHeight();
                optionsCount++;
            }
        }

        // space for six options, split over five gaps between them
        float averageOptionWidth = ((float)totalOptionsWidth) / optionsCount;
        float averageOptionHeight = ((float)totalOptionsHeight) / optionsCount;
        float expectedWidth = averageOptionWidth * 6;
        float expectedHeight = averageOptionHeight * 6;
        int windowWidth = mContext.getResources().getDisplayMetrics().widthPixels;

        // Reserves the head and tail separators on both sides.
        int availableWidth = windowWidth - (getBilateralSize() * 2);

        // Example: a screen width of 1080 and a bilateral size of 40 leave 1000 px. With a 100 px
        // average width, six options take 600 px, so the portrait gap is (1000 - 600) / 5 = 80.
        // Landscape uses the average height in place of the width.
        mInternalSize_L = (int)((availableWidth - expectedHeight)/5);
        mInternalSize_P = (int)((availableWidth - expectedWidth)/5);
    }

    private ArrayList<SlidingMenuItem> addSeparatorItem(HTCCamera activity, ArrayList<SlidingMenuItem> options) {
        if ((activity == null) ||
            (options == null) ||
            options.isEmpty()) {
            return options;
        }

        // The gap follows the rotation in effect at build time; setCurrentRotation resizes it
        // later.
        int bilateralSeparatorSize = getBilateralSize();
        int internalSeparatorSize = getInternalSize();
        // The list grows inside the loop, so size() is re-read on each pass. Trace for [A, B, C]:
        // i=0 puts H first, giving [H, A, B, C]; i=1 adds S after A and skips it; i=3 adds S after
        // B; i=5 is the last index, so E is appended, giving [H, A, S, B, S, C, E]. A single
        // option becomes [H, A, E].
        for (int i = 0; i < options.size(); i++) {
            if (i == 0) {
                SlidingMenuItem head = new SeparatorItem(activity, 0, bilateralSeparatorSize, bilateralSeparatorSize);
                // Shifts the first option to index 1, where the next pass finds it.
                options.add(0, head);
            } else if (i < (options.size() - 1)) {
                SlidingMenuItem item = options.get(i);
                // Items that are not IconMenuButtonItem get no separator after them.
                if (item instanceof IconMenuButtonItem) {
                    SlidingMenuItem internal = new SeparatorItem(activity, 0, internalSeparatorSize, internalSeparatorSize);
                    options.add(i + 1, internal);
                    item.setObservedItem(internal);

                    // Steps over the separator just inserted.
                    ++i;
                }
            } else {
                SlidingMenuItem end = new SeparatorItem(activity, 0, bilateralSeparatorSize, bilateralSeparatorSize);
                options.add(end);
                break;
            }
        }

        return options;
    }

    private int getInternalSize() {
        // Uses the cached gap for the current orientation, or the dimension resource when none was
        // computed.
        return this.getCurrentRotation().isLandscape() ? getLandscapeInternalSize() : getPortraitInternalSize();
    }

    private int getLandscapeInternalSize() {
        if (mInternalSize_L == null) {
            mInternalSize_L = mContext.getResources().getDimensionPixelSize(R.dimen.camera_capturemode_third_list_internal_separator_landscape_width);
        }
        return mInternalSize_L;
    }

    private int getPortraitInternalSize() {
        if (mInternalSize_P == null) {
            mInternalSize_P = mContext.getResources().getDimensionPixelSize(R.dimen.camera_capturemode_third_list_internal_separator_portrait_width);
        }
        return mInternalSize_P;
    }

    private int getBilateralSize() {
        if (mBilateralSize == null) {
            mBilateralSize = SlidingMenuItem.M2;
        }
        return mBilateralSize;
    }

    @Override
    public void setCurrentRotation(final UIRotation rotation) {
        // This runs before super.setCurrentRotation, so getCurrentRotation still returns the old
        // value here.
        if (rotation != getCurrentRotation()) {
            SlidingMenuItem[] items = getItems();

            if ((items != null) && (items.length > 0)) {
                ArrayList<SlidingMenuItem> list = new ArrayList<SlidingMenuItem>();

                int separatorSize;
                if (rotation.isPortrait()) {
                    separatorSize = getPortraitInternalSize();
                } else {
                    separatorSize = getLandscapeInternalSize();
                }

                for (int i = 0, len = items.length; i < len; i++) {
                    SlidingMenuItem item = items[i];

                    // The first and last items are the edge separators and keep their size. Only
                    // the inner SeparatorItem entries take the new orientation's gap.
                    if ((i > 0) &&
                        (i < (items.length - 1)) &&
                        (item instanceof SeparatorItem)) {
                        ((SeparatorItem)item).resize(separatorSize, separatorSize);
                    }

                    list.add(item);
                }

                // Passes the same item objects, now resized, back to setItems.
                setItems(list);
            }
        }

        super.setCurrentRotation(rotation);
    }
}
