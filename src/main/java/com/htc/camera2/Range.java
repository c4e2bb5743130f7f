/*
 * Immutable pair of minimum and maximum values of any type, compared by value.
 */
package com.htc.camera2;

public class Range<TValue> {
	
	/// PUBLIC GENERIC ///
	
	/**
	 * Initialize Range instance.
	 */
	public Range(TValue minimum, TValue maximum) {
		this.minimum = minimum;
		this.maximum = maximum;
	}
	
	
	/// PUBLIC OVERRIDE ///
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Range))
			return false;
		Range<?> range = (Range<?>)obj;
		// Two null bounds count as equal, and a null bound never equals a non-null one.
		if ((this.minimum != null || range.minimum != null) && (this.minimum == null || !this.minimum.equals(range.minimum)))
			return false;
		if ((this.maximum != null || range.maximum != null) && (this.maximum == null || !this.maximum.equals(range.maximum)))
			return false;
		return true;
	}
	@Override
	public int hashCode() {
		int hashCode = 0;
		if (this.minimum != null)
			hashCode = this.minimum.hashCode();
		// Puts the minimum's hash in the upper 16 bits and the low 16 bits of the maximum's hash
		// in the lower half. For example, minimum 3 and maximum 5 give 0x00030005, which is
		// 196613.
		hashCode <<= 16;
		return (hashCode | 0xffff & (this.maximum != null ? this.maximum.hashCode() : 0));
	}
	@Override
	public String toString() {
		return "(" + this.minimum + ", " + this.maximum + ")";
	}
	
	
	/// PUBLIC VARIABLE ///
	
	/**
	 * Maximum value.
	 */
	public final TValue maximum;
	
	/**
	 * Minimum value.
	 */
	public final TValue minimum;

}
