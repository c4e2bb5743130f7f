package com.htc.camera2.gl;

import android.graphics.Rect;
import android.graphics.RectF;

import java.nio.FloatBuffer;

/**
 * Axis-aligned rectangle model.
 * Texture source rectangle uses texture space with origin at bottom-left, so (0, 1, 1, 0) maps the whole image upright; this is the default.
 */
public class Rectangle extends ModelBase
{
	// Private fields
	private final RectF m_Bounds = new RectF();
	private boolean m_IsTexCoordBufferValid;
	private boolean m_IsTextureFlipX;
	private boolean m_IsTextureFlipY;
	private boolean m_IsVertexBufferValid;
	private final FloatBuffer m_TexCoordBuffer = createFloatBuffer(8);
	private final RectF m_TextureSourceRect = new RectF(0, 1, 1, 0);
	private final FloatBuffer m_VertexBuffer = createFloatBuffer(12);


	/**
	 * Initialize new empty rectangle.
	 */
	public Rectangle()
	{}


	/**
	 * Get bounds.
	 * @param result Rectangle to receive bounds.
	 * @return Given rectangle.
	 */
	public RectF getBounds(RectF result)
	{
		synchronized(m_Bounds)
		{
			result.set(m_Bounds);
		}
		return result;
	}


	@Override
	public FloatBuffer getTexCoordBuffer(DrawingContext context)
	{
		if(!m_IsTexCoordBufferValid)
		{
			// vertex order : top-left, top-right, bottom-left, bottom-right
			float left = (m_IsTextureFlipX ? m_TextureSourceRect.right : m_TextureSourceRect.left);
			float right = (m_IsTextureFlipX ? m_TextureSourceRect.left : m_TextureSourceRect.right);
			float top = 1 - (m_IsTextureFlipY ? m_TextureSourceRect.bottom : m_TextureSourceRect.top);
			float bottom = 1 - (m_IsTextureFlipY ? m_TextureSourceRect.top : m_TextureSourceRect.bottom);
			m_TexCoordBuffer.put(0, left).put(1, top);
			m_TexCoordBuffer.put(2, right).put(3, top);
			m_TexCoordBuffer.put(4, left).put(5, bottom);
			m_TexCoordBuffer.put(6, right).put(7, bottom);
			m_IsTexCoordBufferValid = true;
		}
		m_TexCoordBuffer.position(0);
		return m_TexCoordBuffer;
	}


	@Override
	public FloatBuffer getVertexBuffer(DrawingContext context)
	{
		if(!m_IsVertexBufferValid)
		{
			// vertex order : top-left, top-right, bottom-left, bottom-right
			synchronized(m_Bounds)
			{
				m_VertexBuffer.put(0, m_Bounds.left).put(1, m_Bounds.top).put(2, 0);
				m_VertexBuffer.put(3, m_Bounds.right).put(4, m_Bounds.top).put(5, 0);
				m_VertexBuffer.put(6, m_Bounds.left).put(7, m_Bounds.bottom).put(8, 0);
				m_VertexBuffer.put(9, m_Bounds.right).put(10, m_Bounds.bottom).put(11, 0);
			}
			m_IsVertexBufferValid = true;
		}
		m_VertexBuffer.position(0);
		return m_VertexBuffer;
	}


	@Override
	protected int getVertexCount()
	{
		return 4;
	}


	/**
	 * Set bounds.
	 * @param left Left.
	 * @param top Top.
	 * @param right Right.
	 * @param bottom Bottom.
	 * @return This rectangle.
	 */
	public Rectangle setBounds(float left, float top, float right, float bottom)
	{
		synchronized(m_Bounds)
		{
			m_Bounds.set(left, top, right, bottom);
		}
		m_IsVertexBufferValid = false;
		return this;
	}


	/**
	 * Set bounds.
	 * @param bounds Bounds.
	 * @return This rectangle.
	 */
	public Rectangle setBounds(Rect bounds)
	{
		return this.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
	}


	/**
	 * Set whether texture is mirrored horizontally or not.
	 * @param flip True to mirror.
	 * @return This rectangle.
	 */
	public Rectangle setTextureFlipX(boolean flip)
	{
		if(m_IsTextureFlipX != flip)
		{
			m_IsTextureFlipX = flip;
			m_IsTexCoordBufferValid = false;
		}
		return this;
	}


	/**
	 * Set whether texture is mirrored vertically or not.
	 * @param flip True to mirror.
	 * @return This rectangle.
	 */
	public Rectangle setTextureFlipY(boolean flip)
	{
		if(m_IsTextureFlipY != flip)
		{
			m_IsTextureFlipY = flip;
			m_IsTexCoordBufferValid = false;
		}
		return this;
	}


	/**
	 * Set part of texture to draw, in texture space with origin at bottom-left.
	 * @param left Left (U).
	 * @param top Top (V), e.g. 1 for top edge of image.
	 * @param right Right (U).
	 * @param bottom Bottom (V), e.g. 0 for bottom edge of image.
	 * @return This rectangle.
	 */
	public Rectangle setTextureSourceRect(float left, float top, float right, float bottom)
	{
		m_TextureSourceRect.set(left, top, right, bottom);
		m_IsTexCoordBufferValid = false;
		return this;
	}
}
