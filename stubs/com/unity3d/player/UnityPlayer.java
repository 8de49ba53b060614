// Stand-in for the Unity engine's UnityPlayer, which hosts this plug-in in the game and is not
// rebuilt here: only what the project's code uses. It prints each message meant for Unity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
	}
}
