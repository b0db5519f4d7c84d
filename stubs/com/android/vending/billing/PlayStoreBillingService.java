// Stand-in for the Play Store's in-app billing v3 service (a billing service that cannot be had
// here). It answers unpaid: its purchase screen ends canceled, unless a test's own call to
// willPay has said that the user pays for that item at the next screen, with the test's key
// signing the purchase. Paid items are owned until consumed.
package com.android.vending.billing;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

public class PlayStoreBillingService extends Binder implements IInAppBillingService {
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	private static final Map<String, PrivateKey> willPay = new HashMap<String, PrivateKey>();
	/** sku -> {purchase data, signature} */
	private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private static int orders;
	private final Context context;

	public PlayStoreBillingService(Context context) {
		this.context = context;
		attachInterface(this, DESCRIPTOR);
	}

	/** A test's own call: the user pays for sku at the next purchase screen, signed with key. */
	public static synchronized void willPay(String sku, PrivateKey key) {
		willPay.put(sku, key);
	}

	/** What the purchase screen returns: the paid purchase, or null when the user did not pay. */
	public static synchronized Intent answer(Intent screen) throws Exception {
		String sku = screen.getStringExtra("sku");
		PrivateKey key = willPay.remove(sku);
		if (key == null) {
			return null;
		}
		String data = new JSONObject().put("orderId", "GPA." + (++orders)).put("packageName",
				screen.getStringExtra("packageName")).put("productId", sku).put("purchaseTime",
				System.currentTimeMillis()).put("purchaseState", 0).put("developerPayload",
				screen.getStringExtra("payload")).put("purchaseToken", "token." + orders + "." + sku).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key);
		signer.update(data.getBytes("UTF-8"));
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		owned.put(sku, new String[] { data, signature });
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	/** The result code that the purchase screen ends with. */
	public static int resultCode(Intent answer) {
		return answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle bundle = new Bundle();
		if (owned.containsKey(sku)) {
			bundle.putInt("RESPONSE_CODE", 7);
			return bundle;
		}
		Intent screen = new Intent(ACTION_PURCHASE).setPackage("com.android.vending").putExtra("sku", sku)
				.putExtra("packageName", packageName).putExtra("payload", developerPayload);
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
		ArrayList<String> skus = new ArrayList<String>(owned.keySet());
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] purchase : owned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 0);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
			if (purchase.getValue()[0].contains("\"purchaseToken\":\"" + purchaseToken + "\"")) {
				owned.remove(purchase.getKey());
				return 0;
			}
		}
		return 8;
	}
}
