/*
 * Creates EGL window surfaces for a native window, retrying briefly when creation fails, and
 * destroys them through the same EGL instance and display.
 */
package jp.galrimex.soapbubble;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class DefaultWindowSurfaceFactory implements EGLWindowSurfaceFactory {

    public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
            EGLConfig config, Object nativeWindow) {
        EGLSurface eglSurface = null;

        // Retries every 10 ms, up to 100 times, while the call throws or returns null. Returns null
        // when no try gave a surface.
        for (int tries = 0; eglSurface == null && tries < 100; tries++) {
            try {
            	// The null attribute list asks EGL for its default window-surface attributes; any
            	// Throwable is swallowed so the loop can try again.
            	eglSurface = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
            } catch (Throwable t) {
            } finally {
                // Sleeps only after a failed attempt, so a surface created on the first try
                // returns without delay.
                if (eglSurface ==  null) {
                	try {
						Thread.sleep(10);
					} catch (InterruptedException t) {
					}
                }
            }
        }
        return eglSurface;
    }

    public void destroySurface(EGL10 egl, EGLDisplay display,
            EGLSurface surface) {
        // The boolean result of eglDestroySurface is ignored.
        egl.eglDestroySurface(display, surface);
    }
}
