// Stand-in for Unity's UnityPlayer, only to build and test the plug-in here: a Unity game brings
// the real one, and the plug-in jar leaves this class out. UnitySendMessage only logs.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}
