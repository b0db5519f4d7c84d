/*
 * Sample screen that inflates its layout, attaches the capture overlay in onCreate, and wires
 * three buttons: one opens the image at the bottom-right for a fixed app id, one hides it, and one
 * finishes the activity.
 */
package com.obvirio.captureplugin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

/**
 * キャプチャプラグインのサンプル画面
 */
public class CaptureSampleActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// add must run before any open or close, since those act only on an overlay that already
		// exists; calling it after setContentView places the overlay over the inflated layout.
		CapturePlugin.add(this);
		
        // ボタンにリスナーをセットする
        Button openCaptureButton = (Button) findViewById(R.id.OpenCaptureButton);
        openCaptureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	CapturePlugin.open(CaptureSampleActivity.this, "YOUR_APID", Gravity.BOTTOM|Gravity.RIGHT);
            }
        });
		
        Button closeCaptureButton = (Button) findViewById(R.id.CloseCaptureButton);
        closeCaptureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	CapturePlugin.close(CaptureSampleActivity.this);
            }
        });
		
        Button quitButton = (Button) findViewById(R.id.QuitButton);
        quitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	CaptureSampleActivity.this.finish();
            }
        });
        
        if (BuildConfig.DEBUG) Log.d("CapturePluginView draw ", "");
	}
	
	public void onDestroy() {
		super.onDestroy();
	}
}
