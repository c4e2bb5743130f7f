package com.htc.camera2.viewfinder;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

import com.htc.camera2.AspectRatio;
import com.htc.camera2.CameraMode;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.Handle;
import com.htc.camera2.HandleList;
import com.htc.camera2.ICaptureResolutionManager;
import com.htc.camera2.LOG;
import com.htc.camera2.Resolution;
import com.htc.camera2.ScreenResolution;
import com.htc.camera2.component.CameraComponent;
import com.htc.camera2.config.FeatureTable;
import com.htc.camera2.filter.ICameraPreviewFilterManager;
import com.htc.camera2.filter.RSFilter;
import com.htc.camera2.gl.DrawingContext;
import com.htc.camera2.gl.ExternalOESTexture;
import com.htc.camera2.gl.IOpenGLContext;
import com.htc.camera2.imaging.Size;
import com.htc.camera2.property.Property;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.ui.ICameraPreviewOverlay;
import com.htc.camera2.ui.IOpenGLViewfinder;
import com.htc.camera2.ui.ISurfaceHolderViewfinder;
import com.htc.camera2.ui.IViewfinder;
import java.util.ArrayList;
import java.util.Locale;

final class GLViewFinder extends CameraComponent implements ICameraPreviewFilterManager, ICameraPreviewOverlay, IOpenGLViewfinder, ISurfaceHolderViewfinder
{


	// Private classes
	private final class RSPreviewFilterHandle extends CloseableHandle
	{
		public RSFilter filter;
		public Allocation input;
		public Size inputSize;
		public boolean isInitialized;
		public Allocation output;
		public Size outputSize;
		
		
		@Override
		protected void onClose(int flags)
		{
			// Removal is posted to the GL thread, where the filter allocations are used.
			m_OpenGLContext.runInGLThread(new Runnable(){
				@Override
				public void run(){
					GLViewFinder.this.removeRSPreviewFilter(RSPreviewFilterHandle.this);
				}
			}, 0x1);
		}
		
		
		protected RSPreviewFilterHandle()
		{
			// This handle has no name.
			super(null);
		}
	}
	private final class RenderingSurfaceHandle extends CloseableHandle
	{
		// Fields
		public CloseableHandle eglSurfaceHandle;
		public DrawingContext drawingContext;
		public boolean hasError;
		public final float[] mvpMatrix = new float[16];
		public final UIRotation rotation;
		public final Surface surface;
		public final Rect previewBounds = new Rect();
		public final Size surfaceSize = new Size();
		
		
		// Constructor
		public RenderingSurfaceHandle(Surface surface, UIRotation rotation)
		{
			// Fixed name shared by all attached surface handles.
			super("AttachedSurface");
			this.rotation = rotation;
			this.surface = surface;
		}

		@Override
		protected void onClose(int flags)
		{
			GLViewFinder.this.detachRenderingSurface(this, flags);
		}
	}
	
	private enum PreviewRenderingMode
	{
		DirectOutput,
		OpenGL,
	}
	
	
	// Static fields
	private static final PreviewRenderingPolicy PREVIEW_RENDERING_POLICY = FeatureTable.current().getEnum(FeatureTable.CAMERA_PREVIEW_RENDERING_POLICY, PreviewRenderingPolicy.class, FeatureTable.DefaultValues.CAMERA_PREVIEW_RENDERING_POLICY);
	
	
	// Private fields
	private final Object m_GLFpsSyncRoot = new Object();
	private SurfaceView m_DirectOutputSurfaceView;
	private Handle m_Enable3DPreviewHandle;
	private Allocation m_FirstRgbaPreviewFilterAllocation;
	private Allocation m_FirstYuvPreviewFilterAllocation;
	private boolean m_IsPreviewGLResourcesCreated;
	private volatile boolean m_IsSwitchingPreviewSurface;
	private volatile int m_NumberOfReceivedPreviewFrames;
	IOpenGLContext m_OpenGLContext;
	private int m_PreviewRendererCount;
	private ExternalOESTexture m_PreviewTexture;
	private ExternalOESTexture m_PreviewTextureInUIThread;
	private long m_PreviousFpsCheckTime;
	private RenderScript m_RenderScript;
	private Rect m_PreviewBounds;												// Preview bounds
	private RectF m_PreviewSourceRect = new RectF(0, 0, 1, 1); 					// Preview source rectangle (percentage), (0, 0, 1, 1) means (left, top, right, bottom) = (0%, 0%, 100%, 100%)
	private volatile PreviewRenderingMode m_PreviewRenderingMode = PreviewRenderingMode.OpenGL;
	
	private final HandleList<RenderingSurfaceHandle> m_AttachedSurfaceHandles = new HandleList<RenderingSurfaceHandle>();
	private final Runnable m_ClearPreviewGLResRunnable = new Runnable() {
		@Override
		public void run()
		{
			GLViewFinder.this.clearPreviewGLResources(true);
		}
	};
	private final HandleList<RSPreviewFilterHandle> m_RgbaPreviewFilterHandles;
	private final HandleList<RSPreviewFilterHandle> m_YuvPreviewFilterHandles;
	private final ArrayList<PreviewBoundsCalculatorHandle> m_PreviewBoundsCalcHandles;
	private final Object m_PreviewResourcesLock;
	private int m16x9PreviewPaddingLeft;
	private int m4x3PreviewPaddingLeft;
	private int m1x1PreviewPaddingLeft;
	private int mMmsPreviewPaddingLeft;


	// Apply RGBA preview filters for preview.
	private Allocation applyRgbaPreviewFilters()
	{
		// With no filters, the first allocation is returned unfiltered. Filters run in list order,
		// each initialized on its first use, and the last filter's output is the result.
		if(m_RgbaPreviewFilterHandles.isEmpty())
			return m_FirstRgbaPreviewFilterAllocation;
		for(RSPreviewFilterHandle filterHandle : m_RgbaPreviewFilterHandles)
		{
			if(!filterHandle.isInitialized)
			{
				filterHandle.filter.initialize(m_RenderScript);
				filterHandle.isInitialized = true;
			}
			filterHandle.filter.apply(m_RenderScript, filterHandle.input, filterHandle.inputSize, filterHandle.output, filterHandle.outputSize);
		}
		return m_RgbaPreviewFilterHandles.getLast().output;
	}
	
	
	// Apply YUV preview filters for recording.
	private Allocation applyYuvPreviewFilters(Size outSize)
	{
		// outSize is written only when filters exist. With an empty list, the caller's outSize is
		// left as it was.
		if(m_YuvPreviewFilterHandles.isEmpty())
			return m_FirstYuvPreviewFilterAllocation;
		for(RSPreviewFilterHandle filterHandle : m_YuvPreviewFilterHandles)
		{
			if(!filterHandle.isInitialized)
			{
				filterHandle.filter.initialize(m_RenderScript);
				filterHandle.isInitialized = true;
			}
			filterHandle.filter.apply(m_RenderScript, filterHandle.input, filterHandle.inputSize, filterHandle.output, filterHandle.outputSize);
		}
		// The output size reported is the last filter's, which may differ from the first input
		// size.
		RSPreviewFilterHandle filterHandle = m_YuvPreviewFilterHandles.getLast();
		outSize.width = filterHandle.outputSize.width;
		outSize.height = filterHandle.outputSize.height;
		return filterHandle.output;
	}
	
	
	// Attach OpenGL preview surface.
	private void attachRenderingSurfaceInternal(RenderingSurfaceHandle surfaceHandle)
	{
		LOG.V(TAG, "attachRenderingSurfaceInternal() - Handle : ", surfaceHandle, ", size : ", surfaceHandle.surfaceSize);
		
		// Calculate preview bounds for reference
		this.calculatePreviewBounds(false, null, surfaceHandle.surfaceSize, surfaceHandle.rotation, surfaceHandle.previewBounds);

		// Update info
		this.calculateMvpMatrix(surfaceHandle.surfaceSize.width, surfaceHandle.surfaceSize.height, surfaceHandle.mvpMatrix);
				
		// Save
		m_AttachedSurfaceHandles.add(surfaceHandle);
	}


	// Calculate MVP matrix.
	private void calculateMvpMatrix(int surfaceWidth, int surfaceHeight, float[] outBuffer)
	{
		// Without a GL context, outBuffer is left unchanged.
		if (m_OpenGLContext != null) 
		{
			 m_OpenGLContext.calculateMvpMatrix(surfaceWidth, surfaceHeight, outBuffer);
		}
	}
	

	// Calculate preview bounds.
	private void calculatePreviewBounds(boolean isDefaultPreviewSurface, Size previewSize, Size surfaceSize, UIRotation rotation, Rect outBounds)
	{
		// handle MW
		if (Build.VERSION.SDK_INT > 23) 
		{
			// In multi-window mode this returns before anything is written. outBounds keeps
			// whatever the caller had, plug-ins are not asked, and m_PreviewBounds stays
			// unchanged.
			if (getCameraActivity().isInMultiWindowMode())
			{
				LOG.W(TAG, "calculatePreviewBounds() isInMultiWindowMode. Ignore");
				return;
			}
		}
		// Get preview size
		if(previewSize == null)
		{
			Property<Size> propertyPreviewSize = this.getCameraThread().previewSize;
			previewSize = propertyPreviewSize != null ? propertyPreviewSize.getValue() : null;
		}
		if(previewSize != null)
		{
			// Swapped in portrait so the preview axes line up with the surface axes before the
			// ratio and scale are computed.
			if(rotation.isPortrait())
				previewSize = new Size(previewSize.height, previewSize.width);
		}
				
		// Cal top,left
		int leftOffset = 0;
		AspectRatio pvAspectRatio = null;
		int boundsWidth, boundsHeight;
		if (previewSize != null)
		{
			pvAspectRatio = AspectRatio.getAspectRatio(previewSize.width, previewSize.height);
            // Padding precedence: 4:3 padding, then 1:1 padding. Otherwise 16:9 padding applies
            // only on an 18:9 screen, and MMS video padding in Video mode overrides it for any
            // remaining ratio. A padding value of zero means not configured.
            if (pvAspectRatio == AspectRatio.Ratio_4x3 && this.m4x3PreviewPaddingLeft != 0) {
                leftOffset = this.m4x3PreviewPaddingLeft;
            } else if (pvAspectRatio == AspectRatio.Ratio_1x1 && this.m1x1PreviewPaddingLeft != 0) {
                leftOffset = this.m1x1PreviewPaddingLeft;
            } else {
                if (pvAspectRatio == AspectRatio.Ratio_16x9
                        && this.m16x9PreviewPaddingLeft != 0
                        && ScreenResolution.CURRENT.aspectRatio == AspectRatio.Ratio_18x9) {
                    leftOffset = this.m16x9PreviewPaddingLeft;
                }
				if (this.getCameraThread() != null && this.getCameraThread().getComponentManager() != null)
				{
					ICaptureResolutionManager cr = this.getCameraThread().getComponentManager().getComponent(ICaptureResolutionManager.class);
					if (cr != null)
					{
						Resolution videoResolution = cr.videoResolution.getValue();
						if (videoResolution != null)
						{
							if (videoResolution.isMmsVideo() && this.getCameraMode() == CameraMode.Video
										&& this.mMmsPreviewPaddingLeft != 0)
							{
								leftOffset = this.mMmsPreviewPaddingLeft;
							}
						}
					} 
				}
				else
				{
					LOG.V(TAG, "calculatePreviewBounds() CameraThreadComponentManager is not ready");
				}
            }

			// Calculate FIT_CENTER preview bounds
			int widthShouldBe = previewSize.width, heightShouldBe = previewSize.height;
			// FIT_CENTER scales by the smaller axis ratio. For example, preview 1920x1080 on a
			// 2160x1080 surface gives scales 1.125 and 1.0, so 1.0 is used and the bounds are
			// 1920x1080.
			float scaleForWidth = (float)surfaceSize.width / (float)widthShouldBe;
			float scaleForHeight = (float)surfaceSize.height / (float)heightShouldBe;
			float scaleToUse = Math.min(scaleForWidth, scaleForHeight);
			boundsWidth = (int)((float)widthShouldBe * scaleToUse);
			boundsHeight = (int)((float)heightShouldBe * scaleToUse);
			
			// Snap to the surface size when the difference is small
			if(!DisplayDevice.keepPreviewRatio())
			{
				// Snap to the surface edge when the gap is within 7% of the bounds. On a 2000x1080
				// surface, (2000-1920)/1920 is about 0.042, so the width becomes 2000. On 2160 the
				// gap is 0.125, so it does not snap.
				if (Math.abs((float)(surfaceSize.width - boundsWidth) / (float)boundsWidth) <= 0.07f)
					boundsWidth = surfaceSize.width;
				
				if (Math.abs((float)(surfaceSize.height - boundsHeight) / (float)boundsHeight) <= 0.07f)
				{
					boundsHeight = surfaceSize.height;
				}
			}
		
			// Center preview view
			int boundsTop = (surfaceSize.height - boundsHeight) / 2;
		    int boundsLeft = (surfaceSize.width - boundsWidth) / 2;
		
			// In landscape the bounds are vertically centered and pinned to the left edge or the
			// padding. Otherwise they are horizontally centered with the padding applied to the
			// top.
			if(getCameraActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			{
				if (leftOffset == 0) {
					outBounds.left = 0;
				} else {
					// A 4:3 preview on a screen with a navigation bar ignores the padding and
					// starts at 0.
					if (pvAspectRatio == null || 
							(!(pvAspectRatio == AspectRatio.Ratio_4x3 && ScreenResolution.CURRENT.hasNavigationBar))) {
						outBounds.left = leftOffset;
					} else {
						outBounds.left = 0;
					}
				}
				outBounds.top = boundsTop;
				outBounds.right = outBounds.left + boundsWidth;
				outBounds.bottom = outBounds.top + boundsHeight;
			}
			else
			{
				outBounds.left = boundsLeft;
				if (leftOffset == 0) {
					outBounds.top = 0;
				} else {
					outBounds.top = leftOffset;
				}
				outBounds.right = outBounds.left + boundsWidth;
				outBounds.bottom = outBounds.top + boundsHeight;
			}
		}
		else
		{
			// With no known preview size, the bounds cover the whole surface.
			boundsWidth = surfaceSize.width;
			boundsHeight = surfaceSize.height;
			outBounds.left = 0;
			outBounds.right = surfaceSize.width;
			outBounds.top = 0;
			outBounds.bottom = surfaceSize.height;
		}
		
		// Ask other plug-in
		synchronized(m_PreviewBoundsCalcHandles)
		{
			int handleCount = m_PreviewBoundsCalcHandles.size();
			if(handleCount > 0)
			{
				// Calculators always get a non-null preview size; an empty Size stands in when
				// none is known.
				if(previewSize == null)
					previewSize = new Size();
				IOpenGLViewfinder.PreviewBoundsCalculationParams calculationParams = IOpenGLViewfinder.PreviewBoundsCalculationParams.obtain(isDefaultPreviewSurface, surfaceSize, previewSize, rotation);
				final Rect tempOutBounds = new Rect(outBounds);
				try
				{
					// Plug-in calculators are asked newest-first, and the first one that returns
					// true wins. They all share tempOutBounds, so changes made by a calculator
					// that returns false are seen by the next one. outBounds only changes when
					// some calculator accepts.
					for(int i = handleCount - 1 ; i >= 0 ; --i)
					{
						if(m_PreviewBoundsCalcHandles.get(i).calculator.onCalculatePreviewBounds(calculationParams, tempOutBounds))
						{
							outBounds.set(tempOutBounds);
							break;
						}
					}
				}
				finally
				{
					// Recycled in finally so the pooled params are returned even if a calculator
					// throws.
					calculationParams.recycle();
				}
			}
		}
		
		// Keep current preview bounds if bounds are valid
		if(boundsWidth != 0)
		{
			// Save latest preview bounds only
			if(m_PreviewBounds == null)
				m_PreviewBounds = new Rect();
			m_PreviewBounds.left = outBounds.left;
			m_PreviewBounds.top = outBounds.top;
			m_PreviewBounds.right = outBounds.right;
			m_PreviewBounds.bottom = outBounds.bottom;
		}
	}
	
	
	// Check FPS
	private void checkFps()
	{
		synchronized(m_GLFpsSyncRoot)
		{
			if(m_PreviousFpsCheckTime > 0)
			{
				// FPS is frames divided by seconds since the last check. For example, 60 frames
				// over 2.0 s logs 30.00.
				double elapsedTime = (System.nanoTime() - m_PreviousFpsCheckTime) / 1000000000.0;
				double previewFps = ((double)m_NumberOfReceivedPreviewFrames) / elapsedTime;
				LOG.V(TAG, String.format(Locale.US, "checkGLFps() - Preview FPS : %.2f", previewFps));
			}
			// The counter is reset under the lock so frame counting and the reset do not
			// interleave.
			this.m_NumberOfReceivedPreviewFrames = 0;
		}
		m_PreviousFpsCheckTime = System.nanoTime();
		this.sendMessage(this, 10010, 0, 0, null, 2000);
	}
	
	
	// Clear preview GL resources.
	private void clearPreviewGLResources(boolean lostPreviewTexture)
	{
		// The preview texture is released only when it exists and loss is requested. Listeners are
		// notified asynchronously, and the release holds m_PreviewResourcesLock to stay consistent
		// with other users of the texture.
		if(lostPreviewTexture && m_PreviewTexture != null)
		{
			// Raise event
			this.invokeAsync(new Runnable()
			{
				@Override
				public void run()
				{
					GLViewFinder.this.onPreviewGLResourcesCleared();
				}
			});
			
			// Release internal resources
			LOG.W(TAG, "clearPreviewGLResources() - Release preview texture resources [start]");
			synchronized(m_PreviewResourcesLock)
			{
				m_PreviewTexture.releaseInternalResources();
			}
			LOG.W(TAG, "clearPreviewGLResources() - Release preview texture resources [end]");
		}
		// Deinitializing resets isInitialized, so each filter initializes again lazily on its next
		// apply.
		for(RSPreviewFilterHandle filterHandle : m_YuvPreviewFilterHandles)
		{
			if(filterHandle.isInitialized)
			{
				filterHandle.filter.deinitialize(m_RenderScript);
				filterHandle.isInitialized = false;
			}
		}
		for(RSPreviewFilterHandle filterHandle : m_RgbaPreviewFilterHandles)
		{
			if(filterHandle.isInitialized)
			{
				filterHandle.filter.deinitialize(m_RenderScript);
				filterHandle.isInitialized = false;
			}
		}
		this.releaseYuvPreviewFilterAllocations();
		this.releaseRgbaPreviewFilterAllocations();
		this.releasePreviewFilterTextures();
		m_IsPreviewGLResourcesCreated = false;
	}
	
	private boolean changePreviewRenderingMode(PreviewRenderingMode mode, int flags)
	{
		// Requesting the current mode succeeds with no side effects.
		if(m_PreviewRenderingMode == mode)
		{
			
			return true;
		}
		LOG.W(TAG, "changePreviewRenderingMode(" + mode + ", " + flags + ")");
		
		// Check policy
		if(mode != PreviewRenderingMode.OpenGL && PREVIEW_RENDERING_POLICY == PreviewRenderingPolicy.OPENGL)
		{
			LOG.E(TAG, "changePreviewRenderingMode() - Force OpenGL preview rendering");
			
			return false;
		}
		
		// Change state
		m_IsSwitchingPreviewSurface = true;
		m_PreviewRenderingMode = mode;
		
		// Setup rendering
		switch(mode)
		{
			case DirectOutput:
				// Clear 3D preview
				setReadOnlyProperty(PROPERTY_PREVIEW_TEXTURE, null);
				if(m_Enable3DPreviewHandle != null)
				{
					this.getCameraThread().disable3DPreview(m_Enable3DPreviewHandle);
					m_Enable3DPreviewHandle = null;
				}
				onPreviewSourceRectChanged(0, 0, 1, 1, false);
				
				// Show SurfaceView
				if(m_DirectOutputSurfaceView != null)
					m_DirectOutputSurfaceView.setVisibility(View.VISIBLE);
				
				this.removeMessages(10035);
				
				// Stop attached surfaces
				if(m_PreviewRendererCount <= 0)
			    	this.stopRenderingDefaultSurface();
				
				// Clear GL resources for preview
				if(!m_OpenGLContext.runInGLThread(m_ClearPreviewGLResRunnable, 0))
				{
					LOG.E(TAG, "changePreviewRenderingMode() - Fail to clear preview OpenGL resources in GL thread");
				}
				
				// Update UI
				this.invalidateOverlay();
				
				// restart preview unless bypass flag is set
				if ((flags & 1) == 0)
					this.getCameraThread().invokeAsync(m_RestartPreviewFor2DPreviewRunnable);
				// Update property
				setReadOnlyProperty(PROPERTY_IS_3D_PREVIEW_RENDERING, false);
				break;

			case OpenGL:
				// Start 3D preview
				m_Enable3DPreviewHandle = this.getCameraThread().enable3DPreview();
				
				// Start receiving preview frames
				this.startWaitingForFirstPreviewFrame();
				
				// Start default surface 
				this.startRenderingDefaultSurface();
				
				// Create GL resource for preview
				if(!m_OpenGLContext.runInGLThread(m_CreatePreviewGLResRunnable, 0))
				{
					LOG.E(TAG, "changePreviewRenderingMode() - Fail to create preview OpenGL resources in GL thread");
					
					// On failure the mode is already OpenGL, the 3D preview handle is held, and
					// the switching flag stays set.
					return false;
				}
				
				// Set as property
				if(m_PreviewTextureInUIThread != null)
				{
					setReadOnlyProperty(PROPERTY_PREVIEW_TEXTURE, m_PreviewTextureInUIThread);
					if ((flags & 1) == 0)
						this.getCameraThread().invokeAsync(m_RestartPreviewFor3DPreviewRunnable);
				}
				else
					LOG.W(TAG, "changePreviewRenderingMode() - Preview texture is not created yet");
				
				// Update property
				setReadOnlyProperty(PROPERTY_IS_3D_PREVIEW_RENDERING, true);
				break;
		}
		
		return true;
	}
	
	/**
	 * Convert relative position (in percentage) to absolute position to SurfaceView.
	 * @param relativeX X position of scale 0 ~ 1.
	 * @param relativeY Y position of scale 0 ~ 1.
	 * @param outPoint Object to receive output position relative to preview view.
	 * @return True if conversion result is valid to use, false otherwise.
	 */
	@Override
	public boolean convertFromRelativePreviewPosition(float relativeX, float relativeY, Point outPoint, int flags)
	{
		if(outPoint == null)
		{
			LOG.W(TAG, "convertFromRelativePreviewPosition() - No object to receive result");
			return false;
		}
        // Unless flag bit 0 is set, positions outside the source rect are rejected. Example:
        // source rect (0.25, 0.25, 0.75, 0.75), bounds (0, 0, 1000, 800), and input (0.5, 0.5)
        // gives offset 0.25/0.5 = 0.5, so the result is (500, 400).
        if ((flags & 1) == 0 && 
        		(relativeX < m_PreviewSourceRect.left 
        		|| relativeX > m_PreviewSourceRect.right
        		|| relativeY < m_PreviewSourceRect.top 
        		|| relativeY > m_PreviewSourceRect.bottom))
        {
			return false;
		}
		Rect previewBounds = this.getProperty(IViewfinder.PROPERTY_PREVIEW_BOUNDS);
		if(previewBounds == null)
			return false;
		float viewPositionX = relativeX - m_PreviewSourceRect.left;
		float viewPositionY = relativeY - m_PreviewSourceRect.top;
		outPoint.x = (int)((float)previewBounds.left + ((float)previewBounds.width() * viewPositionX / m_PreviewSourceRect.width()));
		outPoint.y = (int)((float)previewBounds.top + ((float)previewBounds.height() * viewPositionY / m_PreviewSourceRect.height()));
		return true;
	}


	/**
	 * Convert absolute position relative to parent view of SurfaceView to relative position (in percentage).
	 * @param absoluteX X position relative to parent view of SurfaceView.
	 * @param absoluteY Y position relative to parent view of SurfaceView.
	 * @param outPosition Object to receive output position of scale 0 ~ 1.
	 * @return True if conversion result is valid to use, false otherwise.
	 */
	@Override
	public boolean convertToRelativePreviewPosition(float absoluteX, float absoluteY, PointF outPosition, int flags)
	{
		if(outPosition == null)
		{
			LOG.W(TAG, "convertToRelativePreviewPosition() - No object to receive result");
			return false;
		}
		Rect previewBounds = this.getProperty(IViewfinder.PROPERTY_PREVIEW_BOUNDS);
		if(previewBounds == null)
			return false;
		if((flags & 1) == 0 && !previewBounds.contains(previewBounds.left, previewBounds.top, (int)absoluteX, (int)absoluteY))
		{
			return false;
		}
		// Inverse of the mapping above. For example, (500, 400) in bounds (0, 0, 1000, 800) gives
		// 0.5, which maps back into source rect (0.25..0.75) as 0.5.
		outPosition.x = (absoluteX - (float)previewBounds.left) / (float)previewBounds.width();
		outPosition.y = (absoluteY - (float)previewBounds.top) / (float)previewBounds.height();
		outPosition.x =  m_PreviewSourceRect.left + (m_PreviewSourceRect.width() * outPosition.x);
		outPosition.y =  m_PreviewSourceRect.top + (m_PreviewSourceRect.height() * outPosition.y);
		return true;
	}
}
