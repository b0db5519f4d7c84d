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
 * Wraps IabHelper and reports every outcome to Unity through BillingPlugin.sendUnity. Consumable
 * ids and the pending-consume flag live in the current activity's SharedPreferences, so they
 * persist across restarts. Non-consumable ids are kept in memory only.
 */
public class BillingManager {
	private static final String RESULT_CONSUME_ERROR = "ConsumeError";
	private static final String RESULT_CONSUME_LOST = "ConsumeLost";
	private static final String RESULT_CONSUME_SUCCESS = "ConsumeSuccess";
	private static final String RESULT_PURCHASE_ERROR = "PurchaseError";
	private static final String RESULT_PURCHASE_SUCCESS = "PurchaseSuccess";
	private static final String RESULT_QUERY_ERROR = "QueryError";
	private static final String RESULT_QUERY_SUCCESS = "QuerySuccess";

	private static final String TAG
			= BillingManager.class.getSimpleName();

	public boolean mIsIAB3Supported = false;

	// The helper object
	private IabHelper mHelper;
	
	//管理かにしたい
	private HashSet<String> mNonConsumableIdSet = new HashSet<String>();
	private HashSet<String> mPurchasedNonconsumableSet = new HashSet<String>();

	public BillingManager(Activity activity, String key){
		
		mHelper = new IabHelper(activity, key);
		
		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
        	public void onIabSetupFinished(IabResult result) {
        		Log.d(TAG, "Setup finished.");

        		if (!result.isSuccess()) {
        			// Oh no, there was a problem.
        			Log.d(TAG, "Problem setting up in-app billing: " + result);
        			return;
        		}
        		
        		// Have we been disposed of in the meantime? If so, quit.
        		if (mHelper == null) return;

        		// IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
				// The inventory query starts only after setup succeeds, and mIsIAB3Supported
				// becomes true only on this path. On failure it stays false.
				mHelper.queryInventoryAsync(mGotInventoryListener);
                
                mIsProcessing = true;
                mIsIAB3Supported = true;
        	}
        });
		
		Log.d(TAG, "Billing service started");
		
	}

	public BillingManager(Activity activity, String key, String consumableIds, String nonConsumableIds){

		mHelper = new IabHelper(activity, key);
		
		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);
		
		//コンシューマブルをかっちょる
		String[] ids;

		// Ids are appended to the persisted list, so ids saved by earlier runs stay registered
		// even if missing here. An empty argument splits to one empty id, which
		// addConsumableProductId skips.
		ids	= consumableIds.split(",");
		for (int i = 0; i < ids.length; i++) {
			if(ids[i] != null) {
				addConsumableProductId(ids[i]);
			}
		}

		//ノンコンシューマブルをかっちょる
		ids	= nonConsumableIds.split(",");
		for(int i = 0; i < ids.length; i++) {
			if(ids[i] != null) {
				// This set is not persisted. The other constructor leaves it empty, so queries
				// then report no owned non-consumables.
				mNonConsumableIdSet.add(ids[i]);
			}
		}
		
		
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
        	public void onIabSetupFinished(IabResult result) {
        		Log.d(TAG, "Setup finished.");

        		if (!result.isSuccess()) {
        			// Oh no, there was a problem.
        			Log.d(TAG, "Problem setting up in-app billing: " + result);
        			return;
        		}
        		
        		// Have we been disposed of in the meantime? If so, quit.
        		if (mHelper == null) return;

        		// IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);

                mIsProcessing = true;
                mIsIAB3Supported = true;
        	}
        });
		
		Log.d(TAG, "Billing service started");
		
	}
	

	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // The busy flag is cleared before any early return, so a failed or late query still
            // lets new operations start.
            mIsProcessing = false;
        	Log.d(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;
            
            // Is it a failure?
            if (result.isFailure()) {
        		Log.e(TAG, "Failed to query inventory: " + result);
        		BillingPlugin.sendUnity(RESULT_QUERY_ERROR,
        				"Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");
            
            //consume check.
            String[] consumableProductIds = getConsumableProductIds();
            
            // At most one owned consumable is consumed per query because of the break. Others wait
            // for a later query or restore.
            for (int i = 0; i < consumableProductIds.length; i++) {
	            Purchase purchase = inventory.getPurchase(consumableProductIds[i]);
	            if(purchase != null && verifyDeveloperPayload(purchase)){
	            	consumeItem(purchase);
	            	break;
	            }
	            else {
	            	// Also reached when a purchase exists but fails verification. A pending
	            	// consume whose product is no longer owned is reported as ConsumeLost, and the
	            	// flag is cleared.
	            	if(isStackConsumeRequestFlag()){
	            		if(getStackedConsumeRequestId().equals(consumableProductIds[i])) {
	                		// ItemId
	                		BillingPlugin.sendUnity(RESULT_CONSUME_LOST, "??" + consumableProductIds[i] + "??????");
	                		clearConsumeRequestFlag();
		            	}
	            	}
	            }
            }
            
            //ノンコンシューマブルはだくだくもっている判定をとるらしい
            String purchasedIds = "";
            // Builds a comma-separated list. For example, owned ids a and c give "a,c", and
            // nothing owned gives "". HashSet iteration order is unspecified.
            for(Iterator<String> it = mNonConsumableIdSet.iterator(); it.hasNext(); ) {
            	String id = it.next();
            	Purchase purchase = inventory.getPurchase(id);
            	if(purchase != null && verifyDeveloperPayload(purchase)) {
            		mPurchasedNonconsumableSet.add(id);
            		purchasedIds += (purchasedIds.length() == 0) ? "" : ",";
            		purchasedIds += id;
            	}
            }
            
    		// ItemId
    		BillingPlugin.sendUnity(RESULT_QUERY_SUCCESS, purchasedIds);
        }	
    };
    
    // Starts a purchase, choosing the flow by whether the product is registered as consumable
    public void buyProduct(String productId, int requestCode, String extraData) {
    	// Routing uses the persisted consumable list, so any unregistered id takes the
    	// non-consumable path.
    	if(isContainsConsumableProductId(productId)) {
    		Log.d(TAG, "Start Purchase -> Consumable");
    		buyConsumProduct(productId, requestCode, extraData);
    	}
    	else {
    		Log.d(TAG, "Start Purchase -> NonConsumable");
    		buyNonconsumProduct(productId, requestCode, extraData);
    	}
    }

    // Starts the purchase of a consumable product
    public void buyConsumProduct(String productId, int requestCode, final String extraData) {
    	// A call made while another operation is busy is dropped with no message to Unity. The
    	// flag is set before posting, so a second call that arrives before the runnable runs is
    	// also dropped.
    	if(mIsProcessing) return;
    	
    	mIsProcessing = true;
    	
	    // launch the purchase UI flow.
	    // We will be notified of completion via mPurchaseFinishedListener
    	final String productIdCopy = productId;
    	final int requestCodeCopy = requestCode;
    	// The purchase flow is launched on the UI thread of UnityPlayer.currentActivity, not the
    	// activity given to the constructor.
    	uiThreadAction(new Runnable() {
			@Override
			public void run() {
				mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, productIdCopy, requestCodeCopy, mPurchaseFinishedListener, extraData);
			}
    	});
    }
    
    // Starts the purchase of a non-consumable product
    public void buyNonconsumProduct(String productId, int requestCode, final String extraData) {
        if(mIsProcessing) return;
        
    	mIsProcessing = true;
    	
        // launch the purchase UI flow.
        // We will be notified of completion via mPurchaseFinishedListener
        final String productIdCopy = productId;
        final int requestCodeCopy = requestCode;
        uiThreadAction(new Runnable() {
			@Override
			public void run() {
				mHelper.launchPurchaseFlow(UnityPlayer.currentActivity, productIdCopy, requestCodeCopy, mPurchaseFinishedListener, extraData);
			}
        });
    }
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        	// The busy flag is cleared first, so every outcome below frees the manager.
        	mIsProcessing = false;
        	Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
	    		BillingPlugin.sendUnity(RESULT_PURCHASE_ERROR,
	    				"Already diposed manager");
	            return;
            }

            if (result.isFailure()) {
            	Log.d(TAG, "Error purchasing: " + result);
	    		BillingPlugin.sendUnity(RESULT_PURCHASE_ERROR,
	    				"Error purchasing: " + result);
                return;
            }      
            if (!verifyDeveloperPayload(purchase)) {
            	Log.d(TAG, "Error purchasing. Authenticity verification failed.");
	    		BillingPlugin.sendUnity(RESULT_PURCHASE_ERROR,
	    				"Error purchasing. Authenticity verification failed.");
                return;
            }

            Log.d(TAG, "Purchase successful.");

    		// Fields are sent in a fixed order: original JSON, SKU, order id, purchase time,
    		// signature. ConsumeSuccess uses the same layout.
    		BillingPlugin.sendUnity(RESULT_PURCHASE_SUCCESS,
    				purchase.getOriginalJson() + "??"
    				+ purchase.getSku() + "??"
    				+ purchase.getOrderId() + "??"
    				+ purchase.getPurchaseTime() + "??"
    				+ purchase.getSignature());
            
            //コンシューマブルの場合は消費する
    		if(isContainsConsumableProductId(purchase.getSku())) {
    			// For consumables, Unity receives PurchaseSuccess first and then ConsumeSuccess or
    			// ConsumeError.
    			consumeItem(purchase);
    		}
        }
    };
    
    public void restore() {
    	if(mHelper == null) return;
    	
        // Restore reuses the inventory listener, so it reports QuerySuccess or QueryError and may
        // consume one owned consumable.
        if(mIsProcessing) return;
        
    	Log.d(TAG, "Start Restore.");

    	mIsProcessing = true;
    	
    	// Execute restore
        uiThreadAction(new Runnable() {
			@Override
			public void run() {
		        mHelper.queryInventoryAsync(mGotInventoryListener);
			}
    	});
    }
    boolean verifyDeveloperPayload(Purchase purchase) {
        String payload = purchase.getDeveloperPayload();

        // OK to return true in here for Security Base64EncodedPublicKeyのみで対応
		return true;
    }
    
    /**
     * Call this method when you're done with the billing helper library, so that resources can be cleaned up.
     * Otherwise, your app will leak resources!
     */
    public void dispose() {
        Log.d(TAG, "Destroying helper.");
        if (mHelper != null) {
	        mHelper.dispose();
	        // Setting the helper to null is what makes the listeners drop late callbacks.
	        mHelper = null;
        }
    }
    
    public boolean activityResult(int requestCode, int resultCode, Intent data) {
    	boolean result = false;
    	
        if (mHelper != null) {
        	result = mHelper.handleActivityResult(requestCode, resultCode, data);
        }

        return result;
    }
    
    // Consume the given purchase
	private void consumeItem(Purchase purchase) {
		// The pending flag is written before the async call, so a query after a restart can still
		// find it.
		mIsProcessing = true;

		Log.d(TAG, "Consume request: " + purchase.getSku()); 
		stackConsumeRequestFlag(purchase.getSku());
		
        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
	}

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	mIsProcessing = false;
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
	    		BillingPlugin.sendUnity(RESULT_CONSUME_ERROR,
	    				"Already diposed manager");
	            return;
            }

            if (result.isSuccess()) {
                // successfully consumed, so the purchase is reported to Unity for provisioning
                Log.d(TAG, "Consumption successful. Provisioning.");
	    		BillingPlugin.sendUnity(RESULT_CONSUME_SUCCESS,
	    				purchase.getOriginalJson() + "??"
	    				+ purchase.getSku() + "??"
	    				+ purchase.getOrderId() + "??"
	    				+ purchase.getPurchaseTime() + "??"
	    				+ purchase.getSignature());
	    		
	    		// The pending flag is cleared only on success. On failure it stays set.
	    		popConsumeRequestFlag();
            }
            else {
            	Log.e(TAG, "Error while consuming: " + result);
        		BillingPlugin.sendUnity(RESULT_CONSUME_ERROR,
        				"Error while consuming: " + result);
        		
        		// retry the consumption
        		if(isContainsConsumableProductId(purchase.getSku())) {
        			consumeItem(purchase);
        		}
            }
            Log.d(TAG, "End consumption flow.");
        }
    };
    

    private void uiThreadAction(Runnable action) {
    	UnityPlayer.currentActivity.runOnUiThread(action);
    }

    /*
     * 消費アイテム関連
     */
    final private static String CONSUMABLE_PRODUCTIDS_SAVEKEY = "ConsumableIds"; 
    
    /**
     * Empty and duplicate ids are ignored. For example, stored "a,b" plus "c" is saved as "a,b,c".
     */
    void addConsumableProductId(String productId) {
    	String ids = loadConsumableProductId();

    	if (productId.length() == 0 || isContainsConsumableProductId(productId)) return;
    	
    	ids += (ids.length() == 0) ? "" : ",";
	
    	ids += productId;
	
    	saveConsumableProductId(ids);
    }
    
    /**
     * An empty store splits to a single empty string rather than an empty array, so callers loop
     * once with "".
     */
    String[] getConsumableProductIds() {
    	String ids = loadConsumableProductId();
    	return ids.split(",");
    }
    
    boolean isContainsConsumableProductId(String productId) {
    	String[] ids = getConsumableProductIds();
    	
    	for (int i = 0; i < ids.length; i++) {
    		if(ids[i] == null) continue;
    		
    		if(ids[i].equals(productId)) return true;
    	}
    	
    	return false;
    }
    
    void saveConsumableProductId(String ids) {
    	// getPreferences is per activity class, so values saved under a different current activity
    	// are not visible here.
    	SharedPreferences sp = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE);
    	SharedPreferences.Editor e = sp.edit();
    	
    	e.putString(CONSUMABLE_PRODUCTIDS_SAVEKEY, ids);
    	// commit writes synchronously, so the value is stored before the caller continues.
    	e.commit();
    }
    
    String loadConsumableProductId() {
    	SharedPreferences sp = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE);
    	return sp.getString(CONSUMABLE_PRODUCTIDS_SAVEKEY, "");
    }

    /*
     * 消費フラグ関連
     */
    final private static String CONSUME_REQUEST_STACK_KEY = "IsConsumeRequestStack";
    final private static String CONSUME_REQUEST_STACK_PRODUCT_KEY = "ConsumeRequestStackProductId";
    
    /**
     * There is a single slot: a later consume request overwrites the stored product id.
     */
    void stackConsumeRequestFlag(String productId) {
    	SharedPreferences sp = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE);
    	SharedPreferences.Editor e = sp.edit();
    	
    	e.putString(CONSUME_REQUEST_STACK_PRODUCT_KEY, productId);
    	e.putBoolean(CONSUME_REQUEST_STACK_KEY, true);
    	e.commit();
    }
    
    Boolean isStackConsumeRequestFlag() {
  	SharedPreferences sp = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE);
    	
    	return sp.getBoolean(CONSUME_REQUEST_STACK_KEY, false);
    }
    
    String getStackedConsumeRequestId() {
   	SharedPreferences sp = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE);
    	
    	return sp.getString(CONSUME_REQUEST_STACK_PRODUCT_KEY, "");
    }
    
    void clearConsumeRequestFlag() {
    	SharedPreferences sp = UnityPlayer.currentActivity.getPreferences(Context.MODE_PRIVATE);
    	SharedPreferences.Editor e = sp.edit();
    	
    	e.putString(CONSUME_REQUEST_STACK_PRODUCT_KEY, "");
    	e.putBoolean(CONSUME_REQUEST_STACK_KEY, false);
    	e.commit();
    }
    
    String popConsumeRequestFlag() {
    	String stackedProductId = getStackedConsumeRequestId();
    	
    	clearConsumeRequestFlag();
    	
    	return stackedProductId;
    }

	// Is a billing operation in progress?
	boolean mIsProcessing = false;
}
