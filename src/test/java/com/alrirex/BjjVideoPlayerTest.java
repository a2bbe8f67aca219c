/*
 * Drives BjjVideoPlayer the way a game would: bjj_PlayVideo starts an intent, and the test builds
 * the player activity from that intent. Robolectric's shadow player captures the MediaPlayer the
 * activity creates, and the main looper is advanced so that preparation and completion run.
 */
package com.alrirex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import com.unity3d.player.UnityPlayer;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class BjjVideoPlayerTest
{
	private Activity game;
	private MediaPlayer player;

	@Before
	public void setUp()
	{
		// The device's decoder: any data source plays for one second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Keeps the MediaPlayer created inside BjjVideoPlayer so that tests can read its state and
		// volumes.
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
		game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = game;
	}

	private BjjVideoPlayer play(String fileName, String fallbackFileName, boolean mute)
	{
		BjjSystemUtils.bjj_PlayVideo(fileName, fallbackFileName, false, mute);
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(BjjVideoPlayer.class.getName(), intent.getComponent().getClassName());
		BjjVideoPlayer video = Robolectric.buildActivity(BjjVideoPlayer.class, intent).setup().get();
		// Ten milliseconds are enough for the asynchronous prepare to complete and start playback,
		// but too short to reach the 1000 ms end.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
		return video;
	}

	@Test
	public void playsTheNamedAssetToItsEnd()
	{
		BjjVideoPlayer video = play("video.mp4", "none.mp4", false);
		assertTrue(player.isPlaying());
		assertEquals(1, shadowOf(player).getLeftVolume(), 0);
		// One more second passes the 1000 ms duration, so onCompletion finishes the activity.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(video.isFinishing());
	}

	@Test
	public void playsTheFallbackWhenTheFileIsMissing()
	{
		play("none.mp4", "video.mp4", false);
		assertTrue(player.isPlaying());
	}

	@Test
	public void muteCallPlaysSilent()
	{
		play("video.mp4", null, true);
		assertTrue(player.isPlaying());
		assertEquals(0, shadowOf(player).getLeftVolume(), 0);
		assertEquals(0, shadowOf(player).getRightVolume(), 0);
	}

	@Test
	public void finishesWithAnErrorWhenNeitherFileOpens()
	{
		// When neither name opens, onCreate prints the first name and finishes, so prepare never
		// runs and the player never starts.
		assertTrue(BjjSystemUtilsTest.errorsOf(() -> assertTrue(play("none.mp4", "gone.mp4", false).isFinishing()))
				.contains("could not open none.mp4"));
		assertFalse(player.isPlaying());
	}
}
