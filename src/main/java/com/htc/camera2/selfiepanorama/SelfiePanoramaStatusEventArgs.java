/*
 * Event arguments carrying one integer selfie panorama status, fixed at construction.
 */
package com.htc.camera2.selfiepanorama;

import com.htc.camera2.base.EventArgs;

/// Selfie panorama capture status
public class SelfiePanoramaStatusEventArgs extends EventArgs
{
	public SelfiePanoramaStatusEventArgs(int newStatus)
	{
		this.status = newStatus;
	}
	
	public final int status;
}
