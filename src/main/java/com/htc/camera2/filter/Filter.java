package com.htc.camera2.filter;

import com.htc.camera2.imaging.Size;

/**
 * Representation for generic filter.
 */
public abstract class Filter
{
	// Fields
	private int m_Flags;
	private String m_Name;
	
	
	/**
	 * Get flags in current filter.
	 * @return The flags in current filter.
	 */
	public final int getFlags()
	{
		return m_Flags;
	}
	
	
	/**
	 * Get output size of current filter.
	 * @param inputSize Input size for current filter.
	 * @param outSize The size to receive output size.
	 */
	public void getOutputSize(Size inputSize, Size outSize)
	{
		// The default output size equals the input size. outSize is filled in place, so it must
		// already exist.
		outSize.width = inputSize.width;
		outSize.height = inputSize.height;
	}
	
	
	@Override
	public String toString()
	{
		// Without a name this falls back to Object's default text. The hash code tells apart
		// filters that share a name.
		return m_Name != null ? (m_Name + "(" + hashCode() + ")") : super.toString();
	}
}
