package com.htc.camera2.gl;

import android.opengl.GLES20;

/**
 * Connected straight line segments through the vertices of the model.
 */
public class PolyStraightLine extends Model
{
	/**
	 * Initialize new poly-line.
	 * @param vertexCount Number of vertices.
	 */
	public PolyStraightLine(int vertexCount)
	{
		super(vertexCount);
	}


	@Override
	protected int getPrimitiveType()
	{
		return GLES20.GL_LINE_STRIP;
	}
}
