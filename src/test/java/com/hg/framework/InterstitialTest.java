/*
 * Drives InterstitialManager through its three backends, created by class name with TestEngine
 * settings and then initialised. Results are read back as engine callbacks tagged with the module
 * name. Loading and video playback advance with the main looper's clock, so tests idle for the SDK
 * classes' LOAD_MILLIS, VIEW_MILLIS and VIDEO_MILLIS. The AdMob test instead waits in real time
 * for answers from other threads.
 */
package com.hg.framework;

import static org.junit.Assert.*;

import com.chartboost.sdk.Chartboost;
import com.hg.android.cocos2dx.Application;
import com.hg.engine.NativeEngine;
import com.jirbo.adcolony.AdColony;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

	/**
	 * Backends are named by fully qualified class name, and create loads the class from that
	 * string; an unknown name makes create return false.
	 */
	private static final String ADMOB = "com.hg.framework.InterstitialBackendAdmob";
	private static final String CHARTBOOST = "com.hg.framework.InterstitialBackendChartboost";
	private static final String ADCOLONY = "com.hg.framework.InterstitialBackendAdColony";

	private ActivityController<Application> controller;

	@Before
	public void setUp() throws Exception {
		NativeEngine.calls.clear();
		controller = Robolectric.buildActivity(Application.class).setup();
		// 7 is the callback object; events() asserts that every call carries it.
		InterstitialManager.configure(7);
		// every test is a new process, in which the backend configures AdColony once
		Field configured = InterstitialBackendAdColony.class.getDeclaredField("isAdColonyConfigured");
		configured.setAccessible(true);
		configured.setBoolean(null, false);
	}

	@After
	public void tearDown() {
		// Every module name any test uses is disposed, including ones a given test never created,
		// so no backend outlives its test.
		for (String module : new String[] { "admob", "dfp", "cb", "ac", "ac2" }) {
			InterstitialManager.dispose(module);
		}
	}

	/**
	 * create must succeed before init is called; the assertion stops the test at a refused
	 * configuration.
	 */
	private static void start(String module, String backend, String... keysAndValues) {
		assertTrue(InterstitialManager.create(module, backend, TestEngine.settings(keysAndValues)));
		InterstitialManager.init(module);
	}

	/** The callbacks the engine got for a module, by name without CALLBACK_, each with its arguments. */
	private static List<String> events(String module) {
		List<String> events = new ArrayList<String>();
		synchronized (NativeEngine.calls) {
			for (NativeEngine.Call call : NativeEngine.calls) {
				if (call.identifier.equals(module)) {
					assertEquals(7, call.callbackObject);
					// callbackMethod is an ordinal of CallbackMethods. substring(9) drops the
					// 9-character "CALLBACK_" prefix, so CALLBACK_FAILED_INTERSTITIAL with args
					// {"3"} becomes "FAILED_INTERSTITIAL 3".
					String name = InterstitialManager.CallbackMethods.values()[call.callbackMethod].name().substring(9);
					events.add(call.args == null ? name : name + " " + String.join(" ", call.args));
				}
			}
		}
		return events;
	}

	/**
	 * Moves the main looper's clock forward by millis, running every task that falls due within
	 * that time.
	 */
	private static void idle(long millis) {
		ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	@Test
	public void createNeedsTheIdentifiersAndAClass() {
		// AdMob without an application identifier is refused, Chartboost with an identifier but no
		// signature is refused, and an unknown class is refused. init on the never-created "cb"
		// must not throw.
		assertFalse(InterstitialManager.create("admob", ADMOB, TestEngine.settings()));
		assertFalse(InterstitialManager.create("cb", CHARTBOOST, TestEngine.settings("chartboost.application.identifier", "app")));
		assertFalse(InterstitialManager.create("cb", "com.hg.framework.NoSuchBackend", TestEngine.settings()));
		InterstitialManager.init("cb");
		// AdColony's constructor takes missing ids; init refuses them, so requests fail
		start("ac", ADCOLONY, "adcolony.application.identifier", "app");
		idle(AdColony.LOAD_MILLIS);
		InterstitialManager.requestInterstitial("ac");
		// A module whose init refused its settings answers each request with failure code 3.
		assertEquals(Arrays.asList("FAILED_INTERSTITIAL 3"), events("ac"));
	}

	@Test
	public void admobOfflineFailsOnceAfterTenSecondsAndShowDismisses() throws Exception {
		// Test devices are passed as one string separated by ';'. The second module uses the DFP
		// path with an ad unit path as its identifier.
		start("admob", ADMOB, "admob.application.identifier", "ca-app-pub-1/2", "admob.test.devices", "a;b");
		start("dfp", ADMOB, "admob.application.identifier", "/1/dfp", "admob.use.dfp", "true");
		// Each module gets two requests, yet only one failure may be reported per module.
		for (String module : new String[] { "admob", "dfp", "admob", "dfp" }) {
			InterstitialManager.requestInterstitial(module);
		}
		// the real SDK answers from its own threads, in real time
		long end = System.currentTimeMillis() + 30000;
		while ((events("admob").isEmpty() || events("dfp").isEmpty()) && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}
		// After both modules have answered, an extra second allows any late duplicate callback to
		// arrive before the lists are compared.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		for (String module : new String[] { "admob", "dfp" }) {
			assertEquals(Arrays.asList("FAILED_INTERSTITIAL 3"), events(module));
			assertFalse(InterstitialManager.isInterstitialReady(module));
			// Showing when nothing is ready reports DISMISS at once, with no PRESENT.
			InterstitialManager.showInterstitial(module);
			assertEquals(Arrays.asList("FAILED_INTERSTITIAL 3", "DISMISS_INTERSTITIAL"), events(module));
		}
	}

	@Test
	public void chartboostCachesShowsAndDisposes() {
		start("cb", CHARTBOOST, "chartboost.application.identifier", "app", "chartboost.application.signature", "sig");
		InterstitialManager.showInterstitial("cb");
		assertEquals(Arrays.asList("DISMISS_INTERSTITIAL"), events("cb"));
		NativeEngine.calls.clear();
		// Two requests made during one load yield a single RECEIVED. The third request, made after
		// the ad is cached, adds the second RECEIVED at once.
		InterstitialManager.requestInterstitial("cb");
		InterstitialManager.requestInterstitial("cb");
		assertFalse(InterstitialManager.isInterstitialReady("cb"));
		idle(Chartboost.LOAD_MILLIS);
		assertTrue(InterstitialManager.isInterstitialReady("cb"));
		// a cached ad is reported again at once
		InterstitialManager.requestInterstitial("cb");
		assertEquals(Arrays.asList("DEFAULT_INTERSTITIAL_RECEIVED", "DEFAULT_INTERSTITIAL_RECEIVED"), events("cb"));
		NativeEngine.calls.clear();
		// Showing uses up the cached ad, so the module is not ready until the next load.
		InterstitialManager.showInterstitial("cb");
		assertFalse(InterstitialManager.isInterstitialReady("cb"));
		assertEquals(Arrays.asList("PRESENT_INTERSTITIAL"), events("cb"));
		idle(Chartboost.VIEW_MILLIS);
		assertEquals(Arrays.asList("PRESENT_INTERSTITIAL", "DISMISS_INTERSTITIAL"), events("cb"));
		// disposed while an ad shows: the session ends, and its close reaches no one
		NativeEngine.calls.clear();
		InterstitialManager.requestInterstitial("cb");
		idle(Chartboost.LOAD_MILLIS);
		InterstitialManager.showInterstitial("cb");
		InterstitialManager.dispose("cb");
		idle(Chartboost.VIEW_MILLIS);
		assertEquals(Arrays.asList("DEFAULT_INTERSTITIAL_RECEIVED", "PRESENT_INTERSTITIAL"), events("cb"));
	}

	@Test
	public void adcolonyVideoShowsOnceTheZoneIsAvailable() {
		start("ac", ADCOLONY, "adcolony.application.identifier", "app", "adcolony.zone.identifier", "video");
		idle(AdColony.LOAD_MILLIS);
		// This show comes before any request, so it dismisses at once. After LOAD_MILLIS the zone
		// is available, which lets the following request be ready without further idling.
		InterstitialManager.showInterstitial("ac");
		InterstitialManager.requestInterstitial("ac");
		assertTrue(InterstitialManager.isInterstitialReady("ac"));
		InterstitialManager.showInterstitial("ac");
		assertFalse(InterstitialManager.isInterstitialReady("ac"));
		idle(AdColony.VIDEO_MILLIS);
		assertEquals(Arrays.asList("DISMISS_INTERSTITIAL", "DEFAULT_INTERSTITIAL_RECEIVED", "PRESENT_INTERSTITIAL",
			"DISMISS_INTERSTITIAL"), events("ac"));
	}

	@Test
	public void adcolonyDisposedNoLongerFollowsTheActivity() {
		start("ac", ADCOLONY, "adcolony.application.identifier", "app", "adcolony.zone.identifier", "video");
		idle(AdColony.LOAD_MILLIS);
		InterstitialManager.requestInterstitial("ac");
		InterstitialManager.showInterstitial("ac");
		InterstitialManager.dispose("ac");
		// The list is cleared here so that only callbacks arriving after dispose are counted.
		NativeEngine.calls.clear();
		// the pause no longer reaches AdColony, so the video plays to its end
		controller.pause();
		idle(AdColony.VIDEO_MILLIS);
		// The disposed AdColony module still reports its video's DISMISS, unlike the disposed
		// Chartboost module.
		assertEquals(Arrays.asList("DISMISS_INTERSTITIAL"), events("ac"));
	}

	@Test
	public void adcolonyV4VCPaysTheZonesReward() {
		// Each zone carries its own currency and amount, and the amount is what reaches the engine
		// as the reward argument.
		AdColony.setZone("v4vc", 5, "coins", 25);
		AdColony.setZone("v4vc2", 5, "gems", 3);
		// a second rewarded module, on its own zone, holds an ad it does not show
		assertTrue(InterstitialManager.create("ac2", ADCOLONY, TestEngine.settings("adcolony.application.identifier", "app",
			"adcolony.zone.identifier", "v4vc2", "adcolony.use.rewarded.interstitial", "true")));
		start("ac", ADCOLONY, "adcolony.application.identifier", "app", "adcolony.zone.identifier", "v4vc",
			"adcolony.use.rewarded.interstitial", "true");
		InterstitialManager.init("ac2");
		idle(AdColony.LOAD_MILLIS);
		InterstitialManager.requestInterstitial("ac2");
		InterstitialManager.requestInterstitial("ac");
		InterstitialManager.showInterstitial("ac");
		idle(AdColony.VIDEO_MILLIS);
		// The reward of 25 is reported when the ad is received and again when the video finishes,
		// between PRESENT and DISMISS.
		assertEquals(Arrays.asList("REWARDED_INTERSTITIAL_RECEIVED 25", "PRESENT_INTERSTITIAL",
			"REWARDED_INTERSTITIAL_FINISHED 25", "DISMISS_INTERSTITIAL"), events("ac"));
		// ac2 gets only its own zone's amount of 3 and none of ac's show events.
		assertEquals(Arrays.asList("REWARDED_INTERSTITIAL_RECEIVED 3"), events("ac2"));
	}

	@Test
	public void lifecycleReachesChartboostAndAdColony() {
		start("cb", CHARTBOOST, "chartboost.application.identifier", "app", "chartboost.application.signature", "sig");
		start("ac", ADCOLONY, "adcolony.application.identifier", "app", "adcolony.zone.identifier", "video");
		InterstitialManager.requestInterstitial("cb");
		idle(AdColony.LOAD_MILLIS);
		InterstitialManager.requestInterstitial("ac");
		InterstitialManager.showInterstitial("cb");
		InterstitialManager.showInterstitial("ac");
		NativeEngine.calls.clear();
		// paused, neither ad goes on; resumed, both end
		controller.pause();
		// While paused, even twice the video length passes without any callback.
		idle(2 * AdColony.VIDEO_MILLIS);
		assertTrue(NativeEngine.calls.isEmpty());
		controller.resume();
		idle(AdColony.VIDEO_MILLIS);
		assertEquals(Arrays.asList("DISMISS_INTERSTITIAL"), events("cb"));
		assertEquals(Arrays.asList("DISMISS_INTERSTITIAL"), events("ac"));
		// destroyed, Chartboost's session ends, and a request fails
		controller.pause().stop().destroy();
		InterstitialManager.requestInterstitial("cb");
		idle(Chartboost.LOAD_MILLIS);
		assertEquals(Arrays.asList("DISMISS_INTERSTITIAL", "FAILED_INTERSTITIAL 1"), events("cb"));
	}
}
