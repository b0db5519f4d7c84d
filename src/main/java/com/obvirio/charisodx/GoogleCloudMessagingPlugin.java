/*
 * Static entry points that let a caller holding an Activity register or unregister the device with
 * Google Cloud Messaging and ask whether it is registered. register and unregister first run
 * GCMRegistrar's device and manifest checks; any exception they throw is logged and the call
 * returns without changing registration. The resulting registration id arrives later through
 * GCMIntentService's callbacks, not from these methods.
 */
package com.obvirio.charisodx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

public class GoogleCloudMessagingPlugin {

	public static void register(final Activity activity, final String dialogTitle, final String dialogMessage) {		
		try {
			GCMRegistrar.checkDevice(activity);
			GCMRegistrar.checkManifest(activity);
			String reg = GCMRegistrar.getRegistrationId(activity);
			if (reg.equals("")) {
				// A consent dialog is shown only when both title and message are non-empty;
				// otherwise registration starts at once.
				if (dialogTitle != null && dialogTitle.length() > 0 && dialogMessage != null && dialogMessage.length() > 0) {
					// The dialog is built on the UI thread because register may be called from
					// another thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setTitle(dialogTitle);
							builder.setMessage(dialogMessage);
							builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									GCMRegistrar.register(activity, GCMIntentService.projectId_);
								}
							});
							// Declining does nothing, so no id is stored and a later register call
							// asks again.
							builder.setNegativeButton("許可しない", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							builder.setCancelable(true);
							builder.create().show();
						}
					});					
				} else {
					GCMRegistrar.register(activity, GCMIntentService.projectId_);
				}
			}
		} catch (Exception e) {
			Log.e("GoogleCloudMessagingPlugin", "register() - "+e.toString());
		}
	}
	
	public static void unregister(final Activity activity) {		
		try {
			GCMRegistrar.checkDevice(activity);
			GCMRegistrar.checkManifest(activity);
			String reg = GCMRegistrar.getRegistrationId(activity);
			// Unregistering is requested only when an id is stored, so calling this twice is
			// harmless.
			if (reg.equals("") == false) {
				GCMRegistrar.unregister(activity);
			}
		} catch (Exception e) {
			Log.e("GoogleCloudMessagingPlugin", "unregister() - "+e.toString());
		}
	}
	
	public static boolean isRegistered(final Activity activity) {		
		String reg = GCMRegistrar.getRegistrationId(activity);
		return reg.equals("") == false;
	}
}
