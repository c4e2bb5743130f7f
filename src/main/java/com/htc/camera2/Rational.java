/*
 * Fraction kept as two unreduced doubles. It can be parsed from "a/b" text, compared, converted to
 * a number, and printed as a whole number, a decimal or a fraction.
 */
package com.htc.camera2;

import java.util.Locale;

public class Rational implements Comparable<Rational> {
	
	// Numerator.
	private double m_Numerator; 
	
	// Denominator.
	private double m_Denominator;
	
	public Rational(double numerator, double denominator) {
		m_Numerator = numerator;
		m_Denominator = denominator;
	}
	
	@Override
	public Rational clone() {
		return new Rational(m_Numerator, m_Denominator);
	}
	@Override
	public int compareTo(Rational b) {
		// Compares a/b with c/d as a*d against b*c, with no division. For 1/2 against 2/3 that is
		// 3 against 4, giving -1.
		double aa = m_Numerator * b.m_Denominator;
		double bb = m_Denominator * b.m_Numerator;
		return aa < bb ? -1 : aa > bb ? 1 : 0;
	}
	
	public static Rational parseRational(String value) {
		String[] rational = value.split("/");
		// "1/30" gives 1 over 30, and "2.5" has no slash, so it becomes 2.5 over 1.
		return new Rational(Double.parseDouble(rational[0]), rational.length > 1 ? Double.parseDouble(rational[1]) : 1d);
	}
	
	public double toDouble() {
		return m_Numerator / m_Denominator;
	}
	
	public int toInteger() {
		return (int)(m_Numerator / m_Denominator);
	}
	
	@Override
	public String toString() {
		if (m_Denominator == 1) {
			long value = Math.round(m_Numerator);
			// Denominator 1 prints as a whole number when within 0.00001 of one (3 gives "3"),
			// otherwise with one decimal (2.5 gives "2.5"). Other fractions print both parts
			// truncated to int, as in "1/30".
			return Math.abs(value - m_Numerator) < 0.00001 ? String.format(Locale.US, "%d", value) : String.format(Locale.US, "%.1f", m_Numerator);
		} else {
			return String.format(Locale.US, "%d/%d", (int)m_Numerator, (int)m_Denominator);
		}
	}
}
