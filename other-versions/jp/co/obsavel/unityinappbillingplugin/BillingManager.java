package jp.co.obsavel.unityinappbillingplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashSet;
import java.util.Iterator;

import jp.co.obsavel.unityinappbillingplugin.util.IabHelper;
import jp.co.obsavel.unityinappbillingplugin.util.IabResult;
import jp.co.obsavel.unityinappbillingplugin.util.Inventory;
import jp.co.obsavel.unityinappbillingplugin.util.Purchase;

/**
 * 課金処理のマネージャクラス
 */
public class BillingManager {
	
	private static final String TAG = BillingManager.class.getSimpleName();
	
	private static final String RESULT_PURCHASE_SUCCESS = "PurchaseSuccess";
	private static final String RESULT_PURCHASE_ERROR = "PurchaseError";
	private static final String RESULT_CONSUME_SUCCESS = "ConsumeSuccess";
	private static final String RESULT_CONSUME_ERROR = "ConsumeError";
	private static final String RESULT_CONSUME_LOST = "ConsumeLost";
	private static final String RESULT_QUERY_SUCCESS = "QuerySuccess";
	private static final String RESULT_QUERY_ERROR = "QueryError";

	// In-app Billing plugin
	private IabHelper mHelper;

	// ライブラリ利用可能判断変数
	public boolean mIsIAB3Supported = false; 

	private HashSet<String> mNonConsumableIdSet = new HashSet<String>();
	private HashSet<String> mPurchasedNonconsumableSet = new HashSet<String>();

	/**
	 *  コンストラクタ
	 * @param activity
	 * @param publicKey  Application Key
	 */
	public BillingManager(Activity activity, String publicKey ){
		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(activity, publicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(BuildConfig.DEBUG);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		if (BuildConfig.DEBUG) { Log.d(TAG, "Starting setup."); }
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (BuildConfig.DEBUG) { Log.d(TAG, "Setup finished."); }

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					if (BuildConfig.DEBUG) {Log.d(TAG, "Problem setting up in-app billing: " + result);}
					return;
				}
				
				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) return;

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				if (BuildConfig.DEBUG) { Log.d(TAG, "Setup successful. Querying inventory."); }
				mHelper.queryInventoryAsync(mGotInventoryListener);

				// Set only after setup succeeds, and after the first inventory query has been
				// started; it stays false on failure or if disposed during setup.
				mIsIAB3Supported = true;
			}
		});
		if (BuildConfig.DEBUG) { Log.d(TAG, "Billing service started"); }

	}

	/**
	 *  コンストラクタ
	 * @param activity
	 * @param publicKey  Application Key
	 * @param consumableIdList 課金アイテム（消費型）のSKU一覧
	 * @param nonconsumableIdList 課金アイテム（非消費型）のSKU一覧
	 */
	public BillingManager(Activity activity, String publicKey, String consumableIdList, String nonconsumableIdList){

		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(activity, publicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(BuildConfig.DEBUG);

		// Each comma-separated id is persisted through addConsumableProductId, so the consumable
		// list outlives this instance and duplicates are stored once; the non-consumable set is
		// held in memory only.
		String[] csume = consumableIdList.split(",");
		for(int i=0;i<csume.length;i++){
			if(null != csume[i])addConsumableProductId(csume[i]);
		}
		String[] nocsume = nonconsumableIdList.split(",");
		for(int i=0;i<nocsume.length;i++){
			if(null != nocsume[i]) mNonConsumableIdSet.add(nocsume[i]);
		}

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		if (BuildConfig.DEBUG) { Log.d(TAG, "Starting setup."); }
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (BuildConfig.DEBUG) { Log.d(TAG, "Setup finished."); }

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					if (BuildConfig.DEBUG) {Log.d(TAG, "Problem setting up in-app billing: " + result);}
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) return;

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				if (BuildConfig.DEBUG) { Log.d(TAG, "Setup successful. Querying inventory."); }
				mHelper.queryInventoryAsync(mGotInventoryListener);

				mIsIAB3Supported = true;
			}
		});
		if (BuildConfig.DEBUG) { Log.d(TAG, "Billing service started"); }

	}

	/**
	 * 商品を購入する(消費型)
	 * @param productId
	 * @param requestCode
	 * @param payload
	 */
	public void buyConsumProduct(final String productId, final int requestCode, final String payload){
		// 課金IDをストアする
		this.uiThreadAction(new Runnable() {
			@Override
			public void run() {
				// The id is stored before the flow starts so that both the purchase listener and
				// later inventory queries treat this SKU as consumable and consume it.
				addConsumableProductId(productId);
				mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, productId, requestCode, 
						mPurchaseFinishedListener, payload);
			}
		});
	}

	/**
	 * 商品を購入する(非消費型)
	 * @param productId
	 * @param requestCode
	 * @param payload
	 */
	public void buyNonconsumProduct(final String productId, final int requestCode, final String payload){
		this.uiThreadAction(new Runnable() {
			@Override
			public void run() {
				mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, productId, requestCode,
						mPurchaseFinishedListener, payload);
			}
		});
	}
	
	/**
	 * ユーザの商品を復元する
	 */
	public void restore(){
		if (mHelper == null) return;
		mHelper.queryInventoryAsync(mGotInventoryListener);
	}

	/**
	 * 課金アイテムのリスナー
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener 
	= new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (BuildConfig.DEBUG) { Log.d(TAG, "Query inventory finished."); }

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				if (BuildConfig.DEBUG) { Log.e(TAG, "Failed to query inventory: " + result); }
				BillingPlugin.sendUnity(RESULT_QUERY_ERROR, "Failed to query inventory: " + result);
				return;
			}

			if (BuildConfig.DEBUG) { Log.d(TAG, "Query inventory was successful."); }

			// At most one owned consumable is consumed per query because of the break; any others
			// are picked up by a later query. A SKU that is not owned but still matches the
			// stacked consume request had its consume started without a recorded success, so
			// ConsumeLost is sent and the stack is cleared.
			String[] skues = getConsumableProductIds();
			for(int i=0;i<skues.length;i++){
				Purchase purchase = inventory.getPurchase(skues[i]);
				if (null != purchase && verifyDeveloperPayload(purchase)) {
					consumeItem(purchase);
					break;
				} else {
					if (isStackConsumeRequestFlag() && getStackedConsumeRequestId().equals(skues[i])) {
						// 保存しているProductIDがあれば通知をする
						String poststr = "";
						String separater = "??";

						// Same field layout as the success payload
						// (json??sku??orderId??time??signature) with only the sku filled: "??" +
						// sku + "??????", giving ["", sku, "", "", ""].
						poststr = separater + skues[i] + separater
								+ separater + separater;
						BillingPlugin.sendUnity(RESULT_CONSUME_LOST, poststr);

						clearConsumeRequestFlag();
					}
				}

			}

			// Comma-joined owned non-consumables, e.g. "a,b"; an empty string when none are owned.
			// QuerySuccess is sent even while a consume from the loop above is still pending.
			String nonskues = "";
			Iterator<String> it = mNonConsumableIdSet.iterator();
			while(it.hasNext()){
				String sku = it.next();
				Purchase purchase = inventory.getPurchase(sku);
				if (null != purchase && verifyDeveloperPayload(purchase)) {
					mPurchasedNonconsumableSet.add(sku);
					nonskues = nonskues + (nonskues.length()==0 ? "" : ",") + sku;
				}
			}

			BillingPlugin.sendUnity(RESULT_QUERY_SUCCESS, nonskues);
		}
	};

	/**
	 * Returns true for every purchase, so the inventory and purchase listeners accept any
	 * purchase; the payload is read and discarded.
	 */
	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();

		// Please override
		return true;
	}


	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener 
	= new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (BuildConfig.DEBUG) { Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase); }

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) {
				BillingPlugin.sendUnity(RESULT_PURCHASE_ERROR, "Already diposed manager");
				return;
			}

			if (result.isFailure()) {
				if (BuildConfig.DEBUG) { Log.d(TAG, "Error purchasing: " + result); }
				BillingPlugin.sendUnity(RESULT_PURCHASE_ERROR, "Error purchasing: " + result);
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				if (BuildConfig.DEBUG) { Log.d(TAG, "Error purchasing. Authenticity verification failed."); }
				BillingPlugin.sendUnity(RESULT_PURCHASE_ERROR, "Error purchasing. Authenticity verification failed.");
				return;
			}
			if (BuildConfig.DEBUG) { Log.d(TAG, "Purchase successful."); }

			/// ここで商品配布の処理をユニティ側に対して通知
			String poststr = "";
			String separater = "??";

			// Fields joined with "??": json??sku??orderId??purchaseTime??signature; sendUnity then
			// prefixes "PurchaseSuccess<#>".
			poststr = purchase.getOriginalJson() + separater
					+ purchase.getSku() + separater
					+ purchase.getOrderId() + separater
					+ purchase.getPurchaseTime() + separater
					+ purchase.getSignature();
			BillingPlugin.sendUnity(RESULT_PURCHASE_SUCCESS, poststr);
			// Consumables are consumed right after PurchaseSuccess, so Unity later also receives
			// ConsumeSuccess or ConsumeError for the same purchase.
			if(isContainsConsumableProductId(purchase.getSku())){
				consumeItem(purchase);
			}
		}
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (BuildConfig.DEBUG) { Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result); }

			if (mHelper == null) {
				BillingPlugin.sendUnity(RESULT_CONSUME_ERROR, "Already diposed manager");
				return;
			}

			if (result.isSuccess()) {
				if (BuildConfig.DEBUG) { Log.d(TAG, "Consumption successful. Provisioning."); }

				/// ここで商品配布の処理をユニティ側に対して通知
				String poststr = "";
				String separater = "??";
				poststr = purchase.getOriginalJson() + separater
						+ purchase.getSku() + separater
						+ purchase.getOrderId() + separater
						+ purchase.getPurchaseTime() + separater
						+ purchase.getSignature();
				BillingPlugin.sendUnity(RESULT_CONSUME_SUCCESS, poststr);

				// Clearing the stack here stops the next inventory query from reporting this SKU
				// as ConsumeLost.
				popConsumeRequestFlag();
			}
			else {
				if (BuildConfig.DEBUG) {Log.e(TAG, "Error while consuming: " + result);}
				// Same text as RESULT_CONSUME_ERROR.
				BillingPlugin.sendUnity("ConsumeError", "Error while consuming: " + result);

				// The consume is retried at once while the SKU is in the stored consumable list;
				// every failed attempt sends another ConsumeError.
				if(isContainsConsumableProductId(purchase.getSku())){
					consumeItem(purchase);
				}
			}
			if (BuildConfig.DEBUG) { Log.d(TAG, "End consumption flow."); }
		}
	};

	/**
	 *  終了処理
	 */
	public void dispose(){
		// Destroy
		if (BuildConfig.DEBUG) { Log.d(TAG, "Destroying helper."); }
		if (mHelper != null) {
			mHelper.dispose();
			// Once null, pending listeners return early, restore does nothing and activityResult
			// returns false.
			mHelper = null;
		}
	}
	
	/**
	 * アクティビティからの受信
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @return true=受信された|false=受信されていない
	 */
	public boolean activityResult(int requestCode, int resultCode, Intent data){
		// Pass on the activity result to the helper for handling
		boolean handled = false;
		if (mHelper != null) {
			// Purchase results reach mPurchaseFinishedListener only through this call; false means
			// the request was not handled here.
			handled = mHelper.handleActivityResult(requestCode, resultCode, data);
		}
		return handled;
	}
	
	private void consumeItem(Purchase purchase){
		if (BuildConfig.DEBUG) {Log.d(TAG, "Consume request: " + purchase.getSku() );}
		// The SKU is persisted before the async consume so a query after a restart can detect a
		// consume that never reported success. Only one id is kept; a later consume overwrites it.
		stackConsumeRequestFlag(purchase.getSku());
		mHelper.consumeAsync(purchase, mConsumeFinishedListener);
	}
	
	/**
	 * UIスレッドで
	 * @param runnable
	 */
	private void uiThreadAction(Runnable runnable){
		// Posts to the UI thread of the current Unity activity; the caller returns before the
		// runnable runs.
		UnityPlayer.currentActivity.runOnUiThread(runnable);
	}

	// 消費型アイテムをストアする
	void addConsumableProductId(String productId){
		// Stored as one comma-joined string, e.g. "a" then "b" gives "a,b"; an id already present
		// leaves it unchanged.
		String ids = loadConsumableProductId();
		if(isContainsConsumableProductId(productId)) return;
		String del = (0 == ids.length() ? "" : ",");
		ids += del + productId;
		saveConsumableProductId(ids);
	}

	String[] getConsumableProductIds(){
		String ids = loadConsumableProductId();
		// An empty stored value yields [""], one empty entry, never an empty array.
		return  ids.split(",");
	}

	//　消費アイテムが含まれているか
	boolean isContainsConsumableProductId(String productId){
		String[] skues = getConsumableProductIds();
		for(int i=0;i<skues.length;i++){
			if(null != skues[i] && skues[i].equals(productId)) return true;
		}
		return false;
	}

	// Preference
	void saveConsumableProductId(String productIds){
		// getPreferences is keyed by the activity class, so these values are shared only by the
		// same activity class. commit writes synchronously.
		SharedPreferences sp = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putString("ConsumableIds", productIds);
		spe.commit();
	}
	String loadConsumableProductId(){
		SharedPreferences sp = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE);
		return sp.getString("ConsumableIds", "");
	}
	/**
	 * The flag and the id are always written together; clearConsumeRequestFlag resets both.
	 */
	void stackConsumeRequestFlag(String productId){
		SharedPreferences sp = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putString("ConsumeRequestStackProductId", productId);
		spe.putBoolean("IsConsumeRequestStack", true);
		spe.commit();
	}
	Boolean isStackConsumeRequestFlag(){
		SharedPreferences sp = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE);
		return sp.getBoolean("IsConsumeRequestStack", false);
	}
	String getStackedConsumeRequestId(){
		SharedPreferences sp = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE);
		return sp.getString("ConsumeRequestStackProductId", "");
	}
	void clearConsumeRequestFlag(){
		SharedPreferences sp = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putString("ConsumeRequestStackProductId", "");
		spe.putBoolean("IsConsumeRequestStack", false);
		spe.commit();
	}

	/**
	 * Returns the stacked id and clears it in one step.
	 */
	String popConsumeRequestFlag(){
		String productId = getStackedConsumeRequestId();
		clearConsumeRequestFlag();
		return productId;
	}
}
