package com.obvirio.marketbillingplugin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.obvirio.marketbillingplugin.Consts.PurchaseState;
import com.obvirio.marketbillingplugin.Consts.ResponseCode;

/**
 * Sends in-app billing requests to Android Market's billing service and handles the broadcasts
 * that Android Market answers with (response codes, notifications, purchase state changes).
 * A purchase state change is accepted only with a nonce that this app sent.
 */
public class BillingService implements ServiceConnection {
	private static final String TAG = "BillingService";
	private static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	private static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	private static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final HashSet<Long> sKnownNonces = new HashSet<Long>();
	private static final HashMap<Long, BillingRequest> sSentRequests = new HashMap<Long, BillingRequest>();

	private IMarketBillingService mService;
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	private Context mContext;
	private boolean mBound;

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_RESPONSE_CODE.equals(action)) {
				BillingRequest request = sSentRequests.remove(intent.getLongExtra("request_id", -1));
				if (request != null) {
					request.responseCodeReceived(ResponseCode.valueOf(intent.getIntExtra("response_code", -1)));
				}
			} else if (ACTION_NOTIFY.equals(action)) {
				new GetPurchaseInformation(new String[] { intent.getStringExtra("notification_id") }).runRequest();
			} else if (ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
				purchaseStateChanged(intent.getStringExtra("inapp_signed_data"));
			}
		}
	};

	/** A request to Android Market, run once the service is bound. */
	abstract class BillingRequest {
		protected long mRequestId;

		boolean runRequest() {
			if (mService != null) {
				return runIfConnected();
			}
			if (bindToMarketBillingService()) {
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}

		boolean runIfConnected() {
			try {
				mRequestId = run();
				if (mRequestId >= 0) {
					sSentRequests.put(mRequestId, this);
				}
				return true;
			} catch (RemoteException e) {
				Log.w(TAG, "remote billing service crashed");
				mService = null;
				return false;
			}
		}

		protected Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", method);
			request.putInt("API_VERSION", 1);
			request.putString("PACKAGE_NAME", mContext.getPackageName());
			return request;
		}

		protected abstract long run() throws RemoteException;

		protected void responseCodeReceived(ResponseCode responseCode) {
		}
	}

	class CheckBillingSupported extends BillingRequest {
		@Override
		protected long run() throws RemoteException {
			Bundle response = mService.sendBillingRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
			int responseCode = response.getInt("RESPONSE_CODE");
			ResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK.ordinal());
			return -1;
		}
	}

	/** A purchase of one item. */
	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String itemId, String developerPayload) {
			mProductId = itemId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString("ITEM_ID", mProductId);
			if (mDeveloperPayload != null) {
				request.putString("DEVELOPER_PAYLOAD", mDeveloperPayload);
			}
			Bundle response = mService.sendBillingRequest(request);
			PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
			if (pendingIntent == null) {
				Log.e(TAG, "Error with requestPurchase");
				return -1;
			}
			ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
			return response.getLong("REQUEST_ID", -1);
		}

		@Override
		protected void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	/** Asks Android Market for the purchases of this user, as purchase state changes. */
	public class RestoreTransactions extends BillingRequest {
		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
			request.putLong("NONCE", generateNonce());
			return mService.sendBillingRequest(request).getLong("REQUEST_ID", -1);
		}

		@Override
		protected void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	class GetPurchaseInformation extends BillingRequest {
		private final String[] mNotifyIds;

		GetPurchaseInformation(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong("NONCE", generateNonce());
			request.putStringArray("NOTIFY_IDS", mNotifyIds);
			return mService.sendBillingRequest(request).getLong("REQUEST_ID", -1);
		}
	}

	class ConfirmNotifications extends BillingRequest {
		private final String[] mNotifyIds;

		ConfirmNotifications(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		@Override
		protected long run() throws RemoteException {
			Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray("NOTIFY_IDS", mNotifyIds);
			return mService.sendBillingRequest(request).getLong("REQUEST_ID", -1);
		}
	}

	private static long generateNonce() {
		long nonce = RANDOM.nextLong();
		sKnownNonces.add(nonce);
		return nonce;
	}

	public void setContext(Context context) {
		mContext = context;
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_RESPONSE_CODE);
		filter.addAction(ACTION_NOTIFY);
		filter.addAction(ACTION_PURCHASE_STATE_CHANGED);
		context.registerReceiver(mReceiver, filter);
	}

	private boolean bindToMarketBillingService() {
		Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
		intent.setPackage("com.android.vending");
		if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
			Log.e(TAG, "Could not bind to service.");
			return false;
		}
		mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
		return mBound;
	}

	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().runRequest();
	}

	public void unbind() {
		try {
			mContext.unregisterReceiver(mReceiver);
			if (mBound) {
				mContext.unbindService(this);
			}
		} catch (IllegalArgumentException e) {
			// already unbound
		}
		mBound = false;
	}

	// Verifies the nonce of Android Market's answer and hands each order to the ResponseHandler.
	private void purchaseStateChanged(String signedData) {
		ArrayList<String> notifyIds = new ArrayList<String>();
		try {
			JSONObject json = new JSONObject(signedData);
			if (!sKnownNonces.remove(json.optLong("nonce"))) {
				Log.w(TAG, "Nonce not found: " + json.optLong("nonce"));
				return;
			}
			JSONArray orders = json.optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				if (order.has("notificationId")) {
					notifyIds.add(order.getString("notificationId"));
				}
				ResponseHandler.purchaseResponse(PurchaseState.valueOf(order.getInt("purchaseState")),
						order.getString("productId"), order.getLong("purchaseTime"), order.optString("developerPayload", null));
			}
		} catch (JSONException e) {
			Log.e(TAG, "JSON exception: ", e);
			return;
		}
		if (!notifyIds.isEmpty()) {
			new ConfirmNotifications(notifyIds.toArray(new String[notifyIds.size()])).runRequest();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		while (!mPendingRequests.isEmpty()) {
			mPendingRequests.removeFirst().runIfConnected();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}
}
