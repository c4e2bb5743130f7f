/*
 * Lays out a sliding panel whose first child moves sideways between two positions. When collapsed,
 * only a strip m_ViewDragPanel_width wide stays in view; when expanded, the panel is fully out; a
 * hidden position lies one strip further left than collapsed. A ViewDragHelper moves the drag
 * view, which is a view found by the dragview_id attribute or else child 0. Touches reach it
 * through normal interception or through notifyTouchEvent. The callbacks in DargHelperListener
 * turn the dragged position into mSlideOffset, mSlideDirection and, once the helper goes idle,
 * mSlideState. setPanelState and clicks start animated slides that computeScroll drives, and
 * mFirstLayout tells the next onLayout to place the panel from mSlideState instead of from the
 * current offset.
 */
package com.htc.camera2.widget;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.rotate.UIRotation;

/**
 * Needs at least one child, because onMeasure takes child 0 as the slideable panel and uses it
 * directly.
 */
public class SlidingMenuPanel extends ViewGroup implements View.OnClickListener{

    private static final String TAG = "SlidingMenuPanel";

    /**
     * Fling threshold in dp per second; the constructor scales it by display density, so at
     * density 3 the helper needs 1200 px/s, and slower release velocities reach onViewReleased as
     * 0.
     */
    private static final float MIN_FLING_VELOCITY = 400f;

    private final ViewDragHelper mDragHelper;
    /**
     * Width in pixels of the part of the panel left visible when collapsed; it also shortens the
     * slide range, and it defaults to 68 px when the slidingarea_width attribute is absent.
     */
    private int m_ViewDragPanel_width;
    private View mDragView;
    private PanelSlideListener mPanelSlideListener;

    /**
     * Set once a gesture is judged not to be a panel drag, so later events of that gesture fall
     * back to the ViewGroup default and tryCaptureView refuses; the next ACTION_DOWN clears it.
     */
    private boolean mIsUnableToDrag;
    /**
     * When true, the next onLayout places the panel from mSlideState instead of keeping
     * mSlideOffset; it is set again on attach, detach, width change, updatePanelLayout and RESET.
     */
    protected boolean mFirstLayout = true;

    /**
     * Pixels the panel travels between collapsed and expanded: slideable width minus the visible
     * strip, e.g. 500 − 68 = 432.
     */
    private int m_SlideRange;
    private float mInitialMotionX;
    protected float mInitialMotionY;
    /**
     * Left of the dragged view at the previous position callback, compared with each new left to
     * tell the slide direction.
     */
    private int m_LastPanelPosition;
    /**
     * Fraction of the slide range where ANCHORED rests; nothing in this class changes it from 1,
     * so clicks here open the panel to EXPANDED.
     */
    private float mAnchorPoint = 1.f;
    /**
     * Set when a touch lands on a tracked edge and cleared when an edge drag starts or a view is
     * released; a zero-velocity release with it set expands a collapsed panel.
     */
    private boolean mIsClickOnEdge = false;
    /**
     * True while the drag helper is not idle; it routes notifyTouchEvent to onTouchEvent and makes
     * a new ACTION_DOWN be ignored by interception.
     */
    private boolean m_StartDrag = false;
    private int m_DragViewResId;
    private UIRotation m_PanelRotation = UIRotation.SCREEN_ROTATION;
    private View mSlideableView;
    /**
     * Measured width of the drag view; the panel left is shifted left by it, so with padding 0, a
     * 500 px drag view and a 68 px strip the collapsed left is −432.
     */
    private int m_DragViewPanel_width;
    /**
     * setPanelState writes it directly only before the first layout and on RESET; otherwise it
     * follows the helper, becoming DRAGGING on each position change and its resting value when
     * idle, and onMeasure sets HIDDEN for a panel that is not visible.
     */
    private PanelState mSlideState = PanelState.COLLAPSED;
    private boolean mIsTouchEnabled;
    /**
     * Panel position as a fraction of m_SlideRange: 0 collapsed, 1 expanded, negative past
     * collapsed toward hidden.
     */
    private float mSlideOffset;
    /**
     * Direction of the current movement, used to sign the offset sent to the listener; OPEN means
     * the left edge is increasing.
     */
    private SlideDirection mSlideDirection = SlideDirection.UNKNOWN;
    private int m_ViewDragPanel_level;

    public enum SlideDirection {
        OPEN,
        CLOSE,
        UNKNOWN,
    }

    public enum PanelState {

        EXPANDED,

        ANCHORED,

        COLLAPSED,

        /**
         * This panel is in the process of being collapsed or expanded, or has been pushed
         * into an intermediate position by a drag.
         */
        DRAGGING,

        HIDDEN,

        RESET
    }

    /**
     * Each resting callback is followed by a TYPE_WINDOW_STATE_CHANGED accessibility event from
     * this view, with or without a listener.
     */
    public static interface PanelSlideListener {

        public void onPanelSlide(View panel, float slideOffset);


        public void onPanelExpanded(View panel);


        public void onPanelAnchored(View panel);


        public void onPanelCollapsed(View panel);


        public void onPanelHidden(View panel);
    }

    public SlidingMenuPanel(Context context) {
        this(context, null);
    }

    public SlidingMenuPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A missing dragview_id leaves −1, which makes onFinishInflate skip the lookup so
        // onMeasure later falls back to child 0.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.slidingMenuPanel, R.attr.htcListViewStyle, 0);
        if(array!=null){
            m_ViewDragPanel_level = array.getInt(R.styleable.slidingMenuPanel_level, 0);
            m_ViewDragPanel_width = array.getDimensionPixelSize(R.styleable.slidingMenuPanel_slidingarea_width, 68);
            m_DragViewResId = array.getResourceId(R.styleable.slidingMenuPanel_dragview_id, -1);
            array.recycle();
        }

        final float density = context.getResources().getDisplayMetrics().density;
        mDragHelper = ViewDragHelper.create(this, 1f, new DargHelperListener());
        mDragHelper.setMinVelocity(MIN_FLING_VELOCITY * density);
        // Tracking both side edges makes onEdgeTouched and onEdgeDragStarted fire, which mark edge
        // taps and capture the drag view directly.
        mDragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT | ViewDragHelper.EDGE_RIGHT);

        setOnClickListener(this);
        mIsTouchEnabled = true;
    }

    /**
     * Toggles the panel: EXPANDED or ANCHORED collapses it, and any other state opens it to the
     * anchor, or fully when the anchor is 1; setPanelState still refuses while the state is
     * DRAGGING.
     */
    public void onClick(View v) {
        LOG.V(TAG,"onclick!!!");
        if (!isEnabled() || !isTouchEnabled()){
            return;
        }
        if (mSlideState == PanelState.EXPANDED || mSlideState == PanelState.ANCHORED) {
            setPanelState(PanelState.COLLAPSED);
        } else {
            if(mAnchorPoint<1.f){
                setPanelState(PanelState.ANCHORED);
            }else{
                setPanelState(PanelState.EXPANDED);
            }
        }
        LOG.V(TAG, "onclick ---");
    }

    /**
     * Invalidates only when the new rotation differs from the stored one.
     */
    public void setRotation(UIRotation v) {
        UIRotation lastRotation = m_PanelRotation;
        m_PanelRotation = v;

        if (lastRotation != v) {
            invalidate();
        }
    }

    /**
     * Measures every child against this view's width minus horizontal padding and the full height,
     * then derives the slide range from child 0 and the drag view width; this view's own size
     * comes from the default in super.onMeasure.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heigthSize = MeasureSpec.getSize(heightMeasureSpec);

        final int childCount = getChildCount();

        // When no drag view was resolved from attributes, the slideable child 0 also serves as the
        // drag view.
        mSlideableView = getChildAt(0);
        if(mDragView==null){
            setDragView(mSlideableView);
        }
        // A panel that is not VISIBLE counts as HIDDEN, so a first layout places it one strip left
        // of collapsed.
        if(mSlideableView.getVisibility()!= View.VISIBLE){
            mSlideState=PanelState.HIDDEN;
        }

        final int layoutWidth = widthSize - getPaddingLeft() - getPaddingRight();

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();

            // GONE children are skipped except child 0, which is still measured so the slide range
            // stays defined.
            if (child.getVisibility() == GONE && i != 0) {
                continue;
            }

            int width = layoutWidth;
            int childWidthSpec;
            // WRAP_CONTENT gets at most the padded width, MATCH_PARENT exactly that width and a
            // fixed size exactly its value; heights follow the same rule against the unpadded
            // height.
            if (lp.width == LayoutParams.WRAP_CONTENT) {
                childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
            } else if (lp.width == LayoutParams.MATCH_PARENT) {
                childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            } else {
                childWidthSpec = MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY);
            }

            int childHeightSpec;
            if (lp.height == LayoutParams.WRAP_CONTENT) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(heigthSize, MeasureSpec.AT_MOST);
            } else if (lp.height == LayoutParams.MATCH_PARENT) {
                childHeightSpec = MeasureSpec.makeMeasureSpec(heigthSize, MeasureSpec.EXACTLY);
            } else {
                childHeightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
            }

            child.measure(childWidthSpec, childHeightSpec);
            if (child == mSlideableView) {
                // Only the part of the panel beyond the visible strip can slide.
                m_SlideRange = mSlideableView.getMeasuredWidth() - m_ViewDragPanel_width;

                LOG.V(TAG, "onMeasure() - m_SlideRage :" + m_SlideRange);
            }
        }

        if (mDragView != null) {
            // Read after the loop so that a drag view nested inside child 0 has been measured
            // through it.
            m_DragViewPanel_width = mDragView.getMeasuredWidth();

            LOG.V(TAG, "onMeasure() - m_DragViewPanel_width :" + m_DragViewPanel_width);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Places every child at the top-left padding except the slideable panel, whose left comes from
     * mSlideOffset; on a first layout that offset is first rebuilt from mSlideState, so a state
     * set before layout takes effect without animation.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int paddingLeft = getPaddingLeft();
        final int paddingTop = getPaddingTop();
        final int childCount = getChildCount();

        boolean needsInteraction = false;
        if (mFirstLayout) {
            // Checked before the offset is rebuilt, since the placement below would jump the panel
            // away from where a running settle is moving it.
            needsInteraction = ((ViewDragHelper.STATE_SETTLING == mDragHelper.getViewDragState()) && PanelState.DRAGGING == getPanelState());
            switch (mSlideState) {
                case EXPANDED: {
                    mSlideOffset = 1.0f;
                    break;
                }
                case ANCHORED: {
                    mSlideOffset = mAnchorPoint;
                    break;
                }
                // With collapsed left −432, range 432 and strip 68, the hidden left is −500,
                // giving offset −68/432 ≈ −0.157.
                case HIDDEN: {
                    int newLeft = computePanelLeftPosition(0 /* collapsedOffset */);
                    newLeft += -m_ViewDragPanel_width;
                    mSlideOffset = computeSlideOffset(newLeft);
                    break;
                }
                // COLLAPSED, DRAGGING and RESET all place the panel collapsed.
                default: {
                    mSlideOffset = 0.0f;
                    break;
                }
            }
        }

        LOG.V(TAG, "onLayout : mSlideOffset:" + mSlideOffset);

        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);

            // A GONE child 0 is laid out on later passes but not on a first layout.
            if (child.getVisibility() == GONE && (i != 0 || mFirstLayout)) {
                continue;
            }

            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();
            int childTop = paddingTop;
            int childLeft = paddingLeft;

            if (child == mSlideableView) {
                childLeft = computePanelLeftPosition(mSlideOffset);
            }

            final int childBottom = childTop + childHeight;
            final int childRight = childLeft + childWidth;

            child.layout(childLeft, childTop, childRight, childBottom);
        }

        if (mFirstLayout) {
            // Seeds direction tracking with the collapsed left, so the next position callback is
            // compared against it.
            m_LastPanelPosition = computePanelLeftPosition(0.f);
        }

        // a settle animation still running while the layout was reset is aborted
        if (needsInteraction) {
            LOG.W(TAG, "onLayout: abort pending animation");
            mDragHelper.abort();
        }

        mFirstLayout = false;
    }

    /**
     * Only a width change resets placement, since the slide range and every position derive from
     * widths.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            mFirstLayout = true;
        }
    }

    /**
     * Feeds in a touch from outside this view's dispatch. A copy is moved to raw screen
     * coordinates, swapped to (rawY, rawX) unless the activity requests landscape, and passed to
     * interception until a drag starts and to onTouchEvent after that; it always returns false.
     */
    public boolean notifyTouchEvent(MotionEvent mv){
        Context ctx = getContext();
        MotionEvent copyMv = MotionEvent.obtain(mv);
        if (ctx != null) {
            try {
                // A context that is not HTCCamera throws ClassCastException here, which is caught
                // below and leaves the coordinates unswapped.
                HTCCamera ui = (HTCCamera) ctx;
                if (ui.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    copyMv.setLocation(mv.getRawX(), mv.getRawY());
                } else {
                    copyMv.setLocation(mv.getRawY(), mv.getRawX());
                }
            } catch (Exception e) {
                LOG.E(TAG, "notifyTouchEvent() - exception occurs, don't transform the coordinate from upper UI: ", e);
                copyMv.setLocation(mv.getRawX(), mv.getRawY());
            }
        } else {
            LOG.V(TAG, "notifyTouchEvent() - context is null, don't transform the coordinate from upper UI");
            copyMv.setLocation(mv.getRawX(), mv.getRawY());
        }
        // Interception lets the helper see DOWN and MOVE and capture the drag view; once capture
        // sets m_StartDrag through onViewDragStateChanged, later events go to processTouchEvent.
        if (!m_StartDrag) {
            onInterceptTouchEvent(copyMv);
        } else {
            onTouchEvent(copyMv);
        }
        copyMv.recycle();
        return false;
    }


    /**
     * Hands the event to the drag helper and always reports it unhandled; exceptions from the
     * helper are logged and dropped.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || !isTouchEnabled()) {
            return false;
        }

        try {
            mDragHelper.processTouchEvent(ev);

        } catch (Exception e) {
            LOG.V(TAG, "onTouchEvent() processTouchEvent exception");
        }
        return false;
    }

    /**
     * The local checks only record the start point, set mSlideDirection, mark gestures that cannot
     * drag and ignore a DOWN during a drag; the value returned comes from the helper's
     * shouldInterceptTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();

        boolean interceptForDrag = true;

        LOG.V(TAG, "onInterceptTouchEvent() " + ev + ", ## StartDrag ? " + m_StartDrag);

        // Once a gesture is marked undraggable, each later event except a new DOWN cancels the
        // helper and returns the ViewGroup default.
        if (!isEnabled() || !isTouchEnabled() || (mIsUnableToDrag && action != MotionEvent.ACTION_DOWN)) {
            mDragHelper.cancel();
            return super.onInterceptTouchEvent(ev);
        }

        // At the end of a gesture the helper drops its pointer and nothing is intercepted, so the
        // child receives the release normally.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            LOG.V(TAG, "onInterceptTouchEvent() CANCEL" + ev);
            mDragHelper.cancel();
            return false;
        }

        LOG.V(TAG, "onInterceptTouchEvent() @start -" + ev);

        final float x = ev.getX();
        final float y = ev.getY();

        switch (action) {
            // Each gesture starts clean: dragging allowed again, start point recorded, direction
            // unknown.
            case MotionEvent.ACTION_DOWN: {
                LOG.V(TAG, "ACTION_DOWN ++");
                mIsUnableToDrag = false;
                mInitialMotionX = x;
                mInitialMotionY = y;
                mSlideDirection=SlideDirection.UNKNOWN;
                LOG.V(TAG, "ACTION_DOWN -- ");

                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final float adx = Math.abs(x - mInitialMotionX);
                final float ady = Math.abs(y - mInitialMotionY);
                final float motionX = x - mInitialMotionX;
                final float motionY = y - mInitialMotionY;

                final int dragSlop = mDragHelper.getTouchSlop();

                LOG.V(TAG, "onInterceptTouchEvent - adx:" + adx + " ady:" + ady + " dragSlop:" + dragSlop);
                // Horizontal travel past the slop with vertical travel still inside it takes the
                // ViewGroup default as the interim answer.
                if (adx > dragSlop && ady < dragSlop) {
                    interceptForDrag = super.onInterceptTouchEvent(ev);
                }
                // Vertical travel past the slop while horizontal travel is still larger, or a
                // start point outside the drag view, abandons dragging for the rest of the
                // gesture, e.g. a DOWN at x 600 when the drag view spans 0–500 in this view's
                // coordinates.
                if ((ady > dragSlop && adx > ady) || !isDragViewUnder((int) mInitialMotionX, (int) mInitialMotionY)) {
                    mDragHelper.cancel();
                    mIsUnableToDrag = true;
                    interceptForDrag = false;
                }
                // Rightward travel (motionX > 0) is OPEN because the expanded left is greater than
                // the collapsed left.
                if(interceptForDrag){
                    if(motionX>0){
                        mSlideDirection=SlideDirection.OPEN;
                    }else{
                        mSlideDirection=SlideDirection.CLOSE;
                    }
                }

                LOG.V(TAG, "onInterceptTouchEvent - motionX:" + motionX +" motionY:"+motionY+" result:"+interceptForDrag+" mSlideDirection?"+mSlideDirection);

                break;
            }
        }

        // a new touch down while the panel is still dragging is ignored
        if (action == MotionEvent.ACTION_DOWN && (getPanelState() == PanelState.DRAGGING || m_StartDrag) && interceptForDrag) {
            LOG.V(TAG, "onInterceptTouch - Ignore  this Touch :" + interceptForDrag);
            return false;
        }

        LOG.V(TAG, "onInterceptTouch!!! - " + interceptForDrag);
        try {
            // Overwrites the interim value, which therefore only affected the direction and the
            // DOWN exit above.
            interceptForDrag = mDragHelper.shouldInterceptTouchEvent(ev);
        } catch (Exception e) {
            LOG.E(TAG, "onInterceptTouch!!! Caught exception : " + e);
            interceptForDrag = false;
        }
        LOG.V(TAG, "onInterceptTouch!!! + " + interceptForDrag);
        return interceptForDrag;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Adds getLeft up the parent chain until ancestor, giving the view's left in ancestor's
     * coordinates without scroll or translation; view must be a descendant of ancestor.
     */
    private int getLeftRelativeTo(View ancestor, View view) {
        int dX = view.getLeft();
        if (view.getParent() != null && view.getParent() != ancestor) {
            dX += getLeftRelativeTo(ancestor, (View) view.getParent());
        }
        return dX;
    }

    /**
     * Same walk as getLeftRelativeTo, summing getTop instead.
     */
    private int getTopRelativeTo(View ancestor, View view) {
        int dX = view.getTop();
        if (view.getParent() != null && view.getParent() != ancestor) {
            dX += getTopRelativeTo(ancestor, (View) view.getParent());
        }
        return dX;
    }

    /**
     * Hit test in this view's coordinates with left and top inclusive and right and bottom
     * exclusive; with no drag view every point misses, so every MOVE abandons the drag.
     */
    private boolean isDragViewUnder(int x, int y) {
        if (mDragView != null) {
            int dX = getLeftRelativeTo(this, mDragView);
            int dY = getTopRelativeTo(this, mDragView);

            LOG.V(TAG, "isDragViewUnder() - x:" + x + ", y:" + y + " result =" + (x >=  dX && x < (dX + mDragView.getWidth()) && y >=  dY && y < (dY + mDragView.getHeight())));
            return x >=  dX && x < (dX + mDragView.getWidth()) && y >=  dY && y < (dY + mDragView.getHeight());
        }
        return false;
    }

    /**
     * Advances a settle started by smoothSlideTo or a release by one frame per call; disabling the
     * view stops the animation where it is.
     */
    @Override
    public void computeScroll() {
        if (mDragHelper != null && mDragHelper.continueSettling(true)) {
            if (!isEnabled()) {
                mDragHelper.abort();
                return;
            }

            postInvalidateOnAnimation();
        }
    }

    /**
     * Looks the dragview_id up in this view and its descendants; if nothing is found mDragView
     * becomes null and onMeasure falls back to child 0.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if(m_DragViewResId!=-1){
            setDragView(findViewById(m_DragViewResId));
        }
        setTouchEnabled(true);
    }

    public void setTouchEnabled(boolean val) {
        mIsTouchEnabled = val;
    }

    /**
     * Stays false until onMeasure has picked the slideable view, so touches and clicks before the
     * first measure are ignored.
     */
    public boolean isTouchEnabled() {
        return mIsTouchEnabled && mSlideableView != null;
    }

    /**
     * Moves the click handling: the old drag view loses its listener, and the new one becomes
     * clickable but not focusable and toggles the panel the same way onClick does.
     */
    public void setDragView(View val) {
        if (mDragView != null) {
            mDragView.setOnClickListener(null);
        }
        mDragView = val;
        if(mDragView!=null) {
            mDragView.setClickable(true);
            mDragView.setFocusable(false);
            mDragView.setFocusableInTouchMode(false);
            mDragView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (!isEnabled() || !isTouchEnabled()){
                        return;
                    }

                    if (mSlideState == PanelState.EXPANDED || mSlideState == PanelState.ANCHORED) {
                        setPanelState(PanelState.COLLAPSED);
                    } else {
                        if(mAnchorPoint<1.f){
                            setPanelState(PanelState.ANCHORED);
                        }else{
                            setPanelState(PanelState.EXPANDED);
                        }
                    }
                }
            });
        }
    }

    /**
     * Maps an offset to the panel's left edge as paddingLeft − dragWidth + stripWidth +
     * (int)(range × offset); with padding 0, drag width 500, strip 68 and range 432, offset 0
     * gives −432, 0.5 gives −216 and 1 gives 0.
     */
    private int computePanelLeftPosition(float slideOffset) {
        int offset = (int) (m_SlideRange * slideOffset);

        LOG.V(TAG, "computePanelLeftPosition -  slideOffset:" + slideOffset + ", slidePixelOffset:" + offset + " getPaddingLeft()=" + this.getPaddingLeft());

        return -m_DragViewPanel_width + m_ViewDragPanel_width + this.getPaddingLeft() + offset;
    }

    /**
     * Starts an animated slide of the slideable panel to the left for slideOffset, keeping its
     * top; returns false when disabled or when the helper reports nothing to move.
     */
    boolean smoothSlideTo(float slideOffset, int velocity) {
        if (!isEnabled()) {
            return false;
        }

        final int panelLeft = computePanelLeftPosition(slideOffset);
        if (mDragHelper.smoothSlideViewTo(mSlideableView, panelLeft, mSlideableView.getTop())) {
            postInvalidateOnAnimation();
            return true;
        }

        return false;
    }

    /**
     * Before the first layout the pending layout picks the new width up; afterwards a new layout
     * recomputes range and positions while keeping mSlideOffset.
     */
    public void setPanelWidth(int val){
        m_ViewDragPanel_width = val;
        if(!mFirstLayout) {
            requestLayout();
        }
    }

    /**
     * Makes the next layout rebuild the position from mSlideState and drop the current offset; has
     * no effect while a first layout is already pending.
     */
    public void updatePanelLayout(int level){
        if (!mFirstLayout) {
            LOG.V(TAG, "---------------updatePanelLayout-----------------:");
            mFirstLayout=true;
            requestLayout();
        }
    }

    /**
     * Re-attaching places the panel from mSlideState on the next layout.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mFirstLayout = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mFirstLayout = true;

    }

    /**
     * Inverse of computePanelLeftPosition: with collapsed left 0 or less the offset is (left −
     * collapsed) / range, e.g. (−216 + 432) / 432 = 0.5, otherwise (collapsed − left) / range. The
     * division is in float, so a zero range gives infinity or NaN instead of throwing.
     */
    private float computeSlideOffset(int leftPosition){

        int collapsedLeptPostion=computePanelLeftPosition(0);

        final int offset = m_SlideRange;

        LOG.V(TAG, "computeSlideOffset() - "+ collapsedLeptPostion + ", leftPosition:" + leftPosition);

        if (collapsedLeptPostion <= 0) {
            return (float)(leftPosition - collapsedLeptPostion) / offset;
        } else {
            return (float)(collapsedLeptPostion - leftPosition) / offset;
        }
    }

    public PanelState getPanelState() {
        return mSlideState;
    }

    /**
     * Before the first layout it only records the state; afterwards it starts an animation and
     * leaves mSlideState for the helper callbacks to set once idle, while RESET jumps straight to
     * COLLAPSED. Returns false when refused and true otherwise, also when the state already
     * matches.
     */
    public boolean setPanelState(PanelState state) {
        if (state == null || state == PanelState.DRAGGING) {
            throw new IllegalArgumentException("Panel state cannot be null or DRAGGING.");
        }
        // Only RESET may interrupt a drag in progress; any other request while DRAGGING is
        // refused.
        if ((!isEnabled() || mSlideableView == null) || (mSlideState == PanelState.DRAGGING && state != PanelState.RESET)) {
            LOG.W(TAG, "setPanelState  fail - set :" + state + ", current state:" + mSlideState);
            return false;
        }

        LOG.V(TAG, "setPanelState - " + mSlideState + " ++");
        if (state != mSlideState) {
            LOG.V(TAG, "setPanelState - " + state + " --");
            // The stored state is enough here, since the pending first layout rebuilds the offset
            // from it.
            if (mFirstLayout) {
                LOG.V(TAG, "setPanelState - settle:" + state);
                mSlideState = state;
            } else {
                if(mSlideState == PanelState.HIDDEN){
                    // make the panel visible again before sliding it
                    mSlideableView.setVisibility(View.VISIBLE);
                    requestLayout();
                }
                switch (state) {
                    case EXPANDED: {
                        smoothSlideTo(1.f, 0);
                        break;
                    }
                    case ANCHORED: {
                        smoothSlideTo(mAnchorPoint, 0);
                        break;
                    }
                    // Targets one strip left of collapsed, e.g. left −500 and offset ≈ −0.157;
                    // smoothSlideTo maps that offset back to about the same left, and settling is
                    // not limited by clampViewPositionHorizontal.
                    case HIDDEN: {
                        int newLeft = computePanelLeftPosition(0.f);
                        newLeft -= m_ViewDragPanel_width;
                        smoothSlideTo(computeSlideOffset(newLeft), 0);
                        break;
                    }
                    default: {

                        // RESET skips animation: the helper is aborted, the state becomes
                        // COLLAPSED at once, the forced first layout puts the panel at offset 0,
                        // and listeners hear onPanelCollapsed before that layout runs.
                        if(state == PanelState.RESET){
                            if(mDragHelper!=null){
                                mDragHelper.abort();
                            }
                            m_StartDrag=false;
                            mSlideState = PanelState.COLLAPSED;
                            mFirstLayout=true;
                            requestLayout();

                            LOG.V(TAG, "RESET --- " + mSlideableView.getLeft() + ", set Offset:" + mSlideOffset);
                            mSlideDirection=SlideDirection.UNKNOWN;
                            dispatchOnPanelCollapsed(mSlideableView);
                            break;
                        }
                        smoothSlideTo(0.f, 0);
                        break;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Called on every position change with the dragged view's left: marks the panel DRAGGING,
     * converts that left to an offset and reports it.
     */
    private void onPanelDragged(int newTop) {
        mSlideState = PanelState.DRAGGING;
        LOG.V(TAG, "onPanelDragged - " + newTop + ", direction:" + mSlideDirection);

        // Recompute the slide offset based on the new left position
        mSlideOffset = computeSlideOffset(newTop);

        // Dispatch the slide event
        dispatchOnPanelSlide(mSlideableView);
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        mPanelSlideListener = listener;
    }

    /**
     * While closing, the listener gets the offset negated, so a panel at 0.5 moving left is
     * reported as −0.5.
     */
    void dispatchOnPanelSlide(View panel) {
        if (mPanelSlideListener != null) {
            float offset=mSlideOffset;

            if(mSlideDirection.equals(SlideDirection.CLOSE)){
                offset= -1*offset;
            }
            mPanelSlideListener.onPanelSlide(panel, offset);
        }
    }

    /**
     * Notifies the listener if one is set, then sends the accessibility event in either case; the
     * other dispatch methods below follow the same pattern.
     */
    void dispatchOnPanelExpanded(View panel) {
        if (mPanelSlideListener != null) {
            mPanelSlideListener.onPanelExpanded(panel);
        }
        sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    }

    void dispatchOnPanelCollapsed(View panel) {
        if (mPanelSlideListener != null) {
            mPanelSlideListener.onPanelCollapsed(panel);
        }
        sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    }

    void dispatchOnPanelAnchored(View panel) {
        if (mPanelSlideListener != null) {
            mPanelSlideListener.onPanelAnchored(panel);
        }
        sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    }

    void dispatchOnPanelHidden(View panel) {
        if (mPanelSlideListener != null) {
            mPanelSlideListener.onPanelHidden(panel);
        }
        sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    }

    /**
     * Shows INVISIBLE children again so a hidden panel reappears when a drag captures it; GONE
     * children stay GONE.
     */
    void setAllChildrenVisible() {
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == INVISIBLE) {
                child.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Drag callbacks for mDragHelper: only the drag view is captured, its left is kept between
     * collapsed and expanded, a release picks the target, and the helper's idle state decides the
     * resting panel state.
     */
    private class DargHelperListener extends ViewDragHelper.Callback {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            if (mIsUnableToDrag) {
                return false;
            }

            LOG.V(TAG, "DargHelperListener - tryCaptureView:" + child + ", is?" + (child == mDragView));
            return (child == mDragView);
        }

        /**
         * On idle, the resting state comes from the slideable panel's left: an offset of exactly 1
         * is EXPANDED, exactly 0 COLLAPSED, below 0 HIDDEN and anything else ANCHORED; any other
         * helper state marks a drag in progress.
         */
        @Override
        public void onViewDragStateChanged(int state) {
            boolean isViewDrag=false;

            if (mDragHelper.getCapturedView() == mDragView) {
                isViewDrag=true;
            }
            LOG.V(TAG, "onViewDragStateChanged() - " + isViewDrag);

            if(mDragHelper.getViewDragState()== ViewDragHelper.STATE_IDLE){
                m_StartDrag=false;
                mSlideOffset = computeSlideOffset(mSlideableView.getLeft());
                LOG.V(TAG, "onViewDragStateChanged --- " + mSlideOffset );
                // Exact comparison works because the end positions map integer lefts to range /
                // range = 1 and 0 / range = 0.
                if (mSlideOffset == 1.f) {
                    if (mSlideState != PanelState.EXPANDED) {
                        mSlideState = PanelState.EXPANDED;
                        mSlideDirection = SlideDirection.OPEN;
                        dispatchOnPanelExpanded(mSlideableView);
                    }
                } else if (mSlideOffset == 0.f) {
                    if (mSlideState != PanelState.COLLAPSED) {
                        mSlideState = PanelState.COLLAPSED;
                        mSlideDirection = SlideDirection.CLOSE;
                        dispatchOnPanelCollapsed(mSlideableView);
                    }
                } else if(mSlideOffset < 0.f){
                    mSlideState = PanelState.HIDDEN;
                    mSlideDirection = SlideDirection.CLOSE;
                    mSlideableView.setVisibility(View.INVISIBLE);
                    dispatchOnPanelHidden(mSlideableView);
                }else if (mSlideState != PanelState.ANCHORED) {
                    mSlideState = PanelState.ANCHORED;
                    mSlideDirection = SlideDirection.UNKNOWN;
                    dispatchOnPanelAnchored(mSlideableView);
                }
            } else{
                LOG.V(TAG, "onViewDragStateChanged() - state:"+state);
                m_StartDrag=true;
            }
        }
        /**
         * Keeps drags between the collapsed and expanded lefts, e.g. a proposed −600 becomes −432
         * and 40 becomes 0, so the hidden position is reached only through setPanelState.
         */
        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            LOG.V(TAG, "clampViewPositionHorizontal :" + left + ", " + dx);

            int collapsedLeft = computePanelLeftPosition(0);
            int expandedLeft = computePanelLeftPosition(1.f);

            LOG.V(TAG, "clampViewPositionHorizontal :" + "collapsedLeft=" + collapsedLeft + ", expandedLeft=" + expandedLeft);
            return Math.min(Math.max(left, collapsedLeft), expandedLeft);
        }

        @Override
        public void onEdgeTouched(int edgeFlags, int pointerId) {
            super.onEdgeTouched(edgeFlags, pointerId);
            mIsClickOnEdge = true;
        }

        /**
         * captureChildView captures without consulting tryCaptureView, so mIsUnableToDrag does not
         * block an edge drag.
         */
        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {
            mIsClickOnEdge = false;
            mDragHelper.captureChildView(mDragView, pointerId);
        }

        /**
         * The helper uses this range to decide whether horizontal movement can start a drag and to
         * time settles.
         */
        @Override
        public int getViewHorizontalDragRange(View child) {
            return m_SlideRange;
        }

        /**
         * Any rightward fling expands and any leftward fling collapses. A still release after an
         * edge tap expands a collapsed panel, and otherwise target stays at left 0. Other releases
         * are decided by position: with the anchor at 1, an offset of 0.6 expands and 0.4
         * collapses.
         */
        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int target = 0;
            LOG.V(TAG, "onViewReleased() - xvel:" + xvel + ", yvel:" +yvel);

            if (xvel > 0) {
                target = computePanelLeftPosition(1.f);
            } else if (xvel < 0) {
                target = computePanelLeftPosition(0.f);
            } else if (xvel == 0 && mIsClickOnEdge) {
                if (getPanelState() == PanelState.COLLAPSED) {
                    target = computePanelLeftPosition(1.f);
                }
            } else if (mAnchorPoint !=1.f && mSlideOffset >= (mAnchorPoint + 1.f) / 2) {
                target = computePanelLeftPosition(1.f);
            } else if (mAnchorPoint ==1.f && mSlideOffset >= (0.5f)) {
                target = computePanelLeftPosition(1.f);
            } else if (mAnchorPoint !=1.f && mSlideOffset >= (mAnchorPoint)) {
                target = computePanelLeftPosition(mAnchorPoint);
            } else if (mAnchorPoint !=1.f && mSlideOffset >= mAnchorPoint / 2) {
                target = computePanelLeftPosition(mAnchorPoint);
            } else {
                target = computePanelLeftPosition(0.f);
            }
            LOG.V(TAG, "onViewReleased() - target:" + target);

            mIsClickOnEdge = false;
            // Settles the captured view to the target on the same top; computeScroll carries the
            // animation on after this invalidate.
            mDragHelper.settleCapturedViewAt(target, releasedChild.getTop());
            invalidate();
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            LOG.V(TAG, "-onViewCaptured- "+capturedChild);
            setAllChildrenVisible();
        }

        /**
         * Compares the new left with the previous one for direction, an equal left meaning
         * UNKNOWN, then updates the offset and listeners through onPanelDragged.
         */
        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            if(m_LastPanelPosition==left){
                mSlideDirection=SlideDirection.UNKNOWN;
            }else if(m_LastPanelPosition>left){
                mSlideDirection=SlideDirection.CLOSE;
            }else{
                mSlideDirection=SlideDirection.OPEN;
            }

            m_LastPanelPosition=left;
            onPanelDragged(left);
            invalidate();
        }
    }
}
