package jp.co.obsavel.unityinappbillingplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.util.Base64;

import com.android.vending.billing.PlayStoreBillingService;
import com.unity3d.player.UnityPlayer;

import example.UnityExample;
import jp.co.obsavel.charisodx2unityplugin.CharisoDx2Activity;

@RunWith(RobolectricTestRunner.class)
public class BillingPluginTest {
	private ActivityController<CharisoDx2Activity> game_;
	private KeyPair keys_;

	@Before
	public void setUp() throws Exception {
		UnityPlayer.messages.clear();
		BillingPlugin.sManager = null;
		game_ = Robolectric.buildActivity(CharisoDx2Activity.class).setup();
		keys_ = newKeys();
	}

	@After
	public void tearDown() {
		game_.destroy();
	}

	private static KeyPair newKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	private String publicKey() {
		return Base64.encodeToString(keys_.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	/** Waits for the billing message to Unity that starts with head, and returns it. */
	private String await(String head) throws Exception {
		for (int i = 0; i < 300; i++) {
			ShadowLooper.idleMainLooper();
			UnityExample.answerPurchaseScreens(game_.get());
			synchronized (UnityPlayer.messages) {
				for (String message : UnityPlayer.messages) {
					String text = message.substring("Shop.OnBilling(".length(), message.length() - 1);
					if (text.startsWith(head)) {
						UnityPlayer.messages.remove(message);
						return text;
					}
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no message " + head + " in " + UnityPlayer.messages);
	}

	@Test
	public void purchasesGoThroughThePlayStoreAndTheGamesActivityResult() throws Exception {
		UnityExample.installPlayStore();
		assertTrue(BillingPlugin.Install("Shop", "OnBilling", publicKey(), "coin100", "noads"));
		assertEquals("QuerySuccess<#>", await("QuerySuccess"));
		assertTrue(BillingPlugin.IsEnableBilling());
		assertFalse(BillingPlugin.Install("Shop", "OnBilling", publicKey()));

		assertTrue(BillingPlugin.BuyItem("coin100", 1001));
		assertTrue(await("PurchaseError").contains("User canceled"));

		PlayStoreBillingService.willPay("coin100", keys_.getPrivate());
		BillingPlugin.BuyItem("coin100", 1001);
		assertTrue(await("PurchaseSuccess<#>").contains("??coin100??"));
		assertTrue(await("ConsumeSuccess<#>").contains("??coin100??"));

		PlayStoreBillingService.willPay("noads", keys_.getPrivate());
		BillingPlugin.BuyItem("noads", 1002, false);
		assertTrue(await("PurchaseSuccess<#>").contains("??noads??"));
		BillingPlugin.BuyItem("noads", 1002, false);
		assertTrue(await("PurchaseError").contains("Item Already Owned"));

		BillingPlugin.Restore();
		assertEquals("QuerySuccess<#>noads", await("QuerySuccess"));
		BillingPlugin.Dispose();
		assertFalse(BillingPlugin.activityResult(1002, Activity.RESULT_OK, null));
	}

	@Test
	public void purchaseSignedWithAnotherKeyIsRefused() throws Exception {
		UnityExample.installPlayStore();
		BillingPlugin.Install("Shop", "OnBilling", publicKey());
		await("QuerySuccess");
		PlayStoreBillingService.willPay("forged", newKeys().getPrivate());
		BillingPlugin.BuyItem("forged", 1003, true);
		assertTrue(await("PurchaseError").contains("Signature verification failed"));
	}

	@Test
	public void withoutThePlayStoreBillingIsNotEnabled() throws Exception {
		assertFalse(BillingPlugin.IsEnableBilling());
		assertFalse(BillingPlugin.BuyItem("coin100", 1001));
		assertTrue(BillingPlugin.Install("Shop", "OnBilling", publicKey()));
		ShadowLooper.idleMainLooper();
		assertFalse(BillingPlugin.IsEnableBilling());
		assertTrue(UnityPlayer.messages.isEmpty());
	}
}
