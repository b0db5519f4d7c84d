/*
 * Turns incoming GCM push messages into local notifications. The short extras c, u, s and p become
 * the bundle keys category, userId, stage and present. Category codes rnk and pre map to ranking
 * and present. The registration id is stored in LocalDB.
 */
package com.calrinex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {
    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    public GCMIntentService(){
        super(new String[]{GCM_SENDER_ID});
    }

    @Override
    protected void onError(Context context, String err) {
        Log.d("Calrinex", "GCMIntentService onError: " + err);
    }
    
    @Override
    protected void onMessage(Context context, Intent intent) {
		Log.d("Calrinex", "GCMIntentService onMessage : " + intent.getExtras().toString());
		
		String ticker = intent.getStringExtra("ticker");
		String message = intent.getStringExtra("message");
		@SuppressWarnings("unused")
		String title = intent.getStringExtra("title");
		String category = intent.getStringExtra("c");
		String userId = intent.getStringExtra("u");
		String stage = intent.getStringExtra("s");
		String present = intent.getStringExtra("p");
		
		Bundle bundle = new Bundle();
		
		// Any other category code leaves the category key out.
		if (category != null) {
			if (category.equals("rnk")) {
				bundle.putString("category", "ranking");
			}
			else if (category.equals("pre")) {
				bundle.putString("category", "present");
			}
		}
		
		if (userId != null) {
			bundle.putString("userId", userId);
		}
		
		if (stage != null) {
			bundle.putString("stage", stage);
		}
		
		if (present != null) {
			// The invitation code maps to a fixed reward name; any other present value is copied
			// as it is.
			if ( present.equals("_invite") ){
				bundle.putString("present", "REWARD_INVITE_INTRODUCER");
			}
			else{
				bundle.putString("present", present);
			}
		}
		
		bundle.putBoolean("notification", true);
		
		NotificationSender.send(context, message, ticker, bundle);
    }

    @Override
    protected void onRegistered(Context context, String regId) {
    	LocalDB db = new LocalDB(context);
    	db.setGCMRegisterId(regId);
    }
    
    @Override
    protected void onUnregistered(Context context, String regId) {
    }
}
