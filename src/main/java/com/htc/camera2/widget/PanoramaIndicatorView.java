package com.htc.camera2.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.htc.camera2.R;
import com.htc.camera2.rotate.UIRotation;

/**
 * The Class PanoramaIndicatorView.
 */
public class PanoramaIndicatorView extends View {
	
	/** The Constant DEVICE_ORIENTATION_LANDSCAPE. */
	private static final int DEVICE_ORIENTATION_LANDSCAPE = UIRotation.Landscape.deviceOrientation;
	
	/** The Frame indicator image. */
	private Drawable m_FrameIndicatorImage;
	
	/** The Frame indicator image active. */
	private Drawable m_FrameIndicatorImageActive;
	
	/** The Show frame indicator. */
	private boolean m_ShowFrameIndicator;
	
	/** The Indicator circle view. */
	private ColorMultiplyImageView m_SweepIndicatorCircle;
	
	/** The Frame indicator update type. */
	private int m_FrameIndicatorUpdateType = 1;
	
	/** The Is frame indicator active. */
	private boolean m_IsFrameIndicatorActive;
	
	/** The m_f frame indicator animation speed. */
	private final float m_FrameIndicatorAnimationSpeed;
	
	/** The m_ frame indicator offset x. */
	private final int m_FrameIndicatorOffsetX;
	
	/** The m_ frame indicator offset y. */
	private final int m_FrameIndicatorOffsetY;

	/** The m_ horizontal line end points. */
	private final Point[] m_HorizontalLineEndPoints = { new Point(), new Point(), new Point(), new Point() };
	
	/** The m_ horizontal line offset x. */
	private final int m_HorizontalLineOffsetX;
	
	/** The m_ horizontal line offset y. */
	private final int m_HorizontalLineOffsetY;
	
	/** The m_ horizontal line pen. */
	private final Paint m_HorizontalLinePen;
	
	/** The m_ panorama direction. */
	private int m_PanoramaDirection = 0;
	
	/** The m_ show next frame indicator. */
	private boolean m_ShowNextFrameIndicator = true;
	
	/** The m_ spinner radius. */
	private int m_SpinnerRadius;

	/** The m_ handler. */
	private final Handler m_Handler;
	
	/** The Device orientation. */
	private int m_DeviceOrientation;
	
	/** The Current orientation. */
	private double m_CurrentOrientation;
	
	/** The m_ delta x. */
	private float m_DeltaX;
	
	/** The m_ current delta x. */
	private float m_CurrentDeltaX;
	
	/** The m_ last device orientation update time. */
	private long m_LastDeviceOrientationUpdateTime;
	
	/** The base degree of Portrait mode or Landscape mode. */
	private int baseDegree = 180;

	/**
	 * Instantiates a new panorama indicator view.
	 *
	 * @param context
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public PanoramaIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources resources = context.getResources();
		m_FrameIndicatorAnimationSpeed = resources.getFraction(com.htc.camera2.R.dimen.panorama_frame_indicator_animation_speed, 1, 1);
		m_FrameIndicatorOffsetX = resources.getDimensionPixelOffset(com.htc.camera2.R.dimen.panorama_frame_indicator_offset_x);
		m_FrameIndicatorOffsetY = resources.getDimensionPixelOffset(com.htc.camera2.R.dimen.panorama_frame_indicator_offset_y);
		m_HorizontalLineOffsetX = resources.getDimensionPixelOffset(com.htc.camera2.R.dimen.panorama_horizontal_line_offset_x);
		m_HorizontalLineOffsetY = resources.getDimensionPixelOffset(com.htc.camera2.R.dimen.panorama_horizontal_line_offset_y);
		m_SpinnerRadius = resources.getDimensionPixelSize(com.htc.camera2.R.dimen.panorama_spinner_radius);
		m_FrameIndicatorImage = resources.getDrawable(com.htc.camera2.R.drawable.panorama_frame_indicator);
		m_FrameIndicatorImageActive = resources.getDrawable(com.htc.camera2.R.drawable.panorama_frame_indicator_active);
		// Message 1 runs one step of the orientation animation and message 2 one step of the
		// frame-offset animation. Each step reschedules itself until it reaches its target.
		m_Handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					updateOrientation();
					break;
				case 2:
					updateFrameOffset();
					break;
				}
			}
		};
		float pathDashOnWidth = resources.getDimensionPixelOffset(com.htc.camera2.R.dimen.panorama_horizontal_line_dashon_width);
		float pathDashOffWidth = resources.getDimensionPixelOffset(com.htc.camera2.R.dimen.panorama_horizontal_line_dashoff_width);
		m_HorizontalLinePen = new Paint();
		m_HorizontalLinePen.setColor(ColorMultiplyRenderer.getCategoryColor(getContext()));
		m_HorizontalLinePen.setStrokeWidth(resources.getDimensionPixelSize(com.htc.camera2.R.dimen.panorama_horizontal_line_thickness));
		m_HorizontalLinePen.setStyle(Paint.Style.STROKE);
		m_HorizontalLinePen.setAntiAlias(true);
		// This runs before layout, while width and height are 0, so the points are placeholders
		// until onLayout recomputes them.
		updateHorizontalLineEndPoints();
	}

	/**
	 * Invalidate view.
	 */
	private void invalidateView() {
		int width = getWidth();
		int height = getHeight();
		// Nothing is invalidated until the view has a size.
		if (width > 0 && height > 0) {
			Rect dirtyRect = null;
			if (m_ShowFrameIndicator) {
				Bitmap bitmap = ((BitmapDrawable) m_FrameIndicatorImage).getBitmap();
				int bitmapHeight = bitmap.getHeight();
				int bitmapTop = (height - bitmapHeight) / 2;
				dirtyRect = new Rect(0, bitmapTop, width, bitmapTop + bitmapHeight);
			} else {
				dirtyRect = new Rect();
			}
			// This starts as the empty rect at the origin, so the union always reaches (0, 0), and
			// each side grows outward from there.
			Rect dirtyRect2 = new Rect();
			for (int i = 3; i >= 0; i--) {
				Point endPoint = m_HorizontalLineEndPoints[i];
				int x = endPoint.x;
				int y = endPoint.y;
				if (x < dirtyRect2.left) {
					dirtyRect2.left = x;
				} else if (x > dirtyRect2.right) {
					dirtyRect2.right = x;
				}
				if (y < dirtyRect2.top) {
					dirtyRect2.top = y;
				} else if (y > dirtyRect2.bottom) {
					dirtyRect2.bottom = y;
				}
			}
			// The rect is widened by the stroke width so the anti-aliased line edges are repainted
			// too.
			int borderWidth = (int) m_HorizontalLinePen.getStrokeWidth();
			dirtyRect2.left -= borderWidth;
			dirtyRect2.top -= borderWidth;
			dirtyRect2.right += borderWidth;
			dirtyRect2.bottom += borderWidth;
			// Rect.union with an empty rect yields the other rect, so a hidden frame indicator
			// leaves only the line area dirty.
			dirtyRect.union(dirtyRect2);
			invalidate(dirtyRect);
			if (m_SweepIndicatorCircle != null) {
				m_SweepIndicatorCircle.invalidate();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		int width = getWidth();
		int height = getHeight();

		Path TophorizontalLinePath = new Path();
		Path BottomhorizontalLinePath = new Path();
		// Points 1 and 3 lie on the line at spinner radius from the centre, and points 0 and 2 on
		// the view edges. Each path therefore stops short of the centre, leaving a gap of twice
		// the radius.
		TophorizontalLinePath.moveTo(m_HorizontalLineEndPoints[1].x, m_HorizontalLineEndPoints[1].y);
		TophorizontalLinePath.lineTo(m_HorizontalLineEndPoints[0].x, m_HorizontalLineEndPoints[0].y);

		BottomhorizontalLinePath.moveTo(m_HorizontalLineEndPoints[3].x, m_HorizontalLineEndPoints[3].y);
		BottomhorizontalLinePath.lineTo(m_HorizontalLineEndPoints[2].x, m_HorizontalLineEndPoints[2].y);

		canvas.drawPath(TophorizontalLinePath, m_HorizontalLinePen);
		canvas.drawPath(BottomhorizontalLinePath, m_HorizontalLinePen);

		if (m_ShowFrameIndicator) {
			// This eases m_CurrentDeltaX symmetrically around zero: within ±0.5 it uses exponent
			// 1.23, beyond it exponent 0.8, and both halves meet at 0.5. For 0.25 it gives
			// 0.5^1.23 / 2 ≈ 0.213; for 0.75 it gives 0.5^0.8 / 2 + 0.5 ≈ 0.787. Branching on the
			// sign keeps the base of Math.pow non-negative, which avoids NaN.
			double real;
			if (m_CurrentDeltaX >= 0.0f) {
				if (m_CurrentDeltaX <= 0.5) {
					real = Math.pow((2 * m_CurrentDeltaX), 1.23);
					real = real / 2;
				} else {
					real = 2 * (m_CurrentDeltaX - 0.5);
					real = Math.pow(real, 0.8);
					real = real / 2 + 0.5;
				}

			} else {
				if (m_CurrentDeltaX >= -0.5) {
					real = -m_CurrentDeltaX;
					real = Math.pow((2 * real), 1.23);
					real = real / 2;
					real = -real;
				} else {
					real = -m_CurrentDeltaX;
					real = 2 * (real - 0.5);
					real = Math.pow(real, 0.8);
					real = real / 2 + 0.5;
					real = -real;
				}
			}
			// A real of 0 puts the indicator at the centre, 1 at the left edge and -1 at the right
			// edge. width / 2 is integer division.
			int positionX = (int) ((1.0 - real) * (width / 2)) + m_FrameIndicatorOffsetX;
			int positionY = m_FrameIndicatorOffsetY + height / 2;

			// Draw current frame indicator
			Bitmap bitmap = m_IsFrameIndicatorActive && m_PanoramaDirection == 0 ? ((BitmapDrawable) m_FrameIndicatorImageActive)
					.getBitmap() : ((BitmapDrawable) m_FrameIndicatorImage).getBitmap();
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			canvas.drawBitmap(bitmap, positionX - bitmapWidth / 2, positionY - bitmapHeight / 2, null);

			// Draw next frame indicator
			if (m_ShowNextFrameIndicator && m_PanoramaDirection != 0) {
				// The size of the first bitmap is reused, so both images need the same dimensions.
				// Unlike the current indicator, the active image is used here whatever the
				// direction.
				bitmap = m_IsFrameIndicatorActive ? ((BitmapDrawable) m_FrameIndicatorImageActive).getBitmap() : ((BitmapDrawable) m_FrameIndicatorImage).getBitmap();
				// The next indicator sits half a width to the right for direction 2 and half a
				// width to the left otherwise. At real 0 that is the right or left edge.
				if (m_PanoramaDirection == 2) {
					positionX = (int) ((2.0 - real) * (width / 2));
				} else {
					positionX = (int) (-real * (width / 2));
				}
				positionX += m_FrameIndicatorOffsetX;
				
				canvas.drawBitmap(bitmap, positionX - bitmapWidth / 2, positionY - bitmapHeight / 2, null);
			}
		}

	}

	/* (non-Javadoc)
	 * @see android.view.View#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateHorizontalLineEndPoints();
	}

	/**
	 * Sets the device orientation.
	 *
	 * @param value
	 *            the new device orientation
	 */
	public final void setDeviceOrientation(int value) {
		long lastUpdateTime = m_LastDeviceOrientationUpdateTime;
		// A reading is accepted if it is a multiple of 90, jumps more than 1 degree, or arrives at
		// least 300 ms after the previous call. The timestamp is refreshed on every call, so
		// frequent 1-degree jitter is dropped.
		boolean isRightAngle = value % 90 == 0;
		m_LastDeviceOrientationUpdateTime = SystemClock.elapsedRealtime();
		if (isRightAngle
				|| Math.abs(value - m_DeviceOrientation) > 1
				|| m_LastDeviceOrientationUpdateTime - lastUpdateTime >= 300) {
			m_DeviceOrientation = value;
			// A pending step already animates toward m_DeviceOrientation, so only the target
			// changes.
			if (!m_Handler.hasMessages(1)) {
				updateOrientation();
			}
		}
	}

	/**
	 * Sets whether frame indicator is active or not.
	 *
	 * @param active
	 *            the new frame indicator activity
	 */
	public final void setFrameIndicatorActivity(boolean active) {
		m_IsFrameIndicatorActive = active;
		if (m_ShowFrameIndicator)
		{
			invalidateView();
		}
	}

	/**
	 * Sets the frame indicator update type.
	 *
	 * @param type
	 *            the new frame indicator update type
	 */
	public void setFrameIndicatorUpdateType(int type) {
		m_FrameIndicatorUpdateType = type;
		// Type 0 disables animation; a pending step is run now so the indicator jumps straight to
		// the target.
		if (type == 0 && m_Handler.hasMessages(2)) {
			updateFrameOffset();
		}
	}

	/**
	 * Sets whether frame indicator can be seen by user or not.
	 *
	 * @param visible
	 *            the new frame indicator visibility
	 */
	public final void setFrameIndicatorVisibility(boolean visible) {
		m_ShowFrameIndicator = visible;
		invalidate();
	}
	
	/**
	 * Sets whether next frame indicator can be seen by user or not.
	 *
	 * @param isVisible  the new next frame indicator visibility
	 */
	public void setNextFrameIndicatorVisibility(boolean isVisible)
	{
		m_ShowNextFrameIndicator = isVisible;
		invalidateView();
	}

	/**
	 * Sets the panorama direction.
	 *
	 * @param value
	 *            the new panorama direction
	 */
	public final void setPanoramaDirection(int value) {
		m_PanoramaDirection = value;
		if(m_ShowFrameIndicator) invalidateView();
	}

	/**
	 * Update frame offset.
	 */
	private void updateFrameOffset() {
		// Dropping the pending step keeps at most one animation step queued.
		m_Handler.removeMessages(2);
		double delta = m_DeltaX - m_CurrentDeltaX;
		// Each 10 ms step closes m_FrameIndicatorAnimationSpeed of the remaining gap. With 0.3, a
		// gap of 1 shrinks to 0.7, 0.49 and so on, falls under 0.01 after 13 steps, then snaps to
		// the target.
		if (Math.abs(delta) > 0.01 && m_FrameIndicatorUpdateType != 0) {
			m_CurrentDeltaX += m_FrameIndicatorAnimationSpeed * delta;
			invalidateView();
			m_Handler.sendEmptyMessageDelayed(2, 10);
		} else {
			m_CurrentDeltaX = m_DeltaX;
			invalidateView();
		}
	}

	/**
	 * Update horizontal line end points.
	 */
	private void updateHorizontalLineEndPoints() {

		int width = getWidth();
		int height = getHeight();
		checkCurrentOrientation();
		// The line angle is folded into one half turn, since a line at θ and at θ + 180 is the
		// same line.
		double thetaDegree = (DEVICE_ORIENTATION_LANDSCAPE -  (m_CurrentOrientation) + baseDegree) % 180;
		double theta = (thetaDegree / 180) * Math.PI;
		double sinTheta = Math.sin(theta);
		double cosTheta = Math.cos(theta);
		double tanTheta = thetaDegree != 90 ? Math.tan(theta) : Double.POSITIVE_INFINITY;
		// This is the angle of the view diagonal. Below it the line leaves through the left and
		// right edges; up to its mirror, through top and bottom; beyond that, through right and
		// left again. For a 1000 × 600 view it is about 31°, and at 10° this gives y1 = 300 −
		// 500·tan 10° ≈ 212 and y2 = 388.
		double thresholdTheta = Math.atan((double) height / width);
		int x1, y1, x2, y2, x3, y3, x4, y4;
		// Because we cannot compute the tan of PI / 2, we have to deal with our epsilon for this special case here.
		if (Math.abs(thetaDegree - 90) > 0.1) {
			if (theta <= thresholdTheta) {
				x1 = 0;
				y1 = (int) (height / 2 - (width / 2) * tanTheta);
				x2 = width;
				y2 = height - y1;
			} else if (theta <= Math.PI - thresholdTheta) {
				x1 = (int) ((width / 2) - (height / (2 * tanTheta)));
				y1 = 0;
				x2 = width - x1;
				y2 = height;
			} else {
				x1 = width;
				y1 = (int) (height / 2 + (width / 2) * tanTheta);
				x2 = 0;
				y2 = height - y1;
			}
			// horizontal lines
			x3 = (int) (width / 2 - m_SpinnerRadius * cosTheta);
			y3 = (int) (height / 2 - m_SpinnerRadius * sinTheta);
			x4 = (int) (width / 2 + m_SpinnerRadius * cosTheta);
			y4 = (int) (height / 2 + m_SpinnerRadius * sinTheta);
		} else {
			// Within 0.1° of vertical the line is drawn straight through the centre.
			x1 = width / 2;
			y1 = 0;
			x2 = x1;
			y2 = height;
			x3 = x1;
			y3 = height / 2 - m_SpinnerRadius;
			x4 = x1;
			y4 = height / 2 + m_SpinnerRadius;
		}
		x1 += m_HorizontalLineOffsetX;
		y1 += m_HorizontalLineOffsetY;
		x2 += m_HorizontalLineOffsetX;
		y2 += m_HorizontalLineOffsetY;
		x3 += m_HorizontalLineOffsetX;
		y3 += m_HorizontalLineOffsetY;
		x4 += m_HorizontalLineOffsetX;
		y4 += m_HorizontalLineOffsetY;
		m_HorizontalLineEndPoints[0].set(x1, y1);
		m_HorizontalLineEndPoints[1].set(x3, y3);
		m_HorizontalLineEndPoints[2].set(x2, y2);
		m_HorizontalLineEndPoints[3].set(x4, y4);
	}

	/**
	 * Update orientation.
	 */
	private void updateOrientation() {
		m_Handler.removeMessages(1);
		double delta = m_DeviceOrientation - m_CurrentOrientation;
		// Wrapping delta into ±180 makes the turn take the short way: from 350 to 10 it moves +20
		// rather than −340.
		if (delta > 180.0) {
			delta -= 360.0;
		} else if (delta < -180.0) {
			delta += 360.0;
		}
		// Within 0.3° the angle snaps to the target and the animation stops. Otherwise each 10 ms
		// step covers 30% of the remaining delta.
		if (Math.abs(delta) <= 0.3) {
			setupIndicatorCircleOrientation();
			// Invalidating before the angle changes marks the old line area dirty, and the second
			// call marks the new one.
			invalidateView();
			m_CurrentOrientation = m_DeviceOrientation;
			updateHorizontalLineEndPoints();
			setupIndicatorCircleOrientation();
			invalidateView();
		} else {
			setupIndicatorCircleOrientation();
			invalidateView();
			// This can leave m_CurrentOrientation outside 0–360; checkCurrentOrientation folds it
			// back before the line is computed.
			m_CurrentOrientation += delta * 0.3;
			updateHorizontalLineEndPoints();
			setupIndicatorCircleOrientation();
			invalidateView();
			m_Handler.sendEmptyMessageDelayed(1, 10);
		}
	}
	
	/**
	 * Make orientation value is 0 ~ 360 degree.
	 */
	private void checkCurrentOrientation()
	{
		// The value is folded by at most one turn per bound, and a value of exactly 360 is kept.
		if(m_CurrentOrientation > 360) m_CurrentOrientation -= 360;
		if(m_CurrentOrientation < 0) m_CurrentOrientation += 360;
	}

	/**
	 * Attach indicator circle view.
	 * 
	 * @param view the indicator circle view
	 */
    public void attachIndicatorCircleView(ColorMultiplyImageView view)
    {
    	m_SweepIndicatorCircle = view;
    }
	
	/**
	 * Setup the orientation of indicator circle.
	 */
	private void setupIndicatorCircleOrientation()
	{
		if(m_SweepIndicatorCircle != null)
		{
			Matrix matrix = new Matrix();
			// setImageMatrix only takes effect with ScaleType.MATRIX.
			m_SweepIndicatorCircle.setScaleType(ImageView.ScaleType.MATRIX);
			// The attached view must have a drawable.
			int width = m_SweepIndicatorCircle.getDrawable().getBounds().width();
			int height = m_SweepIndicatorCircle.getDrawable().getBounds().height();
			int pivotX = width/2;
			int pivotY = height/2;
			
			// The circle is rotated around the drawable's centre against the current orientation,
			// offset by 270° for base 180 and by 180° otherwise.
			if(baseDegree == 180)
				matrix.postRotate((float) -(m_CurrentOrientation - 270), pivotX, pivotY);
			else
				matrix.postRotate((float) -(m_CurrentOrientation - 180), pivotX, pivotY);
			
			m_SweepIndicatorCircle.setImageMatrix(matrix);
		}
	}
	
	/**
	 * Set the base degree of the orientation.
	 * 
	 * @param degree the base degree
	 */
	public void setBaseDegree(int degree)
	{
		// The first call repaints the lines at the old base degree and the second at the new one.
		invalidateView();
		baseDegree = degree;
		updateHorizontalLineEndPoints();
		invalidateView();
	}
}
