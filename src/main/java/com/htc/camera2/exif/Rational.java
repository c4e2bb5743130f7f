/*
 * Immutable numerator and denominator pair with field-wise equality and an "n/d" string form;
 * nothing is reduced, so 1/2 and 2/4 compare unequal.
 */
package com.htc.camera2.exif;

public class Rational {
	private final long mNumerator;
	private final long mDenominator;

	/**
	 * Any values are accepted, including a zero denominator.
	 */
	public Rational(long nominator, long denominator) {
		super();
		mNumerator = nominator;
		mDenominator = denominator;
	}
	
	public long getNumerator() {
		return mNumerator;
	}
	
	public long getDenominator() {
		return mDenominator;
	}

	public boolean equals(Object obj)
	{
		boolean ret = false;
		if(obj != null)
		{
			if (this == obj)
				ret = true;
			else if (obj instanceof Rational)
			{
				final Rational data = (Rational) obj;
				return mNumerator == data.mNumerator && mDenominator == data.mDenominator;
			}
		}
		return ret;
	}
	
	@Override
	public String toString()
	{
		// A Rational of -3 and 4 prints as "-3/4".
		return mNumerator + "/" + mDenominator;
	}
}
