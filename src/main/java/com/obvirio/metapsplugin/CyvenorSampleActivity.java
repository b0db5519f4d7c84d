/*
 * Full-screen activity with no title bar that starts both ad libraries through CyvenorPlugin.add
 * once its layout is set. It then wires two buttons from R.layout.main: one opens the Exchanger
 * finish screen and the other the MidaRex icon overlay.
 */
package com.obvirio.metapsplugin;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class CyvenorSampleActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        //タイトルバー無し
        requestWindowFeature(Window.FEATURE_NO_TITLE);
       	
        //全画面
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Comes after requestWindowFeature because Android throws if a window feature is requested
        // once content is set, and the findViewById calls below need this layout in place.
        setContentView(R.layout.main);
        
        //広告を追加
        CyvenorPlugin.add( this, "" );
        
        //広告を出す
        Button openTopBannerButton = (Button) findViewById(R.id.OpenRectangleButton);
        openTopBannerButton.setOnClickListener(new View.OnClickListener() {
        	 public void onClick(View view) {
        		 // 広告を出す
        		 CyvenorPlugin.open(CyvenorSampleActivity.this, "exchanger");
        	 }
     	});
    
        //広告を出す
         Button openBottomBannerButton = (Button) findViewById(R.id.OpenBannerButton);
         // Each tap builds a new MidaRex overlay through open, with the icon size recomputed each
         // time.
         openBottomBannerButton.setOnClickListener(new View.OnClickListener() {
         	 public void onClick(View view) {
         		//広告を出す
         		 CyvenorPlugin.open(CyvenorSampleActivity.this, "midarex");
         	 }
         });

    }
    
    public void onDestroy()
    {
        super.onDestroy();
    }
}
