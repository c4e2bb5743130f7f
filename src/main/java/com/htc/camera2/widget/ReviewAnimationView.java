/*
 * Hosts a surface overlay whose surface lifetime controls a ReviewAnimationThread. Each
 * surfaceCreated starts a new thread sized to the view, aimed at a target point read from
 * dimension resources, and surfaceDestroyed exits it. setReviewImage forwards to whichever thread
 * exists and only logs when there is none.
 */
package com.htc.camera2.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.htc.camera2.R;

public final class ReviewAnimationView extends SurfaceView {
	
	private ReviewAnimationThread m_AnimationThread;
	private final Point m_TargetCenterPoint;
	
	
	// Constructor
	public ReviewAnimationView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		Resources resources = context.getResources();
		m_TargetCenterPoint = new Point(resources.getDimensionPixelOffset(R.dimen.review_animation_target_x), resources.getDimensionPixelOffset(R.dimen.review_animation_target_y));
		// Places this surface above a regular SurfaceView beneath it.
		this.setZOrderMediaOverlay(true);
		this.getHolder().addCallback(new SurfaceHolder.Callback() 
		{
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) 
			{
				Log.d("ReviewAnimationView", "surfaceDestroyed");
				// Exit animation thread
				if (m_AnimationThread != null)
				{
					m_AnimationThread.exit();
					m_AnimationThread = null;
				}
			}
			
			@Override
			public void surfaceCreated(SurfaceHolder holder) 
			{
				Log.d("ReviewAnimationView", "surfaceCreated");
				// Create animation thread
				if (m_AnimationThread != null)
					m_AnimationThread.exit();
				// The view size is captured once here; surfaceChanged does not pass later sizes to
				// the thread.
				m_AnimationThread = new ReviewAnimationThread(holder, getWidth(), getHeight(), m_TargetCenterPoint.x, m_TargetCenterPoint.y);
				m_AnimationThread.start();
			}
			
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
			{
				Log.d("ReviewAnimationView", "surfaceChanged");
			}
		});
	}

	
	// Set or remove review image.
	public void setReviewImage(Bitmap image)
	{
		// Check animation thread
		if (m_AnimationThread != null)
			m_AnimationThread.setReviewImage(image);
		else
			Log.e("ReviewAnimationView", "No animation thread to set review image");
	}	
}
