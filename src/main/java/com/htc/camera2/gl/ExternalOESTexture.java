package com.htc.camera2.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.Matrix;
import android.view.Surface;

/**
 * External OES texture which receives image frames from a {@link SurfaceTexture}, e.g. camera preview.
 * Internal resources (native texture, SurfaceTexture and Surface) are created in the owner thread while an EGL context is current.
 */
public class ExternalOESTexture extends Texture
{
	// Private fields
	private final boolean m_CreateOnEglContextCreated;
	private Surface m_Surface;
	private volatile SurfaceTexture m_SurfaceTexture;
	private int m_TextureId;
	private volatile long m_Timestamp;
	private final float[] m_TransformMatrix = new float[16];


	/**
	 * Initialize new external texture.
	 * @param createImmediately True to create internal resources now (if EGL context is created) and again whenever a new EGL context is created;
	 * false to create them on first use.
	 */
	public ExternalOESTexture(boolean createImmediately)
	{
		super(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
		m_CreateOnEglContextCreated = createImmediately;
		Matrix.setIdentityM(m_TransformMatrix, 0);
		if(createImmediately && EglContextHolder.isEglContextCreated())
			this.createInternalResources();
	}


	// Create native texture and SurfaceTexture.
	private void createInternalResources()
	{
		if(m_TextureId != 0)
			return;
		m_TextureId = this.createNativeTexture();
		m_SurfaceTexture = new SurfaceTexture(m_TextureId);
		m_Timestamp = 0;
		Matrix.setIdentityM(m_TransformMatrix, 0);
	}


	@Override
	public int getObjectId()
	{
		this.throwIfNotAccessible();
		if(m_TextureId == 0)
			this.createInternalResources();
		return m_TextureId;
	}


	/**
	 * Get Surface to produce image frames into this texture.
	 * @return Surface, or null if internal resources are not created.
	 */
	public synchronized Surface getSurface()
	{
		SurfaceTexture surfaceTexture = m_SurfaceTexture;
		if(surfaceTexture == null)
			return null;
		if(m_Surface == null)
			m_Surface = new Surface(surfaceTexture);
		return m_Surface;
	}


	/**
	 * Get SurfaceTexture to produce image frames into this texture.
	 * @return SurfaceTexture, or null if internal resources are not created.
	 */
	public SurfaceTexture getSurfaceTexture()
	{
		return m_SurfaceTexture;
	}


	/**
	 * Get timestamp of the image frame which is currently in texture.
	 * @return Timestamp in nanoseconds, 0 before first frame.
	 */
	public long getTimestamp()
	{
		return m_Timestamp;
	}


	/**
	 * Get 4x4 transform matrix which maps texture coordinates (origin at bottom-left) into current image frame.
	 * @param result Array (16 elements at least) to receive matrix.
	 */
	public void getTransformMatrix(float[] result)
	{
		System.arraycopy(m_TransformMatrix, 0, result, 0, 16);
	}


	/**
	 * Check whether texture can receive image frames or not.
	 * @return True if SurfaceTexture has been created.
	 */
	public boolean isAvailable()
	{
		return (m_SurfaceTexture != null);
	}


	@Override
	protected void onEglContextCreated()
	{
		super.onEglContextCreated();
		if(m_CreateOnEglContextCreated)
			this.createInternalResources();
	}


	@Override
	protected void onEglContextDestroyed()
	{
		// Native texture has gone with EGL context
		m_TextureId = 0;
		this.releaseSurfaceTexture();
		super.onEglContextDestroyed();
	}


	@Override
	protected void onRelease()
	{
		this.destroyNativeTexture(m_TextureId);
		m_TextureId = 0;
		this.releaseSurfaceTexture();
		super.onRelease();
	}


	/**
	 * Latch the latest image frame into texture.
	 * @return This texture.
	 */
	public ExternalOESTexture refresh()
	{
		this.throwIfNotAccessible();
		if(m_TextureId == 0)
			this.createInternalResources();
		SurfaceTexture surfaceTexture = m_SurfaceTexture;
		surfaceTexture.updateTexImage();
		surfaceTexture.getTransformMatrix(m_TransformMatrix);
		m_Timestamp = surfaceTexture.getTimestamp();
		return this;
	}


	/**
	 * Release native texture, SurfaceTexture and Surface, they will be created again when needed.
	 */
	public void releaseInternalResources()
	{
		this.throwIfNotAccessible();
		this.destroyNativeTexture(m_TextureId);
		m_TextureId = 0;
		this.releaseSurfaceTexture();
	}


	// Release SurfaceTexture and Surface.
	private synchronized void releaseSurfaceTexture()
	{
		if(m_Surface != null)
		{
			m_Surface.release();
			m_Surface = null;
		}
		if(m_SurfaceTexture != null)
		{
			m_SurfaceTexture.release();
			m_SurfaceTexture = null;
		}
		m_Timestamp = 0;
	}
}
