/*
 * Starts two ad libraries, Exchanger and MidaRex, and shows or hides their screens by scene name,
 * all on the activity's UI thread. add runs first: it starts Exchanger with fixed code,
 * orientation and test settings, then starts MidaRex with an icon size chosen from screen density.
 * open shows Exchanger's finish screen for "exchanger" or a MidaRex icon overlay for "midarex",
 * and close removes that overlay. MIDAREX_ICON_SIZE is shared static state that add and open both
 * recompute from the current density.
 */
package com.obvirio.metapsplugin;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;

import com.midarex.MidaRex;
import com.cyvenor.Exchanger;

public class CyvenorPlugin
{
	private static final String EXCHANGER_APPLICATION_CODE = "YOUR_EXCHANGER_APPLICATION_CODE";
	private static final String MIDAREX_APPLICATION_CODE = "YOUR_MIDAREX_APPLICATION_CODE";
	
	private static final int EXCHANGER_ORIENTATION = 3; 
	
	// 公開するときはfalseにしましょう
	
	private static final boolean EXCHANGER_TEST_MODE = false;
	private static final boolean MIDAREX_TEST_MODE = false;

	/**
	 * Starts at 60 and is rewritten before each use, so this initial value only matters if it is
	 * read before add runs.
	 */
	private static int MIDAREX_ICON_SIZE = 60;

    /**
     * sceneName is not read; one add call sets up both libraries.
     */
    public static void add( final Activity activity , final String sceneName )
    {
    	activity.runOnUiThread( new Runnable() {
    		
    		public void run()
    		{
    			Exchanger.start(activity, EXCHANGER_APPLICATION_CODE,
    					EXCHANGER_ORIENTATION, EXCHANGER_TEST_MODE);
    			
	            DisplayMetrics displayMetrics = new DisplayMetrics();    
	            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);    
	            // The density tiers reduce to two sizes: 60 at or below DENSITY_HIGH (240 dpi) and
	            // 70 above it. For example, 320 dpi falls in the xhdpi branch and gets 70.
	            int displaydpi = displayMetrics.densityDpi;
	            if( displaydpi <= DisplayMetrics.DENSITY_MEDIUM )  				// ldpi, mdpi
	            {
	            	MIDAREX_ICON_SIZE = 60;
				}
	            else if  (DisplayMetrics.DENSITY_MEDIUM < displaydpi && displaydpi <= DisplayMetrics.DENSITY_HIGH)	// hdpi
	            {
	            	MIDAREX_ICON_SIZE = 60;
	            }
	            else if  (DisplayMetrics.DENSITY_HIGH < displaydpi && displaydpi <= DisplayMetrics.DENSITY_XHIGH)	// xhdpi
	            {
	            	MIDAREX_ICON_SIZE = 70;
	            }
	            else if  (DisplayMetrics.DENSITY_XHIGH < displaydpi && displaydpi <= DisplayMetrics.DENSITY_XXHIGH)	// xxhdpi
	            {
	            	MIDAREX_ICON_SIZE = 70;
	            }
	            else if  (DisplayMetrics.DENSITY_XXHIGH < displaydpi ) 						// xxxhdpi or over
	            {
	            	MIDAREX_ICON_SIZE = 70;
	            }
	            else {
	            	MIDAREX_ICON_SIZE = 60;
	            }
	            
	            Log.d("MIDAREX_ICON_SIZE = ", String.valueOf(MIDAREX_ICON_SIZE));

				new MidaRex.Starter(activity, MIDAREX_APPLICATION_CODE)
				    .setIconSize(MIDAREX_ICON_SIZE)
				    .setTestMode(MIDAREX_TEST_MODE)
				    .setIconPosition(Gravity.BOTTOM | Gravity.LEFT)	// 左下
				    .start();
	        }
		});
    }

	/**
	 * Scene names other than "exchanger" and "midarex" do nothing.
	 */
	public static void open( final Activity activity, final String sceneName )
    {
		Log.d("FluctPlugin open", " ");
        activity.runOnUiThread(new Runnable() { 
        	public void run() 
        	{
				if(sceneName.equals("exchanger")){
					Exchanger.showFinishScreen(activity, null, false);
				} 
				else if(sceneName.equals("midarex")){
					
		            // Uses the same density rule as add, worked out again on every open, so the
		            // overlay matches the current display.
		            DisplayMetrics displayMetrics = new DisplayMetrics();    
		            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);    
		            int displaydpi = displayMetrics.densityDpi;
		            if( displaydpi <= DisplayMetrics.DENSITY_MEDIUM )  				// ldpi, mdpi
		            {
		            	MIDAREX_ICON_SIZE = 60;
					}
		            else if  (DisplayMetrics.DENSITY_MEDIUM < displaydpi && displaydpi <= DisplayMetrics.DENSITY_HIGH)	// hdpi
		            {
		            	MIDAREX_ICON_SIZE = 60;
		            }
		            else if  (DisplayMetrics.DENSITY_HIGH < displaydpi && displaydpi <= DisplayMetrics.DENSITY_XHIGH)	// xhdpi
		            {
		            	MIDAREX_ICON_SIZE = 70;
		            }
		            else if  (DisplayMetrics.DENSITY_XHIGH < displaydpi && displaydpi <= DisplayMetrics.DENSITY_XXHIGH)	// xxhdpi
		            {
		            	MIDAREX_ICON_SIZE = 70;
		            }
		            else if  (DisplayMetrics.DENSITY_XXHIGH < displaydpi ) 						// xxxhdpi or over
		            {
		            	MIDAREX_ICON_SIZE = 70;
		            }
		            else {
		            	MIDAREX_ICON_SIZE = 60;
		            }
					
					new MidaRex.Icon(activity)
					.setIconSize(MIDAREX_ICON_SIZE)
					.setIconPosition(Gravity.BOTTOM | Gravity.LEFT)	// 左下
					.setIconNumber(3) 				// アイコン数
				    .setIconOrientation(0)
					.showOverlay();
				}
			}
		});
    }

	/**
	 * Only the "midarex" scene removes anything; any other name, "exchanger" included, leaves the
	 * screen as it is.
	 */
	public static void close( final Activity activity, final String sceneName )
	{
		activity.runOnUiThread(new Runnable() { 
        	public void run() 
        	{ 
        		if(sceneName.equals("exchanger")){
        			
        		}
        		else if(sceneName.equals("midarex")){
					MidaRex.Icon.dismissOverlay();   
					} 
        	}
		});
	}

}
