/*
 * Checks that bindings registered with BindingManager copy property values between BaseObjectProxy
 * objects only in the direction their mode allows. A binding takes over the current value as soon
 * as it is added. It stops once clearBindings is called on either object it joins. Every test
 * builds fresh proxies, so the static keys carry no values from one test to the next.
 */
package com.htc.camera2.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.htc.camera2.base.BaseObjectProxy;
import com.htc.camera2.base.PropertyKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BindingManagerTest
{
	public static final PropertyKey<Integer> PROPERTY_MAIN = new PropertyKey<>("Main", Integer.class, BindingManagerTest.class, 0, 0);
	public static final PropertyKey<Integer> PROPERTY_FRONT = new PropertyKey<>("Front", Integer.class, BindingManagerTest.class, 0, 0);
	public static final PropertyKey<Integer> PROPERTY_SCALED = new PropertyKey<>("Scaled", Integer.class, BindingManagerTest.class, 0, 0);

	@Test
	public void twoWayBindingOnOneObjectKeepsBothPropertiesEqualUntilCleared()
	{
		BaseObjectProxy settings = new BaseObjectProxy(this, "Settings");
		settings.setProperty(PROPERTY_MAIN, 2);
		settings.setProperty(PROPERTY_FRONT, 10);
		// Source and target are the same object here: MAIN is the source and FRONT the target.
		PropertyBinding<Integer> binding = new PropertyBinding<>(settings, PROPERTY_MAIN, settings, PROPERTY_FRONT, BindingMode.TWO_WAY);
		BindingManager.addBinding(binding);
		assertTrue(binding.isActive());
		// Adding the binding copies the source's 2 over the target's 10 at once.
		assertEquals(Integer.valueOf(2), settings.getProperty(PROPERTY_FRONT));
		// In TWO_WAY mode a change on the target side flows back to the source.
		settings.setProperty(PROPERTY_FRONT, 5);
		assertEquals(Integer.valueOf(5), settings.getProperty(PROPERTY_MAIN));
		settings.setProperty(PROPERTY_MAIN, 3);
		assertEquals(Integer.valueOf(3), settings.getProperty(PROPERTY_FRONT));

		BindingManager.clearBindings(settings);
		assertFalse(binding.isActive());
		settings.setProperty(PROPERTY_MAIN, 4);
		// MAIN moved to 4 but FRONT keeps 3, so clearing really disconnected the pair.
		assertEquals(Integer.valueOf(3), settings.getProperty(PROPERTY_FRONT));
	}

	@Test
	public void oneWayBindingsFollowTheirDirectionAndClearFromEitherEnd()
	{
		BaseObjectProxy camera = new BaseObjectProxy(this, "Camera");
		BaseObjectProxy ui = new BaseObjectProxy(this, "UI");
		PropertyBinding<Integer> down = new PropertyBinding<>(camera, PROPERTY_MAIN, ui, PROPERTY_MAIN, BindingMode.ONE_WAY);
		PropertyBinding<Integer> up = new PropertyBinding<>(camera, PROPERTY_FRONT, ui, PROPERTY_FRONT, BindingMode.ONE_WAY_TO_SOURCE);
		// The lambda replaces the plain copy. It gets the target object, the key and the source
		// value, and writes ten times the value, so 1 becomes 10 here and 2 becomes 20 below.
		PropertyBinding<Integer> scaled = new PropertyBinding<>(camera, PROPERTY_SCALED, ui, PROPERTY_SCALED,
			(owner, key, value) -> owner.setProperty(key, value * 10));
		ui.setProperty(PROPERTY_FRONT, 4);
		camera.setProperty(PROPERTY_SCALED, 1);
		BindingManager.addBinding(down);
		BindingManager.addBinding(up);
		BindingManager.addBinding(scaled);
		// ONE_WAY_TO_SOURCE copies the UI's 4 into the camera when the binding is added, not the
		// other way round.
		assertEquals(Integer.valueOf(4), camera.getProperty(PROPERTY_FRONT));
		assertEquals(Integer.valueOf(10), ui.getProperty(PROPERTY_SCALED));

		camera.setProperty(PROPERTY_MAIN, 1);
		ui.setProperty(PROPERTY_MAIN, 2);
		// ONE_WAY ignores the change on the UI side, so the camera keeps 1.
		assertEquals(Integer.valueOf(1), camera.getProperty(PROPERTY_MAIN));
		ui.setProperty(PROPERTY_FRONT, 5);
		camera.setProperty(PROPERTY_FRONT, 6);
		// The camera's 6 does not reach the UI, which keeps the 5 it sent.
		assertEquals(Integer.valueOf(5), ui.getProperty(PROPERTY_FRONT));
		camera.setProperty(PROPERTY_SCALED, 2);
		assertEquals(Integer.valueOf(20), ui.getProperty(PROPERTY_SCALED));

		// Clearing the target object ends all three bindings, whatever their direction.
		BindingManager.clearBindings(ui);
		assertFalse(down.isActive() || up.isActive() || scaled.isActive());
		camera.setProperty(PROPERTY_MAIN, 7);
		assertEquals(Integer.valueOf(2), ui.getProperty(PROPERTY_MAIN));

		BindingManager.addBinding(down);
		// Adding an inactive binding again makes it active and copies the camera's current 7 at
		// once.
		assertEquals(Integer.valueOf(7), ui.getProperty(PROPERTY_MAIN));
		BindingManager.clearBindings(camera);
		assertFalse(down.isActive());
		camera.setProperty(PROPERTY_MAIN, 8);
		// This time the binding was cleared from the source side, so the UI keeps 7.
		assertEquals(Integer.valueOf(7), ui.getProperty(PROPERTY_MAIN));
	}
}
