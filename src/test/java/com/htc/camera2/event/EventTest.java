/*
 * Tests Event dispatch: handlers run in the order they were added, and a handler may remove or add
 * handlers during a raise. Such a change takes effect from the next raise on. An exception thrown
 * by a handler leaves raise but keeps the handler list intact. SingleHandler mode stops at the
 * first handler that marks its arguments handled. Only the thread that created an event may add
 * handlers to it or raise it.
 */
package com.htc.camera2.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
public class EventTest
{
	@Test
	public void handlersRunInOrderAndEditsDuringRaiseApplyAfterIt()
	{
		Event<EventArgs> event = Event.create(this, "Test");
		List<String> calls = new ArrayList<>();
		EventHandler<EventArgs> late = (e, sender, args) -> calls.add("late");
		EventHandler<EventArgs> first = new EventHandler<EventArgs>()
		{
			@Override
			public void onEventReceived(Event<EventArgs> e, Object sender, EventArgs args)
			{
				calls.add("first " + sender);
				// Removal during the raise returns true, yet second still runs in this raise and
				// late only runs from the next one.
				assertTrue(e.removeHandler(this));
				e.addHandler(late);
			}
		};
		EventHandler<EventArgs> second = (e, sender, args) -> calls.add("second " + (e == event));
		assertFalse(event.hasHandlers());
		// Raising with no handlers does nothing and does not throw.
		event.raise("me", EventArgs.empty);
		event.addHandler(first);
		event.addHandler(second);
		event.raise("me", EventArgs.empty);
		assertEquals(Arrays.asList("first me", "second true"), calls);
		calls.clear();
		event.raise("me", EventArgs.empty);
		// first is gone and late was added behind second, so the order is second, then late.
		assertEquals(Arrays.asList("second true", "late"), calls);
		assertTrue(event.removeHandler(second));
		assertTrue(event.removeHandler(late));
		// A second removal of the same handler finds nothing and returns false.
		assertFalse(event.removeHandler(late));
		assertFalse(event.hasHandlers());

		// a throwing handler leaves the event usable
		EventHandler<EventArgs> thrower = (e, sender, args) -> {
			throw new IllegalStateException("handler");
		};
		event.addHandler(thrower);
		assertThrows(IllegalStateException.class, () -> event.raise("me", EventArgs.empty));
		assertTrue(event.removeHandler(thrower));
		assertFalse(event.hasHandlers());
	}

	@Test
	public void singleHandlerEventStopsAtTheHandlerThatTakesIt()
	{
		List<String> calls = new ArrayList<>();
		List<EventHandler<SingleHandlerEventArgs>> handlers = Arrays.asList(
			(e, sender, args) -> calls.add("one"),
			(e, sender, args) -> {
				calls.add("two");
				// Marking the arguments handled ends dispatch in SingleHandler mode, before three
				// is called.
				args.setHandled();
			},
			(e, sender, args) -> calls.add("three"));
		Event<SingleHandlerEventArgs> single = Event.create(this, "Single", EventMode.SingleHandler);
		Event<SingleHandlerEventArgs> normal = Event.create(this, "Normal");
		for (EventHandler<SingleHandlerEventArgs> handler : handlers)
		{
			single.addHandler(handler);
			normal.addHandler(handler);
		}
		single.raise(this, new SingleHandlerEventArgs());
		assertEquals(Arrays.asList("one", "two"), calls);
		calls.clear();
		normal.raise(this, new SingleHandlerEventArgs());
		// A normal event ignores the handled flag and calls every handler.
		assertEquals(Arrays.asList("one", "two", "three"), calls);
	}

	@Test
	public void eventsBelongToTheThreadThatMadeThem() throws Exception
	{
		Event<EventArgs> event = Event.create(this, "Owned");
		List<Throwable> errors = new ArrayList<>();
		// Each call has its own try, so the raise is still attempted after addHandler fails; both
		// calls are expected to throw.
		Thread other = new Thread(() -> {
			try
			{
				event.addHandler((e, sender, args) -> { });
			}
			catch (Throwable error)
			{
				errors.add(error);
			}
			try
			{
				event.raise(this, EventArgs.empty);
			}
			catch (Throwable error)
			{
				errors.add(error);
			}
		});
		other.start();
		other.join();
		assertEquals(2, errors.size());
		// The refused addHandler left no handler behind.
		assertFalse(event.hasHandlers());
	}
}
