package com.htc.camera2.filter;

import com.htc.camera2.component.IComponent;

/**
 * Component to manage all filters for camera preview.
 */
public interface ICameraPreviewFilterManager extends IComponent
{
	
}
