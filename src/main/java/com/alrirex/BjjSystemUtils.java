/*
 * Static helpers called from a Unity player on Android, several of which reach the platform
 * through UnityPlayer.currentActivity. They copy a bundled asset into the external Pictures folder
 * and ask the media scanner to index it. They also show a three-button rating prompt whose choice
 * is stored in shared preferences and read back later, and open a URL or start the BjjVideoPlayer
 * activity through intents. The rest report OS, package, model and display density values. The
 * rating dialog and the video launch are posted to the UI thread, and the density is read once and
 * cached.
 */
package com.alrirex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

public class BjjSystemUtils
{
	/**
	 * Cached horizontal density; -1 means it has not been read yet, and the first value read is
	 * kept for the rest of the process.
	 */
	private static float xdpi = -1;
	
	/**
	 * Copies the asset named filename to Pictures/filename on external storage, replacing any file
	 * already there, then has the media scanner index it; an IOException is only printed, never
	 * passed to the caller.
	 */
	public static void bjj_SaveImageToPhotoAlbum(String filename)
	{
        try
        {
            File path = new File(Environment.getExternalStorageDirectory(), "Pictures");
            // The result of mkdirs is not checked; if the folder cannot be made, opening the
            // output stream throws and the outer catch logs it.
            path.mkdirs();

            File fullPath = new File(path, filename);
            Activity a = UnityPlayer.currentActivity;

            int n;
            byte[] buffer = new byte[1024];

            // The filename is used twice: as the asset name to copy from and as the name of the
            // new file under Pictures. The asset is opened first, so a missing one leaves no file.
            try (InputStream is = a.getResources().getAssets().open(filename);
                 OutputStream fos = new FileOutputStream(fullPath))
            {
                // A read or write error deletes the partly written file before rethrowing, so no
                // truncated image is left behind.
                try { while ((n = is.read(buffer)) > 0) { fos.write(buffer, 0, n); } }
                catch (IOException e) { fullPath.delete(); throw e; }
            }
            
            // Holds the connection so that the connect callback can start the scan and the
            // completion callback can close the same connection.
            class Scanner implements MediaScannerConnection.MediaScannerConnectionClient
            {
                private String fileName;
                private MediaScannerConnection connection;

                /**
                 * @param context The context wishing to perform the scan
                 * @param finalFileName Requires fully qualified file name
                 */
                public Scanner(Context context, String finalFileName)
                {
                	fileName = finalFileName;
                    connection = new MediaScannerConnection(context, this);
                    connection.connect();
                }

                @Override
                public void onMediaScannerConnected()
                {
                    // A null MIME type leaves the scanner to work out the type from the file
                    // itself.
                    connection.scanFile(fileName, null);
                }

                @Override
                public void onScanCompleted(String path, Uri uri)
                {
                    // The connection is closed only when the reported path matches the file that
                    // was asked for.
                    if (path.equals(fileName))
                        connection.disconnect();
                }
            }

            // the constructor connects to the media scanner
            new Scanner(a, fullPath.toString());
        }
        catch (IOException e) { System.err.println("Error writing " + filename + ", " + e); }
	}
	
	/**
	 * Shows the rating prompt and stores the button pressed under LastResponse: 1 for rate, 0 for
	 * remind later, 2 for don't ask again.
	 */
	public static void bjj_ShowAppRatingDialog(final String rateAppLink, final String promptStr)
	{
		final Context context = UnityPlayer.currentActivity;
		
		// The same "RateApp" file and "LastResponse" key are read by bjj_GetLastAppRatingResponse.
		SharedPreferences prefs = context.getSharedPreferences("RateApp", Context.MODE_PRIVATE);
		if (prefs == null) { return; }
		
		final SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) { return; }
		
		// Builds and shows the dialog when run on the UI thread, using the context, editor, title
		// and link captured from the enclosing call.
		class DialogRunner implements Runnable
		{
			public final void run()
			{
				final Dialog d = new Dialog(context);
		        d.setTitle(promptStr);
		        
		        LinearLayout mainLayout = new LinearLayout(context);
		        
		        mainLayout.setOrientation(LinearLayout.VERTICAL);
		        
		        Button yesButton = new Button(context);
		        yesButton.setText("Yes, rate it!");
		        yesButton.setOnClickListener(new View.OnClickListener()
		        {
					public void onClick(View v)
					{
						editor.putInt("LastResponse", 1);
						// commit writes synchronously, so the answer is saved before the rating
						// link is opened.
						editor.commit();
						
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rateAppLink)));
						d.dismiss();
					}
				});
		        mainLayout.addView(yesButton);
		        
		        Button remindMeLaterButton = new Button(context);
		        remindMeLaterButton.setText("Remind me later");
		        remindMeLaterButton.setOnClickListener(new View.OnClickListener()
		        {
					public void onClick(View v)
					{
						editor.putInt("LastResponse", 0);
						editor.commit();
						
						d.dismiss();
					}
				});
		        mainLayout.addView(remindMeLaterButton);
		        
		        Button dontAskAgainButton = new Button(context);
		        dontAskAgainButton.setText("Don't ask again");
		        dontAskAgainButton.setOnClickListener(new View.OnClickListener()
		        {
					public void onClick(View v)
					{
						editor.putInt("LastResponse", 2);
						editor.commit();
						
						d.dismiss();
					}
				});
		        mainLayout.addView(dontAskAgainButton);
		        
		        d.setContentView(mainLayout);
		        d.show();
			}
		}
		
		// Closing the dialog without pressing a button, for example with the back key, stores
		// nothing and leaves the earlier answer in place.
		UnityPlayer.currentActivity.runOnUiThread(new DialogRunner());
	}
	
	/**
	 * Returns 0 when no answer has been saved, which is the same value that remind me later
	 * stores.
	 */
	public static int bjj_GetLastAppRatingResponse()
	{
		Context context = UnityPlayer.currentActivity;
		SharedPreferences prefs = context.getSharedPreferences("RateApp", Context.MODE_PRIVATE);
		if (prefs == null) { return 0; }
		return prefs.getInt("LastResponse", 0);
	}
	
	/**
	 * Hands the URL to whichever app handles ACTION_VIEW for it; if there is no current activity,
	 * the problem is only logged.
	 */
	public static void bjj_OpenPageInWebView(String url, int useDelay)
	{
		Uri uri = Uri.parse(url);

		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		Activity activity = UnityPlayer.currentActivity;
		if (activity != null) { activity.startActivity(intent); }
		else { System.err.println("bjj_OpenPageInWebView: *** could not get activity"); }
	}

	public static void bjj_PlayVideo(String fullscreenFileName, String smallFileName, boolean useVideoControllers, boolean muteSound)
	{
		Activity activity = UnityPlayer.currentActivity;
		
		int backgroundColor = Color.TRANSPARENT;
		// Only the control mode depends on the caller; the other settings below are fixed values
		// passed unchanged to the player.
		int controlMode = useVideoControllers ? 2 : 3;
		int scalingMode = 1;
		boolean isURL = false;
		int orientation = 0;
		boolean autorotate = false;
		boolean wakeLock = false;
		
		Intent intent = new Intent(activity, BjjVideoPlayer.class);
		intent.putExtra("fileName", fullscreenFileName);
		intent.putExtra("fallbackFileName", smallFileName);
		intent.putExtra("mute", muteSound);
		intent.putExtra("backgroundColor", backgroundColor);
		intent.putExtra("controlMode", controlMode);
		intent.putExtra("scalingMode", scalingMode);
		intent.putExtra("isURL", isURL);
		intent.putExtra("screenOrientation", orientation);
		intent.putExtra("autorotationOn", autorotate);
		intent.putExtra("wakeLock", wakeLock);
		// Starts the player without the usual transition animation.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		
		// Wraps the intent so it can be started from the UI thread; run reads currentActivity
		// again at that point rather than using the activity captured above.
		class VideoRunner implements Runnable
		{
			private Intent mIntent;
			
			public VideoRunner(Intent intent) { mIntent = intent; }
			
			public final void run()
			{
				UnityPlayer.currentActivity.startActivity(mIntent);
			}
		}
		
		activity.runOnUiThread(new VideoRunner(intent));
	}

	// for iOS
	public static void bjj_iOSKeyboardRotationHack(boolean orientationFix) {}
	
	/**
	 * Reads xdpi from the default display on the first call and returns the cached value after
	 * that.
	 */
	public static float bjj_GetHorizontalDpi()
	{
		if (xdpi < 0)
		{
			DisplayMetrics metrics = new DisplayMetrics();
			UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			xdpi = metrics.xdpi;
		}
		return xdpi;
	}
  
	// fill a byte array with a Java String, zero-terminated;
	// the array must be at least the length (+1) of the string sent
	private static void copyStringToBytes(byte[] bytes, String str)
	{
		int len = str.length();
		
		// Each char is cast to a byte, keeping only its low 8 bits; for "abc" the array gets 97,
		// 98, 99 and 0, so it needs at least 4 slots.
		for (int i = 0; i < len; i++) { bytes[i] = (byte)str.charAt(i); }
		bytes[len] = 0;
	}
	
	public static String bjj_GetOpenGLVersion() { return "unknown"; }
	public static String bjj_GetOSVersion() { return android.os.Build.VERSION.RELEASE; }
	/**
	 * Returns the package versionName, or "unknown" when there is no activity or the lookup
	 * throws.
	 */
	public static String bjj_GetXCodeBuildVersion()
	{
		String versionString = "unknown";
		Context context = UnityPlayer.currentActivity;
		if (context != null)
		{
			try
			{
				PackageInfo pinfo =
						context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				
				versionString = pinfo.versionName;
			} catch (Exception e) { System.err.println("bjj_GetXCodeBuildVersion: *** " + e.toString()); }
		}
		else { System.err.println("bjj_GetXCodeBuildVersion: *** could not get context"); }
		
		return versionString;
	}
	
	public static String bjj_GetManufacturer() { return android.os.Build.MANUFACTURER; }
	/**
	 * Returns the first whitespace-separated token of the model when there are two or more: "Nexus
	 * 5X" gives "Nexus", and "Pixel" gives "Pixel".
	 */
	public static String bjj_GetModelMajor()
	{
		String majorPart = android.os.Build.MODEL;
		
		StringTokenizer st = new StringTokenizer(android.os.Build.MODEL);
		if (st.countTokens() > 1) { majorPart = st.nextToken(); }
		return majorPart;
	}
	/**
	 * Joins the tokens after the first with single spaces: "Galaxy Tab  S2" gives "Tab S2". A
	 * one-token model is returned whole, so it then matches bjj_GetModelMajor.
	 */
	public static String bjj_GetModelMinor()
	{
		boolean first = true;
		String minorPart = null;
		
		StringTokenizer st = new StringTokenizer(android.os.Build.MODEL);
		if (st.countTokens() > 1)
		{
			st.nextToken();
			StringBuilder sb = new StringBuilder(32);
			while (st.hasMoreTokens())
			{
				// The flag keeps a separator from being added before the first token.
				if (first) { first = false; }
				else { sb.append(' '); }
				sb.append(st.nextToken());
			}
			minorPart = sb.toString();
		}
		else { minorPart = android.os.Build.MODEL; }
		
		return minorPart;
	}
}
