/*
 * Runs the whole plug-in once under Robolectric, calling each bjj_ method in turn and printing
 * what it produced. A plain Robolectric activity plays the game, set in
 * UnityPlayer.currentActivity. The video step builds BjjVideoPlayer from the intent that
 * bjj_PlayVideo starts and advances the main looper past the video's end.
 */
package com.alrirex;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import com.unity3d.player.UnityPlayer;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The start (mvn test -Dtest=Example): Unity's part under Robolectric, then each bjj_ call once, as a game's C# script makes it. */
@RunWith(RobolectricTestRunner.class)
public class Example
{
	@Test
	public void main()
	{
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// This must be set before the first bjj_ call, because the plug-in finds the activity only
		// here.
		UnityPlayer.currentActivity = game;

		BjjSystemUtils.bjj_SaveImageToPhotoAlbum("photo.png");
		File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/photo.png");
		System.out.println("bjj_SaveImageToPhotoAlbum: wrote " + saved + ", " + saved.length() + " bytes");
		BjjSystemUtils.bjj_ShowAppRatingDialog("market://details?id=com.game", "Enjoying the game?");
		// The dialog stays open because no button is clicked, so the next line prints the stored
		// response from before any answer.
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("bjj_ShowAppRatingDialog: shows \"" + shadowOf(dialog).getTitle() + "\": " + dialog.isShowing());
		System.out.println("bjj_GetLastAppRatingResponse: " + BjjSystemUtils.bjj_GetLastAppRatingResponse());
		BjjSystemUtils.bjj_OpenPageInWebView("https://example.com/", 0);
		System.out.println("bjj_OpenPageInWebView: starts " + shadowOf(game).getNextStartedActivity());

		// The device's decoder: the video plays for one second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		BjjSystemUtils.bjj_PlayVideo("video.mp4", "video.mp4", true, false);
		Intent video = shadowOf(game).getNextStartedActivity();
		BjjVideoPlayer player = Robolectric.buildActivity(BjjVideoPlayer.class, video).setup().get();
		// Two seconds of looper time pass the 1000 ms duration, so isFinishing reports true.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		System.out.println("bjj_PlayVideo: starts " + video + ", played to its end: " + player.isFinishing());

		BjjSystemUtils.bjj_iOSKeyboardRotationHack(true);
		System.out.println("bjj_iOSKeyboardRotationHack: does nothing on Android");
		System.out.println("bjj_GetHorizontalDpi: " + BjjSystemUtils.bjj_GetHorizontalDpi());
		System.out.println("bjj_GetOpenGLVersion: " + BjjSystemUtils.bjj_GetOpenGLVersion());
		System.out.println("bjj_GetOSVersion: " + BjjSystemUtils.bjj_GetOSVersion());
		System.out.println("bjj_GetXCodeBuildVersion: " + BjjSystemUtils.bjj_GetXCodeBuildVersion());
		System.out.println("bjj_GetManufacturer: " + BjjSystemUtils.bjj_GetManufacturer());
		System.out.println("bjj_GetModelMajor: " + BjjSystemUtils.bjj_GetModelMajor());
		System.out.println("bjj_GetModelMinor: " + BjjSystemUtils.bjj_GetModelMinor());
	}
}
