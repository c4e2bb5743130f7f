package com.htc.camera2.gl;

import android.opengl.GLES20;

import com.htc.camera2.LOG;
import com.htc.camera2.ThreadDependencyObject;
import com.htc.camera2.debug.Debugger;

import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Abstract shape which be responsible to handle input texture, apply effect and draw into current EGL surface.
 */
@Deprecated
public abstract class Brush extends ThreadDependencyObject
{
	// Constants
	/** The name of shared texture coordinate of vertex/fragment shader. **/
	public static final String SHADER_SHARED_TEXCOORD_VAR_NAME = "vSharedTexCoord";
	
	// Fields
	private int m_FragmentShader;
	private boolean m_IsDrawingFragment;
	/**
	 * Set when invalidation is requested during a draw. endDrawFragment performs the deferred
	 * deletion afterwards.
	 */
	private boolean m_IsInvalidFragmentShader;
	private boolean m_IsReleased;
	private ArrayList<OnFragmentShaderChangedListener> m_ShaderChangedListeners;
	
	
	/**
	 * Initialize new Brush instance.
	 */
	protected Brush()
	{}
	
	
	/**
	 * Add listener for notifying fragment shader changed.
	 * @param listener Listener to add.
	 */
	public final void addFragmentShaderChangedListener(OnFragmentShaderChangedListener listener)
	{
		// check parameter
		if(listener == null)
		{
			// A null listener is an error here, while removeFragmentShaderChangedListener only
			// logs and returns.
			Debugger.printArgumentNullLog("listener");
			throw new IllegalArgumentException();
		}
		
		// check thread
		threadAccessCheck();
		
		// check state
		if(m_IsReleased)
		{
			// Adding after release is ignored rather than thrown, because release has already
			// dropped the listener list.
			LOG.E(TAG, "addFragmentShaderChangedListener() - Brush is released");
			return;
		}
		
		// add listener
		if(m_ShaderChangedListeners == null)
			m_ShaderChangedListeners = new ArrayList<>();
		// Duplicates are kept, so a listener added twice is notified twice and needs two removals.
		m_ShaderChangedListeners.add(listener);
	}
	
	
	/**
	 * Notify that we are going to draw image texture, this is useful for handling drawing state.
	 * @param program The shader program.
	 * @param mvpMatrix Model-View-Projection matrix for drawing.
	 */
	public final void beginDrawFragment(int program, float[] mvpMatrix)
	{
		// check thread
		threadAccessCheck();
		
		// check state
		if(m_IsReleased)
		{
			LOG.E(TAG, "beginDrawingFragment() - Brush is released");
			throw new IllegalStateException();
		}
		if(m_IsDrawingFragment)
		{
			// Begin and end must alternate. A second begin without endDrawFragment in between
			// throws.
			LOG.E(TAG, "beginDrawingFragment() - Brush is using");
			throw new IllegalStateException();
		}
		
		// invoke callback
		this.onBeginDrawFragment(program, mvpMatrix);
		
		// update state
		m_IsDrawingFragment = true;
	}
	
	
	/**
	 * Get whether alpha blending is needed in this class or not.
	 * @return Whether alpha blending is needed or not.
	 */
	public abstract boolean hasAlphaBlending();
	
	
	/**
	 * Notify that drawing fragment has finished, this is useful for handling drawing state.
	 * A fragment shader invalidated during drawing is released here.
	 * @param program The shader program.
	 */
	public final void endDrawFragment(int program)
	{
		// check thread
		threadAccessCheck();
		
		// check state
		if(m_IsDrawingFragment == false)
			return;
		
		// clean up state
		this.onEndDrawFragment(program);
		// The drawing flag must be cleared before the deferred invalidation. Otherwise
		// invalidateFragmentShader would defer again and the shader would never be deleted.
		m_IsDrawingFragment = false;
		
		// check state
		if(m_IsInvalidFragmentShader)
		{
			m_IsInvalidFragmentShader = false;
			this.invalidateFragmentShader();
		}
	}
	
	
	/**
	 * Get fragment shader of this Brush instance.
	 * @return Fragment shader of this Brush instance.
	 */
	public final int getFragmentShader()
	{
		// check thread
		threadAccessCheck();
		
		// check state
		if(m_IsReleased)
		{
			// A released brush reports 0. Otherwise 0 means no shader yet and triggers lazy
			// creation, so a failed creation is retried on the next call.
			LOG.E(TAG, "getFragmentShader() - Use released brush");
			return 0;
		}
		
		// create fragment shader
		if(m_FragmentShader == 0)
			m_FragmentShader = this.onCreateFragmentShader();

		// get fragment shader
		return m_FragmentShader;
	}
	
	
	/**
	 * Invalidate the current fragment shader.
	 */
	protected final void invalidateFragmentShader()
	{
		// check thread
		threadAccessCheck();
		
		// check state
		if(m_FragmentShader == 0)
			return;
		
		// check state
		if(m_IsDrawingFragment)
		{
			// The shader is still in use by the current draw, so deletion waits until
			// endDrawFragment.
			m_IsInvalidFragmentShader = true;
			return;
		}

		// delete old shader
		GLES20.glDeleteShader(m_FragmentShader);
		// Resetting to 0 makes the next getFragmentShader call create a new shader through
		// onCreateFragmentShader.
		m_FragmentShader = 0;
		
		// notify listeners
		if (m_ShaderChangedListeners != null && m_ShaderChangedListeners.size() > 0)
		{
            // Iterating backwards lets a listener remove itself during its callback without
            // skipping the remaining listeners.
            for (int i = m_ShaderChangedListeners.size() - 1; i >= 0; i--)
                m_ShaderChangedListeners.get(i).onFragmentShaderChanged(this);
		}
	}
	
	
	/**
	 * Check whether this brush has been released or not.
	 * @return Whether this brush has been released or not.
	 */
	public final boolean isReleased()
	{
		return m_IsReleased;
	}
	
	
	/**
	 * Called before drawing fragment.
	 * @param program The shader program.
	 * @param mvpMatrix Model-View-Projection matrix for drawing.
	 */
	protected void onBeginDrawFragment(int program, float[] mvpMatrix)
	{
		// do nothing
	}
	
	
	/**
	 * Called when creating fragment shader of this Brush instance.
	 * @return Fragment shader of this Brush instance.
	 */
	protected int onCreateFragmentShader()
	{
		// create shader
		int shader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
		// glCreateShader returns 0 on failure, which callers treat as no shader.
		if(shader == 0)
		{
			LOG.E(TAG, "onCreateShader() - Cannot create shader");
			return 0;
		}
		
		// get shader script
		String shaderScript = this.onCreateFragmentShaderScript();
		if(shaderScript == null)
		{
			LOG.E(TAG, "onCreateShader() - No shader script");
			// The shader created above is deleted so a missing script does not leave an unused
			// shader object behind.
			GLES20.glDeleteShader(shader);
			return 0;
		}
		
		// compile shader script into shader
		GLES20.glShaderSource(shader, shaderScript);
		GLES20.glCompileShader(shader);
		
		// complete
		return shader;
	}
	
	
	/**
	 * Get fragment shader script of this Brush instance.
	 * @return Fragment shader script of this Brush instance.
	 */
	protected abstract String onCreateFragmentShaderScript();
	
	
	/**
	 * Called after drawing fragment.
	 * @param program The shader program.
	 */
	protected void onEndDrawFragment(int program)
	{
		// do nothing
	}
	
	
	/**
	 * Called when preparing buffer of texture coordinates for drawing vertices.
	 * @param vertexCount Vertex count in list, it will always bigger than one.
	 * @return Buffer of texture coordinates, or null if error occurred.
	 */
	protected FloatBuffer onPrepareTextureCoordinatesBuffer(int vertexCount)
	{
		// The default has no coordinates, which callers see the same as an error.
		return null;
	}
	
	
	/**
	 * Create or get buffer of texture coordinates for drawing vertices.
	 * @param vertexCount Vertex count in list.
	 * @return Buffer of texture coordinates, or null if error occurred.
	 */
	protected FloatBuffer prepareTextureCoordinatesBuffer(int vertexCount)
	{
		// check thread
		threadAccessCheck();
		
		// check state
		if(m_IsReleased)
		{
			LOG.E(TAG, "prepareTextureCoordinatesBuffer() - Brush is released");
			return null;
		}
		// Fewer than two vertices is rejected before the subclass is asked, so overrides can rely
		// on vertexCount being at least 2.
		if(vertexCount <= 1)
		{
			LOG.E(TAG, "prepareTextureCoordinatesBuffer() - Vertex count : " + vertexCount);
			return null;
		}
		
		// query result from subclass
		return this.onPrepareTextureCoordinatesBuffer(vertexCount);
	}

	
	/**
	 * Release all resources of this Brush instance.
	 */
	public void release()
	{
		// check thread
		threadAccessCheck();
		
		// check state
		if(m_IsReleased)
			return;
		
		// release fragment shader
		m_IsDrawingFragment = false;
		this.invalidateFragmentShader();
		
		// update state
		m_ShaderChangedListeners = null;
		// Listeners are dropped only after invalidateFragmentShader, so they still hear about the
		// deleted shader.
		m_IsReleased = true;
		m_IsDrawingFragment = false;
	}
	
	
	/**
	 * Remove listener for notifying fragment shader changed.
	 * @param listener Listener to remove.
	 */
	public final void removeFragmentShaderChangedListener(OnFragmentShaderChangedListener listener)
	{
		// check parameter
		if(listener == null)
		{
			Debugger.printArgumentNullLog("listener");
			return;
		}
		
		// check thread
		threadAccessCheck();
		
		// remove listener
		if(m_ShaderChangedListeners != null)
			m_ShaderChangedListeners.remove(listener);
	}
	
	
	/**
	 * Listener for being notified about fragment shader changed of specific Brush.
	 */
	public interface OnFragmentShaderChangedListener
	{
		/**
		 * Called when fragment shader changed of specific Brush instance.
		 * @param brush The Brush whose fragment shader changed.
		 */
		void onFragmentShaderChanged(Brush brush);
	}
}
