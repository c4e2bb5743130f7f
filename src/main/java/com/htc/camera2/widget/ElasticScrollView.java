/*
 * Turns a ScrollView into a vertical carousel that moves one item at a time to the screen middle.
 * addItem fills the first child LinearLayout with a padding view, the items and a second padding
 * view, and records the middle Y of each child; every scroll target is that middle minus half the
 * screen height. Touches pass through dispatchTouchEvent to a gesture detector, whose onScroll
 * turns a long enough drag into a one-item step via scrollToNextItem, which then posts
 * updateScrollYAndScrollTo. After each layout the nearest item is realigned, and listeners hear
 * when scrolling stops, restarts, or items need adjusting.
 */
package com.htc.camera2.widget;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;
import android.widget.ScrollView;

import com.htc.camera2.DisplayDevice;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IAudioManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ElasticScrollView extends ScrollView {
    private static final String TAG = "ElasticScrollView";
    /**
     * Fixed once, when the class loads; on a 1920-pixel screen this is 960.
     */
    private static final int SCREEN_MIDDLE_POSITION_Y = DisplayDevice.SCREEN_HEIGHT / 2;
    /**
     * A drag must cover more than a fifth of the screen height (384 pixels on a 1920-pixel screen)
     * to step to the neighbouring item.
     */
    private static final int SCROLL_TO_NEXT_MODE_THRESHOLD = DisplayDevice.SCREEN_HEIGHT / 5;
    private android.widget.LinearLayout mLayout = null;
    /**
     * Middle Y of every child of the layout, in child order, so index 0 and the last index belong
     * to the paddings; these are real child indices.
     */
    private List<Integer> mItemMiddlePositionY;
    private OnScrollStoppedListener mOnScrollStoppedListener = null;
    private OnScrollRestartListener mOnScrollRestartListener = null;
    private OnAdjustItemsListener mOnAdjustItemsListener = null;
    private ScrollStatus mScrollStatus = ScrollStatus.SCROLL_STATUS_STOPPED;
    /**
     * The scroll offset most recently requested, not the live one; nearest-item searches use it,
     * so a step made during an animation counts from that animation's target.
     */
    private int mUpdatedScrollY = computeVerticalScrollOffset();
    private Point mFingerDownPoint = new Point(0, 0);
    /**
     * Start Y of the drag that already triggered a step, or -1 for none; touch-up and cancel reset
     * it.
     */
    private float mStaleBeginY = -1;
    /**
     * Loaded on the first step that plays the sound and reused afterwards.
     */
    private Handle mPlayCarouselSoundHandle = null;

    // ScrollView's private scroller is replaced via reflection by one with a decelerating interpolator.
    private Field mScrollerField;
    /**
     * Either the scroller installed into ScrollView or, if installing it failed, a separate one;
     * every isFinished check reads it.
     */
    private OverScroller mScroller;
    private IAudioManager mAudioManager;

    public ElasticScrollView(Context context, AttributeSet a) {
        super(context, a);
        setCommonSettings();
    }

    private void setCommonSettings() {
        setSmoothScrollingEnabled(true);

        setOverScrollMode(OVER_SCROLL_NEVER);

        mItemMiddlePositionY = new ArrayList<Integer>();
        // mOnGestureListener is already set here, because field initializers run before the
        // constructor body.
        mGestureDetector = new GestureDetector(getContext(), mOnGestureListener);

        try {
            // The name must match ScrollView's private scroller field; if the lookup fails, a
            // warning is logged and a scroller of the same kind stands in for the status checks.
            mScrollerField = ScrollView.class.getDeclaredField("mScroller");
            mScrollerField.setAccessible(true);
            // With factor 3 the interpolation is 1 - (1 - t)^6, so smoothScrollTo starts fast and
            // eases out sharply.
            mScroller = new OverScroller(getContext(), new DecelerateInterpolator(3.0f));
            mScrollerField.set(this, mScroller);
        }
        catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            LOG.W(TAG, "setCommonSettings() - " + e.toString());
            if (mScroller == null) {
                mScroller = new OverScroller(getContext(), new DecelerateInterpolator(3.0f));
            }
        }

        // The context must be an HTCCamera; any other context throws ClassCastException during
        // construction.
        mAudioManager = ((HTCCamera) getContext()).getComponentManager().getComponent(IAudioManager.class);
    }

    /**
     * Caches the first child, which must be a LinearLayout; while there is no child yet, mLayout
     * stays null and later calls try again.
     */
    private void bindLayout() {
        if (null == mLayout) {
            mLayout = (android.widget.LinearLayout) this.getChildAt(0);
        }
    }

    public int getItemCount() {
        bindLayout();
        // Leaves out the two padding views added by addItem; for example, 5 children mean 3
        // selectable items.
        return (mLayout != null) ? mLayout.getChildCount() - 2 : 0; // -2 means
                                                                     // ignoring
                                                                     // the
                                                                     // first
                                                                     // and the
                                                                     // last
    }

    private int getRealItemCount() {
        bindLayout();
        return (mLayout != null) ? mLayout.getChildCount() : 0;
    }

    private View getRealItemAt(int index) {
        bindLayout();
        // Takes a real child index, paddings included; an index out of range gives null.
        return (mLayout != null && index >= 0 && index < getRealItemCount()) ? mLayout.getChildAt(index) : null;
    }

    // index counts the selectable items only, without the leading padding
    public View getItemAt(int index) {
        return (index >= 0 && index < getItemCount()) ? getRealItemAt(index + 1) : null;
    }

    public void removeAllItems() {
        bindLayout();
        if (mLayout != null) {
            mLayout.removeAllViews();
        }
        // Clearing positions together with views keeps both lists index-aligned.
        mItemMiddlePositionY.clear();
    }

    /**
     * Puts the items between two paddings, each half a screen less half an item high, so the first
     * and the last item can reach the screen middle. Every item is itemHeight pixels high.
     */
    public void addItem(List<View> items, ViewGroup.LayoutParams layoutParams, int itemHeight) {
        bindLayout();
        if (mLayout == null) {
            LOG.W(TAG, "addItem() - no layout");
            return;
        }
        // Each call rebuilds the whole list, dropping earlier items.
        removeAllItems();
        // Half of item 0 sits above the screen middle, so this padding ends exactly where item 0
        // must start to be centred at scroll offset 0.
        int paddingHeight = SCREEN_MIDDLE_POSITION_Y - itemHeight / 2;
        mLayout.addView(new View(getContext()), new android.widget.LinearLayout.LayoutParams(1, paddingHeight));
        // Padding middles are recorded too, so a nearest-item search can land on a padding and
        // then be moved one index inward.
        mItemMiddlePositionY.add(paddingHeight / 2);
        for (int i = 0; i < items.size(); i++) {
            // All items share one LayoutParams, and the recorded middles assume each item ends up
            // exactly itemHeight high.
            mLayout.addView(items.get(i), layoutParams);
            // On a 1920-pixel screen with itemHeight 200 the padding is 860, so item i's middle is
            // 960 + 200 * i and centring it needs scroll offset 200 * i.
            mItemMiddlePositionY.add(paddingHeight + itemHeight * i + itemHeight / 2);
        }
        mLayout.addView(new View(getContext()), new android.widget.LinearLayout.LayoutParams(1, paddingHeight));
        mItemMiddlePositionY.add(paddingHeight + itemHeight * items.size() + paddingHeight / 2);
    }

    public boolean isScrollStopped() {
        // Stopped only when the status flag says so and the scroller has no animation running.
        return (mScrollStatus == ScrollStatus.SCROLL_STATUS_STOPPED) && mScroller.isFinished();
    }

    public void scrollItemToCenter(View item, boolean isSmoothly) {
        bindLayout();
        // indexOfChild gives -1 for a view that is not in the layout, and the check below rejects
        // it.
        int index = (mLayout != null) ? mLayout.indexOfChild(item) : -1;
        // Only a selectable item can be centred, never a padding.
        if (index < 1 || index > getRealItemCount() - 2 || index >= mItemMiddlePositionY.size()) {
            LOG.W(TAG, "scrollItemToCenter() - invalid item index: " + index);
            return;
        }
        // Turns the item's middle into the offset that puts it at the screen middle; for example,
        // 1160 - 960 gives 200.
        updateScrollYAndScrollTo(mItemMiddlePositionY.get(index) - SCREEN_MIDDLE_POSITION_Y, isSmoothly);
    }

    // absolute distance between the item's middle and the screen middle at the current scroll
    public int getCurrentDistanceFromCenter(int index) {
        // index counts selectable items, so it is shifted past the leading padding; an index out
        // of range reports Integer.MAX_VALUE.
        if (index < 0 || index + 1 >= mItemMiddlePositionY.size()) {
            return Integer.MAX_VALUE;
        }
        // Uses the live scroll position, whereas the nearest-item search uses the requested one.
        return Math.abs(mItemMiddlePositionY.get(index + 1) - getScrollY() - SCREEN_MIDDLE_POSITION_Y);
    }

    public void setOnScrollStoppedListener(OnScrollStoppedListener onScrollStoppedListener) {
        mOnScrollStoppedListener = onScrollStoppedListener;
    }

    public void setOnScrollRestartListener(OnScrollRestartListener onScrollRestartListener) {
        mOnScrollRestartListener = onScrollRestartListener;
    }

    public void setOnAdjustItemsListener(OnAdjustItemsListener onAdjustItemsListener) {
        mOnAdjustItemsListener = onAdjustItemsListener;
    }

    private GestureDetector mGestureDetector;
    private GestureDetector.SimpleOnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public void onShowPress(MotionEvent e) {

            // A press held without dragging marks scrolling as stopped and informs the listener.
            LOG.V(TAG, "onShowPress()");
            mOnScrollStoppedListener.onScrollStopped();
            mScrollStatus = ScrollStatus.SCROLL_STATUS_STOPPED;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            LOG.V(TAG, "onLongPress()");
            mOnScrollStoppedListener.onScrollStopped();
            mScrollStatus = ScrollStatus.SCROLL_STATUS_STOPPED;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // While a step is in progress, further drag events are ignored.
            if (mScrollStatus != ScrollStatus.SCROLL_STATUS_SCROLLING) {
                float beginY = e1.getY(0);

                // A drag whose start already triggered a step is skipped, so one gesture steps at
                // most once.
                if (beginY != mStaleBeginY) {
                    // Every new drag notifies the restart listener, even one that turns out too
                    // short to step.
                    mOnScrollRestartListener.onScrollRestart();
                    // Finger moving up beyond the threshold steps to the next item; for example,
                    // start 1500 and end 1000 give 500 > 384, so direction 1.
                    if (beginY - e2.getY(0) > SCROLL_TO_NEXT_MODE_THRESHOLD) {
                        LOG.V(TAG, "onScroll() - start=" + beginY + ", end=" + e2.getY(0) + ", dist=" + (beginY - e2.getY(0)) + " -> DIRECTION_DOWN");
                        mStaleBeginY = beginY;
                        mScrollStatus = ScrollStatus.SCROLL_STATUS_SCROLLING;
                        scrollToNextItem(1);
                    }
                    else if (beginY - e2.getY(0) < -SCROLL_TO_NEXT_MODE_THRESHOLD) {
                        LOG.V(TAG, "onScroll() - start=" + beginY + ", end=" + e2.getY(0) + ", dist=" + (beginY - e2.getY(0)) + " -> DIRECTION_UP");
                        mStaleBeginY = beginY;
                        mScrollStatus = ScrollStatus.SCROLL_STATUS_SCROLLING;
                        scrollToNextItem(0);
                    }
                    else {
                        LOG.V(TAG, "onScroll() - start=" + beginY + ", end=" + e2.getY(0) + ", dist=" + (beginY - e2.getY(0)) + " -> DIRECTION_NONE");
                    }
                }
            }

            // dispatchTouchEvent discards the detector's result, so this return value has no
            // effect there.
            return false;
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Every event reaches all three handlers whatever each one returns, and the event is
        // always reported as handled.
        handleTouchEvent(ev);

        mGestureDetector.onTouchEvent(ev);

        super.dispatchTouchEvent(ev);

        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every event without calling ScrollView's handler, so the content never follows
        // the finger; it moves only through the programmatic scrolls.
        return true;
    }

    private void handleTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            {
                mFingerDownPoint.set((int) event.getX(0), (int) event.getY(0));
            }
            break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            {
                // Clearing the stale start lets the next touch trigger a new step.
                mStaleBeginY = -1;
                mFingerDownPoint.set(0, 0);
                mOnScrollStoppedListener.onScrollStopped();
            }
            break;
            case MotionEvent.ACTION_MOVE:
            {
                // A second finger during a move reports the scroll as stopped.
                if (event.getPointerCount() > 1) {

                    mOnScrollStoppedListener.onScrollStopped();
                }
            }
            break;
        }
    }

    public View getNearestScreenMiddleItem() {

        View view;
        if (0 == getItemCount()) {
            view = null;
        }
        else {
            // Reads the requested offset, so during an animation this gives the item being
            // scrolled to.
            int minIdx = getRealNearestScreenCenterItemIdxInfo().index;
            // A padding index is moved one step inward; with 5 children, index 0 becomes 1 and
            // index 4 becomes 3.
            if (minIdx < 1) {
                minIdx++;
            }
            else if (minIdx > (getRealItemCount() - 2)) {
                minIdx--;
            }
            LOG.V(TAG, "getNearestScreenMiddleItem() - item index: " + minIdx);
            view = getRealItemAt(minIdx);
        }
        return view;
    }

    // return the real index nearest to the screen middle and its absolute distance from it
    private Pair getRealNearestScreenCenterItemIdxInfo() {
        int minDistance = Integer.MAX_VALUE;
        int minIdx = -1;
        int tempDistance;
        int scrollOffset = mUpdatedScrollY;

        for (int i = 0; i < mItemMiddlePositionY.size(); i++) {
            tempDistance = Math.abs(mItemMiddlePositionY.get(i) - scrollOffset - SCREEN_MIDDLE_POSITION_Y);

            // Only a strictly smaller distance replaces the minimum, so on a tie the earlier index
            // wins; an empty list gives index -1 and Integer.MAX_VALUE.
            if (tempDistance < minDistance) {
                minIdx = i;
                minDistance = tempDistance;
            }
        }

        LOG.V(TAG, "getRealNearestScreenCenterItemIdxInfo() - nearest index: " + minIdx + " with distance: " + minDistance + ", scrollOffset: " + scrollOffset);
        return new Pair(minIdx, minDistance);
    }

    private void alignNearestScreenCenterItem() {

        Pair minItem = getRealNearestScreenCenterItemIdxInfo();

        // A selectable item exactly at the middle means the carousel is at rest.
        if ((minItem.index >= 1) && (minItem.index <= getRealItemCount() - 2) && (0 == minItem.distance)) {
            LOG.V(TAG, "alignNearestScreenCenterItem() - SCROLL_STATUS_STOPPED");
            mScrollStatus = ScrollStatus.SCROLL_STATUS_STOPPED;

            if (mOnScrollStoppedListener != null) {
                mOnScrollStoppedListener.onScrollStopped();
            }
        }
        else if (minItem.index < 0) {
            LOG.W(TAG, "alignNearestScreenCenterItem() - index < 0");
        }
        else if (minItem.index < 1) {
            LOG.V(TAG, "alignNearestScreenCenterItem() - scroll to index: " + (minItem.index + 1)
                       + " with distance: " + (mItemMiddlePositionY.get(minItem.index + 1) - SCREEN_MIDDLE_POSITION_Y));
            updateScrollYAndScrollTo(mItemMiddlePositionY.get(minItem.index + 1) - SCREEN_MIDDLE_POSITION_Y, true);
        }
        else if (minItem.index > (getRealItemCount() - 2)) {
            LOG.V(TAG, "alignNearestScreenCenterItem() - scroll to index: " + (minItem.index - 1)
                       + " with distance: " + (mItemMiddlePositionY.get(minItem.index - 1) - SCREEN_MIDDLE_POSITION_Y));
            updateScrollYAndScrollTo(mItemMiddlePositionY.get(minItem.index - 1) - SCREEN_MIDDLE_POSITION_Y, true);
        }
        else {
            LOG.V(TAG, "alignNearestScreenCenterItem() - scroll to index: " + minItem.index
                       + " with distance: " + (mItemMiddlePositionY.get(minItem.index) - SCREEN_MIDDLE_POSITION_Y));
            // A selectable item off centre is slid back; in the 200-pixel example a requested
            // offset of 250 finds item 1 at distance 50 and scrolls to 200.
            updateScrollYAndScrollTo(mItemMiddlePositionY.get(minItem.index) - SCREEN_MIDDLE_POSITION_Y, true);
        }
    }

    public void scrollToNextItem(final int direction) {

        // Posted, so the step runs later on the UI thread and reads positions as they stand then.
        post(new Runnable() {
            @Override
            public void run() {
                if (getItemCount() <= 1) {
                    LOG.V(TAG, "scrollToNextItem() - less than or equal to 1 item");

                    if (mOnScrollStoppedListener != null) {
                        mOnScrollStoppedListener.onScrollStopped();
                    }
                }
                else {
                    Pair minItem = getRealNearestScreenCenterItemIdxInfo();
                    LOG.V(TAG, "scrollToNextItem() - min item index:" + minItem.index);

                    if (direction == 1) {
                        int nextIdx = minItem.index;

                        // Steps forward only while the next index is still selectable; at the last
                        // item the target stays the current one, which is re-centred without a
                        // sound.
                        if ((nextIdx + 1) <= (getRealItemCount() - 2)) {
                            playCarouselSound();
                            nextIdx++;
                        }

                        LOG.V(TAG, "scrollToNextItem() - next item index:" + nextIdx);
                        updateScrollYAndScrollTo(mItemMiddlePositionY.get(nextIdx) - SCREEN_MIDDLE_POSITION_Y, true);
                    }
                    else {
                        // Stepping back stops at the first item: from there nextIdx is 0, a
                        // padding, so nothing scrolls and only the status is reset.
                        int nextIdx = minItem.index - 1;
                        LOG.V(TAG, "scrollToNextItem() - next item index:" + nextIdx);

                        if (nextIdx > 0) {
                            playCarouselSound();
                            updateScrollYAndScrollTo(mItemMiddlePositionY.get(nextIdx) - SCREEN_MIDDLE_POSITION_Y, true);
                        }
                        else {
                            mScrollStatus = ScrollStatus.SCROLL_STATUS_STOPPED;
                        }
                    }
                }
            }
        });
    }

    private void updateScrollYAndScrollTo(final int y, final boolean isSmoothly) {

        // Set before posting, so a search made before the posted scroll runs already sees the new
        // target.
        mUpdatedScrollY = y;
        post(new Runnable() {
            @Override
            public void run() {
                // A smooth scroll starts only when no animation is running; otherwise the running
                // one is aborted and the view jumps straight to y.
                if (isSmoothly && mScroller.isFinished()) {
                    smoothScrollTo(0, y);
                }
                else {
                    if (!mScroller.isFinished()) {
                        mScroller.abortAnimation();
                    }
                    scrollTo(0, y);
                }

                // The status returns to stopped as soon as the scroll is issued, so the next drag
                // can step even while the animation still runs.
                mScrollStatus = ScrollStatus.SCROLL_STATUS_STOPPED;

                // After a jump the scroller is idle and the listener is told at once; the end of a
                // smooth scroll is reported from onScrollChanged.
                if ((mOnScrollStoppedListener != null) && mScroller.isFinished()) {
                    mOnScrollStoppedListener.onScrollStopped();
                }

                postInvalidate();
            }

        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Realigning on every layout keeps an item centred after addItem or a size change.
        alignNearestScreenCenterItem();

        if (mOnAdjustItemsListener != null) {
            mOnAdjustItemsListener.onAdjustItems();
        }
    }

    public void setItemsPerPage(int number) {
        // do nothing
    }

    public List<Integer> getItemMiddlePositions() {

        // Leaves out the two padding entries; subList returns a view backed by the internal list,
        // and the result is null when nothing was added.
        return (0 == mItemMiddlePositionY.size()) ? null : mItemMiddlePositionY.subList(1, mItemMiddlePositionY.size() - 1);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        if (mOnAdjustItemsListener != null) {
            mOnAdjustItemsListener.onAdjustItems();
        }

        super.onScrollChanged(l, t, oldl, oldt);

        // Reaching the animation's final Y counts as stopped even before the scroller reports
        // finished; it is forced to finish so isScrollStopped agrees.
        if (mScroller.isFinished() || (t == mScroller.getFinalY())) {
            if (!mScroller.isFinished()) {
                mScroller.forceFinished(true);
            }

            mOnScrollStoppedListener.onScrollStopped();
            mScrollStatus = ScrollStatus.SCROLL_STATUS_STOPPED;
        }
    }

    private void playCarouselSound() {
        // Steps taken while the view is hidden make no sound.
        if (getVisibility() == View.VISIBLE) {
            if (mPlayCarouselSoundHandle == null) {
                mPlayCarouselSoundHandle = mAudioManager.loadSoundToMemory(false, R.raw.carousel);
            }
            mAudioManager.playInMemorySound(mPlayCarouselSoundHandle, 0, false);
        }
    }

    public interface OnScrollStoppedListener {

        void onScrollStopped();
    }

    public interface OnScrollRestartListener {

        void onScrollRestart();
    }

    public interface OnAdjustItemsListener {

        void onAdjustItems();
    }

    /**
     * Only a drag step in onScroll sets SCROLLING; every other path sets STOPPED.
     */
    private enum ScrollStatus {

        SCROLL_STATUS_STOPPED,
        SCROLL_STATUS_SCROLLING,
    }

    /**
     * Holds a real child index and its absolute distance from the screen middle.
     */
    private class Pair {

        public int index;
        public int distance;

        public Pair(int index, int distance) {
            this.index = index;
            this.distance = distance;
        }
    }
}
