package com.htc.camera2.gl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * Fragment shader which paints model with a texture.
 * Texture coordinates of model have their origin at top-left of the image.
 */
public class TextureFragmentShader extends FragmentShader
{
	// Constants
	private static final String SCRIPT_BODY =
			"uniform mat4 uTexMatrix;" +
			"varying vec2 vSharedTexCoord;" +
			SCRIPT_OPACITY_FUNCTION +
			"void main()" +
			"{" +
			"  vec2 texCoord = (uTexMatrix * vec4(vSharedTexCoord, 0.0, 1.0)).xy;" +
			"  gl_FragColor = applyOpacity(texture2D(uTexture, texCoord));" +
			"}";
	private static final String SCRIPT_2D =
			"precision mediump float;" +
			"uniform sampler2D uTexture;" +
			SCRIPT_BODY;
	private static final String SCRIPT_EXTERNAL_OES =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;" +
			"uniform samplerExternalOES uTexture;" +
			SCRIPT_BODY;
	// Maps (u, v) with origin at top-left to (u, 1 - v) with origin at bottom-left
	private static final float[] FLIP_Y_MATRIX = new float[] {
		1, 0, 0, 0,
		0, -1, 0, 0,
		0, 0, 1, 0,
		0, 1, 0, 1,
	};


	// Private fields
	private final boolean m_ReleaseTexture;
	private final Texture m_Texture;
	private final float[] m_TexMatrix = new float[16];
	private final float[] m_TempMatrix = new float[16];


	/**
	 * Initialize shader for given texture.
	 * @param texture Texture.
	 */
	public TextureFragmentShader(Texture texture)
	{
		this(texture, false);
	}


	/**
	 * Initialize shader for given texture.
	 * @param texture Texture.
	 * @param releaseTexture True to release texture when releasing this shader.
	 */
	public TextureFragmentShader(Texture texture, boolean releaseTexture)
	{
		super(selectScript(texture));
		m_Texture = texture;
		m_ReleaseTexture = releaseTexture;
		Matrix.setIdentityM(m_TexMatrix, 0);
	}


	/**
	 * Get texture.
	 * @return Texture.
	 */
	public final Texture getTexture()
	{
		return m_Texture;
	}


	@Override
	public boolean hasAlphaBlending()
	{
		if(m_Texture instanceof Texture2D)
		{
			switch(((Texture2D)m_Texture).getFormat())
			{
				case RGBA_8888:
				case RGBA_4444:
					return true;
				default:
					return false;
			}
		}
		return false;
	}


	@Override
	public boolean isTextureCoordinateNeeded()
	{
		return true;
	}


	@Override
	protected void onComplete(DrawingContext context, Program program, ModelBase model)
	{
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(m_Texture.getTarget(), 0);
		super.onComplete(context, program, model);
	}


	@Override
	protected void onPrepare(DrawingContext context, Program program, ModelBase model)
	{
		super.onPrepare(context, program, model);

		// bind texture
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(m_Texture.getTarget(), m_Texture.getObjectId());
		int location = program.getUniformLocation("uTexture");
		if(location >= 0)
			GLES20.glUniform1i(location, 0);

		// set texture transform
		if(m_Texture instanceof ExternalOESTexture)
		{
			((ExternalOESTexture)m_Texture).getTransformMatrix(m_TempMatrix);
			Matrix.multiplyMM(m_TexMatrix, 0, m_TempMatrix, 0, FLIP_Y_MATRIX, 0);
		}
		location = program.getUniformLocation("uTexMatrix");
		if(location >= 0)
			GLES20.glUniformMatrix4fv(location, 1, false, m_TexMatrix, 0);
	}


	@Override
	protected void onRelease()
	{
		if(m_ReleaseTexture)
			m_Texture.release();
		super.onRelease();
	}


	// Select shader script by texture target.
	private static String selectScript(Texture texture)
	{
		if(texture == null)
			throw new IllegalArgumentException("No texture");
		if(texture.getTarget() == GLES11Ext.GL_TEXTURE_EXTERNAL_OES)
			return SCRIPT_EXTERNAL_OES;
		return SCRIPT_2D;
	}
}
