package jp.galrimex.soapbubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.service.wallpaper.WallpaperService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest
{
	WallpaperService.Engine engine;

	@Before
	public void setUp()
	{
		Device.reset();
	}

	@After
	public void tearDown()
	{
		if (engine != null) engine.onDestroy();
	}

	static List<Device.DrawCall> Frame() throws InterruptedException
	{
		Device.awaitFrames(Device.frames + 2);
		synchronized (Device.class) {
			return Device.lastFrame;
		}
	}

	@Test
	public void framesClearThenDrawBackgroundAndBubbles() throws Exception
	{
		engine = WallpaperStart.Show(Robolectric.setupService(MyWallpaperService.class));
		List<Device.DrawCall> frame = Frame();
		// The sky background as one textured quad, then the bubbles as textured triangles.
		assertEquals(GL10.GL_TRIANGLE_STRIP, frame.get(0).mode);
		assertEquals(4, frame.get(0).count);
		assertTrue(frame.get(0).texture != 0);
		assertEquals(GL10.GL_TRIANGLES, frame.get(frame.size() - 1).mode);
	}
}
