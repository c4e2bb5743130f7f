package com.htc.camera2.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.R;
import com.htc.camera2.widget.ColorMultiplyRenderer;
import com.htc.camera2.widget.ItemBase;
import com.htc.lib1.cc.widget.HtcIndicatorButton;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem2LineText;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of menu item for MenuListView.
 */
public class MenuItem extends ItemBase {

    // MenuItem view info
    protected static class ItemViewInfo {
        /** View for expand indicator */
        public HtcIndicatorButton expandButton;
        /** View for left-side radio button */
        public RadioButton leftRadioButton;
        /** Views for text */
        public HtcListItem2LineText textViews;
    }

    // Private
    private Object m_Background;
    /**
     * Holds either an Integer drawable resource ID or a Drawable. Anything else, including null,
     * falls back to the group-level default in setBackgroundForView().
     */
    private boolean m_IsChecked;
    private boolean m_IsGlobal;
    private MenuItem[] m_Items;
    MenuListView m_MenuListView;
    private MenuItem m_Parent;
    private boolean m_IsSelectable = true;
    /**
     * Subset of m_Items that are currently visible, kept in m_Items order. MenuListView indexes it
     * by child position, so it must match what the adapter shows. It is rebuilt only by
     * updateVisibleItems().
     */
    private final ArrayList<MenuItem> m_VisibleItems = new ArrayList<MenuItem>();
    /**
     * Either an Integer string resource ID or a String. Any other object is shown through
     * toString(). An ID of 0 or less, an empty string or null hides the summary line.
     */
    private Object m_Summary;

    /**
     * Initialize new instance.
     *
     * @param context
     *            Context application context.
     */
    public MenuItem(HTCCamera context) {
        super(context);
    }

    /**
     * Initialize new instance.
     *
     * @param context
     *            Context application context.
     * @param titleResId
     *            Title resource ID.
     * @param summaryResId
     *            Summary resource ID.
     * @param id
     *            Item ID.
     */
    public MenuItem(HTCCamera context, int titleResId, int summaryResId, int id) {
        super(context);
        this.setId(id);
        this.setTitle(titleResId);
        // Stored boxed, so setText() takes the resource-ID branch. Passing 0 means no summary
        // line.
        this.m_Summary = summaryResId;
    }

    /**
     * Initialize new instance.
     *
     * @param context
     *            Context application context.
     * @param title
     *            Title text.
     * @param summaryResId
     *            Summary resource ID.
     */
    public MenuItem(HTCCamera context, String title, int summaryResId) {
        super(context);
        this.setTitle(title);
        this.m_Summary = summaryResId;
    }

    /**
     * Initialize new instance.
     *
     * @param context
     *            application context.
     * @param titleResId
     *            Title resource ID.
     * @param summaryResId
     *            Summary resource ID.
     */
    public MenuItem(HTCCamera context, int titleResId, int summaryResId) {
        // Item ID defaults to 0.
        this(context, titleResId, summaryResId, 0);
    }

    /**
     * Collapse all sub-items.
     */
    public final void collapse() {
        // Expansion state is owned by MenuListView, so this does nothing until the item is
        // attached to a list.
        if (this.m_MenuListView != null)
            this.m_MenuListView.collapseItem(this);
    }

    /**
     * Expand sub-items.
     */
    public final void expand() {
        if (this.m_MenuListView != null)
            this.m_MenuListView.expandItem(this);
    }

    /**
     * Get sub-item list.
     */
    public final MenuItem[] getItems() {
        return this.m_Items;
    }

    /**
     * Get summary text or summary text resource ID.
     */
    public final Object getSummary() {
        return this.m_Summary;
    }

    /**
     * Get view.
     *
     * @param inflater
     *            {@link LayoutInflater} instance.
     * @param convertView
     *            Base view can be reused.
     * @return Generated view or <b>convertView</b>.
     */
    protected final View getView(LayoutInflater inflater, View convertView) {
        // get view info
        ItemViewInfo viewInfo = null;
        // Only views tagged with this class's ItemViewInfo are reused. Views built by
        // RadioButtonMenuItem carry a different holder type, so they are dropped and a fresh view
        // is inflated.
        if (convertView != null) {
            Object viewTag = convertView.getTag();
            if (viewTag instanceof ItemViewInfo)
                viewInfo = (ItemViewInfo) viewTag;
            else
                convertView = null;
        }
        if (convertView == null) {
            // The holder tag set below is what lets the next call reuse this view.
            convertView = inflater.inflate(R.layout.specific_common_menu_item_layout_end_of_indicator_button, null);
            viewInfo = new ItemViewInfo();
            ((HtcListItem) convertView.findViewById(R.id.htcListItem)).setLastComponentAlign(true);
            viewInfo.leftRadioButton = (RadioButton) convertView.findViewById(R.id.leftRadioButton);
            viewInfo.textViews = (HtcListItem2LineText) convertView.findViewById(R.id.textViews);
            viewInfo.expandButton = (HtcIndicatorButton) convertView.findViewById(R.id.htc_expandable_indicator);
            convertView.setTag(viewInfo);
        }
        // setup text style
        viewInfo.textViews.setPrimaryTextStyle(R.style.darklist_primary_m);
        viewInfo.textViews.setSecondaryTextStyle(R.style.darklist_secondary_m);
        // setup radio button
        if (viewInfo.leftRadioButton != null)
            viewInfo.leftRadioButton.setButtonTintList(ColorMultiplyRenderer.getAndroidWidgetThemeColor(this.getContext()));
        // return
        return convertView;
    }

    /**
     * Adapter entry point. It always goes through the overridable getViewOverride(), so subclasses
     * can replace the whole layout.
     */
    final View getView(Context context, LayoutInflater inflater, int groupLevel, View convertView) {
        return this.getViewOverride(context, inflater, groupLevel, convertView);
    }

    private View getViewDefault(Context context, LayoutInflater inflater, int groupLevel, View convertView) {
        // get view
        View view = this.getView(inflater, convertView);
        // get view info
        ItemViewInfo viewInfo = (ItemViewInfo) view.getTag();
        // setup radio button
        if (viewInfo.leftRadioButton != null) {
            // Plain items never show the left radio button.
            viewInfo.leftRadioButton.setVisibility(View.GONE);
            viewInfo.leftRadioButton.setClickable(false);
        }
        // setup background
        this.setBackgroundForView(view, groupLevel);
        // setup text
        this.setText(viewInfo.textViews, this.getTitle(), this.m_Summary);
        // setup state
        this.setEnabled(view, this.isEnabled());
        // setup multiple lines summary
        if (!isSingleLine()) {
            viewInfo.textViews.setSecondaryTextSingleLine(false);
        }
        // setup expand button
        if (this.m_VisibleItems.size() == 0) {
            // hide expand button
            if (viewInfo.expandButton != null)
                viewInfo.expandButton.setVisibility(View.GONE);
        } else {
            // show expand button
            if (viewInfo.expandButton != null) {
                viewInfo.expandButton.setVisibility(View.VISIBLE);
                // setup expand button indicator
                if (this.isEnabled())
                    viewInfo.expandButton.setAlpha(1.0f);
                else
                    viewInfo.expandButton.setAlpha(0.3f);
            }
        }
        // return
        return view;
    }

    /**
     * Called by {@link MenuAdapter} to get view for menu list view.
     *
     * @param context
     *            Context.
     * @param inflater
     *            {@link LayoutInflater} instance.
     * @param groupLevel
     *            Group-level of this item.
     * @param convertView
     *            View can be reued.
     * @return Generated view or <b>convertView</b>.
     */
    protected View getViewOverride(Context context, LayoutInflater inflater, int groupLevel, View convertView) {
        return this.getViewDefault(context, inflater, groupLevel, convertView);
    }

    /**
     * Get visible sub-items.
     *
     * @return Sub-item list.
     */
    List<MenuItem> getVisibleItems() {
        // Returns the live list, not a copy.
        return this.m_VisibleItems;
    }

    /**
     * Check whether one or more visible sub-items.
     *
     * @return True if there are one or more visible sub-items, else False.
     */
    public final boolean hasVisibleItems() {
        return this.m_VisibleItems.size() > 0;
    }

    /**
     * Get the item holding this item as a sub-item, or null.
     */
    public final MenuItem getParent() {
        return this.m_Parent;
    }

    /**
     * Check item is checked.
     */
    public final boolean isChecked() {
        return this.m_IsChecked;
    }

    /**
     * Check whether use customized view or not.
     *
     * @return True if using customized view, otherwise using default view.
     */
    public boolean isCustomView() {
        return false;
    }

    /**
     * Check whether this is the expanded item of {@link MenuListView} or not.
     *
     * @return True if this is the expanded item, otherwise False.
     */
    public final boolean isExpanded() {
        // A detached item never reports itself as expanded.
        if (this.m_MenuListView != null)
            return this.m_MenuListView.getExpandedItem() == this;
        return false;
    }

    /**
     * Check if this item is global settings.
     */
    public boolean isGlobalSettings() {
        return m_IsGlobal;
    }

    /**
     * Check whether user can select this item or not.
     *
     * @return True if this item is selectable, otherwise False.
     */
    public final boolean isSelectable() {
        // Both the selectable flag and the enabled state must be true.
        return this.m_IsSelectable && this.isEnabled();
    }

    /**
     * Notify items changed event for parent <b>MenuListView</b>.
     */
    protected final void notifyItemsChanged() {
        // Notifications are dropped while the item has no owning list.
        if (this.m_MenuListView != null)
            this.m_MenuListView.notifyItemsChanged();
    }

    /**
     * Notify item content clicked event for parent <b>MenuListView</b>.
     */
    protected final void notifyItemContentClicked() {
        if (this.m_MenuListView != null)
            this.m_MenuListView.onMenuItemContentClicked(this);
    }

    /**
     * Notify items invalidated event for parent <b>MenuListView</b>.
     */
    protected final void notifyItemsInvalidated() {
        if (this.m_MenuListView != null)
            this.m_MenuListView.notifyItemsInvalidated();
    }

    /**
     * Called when user clicked this item.
     *
     * @return True if this event has been handled, otherwise False.
     */
    protected boolean onClicked() {
        return false;
    }

    /**
     * Hidden items have no row on screen, so only visible items invalidate. This runs before the
     * base call.
     */
    @Override
    protected void onEnabledChanged(boolean enabled) {
        // invalidate items
        if (this.isVisible())
            this.notifyItemsInvalidated();
        // call base method
        super.onEnabledChanged(enabled);
    }

    @Override
    protected void onTitleResourceChanged(int value) {
        // Title changes invalidate whether or not the item is visible.
        this.notifyItemsInvalidated();
        super.onTitleResourceChanged(value);
    }

    @Override
    protected void onTitleStringChanged(CharSequence value) {
        this.notifyItemsInvalidated();
        super.onTitleStringChanged(value);
    }

    /**
     * Order matters. The parent first rebuilds its own visible list, then the content is refreshed
     * if the item became visible, then the list is notified. The parent rebuild keeps its list
     * current even when the owning list is inside beginUpdate()/endUpdate() and skips its own
     * recursive rebuild.
     */
    @Override
    protected void onVisibilityChanged(boolean visible) {
        if (this.m_Parent != null)
            this.m_Parent.updateVisibleItems(false);
        if (visible)
            this.updateContent();
        this.notifyItemsChanged();
        super.onVisibilityChanged(visible);
    }

    /**
     * Setup background drawable from either resource ID, Drawable instance or
     *预设样式.
     *
     * @param view
     *            View to setup.
     * @param groupLevel
     *            View group level.
     */
    public void setBackgroundForView(View view, int groupLevel) {
        // Precedence is explicit resource ID, then Drawable, then group level 2 gets the child
        // selector. Every other level is transparent.
        if (this.m_Background instanceof Integer)
            view.setBackgroundResource((Integer) this.m_Background);
        else if (this.m_Background instanceof Drawable)
            view.setBackground((Drawable) this.m_Background);
        else if (groupLevel == 2)
            view.setBackgroundResource(R.drawable.child_view_selector);
        else
            view.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Set whether item checked or not.
     */
    public void setChecked(boolean checked) {
        // Unchanged values return early to avoid redundant invalidations.
        if (this.m_IsChecked == checked)
            return;
        this.m_IsChecked = checked;
        if (this.isVisible())
            this.notifyItemsInvalidated();
    }

    /**
     * Recursively setup enabling state to specific view and all its children.
     *
     * @param view
     *            View to setup.
     * @param enabled
     *            Enabling state.
     */
    protected final void setEnabled(View view, boolean enabled) {
        // Recursion covers every descendant. The iteration order has no effect.
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = viewGroup.getChildCount() - 1; i >= 0; i--)
                this.setEnabled(viewGroup.getChildAt(i), enabled);
        }
    }

    public void setIsGlobalSettings(boolean isGlobal) {
        this.m_IsGlobal = isGlobal;
    }

    protected final void setSelectable(boolean selectable) {
        this.m_IsSelectable = selectable;
    }

    /**
     * Set <b>MenuListView</b> owning this item.
     *
     * @param menuListView
     *            <b>MenuListView</b> instance.
     */
    final void setMenuListView(MenuListView menuListView) {
        // Propagates through the whole subtree so nested items can reach the list. Passing null
        // detaches the subtree.
        this.m_MenuListView = menuListView;
        if (this.m_Items != null) {
            for (int i = this.m_Items.length - 1; i >= 0; i--)
                this.m_Items[i].setMenuListView(menuListView);
        }
    }

    /**
     * Set sub-items.
     *
     * @param items
     *            Sub-items.
     */
    public void setItems(List<MenuItem> items) {
        // A null list clears the sub-items. The List is copied into a new array, so later changes
        // to the List do not affect this item.
        if (items != null) {
            MenuItem[] list = new MenuItem[items.size()];
            items.toArray(list);
            this.setItems(list);
        } else
            this.setItems((MenuItem[]) null);
    }

    /**
     * Set sub-items.
     *
     * @param items
     *            Sub-items.
     */
    public void setItems(MenuItem[] items) {
        // remove old items
        if (this.m_Items != null) {
            // Old children are detached before new ones are attached. An item present in both
            // arrays therefore ends up attached.
            for (int i = this.m_Items.length - 1; i >= 0; i--) {
                this.m_Items[i].setMenuListView(null);
                this.m_Items[i].m_Parent = null;
            }
        }
        // setup new items
        this.m_Items = items;
        if (items != null) {
            for (int i = items.length - 1; i >= 0; i--) {
                items[i].setMenuListView(this.m_MenuListView);
                items[i].m_Parent = this;
            }
        }
        // notify items changed
        this.notifyItemsChanged();
    }

    /**
     * Set summary text resource ID.
     *
     * @param resId
     *            Resource ID.
     */
    public void setSummary(int resId) {
        // A resource ID of 0 or less hides the summary. The view is invalidated even when the item
        // is hidden.
        this.m_Summary = resId;
        this.notifyItemsInvalidated();
    }

    /**
     * Set summary text.
     */
    public void setSummary(String summary) {
        this.m_Summary = summary;
        this.notifyItemsInvalidated();
    }

    /**
     * Set content to text view.
     *
     * @param view
     *            Text view to setup.
     * @param content
     *            String instance or a String resource ID.
     */
    protected final void setText(TextView view, Object content) {
        // A null view is ignored. Null content, a resource ID of 0 or less, or an empty string
        // hides the view. Any other object is shown through toString().
        if (view != null) {
            if (content == null)
                view.setVisibility(View.GONE);
            else if (content instanceof Integer) {
                int strResId = ((Integer) content).intValue();
                if (strResId > 0) {
                    view.setText(strResId);
                    view.setVisibility(View.VISIBLE);
                } else
                    view.setVisibility(View.GONE);
            } else if (content instanceof String) {
                String textString = (String) content;
                if (textString.length() > 0) {
                    view.setText(textString);
                    view.setVisibility(View.VISIBLE);
                } else
                    view.setVisibility(View.GONE);
            } else {
                view.setText(content.toString());
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Set text content to {@link HtcListItem2LineText} view.
     *
     * @param viewTexts
     *            Target {@link HtcListItem2LineText} view.
     * @param primaryTextContent
     *            Primary text content.
     * @param secondaryTextContent
     *            Secondary text content.
     */
    protected final void setText(HtcListItem2LineText viewTexts, Object primaryTextContent, Object secondaryTextContent) {
        if (viewTexts == null)
            return;
        // Secondary text is set only when the primary content is non-null.
        if (isSetPrimaryTextSuccessfully(viewTexts, primaryTextContent)) {
            setSecondaryText(viewTexts, secondaryTextContent);
        }
    }

    private boolean isSetPrimaryTextSuccessfully(HtcListItem2LineText viewTexts, Object primaryTextContent) {
        return setPrimaryText(viewTexts, primaryTextContent);
    }

    /**
     * Returns true for any non-null content, even when a non-positive ID or an empty string has
     * just hidden the whole view.
     */
    private boolean setPrimaryText(HtcListItem2LineText viewTexts, Object primaryTextContent) {
        boolean isSet = false;
        if (primaryTextContent == null) {
            viewTexts.setVisibility(View.GONE);
        } else {
            // Made visible first so a recycled view hidden on an earlier bind reappears.
            viewTexts.setVisibility(View.VISIBLE);
            if (primaryTextContent instanceof Integer) {
                int strResId = ((Integer) primaryTextContent).intValue();
                if (strResId > 0) {
                    viewTexts.setPrimaryText(strResId);
                } else {
                    viewTexts.setVisibility(View.GONE);
                }
            } else if (primaryTextContent instanceof String) {
                String textString = (String) primaryTextContent;
                if (textString.length() > 0) {
                    viewTexts.setPrimaryText(textString);
                } else {
                    viewTexts.setVisibility(View.GONE);
                }
            } else {
                viewTexts.setPrimaryText(primaryTextContent.toString());
            }
            isSet = true;
        }
        return isSet;
    }

    /**
     * Controls only the second line; the visibility of the whole view is left as setPrimaryText()
     * set it.
     */
    private void setSecondaryText(HtcListItem2LineText viewTexts, Object secondaryTextContent) {
        if (secondaryTextContent == null) {
            viewTexts.setSecondaryTextVisibility(View.GONE);
        } else {
            viewTexts.setSecondaryTextVisibility(View.VISIBLE);
            if (secondaryTextContent instanceof Integer) {
                int strResId = ((Integer) secondaryTextContent).intValue();
                if (strResId > 0) {
                    viewTexts.setSecondaryText(strResId);
                } else {
                    viewTexts.setSecondaryTextVisibility(View.GONE);
                }
            } else if (secondaryTextContent instanceof String) {
                String textString = (String) secondaryTextContent;
                if (textString.length() > 0) {
                    viewTexts.setSecondaryText(textString);
                } else {
                    viewTexts.setSecondaryTextVisibility(View.GONE);
                }
            } else {
                viewTexts.setSecondaryText(secondaryTextContent.toString());
            }
        }
    }

    /**
     * Update display content and all visible sub-items.
     * <p>
     * This default implementation will update all visible sub-items.
     * </p>
     */
    public void updateContent() {
        // Refreshes visible sub-items depth-first, last to first. Hidden sub-items are not
        // refreshed.
        for (int i = this.m_VisibleItems.size() - 1; i >= 0; i--)
            this.m_VisibleItems.get(i).updateContent();
    }

    /**
     * Update all visible sub-items.
     *
     * @param recursive
     *            True to also update all visible sub-items of current visible
     *            sub-items.
     */
    final void updateVisibleItems(boolean recursive) {
        // Rebuilt in m_Items order so that indices match child positions. Recursion descends only
        // into visible items, so the lists of hidden items keep their old contents.
        this.m_VisibleItems.clear();
        if (this.m_Items != null) {
            MenuItem visibleItem;
            for (int i = 0; i < this.m_Items.length; i++) {
                visibleItem = this.m_Items[i];
                if (visibleItem.isVisible()) {
                    this.m_VisibleItems.add(visibleItem);
                    if (recursive)
                        visibleItem.updateVisibleItems(recursive);
                }
            }
        }
    }

    public MenuListView getMenuListView() {
        return m_MenuListView;
    }

}
