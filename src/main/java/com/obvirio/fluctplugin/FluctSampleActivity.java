/*
 * Sample screen that drives FluctPlugin from buttons. It adds the title scene's ad when created,
 * shows that ad from one button, hides all ads from another, and finishes from a third.
 */
package com.obvirio.fluctplugin;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

//-----------------------------------------------------------------------------
public class FluctSampleActivity extends Activity {
	//-------------------------------------------------------------------------
	// Lifecycleメソッド
	//-------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature request below must come before setContentView; Android throws if it
		// comes later.
		super.onCreate(savedInstanceState);
		
		// タイトルバー非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// レイアウトの選択
		setContentView(R.layout.main);
		
		// 広告プラグインの生成
		FluctPlugin.add(this, "title");

		// タイトル用広告を表示
		Button startButton = (Button)findViewById(R.id.OpenRectangleButton);
		// add() has already queued the title layout, so open() on click finds it and fades the ad
		// in.
		startButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FluctPlugin.open(FluctSampleActivity.this, "title");
			}
		});

		// 処理なし
		Button appRaidersButton = (Button)findViewById(R.id.OpenBannerButton);
		// The listeners for this button and the next one do nothing.
		appRaidersButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		// 処理なし
		Button AgdxButton = (Button)findViewById(R.id.OpenCaptureButton);
		AgdxButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		
		// 広告を閉じる
		Button closeButton = (Button)findViewById(R.id.CloseBannerButton);
		closeButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hides every scene's ad without removing it, so the title ad can be opened again.
				FluctPlugin.close(FluctSampleActivity.this);
			}
		});
		
		// アプリケーション終了
		Button quitButton = (Button)findViewById(R.id.QuitButton);
		quitButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// finish() ends the activity, and the ad layouts go with its view hierarchy.
				FluctSampleActivity.this.finish();
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
