package com.hg.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.hg.android.cocos2dx.Application;
import com.hg.framework.AnalyticsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The engine's part for analytics: it creates the Google Analytics module, sends events, a view, a
 * timed event and a purchase through AnalyticsManager, and prints each hit the real SDK (in dry-run
 * mode, so nothing leaves the machine) says it would have sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.hg.framework")
public class ExampleAnalytics {
	private static final String SENT = "Dry run enabled. Would have sent hit: ";

	@Test
	public void run() throws Exception {
		Application app = Robolectric.buildActivity(Application.class).setup().get();
		// a device grants the manifest's install-time permissions; Robolectric waits to be told
		shadowOf(app.getApplication()).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE);
		GoogleAnalytics.getInstance(app).setDryRun(true);
		HashMap<String, String> params = new HashMap<String, String>();
		System.out.println("engine: create without identifier -> "
				+ AnalyticsManager.create("ga", "com.hg.framework.AnalyticsBackendGoogle", params));
		params.put("google.application.identifier", "UA-12345-1");
		System.out.println("engine: create -> "
				+ AnalyticsManager.create("ga", "com.hg.framework.AnalyticsBackendGoogle", params));
		AnalyticsManager.init("ga");
		AnalyticsManager.enterView("ga", "MainMenu");
		AnalyticsManager.logEvent("ga", "GameStart");
		AnalyticsManager.logEventWithValue("ga", "CoinsCollected", 25);
		AnalyticsManager.logEventWithParameters("ga", "Level", "Won", "Level 3");
		AnalyticsManager.logEventWithParametersAndValue("ga", "Level", "Score", "Level 3", 1200);
		AnalyticsManager.logTimedEvent("ga", "Loading");
		AnalyticsManager.logTimedEventWithParameters("ga", "Level", "Play", "Level 4");
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		AnalyticsManager.endTimedEvent("ga", "Loading");
		AnalyticsManager.endTimedEvent("ga", "Level");
		AnalyticsManager.endTimedEvent("ga", "NeverStarted");
		AnalyticsManager.trackEcommercEvent("ga", "order-1", "Google Play", 0.99, "gems_100", "100 Gems", "EUR", 3);
		AnalyticsManager.dispose("ga");
		AnalyticsManager.logEvent("ga", "AfterDispose");

		// the SDK sends from its own thread: wait for the 10 hits, then print them
		for (int i = 0; i < 200 && hits().size() < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		for (String hit : hits()) {
			System.out.println("analytics: " + hit);
		}
	}

	private static List<String> hits() {
		List<String> hits = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
			if (item.msg.startsWith(SENT)) {
				hits.add(item.msg.substring(SENT.length()));
			}
		}
		return hits;
	}
}
