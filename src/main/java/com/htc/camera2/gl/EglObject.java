package com.htc.camera2.gl;

import com.htc.camera2.ThreadDependencyObject;

/**
 * Object bound to EGL context, registered to {@link EglContextHolder} when created.
 */
public abstract class EglObject extends ThreadDependencyObject{
		
		// Holder
		EglObjectHolder holder;
		
		
		// Private fields
		private boolean m_IsReleased;
		
		
		/**
		 * Initialize instance.
		 */
		protected EglObject(){
			// Registration runs in the base constructor, so the holder link exists before any
			// subclass constructor body runs.
			this.holder = EglContextHolder.addEglObject(this);
		}
		
		
		/**
		 * Get EGL object ID.
		 * @return EGL object ID.
		 */
		public int getObjectId(){
			return 0;
		}
		
		
		/**
		 * Called after EGL context has been created.
		 */
		protected void onEglContextCreated(){}
		
		
		/**
		 * Called after EGL context has been destroyed.
		 */
		protected void onEglContextDestroyed(){}
		
		
		/**
		 * Called when releasing object.
		 */
		protected void onRelease(){}
		
		
		/**
		 * Release object.
		 */
		public final void release(){
			
			this.threadAccessCheck();
			
			if(this.m_IsReleased){
				return;
			}
			
			// The flag is set before onRelease, so a nested or repeated release() returns at the
			// check above.
			this.m_IsReleased = true;
			EglContextHolder.removeEglObject(this);
			this.holder = null;
			this.onRelease();
		}
		
		
		/**
		 * Release specific object.
		 * @param obj Object to release.
		 * @return Always null.
		 */
		public static <T extends EglObject> T release(T obj){
			
			if(obj != null){
				obj.release();
			}
			// Null input is ignored; returning null allows "field = EglObject.release(field);" in
			// one statement.
			return null;
		}
		
		
		/**
		 * Throw exception if current object is not accessible.
		 */
		protected final void throwIfNotAccessible(){
			
			this.threadAccessCheck();
			
			if(this.m_IsReleased){
				throw new RuntimeException("Object has been released");
			}
		}
}
