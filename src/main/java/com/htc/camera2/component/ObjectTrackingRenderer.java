/*
 * Draws outline rectangles over the camera preview for objects the object tracker reports. Faces
 * are kept by face ID in m_KnownFrames and other objects in m_UnknownFrames, both built from
 * pooled ObjectFrameInfo entries. Tracker updates go through onDetectedObjectsChanged, and the
 * overlay's draw event calls drawObjects, which maps each relative rectangle to window pixels
 * through the viewfinder and strokes it in a color set by m_FocusedObject and m_IsFaceStable.
 * Closing the capture UI, stopping preview, starting recording, taking a picture, disabling
 * detection and toggling dual camera all clear the frames. While the OpenGL viewfinder reports 3D
 * preview rendering, overlay drawing and tracker updates are ignored, and switching back replays
 * the tracker's current list.
 */
package com.htc.camera2.component;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Display;

import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.IObjectTracker;
import com.htc.camera2.IStableFace;
import com.htc.camera2.LOG;
import com.htc.camera2.ObjectTrackingInfo;
import com.htc.camera2.ObjectTrackingInfoType;
import com.htc.camera2.RecordingState;
import com.htc.camera2.TakingPictureState;
import com.htc.camera2.base.EventHandler;
import com.htc.camera2.base.EventKey;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.dualcamera.IDualCameraController;
import com.htc.camera2.gl.PolyStraightLine;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.trigger.Trigger;
import com.htc.camera2.ui.CameraPreviewOverlayEventArgs;
import com.htc.camera2.ui.DrawCameraPreviewOverlayEventArgs;
import com.htc.camera2.ui.ICameraPreviewOverlay;
import com.htc.camera2.ui.IFocusIndicator;
import com.htc.camera2.ui.IOpenGLViewfinder;
import com.htc.camera2.ui.IViewfinder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Stack;

/** Renderer of detected object.
 * */
final class ObjectTrackingRenderer extends UIComponent
{
	/**
	 * Internal class for saving information of object frame.
	 * */
	private static final class ObjectFrameInfo
	{
		// Public fields.
		/** Actual bounds of object. */
		public final RectF actualBounds = new RectF();
		/** Current bounds of object. */
		public final RectF currentBounds = new RectF();
		/** Polygon to build face frame. */
		public volatile PolyStraightLine faceFrameLine;
		/** Tracking information of object. */
		public volatile ObjectTrackingInfo objectTrackingInfo;
	}
	
	
	// Private members.
	/** Polygon pool for reusing when rendering face frame.
	 * */
	private final Stack<PolyStraightLine> m_FaceFrameLinePool = new Stack<PolyStraightLine>();
	/**
	 * While this indicator reports exposure adjustment, drawObject returns before drawing
	 * anything.
	 */
	private IFocusIndicator m_FocusIndicator;
	/**
	 * Written by the focusedObject callback and read during drawing. For the front camera it holds
	 * a mirrored clone, so its bounds are in the same mirrored space as the frames.
	 */
	private volatile ObjectTrackingInfo m_FocusedObject;
	private IObjectTracker m_ObjectTracker;
	/**
	 * Keys are non-zero face IDs, so the same face keeps one frame across updates. Iteration is
	 * done inside synchronized blocks on this table, because updates and drawing touch it from
	 * different callbacks.
	 */
	private final Hashtable<Integer, ObjectFrameInfo> m_KnownFrames = new Hashtable<Integer, ObjectFrameInfo>(); // For detected faces.
	/**
	 * Holds objects whose faceID is 0. The list is emptied and rebuilt on every tracker update, so
	 * these frames never carry over between updates.
	 */
	private final ArrayList<ObjectFrameInfo> m_UnknownFrames = new ArrayList<ObjectFrameInfo>(); // For other objects.
	/**
	 * Pool of released frames that getObjectFrameInfo reuses. Its contents keep the bounds they
	 * had when released.
	 */
	private final Stack<ObjectFrameInfo> m_UnusedFrames = new Stack<ObjectFrameInfo>();
	private IViewfinder m_Viewfinder;
	private ICameraPreviewOverlay m_PreviewOverlay;
	private Paint m_FaceFramePaint;
	/**
	 * When true, the stable-face color replaces both the focused and the normal face color.
	 */
	private boolean m_IsFaceStable;
	/**
	 * When true, the overlay draw handler and the detected-objects callback both do nothing.
	 * updateRendererState flips this value and clears or replays the frames.
	 */
	private boolean m_Use3DRendering;
	private boolean m_Is3DRenderingEnabled;
	private IDualCameraController m_DualCameraController;
	
	
	// Constructor.
	ObjectTrackingRenderer(HTCCamera cameraActivity)
	{
		super("Object-Tracking Renderer", false, cameraActivity, 0);
		this.disableFakeUIRotation();
		this.disableUIRotationChangeNotification();
	}
	
	
	// Clear objects.
	private void clearObjects()
	{
		// reset focused object
		this.m_FocusedObject = null;
		
		// The overlay is only asked to redraw when it is the one drawing frames, that is, when 3D
		// rendering is off.
		if(!this.m_Use3DRendering && this.m_PreviewOverlay != null)
			this.m_PreviewOverlay.invalidateOverlay();
		
		// clear known objects
		synchronized(this.m_KnownFrames)
		{
			// Each frame goes back to the pool before the table is cleared, so frames are reused
			// rather than dropped.
			for(ObjectFrameInfo frameInfo : this.m_KnownFrames.values())
				this.releaseObjectFrameInfo(frameInfo);
			this.m_KnownFrames.clear();
		}
		
		// clear unknown objects
		synchronized(this.m_UnknownFrames)
		{
			for(int i = this.m_UnknownFrames.size() - 1 ; i >= 0 ; --i)
				this.releaseObjectFrameInfo(this.m_UnknownFrames.get(i));
			this.m_UnknownFrames.clear();
		}
	}
	
	
	// Deinitialize overrde.
	@Override
	protected void deinitializeOverride()
	{
		// release members
		this.m_FaceFramePaint = null;
		
		// call super
		super.deinitializeOverride();
	}
	
	
	// Draw object/
	private void drawObject(CameraPreviewOverlayEventArgs e, ObjectFrameInfo frameInfo)
	{
		// check locking
		if(this.m_FocusIndicator.isAdjustExposurenabled())
			return;

		// get object bounds on preview
		RectF rect = frameInfo.currentBounds;
		// The two corners are converted separately. If either conversion fails, this frame is
		// skipped while the other frames still draw.
		RectF rectInWin = new RectF();
		Point desPos = new Point();
		if (!m_Viewfinder.convertFromRelativePreviewPosition(rect.left, rect.top, desPos, 1))
			return;
		rectInWin.left = desPos.x;
		rectInWin.top = desPos.y;
		if (!m_Viewfinder.convertFromRelativePreviewPosition(rect.right, rect.bottom, desPos, 1))
			return;
		rectInWin.right = desPos.x;
		rectInWin.bottom = desPos.y;
		// When system rotation is allowed, the window rectangle is turned a quarter turn against
		// maxEdge, so it matches the rotated display.
		if(FeatureConfig.allowSystemRotate()) {
			try{
				Point size = new Point();
				Display d = getCameraActivity().getWindowManager().getDefaultDisplay();
				if (d == null){
					LOG.E(TAG, "drawObject() currDisplay is null");
				} else {
					d.getRealSize(size);
					int maxEdge = 0;
					// check camera is portrait
					if (getCameraActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {  // 1
						// The display's real width is used as the edge in portrait and its height
						// otherwise.
						maxEdge = size.x;            //width
					} else {
						maxEdge = size.y;            //height
					}
					// Width and height are captured before the fields are overwritten, because
					// each new edge depends on the old values.
					float nTmpWidth = rectInWin.right - rectInWin.left;
					float nTmpHeight = rectInWin.bottom - rectInWin.top;
					// Turns the window rectangle for system rotation, swapping width and height.
					// With maxEdge 1080 and rect (100,200,300,500): top=100,
					// left=1080-500=580, bottom=100+200=300, right=580+300=880.
					rectInWin.top = rectInWin.left;
					rectInWin.left =  maxEdge - rectInWin.bottom;
					rectInWin.bottom =rectInWin.top + nTmpWidth;
					rectInWin.right =rectInWin.left + nTmpHeight;
				}
			} catch (Exception err){
				LOG.E(TAG, "drawObject() re-calculate position Exception:", err);
			}
		}

		// draw object frame
		switch(frameInfo.objectTrackingInfo.type)
		{
			// Only face objects get a rectangle. Every other type reaches the default case and
			// draws nothing.
			case Face:
			{
				// check focused face or not
				ObjectTrackingInfo focusedObj = this.m_FocusedObject;
				boolean isFoucsedFace = false;
				if(focusedObj != null && focusedObj.type == ObjectTrackingInfoType.Face)
				{
					// A faceID of 0 never matches, because 0 marks objects without an ID, which
					// are stored as unknown frames.
					if(focusedObj.faceID != 0 && focusedObj.faceID == frameInfo.objectTrackingInfo.faceID)
						isFoucsedFace = true;
				}

				// select face-frame color
				if ( ! isFoucsedFace ) {
					m_FaceFramePaint.setColor(0xCCFFFFFF);
				}
				else {
					m_FaceFramePaint.setColor(0xFFFFFFFF);
				}
				// This check runs after the focused color is chosen, so a stable face always takes
				// the stable color.
				if ( m_IsFaceStable ) {
					// show stable face frame
					m_FaceFramePaint.setColor(0xCC6BFF00);
				}
				((DrawCameraPreviewOverlayEventArgs)e).canvas.drawRect(rectInWin, m_FaceFramePaint);
				break;
			}
			
			default:
				break;
		}
		
	}
	
	
	// Draw objects.
	private void drawObjects(CameraPreviewOverlayEventArgs e)
	{
		// check visibility of preview cover
		if(e.isPreviewCoverVisible)
			return;
		
		// check whether need to display objects or not
		if(this.m_KnownFrames.size() == 0 && this.m_UnknownFrames.size() == 0)
			return;
		// No frames are drawn while the capture UI is closed or dual camera is enabled.
		if(!this.getCameraActivity().isCaptureUIOpen.getValue())
			return;
		if(this.m_DualCameraController != null && this.m_DualCameraController.isDualCameraEnabled.getValue())
			return;
		
		// update clipping bounds
		Rect clipBounds = null;
		// Only the draw-event args carry a canvas. The save made here is undone by the restore at
		// the end, which is keyed on clipBounds being non-null.
		if(e instanceof DrawCameraPreviewOverlayEventArgs)
		{
			Canvas canvas = ((DrawCameraPreviewOverlayEventArgs)e).canvas;
			clipBounds = canvas.getClipBounds();
			canvas.save();
			// Clipping to the preview bounds is skipped when system rotation is allowed.
			if(!FeatureConfig.allowSystemRotate()){
				canvas.clipRect(e.previewBounds);
			}

		}
		
		// constants
		final boolean ENABLE_MOVE_SMOOTH = false;
		
		// draw objects
		synchronized(this.m_KnownFrames)
		{
			// drawObject runs before the bounds update, so each pass draws the bounds left by the
			// previous pass.
			for(ObjectFrameInfo frameInfo : this.m_KnownFrames.values())
			{
				// draw object
				this.drawObject(e, frameInfo);
				
				// move from current position to expected position
				float expectedCenterX = frameInfo.actualBounds.centerX();
				float expectedCenterY = frameInfo.actualBounds.centerY();
				float currentCenterX = frameInfo.currentBounds.centerX();
				float currentCenterY = frameInfo.currentBounds.centerY();
				float expectedWidth = frameInfo.actualBounds.width();
				float expectedHeight = frameInfo.actualBounds.height();
				float currentWidth = frameInfo.currentBounds.width();
				float currentHeigth = frameInfo.currentBounds.height();
				float gapX = expectedCenterX - currentCenterX, gapY = expectedCenterY - currentCenterY;
				float gapWidth = expectedWidth - currentWidth, gapHeight = expectedHeight - currentHeigth;
				boolean reachedExpected = true;
				if(ENABLE_MOVE_SMOOTH)
				{
					if (Math.abs(gapX) > 0.005)
					{
						currentCenterX = (float)(currentCenterX + gapX * 0.5);
						reachedExpected = false;
					}
					else
						currentCenterX = expectedCenterX;
					// Once one value has not converged, every later value also takes a step
					// instead of snapping.
					if (reachedExpected && !(Math.abs(gapY) > 0.005))
						currentCenterY = expectedCenterY;
					else
					{
						currentCenterY = (float)(currentCenterY + gapY * 0.5);
						reachedExpected = false;
					}
					if (reachedExpected && !(Math.abs(gapWidth) > 0.005))
						currentWidth = expectedWidth;
					else
					{
						currentWidth = (float)(currentWidth + gapWidth * 0.3);
						reachedExpected = false;
					}
					if (reachedExpected && !(Math.abs(gapHeight) > 0.005))
						currentHeigth = expectedHeight;
					else
					{
						currentHeigth = (float)(currentHeigth + gapHeight * 0.3);
						reachedExpected = false;
					}
				}
				else
				{
					currentCenterX = expectedCenterX;
					currentCenterY = expectedCenterY;
					currentWidth = expectedWidth;
					currentHeigth = expectedHeight;
				}
				// On convergence the actual bounds are copied exactly, which avoids rounding drift
				// from the center-and-size math.
				if(reachedExpected)
				{
					frameInfo.currentBounds.set(frameInfo.actualBounds);
					continue;
				}
				float currentLeft = currentCenterX - currentWidth / 2;
				float currentTop = currentCenterY - currentHeigth / 2;
				frameInfo.currentBounds.set(currentLeft, currentTop, currentLeft + currentWidth, currentTop + currentHeigth);
				// Requests another pass so the frame keeps moving until it converges.
				if(!this.m_Use3DRendering && this.m_PreviewOverlay != null)
					this.m_PreviewOverlay.invalidateOverlay();
			}
		}

		// draw objects
		synchronized(this.m_UnknownFrames)
		{
			// Unknown frames are drawn as they are, with no movement step, because their bounds
			// are reset on every update.
			for(int i = this.m_UnknownFrames.size() - 1 ; i >= 0 ; --i)
				this.drawObject(e, this.m_UnknownFrames.get(i));
		}
		
		// restore clip bounds
		if(clipBounds != null)
			((DrawCameraPreviewOverlayEventArgs)e).canvas.restore();
	}
	
	
	// Create or get unused object-frame.
	private ObjectFrameInfo getObjectFrameInfo()
	{
		// A reused frame keeps its old bounds and info, so callers must set all of them.
		return (this.m_UnusedFrames.size() > 0 ? this.m_UnusedFrames.pop() : new ObjectFrameInfo());
	}
	
	
	// Initialize overrde.
	@Override
	protected void initializeOverride()
	{
		// call super
		super.initializeOverride();

		// create resources
		this.m_FaceFramePaint = new Paint();
		// Stroke style draws outlines only, so the preview stays visible inside each rectangle.
		this.m_FaceFramePaint.setStyle(Paint.Style.STROKE);
		this.m_FaceFramePaint.setStrokeWidth(3);
		
		// prepare components
		IStableFace stableFace = this.getUIComponent(IStableFace.class);
		this.m_ObjectTracker = this.getUIComponent(IObjectTracker.class);
		this.m_Viewfinder = this.getUIComponent(IViewfinder.class);
		this.m_PreviewOverlay = this.getComponent(ICameraPreviewOverlay.class);
		this.m_DualCameraController = this.getUIComponent(IDualCameraController.class);
		this.m_FocusIndicator = this.getUIComponent(IFocusIndicator.class);
		
		// setup 3D rendering
		if(this.m_Viewfinder != null)
			this.m_Use3DRendering = false;
		// This may switch to 3D rendering right away if the OpenGL viewfinder already reports it.
		this.updateRendererState();
		
		// assert components
		if(this.m_Viewfinder == null)
			LOG.E(this.TAG, "initializeOverride() - No IViewFinder interface");
		
		// setup preview overlay
		if(this.m_PreviewOverlay != null)
		{
			// Frames are drawn only when the overlay owns drawing, that is, when 3D rendering is
			// off.
			this.m_PreviewOverlay.addEventHandler(ICameraPreviewOverlay.EVENT_DRAW_OVERLAY, new EventHandler<DrawCameraPreviewOverlayEventArgs>()
			{
				@Override
				public void onEventReceived(Object sender, EventKey<DrawCameraPreviewOverlayEventArgs> key, DrawCameraPreviewOverlayEventArgs e)
				{
					if(!ObjectTrackingRenderer.this.m_Use3DRendering)
						ObjectTrackingRenderer.this.drawObjects(e);
				}
			});
		}
		else
			LOG.E(this.TAG, "initializeOverride() - No ICameraPreviewOverlay interface");
		
		// setup camera activity
		final HTCCamera cameraActivity = this.getCameraActivity();
		cameraActivity.isCaptureUIOpen.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
			{
				// Reopening the capture UI only asks for a redraw, while closing it discards every
				// frame.
				if (e.newValue) {
					if (ObjectTrackingRenderer.this.m_PreviewOverlay != null) {
						ObjectTrackingRenderer.this.m_PreviewOverlay.invalidateOverlay();
					}
				} else {
					// dismiss all objects once capture UI closed
					ObjectTrackingRenderer.this.clearObjects();
				}
			}
		});
		// dismiss all objects once preview stopped
		this.legacyTriggers.add(new Trigger(cameraActivity.isPreviewStarted, false)
		{
			@Override
			protected void onEnter()
			{
				ObjectTrackingRenderer.this.clearObjects();
			}
		});
		// dismiss all objects once video recording started
		this.legacyTriggers.add(new Trigger(cameraActivity.recordingState, RecordingState.Starting)
		{
			@Override
			protected void onEnter()
			{
				ObjectTrackingRenderer.this.clearObjects();
			}
		});
		// dismiss all objects once taking picture
		this.legacyTriggers.add(new Trigger(cameraActivity.takingPictureState, TakingPictureState.TakingPicture)
		{
			@Override
			protected void onEnter()
			{
				ObjectTrackingRenderer.this.clearObjects();
			}
		});

		// setup object tracker
		if(this.m_ObjectTracker != null)
		{
			this.m_ObjectTracker.detectedObjects.addChangedCallback(new PropertyChangedCallback<List<ObjectTrackingInfo>>()
			{
				@Override
				public void onPropertyChanged(Property<List<ObjectTrackingInfo>> property, PropertyChangedEventArgs<List<ObjectTrackingInfo>> e)
				{
					if (!ObjectTrackingRenderer.this.m_Use3DRendering)
						ObjectTrackingRenderer.this.onDetectedObjectsChanged(e.oldValue, e.newValue);
				}
			});
			this.m_ObjectTracker.focusedObject.addChangedCallback(new PropertyChangedCallback<ObjectTrackingInfo>()
			{
				@Override
				public void onPropertyChanged(Property<ObjectTrackingInfo> property, PropertyChangedEventArgs<ObjectTrackingInfo> e)
				{
					// update focused object, mirroring a clone so the tracker's own object keeps its bounds
					ObjectTrackingInfo focused = e.newValue;
					// Front-camera bounds are mirrored here the same way as the detected-object
					// bounds, so the focused face ID and color logic compare frames in one space.
					if (getCameraType().isFrontCamera() && focused != null) {
						focused = (ObjectTrackingInfo)focused.clone();
						focused.bounds = mirrorRect(focused.bounds);
					}
					m_FocusedObject = focused;
					// re-draw
					if (!m_Use3DRendering && m_PreviewOverlay != null) {
						m_PreviewOverlay.invalidateOverlay();
					}
				}
			});

			// dismiss all objects if object-detection was disabled
			this.legacyTriggers.add(new Trigger(this.m_ObjectTracker.isObjectDetectionEnabled, false)
			{
				@Override
				protected void onEnter()
				{
					ObjectTrackingRenderer.this.clearObjects();
				}
			});
		}
		else
			LOG.E(this.TAG, "initializeOverride() - No IObjectTracker interface");

		// setup stable face identifier
		if(stableFace != null)
		{
			stableFace.isStableFace.addChangedCallback(new PropertyChangedCallback<Boolean>()
			{
				@Override
				public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
				{
					m_IsFaceStable = e.newValue;

					// re-draw
					if (!m_Use3DRendering && m_PreviewOverlay != null) {
						m_PreviewOverlay.invalidateOverlay();
					}
					LOG.W(TAG, "initializeOverride() -isStableFace:" + e.newValue);
				}
			});
		}
		else
			LOG.E(this.TAG, "initializeOverride() - No IStableFace interface");
		
		// setup 3D rendering with OpenGL viewfinder
		if(this.m_Viewfinder instanceof IOpenGLViewfinder)
		{
			// The 3D-rendering flag can change at run time, so the renderer state is recomputed on
			// each change.
			this.m_Viewfinder.addPropertyChangedCallback(IOpenGLViewfinder.PROPERTY_IS_3D_PREVIEW_RENDERING, new com.htc.camera2.base.PropertyChangedCallback<Boolean>()
			{
				@Override
				public void onPropertyChanged(Object sender, PropertyKey<Boolean> key, PropertyChangeEventArgs<Boolean> e)
				{
					ObjectTrackingRenderer.this.updateRendererState();
				}
			});
		}
		
		// setup dual-camera controller
		if(this.m_DualCameraController != null)
		{
			this.m_DualCameraController.isDualCameraEnabled.addChangedCallback(new PropertyChangedCallback<Boolean>()
			{
				@Override
				public void onPropertyChanged(Property<Boolean> property, PropertyChangedEventArgs<Boolean> e)
				{
					// Frames are cleared on every change, whether dual camera turns on or off.
					clearObjects();
				}
			});
		}
	}

	// Mirror relative bounds horizontally when activity is requested in landscape.
	private RectF mirrorRect(RectF srcRect) {
		// Bounds are relative, 0 to 1, so mirroring maps x to 1 − x and swaps the edges to keep
		// left below right. For example, (0.1, 0.2, 0.3, 0.4) becomes (0.7, 0.2, 0.9, 0.4). In any
		// other requested orientation the same instance is returned.
		HTCCamera camera = getCameraActivity();
		return camera.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					? new RectF(1-srcRect.right,srcRect.top,1-srcRect.left,srcRect.bottom)
					: srcRect;
	}
	
	// Called when detected objects changed.
	private void onDetectedObjectsChanged(List<ObjectTrackingInfo> oldObjects, List<ObjectTrackingInfo> newObjects)
	{
		// clear unknown frames
		synchronized(this.m_UnknownFrames)
		{
			// Unknown frames cannot be matched across updates, so all of them are released first
			// and then rebuilt.
			for(int i = this.m_UnknownFrames.size() - 1 ; i >= 0 ; --i)
				this.releaseObjectFrameInfo(this.m_UnknownFrames.get(i));
			this.m_UnknownFrames.clear();
		}
		
		// update all frames
		if(newObjects == null || newObjects.size() == 0)
		{
			synchronized(this.m_KnownFrames)
			{
				for(ObjectFrameInfo frameInfo : this.m_KnownFrames.values())
					this.releaseObjectFrameInfo(frameInfo);
				this.m_KnownFrames.clear();
			}
		}
		else
		{
			// add new frames
			ObjectTrackingInfo[] infoArray = new ObjectTrackingInfo[newObjects.size()];
			newObjects.toArray(infoArray);

			// support front camera
			int i = 0;
			// Each entry is cloned before mirroring, so the tracker's own objects keep their
			// bounds.
			if(getCameraType().isFrontCamera()){
				for( i = infoArray.length-1 ; i >= 0; --i){
					ObjectTrackingInfo info = (ObjectTrackingInfo)infoArray[i].clone();
					info.bounds = mirrorRect(infoArray[i].bounds);
					infoArray[i] = info;
				}

			}
			synchronized(this.m_KnownFrames)
			{
				// Collects the face IDs seen in this update. Frames whose IDs are missing are
				// released after the loop.
				HashSet<Integer> checkedIds = new HashSet<Integer>();
				for(i = infoArray.length - 1 ; i >= 0 ; --i)
				{
					ObjectTrackingInfo info = infoArray[i];
					
					// add new object
					if(info.faceID != 0)
					{
						// An existing frame keeps its first tracking info and its current bounds;
						// only its target bounds change, which is what drawObjects moves toward.
						ObjectFrameInfo frameInfo = this.m_KnownFrames.get(info.faceID);
						if(frameInfo == null)
						{
							// A new frame starts with current bounds equal to its target, so it
							// never moves from a stale pooled position.
							frameInfo = this.getObjectFrameInfo();
							frameInfo.objectTrackingInfo = info;
							frameInfo.currentBounds.set(info.bounds);
							this.m_KnownFrames.put(info.faceID, frameInfo);
						}
						frameInfo.actualBounds.set(info.bounds);
						
						// The list is walked backward, so if a face ID appears twice, the earlier
						// list entry sets the final target bounds. For example, with entries at
						// index 0 and 2, index 0 is written last.
						checkedIds.add(info.faceID);
					}
					
					// record unknown object
					else
					{
						// The unknown-list lock is taken while the known-table lock is held, so
						// this path always locks them in that order.
						synchronized(this.m_UnknownFrames)
						{
							ObjectFrameInfo frameInfo = this.getObjectFrameInfo();
							frameInfo.objectTrackingInfo = info;
							frameInfo.currentBounds.set(info.bounds);
							frameInfo.actualBounds.set(info.bounds);
							this.m_UnknownFrames.add(frameInfo);
						}
					}
				}
				
				// release old objects
				for(Object id : this.m_KnownFrames.keySet().toArray())
				{
					if(!checkedIds.contains(id))
					{
						ObjectFrameInfo frameInfo = this.m_KnownFrames.get(id);
						this.m_KnownFrames.remove(id);
						this.releaseObjectFrameInfo(frameInfo);
					}
				}
			}
		}
		
		// re-draw
		if(!this.m_Use3DRendering && this.m_PreviewOverlay != null)
			this.m_PreviewOverlay.invalidateOverlay();
	}

	// Release object-frame.
	private void releaseObjectFrameInfo(ObjectFrameInfo frameInfo)
	{
		// A polygon is only returned to m_FaceFrameLinePool on the viewfinder's rendering queue,
		// and only if m_Is3DRenderingEnabled holds when that task runs. The field is cleared
		// either way.
		frameInfo.objectTrackingInfo = null;
		if(frameInfo.faceFrameLine != null)
		{
			final PolyStraightLine frameLine = frameInfo.faceFrameLine;
			if(this.m_Use3DRendering && this.m_Viewfinder instanceof IOpenGLViewfinder)
			{
				((IOpenGLViewfinder)this.m_Viewfinder).queueRenderingEvent(new Runnable()
				{
					@Override
					public void run()
					{
						if(ObjectTrackingRenderer.this.m_Is3DRenderingEnabled)
							ObjectTrackingRenderer.this.m_FaceFrameLinePool.push(frameLine);
					}
				});
			}
			frameInfo.faceFrameLine = null;
		}
		// The frame is pooled with its bounds unchanged, and getObjectFrameInfo callers overwrite
		// them.
		this.m_UnusedFrames.push(frameInfo);
	}
	
	
	// Update renderer state.
	private void updateRendererState()
	{
		// Without an overlay the mode never changes, and m_Use3DRendering keeps its current value.
		if(this.m_PreviewOverlay == null)
			return;
		if(this.m_Viewfinder instanceof IOpenGLViewfinder && 
			this.m_Viewfinder.getProperty(IOpenGLViewfinder.PROPERTY_IS_3D_PREVIEW_RENDERING).booleanValue())
		{
			// Entering 3D rendering clears the overlay frames once, on the transition only.
			if(!this.m_Use3DRendering)
			{
				this.clearObjects();
				this.m_Use3DRendering = true;
				if(this.m_PreviewOverlay != null)
					this.m_PreviewOverlay.invalidateOverlay();
			}
		}
		else if(this.m_Use3DRendering)
		{
			// The tracker callbacks were ignored while in 3D mode, so on leaving it the current
			// detected list is replayed to rebuild the frames.
			this.m_Use3DRendering = false;
			if(this.m_ObjectTracker != null)
				this.onDetectedObjectsChanged(null, this.m_ObjectTracker.detectedObjects.getValue());
		}
	}
}
