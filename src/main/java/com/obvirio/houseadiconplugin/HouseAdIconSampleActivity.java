/*
 * Demonstrates the plugin. onCreate creates all three icon slots before any button is used. The
 * open button shows all three for one ad id at the bottom left, the close button hides them, and
 * the quit button finishes the activity. The Back key's down event is consumed here.
 */
package com.obvirio.houseadiconplugin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

public class HouseAdIconSampleActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Each slot needs add before open, since open does nothing for a slot without a container.
		HouseAdIconPlugin.add(this, "1");
		HouseAdIconPlugin.add(this, "2");
		HouseAdIconPlugin.add(this, "3");

		// Button
		Button captureButton = (Button)findViewById(R.id.OpenCaptureButton);
		captureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HouseAdIconPlugin.open(HouseAdIconSampleActivity.this, "YOUR_APP_ID", Gravity.LEFT | Gravity.BOTTOM,"1");
				HouseAdIconPlugin.open(HouseAdIconSampleActivity.this, "YOUR_APP_ID", Gravity.LEFT | Gravity.BOTTOM, "2");
				HouseAdIconPlugin.open(HouseAdIconSampleActivity.this, "YOUR_APP_ID", Gravity.LEFT | Gravity.BOTTOM,"3");
				
			}
		});

		// Button
		Button closeCaptureButton = (Button)findViewById(R.id.CloseCaptureButton);
		closeCaptureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HouseAdIconPlugin.close(HouseAdIconSampleActivity.this);
			}
		});

		// Button
		Button quitButton = (Button)findViewById(R.id.QuitButton);
		quitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			// Returning true consumes the Back key's down event, so it is only logged and not
			// passed on to the default handling.
			case KeyEvent.KEYCODE_BACK:
				Log.d("dispatchKeyEvent ", " ");
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
