package com.obvirio.metapsplugin;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;

import com.midarex.MidaRex;
import com.cyvenor.Exchanger;

public class CyvenorPlugin
{
	private static final String EXCHANGER_APPLICATION_CODE = "YOUR_EXCHANGER_APPLICATION_CODE";
	private static final String DIRECTTOP_APPLICATION_CODE = "YOUR_MIDAREX_APPLICATION_CODE";
	
	private static final int EXCHANGER_ORIENTATION = 3; 
	
	// 公開するときはfalseにしましょう
	
	private static final boolean EXCHANGER_TEST_MODE = false;
	private static final boolean DIRECTTOP_TEST_MODE = false;

	private static int DIRECTTOP_ICON_SIZE = 60;

    public static void add( final Activity activity , final String sceneName )
    {
    	activity.runOnUiThread( new Runnable() {
    		
    		public void run()
    		{
    			Exchanger.start(activity, EXCHANGER_APPLICATION_CODE,
    					EXCHANGER_ORIENTATION, EXCHANGER_TEST_MODE);
    			
	            DisplayMetrics displayMetrics = new DisplayMetrics();    
	            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);    
	            int displaydpi = displayMetrics.densityDpi;
	            if( displaydpi <= 160 )  				// ldpi, mdpi
	            {
	            	DIRECTTOP_ICON_SIZE = 60;
				}
	            else if  (160 < displaydpi && displaydpi <= 240)	// hdpi
	            {
	            	DIRECTTOP_ICON_SIZE = 60;
	            }
	            else if  (240 < displaydpi && displaydpi <= 320)	// xhdpi
	            {
	            	DIRECTTOP_ICON_SIZE = 70;
	            }
	            else if  (320 < displaydpi && displaydpi <= 480)	// xxhdpi
	            {
	            	DIRECTTOP_ICON_SIZE = 70;
	            }
	            else if  (480 < displaydpi ) 						// xxxhdpi or over
	            {
	            	DIRECTTOP_ICON_SIZE = 70;
	            }
	            else {
	            	DIRECTTOP_ICON_SIZE = 60;
	            }
	            
	            Log.d("DIRECTTOP_ICON_SIZE = ", String.valueOf(DIRECTTOP_ICON_SIZE));

				new MidaRex.Starter(activity, DIRECTTOP_APPLICATION_CODE)
				    .setIconSize(DIRECTTOP_ICON_SIZE)
				    .setTestMode(DIRECTTOP_TEST_MODE)
				    .setIconPosition(83)					// 左下 (BOTTOM|LEFT)
				    .start();
	        }
		});
    }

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
					
		            DisplayMetrics displayMetrics = new DisplayMetrics();    
		            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);    
		            int displaydpi = displayMetrics.densityDpi;
		            if( displaydpi <= 160 )  				// ldpi, mdpi
		            {
		            	DIRECTTOP_ICON_SIZE = 60;
					}
		            else if  (160 < displaydpi && displaydpi <= 240)	// hdpi
		            {
		            	DIRECTTOP_ICON_SIZE = 60;
		            }
		            else if  (240 < displaydpi && displaydpi <= 320)	// xhdpi
		            {
		            	DIRECTTOP_ICON_SIZE = 70;
		            }
		            else if  (320 < displaydpi && displaydpi <= 480)	// xxhdpi
		            {
		            	DIRECTTOP_ICON_SIZE = 70;
		            }
		            else if  (480 < displaydpi ) 						// xxxhdpi or over
		            {
		            	DIRECTTOP_ICON_SIZE = 70;
		            }
		            else {
		            	DIRECTTOP_ICON_SIZE = 60;
		            }
					
					new MidaRex.Icon(activity)
					.setIconSize(DIRECTTOP_ICON_SIZE)
					.setIconPosition(83)			// 左下 (BOTTOM|LEFT)
					.setIconNumber(3) 				// アイコン数
				    .setIconOrientation(0)
					.showOverlay();
				}
			}
		});
    }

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
