package com.htc.camera2.gl;

/**
 * Point in 3-D space.
 */
public class Point3D
{
	/**
	 * X coordinate.
	 */
	public float x;
	/**
	 * Y coordinate.
	 */
	public float y;
	/**
	 * Z coordinate.
	 */
	public float z;


	/**
	 * Initialize point at origin.
	 */
	public Point3D()
	{}


	/**
	 * Set coordinates.
	 * @param x X coordinate.
	 * @param y Y coordinate.
	 * @param z Z coordinate.
	 * @return This point.
	 */
	public Point3D set(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}


	@Override
	public String toString()
	{
		return "(" + this.x + ", " + this.y + ", " + this.z + ")";
	}
}
