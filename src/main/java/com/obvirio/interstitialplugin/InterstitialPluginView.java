/*
 * Wraps a Google Ads interstitial so that an ad is preloaded, shown only after it has arrived, and
 * reloaded after it is dismissed. The listener set in the constructor and visibleInterstitialAd
 * share two fields, visible_ and rotation_. Showing an ad records the system auto-rotate setting
 * and switches it on; dismissal or a failed load writes the recorded value back.
 */
package com.obvirio.interstitialplugin;

import android.app.Activity;
import android.provider.Settings;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

public class InterstitialPluginView extends InterstitialAd
{
	private static final String LOG_TAG = "InterstitialPluginView";
	
	private String InterstitialUnitId;
	private Activity activity_ = null;
	
	/**
	 * Set when an ad is received and cleared on dismissal; visibleInterstitialAd shows nothing
	 * while it is false.
	 */
	private boolean visible_ = false;
	private int rotation_;		// the user's auto-rotate setting, put back after the ad

	public InterstitialPluginView( final Activity activity, final String adUnitId, final String sceneName )
	{
		super(activity, adUnitId);
		this.activity_ = activity;		
		// Read with a default of 0, so a missing setting counts as auto-rotate off.
		this.rotation_ = Settings.System.getInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);

		setAdListener(new AdListener() {

		    public void onDismissScreen(Ad ad) 
		    {
                visible_ = false;
                // Every scene except "title" loads its next ad straight away, so a later open can
                // show it; a closed title ad is not reloaded.
                if( ! sceneName.equals( "title" ) ) loadInterstitialAd();
                
                // Writing a system setting can throw, for example without permission to change
                // settings, so the exception is only printed and dismissal carries on.
                try {
                    Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, rotation_);
                } 
                catch (Exception e) {
                    e.printStackTrace();
                }
		    }

		    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) 
		    {
                try {
                    Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, rotation_);
                } 
                catch (Exception e) {
                    e.printStackTrace();
                }
		    }

		    public void onLeaveApplication(Ad ad) 
		    {
		    }

		    public void onPresentScreen(Ad ad) 
		    {
		    }

		    public void onReceiveAd(Ad ad) 
		    {      
                visible_ = true;
		    }
		});
	}
	
    public void loadInterstitialAd()
	{
		AdRequest adRequest = new AdRequest();
		loadAd(adRequest);
	}


    public void visibleInterstitialAd()
    {           
        // Before an ad has arrived, or after one was dismissed, this call does nothing.
        if( visible_ )
        {
            try {
                // If reading or writing the setting throws, the catch still lets show() run, but
                // rotation_ keeps its previous value.
                int rotation = Settings.System.getInt(activity_.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
                System.out.println( "rotation 1 = " + rotation);
                rotation_ = rotation;
                android.provider.Settings.System.putInt(activity_.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);

                rotation = Settings.System.getInt(activity_.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
                System.out.println( "rotation 2 = " + rotation);
            } catch (Exception e) {
                e.printStackTrace();
            }

            show();
        }
    }
}
