// Stand-in for Unity's com.unity3d.player.UnityPlayer (the Unity engine is not rebuilt):
// it holds the current activity and prints and keeps the messages sent to the game's scripts.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;

public class UnityPlayer {
	public static Activity currentActivity;

	/** Messages sent to Unity, as "object.method(message)", oldest first. */
	public static final List<String> messages = new ArrayList<String>();

	public static void UnitySendMessage(String object, String method, String message) {
		String line = object + "." + method + "(" + message + ")";
		synchronized (messages) {
			messages.add(line);
		}
		System.out.println("UnitySendMessage " + line);
	}
}
