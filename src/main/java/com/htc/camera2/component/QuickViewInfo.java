package com.htc.camera2.component;

import android.graphics.Bitmap;

import com.htc.camera2.imaging.QuickViewImageType;

public class QuickViewInfo
{
	public QuickViewInfo()
	{
		// A tagId of -1 together with a null image is the empty default.
		this.tagId = -1;
		this.image = null;
		this.imageType = QuickViewImageType.Generic;
	}
	
	public QuickViewInfo(long tagId, Bitmap image, QuickViewImageType imageType)
	{
		this.tagId = tagId;
		this.image = image;
		this.imageType = imageType;
	}
	
	@Override
	public QuickViewInfo clone()
	{
		// This is a deep copy: the bitmap is duplicated as an immutable copy, and a null image
		// stays null.
		return new QuickViewInfo(tagId, (image != null ? image.copy(image.getConfig(), false) : null), imageType);
	}

	public long tagId;
	public Bitmap image;
	public QuickViewImageType imageType;
}
