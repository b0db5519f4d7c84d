/*
 * Tells the GCM library which service handles messages by its fully qualified class name, which
 * must match GCMIntentService.
 */
package com.calrinex;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        Log.d("Calrinex", "call getGCMIntentServiceClassName");
        return "com.calrinex.GCMIntentService";
    }

}
