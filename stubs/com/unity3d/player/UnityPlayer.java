// Stand-in for Unity's own UnityPlayer, which a game's build supplies: only the field that the plug-in reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	/**
	 * Nothing in this stub ever sets the field; Unity's player does.
	 */
	public static Activity currentActivity;
}
