/*
 * Shows one dialog at a time for the camera activity and turns it to match the UI rotation.
 * showDialog takes the single view out of the dialog's content frame and puts it inside a
 * DialogContainer, which centers it and rotates it. A UI rotation change goes through
 * onUIRotationChanged to rotateDialog, which animates the dialog and hides it. A delayed
 * MSG_SHOW_DIALOG_AFTER_SYSTEM_ROTATE message, or the configuration-orientation callback, then
 * restores its layout, alpha and dim. m_Dialog, m_DialogView, m_DialogContainer and
 * m_CurrentDialogHandle are cleared together on hide or dismiss, and hasDialog follows them. Calls
 * made off the dependency thread are reposted with invokeAsync.
 */
package com.htc.camera2.component;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.htc.camera2.AnimationManager;
import com.htc.camera2.DisplayDevice;
import com.htc.camera2.FeatureConfig;
import com.htc.camera2.HTCCamera;
import com.htc.camera2.Handle;
import com.htc.camera2.IRotateDialogManager;
import com.htc.camera2.IUIRotationManager;
import com.htc.camera2.LOG;
import com.htc.camera2.R;
import com.htc.camera2.SessionHandle;
import com.htc.camera2.base.PropertyChangeEventArgs;
import com.htc.camera2.base.PropertyChangedCallback;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.input.KeyEventArgs;
import com.htc.camera2.rotate.UIRotation;
import com.htc.camera2.trigger.Trigger;
import com.htc.lib3.windowapi.HtcWrapWindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Provide APIs for creating and rotating dialogs.
 */
final class RotateDialogManager extends IRotateDialogManager
{
	//
	// CONSTANTS
	//
	private static final int MSG_SHOW_DIALOG_AFTER_SYSTEM_ROTATE = 10001;


	//
	// NESTED CLASSES
	//

	/**
	 * Layout which lays out dialog in center.
	 */
	private final static class DialogContainer extends RelativeLayout
	{
		//
		// PRIVATE FIELDS
		//
		private UIRotation m_Rotation = UIRotation.SCREEN_ROTATION;

		//
		// CONSTRUCTOR
		//
		public DialogContainer(Context context)
		{
			super(context);
		}
		

		//
		// OVERRIDED METHODS
		//
		@Override 
		protected void onLayout (boolean changed, int l, int t, int r, int b)
		{ 
			// Only the first child is placed, centered in the given bounds; for example l=0,
			// r=1000 and a 600-pixel-wide child give childLeft = 0 + (1000 - 600) / 2 = 200.
			if (this.getChildCount() != 0) 
			{ 
				View child = this.getChildAt(0); 
				int childWidth = child.getMeasuredWidth(); 
				int childHeight = child.getMeasuredHeight(); 
				int childLeft = l + (r - l - childWidth) / 2;
				int childTop = t + (b - t - childHeight) / 2; 
				child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight); 
			} 
		}


		@Override 
		
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// The width is forced to an exact target. In landscape it is SCREEN_WIDTH minus 21% of
			// SCREEN_HEIGHT: with 1920 and 1080 that is (int)(1920 - 226.8) = 1693. In portrait it
			// is SCREEN_HEIGHT minus the margin_m_2 dimension.
			int targetWidth;

			if (m_Rotation.isLandscape())
				targetWidth = (int)(DisplayDevice.SCREEN_WIDTH - DisplayDevice.SCREEN_HEIGHT * 0.21);
			else
			{
				targetWidth = DisplayDevice.SCREEN_HEIGHT - (int)getResources().getDimension(R.dimen.margin_m_2);			
			}

			int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY);			
			super.onMeasure(childWidthMeasureSpec, heightMeasureSpec);

			// When the UI landscape/portrait kind differs from the screen rotation's, the
			// container is made square on the larger of width and height, so the turned content
			// still fits. For example, targetWidth 1693 and a measured height of 800 give 1693 x
			// 1693.
			if (FeatureConfig.allowSystemRotate())
			{
				if (m_Rotation.isLandscape())
				{
					if (m_Rotation.isLandscape() == UIRotation.SCREEN_ROTATION.isLandscape())
					{
						this.setMeasuredDimension(targetWidth, this.getMeasuredHeight());
					}
					else
					{
						int targetHeight = Math.max(targetWidth, this.getMeasuredHeight());
						this.setMeasuredDimension(targetHeight, targetHeight);
					}
				}
				else
				{
					if (m_Rotation.isLandscape())
					{
						this.setMeasuredDimension(this.getMeasuredHeight(), targetWidth);
					}
					else
					{
						// In portrait the measured width grows to the measured height if that is
						// larger, and the height is kept.
						int targetHeight = Math.max(targetWidth, this.getMeasuredHeight());
						this.setMeasuredDimension(targetHeight, this.getMeasuredHeight());
					}
				}
			}
			else
			{
				if (m_Rotation.isLandscape() == UIRotation.SCREEN_ROTATION.isLandscape())
				{
					this.setMeasuredDimension(targetWidth, this.getMeasuredHeight());
				}
				else
				{
					int targetHeight = Math.max(targetWidth, this.getMeasuredHeight());
					this.setMeasuredDimension(targetHeight, targetHeight);
				}
			}

		}


		/**
		 * This overload takes a UIRotation rather than degrees. With system rotation the window
		 * already follows the device, so the view is only flipped: 0 degrees for deviceOrientation
		 * 0 or 270, otherwise 180. It relayouts even when the rotation is unchanged.
		 */
		public void setRotation(UIRotation rotation)
		{
			if(FeatureConfig.allowSystemRotate())
			{
				m_Rotation = rotation;

				if (m_Rotation.deviceOrientation == 270 || m_Rotation.deviceOrientation == 0)
				{
					super.setRotation(0);
				}
				else
				{
					super.setRotation(180.0f);
				}
				requestLayout();
			}
			else
			{
				// Without system rotation, work is done only on a change. The view turns by the
				// screen rotation's deviceOrientation minus the new one: with 0 and 270 the turn
				// is -270 degrees. The stored rotation is updated first, so onMeasure sizes the
				// container for the new rotation.
				if (m_Rotation != rotation)
				{
					m_Rotation = rotation;
					super.setRotation(UIRotation.SCREEN_ROTATION.deviceOrientation - rotation.deviceOrientation);
					requestLayout();
					
					if (((HTCCamera)this.getContext()).getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
					{
						// The center gravity is changed after setRotation(). We need to modify x position to make dialog in center.
						if (m_Rotation.isLandscape())
						{
							// Example: with w = max(1693, 800) = 1693 and SCREEN_HEIGHT 1080, px =
							// (1693 - 1080) / 2 = 306, so the container is shifted 306 pixels
							// left.
							int w = Math.max((int) (DisplayDevice.SCREEN_WIDTH - DisplayDevice.SCREEN_HEIGHT * 0.21), this.getMeasuredHeight());
							int px = (w - DisplayDevice.SCREEN_HEIGHT) / 2;
							this.setTranslationX(-px);
						}
						else
							this.setTranslationX(0f);
					}
				}
			}
		}
	}


	//
	// PRIVATE FIELDS
	//
	private Handle m_CurrentDialogHandle;
	/**
	 * Wraps the current dialog's view inside its content frame; it is null while no dialog is
	 * shown.
	 */
	private DialogContainer m_DialogContainer;
	private Dialog m_Dialog;
	private View m_DialogView;
	/**
	 * Rotation last applied by rotateDialog in system-rotate mode.
	 */
	private UIRotation m_Rotation = UIRotation.SCREEN_ROTATION;
	/**
	 * Configuration orientation the container layout was last built for; handleMessage compares it
	 * with the live configuration to decide whether to rebuild.
	 */
	private int m_nDialogConfigurationOrientation;
	/**
	 * Width last passed to showDialog, reused when the layout is rebuilt after the system
	 * orientation changes.
	 */
	private int m_nContentWidth;
	private float m_dimAmount = 0.6f;
	/**
	 * Dismiss wrappers of shown dialogs. Each removes itself on dismiss, and deinitializeOverride
	 * calls those that are still listed.
	 */
	private List<DialogInterface.OnDismissListener> m_DialogDismissListener = new ArrayList<DialogInterface.OnDismissListener>();
	
	
	//
	// CONSTRUCTOR
	//
	/**
	 * Initialize RotateDialogManager
	 */
	protected RotateDialogManager(HTCCamera cameraActivity)
	{
		super("Rotate Dialog Manager", true, cameraActivity, false);
	}


	//
	// METHODS
	//

	
	@Override
	protected void initializeOverride()
	{
		super.initializeOverride();

		HTCCamera cameraActivity = this.getCameraActivity();
		
		// setup trigger
		this.legacyTriggers.add(new Trigger(cameraActivity.isActivityPaused, true)
		{
			@Override
			protected void onEnter()
			{
				// Runs when the activity becomes paused, so a dialog never stays open across a
				// pause.
				if (m_CurrentDialogHandle != null)
				{
					LOG.V(TAG, "Close dialog automatically");
					hideDialog(m_CurrentDialogHandle);
				}
			}
		});

		// Re-layout the dialog when the system configuration orientation matches the UI rotation.
		if (FeatureConfig.allowSystemRotate())
		{
			cameraActivity.addPropertyChangedCallback(HTCCamera.PROPERTY_CONFIGURATION_ORIENTATION, new PropertyChangedCallback<Integer>()
			{
				@Override
				public void onPropertyChanged(Object sender, PropertyKey<Integer> key, PropertyChangeEventArgs<Integer> e)
				{
					// Acts only on a plain landscape or portrait value, and only when it matches
					// the UI rotation. A deviceOrientation of 90 or 270 expects landscape and 0 or
					// 180 expects portrait. For example, a UI at 90 with a new portrait
					// configuration is ignored until the landscape event arrives.
					if (e != null && (e.newValue.intValue() == Configuration.ORIENTATION_LANDSCAPE || e.newValue.intValue() == Configuration.ORIENTATION_PORTRAIT))
					{
						LOG.V(TAG,"CALLBACK PROPERTY_CONFIGURATION_ORIENTATION");
						IUIRotationManager RotationMgr = RotateDialogManager.this.getCameraActivity().getComponentManager().getComponent(IUIRotationManager.class);

						if (RotationMgr != null)
						{
							int nUIRotationDegree = RotationMgr.getUIRotation().deviceOrientation;
							if (nUIRotationDegree % 180 != 0 && e.newValue.intValue() == Configuration.ORIENTATION_PORTRAIT)
							{
								LOG.V(TAG,"CALLBACK PROPERTY_CONFIGURATION_ORIENTATION. Ignore portrait");
								return;
							}
							else if (nUIRotationDegree % 180 == 0 && e.newValue.intValue() == Configuration.ORIENTATION_LANDSCAPE)
							{
								LOG.V(TAG,"CALLBACK PROPERTY_CONFIGURATION_ORIENTATION. Ignore landscape");
								return;
							}
							showDialogAfterScreenOrientationChanged(m_nContentWidth);
						}
					}
				}
			});
		}
	}
	
	
	@Override
	protected void deinitializeOverride()
	{
		// Taken before hideDialog nulls m_Dialog, so the dismiss listeners below still receive the
		// dialog.
		Dialog currentDialog = m_Dialog;
		hideDialog(m_CurrentDialogHandle);
		
		// notify dismiss listeners
		Object []listenerObjs = m_DialogDismissListener.toArray();
		// Iterates over an array copy because each listener removes itself from
		// m_DialogDismissListener while it runs.
		for(Object listener : listenerObjs)
			((DialogInterface.OnDismissListener)listener).onDismiss(currentDialog);
		
		m_DialogContainer = null;
		
		super.deinitializeOverride();
	}


	@Override
	protected void onUIRotationChanged(UIRotation prevRotation, UIRotation rotation)
	{
		this.rotateDialog(rotation);
	}


	/**
	 * Rotate dialog
	 * @param rotation
	 */
	private void rotateDialog(final UIRotation rotation)
	{
			
		// With system rotation, the dim is cleared and the dialog is hidden during the turn. A
		// message 800 ms later restores it once the system configuration has had time to follow.
		if (FeatureConfig.allowSystemRotate())
		{
			if (m_Dialog != null)
			{
				// Clear dim
				m_Dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				
				final ViewGroup dialogContent = (ViewGroup)m_Dialog.findViewById(android.R.id.content);
				if (dialogContent != null)
				{
				
					if (m_DialogContainer != null)
					{	
						LOG.V(TAG,"rotateDialog() DialogContainer");
						m_Rotation = rotation;
						// Restore the dialog after a delay instead of re-layouting it here.
						sendMessage(this, MSG_SHOW_DIALOG_AFTER_SYSTEM_ROTATE, 800, true);

						// Only a fully visible container is animated. A container already hidden,
						// such as one left at alpha 0 by showDialog, is just turned, so it stays
						// hidden until the delayed message.
						if (m_DialogContainer.getVisibility() == View.VISIBLE && m_DialogContainer.getAlpha() == 1.0f)
						{
							// Rotate the container and hide it; it is shown again by the delayed message.
							AnimationManager.showAlphaRotateAnimation(m_DialogContainer, rotation.surfaceRotation,
							250, new AnimationManager.AlphaRotateAnimationCallback()
							{
								@Override
								public void updateOrientation(View view, int orientation)
								{
									if(view == m_DialogContainer)
									{
										LOG.V(TAG, "rotateDialog() DialogContainer rotate and hide");

										// The container is turned and left at alpha 0 inside the
										// animation callback; the delayed message or the
										// orientation callback brings the alpha back.
										m_DialogContainer.setRotation(rotation);
										m_DialogContainer.setAlpha(0.0f);
									}
								}
							});
						}
						else
						{
							m_DialogContainer.setRotation(rotation);
						}	
					}
					else
					{
						// With no container, the content frame itself is flipped: 180 degrees for
						// deviceOrientation 90 or 180, 0 otherwise.
						LOG.V(TAG,"rotateDialog() dialog content");

						sendMessage(this, MSG_SHOW_DIALOG_AFTER_SYSTEM_ROTATE, 800, true);
						AnimationManager.showAlphaRotateAnimation(dialogContent, rotation.surfaceRotation,
						250, new AnimationManager.AlphaRotateAnimationCallback()
						{
							@Override
							public void updateOrientation(View view, int orientation)
							{
								final ViewGroup dialogContent = (ViewGroup) m_Dialog.findViewById(android.R.id.content);
								if (view == dialogContent)
								{
									LOG.V(TAG, "rotateDialog() content rotate and hide");
									if (rotation.deviceOrientation == (90) || rotation.deviceOrientation == (180))
										dialogContent.setRotation(180);
									else
										dialogContent.setRotation(0);
									dialogContent.setAlpha(0.0f);
								}
							}
						});
					}
				}
			}	// END if (m_Dialog != null)
		}
		else
		{
			// Without system rotation, a visible container is turned in a 400 ms animation, while
			// a hidden one is turned at once.
			if (m_DialogContainer != null)
			{
				if (m_DialogContainer.getVisibility() == View.VISIBLE)
				{
					AnimationManager.showAlphaRotateAnimation(m_DialogContainer, rotation.surfaceRotation,
					400, new AnimationManager.AlphaRotateAnimationCallback()
					{
						@Override
						public void updateOrientation(View view, int orientation)
						{
							if (view == m_DialogContainer)
								m_DialogContainer.setRotation(rotation);
						}
					});
				}
				else
				{
					m_DialogContainer.setRotation(rotation);
				}
			}
		}
	}


	/**
	 * Show a dialog
	 */
	@Override
	public Handle showDialog(final Dialog dialog, final OnDismissListener dismissListener, final boolean useDefaultKeyListener, final int width)
	{
		// check parameter
		if (dialog == null)
		{
			// A null dialog gets no handle and nothing is shown.
			LOG.E(TAG, "showDialog(), dialog is null");
			return null;
		}
		
		// create handle
		final Handle handle = new SessionHandle("RotateDialog");
		LOG.V(TAG, "showDialog() - Create handle : ", handle);
		
		// show dialog
		if(this.isDependencyThread())
			this.showDialog(handle, dialog, dismissListener, useDefaultKeyListener, width);
		else
		{
			LOG.V(TAG, "showDialog() - Called from another thread");
			this.invokeAsync(new Runnable()
			{
				@Override
				public void run() 
				{
					RotateDialogManager.this.showDialog(handle, dialog, dismissListener, useDefaultKeyListener, width);
				}
			});
		}
		
		// complete
		return handle;
	}
	private void showDialog(Handle handle, final Dialog dialog, final OnDismissListener dismissListener, final boolean useDefaultKeyListener, final int width)
	{
		// If the component is not running, nothing is shown; the handle the caller already holds
		// then never becomes current, and hideDialog ignores it.
		if(!this.isRunning())
		{
			LOG.W(TAG, "showDialog() - Component is not running");
			return;
		}
		LOG.V(TAG, "showDialog() - Handle : ", handle);
			
		// hide previous dialog
		this.hideDialog(m_CurrentDialogHandle);
		
		// show dialog
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		
		// Keep the transient status bar and the immersive confirmation from showing up.
		WindowManager.LayoutParams fparams = dialog.getWindow().getAttributes();
	    try {
	    	HtcWrapWindowManager.addCustomFlags(fparams, HtcWrapWindowManager.CUSTOM_FLAG_FORBID_TRANSIENT_STATUS_BAR);
	    	HtcWrapWindowManager.addCustomFlags(fparams, HtcWrapWindowManager.CUSTOM_FLAG_FORBID_IMMERSIVE_CONFIRMATION);
	    	dialog.getWindow().setAttributes(fparams);
	    }
	    catch(NoSuchFieldException e)
        {
       	  LOG.W(TAG, "Custom window flag not supported.");
        }

		dialog.show();
       
		m_DialogContainer = new DialogContainer(this.getCameraActivity());

		final ViewGroup dialogContent = (ViewGroup)dialog.findViewById(android.R.id.content);
		dialogContent.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		// The dialog's content frame must hold its view as the first child. Otherwise the dialog
		// is dismissed and the method returns.
		m_DialogView  = dialogContent.getChildAt(0);

		if (m_DialogView == null)
		{
			LOG.E(TAG, "showDialog(), child is null");
			dialog.dismiss();
			return;
		}

		// A view can have only one parent, so it is detached from the content frame before it is
		// added to the container.
		dialogContent.removeView(m_DialogView);

		int nSystemOrientation = this.getCameraActivity().getResources().getConfiguration().orientation;
		if (FeatureConfig.allowSystemRotate())
		{
			if (nSystemOrientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				LOG.V(TAG, "showDialog() landscape");
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
				param.addRule(RelativeLayout.CENTER_IN_PARENT);
				m_DialogContainer.addView(m_DialogView, param);
				FrameLayout.LayoutParams containerParam = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);

				// In landscape the container keeps the navigation bar's height free on the right;
				// the portrait layouts keep it free at the bottom.
				containerParam.rightMargin = DisplayDevice.SCREEN_RESOLUTION.navigationBarHeight;

				dialogContent.addView(m_DialogContainer, containerParam);
				m_nDialogConfigurationOrientation = Configuration.ORIENTATION_LANDSCAPE;
			}
			else
			{
				LOG.V(TAG, "showDialog() portrait");

				// The view is measured with no limit to compare its natural size. A
				// wider-than-tall view, such as 600x400, gets WRAP_CONTENT height and a
				// full-height container. A tall one, such as 400x600, gets a width x width square
				// for both.
				m_DialogView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				int nDialogViewHeight = m_DialogView.getMeasuredHeight();
				int nDialogViewWidth = m_DialogView.getMeasuredWidth();

				RelativeLayout.LayoutParams param;
				if (nDialogViewHeight < nDialogViewWidth)
					param = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
				else
					param = new RelativeLayout.LayoutParams(width, width);

				param.addRule(RelativeLayout.CENTER_IN_PARENT);

				m_DialogContainer.addView(m_DialogView, param);

				FrameLayout.LayoutParams containerParam;
				if (nDialogViewHeight < nDialogViewWidth)
					containerParam = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
				else
					containerParam = new FrameLayout.LayoutParams(width, width);

				containerParam.bottomMargin = DisplayDevice.SCREEN_RESOLUTION.navigationBarHeight;

				dialogContent.addView(m_DialogContainer, containerParam);

				m_nDialogConfigurationOrientation = Configuration.ORIENTATION_PORTRAIT;
			}
		}
		else
		{
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
			param.addRule(RelativeLayout.CENTER_IN_PARENT);
			m_DialogContainer.addView(m_DialogView, param);

			FrameLayout.LayoutParams containerParam = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
			containerParam.bottomMargin = DisplayDevice.SCREEN_RESOLUTION.navigationBarHeight;
			dialogContent.addView(m_DialogContainer, containerParam);
		}

		// Both the content frame and the container cancel the dialog when a touch reaches them.
		// Returning false leaves the touch unconsumed.
		View.OnTouchListener dialogOutsideTocuhListener = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (m_Dialog != null)
					m_Dialog.cancel();
				return false;
			}
		};
		
		dialogContent.setOnTouchListener(dialogOutsideTocuhListener);
		m_DialogContainer.setOnTouchListener(dialogOutsideTocuhListener);
		
		// Setup rotational UI
		UIRotation rotation = this.getUIRotation();
		// In the non-system-rotate path, setRotation works only when the rotation differs from
		// SCREEN_ROTATION, the container's start value.
		m_DialogContainer.setRotation(rotation);
	
		// Set key listener
		if (useDefaultKeyListener)
			dialog.setOnKeyListener(mDialogKeyListener);
		
		// Set dismiss listener
		OnDismissListener dialogDismissListener = new OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog) 
			{
				// Does nothing once the component is deinitialized. The shared state is cleared
				// only if the dismissed dialog is still the current one, since a newer dialog may
				// have replaced it. The caller's listener is called in both cases.
				if(RotateDialogManager.this.getProperty(IComponent.PROPERTY_STATE) != IComponent.State.DEINITIALIZED)
				{
					if(m_Dialog == dialog)
					{
						m_Dialog = null;
						m_DialogView = null;
						m_CurrentDialogHandle = null;
						m_DialogContainer = null;
						hasDialog.setValue(propertyOwnerKey, false);
					}
					if (dismissListener != null)
						dismissListener.onDismiss(dialog);
					m_DialogDismissListener.remove(this);
				}
			}
		};
		dialog.setOnDismissListener(dialogDismissListener);
		m_DialogDismissListener.add(dialogDismissListener);

	
		// remember dialog
		m_Dialog = dialog;
		m_CurrentDialogHandle = handle;
		hasDialog.setValue(propertyOwnerKey, true);

		if (FeatureConfig.allowSystemRotate())
		{
			m_nContentWidth = width;

			// If UI and system orientation do not match, hide the container and re-layout the dialog later.
			if ( (rotation.deviceOrientation % 180 == 0 && nSystemOrientation == Configuration.ORIENTATION_LANDSCAPE)
				|| (rotation.deviceOrientation % 180 != 0 && nSystemOrientation == Configuration.ORIENTATION_PORTRAIT) )
			{
				LOG.V(TAG,"showDialog() UI and system orientation is not match.");
				m_DialogContainer.setAlpha(0f);
				sendMessage(this, MSG_SHOW_DIALOG_AFTER_SYSTEM_ROTATE, 2000, true);
			}
		}
	}


	/**
	 * Uses the same sizing rules as showDialog for the current configuration, but replaces the
	 * layout params of views already in place instead of adding them. It then makes the container
	 * visible, reapplies the UI rotation and turns the dim back on.
	 */
	private void showDialogAfterScreenOrientationChanged(int width)
	{
		LOG.V(TAG,"showDialogAfterScreenOrientationChanged()");

		if(!this.isRunning())
		{
			LOG.W(TAG, "showDialogAfterScreenOrientationChanged() - Component is not running");
			return;
		}

		if (m_Dialog == null)
		{
			LOG.V(TAG,"showDialogAfterScreenOrientationChanged() m_Dialog null. Ignore!");
			return;
		}

		// With no container, only the content frame's alpha and the dim are restored.
		if (m_DialogContainer == null)
		{
			final ViewGroup dialogContent = (ViewGroup)m_Dialog.findViewById(android.R.id.content);
			if (dialogContent != null)
				dialogContent.setAlpha(1.0f);
			m_Dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			LOG.V(TAG,"showDialogAfterScreenOrientationChanged() m_DialogContainer null. Ignore!");
			return;
		}

		if (m_DialogView == null)
		{
			LOG.V(TAG,"showDialogAfterScreenOrientationChanged() m_DialogView null. Ignore!");
			return;
		}

		int nSystemOrientation = this.getCameraActivity().getResources().getConfiguration().orientation;
		if (nSystemOrientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			LOG.V(TAG, "showDialog() landscape");
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);

			param.addRule(RelativeLayout.CENTER_IN_PARENT);
			m_DialogView.setLayoutParams(param);

			FrameLayout.LayoutParams containerParam = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);

			containerParam.rightMargin = DisplayDevice.SCREEN_RESOLUTION.navigationBarHeight;

			m_DialogContainer.setLayoutParams(containerParam);
			m_nDialogConfigurationOrientation = Configuration.ORIENTATION_LANDSCAPE;
		}
		else
		{
			LOG.V(TAG, "showDialog() portrait");

			m_DialogView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			int nDialogViewHeight = m_DialogView.getMeasuredHeight();
			int nDialogViewWidth = m_DialogView.getMeasuredWidth();

			RelativeLayout.LayoutParams param;
			if (nDialogViewHeight < nDialogViewWidth)
				param = new RelativeLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
			else
				param = new RelativeLayout.LayoutParams(width, width);

			param.addRule(RelativeLayout.CENTER_IN_PARENT);

			m_DialogView.setLayoutParams(param);

			FrameLayout.LayoutParams containerParam;
			if (nDialogViewHeight < nDialogViewWidth)
			{
				containerParam = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
			}
			else
			{
				containerParam = new FrameLayout.LayoutParams(width, width);
			}
			
			containerParam.bottomMargin = DisplayDevice.SCREEN_RESOLUTION.navigationBarHeight;

			m_DialogContainer.setLayoutParams(containerParam);

			m_nDialogConfigurationOrientation = Configuration.ORIENTATION_PORTRAIT;
		}
		m_DialogContainer.setAlpha(1.0f);

		UIRotation rotation = this.getUIRotation();
		m_DialogContainer.setRotation(rotation);
		m_Dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}


	//
	// -- MESSAGE HANDLING
	//
	@Override
	protected void handleMessage(Message msg)
	{
		// If the layout was built for another orientation than the live one, it is rebuilt.
		// Otherwise only the hidden container, or the content frame, is shown again and the dim
		// restored.
		switch (msg.what)
		{
			case MSG_SHOW_DIALOG_AFTER_SYSTEM_ROTATE:
			{
				LOG.V(TAG,"handleMessage() MSG_SHOW_DIALOG_AFTER_SYSTEM_ROTATE");
				if (m_Dialog != null)
				{
					{
						int nSystemOrientation = this.getCameraActivity().getResources().getConfiguration().orientation;
						if (m_nDialogConfigurationOrientation != nSystemOrientation)
						{
							LOG.V(TAG,"handleMessage() MSG_SHOW_DIALOG_AFTER_SYSTEM_ROTATE orientation not correct");
							showDialogAfterScreenOrientationChanged(m_nContentWidth);
						}
						else
						{
							if (m_DialogContainer != null)
								m_DialogContainer.setAlpha(1.0f);
							else
							{
								final ViewGroup dialogContent = (ViewGroup)m_Dialog.findViewById(android.R.id.content);
								if (dialogContent != null)
									dialogContent.setAlpha(1.0f);
							}
							m_Dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
						}

					}
				}
				break;
			}
			default:
			{
				super.handleMessage(msg);
				break;
			}
		}
	}

	
	/**
	 * Hide dialog
	 * @param dialogHandle The dialog handle.
	 */
	@Override
	public void hideDialog(final Handle dialogHandle)
	{
		// A null handle is only logged.
		if (dialogHandle == null)
		{
			LOG.W(TAG, "hideDialog() - Null handle");
			return;
		}
		
		//  hide dialog
		if(!this.isDependencyThread())
		{
			LOG.V(TAG, "hideDialog() - Called from another thread");
			this.invokeAsync(new Runnable()
			{
				@Override
				public void run() 
				{
					RotateDialogManager.this.hideDialog(dialogHandle);
				}
			});
			return;
		}
		LOG.V(TAG, "hideDialog() - Handle : ", dialogHandle);
		
		// Stale handles from earlier dialogs are ignored, so hiding an old dialog cannot close a
		// newer one.
		if (m_CurrentDialogHandle == dialogHandle)
		{
			if (m_Dialog != null)
				m_Dialog.cancel();
			m_CurrentDialogHandle = null;
			m_DialogContainer = null;
			m_Dialog = null;
			m_DialogView = null;
			hasDialog.setValue(propertyOwnerKey, false);
		}
	}


	//
	// INNER CLASS
	//
	private final DialogInterface.OnKeyListener mDialogKeyListener = new DialogInterface.OnKeyListener() {
		public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
			// Key downs and ups are first raised as dialog key events. An event a handler marks as
			// handled is consumed by returning true.
			boolean bypass = true;
			KeyEventArgs e = new KeyEventArgs(event);
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				dialogKeyDownEvent.raise(this, e);
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				dialogKeyUpEvent.raise(this, e);
			}

			if (e.isHandled() == true) {
				LOG.V(TAG, "Keyevent is handled by event handler");
				return bypass;
			}

			// Of the keys not handled, only search and menu are consumed. Volume and all other
			// keys return false, so the dialog's own key handling still runs.
			switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
				bypass = false;
				break;
			case KeyEvent.KEYCODE_SEARCH:
			case KeyEvent.KEYCODE_MENU:
				break;
			default:
				bypass = false;
				break;
			}
			return bypass;
		}
	};
	
}
