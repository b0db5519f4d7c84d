package jp.co.obsavel.charisodx2unityplugin;

import android.content.Intent;

import com.calrinex.unity.CalrinexUnityPlayerActivity;

import jp.co.obsavel.unityinappbillingplugin.BillingPlugin;

// ゲーム本体のアクティビティ (ライフサイクルはCalrinexに、購入結果は課金プラグインに渡す)
public class CharisoDx2Activity extends CalrinexUnityPlayerActivity
{
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		BillingPlugin.activityResult(requestCode, resultCode, data);
	}
}
