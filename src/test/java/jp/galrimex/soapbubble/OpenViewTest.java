/*
 * Runs OpenView under Robolectric, with chosen activities registered in the shadow package
 * manager. Each test checks which screen OpenView opens for picking the wallpaper, the toast it
 * shows and whether it finishes. The first offers the live wallpaper list. The second offers only
 * the chooser action, then nothing, where a dialog is expected.
 */
package jp.galrimex.soapbubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OpenViewTest
{
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow package manager lets each test add and remove the activities that intents resolve
	 * to.
	 */
	ShadowPackageManager packages = shadowOf(app.getPackageManager());

	static class FreeOpenView extends OpenView
	{
		@Override
		public String getPackageName() { return "jp.galrimex.soapbubblefree"; }
	}

	@Before
	public void setUp()
	{
		// Intents that no activity takes fail, as on a device.
		shadowOf(app).checkActivities(true);
	}

	@Test
	public void opensTheLiveWallpaperListWithAHintNamingTheWallpaperAndFinishes() throws Exception
	{
		ComponentName list = new ComponentName("com.android.wallpaper.livepicker", "com.android.wallpaper.livepicker.LiveWallpaperListActivity");
		// The list is registered with an ACTION_MAIN filter so that the intent for it resolves.
		packages.addActivityIfNotPresent(list);
		packages.addIntentFilterForActivity(list, new IntentFilter(Intent.ACTION_MAIN));
		OpenView view = Robolectric.buildActivity(FreeOpenView.class).setup().get();
		// The first activity started is expected to be the list itself.
		assertEquals(list, shadowOf(view).getNextStartedActivity().getComponent());
		assertEquals("Choose \"Soap Bubble Free\" in the list.", ShadowToast.getTextOfLatestToast());
		// Having started the list, OpenView is expected to finish.
		assertTrue(view.isFinishing());
	}

	@Test
	public void withoutTheListTheChooserAndWithoutBothADialogWhoseCancelFinishes() throws Exception
	{
		ComponentName chooser = new ComponentName("com.android.wallpaper", "com.android.wallpaper.Chooser");
		packages.addActivityIfNotPresent(chooser);
		IntentFilter filter = new IntentFilter(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
		// startActivity treats implicit intents as CATEGORY_DEFAULT, so the filter needs that
		// category to match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		packages.addIntentFilterForActivity(chooser, filter);
		OpenView view = Robolectric.buildActivity(OpenView.class).setup().get();
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(view).getNextStartedActivity().getAction());
		assertEquals("Choose \"Soap Bubble\" in the list.", ShadowToast.getTextOfLatestToast());

		// With the chooser gone, and the list never registered in this test, no target remains.
		packages.removeActivity(chooser);
		view = Robolectric.buildActivity(OpenView.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// OpenView stays open while the dialog shows.
		assertFalse(view.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs what the button's click posted to the main looper before checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view.isFinishing());
	}
}
