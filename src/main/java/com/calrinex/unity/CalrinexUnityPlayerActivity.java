/*
 * Extends the Unity player activity so the Calrinex library gets the activity's results, its
 * launch and later intents, and its shutdown, each forwarded after the Unity superclass handles
 * it, except shutdown, which goes first.
 */
package com.calrinex.unity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.calrinex.Calrinex;
import com.unity3d.player.UnityPlayerActivity;

public class CalrinexUnityPlayerActivity extends UnityPlayerActivity
{
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d("Calrinex", "CalrinexUnityPlayerActivity.onActivityResult");

		super.onActivityResult(requestCode, resultCode, data);

		// PlaygieにonActivityResultを通知
		Calrinex.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.d("Calrinex", "CalrinexUnityPlayerActivity.onCreate");

		super.onCreate(savedInstanceState);

		// The launching intent is passed through the same call as later intents, so Calrinex also
		// sees the one that started the activity.
		Intent intent = getIntent();

		// PlaygieにonNewIntentを通知
		Calrinex.onNewIntent(intent);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		Log.d("Calrinex", "CalrinexUnityPlayerActivity.onNewIntent");

		super.onNewIntent(intent);
		
		// PlaygieにonNewIntentを通知
		Calrinex.onNewIntent(intent);
	}
	
	@Override
	protected void onDestroy()
	{
		Log.d("Calrinex", "CalrinexUnityPlayerActivity.onDestroy");
		
		// Playgieの終了処理
		Calrinex.onDestroy();

		// Calrinex is shut down before the superclass destroy runs.
		super.onDestroy();
	}
}
