/*
 * Runs the wallpaper end to end and prints what it produced instead of asserting anything. Show
 * drives an engine through the host's lifecycle calls in the order they are needed. run then waits
 * on standin.Device for swapped frames, reads its counters under the Device class lock and
 * destroys the engine, then builds the two activities and walks the settings screen's preferences.
 * WallpaperTest calls Show too, so its call order, and the WIDTH and HEIGHT it passes, underlie
 * that class's expected sizes.
 */
package jp.galrimex.soapbubble;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.Device;

/**
 * The start: does the wallpaper manager's part under Robolectric, which plays none. It creates the
 * wallpaper service, shows its engine on a phone-sized surface, lets the GL thread draw on the
 * stand-in device and prints what the device got; then opens the launcher and settings screens and
 * prints what each shows. Kept out of the test run; the README runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart
{
	/**
	 * Portrait screen size; the 1920 and 2160 widths and heights that WallpaperTest expects are
	 * worked out from it.
	 */
	static final int WIDTH = 1080, HEIGHT = 1920;

	/** The engine of service, given its surface and shown, as the wallpaper manager does. */
	static WallpaperService.Engine Show(WallpaperService service)
	{
		WallpaperService.Engine engine = service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, WIDTH, HEIGHT);
		// Visibility comes last, once the surface has its size; hiding and showing the engine is
		// how the tests stop and restart drawing.
		engine.onVisibilityChanged(true);
		return engine;
	}

	@Test
	public void run() throws Exception
	{
		// Device's counts are static, so frames left from a previous run would end the wait at
		// once.
		Device.reset();
		WallpaperService.Engine engine = Show(Robolectric.setupService(MyWallpaperService.class));
		Device.awaitFrames(120);
		// The GL thread swaps under this same lock, so the three values printed all come from one
		// frame.
		synchronized (Device.class) {
			System.out.println("wallpaper: " + Device.frames + " frames, " + Device.textures + " textures");
			System.out.println("last frame: clear " + Arrays.toString(Device.clearColor) + ", draws " + Device.lastFrame);
		}
		engine.onDestroy();

		// The launcher screen, then the settings screen, as the host opens them.
		OpenView launcher = Robolectric.buildActivity(OpenView.class).setup().get();
		// getNextStartedActivity gives null if the launcher started nothing, and the run then ends
		// with a NullPointerException.
		System.out.println("launcher: started " + shadowOf(launcher).getNextStartedActivity().getComponent().getClassName()
				+ ", toast \"" + ShadowToast.getTextOfLatestToast() + "\", finishing " + launcher.isFinishing());
		MyWallpaperSetting setting = Robolectric.buildActivity(MyWallpaperSetting.class).setup().get();
		System.out.println("settings: " + setting.getTitle());
		PreferenceScreen screen = setting.getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference preference = screen.getPreference(i);
			Object shown = preference instanceof CheckBoxPreference ? ((CheckBoxPreference) preference).isChecked() : preference.getSummary();
			System.out.println("  " + preference.getTitle() + (shown == null ? "" : ": " + shown));
		}
	}
}
