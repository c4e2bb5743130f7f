package com.htc.camera2.manualcapture;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.htc.camera2.CameraApplication;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.ViewUtil;
import com.htc.camera2.widget.ColorMultiplyRenderer;
import com.htc.camera2.widget.ShadowTextDrawable;

/**
 * Draw the circle line seek bar
 */
public class CircleSeekBarDrawable extends Drawable {

	// Private classes -------------------------------------------------------------------------------------------------

	/**
	 * Store the circle's information
	 */
	public static class CircleInfo {

		// Public members ----------------------------------------------------------------------------------------------
		
		public float cX;
		public float cY;
		public float radius;
		public boolean solid;


		// Constructor -------------------------------------------------------------------------------------------------

		/**
		 * <p>
		 * constructor
		 * </p>
		 * 
		 * @param cX the circle center's x
		 * @param cY the circle center's y
		 * @param radius the circle's radius
		 * @param solid whether the circle is solid
		 */
		public CircleInfo(float cX, float cY, float radius, boolean solid) {
			super();
			this.cX = cX;
			this.cY = cY;
			this.radius = radius;
			this.solid = solid;
		}
	}

	// Private constants -----------------------------------------------------------------------------------------------

	// here I use @style/TextAppearance_Button_Medium as DEFAULT_TYPEFACE
	private static final int DEFAULT_TEXT_COLOR;
	private static final float DEFAULT_TEXT_SIZE;
	private static final Typeface DEFAULT_TYPEFACE;

	// Static constructor ----------------------------------------------------------------------------------------------
	static{
		// The attribute order sets the indexes below: textSize is 0 and textColor is 1. This runs
		// on first use of the class and needs CameraApplication.current() to be ready.
		TypedArray typedArray = CameraApplication.current().obtainStyledAttributes(R.style.TextAppearance_Button_Medium, new int[] { android.R.attr.textSize, android.R.attr.textColor });
		// The -1 fallbacks apply when the style lacks the attribute. For a color, -1 is opaque
		// white.
		DEFAULT_TEXT_COLOR = typedArray.getColor(1,-1);
		DEFAULT_TEXT_SIZE = typedArray.getDimension(0,-1);
		typedArray.recycle();
		DEFAULT_TYPEFACE = ViewUtil.getTypefaceFromStyle(R.style.TextAppearance_Button_Medium);
	}

	// Private members -------------------------------------------------------------------------------------------------
	
	private CircleInfo m_Circle;
	private int m_CircleRightMargin; // the seek bar's circle right margin to parent
	private int m_CircleTopMargin; // the seek bar's circle top margin to parent
	private int m_Height; // the seek bar's container's height
	private RectF m_ShadowRect;
	private boolean m_IsLightOn = true;

	private Paint m_OverlayPaint; // the paint to draw the light
	private Paint m_ShadowPaint; // the shadow paint, which draw the shadow with blur filter for a bitmap can be only apply a blur filter.

	private Paint m_StrokePaint; // the Paint to draw
	private ShadowTextDrawable m_TopTextDrawable; // top text drawable
	private CircleInfo m_LightOnCircle;
	private BlurMaskFilter m_BlurFilter;

	private int m_MarginLeft; // seek bar's margin left

	private int m_Radius; // the seek bar's circle radius
	private int m_Rotation;
	private int m_StrokeWidth; // the circle's stroke width

	private Path sm_LineShadowPath;
	private Path sm_LinePath;

	private int m_Width; // the seek bar's container's width

	

	// Constructor -----------------------------------------------------------------------------------------------------
	/**
	 * <p>
	 * Constructor
	 * </p>
	 * 
	 * @param context Context to gain resource {@link Context}
	 * @param containerWidth the seek bar's container's width
	 * @param containerHeight the seek bar's container's height
	 * @param circleRadius the seek bar's circle radius
	 * @param circleTopMargin the seek bar's circle top margin to parent
	 * @param circleRightMargin the seek bar's circle right margin to parent
	 * @param strokeWidth the circle's stroke width
	 */
	public CircleSeekBarDrawable(Context context, int containerWidth, int containerHeight, int circleRadius,
			int circleTopMargin, int circleRightMargin, int strokeWidth) {
		sm_LinePath = new Path();
		sm_LineShadowPath = new Path();
		m_BlurFilter = new BlurMaskFilter(2.0F, BlurMaskFilter.Blur.NORMAL);
		m_OverlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_ShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_StrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		m_StrokePaint.setStyle(Style.STROKE);
		m_StrokePaint.setColor(Color.WHITE);
		m_StrokePaint.setStrokeWidth(strokeWidth);
		m_StrokePaint.setStrokeJoin(Join.MITER);
		m_OverlayPaint.setStyle(Style.FILL);
		m_OverlayPaint.setColor(ColorMultiplyRenderer.getCategoryColor(context));
		m_ShadowPaint.setStrokeWidth(strokeWidth);
		m_ShadowPaint.setStyle(Style.STROKE);
		m_ShadowPaint.setColor(2130706432);
		m_ShadowPaint.setMaskFilter(m_BlurFilter);
		// The text drawable must be configured before refresh(), which reads its intrinsic size to
		// center it.
		m_TopTextDrawable = new ShadowTextDrawable();
		m_TopTextDrawable.setText("A");
		m_TopTextDrawable.setColor(DEFAULT_TEXT_COLOR);
		m_TopTextDrawable.setTextSize(DEFAULT_TEXT_SIZE);
		m_TopTextDrawable.setTypeface(DEFAULT_TYPEFACE);
		this.m_Width = containerWidth;
		this.m_Height = containerHeight;
		this.m_Radius = circleRadius;
		this.m_CircleTopMargin = circleTopMargin;
		this.m_CircleRightMargin = circleRightMargin;
		this.m_StrokeWidth = strokeWidth;
		this.refresh();
	}

	// Public methods --------------------------------------------------------------------------------------------------
	/**
	 * <p>
	 * override to draw line seek bar
	 * </p>
	 * 
	 * @param canvas - the draw canvas
	 */
	public void draw(Canvas canvas) {
		// Shadows are drawn first so the white strokes cover them. The arc sweeps 0° to 180°,
		// clockwise from 3 o'clock, which is the lower half of the circle.
		canvas.drawPath(sm_LineShadowPath, m_ShadowPaint);
		canvas.drawPath(sm_LinePath, m_StrokePaint);
		canvas.drawArc(m_ShadowRect, 0.0F, 180.0F, false, m_ShadowPaint);
		canvas.drawCircle(m_Circle.cX, m_Circle.cY, m_Circle.radius, m_StrokePaint);
		if (m_IsLightOn) {
			canvas.drawCircle(m_LightOnCircle.cX, m_LightOnCircle.cY, m_LightOnCircle.radius, m_OverlayPaint);
		}
		if (m_TopTextDrawable != null) {
			// The text rotates about the circle center and is rotated back afterwards, so later
			// drawing on this canvas is unaffected.
			canvas.rotate(m_Rotation, m_Circle.cX, m_Circle.cY);
			m_TopTextDrawable.draw(canvas);
			canvas.rotate(-m_Rotation, m_Circle.cX, m_Circle.cY);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.graphics.drawable.Drawable#getOpacity()
	 */
	public int getOpacity() {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.graphics.drawable.Drawable#setAlpha(int)
	 */
	public void setAlpha(int alpha) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.graphics.drawable.Drawable#setColorFilter(android.graphics.ColorFilter
	 * )
	 */
	public void setColorFilter(ColorFilter cf) {
	}

	/**
	 * <p>
	 * set the seek bar's container's space to parent left
	 * </p>
	 * 
	 * @param marginLeft
	 *            - the container's space to parent left
	 */
	public void setMarginLeft(int marginLeft) {
		// The line's middle x depends on this margin, so the paths are rebuilt. Nothing here
		// triggers a redraw.
		this.m_MarginLeft = marginLeft;
		this.refresh();
	}

	/**
	 * <p>
	 * set rotation
	 * </p>
	 * 
	 * @param rotation
	 */
	public void setRotation(int rotation) {
		// This is applied only at draw time, so no refresh is needed. The new value shows on the
		// next draw.
		this.m_Rotation = rotation;
	}

	/**
	 * <p>
	 * set the seek bar "On" status.
	 * </p>
	 * 
	 * @param lightOn
	 */
	public void setLightOn(boolean lightOn) {
		if (lightOn)
			this.m_IsLightOn = true;
		else
			this.m_IsLightOn = false;
	}

	// Private methods -------------------------------------------------------------------------------------------------
	private void refresh() {
		// Example: width 200, right margin 10, radius 20 and top margin 10 give a center of (170,
		// 30).
		float cX = (m_Width - m_CircleRightMargin - m_Radius);
		float cY = (m_CircleTopMargin + m_Radius);
		m_Circle = new CircleInfo(cX, cY, m_Radius, false);
		// The fill radius subtracts half the stroke, using integer division: stroke 3 gives 20 - 1
		// = 19.
		m_LightOnCircle = new CircleInfo(cX, cY, m_Radius - m_StrokeWidth / 2, false);
		// The shadow box is the circle's box moved down by one stroke width.
		m_ShadowRect = new RectF(cX - (float)m_Radius, (cY - (float)m_Radius) + (float)m_StrokeWidth, cX + (float)m_Radius, (cY + (float)m_Radius) + (float)m_StrokeWidth);
		int intrinsicWidth = m_TopTextDrawable.getIntrinsicWidth();
		int intrinsicHeight = m_TopTextDrawable.getIntrinsicHeight();
		m_TopTextDrawable.setBounds(new Rect((int)(cX - intrinsicWidth / 2), (int)(cY - intrinsicHeight / 2), (int)(cX + intrinsicWidth / 2), (int)(cY + intrinsicHeight / 2)));
		float diagonalSum = cX + cY;
		float a = cY * (cY * 2.0F);
		// The value under the root reduces to 8·r², so y1 = cY + r/√2 and x1 = cX - r/√2. That is
		// the circle's lower-left point on the 45° line x + y = cX + cY. With r = 20: (155.86,
		// 44.14).
		float y1 = (float)((4.0F * cY + Math.sqrt(16.0F * cY * cY - (a - (float)(m_Radius * m_Radius)) * 8.0F)) / 4.0);
		float x1 = diagonalSum - y1;
		// With margin 0 and width 200, x2 = 100 and y2 = 200 - 100 = 100. The first segment runs
		// along the same 45° line.
		float x2 = m_MarginLeft + (m_Width - m_MarginLeft) / 2;
		float y2 = diagonalSum - x2;
		float x3 = x2;
		// y3 reduces to height - (x1 - x2). With height 300 that is 244.14, and x4 = 44.14, so the
		// last segment is another 45° run of the same width down to the bottom edge.
		float y3 = x3 - (x1 - x2) + (float)m_Height - x2;
		float x4 = x3 - (x1 - x2);
		float y4 = m_Height;
		sm_LinePath.reset();
		sm_LinePath.moveTo(x1, y1);
		sm_LinePath.lineTo(x2, y2);
		sm_LinePath.lineTo(x2, y3);
		sm_LinePath.lineTo(x4, y4);
		sm_LineShadowPath.reset();
		// The shadow copy is offset 2 px right and down.
		sm_LineShadowPath.moveTo(x1 + 2.0F, y1 + 2.0F);
		sm_LineShadowPath.lineTo(x2 + 2.0F, y2 + 2.0F);
		sm_LineShadowPath.lineTo(x2 + 2.0F, y3 + 2.0F);
		sm_LineShadowPath.lineTo(x4 + 2.0F, y4 + 2.0F);
		LOG.V("CircleSeekBarDrawable", "refresh() - x1:", x1, " y1:", y1, " x2:", x2, " y2:", y2, " x3:", x2, " y3:", y3, " x4:", x4, " y4:", y4);
	}
}
