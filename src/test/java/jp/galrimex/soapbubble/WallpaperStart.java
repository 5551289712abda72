package jp.galrimex.soapbubble;

import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.Device;

/**
 * The start: does the wallpaper manager's part under Robolectric, which plays none. It creates the
 * wallpaper service, shows its engine on a phone-sized surface, lets the GL thread draw on the
 * stand-in device and prints what the device got. Kept out of the test run; the README runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart
{
	static final int WIDTH = 1080, HEIGHT = 1920;

	/** The engine of service, given its surface and shown, as the wallpaper manager does. */
	static WallpaperService.Engine Show(WallpaperService service)
	{
		WallpaperService.Engine engine = service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, WIDTH, HEIGHT);
		engine.onVisibilityChanged(true);
		return engine;
	}

	@Test
	public void run() throws Exception
	{
		Device.reset();
		WallpaperService.Engine engine = Show(Robolectric.setupService(MyWallpaperService.class));
		Device.awaitFrames(120);
		synchronized (Device.class) {
			System.out.println("wallpaper: " + Device.frames + " frames, " + Device.textures + " textures");
			System.out.println("last frame: clear " + Arrays.toString(Device.clearColor) + ", draws " + Device.lastFrame);
		}
		engine.onDestroy();
	}
}
