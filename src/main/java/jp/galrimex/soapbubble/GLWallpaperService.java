/*
 * Engine callbacks run on the engine's thread and only write GLThread's fields under its lock
 * through Set, which wakes it. All EGL calls stay on the GL thread. That thread sets up the
 * display, config and context once, makes a window surface when a holder with a non-zero size is
 * present, and drives the Renderer before swapping. setRenderer must run before the other engine
 * callbacks, since they all reach glThread.
 */
package jp.galrimex.soapbubble;

import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A wallpaper service whose engines draw with OpenGL ES on a thread of their own. The engine hands
 * the surface, its size, visibility and the home screen's scroll to that thread and its Renderer.
 */
public abstract class GLWallpaperService extends WallpaperService {

	/**
	 * onSurfaceCreated, onSurfaceChanged and onDrawFrame run on the GL thread; SetOffsetsChanged
	 * runs on the engine's thread.
	 */
	public interface Renderer {
		void onSurfaceCreated(GL10 gl, EGLConfig config);
		void onSurfaceChanged(GL10 gl, int width, int height);
		void onDrawFrame(GL10 gl);
		/** The home screen's scroll, in pixels. */
		void SetOffsetsChanged(int offset_x, int offset_y);
	}

	/** Asks for the first config of at least 5-6-5 colour bits. */
	static class SimpleEGLConfigChooser implements EGLConfigChooser {
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
			// Sizes are minimums; EGL_NONE ends the list.
			int[] attributes = { EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_NONE };
			EGLConfig[] configs = new EGLConfig[1];
			egl.eglChooseConfig(display, attributes, configs, 1, new int[1]);
			return configs[0];
		}
	}

	static class DefaultContextFactory implements EGLContextFactory {
		public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
			// EGL_NO_CONTEXT shares nothing, and a null attribute list takes EGL's defaults.
			return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
		}

		public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
			egl.eglDestroyContext(display, context);
		}
	}

	public class GLEngine extends Engine {
		private Renderer renderer;
		private GLWrapper glWrapper;
		private GLThread glThread;

		public void setGLWrapper(GLWrapper wrapper) {
			glWrapper = wrapper;
		}

		/** Starts the GL thread; it draws once the surface has a size. */
		public void setRenderer(Renderer renderer) {
			this.renderer = renderer;
			glThread = new GLThread();
			glThread.start();
		}

		/** 1 draws continuously, 0 only when the surface changes. */
		public void setRenderMode(int mode) {
			// Set runs the change under the thread's lock and wakes it, so a thread waiting in
			// mode 0 rechecks its condition.
			glThread.Set(() -> glThread.renderMode = mode);
		}

		public void onResume() {
			glThread.Set(() -> glThread.paused = false);
		}

		public void onPause() {
			glThread.Set(() -> glThread.paused = true);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) onResume(); else onPause();
			super.onVisibilityChanged(visible);
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			// Marks a size change so that the first frame on the new surface gets
			// onSurfaceChanged.
			glThread.Set(() -> { glThread.holder = holder; glThread.sizeChanged = true; });
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// Both sizes are set before the wake-up; while either is 0, the thread keeps waiting.
			glThread.Set(() -> { glThread.width = width; glThread.height = height; glThread.sizeChanged = true; });
			super.onSurfaceChanged(holder, format, width, height);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			// Called before super, so the GL thread has let go of the EGL surface before the
			// destroy goes on.
			glThread.SurfaceDestroyed();
			super.onSurfaceDestroyed(holder);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
				int xPixelOffset, int yPixelOffset) {
			// Reaches the renderer on the engine's thread, outside GLThread's lock.
			renderer.SetOffsetsChanged(xPixelOffset, yPixelOffset);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Waits for the GL thread to release EGL and end.
			glThread.Exit();
		}

		class GLThread extends Thread {
			private final EGLConfigChooser configChooser = new SimpleEGLConfigChooser();
			private final EGLContextFactory contextFactory = new DefaultContextFactory();
			private final EGLWindowSurfaceFactory surfaceFactory = new DefaultWindowSurfaceFactory();

			// Guarded by this thread object.
			boolean exit, paused, sizeChanged;
			/**
			 * renderMode starts at 1, drawing continuously.
			 */
			int width, height, renderMode = 1;
			SurfaceHolder holder;
			/**
			 * Written only by the GL thread and under the lock, so SurfaceDestroyed can read it
			 * while it waits.
			 */
			private EGLSurface surface;

			GLThread() {
				super("GLThread");
			}

			synchronized void Set(Runnable change) {
				change.run();
				// notifyAll wakes the GL thread and also any SurfaceDestroyed wait.
				notifyAll();
			}

			/** Returns once the GL thread has let go of the surface. */
			synchronized void SurfaceDestroyed() {
				// A null holder makes the waiting GL thread release its surface, and the loop
				// below waits for that. isAlive ends the wait once the thread has ended.
				holder = null;
				notifyAll();
				while (surface != null && isAlive()) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
			}

			void Exit() {
				Set(() -> exit = true);
				try {
					// join returns after run's finally has destroyed the context and terminated
					// the display; an interrupt ends the wait early.
					join();
				} catch (InterruptedException e) {
				}
			}

			@Override
			public void run() {
				EGL10 egl = (EGL10) EGLContext.getEGL();
				EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
				// The version numbers written into the array are not used.
				egl.eglInitialize(display, new int[2]);
				EGLConfig config = configChooser.chooseConfig(egl, display);
				EGLContext context = contextFactory.createContext(egl, display, config);
				GL10 gl = null;
				try {
					while (true) {
						boolean changed;
						int w, h;
						SurfaceHolder window;
						synchronized (this) {
							// For example, the thread waits while paused, while there is no holder
							// or no size, or in mode 0 while nothing has changed.
							while (!exit && (paused || holder == null || width == 0 || height == 0
									|| (renderMode == 0 && !sizeChanged))) {
								// Releasing here lets go of a destroyed holder's surface even
								// while paused, and notifyAll wakes SurfaceDestroyed.
								if (holder == null && surface != null) {
									ReleaseSurface(egl, display);
									notifyAll();
								}
								wait();
							}
							if (exit) break;
							// Copies are taken under the lock so the rest of the loop runs without
							// holding it while the engine changes the fields.
							changed = sizeChanged;
							sizeChanged = false;
							w = width;
							h = height;
							window = holder;
						}
						// The surface is made again after each release, while the context lives
						// on.
						if (surface == null) {
							EGLSurface created = surfaceFactory.createWindowSurface(egl, display, config, window);
							if (created == null || created == EGL10.EGL_NO_SURFACE) {
								// No surface on this window: wait for the next surface change, or the end.
								synchronized (this) {
									while (!exit && !sizeChanged) wait();
								}
								continue;
							}
							synchronized (this) {
								// Set under the lock because SurfaceDestroyed reads it.
								surface = created;
							}
							// The context must be current before GL is fetched and before the
							// renderer's first GL calls.
							egl.eglMakeCurrent(display, surface, surface, context);
							gl = GetGL(context);
							// The wrapper is applied again on each new surface, because GetGL
							// returns the unwrapped GL.
							if (glWrapper != null) gl = (GL10) glWrapper.wrap(gl);
							renderer.onSurfaceCreated(gl, config);
						}
						// changed is true after each new holder, so a fresh surface always gets
						// its size first.
						if (changed) renderer.onSurfaceChanged(gl, w, h);
						renderer.onDrawFrame(gl);
						// In mode 0 the next pass waits until sizeChanged is set again.
						egl.eglSwapBuffers(display, surface);
					}
				} catch (InterruptedException e) {
				} finally {
					// Releasing and notifying under the lock lets a SurfaceDestroyed that is
					// waiting on an ending thread return.
					synchronized (this) {
						if (surface != null) ReleaseSurface(egl, display);
						notifyAll();
					}
					// The context goes only after the surface is unbound and destroyed, and the
					// display is terminated last.
					contextFactory.destroyContext(egl, display, context);
					egl.eglTerminate(display);
				}
			}

			/**
			 * EGLContext.getGL through reflection: under Robolectric, this project's host, EGLContext
			 * and GL come from two class loaders, and a direct call to getGL can't be linked.
			 */
			private GL10 GetGL(EGLContext context) {
				try {
					return (GL10) EGLContext.class.getMethod("getGL").invoke(context);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}

			private void ReleaseSurface(EGL10 egl, EGLDisplay display) {
				egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
				surfaceFactory.destroySurface(egl, display, surface);
				surface = null;
			}
		}
	}
}
