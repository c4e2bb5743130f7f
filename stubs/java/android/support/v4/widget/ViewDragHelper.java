/*
 * Stand-in for android.support.v4.widget.ViewDragHelper of the Android support library
 * (support-core-ui, served only as an AAR). A small drag helper for one child of a ViewGroup:
 * it captures a child on touch, drags it with the finger, reports edge touches and settles
 * the child to a target position with an OverScroller. Only the members the app calls.
 */
package android.support.v4.widget;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

public class ViewDragHelper
{
	public static final int STATE_IDLE = 0;
	public static final int STATE_DRAGGING = 1;
	public static final int STATE_SETTLING = 2;

	public static final int EDGE_LEFT = 1;
	public static final int EDGE_RIGHT = 2;
	public static final int EDGE_TOP = 4;
	public static final int EDGE_BOTTOM = 8;

	private static final int EDGE_SIZE_DIP = 20;
	private static final int BASE_SETTLE_DURATION = 256;
	private static final int MAX_SETTLE_DURATION = 600;
	private static final int INVALID_POINTER = -1;

	// Callbacks from the helper to the parent view.
	public static abstract class Callback
	{
		public void onViewDragStateChanged(int state) {}
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {}
		public void onViewCaptured(View capturedChild, int activePointerId) {}
		public void onViewReleased(View releasedChild, float xvel, float yvel) {}
		public void onEdgeTouched(int edgeFlags, int pointerId) {}
		public void onEdgeDragStarted(int edgeFlags, int pointerId) {}
		public int getViewHorizontalDragRange(View child) { return 0; }
		public int getViewVerticalDragRange(View child) { return 0; }
		public abstract boolean tryCaptureView(View child, int pointerId);
		public int clampViewPositionHorizontal(View child, int left, int dx) { return 0; }
		public int clampViewPositionVertical(View child, int top, int dy) { return 0; }
	}

	private final ViewGroup m_Parent;
	private final Callback m_Callback;
	private final OverScroller m_Scroller;
	private final int m_TouchSlop;
	private final int m_EdgeSize;
	private final float m_MaxVelocity;
	private float m_MinVelocity;
	private int m_TrackingEdges;
	private int m_State = STATE_IDLE;
	private View m_CapturedView;
	private int m_ActivePointerId = INVALID_POINTER;
	private float m_DownX;
	private float m_DownY;
	private float m_LastX;
	private float m_LastY;
	private int m_DownEdges;
	private int m_ReportedEdges;
	private VelocityTracker m_VelocityTracker;

	private final Runnable m_SetIdleRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			setDragState(STATE_IDLE);
		}
	};

	private ViewDragHelper(ViewGroup parent, float sensitivity, Callback callback)
	{
		if (parent == null || callback == null)
			throw new IllegalArgumentException("Parent view and callback may not be null");
		m_Parent = parent;
		m_Callback = callback;
		ViewConfiguration config = ViewConfiguration.get(parent.getContext());
		m_TouchSlop = (int)(config.getScaledTouchSlop() / sensitivity);
		m_MaxVelocity = config.getScaledMaximumFlingVelocity();
		m_MinVelocity = config.getScaledMinimumFlingVelocity();
		m_EdgeSize = (int)(EDGE_SIZE_DIP * parent.getResources().getDisplayMetrics().density + 0.5f);
		m_Scroller = new OverScroller(parent.getContext());
	}

	public static ViewDragHelper create(ViewGroup forParent, float sensitivity, Callback cb)
	{
		return new ViewDragHelper(forParent, sensitivity, cb);
	}

	public void setMinVelocity(float minVel)
	{
		m_MinVelocity = minVel;
	}

	public void setEdgeTrackingEnabled(int edgeFlags)
	{
		m_TrackingEdges = edgeFlags;
	}

	public int getViewDragState()
	{
		return m_State;
	}

	public View getCapturedView()
	{
		return m_CapturedView;
	}

	public int getTouchSlop()
	{
		return m_TouchSlop;
	}

	public void captureChildView(View childView, int activePointerId)
	{
		m_CapturedView = childView;
		m_ActivePointerId = activePointerId;
		m_Callback.onViewCaptured(childView, activePointerId);
		setDragState(STATE_DRAGGING);
	}

	// Forget the current gesture; a settle in progress goes on.
	public void cancel()
	{
		m_ActivePointerId = INVALID_POINTER;
		m_DownEdges = 0;
		m_ReportedEdges = 0;
		if (m_VelocityTracker != null)
		{
			m_VelocityTracker.recycle();
			m_VelocityTracker = null;
		}
	}

	// Stop a settle at once, with the view put at its final position.
	public void abort()
	{
		cancel();
		if (m_State == STATE_SETTLING && m_CapturedView != null)
		{
			int oldLeft = m_CapturedView.getLeft();
			int oldTop = m_CapturedView.getTop();
			m_Scroller.abortAnimation();
			moveCapturedView(m_Scroller.getFinalX(), m_Scroller.getFinalY(), oldLeft, oldTop);
		}
		setDragState(STATE_IDLE);
	}

	public boolean smoothSlideViewTo(View child, int finalLeft, int finalTop)
	{
		m_CapturedView = child;
		m_ActivePointerId = INVALID_POINTER;
		boolean started = startSettle(finalLeft, finalTop);
		if (!started && m_State == STATE_IDLE)
			m_CapturedView = null;
		return started;
	}

	public boolean settleCapturedViewAt(int finalLeft, int finalTop)
	{
		if (m_CapturedView == null)
			return false;
		return startSettle(finalLeft, finalTop);
	}

	public boolean continueSettling(boolean deferCallbacks)
	{
		if (m_State != STATE_SETTLING || m_CapturedView == null)
			return false;
		boolean running = m_Scroller.computeScrollOffset();
		moveCapturedView(m_Scroller.getCurrX(), m_Scroller.getCurrY(), m_CapturedView.getLeft(), m_CapturedView.getTop());
		if (running && m_Scroller.getCurrX() == m_Scroller.getFinalX() && m_Scroller.getCurrY() == m_Scroller.getFinalY())
		{
			m_Scroller.abortAnimation();
			running = false;
		}
		if (!running)
		{
			if (deferCallbacks)
				m_Parent.post(m_SetIdleRunnable);
			else
				setDragState(STATE_IDLE);
		}
		return m_State == STATE_SETTLING;
	}

	public boolean shouldInterceptTouchEvent(MotionEvent ev)
	{
		handleTouch(ev, false);
		return m_State == STATE_DRAGGING;
	}

	public void processTouchEvent(MotionEvent ev)
	{
		handleTouch(ev, true);
	}

	private void handleTouch(MotionEvent ev, boolean dragging)
	{
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN)
			cancel();
		if (m_VelocityTracker == null)
			m_VelocityTracker = VelocityTracker.obtain();
		m_VelocityTracker.addMovement(ev);

		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
			{
				float x = ev.getX();
				float y = ev.getY();
				m_ActivePointerId = ev.getPointerId(0);
				m_DownX = m_LastX = x;
				m_DownY = m_LastY = y;
				m_DownEdges = getEdgesTouched((int)x, (int)y) & m_TrackingEdges;
				if (m_DownEdges != 0)
					m_Callback.onEdgeTouched(m_DownEdges, m_ActivePointerId);
				View child = findTopChildUnder((int)x, (int)y);
				// A touch on a settling view catches it; a touch in processTouchEvent captures at once.
				if (child != null && (dragging || (m_State == STATE_SETTLING && child == m_CapturedView)))
					tryCaptureView(child, m_ActivePointerId);
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				int index = ev.findPointerIndex(m_ActivePointerId);
				if (index < 0)
					break;
				float x = ev.getX(index);
				float y = ev.getY(index);
				if (m_State == STATE_DRAGGING)
				{
					if (dragging)
					{
						int left = m_CapturedView.getLeft() + (int)(x - m_LastX);
						int top = m_CapturedView.getTop() + (int)(y - m_LastY);
						dragTo(left, top, (int)(x - m_LastX), (int)(y - m_LastY));
						m_LastX = x;
						m_LastY = y;
					}
					break;
				}
				float dx = x - m_DownX;
				float dy = y - m_DownY;
				reportEdgeDrags(dx, dy);
				if (m_State != STATE_DRAGGING)
				{
					View child = findTopChildUnder((int)m_DownX, (int)m_DownY);
					if (child != null && pastTouchSlop(child, dx, dy))
						tryCaptureView(child, m_ActivePointerId);
				}
				if (m_State == STATE_DRAGGING)
				{
					m_LastX = x;
					m_LastY = y;
				}
				break;
			}
			case MotionEvent.ACTION_POINTER_UP:
			{
				if (ev.getPointerId(ev.getActionIndex()) != m_ActivePointerId)
					break;
				if (m_State == STATE_DRAGGING)
					releaseCapturedView();
				cancel();
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				if (m_State == STATE_DRAGGING)
					releaseCapturedView();
				cancel();
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			{
				if (m_State == STATE_DRAGGING)
					dispatchRelease(0, 0);
				cancel();
				break;
			}
		}
	}

	private void reportEdgeDrags(float dx, float dy)
	{
		int edges = 0;
		float adx = Math.abs(dx);
		float ady = Math.abs(dy);
		if ((m_DownEdges & EDGE_LEFT) != 0 && dx > m_TouchSlop && adx > ady)
			edges |= EDGE_LEFT;
		if ((m_DownEdges & EDGE_RIGHT) != 0 && -dx > m_TouchSlop && adx > ady)
			edges |= EDGE_RIGHT;
		if ((m_DownEdges & EDGE_TOP) != 0 && dy > m_TouchSlop && ady > adx)
			edges |= EDGE_TOP;
		if ((m_DownEdges & EDGE_BOTTOM) != 0 && -dy > m_TouchSlop && ady > adx)
			edges |= EDGE_BOTTOM;
		edges &= ~m_ReportedEdges;
		if (edges != 0)
		{
			m_ReportedEdges |= edges;
			m_Callback.onEdgeDragStarted(edges, m_ActivePointerId);
		}
	}

	private boolean pastTouchSlop(View child, float dx, float dy)
	{
		boolean horizontal = m_Callback.getViewHorizontalDragRange(child) > 0;
		boolean vertical = m_Callback.getViewVerticalDragRange(child) > 0;
		if (horizontal && vertical)
			return dx * dx + dy * dy > m_TouchSlop * m_TouchSlop;
		if (horizontal)
			return Math.abs(dx) > m_TouchSlop;
		if (vertical)
			return Math.abs(dy) > m_TouchSlop;
		return false;
	}

	private boolean tryCaptureView(View child, int pointerId)
	{
		if (child == m_CapturedView && m_ActivePointerId == pointerId && m_State == STATE_DRAGGING)
			return true;
		if (m_Callback.tryCaptureView(child, pointerId))
		{
			if (m_State == STATE_SETTLING)
				m_Scroller.abortAnimation();
			captureChildView(child, pointerId);
			return true;
		}
		return false;
	}

	private void releaseCapturedView()
	{
		m_VelocityTracker.computeCurrentVelocity(1000, m_MaxVelocity);
		dispatchRelease(clampVelocity(m_VelocityTracker.getXVelocity(m_ActivePointerId)),
				clampVelocity(m_VelocityTracker.getYVelocity(m_ActivePointerId)));
	}

	private float clampVelocity(float value)
	{
		float abs = Math.abs(value);
		if (abs < m_MinVelocity)
			return 0;
		return (abs > m_MaxVelocity ? Math.signum(value) * m_MaxVelocity : value);
	}

	private void dispatchRelease(float xvel, float yvel)
	{
		m_Callback.onViewReleased(m_CapturedView, xvel, yvel);
		// The callback settles the view or leaves it where it is.
		if (m_State == STATE_DRAGGING)
			setDragState(STATE_IDLE);
	}

	private void dragTo(int left, int top, int dx, int dy)
	{
		int oldLeft = m_CapturedView.getLeft();
		int oldTop = m_CapturedView.getTop();
		int newLeft = (dx != 0 ? m_Callback.clampViewPositionHorizontal(m_CapturedView, left, dx) : oldLeft);
		int newTop = (dy != 0 ? m_Callback.clampViewPositionVertical(m_CapturedView, top, dy) : oldTop);
		moveCapturedView(newLeft, newTop, oldLeft, oldTop);
	}

	private void moveCapturedView(int left, int top, int oldLeft, int oldTop)
	{
		int dx = left - oldLeft;
		int dy = top - oldTop;
		if (dx != 0)
			m_CapturedView.offsetLeftAndRight(dx);
		if (dy != 0)
			m_CapturedView.offsetTopAndBottom(dy);
		if (dx != 0 || dy != 0)
			m_Callback.onViewPositionChanged(m_CapturedView, left, top, dx, dy);
	}

	private boolean startSettle(int finalLeft, int finalTop)
	{
		int startLeft = m_CapturedView.getLeft();
		int startTop = m_CapturedView.getTop();
		int dx = finalLeft - startLeft;
		int dy = finalTop - startTop;
		if (dx == 0 && dy == 0)
		{
			m_Scroller.abortAnimation();
			setDragState(STATE_IDLE);
			return false;
		}
		int range = Math.max(1, Math.max(m_Parent.getWidth(), m_Parent.getHeight()));
		int distance = Math.max(Math.abs(dx), Math.abs(dy));
		int duration = Math.min(MAX_SETTLE_DURATION, (int)(BASE_SETTLE_DURATION * (1f + (float)distance / range)));
		m_Scroller.startScroll(startLeft, startTop, dx, dy, duration);
		setDragState(STATE_SETTLING);
		return true;
	}

	private void setDragState(int state)
	{
		m_Parent.removeCallbacks(m_SetIdleRunnable);
		if (m_State == state)
			return;
		m_State = state;
		m_Callback.onViewDragStateChanged(state);
		if (state == STATE_IDLE)
			m_CapturedView = null;
	}

	private int getEdgesTouched(int x, int y)
	{
		int result = 0;
		if (x < m_EdgeSize)
			result |= EDGE_LEFT;
		if (x > m_Parent.getWidth() - m_EdgeSize)
			result |= EDGE_RIGHT;
		if (y < m_EdgeSize)
			result |= EDGE_TOP;
		if (y > m_Parent.getHeight() - m_EdgeSize)
			result |= EDGE_BOTTOM;
		return result;
	}

	private View findTopChildUnder(int x, int y)
	{
		for (int i = m_Parent.getChildCount() - 1; i >= 0; i--)
		{
			View child = m_Parent.getChildAt(i);
			if (child.getVisibility() == View.VISIBLE && x >= child.getLeft() && x < child.getRight()
					&& y >= child.getTop() && y < child.getBottom())
				return child;
		}
		return null;
	}
}
