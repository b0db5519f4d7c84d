/*
 * Stores a purchase flag per SKU in a named private SharedPreferences file, with a static
 * in-memory map in front of it. It also shows a localized toast when billing is unavailable.
 * isPurchased reads through the map, and setPurchased writes the file and then the map, so later
 * reads skip storage.
 */
package com.obvirio.marketbillingplugin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

public class MarketBillingPlugin
{
	private static final String   TAG = "MarketBillingPluginView";
	private static final int LANGUAGE_ENGLISH = 0;
	private static final int LANGUAGE_JAPANESE = 1;
	private static final int LANGUAGE_CHINESE = 2;


    private static final String[] mToastMessageStrings = {
        "The Market billing service is not available at this time.  You can continue to use this app but you won't be able to make purchases.",
        "ストアが利用できません。アプリを使用することはできますが、アイテムの購入を行うことはできません。",
        "目前无法使用Store之购买服务。您可继续使用此App，但无法购买。"
    };
	
	/**
	 * Keyed by SKU alone, so the same SKU under two preference names shares one cached value.
	 */
	private static HashMap<String, Boolean> preferencesCopy = new HashMap<String, Boolean>();

	public static boolean isPurchased(Context context, String mPreferencesName, String sku ) 
	{
		// A cached value wins, so the file is read at most once per SKU while the process lives.
		if (preferencesCopy.containsKey(sku) == true)
		{
			return preferencesCopy.get(sku).booleanValue();
		}	

		boolean purchased = false;
		try
		{
			SharedPreferences prefs = context.getApplicationContext()
	    		.getSharedPreferences( mPreferencesName, Context.MODE_PRIVATE );
			purchased = prefs.getBoolean(sku, false);
			// Cached only after a successful read; if the read throws, false is returned and the
			// next call tries the file again.
			preferencesCopy.put(sku, purchased);
		}
		catch (Exception e)
		{
			Log.d(TAG, e.toString());
		}
		
		return purchased;
	}

	public static void setPurchased(Context context, String mPreferencesName, String sku, boolean purchased )
	{
		try
		{
			SharedPreferences prefs = context.getApplicationContext()
	    	.getSharedPreferences( mPreferencesName, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit1 = prefs.edit();
			edit1.putBoolean(sku, purchased);
			edit1.commit();
			Log.d(TAG, "preferences: " + context.getApplicationContext().getPackageName() + ": " + mPreferencesName + ": " + sku + " set - " + purchased);
		}
		catch (Exception e)
		{
			Log.d(TAG, e.toString());
		}
		
		// Updated even when the write above threw, so this process then reports the new value
		// while the file keeps the old one.
		preferencesCopy.put(sku, Boolean.valueOf(purchased));
	} 
	
    public static void toastBillingNotSupported( final Activity activity )
    {
    	activity.runOnUiThread( new Runnable() {
    		
    		public void run()
    		{
            	// The equals checks need an exact locale: ja_JP picks Japanese, while plain "ja"
            	// falls back to English; zh_TW picks index 2.
            	int language = LANGUAGE_ENGLISH ;

            	if (Locale.JAPAN.equals(Locale.getDefault()))
            	{
            		language = LANGUAGE_JAPANESE;
            	}
            	else if (Locale.CHINA.equals(Locale.getDefault()) 
                		|| Locale.TAIWAN.equals(Locale.getDefault()))
            	{
            		language = LANGUAGE_CHINESE;
            	}
            	Toast.makeText(activity, mToastMessageStrings[language], Toast.LENGTH_LONG).show();
        	} 
    	});
    }

}
