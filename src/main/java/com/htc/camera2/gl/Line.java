/*
 * Draws a vertex buffer as GL_LINES with a GL program that is created lazily from the default
 * vertex shader and either the stroke brush's fragment shader or the default black one. onDraw
 * binds position and optional texture coordinates, sets the MVP uniform and brush state, draws,
 * then disables attributes and ends the brush fragment.
 */
package com.htc.camera2.gl;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * Line object.
 */
public abstract class Line extends Geometry{
	
	
	// Private fields
	private Brush m_Stroke;
	/**
	 * Width passed to glLineWidth; zero or less suppresses drawing.
	 */
	private float m_Thickness;
	
	
	// Constructor
	protected Line(){
	}
	
	
	// Constructor with stroke and thickness
	protected Line(Brush stroke, float thickness){
		this.m_Stroke = stroke;
		this.m_Thickness = thickness;
	}
	
	
	// Get fragment shader
	final protected int getFragmentShader(){
		// A null stroke, or a brush whose shader ID is 0, falls back to the default fragment
		// shader, which outputs opaque black.
		if(this.m_Stroke != null){
			int shader = this.m_Stroke.getFragmentShader();
			if(shader != 0){
				return shader;
			}
		}
		return this.getDefaultFragmentShader();
	}
	
	
	// Get vertex shader
	final protected int getVertexShader(){
		return this.getDefaultVertexShader();
	}
	
	
	// Called when drawing
	@Override
	protected void onDraw(float[] mvpMatrix){
		
		// check drawable
		FloatBuffer vertexBuffer = this.getVertexBuffer();
		int vertexCount = this.getVertexCount();
		// GL_LINES uses two vertices per segment, so zero or one vertex draws nothing; three
		// vertices draw one segment and the third is ignored.
		if(vertexBuffer == null || vertexCount <= 1 || this.m_Thickness <= 0){
			return;
		}
		
		// select program
		int glProgram = this.getGLProgram();
		GLES20.glUseProgram(glProgram);
		
		// create texture coordinates buffer
		FloatBuffer textureCoordBuffer = this.m_Stroke != null
				? this.m_Stroke.prepareTextureCoordinatesBuffer(vertexCount)
				: null;

		// get position handle
		int posHandle = GLES20.glGetAttribLocation(glProgram, "vPosition");
		
		// The texture coordinate attribute is only looked up and enabled when the stroke supplies
		// a buffer, so the same condition guards its pointer setup and its disable.
		int texCoordHandle = 0;
		GLES20.glEnableVertexAttribArray(posHandle);
		if(textureCoordBuffer != null)
		{
			texCoordHandle = GLES20.glGetAttribLocation(glProgram, "vTexCoord");
			GLES20.glEnableVertexAttribArray(texCoordHandle);
		}
		
		// set position
		GLES20.glVertexAttribPointer(posHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
		
		// set texture coordinates
		if(textureCoordBuffer != null){
			// Two floats per vertex, matching vTexCoord in the default vertex shader.
			GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, textureCoordBuffer);
		}
		
		// set MVP matrix
		int mvpHandle = GLES20.glGetUniformLocation(glProgram, "uMVPMatrix");
		GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
		
		// prepare to draw fragment
		if(this.m_Stroke != null)
		{
			this.m_Stroke.beginDrawFragment(glProgram, mvpMatrix);
		}
		
		// draw lines
		if(this.isDepthTestEnabled()) 
		{
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		} 
		else 
		{
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		}
		GLES20.glLineWidth(this.m_Thickness);
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		GLES20.glDrawArrays(GLES20.GL_LINES, 0, vertexCount);
		
		// unbind
		GLES20.glDisableVertexAttribArray(posHandle);
		if(textureCoordBuffer != null){
			GLES20.glDisableVertexAttribArray(texCoordHandle);
		}
		
		if(this.m_Stroke != null)
		{
			this.m_Stroke.endDrawFragment(glProgram);
		}
	}
	
	
	// Called when GL program created
	@Override
	protected void onGLProgramCreated(int glProgram){
		// Called once, from getGLProgram, when the program is first created; both shaders must be
		// attached before linking.
		GLES20.glAttachShader(glProgram, this.getVertexShader());
		GLES20.glAttachShader(glProgram, this.getFragmentShader());
		GLES20.glLinkProgram(glProgram);
	}
}
