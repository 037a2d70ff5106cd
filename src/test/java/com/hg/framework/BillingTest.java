/*
 * Tests drive BillingManager through module "billing", backed by BillingBackendGooglePlay. The
 * backend binds to a PlayStoreBillingService that Robolectric returns for the store's bind intent.
 * The store sells "coins" and "premium"; the properties declare coins consumable, and premium and
 * "unsold" managed. purchase() plays the store's purchase screen and hands its result back to the
 * app. Engine callbacks are read from NativeEngine.calls by method ordinal, and tearDown disposes
 * the module so each test starts unbound.
 */
package com.hg.framework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.vending.billing.PlayStoreBillingService;
import com.hg.android.cocos2dx.Application;
import com.hg.engine.NativeEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private static final String ID = "billing";
	/**
	 * Callback method numbers are the ordinals of BillingManager.CallbackMethods.
	 */
	private static final int SUCCESS = BillingManager.CallbackMethods.CALLBACK_ON_REQUEST_PURCHASE_SUCCESS.ordinal();
	private static final int FAILURE = BillingManager.CallbackMethods.CALLBACK_ON_REQUEST_PURCHASE_FAILURE.ordinal();
	private static final int RESTORED = BillingManager.CallbackMethods.CALLBACK_ON_TRANSACTION_RESTORED.ordinal();
	private static final int SUPPORTED = BillingManager.CallbackMethods.CALLBACK_ON_INAPP_PURCHASE_SUPPORTED.ordinal();
	private static final int RECEIVED = BillingManager.CallbackMethods.CALLBACK_ON_RECEIVED_ITEM_INFORMATION.ordinal();
	private static final int ITEM = BillingManager.CallbackMethods.CALLBACK_CREATE_NATIVE_ITEM_INFORMATION.ordinal();

	private Application app;
	private ShadowApplication host;
	private PlayStoreBillingService store;

	@Before
	public void setUp() {
		NativeEngine.calls.clear();
		app = Robolectric.buildActivity(Application.class).setup().get();
		host = shadowOf(app.getApplication());
		store = new PlayStoreBillingService(app);
		store.addItem("coins", "100 Coins", "0.99");
		store.addItem("premium", "Premium", "2.99");
		// Binding to ACTION_BIND in the store's package connects to this store instance.
		host.setComponentNameAndServiceForBindServiceForIntent(new Intent(PlayStoreBillingService.ACTION_BIND)
				.setPackage(PlayStoreBillingService.PACKAGE), PlayStoreBillingService.COMPONENT, store);
		// 7 is the callback object every engine callback must carry, as calls() checks.
		BillingManager.configure(7);
		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("billingmanager.consumable.item.1", "coins");
		properties.put("billingmanager.managed.item.1", "premium");
		properties.put("billingmanager.managed.item.2", "unsold");
		assertTrue(BillingManager.create(ID, "com.hg.framework.BillingBackendGooglePlay", properties));
		BillingManager.init(ID);
		// Lets the service binding started by init complete.
		ShadowLooper.idleMainLooper();
	}

	@After
	public void tearDown() {
		BillingManager.dispose(ID);
		ShadowLooper.idleMainLooper();
	}

	/** Callbacks the engine got with this method, as "identifier:args" */
	private List<String> calls(int method) {
		List<String> found = new ArrayList<String>();
		for (NativeEngine.Call call : NativeEngine.calls) {
			if (call.callbackMethod == method) {
				assertEquals(7, call.callbackObject);
				// For example, "billing:coins,1", or "billing:" for a call with no args.
				found.add(call.identifier + ":" + (call.args == null ? "" : String.join(",", call.args)));
			}
		}
		return found;
	}

	/** Requests a purchase and lets the purchase screen the store started end as it does. */
	private void purchase(String itemId) {
		BillingManager.requestPurchase(ID, itemId);
		ShadowLooper.idleMainLooper();
		Intent screen = shadowOf(app).getNextStartedActivity();
		// No screen is started when the store refuses at once, as for an owned managed item.
		if (screen != null) {
			ShadowActivity purchase = shadowOf(Robolectric.buildActivity(
					PlayStoreBillingService.PurchaseActivity.class, screen).setup().get());
			// Delivers the purchase activity's result code and intent to the app, as
			// startActivityForResult would.
			shadowOf(app).receiveResult(screen, purchase.getResultCode(), purchase.getResultIntent());
		}
	}

	@Test
	public void createFailsForAnUnknownClass() {
		assertFalse(BillingManager.create("other", "com.hg.framework.NoSuchBackend", new HashMap<String, String>()));
	}

	@Test
	public void initBindsTheBillingService() {
		// init makes exactly one service binding.
		assertEquals(1, host.getBoundServiceConnections().size());
		BillingManager.requestInAppPurchaseSupported(ID);
		ShadowLooper.idleMainLooper();
		// An argument of "1" means in-app purchase is supported.
		assertEquals(List.of(ID + ":1"), calls(SUPPORTED));
	}

	@Test
	public void unknownIdentifierIsNotSupportedAtOnce() {
		BillingManager.requestInAppPurchaseSupported("unknown");
		// An unknown identifier is answered "0" at once, without idling the looper.
		assertEquals(List.of("unknown:0"), calls(SUPPORTED));
	}

	@Test
	public void itemInformationForTheItemsTheStoreSells() {
		BillingManager.requestItemInformation(ID);
		ShadowLooper.idleMainLooper();
		List<String> items = calls(ITEM);
		// "unsold" is not in the store, so only two items come back. One ITEM callback is sent per
		// item, and then a single RECEIVED with no args comes last.
		assertEquals(2, items.size());
		assertTrue(items.contains(ID + ":coins,100 Coins,0.99"));
		assertTrue(items.contains(ID + ":premium,Premium,2.99"));
		assertEquals(List.of(ID + ":"), calls(RECEIVED));
		assertEquals(RECEIVED, NativeEngine.calls.get(NativeEngine.calls.size() - 1).callbackMethod);
	}

	@Test
	public void unpaidPurchaseFails() {
		purchase("coins");
		// An unpaid store ends the purchase screen so that the engine gets a USER_CANCELED
		// failure.
		assertEquals(List.of(ID + ":coins," + BillingError.USER_CANCELED.ordinal()), calls(FAILURE));
		assertTrue(calls(SUCCESS).isEmpty());
	}

	@Test
	public void paidConsumableIsConsumed() {
		store.setPaid(true);
		purchase("coins");
		purchase("coins");
		// A consumable is consumed after purchase, so it can be bought twice, and a restore
		// reports nothing for it.
		assertEquals(List.of(ID + ":coins,1", ID + ":coins,1"), calls(SUCCESS));
		BillingManager.requestRestorePurchases(ID);
		ShadowLooper.idleMainLooper();
		assertTrue(calls(RESTORED).isEmpty());
	}

	@Test
	public void paidManagedItemIsRestoredAndOwned() {
		store.setPaid(true);
		purchase("premium");
		assertEquals(List.of(ID + ":premium,1"), calls(SUCCESS));
		BillingManager.requestRestorePurchases(ID);
		ShadowLooper.idleMainLooper();
		// A managed item stays owned, so a restore reports it.
		assertEquals(List.of(ID + ":premium,1"), calls(RESTORED));
		// an owned item gets no purchase screen; BillingAPI turns the buy intent's code into ERROR
		purchase("premium");
		assertEquals(List.of(ID + ":premium," + BillingError.ERROR.ordinal()), calls(FAILURE));
	}

	@Test
	public void disposeUnbindsAndUnregisters() {
		BillingManager.requestPurchase(ID, "coins");
		ShadowLooper.idleMainLooper();
		// The purchase screen is left open while the module is disposed.
		Intent screen = shadowOf(app).getNextStartedActivity();
		BillingManager.dispose(ID);
		ShadowLooper.idleMainLooper();
		// dispose unbinds the one service connection.
		assertEquals(1, host.getUnboundServiceConnections().size());
		shadowOf(app).receiveResult(screen, android.app.Activity.RESULT_CANCELED, null);
		BillingManager.requestInAppPurchaseSupported(ID);
		// The late purchase result after dispose gives no failure callback, and the forgotten id
		// is answered "0".
		assertTrue(calls(FAILURE).isEmpty());
		assertEquals(List.of(ID + ":0"), calls(SUPPORTED));
	}
}
