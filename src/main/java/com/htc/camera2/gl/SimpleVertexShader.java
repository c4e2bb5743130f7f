/*
 * Wraps a fixed GLSL vertex shader that moves each vertex by a model transform and then by the MVP
 * matrix, and passes the texture and opacity-mask coordinates through to the fragment stage.
 * Before a model is drawn, onPrepare binds that model's vertex buffer, matrices and coordinate
 * buffers to the program. Afterwards, onComplete clears the three attribute buffers and then hands
 * over to the base class.
 */
package com.htc.camera2.gl;

import java.nio.FloatBuffer;

/**
 * Simple vertex shader, doesn't accept any custom attributes for each vertex.
 */
public class SimpleVertexShader extends VertexShader {
	
	/**
	 * Initialize SimpleVertexShader instance.
	 */
	public SimpleVertexShader() {
		// The product uMVPMatrix * uTransformMatrix * vPosition applies the model transform to the
		// vertex first and the MVP matrix second.
		super("" +
				"attribute vec4 vPosition;" +
				"uniform mat4 uMVPMatrix;" +
				"uniform mat4 uTransformMatrix;" +
				"attribute vec2 vTexCoord;" +
				"attribute vec2 vOpacityMaskTexCoord;" +
				
				"varying vec2 vSharedTexCoord;" +
				"varying vec2 vSharedOpacityMaskTexCoord;" +
				
				"void main()" +
				"{" +
					"  vSharedTexCoord = vTexCoord;" +
					"  vSharedOpacityMaskTexCoord = vOpacityMaskTexCoord;" +
					"  gl_Position = uMVPMatrix * uTransformMatrix * vPosition;" +
				"}");
	}
	
	
	@Override
	protected void onComplete(DrawingContext context, Program program, ModelBase model) {
		// The attribute buffers are cleared before the base class finishes, so a later draw does
		// not find this model's buffers still set on the program.
		this.setVertexPositionBuffer(program, null);
		this.setTexCoordBuffer(program, null);
		this.setOpacityMaskTexCoordBuffer(program, null);
		
		super.onComplete(context, program, model);
	}


	@Override
	protected void onPrepare(DrawingContext context, Program program, ModelBase model) {
		// The base class prepares first; the bindings below are added after it.
		super.onPrepare(context, program, model);
		
		// Set vertex position buffer
		FloatBuffer vertexBuffer = model.getVertexBuffer(context);
		// With no vertex buffer, the position buffer keeps its earlier value, which onComplete
		// left as null.
		if(vertexBuffer != null) {
			this.setVertexPositionBuffer(program, vertexBuffer);
		}
		
		// Set MVP matrix
		this.setMvpMatrix(program, context.getMvpMatrix());
		
		// Set transform matrix
		this.setTransformMatrix(program, model.getTransformMatrix());
		
		// Set texture coordinate buffer
		FragmentShader fragmentShader = model.getFragmentShader();
		// Texture coordinates are bound only when the model's fragment shader says it samples a
		// texture.
		if(fragmentShader != null && fragmentShader.isTextureCoordinateNeeded()) {
			this.setTexCoordBuffer(program, model.getTexCoordBuffer(context));
		}
		
		// Set opacity mask texture coordinate buffer
		if(model.getOpacityMask() != null) {
			this.setOpacityMaskTexCoordBuffer(program, model.getOpacityMaskTexCoordBuffer(context));
		}
	}
}
