package com.htc.camera2.viewfinder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.TextView;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.HandleList;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.component.CameraComponent;
import com.htc.camera2.filter.GLFilter;
import com.htc.camera2.filter.ICameraPreviewFilterManager;
import com.htc.camera2.filter.RSFilter;
import com.htc.camera2.gl.DrawingContext;
import com.htc.camera2.gl.ExternalOESTexture;
import com.htc.camera2.gl.IOpenGLContext;
import com.htc.camera2.gl.Texture2D;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.io.FileUtility;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.ICameraPreviewOverlay;
import com.htc.camera2.ui.IOpenGLViewfinder;
import com.htc.camera2.ui.ISurfaceHolderViewfinder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

final class GLViewFinder extends CameraComponent implements IOpenGLViewfinder, ISurfaceHolderViewfinder, ICameraPreviewOverlay, ICameraPreviewFilterManager {
	// [GL context] Animation state
	private enum AnimationState {
		None,
		Waiting,
		FadingIn,
		FadingOut,
	}
	// [GL context] Preview rendering mode
	private static enum PreviewRenderingMode {
		DirectOutput,
		OpenGL,
	}
	
	/**
	 * Cover handle holder
	 */
	private final class PreviewCoverHandle extends CloseableHandle {
		// Public fields
		public final int flags;
		
		// Constructor
		public PreviewCoverHandle(int flags) {
			super("PreviewCover");
			this.flags = flags;
		}

		// Close handle
		@Override
		protected void onClose(int flags) {
			// Closing this handle hides the preview cover that the handle keeps shown.
			hidePreviewCover(this);
		}
	}

	/**
	 * RS Preview filter handle holder
	 */
	private final class RSPreviewFilterHandle extends CloseableHandle {
		// Public fields
		public RSFilter filter;
		public boolean isInitialized;
		
		public Allocation input;
		public Size inputSize;
		public Allocation output;
		public Size outputSize;
		
		// Constructor
		protected RSPreviewFilterHandle() {
			super(null);
		}
		
		// Close handle
		@Override
		protected void onClose(int flags) {
			// The filter is removed on the GL thread because the filter chain is GL-context state.
			m_OpenGLContext.runInGLThread(new Runnable() {
				public void run() {
					removeRSPreviewFilter(RSPreviewFilterHandle.this);
				}
			}, 1);
		}
	}

	/**
	 * Preview renderer handle holder
	 */
	private final class PreviewRendererHandle extends CloseableHandle {
		// Public fields
		public final PreviewRenderer renderer;
		public final int priority;
		public boolean isInitialized;
		public boolean isEglContextCreated;
		
		// Constructor
		public PreviewRendererHandle(PreviewRenderer renderer, int priority) {
			super("PreviewRenderer");
			this.renderer = renderer;
			this.priority = priority;
		}

		// Close handle
		@Override
		protected void onClose(int flags) {
			// If posting to the GL thread fails, the renderer is not removed; the failure is only
			// logged.
			if (!m_OpenGLContext.runInGLThread(new Runnable() {
				@Override
				public void run() {
					removePreviewRendererInternal(PreviewRendererHandle.this);
				}
			}, 0)) {
				LOG.E(TAG, "onClose() - Fail to perform cross-thread operation");
			}
		}
	}
	
	/**
	 * Preview bounds calculator handle holder
	 */
	public final class PreviewBoundsCalculatorHandle extends CloseableHandle {
		
		public final PreviewBoundsCalculator calculator;
		public PreviewBoundsCalculatorHandle(PreviewBoundsCalculator calculator) {
			super("PreviewBoundsCalculator");
			this.calculator = calculator;
		}
		@Override
		protected void onClose(int flags) {
			removePreviewBoundsCalculator(this, flags);
		}
	}
	
	public final class PreviewSourceRectHandle extends CloseableHandle {
		public int flags;
		public float left;
		public float top;
		public float right;
		public float bottom;
		public PreviewSourceRectHandle(float left, float top, float right, float bottom,int flags) {
			super("PreviewSourceRectangle");
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
			this.flags = flags;
		}
		@Override
		protected void onClose(int flags) {
			restorePreviewSourceRect(this, flags);
		}
	}
	
	private Allocation m_FirstRgbaPreviewFilterAllocation;

	private Allocation m_FirstYuvPreviewFilterAllocation;

	// [GL context] Reviewing state
	private boolean m_IsReviewing;
	// [GL context] OpenGL context
	IOpenGLContext m_OpenGLContext;
	// [GL context][Preview Filter] Preview buffer
	private volatile byte[] m_PreviewBuffer;

	// Preview bounds on screen
	private Rect m_PreviewBounds;
	// [GL context][Preview Filter] Preview buffer size
	private final Size m_PreviewBufferSize;
	// [GL context][Preview Filter] Preview buffer lock
	private final Object m_PreviewBufferLock;
	// [GL context][Preview Filter] Chain of RS preview filter handles
	private final HandleList<RSPreviewFilterHandle> m_RgbaPreviewFilterHandles;
	private ExternalOESTexture m_RSPreviewOutputTexture;

	// [RS filter] [GL context] Render script
	private RenderScript m_RenderScript;
	private Type.Builder m_RgbaTypeBuilder;

	// Direct output views
	private SurfaceView m_DirectOutputSurfaceView;
	private TextureView m_DirectOutputTextureView;

	// [GL context] [Surface] Surface size
	private Size m_SurfaceViewSize = new Size(0, 0);
	// [GL context] [Surface] Surface listener
	private SurfaceHolderListener m_SurfaceHolderListener = null;
	private TextView mCaptureModeNameTextView;
	private int mDefaultTextAlpha;
	private final HandleList<RSPreviewFilterHandle> m_YuvPreviewFilterHandles;

	private Type.Builder m_YuvTypeBuilder;
	// [RS filter] [GL context] Preview conversion script
	private ScriptIntrinsicYuvToRGB m_YuvPreviewConversionScript;

	// Private methods
	@SuppressWarnings("deprecation")
	private void yuvPreviewFrameToTexture(boolean preferRsYuvConverter, boolean waitForUpdating) {
		// check whether we have filter to apply to source image
		if (!m_IsReviewing && m_YuvPreviewFilterHandles.isEmpty() && m_RgbaPreviewFilterHandles.isEmpty()) {
			LOG.W(TAG, "yuvPreviewFrameToTexture() - No RS preview filter");
			return;
		}

		// create RS related objects
		if (m_RenderScript == null)
			m_RenderScript = RenderScript.create(getCameraActivity());
		if (m_YuvTypeBuilder == null)
			m_YuvTypeBuilder = new Type.Builder(m_RenderScript, Element.U8(m_RenderScript));
		if (m_RgbaTypeBuilder == null)
			m_RgbaTypeBuilder = new Type.Builder(m_RenderScript, Element.U8_4(m_RenderScript));
		if (m_YuvPreviewConversionScript == null)
			m_YuvPreviewConversionScript = ScriptIntrinsicYuvToRGB.create(m_RenderScript, Element.U8_4(m_RenderScript));

		// check whether we have valid source
		Size previewSize = new Size();
		// The buffer and its size are read under the same lock so they always describe the same
		// frame. The size is copied so later steps keep using this frame's size after the lock is
		// released.
		synchronized (m_PreviewBufferLock) {
			if (m_PreviewBuffer == null || m_PreviewBufferSize.isEmpty())
				return;
			previewSize = new Size(m_PreviewBufferSize);
			if (!prepareYuvPreviewFilterAllocations(previewSize))
				return;
				m_FirstYuvPreviewFilterAllocation.copyFrom(m_PreviewBuffer);
		}

		// run YUV version preview filters
		applyYuvPreviewFilters(previewSize);
		if (!prepareRgbaPreviewFilterAllocations(previewSize)) {
			return;
		}
		// non-RS path (YUV -> JPEG -> RGBA)
		if (!preferRsYuvConverter && m_YuvPreviewFilterHandles.isEmpty()) {
			Allocation inputTypeAllocation = m_YuvPreviewFilterHandles.isEmpty() ? m_FirstYuvPreviewFilterAllocation
					: m_YuvPreviewFilterHandles.getLast().output;
			// The byte array is sized from the allocation's X dimension, so the whole
			// one-dimensional YUV allocation is copied.
			byte[] yuvByteArray = new byte[inputTypeAllocation.getType().getX()];
			inputTypeAllocation.copyTo(yuvByteArray);
			YuvImage image = new YuvImage(yuvByteArray, ImageFormat.NV21, previewSize.width, previewSize.height, null);
			// This is only an initial capacity; the stream grows if needed. For example, 640x480
			// gives 614400 bytes.
			ByteArrayOutputStream os = new ByteArrayOutputStream(previewSize.width
				* previewSize.height * 2);
			byte[] imageByteArray;
			try {
				// Quality 100 keeps JPEG loss as low as possible. The finally block always takes
				// the bytes and closes the stream, even if compression throws.
				image.compressToJpeg(new Rect(0, 0, previewSize.width, previewSize.height), 100, os);
			} finally {
				imageByteArray = os.toByteArray();
				FileUtility.closeSilently(os);
			}
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inPreferQualityOverSpeed = true;
			option.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = null;
			try {
				// Four bytes per pixel to match ARGB_8888. For example, 640x480 needs 1228800
				// bytes.
				byte[] rgbaByteArray = new byte[previewSize.width * previewSize.height * 4];
				bitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length, option);
				bitmap.copyPixelsToBuffer(ByteBuffer.wrap(rgbaByteArray));
				m_FirstRgbaPreviewFilterAllocation.copyFrom(rgbaByteArray);
			} finally {
				// Recycling in finally frees the bitmap's pixel memory even when copying or
				// uploading fails.
				if (bitmap != null)
					bitmap.recycle();
			}
		}
		// RS path
		else {
			// Writes the converted RGBA pixels into the first RGBA allocation, which the RGBA
			// filter chain reads next.
			m_YuvPreviewConversionScript.forEach(m_FirstRgbaPreviewFilterAllocation);
		}
		// run RGBA version preview filters
		Allocation outputAllocation = applyRgbaPreviewFilters();
		
		// output to texture
		if (m_RSPreviewOutputTexture != null) {
			// The timestamp is taken before ioSend so the wait below can tell when a newer frame
			// reaches the texture.
			long timestamp = m_RSPreviewOutputTexture.getTimestamp();
			outputAllocation.ioSend();
			m_RSPreviewOutputTexture.refresh();
			// wait for texture updated
			if (waitForUpdating) {
				LOG.V(TAG, "yuvPreviewFrameToTexture() - Waiting for texture update [start]");
				// Busy-waits with no timeout, so the calling thread blocks until the texture
				// timestamp changes.
				while (m_RSPreviewOutputTexture.getTimestamp() == timestamp) {
					Thread.yield();
					m_RSPreviewOutputTexture.refresh();
				}
				LOG.V(TAG, "yuvPreviewFrameToTexture() - Waiting for texture update [end]");
			}
			selectPreviewShader();
		}
	}

	void createPreviewCoverTextPaintResource() {
		final HTCCamera activity = getCameraActivity();
		mCaptureModeNameTextView = (TextView)activity.findViewById(R.id.capture_mode_name_text_view);
		mDefaultTextAlpha = Color.alpha(getColor(R.color.preview_cover_mode_name_alpha));
	}

	void updatePreviewCoverTextViewAlpha(int alpha) {
		mCaptureModeNameTextView.setAlpha(alpha);
	}

	// Get preview bounds on screen
	public Rect getViewFinderBounds() {
		return m_PreviewBounds;
	}

	private void setupTextureViewLayout(Rect scaledBound, final Size previewSizeHal, Size fullscreenSize, float previewRotate) {
		// Only applies when pro mode uses Camera2 and a direct-output TextureView exists;
		// otherwise nothing changes.
		if (FeatureConfig.isEnabledCameraAPI2ForProMode() && m_DirectOutputTextureView != null) {
			
			final ViewGroup.MarginLayoutParams layoutParamsTextureView = (ViewGroup.MarginLayoutParams)m_DirectOutputTextureView.getLayoutParams();

			layoutParamsTextureView.width = ViewGroup.MarginLayoutParams.MATCH_PARENT;
			layoutParamsTextureView.height = ViewGroup.MarginLayoutParams.MATCH_PARENT;
			layoutParamsTextureView.leftMargin = scaledBound.left;
			layoutParamsTextureView.topMargin = scaledBound.top;
			// Margins pin the view to scaledBound inside the full screen. For example, a width of
			// 1080 with bound right at 1000 gives a right margin of 80.
			layoutParamsTextureView.rightMargin = fullscreenSize.width - scaledBound.right;
			layoutParamsTextureView.bottomMargin = fullscreenSize.height - scaledBound.bottom;

			
			if (previewSizeHal != null) {
				int windowWidth = scaledBound.width();
				int windowHeight = scaledBound.height();
				Size previewSize = new Size(previewSizeHal.width, previewSizeHal.height);
				RectF win = new RectF(0, 0, windowWidth, windowHeight);
				// Width and height are swapped here: the rect uses the HAL height as its width.
				RectF preview = new RectF(0, 0, previewSize.height, previewSize.width);
				float winCenterX = win.centerX();
				float winCenterY = win.centerY();
				preview.offset(winCenterX - preview.centerX(), winCenterY - preview.centerY());
				Matrix matrix = new Matrix();

				// Taking the larger ratio makes the preview cover the window, cropping the
				// overflow rather than letterboxing. For example, a 1080x1440 window with a
				// 1440x1080 preview gives max(1440/1080, 1080/1440) = 1.333 here, but
				// max(1440/1440, 1080/1080) = 1 in portrait.
				float ratio = Math.max((float) windowHeight / previewSize.height, (float) windowWidth / previewSize.width);
				if (UIRotation.SCREEN_ROTATION.isPortrait()) {
					ratio = Math.max((float) windowHeight / previewSize.width, (float) windowWidth / previewSize.height);
				}
				// Order matters: map the window onto the centred preview rect, then scale about
				// the centre, then rotate about the centre. Reordering these changes the final
				// transform.
				matrix.setRectToRect(win, preview, Matrix.ScaleToFit.FILL);
				matrix.postScale(ratio, ratio, winCenterX, winCenterY);

				matrix.postRotate(previewRotate, winCenterX, winCenterY);
				

				m_DirectOutputTextureView.setTransform(matrix);
				// Needed so the new margins and size take effect.
				m_DirectOutputTextureView.requestLayout();
			}

		}
	}

	public void setSurfaceHolderListener(SurfaceHolderListener listener) {
		m_SurfaceHolderListener = listener;
	}

	// Get surface view buffer size
	public Size getSurfaceViewSize() {
		return m_SurfaceViewSize;
	}
	
	private void setSurfaceViewBufferSize(Size bufferSize) {
		// Does nothing when either the SurfaceView or the requested size is null.
		if (m_DirectOutputSurfaceView != null && bufferSize != null) {
			m_DirectOutputSurfaceView.getHolder().setFixedSize(bufferSize.width, bufferSize.height);
			LOG.V(TAG, String.format("setSurfaceViewBufferSize() - width: %d, height: %d", bufferSize.width,
					bufferSize.height));
		}
	}

	// Private class - Preview draw filter handle
	private final class GLPreviewFilterHandle extends CloseableHandle {
		// Public fields
		public GLFilter filter;

		public float[] inputMvpMatrix;

		public Texture2D inputTexture;
		public Size inputSize;
		public boolean isInitialized;

		public Texture2D outputTexture;
		public Size outputSize;
		
		public boolean flipX;
		public boolean flipY;

		// Constructor
		protected GLPreviewFilterHandle() {
			super(null);
		}

		// Close handle
		@Override
		protected void onClose(int flags) {
			m_OpenGLContext.runInGLThread(new Runnable() {
				public void run() {
					removeGLPreviewFilter(GLPreviewFilterHandle.this);
				}
			}, 1);
		}
	}

	/**
	 * Surface handle holder
	 */
	private final class RenderingSurfaceHandle extends CloseableHandle {
		// Public fields
		public final float[] mvpMatrix = new float[16];
		public final UIRotation rotation;
		public final Rect previewBounds = new Rect();
		public final Size surfaceSize = new Size();
		
		public CloseableHandle eglSurfaceHandle;
		public boolean hasError;
		public DrawingContext drawingContext;
		public final Surface surface;
		
		// Constructor
		public RenderingSurfaceHandle(Surface sur, UIRotation rotation) {
			super("AttachedSurface");
			this.rotation = rotation;
			this.surface = sur;
		}
		
		// Close handle
		@Override
		protected void onClose(int flags) {
			detachRenderingSurface(this, flags);
		}
	}
	

}
