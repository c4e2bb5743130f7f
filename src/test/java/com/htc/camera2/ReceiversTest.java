/*
 * Drives the app's broadcast receivers in the Robolectric application and checks what each one
 * leaves behind. Most steps go through broadcast, which drains the main looper so that receivers
 * and the work they post have run before any assertion. The tests cover a customization change
 * that drops a kept preference, a locale change that rebuilds dynamic shortcuts, the camera button
 * starting CameraEntry, a media-count alarm that turns stored history strings into log records,
 * and a settings receiver that reports network and location state to a listener. The tests share
 * the default shared preferences and the shadows of system services; records() and
 * countStartingWith read the logged output.
 */
package com.htc.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.htc.guide.IsSettingReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The broadcast receivers of the manifest, reached by sending their actions as the system does.
 * Some of them call CameraApplication.current(), so the app's own application runs here.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest
{
	/**
	 * Every helper and test uses this one context, so broadcasts, shortcuts and started activities
	 * are all seen through the same shadow.
	 */
	private final Application m_App = RuntimeEnvironment.getApplication();

	/**
	 * Delivery alone is not enough: without idling the main looper, the assertions would run
	 * before the receivers do.
	 */
	private void broadcast(Intent intent)
	{
		m_App.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The short and long labels are the same text, so a shortcut that was rebuilt can be told
	 * apart from one that was left alone.
	 */
	private ShortcutInfo shortcut(String id, String label)
	{
		return new ShortcutInfo.Builder(m_App, id).setShortLabel(label).setLongLabel(label)
				.setIntent(new Intent(Intent.ACTION_MAIN).setClass(m_App, CameraEntry.class)).build();
	}

	@Test
	public void customizationAndLocaleChangesRefreshWhatTheAppKept()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_App);
		// commit writes synchronously, so the value is stored before the broadcast arrives.
		prefs.edit().putString("pref_customization_data", "saved").commit();
		broadcast(new Intent("com.htc.intent.action.CUSTOMIZATION_CHANGE"));
		// The customization change has to remove the key entirely; a blanked value would still
		// make contains true.
		assertFalse(prefs.contains("pref_customization_data"));

		// shortcuts are rebuilt in the new language from their ids; unknown ids are left as they are
		ShortcutManager shortcuts = m_App.getSystemService(ShortcutManager.class);
		shortcuts.setDynamicShortcuts(Arrays.asList(shortcut("shortcut_photo", "old"), shortcut("shortcut_gone", "gone")));
		// Runs AsyncTask work inline on the calling thread, so any shortcut rebuild that is done
		// in a task finishes inside the broadcast's idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		broadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
		// Both shortcuts survive the change: the photo one gets the localized label, the
		// capture-mode extra and the CameraEntry component, while the unknown id keeps "gone".
		for (ShortcutInfo info : shortcuts.getDynamicShortcuts())
		{
			if (info.getId().equals("shortcut_photo"))
			{
				assertEquals(m_App.getString(R.string.default_capture_mode_main_camera_photo), info.getLongLabel().toString());
				// The extra holds the mode's fixed name rather than its label, so it does not
				// depend on the language.
				assertEquals("Main Camera Photo Capture Mode", info.getIntent().getStringExtra("initial-capture-mode"));
				assertEquals(new ComponentName("com.htc.camera2", "com.htc.camera2.CameraEntry"), info.getIntent().getComponent());
			}
			else
				assertEquals("gone", info.getLongLabel().toString());
		}
	}

	@Test
	public void cameraButtonStartsCameraWithItsKeyCodeAndCallsStartNothing()
	{
		// A camera-key down event in the extra starts CameraEntry with ACTION_MAIN and the key
		// code under "keycode". NEW_TASK is required because the start comes from a non-activity
		// context.
		broadcast(new Intent(Intent.ACTION_CAMERA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)));
		Intent started = shadowOf(m_App).getNextStartedActivity();
		assertEquals(CameraEntry.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.ACTION_MAIN, started.getAction());
		assertEquals(KeyEvent.KEYCODE_CAMERA, started.getIntExtra("keycode", -1));
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// Without a key-event extra, no activity is started.
		broadcast(new Intent(Intent.ACTION_CAMERA_BUTTON));
		assertNull(shadowOf(m_App).getNextStartedActivity());

		// the small in-call dialog is not part of this build, so a call changes nothing here
		shadowOf(m_App).clearBroadcastIntents();
		// After the clear, the one recorded broadcast is this ringing intent, so the receiver
		// neither sends anything nor starts an activity.
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		assertEquals(1, shadowOf(m_App).getBroadcastIntents().size());
		assertNull(shadowOf(m_App).getNextStartedActivity());
	}

	/**
	 * Returns the messages logged under this tag in log order; it is called again later, so its
	 * size includes the earlier records.
	 */
	private static List<String> records()
	{
		List<String> records = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HtcUPManager"))
			records.add(item.msg);
		return records;
	}

	@Test
	public void mediaCountAlarmReportsEachStoredHistoryOnceAndClearsIt()
	{
		// The 34 fields v0..v33, joined by colons with "=3" as the count, make one whole photo
		// entry; the record therefore starts with camera_sensor=v0 scene=v1 and ends with
		// auto_selfie=v33.
		String[] fields = new String[34];
		for (int i = 0; i < fields.length; i++)
			fields[i] = "v" + i;
		String photo = String.join(":", fields) + "=3";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_App);
		prefs.edit()
			// a whole entry, one with too few fields (skipped), one without a count (ends the list)
			.putString("pref_bi_photo_mode_setting_snap_history", photo + ",a:b=1,x," + photo)
			.putString("pref_bi_continuousburst_history", "4,x,6")
			.putString("pref_bi_launch_mode_from_gridview_history", "1,2,3")
			.putString("pref_bi_splitcapture_photo_history", "4,2:a=1,b=3")
			.putString("pref_bi_swipe_camera_history", "3,5,7")
			.commit();

		// another action leaves the histories alone
		new AlarmIntentReceiver().onReceive(m_App, new Intent("com.htc.camera2.OTHER"));
		// Calling onReceive directly with another action logs nothing, so the histories are still
		// in place for the real alarm below.
		assertTrue(records().isEmpty());

		// Expected results: there is one photo record because "x" ends the list before the second
		// whole entry; continuousburst reports only 4, cut off by "x"; the grid launch record
		// fills the missing modes with 0; the split history "4,2:a=1,b=3" gives main_cam=4
		// front_cam=2 a=1 b=3; the swipe history gives no record. That makes 4 records in all.
		broadcast(new Intent("com.htc.camera2.MEDIACOUNT"));
		List<String> records = records();
		assertEquals(1, countStartingWith(records, "com.htc.camera2/photo_settings"));
		// The message argument shows the actual record if the prefix does not match.
		assertTrue(records.get(0), records.get(0).startsWith("com.htc.camera2/photo_settings count=3 camera_sensor=v0 scene=v1"));
		assertTrue(records.get(0).endsWith(" auto_selfie=v33"));
		assertTrue(records.contains("com.htc.camera2/continuousburst_count continuousburst_count=4"));
		assertEquals(1, countStartingWith(records, "com.htc.camera2/continuousburst_count"));
		assertTrue(records.contains("com.htc.camera2/launch_mode_from_gridview customization=1 photo=2 video=3 zoe=0 selfie=0 dual_capture=0 panorama=0"
				+ " crop_me_in=0 split_capture=0 photo_booth=0 ufocus=0 sweep_panorama=0 shopping_camera=0 pro=0 hyperlapse=0 slow_motion=0 slefie_panorama=0"));
		assertTrue(records.contains("com.htc.camera2/split_photo_count main_cam=4 front_cam=2 a=1 b=3"));
		assertEquals(0, countStartingWith(records, "com.htc.camera2/swipe_camera_count"));
		assertEquals(4, records.size());

		// Reporting leaves the histories as empty strings rather than removing them, and it writes
		// the selfie panorama failure key the same way, so a second alarm adds nothing and the
		// count stays at 4.
		assertEquals("", prefs.getString("pref_bi_photo_mode_setting_snap_history", null));
		assertEquals("", prefs.getString("pref_bi_selfie_panorama_capture_failure_info", null));
		broadcast(new Intent("com.htc.camera2.MEDIACOUNT"));
		assertEquals(4, records().size());
	}

	/**
	 * Counts the records that have the prefix; contains alone could not show that a kind appears
	 * exactly once.
	 */
	private static int countStartingWith(List<String> records, String prefix)
	{
		int count = 0;
		for (String record : records)
			if (record.startsWith(prefix))
				count++;
		return count;
	}

	@Test
	public void settingReceiverTellsTheGuideWhetherNetworkAndLocationAreOn()
	{
		// Each listener call is kept as a {network, location} pair. The test reads only the last
		// pair, because one change can cause several calls.
		final List<boolean[]> updates = new ArrayList<>();
		IsSettingReceiver receiver = new IsSettingReceiver();
		receiver.setSendMessageListener(new IsSettingReceiver.SendMessageListener() {
			@Override
			public void updateIdentifyPage(boolean isNetDialog, boolean isLocationDialog)
			{
				updates.add(new boolean[] { isNetDialog, isLocationDialog });
			}
		});
		// registered as the guide page does
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		filter.addAction("android.location.PROVIDERS_CHANGED");
		filter.addAction("android.location.MODE_CHANGED");
		// This is a runtime registration with three actions, so it is unregistered at the end of
		// the test.
		m_App.registerReceiver(receiver, filter);

		ConnectivityManager connectivity = (ConnectivityManager)m_App.getSystemService(Context.CONNECTIVITY_SERVICE);
		LocationManager location = (LocationManager)m_App.getSystemService(Context.LOCATION_SERVICE);
		// With Wi-Fi connected and both location providers off, the listener should report network
		// true and location false.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(Arrays.equals(new boolean[] { true, false }, updates.get(updates.size() - 1)));

		// (the host's location shadow also broadcasts its own provider changes)
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// With no active network and only the network provider on, the last update becomes false,
		// true, so one enabled provider is enough for location.
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		broadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
		assertTrue(Arrays.equals(new boolean[] { false, true }, updates.get(updates.size() - 1)));

		int count = updates.size();
		// An action outside the filter, handed straight to onReceive, adds no update.
		receiver.onReceive(m_App, new Intent(Intent.ACTION_SCREEN_ON));
		assertEquals(count, updates.size());
		m_App.unregisterReceiver(receiver);
	}
}
