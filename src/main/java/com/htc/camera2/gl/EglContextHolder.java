package com.htc.camera2.gl;

import android.opengl.EGL14;
import android.opengl.GLUtils;

import com.htc.camera2.LOG;
import com.htc.camera2.ThreadDependencyObject;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * Global static holder to handle EGL context status about thread-local EGL object list and state.
 */
final class EglContextHolder extends ThreadDependencyObject
{
	/**
	 * Callback object.
	 */
	public interface Callback
	{
		/**
		 * Called when EGL context created.
		 */
		void onEglContextCreated();
		
		
		/**
		 * Called when EGL context destroyed.
		 */
		void onEglContextDestroyed();
	}
	
	
	// Static fields
	private static final ThreadLocal<EglContextHolder> m_CurrentContextHolder = new ThreadLocal<>();
	
	
	// Fields
	private LinkedList<Callback> m_Callbacks;
	/**
	 * Head of a doubly linked list of holders for this thread's registered EGL objects.
	 */
	private EglObjectHolder m_FirstEglObjectHolder;
	/**
	 * Singly linked via nextHolder. Released holders are kept here and reused by addEglObject
	 * instead of allocating.
	 */
	private EglObjectHolder m_FirstFreeEglObjectHolder;
	private boolean m_IsEglContextCreated;
	

	/**
	 * Initialize new EglContextHolder instance.
	 */
	private EglContextHolder()
	{}
	
	
	/**
	 * Add new callback.
	 * @param callback Callback to add.
	 */
	static void addCallback(Callback callback)
	{
		// get current holder
		EglContextHolder holder = EglContextHolder.currentContextHolder();
		
		// add callback
		if(holder.m_Callbacks == null)
			holder.m_Callbacks = new LinkedList<>();
		// Callbacks run in the order they were added and are never removed.
		holder.m_Callbacks.addLast(callback);
	}
	
	
	/**
	 * Add new EGL object into holder.
	 * @param obj The EGL object to add.
	 * @return The holder instance associated with the specific EGL object.
	 */
	static EglObjectHolder addEglObject(EglObject obj)
	{
		// get current context holder
		EglContextHolder holder = EglContextHolder.currentContextHolder();
		
		// create holder
		EglObjectHolder objHolder = holder.m_FirstFreeEglObjectHolder;
		if(objHolder != null)
			holder.m_FirstFreeEglObjectHolder = objHolder.nextHolder;
		else
			objHolder = new EglObjectHolder();
		// A weak reference, so the list does not keep objects alive. Holders of collected objects
		// are recycled during context notifications.
		objHolder.target = new WeakReference<>(obj);
		// New holders go in at the head. A recycled holder's prevHolder is already null, so only
		// the forward link needs setting.
		objHolder.nextHolder = holder.m_FirstEglObjectHolder;
		if (holder.m_FirstEglObjectHolder != null) 
			holder.m_FirstEglObjectHolder.prevHolder = objHolder;
		holder.m_FirstEglObjectHolder = objHolder;
		
		// add to list
		return objHolder;
	}
	
	
	/**
	 * Get EglContextHolder instance for current thread. 
	 * @return EglContextHolder instance for current thread.
	 */
	static EglContextHolder currentContextHolder()
	{
		// Created on first use, so each thread has its own holder and object list.
		EglContextHolder holder = m_CurrentContextHolder.get();
		if(holder == null)
		{
			holder = new EglContextHolder();
			m_CurrentContextHolder.set(holder);
		}
		return holder;
	}
	
	
	/**
	 * Check whether EGL context of current thread has been created or not.
	 * @return Whether EGL context of current thread has been created or not.
	 */
	static boolean isEglContextCreated()
	{
		// Unlike currentContextHolder, this never creates a holder.
		EglContextHolder holder = m_CurrentContextHolder.get();
		return (holder != null && holder.m_IsEglContextCreated);
	}
	
	
	/**
	 * Notify all associated EGL objects that its context has been created in current thread.
	 */
	static void notifyEglContextCreated()
	{
		// get holder
		EglContextHolder holder = EglContextHolder.currentContextHolder();
		
		// check state
		if(holder.m_IsEglContextCreated)
		{
			LOG.E("EglContextHolder", "notifyEglContextCreated() - EGL context has already been created");
			return;
		}
		// The flag is set before callbacks run, so a repeated notification during a callback is
		// rejected.
		holder.m_IsEglContextCreated = true;
		
		// invoke callbacks
		if(holder.m_Callbacks != null && (holder.m_Callbacks.isEmpty() == false))
			for(Callback callback : holder.m_Callbacks)
				callback.onEglContextCreated();
		
		// invoke/release EGL objects
		EglObjectHolder objHolder = holder.m_FirstEglObjectHolder;
		int numOfEglObjects = 0;
		int numOfFreedHolders = 0;
		while(objHolder != null)
		{
			EglObject eglObj = objHolder.target.get();
			// Next is read first because recycling this holder overwrites nextHolder with the
			// free-list link.
			EglObjectHolder nextHolder = objHolder.nextHolder;
			if(eglObj != null)
			{
				eglObj.onEglContextCreated();
				++numOfEglObjects;
			}
			else
			{
				// remove from list
				if(nextHolder != null)
					nextHolder.prevHolder = objHolder.prevHolder;
				if(objHolder.prevHolder != null)
				{
					objHolder.prevHolder.nextHolder = nextHolder;
					objHolder.prevHolder = null;
				}
				
				// free from list
				objHolder.nextHolder = holder.m_FirstFreeEglObjectHolder;
				// A freed holder drops its reference, so only live entries hold targets.
				objHolder.target = null;
				holder.m_FirstFreeEglObjectHolder = objHolder;
				
				// move first object
				if(holder.m_FirstEglObjectHolder == objHolder)
					holder.m_FirstEglObjectHolder = nextHolder;
				++numOfFreedHolders;
			}
			objHolder = nextHolder;
		}
		LOG.V("EglContextHolder", "notifyEglContextCreated() - ", numOfEglObjects, " objects notified, ", numOfFreedHolders, " objects recycled");
	}
	
	
	/**
	 * Notify all associated EGL objects that its context has been destroyed in current thread.
	 */
	static void notifyEglContextDestroyed()
	{
		// get holder
		EglContextHolder holder = m_CurrentContextHolder.get();
		// Does not create a holder; a thread that never registered anything has nothing to notify.
		if(holder == null)
			return;
		
		// check state
		if(!holder.m_IsEglContextCreated)
			return;
		holder.m_IsEglContextCreated = false;
		
		// invoke callbacks
		if(holder.m_Callbacks != null && (holder.m_Callbacks.isEmpty() == false))
			for(Callback callback : holder.m_Callbacks)
				callback.onEglContextDestroyed();
		
		// invoke/release EGL objects
		EglObjectHolder objHolder = holder.m_FirstEglObjectHolder;
		int numOfEglObjects = 0;
		int numOfFreedHolders = 0;
		while(objHolder != null)
		{
			EglObject eglObj = objHolder.target.get();
			EglObjectHolder nextHolder = objHolder.nextHolder;
			if(eglObj != null)
			{
				eglObj.onEglContextDestroyed();
				++numOfEglObjects;
			}
			else
			{
				// remove from list
				if(nextHolder != null)
					nextHolder.prevHolder = objHolder.prevHolder;
				if(objHolder.prevHolder != null)
				{
					objHolder.prevHolder.nextHolder = nextHolder;
					objHolder.prevHolder = null;
				}
				
				// free from list
				objHolder.nextHolder = holder.m_FirstFreeEglObjectHolder;
				objHolder.target = null;
				holder.m_FirstFreeEglObjectHolder = objHolder;
				
				// move first object
				if(holder.m_FirstEglObjectHolder == objHolder)
					holder.m_FirstEglObjectHolder = nextHolder;
				++numOfFreedHolders;
			}
			objHolder = nextHolder;
		}
		LOG.V("EglContextHolder", "notifyEglContextDestroyed() - ", numOfEglObjects, " objects notified, ", numOfFreedHolders, " objects recycled");
	}
	
	
	/**
	 * Remove EGL object from holder.
	 * @param obj EGL object to remove.
	 */
	static void removeEglObject(EglObject obj)
	{
		// get current context holder
		EglContextHolder holder = m_CurrentContextHolder.get();
		// Must run on the thread that added obj, because both lists belong to the current thread's
		// holder.
		if(holder == null)
			return;
		
		// find and remove holder
		EglObjectHolder objHolder = obj.holder;
		
		// remove from list
		EglObjectHolder nextHolder = objHolder.nextHolder;
		if(nextHolder != null)
			nextHolder.prevHolder = objHolder.prevHolder;
		if(objHolder.prevHolder != null)
		{
			objHolder.prevHolder.nextHolder = objHolder.nextHolder;
			objHolder.prevHolder = null;
		}
		
		// free from list
		objHolder.nextHolder = holder.m_FirstFreeEglObjectHolder;
		objHolder.target = null;
		holder.m_FirstFreeEglObjectHolder = objHolder;
		
		// move first object
		if(holder.m_FirstEglObjectHolder == objHolder)
			holder.m_FirstEglObjectHolder = nextHolder;
	}
	
	
	/**
	 * Throw RuntimeException with EGL error status.
	 * @param message Message to present.
	 */
	static void throwEglError(String message)
	{
		// eglGetError returns the thread's last EGL error. The code and its text are added to the
		// message when one is set.
		int error = EGL14.eglGetError();
		if(error != EGL14.EGL_SUCCESS)
			throw new RuntimeException(message + ", error : " + error + ", message : " + GLUtils.getEGLErrorString(error));
		else
			throw new RuntimeException(message);
	}
}
