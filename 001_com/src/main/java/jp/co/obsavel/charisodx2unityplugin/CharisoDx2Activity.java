package jp.co.obsavel.charisodx2unityplugin;

import com.unity3d.player.UnityPlayerActivity;

// ゲーム本体のアクティビティ
public class CharisoDx2Activity extends UnityPlayerActivity
{
}
