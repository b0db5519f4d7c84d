/*
 * Shares text and a PNG image through the Twitter app, and reports the public Pictures directory
 * path. Post builds an ACTION_SEND intent, asks the PackageManager which activities accept it, and
 * targets the first one from the com.twitter.android package. It returns 0 if that activity was
 * started, and -1 if none matched or an exception was thrown.
 */
package jp.co.obsavel.twitterutils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.List;

public class TwitterUtils {

    static String LOG_NAME = "TwitterUtils";

    public static int Post(Activity activity, String message, String url, String imagePath) {

        int result = -1;
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject");
            // A newline joins the two parts, so message "Hi" and url "u" give "Hi\nu".
            intent.putExtra(android.content.Intent.EXTRA_TEXT, message + "\n" + url);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
            intent.setType("image/png");

            PackageManager pm = activity.getPackageManager();
            // The query runs after the type is set, so only handlers of image/png sends are
            // listed.
            List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
            String className = null;
            for (ResolveInfo ri : list) {
                if (ri.activityInfo.packageName.equals("com.twitter.android")) {
                    className = ri.activityInfo.name;
                    break;
                }
            }
            if (className != null) {
                intent.setClassName("com.twitter.android", className);
                activity.startActivity(intent);
                result = 0;
            } else {
                Log.d(LOG_NAME, "not found activity class.");
            }
        } catch (Exception e) {
            Log.d(LOG_NAME, "failed to tweet.");
        }

        return result;
    }

    public static String GetImageDirectoryPath() {

        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
    }
}
