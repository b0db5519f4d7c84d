// Stand-in for Unity's com.unity3d.player.UnityPlayerActivity (the Unity engine is not rebuilt):
// an Activity that makes itself UnityPlayer.currentActivity, as Unity's player activity does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}

}
