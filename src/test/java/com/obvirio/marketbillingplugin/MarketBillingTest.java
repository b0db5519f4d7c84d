package com.obvirio.marketbillingplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.MarketBillingService;

import example.UnityExample;

@RunWith(RobolectricTestRunner.class)
public class MarketBillingTest {
	private static final String NOT_AVAILABLE = "ストアが利用できません。アプリを使用することはできますが、アイテムの購入を行うことはできません。";

	private static Activity open(String preferences, String sku) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarketBillingPluginActivity.class);
		intent.putExtra("preferences", preferences).putExtra("sku", sku);
		return Robolectric.buildActivity(MarketBillingPluginActivity.class, intent).setup().get();
	}

	/** Lets Android Market's buy pages answer and its broadcasts arrive. */
	private static void settle() throws Exception {
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
			Intent started;
			while ((started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (MarketBillingService.ACTION_BUY_PAGE.equals(started.getAction())) {
					MarketBillingService.answer(started);
				}
			}
		}
	}

	private static boolean stored(String preferences, String sku) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(preferences, Context.MODE_PRIVATE)
				.getBoolean(sku, false);
	}

	@Test
	public void paidPurchaseIsRecordedAndRestored() throws Exception {
		UnityExample.installPlayStore();
		MarketBillingService.willPay("gold");
		Activity activity = open("shop", "gold");
		settle();
		assertTrue(activity.isFinishing());
		assertTrue(MarketBillingPlugin.isPurchased(activity, "shop", "gold"));

		Activity restore = open("restored", MarketBillingPluginActivity.skuRequestTransaction_);
		settle();
		assertTrue(stored("restored", "gold"));
		assertTrue(restore.isFinishing());
	}

	@Test
	public void unpaidPurchaseIsCanceled() throws Exception {
		UnityExample.installPlayStore();
		Activity activity = open("shop", "silver");
		settle();
		assertTrue(activity.isFinishing());
		assertFalse(stored("shop", "silver"));
	}

	@Test
	public void missingExtrasPurchasedItemsAndMissingMarketEndWithAToast() {
		Activity activity = open(null, "gold");
		assertTrue(activity.isFinishing());
		assertEquals(NOT_AVAILABLE, ShadowToast.getTextOfLatestToast());

		MarketBillingPluginActivity.setPurchased(RuntimeEnvironment.getApplication(), "shop", "owned", true);
		assertTrue(open("shop", "owned").isFinishing());
		assertEquals("このアイテムはすでに購入されています。", ShadowToast.getTextOfLatestToast());

		assertTrue(open("shop", "bronze").isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ストアのバージョンが古い"));
	}

	@Test
	public void viewBuysWhileShownAndCloses() throws Exception {
		UnityExample.installPlayStore();
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		MarketBillingService.willPay("stage2");
		MarketBillingPluginView.open(game, "views", "stage2");
		ShadowLooper.idleMainLooper();
		assertTrue(MarketBillingPluginView.isProgress(game));
		settle();
		assertTrue(stored("views", "stage2"));
		assertFalse(MarketBillingPluginView.isProgress(game));

		MarketBillingPluginView.open(game, "views", "stage3");
		ShadowLooper.idleMainLooper();
		MarketBillingPluginView.close(game);
		ShadowLooper.idleMainLooper();
		assertFalse(MarketBillingPluginView.isProgress(game));
	}

	@Test
	public void pluginKeepsPurchasesAndToastsUnsupportedBilling() {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		assertFalse(MarketBillingPlugin.isPurchased(game, "plugin", "vip"));
		MarketBillingPlugin.setPurchased(game, "plugin", "vip", true);
		assertTrue(MarketBillingPlugin.isPurchased(game, "plugin", "vip"));
		assertTrue(stored("plugin", "vip"));
		MarketBillingPlugin.toastBillingNotSupported(game);
		ShadowLooper.idleMainLooper();
		assertEquals(NOT_AVAILABLE, ShadowToast.getTextOfLatestToast());
	}
}
