// The Unity scripts' part of the game, for trying the app: starts the game's activity under
// Robolectric and plays the lines of the file given by -Dcalls, printing what happens.
//   pkg.Class.method arg...  calls the static method as Unity's AndroidJavaClass.CallStatic does
//                            ("activity" is UnityPlayer.currentActivity, "quoted words" are one arg)
//   start pkg.Activity [uri] [key=value...]  starts that screen (with a VIEW intent when a uri
//                            is given, and these extras)
//   click Name               taps that view of the shown dialog or screen (a view id, else a view
//                            class, else a text such as a button's)
//   screen                   prints the shown screen's visible views
//   broadcast action [key=value...]  sends that broadcast to the app, as the system or GCM does
//   browse                   the browser: opens the page of the shown web view, else the last http(s)
//                            page the app opened, and when the page sends the browser back to the
//                            app, hands that address to the web view, else as an intent to the game
package example;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.android.vending.billing.PlayStoreBillingService;
import com.unity3d.player.UnityPlayer;

import server.StandIns;

import jp.co.obsavel.charisodx2unityplugin.CharisoDx2Activity;

@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	private ActivityController<CharisoDx2Activity> game_;
	private String page_;
	private Activity shown_;
	private int toasts_;
	private final java.util.Set<Notification> notifications_ = java.util.Collections.newSetFromMap(
			new java.util.IdentityHashMap<Notification, Boolean>());

	@Test
	public void run() throws Exception {
		StandIns.start();
		installPlayStore();
		// the device: a phone number on a mobile network
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.TELEPHONY_SERVICE);
		Shadows.shadowOf(phone).setLine1Number("09012345678");
		game_ = Robolectric.buildActivity(CharisoDx2Activity.class).setup();
		shown_ = game_.get();
		settle();
		BufferedReader reader = new BufferedReader(new FileReader(System.getProperty("calls")));
		String line;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			try {
				play(words(line));
			} catch (InvocationTargetException e) {
				System.out.println("  failed: " + e.getCause());
			} catch (Throwable e) {
				System.out.println("  failed: " + e);
			}
			settle();
		}
		reader.close();
	}

	private void play(List<String> words) throws Exception {
		String head = words.get(0);
		if (head.equals("start")) {
			Intent intent = new Intent();
			for (String word : words.subList(2, words.size())) {
				if (word.contains("://")) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(word));
				} else {
					intent.putExtra(word.substring(0, word.indexOf('=')), word.substring(word.indexOf('=') + 1));
				}
			}
			Class<? extends Activity> klass = Class.forName(words.get(1)).asSubclass(Activity.class);
			shown_ = Robolectric.buildActivity(klass, intent).setup().get();
		} else if (head.equals("click")) {
			Activity activity = shown();
			Dialog dialog = ShadowDialog.getLatestDialog();
			View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
					: activity.getWindow().getDecorView();
			int id = activity.getResources().getIdentifier(words.get(1), "id", activity.getPackageName());
			View view = id != 0 ? root.findViewById(id) : find(root, words.get(1));
			long now = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2, view.getHeight() / 2, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, view.getWidth() / 2, view.getHeight() / 2, 0));
		} else if (head.equals("broadcast")) {
			Intent intent = new Intent(words.get(1));
			intent.addCategory(RuntimeEnvironment.getApplication().getPackageName());
			for (String pair : words.subList(2, words.size())) {
				intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
			RuntimeEnvironment.getApplication().sendBroadcast(intent);
		} else if (head.equals("browse")) {
			WebView web = (WebView) find(shown().getWindow().getDecorView(), WebView.class);
			String url = web != null ? Shadows.shadowOf(web).getLastLoadedUrl() : page_;
			HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
			page.setInstanceFollowRedirects(false);
			String back = page.getHeaderField("Location");
			System.out.println("  browser: " + url + " -> " + page.getResponseCode() + " " + back);
			if (back != null && web != null) {
				Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back);
			} else if (back != null) {
				game_.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(back)));
			}
		} else if (head.equals("screen")) {
			print(shown().getWindow().getDecorView(), "  ");
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				print(dialog.getWindow().getDecorView(), "  ");
			}
		} else {
			call(head, words.subList(1, words.size()));
		}
	}

	private void call(String name, List<String> args) throws Exception {
		int dot = name.lastIndexOf('.');
		Class<?> klass = Class.forName(name.substring(0, dot));
		for (Method method : klass.getMethods()) {
			if (!method.getName().equals(name.substring(dot + 1)) || !Modifier.isStatic(method.getModifiers())
					|| method.getParameterTypes().length != args.size()) {
				continue;
			}
			Object[] values = new Object[args.size()];
			try {
				for (int i = 0; i < values.length; i++) {
					values[i] = parse(args.get(i), method.getParameterTypes()[i]);
				}
			} catch (IllegalArgumentException e) {
				continue;
			}
			Object result = method.invoke(null, values);
			if (method.getReturnType() != void.class) {
				System.out.println("  returned: " + result);
			}
			return;
		}
		throw new NoSuchMethodException(name + " with " + args.size() + " arguments");
	}

	private static Object parse(String word, Class<?> type) {
		if (word.equals("activity") && type.isAssignableFrom(Activity.class)) {
			return UnityPlayer.currentActivity;
		} else if (type == String.class) {
			return word.equals("null") ? null : word;
		} else if (type == int.class) {
			return Integer.parseInt(word);
		} else if (type == long.class) {
			return Long.parseLong(word);
		} else if (type == float.class) {
			return Float.parseFloat(word);
		} else if (type == double.class) {
			return Double.parseDouble(word);
		} else if (type == boolean.class && (word.equals("true") || word.equals("false"))) {
			return Boolean.parseBoolean(word);
		}
		throw new IllegalArgumentException(word);
	}

	/** Splits a line into words; a word that starts with a double quote runs to the next one. */
	private static List<String> words(String line) {
		List<String> words = new ArrayList<String>();
		int i = 0;
		while (i < line.length()) {
			if (line.charAt(i) == ' ') {
				i++;
			} else if (line.charAt(i) == '"' && line.indexOf('"', i + 1) > 0) {
				words.add(line.substring(i + 1, line.indexOf('"', i + 1)));
				i = line.indexOf('"', i + 1) + 1;
			} else {
				int end = line.indexOf(' ', i) < 0 ? line.length() : line.indexOf(' ', i);
				words.add(line.substring(i, end));
				i = end;
			}
		}
		return words;
	}

	private Activity shown() {
		return shown_ != null ? shown_ : UnityPlayer.currentActivity;
	}

	private static View find(View view, Object classOrName) {
		if ((view.getClass().getSimpleName().equals(classOrName) || (view instanceof TextView
				&& ((TextView) view).getText().toString().equals(classOrName)) || (classOrName instanceof Class
				&& ((Class<?>) classOrName).isInstance(view))) && view.getVisibility() == View.VISIBLE) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), classOrName);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = "";
		if (view.getId() != View.NO_ID) {
			int pkg = view.getId() >>> 24;
			id = " #" + (pkg == 0x7f || pkg == 0x01 ? view.getResources().getResourceEntryName(view.getId()) : view.getId());
		}
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + view.getClass().getSimpleName() + id + text + " " + view.getWidth() + "x"
				+ view.getHeight() + " at " + view.getLeft() + "," + view.getTop());
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent + "  ");
			}
		}
	}

	/** Lets the main looper and the background tasks finish, then prints what they brought. */
	private void settle() throws Exception {
		for (int i = 0; i < 40; i++) {
			ShadowLooper.shadowMainLooper().idleFor(java.time.Duration.ofMillis(100));
			runStartedServices();
			answerPurchaseScreens(game_.get());
			Intent started;
			while ((started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				System.out.println("  started: " + started.toUri(0));
				if (MarketBillingService.ACTION_BUY_PAGE.equals(started.getAction())) {
					MarketBillingService.answer(started);
				}
				if (started.getDataString() != null && started.getDataString().startsWith("http")) {
					page_ = started.getDataString();
				}
			}
			Thread.sleep(50);
			if (i >= 5 && ShadowLooper.shadowMainLooper().isIdle() && !busy()) {
				break;
			}
		}
		while (toasts_ < ShadowToast.shownToastCount()) {
			toasts_++;
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : Shadows.shadowOf(manager).getAllNotifications()) {
			if (!notifications_.add(notification)) {
				continue;
			}
			System.out.println("  notification: " + notification.extras.get(Notification.EXTRA_TITLE) + " / "
					+ notification.extras.get(Notification.EXTRA_TEXT) + " / " + notification.tickerText);
		}
	}

	/** Runs the services that the app started (Robolectric only records them), as Android would. */
	public static void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent() == null) {
				continue; // a service of another app, such as the Play Store's
			}
			Class<? extends Service> klass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Service service = Robolectric.buildService(klass, intent).create().get();
			System.out.println("  service: " + klass.getName() + " " + intent.getAction());
			Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(service, intent);
		}
	}

	/** The device's Play Store: its billing services answer binds (see the stand-ins in stubs/). */
	public static void installPlayStore() {
		Application app = RuntimeEnvironment.getApplication();
		installService("InAppBillingService", new PlayStoreBillingService(app));
		installService("MarketBillingService", new MarketBillingService(app));
	}

	private static void installService(String name, IBinder binder) {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.android.vending.billing." + name + ".BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = name;
		Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", name), binder);
	}

	/** The Play Store's purchase screen: answers the purchase flow that the activity started. */
	public static void answerPurchaseScreens(Activity activity) throws Exception {
		ShadowActivity.IntentForResult started;
		while ((started = Shadows.shadowOf(activity).getNextStartedActivityForResult()) != null) {
			if (PlayStoreBillingService.ACTION_PURCHASE.equals(started.intent.getAction())) {
				Intent answer = PlayStoreBillingService.answer(started.intent);
				System.out.println("  Play Store purchase screen: " + (answer == null ? "not paid" : "paid"));
				Shadows.shadowOf(activity).receiveResult(started.intent, PlayStoreBillingService.resultCode(answer), answer);
			}
		}
	}

	/** Whether a thread that the app started is still working. */
	private static boolean busy() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			String name = thread.getName();
			if (thread.getState() == Thread.State.RUNNABLE && (name.startsWith("AsyncTask") || name.startsWith("Thread-"))) {
				return true;
			}
		}
		return false;
	}
}
