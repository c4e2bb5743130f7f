/*
 * Draws the panorama capture thumbnail: a dimmed box, the stitched-so-far bitmap cropped to the
 * captured span, a blinking target rect on one side and a current-position rect coloured by
 * capture status. initializeComponent builds the paints and the position rect. setupDrawRegion
 * fixes the geometry, and setThumbnailImage with updatePreviewThumbnail supplies the bitmap and
 * its bounds. setCurrentPosition, setCurrentPosHighlight and setTargetRectHighlight update the
 * indicators that onDraw reads. onDraw draws only once the bitmap, init flag and region are all
 * set, otherwise clears, and invalidates itself every frame; reset releases bitmaps and geometry.
 */
package com.htc.camera2.selfiepanorama;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.htc.camera2.LOG;
import com.htc.camera2.R;

public class SelfiePanoramaThumbnailView extends View {

	// Private Members
	private AttachedSide m_LastAttachedSide;
	/**
	 * Blink phase: grows by 5 on each drawn frame and returns to 0 when it reaches 255.
	 */
	private int m_TargetRectBlinkCount;
	
	private SelfiePanoramaCaptureType m_CaptureType;
	private Point m_CenterPoint;
	private Bitmap m_HintMoveUpBitmap;
	private Bitmap m_HintMoveDownBitmap;
	private Bitmap m_StitchedResultBitmap;
	private Paint m_WholeBackgroundPaint;
	private Paint m_WholeBackgroundRectPaint;
	private Paint m_CurrentPosRectPaint;
	private Paint m_CurrentPosRectFramePaint;
	private Paint m_LeftTargetRectPaint;
	private Paint m_RightTargetRectPaint;
	private Paint m_TargetRectFramePaint;
	private RectF m_DrawRegionF;
	private RectF m_DrawRegionContainerF;
	private RectF m_CurrentPosRect;
    private RectF m_LeftTargetRect;
    private RectF m_RightTargetRect;
	private Rect m_BitmapClippingBound;
	private Rect m_BitmapBound;
	private SelfiePanoramaUI.TiltWarningType m_TiltWarningType;
	
	private int m_CurrentPosRectWidth;
	private int m_CurrentPosRectHeight;
	/**
	 * Attached counts from the last updatePreviewThumbnail call; compared against the new counts
	 * to find which side changed.
	 */
	private int m_LeftAttachedNumber;
	private int m_RightAttachedNumber;
	/**
	 * Vertical offset of the bitmap inside the view, used for both bitmap rects.
	 */
	private int m_TopMarginBetweenThumbnailAndContainer;
	
	/**
	 * Set by initializeComponent and cleared by reset; while false, onDraw only clears the canvas.
	 */
	private boolean m_IsInitialized;
	private float m_CurrentPaintStrokeWidth; // The Stroke width of paint
	
	private boolean m_IsTargetRectVisible;
	private boolean m_IsCurrectPosRectVisible;
	/**
	 * If both side flags are true, onDraw shows only the left target.
	 */
	private boolean m_IsRightTargetRectShouldShow;
	private boolean m_IsLeftTargetRectShouldShow;

	
	// Enumeration
	public enum AttachedSide {
		Left,
		Right,
		Center
	}
	
	// Constructor
	public SelfiePanoramaThumbnailView(Context context) {
		super(context);
	}
	
	public SelfiePanoramaThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Must run before onDraw can draw and before setCurrentPosition, which writes into the rect
	 * created here; reset nulls that rect, so call this again after reset.
	 */
	public void initializeComponent(int MarginBetweenContainer) {

		m_TopMarginBetweenThumbnailAndContainer = MarginBetweenContainer;
		
		// One stroke width is shared by the current and target outlines and also insets the
		// current rect vertically in setCurrentPosition.
		m_CurrentPaintStrokeWidth = this.getResources().getDimension(R.dimen.selfie_panorama_hint_stroke_width);
		
		// Whole background paint
		m_WholeBackgroundPaint = new Paint();
		m_WholeBackgroundPaint.setAntiAlias(true);
		m_WholeBackgroundPaint.setStyle(Paint.Style.FILL);
		m_WholeBackgroundPaint.setColor(Color.parseColor("#33000000"));
		
		// Whole background rect paint
		m_WholeBackgroundRectPaint = new Paint();
		m_WholeBackgroundRectPaint.setAntiAlias(true);
		m_WholeBackgroundRectPaint.setStyle(Paint.Style.STROKE);
		m_WholeBackgroundRectPaint.setColor(Color.parseColor("#d8d8d8"));
		m_WholeBackgroundRectPaint.setStrokeWidth(this.getResources().getDimension(R.dimen.selfie_panorama_thumbnail_background_rect_stroke_width));
		
		// Current Position paint
		m_CurrentPosRectPaint = new Paint();
		m_CurrentPosRectPaint.setAntiAlias(true);
		m_CurrentPosRectPaint.setStyle(Paint.Style.STROKE);
		m_CurrentPosRectPaint.setStrokeWidth(m_CurrentPaintStrokeWidth);
		m_CurrentPosRectPaint.setColor(Color.parseColor("#ffffff"));
		
		// Current Position Frame paint
		m_CurrentPosRectFramePaint = new Paint();
		m_CurrentPosRectFramePaint.setAntiAlias(true);
		m_CurrentPosRectFramePaint.setStyle(Paint.Style.FILL);
		// Fully transparent until setCurrentPosHighlight picks a fill colour.
		m_CurrentPosRectFramePaint.setColor(Color.parseColor("#00000000"));
		
		// Target Rect Paint
		m_LeftTargetRectPaint = new Paint();
		m_LeftTargetRectPaint.setAntiAlias(true);
		m_LeftTargetRectPaint.setStyle(Paint.Style.STROKE);
		m_LeftTargetRectPaint.setStrokeWidth(m_CurrentPaintStrokeWidth);
		m_LeftTargetRectPaint.setColor(Color.parseColor("#ffffff"));

		// Right Target Rect Paint
		m_RightTargetRectPaint = new Paint();
		m_RightTargetRectPaint.setAntiAlias(true);
		m_RightTargetRectPaint.setStyle(Paint.Style.STROKE);
		m_RightTargetRectPaint.setStrokeWidth(m_CurrentPaintStrokeWidth);
		m_RightTargetRectPaint.setColor(Color.parseColor("#ffffff"));
		
		// Target Rect Frame Paint
		m_TargetRectFramePaint = new Paint();
		m_TargetRectFramePaint.setAntiAlias(true);
		m_TargetRectFramePaint.setStyle(Paint.Style.FILL);
		// Only the colour is fixed here; onDraw overwrites the alpha every frame to make the
		// blink.
		m_TargetRectFramePaint.setColor(Color.parseColor("#ffffff"));
		
		m_CurrentPosRect = new RectF();
		m_TargetRectBlinkCount = 0;
		
		m_IsInitialized = true;
	}

	// Public Methods
	public void setupDrawRegion(RectF newDrawnRegion, Point leftTargetRectCenterPoint, Point rightTargetRectCenterPoint, int currentPosRectHalfWidth) {
		
		// Computed only on the first call after construction or reset. The cast applies to the sum
		// before integer division, e.g. left 10.5 and right 201 give (int)211.5 = 211, then 211 /
		// 2 = 105.
		if(m_CenterPoint == null)
		{
			m_CenterPoint = new Point((int)(newDrawnRegion.left + newDrawnRegion.right) / 2, (int) (newDrawnRegion.top + newDrawnRegion.bottom) / 2);
		}
		
		float BackgroundRectStrokeWidth = this.getResources().getDimension(R.dimen.selfie_panorama_thumbnail_background_rect_stroke_width);
		// Insets by stroke width plus 1 on every side so the background outline stays inside the
		// given region, e.g. region 0..200 with stroke 2 gives 3..197.
		m_DrawRegionF = new RectF(newDrawnRegion.left + BackgroundRectStrokeWidth + 1, newDrawnRegion.top + BackgroundRectStrokeWidth + 1, newDrawnRegion.right - (BackgroundRectStrokeWidth + 1), newDrawnRegion.bottom - (BackgroundRectStrokeWidth + 1));
		// Spans the region horizontally but the full view height; onDraw clips to it.
		m_DrawRegionContainerF = new RectF(newDrawnRegion.left, 0, newDrawnRegion.right, this.getHeight());

		// Each target rect is 2 * currentPosRectHalfWidth wide, centred on the given x and as tall
		// as the inset region; the points' y values are not used.
		m_LeftTargetRect = new RectF(leftTargetRectCenterPoint.x - currentPosRectHalfWidth, m_DrawRegionF.top, leftTargetRectCenterPoint.x + currentPosRectHalfWidth, m_DrawRegionF.bottom);
        m_RightTargetRect = new RectF(rightTargetRectCenterPoint.x - currentPosRectHalfWidth, m_DrawRegionF.top, rightTargetRectCenterPoint.x + currentPosRectHalfWidth, m_DrawRegionF.bottom);
	}
	
	public void setupCaptureType(SelfiePanoramaCaptureType captureType) {
		m_CaptureType = captureType;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// All three must be set, otherwise the else branch clears the view.
		if(m_StitchedResultBitmap != null && m_IsInitialized == true && m_DrawRegionF != null) {
			
			// Clip the canvas
			canvas.clipRect(m_DrawRegionContainerF);

			// Draw to whole background
			canvas.drawRoundRect(m_DrawRegionF, 0, 0, m_WholeBackgroundPaint);
			
			// Draw the stitched bitmap result
			canvas.save();
			// The bitmap is scaled into m_BitmapBound and then clipped to the captured span;
			// save/restore limits this clip to the bitmap draw. While the bounds are still the
			// empty rects from setThumbnailImage, nothing shows.
			canvas.clipRect(m_BitmapClippingBound);
			canvas.drawBitmap(m_StitchedResultBitmap, null, m_BitmapBound, null);
			canvas.restore();
			
			// Drawn after the bitmap so the outline sits on top of it.
			canvas.drawRoundRect(m_DrawRegionF, 0, 0, m_WholeBackgroundRectPaint);
			
			// The counter advances on every drawn frame, even while the target rect is hidden.
			m_TargetRectBlinkCount += 5;
			
			// Draw the blinking target rect
			if(m_IsTargetRectVisible == true) {
				// Alpha follows the counter up to 175, then 255 minus the counter, e.g. count 100
				// gives 100, count 180 gives 75 and count 255 gives 0.
				int updatedAlpha = (m_TargetRectBlinkCount > 175) ? (255 - m_TargetRectBlinkCount) : m_TargetRectBlinkCount;
				m_TargetRectFramePaint.setAlpha(updatedAlpha);
				if(m_IsLeftTargetRectShouldShow == true)
				{
					// The fill carries the blink; after setTargetRectHighlight the outline paints
					// are fully transparent.
					canvas.drawRoundRect(m_LeftTargetRect, 10, 10, m_TargetRectFramePaint);
					canvas.drawRoundRect(m_LeftTargetRect, 10, 10, m_LeftTargetRectPaint);
				}
				else if(m_IsRightTargetRectShouldShow == true)
				{
					canvas.drawRoundRect(m_RightTargetRect, 10, 10, m_TargetRectFramePaint);
					canvas.drawRoundRect(m_RightTargetRect, 10, 10, m_RightTargetRectPaint);
				}
			}
			
			// The counter only takes multiples of 5, so it lands exactly on 255 and restarts
			// there.
			if(m_TargetRectBlinkCount % 255 == 0)
			{
				m_TargetRectBlinkCount = 0;
			}

			// Draw the current position rect
			canvas.drawRoundRect(m_CurrentPosRect, 10, 10, m_CurrentPosRectFramePaint);
			// The frame fill is always drawn, transparent unless a highlight set it. The outline
			// needs the visibility flag and a tilt type of None, Up or Down; m_TiltWarningType
			// must already be set by setCurrentPosHighlight or reset, or equals is called on null.
			if(m_IsCurrectPosRectVisible == true && m_TiltWarningType.equals(SelfiePanoramaUI.TiltWarningType.None))
			{
				// Draw default border
				canvas.drawRoundRect(m_CurrentPosRect, 10, 10, m_CurrentPosRectPaint);
			}
			else if(m_IsCurrectPosRectVisible == true && m_TiltWarningType.equals(SelfiePanoramaUI.TiltWarningType.Up)) {
				canvas.drawRoundRect(m_CurrentPosRect, 10, 10, m_CurrentPosRectPaint);
			}
			else if(m_IsCurrectPosRectVisible == true && m_TiltWarningType.equals(SelfiePanoramaUI.TiltWarningType.Down)) {
				canvas.drawRoundRect(m_CurrentPosRect, 10, 10, m_CurrentPosRectPaint);
			}
		}
		else
		{
			// CLEAR mode erases the whole canvas to transparent.
			Paint clearPaint = new Paint();
			clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			canvas.drawPaint(clearPaint);
		}
		
		// For continuous drawing
		invalidate();
	}
	
	/**
	 * Takes ownership of the bitmap and recycles the previous one first.
	 */
	public void setThumbnailImage(Bitmap bitmap) {
		if(m_StitchedResultBitmap != null)
		{
			m_StitchedResultBitmap.recycle();
			m_StitchedResultBitmap = null;
		}
		
		m_StitchedResultBitmap = bitmap;
		
		if(bitmap != null)
		{
			// Empty bounds until updatePreviewThumbnail computes real ones.
			m_BitmapClippingBound = new Rect();
			m_BitmapBound = new Rect();
		}
	}
	
	/**
	 * Note the argument order: the right count comes first.
	 */
	public void updatePreviewThumbnail(int rightAttachedNumber, int leftAttachedNumber, Rect clippingRegion, float ratio) {
		
		// Decide the last attached position
		if(leftAttachedNumber + rightAttachedNumber == 0) {
			m_LastAttachedSide = AttachedSide.Center;
		}
		else if(m_LeftAttachedNumber != leftAttachedNumber) {
			m_LastAttachedSide = AttachedSide.Left;
		}
		else if(m_RightAttachedNumber != rightAttachedNumber) {
			m_LastAttachedSide = AttachedSide.Right;
		}
		
		m_LeftAttachedNumber	= leftAttachedNumber;
		m_RightAttachedNumber	= rightAttachedNumber;
		
		// Horizontal clip is the clipping region scaled by ratio, and both rects span from the top
		// margin to the margin plus the scaled height. E.g. ratio 0.25, bitmap 800x400, region
		// 200..600 and margin 10 give clip x 50..150, bound x 0..200 and y 10..110 for both.
		if(m_StitchedResultBitmap != null)
		{
			m_BitmapClippingBound	= new Rect((int) (clippingRegion.left * ratio), m_TopMarginBetweenThumbnailAndContainer, 
											   (int) (clippingRegion.right * ratio), (int) (m_TopMarginBetweenThumbnailAndContainer + m_StitchedResultBitmap.getHeight() * ratio));
			m_BitmapBound			= new Rect(0, m_TopMarginBetweenThumbnailAndContainer, (int) (m_StitchedResultBitmap.getWidth() * ratio), 
											   (int) (m_TopMarginBetweenThumbnailAndContainer + m_StitchedResultBitmap.getHeight() * ratio));
			
			LOG.W("SelfiePanoramaThumbnailView", "updatePreviewThumbnail() - Left Attached: " + leftAttachedNumber + ", Right Attached:" + rightAttachedNumber);
		}
		
	}
	
	/**
	 * Requires initializeComponent, since it mutates m_CurrentPosRect.
	 */
	public void setCurrentPosition(int startX, int startY, int endX, int endY, boolean isVisible, boolean isTargetRectVisible) {
		m_CurrentPosRect.left = startX;
		// Top and bottom move in by half the stroke so the stroked outline stays within
		// startY..endY, e.g. stroke 4 turns 10..90 into 12..88.
		m_CurrentPosRect.top = startY + m_CurrentPaintStrokeWidth / 2;
		m_CurrentPosRect.right = endX;
		m_CurrentPosRect.bottom = endY - m_CurrentPaintStrokeWidth / 2;
		m_CurrentPosRectWidth = Math.abs(endX - startX);
		m_CurrentPosRectHeight = Math.abs(endY - startY);
		m_IsCurrectPosRectVisible = isVisible;
		m_IsTargetRectVisible = isTargetRectVisible;
	}
	
	/**
	 * Reads the visibility flag set by setCurrentPosition. When hidden, only the tilt type resets
	 * to None and the paints keep their colours. Otherwise the status picks outline and fill
	 * colours, and every case uses the same stroke width.
	 */
	public void setCurrentPosHighlight(SelfiePanoramaUI.RectIndicatorStatus currentHighlight, SelfiePanoramaUI.TiltWarningType TileType) {

		String highlightColor;
		String highlightFrameColor;
		float strokeWidth;
		
		if(m_IsCurrectPosRectVisible == false) {
			m_TiltWarningType = SelfiePanoramaUI.TiltWarningType.None;
		}
		else
		{
			
			switch (currentHighlight) {
				case Normal:
					highlightColor = "#ffffff";
					highlightFrameColor = "#00000000";
					strokeWidth = m_CurrentPaintStrokeWidth;
					break;
					
				case Warning:
					highlightColor = "#ff0000";
					highlightFrameColor = "#00000000";
					strokeWidth = m_CurrentPaintStrokeWidth;
					break;
					
				case Error:
					highlightColor = "#ff0000";
					highlightFrameColor = "#66ed1c2f";
					strokeWidth = m_CurrentPaintStrokeWidth;
					break;
					
				case StopToCapture:
					highlightColor = "#30eb91";
					highlightFrameColor = "#6630eb91";
					strokeWidth = m_CurrentPaintStrokeWidth;
					break;
					
				case OutOfBound:
					highlightColor = "#ff0000";
					highlightFrameColor = "#66ed1c2f";
					strokeWidth = m_CurrentPaintStrokeWidth;
					break;
				
				case TiltWarning:
					highlightColor = "#ff0000";
					highlightFrameColor = "#66ed1c2f";
					strokeWidth = m_CurrentPaintStrokeWidth;
					break;
					
				default:
					highlightColor = "#ffffff";
					highlightFrameColor = "#00000000";
					strokeWidth = m_CurrentPaintStrokeWidth;
					break;
			}
			
			if(m_CurrentPosRectPaint != null)
			{
				// The tilt type is stored only when the paint exists, i.e. after
				// initializeComponent.
				m_TiltWarningType = TileType;
				m_CurrentPosRectPaint.setColor(Color.parseColor(highlightColor));
				m_CurrentPosRectPaint.setStrokeWidth(strokeWidth);
			}
			
			if(m_CurrentPosRectFramePaint != null)
	        {
	        	m_CurrentPosRectFramePaint.setColor(Color.parseColor(highlightFrameColor));
	        }
		}
		
	}
	
	/**
	 * Needs setupCaptureType first; half of m_CaptureType.number uses integer division, e.g. 5
	 * gives 2. Each branch that picks a side also sets both outline paints fully transparent,
	 * leaving only the blinking fill.
	 */
	public void setTargetRectHighlight(SelfiePanoramaUI.MovingDirection guideDirection, SelfiePanoramaUI.TargetRectGuideType targetRectGuideType) {
		String highlightColor;
		
		if(m_LeftTargetRectPaint != null && m_RightTargetRectPaint != null)
		{
            // Opposite mode, once anything is attached: show the side opposite the last attached
            // side while that side is below half. When it reaches exactly half, show the same
            // side, e.g. last Left with right count 1 shows right, and right count 2 shows left.
            // Other combinations, including Center, leave the flags unchanged.
            if (m_LeftAttachedNumber + m_RightAttachedNumber > 0 && targetRectGuideType.equals(SelfiePanoramaUI.TargetRectGuideType.Opposite)) {

                if (m_LastAttachedSide.equals(AttachedSide.Left) && m_RightAttachedNumber < (m_CaptureType.number / 2)) {
                    m_IsLeftTargetRectShouldShow = false;
                    m_IsRightTargetRectShouldShow = true;
                    highlightColor = "#00000000";
                    m_LeftTargetRectPaint.setColor(Color.parseColor(highlightColor));
                    highlightColor = "#00000000";
                    m_RightTargetRectPaint.setColor(Color.parseColor(highlightColor));
                }
                else if (m_LastAttachedSide.equals(AttachedSide.Right) && m_LeftAttachedNumber < (m_CaptureType.number / 2)) {
                    m_IsLeftTargetRectShouldShow = true;
                    m_IsRightTargetRectShouldShow = false;
                    highlightColor = "#00000000";
                    m_LeftTargetRectPaint.setColor(Color.parseColor(highlightColor));
                    highlightColor = "#00000000";
                    m_RightTargetRectPaint.setColor(Color.parseColor(highlightColor));
                }
                else if (m_LastAttachedSide.equals(AttachedSide.Left) && m_RightAttachedNumber == (m_CaptureType.number / 2)) {
                    m_IsLeftTargetRectShouldShow = true;
                    m_IsRightTargetRectShouldShow = false;
                    highlightColor = "#00000000";
                    m_LeftTargetRectPaint.setColor(Color.parseColor(highlightColor));
                    highlightColor = "#00000000";
                    m_RightTargetRectPaint.setColor(Color.parseColor(highlightColor));
                }
                else if (m_LastAttachedSide.equals(AttachedSide.Right) && m_LeftAttachedNumber == (m_CaptureType.number / 2)) {
                    m_IsLeftTargetRectShouldShow = false;
                    m_IsRightTargetRectShouldShow = true;
                    highlightColor = "#00000000";
                    m_LeftTargetRectPaint.setColor(Color.parseColor(highlightColor));
                    highlightColor = "#00000000";
                    m_RightTargetRectPaint.setColor(Color.parseColor(highlightColor));
                }
            }
            else
            {
                // Direction mode: show the target on the guided side until that side holds half
                // the captures, then switch to the other side. Other directions leave the flags
                // unchanged.
                switch (guideDirection) {
                    case Left:
                        if(m_LeftAttachedNumber < (m_CaptureType.number / 2))
                        {
                            m_IsLeftTargetRectShouldShow = true;
                            m_IsRightTargetRectShouldShow = false;
                            highlightColor = "#00000000";
                            m_LeftTargetRectPaint.setColor(Color.parseColor(highlightColor));
                            highlightColor = "#00000000";
                            m_RightTargetRectPaint.setColor(Color.parseColor(highlightColor));
                        }
                        else
                        {
                            m_IsLeftTargetRectShouldShow = false;
                            m_IsRightTargetRectShouldShow = true;
                            highlightColor = "#00000000";
                            m_LeftTargetRectPaint.setColor(Color.parseColor(highlightColor));
                            highlightColor = "#00000000";
                            m_RightTargetRectPaint.setColor(Color.parseColor(highlightColor));
                        }
                        break;
                        
                    case Right:
                        if(m_RightAttachedNumber < (m_CaptureType.number / 2))
                        {
                            m_IsLeftTargetRectShouldShow = false;
                            m_IsRightTargetRectShouldShow = true;
                            highlightColor = "#00000000";
                            m_LeftTargetRectPaint.setColor(Color.parseColor(highlightColor));
                            highlightColor = "#00000000";
                            m_RightTargetRectPaint.setColor(Color.parseColor(highlightColor));
                        }
                        else
                        {
                            m_IsLeftTargetRectShouldShow = true;
                            m_IsRightTargetRectShouldShow = false;
                            highlightColor = "#00000000";
                            m_LeftTargetRectPaint.setColor(Color.parseColor(highlightColor));
                            highlightColor = "#00000000";
                            m_RightTargetRectPaint.setColor(Color.parseColor(highlightColor));
                        }
                        break;
                        
                    default:
                        break;
                }
            }
		}	
	}
	
	/**
	 * Afterwards onDraw only clears until initializeComponent runs again. The next setupDrawRegion
	 * recomputes the centre point, and the bitmaps passed in are recycled.
	 */
	public void reset() {
		
		LOG.V("SelfiePanoramaThumbnailView", "reset()");
		
		m_IsInitialized = false;
		m_TiltWarningType = SelfiePanoramaUI.TiltWarningType.None;
		
		m_LeftAttachedNumber = 0;
		m_RightAttachedNumber = 0;
		m_LastAttachedSide = null;
		
		if(m_CenterPoint != null)
		{
			m_CenterPoint = null;
		}	
		if(m_StitchedResultBitmap != null)
		{
			m_StitchedResultBitmap.recycle();
			m_StitchedResultBitmap = null;
		}
		if(m_HintMoveUpBitmap != null)
		{
			m_HintMoveUpBitmap.recycle();
			m_HintMoveUpBitmap = null;
		}
		if(m_HintMoveDownBitmap != null)
		{
			m_HintMoveDownBitmap.recycle();
			m_HintMoveDownBitmap = null;
		}
		
		if(m_DrawRegionF != null)
		{
			m_DrawRegionF = null;
		}
		
		if(m_DrawRegionContainerF != null)
		{
			m_DrawRegionContainerF = null;
		}
		
		if(m_CurrentPosRect != null)
		{
			m_CurrentPosRect = null;
		}
		
		if(m_BitmapClippingBound != null)
		{
			m_BitmapClippingBound = null;
		}
		
		if(m_BitmapBound != null)
		{
			m_BitmapBound = null;
		}
	}
	
}
