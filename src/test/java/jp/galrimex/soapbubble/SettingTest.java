/*
 * Drives MyWallpaperSetting under Robolectric through the user's paths. These are list values
 * stored as ints, the colour picker and file manager round trips, the free package's trial limits,
 * and the VisibilityChanged flag. Helpers stand in for the framework: Tap calls a preference's
 * click listener, Return delivers a finished activity's result, and Click presses a view found by
 * its text. Results pass by hand from the started activity back to the screen, as the host would
 * pass them.
 */
package jp.galrimex.soapbubble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;

import jp.galrimex.lwlib.FileManager;

@RunWith(RobolectricTestRunner.class)
public class SettingTest
{
	Context context = RuntimeEnvironment.getApplication();
	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

	/**
	 * The free package name is what the last test expects to bring ads and the trial.
	 */
	static class FreeSetting extends MyWallpaperSetting
	{
		@Override
		public String getPackageName() { return "jp.galrimex.soapbubblefree"; }
	}

	static void Tap(Preference preference)
	{
		// Calls the listener directly, so the preference must have one.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	/** Sends what the activity started for a result back to it, as the host does. */
	static void Return(Activity from, Activity to, Intent request)
	{
		// The result code and intent are read from the finished activity and handed to the one
		// that started it.
		shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	static void Click(Activity activity, String text)
	{
		ArrayList<View> views = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
		// Takes the first view whose text contains the given text.
		views.get(0).performClick();
	}

	@Test
	public void paidScreenWritesIntDefaultsAndListsShowTheirChosenEntry()
	{
		MyWallpaperSetting setting = Robolectric.buildActivity(MyWallpaperSetting.class).setup().get();
		// The default is written as an int, so getInt reads it.
		assertEquals(30, pref.getInt("bubble_count", 0));
		assertEquals("Sky", setting.findPreference("theme").getSummary());
		ListPreference count = (ListPreference) setting.findPreference("bubble_count");
		assertEquals("30", count.getSummary());
		// The user picks 50, as the list's dialog does it.
		if (count.getOnPreferenceChangeListener().onPreferenceChange(count, "50")) count.setValue("50");
		assertEquals("50", count.getSummary());
		// Stored as the int 50, not the string "50".
		assertEquals(50, pref.getInt("bubble_count", 0));
	}

	@Test
	public void gradationTapOpensThePickerWhoseColourIsStoredAndShownAndCancelKeepsIt()
	{
		MyWallpaperSetting setting = Robolectric.buildActivity(MyWallpaperSetting.class).setup().get();
		Preference gradation = setting.findPreference("gradation0");
		Tap(gradation);
		// peek leaves the request queued, so it can be passed again to Return.
		Intent started = shadowOf(setting).peekNextStartedActivityForResult().intent;
		assertEquals(ColorPickerDialog.class.getName(), started.getComponent().getClassName());

		ColorPickerDialog picker = Robolectric.buildActivity(ColorPickerDialog.class, started).setup().get();
		picker.bars[0].setProgress(0x11);
		picker.bars[1].setProgress(0x22);
		picker.bars[2].setProgress(0x33);
		Click(picker, "OK");
		Return(picker, setting, started);
		// Stored with red in the low byte, as the renderer reads it; the icon shows the colour.
		assertEquals(0x332211, pref.getInt("gradation0", 0));
		assertEquals(0xff112233, ((BitmapDrawable) gradation.getIcon()).getBitmap().getPixel(0, 0));

		Tap(gradation);
		started = shadowOf(setting).peekNextStartedActivityForResult().intent;
		// The picker reopens with the stored colour turned back into 0xRRGGBB.
		assertEquals(0x112233, started.getIntExtra("SelectedColor", 0));
		picker = Robolectric.buildActivity(ColorPickerDialog.class, started).setup().get();
		picker.bars[0].setProgress(0);
		Click(picker, "Cancel");
		Return(picker, setting, started);
		// Cancel sets no result, so the stored colour stays 0x332211.
		assertEquals(0x332211, pref.getInt("gradation0", 0));
	}

	@Test
	public void imageTapOpensTheFileManagerWhosePickedImageIsStored() throws Exception
	{
		File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
		// mkdirs is true only when it makes the folder, so Pictures must be new here.
		assertTrue(pictures.mkdirs());
		File photo = new File(pictures, "photo.jpg");
		assertTrue(photo.createNewFile());
		assertTrue(new File(pictures, "notes.txt").createNewFile());

		MyWallpaperSetting setting = Robolectric.buildActivity(MyWallpaperSetting.class).setup().get();
		Tap(setting.findPreference("image_path"));
		Intent started = shadowOf(setting).peekNextStartedActivityForResult().intent;
		FileManager manager = Robolectric.buildActivity(FileManager.class, started).setup().get();
		ListView list = manager.getListView();
		// At the root there is no ".." row, so Pictures/ is first.
		assertEquals("Pictures/", list.getItemAtPosition(0));
		// Opening the folder swaps the adapter, and the list shows the new rows.
		list.performItemClick(null, 0, 0);
		// Inside: the way up, then the image; other files are left out.
		assertEquals(2, list.getCount());
		assertEquals("photo.jpg", list.getItemAtPosition(1));
		// Tapping the image finishes the manager with its path as extra "Path".
		list.performItemClick(null, 1, 1);
		Return(manager, setting, started);
		assertEquals(photo.getPath(), pref.getString("image_path", ""));
	}

	@Test
	public void freePackageShowsAdsAndAfterItsTrialGreyedKeysAndGradationOpenThePurchase()
	{
		ActivityInfo info = new ActivityInfo();
		info.name = FreeSetting.class.getName();
		info.packageName = context.getPackageName();
		info.metaData = new Bundle();
		info.metaData.putString("AD_ID", "test-ad");
		// Registers the free screen's activity with an AD_ID in its meta-data.
		shadowOf(context.getPackageManager()).addOrUpdateActivity(info);

		// Within the first day everything is open.
		FreeSetting setting = Robolectric.buildActivity(FreeSetting.class).setup().get();
		// No click listener means no purchase gate within the first day.
		assertNull(setting.findPreference("bubble_count").getOnPreferenceClickListener());
		assertEquals(2, ((LinearLayout) setting.findViewById(R.id.layout)).getChildCount());

		// The default preferences file of the free package: its name plus "_preferences".
		SharedPreferences free = context.getSharedPreferences("jp.galrimex.soapbubblefree_preferences", Context.MODE_PRIVATE);
		// 25 hours before now, past the first day; commit writes at once, before the next screen
		// reads it.
		free.edit().putLong("first_run", System.currentTimeMillis() - 25 * 3600000L).commit();
		setting = Robolectric.buildActivity(FreeSetting.class).setup().get();
		Tap(setting.findPreference("bubble_count"));
		AlertDialog purchase = ShadowAlertDialog.getLatestAlertDialog();
		purchase.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The purchase dialog's positive button opens paid_url; getNextStartedActivity also takes
		// that intent off the queue.
		assertEquals(context.getString(R.string.paid_url), shadowOf(setting).getNextStartedActivity().getDataString());

		Tap(setting.findPreference("gradation0"));
		assertNotSame(purchase, ShadowAlertDialog.getLatestAlertDialog());
		// The gradation tap shows a new dialog instead of the picker, and nothing new is started.
		assertNull(shadowOf(setting).getNextStartedActivity());
	}

	@Test
	public void visibilityChangedIsWrittenOnResumePauseAndStop()
	{
		ActivityController<MyWallpaperSetting> controller = Robolectric.buildActivity(MyWallpaperSetting.class).setup();
		// setup ends in resume, which writes true; pause then writes false, and stop writes true
		// again.
		assertTrue(pref.getBoolean("VisibilityChanged", false));
		controller.pause();
		assertFalse(pref.getBoolean("VisibilityChanged", true));
		controller.stop();
		assertTrue(pref.getBoolean("VisibilityChanged", false));
	}
}
