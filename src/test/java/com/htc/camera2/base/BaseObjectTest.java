/*
 * Robolectric tests of the property and event machinery of BaseObjectProxy, using keys declared as
 * static fields of this class and a proxy owned by the test instance. They pin down how key flags
 * govern writes, nulls and resets, and that list changes made during a notification apply only
 * from the next round. They also show that a nested property change cuts a stale round short, that
 * a handled interruptible event stops, and that other threads cannot change the object.
 */
package com.htc.camera2.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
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
public class BaseObjectTest
{
	// Keys declared as the app declares them: public static final fields of the owner.
	public static final PropertyKey<Integer> PROPERTY_COUNT = new PropertyKey<>("Count", Integer.class, BaseObjectTest.class, 0, 0);
	/**
	 * Given no flags argument here, yet the first test shows it writable only through the owner
	 * path, never null, and reset to "idle".
	 */
	public static final PropertyKey<String> PROPERTY_STATE = new PropertyKey<>("State", String.class, BaseObjectTest.class, "idle");
	/**
	 * Flag 1 makes this event interruptible, so a handler that marks the arguments handled stops
	 * the handlers after it.
	 */
	public static final EventKey<EventArgs> EVENT_CAPTURE = new EventKey<>("Capture", EventArgs.class, BaseObjectTest.class, 1);
	public static final EventKey<EventArgs> EVENT_STARTED = new EventKey<>("Started", EventArgs.class, BaseObjectTest.class);
	/**
	 * Its argument type is PropertyChangeEventArgs, so raising it with plain EventArgs is
	 * rejected.
	 */
	@SuppressWarnings("rawtypes")
	public static final EventKey<PropertyChangeEventArgs> EVENT_CHANGED = new EventKey<>("Changed", PropertyChangeEventArgs.class, BaseObjectTest.class);

	/**
	 * Owned by the test instance, so callbacks receive the test as sender and findByName resolves
	 * names against this class's keys.
	 */
	private final BaseObjectProxy m_Object = new BaseObjectProxy(this, "Test");

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void propertiesFollowTheirKeyFlags()
	{
		List<String> changes = new ArrayList<>();
		m_Object.addPropertyChangedCallback(PROPERTY_COUNT, (sender, key, e) -> changes.add((sender == this) + " " + e.oldValue + "->" + e.newValue));
		assertEquals(Integer.valueOf(0), m_Object.getProperty(PROPERTY_COUNT));
		assertTrue(m_Object.setProperty(PROPERTY_COUNT, 1));
		// Setting the current value again returns false and notifies nobody, as the two recorded
		// changes show.
		assertFalse(m_Object.setProperty(PROPERTY_COUNT, 1));
		assertTrue(m_Object.setProperty(PROPERTY_COUNT, null));
		assertEquals(Arrays.asList("true 0->1", "true 1->null"), changes);
		assertThrows(IllegalArgumentException.class, () -> m_Object.setProperty((PropertyKey)PROPERTY_COUNT, "one"));

		// flags 0x3: only the owner writes, never null, reset goes back to the default
		assertThrows(IllegalAccessError.class, () -> m_Object.setProperty(PROPERTY_STATE, "busy"));
		assertTrue(m_Object.setReadOnlyProperty(PROPERTY_STATE, "busy"));
		assertThrows(IllegalArgumentException.class, () -> m_Object.setReadOnlyProperty(PROPERTY_STATE, null));
		assertEquals("busy", m_Object.getProperty(PROPERTY_STATE));
		assertTrue(m_Object.resetProperty(PROPERTY_STATE));
		assertEquals("idle", m_Object.getProperty(PROPERTY_STATE));
		assertThrows(IllegalArgumentException.class, () -> m_Object.setReadOnlyProperty(IBaseObject.PROPERTY_IS_RELEASED, true));

		assertSame(PROPERTY_STATE, PropertyKey.findByName(this, "State"));
		assertThrows(RuntimeException.class, () -> PropertyKey.findByName(this, "Missing"));
		// A second key with the same name and owner gets its own id and its own default of 7, so
		// values are kept per key, not per name.
		PropertyKey<Integer> sameName = new PropertyKey<>("Count", Integer.class, BaseObjectTest.class, 0, 7);
		assertTrue(sameName.id != PROPERTY_COUNT.id);
		assertEquals(Integer.valueOf(7), m_Object.getProperty(sameName));

		List<Boolean> released = new ArrayList<>();
		m_Object.addPropertyChangedCallback(IBaseObject.PROPERTY_IS_RELEASED, (sender, key, e) -> released.add(e.newValue));
		m_Object.release();
		// A second release changes nothing, so the callback hears true exactly once.
		m_Object.release();
		assertEquals(Arrays.asList(true), released);
		assertTrue(m_Object.getProperty(IBaseObject.PROPERTY_IS_RELEASED));
	}

	@Test
	public void callbacksAddedOrRemovedWhileNotifyingWaitAndANestedChangeEndsTheStaleRound()
	{
		List<String> calls = new ArrayList<>();
		PropertyChangedCallback<Integer> late = (sender, key, e) -> calls.add("late " + e.newValue);
		PropertyChangedCallback<Integer> first = new PropertyChangedCallback<Integer>()
		{
			@Override
			public void onPropertyChanged(Object sender, PropertyKey<Integer> key, PropertyChangeEventArgs<Integer> e)
			{
				// Reading inside the callback already gives 1, because the value is stored before
				// callbacks run.
				calls.add("first " + e.oldValue + "->" + e.newValue + " reads " + m_Object.getProperty(key));
				// Removing itself and adding late mid-round only apply to the next round. This
				// round still reaches second and skips late, and the next round skips first and
				// ends with late.
				m_Object.removePropertyChangedCallback(key, this);
				m_Object.addPropertyChangedCallback(key, late);
			}
		};
		PropertyChangedCallback<Integer> second = (sender, key, e) -> calls.add("second " + e.oldValue + "->" + e.newValue);
		m_Object.addPropertyChangedCallback(PROPERTY_COUNT, first);
		m_Object.addPropertyChangedCallback(PROPERTY_COUNT, second);
		m_Object.setProperty(PROPERTY_COUNT, 1);
		assertEquals(Arrays.asList("first 0->1 reads 1", "second 0->1"), calls);
		calls.clear();
		m_Object.setProperty(PROPERTY_COUNT, 2);
		assertEquals(Arrays.asList("second 1->2", "late 2"), calls);

		// a call-back that changes the value again: the later call-backs hear only the newest change
		m_Object.removePropertyChangedCallback(PROPERTY_COUNT, second);
		m_Object.removePropertyChangedCallback(PROPERTY_COUNT, late);
		// Setting 3 runs this callback first, which sets 5 in a nested round where second hears
		// 3->5. The outer 2->3 round then stops instead of reaching second with a stale value, so
		// second records one change.
		m_Object.addPropertyChangedCallback(PROPERTY_COUNT, (sender, key, e) -> {
			if (e.newValue == 3)
				m_Object.setProperty(key, 5);
		});
		m_Object.addPropertyChangedCallback(PROPERTY_COUNT, second);
		calls.clear();
		// The outer set still returns true, though the value ends at 5.
		assertTrue(m_Object.setProperty(PROPERTY_COUNT, 3));
		assertEquals(Arrays.asList("second 3->5"), calls);
		assertEquals(Integer.valueOf(5), m_Object.getProperty(PROPERTY_COUNT));
	}

	@Test
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void eventsReachTheirHandlersAndAHandledInterruptibleEventStops()
	{
		List<String> calls = new ArrayList<>();
		EventHandler<EventArgs> late = (sender, key, e) -> calls.add("late");
		EventHandler<EventArgs> first = new EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Object sender, EventKey<EventArgs> key, EventArgs e)
			{
				calls.add("first " + (sender == BaseObjectTest.this));
				m_Object.removeEventHandler(key, this);
				m_Object.addEventHandler(key, late);
			}
		};
		EventHandler<EventArgs> second = (sender, key, e) -> calls.add("second");
		m_Object.raiseEvent(EVENT_STARTED, EventArgs.EMPTY);
		m_Object.addEventHandler(EVENT_STARTED, first);
		m_Object.addEventHandler(EVENT_STARTED, second);
		// Handler list changes made during a raise apply from the next raise, like callback
		// changes, so late is called after second.
		m_Object.raiseEvent(EVENT_STARTED, new EventArgs());
		assertEquals(Arrays.asList("first true", "second"), calls);
		calls.clear();
		m_Object.raiseEvent(EVENT_STARTED, new EventArgs());
		assertEquals(Arrays.asList("second", "late"), calls);
		m_Object.addEventHandler(EVENT_CHANGED, (sender, key, e) -> calls.add("changed"));
		assertThrows(IllegalArgumentException.class, () -> m_Object.raiseEvent((EventKey)EVENT_CHANGED, new EventArgs()));

		// flag 0x1: a handler that marks the arguments handled keeps the rest from seeing them
		calls.clear();
		m_Object.addEventHandler(EVENT_CAPTURE, (sender, key, e) -> calls.add("one"));
		m_Object.addEventHandler(EVENT_CAPTURE, (sender, key, e) -> {
			calls.add("two");
			e.setHandled();
		});
		m_Object.addEventHandler(EVENT_CAPTURE, (sender, key, e) -> calls.add("three"));
		m_Object.raiseEvent(EVENT_CAPTURE, new EventArgs());
		// three never runs because two marked the arguments handled.
		assertEquals(Arrays.asList("one", "two"), calls);
		calls.clear();
		// This handler is added after second and late, so both run before it marks the arguments
		// handled.
		m_Object.addEventHandler(EVENT_STARTED, (sender, key, e) -> e.setHandled());
		m_Object.raiseEvent(EVENT_STARTED, new EventArgs());
		assertEquals(Arrays.asList("second", "late"), calls);
	}

	@Test
	public void onlyTheCreatingThreadChangesAnObject() throws Exception
	{
		// One slot per attempt. caught leaves null when nothing is thrown, and getMessage on that
		// null then fails the test.
		Throwable[] errors = new Throwable[3];
		Thread other = new Thread(() -> {
			errors[0] = caught(() -> m_Object.setProperty(PROPERTY_COUNT, 1));
			errors[1] = caught(() -> m_Object.addEventHandler(EVENT_STARTED, (sender, key, e) -> { }));
			errors[2] = caught(() -> m_Object.raiseEvent(EVENT_STARTED, EventArgs.EMPTY));
		});
		other.start();
		// join waits for the thread to end and makes its writes to errors visible here.
		other.join();
		for (Throwable error : errors)
			assertEquals("cross-thread access", error.getMessage());
		assertEquals(Integer.valueOf(0), m_Object.getProperty(PROPERTY_COUNT));
	}

	/**
	 * Catches Throwable, not just Exception, so errors thrown by the action come back too, and
	 * returns null when the action completes.
	 */
	private static Throwable caught(Runnable action)
	{
		try
		{
			action.run();
			return null;
		}
		catch (Throwable error)
		{
			return error;
		}
	}
}
