/*
 * Pins down how Property behaves. It covers owner checks on writes, change notification, and
 * whether a set reports a change. It also covers callbacks that add or remove callbacks while a
 * notification is running, bindings in each PropertyBindingMode, and the rule that only properties
 * flagged for multiple threads may be written from another thread. Each test builds fresh
 * properties that share the one owner object m_Owner.
 */
package com.htc.camera2.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PropertyTest
{
	/**
	 * Owner object passed to the factories and to setValue/increase; a different object counts as
	 * a foreign caller.
	 */
	private final Object m_Owner = new Object();

	@Test
	public void readOnlyPropertiesTakeValuesOnlyFromTheirOwner()
	{
		Property<Integer> zoom = Property.createAsReadOnly("Zoom", m_Owner, 0);
		// A read-only property rejects a write without an owner, a write from a foreign owner, and
		// a null value from its own owner. It also cannot be created with a null initial value, as
		// checked below.
		assertThrows(IllegalArgumentException.class, () -> zoom.setValue(1));
		assertThrows(IllegalArgumentException.class, () -> zoom.setValue(new Object(), 1));
		assertThrows(IllegalArgumentException.class, () -> zoom.setValue(m_Owner, null));
		// setValue reports true only when the value actually changes, so setting 1 a second time
		// returns false and the stored value stays 1.
		assertTrue(zoom.setValue(m_Owner, 1));
		assertFalse(zoom.setValue(m_Owner, 1));
		assertEquals(Integer.valueOf(1), zoom.getValue());
		assertThrows(IllegalArgumentException.class, () -> Property.createAsReadOnly("NoValue", m_Owner, null));

		Property<String> plain = Property.create("Plain", 0, m_Owner, null);
		// Null to null is no change; from then on the property moves between a value and null like
		// any other value.
		assertFalse(plain.setValue(null));
		assertTrue(plain.setValue("a"));
		assertTrue(plain.setValue(null));
		assertTrue(plain.isNull());

		// the burst counters: increase() returns the new value and notifies like a set
		IntegerProperty counter = new IntegerProperty("Counter", Property.FLAG_WRITABLE, m_Owner, 0);
		List<Integer> seen = new ArrayList<>();
		counter.addChangedCallback((property, e) -> seen.add(e.newValue));
		// 0+1 gives 1, then 1+3 gives 4. Each result is also what the callback records, so
		// increase notifies like setValue.
		assertEquals(Integer.valueOf(1), counter.increase(m_Owner));
		assertEquals(Integer.valueOf(4), counter.increase(m_Owner, 3));
		// A foreign owner gets IllegalAccessError here, not the IllegalArgumentException that
		// setValue throws. The failed call adds nothing to seen.
		assertThrows(IllegalAccessError.class, () -> counter.increase(new Object()));
		assertEquals(Arrays.asList(1, 4), seen);
		IntegerProperty unset = new IntegerProperty("Unset", 0, m_Owner, null);
		// With no value to add to, increase returns null.
		assertNull(unset.increase(m_Owner));
	}

	@Test
	public void changeCallbacksSeeOldAndNewValuesAndEditsDuringNotificationWait()
	{
		// The property starts at 0, with first and second registered in that order.
		Property<Integer> value = Property.create("Value", 0, m_Owner, 0);
		List<String> calls = new ArrayList<>();
		PropertyChangedCallback<Integer> late = (property, e) -> calls.add("late " + e.newValue);
		PropertyChangedCallback<Integer> first = new PropertyChangedCallback<Integer>()
		{
			@Override
			public void onPropertyChanged(Property<Integer> property, PropertyChangedEventArgs<Integer> e)
			{
				// Reading the property inside the callback already gives the new value, 1.
				calls.add("first " + e.oldValue + "->" + e.newValue + " reads " + property.getValue());
				// first removes itself and adds late while the notification for 1 is running.
				// second is still called in that round, but late is not.
				assertTrue(property.removeChangedCallback(this));
				property.addChangedCallback(late);
			}
		};
		PropertyChangedCallback<Integer> second = (property, e) -> calls.add("second " + e.newValue);
		value.addChangedCallback(first);
		value.addChangedCallback(second);
		assertTrue(value.setValue(1));
		// The first round therefore logs first and second only.
		assertEquals(Arrays.asList("first 0->1 reads 1", "second 1"), calls);
		calls.clear();
		// The repeated set of 2 notifies nobody. The one real change to 2 reaches second and then
		// late, which now sits after second in the callback list.
		value.setValue(2);
		value.setValue(2);
		assertEquals(Arrays.asList("second 2", "late 2"), calls);
		assertTrue(value.removeChangedCallback(second));
		// A second removal of the same callback returns false.
		assertFalse(value.removeChangedCallback(second));
	}

	@Test
	public void callbackAddedWhileABoundTargetIsNotifiedHearsTheNextChange()
	{
		Object viewOwner = new Object();
		Property<Integer> source = Property.create("Source", 0, m_Owner, 0);
		Property<Integer> target = Property.createAsReadOnly("Target", viewOwner, 0);
		// The read-only target is bound through its own owner, viewOwner, so the binding may write
		// to it.
		target.bind(source, viewOwner);
		List<Integer> seen = new ArrayList<>();
		// Each change of target (driven by a change of source) adds a new callback to source while
		// source is still notifying. The callback added during the change to 1 misses 1 but hears
		// 2. The one added during the change to 2 hears nothing, so seen ends as [2].
		target.addChangedCallback((property, e) -> source.addChangedCallback((p, args) -> seen.add(args.newValue)));
		source.setValue(1);
		source.setValue(2);
		assertEquals(Arrays.asList(2), seen);
	}

	@Test
	public void bindingsCopyValuesInTheirDirection()
	{
		Object viewOwner = new Object();
		Property<Integer> source = Property.create("Source", 0, m_Owner, 1);
		Property<Integer> target = Property.createAsReadOnly("Target", viewOwner, 0);
		// Binding copies the source's current value at once, 1 over 0. Later changes of source
		// flow into target.
		target.bind(source, viewOwner);
		assertEquals(Integer.valueOf(1), target.getValue());
		source.setValue(2);
		assertEquals(Integer.valueOf(2), target.getValue());
		// A property cannot be bound to itself.
		assertThrows(IllegalArgumentException.class, () -> target.bind(target, viewOwner));

		// a new source replaces the old one
		Property<Integer> other = Property.create("Other", 0, m_Owner, 5);
		// Rebinding to other drops the link to source. Setting source to 3 leaves target at
		// other's 5, and only other's changes get through.
		target.bind(other, viewOwner);
		source.setValue(3);
		assertEquals(Integer.valueOf(5), target.getValue());
		other.setValue(6);
		assertEquals(Integer.valueOf(6), target.getValue());

		Property<Integer> main = Property.create("Main", 0, m_Owner, 1);
		Property<Integer> front = Property.create("Front", 0, m_Owner, 9);
		// In TwoWay mode, front first takes main's value (1 replaces 9); after that a change on
		// either side is copied to the other.
		front.bind(main, null, null, PropertyBindingMode.TwoWay);
		assertEquals(Integer.valueOf(1), front.getValue());
		main.setValue(3);
		assertEquals(Integer.valueOf(3), front.getValue());
		front.setValue(4);
		assertEquals(Integer.valueOf(4), main.getValue());

		Property<Integer> view = Property.create("View", 0, m_Owner, 7);
		Property<Integer> model = Property.create("Model", 0, m_Owner, 0);
		// In OneWayToSource mode, the binding copies the other way: model takes view's 7 at once,
		// then view's 8. Setting model to 0 does not reach view.
		view.bind(model, null, null, PropertyBindingMode.OneWayToSource);
		assertEquals(Integer.valueOf(7), model.getValue());
		view.setValue(8);
		assertEquals(Integer.valueOf(8), model.getValue());
		model.setValue(0);
		assertEquals(Integer.valueOf(8), view.getValue());
	}

	@Test
	public void onlyMultiThreadPropertiesMayBeUsedFromOtherThreads() throws Exception
	{
		Property<Integer> single = Property.create("Single", 0, m_Owner, 0);
		Property<Integer> shared = Property.create("Shared", Property.FLAG_MULTIPLE_THREAD, m_Owner, 0);
		// Errors are gathered here so that the test thread can check them after join. A failing
		// assertion thrown on the other thread would not fail the test.
		Throwable[] errors = new Throwable[2];
		Thread other = new Thread(() -> {
			try
			{
				single.setValue(1);
			}
			catch (Throwable error)
			{
				errors[0] = error;
			}
			try
			{
				shared.setValue(1);
			}
			catch (Throwable error)
			{
				errors[1] = error;
			}
		});
		other.start();
		other.join();
		// The single-thread property throws IllegalStateException on a foreign thread and keeps
		// its value 0. The FLAG_MULTIPLE_THREAD property takes the write without error.
		assertTrue(errors[0] instanceof IllegalStateException);
		assertNull(errors[1]);
		assertEquals(Integer.valueOf(0), single.getValue());
		assertEquals(Integer.valueOf(1), shared.getValue());
	}
}
