package com.midarex;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Bridge between Unity scripts and the MidaRex SDK.
 * Listener callbacks are forwarded to Unity through UnityPlayer.UnitySendMessage.
 */
public class UnityWrapper {
	// Log
	public static final String LOG_TAG = "MidaRexSDK_Unity";

	// Types
	private static final int TYPE_DEFAULT = 0;
	private static final int TYPE_ICON = 1;
	private static final int TYPE_BANNER = 3;
	private static final int TYPE_LARGE_BANNER = 4;
	private static final int TYPE_LANDSCAPE_BANNER = 5;

	/**
	 * Each ads type is its overlay type plus 10: icon 1 becomes 11, banner 3 becomes 13, large
	 * banner 4 becomes 14, landscape banner 5 becomes 15. Rectangle (12) has no overlay type.
	 */
	private static final int TYPE_ADS_ICON = 11;
	private static final int TYPE_ADS_BANNER = 13;
	private static final int TYPE_ADS_LARGE_BANNER = 14;
	private static final int TYPE_ADS_LANDSCAPE_BANNER = 15;	
	private static final int TYPE_ADS_RECTANGLE = 12; 

	

	// UnityPlayer handler names
	private static final String HANDLER_LISTENER_START_WAITING = "MidaRexListenerOnStartWaiting";
	private static final String HANDLER_LISTENER_SHOW_NOT_POSSIBLE = "MidaRexListenerOnShowNotPossible";
	private static final String HANDLER_LISTENER_SHOW_NOT_POSSIBLE_ON_FINISH = "MidaRexListenerOnShowNotPossibleOnFinish";
	private static final String HANDLER_LISTENER_SHOW = "MidaRexListenerOnShow";
	private static final String HANDLER_LISTENER_DISMISS = "MidaRexListenerOnDismiss";

	private static final String HANDLER_ON_RECEIVE_ADS = "MidaRexListenerOnReceiveAds";
	private static final String HANDLER_ON_FAILED_TO_RECEIVE_ADS = "MidaRexListenerOnFailedToReceiveAds";	
	
	/**
	 * Only start() assigns this. Until start() runs it is null, and every show, get or config call
	 * that copies it depends on start() having been called first.
	 */
	private static DTViewConfig defaultConfig;

	public static final String WRAPPER_VERSION = "1.1.0";
	public static final String PLATFORM = "Unity";

	

	// The name of the Unity handler for listeners;
	private static String handlerName = "";

	/**
	 * The name of the Unity handler within which the MidaRexListener will be.
	 * 
	 * @param	name Name of the handler
	 */
	public static void setHandlerName(String name) {
		Log.d(LOG_TAG, "call setHandlerName(" + name + ")");
		handlerName = name;
	}

	/**
	 * Main initialization.
	 * 
	 * @param applicationCode	application code
	 * @param configJsonString JSON string containing initial configuration of each type of view.
	 * @param testMode whether test mode is enabled
	 */
	public static void start(String applicationCode, String configJsonString, boolean testMode) {
		Log.d(LOG_TAG, "call UnityWrapper.start(" + applicationCode + ", " + configJsonString + ", "+ testMode + ")");
		Activity activity = UnityPlayer.currentActivity;

		// Each call to start() replaces the shared defaults used by every later view.
		defaultConfig = new DTViewConfig();
		defaultConfig.setFromJSONString(TYPE_DEFAULT, configJsonString);

		
		new MidaRex.Starter(activity, applicationCode)
				.setFullScreenOrientation(defaultConfig.getFullScreenOrientation())
				.setIconNumber(defaultConfig.getIconNumber()).setIconOrientation(defaultConfig.getIconOrientation())
				.setIconPosition(defaultConfig.getIconPosition())
				.setIconSize(defaultConfig.getIconSize())
				.setTestMode(testMode)
				.start();
	}

	/**
	 * Display full screen.
	 * 
	 * @param useListener  <ul>
	 * 		<li><b>true</b> to enable callbacks to the Unity handler.</li>
	 * 		<li><b>false</b> otherwise</li></ul>
	 * @param noWait <ul>
	 * 		<li><b>true</b> to show without waiting.</li>
	 * 		<li><b>false</b> otherwise</li></ul>
	 */
	public static void showFullScreen(boolean useListener, boolean noWait) {
		Log.d(LOG_TAG, "call UnityWrapper.showFullScreen(" + useListener + ")");
		Activity activity = UnityPlayer.currentActivity;

		// With useListener false no listener is built, so no callback from this screen reaches
		// Unity.
		MidaRexListener listener = null;
		if (useListener) {
			listener = new UnityMidaRexListener(false);
		}

		new MidaRex.FullScreen(activity).setMidaRexListener(listener).setNoWait(noWait).show();
	}

	/**
	 * Display full finish screen.
	 * 
	 * @param useListener  <ul>
	 * 		<li><b>true</b> to enable callbacks to the Unity handler.</li>
	 * 		<li><b>false</b> otherwise</li></ul>
	 * @param noWait <ul>
	 * 		<li><b>true</b> to show without waiting.</li>
	 * 		<li><b>false</b> otherwise</li></ul>

	 */
	public static void showFinishScreen(boolean useListener, boolean noWait) {
		Log.d(LOG_TAG, "call UnityWrapper.showFinishScreen(" + useListener + ")");
		Activity activity = UnityPlayer.currentActivity;

		MidaRexListener listener = null;
		if (useListener) {
			// true marks this as the finish screen; only the show-not-possible callback is routed
			// differently because of it.
			listener = new UnityMidaRexListener(true);
		}

		new MidaRex.FinishScreen(activity).setMidaRexListener(listener).setNoWait(noWait).show();
	}

	/**
	 * Dismiss full screen.
	 * 
	 * @param onFinish    <ul>
	 *                <li>true to dismiss full finish screen.</li> 
	 *                <li>false to dismiss normal full screen.</li></ul> 
	 */
	public static void dismissFullScreen(boolean onFinish) {
		Log.d(LOG_TAG, "call UnityWrapper.dismissFullScreen(" + onFinish + ")");
		if (onFinish) {
			MidaRex.FinishScreen.dismiss();
		} else {
			MidaRex.FullScreen.dismiss();
		}
	}

	  /**
	   * Shows cross promotion icon as overlay
	   * 
	   * @param configJsonString     JSON String containing specific configuration for this view.
	   */
	public static void showIcon(String configJsonString) {
		Log.d(LOG_TAG, "call UnityWrapper.showIcon(" + configJsonString + ")");
		Activity activity = UnityPlayer.currentActivity;

		// Starts from the defaults set in start(), then applies this call's JSON so its values
		// take precedence.
		DTViewConfig config = new DTViewConfig(defaultConfig);
		config.setFromJSONString(TYPE_ICON, configJsonString);

		new MidaRex.Icon(activity).setIconNumber(config.getIconNumber()).setIconOrientation(config.getIconOrientation())
				.setIconPosition(config.getIconPosition()).setIconSize(config.getIconSize()).showOverlay();
	}

	/**
	 * Dismiss icon from screen.
	 */
	public static void dismissIcon() {
		Log.d(LOG_TAG, "call UnityWrapper.dismissIcon()");
		MidaRex.Icon.dismissOverlay();
	}

	/**
	 * Make icon visible or invisible.
	 * 
	 * @param visible     <ul>
	 * 				<li><b>true</b> to make icon visible.</li>
	 * 				<li><b>false</b> to make icon invisible.</li></ul>
	 */
	public static void makeIconVisible(boolean visible) {
		Log.d(LOG_TAG, "call UnityWrapper.makeIconVisible(" + visible + ")");
		MidaRex.Icon.makeOverlayVisible(visible);
	}

	/**
	 * Change icon position on screen.
	 * 
	 * @param positionString     position of the icon, decoded by DTViewConfig.decodePositionFromString
	 */
	public static void changeIconPosition(String positionString) {
		Log.d(LOG_TAG, "call UnityWrapper.changeIconPosition(" + positionString + ")");
		int position = DTViewConfig.decodePositionFromString(positionString);

		MidaRex.Icon.changeOverlayPosition(position);
	}

	/**
	 * Refresh icon(s) on app.
	 */
	public static void refreshIcon() {
		Log.d(LOG_TAG, "call UnityWrapper.refreshIcon()");
		Activity activity = UnityPlayer.currentActivity;
		MidaRex.Icon.refresh(activity);
	}

	/**
	 * Shows cross promotion banner as overlay
	 * 
	 * @param typeBanner     type of banner to show
	 * @param configJsonString  JSON String containing specific configuration for this view.
	 */
	public static void showBanner(int typeBanner, String configJsonString) {
		Log.d(LOG_TAG, "call UnityWrapper.showBanner(" + typeBanner + "," + configJsonString + ")");
		Activity activity = UnityPlayer.currentActivity;

		// The banner type is passed to the config as is, so a value other than 3, 4 or 5 still
		// reaches setFromJSONString unchanged.
		DTViewConfig config = new DTViewConfig(defaultConfig);
		config.setFromJSONString(typeBanner, configJsonString);
		
		
		MidaRex.BannerBase base;
		
		// TYPE_BANNER and any unrecognised type both fall through to the standard banner. The same
		// mapping is used by dismiss, visibility, position and refresh, so a type must match the
		// one it was shown with.
		switch (typeBanner){
		case  TYPE_LARGE_BANNER:
			base= new MidaRex.LargeBanner(activity);
			break;
		case  TYPE_LANDSCAPE_BANNER:
			base= new MidaRex.LandscapeBanner(activity);
			break;	
		default:
			base= new MidaRex.Banner(activity);			
		}
		
		base.setBannerFitScreenWidth(config.isBannerFitScreenWidth())
		.setBannerPosition(config.getBannerPosition())
		.showOverlay();
	}

	/**
	 * Dismiss banner from screen.
	 * 
	 * @param typeBanner     type of banner to dismiss
	 */
	public static void dismissBanner(int typeBanner) {
		Log.d(LOG_TAG, "call UnityWrapper.dismissBanner(" + typeBanner + ")");
		switch (typeBanner){
		case  TYPE_LARGE_BANNER:
			 MidaRex.LargeBanner.dismissOverlay() ;
			break;
		case  TYPE_LANDSCAPE_BANNER:
			MidaRex.LandscapeBanner.dismissOverlay();
			break;	
		default:
			MidaRex.Banner.dismissOverlay();		
		}
	}

	/**
	 * Make banner visible or invisible.
	 * 
	 * @param typeBanner     type of banner to change visibility
	 * @param visible     <ul>
	 * 				<li><b>true</b> to show banner.</li>
	 * 				<li><b>false</b> to hide banner.</li></ul>
	 */
	public static void makeBannerVisible(int typeBanner,boolean visible) {
		Log.d(LOG_TAG, "call UnityWrapper.makeBannerVisible(" + typeBanner+", " + visible + ")");
		switch (typeBanner){
		case  TYPE_LARGE_BANNER:
			 MidaRex.LargeBanner.makeOverlayVisible(visible) ;
			break;
		case  TYPE_LANDSCAPE_BANNER:
			MidaRex.LandscapeBanner.makeOverlayVisible(visible);
			break;	
		default:
			MidaRex.Banner.makeOverlayVisible(visible);		
		}
	}

	/**
	 * Change banner position on screen.
	 * 
	 * @param typeBanner     type of banner to change its position
	 * @param positionString     position of the banner, decoded by DTViewConfig.decodePositionFromString
	 */
	public static void changeBannerPosition(int typeBanner, String positionString) {
		Log.d(LOG_TAG, "call UnityWrapper.changeBannerPosition(" + typeBanner +", " + positionString + ")");
		int position = DTViewConfig.decodePositionFromString(positionString);
		switch (typeBanner){
		case  TYPE_LARGE_BANNER:
			 MidaRex.LargeBanner.changeOverlayPosition(position) ;
			break;
		case  TYPE_LANDSCAPE_BANNER:
			MidaRex.LandscapeBanner.changeOverlayPosition(position);
			break;	
		default:
			MidaRex.Banner.changeOverlayPosition(position);		
		}
	}

	/**
	 * Refresh banner on app.
	 * 
	 * @param typeBanner     type of banner to refresh
	 */
	public static void refreshBanner(int typeBanner) {
		Log.d(LOG_TAG, "call UnityWrapper.refreshIcon()");
		Activity activity = UnityPlayer.currentActivity;
		
		switch (typeBanner){
		case  TYPE_LARGE_BANNER:
			 MidaRex.LargeBanner.refresh(activity) ;
			break;
		case  TYPE_LANDSCAPE_BANNER:
			MidaRex.LandscapeBanner.refresh(activity);
			break;	
		default:
			MidaRex.Banner.refresh(activity);		
		}
	}
	
	/** 
	 * Retrieve list of ads
	 * @param typeAds type of ads to retrieve
	 * @param configJsonString JSON String containing specific configuration for this view.
	 */
	public static void getAds(int typeAds, String configJsonString) {
		Log.d(LOG_TAG, "call UnityWrapper.getAds(" + typeAds+ "," +configJsonString+")");

		
		DTViewConfig config = new DTViewConfig(defaultConfig);
		config.setFromJSONString(typeAds, configJsonString);
		
		
		MidaRex.Ads ads = null;
		
		MidaRexAdGroupListener listener = new UnityMidaRexAdGroupListener();
		
		switch (typeAds) {
		case TYPE_ADS_BANNER:
			ads = new MidaRex.AdsBanner(listener);
			break;
			
		case TYPE_ADS_ICON:
			ads = new MidaRex.AdsIcon(listener);
			break;
			
		case TYPE_ADS_LANDSCAPE_BANNER:
			ads = new MidaRex.AdsLandscapeBanner(listener);
			break;
			
		case TYPE_ADS_LARGE_BANNER:
			ads = new MidaRex.AdsLargeBanner(listener);
			break;
		case TYPE_ADS_RECTANGLE:
			ads = new MidaRex.AdsRectangle(listener);
			break;
		}

		
		// Only the five TYPE_ADS_* values pick an ad kind here; the config above was still built
		// with the raw typeAds value.
		ads
		.setAdNumber(config.getAdNumber())
		.get();
	}

	 
	/** 
	 * Tap on a given ad.
	 * 
	 * @param downloadUrl
	 * @param campaignId
	 * @param packageName
	 * @param impressionId
	 * @param campaignType
	 * @param data
	 */
	public static void tapAds(String downloadUrl, int campaignId, String packageName, String impressionId, int campaignType, String data) {
		Log.d(LOG_TAG, "call UnityWrapper.tapAds(" + downloadUrl+", " + campaignId+", "+ packageName+", "+ impressionId+", "+ campaignType+", "+ data +")");
		MidaRexAd.tap(downloadUrl, campaignId, packageName, impressionId, campaignType, data);
	}
	
	/** Construct a list of MidaRexAd from a dtAds JSON String.
	 * @param dtAdsJsonString    stringified JSON array of ads, as sent to Unity on receiving ads.
	 */
	public static synchronized List<MidaRexAd> buildListAdFromJson(String dtAdsJsonString){
		List<MidaRexAd> listAd = new ArrayList<MidaRexAd>();
		try {
			// On a parse error the list is returned as built so far: empty if the string is not a
			// JSON array, or holding the ads read before the failing element.
			JSONArray  jsonArray= new JSONArray(dtAdsJsonString);
			for(int i = 0; i < jsonArray.length(); i++){
				listAd.add(MidaRexAd.buildFromJSON(jsonArray.getJSONObject(i), ""));
			}
		} catch (JSONException jsone) {
			Log.e(LOG_TAG, "buildListAdFromJson() failed", jsone);
		}
		return listAd;
	}

	/**
	 * Forwards full-screen and finish-screen events to the Unity object named by handlerName.
	 * UnitySendMessage carries only strings, so int causes are sent as decimal text and events
	 * without data send "".
	 */
	static class UnityMidaRexListener implements MidaRexListener {
		private boolean onFinish = false;

		public UnityMidaRexListener(boolean onFinish) {
			this.onFinish = onFinish;
		}

		@Override
		public void onStartWaiting(Activity activity) {
			Log.d(LOG_TAG, "MidaRexListener onStartWaiting");
			UnityPlayer.UnitySendMessage(handlerName, HANDLER_LISTENER_START_WAITING, "");
		}

		@Override
		public boolean onShowNotPossible(Activity activity, int cause) {
			Log.d(LOG_TAG, "MidaRexListener onShowNotPossible " + cause);
			// Both screens share the start-waiting, show and dismiss handler names; only this
			// event has a separate finish-screen handler.
			String handlerListener = HANDLER_LISTENER_SHOW_NOT_POSSIBLE;
			if (onFinish) {
				handlerListener = HANDLER_LISTENER_SHOW_NOT_POSSIBLE_ON_FINISH;
			}
			UnityPlayer.UnitySendMessage(handlerName, handlerListener, String.valueOf(cause));
			// Returns true for every cause.
			return true;
		}

		@Override
		public void onShow(Activity activity) {
			Log.d(LOG_TAG, "MidaRexListener onShow");
			UnityPlayer.UnitySendMessage(handlerName, HANDLER_LISTENER_SHOW, "");
		}

		@Override
		public void onDismiss(Activity activity, int cause) {
			Log.d(LOG_TAG, "MidaRexListener onDismiss");
			UnityPlayer.UnitySendMessage(handlerName, HANDLER_LISTENER_DISMISS, String.valueOf(cause));
		}

	}
	
	  /**
	   * Forwards ad-list results to Unity. Received ads are sent as one JSON array string that
	   * buildListAdFromJson can read back.
	   */
	  static class UnityMidaRexAdGroupListener implements MidaRexAdGroupListener {
			
		  
			@Override
			public void onReceiveAds(MidaRexAdGroup midaRexAdGroup) {
				Log.d(LOG_TAG, "MidaRexAdGroupListener onReceiveAds");
				JSONArray jsonMessage = new JSONArray();
				
				for (int i=0; i < midaRexAdGroup.size(); i++ ) {
					MidaRexAd dtAd = midaRexAdGroup.get(i);
					// An ad that fails to convert is logged and left out, so the array can be
					// shorter than the group and its indexes may not match the group's.
					try {
						jsonMessage.put(dtAd.toJSONObject());
					} catch (JSONException e) {
						Log.e(LOG_TAG, "Failed to convert to json MidaRexAd for " + dtAd.getName() );
					}
				}
				
				// Sent even when the group is empty or every ad failed, in which case Unity
				// receives "[]".
				UnityPlayer.UnitySendMessage(handlerName, HANDLER_ON_RECEIVE_ADS, jsonMessage.toString());
			}

			@Override
			public void onFailedToReceiveAds(int cause) {
				Log.d(LOG_TAG, "MidaRexAdGroupListener onFailedToReceiveAds");
				UnityPlayer.UnitySendMessage(handlerName, HANDLER_ON_FAILED_TO_RECEIVE_ADS, String.valueOf(cause));
			}

	 
		}
	  		
	public static String getPlatform() {
		return PLATFORM;
	}

  
}
