package com.htc.camera2.filter;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.htc.camera2.imaging.Size;

/**
 * Representation for RenderScript filter.
 */
public abstract class RSFilter extends Filter
{
	/**
	 * Apply filter on RenderScript.
	 * @param rs RenderScript.
	 * @param in Input allocation.
	 * @param inSize Size of input allocation.
	 * @param out Output allocation.
	 * @param outSize Size of output allocation.
	 */
	public abstract void apply(RenderScript rs, Allocation in, Size inSize, Allocation out, Size outSize);
	
	
	/**
	 * Called when filter need to deinitialize.
	 * Derived instance need to override this to release all resource which has been occupied.
	 * @param rs RenderScript.
	 */
	public void deinitialize(RenderScript rs)
	{}
	
	
	/**
	 * Called when filter need to initialize.
	 * Derived instance need to override this to prepare all necessary resources which are going to be used.
	 * @param rs RenderScript.
	 */
	public void initialize(RenderScript rs)
	{}
}
