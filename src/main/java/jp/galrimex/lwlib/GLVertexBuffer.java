/*
 * Keeps per-frame geometry in direct, native-order buffers that GL10's pointer calls read.
 * CreateVertex must come before CreateST and CreateColor, which size themselves from the vertex
 * array. The Set calls append until an array is full, and Draw hands the filled part to DrawArrays
 * and rewinds. The quad path, SetST(float[]) then Draw with a rectangle, uses its own four-vertex
 * buffers and leaves the per-frame arrays alone. The Load methods upload into one texture name,
 * made on first use.
 */
package jp.galrimex.lwlib;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A texture and the vertex, texture coordinate (ST) and colour arrays drawn with it. Vertices are
 * added each frame with SetVertex, SetST and SetColor (or the Rect forms, two triangles a quad), and
 * Draw(gl) draws what was added since the last draw. Colours are ints with red in the low byte and
 * alpha in the high byte. Once an array is full, further additions are dropped until the next draw.
 */
public class GLVertexBuffer
{
	/**
	 * 0 means no texture yet; Upload makes one and reuses it for later loads.
	 */
	public int Texture;
	/**
	 * Pixel size of the last uploaded bitmap.
	 */
	public int TexWidth, TexHeight;

	private int Mode = GL10.GL_TRIANGLES;
	private FloatBuffer Vertex, ST;
	private ByteBuffer Color;
	private final FloatBuffer QuadVertex = Floats(4 * 3);
	private final FloatBuffer QuadST = Floats(4 * 2);

	public GLVertexBuffer()
	{
		// Starts the quad with orientation 1's corners, the image as stored, so the rectangle Draw
		// works before any SetST(float[]).
		QuadST.put(Exif.GetOrientationST(1)).position(0);
	}

	private static FloatBuffer Floats(int floats)
	{
		// Four bytes per float. GL reads these directly, hence a direct buffer in native byte
		// order.
		return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/**
	 * Room for count primitives of mode: count triangles for GL_TRIANGLES (4), a strip of count
	 * triangles for GL_TRIANGLE_STRIP (5). The arrays hold floats; fixed is false in every caller.
	 */
	public void CreateVertex(int mode, int count, boolean fixed)
	{
		Mode = mode;
		// For example, triangles with count 2 need 6 vertices, 18 floats. A strip of 2 triangles
		// needs count + 2 = 4 vertices.
		Vertex = Floats((mode == GL10.GL_TRIANGLES ? count * 3 : count + 2) * 3);
	}

	/** An ST array with one pair per vertex of CreateVertex. */
	public void CreateST(boolean fixed)
	{
		// Before CreateVertex, Capacity is 0 and this array holds nothing.
		ST = Floats(Capacity() * 2);
	}

	/** A colour array with one colour per vertex of CreateVertex. */
	public void CreateColor(boolean fixed)
	{
		// Four bytes, RGBA, per vertex.
		Color = ByteBuffer.allocateDirect(Capacity() * 4);
	}

	private int Capacity()
	{
		// Number of vertices the array can hold, three floats each.
		return Vertex == null ? 0 : Vertex.capacity() / 3;
	}

	public void SetVertex(float x, float y, float z)
	{
		// Room is checked for the whole vertex, so a full array never holds part of one.
		if (Vertex != null && Vertex.remaining() >= 3) Vertex.put(x).put(y).put(z);
	}

	public void SetST(float s, float t)
	{
		if (ST != null && ST.remaining() >= 2) ST.put(s).put(t);
	}

	public void SetColor(int color)
	{
		// Color keeps ByteBuffer's default big-endian order, so reverseBytes puts the low byte
		// first. For example, 0x80402010 is stored as 10 20 40 80: red 0x10 and alpha 0x80.
		if (Color != null && Color.remaining() >= 4) Color.putInt(Integer.reverseBytes(color));
	}

	/** The ST of Draw(gl,x,y,w,h): bottom-left, bottom-right, top-left, top-right. */
	public void SetST(float[] st)
	{
		// Copies the first 8 floats and rewinds so the next quad draw reads from the start.
		QuadST.put(st, 0, 8).position(0);
	}

	/** A square of half width w and half height h about (x, y), as two triangles. */
	public void SetVertexRect(float x, float y, float w, float h)
	{
		// First triangle: bottom-left, bottom-right, top-left. Second: bottom-right, top-right,
		// top-left. Both wind counter-clockwise with y up.
		SetVertex(x - w, y - h, 0);	SetVertex(x + w, y - h, 0);	SetVertex(x - w, y + h, 0);
		SetVertex(x + w, y - h, 0);	SetVertex(x + w, y + h, 0);	SetVertex(x - w, y + h, 0);
	}

	/** The ST of cell index of a texture cut into cols by rows cells, in SetVertexRect's order. */
	public void SetSTRect(int index, int cols, int rows)
	{
		float w = 1.0f / cols, h = 1.0f / rows;
		// For example, index 5 with cols 4 is column 1, row 1: s = 0.25 and t = h.
		float s = (index % cols) * w, t = (index / cols) * h;
		// The quad's bottom vertices take t + h, the cell's lower edge, since t grows down the
		// image's rows.
		SetST(s, t + h);	SetST(s + w, t + h);	SetST(s, t);
		SetST(s + w, t + h);	SetST(s + w, t);	SetST(s, t);
	}

	public boolean Load(GL10 gl, Resources res, int id)
	{
		// The copy is RGB_565, which has no alpha; LoadAlpha uploads the decoded config unchanged.
		return Upload(gl, Decode(res, id).copy(Bitmap.Config.RGB_565, false));
	}

	public boolean LoadAlpha(GL10 gl, Resources res, int id)
	{
		return Upload(gl, Decode(res, id));
	}

	/** Loads an image file; false when it can't be decoded. */
	public boolean Load(GL10 gl, String path)
	{
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		// decodeFile gives null when the file isn't a decodable image, so false returns before
		// Upload runs.
		return bitmap != null && Upload(gl, bitmap.copy(Bitmap.Config.RGB_565, false));
	}

	private static Bitmap Decode(Resources res, int id)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Keeps the resource's own pixel size instead of scaling it for the screen density.
		options.inScaled = false;
		return BitmapFactory.decodeResource(res, id, options);
	}

	private boolean Upload(GL10 gl, Bitmap bitmap)
	{
		// glGenTextures runs only for the first load; later loads replace the image of the same
		// name.
		if (Texture == 0) {
			int[] id = new int[1];
			gl.glGenTextures(1, id, 0);
			Texture = id[0];
		}
		BindTexture(gl);
		// Level 0 of the bound texture takes the bitmap, with GL's format chosen from the bitmap's
		// config.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		TexWidth = bitmap.getWidth();
		TexHeight = bitmap.getHeight();
		// The bitmap is recycled once uploaded; every caller passes a copy or a fresh decode.
		bitmap.recycle();
		return true;
	}

	public void BindTexture(GL10 gl)
	{
		gl.glBindTexture(GL10.GL_TEXTURE_2D, Texture);
	}

	/** Draws what was added since the last draw, with this texture if it has one, and empties the arrays. */
	public void Draw(GL10 gl)
	{
		if (Vertex == null) return;
		// Counts the whole vertices present in every array. For example, 6 vertices with 4 ST
		// pairs draws 4.
		int count = Vertex.position() / 3;
		if (ST != null) count = Math.min(count, ST.position() / 2);
		if (Color != null) count = Math.min(count, Color.position() / 4);
		// Rewinding only the position leaves the limit at capacity, so GL reads from 0 and the
		// next frame's Set calls overwrite from the start.
		Vertex.position(0);
		if (ST != null) ST.position(0);
		if (Color != null) Color.position(0);
		// With any created array empty, count is 0 and no draw is issued.
		if (count > 0) DrawArrays(gl, Mode, count, Vertex, ST, Color);
	}

	/** Draws this texture on the rectangle at (x, y) of width w and height h, with the ST of SetST(float[]). */
	public void Draw(GL10 gl, float x, float y, float w, float h)
	{
		// Strip order matches QuadST's corners. For example, (10, 20, 30, 40) spans x 10 to 40 and
		// y 20 to 60.
		QuadVertex.put(new float[] { x, y, 0, x + w, y, 0, x, y + h, 0, x + w, y + h, 0 }).position(0);
		DrawArrays(gl, GL10.GL_TRIANGLE_STRIP, 4, QuadVertex, QuadST, null);
	}

	private void DrawArrays(GL10 gl, int mode, int count, FloatBuffer vertex, FloatBuffer st, ByteBuffer color)
	{
		// Three floats per vertex, tightly packed (stride 0).
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertex);
		if (st != null) {
			// A buffer without its own texture draws with the one bound last.
			if (Texture != 0) BindTexture(gl);
			// Enabled on every textured draw, because a draw without ST disables it.
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, st);
		} else {
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}
		if (color != null) {
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, color);
		} else {
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			// With no colour array, opaque white leaves the texture's colours as they are.
			gl.glColor4f(1, 1, 1, 1);
		}
		gl.glDrawArrays(mode, 0, count);
	}
}
