package com.htc.camera2.gl;

import android.graphics.Color;
import android.opengl.GLES20;

/**
 * Fragment shader which fills model with single color.
 */
public class ColorFragmentShader extends FragmentShader
{
	// Constants
	private static final String SCRIPT =
			"precision mediump float;" +
			"uniform vec4 uColor;" +
			SCRIPT_OPACITY_FUNCTION +
			"void main()" +
			"{" +
			"  gl_FragColor = applyOpacity(uColor);" +
			"}";


	// Private fields
	private volatile int m_Color;


	/**
	 * Initialize shader with opaque black.
	 */
	public ColorFragmentShader()
	{
		this(Color.BLACK);
	}


	/**
	 * Initialize shader with given color.
	 * @param color ARGB color.
	 */
	public ColorFragmentShader(int color)
	{
		super(SCRIPT);
		m_Color = color;
	}


	/**
	 * Get color.
	 * @return ARGB color.
	 */
	public int getColor()
	{
		return m_Color;
	}


	@Override
	public boolean hasAlphaBlending()
	{
		return (Color.alpha(m_Color) < 255);
	}


	@Override
	protected void onPrepare(DrawingContext context, Program program, ModelBase model)
	{
		super.onPrepare(context, program, model);
		int location = program.getUniformLocation("uColor");
		if(location >= 0)
		{
			int color = m_Color;
			GLES20.glUniform4f(location, Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f);
		}
	}


	/**
	 * Set color.
	 * @param color ARGB color.
	 * @return This shader.
	 */
	public ColorFragmentShader setColor(int color)
	{
		m_Color = color;
		return this;
	}
}
