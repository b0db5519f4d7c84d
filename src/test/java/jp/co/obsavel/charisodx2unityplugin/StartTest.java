package jp.co.obsavel.charisodx2unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.net.Uri;

import com.obvirio.newdxdeeplinkpluginunity.DeepLinkUnityActivity;
import com.unity3d.player.UnityPlayer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherActivityBecomesUnitysCurrentActivity() {
		CharisoDx2Activity activity = Robolectric.buildActivity(CharisoDx2Activity.class).setup().get();
		assertSame(activity, UnityPlayer.currentActivity);
		assertEquals("com.obvirio.charisodx", activity.getPackageName());
	}

	@Test
	public void deepLinkIsSentToUnityAndStartsTheGame() {
		UnityPlayer.messages.clear();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://stage/3?x=1"));
		ActivityController<DeepLinkUnityActivity> controller = Robolectric.buildActivity(DeepLinkUnityActivity.class, view).setup();
		DeepLinkUnityActivity activity = controller.get();
		assertEquals("[DeepLinkManager.callByDeepLink(stage/3/x=1)]", UnityPlayer.messages.toString());
		Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(CharisoDx2Activity.class.getName(), started.getComponent().getClassName());
		assertEquals("myapp://stage/3?x=1", started.getDataString());
		// back on this screen, the link is not sent again
		controller.pause().resume();
		assertEquals(1, UnityPlayer.messages.size());
		assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
	}
}
