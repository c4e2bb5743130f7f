/*
 * Covers MediaManager's URI mapping and its lost-permission query. The query is a ContentProvider
 * call on the MediaStore authority, answered here by MediaProviderDouble. It also covers
 * grantPermissions: it binds to the album package's media service, registers a listener and asks
 * for the grant. The result comes back through the listener, and the connection is then unbound.
 */
package com.htc.lib1.mediamanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The media library's jobs for the camera: media manager uris to media store uris, the storage
 * permissions the user took back, and granting them again through the gallery's media service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaManagerTest
{
	/** Stands in for the gallery's media provider: answers the lost-permission call. */
	public static class MediaProviderDouble extends ContentProvider
	{
		/**
		 * Static so the test can set the answer after Robolectric has created the provider. The
		 * value carries over between tests in this class.
		 */
		static ArrayList<String> s_Lost;

		@Override
		public Bundle call(String method, String arg, Bundle extras)
		{
			Bundle result = new Bundle();
			// Any other method gets an empty Bundle.
			if ("MMP_CALL_COMMAND_GET_LOST_PERMISSION".equals(method))
				result.putStringArrayList("MMP_CALL_COMMAND_GET_LOST_PERMISSION_RESULT", s_Lost);
			return result;
		}

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			return null;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}

	@Test
	public void convertsUrisAndReadsLostPermissions()
	{
		// A mediamanager URI maps to the same path under the media authority. Any other URI comes
		// back unchanged, and null maps to null.
		assertEquals(Uri.parse("content://media/external/images/media/12"), MediaManager.convertURI_MMPtoMP(Uri.parse("content://mediamanager/media/external/images/media/12")));
		Uri other = Uri.parse("content://media/external/video/media/3");
		assertEquals(other, MediaManager.convertURI_MMPtoMP(other));
		assertNull(MediaManager.convertURI_MMPtoMP(null));

		Application app = RuntimeEnvironment.getApplication();
		// nobody to ask, nothing lost
		assertNull(MediaManager.getLostPermissions(app));
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, Robolectric.setupContentProvider(MediaProviderDouble.class));
		MediaProviderDouble.s_Lost = new ArrayList<>();
		MediaProviderDouble.s_Lost.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		// A non-empty list comes back as an array. An empty list gives null, not an empty array.
		assertArrayEquals(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, MediaManager.getLostPermissions(app));
		MediaProviderDouble.s_Lost.clear();
		assertNull(MediaManager.getLostPermissions(app));
	}

	@Test
	public void grantsPermissionsThroughTheGalleryMediaService() throws Exception
	{
		final Application app = RuntimeEnvironment.getApplication();
		final String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
		final List<String> answers = new ArrayList<>();
		final MediaManager.onGrantPermissionListener listener = new MediaManager.onGrantPermissionListener() {
			@Override
			public void onGrantPermissionResult(String[] permission, int[] grantResults)
			{
				for (int i = 0; i < permission.length; i++)
					answers.add(permission[i] + "=" + grantResults[i]);
			}
		};
		// An empty permission list or a null listener makes grantPermissions return false.
		assertFalse(MediaManager.grantPermissions(app, new String[0], listener));
		assertFalse(MediaManager.grantPermissions(app, permissions, null));

		// the gallery's service grants the first and refuses the second
		IMediaCollectionManager.Stub service = new IMediaCollectionManager.Stub() {
			// The listener from setGrantPermissionListener is kept, and grantPermissionsEx answers
			// through it. The grant therefore only reaches the test's listener if grantPermissions
			// registers the listener before asking. The first permission gets 0 and the second -1.
			private IonGrantPermissionListener m_Listener;

			@Override
			public void setGrantPermissionListener(String uuid, IonGrantPermissionListener listener)
			{
				m_Listener = listener;
			}

			@Override
			public void grantPermissionsEx(String[] permission, Bundle bundle) throws android.os.RemoteException
			{
				m_Listener.onGrantPermissionResult(permission, new int[] { 0, -1 });
			}
		};
		// Makes Robolectric answer a bind for the MMService action in the album package with this
		// stub.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.htc.mediamanager.MMService").setPackage("com.htc.album"),
				new ComponentName("com.htc.album", "com.htc.album.MediaManagerService"), service);

		// the call waits for the connection, which the main looper delivers
		FutureTask<Boolean> task = new FutureTask<>(() -> MediaManager.grantPermissions(app, permissions, listener));
		new Thread(task).start();
		long end = SystemClock.uptimeMillis() + 20000;
		while (!task.isDone() && SystemClock.uptimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// get rethrows anything grantPermissions threw.
		assertTrue(task.get());
		assertEquals(2, answers.size());
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE + "=0", answers.get(0));
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE + "=-1", answers.get(1));
		// the connection is let go once the answer is in
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}
}
