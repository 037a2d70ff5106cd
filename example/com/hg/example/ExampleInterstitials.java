/*
 * Drives InterstitialManager inside a Robolectric activity: it builds the activity, creates five
 * modules from key/value property lists, inits four of them, then requests, shows and disposes
 * them while the activity is paused and resumed. Simulated time passes only when the main looper
 * is idled, so each step waits for the delays that Chartboost and AdColony expose. The last phase
 * polls the recorded native calls in real time until AdMob's failure callback shows up. The
 * "broken" module is only created, so its create result is all the run prints for it.
 */
package com.hg.example;

import com.chartboost.sdk.Chartboost;
import com.hg.android.cocos2dx.Application;
import com.hg.engine.NativeEngine;
import com.hg.framework.InterstitialManager;
import com.jirbo.adcolony.AdColony;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * The engine's part for interstitials: it creates an AdMob, a Chartboost, an AdColony video and an
 * AdColony V4VC module, requests and shows their ads, pauses and resumes the activity while they
 * show, and prints each callback that comes back ("engine: ..."; the callback method is the
 * ordinal of InterstitialManager.CallbackMethods). AdMob is the real SDK: offline it fails after
 * about 10 s.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleInterstitials {

	/**
	 * keysAndValues is read in pairs (key, value), so it must have an even length; an odd count
	 * makes keysAndValues[i + 1] throw.
	 */
	private static void create(String module, String backend, String... keysAndValues) {
		HashMap<String, String> properties = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			properties.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		boolean created = InterstitialManager.create(module, backend, properties);
		System.out.println("example: create " + module + " -> " + created);
	}

	/**
	 * Idling the main looper for millis runs every task posted to it that falls due within that
	 * time.
	 */
	private static void step(String what, long millis) {
		System.out.println("example: " + what);
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	private static void ready(String... modules) {
		for (String module : modules) {
			System.out.println("example: isInterstitialReady(" + module + ") -> " + InterstitialManager.isInterstitialReady(module));
		}
	}

	@Test
	public void interstitials() throws Exception {
		ActivityController<Application> controller = Robolectric.buildActivity(Application.class).setup();
		InterstitialManager.configure(42);
		// the ad network's settings of the V4VC zone: 3 views, 25 coins each
		AdColony.setZone("zone-v4vc", 3, "coins", 25);

		create("admob", "com.hg.framework.InterstitialBackendAdmob", "admob.application.identifier", "ca-app-pub-0000000000000000/0000000000");
		create("broken", "com.hg.framework.InterstitialBackendChartboost", "chartboost.application.identifier", "no-signature");
		create("chartboost", "com.hg.framework.InterstitialBackendChartboost",
			"chartboost.application.identifier", "example-app", "chartboost.application.signature", "example-signature");
		create("video", "com.hg.framework.InterstitialBackendAdColony",
			"adcolony.application.identifier", "example-app", "adcolony.zone.identifier", "zone-video");
		create("rewarded", "com.hg.framework.InterstitialBackendAdColony",
			"adcolony.application.identifier", "example-app", "adcolony.zone.identifier", "zone-v4vc",
			"adcolony.use.rewarded.interstitial", "true");
		// every AdColony module is created before the first init, which configures AdColony with their zones
		for (String module : new String[] { "admob", "chartboost", "video", "rewarded" }) {
			// All the inits run before any looper step, so their posted work only runs in the step
			// that follows.
			InterstitialManager.init(module);
		}
		step("AdColony reports its zones", AdColony.LOAD_MILLIS);

		// "chartboost" appears twice, so a second request is made before the looper has run the
		// first one.
		for (String module : new String[] { "admob", "chartboost", "video", "rewarded", "chartboost" }) {
			System.out.println("example: requestInterstitial(" + module + ")");
			InterstitialManager.requestInterstitial(module);
		}
		step("Chartboost fills its request", Chartboost.LOAD_MILLIS);
		ready("admob", "chartboost", "video", "rewarded");

		for (String module : new String[] { "admob", "chartboost", "video" }) {
			System.out.println("example: showInterstitial(" + module + ")");
			InterstitialManager.showInterstitial(module);
		}
		System.out.println("example: the activity pauses");
		// The pause comes right after the three shows, so one VIDEO_MILLIS of ad time passes while
		// paused; the resume is followed by another such step.
		controller.pause();
		step("a while later, still paused", AdColony.VIDEO_MILLIS);
		System.out.println("example: the activity resumes");
		controller.resume();
		step("the ads end", AdColony.VIDEO_MILLIS);

		System.out.println("example: showInterstitial(rewarded)");
		InterstitialManager.showInterstitial("rewarded");
		step("the V4VC video ends", AdColony.VIDEO_MILLIS);

		System.out.println("example: waiting for AdMob (real SDK, offline)");
		// The run waits at most 30 s of wall-clock time. Idling the looper every 100 ms lets
		// callbacks the real SDK posts to the main thread run, and the loop stops at the first
		// AdMob CALLBACK_FAILED_INTERSTITIAL.
		long end = System.currentTimeMillis() + 30000;
		while (NativeEngine.calls.stream().noneMatch(c -> c.identifier.equals("admob") && c.callbackMethod == InterstitialManager.CallbackMethods.CALLBACK_FAILED_INTERSTITIAL.ordinal())
			&& System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(100);
		}

		// The modules are disposed only after the AdMob wait, so its failure callback can still
		// reach a live module.
		for (String module : new String[] { "admob", "chartboost", "video", "rewarded" }) {
			System.out.println("example: dispose(" + module + ")");
			InterstitialManager.dispose(module);
		}
	}
}
