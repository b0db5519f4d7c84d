/*
 * On each resume, reads the activity's intent. For a VIEW intent with a URI, it strips slashes
 * from the authority, path and query and joins them as "host/path/query". It sends that string to
 * the Unity object DeepLinkManager via callByDeepLink. It then starts the game activity with the
 * same intent and replaces that intent with an empty one, so later resumes skip it.
 */
package com.obvirio.newdxdeeplinkpluginunity;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class DeepLinkUnityActivity extends UnityPlayerActivity {
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("DeepLinkUnityActivity", "onStart called!");

        //DeepLink
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();

        // Any other launch, or a VIEW intent without data, does nothing here.
        if (Intent.ACTION_VIEW.equals(action)) {
            if (data != null) {
                Log.d("DeepLink", data.toString());

                String scheme = "";
                String host = "";
                String path = "";
                String query = "";


                // Holds the scheme-specific part, not the scheme, and is only logged.
                scheme = data.getSchemeSpecificPart();

                if (data.getAuthority() != null) {
                    host = data.getAuthority().replace("/", "");
                }

                if (data.getPath() != null) {
                    path = data.getPath().replace("/", "");
                }

                if (data.getQuery() != null) {
                    query = data.getQuery().replace("/", "");
                }

                Log.d("DeepLink", scheme.toString());
                Log.d("DeepLink", host.toString());
                Log.d("DeepLink", path.toString());
                Log.d("DeepLink", query.toString());


                //受け取ったURIからタイトルの形式に変換
                String title = host.concat("/").concat(path).concat("/").concat(query);

                Log.d("DeepLink", title);

                //Unityに値を渡す
                try {
                    // Errors from the send are caught so the activity launch below still runs.
                    UnityPlayer.UnitySendMessage("DeepLinkManager", "callByDeepLink", title);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //同じインテントでゲーム本体のアクティビティを起動
                intent.setAction(Intent.ACTION_VIEW);
                intent.setClassName("com.obvirio.charisodx", "jp.co.obsavel.charisodx2unityplugin.CharisoDx2Activity");
                startActivity(intent);
                //処理済みのディープリンクは次のonResumeで再送しない
                setIntent(new Intent());

            }
        }
    }
}
