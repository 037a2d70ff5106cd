package com.hg.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.vending.billing.PlayStoreBillingService;
import com.hg.android.cocos2dx.Application;
import com.hg.framework.BillingManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;

/**
 * Does the engine's part for billing: the Play Store stand-in sells two items (unpaid), the host
 * binds it, and the engine checks support, asks for item information, buys and restores. Every
 * native callback is printed as "engine: ...".
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleBilling {
	@Test
	public void run() {
		Application app = Robolectric.buildActivity(Application.class).setup().get();
		PlayStoreBillingService store = new PlayStoreBillingService(app);
		store.addItem("coins", "100 Coins", "0.99");
		store.addItem("premium", "Premium", "2.99");
		shadowOf(app.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(PlayStoreBillingService.ACTION_BIND)
				.setPackage(PlayStoreBillingService.PACKAGE), PlayStoreBillingService.COMPONENT, store);

		BillingManager.configure(1);
		HashMap<String, String> properties = new HashMap<String, String>();
		// The item keys sort "coins" as consumable and "premium" as managed; only "coins" is
		// bought below.
		properties.put("billingmanager.consumable.item.1", "coins");
		properties.put("billingmanager.managed.item.1", "premium");
		System.out.println("create: " + BillingManager.create("billing", "com.hg.framework.BillingBackendGooglePlay", properties));
		BillingManager.init("billing");
		ShadowLooper.idleMainLooper();

		System.out.println("requestInAppPurchaseSupported (billing, then unknown):");
		BillingManager.requestInAppPurchaseSupported("billing");
		// "unknown" was never created, so this prints the manager's answer for an id it does not
		// hold.
		BillingManager.requestInAppPurchaseSupported("unknown");
		ShadowLooper.idleMainLooper();

		System.out.println("requestItemInformation:");
		BillingManager.requestItemInformation("billing");
		ShadowLooper.idleMainLooper();

		System.out.println("requestPurchase coins (the store is unpaid):");
		BillingManager.requestPurchase("billing", "coins");
		ShadowLooper.idleMainLooper();
		Intent screen = shadowOf(app).getNextStartedActivity();
		System.out.println("purchase screen started: " + screen);
		// setup() runs the purchase screen so its result code and intent are set; receiveResult
		// then delivers them to the Application as an activity result.
		ShadowActivity purchase = shadowOf(Robolectric.buildActivity(PlayStoreBillingService.PurchaseActivity.class, screen).setup().get());
		shadowOf(app).receiveResult(screen, purchase.getResultCode(), purchase.getResultIntent());

		System.out.println("requestRestorePurchases (nothing owned, so no callback):");
		BillingManager.requestRestorePurchases("billing");
		ShadowLooper.idleMainLooper();

		BillingManager.dispose("billing");
		ShadowLooper.idleMainLooper();
		System.out.println("disposed; service connections unbound: " + shadowOf(app.getApplication()).getUnboundServiceConnections().size());
	}
}
