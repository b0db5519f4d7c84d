package jp.co.obsavel.charisodx2unityplugin;

import com.calrinex.unity.CalrinexUnityPlayerActivity;

// ゲーム本体のアクティビティ (ライフサイクルはCalrinexに渡す)
public class CharisoDx2Activity extends CalrinexUnityPlayerActivity
{
}
