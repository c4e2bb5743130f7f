/*
 * Builds a sliding-menu entry that shows one icon image and an optional indicator, positioned for
 * the current UI rotation. getViewOverride first lets subclasses build their drawables through
 * createAvailableDrawables. It then takes a preloaded row layout, positions the icon and indicator
 * with resetProperty, and calls reflashItem, which shows the drawable from getImageDrawable at
 * full or half alpha depending on the enabled state. MenuIconDrawable draws a bitmap with a title
 * of up to two lines underneath it, and SubPopupMenuIconDrawable centres a bitmap in a
 * fixed-height box. Clicks reach the IconButtonClickedListener only when a subclass enables the
 * sub popup menu and supplies valid button info.
 */
package com.htc.camera2.mainbar;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.htc.camera2.CameraApplication;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.ViewUtil;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.rotate.RotateRelativeLayout;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.widget.ShadowTextRenderer;

public class IconMenuButtonItem extends SlidingMenuItem {
    // ================================================================================
    // Conversion Interface
    // ================================================================================

    /**
     * Button Clicked Listener Interface
     */
    public static interface IconButtonClickedListener {
        /**
         * Icon Button Clicked Listener
         *
         * @param info
         * @return true, if the click event was handled; otherwise, false.
         */
        public boolean onIconButtonClicked(IconMenuButtonInfo info);
    }

    // ================================================================================
    // Conversion Class
    // ================================================================================
    protected abstract class ShadowIconDrawable extends Drawable {
        /**
         * Stored by setAlpha and copied into m_Paint, so every bitmap drawn with m_Paint fades
         * with it.
         */
        protected int m_alpha = 255;
        protected Bitmap m_Icon;
        protected Paint m_Paint;
        protected BitmapFactory.Options m_Opts;
        protected float mBlurValue = 2.0f;
        protected int m_xOffset, m_yOffset;
        protected Resources m_Res;

        public ShadowIconDrawable(Resources Res) {
            super();
            m_Res = Res;
            // Anti-aliasing and bitmap filtering smooth icons that the canvas scales.
            m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG
                    | Paint.FILTER_BITMAP_FLAG);
            m_Opts = new BitmapFactory.Options();
            m_Opts.inMutable = true;
            m_xOffset = 0;
            m_yOffset = 3;
        }

        /**
         * The base version draws the bitmap at the canvas origin; both subclasses override this to
         * centre it within their bounds.
         */
        public void draw(Canvas canvas) {
            if (m_Icon != null && !m_Icon.isRecycled()) {
                canvas.save();
                canvas.drawBitmap(m_Icon, 0, 0, m_Paint);
                canvas.restore();
            }
        }

        @Override
        public int getIntrinsicHeight() {
            // -1 tells callers the drawable has no intrinsic size while no bitmap is set.
            return (m_Icon != null) ? m_Icon.getHeight() : -1;
        }

        @Override
        public int getIntrinsicWidth() {
            return (m_Icon != null) ? m_Icon.getWidth() : -1;
        }

        @Override
        public int getOpacity() {

            // Reported as translucent because the bitmaps carry alpha and setAlpha can fade them.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
            m_alpha = alpha;
            m_Paint.setAlpha(m_alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }
    }

    /**
     * Holds the views of one row and the rotation used to lay them out; getViewOverride stores it
     * as the row view's tag.
     */
    private class ItemViewInfo {
        public ImageView modeIconImg;
        public ImageView indicator;
        public UIRotation rotation;
    }

    /**
     * Draws an icon with a title centred underneath it, splitting the title over two lines when it
     * is wider than the drawable.
     */
    protected class MenuIconDrawable extends ShadowIconDrawable {
        private int m_Width, m_Height;
        /**
         * Both renderers start at the text size read from the style in the static initializer.
         */
        private float m_FontSize = DEFAULT_TEXT_SIZE;

        private ShadowTextRenderer m_TextRenderer;
        private ShadowTextRenderer m_TextRenderer_sub;
        private int m_PosX, m_PosX_Sub, m_PosY, m_PosY_Sub;
        private Bitmap m_IconData;

        public MenuIconDrawable(Resources Res) {
            super(Res);
            m_TextRenderer = new ShadowTextRenderer();
            m_TextRenderer.setColor(DEFAULT_TEXT_COLOR);
            m_TextRenderer.setTextSize(m_FontSize);

            m_TextRenderer_sub = new ShadowTextRenderer();
            m_TextRenderer_sub.setColor(DEFAULT_TEXT_COLOR);
            m_TextRenderer_sub.setTextSize(m_FontSize);
        }

        /**
         * Must run before draw, because it sets the bitmap, bounds and text positions. Icon must
         * be non-null since its width is read at once. The width is the larger of the requested
         * width and the icon width, so the icon is never clipped.
         */
        public void setupIconDrawable(Bitmap Icon, String Title, String Data,
                int drawableWidth) {
            m_IconData = Icon;
            m_Width = Math.max(drawableWidth, Icon.getWidth());
            m_TextRenderer.setText(Title);
            Size mainSize = new Size();
            Size subSize = new Size();
            m_TextRenderer.getBounds(mainSize);
            if (mainSize.width > m_Width) {
                // split the title into two lines at the last space that fits
                float overSizeRatio = (float) (mainSize.width - m_Width) / mainSize.width;
                int newSize = (int) (Title.length() * (1.0f - overSizeRatio));
                int spacePos = newSize;
                int subSpacePos = newSize;
                for (int i = newSize; i >= 0; i--) {
                    if (Title.charAt(i) == ' ') {
                        spacePos = i;
                        subSpacePos = spacePos + 1;
                        break;
                    }
                }
                String newTitle = Title.substring(0, spacePos);
                String subNewTitle = Title.substring(subSpacePos);
                m_TextRenderer.setText(newTitle);
                m_TextRenderer.getBounds(mainSize);
                m_TextRenderer_sub.setText(subNewTitle);
                m_TextRenderer_sub.getBounds(subSize);
            }
            // Uses the taller line plus 10% spacing and always reserves two line slots, even for a
            // one-line title. Example: a 60 px icon with a 20 px line gives 60 + 22 * 2 = 104,
            // then capped at MAX_ICON_HEIGHT.
            int titleBound = Math.max(mainSize.height, subSize.height);
            titleBound = (int) (titleBound * 1.1);
            m_Height = Icon.getHeight() + titleBound * 2;
            m_Height = Math.min(m_Height, MAX_ICON_HEIGHT);
            setBounds(0, 0, m_Width, m_Height);

            Rect rect = getBounds();
            // Each line is centred horizontally in the bounds. The first line starts just below
            // the icon, and the second sits 1.1 line heights lower. An unsplit title leaves
            // subSize at zero.
            m_PosX = rect.left + (rect.width() - mainSize.width) / 2;
            m_PosY = rect.top + m_IconData.getHeight();
            m_PosY_Sub = m_PosY + (int) (mainSize.height * 1.1);
            m_PosX_Sub = rect.left + (rect.width() - subSize.width) / 2;
        }

        @Override
        public void draw(Canvas canvas) {
            // Nothing is drawn until setupIconDrawable has supplied a bitmap.
            if (m_IconData != null)
            {
                Rect rect = getBounds();
                // The icon is centred horizontally at the top, because the bounds can be wider
                // than the icon.
                float left = rect.left + (rect.width() - m_IconData.getWidth())
                        / 2;
                canvas.save();
                canvas.drawBitmap(m_IconData, left, 0, m_Paint);
                canvas.restore();

                // align the texts to center.
                m_TextRenderer.setAlpha(m_Paint.getAlpha());
                // The text renderers take the paint's alpha, so the title dims along with the icon
                // when the item is disabled.
                m_TextRenderer_sub.setAlpha(m_Paint.getAlpha());
                m_TextRenderer.draw(canvas, m_PosX, m_PosY);
                m_TextRenderer_sub.draw(canvas, m_PosX_Sub, m_PosY_Sub);
            }
        }

        @Override
        public int getIntrinsicHeight() {
            // Intrinsic size follows the bounds set in setupIconDrawable, so an ImageView sizes
            // itself to the whole icon-plus-text area.
            return getBounds().height();
        }

        @Override
        public int getIntrinsicWidth() {
            return getBounds().width();
        }
    }

    /**
     * Draws only a bitmap, centred in a box whose height is the sub-menu width.
     */
    protected class SubPopupMenuIconDrawable extends ShadowIconDrawable {
        public SubPopupMenuIconDrawable(Resources res) {
            super(res);
        }

        public void setupIconDrawable(Bitmap icon, int drawableWidth) {
            m_Icon = icon;
            if (m_Icon != null && !m_Icon.isRecycled()) {
                int w = Math.max(icon.getWidth(), drawableWidth);
                // The height is always m_SubMenuWidth of the outer item. A null or recycled icon
                // leaves the bounds unchanged.
                int h = m_SubMenuWidth;
                setBounds(0, 0, w, h);
            }
        }

        @Override
        public void draw(Canvas canvas) {
            if (m_Icon != null && !m_Icon.isRecycled()) {
                Rect rect = getBounds();
                float left = rect.left
                        + (rect.width() - m_Icon.getWidth()) / 2;
                // Centred on both axes, so any spare width or height is split evenly.
                float top = rect.top + (rect.height() - m_Icon.getHeight()) / 2;
                canvas.save();
                canvas.drawBitmap(m_Icon, left, top, m_Paint);
                canvas.restore();
            }
        }

        @Override
        public int getIntrinsicHeight() {
            return getBounds().height();
        }

        @Override
        public int getIntrinsicWidth() {
            return getBounds().width();
        }
    }

    // ================================================================================
    // Constant
    // ================================================================================
    /**
     * The Default Typeface
     */
    private static final Typeface DEFAULT_TYPEFACE;
    /**
     * The Default text color
     */
    private static final int DEFAULT_TEXT_COLOR;
    /**
     * The Default text size
     */
    private static final float DEFAULT_TEXT_SIZE;
    /**
     * The Max Icon Menu Item Size
     */
    private static final int MAX_ICON_HEIGHT;
    /**
     * Initializes/Loads default font data (color/family/size)
     */
    static {
        // Runs once, when the class is first used. It needs the application context from
        // CameraApplication.current() to exist by then.
        Context con = CameraApplication.current();
        TypedArray a = con.obtainStyledAttributes(R.style.fixed_camera_23,
                new int[]{
                        android.R.attr.textSize,
                        android.R.attr.textColor,
                });
        // Indexes follow the attribute array: 0 is textSize and 1 is textColor. Missing values
        // fall back to white and -1.
        DEFAULT_TEXT_COLOR = a.getColor(1, 0xFFFFFFFF);
        DEFAULT_TEXT_SIZE = a.getDimension(0, -1.0f);
        a.recycle();
        DEFAULT_TYPEFACE = ViewUtil.getTypefaceFromStyle(R.style.fixed_camera_23);
        final Resources res = con.getResources();
        // The cap reuses the sub-list width dimension, so a MenuIconDrawable is never taller than
        // the menu is wide. The float value is truncated to int.
        MAX_ICON_HEIGHT = (int) res.getDimension(R.dimen.camera_capturemode_sublist_width);
    }

    // ================================================================================
    // Method and Fields
    // ================================================================================
    /**
     * The Camera Activity
     */
    protected HTCCamera m_CameraActivity;
    /**
     * The Resources
     */
    protected Resources m_Res;
    /**
     * The SubMenu Width
     */
    protected int m_SubMenuWidth;
    /**
     * The sub-menu width less M5 on each side. MenuIconDrawable and SubPopupMenuIconDrawable use
     * it as their minimum width.
     */
    protected int m_drawableWidth;
    /**
     * The Icon Drawable
     */
    protected Drawable m_iconDrawable;
    /**
     * The Icon Image
     */
    protected ImageView m_IconView;

    /**
     * The real size of the icons.
     */
    private Size m_IconSize;
    /**
     * The Button Clicked Listener
     */
    private IconButtonClickedListener mClickedListener;

    /**
     * Set through setSubPopupMenuVisible; needShowIndicator shows the indicator only when this is
     * set and the sub popup menu is enabled.
     */
    private boolean mSubPopupMenuVisible = false;

    /**
     * Initialize IconMenuButtonItem
     *
     * @param activity The Camera Activity
     */
    public IconMenuButtonItem(HTCCamera activity) {
        super(activity);
        m_CameraActivity = activity;
        m_Res = m_CameraActivity.getResources();
        m_SubMenuWidth = m_Res
                .getDimensionPixelOffset(R.dimen.camera_capturemode_sublist_width);
        m_drawableWidth = m_SubMenuWidth - M5 * 2;

        // calculate real size icon
        Drawable icon = m_Res
                .getDrawable(R.drawable.camera_icon_btn_timer_off);
        // A reference size taken from the intrinsic size of one fixed icon drawable.
        m_IconSize = new Size(icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
    }

    @Override
    protected boolean onClicked() {
        // Fetches the drawable again so a subclass that changes its state before calling super
        // shows the matching icon. It always reports the click as consumed.
        m_iconDrawable = getImageDrawable();
        m_IconView.setImageDrawable(m_iconDrawable);
        return true;
    }

    @Override
    public boolean isCustomView() {
        return true;
    }

    @Override
    protected View getViewOverride(Context context, LayoutInflater inflater,
            int levels, View convertView) {
        // Drawables must exist before resetProperty and reflashItem read getImageDrawable;
        // otherwise the gap falls back to M5 and no image is set.
        createAvailableDrawables();

        UIRotation curItemRotation = getRotation();
        // Once the item belongs to a list view, the list's current rotation takes priority over
        // the item's own rotation.
        if (m_MenuListView != null) {
            curItemRotation = m_MenuListView.getCurrentRotation();
        }

        setRotation(curItemRotation);

        ItemViewInfo curItemView = new ItemViewInfo();
        // The passed convertView is replaced; each call takes a fresh layout from the activity's
        // preloader.
        convertView = m_CameraActivity.getPreLoader().takeLayout(
                R.layout.specific_slidemenu_iconitem_layout);
        curItemView.modeIconImg = (ImageView) convertView
                .findViewById(R.id.icon_img_drawable);
        curItemView.indicator = (ImageView) convertView
                .findViewById(R.id.icon_item_indicator);
        curItemView.rotation = curItemRotation;
        // m_IconView points at the most recently built row, and reflashItem and onClicked update
        // that view.
        m_IconView = curItemView.modeIconImg;
        curItemView = resetProperty(curItemView);

        if (convertView instanceof RotateRelativeLayout) {
            RotateRelativeLayout curContentLayoutView = (RotateRelativeLayout) convertView;
            // Only a RotateRelativeLayout root is rotated, using the rotation converted for the
            // portrait-based UI.
            curContentLayoutView.setRotation(SlideableMenuUI
                    .convertUIRotationTofitPortraitUI(curItemRotation));
        }
        reflashItem();

        convertView.setTag(curItemView);
        convertView.setContentDescription(this.m_ContentDescription);
        m_convertView = convertView;
        return convertView;
    }

    protected Drawable getImageDrawable() {
        return m_iconDrawable;
    }

    /**
     * Gets the Resource Bitmap
     *
     * @param ResId Resource Id
     * @return The decoded mutable bitmap, otherwise, null.
     */
    protected Bitmap getResBitmap(int ResId) {
        BitmapFactory.Options Opts = new BitmapFactory.Options();
        Opts.inMutable = true;
        return BitmapFactory.decodeResource(m_Res, ResId, Opts);
    }

    protected void reflashItem() {
        LOG.V("IconMenuButtonItem", "reflashItem()");
        Drawable data = getImageDrawable();
        if (data != null) {
            if (!isEnabled()) {
                // A disabled item is drawn at alpha 127 (255 * 0.5 truncated). The alpha is set on
                // the shared drawable instance itself.
                data.setAlpha((int) (255 * 0.5));
            } else {
                data.setAlpha(255);
            }
            m_IconView.setImageDrawable(data);
        }
    }

    /**
     * Creates the available drawables.
     */
    protected void createAvailableDrawables() {

    }

    /**
     * Updates the content
     **/
    @Override
    public void updateContent() {
        notifyItemsInvalidated();
        super.updateContent();
    }

    @Override
    protected void onEnabledChanged(boolean isEnabled) {
        LOG.V("IconMenuButtonItem", "onEnabledChanged() - " + isEnabled);
        super.onEnabledChanged(isEnabled);
    }

    /**
     * Returns null for null input. Otherwise it mutates the same object's view layout params and
     * returns it.
     */
    private ItemViewInfo resetProperty(ItemViewInfo modeInfo) {
        ItemViewInfo itemInfo = null;
        if (modeInfo == null) {
            itemInfo = null;
        } else {
            itemInfo = modeInfo;
            RelativeLayout.LayoutParams modeImgLayout = (RelativeLayout.LayoutParams) itemInfo.modeIconImg
                    .getLayoutParams();
            RelativeLayout.LayoutParams indicatorLayout = (RelativeLayout.LayoutParams) itemInfo.indicator
                    .getLayoutParams();
            int gap = M5;
            Drawable iconDrawable = getImageDrawable();
            if (iconDrawable != null) {
                int iconDrawableSize = 0;
                // Uses the drawable's height in portrait and its width in landscape. If the
                // rotation is null or neither, the size stays 0 and the gap stays M5.
                if (itemInfo.rotation != null && itemInfo.rotation.isPortrait()) {
                    iconDrawableSize = iconDrawable.getIntrinsicHeight();
                } else if (itemInfo.rotation != null && itemInfo.rotation.isLandscape()) {
                    iconDrawableSize = iconDrawable.getIntrinsicWidth();
                }

                if (iconDrawableSize > 0 && iconDrawableSize <= m_SubMenuWidth) {
                    // Centres the icon along the menu's width axis. Example: width 120 and icon
                    // height 80 give a 20 px gap. Icons wider than the menu keep the M5 gap.
                    gap = (m_SubMenuWidth - iconDrawableSize) / 2;
                }
            }
            // The icon is pinned to one edge with the gap, and the indicator to the opposite edge.
            // Landscape uses start, inverse landscape uses end, inverse portrait uses the bottom,
            // and anything else, including portrait or null, uses the top.
            if (UIRotation.Landscape.equals(itemInfo.rotation)) {
                modeImgLayout.addRule(RelativeLayout.ALIGN_PARENT_START);
                modeImgLayout.addRule(RelativeLayout.CENTER_VERTICAL);
                modeImgLayout.setMarginStart(gap);

                indicatorLayout.addRule(RelativeLayout.ALIGN_PARENT_END);
                indicatorLayout.addRule(RelativeLayout.CENTER_VERTICAL);
            } else if (UIRotation.InverseLandscape
                    .equals(itemInfo.rotation)) {

                modeImgLayout.addRule(RelativeLayout.ALIGN_PARENT_END);
                modeImgLayout.addRule(RelativeLayout.CENTER_VERTICAL);
                modeImgLayout.setMarginEnd(gap);

                indicatorLayout.addRule(RelativeLayout.ALIGN_PARENT_START);
                indicatorLayout.addRule(RelativeLayout.CENTER_VERTICAL);
            } else if (UIRotation.InversePortrait
                    .equals(itemInfo.rotation)) {

                modeImgLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                modeImgLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
                modeImgLayout.bottomMargin = gap;

                indicatorLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                indicatorLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            } else {
                modeImgLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                modeImgLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
                modeImgLayout.topMargin = gap;

                indicatorLayout
                        .addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                indicatorLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            }

            itemInfo.modeIconImg.setLayoutParams(modeImgLayout);
            itemInfo.indicator.setLayoutParams(indicatorLayout);

            // The indicator is rotated by the negative of the converted surface degrees, to
            // counter the rotation applied to the row.
            itemInfo.indicator.setRotation(SlideableMenuUI
                    .convertUIRotationTofitPortraitUI(itemInfo.rotation).getSurfaceDegrees() * (-1));

            if (needShowIndicator()) {
                itemInfo.indicator.setVisibility(View.VISIBLE);
            } else {
                itemInfo.indicator.setVisibility(View.GONE);
            }
        }
        return itemInfo;
    }

    /**
     * Defaults to false, which keeps the indicator hidden and click forwarding off unless a
     * subclass overrides it.
     */
    protected boolean isSubPopupMenuEnabled() {
        return false;
    }

    protected boolean isSubPopupMenuVisible() {
        return mSubPopupMenuVisible;
    }

    protected void setSubPopupMenuVisible(boolean visible) {
        mSubPopupMenuVisible = visible;
    }

    protected boolean needShowIndicator() {
        return isSubPopupMenuEnabled() && isSubPopupMenuVisible();
    }

    protected IconMenuButtonInfo getButtonInfo() {
        return null;
    }

    protected void setIconClickedListener(IconButtonClickedListener listener) {
        mClickedListener = listener;
    }

    @Override
    protected boolean isClickEventHandled() {
        // Returns the listener's answer. It returns false when the sub popup menu is disabled, no
        // listener is set, or the button info is null or illegal.
        if (isSubPopupMenuEnabled() && mClickedListener != null) {
            IconMenuButtonInfo btnInfo = getButtonInfo();
            if (btnInfo != null && !btnInfo.isIllegal()) {
                return mClickedListener.onIconButtonClicked(btnInfo);
            }
        }
        return false;
    }

}
