package com.obvirio.marketbillingplugin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import com.obvirio.marketbillingplugin.BillingService.RequestPurchase;
import com.obvirio.marketbillingplugin.BillingService.RestoreTransactions;
import com.obvirio.marketbillingplugin.Consts.PurchaseState;
import com.obvirio.marketbillingplugin.Consts.ResponseCode;

/**
 * Receives the billing callbacks of Android Market on the UI thread of its activity.
 * Register it with {@link ResponseHandler#register(PurchaseObserver)}.
 */
public abstract class PurchaseObserver {
	private static final String TAG = "PurchaseObserver";
	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	// Called with the answer of checkBillingSupported().
	public abstract void onBillingSupported(boolean supported);

	// Called when the state of a purchase changes (purchased, canceled or refunded).
	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload);

	// Called when Android Market answers a RequestPurchase.
	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	// Called when Android Market answers a RestoreTransactions.
	public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

	// Starts Android Market's buy page from the activity.
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e(TAG, "error starting activity", e);
		}
	}

	// Hands a purchase state change to the UI thread.
	void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId, final int quantity,
			final long purchaseTime, final String developerPayload) {
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}
}
