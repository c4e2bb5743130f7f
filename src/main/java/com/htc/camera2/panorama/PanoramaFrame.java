/*
 * Mutable panorama frame record: centre, elevation and rotation extents, neighbour frames, index
 * and capture state, which starts Unavailable. It has public fields and no logic.
 */
package com.htc.camera2.panorama;

import java.util.ArrayList;

class PanoramaFrame
{

	// Public fields ================================================================
	
	public int centerElevation;
	public int centerRotation;	
	public int elevationHeight;
	public int elevationTop;
	public int elevationBottom;
	public int rotationWidth;
	public int rotationLeft;
	public int rotationRight;
	public boolean isFirstFrame;
	public final ArrayList<PanoramaFrame> neighborFrames = new ArrayList<>();
	public int index;
	public PanoramaFrameState state = PanoramaFrameState.Unavailable;
	
	public PanoramaFrame()
	{
	}
	
}
