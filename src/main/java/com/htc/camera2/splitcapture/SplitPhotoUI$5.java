/*
 * Passes preview renderer callbacks on to the owner. Initialize, deinitialize, render and
 * post-render each call the matching owner method, and the two render calls pass both the drawing
 * context and the params unchanged.
 */
package com.htc.camera2.splitcapture;

import com.htc.camera2.gl.DrawingContext;
import com.htc.camera2.ui.IOpenGLViewfinder$PreviewRenderingParams;

class SplitPhotoUI$5 implements com.htc.camera2.ui.c {

	/**
	 * The rendering params are not passed on at deinitialization.
	 */
	public void onDeinitialize(IOpenGLViewfinder$PreviewRenderingParams previewrenderingparams) {
		owner.onDeinitializePreviewRenderer();
	}

	/**
	 * EGL context creation, EGL context destruction and pre-render are ignored, and none of them
	 * reach the owner.
	 */
	public void onEglContextCreated(IOpenGLViewfinder$PreviewRenderingParams previewrenderingparams) {
	}

	public void onEglContextDestroyed(IOpenGLViewfinder$PreviewRenderingParams previewrenderingparams) {
	}

	public void onPostRender(DrawingContext drawingcontext, IOpenGLViewfinder$PreviewRenderingParams previewrenderingparams) {
		owner.onDrawPostPreviewRenderer(drawingcontext, previewrenderingparams);
	}

	public void onPreRender(DrawingContext drawingcontext, IOpenGLViewfinder$PreviewRenderingParams previewrenderingparams) {
	}

	public void onRender(DrawingContext drawingcontext, IOpenGLViewfinder$PreviewRenderingParams previewrenderingparams) {
		owner.onDrawPreviewRenderer(drawingcontext, previewrenderingparams);
	}

	final SplitPhotoUI owner;

	SplitPhotoUI$5(SplitPhotoUI splitphotoui) {
		owner = splitphotoui;
	}

	public void onInitialize(IOpenGLViewfinder$PreviewRenderingParams previewrenderingparams) {
		owner.onInitializePreviewRenderer(previewrenderingparams);
	}
}
