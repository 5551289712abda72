/*
 * Checks the wallpaper's behaviour from what standin.Device recorded and from the renderer's
 * fields. Each test starts from a reset Device and shows an engine through WallpaperStart.Show. It
 * then changes settings in the default shared preferences or sends input to the engine, and reads
 * a later frame's draws. Frame waits for a frame begun after the change, and Pause stops the GL
 * thread so the renderer's objects can be read while nothing changes them. The engine field holds
 * what tearDown destroys, so a test that destroys the engine itself clears the field.
 */
package jp.galrimex.soapbubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest
{
	// Texture ids in the order the renderer makes them: two digit strips, the background, the
	// bubbles, the broken bubbles.
	static final int BACKGROUND = 3, BUBBLES = 4;

	Context context = RuntimeEnvironment.getApplication();
	/**
	 * A package's default preferences file takes its package name, so the tests using FreeService
	 * or TrialService open their own store instead of this one.
	 */
	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
	WallpaperService.Engine engine;

	/**
	 * Only the package name differs, and that is what puts the service on its free-trial path in
	 * the test below.
	 */
	static class FreeService extends MyWallpaperService
	{
		@Override
		public String getPackageName() { return "jp.galrimex.soapbubblefree"; }
	}

	static class TrialService extends MyWallpaperService
	{
		@Override
		public String getPackageName() { return "jp.galrimex.soapbubbletrial"; }
	}

	@Before
	public void setUp()
	{
		// Device's counts and noSurface are static and would otherwise carry over from the
		// previous test.
		Device.reset();
	}

	@After
	public void tearDown()
	{
		if (engine != null) engine.onDestroy();
	}

	void Show()
	{
		engine = WallpaperStart.Show(Robolectric.setupService(MyWallpaperService.class));
	}

	MyRenderer Renderer()
	{
		// Valid only after Show has set engine.
		return ((MyWallpaperService.MyEngine) engine).renderer;
	}

	MyRenderer.BubbleMng Bubbles() throws Exception
	{
		// Read by reflection, so renaming the field breaks the test only when it runs, not at
		// compile time.
		Field field = MyRenderer.class.getDeclaredField("bubbleMng");
		field.setAccessible(true);
		return (MyRenderer.BubbleMng) field.get(Renderer());
	}

	/** The draws of a frame drawn wholly after this call. */
	static List<Device.DrawCall> Frame() throws InterruptedException
	{
		// Two more swaps are needed because the next swap may end a frame begun before this call,
		// so only the one after it was drawn wholly afterwards; at 7 frames this waits for 9.
		Device.awaitFrames(Device.frames + 2);
		// Once swapped, a frame's list is never written again, so taking it under the lock is
		// enough.
		synchronized (Device.class) {
			return Device.lastFrame;
		}
	}

	/** Vertices drawn as triangles with texture in frame. */
	static int Triangles(List<Device.DrawCall> frame, int texture)
	{
		int count = 0;
		// Counts vertices, not triangles: one quad made of two triangles adds 6.
		for (Device.DrawCall draw : frame) if (draw.mode == GL10.GL_TRIANGLES && draw.texture == texture) count += draw.count;
		return count;
	}

	/** Pauses the GL thread and waits until it has stopped drawing. */
	void Pause() throws InterruptedException
	{
		// Polls until 100 ms pass with no swap, so any frame under way has finished before the
		// caller reads renderer state.
		engine.onVisibilityChanged(false);
		int frames;
		do {
			frames = Device.frames;
			Thread.sleep(100);
		} while (frames != Device.frames);
	}

	@Test
	public void framesClearThenDrawBackgroundAndBubbles() throws Exception
	{
		Show();
		List<Device.DrawCall> frame = Frame();
		// The sky background as one textured quad, then the reflections and bubbles as triangles.
		assertEquals(GL10.GL_TRIANGLE_STRIP, frame.get(0).mode);
		assertEquals(4, frame.get(0).count);
		assertEquals(BACKGROUND, frame.get(0).texture);
		// Relies on the renderer making its textures in the order noted for BACKGROUND and
		// BUBBLES.
		assertTrue(Triangles(frame, BUBBLES) > 0);
	}

	@Test
	public void bundledBackgroundsByName() throws Exception
	{
		Show();
		Frame();
		// The square sky covers the 1080x1920 screen by its height, the tall tree by its width.
		assertEquals(1920, Renderer().BgWidth);
		pref.edit().putString("image_path", "@tree").commit();
		Frame();
		// The 64x128 tree scaled to 1080 wide is 1080 × 2 = 2160 high.
		assertEquals(1080, Renderer().BgWidth);
		assertEquals(2160, Renderer().BgHeight);
	}

	/**
	 * Native graphics mode makes Bitmap.compress write a real JPEG that ExifInterface and the
	 * image loader can read.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void userImageIsRetriedUntilItLoadsAndTurnedByItsExif() throws Exception
	{
		Show();
		Frame();
		File file = new File(context.getCacheDir(), "photo.jpg");
		// The path names no file yet, so the sky stays, still 1920 wide, and the test expects a
		// later retry to pick the file up.
		pref.edit().putString("image_path", file.getPath()).commit();
		Frame();
		assertEquals(1920, Renderer().BgWidth);

		// An 80x40 photo taken a quarter turn round shows as 40x80, so it covers by its width.
		File temp = new File(context.getCacheDir(), "temp.jpg");
		// Written under another name and renamed into place, so the photo appears whole, in one
		// step, to the retrying renderer.
		try (FileOutputStream out = new FileOutputStream(temp)) {
			Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(temp.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		assertTrue(temp.renameTo(file));
		Frame();
		// Turned, the 80x40 photo is 40x80, so 1080 wide gives 2160 high.
		assertEquals(1080, Renderer().BgWidth);
		assertEquals(2160, Renderer().BgHeight);

		// A bundled image afterwards shows as it is stored: the 64x128 tree covers by its width.
		pref.edit().putString("image_path", "@tree").commit();
		Frame();
		assertEquals(1080, Renderer().BgWidth);
		assertEquals(2160, Renderer().BgHeight);
	}

	@Test
	public void themeBlackWritesGradationAndTheGradationIsDrawn() throws Exception
	{
		Show();
		Frame();
		pref.edit().putString("theme", "black").commit();
		// Read straight after commit, so the theme's settings must be written while the commit
		// notifies its listeners.
		assertEquals("gradation", pref.getString("bg_mode", ""));
		assertEquals(0xff502000, pref.getInt("gradation0", 0));
		List<Device.DrawCall> frame = Frame();
		// An untextured strip of ten columns; the clear colour is gradation0, red in its low byte.
		assertEquals(GL10.GL_TRIANGLE_STRIP, frame.get(0).mode);
		assertEquals(20, frame.get(0).count);
		assertEquals(0, frame.get(0).texture);
		// Read from the top as alpha, blue, green, red, gradation0 has blue 0x50, so the clear
		// blue is 80/255 ≈ 0.314.
		assertEquals(0x50 / 255f, Device.clearColor[2], 1e-6);
	}

	@Test
	public void autoFillsHalfTheSlotsAtOnceAndStrawDoesNot() throws Exception
	{
		// Each bubble is a 6-vertex quad, so the check below means at least half of BUBBLE_MAX
		// bubbles in the first full frame.
		pref.edit().putInt("bubble_count", 100).commit();
		Show();
		assertTrue(Triangles(Frame(), BUBBLES) >= 6 * MyRenderer.BUBBLE_MAX / 2);
		engine.onDestroy();

		// Reset again so that Frame counts the new engine's swaps from zero.
		Device.reset();
		// Same count with straw behaviour: the first frame must hold fewer than half.
		pref.edit().putString("bubble_behavior", "straw").commit();
		Show();
		assertTrue(Triangles(Frame(), BUBBLES) < 6 * MyRenderer.BUBBLE_MAX / 2);
	}

	@Test
	public void countBelowOneDrawsOneBubbleAndReflectionZeroDrawsNone() throws Exception
	{
		// The background itself is drawn as a strip, so any BACKGROUND triangles would be
		// reflections, which reflection 0 must leave out.
		pref.edit().putInt("bubble_count", 0).putInt("reflection", 0).commit();
		Show();
		List<Device.DrawCall> frame = Frame();
		assertTrue(Triangles(frame, BUBBLES) <= 6);
		assertEquals(0, Triangles(frame, BACKGROUND));
	}

	@Test
	public void touchPopsTheNearestBubbleAndAHeldTouchNoMore() throws Exception
	{
		pref.edit().putInt("bubble_count", 50).commit();
		Show();
		// Six frames are three updates, time for bubbles to be made and placed before pausing.
		Device.awaitFrames(6);
		Pause();
		MyRenderer.Bubble[] bubble = Bubbles().bubble;
		MyRenderer.Bubble first = null, second = null;
		for (MyRenderer.Bubble b : bubble) {
			// A bubble made in the last update has no screen position yet.
			if (!b.Valid || b.Mode > MyRenderer.MODE_ROTATION || b.Life < 50 || !Float.isFinite(b.Screen.x)) continue;
			// If fewer than two bubbles qualify, first or second stays null and the touch below
			// throws a NullPointerException.
			if (first == null) first = b; else if (second == null) second = b;
		}
		// Touch y runs down from the top, bubble y up from the bottom. An update comes every two frames.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, first.Screen.x, 1920 - first.Screen.y, 0));
		// Touched while paused; showing the engine again resumes drawing so that the updates can
		// act on the touch.
		engine.onVisibilityChanged(true);
		Device.awaitFrames(Device.frames + 6);
		Pause();
		// Popped means a broken mode or a freed slot.
		assertTrue(first.Mode >= MyRenderer.MODE_BROKEN || !first.Valid);

		// No ACTION_UP came in between, so this second down counts as the same held touch.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, second.Screen.x, 1920 - second.Screen.y, 0));
		engine.onVisibilityChanged(true);
		Device.awaitFrames(Device.frames + 6);
		assertTrue(second.Mode <= MyRenderer.MODE_ROTATION && second.Valid);
	}

	@Test
	public void scrollSwellsTheBubblesAndMovesAScrollingBackground() throws Exception
	{
		Show();
		Frame();
		Pause();
		// The first offset is the baseline; scrolling half a screen left gives a swell of -0.5.
		engine.onOffsetsChanged(0, 0, 0.25f, 0, 0, 0);
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -540, 0);
		// -540 pixels of a 1080 width is -0.5.
		assertEquals(-0.5f, Bubbles().Swell, 1e-6);

		// A scrolling background two screens wide is moved by the scroll's pixels.
		Renderer().SetBgMode(MyWallpaperService.BG_MODE_IMAGE_SCROLL);
		// Called from the test thread, which is why the GL thread was paused first.
		Renderer().SetBGImage("@sky");
		engine.onVisibilityChanged(true);
		List<Device.DrawCall> frame = Frame();
		// Two screens wide is 2 × 1080 = 2160, and the strip's first vertex sits at the scroll's
		// -540.
		assertEquals(2160, Renderer().BgWidth);
		assertEquals(-540, frame.get(0).x, 0);
	}

	@Test
	public void visibilityAndTheSettingsKeyPauseAndResumeAndDestroyEnds() throws Exception
	{
		Show();
		Frame();
		Pause();
		int frames = Device.frames;
		Thread.sleep(200);
		// 200 ms with no swap shows that the paused thread stays paused.
		assertEquals(frames, Device.frames);
		// Expected to make the GL thread draw although the engine is hidden; false stops it again.
		pref.edit().putBoolean("VisibilityChanged", true).commit();
		Frame();
		pref.edit().putBoolean("VisibilityChanged", false).commit();
		// Lets a swap already under way finish before the count is taken.
		Thread.sleep(200);
		frames = Device.frames;
		Thread.sleep(200);
		assertEquals(frames, Device.frames);

		engine.onDestroy();
		engine = null;
		// Checked at once: onDestroy has to end the GL thread before it returns.
		for (Thread thread : Thread.getAllStackTraces().keySet()) assertFalse(thread.getName().equals("GLThread"));
	}

	@Test
	public void aLostSurfaceIsLetGoAndANewOneDrawnOn() throws Exception
	{
		Show();
		Frame();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onSurfaceDestroyed(holder);
		// With the surface gone, nothing is swapped.
		int frames = Device.frames;
		Thread.sleep(200);
		assertEquals(frames, Device.frames);

		// A window whose surface can't be made: the GL thread stops retrying and waits for the next
		// surface change.
		Device.noSurface = true;
		// The tries are polled until 200 ms pass with none, capped at 5 s.
		engine.onSurfaceCreated(holder);
		long end = System.currentTimeMillis() + 5000;
		int tries;
		do {
			tries = Device.surfaceTries;
			Thread.sleep(200);
		} while (tries != Device.surfaceTries && System.currentTimeMillis() < end);
		Device.noSurface = false;
		// The thread gave up: no try in the last 200 ms and still no new frame.
		assertEquals(tries, Device.surfaceTries);
		assertEquals(frames, Device.frames);
		// Only a size change brings the thread back; at 720x1280 the square sky covers by height,
		// so BgHeight is 1280.
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 720, 1280);
		Frame();
		assertEquals(1280, Renderer().BgHeight);
	}

	@Test
	public void orientationSensorReachesTheRendererWhileTheEngineLives() throws Exception
	{
		SensorManager manager = context.getSystemService(SensorManager.class);
		// Orientation events give azimuth, pitch and roll; the pitch, 20, should reach
		// Orientation_y.
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(manager).addSensor(sensor);
		Show();
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { 10, 20, 30 }).build());
		assertEquals(20, Renderer().Orientation_y, 0);
		engine.onDestroy();
		// Destroying the engine must unregister it as a listener.
		assertFalse(shadowOf(manager).hasListener((SensorEventListener) engine));
		engine = null;
	}

	@Test
	public void freeTrialEndsAfterADayResettingAllAndNotifying() throws Exception
	{
		// A free package keeps its settings under its own name.
		FreeService service = Robolectric.setupService(FreeService.class);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(service);
		// 23 hours since first run is under a day, so nothing is reset and no notification is
		// posted.
		pref.edit().putLong("first_run", System.currentTimeMillis() - 23 * 3600000L).putInt("bubble_count", 10).commit();
		engine = WallpaperStart.Show(service);
		NotificationManager manager = context.getSystemService(NotificationManager.class);
		assertEquals(10, pref.getInt("bubble_count", 0));
		assertEquals(0, shadowOf(manager).size());

		// 25 hours is past a day; the check runs when the engine becomes visible, and bubble_count
		// returns to 30.
		pref.edit().putLong("first_run", System.currentTimeMillis() - 25 * 3600000L).commit();
		engine.onVisibilityChanged(true);
		assertEquals(30, pref.getInt("bubble_count", 0));
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		// Tapping the notification opens the paid_url string.
		assertEquals(context.getString(R.string.paid_url),
				shadowOf(notification.contentIntent).getSavedIntent().getDataString());
	}

	@Test
	public void trialPackageResetsAtEngineCreation() throws Exception
	{
		TrialService service = Robolectric.setupService(TrialService.class);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(service);
		// No first_run is set: the trial package resets on engine creation alone.
		pref.edit().putInt("bubble_count", 10).commit();
		engine = WallpaperStart.Show(service);
		assertEquals(30, pref.getInt("bubble_count", 0));
	}
}
