/*
 * Shows or hides a grid overlay on the camera preview and sizes its container to match the preview
 * area. initializeOverride looks up the viewfinder, dual camera and split photo controllers,
 * registers change callbacks, then computes visibility once. Every callback either recomputes
 * visibility through updateGridVisibility or, while the grid is visible, resizes the container
 * through updateContainerSize. Visibility comes from the newest open VisibilityHandle if there is
 * one; otherwise it comes from the grid setting combined with activity, preview, capture UI and
 * viewfinder state. PROPERTY_IS_VISIBLE records the last applied state, so a result equal to it
 * changes nothing.
 */
package com.htc.camera2.component;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.RelativeLayout;

import com.htc.camera2.CameraPreviewState;
import com.htc.camera2.CameraSettings;
import com.htc.camera2.CloseableHandle;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.HandleList;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.RecordingState;
import com.htc.camera2.ScreenResolution;
import com.htc.camera2.UIState;
import com.htc.camera2.base.DynamicPropertyChangedListener;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.dualcamera.IDualCameraController;
import com.htc.camera2.property.Property;
import com.htc.camera2.property.PropertyChangedCallback;
import com.htc.camera2.property.PropertyChangedEventArgs;
import com.htc.camera2.splitcapture.ISplitPhotoController;
import com.htc.camera2.ui.ICameraPreviewGrid;
import com.htc.camera2.ui.IViewfinder;

/**
 * Grid view UI.
 */
final class GridViewUI extends UIComponent implements ICameraPreviewGrid
{
	// Private Members
	private IDualCameraController m_DualCameraController;
	private RelativeLayout m_GridViewContainer;
	private ISplitPhotoController m_SplitPhotoController;
	private IViewfinder m_Viewfinder;
	/**
	 * Handles are kept in opening order; while the list is non-empty, the last handle's isVisible
	 * decides visibility and all other rules are ignored.
	 */
	private final HandleList<VisibilityHandle> m_VisibilityHandles = new HandleList<VisibilityHandle>();


	// Constructor
	GridViewUI(HTCCamera cameraActivity)
	{
		super("Grid View UI", true, cameraActivity, R.id.grid_view);
		// Automatic inflation is turned off; initializeUI fetches the container from the base
		// layout the first time the grid is shown.
		this.disableAutoInflateView();
	}


	// Called when initializing.
	@Override
	protected void initializeOverride()
	{
		// call super
		super.initializeOverride();

		// get component
		m_Viewfinder = this.getComponent(IViewfinder.class);
		// Both controllers are optional: a missing one is only logged, and every later use checks
		// it for null.
		m_DualCameraController = this.getComponent(IDualCameraController.class);
		if (m_DualCameraController == null)
		{
			LOG.E(TAG, "initializeOverride() - Cannot find IDualCameraController");
		}
		m_SplitPhotoController = this.getComponent(ISplitPhotoController.class);
		if (m_SplitPhotoController == null)
		{
			LOG.E(TAG, "initializeOverride() - Cannot find ISpiltPhotoController");
		}

		// update working stage
		this.setupPropertyChangedCallbacks();
		// Callbacks are registered first, so the grid starts from current values here and later
		// changes recompute it.
		this.updateGridVisibility();
	}


	// Initialize UI.
	private void initializeUI()
	{
		// check status
		if (m_GridViewContainer != null)
		{
			// The container is looked up once and reused on every later show.
			return;
		}

		// initialize container
		View baseLayout = this.getBaseLayout();
		m_GridViewContainer = (RelativeLayout)baseLayout.findViewById(R.id.grid_container);
	}


	// Setup all callbacks for PropertyChanged event
	private void setupPropertyChangedCallbacks()
	{
		final HTCCamera cameraActivity = this.getCameraActivity();
		cameraActivity.actionScreenState.addChangedCallback(new PropertyChangedCallback<UIState>()
		{
			@Override
			public void onPropertyChanged(Property<UIState> property,
					PropertyChangedEventArgs<UIState> e)
			{
				GridViewUI.this.updateGridVisibility();
			}
		});
		// The grid setting is watched by its key name through a listener kept in
		// dynamicPropertyChangedListeners, unlike the direct callbacks used for the other inputs.
		this.dynamicPropertyChangedListeners.add(new DynamicPropertyChangedListener<Boolean>(
				cameraActivity, "Settings.IsGridVisible")
		{
			@Override
			protected void onPropertyChanged(PropertyKey<Boolean> propertyKey,
					PropertyChangeEventArgs<Boolean> e)
			{
				GridViewUI.this.updateGridVisibility();
			}
		});
		cameraActivity.isSwitchingCamera.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Property<Boolean> property,
					PropertyChangedEventArgs<Boolean> e)
			{
				GridViewUI.this.updateGridVisibility();
			}
		});
		cameraActivity.isActivityPaused.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Property<Boolean> property,
										  PropertyChangedEventArgs<Boolean> e)
			{
				GridViewUI.this.updateGridVisibility();
			}
		});
		cameraActivity.isCaptureUIOpen.addChangedCallback(new PropertyChangedCallback<Boolean>()
		{
			@Override
			public void onPropertyChanged(Property<Boolean> property,
					PropertyChangedEventArgs<Boolean> e)
			{
				GridViewUI.this.updateGridVisibility();
			}
		});
		cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE, new com.htc.camera2.base.PropertyChangedCallback<CameraPreviewState>()
		{
			@Override
			public void onPropertyChanged(Object sender, PropertyKey<CameraPreviewState> key,
					PropertyChangeEventArgs<CameraPreviewState> e)
			{
				GridViewUI.this.updateGridVisibility();
			}
		});
		// Without a viewfinder, cover and bounds changes are not watched, and updateContainerSize
		// returns early anyway.
		if (m_Viewfinder != null)
		{
			m_Viewfinder.addPropertyChangedCallback(IViewfinder.PROPERTY_IS_PREVIEW_COVER_VISIBLE,
					new com.htc.camera2.base.PropertyChangedCallback<Boolean>()
					{
						@Override
						public void onPropertyChanged(Object sender, PropertyKey<Boolean> key,
								PropertyChangeEventArgs<Boolean> e)
						{
							GridViewUI.this.updateGridVisibility();
						}
					});
			m_Viewfinder.addPropertyChangedCallback(IViewfinder.PROPERTY_PREVIEW_BOUNDS,
					new com.htc.camera2.base.PropertyChangedCallback<Rect>()
					{
						@Override
						public void onPropertyChanged(Object sender, PropertyKey<Rect> key,
								PropertyChangeEventArgs<Rect> e)
						{
							// update container size
							if (GridViewUI.this.getProperty(ICameraPreviewGrid.PROPERTY_IS_VISIBLE))
							{
								// Resizing is skipped while hidden because updateGridVisibility
								// sizes the container just before showing it.
								GridViewUI.this.updateContainerSize();
							}
						}
					});

		}
		if (m_SplitPhotoController != null)
		{
			m_SplitPhotoController.addPropertyChangedCallback(
					ISplitPhotoController.PROPERTY_PREVIEW_VISIBLE_BOUNDS,
					new com.htc.camera2.base.PropertyChangedCallback<RectF>()
					{
						@Override
						public void onPropertyChanged(Object sender, PropertyKey<RectF> key,
								PropertyChangeEventArgs<RectF> e)
						{
							if (GridViewUI.this.getProperty(ICameraPreviewGrid.PROPERTY_IS_VISIBLE))
							{
								GridViewUI.this.updateContainerSize();
							}
						}
					});
		}
	}


	// Update container size.
	private void updateContainerSize()
	{
		if (m_GridViewContainer == null || m_Viewfinder == null)
		{
			// No container means the grid has never been shown; either way there is nothing to
			// size yet.
			return;
		}
		Rect previewBounds = m_Viewfinder.getProperty(IViewfinder.PROPERTY_PREVIEW_BOUNDS);
		RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams)m_GridViewContainer
				.getLayoutParams();
		// By default the container exactly covers the viewfinder's preview bounds.
		layoutParam.leftMargin = previewBounds.left;
		layoutParam.topMargin = previewBounds.top;
		layoutParam.width = previewBounds.width();
		layoutParam.height = previewBounds.height();
		if (null != m_DualCameraController
				&& m_DualCameraController.isDualCameraEnabled.getValue()
				&& m_DualCameraController.captureStyle.getValue() == IDualCameraController.CaptureStyle.HalfSplit)
		{
			// In half-split dual camera mode the left margin mirrors the right gap. For example,
			// screen width 1080 and preview right 1000 give leftMargin 80 and width 1000 - 80 =
			// 920, which leaves 80 on each side. The width uses the new margin, so these two lines
			// must stay in this order.
			layoutParam.leftMargin = ScreenResolution.CURRENT.actualWidth - previewBounds.right;
			layoutParam.width = previewBounds.right - layoutParam.leftMargin;
		}
		if (null != m_SplitPhotoController && m_SplitPhotoController.isSplitCaptureActive.getValue())
		{
			RectF rect = m_SplitPhotoController
					.getProperty(ISplitPhotoController.PROPERTY_PREVIEW_VISIBLE_BOUNDS);
			// Applied last, so split capture wins over the dual camera case. Only the horizontal
			// extent comes from the float bounds, rounded to whole pixels; top and height keep the
			// preview values.
			layoutParam.leftMargin = Math.round(rect.left);
			layoutParam.width = Math.round(rect.width());
		}
		// The edited layout params take effect only after a new layout pass.
		m_GridViewContainer.requestLayout();
	}


	// Update grid visibility.
	private void updateGridVisibility()
	{
		//Determine visible
		boolean isVisible;
		// Rules are checked in priority order: an open handle, then the grid setting, then each
		// state that hides the grid.
		if (!m_VisibilityHandles.isEmpty())
		{
			isVisible = m_VisibilityHandles.getLast().isVisible;
		}
		else if (this.getSettings().getProperty(CameraSettings.PROPERTY_IS_GRID_VISIBLE))
		{
			final HTCCamera cameraActivity = this.getCameraActivity();
			if (cameraActivity.isActivityPaused.getValue()
					|| cameraActivity.getProperty(HTCCamera.PROPERTY_CAMERA_PREVIEW_STATE) != CameraPreviewState.STARTED)
			{
				// Even with the setting on, the grid stays hidden while paused or until the
				// preview state is STARTED.
				isVisible = false;
			}
			else if (!cameraActivity.isCaptureUIOpen.getValue()
					&& !cameraActivity.recordingState.equals(RecordingState.Starting))
			{
				// The grid is hidden when the capture UI is closed, unless recording is in its
				// Starting state.
				isVisible = false;
			}
			else if (cameraActivity.isActionScreenOpen() || cameraActivity.isSwitchingCamera.getValue())
			{
				isVisible = false;
			}
			else
			{
				// If no earlier rule hides the grid, it is visible unless the viewfinder's preview
				// cover is showing.
				isVisible = !(m_Viewfinder != null
						&& m_Viewfinder.getProperty(IViewfinder.PROPERTY_IS_PREVIEW_COVER_VISIBLE));
			}
		}
		else
		{
			isVisible = false;
		}

		// no need to update
		if (this.getProperty(PROPERTY_IS_VISIBLE) == isVisible)
		{
			// An unchanged result skips the show call and any resize.
			return;
		}

		// initialize UI
		if (isVisible)
		{
			// The container must be fetched before updateContainerSize, which returns early
			// without it; sizing happens before the grid is shown.
			this.initializeUI();
			this.updateContainerSize();
		}

		// show UI
		this.showUI(m_GridViewContainer, isVisible, isVisible);

		// update state
		this.setReadOnlyProperty(PROPERTY_IS_VISIBLE, isVisible);
	}


	// Internal handle.
	private final class VisibilityHandle extends CloseableHandle
	{
		// Fields
		public boolean isVisible;


		// Constructor
		protected VisibilityHandle()
		{
			super(null);
		}


		// Close handle.
		@Override
		protected void onClose(int flags)
		{
			// check thread
			GridViewUI.this.threadAccessCheck();

			// remove
			final boolean isLastHandle = m_VisibilityHandles.isLastHandle(this);
			// isLastHandle is read before removal, because afterwards the last handle would be a
			// different one. Visibility is recomputed only when the closed handle was the one in
			// effect; a handle that is not in the list changes nothing.
			if (m_VisibilityHandles.remove(this))
			{
				// update visibility
				if (isLastHandle)
				{
					GridViewUI.this.updateGridVisibility();
				}
			}
		}
	}
}
