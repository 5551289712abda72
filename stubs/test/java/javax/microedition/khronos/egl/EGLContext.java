// Stand-in for android-all's EGLContext, on the test class path only (it comes before android-all):
// the real one gets its EGL from native code that Robolectric can't load. This one hands out the
// EGL and GL of the stand-in device, standin.Device, loaded through the calling thread's class
// loader. getGL is not abstract, so that the device's contexts need not override it: Robolectric
// loads GL and this class through two class loaders, and an override can't be linked.
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext
{
	public static EGL standInEGL;
	public static Object standInGL;

	public static EGL getEGL()
	{
		try {
			Class.forName("standin.Device", true, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// Set once the load above runs standin.Device; Android's class returns its native EGLImpl.
		return standInEGL;
	}

	public GL getGL()
	{
		return (GL) standInGL;
	}
}
