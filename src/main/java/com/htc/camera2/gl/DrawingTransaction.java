package com.htc.camera2.gl;

import android.opengl.GLES20;

import com.htc.camera2.ThreadDependencyObject;

import java.util.ArrayList;

/**
 * The transaction container to manage the status and invoke state of drawing {@link VisualObject}.
 */
@Deprecated
public final class DrawingTransaction extends ThreadDependencyObject
{
	// Static fields
	private static final ThreadLocal<DrawingTransaction> m_DrawingTransaction = new ThreadLocal<>();
	
	// Fields
	private final ArrayList<VisualObject> m_AlphaBlendingVisualObjects = new ArrayList<>();
	private final ArrayList<VisualObject> m_PendingVisualObjects = new ArrayList<>();
	/**
	 * Starts at 1 for the first open. Each further open on the same thread adds 1, and
	 * commitAndClose subtracts 1.
	 */
	private int m_ReferenceCounter = 1;

	
	/**
	 * Initialize new DrawingTransaction instance.
	 */
	private DrawingTransaction()
	{}
	
	
	/**
	 * Decrease reference counter of specific DrawingTransaction instance.
	 * @param transaction DrawingTransaction instance to close.
	 */
	private static void close(DrawingTransaction transaction)
	{
		if(transaction == null)
			return;
		// The counter never goes below 0. The thread-local instance is kept even at 0 and reused
		// by the next open.
		if(transaction.m_ReferenceCounter > 0)
			--transaction.m_ReferenceCounter;
	}
	
	
	/**
	 * Commit all pending drawing operation.
	 */
	public void commit()
	{
		// check thread
		this.threadAccessCheck();

		// commit drawing operations
		final int numOfObjects = m_PendingVisualObjects.size();
		if(numOfObjects == 0)
			return;
		int i;
		for(i = 0; i < numOfObjects; ++i)
		{
			VisualObject obj = m_PendingVisualObjects.get(i);
			// Pending objects move into the alpha list so every object in this commit is drawn
			// with blending enabled.
			m_AlphaBlendingVisualObjects.add(obj);
		}
		m_PendingVisualObjects.clear();
		
		// handle pending objects
		final int numOfAlphaObjects = m_AlphaBlendingVisualObjects.size();
		if(numOfAlphaObjects > 0)
		{//// handle objects which have alpha effect
			// enable
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			
			// draw objects
			for(i = 0; i < numOfAlphaObjects; ++i)
			{
				VisualObject obj = m_AlphaBlendingVisualObjects.get(i);
				obj.internalDraw();
			}
			
			// clean up
			m_AlphaBlendingVisualObjects.clear();
		}
	}
	
	
	/**
	 * Commit all drawing operation and close DrawingTransaction.
	 */
	public static synchronized void commitAndClose()
	{
		// get current transaction
		DrawingTransaction transaction = m_DrawingTransaction.get();
		// Nothing happens when this thread never opened a transaction.
		if(transaction == null)
			return;
		
		// commit drawing operation
		transaction.commit();
		
		// close current transaction
		DrawingTransaction.close(transaction);
	}
	
	
	/**
	 * Get the current transaction which bind to the same thread.
	 * @return The current transaction, or null if not open yet.
	 */
	public static synchronized DrawingTransaction currentTransaction()
	{
		return m_DrawingTransaction.get();
	}


	/**
	 * Start drawing operation for this thread.
	 * @return DrawingTransaction to receive all drawing operation.
	 */
	public static synchronized DrawingTransaction open()
	{
		// There is one transaction per thread. Nested opens share it and only bump the counter.
		DrawingTransaction transaction = m_DrawingTransaction.get();
		if(transaction == null)
		{
			transaction = new DrawingTransaction();
			m_DrawingTransaction.set(transaction);
		}
		else
			++transaction.m_ReferenceCounter;
		return transaction;
	}
}
