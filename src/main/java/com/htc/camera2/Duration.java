package com.htc.camera2;

import java.util.Locale;

/**
 * Provide the length of time between two points in time.
 */
final public class Duration implements ISettingValue, Comparable<Duration>
{
	/**
	 * No duration.
	 */
	public final static Duration ZERO = new Duration(0);


	// Private static members.
	private final static Duration DURATION_2S = new Duration(2000);
	/**
	 * Common second values are cached so fromSeconds returns a shared instance for 0, 2, 3, 5 and
	 * 10 seconds.
	 */
	private final static Duration DURATION_3S = new Duration(3000);
	private final static Duration DURATION_5S = new Duration(5000);
	private final static Duration DURATION_10S = new Duration(10000);
	/**
	 * Infinite/no limited duration.
	 */
	public final static Duration INFINITE = new Duration(Long.MAX_VALUE);


	// Constructor.
	private Duration(long milliseconds)
	{
		// The constructor is private, so the factory methods and the constants are the only
		// sources of instances.
		m_Milliseconds = milliseconds;
	}


	// Interface implementation.
	/**
	 * Compare to given duration.
	 * @param other The other duration.
	 * @return Integer value indicates <c>other</c> is larger than this one (-1), equal (0) , or smaller (1).
	 */
	public int compareTo(Duration other)
	{
		// A null argument counts as smaller, so any duration sorts after null.
		if (other == null)
			return 1;
		long diff = this.m_Milliseconds - other.m_Milliseconds;
		if (0 > diff)
			return -1;
		else if (0 < diff)
			return 1;
		return 0;
	}


	/**
	 * Create <see cref="Duration"/> instance from its string representation.
	 * @param string String representation of duration.
	 * @return <see cref="Duration"/> instance. Never be null.
	 */
	public static Duration deserialize(String string)
	{
		// Null, empty and "none" all deserialize to ZERO.
		if ((string == null) || (string.length() == 0) || string.equals("none"))
			return ZERO;
		if (string.equals("no_limit") || string.equals("infinite"))
			return INFINITE;
		// The leading digits are the amount and the rest is the unit. For example, "30s" gives
		// 30000 ms, "2min" gives 120000 ms and "500ms" gives 500 ms.
		for (int i = 0; i < string.length(); ++i)
		{
			if (Character.isDigit(string.charAt(i)))
				continue;
			// A string with no leading digit, such as "s5", ends the loop and is rejected.
			if (i <= 0)
				break;
			try
			{
				long milliseconds = Long.parseLong(string.substring(0, i));
				String unit = string.substring(i);
				if (unit.equals("s"))
					return fromSeconds(milliseconds);
				if (unit.equals("min"))
					return fromMinutes(milliseconds);
				if (unit.equals("ms"))
					return fromMilliseconds(milliseconds);
			}
			catch (Throwable ex)
			{ }
			// An unknown unit such as "1.5s" (unit ".5s") or a number too large for long falls
			// through to the exception. A string of digits only also ends up there.
			break;
		}
		throw new IllegalArgumentException("Invalid string : " + string);
	}


	/**
	 * Check whether two duration are equal.
	 * @return True if <paramref name="object"/> is a duration which is equal to this one, otherwise false.
	 */
	@Override
	public boolean equals(Object object)
	{
		return (
			(object instanceof Duration) &&
			(this.m_Milliseconds == ((Duration)object).m_Milliseconds) );
	}


	/**
	 * Create <see cref="Duration"/> instance from given milliseconds.
	 * @param milliseconds Milliseconds.
	 * @return <see cref="Duration"/> instance.
	 */
	public static Duration fromMilliseconds(long milliseconds)
	{
		return new Duration(milliseconds);
	}


	/**
	 * Create <see cref="Duration"/> instance from given minutes.
	 * @param minutes Minutes.
	 * @return <see cref="Duration"/> instance.
	 */
	public static Duration fromMinutes(long minutes)
	{
		// For example, 2 minutes gives 120000 ms.
		return new Duration(minutes * 60000);
	}


	/**
	 * Create <see cref="Duration"/> instance from given seconds.
	 * @param seconds Seconds.
	 * @return <see cref="Duration"/> instance.
	 */
	public static Duration fromSeconds(long seconds)
	{
		if (seconds == 0)
			return ZERO;
		else if (seconds == 2)
			return DURATION_2S;
		else if (seconds == 3)
			return DURATION_3S;
		else if (seconds == 5)
			return DURATION_5S;
		else if (seconds == 10)
			return DURATION_10S;
		return new Duration(seconds * 1000);
	}


	/**
	 * Get duration in milliseconds.
	 * @return Duration in milliseconds.
	 */
	public long getMilliseconds()
	{
		return m_Milliseconds;
	}


	/**
	 * Get duration in seconds.
	 * @return Duration in seconds.
	 */
	public long getSeconds()
	{
		// INFINITE reports Long.MAX_VALUE seconds instead of Long.MAX_VALUE / 1000.
		return isInfinite() ? Long.MAX_VALUE : (m_Milliseconds / 1000);
	}


	/**
	 * Calculate hash-code.
	 * @return Hash-code.
	 */
	@Override
	public int hashCode()
	{
		// Only the low 32 bits of the value are kept, and equal durations still hash alike.
		return (int)this.m_Milliseconds;
	}


	/**
	 * Check whether duration is infinite or not.
	 * @return True if this duration is infinite.
	 */
	public boolean isInfinite()
	{
		// This is a reference check: fromMilliseconds(Long.MAX_VALUE) is equal to INFINITE but is
		// not infinite.
		return (this == INFINITE);
	}


	/**
	 * Serialize to its string representation.
	 */
	public String serializeToString()
	{
		// Whole seconds serialize as "Ns" and anything else as "Nms". For example, 2000 gives
		// "2s", 1500 gives "1500ms" and ZERO gives "0s", and each parses back to an equal value.
		return isInfinite() ? "infinite" : ((m_Milliseconds % 1000) == 0) ? ((m_Milliseconds / 1000) + "s") : (m_Milliseconds + "ms");
	}


	/**
	 * Get string representation of duration.
	 */
	@Override
	public String toString()
	{
		if (isInfinite())
			return "Infinite";
		else if (m_Milliseconds >= 1000)
			return String.format(Locale.US, "%.3fsec", ((double)m_Milliseconds / 1000));
		return (m_Milliseconds + "ms");
	}


	// Private members.
	private final long m_Milliseconds;
}
