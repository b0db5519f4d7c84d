package com.calrinex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 通知センターに通知を出します。タップするとsetNotificationSettingsのアクティビティが
 * 通知のパラメータ付きで開きます。アプリ起動中ならCalrinexにも通知を渡します。
 */
class NotificationSender {
	private static int notificationId = 0;

	static void send(Context context, String message, String ticker, Bundle bundle) {
		LocalDB db = new LocalDB(context);
		Intent intent;
		Class<?> appClass = db.getAppClass();
		if (appClass != null) {
			intent = new Intent(context, appClass);
		} else {
			intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		}
		Bundle extras = new Bundle(bundle);
		extras.putString("message", message);
		intent.putExtras(extras);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, ++notificationId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		String title = db.getAppName() != null ? db.getAppName() : context.getApplicationInfo().loadLabel(
				context.getPackageManager()).toString();
		int icon = db.getAppIconId() != 0 ? db.getAppIconId() : context.getApplicationInfo().icon;
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText(message)
				.setTicker(ticker != null ? ticker : message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(notificationId, notification);

		Calrinex.onReceivedNotification(message, extras);
	}
}
