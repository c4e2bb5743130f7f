package com.htc.camera2.gl;

import android.opengl.GLES20;

/**
 * Base class of texture resources.
 */
public abstract class Texture extends EglObject
{
	// Private fields
	private final int m_Target;


	/**
	 * Initialize texture.
	 * @param target Texture target, e.g. GLES20.GL_TEXTURE_2D.
	 */
	protected Texture(int target)
	{
		m_Target = target;
	}


	/**
	 * Create native texture with linear filtering and edge clamping.
	 * @return Texture ID.
	 */
	protected final int createNativeTexture()
	{
		this.throwIfNotAccessible();
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		if(textures[0] == 0)
			throw new RuntimeException("Fail to create texture, error : " + GLES20.glGetError());
		GLES20.glBindTexture(m_Target, textures[0]);
		GLES20.glTexParameteri(m_Target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(m_Target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameterf(m_Target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(m_Target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glBindTexture(m_Target, 0);
		return textures[0];
	}


	/**
	 * Delete native texture.
	 * @param textureId Texture ID, 0 is ignored.
	 */
	protected final void destroyNativeTexture(int textureId)
	{
		if(textureId == 0)
			return;
		GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
	}


	/**
	 * Get texture target.
	 * @return Texture target.
	 */
	public final int getTarget()
	{
		return m_Target;
	}
}
