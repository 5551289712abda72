/*
 * Checks GLVertexBuffer against a GL10 proxy that records only the arrays and the draw it
 * receives, run under Robolectric. Each test fills a buffer, draws, and compares what the proxy
 * saw with numbers worked out by hand. Between them the tests cover the quad arithmetic, colour
 * byte order, dropping when full, and orientation corners.
 */
package jp.galrimex.lwlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class GLVertexBufferTest
{
	/**
	 * JUnit makes a new instance per test, so these start null and 0 each time.
	 */
	Buffer vertex, st, color;
	int mode, drawn;

	// Keeps the arrays and the draw that the buffer hands to GL.
	GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, a) -> {
		switch (method.getName()) {
			case "glVertexPointer": vertex = (Buffer) a[3]; break;
			case "glTexCoordPointer": st = (Buffer) a[3]; break;
			case "glColorPointer": color = (Buffer) a[3]; break;
			case "glDrawArrays": mode = (int) a[0]; drawn = (int) a[2]; break;
		}
		// Every call returns null; all the GL10 methods reached here are void.
		return null;
	});

	static float[] Floats(Buffer buffer, int count)
	{
		float[] floats = new float[count];
		// Absolute get(i) reads from index 0 whatever the position.
		for (int i = 0; i < count; i++) floats[i] = ((FloatBuffer) buffer).get(i);
		return floats;
	}

	@Test
	public void quadIsTwoTrianglesWithItsCellsSTAndColoursRedFirst()
	{
		GLVertexBuffer buffer = new GLVertexBuffer();
		// Two triangles give room for 6 vertices.
		buffer.CreateVertex(GL10.GL_TRIANGLES, 2, false);
		buffer.CreateST(false);
		buffer.CreateColor(false);
		buffer.SetSTRect(1, 4, 1);
		buffer.SetVertexRect(100, 50, 10, 20);
		// One colour per vertex, so the colour array doesn't cut the count below 6.
		for (int i = 0; i < 6; i++) buffer.SetColor(0x80402010);
		buffer.Draw(gl);

		assertEquals(GL10.GL_TRIANGLES, mode);
		assertEquals(6, drawn);
		assertArrayEquals(new float[] { 90, 30, 0, 110, 30, 0, 90, 70, 0, 110, 30, 0, 110, 70, 0, 90, 70, 0 }, Floats(vertex, 18), 0);
		// Cell 1 of 4 spans s 0.25 to 0.5; the quad's bottom takes the cell's bottom row, t = 1.
		assertArrayEquals(new float[] { .25f, 1, .5f, 1, .25f, 0, .5f, 1, .5f, 0, .25f, 0 }, Floats(st, 12), 0);
		// Red's byte 0x10 comes first and alpha's 0x80 last; the cast is needed because 0x80 as a
		// byte is negative.
		assertEquals(0x10, ((ByteBuffer) color).get(0));
		assertEquals((byte) 0x80, ((ByteBuffer) color).get(3));
	}

	@Test
	public void fullArraysDropWhatIsAddedAndDrawEmptiesThem()
	{
		GLVertexBuffer buffer = new GLVertexBuffer();
		// One triangle: room for 3 vertices, 3 ST pairs and 3 colours.
		buffer.CreateVertex(GL10.GL_TRIANGLES, 1, false);
		buffer.CreateST(false);
		buffer.CreateColor(false);
		// Filled frame after frame and never drawn, as the reflections are when reflection is 0.
		for (int frame = 0; frame < 100; frame++) {
			buffer.SetVertexRect(0, 0, 1, 1);
			buffer.SetSTRect(0, 1, 1);
			// One colour per frame, so the colour array fills on frame 3.
			buffer.SetColor(-1);
		}
		buffer.Draw(gl);
		// Each array is full at 3, so min(3, 3, 3) = 3 vertices are drawn.
		assertEquals(3, drawn);
		drawn = 0;
		// Nothing has been added since the rewind, so count is 0, glDrawArrays isn't called, and
		// drawn keeps the 0 set above.
		buffer.Draw(gl);
		assertEquals(0, drawn);
	}

	@Test
	public void orientationSTPutsThePicturesTopOnTopAndTheQuadUsesIt()
	{
		// The ST of the top-left and top-right corners: as stored, a half turn, a quarter turn either way.
		float[][] top = { { 0, 0, 1, 0 }, { 0, 0, 1, 0 }, { 1, 1, 0, 1 }, { 0, 1, 0, 0 }, { 1, 0, 1, 1 } };
		// Orientations 0 and 1 both take the default corners.
		int[] orientation = { 0, 1, 3, 6, 8 };
		for (int i = 0; i < orientation.length; i++) {
			float[] st = Exif.GetOrientationST(orientation[i]);
			// Indices 4 to 7 hold the top-left and top-right pairs.
			assertArrayEquals(top[i], new float[] { st[4], st[5], st[6], st[7] }, 0);
		}

		GLVertexBuffer buffer = new GLVertexBuffer();
		// No CreateVertex is needed, because the quad path uses its own buffers.
		buffer.SetST(Exif.GetOrientationST(6));
		buffer.Draw(gl, 10, 20, 30, 40);
		assertEquals(GL10.GL_TRIANGLE_STRIP, mode);
		assertEquals(4, drawn);
		// (10, 20, 30, 40) gives x 10 and 40 and y 20 and 60.
		assertArrayEquals(new float[] { 10, 20, 0, 40, 20, 0, 10, 60, 0, 40, 60, 0 }, Floats(vertex, 12), 0);
		assertArrayEquals(Exif.GetOrientationST(6), Floats(st, 8), 0);
	}
}
