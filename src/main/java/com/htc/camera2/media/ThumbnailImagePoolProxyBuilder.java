package com.htc.camera2.media;

import com.htc.camera2.HTCCamera;
import com.htc.camera2.component.ComponentCategory;
import com.htc.camera2.component.UIComponentBuilder;

/**
 * Builds the pool proxy as a Normal-category component. Its name matches the one the proxy gives
 * itself.
 */
public final class ThumbnailImagePoolProxyBuilder extends UIComponentBuilder<ThumbnailImagePoolProxy>
{
	
	/**
	 * Initialize new ThumbnailImagePoolProxyBuilder instance.
	 */
	public ThumbnailImagePoolProxyBuilder()
	{
		super("Thumbnail Image Pool (Proxy)", ComponentCategory.Normal);
	}
	
	
	/**
	 * Create new ThumbnailImagePoolProxy instance.
	 * @param activity HTCCamera instance.
	 * @return ThumbnailImagePoolProxy.
	 */
	@Override
	public ThumbnailImagePoolProxy createComponent(HTCCamera activity)
	{
		return new ThumbnailImagePoolProxy(activity);
	}
}
