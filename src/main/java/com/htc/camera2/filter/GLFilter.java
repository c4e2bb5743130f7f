package com.htc.camera2.filter;

import com.htc.camera2.gl.Texture2D;
import com.htc.camera2.imaging.Size;

/**
 * Representation for OpenGL ES filter.
 */
public abstract class GLFilter extends Filter
{
	/**
	 * Apply filter on first texture and output to second texture.
	 * @param in First texture, it is RGBA texture.
	 * @param inSize Size of first texture.
	 * @param out Second texture, it is RGBA texture.
	 * @param outSize Size of second texture.
	 */
	public abstract void apply(Texture2D in, Size inSize, Texture2D out, Size outSize);
	
	
	/**
	 * Called when filter need to deinitialize.
	 * Derived instance need to override this to release all resource which has been occupied.
	 */
	public void deinitialize()
	{}
	
	
	/**
	 * Called when filter need to initialize.
	 * Derived instance need to override this to prepare all necessary resources which are going to be used.
	 */
	public void initialize()
	{}
}
