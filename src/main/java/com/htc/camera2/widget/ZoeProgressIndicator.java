package com.htc.camera2.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

import com.htc.camera2.R;

/**
 * Progress indicator for ZOE
 */
public final class ZoeProgressIndicator extends View
{
	// Constants
	private static final int SWEEP_ANGLE_START = 148;
	/**
	 * The arc spans SWEEP_ANGLE_END - SWEEP_ANGLE_START = 64 degrees, centred on 180 (the left
	 * side of the circle); setupPath hard-codes this 64, so change both together.
	 */
	private static final int SWEEP_ANGLE_END = 212;
	
	
	// Private fields
	private int m_ArcWidth;
	private Paint m_BackgroundMaskPaint;
	private Paint m_BackgroundPaint;
	private Path m_BackgroundPath;
	private Paint m_BorderMaskPaint;
	private Paint m_BorderPaint;
	private float m_BorderWidth;
	private RectF m_ColorMultiplyBounds;
	private ProgressDrawingRunnable m_ProgressDrawingRunnable;
	private Paint m_ProgressPaint;
	private Path m_ProgressPath;
	private int m_ProgressPercentage;
	private float m_ShadowOffset;
	private Paint m_ShadowPaint;
	private Path m_ShadowPath;
	private ShadowPosition m_ShadowPosition;
	
	
	/**
	 * Initialize instance.
	 * @param context Context.
	 */
	public ZoeProgressIndicator(Context context)
	{
		// call super constructor
		super(context);
		
		// create drawing runnable
		this.m_ProgressDrawingRunnable = new ProgressDrawingRunnable();
		
		// create path
		this.m_BackgroundPath = new Path();
		this.m_ShadowPath = new Path();
		this.m_ProgressPath = new Path();
		
		// create antialiased paint
		this.m_BackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.m_BorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.m_BackgroundMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.m_BorderMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.m_ProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.m_ShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		// change paint style
		this.m_BackgroundPaint.setColor(Color.WHITE);
		this.m_BorderPaint.setColor(Color.WHITE);
		this.m_BackgroundMaskPaint.setColor(Color.TRANSPARENT);
		this.m_BackgroundMaskPaint.setStyle(Paint.Style.FILL);
		// DST_IN keeps what is already drawn only where the mask path is opaque, so the shadow
		// survives only under the band shape.
		this.m_BorderMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		this.m_ProgressPaint.setColor(Color.WHITE);
		this.m_ShadowPaint.setColor(0x40000000);
		this.m_ShadowPaint.setStyle(Paint.Style.FILL);
		
		// no shadow by default
		this.m_ShadowPosition = ShadowPosition.None;
		
		// setup temporary values
		this.m_ColorMultiplyBounds = new RectF();
		
		// setup sizes
		Resources resources = context.getResources();
		this.m_ArcWidth = resources.getDimensionPixelSize(R.dimen.zoe_progress_indicator_arc_width);
		this.m_BorderWidth = resources.getDimension(R.dimen.zoe_progress_indicator_border_width);
		this.m_ShadowOffset = resources.getDimension(R.dimen.zoe_progress_indicator_shadow_offset);
	}
	
	
	/**
	 * Calculate X/Y coordinates of end point of arc
	 * @param width View width.
	 * @param height View height.
	 * @param radius Radius of arc.
	 * @param angle Angle in degrees.
	 * @return Point on the arc, relative to view.
	 */
	private PointF calculateArcEndPoint(int width, int height, float radius, int angle)
	{
		// fix angle
		while (angle < 0)
			angle += 360;
		// Angles run clockwise from the positive x axis because canvas y grows downward, matching
		// Path.arcTo.
		double rad = (angle % 360) / 180.0 * Math.PI;
		
		// calculate point
		PointF returnValue = new PointF();
		returnValue.x = (float)(radius * Math.cos(rad) + width / 2);
		returnValue.y = (float)(radius * Math.sin(rad) + height / 2);
		return returnValue;
	}


	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		// draw shadow and mask border area
		switch (this.m_ShadowPosition)
		{
			// The masking pass runs only when a shadow was drawn; None skips both calls.
			case Left:
			case Top:
			case Right:
			case Bottom:
				canvas.drawPath(this.m_ShadowPath, this.m_ShadowPaint);
				canvas.drawPath(this.m_BackgroundPath, this.m_BorderMaskPaint);
				break;
		}
		
		// render border
		canvas.drawPath(this.m_BackgroundPath, this.m_BorderPaint);
		
		// clear background to transparent
		canvas.drawPath(this.m_BackgroundPath, this.m_BackgroundMaskPaint);
		
		// draw background
		canvas.drawPath(this.m_BackgroundPath, this.m_BackgroundPaint);
		
		// draw progress
		if (this.m_ProgressPercentage > 0)
		{
			// The runnable has no parameters, so the canvas is handed over through this field and
			// cleared afterwards so it is not held between frames.
			this.m_ProgressDrawingRunnable.canvas = canvas;
			ColorMultiplyRenderer.render(this.getContext(), canvas, this.m_ColorMultiplyBounds, this.m_ProgressDrawingRunnable);
			this.m_ProgressDrawingRunnable.canvas = null;
		}
	}


	/* (non-Javadoc)
	 * @see android.view.View#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// call super
		super.onLayout(changed, left, top, right, bottom);
		
		// setup path
		if (changed)
			this.setupPath(right - left, bottom - top);
		
		// setup temporary values
		this.m_ColorMultiplyBounds.right = this.getWidth();
		// Left and top stay 0, so the bounds cover the whole view in local coordinates.
		this.m_ColorMultiplyBounds.bottom = this.getHeight();
	}
	
	
	/**
	 * Set progress in percentage in integer.
	 * @param percentage Percentage between 0 to 100.
	 */
	public void setProgressPercentage(int percentage)
	{
		if (this.m_ProgressPercentage != percentage)
		{
			this.m_ProgressPercentage = percentage;
			// Paths depend on the percentage, so they are rebuilt before invalidating; before
			// layout the size is 0.
			this.setupPath(this.getWidth(), this.getHeight());
			this.invalidate();
		}
	}
	
	
	/**
	 * Set shadow position.
	 * @param position Position of shadow. <c>Null</c> means no shadow.
	 */
	public void setShadowPosition(ShadowPosition position)
	{
		// clamp shadow position
		if (position == null)
			position = ShadowPosition.None;
		
		// set value
		if (this.m_ShadowPosition != position)
		{
			this.m_ShadowPosition = position;
			this.setupPath(this.getWidth(), this.getHeight());
			this.invalidate();
		}
	}
	
	
	/**
	 * Setup border path.
	 * @param width View width.
	 * @param height View height.
	 */
	private void setupPath(int width, int height)
	{
		// calculate size
		float size = Math.min(width, height);
		
		// calculate settings
		float centerX = width / 2.0f;
		float centerY = height / 2.0f;
		// The border width and shadow offset are taken off the radius so the band and its shifted
		// shadow stay inside the view.
		float outerRadius = size / 2.0f - this.m_BorderWidth - this.m_ShadowOffset;
		float innerRadius = outerRadius - this.m_ArcWidth;
		RectF outerRect = new RectF(centerX - outerRadius, centerY - outerRadius, centerX + outerRadius, centerY + outerRadius);
		RectF innerRect = new RectF(centerX - innerRadius, centerY - innerRadius, centerX + innerRadius, centerY + innerRadius);
		
		// setup background path
		PointF point = this.calculateArcEndPoint(width, height, outerRadius, SWEEP_ANGLE_START);				// Start point of outer arc
		this.m_BackgroundPath.reset();
		this.m_BackgroundPath.moveTo(point.x, point.y);
		// forceMoveTo is false, but the moveTo above already sits at the arc start, so no extra
		// segment is added.
		this.m_BackgroundPath.arcTo(outerRect, SWEEP_ANGLE_START, 64.0f, false);							// Draw outer arc
		point = this.calculateArcEndPoint(width, height, innerRadius, SWEEP_ANGLE_END);						// Start point of inner arc
		// This connects the outer arc's end to the inner arc at the same angle; the inner arc then
		// runs back to the start and close() seals the band.
		this.m_BackgroundPath.lineTo(point.x, point.y);
		this.m_BackgroundPath.arcTo(innerRect, SWEEP_ANGLE_END, -64.0f, false);								// Draw inner arc
		this.m_BackgroundPath.close();
		
		// setup shadow path
		this.m_ShadowPath.reset();
		Matrix matrix = null;
		switch (this.m_ShadowPosition)
		{
			case Left:
				matrix = new Matrix();
				matrix.postTranslate(-this.m_ShadowOffset, 0);
				break;
				
			case Top:
				matrix = new Matrix();
				matrix.postTranslate(0, -this.m_ShadowOffset);
				break;
				
			case Right:
				matrix = new Matrix();
				matrix.postTranslate(this.m_ShadowOffset, 0);
				break;
				
			case Bottom:
				matrix = new Matrix();
				matrix.postTranslate(0, this.m_ShadowOffset);
				break;
		}
		// For None the shadow path stays empty after reset.
		if (matrix != null)
			this.m_BackgroundPath.transform(matrix, this.m_ShadowPath);
			
		// setup progress path
		int angle = (int)((SWEEP_ANGLE_END - SWEEP_ANGLE_START) * this.m_ProgressPercentage / 100.0f);
		int sweepAngleEnd = SWEEP_ANGLE_START + angle;
		point = this.calculateArcEndPoint(width, height, outerRadius, SWEEP_ANGLE_START);					// Start point of outer arc
		this.m_ProgressPath.reset();
		this.m_ProgressPath.moveTo(point.x, point.y);
		// At 0% the path has no area; onDraw skips it.
		this.m_ProgressPath.arcTo(outerRect, SWEEP_ANGLE_START, angle, false);								// Draw outer arc
		point = this.calculateArcEndPoint(width, height, innerRadius, sweepAngleEnd);						// Start point of inner arc
		this.m_ProgressPath.lineTo(point.x, point.y);
		this.m_ProgressPath.arcTo(innerRect, sweepAngleEnd, -angle, false);									// Draw inner arc
		this.m_ProgressPath.close();
	}
	
	
	
	// Drawing runnable
	private final class ProgressDrawingRunnable implements Runnable
	{
		/// Canvas to draw progress.
		public Canvas canvas;
		
		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run()
		{
			if (this.canvas != null)
				this.canvas.drawPath(ZoeProgressIndicator.this.m_ProgressPath, ZoeProgressIndicator.this.m_ProgressPaint);
		}
	}
}
