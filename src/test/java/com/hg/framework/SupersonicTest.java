/*
 * Tests the rewarded-video interstitial backend and the virtual-currency backend built on
 * com.supersonicads, through their managers. Rewards reach the game through a reward server the
 * backends poll. Here that is a RewardServer named in the "supersonic.reward.server" property and
 * paid through server.credit(user, application name, coins). The poll's background work runs
 * inline and its result is posted to the main looper, so TestEngine.idle(n), which moves the
 * looper n seconds on, decides when a poll answers. SSAPublisher.campaigns gives each application
 * key its campaigns' credits; an empty array or a missing key shapes what init finds.
 */
package com.hg.framework;

import static com.hg.framework.InterstitialManager.CallbackMethods.*;
import static com.hg.framework.InterstitialManager.InterstitialErrors.*;
import static com.hg.framework.TestEngine.call;
import static com.hg.framework.TestEngine.idle;
import static com.hg.framework.VirtualCurrencyManager.CallbackMethods.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.hg.android.cocos2dx.Application;
import com.hg.rewards.RewardServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.supersonicads.sdk.SSAFactory;
import com.supersonicads.sdk.SSAOfferWallActivity;
import com.supersonicads.sdk.SSAPublisher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class SupersonicTest {
	private static final String INTERSTITIAL = "com.hg.framework.InterstitialBackendSupersonic";
	private static final String CURRENCY = "com.hg.framework.VirtualCurrencyBackendSupersonic";

	private ActivityController<Application> controller;
	private RewardServer server;
	/**
	 * The installation id, the user the reward server is credited for.
	 */
	private String user;

	@Before
	public void setUp() throws IOException {
		TestEngine.reset();
		// Static SDK data, cleared so each test sees only the keys it sets.
		SSAPublisher.campaigns.clear();
		// the reward poll's background work runs at once, its result comes on the main looper
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				command.run();
			}
		});
		server = new RewardServer();
		// Points the backends at this server; answering() repoints it and tearDown clears it.
		System.setProperty("supersonic.reward.server", server.address());
		// The controller is kept so tests can pause and resume the activity.
		controller = Robolectric.buildActivity(Application.class).setup();
		user = FrameworkWrapper.getUniqueInstallationID();
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("supersonic.reward.server");
		TestEngine.reset();
	}

	private static HashMap<String, String> settings(String applicationKey, String applicationName) {
		return TestEngine.settings("supersonic.application.identifier", applicationKey, "supersonic.application.name", applicationName);
	}

	@Test
	public void createNeedsIdentifierNameOrUser() {
		SharedPreferences options = controller.get().getSharedPreferences("options", Context.MODE_PRIVATE);
		// With the "UniqueIdent" option blank and no key or name, both creates below fail.
		options.edit().putString("UniqueIdent", "").commit();
		assertFalse(InterstitialManager.create("v", INTERSTITIAL, settings(null, null)));
		assertFalse(VirtualCurrencyManager.create("w", CURRENCY, settings(null, null)));
		// A name alone is enough for the currency backend.
		assertTrue(VirtualCurrencyManager.create("w", CURRENCY, settings(null, "name")));
		options.edit().putString("UniqueIdent", "user").commit();
		// Once "UniqueIdent" holds a value, the interstitial backend is created with neither key
		// nor name.
		assertTrue(InterstitialManager.create("v", INTERSTITIAL, settings(null, null)));
	}

	@Test
	public void rewardedVideo() {
		// One key with two campaigns, of 10 and 5 credits.
		SSAPublisher.campaigns.put("video-key", new int[] {10, 5});
		assertTrue(InterstitialManager.create("v", INTERSTITIAL, settings("video-key", "video-app")));
		InterstitialManager.init("v");
		// asked while init runs: answered once it succeeds, with the first campaign's credits
		InterstitialManager.requestInterstitial("v");
		// Nothing is answered until init completes on the looper.
		assertEquals("", TestEngine.take());
		idle(0);
		assertEquals(call(CALLBACK_REWARDED_INTERSTITIAL_RECEIVED, "v", 10), TestEngine.take());
		assertTrue(InterstitialManager.isInterstitialReady("v"));

		// the network's server credits the game's reward server for the watched video, which waits
		// while the activity is paused
		InterstitialManager.showInterstitial("v");
		assertFalse(InterstitialManager.isInterstitialReady("v"));
		server.credit(user, "video-app", 10);
		controller.pause();
		// The credit waits on the server, but nothing is reported while the activity is paused.
		idle(0);
		assertEquals("", TestEngine.take());
		controller.resume();
		idle(0);
		// On resume the video counts as closed; the reward follows one second later, when the poll
		// answers.
		assertEquals(call(CALLBACK_DISMISS_INTERSTITIAL, "v"), TestEngine.take());
		idle(1);
		assertEquals(call(CALLBACK_REWARDED_INTERSTITIAL_FINISHED, "v", 10), TestEngine.take());
		InterstitialManager.dispose("v");
	}

	@Test
	public void initWithoutOffersOrFailedAndRetried() {
		SSAPublisher.campaigns.put("empty-key", new int[0]);
		// An empty campaign list lets init succeed with no offers.
		assertTrue(InterstitialManager.create("none", INTERSTITIAL, settings("empty-key", "none-app")));
		InterstitialManager.init("none");
		idle(0);
		InterstitialManager.requestInterstitial("none");
		// With no offers, the request fails at once without idle.
		assertEquals(call(CALLBACK_FAILED_INTERSTITIAL, "none", INTERSTITIAL_ERROR_UNKNOWN), TestEngine.take());
		InterstitialManager.dispose("none");

		// an unknown key fails init; each request retries it
		assertTrue(InterstitialManager.create("v", INTERSTITIAL, settings("new-key", "retry-app")));
		InterstitialManager.init("v");
		idle(0);
		InterstitialManager.requestInterstitial("v");
		idle(0);
		assertEquals(call(CALLBACK_FAILED_INTERSTITIAL, "v", INTERSTITIAL_ERROR_UNKNOWN), TestEngine.take());
		// Once the key is known, the next request's retried init succeeds and reports the only
		// campaign's 7.
		SSAPublisher.campaigns.put("new-key", new int[] {7});
		InterstitialManager.requestInterstitial("v");
		idle(0);
		assertEquals(call(CALLBACK_REWARDED_INTERSTITIAL_RECEIVED, "v", 7), TestEngine.take());
		InterstitialManager.dispose("v");
	}

	@Test
	public void offerwallAndDispose() {
		assertTrue(VirtualCurrencyManager.create("w", CURRENCY, settings("wall-key", "wall-app")));
		assertTrue(InterstitialManager.create("v", INTERSTITIAL, settings("wall-key", "wall-app")));
		VirtualCurrencyManager.init("w");
		InterstitialManager.init("v");
		idle(0);

		VirtualCurrencyManager.requestOffers("w");
		// The wall is started without a result, so its close is learned from the game's resume and
		// from the SDK.
		Intent wall = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(SSAOfferWallActivity.class.getName(), wall.getComponent().getClassName());
		server.credit(user, "wall-app", 20);
		// the wall closes while the game is paused; the game's resume and the SDK both tell of it, once in all
		controller.pause();
		Robolectric.buildActivity(SSAOfferWallActivity.class, wall).setup().destroy();
		controller.resume();
		assertEquals(call(CALLBACK_OFFERWALL_CLOSED, "w"), TestEngine.take());
		idle(1);
		// The 20 credited while the wall was open come with the next poll.
		assertEquals(call(CALLBACK_CURRENCY_UPDATE, "w", 20), TestEngine.take());

		// both backends hold the one publisher; the last dispose releases it and the wall's resume
		SSAPublisher shared = SSAFactory.getPublisherInstance(controller.get());
		VirtualCurrencyManager.requestOffers("w");
		InterstitialManager.dispose("v");
		idle(0);
		// Disposing one backend leaves the publisher with the other.
		assertSame(shared, SSAFactory.getPublisherInstance(controller.get()));
		VirtualCurrencyManager.dispose("w");
		idle(0);
		// After the last dispose, the factory hands out a new publisher.
		assertNotSame(shared, SSAFactory.getPublisherInstance(controller.get()));
		controller.pause().resume();
		// The wall opened before the disposes is not reported closed on this resume.
		assertEquals("", TestEngine.take());

		// disposed backends are polled no more: the coins go to the one left, whose name is sent encoded
		assertTrue(VirtualCurrencyManager.create("x", CURRENCY, settings("wall-key", "wall & co")));
		VirtualCurrencyManager.init("x");
		// The server matches this credit by the exact name, space and "&" included.
		server.credit(user, "wall & co", 3);
		VirtualCurrencyManager.requestCurrencyUpdate("x");
		idle(1);
		assertEquals(call(CALLBACK_CURRENCY_UPDATE, "x", 3), TestEngine.take());
		VirtualCurrencyManager.dispose("x");
	}

	@Test
	public void requestedAgainWhileAPollRunsOneChainGoesOn() {
		assertTrue(VirtualCurrencyManager.create("a", CURRENCY, settings("key", "app-a")));
		VirtualCurrencyManager.init("a");
		VirtualCurrencyManager.requestCurrencyUpdate("a");
		// the poll runs, and is asked for again before its answer is handled
		shadowOf(Looper.getMainLooper()).runOneTask();
		// Asked again while the first poll's answer is still queued.
		VirtualCurrencyManager.requestCurrencyUpdate("a");
		// One coin per pass must arrive exactly at the 30 and 60 s marks, neither early nor twice.
		for (int wait : new int[] {30, 60}) {
			server.credit(user, "app-a", 1);
			idle(wait - 1);
			assertEquals("", TestEngine.take());
			idle(1);
			assertEquals(call(CALLBACK_CURRENCY_UPDATE, "a", 1), TestEngine.take());
		}
		VirtualCurrencyManager.dispose("a");
	}

	@Test
	public void requestedWhileADisposedModulesPollRuns() {
		// the polls' fetches wait until the test lets them run
		final ArrayList<Runnable> fetches = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable command) {
				// Queues each fetch instead of running it, so the test chooses when each poll
				// reads the server.
				fetches.add(command);
			}
		});
		for (String gem : new String[] {"ruby", "jade"}) {
			SSAPublisher.campaigns.put("key-" + gem, new int[] {10});
			// Each module has its own key and application name, so the server's credits tell them
			// apart.
			assertTrue(InterstitialManager.create(gem, INTERSTITIAL, settings("key-" + gem, "app-" + gem)));
			InterstitialManager.init(gem);
			InterstitialManager.requestInterstitial(gem);
		}
		idle(0);
		InterstitialManager.showInterstitial("ruby");
		idle(0);
		InterstitialManager.dispose("ruby");
		idle(1);
		// ruby's poll is fetching when jade's video closes
		InterstitialManager.showInterstitial("jade");
		idle(0);
		// Discards the callbacks of jade's show, leaving only its reward to check.
		TestEngine.take();
		server.credit(user, "app-ruby", 10);
		server.credit(user, "app-jade", 25);
		// The first queued fetch is ruby's, while 10 coins for ruby wait on the server.
		fetches.remove(0).run();
		idle(1);
		fetches.remove(0).run();
		idle(0);
		// Only jade's 25 is reported; ruby's 10 reaches no one.
		assertEquals(call(CALLBACK_REWARDED_INTERSTITIAL_FINISHED, "jade", 25), TestEngine.take());
		InterstitialManager.dispose("jade");
	}

	/** A reward server of the test's own that answers check.php and claim.php with the given text. */
	private static HttpServer answering(final String check, final String claim) throws IOException {
		// Port 0 lets the system pick a free port, read back below for the property.
		HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		fake.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Any path not ending in check.php gets the claim text.
				byte[] body = (exchange.getRequestURI().getPath().endsWith("check.php") ? check : claim).getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		fake.start();
		// Repoints the backends from the RewardServer to this server until the next call or
		// tearDown replaces it.
		System.setProperty("supersonic.reward.server", "http://127.0.0.1:" + fake.getAddress().getPort());
		return fake;
	}

	@Test
	public void currencyPolling() throws IOException {
		assertTrue(VirtualCurrencyManager.create("a", CURRENCY, settings("key", "app-a")));
		assertTrue(VirtualCurrencyManager.create("b", CURRENCY, settings("key", "app-b")));
		VirtualCurrencyManager.init("a");
		VirtualCurrencyManager.init("b");

		// each listener in turn, then backing off 30, 60, 120, then 300 s after each round
		server.credit(user, "app-a", 5);
		server.credit(user, "app-b", 6);
		VirtualCurrencyManager.requestCurrencyUpdate("a");
		idle(1);
		// One request polls both modules; a's update is recorded before b's.
		assertEquals(call(CALLBACK_CURRENCY_UPDATE, "a", 5) + call(CALLBACK_CURRENCY_UPDATE, "b", 6), TestEngine.take());
		// Only b is credited in each pass, so each pass expects one callback, exactly at its wait.
		for (int wait : new int[] {30, 60, 120, 300, 300}) {
			server.credit(user, "app-b", 1);
			idle(wait - 1);
			assertEquals("", TestEngine.take());
			idle(1);
			assertEquals(call(CALLBACK_CURRENCY_UPDATE, "b", 1), TestEngine.take());
		}

		// only "coins@timestamp" with its claim answered "ok" counts
		String[][] replies = {{"25@7", "ok", call(CALLBACK_CURRENCY_UPDATE, "a", 25) + call(CALLBACK_CURRENCY_UPDATE, "b", 25)},
				{"25", "ok", ""}, {"25@7@8", "ok", ""}, {"25@7", "invalid", ""}};
		for (String[] reply : replies) {
			HttpServer fake = answering(reply[0], reply[1]);
			// An explicit request is answered within a second, whatever wait the backoff has
			// reached.
			VirtualCurrencyManager.requestCurrencyUpdate("a");
			idle(1);
			// Stopped at once, before the next reply starts its own server.
			fake.stop(0);
			// The reply pair is the failure message, naming the case that failed.
			assertEquals(reply[0] + " " + reply[1], reply[2], TestEngine.take());
		}
		VirtualCurrencyManager.dispose("a");
		VirtualCurrencyManager.dispose("b");
	}
}
