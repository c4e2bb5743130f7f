package com.htc.camera2.gl;

/**
 * EGL object which can be drawn on GL surface.
 */
public abstract class DrawableObject extends EglObject
{
	// Fields
	DrawingContext drawingContext;
	/**
	 * These are links in the owning DrawingContext's pending alpha-blending list. They are null
	 * whenever drawingContext is null.
	 */
	DrawableObject nextObjectInDrawingContext;
	DrawableObject prevObjectInDrawingContext;
	
	
	/**
	 * Initialize DrawableObject instance.
	 */
	protected DrawableObject()
	{}
	
	
	/**
	 * Check whether [draw] operation needs alpha blending enabled or not.
	 * @return True if alpha blending is needed to be enabled, otherwise false.
	 */
	public boolean hasAlphaBlending()
	{
		return false;
	}
	
	
	/**
	 * Called when being released.
	 */
	@Override
	protected void onRelease()
	{
		// cancel from pending list
		if(this.drawingContext != null)
			this.drawingContext.cancel(this);

		// call super method
		super.onRelease();
	}
	
	
	/**
	 * Perform the work for [draw] operation.
	 * @param context The current DrawingContext instance.
	 */
	protected abstract void onDraw(DrawingContext context);
}
