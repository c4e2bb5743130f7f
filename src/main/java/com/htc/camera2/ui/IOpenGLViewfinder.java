package com.htc.camera2.ui;

import android.graphics.Rect;
import android.view.Surface;

import com.htc.camera2.CloseableHandle;
import com.htc.camera2.Handle;
import com.htc.camera2.base.EventArgs;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.gl.DrawingContext;
import com.htc.camera2.gl.ExternalOESTexture;
import com.htc.camera2.gl.FragmentShader;
import com.htc.camera2.gl.Rectangle;
import com.htc.camera2.gl.Texture;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.rotate.UIRotation;

import java.util.ArrayDeque;

/**
 * Provide OpenGL interface of viewfinder for camera activity.
 */
public interface IOpenGLViewfinder extends ISurfaceHolderViewfinder {
	/**
	 * Write-Only property to Force rendering camera preview to original viewfinder. (Including default preview surface and all registered preview surfaces)<br/>
	 * Could be called from any thread.<br/><br/>
	 * Type: Boolean<br/>
	 * Changed Event: EVENT_PROPERTY_CHANGED
	 */
	public static final PropertyKey<Boolean> PROPERTY_IS_3D_PREVIEW_RENDERING = new PropertyKey<>("Is3DPreviewRendering", Boolean.class, IOpenGLViewfinder.class, false);
    /**
     * Preview rectangle texture.<br/>
     * Type: ExternalOESTexture<br/>
     * Changed Event: EVENT_PROPERTY_CHANGED
     */
    public static final PropertyKey<ExternalOESTexture> PROPERTY_PREVIEW_TEXTURE = new PropertyKey<>("PreviewTexture", ExternalOESTexture.class, IOpenGLViewfinder.class, 2, null);
	/**
	 * Raised when first preview frame is received after connected to preview source.<br/>
	 * Type: EventArgs<br/>
	 */
	public static final EventKey<EventArgs> EVENT_FIRST_PREVIEW_FRAME_RECEIVED = new EventKey<>("FirstPreviewFrameReceived", EventArgs.class, IOpenGLViewfinder.class);

	/**
	 * Add preview bounds calculator.
	 * @param calculator Preview bounds calculator to add.
	 * @param priority Execution priority.
	 * @return Handle for removing preview bounds calculator.
	 */
	CloseableHandle addPreviewBoundsCalculator(PreviewBoundsCalculator calculator, int priority);

	/**
	 * Add preview renderer.
	 * @param previewRenderer Preview renderer to add.
	 * @param previewSource Preview source that preview renderer will be applied to.
	 * @param priority Execution priority. (0 = Lowest)
	 * @return Handle for removing preview renderer.
	 */
	CloseableHandle addPreviewRenderer(PreviewRenderer previewRenderer, int previewSource, int priority);

	/**
	 * Add preview surface.
	 * @param previewSurface Preview surface.
	 * @param surfaceWidth Surface width.
	 * @param surfaceHeight Surface height.
	 * @param previewSource Preview source that will be rendered to preview surface.
	 * @return Handle for removing preview surface.
	 */
	public CloseableHandle addPreviewSurface(Surface previewSurface, int surfaceWidth, int surfaceHeight, int previewSource);

	/**
	 * Prevent preview rendering until handle being closed.
	 * @param previewSource Preview source.
	 * @return Handle for enabling preview rendering.
	 */
	CloseableHandle disablePreviewRendering(int previewSource);

	/**
	 * Force 3D preview rendering representation in next 3D preview session in order to acquire complete 3D preview effect.<br/>
	 * @param previewSource Preview source.
	 * @return Handle for disable 3D preview rendering.
	 */
	CloseableHandle force3DPreviewRendering(int previewSource);

	/**
	 * Invalidate preview bounds.
	 */
	void invalidatePreviewBounds();

	/**
	 * Queue rendering-thread operation event.
	 * @param operation Rendering-thread operation.
	 */
	void queueRenderingEvent(Runnable operation);

	/**
	 * Set portion of preview source is render to original viewfinder.<br/>
     * Once the portion of certain preview source is set, the portion of all other preview sources is also update.<br/>
     * Ex: Source1 = (0, 0, 0.5, 0.5); Source2 = (0.25, 0.25, 0.75, 0.75); Source3 = (0.5, 0.5, 1, 1);<br/>
     * It indicates for 1/4 horizontal area of viewfinder displays horizontal area starts from 1/4 till 1/2 of source 2. And so on.
     * @param previewSource Preview source to locate (Could only be existing preview source).
     * @param sourceLeft Left coordination to locate (in range of 0.0-1.0).
     * @param sourceTop Top coordination to locate (in range of 0.0-1.0).
     * @param sourceRight Right coordination to locate (in range of 0.0-1.0).
     * @param sourceBottom Bottom coordination to locate (in range of 0.0-1.0).
	 * @param priority Priority of source rect (0 = Lowest; >1 = Higher Priority).
	 * @return Handle for canceling status of preview source locate.
	 */
	public CloseableHandle setPreviewSourceRect(Handle previewSource, float sourceLeft, float sourceTop, float sourceRight, float sourceBottom, int priority);

	/**
	 * Interface to calculate preview bounds.
	 */
	interface PreviewBoundsCalculator {
		/**
		 * Called to calculate preview bounds.
		 * @param params Calculation parameters list.
		 * @param bounds Output preview bounds.
		 * @return True if calculation successful, False otherwise.
		 */
		boolean onCalculatePreviewBounds(PreviewBoundsCalculationParams params, Rect bounds);
	}

	/**
	 * Parameters for preview bounds calculation, pooled to reduce GC effect.
	 */
	class PreviewBoundsCalculationParams
	{
		/**
		 * Obtain PreviewBoundsCalculationParams instance.
		 * @param isDefaultPreviewSurface Whether calculation is for default preview surface.
		 * @param containerSize Size of render container.
		 * @param previewSize Size of preview content.
		 * @param rotation UI rotation. (Rotation of 'containerSize' and 'previewSize')
		 * @return PreviewBoundsCalculationParams instance.
		 */
		public static PreviewBoundsCalculationParams obtain(boolean isDefaultPreviewSurface, Size containerSize, Size previewSize, UIRotation rotation)
		{
			// get cached instance
			PreviewBoundsCalculationParams params = null;
			// ArrayDeque is not thread-safe, so every pool access locks the queue itself, and
			// obtain and recycle can run on different threads. The lock covers only the poll.
			// Setup below runs unlocked on an instance no other caller holds.
			synchronized (m_InstanceQueue)
			{
				// pollLast takes the most recently recycled instance. It returns null rather than
				// throwing when the pool is empty.
				params = m_InstanceQueue.pollLast();
			}
			// When the pool is empty, a fresh instance is allocated. It joins the pool only once
			// it is recycled.
			if (params == null)
				params = new PreviewBoundsCalculationParams();

			// setup parameters
			params.isDefaultPreviewSurface = isDefaultPreviewSurface;
			// The sizes are kept by reference, not copied, so the caller must not change them
			// while a calculator uses these params. Every field is overwritten here, so values
			// left by a previous user never leak through.
			params.containerSize = containerSize;
			params.previewSize = previewSize;
			params.rotation = rotation;

			// complete
			return params;
		}

		// Private fields
		private static final ArrayDeque<PreviewBoundsCalculationParams> m_InstanceQueue = new ArrayDeque<>(4);

		/**
		 * Size of container.
		 */
		public Size containerSize;

		/**
		 * Whether calculation is for default preview surface.
		 */
		public boolean isDefaultPreviewSurface;

		/**
		 * Size of preview content.
		 */
		public Size previewSize;

		/**
		 * Rotation of 'containerSize' and 'previewSize'.
		 */
		public UIRotation rotation;

		/**
		 * Initialize PreviewBoundsCalculationParams instance.
		 */
		private PreviewBoundsCalculationParams()
		{
		}

		/**
		 * Return instance to global pool after used.
		 */
		public final void recycle()
		{
			// release resources
			this.containerSize = null;
			// Only the Size references are cleared, so the pool does not keep them reachable.
			// Rotation and isDefaultPreviewSurface stay stale until the next obtain overwrites
			// them. Do not touch the instance after recycle, because obtain may already have
			// handed it to another caller.
			this.previewSize = null;

			// return to pool
			synchronized (m_InstanceQueue)
			{
				// The pool holds at most 4 instances, matching the deque's initial capacity. Extra
				// instances are left for garbage collection instead of growing the pool. For
				// example, with 4 already pooled, a fifth recycle leaves the pool at 4.
				if (m_InstanceQueue.size() < 4)
					m_InstanceQueue.addLast(this);
			}
		}
	}

	/**
	 * Related rendering parameters for preview renderer.
	 */
	class PreviewRenderingParams {
        /**
         * Set to false to skip default drawing of preview texture.
         */
        public boolean drawPreview = true;
        /**
         * Whether current rendering is for default preview surface.
         */
        public boolean isDefaultSurface;
        /**
         * Current 4x4 model-view-projection matrix.
         */
        public float[] mvpMatrix;
        /**
         * Current preview rectangle.
         */
        public Rect previewBounds;
        /**
         * Preview rectangle.
         */
        public Rectangle previewRectangle;
        /**
         * Current preview shader.
         */
        public FragmentShader previewShader;
        /**
         * Camera preview size.
         */
        public Size previewSize;
        /**
         * Current preview texture.
         */
        public Texture previewTexture;
        /**
         * Size of current surface.
         */
        public Size surfaceSize;
	}

	/**
	 * Interface for rendering preview.
	 */
	interface PreviewRenderer {
		/**
		 * Called while renderer initialization.
		 * @param params Preview rendering parameters.
		 */
		void onInitialize(PreviewRenderingParams params);

		/**
		 * Called while renderer deinitialization.
		 * @param params Preview rendering parameters.
		 */
		void onDeinitialize(PreviewRenderingParams params);

		/**
		 * Called for rendering.
		 * @param drawingContext Current drawing context.
		 * @param params Current preview rendering parameters.
		 */
		void onRender(DrawingContext drawingContext, PreviewRenderingParams params);

		/**
		 * Called before preview rendering.
		 * @param drawingContext Current drawing context.
		 * @param params Current preview rendering parameters.
		 */
		void onPreRender(DrawingContext drawingContext, PreviewRenderingParams params);

		/**
		 * Called after preview rendering.
		 * @param drawingContext Current drawing context.
		 * @param params Current preview rendering parameters.
		 */
		void onPostRender(DrawingContext drawingContext, PreviewRenderingParams params);

		/**
		 * Called for creating all resources when EGL context created.
		 * @param params Preview rendering parameters.
		 */
		void onEglContextCreated(PreviewRenderingParams params);

		/**
		 * Called for releasing all resources when EGL context destroyed.
		 * @param params Preview rendering parameters.
		 */
		void onEglContextDestroyed(PreviewRenderingParams params);
	}
}
