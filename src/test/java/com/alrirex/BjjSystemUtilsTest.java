/*
 * Exercises BjjSystemUtils under Robolectric against a fresh activity in each test. The plug-in
 * reaches that activity only through UnityPlayer.currentActivity, so setUp assigns it before any
 * call. Tests check the side effects: files written, dialogs shown, intents started, preferences
 * and System.err output, which errorsOf captures.
 */
package com.alrirex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.Button;
import com.android.internal.os.BackgroundThread;
import com.unity3d.player.UnityPlayer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BjjSystemUtilsTest
{
	private Activity activity;

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Every bjj_ call below depends on this static field, and the
		// callsWithoutActivityPrintErrors test clears it to check the error path.
		UnityPlayer.currentActivity = activity;
	}

	/** What the call printed to System.err. */
	static String errorsOf(Runnable call)
	{
		// System.err is swapped for a buffer and restored in the finally block, so a failing call
		// cannot leave the stream redirected for later tests.
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try { call.run(); }
		finally { System.setErr(err); }
		return out.toString();
	}

	@Test
	public void savesAssetToPicturesAndScansIt() throws Exception
	{
		BjjSystemUtils.bjj_SaveImageToPhotoAlbum("photo.png");
		File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/photo.png");
		assertArrayEquals(activity.getAssets().open("photo.png").readAllBytes(), Files.readAllBytes(saved.toPath()));
		// The media scan runs on the background thread's looper, and idling that looper lets it
		// run so that its log line exists to check.
		shadowOf(BackgroundThread.getHandler().getLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag("MediaScannerConnection").get(0).msg.contains(saved.getPath()));
	}

	@Test
	public void missingAssetPrintsErrorAndThrowsNothing()
	{
		assertTrue(errorsOf(() -> BjjSystemUtils.bjj_SaveImageToPhotoAlbum("none.png")).startsWith("Error writing none.png"));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Pictures/none.png").exists());
	}

	@Test
	public void ratingDialogStoresEachAnswer()
	{
		String[] texts = { "Yes, rate it!", "Remind me later", "Don't ask again" };
		// Codes match the buttons in order: "Yes, rate it!" stores 1, "Remind me later" stores 0
		// and "Don't ask again" stores 2.
		int[] codes = { 1, 0, 2 };
		for (int i = 0; i < 3; i++)
		{
			BjjSystemUtils.bjj_ShowAppRatingDialog("market://details?id=com.game", "Rate us?");
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals("Rate us?", shadowOf(dialog).getTitle());
			// The buttons sit in the first child of the dialog's content view, in the order the
			// texts array lists them.
			ViewGroup buttons = (ViewGroup)((ViewGroup)dialog.findViewById(android.R.id.content)).getChildAt(0);
			Button button = (Button)buttons.getChildAt(i);
			assertEquals(texts[i], button.getText().toString());
			button.performClick();
			assertEquals(codes[i], BjjSystemUtils.bjj_GetLastAppRatingResponse());
			assertFalse(dialog.isShowing());
		}
		// Only the "Yes" answer starts an activity, so there is exactly one started intent, and
		// the second read gives null.
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.game", rate.getDataString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void lastRatingResponseIsZeroUntilAnswered()
	{
		// With nothing stored the response is 0. It is read from the "RateApp" preferences on each
		// call, so a value written directly shows up at once.
		assertEquals(0, BjjSystemUtils.bjj_GetLastAppRatingResponse());
		activity.getSharedPreferences("RateApp", Context.MODE_PRIVATE).edit().putInt("LastResponse", 2).commit();
		assertEquals(2, BjjSystemUtils.bjj_GetLastAppRatingResponse());
	}

	@Test
	public void opensPageWithViewIntent()
	{
		BjjSystemUtils.bjj_OpenPageInWebView("https://example.com/", 0);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://example.com/", page.getDataString());
	}

	@Test
	public void callsWithoutActivityPrintErrors()
	{
		UnityPlayer.currentActivity = null;
		assertTrue(errorsOf(() -> BjjSystemUtils.bjj_OpenPageInWebView("https://example.com/", 0)).contains("could not get activity"));
		String[] version = new String[1];
		// The one-element array holds the result, because the lambda cannot assign to a local
		// variable.
		assertTrue(errorsOf(() -> version[0] = BjjSystemUtils.bjj_GetXCodeBuildVersion()).contains("could not get context"));
		assertEquals("unknown", version[0]);
	}

	@Test
	public void horizontalDpiIsReadOnceThenCached()
	{
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setXdpi(240);
		assertEquals(240, BjjSystemUtils.bjj_GetHorizontalDpi(), 0);
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setXdpi(320);
		// The second call still gives 240 after the display changed to 320, which shows that the
		// first value is kept.
		assertEquals(240, BjjSystemUtils.bjj_GetHorizontalDpi(), 0);
	}

	@Test
	public void reportsDeviceAndAppFacts()
	{
		// These are Robolectric's default build values.
		assertEquals("15", BjjSystemUtils.bjj_GetOSVersion());
		assertEquals("robolectric", BjjSystemUtils.bjj_GetManufacturer());
		assertEquals("1.0", BjjSystemUtils.bjj_GetXCodeBuildVersion());
		ShadowBuild.setModel("AB 12  C");
		// The model splits at its first space: "AB 12  C" gives "AB" as the major part and "12 C"
		// as the minor part, with the double space collapsed. A model with no space, such as
		// "Pixel", gives the whole string for both parts.
		assertEquals("AB", BjjSystemUtils.bjj_GetModelMajor());
		assertEquals("12 C", BjjSystemUtils.bjj_GetModelMinor());
		ShadowBuild.setModel("Pixel");
		assertEquals("Pixel", BjjSystemUtils.bjj_GetModelMajor());
		assertEquals("Pixel", BjjSystemUtils.bjj_GetModelMinor());
	}
}
