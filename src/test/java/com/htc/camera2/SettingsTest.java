/*
 * Exercises Settings persistence: which file each key lands in, how values are encoded, the
 * default rules, volatile instances, change events, property bindings and the upgrade of older
 * preferences. setUp marks five test keys as private; those are stored in a per-name file
 * "<name>-settings", and every other key goes to the default shared preferences. Events and
 * bindings are delivered through the main looper, so the tests idle it before checking their
 * effects.
 */
package com.htc.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.htc.camera2.base.BaseObjectProxy;
import com.htc.camera2.base.PropertyKey;
import com.htc.camera2.data.BindingManager;
import com.htc.camera2.data.BooleanPreferenceBinding;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Settings raises its events through CameraApplication, so this runs with the app's own application.
@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
	/**
	 * A Boolean property of this class; the binding test ties it to the "test_enabled" preference.
	 */
	public static final PropertyKey<Boolean> PROPERTY_ENABLED = new PropertyKey<>("Enabled", Boolean.class, SettingsTest.class, 0x1, false);

	private Context m_Context;
	private SharedPreferences m_Global;

	@Before
	public void setUp()
	{
		m_Context = RuntimeEnvironment.getApplication();
		m_Global = PreferenceManager.getDefaultSharedPreferences(m_Context);
		// Only these five keys go to the per-name files; any other key, such as test_global, lands
		// in the default preferences.
		Settings.addPrivateKeys(new String[] { "test_count", "test_ratio", "test_timer", "test_flash", "test_default" });
	}

	@Test
	public void valuesPersistInTheFileTheirKeyBelongsTo()
	{
		Settings settings = new Settings(m_Context, "main", false);
		assertTrue(settings.set("test_count", 42));
		settings.set("test_ratio", 1.5f);
		settings.set("test_timer", Duration.fromSeconds(10));
		settings.set("test_flash", FlashMode.On);
		settings.set("test_global", true);
		// Encoding as stored: a float is scaled into an int (1.5f becomes 1500) and a Duration is
		// stored as text ("10s"). test_global is written only to the global file.
		SharedPreferences mainFile = m_Context.getSharedPreferences("main-settings", 0);
		assertEquals(42, mainFile.getInt("test_count", 0));
		assertEquals(1500, mainFile.getInt("test_ratio", 0));
		assertEquals("10s", mainFile.getString("test_timer", null));
		assertFalse(m_Global.contains("test_count"));
		assertTrue(m_Global.getBoolean("test_global", false));
		assertFalse(mainFile.contains("test_global"));

		// A new instance with the same name reads the values back. The "front" instance sees 0 for
		// the private key but shares the global one.
		Settings again = new Settings(m_Context, "main", false);
		assertEquals(42, again.getInt("test_count"));
		assertEquals(1.5f, again.getFloat("test_ratio"), 0);
		assertEquals(Duration.fromSeconds(10), again.getDuration("test_timer"));
		assertSame(FlashMode.On, again.getEnum("test_flash", FlashMode.class));
		assertTrue(again.getBoolean("test_global"));
		Settings front = new Settings(m_Context, "front", false);
		assertEquals(0, front.getInt("test_count"));
		assertTrue(front.getBoolean("test_global"));

		// defaults: global ones for any key, per-settings ones only for private keys and written once
		Settings.setGlobalDefaultValue("test_missing", 3);
		// A global default of 3 applies when no default is passed; an explicit 7 overrides it.
		assertEquals(3, settings.getInt("test_missing"));
		assertEquals(7, settings.getInt("test_missing", 7));
		// setDefaultValue writes 8 because the key is absent, leaves test_count at 42, and throws
		// for a key that is not private.
		settings.setDefaultValue("test_default", 8);
		settings.setDefaultValue("test_count", 9);
		assertEquals(8, mainFile.getInt("test_default", 0));
		assertEquals(42, settings.getInt("test_count"));
		assertThrows(IllegalArgumentException.class, () -> settings.setDefaultValue("test_global", false));

		// a value of the wrong type gives the default and is replaced by it
		m_Global.edit().putString("test_wrong", "x").commit();
		// A String stored under an int key reads as the given default 5, and 5 is then written
		// back as an int.
		assertEquals(5, settings.getInt("test_wrong", 5));
		assertEquals(5, m_Global.getInt("test_wrong", 0));
		m_Global.edit().putString("test_flash_global", "Strobe").commit();
		// An enum name that FlashMode does not have falls back to the given default.
		assertSame(FlashMode.Auto, settings.getEnum("test_flash_global", FlashMode.class, FlashMode.Auto));

		// Removal deletes the key from the file, and even the separate instance "again" then reads
		// 0.
		assertTrue(settings.remove("test_count"));
		assertFalse(mainFile.contains("test_count"));
		assertEquals(0, again.getInt("test_count"));
	}

	@Test
	public void volatileSettingsStartFromTheFileButNeverWriteIt()
	{
		Settings stored = new Settings(m_Context, "volatile", false);
		stored.set("test_count", 1);
		// The volatile instance starts from the file's 1, but its own writes and removals stay in
		// memory: the file keeps 1 and never receives test_ratio.
		Settings temporary = new Settings(m_Context, "volatile", true);
		assertEquals(1, temporary.getInt("test_count"));
		temporary.set("test_count", 2);
		temporary.set("test_ratio", 0.25f);
		assertEquals(2, temporary.getInt("test_count"));
		assertEquals(0.25f, temporary.getFloat("test_ratio"), 0);
		assertEquals(1, stored.getInt("test_count"));
		assertFalse(m_Context.getSharedPreferences("volatile-settings", 0).contains("test_ratio"));
		temporary.remove("test_count");
		assertEquals(0, temporary.getInt("test_count"));
		assertEquals(1, stored.getInt("test_count"));
	}

	@Test
	public void changesRaiseThePreferenceEventAndFeedPreferenceBindings()
	{
		Settings settings = new Settings(m_Context, "bound", false);
		List<String> changed = new ArrayList<>();
		// The handler records each preferenceName; the looper is idled before checking because
		// delivery comes later.
		settings.addEventHandler(Settings.EVENT_PREFERENCE_CHANGED, (sender, key, e) -> changed.add(e.preferenceName));
		settings.set("test_count", 3);
		settings.set("test_enabled", true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(changed.contains("test_count"));
		assertTrue(changed.contains("test_enabled"));

		BaseObjectProxy camera = new BaseObjectProxy(this, "Camera");
		// Adding the binding pushes the preference's current true into the property at once.
		// Changes then flow both ways once the looper is idled.
		BindingManager.addBinding(new BooleanPreferenceBinding(settings, "test_enabled", camera, PROPERTY_ENABLED));
		assertTrue(camera.getProperty(PROPERTY_ENABLED));
		camera.setProperty(PROPERTY_ENABLED, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(m_Global.getBoolean("test_enabled", true));
		settings.set("test_enabled", true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(camera.getProperty(PROPERTY_ENABLED));

		// After release, a property change no longer reaches the preference, which stays true.
		settings.release();
		camera.setProperty(PROPERTY_ENABLED, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(m_Global.getBoolean("test_enabled", false));
	}

	@Test
	public void olderPreferencesAreUpgradedWhenSettingsOpen()
	{
		// Opening with the older version 20121018 and "no_limit" upgrades the value to "infinite"
		// and the version to 20140725.
		m_Global.edit().putInt("version", 20121018).putString("pref_camera_review_duration_main", "no_limit").commit();
		Settings settings = new Settings(m_Context, null, false);
		assertSame(Duration.INFINITE, settings.getDuration("pref_camera_review_duration_main"));
		assertEquals("infinite", m_Global.getString("pref_camera_review_duration_main", null));
		assertEquals(20140725, m_Global.getInt("version", 0));
	}
}
