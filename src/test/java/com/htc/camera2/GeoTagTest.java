/*
 * Puts a known GPS fix into the location service, takes two photos and reads their EXIF back from
 * external storage. The first photo must carry the fix's latitude and longitude and a 90-degree
 * orientation. The second is taken after geo-tagging is switched off in the settings menu, and it
 * must carry a date but no position. The takePicture helper presses the shutter, waits for the app
 * to be ready and for the file's media store row, and only then opens the JPEG.
 */
package com.htc.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.htc.camera2.location.ILocationManager;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Geo-tagged photos: with the place from the phone, the picture's EXIF carries it until the user turns geo-tagging off. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Launcher.AudioService.class, Launcher.Characteristics.class, Launcher.Display.class, Launcher.Codecs.class, Launcher.Session.class, Launcher.Result.class, Launcher.Sensor.class, Launcher.Profiles.class, Launcher.Memory.class })
public class GeoTagTest
{
	@After
	public void close()
	{
		Launcher.close();
	}

	// Waits for both the taking-picture state back at Ready and a media store row for the expected
	// file, so the JPEG is written and registered before ExifInterface opens it; the name passed
	// in is the file name the app is expected to give this shot.
	private static ExifInterface takePicture(HTCCamera camera, String name) throws Exception
	{
		VideoRecordingTest.press(camera, R.id.capture_bar_primary_button);
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/100MEDIA/" + name);
		assertTrue(Launcher.idleUntil(() -> camera.takingPictureState.getValue() == TakingPictureState.Ready && VideoRecordingTest.row(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture) != null, 15000));
		return new ExifInterface(picture);
	}

	@Test
	public void photoCarriesThePlaceUntilGeoTagIsOff() throws Exception
	{
		// the phone's GPS knows where it is
		Location place = new Location(LocationManager.GPS_PROVIDER);
		place.setLatitude(48.8584);
		place.setLongitude(2.2945);
		place.setTime(System.currentTimeMillis());
		place.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, place);
		HTCCamera camera = Launcher.start(Intent.ACTION_MAIN, 20000);
		ILocationManager location = camera.getCameraThread().getComponentManager().getComponent(ILocationManager.class);
		// The fix reaches the location manager asynchronously; a shot taken before it arrives
		// would get no gps-* parameters and so no GPS tags.
		assertTrue(Launcher.idleUntil(() -> location.location.getValue() != null, 5000));
		ExifInterface exif = takePicture(camera, "IMAG0001.jpg");
		float[] latLong = new float[2];
		assertTrue(exif.getLatLong(latLong));
		assertEquals(48.8584, latLong[0], 1e-4);
		assertEquals(2.2945, latLong[1], 1e-4);
		assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));

		// the user turns geo-tagging off in the settings menu: the next picture has its date but no place
		SettingsMenuTest.tap(SettingsMenuTest.openSettings(camera), SettingsMenuTest.id(36));
		camera.findViewById(R.id.settingsmenu_back_button).performClick();
		assertTrue(Launcher.idleUntil(() -> camera.settingsMenuState.getValue() == UIState.Closed, 1000));
		exif = takePicture(camera, "IMAG0002.jpg");
		assertNotNull(exif.getAttribute(ExifInterface.TAG_DATETIME));
		assertFalse(exif.getLatLong(latLong));
	}
}
