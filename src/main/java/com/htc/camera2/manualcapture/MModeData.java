/*
 * Wraps a manual-mode Rational value together with a display title and an indicator flag,
 * replacing null with 0 and null titles with "".
 */
package com.htc.camera2.manualcapture;

import com.htc.camera2.Rational;

public class MModeData
{
	public MModeData(Rational value)
	{
		// The title defaults to the value's string, or to "" when the value is null.
		this(value, (value == null ? "" : value.toString()), false);
	};

	public MModeData(Rational value, String title, boolean isIndicator)
	{
		m_Value = value;
		if (m_Value == null)
			m_Value = new Rational(0.0, 1.0);
		m_Title = title;
		if (m_Title == null)
			m_Title = "";
		m_Indicator = isIndicator;
	};

	@Override
	public MModeData clone()
	{
		return new MModeData(m_Value, m_Title, m_Indicator);
	}

	public double toDouble()
	{
		return m_Value.toDouble();
	}

	public int toInteger()
	{
		return m_Value.toInteger();
	}

	@Override
	public String toString()
	{
		return m_Value.toString();
	}

	public Rational getValue()
	{
		return m_Value;
	}

	public String getTitle()
	{
		return m_Title;
	}

	public boolean isAuto()
	{
		// A value of -1 marks automatic, matching AUTO_VALUE.
		return m_Value.toDouble() == -1.0;
	}

	public boolean isIndicator()
	{
		return m_Indicator;
	}

	public boolean isZero()
	{
		return m_Value.toDouble() == 0.0;
	}

	private Rational m_Value;
	private String m_Title;
	private boolean m_Indicator;
	/**
	 * Shared constants for the automatic (-1) and zero entries.
	 */
	public static final MModeData AUTO_VALUE = new MModeData(new Rational(-1.0, 1.0));
	public static final MModeData ZERO_VALUE = new MModeData(new Rational(0.0, 1.0));
}
