package com.htc.camera2.gl;

import android.opengl.GLES20;

/**
 * Frame buffer.
 */
public class FrameBuffer extends EglObject{
	
	
	// Private fields
	private Texture2D m_ColorTexture;
	private Texture2D m_DepthTexture;
	private int m_FrameBufferObject;
	private final boolean m_HasDepthTexture;
	private int m_Height;
	private int m_Width;
	private boolean m_IsBound;

	
	/**
	 * Creates a new frame buffer.
	 * @param width Width of frame buffer.
	 * @param height Height of frame buffer.
	 * @param hasDepthTexture True to enable depth texture.
	 */
	public FrameBuffer(int width, int height, boolean hasDepthTexture)
	{
		// check size
		if(width <= 0 || height <= 0)
		{
			throw new IllegalArgumentException("Invalid frame buffer size : " + width + " x " + height);
		}
		
		// keep parameters
		this.m_Width = width;
		this.m_Height = height;
		this.m_HasDepthTexture = hasDepthTexture;
		
		// create color texture
		this.m_ColorTexture = new Texture2D(Texture2D.Format.RGBA_8888, width, height);
		
		// create depth texture
		if(hasDepthTexture)
		{
			// Without a depth texture the field stays null, and bind() skips the depth attachment.
			this.m_DepthTexture = new Texture2D(Texture2D.Format.DEPTH, width, height);
		}
	}
	
	
	/**
	 * Binds the current frame buffer as the rendering target.
	 */
	public void bind()
	{
		// m_IsBound only tracks calls on this object, so a second bind() without unbind() does
		// nothing.
		this.throwIfNotAccessible();
		
		// check state
		if(this.m_IsBound)
		{
			return;
		}
		
		// get FBO ID
		int fbo = this.getObjectId();
		// On the first bind, getObjectId() creates the FBO.
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo);
		
		// attach textures
		try
		{
			// attach color texture
			GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.m_ColorTexture.getObjectId(), 0);
			
			// attach depth texture if necessary
			if(this.m_HasDepthTexture)
			{
				GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_TEXTURE_2D, this.m_DepthTexture.getObjectId(), 0);
			}
		}
		catch(Throwable ex)
		{
			// On failure the default frame buffer is restored; runtime exceptions pass through
			// unchanged and others are wrapped.
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			if(ex instanceof RuntimeException)
			{
				throw (RuntimeException)ex;
			}
			throw new RuntimeException("Fail to bind frame buffer", ex);
		}
		
		// check result
		 int result = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		if(result != GLES20.GL_FRAMEBUFFER_COMPLETE)
		{
			// m_IsBound stays false here, so a later bind() attaches the textures and checks the
			// status again.
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			throw new RuntimeException("Fail to bind frame buffer, result : " + result);
		}
		
		// complete
		this.m_IsBound = true;
	}
	
	
	/**
	 * Get color texture.
	 * @return Color texture.
	 */
	public final Texture2D getColorTexture()
	{
		return this.m_ColorTexture;
	}
	
	
	/**
	 * Get height of frame buffer.
	 * @return Height of frame buffer.
	 */
	public final int getHeight()
	{
		return this.m_Height;
	}
	
	
	@Override
	public int getObjectId()
	{
		this.throwIfNotAccessible();
		
		// Zero means no FBO yet, either never created or cleared after the context was destroyed,
		// so a new one is generated.
		if(this.m_FrameBufferObject <= 0)
		{
			int[] fbos = new int[2];
			GLES20.glGenFramebuffers(1, fbos, 0);
			this.m_FrameBufferObject = fbos[0];
			if(this.m_FrameBufferObject == 0)
			{
				throw new RuntimeException("Fail to create frame buffer object (FBO)");
			}
		}
		return this.m_FrameBufferObject;
	}
	
	
	/**
	 * Get width of frame buffer.
	 * @return Width of frame buffer.
	 */
	public final int getWidth()
	{
		return this.m_Width;
	}
	
	
	// Called after EGL context destroyed
	@Override
	protected void onEglContextDestroyed()
	{
		// The old ID belonged to the destroyed context; clearing it makes getObjectId() generate a
		// new one.
		this.m_FrameBufferObject = 0;
		this.m_IsBound = false;
		super.onEglContextDestroyed();
	}
	
	
	@Override
	protected void onRelease()
	{
		// The access check is skipped because release() has already marked the object released,
		// and throwIfNotAccessible would throw.
		this.unbind(false);
		int[] fbos = new int[2];
		fbos[0] = this.m_FrameBufferObject;
		// If no FBO was ever created the ID is 0, which glDeleteFramebuffers ignores.
		GLES20.glDeleteFramebuffers(1, fbos, 0);
		this.m_FrameBufferObject = 0;
		if(this.m_ColorTexture != null)
		{
			this.m_ColorTexture.release();
			this.m_ColorTexture = null;
		}
		if(this.m_DepthTexture != null)
		{
			this.m_DepthTexture.release();
			this.m_DepthTexture = null;
		}
		super.onRelease();
	}
	
	
	/**
	 * Unbinds current frame buffer.
	 */
	public void unbind()
	{
		this.unbind(true);
	}
	
	
	// Unbind current frame buffer
	private void unbind(boolean throwOnError)
	{		
		if(throwOnError)
		{
			this.throwIfNotAccessible();
		}
		
		if(this.m_IsBound)
		{
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			this.m_IsBound = false;
		}
	}
}
