/*
 * Runs the same purchase or restore flow as a bare view placed over a host activity, so the caller
 * stays in its own screen. open() posts the creation of the view inside a full-screen
 * LinearLayout, and attaching it to the window starts billing in onAttachedToWindow. close()
 * removes that layout, which detaches the view so that onDetachedFromWindow unregisters the
 * observer and unbinds the service. Observer callbacks record results with setPurchased and call
 * close(). The static isProgress(Activity) lets the host poll whether a flow is still running.
 */
package com.obvirio.marketbillingplugin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obvirio.marketbillingplugin.BillingService.RequestPurchase;
import com.obvirio.marketbillingplugin.BillingService.RestoreTransactions;
import com.obvirio.marketbillingplugin.Consts.PurchaseState;
import com.obvirio.marketbillingplugin.Consts.ResponseCode;

import java.util.HashMap;
import java.util.Locale;

public class MarketBillingPluginView extends View {
	
	private static final String TAG = "MarketBillingPluginView";

	/**
	 * Passing this value as the SKU switches from buying an item to restoring transactions.
	 */
	public static final String skuRequestTransaction_ = "transaction";
	private static final int TOAST_CANNOT_CONNECT_ID = 1;
	private static final int TOAST_BILLING_NOT_SUPPORTED_ID = 2;
	private static final int TOAST_ITEM_IS_PURCHASED = 3;
    private static final int LANGUAGE_ENGLISH = 0;
    private static final int LANGUAGE_JAPANESE = 1;
    private static final int LANGUAGE_CHINESE = 2;
    /**
     * Fixed ids let the static open, close and isProgress methods locate the wrapper layout and
     * the view within the host activity's hierarchy.
     */
    private static final int layoutId_ = 1298231884;
    private static final int viewId_ = 1298231894;
    /**
     * Static cache of purchase flags keyed by SKU alone, shared by every instance of this view.
     */
    private static HashMap<String, Boolean> preferencesCopy = new HashMap<String, Boolean>();

	// The following are the Toast messages that this application uses.
	private static final String mToastMessageStrings[][] = {{
		"",
		"This app cannot connect to Store. Your version of Market may be out of date. You can continue to use this app but you won't be able to make purchases.",
		"The Market billing service is not available at this time.  You can continue to use this app but you won't be able to make purchases.",
		"This item has been already purchased.",
	}, {
		"",
		"ストアのバージョンが古い可能性があります。アプリを使用することはできますが、アイテムの購入を行うことはできません。",
		"ストアが利用できません。アプリを使用することはできますが、アイテムの購入を行うことはできません。",
		"このアイテムはすでに購入されています。",
	}, {
		"",
		"此app无法接续至Store。Store版本可能过旧。您可继续使用此App，但无法购买。",
		"目前无法使用Store之购买服务。您可继续使用此App，但无法购买。",
		"您已购买过此品项。",
	} };
    
    // The handler on which the purchase observer runs its callbacks.
    private Handler mHandler = null;
    
    // A MarketBillingPluginPurchaseObserver is used to get callbacks when Android Market sends
    // messages to this application.
    private MarketBillingPluginPurchaseObserver mMarketBillingPluginPurchaseObserver = null;
    
    private BillingService mBillingService = null;
    
    /**
     * Host activity used for toasts, preferences, the billing context and close(); the view never
     * finishes it.
     */
    private Activity mActivity;
    
    private String mPreferencesName;
    private String mSku;
    
    /**
     * True while a flow is running; isProgress reports it to the host.
     */
    private boolean mProgress;
    
    /**
     * Only stores the arguments; no billing work starts until the view is attached to a window.
     */
    public MarketBillingPluginView(Activity activity, String preferencesName, String sku) {
		super(activity);
    	mActivity = activity;
    	mPreferencesName = preferencesName;
    	mSku = sku;
    }
    
    @Override
    public void onAttachedToWindow() {
    	Log.d(TAG, "purchase is start...");
    	mProgress = true;
        // Missing arguments end the flow at once: close() removes the view before any billing
        // object exists.
        if (mPreferencesName == null || mPreferencesName.length() <= 0 || mSku == null || mSku.length() <= 0) {
        	Toast.makeText(mActivity, mToastMessageStrings[getLanguage()][TOAST_BILLING_NOT_SUPPORTED_ID], Toast.LENGTH_LONG).show();
        	mProgress = false;
        	close(mActivity);
        } else if (!mSku.equals(skuRequestTransaction_) && isPurchased(mActivity, mPreferencesName, mSku)) {
        	Toast.makeText(mActivity, mToastMessageStrings[getLanguage()][TOAST_ITEM_IS_PURCHASED], Toast.LENGTH_LONG).show();
        	mProgress = false;
        	close(mActivity);
        } else {
        	// Create the Handler used by the purchase observer.
        	mHandler = new Handler();

        	// Create the observer that receives the billing callbacks.
        	mMarketBillingPluginPurchaseObserver = new MarketBillingPluginPurchaseObserver(mHandler);
        	
            // Create the service that will send messages to Android Market.
            mBillingService = new BillingService();
            // The billing service is given the host activity, not this view, as its context.
            mBillingService.setContext(mActivity);
            
            // Register the purchase observer with the ResponseHandler so that it is informed
            // of any purchase state changes.
            ResponseHandler.register(mMarketBillingPluginPurchaseObserver);
            
            // We check that the correct version of Market is installed and that we can use in-app
            // billing.
            if (mBillingService.checkBillingSupported()) {
            	// Restore mode: the view stays attached while restored items arrive through
            	// onPurchaseStateChange.
            	if (mSku.equals(skuRequestTransaction_)) {
            		mBillingService.restoreTransactions();
            	} else if (!mBillingService.requestPurchase(mSku, null)) {
            		// No request was sent, so no callback would remove the view; it is closed
            		// here.
            		Toast.makeText(mActivity, mToastMessageStrings[getLanguage()][TOAST_BILLING_NOT_SUPPORTED_ID], Toast.LENGTH_LONG).show();
            		mProgress = false;
            		close(mActivity);
                }
            } else {
            	Toast.makeText(mActivity, mToastMessageStrings[getLanguage()][TOAST_CANNOT_CONNECT_ID], Toast.LENGTH_LONG).show();
            	mProgress = false;
            	close(mActivity);
            }
        }
    }
    
    /**
     * Runs whenever close() removes the layout, on both early-exit and normal paths.
     */
    @Override
    public void onDetachedFromWindow() {
        // Once the view is removed, unregister the observer from the ResponseHandler.
        ResponseHandler.unregister(mMarketBillingPluginPurchaseObserver);
	    // Unbind from the service, since we don't need it anymore.
        if (mBillingService != null)
        	mBillingService.unbind();
        // The service is unbound only if one was created, i.e. only when attachment reached the
        // billing branch.
        Log.d(TAG, "purchase is done.");
    }
    
    /**
     * Closes any earlier instance first. runOnUiThread runs at once on the UI thread and otherwise
     * posts in call order, so removal always comes before the new layout is added. The new view
     * starts billing when addContentView attaches it.
     */
    public static void open(final Activity activity, final String preferencesName, final String sku) {
    	close(activity);
	    activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        MarketBillingPluginView viewInstance = new MarketBillingPluginView(activity, preferencesName, sku);
		        viewInstance.setId(viewId_);
    			LinearLayout layout = new LinearLayout(activity);
    			// The full-screen wrapper layout is added over the activity's existing content,
    			// not in place of it.
    			activity.addContentView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    			layout.setId(layoutId_);
    			layout.addView(viewInstance);
			}    	
	    });
    }
    
    /**
     * Loops because repeated open() calls can leave several wrapper layouts sharing layoutId_;
     * each pass removes one from its parent until findViewById returns null.
     */
    public static void close(final Activity activity) {
	    activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View viewInstance;
				while ((viewInstance = activity.findViewById(layoutId_)) != null) {
					((ViewGroup)viewInstance.getParent()).removeView(viewInstance);
				} 
			}    	
	    });
    }

    /**
     * Returns the cached flag for the SKU when present; otherwise it reads SharedPreferences with
     * a default of false and caches the result. On an exception it returns false without caching.
     */
    public static boolean isPurchased(Context context, String preferencesName, String sku) {
    	boolean isPurchased = false;
    	if (preferencesCopy.containsKey(sku))
    		isPurchased = preferencesCopy.get(sku).booleanValue();
    	else
    		try {
    			SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    			isPurchased = preferences.getBoolean(sku, false);
    			preferencesCopy.put(sku, isPurchased);
    		} catch (Exception e) {
    			Log.d(TAG, e.toString());
    		}
    	return isPurchased;
    }
	
	/**
	 * Commits the flag synchronously, then updates the cache after the try block, so the cache
	 * changes even if the write threw.
	 */
	public static void setPurchased(Context context, String preferencesName, String sku, boolean isPurchased) {
		try {
			SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(sku, isPurchased);
			editor.commit();
	    	Log.d(TAG, "preferences: " + context.getApplicationContext().getPackageName() + ": " + preferencesName + ": " + sku + " set - " + isPurchased);
		} catch (Exception e) {
			Log.d(TAG, e.toString());
		}
		preferencesCopy.put(sku, isPurchased);
	}

	public boolean isProgress() {
		return mProgress;
	}

    /**
     * Returns false when no view with viewId_ is attached, e.g. before open() has run on the UI
     * thread or after close().
     */
    public static boolean isProgress(Activity activity) {
    	MarketBillingPluginView view = (MarketBillingPluginView)activity.findViewById(viewId_);
    	return view != null ? view.isProgress() : false;
    }

    /**
     * Because Locale.equals checks language and country, only ja_JP gives 1, zh_CN or zh_TW give
     * 2, and every other locale gives 0.
     */
    private static int getLanguage() {
        int lang = LANGUAGE_ENGLISH;
        if (Locale.JAPAN.equals(Locale.getDefault()))
            lang = LANGUAGE_JAPANESE;
        if (Locale.CHINA.equals(Locale.getDefault()) || Locale.TAIWAN.equals(Locale.getDefault()))
            lang = LANGUAGE_CHINESE;
        return lang;
    }

    /**
     * A {@link PurchaseObserver} is used to get callbacks when Android Market sends messages to this application.
     */
    private class MarketBillingPluginPurchaseObserver extends PurchaseObserver {
    	public MarketBillingPluginPurchaseObserver(Handler handler) {
    		// The host activity, not the view, is the observer's activity.
    		super(mActivity, handler);
    	}

    	@Override
    	public void onBillingSupported(boolean supported) {
    		if (BuildConfig.DEBUG) {
    			Log.i(TAG, "supported: " + supported);
    		}
    		if (!supported && !mSku.equals(skuRequestTransaction_)) {
    			Toast.makeText(mActivity,
    					mToastMessageStrings[getLanguage()][TOAST_BILLING_NOT_SUPPORTED_ID],
    					Toast.LENGTH_LONG).show();
    		}
    	}

    	/**
    	 * Stores each reported item's state under itemId. In restore mode PURCHASED keeps the view
    	 * open so further restored items can still be recorded, while REFUNDED or CANCELED close
    	 * it in either mode.
    	 */
    	@Override
    	public void onPurchaseStateChange(final PurchaseState purchaseState, final String itemId, int quantity, long purchaseTime, String developerPayload) {
    		Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
	    	if (purchaseState == PurchaseState.PURCHASED) {
    			setPurchased(mActivity, mPreferencesName, itemId, true);
	        	mProgress = false;
	        	if (!mSku.equals(skuRequestTransaction_)) {
	        		close(mActivity);
	        	}
	    	} else if (purchaseState == PurchaseState.REFUNDED || purchaseState == PurchaseState.CANCELED) {
    			setPurchased(mActivity, mPreferencesName, itemId, false);
	        	mProgress = false;
        		close(mActivity);
	    	}
    	}

    	@Override
    	public void onRequestPurchaseResponse(RequestPurchase request, Consts.ResponseCode responseCode) {
    		Log.i(TAG, "onRequestPurchaseResponse() " + request.mProductId + ": " + responseCode);
    		// Acceptance of the request leaves the view attached until a purchase state arrives.
    		if (responseCode == Consts.ResponseCode.RESULT_OK) {
    			if (BuildConfig.DEBUG) {
    				Log.i(TAG, "purchase was successfully sent to server");
    			}
    		} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
    			if (BuildConfig.DEBUG) {
    				Log.i(TAG, "user canceled purchase");
    			}
            	mProgress = false;
        		close(mActivity);
    		} else {
    			if (BuildConfig.DEBUG) {
    				Log.i(TAG, "purchase failed");
    			}
            	mProgress = false;
        		close(mActivity);
    		}
    	}

    	@Override
    	public void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode) {
    		Log.i(TAG, "onRestoreTransactionsResponse() " + request.mRequestId + ": " + responseCode);
    		// Success keeps the view attached for the restored items; any error code closes it.
    		if (responseCode == ResponseCode.RESULT_OK) {
    			if (BuildConfig.DEBUG) {
    				Log.d(TAG, "completed RestoreTransactions request");
    			}
    		} else {
        		Log.d(TAG, "RestoreTransactions error: " + responseCode);
            	mProgress = false;
        		close(mActivity);
    		}
    	}
    }
}
