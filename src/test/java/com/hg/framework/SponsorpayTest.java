/*
 * Tests the rewarded-video interstitial backend and the virtual-currency backend built on
 * com.sponsorpay, through their managers. SponsorPay's static fields set the coins on offer and
 * whether the currency server fails. runScreen runs each screen the app starts for a result as a
 * real SPOfferActivity. TestEngine.idle(n) moves the main looper n seconds on, so posted work and
 * currency polls come due. TestEngine.take() drains the callbacks recorded so far, and strings
 * built with call() are compared against them.
 */
package com.hg.framework;

import static com.hg.framework.InterstitialManager.CallbackMethods.*;
import static com.hg.framework.InterstitialManager.InterstitialErrors.*;
import static com.hg.framework.TestEngine.call;
import static com.hg.framework.TestEngine.idle;
import static com.hg.framework.VirtualCurrencyManager.CallbackMethods.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.hg.android.cocos2dx.Application;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SPOfferActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SponsorpayTest {
	/**
	 * The managers create backends from a class name, so the names are given as strings.
	 */
	private static final String INTERSTITIAL = "com.hg.framework.InterstitialBackendSponsorpay";
	private static final String CURRENCY = "com.hg.framework.VirtualCurrencyBackendSponsorpay";

	private Application app;

	@Before
	public void setUp() {
		TestEngine.reset();
		// These static fields outlive a test, so each test starts with no coins and a working
		// currency server.
		SponsorPay.videoOfferCoins = 0;
		SponsorPay.offerWallCoins = 0;
		SponsorPay.currencyServerDown = false;
		app = Robolectric.buildActivity(Application.class).setup().get();
	}

	@After
	public void tearDown() {
		TestEngine.reset();
	}

	private static HashMap<String, String> settings(String appId, String token) {
		return TestEngine.settings("sponsorpay.application.identifier", appId, "sponsorpay.security.token", token);
	}

	/** Android's part: runs the screen the app started for a result, presses its button or not, and hands its result back. */
	private void runScreen(boolean press) {
		ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		// The screen is built from the exact intent the app started, so it runs with what the app
		// put in it.
		Activity screen = Robolectric.buildActivity(SPOfferActivity.class, started.intent).setup().get();
		if (press) {
			((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).performClick();
		}
		// Hands the screen's own result code and data to the app, as Android does when a started
		// screen returns.
		shadowOf(app).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	@Test
	public void createNeedsIdentifierAndToken() {
		// A missing identifier or a missing token each make create fail.
		assertFalse(InterstitialManager.create("sp", INTERSTITIAL, settings(null, "secret")));
		assertFalse(InterstitialManager.create("sp", INTERSTITIAL, settings("app", null)));
		assertFalse(VirtualCurrencyManager.create("vc", CURRENCY, settings("app", null)));
		// init on the module whose create failed does not stop the later create under the same
		// name from succeeding.
		VirtualCurrencyManager.init("vc");
		assertTrue(InterstitialManager.create("sp", INTERSTITIAL, settings("app", "secret")));
		assertTrue(VirtualCurrencyManager.create("vc", CURRENCY, settings("app", "secret")));
	}

	@Test
	public void rewardedVideo() {
		assertTrue(InterstitialManager.create("sp", INTERSTITIAL, settings("video-app", "secret")));
		InterstitialManager.requestInterstitial("sp");
		// Requested before init, the request fails at once as invalid, without any idle.
		assertEquals(call(CALLBACK_FAILED_INTERSTITIAL, "sp", INTERSTITIAL_ERROR_INVALID_REQUEST), TestEngine.take());

		InterstitialManager.init("sp");
		InterstitialManager.requestInterstitial("sp");
		idle(0);
		// With no coins on offer, the video request fails with no fill.
		assertEquals(call(CALLBACK_FAILED_INTERSTITIAL, "sp", INTERSTITIAL_ERROR_NO_FILL), TestEngine.take());

		SponsorPay.videoOfferCoins = 2.4;
		InterstitialManager.requestInterstitial("sp");
		idle(0);
		assertEquals(call(CALLBACK_DEFAULT_INTERSTITIAL_RECEIVED, "sp"), TestEngine.take());
		assertTrue(InterstitialManager.isInterstitialReady("sp"));

		// the watched video's 2.4 coins come back rounded up, the closed screen as dismiss
		InterstitialManager.showInterstitial("sp");
		// Showing uses up the loaded video; it is not ready again until a new request.
		assertFalse(InterstitialManager.isInterstitialReady("sp"));
		runScreen(true);
		idle(0);
		// Both callbacks come in one take, the dismiss before the reward.
		assertEquals(call(CALLBACK_DISMISS_INTERSTITIAL, "sp") + call(CALLBACK_REWARDED_INTERSTITIAL_FINISHED, "sp", 3), TestEngine.take());

		// once disposed, a screen that returns is no longer the backend's
		InterstitialManager.requestInterstitial("sp");
		idle(0);
		InterstitialManager.showInterstitial("sp");
		// Discards the received and show callbacks, so the check below sees only what follows the
		// dispose.
		TestEngine.take();
		InterstitialManager.dispose("sp");
		runScreen(false);
		idle(0);
		assertEquals("", TestEngine.take());
	}

	@Test
	public void offerwall() {
		assertTrue(VirtualCurrencyManager.create("vc", CURRENCY, settings("wall-app", "secret")));
		// without credentials the wall cannot open and is closed at once
		VirtualCurrencyManager.requestOffers("vc");
		assertEquals(call(CALLBACK_OFFERWALL_CLOSED, "vc"), TestEngine.take());

		VirtualCurrencyManager.init("vc");
		SponsorPay.offerWallCoins = 4.5;
		VirtualCurrencyManager.requestOffers("vc");
		runScreen(true);
		// The closed callback comes as soon as the screen's result is handed back, before any
		// idle.
		assertEquals(call(CALLBACK_OFFERWALL_CLOSED, "vc"), TestEngine.take());
		idle(1);
		// The 4.5 coins arrive one second later as 5.
		assertEquals(call(CALLBACK_CURRENCY_UPDATE, "vc", 5), TestEngine.take());
		VirtualCurrencyManager.dispose("vc");
	}

	@Test
	public void currencyPollingBacksOff() {
		assertTrue(VirtualCurrencyManager.create("a", CURRENCY, settings("app-a", "secret")));
		assertTrue(VirtualCurrencyManager.create("b", CURRENCY, settings("app-b", "secret")));
		VirtualCurrencyManager.init("a");
		VirtualCurrencyManager.init("b");
		// Each start gives the handle that credit() pays into for that app and this user.
		String user = FrameworkWrapper.getUniqueInstallationID();
		String a = SponsorPay.start("app-a", user, "secret", app);
		String b = SponsorPay.start("app-b", user, "secret", app);

		// each listener in turn; 0.4 rounds to nothing, 2.5 to 3
		SponsorPay.credit(a, 0.4);
		SponsorPay.credit(b, 2.5);
		// Asking for a alone polls every listener, so b's coins are reported too.
		VirtualCurrencyManager.requestCurrencyUpdate("a");
		idle(1);
		assertEquals(call(CALLBACK_CURRENCY_UPDATE, "b", 3), TestEngine.take());

		// After each poll the next one waits longer: 30, 60 and 120 s, then 300 s with no further
		// growth. Each pass credits one coin and expects it exactly at its wait, not a second
		// before.
		for (int wait : new int[] {30, 60, 120, 300, 300}) {
			SponsorPay.credit(a, 1);
			idle(wait - 1);
			assertEquals("", TestEngine.take());
			idle(1);
			assertEquals(call(CALLBACK_CURRENCY_UPDATE, "a", 1), TestEngine.take());
		}

		// disposed listeners are asked no more
		VirtualCurrencyManager.dispose("a");
		VirtualCurrencyManager.dispose("b");
		SponsorPay.credit(a, 1);
		VirtualCurrencyManager.requestCurrencyUpdate("a");
		// 600 s is more than a full 300 s wait, so any remaining poll would have reported.
		idle(600);
		assertEquals("", TestEngine.take());
	}

	@Test
	public void currencyServerErrorAfterTheLastListenerLeft() {
		assertTrue(VirtualCurrencyManager.create("a", CURRENCY, settings("app-a", "secret")));
		VirtualCurrencyManager.init("a");
		SponsorPay.currencyServerDown = true;
		VirtualCurrencyManager.requestCurrencyUpdate("a");
		// the request goes out, the listener leaves, then the error comes back
		shadowOf(Looper.getMainLooper()).runOneTask();
		VirtualCurrencyManager.dispose("a");
		idle(600);
		// The late error finds no listener and reports nothing.
		assertEquals("", TestEngine.take());
	}
}
