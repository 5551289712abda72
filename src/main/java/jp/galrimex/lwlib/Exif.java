/*
 * Reads an image file's EXIF orientation and turns it into the corner texture coordinates that
 * show the picture upright. GetOrientation's result feeds GetOrientationST, whose eight floats go
 * to GLVertexBuffer.SetST(float[]) before a quad is drawn.
 */
package jp.galrimex.lwlib;

import android.media.ExifInterface;

/** Reads an image file's EXIF orientation and gives the texture coordinates that undo it. */
public class Exif
{
	/** The EXIF orientation tag of the file (1 to 8), or 0 when it can't be read. */
	public static int GetOrientation(String path)
	{
		try {
			// getAttributeInt gives the default 0 when the tag is absent, and a file that can't be
			// opened lands in the catch. Either way, 0 takes GetOrientationST's default case.
			return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * ST of a quad's bottom-left, bottom-right, top-left and top-right corners (t = 0 is the image's
	 * first row) so that the image shows upright: 3 turns it half round, 6 and 8 a quarter turn right
	 * and left. Any other value gives the image as stored.
	 */
	public static float[] GetOrientationST(int orientation)
	{
		switch (orientation) {
			// Pairs are (s, t) per corner. The quad's bottom-left takes (1, 0), the stored image's
			// top-right, so both axes flip.
			case ExifInterface.ORIENTATION_ROTATE_180: return new float[] { 1, 0, 0, 0, 1, 1, 0, 1 };
			case ExifInterface.ORIENTATION_ROTATE_90: return new float[] { 1, 1, 1, 0, 0, 1, 0, 0 };
			case ExifInterface.ORIENTATION_ROTATE_270: return new float[] { 0, 0, 0, 1, 1, 0, 1, 1 };
			// For example, the bottom-left gets t = 1, the stored last row, and the top corners
			// get t = 0, so the first row lands on the quad's top edge.
			default: return new float[] { 0, 1, 1, 1, 0, 0, 1, 0 };
		}
	}
}
