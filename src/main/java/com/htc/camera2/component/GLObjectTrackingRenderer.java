/*
 * Draws frames around tracked objects on the OpenGL viewfinder while 3D preview rendering is on.
 * updateRendererState registers or closes a preview renderer as that viewfinder property changes,
 * and tracker callbacks feed onDetectedObjectsChanged. That method fills a map of frames keyed by
 * non-zero faceID and a list for objects without an ID, taking frame holders from a reuse stack.
 * Each render pass draws every frame and eases each known frame's drawn bounds toward its latest
 * detected bounds. Front-camera input is mirrored horizontally, and each collection is guarded by
 * locking on itself.
 */
package com.htc.camera2.component;

import android.graphics.Point;
import android.graphics.RectF;

import com.htc.camera2.CameraMode;
import com.htc.camera2.CameraPreviewState;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.IObjectTracker;
import com.htc.camera2.IStableFace;
import com.htc.camera2.ObjectTrackingInfo;
import com.htc.camera2.RecordingState;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.data.Trigger;
import com.htc.camera2.gl.DrawingContext;
import com.htc.camera2.gl.EglObject;
import com.htc.camera2.gl.FaceFrame;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.ui.IOpenGLViewfinder;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

/**
 * Renderer which renders detected objects on screen while 3D preview rendering is active.
 */
final class GLObjectTrackingRenderer extends CameraComponent
{
	// Private classes
	private static final class ObjectFrameInfo
	{
		/**
		 * Latest detected bounds in relative preview coordinates; known frames animate
		 * currentBounds toward these, and currentBounds is what gets drawn.
		 */
		public final RectF actualBounds = new RectF();
		public final Point bottomRightScreenPoint = new Point();
		public final RectF currentBounds = new RectF();
		/**
		 * GL frame created on first draw and kept with the holder while it sits in the pool;
		 * onDeinitializePreviewRenderer releases it.
		 */
		public FaceFrame faceFrame;
		public volatile ObjectTrackingInfo objectTrackingInfo;
		public final Point topLeftScreenPoint = new Point();
	}
	
	
	// Private fields
	private IObjectTracker m_ObjectTracker;
	private CloseableHandle m_PreviewRendererHandle;
	/**
	 * Frames for objects with a non-zero faceID, kept across updates so their position can be
	 * animated.
	 */
	private final Hashtable<Integer, ObjectFrameInfo> m_KnownFrames = new Hashtable<Integer, ObjectFrameInfo>();
	/**
	 * Frames for objects whose faceID is 0; with no ID to match on, this list is rebuilt on every
	 * update.
	 */
	private final LinkedList<ObjectFrameInfo> m_UnknownFrames = new LinkedList<ObjectFrameInfo>();
	/**
	 * Pool of released holders, reused by getObjectFrameInfo to avoid allocating per update.
	 */
	private final Stack<ObjectFrameInfo> m_UnusedFrames = new Stack<ObjectFrameInfo>();
	/**
	 * Written by tracker callbacks and read by drawObject, hence volatile.
	 */
	private volatile boolean m_HasStableFace;
	private volatile ObjectTrackingInfo m_FocusedObject;
	private IOpenGLViewfinder m_Viewfinder;
	
	
	// Constructor
	GLObjectTrackingRenderer(HTCCamera cameraActivity)
	{
		super("Object-Tracking Renderer (OpenGL)", false, cameraActivity);
	}
	
	
	// Clear detected objects.
	private void clearDetectedObjects()
	{
		// clear known objects
		synchronized (m_KnownFrames)
		{
			// Holders go back to the pool with their faceFrame still attached, so the GL object
			// can be reused.
			for (ObjectFrameInfo objFrameInfo : m_KnownFrames.values())
				this.releaseObjectFrameInfo(objFrameInfo);
			m_KnownFrames.clear();
		}
		
		// clear unknown objects
		synchronized (m_UnknownFrames)
		{
			for (int i = m_UnknownFrames.size() - 1 ; i >= 0 ; --i)
				this.releaseObjectFrameInfo(m_UnknownFrames.get(i));
			m_UnknownFrames.clear();
		}
		
		// clear focused faces
		m_FocusedObject = null;
	}
	
	
	// Draw object frame.
	private void drawObject(DrawingContext dc, IOpenGLViewfinder.PreviewRenderingParams renderParams, ObjectFrameInfo objFrameInfo)
	{
		// get frame to draw
		FaceFrame plainFrame = objFrameInfo.faceFrame;
		// Created lazily here and stored on the holder, so later draws reuse it.
		if (plainFrame == null)
			plainFrame = objFrameInfo.faceFrame = new FaceFrame();
		
		// calculate screen points
		if (!m_Viewfinder.convertFromRelativePreviewPosition(objFrameInfo.currentBounds.left, objFrameInfo.currentBounds.top, objFrameInfo.topLeftScreenPoint, 0))
			return;
		if (!m_Viewfinder.convertFromRelativePreviewPosition(objFrameInfo.currentBounds.right, objFrameInfo.currentBounds.bottom, objFrameInfo.bottomRightScreenPoint, 0))
			return;
		
		// set bounds
		plainFrame.setBounds(objFrameInfo.topLeftScreenPoint.x, objFrameInfo.topLeftScreenPoint.y, objFrameInfo.bottomRightScreenPoint.x, objFrameInfo.bottomRightScreenPoint.y);
		// Focus is matched by reference, or by faceID when it is non-zero.
		ObjectTrackingInfo focusedObj = m_FocusedObject;
		ObjectTrackingInfo frameObj = objFrameInfo.objectTrackingInfo;
		// Example: a focused object with faceID 5 matches any frame whose object has faceID 5, but
		// with faceID 0 it matches only the identical instance.
		plainFrame.setFocused(focusedObj != null && frameObj != null && (focusedObj == frameObj || (focusedObj.faceID != 0 && focusedObj.faceID == frameObj.faceID)));
		plainFrame.setStable(m_HasStableFace);
		dc.draw(plainFrame);
	}
	
	
	//	Get an unused object frame info object.
	private ObjectFrameInfo getObjectFrameInfo()
	{
		// Reuses a pooled holder when one exists; callers must set objectTrackingInfo and both
		// bounds.
		if (!m_UnusedFrames.isEmpty())
			return m_UnusedFrames.pop();
		return new ObjectFrameInfo();
	}
	
	
	@Override
	protected void initializeOverride()
	{
		// call super
		super.initializeOverride();
		
		// get components
		IStableFace stableFaceTracker = this.getComponent(IStableFace.class);
		m_ObjectTracker = this.getComponent(IObjectTracker.class);
		m_Viewfinder = this.getComponent(IOpenGLViewfinder.class);
		// Runs before the callbacks are attached, so the renderer is registered at once if 3D
		// rendering is already on.
		this.updateRendererState();
		
		// attach to property
		HTCCamera activity = this.getCameraActivity();
		activity.cameraMode.addChangedCallback(new PropertyChangedCallback<CameraMode>()
		{

			@Override
			public void onPropertyChanged(Property<CameraMode> property,
					PropertyChangedEventArgs<CameraMode> e)
			{
				GLObjectTrackingRenderer.this.updateRendererState();
			}
		});
		activity.isCaptureUIOpen.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			
			@Override
			public void onPropertyChanged(Property<Boolean> property,
					PropertyChangedEventArgs<Boolean> e)
			{
				// Closing the capture UI drops all frames; they come back on the next detection
				// update.
				if(!e.newValue)
					clearDetectedObjects();
			}
		});
				
		// Leaving the STARTED preview state clears frames so stale ones are not shown on restart.
		triggers.add(new Trigger<CameraPreviewState>(activity, HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE, CameraPreviewState .STARTED)
		{
			
			@Override
			protected void onExit()
			{
				clearDetectedObjects();
			}
		});
		
		// Frames are cleared when recording starts and, below, when a picture is taken.
		legacyTriggers.add(new com.htc.camera2.trigger.Trigger(activity.recordingState, RecordingState.Starting)
		{
			@Override
			protected void onEnter()
			{	clearDetectedObjects();				
			}
		});
		
		legacyTriggers.add(new com.htc.camera2.trigger.Trigger(activity.takingPictureState, TakingPictureState.TakingPicture)
		{
			@Override
			protected void onEnter()
			{	 clearDetectedObjects();
			}
		});
			
		
		if (m_ObjectTracker != null)
		{
			m_ObjectTracker.detectedObjects.addChangedCallback(new PropertyChangedCallback<List<ObjectTrackingInfo>>()
			{
				@Override
				public void onPropertyChanged(Property<List<ObjectTrackingInfo>> property, PropertyChangedEventArgs<List<ObjectTrackingInfo>> e)
				{
					// Updates are ignored while no renderer is registered; updateRendererState
					// reloads the current list when it registers.
					if (CloseableHandle.isValid(m_PreviewRendererHandle))
						onDetectedObjectsChanged(e.oldValue, e.newValue);
				}
			});
			m_ObjectTracker.focusedObject.addChangedCallback(new PropertyChangedCallback<ObjectTrackingInfo>()
			{
				@Override
				public void onPropertyChanged(Property<ObjectTrackingInfo> property, PropertyChangedEventArgs<ObjectTrackingInfo> e)
				{
					ObjectTrackingInfo focused = e.newValue;
					// Front camera: the focused object is copied and mirrored so the tracker's
					// instance is left unchanged.
					if(getCameraType().isFrontCamera() && focused!=null)
					{
						focused = (ObjectTrackingInfo)focused.clone();
						focused.bounds = mirrorRect(focused.bounds);
					}
					m_FocusedObject = focused;
				}
			});
			m_ObjectTracker.isObjectDetectionEnabled.addChangedCallback(new PropertyChangedCallback<Boolean>()
			{
				@Override
				public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
				{
					if (!e.newValue)
						clearDetectedObjects();
				}
			});
		}
		if (stableFaceTracker != null)
		{
			stableFaceTracker.isStableFace.addChangedCallback(new PropertyChangedCallback<Boolean>()
			{

				@Override
				public void onPropertyChanged(Property<Boolean> property,
						PropertyChangedEventArgs<Boolean> e)
				{
					m_HasStableFace = e.newValue;
				}
			});
		}
		if (m_Viewfinder != null)
		{
			m_Viewfinder.addPropertyChangedCallback(IOpenGLViewfinder.PROPERTY_IS_3D_PREVIEW_RENDERING, new com.htc.camera2.base.PropertyChangedCallback<Boolean>() {
				
				@Override
				public void onPropertyChanged(
						Object sender,
						PropertyKey<Boolean> key,
						PropertyChangeEventArgs<Boolean> e) 
				{
					updateRendererState();	 
				}
			});
		}
	}
	
	//Mirror the input rect
	private RectF mirrorRect(RectF rect)
	{
		// Flips horizontally in relative coordinates, e.g. left 0.1 and right 0.3 become left 0.7
		// and right 0.9.
		return new RectF(1f-rect.right, rect.top, 1f-rect.left, rect.bottom);
	}
	
	
	// Called when de-initialized.
	private void onDeinitializePreviewRenderer()
	{
		// release frames
		synchronized (m_KnownFrames)
		{
			// Only GL objects are released; holders stay in their collections and drawObject
			// recreates the frames when next needed.
			for (ObjectFrameInfo objFrameInfo : m_KnownFrames.values())
				objFrameInfo.faceFrame = EglObject.release(objFrameInfo.faceFrame);
		}
		synchronized (m_UnknownFrames)
		{
			for (ObjectFrameInfo objFrameInfo : m_UnknownFrames)
				objFrameInfo.faceFrame = EglObject.release(objFrameInfo.faceFrame);
		}
		synchronized (m_UnusedFrames)
		{
			for (ObjectFrameInfo objFrameInfo : m_UnusedFrames)
				objFrameInfo.faceFrame = EglObject.release(objFrameInfo.faceFrame);
		}
	}
	
	
	// Called when detected objects changed.
	private void onDetectedObjectsChanged(List<ObjectTrackingInfo> oldObjs, List<ObjectTrackingInfo> newObjs)
	{
		// clear unknown objects
		synchronized (m_UnknownFrames)
		{
			// Unknown frames are always rebuilt, since there is no ID to carry them over.
			for (int i = m_UnknownFrames.size() - 1 ; i >= 0 ; --i)
				this.releaseObjectFrameInfo(m_UnknownFrames.get(i));
			m_UnknownFrames.clear();
		}
		
		// copy objects
		if (newObjs == null || newObjs.size() == 0)
		{
			// An empty or null list clears known frames and the focused object too.
			this.clearDetectedObjects();
			return;
		}
		ObjectTrackingInfo[] otInfoArray = new ObjectTrackingInfo[newObjs.size()];
		newObjs.toArray(otInfoArray);
		
		// mirror if needed
		if (this.getCameraType().isFrontCamera())
		{
			// Clones are mirrored, so the list held by the tracker is not modified.
			for (int i = otInfoArray.length - 1 ; i >= 0 ; --i)
			{
				ObjectTrackingInfo clonedOTInfo = (ObjectTrackingInfo)otInfoArray[i].clone();
				clonedOTInfo.bounds = this.mirrorRect(otInfoArray[i].bounds);
				otInfoArray[i] = clonedOTInfo;
			}
		}
		
		// update frames
		synchronized (m_KnownFrames)
		{
			HashSet<Integer> idSet = new HashSet<Integer>();
			for (int i = otInfoArray.length - 1 ; i >= 0 ; --i)
			{
				ObjectTrackingInfo otInfo = otInfoArray[i];
				// An existing known frame keeps its currentBounds and only gets new actualBounds,
				// so it animates; a new one starts at the detected bounds and does not.
				if (otInfo.faceID != 0)
				{
					ObjectFrameInfo objFrameInfo = m_KnownFrames.get(otInfo.faceID);
					if (objFrameInfo == null)
					{
						objFrameInfo = this.getObjectFrameInfo();
						objFrameInfo.objectTrackingInfo = otInfo;
						objFrameInfo.currentBounds.set(otInfo.bounds);
						m_KnownFrames.put(otInfo.faceID, objFrameInfo);
					}
					objFrameInfo.actualBounds.set(otInfo.bounds);
					idSet.add(otInfo.faceID);
				}
				else
				{
					// Lock order here is m_KnownFrames then m_UnknownFrames; nesting them
					// elsewhere must follow the same order.
					synchronized (m_UnknownFrames)
					{
						ObjectFrameInfo objFrameInfo = this.getObjectFrameInfo();
						objFrameInfo.objectTrackingInfo = otInfo;
						objFrameInfo.currentBounds.set(otInfo.bounds);
						objFrameInfo.actualBounds.set(otInfo.bounds);
						m_UnknownFrames.add(objFrameInfo);
					}
				}
			}
			
			// remove unused known frames
			Object[] idArray = m_KnownFrames.keySet().toArray();
			for (Object id : idArray)
			{
				if (!idSet.contains(id))
				{
					ObjectFrameInfo objFrameInfo = m_KnownFrames.get(id);
					m_KnownFrames.remove(id);
					this.releaseObjectFrameInfo(objFrameInfo);
				}
			}
		}
	}
	
	
	// Called when initializing preview renderer.
	private void onInitializePreviewRenderer()
	{
		
	}
	
	
	// Called when rendering on preview.
	private void onRenderPreview(DrawingContext dc, IOpenGLViewfinder.PreviewRenderingParams renderParams)
	{
		// check capture UI state
		if (!this.getCameraActivity().isCaptureUIOpen.getValue())
			return;
		
		// render known objects
		synchronized (m_KnownFrames)
		{
			if (!m_KnownFrames.isEmpty())
			{
				for (ObjectFrameInfo objFrameInfo : m_KnownFrames.values())
				{
					// draw face frame
					this.drawObject(dc, renderParams, objFrameInfo);
					
					// simulate position
					double lt = 0.005;
					double bt = 0.3;
					double tt = 0.5;
					boolean isStablized = true;
					float actualX = objFrameInfo.actualBounds.centerX();
					float actualY = objFrameInfo.actualBounds.centerY();
					float currentX = objFrameInfo.currentBounds.centerX();
					float currentY = objFrameInfo.currentBounds.centerY();
					float actualW = objFrameInfo.actualBounds.width();
					float actualH = objFrameInfo.actualBounds.height();
					float currentW = objFrameInfo.currentBounds.width();
					float currentH = objFrameInfo.currentBounds.height();
					float diffX = actualX - currentX;
					float diffY = actualY - currentY;
					float diffW = actualW - currentW;
					float diffH = actualH - currentH;
					// Example: actual centerX 0.6 and current 0.4 give diffX 0.2, above 0.005, so
					// currentX becomes 0.5; a width gap of 0.1 grows currentW by 0.03.
					if (Math.abs(diffX) > lt)
					{
						isStablized = false;
						currentX += diffX * tt;
					}
					else
						currentX = actualX;
					// Once any earlier value has moved, later values also move by their factor
					// instead of snapping, even for gaps under the threshold.
					if (!isStablized || Math.abs(diffY) > lt)
					{
						isStablized = false;
						currentY += diffY * tt;
					}
					else
						currentY = actualY;
					if (!isStablized || Math.abs(diffW) > lt)
					{
						isStablized = false;
						currentW += diffW * bt;
					}
					else
						currentW = actualW;
					if (!isStablized || Math.abs(diffH) > lt)
					{
						isStablized = false;
						currentH += diffH * bt;
					}
					else
						currentH = actualH;
					// When all four values are within the threshold, the frame snaps to exactly
					// the detected bounds.
					if (isStablized)
						objFrameInfo.currentBounds.set(objFrameInfo.actualBounds);
					else
					{
						// Rebuilds the rectangle from the eased center and size.
						float l = currentX - currentW / 2.0f;
						float t = currentY - currentH / 2.0f;
						objFrameInfo.currentBounds.set(l, t, l + currentW, t + currentH);
					}
				}
			}
		}
		
		// render unknown objects
		synchronized (m_UnknownFrames)
		{
			if (!m_UnknownFrames.isEmpty())
			{
				// Unknown frames are drawn as they stand, without easing.
				for (int i = m_UnknownFrames.size() - 1 ; i >= 0 ; --i)
					this.drawObject(dc, renderParams, m_UnknownFrames.get(i));
			}
		}
	}
	
	
	// Release object frame info.
	private void releaseObjectFrameInfo(ObjectFrameInfo objFrameInfo)
	{
		synchronized (m_UnusedFrames)
		{
			// The holder keeps its faceFrame but drops its tracking info, so the pool does not
			// keep detected objects alive.
			m_UnusedFrames.add(objFrameInfo);
			objFrameInfo.objectTrackingInfo = null;
		}
	}
	
	
	/**
	 * Callback passed to the viewfinder; only render, initialize and deinitialize do work.
	 */
	private final IOpenGLViewfinder.PreviewRenderer m_PreviewRenderer = new IOpenGLViewfinder.PreviewRenderer()
	{

		@Override
		public void onRender(DrawingContext dc, IOpenGLViewfinder.PreviewRenderingParams renderParams)
		{
			GLObjectTrackingRenderer.this.onRenderPreview(dc, renderParams);
		}

		@Override
		public void onPreRender(DrawingContext dc, IOpenGLViewfinder.PreviewRenderingParams renderParams)
		{
			
		}

		@Override
		public void onPostRender(DrawingContext dc, IOpenGLViewfinder.PreviewRenderingParams renderParams)
		{
			
		}

		@Override
		public void onInitialize(IOpenGLViewfinder.PreviewRenderingParams renderParams)
		{
			GLObjectTrackingRenderer.this.onInitializePreviewRenderer();
		}

		@Override
		public void onEglContextDestroyed(IOpenGLViewfinder.PreviewRenderingParams renderParams)
		{
			
		}

		@Override
		public void onEglContextCreated(IOpenGLViewfinder.PreviewRenderingParams renderParams)
		{
			
		}

		@Override
		public void onDeinitialize(IOpenGLViewfinder.PreviewRenderingParams renderParams)
		{
			GLObjectTrackingRenderer.this.onDeinitializePreviewRenderer();
		}
	};
	
	
	// Update state of renderer.
	private void updateRendererState()
	{
		if (m_Viewfinder == null)
			return;
		
		// Registers the renderer once while 3D preview rendering is on; an existing valid handle
		// is left as it is.
		if (m_Viewfinder.getProperty(IOpenGLViewfinder.PROPERTY_IS_3D_PREVIEW_RENDERING))
		{
			if (!CloseableHandle.isValid(m_PreviewRendererHandle))
			{
				m_PreviewRendererHandle = m_Viewfinder.addPreviewRenderer(m_PreviewRenderer, 2, 0);
				if (m_ObjectTracker != null)
					onDetectedObjectsChanged(null, m_ObjectTracker.detectedObjects.getValue());
			}
		}
		else
		{
			// When 3D rendering is off, frames are cleared and the renderer handle is closed.
			clearDetectedObjects();
			m_PreviewRendererHandle = CloseableHandle.close(m_PreviewRendererHandle);
		}
	}
}
