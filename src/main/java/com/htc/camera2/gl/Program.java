package com.htc.camera2.gl;

import android.opengl.GLES20;

import java.util.HashMap;

/**
 * GL program which links a vertex shader and a fragment shader.
 */
public class Program extends EglObject
{
	// Private fields
	private final HashMap<String, Integer> m_AttributeLocations = new HashMap<>();
	private final FragmentShader m_FragmentShader;
	private int m_ProgramId;
	private final HashMap<String, Integer> m_UniformLocations = new HashMap<>();
	private final VertexShader m_VertexShader;


	/**
	 * Initialize new program.
	 * @param vertexShader Vertex shader.
	 * @param fragmentShader Fragment shader.
	 */
	public Program(VertexShader vertexShader, FragmentShader fragmentShader)
	{
		if(vertexShader == null || fragmentShader == null)
			throw new IllegalArgumentException("No shader");
		m_VertexShader = vertexShader;
		m_FragmentShader = fragmentShader;
	}


	/**
	 * Compile shader script.
	 * @param type Shader type, GLES20.GL_VERTEX_SHADER or GLES20.GL_FRAGMENT_SHADER.
	 * @param script Shader script.
	 * @return Shader ID.
	 */
	static int compileShader(int type, String script)
	{
		int shader = GLES20.glCreateShader(type);
		if(shader == 0)
			throw new RuntimeException("Fail to create shader, error : " + GLES20.glGetError());
		GLES20.glShaderSource(shader, script);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if(status[0] == 0)
		{
			String log = GLES20.glGetShaderInfoLog(shader);
			GLES20.glDeleteShader(shader);
			throw new RuntimeException("Fail to compile shader : " + log);
		}
		return shader;
	}


	/**
	 * Get location of vertex attribute.
	 * @param name Attribute name.
	 * @return Location, or -1 if attribute is not used by program.
	 */
	public int getAttributeLocation(String name)
	{
		Integer location = m_AttributeLocations.get(name);
		if(location == null)
		{
			location = GLES20.glGetAttribLocation(this.getObjectId(), name);
			m_AttributeLocations.put(name, location);
		}
		return location;
	}


	/**
	 * Get fragment shader.
	 * @return Fragment shader.
	 */
	public final FragmentShader getFragmentShader()
	{
		return m_FragmentShader;
	}


	@Override
	public int getObjectId()
	{
		this.throwIfNotAccessible();
		if(m_ProgramId == 0)
		{
			int program = GLES20.glCreateProgram();
			if(program == 0)
				throw new RuntimeException("Fail to create program, error : " + GLES20.glGetError());
			GLES20.glAttachShader(program, m_VertexShader.getObjectId());
			GLES20.glAttachShader(program, m_FragmentShader.getObjectId());
			GLES20.glLinkProgram(program);
			int[] status = new int[1];
			GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
			if(status[0] == 0)
			{
				String log = GLES20.glGetProgramInfoLog(program);
				GLES20.glDeleteProgram(program);
				throw new RuntimeException("Fail to link program : " + log);
			}
			m_ProgramId = program;
		}
		return m_ProgramId;
	}


	/**
	 * Get location of uniform variable.
	 * @param name Uniform name.
	 * @return Location, or -1 if uniform is not used by program.
	 */
	public int getUniformLocation(String name)
	{
		Integer location = m_UniformLocations.get(name);
		if(location == null)
		{
			location = GLES20.glGetUniformLocation(this.getObjectId(), name);
			m_UniformLocations.put(name, location);
		}
		return location;
	}


	/**
	 * Get vertex shader.
	 * @return Vertex shader.
	 */
	public final VertexShader getVertexShader()
	{
		return m_VertexShader;
	}


	@Override
	protected void onEglContextDestroyed()
	{
		// Program has gone with EGL context
		m_ProgramId = 0;
		m_AttributeLocations.clear();
		m_UniformLocations.clear();
		super.onEglContextDestroyed();
	}


	@Override
	protected void onRelease()
	{
		if(m_ProgramId != 0)
		{
			GLES20.glDeleteProgram(m_ProgramId);
			m_ProgramId = 0;
		}
		super.onRelease();
	}
}
