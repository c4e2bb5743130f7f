/*
 * Drives the camera feature provider and the special-types provider through the content resolver
 * and checks their answers. setStatic changes static device flags through reflection, and
 * restoreStatics puts them back after each test so no test's flags reach the next. The
 * special-types tests install packages with given signing certificates and attach a provider whose
 * trusted list holds the SHA-256 of one certificate. They then set the calling package on the
 * provider's shadow to act as a trusted or untrusted caller. A media store double maps ids to file
 * paths and media types, and small files in the app's files directory supply the media content.
 */
package com.htc.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.htc.googlephotosprovider.SpecialTypesProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The app's two content providers, as the manifest registers them: the camera's feature query and
 * the special-types provider that a trusted photos app asks about media items. The feature
 * configuration reads the app's CameraApplication, so that is the application here.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentProvidersTest
{
	/**
	 * The features path of the camera provider; its authority matches the one passed to
	 * setupContentProvider below.
	 */
	private static final Uri FEATURES = Uri.parse("content://com.htc.camera2/features");
	private static final String AUTHORITY = "com.htc.camera2.googlephotos";
	private static final String PHOTOS = "com.google.android.apps.photos";

	/**
	 * Original values of changed static fields, keyed by field; JUnit makes a new test instance
	 * for each test, so each test restores only what it changed.
	 */
	private final Map<Field, Object> m_Saved = new HashMap<>();

	@After
	public void restoreStatics() throws Exception
	{
		// Static fields take a null receiver; each field gets back the value it had before its
		// first change in this test.
		for (Map.Entry<Field, Object> e : m_Saved.entrySet())
			e.getKey().set(null, e.getValue());
	}

	// Sets a cached device state, keeping the old value for restoreStatics
	private void setStatic(Class<?> type, String name, Object value) throws Exception
	{
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// Only the first change records the old value, so a field set twice, as mHasSubCamera is,
		// still returns to its value from before the test and not to the test's own earlier
		// setting.
		if (!m_Saved.containsKey(field))
			m_Saved.put(field, field.get(null));
		field.set(null, value);
	}

	private int[] queryFeatures(String... projection)
	{
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		try (Cursor cursor = resolver.query(FEATURES, projection, null, null, null))
		{
			// The feature query answers with exactly one row.
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			// Columns are looked up by name, so the returned pair is dof state first and raw state
			// second whatever order the projection asked for; getColumnIndexOrThrow fails the test
			// if either column is absent.
			return new int[] { cursor.getInt(cursor.getColumnIndexOrThrow("dof_features_state")), cursor.getInt(cursor.getColumnIndexOrThrow("raw_capture_support_state")) };
		}
	}

	@Test
	public void cameraProviderReportsDepthOfFieldAndRawFeatureBits() throws Exception
	{
		// Registers the camera provider under its authority so that FEATURES resolves to it.
		Robolectric.setupContentProvider(CameraContentProvider.class, "com.htc.camera2");
		boolean mainSupported = CameraType.Main.isSupported;
		// isSupported is a field on the enum constant, not one handled by setStatic, so it is
		// saved here and put back in the finally block.
		CameraType.Main.isSupported = true;
		setStatic(DisplayDevice.class, "mHasSubCamera", false);
		setStatic(FeatureConfig.class, "mIsUFocusSupported", true);
		setStatic(FeatureConfig.class, "mIsRawPhotoSupported", true);
		try
		{
			// the columns come back in the caller's order whatever order they are filled in
			int[] values = queryFeatures("dof_features_state", "raw_capture_support_state");
			// With no sub camera and UFocus supported, the expected bits are 1, 32 and 512, which
			// sum to 545.
			assertEquals((1 << 0) | (1 << 5) | (1 << 9), values[0]);
			assertEquals(1, values[1]);
			// The projection is reversed, yet values[0] is still the dof state because
			// queryFeatures reads the columns by name.
			values = queryFeatures("raw_capture_support_state", "dof_features_state");
			assertEquals((1 << 0) | (1 << 5) | (1 << 9), values[0]);

			// A sub camera swaps bit 9 for bit 8: 1 + 32 + 256 = 289.
			setStatic(DisplayDevice.class, "mHasSubCamera", true);
			assertEquals((1 << 0) | (1 << 5) | (1 << 8), queryFeatures("dof_features_state", "raw_capture_support_state")[0]);
			// Without UFocus, bit 5 gives way to bit 4: 1 + 16 + 256 = 273.
			setStatic(FeatureConfig.class, "mIsUFocusSupported", false);
			assertEquals((1 << 0) | (1 << 4) | (1 << 8), queryFeatures("dof_features_state", "raw_capture_support_state")[0]);
			setStatic(DisplayDevice.class, "mHasSubCamera", false);
			// With all three flags off, both columns drop to 0, while CameraType.Main is still
			// marked supported.
			setStatic(FeatureConfig.class, "mIsRawPhotoSupported", false);
			assertEquals(0, queryFeatures("dof_features_state", "raw_capture_support_state")[0]);
			assertEquals(0, queryFeatures("dof_features_state", "raw_capture_support_state")[1]);
		}
		finally
		{
			CameraType.Main.isSupported = mainSupported;
		}

		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// an unknown field gets an empty value, no projection or another path no cursor
		try (Cursor cursor = resolver.query(FEATURES, new String[] { "flash_state" }, null, null, null))
		{
			// flash_state is not a column the provider fills, yet a row still comes back, with
			// null in that column.
			assertTrue(cursor.moveToFirst());
			assertTrue(cursor.isNull(0));
		}
		assertNull(resolver.query(FEATURES, null, null, null, null));
		assertNull(resolver.query(Uri.parse("content://com.htc.camera2/settings"), new String[] { "raw_capture_support_state" }, null, null, null));
	}

	/** Stands in for the platform's media store: rows of path and media type by id. */
	public static class MediaStoreDouble extends ContentProvider
	{
		/**
		 * Static and shared by every instance of the double, so a test clears it and fills it
		 * before querying.
		 */
		static final Map<Long, Object[]> ROWS = new HashMap<>();

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			// Every answer has the data and media type columns in that order, whatever projection
			// the caller asked for.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA, MediaStore.Files.FileColumns.MEDIA_TYPE });
			// The id is the last path segment; a segment that is not a number throws
			// NumberFormatException, and an unknown id gives an empty cursor, not null.
			Object[] row = ROWS.get(Long.parseLong(uri.getLastPathSegment()));
			if (row != null)
				cursor.addRow(row);
			return cursor;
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

	/**
	 * Builds a fingerprint in the trusted list's form: two uppercase hex digits for each digest
	 * byte, joined by colons; for example, bytes 0x0A and 0xFF give 0A:FF.
	 */
	private static String sha256(byte[] data) throws Exception
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(data))
			hex.append(String.format("%02X:", b & 0xff));
		// Drops the colon after the last byte; a SHA-256 digest always has 32 bytes, so the
		// builder is never empty here.
		return hex.substring(0, hex.length() - 1);
	}

	private static void installPackage(String name, byte[] certificate)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		info.signatures = new Signature[] { new Signature(certificate) };
		// Registers the package with the shadow package manager so that the provider can look up a
		// caller's signature by package name.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * Attaches the special-types provider as Android does, with the trusted certificate list of
	 * its resources replaced by the given one (the app's own list is empty), and registers it.
	 */
	private static SpecialTypesProvider attachSpecialTypesProvider(final String... trusted)
	{
		final Context app = RuntimeEnvironment.getApplication();
		Resources appResources = app.getResources();
		// Wraps the app's assets, metrics and configuration so every other resource resolves as
		// usual; only the trusted certificate array id is answered from the argument.
		final Resources resources = new Resources(appResources.getAssets(), appResources.getDisplayMetrics(), appResources.getConfiguration()) {
			@Override
			public String[] getStringArray(int id)
			{
				return (id == com.htc.googlephotosprovider.R.array.trusted_certificates ? trusted : super.getStringArray(id));
			}
		};
		// The provider reads its resources through the context it is attached with, so this
		// wrapper is what makes the replaced array visible to it.
		Context context = new ContextWrapper(app) {
			@Override
			public Resources getResources()
			{
				return resources;
			}
		};
		ProviderInfo info = new ProviderInfo();
		info.authority = AUTHORITY;
		info.packageName = app.getPackageName();
		SpecialTypesProvider provider = new SpecialTypesProvider();
		provider.attachInfo(context, info);
		// Routes later resolver queries for the authority to this instance.
		ShadowContentResolver.registerProviderInternal(AUTHORITY, provider);
		return provider;
	}

	private static File writeFile(String name, byte[] data) throws Exception
	{
		// Files go into the app's files directory; an existing file with the same name is
		// overwritten.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(data);
		}
		return file;
	}

	private static String queryType(long id)
	{
		Uri uri = Uri.parse("content://" + AUTHORITY + "/type/" + id);
		try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null))
		{
			// The column name is checked before the row, so even an empty answer must carry the
			// special_type_id column.
			assertEquals("special_type_id", cursor.getColumnName(0));
			// No row means the item has no special type, which is returned as null.
			return (cursor.moveToFirst() ? cursor.getString(0) : null);
		}
	}

	@Test
	public void specialTypesProviderAnswersTrustedCallersOnly() throws Exception
	{
		byte[] photosCertificate = { 1, 2, 3, 4 };
		// The photos package is signed with photosCertificate, and the other package with a
		// different certificate.
		installPackage(PHOTOS, photosCertificate);
		installPackage("com.example.other", new byte[] { 9, 9 });
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri dataUri = Uri.parse("content://" + AUTHORITY + "/data/RAW_TYPE");
		String[] projection = { "special_type_name" };

		// with the app's own (empty) certificate list nobody is trusted
		ProviderInfo info = new ProviderInfo();
		info.authority = AUTHORITY;
		// This provider is built with the app's own resources, whose trusted list is empty, so
		// even the photos package is refused.
		SpecialTypesProvider own = Robolectric.buildContentProvider(SpecialTypesProvider.class).create(info).get();
		shadowOf(own).setCallingPackage(PHOTOS);
		try
		{
			resolver.query(dataUri, projection, null, null, null);
			fail("untrusted caller answered");
		}
		catch (SecurityException expected)
		{
		}

		// A second provider, this one trusting the fingerprint of the photos certificate, is
		// registered under the authority for the rest of the test.
		SpecialTypesProvider provider = attachSpecialTypesProvider(sha256(photosCertificate));
		shadowOf(provider).setCallingPackage(PHOTOS);
		try (Cursor cursor = resolver.query(dataUri, projection, null, null, null))
		{
			assertTrue(cursor.moveToFirst());
		}
		// Three refusals: a package signed with another certificate, a package that is not
		// installed, and no calling package at all.
		for (String caller : new String[] { "com.example.other", "com.example.missing", null })
		{
			shadowOf(provider).setCallingPackage(caller);
			try
			{
				resolver.query(dataUri, projection, null, null, null);
				fail("caller " + caller + " answered");
			}
			catch (SecurityException expected)
			{
			}
			try
			{
				// openFile is called on the provider directly, not through the resolver, and the
				// same caller check applies.
				provider.openFile(Uri.parse("content://" + AUTHORITY + "/icon/822065/badge"), "r");
				fail("caller " + caller + " got a file");
			}
			catch (SecurityException expected)
			{
			}
		}
	}

	@Test
	public void specialTypesProviderTellsTypesOfMediaItems() throws Exception
	{
		byte[] certificate = { 5, 6, 7 };
		installPackage(PHOTOS, certificate);
		// The calling package must be trusted here too, or the type queries would throw
		// SecurityException as in the test above.
		shadowOf(attachSpecialTypesProvider(sha256(certificate))).setCallingPackage(PHOTOS);
		// Media ids are resolved through the media store authority, so the double is registered
		// under it.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, Robolectric.setupContentProvider(MediaStoreDouble.class));

		// an 'htcb' box whose table is no table, then an 'htss' box: surround sound
		ByteBuffer surround = ByteBuffer.allocate(32);
		surround.putInt(24).putInt(0x68746362).putInt(1).putInt(1).putInt(0).putInt(0);
		surround.putInt(8).putInt(0x68747373);
		// an 'htcb' box pointing at a table with one 'SVMD' entry: hyperlapse
		ByteBuffer hyperlapse = ByteBuffer.allocate(60);
		hyperlapse.putInt(24).putInt(0x68746362).putInt(1).putInt(1).putInt(24).putInt(36);
		hyperlapse.putInt(0x484D5461).putInt(0).putInt(0x53564D44).putInt(1).putInt(12).putInt(-1).putInt(0).putInt(0).putInt(0x484D5461);

		int image = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
		int video = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
		// Clears rows that an earlier test may have left in the static map.
		MediaStoreDouble.ROWS.clear();
		// Ids 1 and 2 differ only in file name, and ids 3 and 5 hold the same bytes under
		// different extensions, so the answers below turn on the name.
		MediaStoreDouble.ROWS.put(1L, new Object[] { writeFile("IMG_1.dng", new byte[4]).getPath(), image });
		MediaStoreDouble.ROWS.put(2L, new Object[] { writeFile("IMG_2.jpg", new byte[4]).getPath(), image });
		MediaStoreDouble.ROWS.put(3L, new Object[] { writeFile("VID_3.mp4", surround.array()).getPath(), video });
		MediaStoreDouble.ROWS.put(4L, new Object[] { writeFile("VID_4.mp4", hyperlapse.array()).getPath(), video });
		MediaStoreDouble.ROWS.put(5L, new Object[] { writeFile("VID_5.avi", surround.array()).getPath(), video });

		assertEquals("RAW_TYPE", queryType(1));
		assertNull(queryType(2));
		assertEquals("SURROUND_SOUND_TYPE", queryType(3));
		// hyperlapse is reported only where the device customization allows it; this one doesn't
		assertNull(queryType(4));
		assertNull(queryType(5));
		// Id 99 has no row in the double, so its empty cursor gives null.
		assertNull(queryType(99));
		// the companion file is left alone from API 24 on, and the delete still counts
		assertEquals(1, RuntimeEnvironment.getApplication().getContentResolver().delete(Uri.parse("content://" + AUTHORITY + "/delete/2"), null, null));
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "IMG_1.dng").exists());
	}

	private static Cursor queryData(String type, String... projection)
	{
		return RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/data/" + type), projection, null, null, null);
	}

	@Test
	public void specialTypesProviderDescribesTypesAndServesIcons() throws Exception
	{
		byte[] certificate = { 5, 6, 7 };
		installPackage(PHOTOS, certificate);
		SpecialTypesProvider provider = attachSpecialTypesProvider(sha256(certificate));
		shadowOf(provider).setCallingPackage(PHOTOS);
		Robolectric.setupContentProvider(CameraContentProvider.class, "com.htc.camera2");
		Context context = RuntimeEnvironment.getApplication();

		// RAW_TYPE opens its editor only where the camera's own provider reports raw capture
		setStatic(com.htc.googlephotosprovider.Util.class, "sCameraSupport", -1);
		setStatic(FeatureConfig.class, "mIsRawPhotoSupported", true);
		try (Cursor cursor = queryData("RAW_TYPE", "configuration", "special_type_name", "edit_activity_class_name", "special_type_icon_uri"))
		{
			assertTrue(cursor.moveToFirst());
			assertEquals("edit", cursor.getString(0));
			assertEquals(context.getString(com.htc.googlephotosprovider.R.string.raw_type_name), cursor.getString(1));
			assertEquals("com.htc.photoenhancer2.RawActivity", cursor.getString(2));
			// The icon column is a content URI under this same authority, which openFile serves
			// below.
			assertEquals("content://" + AUTHORITY + "/icon/828775", cursor.getString(3));
		}
		setStatic(com.htc.googlephotosprovider.Util.class, "sCameraSupport", -1);
		setStatic(FeatureConfig.class, "mIsRawPhotoSupported", false);
		try (Cursor cursor = queryData("RAW_TYPE", "configuration"))
		{
			assertTrue(cursor.moveToFirst());
			assertEquals("badge", cursor.getString(0));
		}
		try (Cursor cursor = queryData("HYPERLAPSE_TYPE", "interact_activity_package_name", "configuration"))
		{
			assertTrue(cursor.moveToFirst());
			// The hyperlapse type names a package for its interact action instead of an edit
			// activity.
			assertEquals("com.htc.zero", cursor.getString(0));
			assertEquals("interact", cursor.getString(1));
		}
		// no type, a type without a configuration, an unknown column, another path
		String[][] refused = { { "BOGUS", "configuration" }, { "NONE", "configuration" }, { "SLOMO_TYPE", "size" } };
		// Either exception is accepted for each of the three queries, so the test requires only
		// that the query is refused, not which refusal is used.
		for (String[] query : refused)
		{
			try
			{
				queryData(query[0], query[1]);
				fail(query[0] + " answered");
			}
			catch (IllegalArgumentException | UnsupportedOperationException expected)
			{
			}
		}
		try
		{
			// The call goes through the resolver, so it is the provider's getType that throws.
			context.getContentResolver().getType(Uri.parse("content://" + AUTHORITY + "/data/RAW_TYPE"));
			fail("getType answered");
		}
		catch (UnsupportedOperationException expected)
		{
		}

		// icons: a PNG of the mapped drawable, read mode only, known ids and styles only
		ParcelFileDescriptor pfd = provider.openFile(Uri.parse("content://" + AUTHORITY + "/icon/822065/badge"), "r");
		// The descriptor is read straight into a bitmap decoder, so it must hold a whole encoded
		// image.
		assertNotNull(pfd);
		Bitmap icon;
		try (FileInputStream in = new FileInputStream(pfd.getFileDescriptor()))
		{
			icon = BitmapFactory.decodeStream(in);
		}
		assertNotNull(icon);
		Bitmap drawable = BitmapFactory.decodeResource(context.getResources(), com.htc.googlephotosprovider.R.drawable.gallery_icon_indicator_hyperlapse_dark);
		// Matching widths tie the served icon to that drawable, not just to any picture that
		// decodes.
		assertEquals(drawable.getWidth(), icon.getWidth());
		assertNotNull(provider.openFile(Uri.parse("content://" + AUTHORITY + "/icon/822065/interact"), "r"));
		// An id or style that the provider has no icon for gives null, while the malformed
		// requests below throw instead.
		assertNull(provider.openFile(Uri.parse("content://" + AUTHORITY + "/icon/823207/interact"), "r"));
		assertNull(provider.openFile(Uri.parse("content://" + AUTHORITY + "/icon/1/dialog"), "r"));
		// Write mode, a path without a style and an unknown style name are each rejected with
		// IllegalArgumentException.
		String[][] bad = { { "icon/822065/badge", "w" }, { "icon/822065", "r" }, { "icon/822065/large", "r" } };
		for (String[] open : bad)
		{
			try
			{
				provider.openFile(Uri.parse("content://" + AUTHORITY + "/" + open[0]), open[1]);
				fail(open[0] + " opened for " + open[1]);
			}
			catch (IllegalArgumentException expected)
			{
			}
		}
	}
}
