// Stand-in for android-all's EGLContextImpl, on the test class path only: EGL10's constants such as
// EGL_NO_CONTEXT are made of it, and the real one builds a native GL. This one holds nothing.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;

public class EGLContextImpl extends EGLContext
{
	/**
	 * Drops the handle, which Android's class keeps.
	 */
	public EGLContextImpl(long handle)
	{
	}
}
