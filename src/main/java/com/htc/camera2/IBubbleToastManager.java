package com.htc.camera2;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.htc.camera2.component.ServiceCameraComponent;

/**
 * Bubble toast manager service
 */
public abstract class IBubbleToastManager extends ServiceCameraComponent
{
    /**
     * Chosen separately for each screen orientation through setAlignMode().
     */
    public enum ToastAlignMode {
        AUTO, ALIGN_TOP, ALIGN_BOTTOM
    };

	// Constructor
	protected IBubbleToastManager(String name, boolean isDependencyResolver, HTCCamera cameraActivity, boolean requireHandlerThread)
	{
		super(name, isDependencyResolver, cameraActivity, requireHandlerThread);
	}
	
	
	/**
	 * Close bubble toast.
	 * @param handle Bubble toast handle.
	 */
	public abstract void closeBubbleToast(Handle handle);
	
	
	/**
	 * Show bubble toast.
	 * @param view Content view of bubble toast.
	 * @param priority Toast priority.
	 * @param flags Toast flags.
	 * @return Bubble toast handle.
	 */
	public abstract CloseableHandle showBubbleToast(View view, BubbleToastPriority priority, int flags);
	
	
	/**
	 * Show bubble toast.
	 * @param text Content text of bubble toast.
	 * @return Bubble toast handle.
	 */
	public final CloseableHandle showBubbleToast(String text)
	{
		// Uses Normal priority and no flags.
		return this.showBubbleToast(text, BubbleToastPriority.Normal, 0);
	}
	
	
	/**
	 * Show bubble toast.
	 * @param text Content text of bubble toast.
	 * @param priority Toast priority.
	 * @param flags Toast flags.
	 * @return Bubble toast handle.
	 */
	public final CloseableHandle showBubbleToast(String text, BubbleToastPriority priority, int flags)
	{
		// A new TextView is built on every call, with the camera activity as its context, so this
		// must run where creating views is allowed.
		TextView toastTv = new TextView(this.getCameraActivity());
		// The style is applied first, so the gravity and padding set below take precedence over
		// anything the style defines.
		toastTv.setTextAppearance(this.getCameraActivity(), R.style.text_style_bubble_toast_text);
		toastTv.setGravity(Gravity.CENTER_HORIZONTAL);
		toastTv.setText(text);
		// Padding is margin_l on the left and right, margin_xs_2 on top and margin_s_2 at the
		// bottom.
		toastTv.setPadding(getDimension(R.dimen.margin_l),
                getDimension(R.dimen.margin_xs_2),
                getDimension(R.dimen.margin_l),
                getDimension(R.dimen.margin_s_2));
        
		// The view is handed to the abstract overload, which owns its display and closing.
		return this.showBubbleToast(toastTv, priority, flags);
	}
	
	
	/**
	 * Show bubble toast.
	 * @param view Content view of bubble toast.
	 * @return Bubble toast handle.
	 */
	public final CloseableHandle showBubbleToast(View view)
	{
		// Uses Normal priority and no flags.
		return this.showBubbleToast(view, BubbleToastPriority.Normal, 0);
	}
    
    
    /**
     * Show bubble toast.
     * @param textId Content text resource ID of bubble toast.
     * @return Bubble toast handle.
     */
    public final CloseableHandle showBubbleToast(int textId)
    {
        // textId must name a string resource; otherwise getString() throws
        // Resources.NotFoundException before any toast is shown.
        return this.showBubbleToast(this.getCameraActivity().getString(textId), BubbleToastPriority.Normal, 0);
    }
    
    
    /**
     * Show bubble toast.
     * @param textId Content text resource ID of bubble toast.
     * @param flags Toast flags.
     * @return Bubble toast handle.
     */
    public final CloseableHandle showBubbleToast(int textId, int flags)
    {
        // Uses Normal priority with the caller's flags.
        return this.showBubbleToast(this.getCameraActivity().getString(textId), BubbleToastPriority.Normal, flags);
    }
    
    
    /**
     * Show bubble toast.
     * @param textId Content text resource ID of bubble toast.
     * @param priority Toast priority.
     * @return Bubble toast handle.
     */
    public final CloseableHandle showBubbleToast(int textId, BubbleToastPriority priority)
    {
        // Uses the caller's priority and no flags.
        return this.showBubbleToast(this.getCameraActivity().getString(textId), priority, 0);
    }


	/**
	 * Takes one mode per orientation for the toast identified by handle.
	 */
	public abstract void setAlignMode(Handle handle, ToastAlignMode portrait, ToastAlignMode landscape, ToastAlignMode reversePortrait, ToastAlignMode reverseLandscape);
}
