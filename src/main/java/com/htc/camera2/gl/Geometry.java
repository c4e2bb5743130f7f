package com.htc.camera2.gl;

import android.opengl.GLES20;

import com.htc.camera2.LOG;

import java.nio.FloatBuffer;

/**
 * Geometry based object.
 */
public abstract class Geometry extends VisualObject{
	
	
	// Private fields
	private int m_DefaultFragmentShader;
	private int m_DefaultVertexShader;
	private int m_GLProgram;
	private boolean m_IsDepthTestEnabled;
	private FloatBuffer m_VertexBuffer;
	private int m_VertexCount;
	

	// Get default fragment shader
	final protected int getDefaultFragmentShader(){
		// The handle is cached; 0 means not yet created, so a failed glCreateShader is tried again
		// on the next call.
		if(this.m_DefaultFragmentShader == 0){
			int fragmentShader;
			fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
			// The default fragment shader paints every fragment opaque black.
			String shaderCode = 
					  "precision mediump float;" + 
					  "void main()" + 
					  "{" + 
					  "  gl_FragColor = vec4 ( 0, 0, 0, 1);" 	   +
					  "}";
			GLES20.glShaderSource(fragmentShader, shaderCode);
			GLES20.glCompileShader(fragmentShader);
			this.m_DefaultFragmentShader = fragmentShader;
		}
		return this.m_DefaultFragmentShader;
	}
	
	
	// Get default vertex shader
	final protected int getDefaultVertexShader(){
		if(this.m_DefaultVertexShader == 0){
			int vertexShader;
			vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
			// Positions are transformed by uMVPMatrix and vTexCoord is passed on as
			// vSharedTexCoord. Line.onDraw looks up these names, so they must stay in sync.
			String shaderCode = 
					  "attribute vec4 vPosition;" + 
					  "uniform mat4 uMVPMatrix;" +
					  "attribute vec2 vTexCoord;" +
					  "varying vec2 vSharedTexCoord;" + 
					  "void main()" + 
					  "{" + 
					  "  vSharedTexCoord = vTexCoord;" +
					  "  gl_Position = uMVPMatrix * vPosition;" +
					  "}";
			GLES20.glShaderSource(vertexShader, shaderCode);
			GLES20.glCompileShader(vertexShader);
			this.m_DefaultVertexShader = vertexShader;
		}
		return this.m_DefaultVertexShader;
	}
	
	
	/**
	 * Get GL program.
	 * @return Current GL program.
	 */
	final protected int getGLProgram(){
		// The program may only be created and used on the owning thread.
		this.threadAccessCheck();
		// The program is created once and onGLProgramCreated attaches and links its shaders. On
		// failure 0 is logged and returned, and creation is tried again on the next call.
		if(this.m_GLProgram == 0){
			this.m_GLProgram = GLES20.glCreateProgram();
			if(this.m_GLProgram != 0){
				this.onGLProgramCreated(this.m_GLProgram);
			}else{
				LOG.E(TAG, "getGLProgram() - Fail to create OpenGL program");
			}
		}
		return this.m_GLProgram;
	}
	
	
	/**
	 * Get vertex buffer.
	 * @return Vertex buffer.
	 */
	final protected FloatBuffer getVertexBuffer(){
		return this.m_VertexBuffer;
	}
	
	
	/**
	 * Get vertex count.
	 * @return Vertex count.
	 */
	final protected int getVertexCount(){
		return this.m_VertexCount;
	}
	
	
	/**
	 * Get whether depth test is enabled or not.
	 * @return True if depth test is enable, otherwise false
	 */
	final public boolean isDepthTestEnabled(){
		return this.m_IsDepthTestEnabled;
	}
	
	
	/**
	 * Called after GL program created.
	 * @param glProgram Current GL program
	 */
	protected void onGLProgramCreated(int glProgram){}
}
