/*
 * A mutable holder of three floats, set all at once by Set.
 */
package jp.galrimex.lwlib;

/** A point or direction in 3D space. */
public class Vector
{
	public float x, y, z;

	public void Set(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
