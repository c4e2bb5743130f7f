/*
 * Plain JUnit checks, without Robolectric, of small value types. They cover how durations are
 * written, read back and ordered, and how rationals parse, print and compare. They also cover how
 * ranges compare when bounds are null, and how closeable handles and handle lists behave when a
 * handle is closed twice or given null.
 */
package com.htc.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValuesTest
{
	@Test
	public void durationsRoundTripThroughTheirStoredFormAndOrderByLength()
	{
		// Every sample, ZERO and INFINITE included, must equal itself after a write and a read,
		// and 1500 ms checks that sub-second values survive.
		for (Duration duration : new Duration[] { Duration.ZERO, Duration.fromSeconds(2), Duration.fromSeconds(7), Duration.fromMilliseconds(1500), Duration.fromMinutes(2), Duration.INFINITE })
			assertEquals(duration, Duration.deserialize(duration.serializeToString()));
		assertSame(Duration.INFINITE, Duration.deserialize("infinite"));
		assertSame(Duration.INFINITE, Duration.deserialize("no_limit"));
		assertEquals(Long.MAX_VALUE, Duration.INFINITE.getSeconds());
		// 2min is 2 × 60000 = 120000 ms.
		assertEquals(120000, Duration.deserialize("2min").getMilliseconds());
		assertEquals(500, Duration.deserialize("500ms").getMilliseconds());
		// null, the empty string and "none" all return the shared ZERO instance rather than a new
		// one.
		for (String empty : new String[] { null, "", "none" })
			assertSame(Duration.ZERO, Duration.deserialize(empty));
		// A bare number, a leading unit, a fraction and the unknown unit h are all rejected, and
		// each string doubles as the failure message.
		for (String invalid : new String[] { "5", "s5", "1.5s", "5h" })
			assertThrows(invalid, IllegalArgumentException.class, () -> Duration.deserialize(invalid));

		assertEquals(Duration.fromSeconds(2), Duration.fromMilliseconds(2000));
		assertEquals(Duration.fromSeconds(2).hashCode(), Duration.fromMilliseconds(2000).hashCode());
		assertTrue(Duration.fromSeconds(3).compareTo(Duration.fromSeconds(10)) < 0);
		assertTrue(Duration.INFINITE.compareTo(Duration.fromMinutes(60)) > 0);
		assertEquals(0, Duration.fromMilliseconds(3000).compareTo(Duration.fromSeconds(3)));
		// A null argument sorts below ZERO, so compareTo accepts null instead of throwing.
		assertTrue(Duration.ZERO.compareTo(null) > 0);
	}

	@Test
	public void rationalsAndRangesCompareByValue()
	{
		Rational quarter = Rational.parseRational("1/4");
		assertEquals(0.25, quarter.toDouble(), 0);
		assertEquals(8, Rational.parseRational("8").toInteger());
		assertTrue(quarter.compareTo(Rational.parseRational("1/3")) < 0);
		assertTrue(Rational.parseRational("2").compareTo(quarter) > 0);
		// Comparison is by value, so 2/4 and 1/2 compare equal although their parts differ.
		assertEquals(0, Rational.parseRational("2/4").compareTo(new Rational(1, 2)));
		assertEquals("1/4", quarter.toString());
		assertEquals("2", new Rational(2, 1).toString());
		// A denominator of 1 is dropped when printing, and a double numerator of 0.3 prints as
		// 0.3.
		assertEquals("0.3", new Rational(0.3, 1).toString());

		assertEquals(new Range<>(15, 30), new Range<>(15, 30));
		assertEquals(new Range<>(15, 30).hashCode(), new Range<>(15, 30).hashCode());
		assertNotEquals(new Range<>(15, 30), new Range<>(15, 24));
		// A null bound differs from a set one in either order, while two ranges with both bounds
		// null are equal.
		assertNotEquals(new Range<Integer>(null, 30), new Range<>(15, 30));
		assertNotEquals(new Range<>(15, 30), new Range<Integer>(null, 30));
		assertEquals(new Range<Integer>(null, null), new Range<Integer>(null, null));
	}

	@Test
	public void closeableHandlesCloseOnceAndHandleListsKnowTheLatest()
	{
		// One counter per handle. The first handle adds 1 + flags per onClose, so a single close
		// with flags 2 gives 3, and a repeated onClose would give 6.
		final int[] closeFlags = new int[2];
		CloseableHandle first = new CloseableHandle("first")
		{
			@Override
			protected void onClose(int flags)
			{
				closeFlags[0] += 1 + flags;
			}
		};
		CloseableHandle second = new CloseableHandle("second")
		{
			@Override
			protected void onClose(int flags)
			{
				closeFlags[1]++;
			}
		};
		HandleList<CloseableHandle> handles = new HandleList<>();
		assertFalse(handles.isLastHandle(first));
		handles.add(first);
		handles.add(second);
		assertTrue(handles.isLastHandle(second));
		assertFalse(handles.isLastHandle(first));
		assertFalse(handles.isLastHandle(null));

		assertTrue(CloseableHandle.isValid(first));
		assertSame(CloseableHandle.INVALID, CloseableHandle.close(first, 2));
		// Closing the same handle again returns INVALID without running onClose, so the count
		// stays 3.
		assertSame(CloseableHandle.INVALID, CloseableHandle.close(first));
		assertEquals(3, closeFlags[0]);
		assertFalse(CloseableHandle.isValid(first));
		assertFalse(CloseableHandle.isValid(CloseableHandle.INVALID));
		assertFalse(CloseableHandle.isValid(new Handle("plain")));
		assertSame(CloseableHandle.INVALID, CloseableHandle.close(null));

		// closeHandle closes the held handle and returns EMPTY, and on EMPTY itself it just
		// returns EMPTY, leaving the second counter at 1.
		assertSame(CloseableHandleReference.EMPTY, new CloseableHandleReference(second).closeHandle());
		assertSame(CloseableHandleReference.EMPTY, CloseableHandleReference.EMPTY.closeHandle());
		assertEquals(1, closeFlags[1]);
		assertFalse(CloseableHandle.isValid(second));
	}
}
