/*
 * Tests call AnalyticsManager's static methods for a module and check what the Google Analytics
 * SDK logs under tag GAv4. Dry-run mode, set in setUp, makes the SDK log each hit instead of
 * sending it. setUp creates and inits module "ga" with tracking id UA-1-1. hits() polls the log
 * and parses each hit into a field map keyed by measurement protocol parameter names. later()
 * moves the looper clock so timed events get exact durations.
 */
package com.hg.framework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.hg.android.cocos2dx.Application;

import org.junit.Before;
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
import java.util.Map;

/**
 * The analytics calls through AnalyticsManager, AnalyticsBackendGoogle and the real Google Analytics
 * SDK in dry-run mode. Each hit is read from the SDK's own log line of what it would have sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.hg.framework") // its System.currentTimeMillis() follows the looper clock
public class AnalyticsTest {
	private static final String BACKEND = "com.hg.framework.AnalyticsBackendGoogle";
	/**
	 * Prefix of the SDK's dry-run log message. The rest of the message is "key=value" fields
	 * separated by ", ".
	 */
	private static final String SENT = "Dry run enabled. Would have sent hit: ";

	@Before
	public void setUp() {
		// Clears earlier tests' log lines so their hits are not counted again.
		ShadowLog.reset();
		Application app = Robolectric.buildActivity(Application.class).setup().get();
		// a device grants the manifest's install-time permissions; Robolectric waits to be told
		shadowOf(app.getApplication()).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE);
		// Dry run makes the SDK log each hit instead of sending it.
		GoogleAnalytics.getInstance(app).setDryRun(true);
		assertTrue(create("ga", "UA-1-1"));
		AnalyticsManager.init("ga");
	}

	private static boolean create(String module, String applicationId) {
		HashMap<String, String> params = new HashMap<String, String>();
		// A null id leaves the key out, which is the case where create must fail.
		if (applicationId != null) {
			params.put("google.application.identifier", applicationId);
		}
		return AnalyticsManager.create(module, BACKEND, params);
	}

	/** The fields of every hit the SDK has logged, once there are at least n of them (or after 10 s). */
	private static List<Map<String, String>> hits(int n) throws InterruptedException {
		List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
		// Up to 200 rounds 50 ms apart, about 10 s at most. The list is rebuilt from the whole log
		// each round, so no hit is counted twice. The loop stops as soon as n hits are there, and
		// the assert then requires exactly n.
		for (int i = 0; i < 200 && hits.size() < n; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			hits.clear();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
				if (item.msg.startsWith(SENT)) {
					Map<String, String> fields = new HashMap<String, String>();
					for (String field : item.msg.substring(SENT.length()).split(", ")) {
						// Splits each field at its first '=', so everything after it stays in the
						// value.
						fields.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
					}
					hits.add(fields);
				}
			}
		}
		assertEquals(n, hits.size());
		return hits;
	}

	/** Runs the calls made so far, then lets the given time pass. */
	private static void later(long millis) {
		// The first idle runs calls already posted, so a timed event starts at the current clock.
		// idleFor then advances that clock by exactly millis.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void assertHit(Map<String, String> hit, String... fields) {
		for (int i = 0; i < fields.length; i += 2) {
			// The field name is the failure message. A null expected value asserts that the field
			// is absent, since get returns null for a missing key.
			assertEquals(fields[i], fields[i + 1], hit.get(fields[i]));
		}
	}

	@Test
	public void createNeedsApplicationIdentifier() {
		assertFalse(create("none", null));
	}

	@Test
	public void initSendsToTheModulesProperty() throws Exception {
		// A second module with its own tracking id. The hits, in call order, show that each module
		// sends to its own property.
		assertTrue(create("other", "UA-2-2"));
		AnalyticsManager.init("other");
		AnalyticsManager.logEvent("other", "b");
		AnalyticsManager.logEvent("ga", "a");
		List<Map<String, String>> hits = hits(2);
		assertHit(hits.get(0), "tid", "UA-2-2", "ec", "b");
		assertHit(hits.get(1), "tid", "UA-1-1", "ec", "a");
	}

	@Test
	public void logEvent() throws Exception {
		AnalyticsManager.logEvent("ga", "start");
		// logEvent uses the name as both category and action, with no label or value.
		assertHit(hits(1).get(0), "t", "event", "ec", "start", "ea", "start", "el", null, "ev", null);
	}

	@Test
	public void logEventWithValue() throws Exception {
		AnalyticsManager.logEventWithValue("ga", "coins", 12);
		assertHit(hits(1).get(0), "t", "event", "ec", "coins", "ea", "coins", "ev", "12");
	}

	@Test
	public void logEventWithParameters() throws Exception {
		AnalyticsManager.logEventWithParameters("ga", "level", "won", "3");
		assertHit(hits(1).get(0), "t", "event", "ec", "level", "ea", "won", "el", "3", "ev", null);
	}

	@Test
	public void logEventWithParametersAndValue() throws Exception {
		AnalyticsManager.logEventWithParametersAndValue("ga", "level", "score", "4", 900);
		assertHit(hits(1).get(0), "t", "event", "ec", "level", "ea", "score", "el", "4", "ev", "900");
	}

	@Test
	public void enterViewNamesOnlyItsOwnHit() throws Exception {
		AnalyticsManager.enterView("ga", "menu");
		AnalyticsManager.logEvent("ga", "tap");
		List<Map<String, String>> hits = hits(2);
		assertHit(hits.get(0), "t", "screenview", "cd", "menu");
		assertHit(hits.get(1), "t", "event");
		// The screen name goes only on the screenview hit; the following event does not carry
		// "menu".
		assertNotEquals("menu", hits.get(1).get("cd"));
	}

	@Test
	public void logTimedEventSendsOnceAtItsEnd() throws Exception {
		AnalyticsManager.logTimedEvent("ga", "load");
		later(2500);
		AnalyticsManager.endTimedEvent("ga", "load");
		// The second end of "load" and the end of the never-started "never" send nothing. hits(2)
		// requires exactly the timing hit plus "mark".
		AnalyticsManager.endTimedEvent("ga", "load");
		AnalyticsManager.endTimedEvent("ga", "never");
		AnalyticsManager.logEvent("ga", "mark");
		List<Map<String, String>> hits = hits(2);
		// utt is the 2500 ms that later() advanced between start and end.
		assertHit(hits.get(0), "t", "timing", "utc", "load", "utv", "load", "utl", null, "utt", "2500");
		assertHit(hits.get(1), "ec", "mark");
	}

	@Test
	public void logTimedEventWithParameters() throws Exception {
		AnalyticsManager.logTimedEventWithParameters("ga", "level", "play", "5");
		later(40000);
		AnalyticsManager.endTimedEvent("ga", "level");
		assertHit(hits(1).get(0), "t", "timing", "utc", "level", "utv", "play", "utl", "5", "utt", "40000");
	}

	@Test
	public void trackEcommercEventRevenueIsPriceTimesQuantity() throws Exception {
		AnalyticsManager.trackEcommercEvent("ga", "order-1", "Play", 0.99, "gems", "Gems", "EUR", 3);
		List<Map<String, String>> hits = hits(2);
		// Tax and shipping are sent as 0.0.
		assertHit(hits.get(0), "t", "transaction", "ti", "order-1", "ta", "Play", "tt", "0.0", "ts", "0.0",
				"cu", "EUR");
		// Revenue is 0.99 × 3 = 2.97, compared with a tolerance because the product is a double.
		assertEquals(2.97, Double.parseDouble(hits.get(0).get("tr")), 1e-9);
		assertHit(hits.get(1), "t", "item", "ti", "order-1", "in", "Gems", "ic", "gems", "ip", "0.99", "iq", "3",
				"cu", "EUR");
	}

	@Test
	public void disposeDropsLaterCalls() throws Exception {
		assertTrue(create("other", "UA-2-2"));
		AnalyticsManager.init("other");
		AnalyticsManager.dispose("ga");
		AnalyticsManager.logEvent("ga", "gone");
		AnalyticsManager.logEvent("other", "mark");
		// After dispose, "ga" sends nothing, and "other" still works.
		assertHit(hits(1).get(0), "ec", "mark");
	}
}
