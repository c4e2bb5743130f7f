package com.htc.camera2.gl;

import android.graphics.RectF;

/**
 * Object to draw face frame.
 */
public class FaceFrame extends DrawableObject{
	
	
	// Constants
	private static final float FRAME_WIDTH = 3;
	
	
	// Private fields
	private final RectF m_Bounds = new RectF();
	private final ColorFragmentShader m_FrameShader = new ColorFragmentShader();
	private boolean m_IsFocused;
	private boolean m_IsStable;
	private final Rectangle[] m_Rectangles = 
		{ 
			new Rectangle(), 
			new Rectangle(),
			new Rectangle(),
			new Rectangle(),
		};


	/**
	 * Initialize instance.
	 */
	public FaceFrame()
	{
		// All four edges share one shader, so a single setColor in onDraw recolors the whole
		// frame.
		for(int i = this.m_Rectangles.length - 1 ; i >= 0 ; --i)
		{
			this.m_Rectangles[i].setFragmentShader(this.m_FrameShader);
		}
	}
	
	
	// Draw frame
	@Override
	protected void onDraw(DrawingContext context)
	{
		// With FRAME_WIDTH 3, bounds 6 or less across or high would leave the top and bottom bars
		// empty or overlapping, so nothing is drawn.
		if(this.m_Bounds.width() <= 2 * FRAME_WIDTH || this.m_Bounds.height() <= 2 * FRAME_WIDTH)
		{
			return;
		}
		
		// Stable wins over focused when both are set.
		if(this.m_IsStable)
		{
			this.m_FrameShader.setColor(0xcc6bff00);// Green
		}
		else if(this.m_IsFocused)
		{
			this.m_FrameShader.setColor(0xffffffff);// White
		}
		else
		{
			this.m_FrameShader.setColor(0xccffffff);// Translucent white
		}
		
		// Left and right bars span the full height and the top and bottom bars fit between them,
		// so corners are not drawn twice. Example: bounds (0,0)-(100,50) give a left bar x 0..3
		// and a top bar x 3..97, y 0..3.
		this.m_Rectangles[0].setBounds(this.m_Bounds.left, this.m_Bounds.top, 
				this.m_Bounds.left + FRAME_WIDTH, 
				this.m_Bounds.bottom);
		this.m_Rectangles[1].setBounds(this.m_Bounds.left + FRAME_WIDTH, this.m_Bounds.top,
				this.m_Bounds.right - FRAME_WIDTH, 
				this.m_Bounds.top + FRAME_WIDTH);
		this.m_Rectangles[2].setBounds(this.m_Bounds.right - FRAME_WIDTH, this.m_Bounds.top, 
				this.m_Bounds.right, this.m_Bounds.bottom);
		this.m_Rectangles[3].setBounds(this.m_Bounds.left + FRAME_WIDTH, this.m_Bounds.bottom - FRAME_WIDTH, 
				this.m_Bounds.right - FRAME_WIDTH, this.m_Bounds.bottom);
		
		context.draw(this.m_Rectangles[0]);
		context.draw(this.m_Rectangles[1]);
		context.draw(this.m_Rectangles[2]);
		context.draw(this.m_Rectangles[3]);
	}
	
	
	// Release 
	@Override
	protected void onRelease()
	{
		// The rectangles are released before the shader they share.
		for(int i = this.m_Rectangles.length - 1 ; i >= 0 ; --i)
		{
			this.m_Rectangles[i].release();
		}
		this.m_FrameShader.release();
		
		super.onRelease();
	}
	
	
	/**
	 * Set bounds of frame.
	 * @param left Left boundary of frame.
	 * @param top Top boundary of frame.
	 * @param right Right boundary of frame.
	 * @param bottom Bottom boundary of frame.
	 * @return This instance.
	 */
	public FaceFrame setBounds(float left, float top, float right, float bottom)
	{
		this.m_Bounds.set(left, top, right, bottom);
		return this;
	}
	
	
	/**
	 * Set whether the face frame is focused or not.
	 * @param isFocused focused or not.
	 * @return This instance.
	 */
	public FaceFrame setFocused(boolean isFocused)
	{
		this.m_IsFocused = isFocused;
		return this;
	}
	
	
	/**
	 * Set whether the face frame is stable or not.
	 * @param isStable True to change face frame to stable mode.
	 * @return This instance.
	 */
	public FaceFrame setStable(boolean isStable)
	{
		this.m_IsStable = isStable;
		 return this;
	}
}
