// Stand-in for Android Market's billing service, version 1 (a billing service that cannot be had
// here). It answers requests and sends the broadcasts that Android Market sends. It answers
// unpaid: its buy page ends canceled, unless a test's own call to willPay has said that the user
// pays for that item at the next buy page. Paid items are restored by RESTORE_TRANSACTIONS.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class MarketBillingService extends Binder implements IMarketBillingService {
	public static final String ACTION_BUY_PAGE = "com.android.vending.billing.BUY_PAGE";
	private static final Set<String> willPay = new HashSet<String>();
	/** notification id -> order; the orders of paid items */
	private static final Map<String, JSONObject> orders = new HashMap<String, JSONObject>();
	private static MarketBillingService running;
	private static long requests;
	private final Context context;

	public MarketBillingService(Context context) {
		this.context = context;
		attachInterface(this, DESCRIPTOR);
		running = this;
	}

	/** A test's own call: the user pays for sku at the next buy page. */
	public static synchronized void willPay(String sku) {
		willPay.add(sku);
	}

	/** The buy page: the user pays (when a test said so) or leaves, and Android Market tells the app. */
	public static synchronized void answer(Intent buyPage) throws Exception {
		String sku = buyPage.getStringExtra("ITEM_ID");
		long requestId = buyPage.getLongExtra("REQUEST_ID", -1);
		if (!willPay.remove(sku)) {
			running.send(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", requestId)
					.putExtra("response_code", 1));
			return;
		}
		String notificationId = "n" + (orders.size() + 1);
		orders.put(notificationId, new JSONObject().put("notificationId", notificationId).put("orderId",
				"order" + (orders.size() + 1)).put("productId", sku).put("purchaseState", 0).put("purchaseTime",
				System.currentTimeMillis()).put("developerPayload", buyPage.getStringExtra("DEVELOPER_PAYLOAD")));
		running.send(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", requestId)
				.putExtra("response_code", 0));
		running.send(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", notificationId));
	}

	private void send(final Intent intent) {
		intent.setPackage(context.getPackageName());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				context.sendBroadcast(intent);
			}
		});
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		long requestId = ++requests;
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", 0);
		response.putLong("REQUEST_ID", requestId);
		try {
			if ("REQUEST_PURCHASE".equals(method)) {
				Intent buyPage = new Intent(ACTION_BUY_PAGE).setPackage("com.android.vending")
						.putExtra("ITEM_ID", request.getString("ITEM_ID")).putExtra("REQUEST_ID", requestId)
						.putExtra("DEVELOPER_PAYLOAD", request.getString("DEVELOPER_PAYLOAD"));
				response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(context, (int) requestId, buyPage,
						PendingIntent.FLAG_IMMUTABLE));
			} else if ("GET_PURCHASE_INFORMATION".equals(method) || "RESTORE_TRANSACTIONS".equals(method)) {
				List<JSONObject> answer = new ArrayList<JSONObject>();
				if ("RESTORE_TRANSACTIONS".equals(method)) {
					answer.addAll(orders.values());
					send(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", requestId)
							.putExtra("response_code", 0));
				} else {
					for (String id : request.getStringArray("NOTIFY_IDS")) {
						answer.add(orders.get(id));
					}
				}
				String data = new JSONObject().put("nonce", request.getLong("NONCE"))
						.put("orders", new JSONArray(answer)).toString();
				send(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
						.putExtra("inapp_signed_data", data).putExtra("inapp_signature", ""));
			}
		} catch (Exception e) {
			response.putInt("RESPONSE_CODE", 6);
		}
		return response;
	}
}
