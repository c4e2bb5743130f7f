package com.htc.camera2.gl;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Base class of models which hold vertices and are drawn through a vertex shader and a fragment shader.
 */
public abstract class ModelBase extends DrawableObject
{
	// Private fields
	private FragmentShader m_FragmentShader;
	private boolean m_IsReleased;
	private boolean m_IsTransformMatrixValid = true;
	private float m_Opacity = 1;
	private Texture m_OpacityMask;
	private Program m_Program;
	private boolean m_ReleaseFragmentShader;
	private final float[] m_RotationCenter = new float[3];
	private float m_RotationZ;
	private final float[] m_TransformMatrix = new float[16];
	private VertexShader m_VertexShader;


	/**
	 * Initialize new model.
	 */
	protected ModelBase()
	{
		Matrix.setIdentityM(m_TransformMatrix, 0);
	}


	/**
	 * Allocate direct float buffer for GL.
	 * @param size Number of floats.
	 * @return Float buffer in native order.
	 */
	protected static FloatBuffer createFloatBuffer(int size)
	{
		return ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}


	/**
	 * Get fragment shader.
	 * @return Fragment shader, or null if not set.
	 */
	public FragmentShader getFragmentShader()
	{
		return m_FragmentShader;
	}


	/**
	 * Get opacity.
	 * @return Opacity, between 0 and 1.
	 */
	public float getOpacity()
	{
		return m_Opacity;
	}


	/**
	 * Get opacity mask, whose alpha channel multiplies opacity of model.
	 * @return Opacity mask texture, or null.
	 */
	public Texture getOpacityMask()
	{
		return m_OpacityMask;
	}


	/**
	 * Get buffer of opacity mask texture coordinates, same as texture coordinates by default.
	 * @param context Drawing context.
	 * @return Buffer with 2 floats per vertex.
	 */
	public FloatBuffer getOpacityMaskTexCoordBuffer(DrawingContext context)
	{
		return this.getTexCoordBuffer(context);
	}


	/**
	 * Get GL primitive type to draw vertices with.
	 * @return Primitive type, GLES20.GL_TRIANGLE_STRIP by default.
	 */
	protected int getPrimitiveType()
	{
		return GLES20.GL_TRIANGLE_STRIP;
	}


	/**
	 * Get buffer of texture coordinates, origin at top-left of image.
	 * @param context Drawing context.
	 * @return Buffer with 2 floats per vertex.
	 */
	public abstract FloatBuffer getTexCoordBuffer(DrawingContext context);


	/**
	 * Get transform matrix which is applied to vertices before MVP matrix.
	 * @return 4x4 matrix.
	 */
	public float[] getTransformMatrix()
	{
		if(!m_IsTransformMatrixValid)
		{
			// rotate around rotation center
			float[] center = m_RotationCenter;
			Matrix.setIdentityM(m_TransformMatrix, 0);
			Matrix.translateM(m_TransformMatrix, 0, center[0], center[1], center[2]);
			Matrix.rotateM(m_TransformMatrix, 0, m_RotationZ, 0, 0, 1);
			Matrix.translateM(m_TransformMatrix, 0, -center[0], -center[1], -center[2]);
			m_IsTransformMatrixValid = true;
		}
		return m_TransformMatrix;
	}


	/**
	 * Get buffer of vertex positions.
	 * @param context Drawing context.
	 * @return Buffer with 3 floats per vertex.
	 */
	public abstract FloatBuffer getVertexBuffer(DrawingContext context);


	/**
	 * Get number of vertices to draw.
	 * @return Number of vertices.
	 */
	protected abstract int getVertexCount();


	/**
	 * Get vertex shader, a {@link SimpleVertexShader} is created when first used.
	 * @return Vertex shader.
	 */
	public VertexShader getVertexShader()
	{
		if(m_VertexShader == null)
			m_VertexShader = new SimpleVertexShader();
		return m_VertexShader;
	}


	@Override
	public boolean hasAlphaBlending()
	{
		FragmentShader fragmentShader = m_FragmentShader;
		return (m_Opacity < 1 || m_OpacityMask != null || (fragmentShader != null && fragmentShader.hasAlphaBlending()));
	}


	/**
	 * Check whether model has been released or not.
	 * @return True if released.
	 */
	public final boolean isReleased()
	{
		return m_IsReleased;
	}


	@Override
	protected void onDraw(DrawingContext context)
	{
		// check state
		FragmentShader fragmentShader = m_FragmentShader;
		if(fragmentShader == null || fragmentShader.isReleased() || m_Opacity <= 0)
			return;
		int vertexCount = this.getVertexCount();
		if(vertexCount <= 0)
			return;

		// prepare program
		VertexShader vertexShader = this.getVertexShader();
		if(m_Program != null && m_Program.getFragmentShader() != fragmentShader)
			m_Program = EglObject.release(m_Program);
		if(m_Program == null)
			m_Program = new Program(vertexShader, fragmentShader);
		GLES20.glUseProgram(m_Program.getObjectId());

		// draw
		vertexShader.onPrepare(context, m_Program, this);
		fragmentShader.onPrepare(context, m_Program, this);
		GLES20.glDrawArrays(this.getPrimitiveType(), 0, vertexCount);
		fragmentShader.onComplete(context, m_Program, this);
		vertexShader.onComplete(context, m_Program, this);
	}


	@Override
	protected void onRelease()
	{
		m_IsReleased = true;
		m_Program = EglObject.release(m_Program);
		if(m_ReleaseFragmentShader && m_FragmentShader != null)
			m_FragmentShader.release();
		m_FragmentShader = null;
		m_VertexShader = EglObject.release(m_VertexShader);
		super.onRelease();
	}


	/**
	 * Set fragment shader, the shader is not released with model.
	 * @param shader Fragment shader.
	 * @return This model.
	 */
	public ModelBase setFragmentShader(FragmentShader shader)
	{
		return this.setFragmentShader(shader, false);
	}


	/**
	 * Set fragment shader.
	 * @param shader Fragment shader.
	 * @param releaseWithModel True to release shader when model is released or shader is replaced.
	 * @return This model.
	 */
	public ModelBase setFragmentShader(FragmentShader shader, boolean releaseWithModel)
	{
		this.throwIfNotAccessible();
		if(m_FragmentShader != shader)
		{
			if(m_ReleaseFragmentShader && m_FragmentShader != null)
			{
				m_Program = EglObject.release(m_Program);
				m_FragmentShader.release();
			}
			m_FragmentShader = shader;
		}
		m_ReleaseFragmentShader = (releaseWithModel && shader != null);
		return this;
	}


	/**
	 * Set opacity.
	 * @param opacity Opacity, clamped between 0 and 1.
	 * @return This model.
	 */
	public ModelBase setOpacity(float opacity)
	{
		m_Opacity = Math.max(0, Math.min(1, opacity));
		return this;
	}


	/**
	 * Set opacity mask, whose alpha channel multiplies opacity of model.
	 * @param opacityMask Opacity mask texture, or null.
	 * @return This model.
	 */
	public ModelBase setOpacityMask(Texture opacityMask)
	{
		m_OpacityMask = opacityMask;
		return this;
	}


	/**
	 * Set center of rotation.
	 * @param x X coordinate.
	 * @param y Y coordinate.
	 * @param z Z coordinate.
	 * @return This model.
	 */
	public ModelBase setRotationCenter(float x, float y, float z)
	{
		m_RotationCenter[0] = x;
		m_RotationCenter[1] = y;
		m_RotationCenter[2] = z;
		m_IsTransformMatrixValid = false;
		return this;
	}


	/**
	 * Set rotation around Z axis.
	 * @param degrees Rotation in degrees.
	 * @return This model.
	 */
	public ModelBase setRotationZ(float degrees)
	{
		m_RotationZ = degrees;
		m_IsTransformMatrixValid = false;
		return this;
	}
}
