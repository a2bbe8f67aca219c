/*
 * Shows a full-screen video whose source, fallback and display settings all arrive as intent
 * extras. onCreate sets the data source, the window options and the listeners, then starts an
 * asynchronous prepare. The player's callbacks then drive the rest: onPrepared starts playback,
 * onVideoSizeChanged fits the surface to the video, and onCompletion finishes the activity.
 * surfaceCreated attaches the display once the surface exists. When a controller is shown, it
 * steers the one MediaPlayer through the MediaPlayerControl methods at the end.
 */
package com.alrirex;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;

/**
 * Plays the video that bjj_PlayVideo names, full screen, and finishes at its end.
 */
public class BjjVideoPlayer extends Activity implements SurfaceHolder.Callback, MediaController.MediaPlayerControl,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener
{
	/**
	 * Created with the activity and released only in onDestroy; open resets it after a failure so
	 * that a second setDataSource call is allowed.
	 */
	private MediaPlayer player = new MediaPlayer();
	private SurfaceView surface;
	private MediaController controller;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		
		boolean isURL = intent.getBooleanExtra("isURL", false);
		String fileName = intent.getStringExtra("fileName");
		// Both names are read with the same isURL flag, and the fallback is tried only when the
		// first name fails, because of the short-circuit.
		if (!open(fileName, isURL) && !open(intent.getStringExtra("fallbackFileName"), isURL))
		{
			System.err.println("BjjVideoPlayer: *** could not open " + fileName);
			finish();
			return;
		}
		// Mute sets both channels to 0; otherwise both are at full volume, 1.
		float volume = intent.getBooleanExtra("mute", false) ? 0 : 1;
		player.setVolume(volume, volume);
		// The orientation is fixed only when autorotation is off; a missing screenOrientation
		// extra gives 0, which is ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE.
		if (!intent.getBooleanExtra("autorotationOn", false))
			setRequestedOrientation(intent.getIntExtra("screenOrientation", 0));
		if (intent.getBooleanExtra("wakeLock", false))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		FrameLayout layout = new FrameLayout(this);
		// A missing extra gives 0, a fully transparent colour.
		layout.setBackgroundColor(intent.getIntExtra("backgroundColor", 0));
		surface = new SurfaceView(this);
		surface.getHolder().addCallback(this);
		layout.addView(surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		setContentView(layout);
		
		// 2 shows the playback controls, 3 shows none
		if (intent.getIntExtra("controlMode", 3) == 2)
		{
			controller = new MediaController(this);
			controller.setMediaPlayer(this);
			controller.setAnchorView(surface);
		}
		
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnVideoSizeChangedListener(this);
		// The listeners are registered before this call, so the prepared callback cannot be
		// missed.
		player.prepareAsync();
	}
	
	/**
	 * Returns false for any exception, such as an asset that is not found, and the reset puts the
	 * player back in its idle state. The try-with-resources closes the asset descriptor once
	 * setDataSource has returned.
	 */
	private boolean open(String name, boolean isURL)
	{
		try
		{
			if (isURL) { player.setDataSource(this, Uri.parse(name)); }
			else
			{
				try (AssetFileDescriptor fd = getAssets().openFd(name))
				{
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			}
			return true;
		}
		catch (Exception e) { player.reset(); return false; }
	}
	
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		// A timeout of 0 keeps the controls on screen until they are hidden.
		if (controller != null) { controller.show(0); }
	}
	
	/**
	 * Reaching the end of the video closes the player.
	 */
	public void onCompletion(MediaPlayer mp) { finish(); }
	
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
	{
		// 1 keeps the aspect ratio and fits the video inside the screen
		if (getIntent().getIntExtra("scalingMode", 1) != 1 || width == 0 || height == 0) { return; }
		View screen = (View)surface.getParent();
		float scale = Math.min((float)screen.getWidth() / width, (float)screen.getHeight() / height);
		surface.setLayoutParams(new FrameLayout.LayoutParams((int)(width * scale), (int)(height * scale), Gravity.CENTER));
	}
	
	@Override
	protected void onDestroy()
	{
		// The controls are hidden before the player they drive is released.
		if (controller != null) { controller.hide(); }
		player.release();
		super.onDestroy();
	}
	
	public void surfaceCreated(SurfaceHolder holder) { player.setDisplay(holder); }
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
	public void surfaceDestroyed(SurfaceHolder holder) {}
	
	public void start() { player.start(); }
	public void pause() { player.pause(); }
	public int getDuration() { return player.getDuration(); }
	public int getCurrentPosition() { return player.getCurrentPosition(); }
	public void seekTo(int pos) { player.seekTo(pos); }
	public boolean isPlaying() { return player.isPlaying(); }
	/**
	 * Always 0, so the controller never shows buffered progress.
	 */
	public int getBufferPercentage() { return 0; }
	public boolean canPause() { return true; }
	public boolean canSeekBackward() { return true; }
	public boolean canSeekForward() { return true; }
	public int getAudioSessionId() { return player.getAudioSessionId(); }
}
