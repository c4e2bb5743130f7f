package com.htc.camera2.gl;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Vertex shader, sets up per-vertex data of a model before drawing.
 */
public class VertexShader extends EglObject
{
	/** Name of vertex position attribute (vec4). */
	public static final String ATTR_POSITION = "vPosition";
	/** Name of texture coordinate attribute (vec2). */
	public static final String ATTR_TEX_COORD = "vTexCoord";
	/** Name of opacity mask texture coordinate attribute (vec2). */
	public static final String ATTR_OPACITY_MASK_TEX_COORD = "vOpacityMaskTexCoord";
	/** Name of MVP matrix uniform (mat4). */
	public static final String UNIFORM_MVP_MATRIX = "uMVPMatrix";
	/** Name of model transform matrix uniform (mat4). */
	public static final String UNIFORM_TRANSFORM_MATRIX = "uTransformMatrix";


	// Private fields
	private final String m_Script;
	private int m_ShaderId;


	/**
	 * Initialize new vertex shader.
	 * @param script Shader script.
	 */
	public VertexShader(String script)
	{
		if(script == null)
			throw new IllegalArgumentException("No shader script");
		m_Script = script;
	}


	@Override
	public int getObjectId()
	{
		this.throwIfNotAccessible();
		if(m_ShaderId == 0)
			m_ShaderId = Program.compileShader(GLES20.GL_VERTEX_SHADER, m_Script);
		return m_ShaderId;
	}


	/**
	 * Called after drawing model.
	 * @param context Drawing context.
	 * @param program Current program.
	 * @param model Drawn model.
	 */
	protected void onComplete(DrawingContext context, Program program, ModelBase model)
	{}


	@Override
	protected void onEglContextDestroyed()
	{
		m_ShaderId = 0;
		super.onEglContextDestroyed();
	}


	/**
	 * Called before drawing model.
	 * @param context Drawing context.
	 * @param program Current program.
	 * @param model Model to draw.
	 */
	protected void onPrepare(DrawingContext context, Program program, ModelBase model)
	{}


	@Override
	protected void onRelease()
	{
		if(m_ShaderId != 0)
		{
			GLES20.glDeleteShader(m_ShaderId);
			m_ShaderId = 0;
		}
		super.onRelease();
	}


	// Bind buffer to vertex attribute, or disable attribute if buffer is null.
	private static void setAttributeBuffer(Program program, String name, int size, FloatBuffer buffer)
	{
		int location = program.getAttributeLocation(name);
		if(location < 0)
			return;
		if(buffer != null)
		{
			buffer.position(0);
			GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, 0, buffer);
			GLES20.glEnableVertexAttribArray(location);
		}
		else
			GLES20.glDisableVertexAttribArray(location);
	}


	/**
	 * Set MVP matrix.
	 * @param program Current program.
	 * @param matrix 4x4 matrix.
	 */
	protected final void setMvpMatrix(Program program, float[] matrix)
	{
		int location = program.getUniformLocation(UNIFORM_MVP_MATRIX);
		if(location >= 0)
			GLES20.glUniformMatrix4fv(location, 1, false, matrix, 0);
	}


	/**
	 * Set buffer of opacity mask texture coordinates.
	 * @param program Current program.
	 * @param buffer Buffer (2 floats per vertex), or null to unbind.
	 */
	protected final void setOpacityMaskTexCoordBuffer(Program program, FloatBuffer buffer)
	{
		setAttributeBuffer(program, ATTR_OPACITY_MASK_TEX_COORD, 2, buffer);
	}


	/**
	 * Set buffer of texture coordinates.
	 * @param program Current program.
	 * @param buffer Buffer (2 floats per vertex), or null to unbind.
	 */
	protected final void setTexCoordBuffer(Program program, FloatBuffer buffer)
	{
		setAttributeBuffer(program, ATTR_TEX_COORD, 2, buffer);
	}


	/**
	 * Set model transform matrix.
	 * @param program Current program.
	 * @param matrix 4x4 matrix.
	 */
	protected final void setTransformMatrix(Program program, float[] matrix)
	{
		int location = program.getUniformLocation(UNIFORM_TRANSFORM_MATRIX);
		if(location >= 0)
			GLES20.glUniformMatrix4fv(location, 1, false, matrix, 0);
	}


	/**
	 * Set buffer of vertex positions.
	 * @param program Current program.
	 * @param buffer Buffer (3 floats per vertex), or null to unbind.
	 */
	protected final void setVertexPositionBuffer(Program program, FloatBuffer buffer)
	{
		setAttributeBuffer(program, ATTR_POSITION, 3, buffer);
	}
}
