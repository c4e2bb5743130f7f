/*
 * Gives the autotest middleware a controller tied to the camera activity. The controller is built
 * on the first request and reused after that.
 */
package com.htc.camera2.autotest;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.htc.camera2.HTCCamera;
import com.htc.lib1.autotest.middleware.CSRController;
import com.htc.lib1.autotest.middleware.ISREntry;

public class AutoTestISREntry extends View implements ISREntry
{
	public AutoTestISREntry(Context context, AttributeSet attrs)
	{
		super(context,attrs);
	}

	@Override
	public CSRController getSRController()
	{
		// setActivity must be called before the first request, because the controller's handler
		// uses the activity's main looper. Calling setActivity later does not replace a controller
		// that already exists.
		if (mController == null)
		{
			mController = new AutoTestCSRController(mActivity, new Handler(mActivity.getMainLooper()));
		}
		return mController;
	}
	
	public void setActivity(HTCCamera activity)
	{
		mActivity = activity;
	}

	private HTCCamera mActivity = null;
	private AutoTestCSRController mController = null;
}
