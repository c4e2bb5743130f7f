// Stand-in for the phone maker's UI library class com.htc.lib1.cc.view.viewpager.HtcViewPager,
// which no registry serves: a view that shows the pages of an HtcPagerAdapter one at a time, side
// by side or stacked (setOrientation), and moves between them by dragging or setCurrentItem. It
// keeps the current page and setOffscreenPageLimit pages on each side of it as children.
package com.htc.lib1.cc.view.viewpager;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;

public class HtcViewPager extends ViewGroup {

    /**
     * The nested name of the page change listener.
     */
    public interface OnPageChangeListener extends com.htc.lib1.cc.view.viewpager.OnPageChangeListener {
    }

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private static final int SCROLL_DURATION = 300;

    private static class ItemInfo {
        Object object;
        int position;
    }

    private final ArrayList<ItemInfo> m_Items = new ArrayList<ItemInfo>();
    private final Scroller m_Scroller;
    private final int m_TouchSlop;
    private final int m_MinFlingVelocity;
    private HtcPagerAdapter m_Adapter;
    private int m_CurrentItem;
    private int m_OffscreenPageLimit = 1;
    private int m_Orientation = HORIZONTAL;
    private int m_ScrollState = SCROLL_STATE_IDLE;
    private com.htc.lib1.cc.view.viewpager.OnPageChangeListener m_OnPageChangeListener;
    private VelocityTracker m_VelocityTracker;
    private float m_DownPos;
    private float m_LastPos;

    private final DataSetObserver m_Observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };

    public HtcViewPager(Context context) {
        this(context, null);
    }

    public HtcViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_Scroller = new Scroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        m_TouchSlop = config.getScaledPagingTouchSlop();
        m_MinFlingVelocity = config.getScaledMinimumFlingVelocity();
    }

    public void setAdapter(HtcPagerAdapter adapter) {
        if (m_Adapter != null) {
            m_Adapter.unregisterDataSetObserver(m_Observer);
            for (ItemInfo item : m_Items)
                m_Adapter.destroyItem(this, item.position, item.object);
            m_Items.clear();
        }
        m_Adapter = adapter;
        m_CurrentItem = 0;
        scrollTo(0, 0);
        if (m_Adapter != null) {
            m_Adapter.registerDataSetObserver(m_Observer);
            populate();
        }
        requestLayout();
    }

    public void setOrientation(int orientation) {
        if (m_Orientation == orientation)
            return;
        m_Orientation = orientation;
        scrollToCurrentItem();
        requestLayout();
    }

    public void setOffscreenPageLimit(int limit) {
        m_OffscreenPageLimit = Math.max(1, limit);
        populate();
    }

    public void setOnPageChangeListener(com.htc.lib1.cc.view.viewpager.OnPageChangeListener listener) {
        m_OnPageChangeListener = listener;
    }

    public int getCurrentItem() {
        return m_CurrentItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, false);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (m_Adapter == null || m_Adapter.getCount() <= 0)
            return;
        item = Math.max(0, Math.min(item, m_Adapter.getCount() - 1));
        boolean changed = (item != m_CurrentItem);
        m_CurrentItem = item;
        populate();
        int dest = item * getPageSize();
        int from = getScrollPos();
        if (smoothScroll && getPageSize() > 0 && dest != from) {
            m_Scroller.forceFinished(true);
            if (m_Orientation == VERTICAL)
                m_Scroller.startScroll(0, from, 0, dest - from, SCROLL_DURATION);
            else
                m_Scroller.startScroll(from, 0, dest - from, 0, SCROLL_DURATION);
            setScrollState(SCROLL_STATE_SETTLING);
            postInvalidateOnAnimation();
        } else {
            m_Scroller.forceFinished(true);
            scrollToCurrentItem();
            setScrollState(SCROLL_STATE_IDLE);
        }
        if (changed && m_OnPageChangeListener != null)
            m_OnPageChangeListener.onPageSelected(item);
    }

    // Keeps the pages within the offscreen limit of the current one, and only those.
    private void populate() {
        if (m_Adapter == null)
            return;
        int count = m_Adapter.getCount();
        if (m_CurrentItem >= count)
            m_CurrentItem = Math.max(0, count - 1);
        int first = Math.max(0, m_CurrentItem - m_OffscreenPageLimit);
        int last = Math.min(count - 1, m_CurrentItem + m_OffscreenPageLimit);
        for (int i = m_Items.size() - 1; i >= 0; i--) {
            ItemInfo item = m_Items.get(i);
            if (item.position < first || item.position > last) {
                m_Items.remove(i);
                m_Adapter.destroyItem(this, item.position, item.object);
            }
        }
        for (int position = first; position <= last; position++) {
            if (findItem(position) == null) {
                ItemInfo item = new ItemInfo();
                item.position = position;
                item.object = m_Adapter.instantiateItem(this, position);
                m_Items.add(item);
            }
        }
    }

    private ItemInfo findItem(int position) {
        for (ItemInfo item : m_Items) {
            if (item.position == position)
                return item;
        }
        return null;
    }

    private ItemInfo findItemForView(View child) {
        for (ItemInfo item : m_Items) {
            if (m_Adapter.isViewFromObject(child, item.object))
                return item;
        }
        return null;
    }

    private void dataSetChanged() {
        for (int i = m_Items.size() - 1; i >= 0; i--) {
            ItemInfo item = m_Items.get(i);
            int newPosition = m_Adapter.getItemPosition(item.object);
            if (newPosition == HtcPagerAdapter.POSITION_UNCHANGED)
                continue;
            if (newPosition == HtcPagerAdapter.POSITION_NONE) {
                m_Items.remove(i);
                m_Adapter.destroyItem(this, item.position, item.object);
            } else {
                item.position = newPosition;
            }
        }
        populate();
        scrollToCurrentItem();
        requestLayout();
    }

    private int getPageSize() {
        if (m_Orientation == VERTICAL)
            return getHeight() - getPaddingTop() - getPaddingBottom();
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getScrollPos() {
        return (m_Orientation == VERTICAL ? getScrollY() : getScrollX());
    }

    private void scrollToPos(int pos) {
        if (m_Orientation == VERTICAL)
            scrollTo(0, pos);
        else
            scrollTo(pos, 0);
    }

    private void scrollToCurrentItem() {
        scrollToPos(m_CurrentItem * Math.max(0, getPageSize()));
    }

    private void setScrollState(int state) {
        if (m_ScrollState == state)
            return;
        m_ScrollState = state;
        if (m_OnPageChangeListener != null)
            m_OnPageChangeListener.onPageScrollStateChanged(state);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int pageWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int pageHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        int childWidthSpec = MeasureSpec.makeMeasureSpec(pageWidth, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(pageHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE)
                child.measure(childWidthSpec, childHeightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int pageWidth = r - l - getPaddingLeft() - getPaddingRight();
        int pageHeight = b - t - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo item = (m_Adapter != null ? findItemForView(child) : null);
            if (item == null || child.getVisibility() == GONE)
                continue;
            int left = getPaddingLeft() + (m_Orientation == HORIZONTAL ? item.position * pageWidth : 0);
            int top = getPaddingTop() + (m_Orientation == VERTICAL ? item.position * pageHeight : 0);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        if (changed && m_Scroller.isFinished())
            scrollToCurrentItem();
    }

    @Override
    public void computeScroll() {
        if (m_Scroller.computeScrollOffset()) {
            scrollTo(m_Scroller.getCurrX(), m_Scroller.getCurrY());
            postInvalidateOnAnimation();
        } else if (m_ScrollState == SCROLL_STATE_SETTLING) {
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int pageSize = getPageSize();
        if (m_OnPageChangeListener == null || pageSize <= 0)
            return;
        int pos = getScrollPos();
        int position = pos / pageSize;
        int offsetPixels = pos - position * pageSize;
        m_OnPageChangeListener.onPageScrolled(position, (float) offsetPixels / pageSize, offsetPixels);
    }

    private float getPos(MotionEvent ev) {
        return (m_Orientation == VERTICAL ? ev.getY() : ev.getX());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_DownPos = m_LastPos = getPos(ev);
                if (!m_Scroller.isFinished()) {
                    // catch the settling page
                    m_Scroller.forceFinished(true);
                    setScrollState(SCROLL_STATE_DRAGGING);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(getPos(ev) - m_DownPos) > m_TouchSlop) {
                    m_LastPos = getPos(ev);
                    setScrollState(SCROLL_STATE_DRAGGING);
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (m_Adapter == null || m_Adapter.getCount() == 0)
            return false;
        if (m_VelocityTracker == null)
            m_VelocityTracker = VelocityTracker.obtain();
        m_VelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_Scroller.forceFinished(true);
                m_DownPos = m_LastPos = getPos(ev);
                return true;
            case MotionEvent.ACTION_MOVE: {
                float pos = getPos(ev);
                if (m_ScrollState != SCROLL_STATE_DRAGGING && Math.abs(pos - m_DownPos) > m_TouchSlop)
                    setScrollState(SCROLL_STATE_DRAGGING);
                if (m_ScrollState == SCROLL_STATE_DRAGGING) {
                    int max = (m_Adapter.getCount() - 1) * getPageSize();
                    int dest = (int) (getScrollPos() + m_LastPos - pos);
                    scrollToPos(Math.max(0, Math.min(dest, max)));
                }
                m_LastPos = pos;
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (m_ScrollState == SCROLL_STATE_DRAGGING) {
                    m_VelocityTracker.computeCurrentVelocity(1000);
                    float velocity = (m_Orientation == VERTICAL ? m_VelocityTracker.getYVelocity() : m_VelocityTracker.getXVelocity());
                    int pageSize = Math.max(1, getPageSize());
                    float page = (float) getScrollPos() / pageSize;
                    int target;
                    if (Math.abs(velocity) > m_MinFlingVelocity)
                        target = (velocity < 0 ? (int) Math.ceil(page) : (int) Math.floor(page));
                    else
                        target = Math.round(page);
                    // a drag moves at most one page from the current one
                    target = Math.max(m_CurrentItem - 1, Math.min(target, m_CurrentItem + 1));
                    setCurrentItem(target, true);
                }
                m_VelocityTracker.recycle();
                m_VelocityTracker = null;
                return true;
            }
            default:
                return true;
        }
    }
}
