package com.htc.camera2.gl;

import android.opengl.GLES20;

/**
 * Fragment shader, decides colors of a model while drawing.
 * Scripts declare the shared uniforms and varying below and apply {@link #SCRIPT_OPACITY_FUNCTION} to their output color.
 */
public abstract class FragmentShader extends EglObject
{
	/** Name of opacity uniform (float). */
	public static final String UNIFORM_OPACITY = "uOpacity";
	/** Name of opacity mask sampler uniform (sampler2D). */
	public static final String UNIFORM_OPACITY_MASK = "uOpacityMask";
	/** Name of uniform telling whether opacity mask is used (bool). */
	public static final String UNIFORM_HAS_OPACITY_MASK = "uHasOpacityMask";
	/** Texture unit of opacity mask. */
	protected static final int OPACITY_MASK_TEXTURE_UNIT = 1;
	/**
	 * Script declaring opacity uniforms and function "applyOpacity(vec4)" which returns color with model opacity and opacity mask applied.
	 */
	protected static final String SCRIPT_OPACITY_FUNCTION =
			"uniform float uOpacity;" +
			"uniform sampler2D uOpacityMask;" +
			"uniform bool uHasOpacityMask;" +
			"varying vec2 vSharedOpacityMaskTexCoord;" +
			"vec4 applyOpacity(vec4 color)" +
			"{" +
			"  float alpha = color.a * uOpacity;" +
			"  if(uHasOpacityMask)" +
			"    alpha *= texture2D(uOpacityMask, vSharedOpacityMaskTexCoord).a;" +
			"  return vec4(color.rgb, alpha);" +
			"}";


	// Private fields
	private boolean m_IsReleased;
	private final String m_Script;
	private int m_ShaderId;


	/**
	 * Initialize new fragment shader.
	 * @param script Shader script.
	 */
	protected FragmentShader(String script)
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
			m_ShaderId = Program.compileShader(GLES20.GL_FRAGMENT_SHADER, m_Script);
		return m_ShaderId;
	}


	/**
	 * Check whether colors produced by this shader need alpha blending or not.
	 * @return True if alpha blending is needed.
	 */
	public boolean hasAlphaBlending()
	{
		return false;
	}


	// Check whether shader has been released.
	final boolean isReleased()
	{
		return m_IsReleased;
	}


	/**
	 * Check whether this shader samples texture by texture coordinates of model or not.
	 * @return True if texture coordinates are needed.
	 */
	public boolean isTextureCoordinateNeeded()
	{
		return false;
	}


	/**
	 * Called after drawing model.
	 * @param context Drawing context.
	 * @param program Current program.
	 * @param model Drawn model.
	 */
	protected void onComplete(DrawingContext context, Program program, ModelBase model)
	{
		if(model.getOpacityMask() != null)
		{
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + OPACITY_MASK_TEXTURE_UNIT);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		}
	}


	@Override
	protected void onEglContextDestroyed()
	{
		m_ShaderId = 0;
		super.onEglContextDestroyed();
	}


	/**
	 * Called before drawing model, sets opacity and opacity mask of model.
	 * @param context Drawing context.
	 * @param program Current program.
	 * @param model Model to draw.
	 */
	protected void onPrepare(DrawingContext context, Program program, ModelBase model)
	{
		int location = program.getUniformLocation(UNIFORM_OPACITY);
		if(location >= 0)
			GLES20.glUniform1f(location, model.getOpacity());
		Texture opacityMask = model.getOpacityMask();
		location = program.getUniformLocation(UNIFORM_HAS_OPACITY_MASK);
		if(location >= 0)
			GLES20.glUniform1i(location, (opacityMask != null ? 1 : 0));
		// Mask sampler always uses its own unit, so it never shares one with the sampler of another type
		location = program.getUniformLocation(UNIFORM_OPACITY_MASK);
		if(location >= 0)
			GLES20.glUniform1i(location, OPACITY_MASK_TEXTURE_UNIT);
		if(opacityMask != null)
		{
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + OPACITY_MASK_TEXTURE_UNIT);
			GLES20.glBindTexture(opacityMask.getTarget(), opacityMask.getObjectId());
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		}
	}


	@Override
	protected void onRelease()
	{
		m_IsReleased = true;
		if(m_ShaderId != 0)
		{
			GLES20.glDeleteShader(m_ShaderId);
			m_ShaderId = 0;
		}
		super.onRelease();
	}
}
