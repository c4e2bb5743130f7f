/*
 * Runs a worker thread that paints a review bitmap onto a surface and can animate it shrinking
 * toward a fixed target point. setReviewImage copies the caller's bitmap and posts it as a
 * message. Bitmap and bounds changes then happen in handleMessage, apart from the stop call in
 * onExit. A start message halves the bitmap, records the start time and enters animate. animate
 * redraws and reposts MSG_ANIMATE to itself until the elapsed time reaches the duration. Finishing
 * or stopping recycles the bitmap, and draw locks the canvas, clears it and paints the bitmap into
 * the current or initial bounds.
 */
package com.htc.camera2.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import com.htc.camera2.WorkerThread;
import com.htc.camera2.imaging.ImageUtility;
import com.htc.camera2.imaging.Size;

import java.lang.ref.WeakReference;

final class ReviewAnimationThread extends WorkerThread
{
	// Private constants
	private static final int BASE_DURATION = 500;
	/**
	 * Codes are offset from MESSAGE_BASE; handleMessage passes any code not listed here on to
	 * WorkerThread's handler.
	 */
	private static final int MESSAGE_BASE = 10000;
	private static final int MSG_REVIEW_IMAGE_CHANGED = MESSAGE_BASE;
	private static final int MSG_START_REVIEW_ANIMATION = MESSAGE_BASE + 1;
	private static final int MSG_ANIMATE = MESSAGE_BASE + 2;
	private static final int MSG_STOP_REVIEW_ANIMATION = MESSAGE_BASE + 3;
	/**
	 * Halves width and height of the bitmap when animation starts, so a 4000x3000 image becomes
	 * 2000x1500; draw still stretches it to the destination bounds.
	 */
	private static final double SCALING_FACTOR = 0.5;
	
	// Private fields
	private long m_AnimationStartTime;
	private Rect m_CurrentImageBounds;
	private Point m_CurrentCenterPoint = new Point();
	private int m_Duration;
	private Bitmap m_Image; // Original && scaled review image when animation start
	private Rect m_InitialImageBounds;
	private boolean m_IsAnimating;
	/**
	 * Exponent on the time ratio for position: at t = 0.5 the center has covered only 0.5^5 ≈ 3%
	 * of the way, so most of the movement happens near the end.
	 */
	private double m_OffsetCoeff = 5;
	/**
	 * Exponent for shrinking: scale is 1 - t^2, so at t = 0.5 the image is 0.75 of its initial
	 * size.
	 */
	private double m_ScaleCoeff = 2;
	/**
	 * draw fetches the holder on each frame and returns without drawing once the reference has
	 * been cleared.
	 */
	private final WeakReference<SurfaceHolder> m_SurfaceHolder;
	private final int m_SurfaceWidth;
	private final int m_SurfaceHeight;
	private Point m_TargetCenterPoint = new Point();
	
	
	// Constructor
	public ReviewAnimationThread(SurfaceHolder surfaceHolder, int surfaceWidth, int surfaceHeight, int targetPointX, int targetPointY)
	{
		super("Review Animation Thread");
		// Translucent format lets the areas cleared by draw show what lies beneath this surface.
		surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
		m_SurfaceHolder = new WeakReference<SurfaceHolder>(surfaceHolder);
		m_SurfaceWidth = surfaceWidth;
		m_SurfaceHeight = surfaceHeight;
		m_TargetCenterPoint.set(targetPointX, targetPointY);
	}
	
	
	// Animate.
	private void animate()
	{
		if (!m_IsAnimating)
			return;
		// Fraction of the animation elapsed; with speedFactor 1 the duration is 500 ms, so 250 ms
		// after start gives 0.5.
		double timeRatio = (double)(SystemClock.elapsedRealtime() - m_AnimationStartTime) / (double)m_Duration;
		if (timeRatio >= 1)
		{
			// The flag is cleared and the bitmap recycled before the final draw, so that draw only
			// clears the canvas and the surface ends up empty.
			m_IsAnimating = false;
			if (m_Image != null)
			{		
				m_Image.recycle();
				m_Image = null;
			}
			this.draw();
		}
		else
		{
			final double surfaceCenterX = (double)m_SurfaceWidth / 2; // Initial X 
			final double surfaceCenterY = (double)m_SurfaceHeight / 2; // Initial Y
			final double deltaX = m_TargetCenterPoint.x - surfaceCenterX;
			final double deltaY = m_TargetCenterPoint.y - surfaceCenterY;
			// The + 0.5 rounds the position to the nearest pixel. Example: surface 1080x1920,
			// target (100, 1800), t = 0.5 gives 540 - 440 * 0.03125 + 0.5 = 526.75, so x = 526.
			m_CurrentCenterPoint.x = (int)(surfaceCenterX + deltaX * Math.pow(timeRatio, m_OffsetCoeff) + 0.5);
			m_CurrentCenterPoint.y = (int)(surfaceCenterY + deltaY * Math.pow(timeRatio, m_OffsetCoeff) + 0.5);
			if (m_Image != null)
			{
				final double scale = (1 - Math.pow(timeRatio, m_ScaleCoeff)) / 1;
				// Sizes come from the initial bounds, not the halved bitmap, so shrinking is
				// relative to the on-screen size at start.
				final int imageScaledWidth = (int)((m_InitialImageBounds.right - m_InitialImageBounds.left) * scale);
				final int imageScaledHeight = (int)((m_InitialImageBounds.bottom - m_InitialImageBounds.top) * scale);
				// Bounds are centered on the moving center point.
				final int currentImageLeft = m_CurrentCenterPoint.x - (imageScaledWidth / 2);
				final int currentImageTop = m_CurrentCenterPoint.y - (imageScaledHeight / 2);
				m_CurrentImageBounds.set(currentImageLeft, currentImageTop, currentImageLeft + imageScaledWidth, currentImageTop + imageScaledHeight);
			}
			this.draw();
			// Reposting makes a frame loop through the message queue, so stop and image messages
			// can run between frames; stopReviewAnimationInternal removes the pending frame.
			this.getHandler().sendEmptyMessage(MSG_ANIMATE);
		}
	}
	
	
	// Draw.
	private void draw()
	{
		SurfaceHolder holder = m_SurfaceHolder.get();
    	if (holder == null)
    		return;
    	Canvas canvas = null;
    	try 
    	{
    		// The canvas is posted back only when lockCanvas returned one; any exception from
    		// locking or drawing is logged instead of propagating.
    		canvas = holder.lockCanvas();
    		this.draw(canvas);
        } 
    	catch (Throwable ex) 
        {
        	Log.e(TAG, "Cannot draw surface", ex);
        }
        finally 
        {
        	if (canvas != null)
        		holder.unlockCanvasAndPost(canvas);
        }
	}
	private void draw(Canvas canvas)
	{
		// Clear canvas
    	canvas.drawColor(0, PorterDuff.Mode.CLEAR);
    	// Draw review image
    	if (m_Image != null)
    	{
	    	Rect sourceRect = new Rect(0, 0, m_Image.getWidth(), m_Image.getHeight());
	    	// While animating the bitmap goes into the moving bounds; otherwise it is shown still
	    	// in the initial fitted bounds.
	    	Rect destRect = m_IsAnimating ? m_CurrentImageBounds : m_InitialImageBounds;
	    	canvas.drawBitmap(m_Image, sourceRect, destRect, null); 
    	}
	}
	
	
	// Override: Handle message
	@Override
	protected void handleMessage(Message msg) 
	{
		switch (msg.what)
		{
			case MSG_REVIEW_IMAGE_CHANGED:
				this.setReviewImageInternal((Bitmap)msg.obj);
				break;
			case MSG_START_REVIEW_ANIMATION:
				// msg.obj must be a Double; it is unboxed to the speed factor.
				this.startReviewAnimationInternal((Double)msg.obj);
				break;
			case MSG_ANIMATE:
				this.animate();
				break;
			case MSG_STOP_REVIEW_ANIMATION:
				this.stopReviewAnimationInternal();
				break;
			default:
				super.handleMessage(msg);
		}
	}
	
	
	// Override: On exit
	@Override 
	protected void onExit()
	{
		// Stops any running animation, removing queued frames and recycling the animated bitmap
		// before the base class exits.
		this.stopReviewAnimationInternal();
		super.onExit();
	}
	
	
	// Set or remove review image.
	public void setReviewImage(Bitmap image)
	{
		// The copy lets the caller keep or recycle its own bitmap; a null config falls back to
		// ARGB_8888, and null passes through to remove the image.
		if (image != null)
			image = image.copy(image.getConfig() != null ? image.getConfig() : Bitmap.Config.ARGB_8888, false);
		this.getHandler().obtainMessage(MSG_REVIEW_IMAGE_CHANGED, image).sendToTarget();
	}
	/**
	 * Stopping first removes queued frames, so a new image never joins an animation already in
	 * progress.
	 */
	private void setReviewImageInternal(Bitmap image)
	{
		// Stop animation
		this.stopReviewAnimationInternal();
		
		if (image != null)
		{
			Rect surfaceBounds = new Rect(0, 0, m_SurfaceWidth, m_SurfaceHeight);
			Size imageSize = new Size(image.getWidth(), image.getHeight());
			// Bounds are computed once per image; a null image leaves the old bounds, but draw
			// then only clears.
			m_InitialImageBounds = ImageUtility.getRatioStretchBounds(surfaceBounds, imageSize, true);
		}
		
		// After the stop above this may already be null, when an animation had recycled it.
		if (m_Image != null)
			m_Image.recycle();
		m_Image = image;
		this.draw();
	}
	
	
	// Start review animation.
	private void startReviewAnimationInternal(double speedFactor)
	{
		//check if the animation had start
		if(m_IsAnimating)
			return;
		
		// Check image
		if (m_Image == null)
			return; 
		
		// Scaling image
		if (m_Image != null) {
			
			int imageWidth = m_Image.getWidth();
			int imageHeight = m_Image.getHeight();
			
			Matrix matrix = new Matrix();
			matrix.postScale((float)SCALING_FACTOR, (float)SCALING_FACTOR);
			
			// The original is recycled right after scaling; this is safe because setReviewImage
			// handed the thread its own copy.
			Bitmap imageScaled = Bitmap.createBitmap(m_Image, 0, 0, imageWidth, imageHeight, matrix, true);
			
			m_Image.recycle();
			
			m_Image = imageScaled;
		}
		
		m_IsAnimating = true;
		// Example: speedFactor 1.5 gives a 750 ms animation.
		m_Duration = (int)(BASE_DURATION * speedFactor);
		m_CurrentCenterPoint.set(m_SurfaceWidth / 2, m_SurfaceHeight / 2);
		// A separate Rect, so animate can rewrite the current bounds without altering the initial
		// ones.
		m_CurrentImageBounds = new Rect(m_InitialImageBounds);
		// Start time is taken after scaling, so scaling time is not counted in the animation.
		m_AnimationStartTime = SystemClock.elapsedRealtime();
		
		// Start animation
		this.animate();
	}
	
	
	// Stop review animation.
	
	private void stopReviewAnimationInternal()
	{
		// Does nothing when not animating, so a still review image stays on screen.
		if(m_IsAnimating)
		{
			this.getHandler().removeMessages(MSG_ANIMATE);
			m_IsAnimating = false;
			if(m_Image != null) {
				m_Image.recycle();
				m_Image =null;
			}
		}
	}
}
