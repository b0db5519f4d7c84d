package jp.co.obsavel.unityinappbillingplugin;

import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * ユニティから呼ぶのはこっちのクラス
 */
public class BillingPlugin {
	
	private static final String TAG = BillingPlugin.class.getSimpleName();
	/** レスポンス区切り文字 */
	private static final String RESPONCE_SEPARATER = "<#>";
	
	private static String mGameObject;
	private static String mCallbackName;

	public static BillingManager sManager = null;
	
	private BillingPlugin(){}
	
	/**
	 * ユニティにCallBackを投げる
	 */
	public static void sendUnity(String result, String message){
		// The target object and method are the ones from the first successful Install; they are
		// null before Install.
		UnityPlayer.UnitySendMessage(mGameObject, mCallbackName, result+RESPONCE_SEPARATER+message);
	}
	
	/**
	 * @sample
	 *  MGST.InAppBilling.Install("GameobjectName", "CallBackFuncName", "MyBase64EncryptedPublicKey")
	 * @param retObjName      コールバック先のゲームオブジェクト
	 * @param callbackName    コールバック関数
	 * @param encryptedLicense ライセンス
	 * @return インストール正否。正常にインスタンスがつくれた場合trueを返す
	 */
	public static boolean Install(String retObjName, String callbackName, String encryptedLicense ){
		// Only the first Install creates a manager and sets the callback target; later calls
		// return false and change nothing.
		if(null == sManager){
			Log.d(TAG, "INIT:::" + retObjName + "@" + callbackName);
		    mGameObject = retObjName;
		    mCallbackName = callbackName;
		    sManager = new BillingManager(UnityPlayer.currentActivity, encryptedLicense);
		    if(null == sManager) return false;
		    return true;
		}

		return false;
	}
	
	/**
	 * @param retObjName      コールバック先のゲームオブジェクト
	 * @param callbackName    コールバック関数
	 * @param encryptedLicense ライセンス
	 * @param consumableIdList 消費型アイテム一覧.（カンマ区切り）
	 * @param nonconsumableIdList 非消費型アイテム一覧.（カンマ区切り）
	 * @return インストール正否。正常にインスタンスがつくれた場合trueを返す
	 */
	public static boolean Install(String retObjName, String callbackName, String encryptedLicense,					
					String consumableIdList, String nonconsumableIdList) {
		if(null == sManager){
			Log.d(TAG, "INIT:::" + retObjName + "@" + callbackName);
			
			mGameObject = retObjName;
			mCallbackName = callbackName;
			
			sManager = new BillingManager(UnityPlayer.currentActivity, 
										encryptedLicense,
										consumableIdList,
										nonconsumableIdList);
			if(null == sManager) return false;
		    return true;
		}
		return false;
	}
	
	/**
	 * @sample
	 *  MGST.InAppBilling.IsEnableBilling();
	 * @return IsIAB3Supported(true=サポートされている|false=サポートされていない)
	 */
	public static boolean IsEnableBilling() {
		if(null == sManager ) return false;
		
		// Setup is asynchronous, so this is false right after Install until setup succeeds.
		return sManager.mIsIAB3Supported;
	}
	
	/**
	 * アイテム購入
	 * @sample: MGST.InAppBilling.BuyItem("TEST-ITEM-ID",COMPLETE_CODE)
	 * @param productId  商品ID
	 * @param completeCode  コンプリートコード
	 * @param isConsumeItem  消費型アイテム（trueの場合消費型、falseの場合非消費型)
	 * @return true is success
	 */
	public static boolean BuyItem(String productId, int completeCode, boolean isConsumeItem){
		if(null == sManager ) return false;
		// Every purchase is started with an empty developer payload.
		String developerPayload = "";
		
		if(isConsumeItem){
			sManager.buyConsumProduct(productId, completeCode, developerPayload);
		} else {
			sManager.buyNonconsumProduct(productId, completeCode, developerPayload);
		}
		// True only means the request was posted; the purchase outcome arrives through sendUnity.
		return true;
	}
	
	/**
	 * 復旧 
	 */
	public static void Restore(){
		if(null == sManager ) return;

		sManager.restore();
	}
	
	
	/**
	 * リソース開放
	 */
	public static void Dispose() {
		Log.d(TAG, "Try to Destroy");
		// sManager stays set after dispose, so a later Install still returns false.
		if ( null != sManager ) sManager.dispose();
	}
	
	/**
	 * アクティビティからの応答を検知
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @return true is success
	 */
	public static boolean	activityResult(int requestCode, int resultCode, Intent data){
		boolean bResultControl =false;
		if (null != sManager ) bResultControl = sManager.activityResult(requestCode, resultCode, data);
		
		return bResultControl;
	}
	
}
