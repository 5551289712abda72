// Stand-in for the GPU and its EGL display, for the tests and the start only (Robolectric has none).
// Nothing is rasterised: it hands out texture ids, paces buffer swaps like a 60 Hz display on
// Robolectric's clock, and records what each frame drew: the clear colour, and each glDrawArrays
// with its primitive, vertex count, first vertex's x and the texture it used (0 with texturing
// off). A test can make window surfaces fail, as on a window whose native surface is gone.
package standin;

import android.os.SystemClock;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public final class Device
{
	public static final class DrawCall
	{
		public final int mode, count, texture;
		public final float x;

		DrawCall(int mode, int count, int texture, float x)
		{
			this.mode = mode;
			this.count = count;
			this.texture = texture;
			this.x = x;
		}

		@Override
		public String toString()
		{
			return (mode == GL10.GL_TRIANGLES ? "triangles" : mode == GL10.GL_TRIANGLE_STRIP ? "strip" : "mode " + mode)
					+ " x" + count + (texture == 0 ? "" : " texture " + texture);
		}
	}

	/** Frames swapped and textures made since reset. */
	public static int frames, textures;
	/** The last swapped frame's clear colour (r, g, b, a) and draws. */
	public static float[] clearColor = new float[4];
	public static List<DrawCall> lastFrame = new ArrayList<>();
	/** While set, eglCreateWindowSurface throws; surfaceTries counts its calls since reset. */
	public static volatile boolean noSurface;
	public static volatile int surfaceTries;

	private static List<DrawCall> frame = new ArrayList<>();
	private static float[] clear = new float[4];
	private static int bound;
	private static FloatBuffer vertices;
	private static boolean texturing;

	public static final GL10 gl = (GL10) Proxy.newProxyInstance(Device.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> Gl(method, args));
	public static final EGL10 egl = (EGL10) Proxy.newProxyInstance(Device.class.getClassLoader(),
			new Class<?>[] { EGL10.class }, (proxy, method, args) -> Egl(method, args));

	static {
		EGLContext.standInEGL = egl;
		EGLContext.standInGL = gl;
	}

	public static synchronized void reset()
	{
		frames = textures = bound = surfaceTries = 0;
		texturing = noSurface = false;
		frame = new ArrayList<>();
		lastFrame = new ArrayList<>();
	}

	/** Waits, up to 20 s, until at least n frames were swapped since reset. */
	public static synchronized void awaitFrames(int n) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		while (frames < n && System.currentTimeMillis() < end) Device.class.wait(100);
		if (frames < n) throw new AssertionError("only " + frames + " frames of " + n);
	}

	private static synchronized Object Gl(Method method, Object[] a)
	{
		switch (method.getName()) {
			case "glGenTextures":
				// Ids only count up; glDeleteTextures reaches Default and frees nothing, where
				// real GL frees those names.
				for (int i = 0; i < (int) a[0]; i++) ((int[]) a[1])[(int) a[2] + i] = ++textures;
				break;
			case "glBindTexture": bound = (int) a[1]; break;
			case "glEnable": if ((int) a[0] == GL10.GL_TEXTURE_2D) texturing = true; break;
			case "glDisable": if ((int) a[0] == GL10.GL_TEXTURE_2D) texturing = false; break;
			case "glClearColor": clear = new float[] { (float) a[0], (float) a[1], (float) a[2], (float) a[3] }; break;
			case "glVertexPointer": vertices = (FloatBuffer) a[3]; break;
			// Unlike real GL, glVertexPointer's size and stride are ignored: x is read at 3 ×
			// first.
			case "glDrawArrays": frame.add(new DrawCall((int) a[0], (int) a[2], texturing ? bound : 0, vertices.get((int) a[1] * 3))); break;
		}
		return Default(method);
	}

	private static Object Egl(Method method, Object[] a)
	{
		switch (method.getName()) {
			case "eglGetDisplay": return new EGLDisplay() {};
			case "eglChooseConfig":
				((EGLConfig[]) a[2])[0] = new EGLConfig() {};
				((int[]) a[4])[0] = 1;
				return true;
			case "eglCreateContext":
				return new EGLContext() {};
			case "eglCreateWindowSurface":
				surfaceTries++;
				if (noSurface) throw new IllegalArgumentException("no valid Surface");
				return new EGLSurface() {};
			case "eglSwapBuffers":
				synchronized (Device.class) {
					lastFrame = frame;
					clearColor = clear;
					frame = new ArrayList<>();
					frames++;
					Device.class.notifyAll();
				}
				// SystemClock.sleep moves Robolectric's clock without blocking, unlike a real
				// swap; Thread.sleep adds a real pause.
				SystemClock.sleep(16);
				try {
					Thread.sleep(16);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return true;
			case "eglGetError": return EGL10.EGL_SUCCESS;
		}
		return Default(method);
	}

	private static Object Default(Method method)
	{
		Class<?> type = method.getReturnType();
		// Other calls never fail, unlike real EGL: eglMakeCurrent gives true, ints 0.
		return type == boolean.class ? (Object) true : type == int.class ? (Object) 0 : null;
	}
}
