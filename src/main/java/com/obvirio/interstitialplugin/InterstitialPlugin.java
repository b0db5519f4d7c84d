/*
 * Keeps one interstitial ad holder per scene name ("title", "result" or "quit") in static fields.
 * A host calls add to create and preload a scene's ad, then calls open later to show it. Every
 * call posts its work to the activity's UI thread, so the fields are only written and read there.
 */
package com.obvirio.interstitialplugin;

import android.app.Activity;

public class InterstitialPlugin
{
	private static final int id_ = 1232303212;
    private static InterstitialPluginView viewtitle;
    private static InterstitialPluginView viewresult;
    private static InterstitialPluginView viewquit;
    
    /**
     * Calling add again for a scene replaces that scene's earlier holder, and any other scene name
     * is ignored. A null sceneName throws inside the posted runnable, not in the caller.
     */
    public static void add( final Activity activity, final String adUnitId, final String sceneName )
    {
    	activity.runOnUiThread( new Runnable() {
    		
    		public void run()
    		{
    			if( sceneName.equals("title") )
    			{
    				viewtitle = new InterstitialPluginView( activity, adUnitId,sceneName );
    				viewtitle.loadInterstitialAd();
    			}
    			else if( sceneName.equals("result") )
    			{
    				viewresult = new InterstitialPluginView( activity, adUnitId, sceneName );
    				viewresult.loadInterstitialAd();
    			}
    			else if( sceneName.equals("quit") )
    			{
    				viewquit = new InterstitialPluginView( activity, adUnitId, sceneName );
    				viewquit.loadInterstitialAd();
    			}
        	}
    	});
    }

	/**
	 * Does nothing for a scene that add has not set up yet, because its field is still null;
	 * adUnitId is not read here.
	 */
	public static void open( final Activity activity, final String adUnitId, final String sceneName )
	{
		activity.runOnUiThread( new Runnable() {
    		
    		public void run()
    		{	
    			if( sceneName.equals("title") )
    			{
    				if( viewtitle != null ) viewtitle.visibleInterstitialAd();
    			}
    			else if( sceneName.equals("result") )
    			{
    				if( viewresult != null ) viewresult.visibleInterstitialAd();
    			}
    			else if( sceneName.equals("quit") )
    			{
    				if( viewquit != null ) viewquit.visibleInterstitialAd();
    			}
    		}	
    	});
	}
	
	public static void close( final Activity activity )
	{
		activity.runOnUiThread( new Runnable() {
    		
    		public void run()
    		{
    		}
    	});
	}
	
	public static void update (final Activity activity )
	{
	    activity.runOnUiThread(new Runnable() {
        
        @Override
        public void run()
        {
        
        }
    });
}

}
