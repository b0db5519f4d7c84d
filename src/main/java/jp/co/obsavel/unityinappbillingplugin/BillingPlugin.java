/*
 * Static bridge between Unity scripts and a single BillingManager. Install records the GameObject
 * and method name that sendUnity targets, then creates the manager; every other entry point
 * returns false or does nothing while sManager is null. Results from the manager come back through
 * sendUnity as one string holding a result code and a message. activityResult hands activity
 * results to the manager and reports whether they were handled.
 */
package jp.co.obsavel.unityinappbillingplugin;

import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class BillingPlugin {

	private static final String RESPONCE_SEPARATER = "<#>";

	private static final String TAG
		= BillingPlugin.class.getSimpleName();

	public static BillingManager sManager = null;

	private static String mGameObject;
	private static String mCallbackName;

	private BillingPlugin()
	{}	

	// Callback to Unity player (gameObject, funcname, message)
	public static void sendUnity(String result, String message) {
		// The receiver gets one string, e.g. "QueryError<#>Failed to query inventory: ..." or
		// "QuerySuccess<#>idA,idB", to split on the separator.
		UnityPlayer.UnitySendMessage(mGameObject, mCallbackName, result + RESPONCE_SEPARATER + message);
	}	

	// Init Billing Manager
    public static boolean Install(String gameObject, String callbackName, String key) {
    	// Only one manager is created; a later Install returns false and keeps the first
    	// GameObject and callback.
    	if(sManager != null) {
    		return false;
    	}

    	Log.d(TAG, "INIT:::" + gameObject + "@" + callbackName);

    	mGameObject = gameObject;
    	mCallbackName = callbackName;
    	sManager = new BillingManager(UnityPlayer.currentActivity, key);
    	
    	return (sManager != null);
    }

	// Init Billing Manager
    public static boolean Install(String gameObject, String callbackName, String key,
    		String consumableIds, String nonConsumableIds) {
    	if(sManager != null) {
    		return false;
    	}

    	Log.d(TAG, "INIT:::" + gameObject + "@" + callbackName);
    	mGameObject = gameObject;
    	mCallbackName = callbackName;
    	sManager = new BillingManager(UnityPlayer.currentActivity, key, consumableIds, nonConsumableIds);
    	
    	return (sManager != null);
    }

	// Start Purchase
    public static boolean BuyItem(String productId, int requestCode) {
    	if(sManager == null) return false;
    	
    	// The flow is chosen by the manager's saved consumable list, with empty extra data.
    	sManager.buyProduct(productId, requestCode, "");
    	
    	return true;	
    }

	// Start Purchase
    public static boolean BuyItem(String productId, int requestCode, boolean isConsume) {
    	if(sManager == null) return false;
    	
    	// The caller picks the flow here, but a successful purchase is still consumed if its SKU
    	// is in the saved consumable list.
    	if(isConsume) {
        	sManager.buyConsumProduct(productId, requestCode, "");
    	}
    	else {
        	sManager.buyNonconsumProduct(productId, requestCode, "");
    	}
    	
    	return true;	
    }

	// Start Restore
    public static void Restore() {
    	if(sManager == null) return;
    	sManager.restore();
    }

	// Dispose of purchase flow
    public static void Dispose() {
        Log.d(TAG, "Try to Destroy");

    	if(sManager == null) return;
        sManager.dispose();
    }

    // Callback on purchase complete
    public static boolean activityResult(int requestCode, int resultCode, Intent data) {
    	boolean result = false;
    	
    	if(sManager != null) {
    		result = sManager.activityResult(requestCode, resultCode, data);
    	}

    	return result;
    }

	// Is Setup done?
    public static boolean IsEnableBilling() {
    	if(sManager == null)	return false;

    	// Set only once asynchronous setup succeeds, so this is false right after Install.
    	return sManager.mIsIAB3Supported;
    }
}
