/*
 * Checks that PermissionUtil.getLostPermissions reports which of the requested permissions an
 * activity still lacks, keeping the order of the request list, and returns null rather than an
 * empty array once every one is granted. Grants on the shadow application add up across calls, so
 * the second check builds on the first.
 */
package com.htc.camera2.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermissionUtilTest
{
	@Test
	public void lostPermissionsKeepRequestOrderAndAreNullWhenAllGranted()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Application app = activity.getApplication();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
		// CAMERA and READ_EXTERNAL_STORAGE are granted, so only the other two entries of
		// BASIC_PERMISSIONS_LIST should come back: RECORD_AUDIO first, then
		// WRITE_EXTERNAL_STORAGE.
		assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE },
				PermissionUtil.getLostPermissions(activity, PermissionUtil.BASIC_PERMISSIONS_LIST));
		// Granting the whole list on top of the earlier grants leaves nothing missing.
		Shadows.shadowOf(app).grantPermissions(PermissionUtil.BASIC_PERMISSIONS_LIST);
		assertNull(PermissionUtil.getLostPermissions(activity, PermissionUtil.BASIC_PERMISSIONS_LIST));
	}
}
