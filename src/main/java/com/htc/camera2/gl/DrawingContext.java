package com.htc.camera2.gl;

import android.annotation.SuppressLint;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.htc.camera2.ThreadDependencyObject;
import com.htc.camera2.gl.animation.AnimationManager;

/**
 * The context to manage the drawing operations of all DrawableObject and associated state.
 * This class is NOT a thread-safe class, DrawingContext instance SHOULD BE access in same thread.
 */
public class DrawingContext extends ThreadDependencyObject
{
	/**
	 * Represents the coordinate system for DrawingContext.
	 */
	public enum CoordinateSystem
	{
		/** No specific origin point, X axis is from left to right, Y axis is from bottom to top. */
		X_RIGHT_Y_UP,
		/** No specific origin point, X axis is from left to right, Y axis is from top to bottom. */
		X_RIGHT_Y_DOWN,
	}
	
	
	// Fields
	private CoordinateSystem m_CoordinateSystem = CoordinateSystem.X_RIGHT_Y_UP;
	/**
	 * Head and tail of a doubly linked queue of alpha-blending objects, drawn in the order queued
	 * when commit runs.
	 */
	private DrawableObject m_FirstAlphaBlendingObject;
	private boolean m_IsOpen;
	private DrawableObject m_LastAlphaBlendingObject;
	/**
	 * A 4x4 matrix in android.opengl.Matrix layout. Matrices passed in must hold at least 16
	 * floats, or arraycopy throws.
	 */
	private final float[] m_MvpMatrix = new float[16];
	
	
	/**
	 * Initialize new DrawingContext instance.
	 */
	public DrawingContext()
	{
		// setup default matrix
		Matrix.setIdentityM(m_MvpMatrix, 0);
	}


	/**
	 * Remove DrawableObject from pending list.
	 * @param obj DrawableObject to remove.
	 */
	final void cancel(DrawableObject obj)
	{
		// change previous/first object
		if(obj.prevObjectInDrawingContext != null)
			obj.prevObjectInDrawingContext.nextObjectInDrawingContext = obj.nextObjectInDrawingContext;
		else if(m_FirstAlphaBlendingObject == obj)
			m_FirstAlphaBlendingObject = obj.nextObjectInDrawingContext;
		
		// change next/last object
		if(obj.nextObjectInDrawingContext != null)
			obj.nextObjectInDrawingContext.prevObjectInDrawingContext = obj.prevObjectInDrawingContext;
		else if(m_LastAlphaBlendingObject == obj)
			m_LastAlphaBlendingObject = obj.prevObjectInDrawingContext;
		
		// clear references to neighbours and context
		obj.prevObjectInDrawingContext = null;
		obj.nextObjectInDrawingContext = null;
		obj.drawingContext = null;
	}
	
	
	/**
	 * Cancel all drawing operations and close this DrawingContext instance.
	 */
	public void close()
	{
		// check thread
		this.threadAccessCheck();

		// check state
		if(m_IsOpen == false)
			return;

		{// clear pending objects
			// Closing discards pending objects without drawing them. Each is fully unlinked, so it
			// can be queued again later.
			DrawableObject obj = m_FirstAlphaBlendingObject;
			while(obj != null)
			{
				// update first/last object
				m_FirstAlphaBlendingObject = obj.nextObjectInDrawingContext;
				
				// clear reference to context
				obj.drawingContext = null;
				obj.nextObjectInDrawingContext = null;
				
				// update first/last object
				if(m_FirstAlphaBlendingObject != null)
					m_FirstAlphaBlendingObject.prevObjectInDrawingContext = null;

				// move to next
				obj = m_FirstAlphaBlendingObject;
			}
			m_LastAlphaBlendingObject = null;
		}
		
		// reset state
		m_IsOpen = false;
	}
	
	
	/**
	 * Commit recent drawing operations and don't close DrawingContext.
	 * @return This DrawingContext.
	 */
	@SuppressLint("WrongCall")
	public DrawingContext commit()
	{
		// check state
		this.throwIfClosed();
		
		// handle pending objects
		if(m_FirstAlphaBlendingObject != null)
		{//// handle objects which have alpha blending
			// enable
			GLES20.glEnable(GLES20.GL_BLEND);
			// Source-over blending by source alpha. GL_BLEND is left enabled after commit.
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			
			// draw objects
			DrawableObject obj = m_FirstAlphaBlendingObject;
			// Each object is unlinked before onDraw. If onDraw queues more alpha-blending objects,
			// this loop reaches them and draws them in the same commit.
			while(obj != null)
			{
				// update first/last object
				m_FirstAlphaBlendingObject = obj.nextObjectInDrawingContext;
				
				// clear reference to context
				obj.drawingContext = null;
				obj.nextObjectInDrawingContext = null;
				
				// update first/last object
				if(m_FirstAlphaBlendingObject != null)
					m_FirstAlphaBlendingObject.prevObjectInDrawingContext = null;
				
				// perform drawing
				obj.onDraw(this);
				
				// move to next
				obj = m_FirstAlphaBlendingObject;
			}
			
			// clear reference to last object
			m_LastAlphaBlendingObject = null;
		}
		
		// complete
		return this;
	}
	
	
	/**
	 * Commit recent drawing operations and close.
	 */
	public void commitAndClose()
	{
		// Commit runs first so pending objects are drawn; close alone would discard them.
		this.commit();
		this.close();
	}


	/**
	 * Draw the object immediately, or queue it until commit if it needs alpha blending.
	 * @param obj DrawableObject instance.
	 * @return This DrawingContext.
	 */
	@SuppressLint("WrongCall")
	public DrawingContext draw(DrawableObject obj)
	{
		// check state
		this.throwIfClosed();
		
		// add to pending list
		if(obj.hasAlphaBlending() == false)
			obj.onDraw(this);
		else
		{
			// commit context which the object is already pending in
			if(obj.drawingContext != null)
				obj.drawingContext.commit();
			
			// add to list
			if(m_FirstAlphaBlendingObject == null)
			{
				// An object already pending here was committed just above, so it is re-queued
				// rather than linked twice.
				m_FirstAlphaBlendingObject = obj;
				m_LastAlphaBlendingObject = obj;
			}
			else
			{
				// Appending at the tail keeps the draw order equal to the order of draw calls.
				obj.prevObjectInDrawingContext = m_LastAlphaBlendingObject;
				m_LastAlphaBlendingObject.nextObjectInDrawingContext = obj;
				m_LastAlphaBlendingObject = obj;
			}
			
			// set reference to current context
			obj.drawingContext = this;
		}
		
		// complete
		return this;
	}
	

	/**
	 * Get the coordinate system of this DrawingContext.
	 * @return Coordinate system of this DrawingContext.
	 */
	public CoordinateSystem getCoordinateSystem()
	{
		return m_CoordinateSystem;
	}
	
	
	/**
	 * Get the model-view-projection matrix of this context.
	 * @return Model-View-Projection matrix of this context.
	 */
	public float[] getMvpMatrix()
	{
		// This is the internal array, not a copy. Writing into it changes the matrix used by later
		// draws.
		return m_MvpMatrix;
	}
	
	
	/**
	 * Open this DrawingContext instance.
	 * @return Current DrawingContext.
	 */
	public DrawingContext open()
	{
		// Keeps the current MVP matrix but still updates animations.
		return this.open(null);
	}
	
	
	/**
	 * Open this DrawingContext instance.
	 * @param mvpMatrix MVP matrix to copy, or null to keep the current one.
	 * @return Current DrawingContext.
	 */
	public DrawingContext open(float[] mvpMatrix)
	{
		// check thread
		this.threadAccessCheck();
		
		// copy [MVP] matrix
		if(mvpMatrix != null)
			System.arraycopy(mvpMatrix, 0, m_MvpMatrix, 0, 16);
		
		// update all animations
		AnimationManager.updateAnimations();
		
		// update state
		m_IsOpen = true;
		// Opening an already open context is allowed; pending objects stay queued.
		return this;
	}
	
	
	/**
	 * Reset [MVP] matrix to identity matrix.
	 * @return Current DrawingContext.
	 */
	public DrawingContext resetMvpMatrix()
	{
		// check thread
		this.threadAccessCheck();

		// reset matrix
		Matrix.setIdentityM(m_MvpMatrix, 0);
		
		// complete
		return this;
	}
	
	
	/**
	 * Set coordinate system of this DrawingContext.
	 * @param coordSystem New coordinate system for this DrawingContext.
	 * @return Current DrawingContext.
	 */
	public DrawingContext setCoordinateSystem(CoordinateSystem coordSystem)
	{
		// check thread
		this.threadAccessCheck();
		
		// update value
		m_CoordinateSystem = coordSystem;
		
		// complete
		return this;
	}
	
	
	/**
	 * Set the model-view-projection matrix for post-transform.
	 * @param mvpMatrix MVP matrix to set.
	 * @return Current DrawingContext.
	 */
	public DrawingContext setMvpMatrix(float[] mvpMatrix)
	{
		// check thread
		this.threadAccessCheck();

		// copy [MVP] matrix
		System.arraycopy(mvpMatrix, 0, m_MvpMatrix, 0, 16);
		
		// complete
		return this;
	}


	/**
	 * Throw RuntimeException if closed.
	 */
	protected final void throwIfClosed()
	{
		// check thread
		this.threadAccessCheck();
		
		// check state
		if(m_IsOpen == false)
			throw new RuntimeException("Drawing context is closed");
	}
}
