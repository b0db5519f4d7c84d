/*
 * Minimal host activity that hides the title bar, then asks InterstitialPlugin to create and
 * preload the "title" scene's ad without ever opening it.
 */
package com.obvirio.interstitialplugin;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class InterstitialSampleActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        //タイトルバー無し
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        //広告を追加
        InterstitialPlugin.add( this, "YOUR_AD_UNIT_ID", "title" );
    }
    
    public void onDestroy()
    {
        super.onDestroy();
    }
}
