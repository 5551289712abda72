/*
 * Straight-line distance via Math.hypot; for example, (0, 0) to (3, 4) gives 5.
 */
package jp.galrimex.lwlib;

/** Plane geometry helpers. */
public class Vector2D
{
	public static float GetDistance(float x0, float y0, float x1, float y1)
	{
		return (float) Math.hypot(x1 - x0, y1 - y0);
	}
}
