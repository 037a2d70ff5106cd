/*
 * Exercises the static helpers of FrameworkWrapper inside a Robolectric-built Application
 * activity, checking their effects through Android shadows and through NativeEngine.calls, the
 * list of callbacks the engine receives. setUp empties that shared list and builds a fresh
 * activity before each test. Work the wrapper posts to the main thread runs only when idle()
 * drains the looper. Callbacks that arrive from other threads, such as the HTTP answers, are
 * polled for by awaitCall.
 */
package com.hg.framework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.hg.android.cocos2dx.Application;
import com.hg.engine.NativeEngine;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FrameworkWrapperTest {
	private Application activity;

	@Before
	public void setUp() {
		// NativeEngine.calls is static and outlives each test, so it must be emptied first;
		// otherwise awaitCall's check for exactly one call would also count callbacks left over
		// from earlier tests.
		NativeEngine.calls.clear();
		// setup() takes the activity through create, start and resume; the shadow checks below
		// read the wrapper's results from this activity.
		activity = Robolectric.buildActivity(Application.class).setup().get();
	}

	/**
	 * Runs every task queued on the paused main looper. Dialog clicks and openURL only show their
	 * results after this.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 1500 times at 10 ms, about 15 seconds, until a callback appears. It then
	 * requires exactly one and removes it, which leaves the list empty for the next await. The
	 * list's lock is held while checking and removing.
	 */
	private static NativeEngine.Call awaitCall() throws InterruptedException {
		for (int i = 0; i < 1500 && NativeEngine.calls.isEmpty(); i++) {
			Thread.sleep(10);
		}
		synchronized (NativeEngine.calls) {
			assertEquals(1, NativeEngine.calls.size());
			return NativeEngine.calls.remove(0);
		}
	}

	/** Shows the dialog, presses the button (0: back) and gives the argument of the callback. */
	private String dialogAnswer(String cancelButtonText, int button) throws InterruptedException {
		// The callback object 7 and method 3 are arbitrary values; they are checked to come back
		// unchanged in the call.
		FrameworkWrapper.displaySystemDialog(7, 3, "Title", "Message", "Yes", cancelButtonText);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Message", shadowOf(dialog).getMessage().toString());
		// A button of 0 stands for the back key, because the real button constants are all
		// non-zero.
		if (button == 0) {
			dialog.onBackPressed();
		} else {
			dialog.getButton(button).performClick();
		}
		idle();
		NativeEngine.Call call = awaitCall();
		assertEquals(7, call.callbackObject);
		assertEquals(3, call.callbackMethod);
		return call.args[0];
	}

	@Test
	public void systemDialogButtonsAndBackGiveTheirCallback() throws Exception {
		// Positive gives "1" and negative gives "0". Back gives "0" when there is a cancel button,
		// but "1" when cancelButtonText is null, so without a cancel button back counts as
		// confirming.
		assertEquals("1", dialogAnswer("No", AlertDialog.BUTTON_POSITIVE));
		assertEquals("0", dialogAnswer("No", AlertDialog.BUTTON_NEGATIVE));
		assertEquals("0", dialogAnswer("No", 0));
		assertEquals("1", dialogAnswer(null, 0));
		// With no cancel text the negative button exists but is hidden as GONE.
		assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

		// With callback object 0, a click produces no engine call at all.
		FrameworkWrapper.displaySystemDialog(0, 3, "Title", "Message", "Yes", null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(NativeEngine.calls.isEmpty());
	}

	@Test
	public void formatsDatesInTheDefaultLocaleAndZone() {
		// The global defaults are saved and restored in finally so later tests in the same JVM
		// keep their own locale and zone.
		Locale locale = Locale.getDefault();
		TimeZone zone = TimeZone.getDefault();
		try {
			Locale.setDefault(Locale.US);
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
			long timestamp = 1306014660000L; // 2011-05-21 21:51 UTC
			// In Locale.US the short date is month/day/two-digit year, so May 21, 2011 gives
			// "5/21/11".
			assertEquals("5/21/11", FrameworkWrapper.formatTimestampToLocalizedDate(timestamp));
			String date = FrameworkWrapper.formatTimestampToLocalizedDateLong(timestamp);
			// Only the start and end of the long form are pinned, which leaves open whatever joins
			// the date to the time. 21:51 UTC shows as "9:51 PM".
			assertTrue(date, date.startsWith("May 21, 2011") && date.endsWith("9:51 PM"));
		} finally {
			Locale.setDefault(locale);
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void queriesDeviceLocaleMemoryDisplayVersionAndThread() throws Exception {
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		// The locale is joined as language_COUNTRY, so Locale.GERMANY gives "de_DE".
		assertEquals("de_DE", FrameworkWrapper.getCurrentLocale());
		Locale.setDefault(locale);
		// ShadowBuild changes Build.MODEL and Build.MANUFACTURER, which the two getters are
		// expected to return.
		ShadowBuild.setModel("One");
		ShadowBuild.setManufacturer("HTC");
		assertEquals("One", FrameworkWrapper.getDeviceName());
		assertEquals("HTC", FrameworkWrapper.getVendorName());
		assertEquals(160f, FrameworkWrapper.getDisplayDensity(), 0f);
		assertEquals(320, FrameworkWrapper.getDisplayMetrics().widthPixels);

		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 2048 * 1024 * 1024 is 2147483648, one more than Integer.MAX_VALUE. The L keeps the
		// product in long, and the check shows getMemorySize keeps it too.
		memory.totalMem = 2048L * 1024 * 1024;
		shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
		assertEquals(2048L * 1024 * 1024, FrameworkWrapper.getMemorySize());

		assertEquals(35, FrameworkWrapper.getSDKVersion());
		assertEquals("com.hg.android.cocos2dx.hgutil", FrameworkWrapper.getPackageName());
		assertEquals("1.2.0", FrameworkWrapper.getVersionNumber());
		assertEquals(Environment.getExternalStorageDirectory().getPath(), FrameworkWrapper.getExternalStorageDirectory());

		// On the test thread the wrapper reports the main thread as "UI Thread". On any other
		// thread it reports the name and id, for example "GLThread/12".
		assertTrue(FrameworkWrapper.isRunningOnMainThread());
		assertEquals("UI Thread", FrameworkWrapper.getThreadInfo());
		// A one-element array lets the anonymous thread hand its text back, and join() makes sure
		// the write is finished before the assertion reads it.
		final String[] info = new String[1];
		Thread thread = new Thread("GLThread") {
			public void run() {
				info[0] = FrameworkWrapper.isRunningOnMainThread() + " " + FrameworkWrapper.getThreadInfo();
			}
		};
		thread.start();
		thread.join();
		assertEquals("false GLThread/" + thread.getId(), info[0]);

		// An asset that exists yields a descriptor of its byte length, and a missing name yields
		// null instead of an exception.
		assertEquals(8044, FrameworkWrapper.openAssetFileDescriptor("beep.wav").getLength());
		assertNull(FrameworkWrapper.openAssetFileDescriptor("missing.wav"));
		assertNotNull(FrameworkWrapper.getAssetManager().open("beep.wav"));
	}

	@Test
	public void propertyParsersFallBackToTheDefault() {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("s", "text");
		p.put("i", "42");
		p.put("l", "8000000000");
		p.put("f", "1.5");
		p.put("b", "TRUE");
		p.put("no", "yes");
		// A missing key gives the default. For numbers, unparsable text does too: "1.5" is not an
		// int, so it gives 7, and "text" is not a long or float, so it also gives 7.
		assertEquals("text", FrameworkWrapper.getStringProperty("s", p, "d"));
		assertEquals("d", FrameworkWrapper.getStringProperty("x", p, "d"));
		assertEquals(42, FrameworkWrapper.getIntegerProperty("i", p, 7));
		assertEquals(7, FrameworkWrapper.getIntegerProperty("f", p, 7));
		assertEquals(7, FrameworkWrapper.getIntegerProperty("x", p, 7));
		// "8000000000" is larger than an int can hold but still parses as a long.
		assertEquals(8000000000L, FrameworkWrapper.getLongProperty("l", p, 7));
		assertEquals(7, FrameworkWrapper.getLongProperty("s", p, 7));
		assertEquals(1.5f, FrameworkWrapper.getFloatProperty("f", p, 7f), 0f);
		assertEquals(7f, FrameworkWrapper.getFloatProperty("s", p, 7f), 0f);
		// "TRUE" counts as true regardless of case. "yes" gives false, not the default, so any
		// present value other than true reads as false.
		assertTrue(FrameworkWrapper.getBooleanProperty("b", p, false));
		assertFalse(FrameworkWrapper.getBooleanProperty("no", p, true));
		assertTrue(FrameworkWrapper.getBooleanProperty("x", p, true));
	}

	@Test
	public void installationIdIsKeptAndUuidsDiffer() {
		String id = FrameworkWrapper.getUniqueInstallationID();
		// 36 is the text length of a UUID, 32 hex digits plus 4 hyphens.
		assertEquals(36, id.length());
		assertEquals(id, FrameworkWrapper.getUniqueInstallationID());
		// The first call stores the id under "UniqueIdent" in the private "options" preferences,
		// and later calls return that stored value.
		assertEquals(id, activity.getSharedPreferences("options", Context.MODE_PRIVATE).getString("UniqueIdent", null));
		assertNotEquals(FrameworkWrapper.getRandomUUID(), FrameworkWrapper.getRandomUUID());
	}

	@Test
	public void httpGetRequestGivesCodeAndBodyOrZero() throws Exception {
		// Port 0 lets the JDK's HTTP server pick a free loopback port, which is read back when the
		// host string is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/hello", exchange -> {
			byte[] body = "hello engine".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String host = "127.0.0.1:" + server.getAddress().getPort();
		try {
			FrameworkWrapper.httpGetRequest(4, 9, host + "/hello");
			NativeEngine.Call call = awaitCall();
			assertEquals(4, call.callbackObject);
			assertEquals(9, call.callbackMethod);
			// The status code comes back as text in args[0], and the response body comes back as
			// raw bytes in data.
			assertEquals("200", call.args[0]);
			assertEquals("hello engine", new String(call.data, "UTF-8"));

			FrameworkWrapper.httpGetRequest(4, 9, "http://" + host + "/missing");
			assertEquals("404", awaitCall().args[0]);
		} finally {
			server.stop(0);
		}
		// Once the server is stopped no response arrives, and the callback reports code "0".
		FrameworkWrapper.httpGetRequest(4, 9, "http://" + host + "/hello");
		assertEquals("0", awaitCall().args[0]);
	}

	@Test
	public void openUrlUsesABrowserOrTheWebViewDialog() {
		// No activity resolves the URL yet, so openURL falls back to a dialog holding a WebView
		// with an "OK" button, and no activity is started.
		FrameworkWrapper.openURL("http://example.com/news");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		WebView webView = (WebView)find(dialog.getWindow().getDecorView(), WebView.class);
		assertEquals("http://example.com/news", shadowOf(webView).getLastLoadedUrl());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Registering a ResolveInfo for this exact VIEW intent makes the package manager find a
		// handler, so the same call now starts that activity instead.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/news"));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "com.browser";
		browser.activityInfo.name = "com.browser.Main";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
		FrameworkWrapper.openURL("http://example.com/news");
		idle();
		assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());
	}

	/**
	 * Depth-first search that returns the first view of the given type, checking a view before its
	 * children; it returns null when none matches.
	 */
	private static View find(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				View found = find(((ViewGroup)view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void openRateMeOpensTheGivenUrlOrTheStorePage() {
		// A null URL falls back to the market details page for the app's own package.
		FrameworkWrapper.openRateMe(null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.hg.android.cocos2dx.hgutil", intent.getDataString());
		FrameworkWrapper.openRateMe("http://example.com/rate");
		assertEquals("http://example.com/rate", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void scheduledNotificationShowsWhenTheAlarmFiresAndIsRemoved() throws Exception {
		// The delay of 60 becomes a trigger time 60000 ms after elapsedRealtime, so the delay is
		// given in seconds. No notification exists until the alarm fires.
		FrameworkWrapper.scheduleNotification("Title", "Come back", null, "icon", false, 60);
		ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		assertEquals(SystemClock.elapsedRealtime() + 60000, alarm.triggerAtTime);
		ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
		assertEquals(0, notifications.size());

		// Sending the alarm's PendingIntent acts as the alarm firing; idle() lets its delivery
		// run. The notification is then found under the hash code of its text.
		alarm.operation.send();
		idle();
		Notification notification = notifications.getNotification("Come back".hashCode());
		assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));

		// removeAllNotifications clears the shown notifications and the pending alarms, and it
		// leaves the "alarm" preference as an empty string.
		FrameworkWrapper.removeAllNotifications();
		assertEquals(0, notifications.size());
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals("", activity.getPreferences(Activity.MODE_PRIVATE).getString("alarm", null));
	}

	@Test
	public void sharesTextAndCallsBackWithTheResult() {
		// Text goes out as a text/plain send intent wrapped in a chooser, started for a result.
		FrameworkWrapper.share(5, 6, "Subject", "Text", null);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Text", send.getStringExtra(Intent.EXTRA_TEXT));

		// RESULT_OK is -1, so the callback receives the string "-1".
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		NativeEngine.Call call = NativeEngine.calls.get(0);
		assertEquals(5, call.callbackObject);
		assertEquals(6, call.callbackMethod);
		assertArrayEquals(new String[] {"-1"}, call.args);

		// With no subject, text or file there is nothing to share, and no activity is started.
		FrameworkWrapper.share(5, 6, null, null, null);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void sharesAPrivateFileThroughTheFileProvider() throws Exception {
		File file = new File(activity.getFilesDir(), "shot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] {1, 2, 3});
		}
		// A file in private storage is copied to cache/hgutil_shared and offered as a content URI
		// under the authority made of the package name plus ".fileprovider", with read permission
		// granted.
		FrameworkWrapper.share(5, 6, null, null, file.getAbsolutePath());
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", send.getType());
		assertEquals(Uri.parse("content://com.hg.android.cocos2dx.hgutil.fileprovider/shared/shot.png"),
			send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		File copy = new File(activity.getCacheDir(), "hgutil_shared/shot.png");
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));

		// RESULT_CANCELED is 0 and comes back as "0". Receiving any result deletes the cached
		// copy.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertArrayEquals(new String[] {"0"}, NativeEngine.calls.get(0).args);
		assertFalse(copy.exists());

		// A path outside the app's own storage is shared directly as a file URI, with no copy
		// made.
		FrameworkWrapper.share(5, 6, null, null, "/sdcard/shot.png");
		send = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(new File("/sdcard/shot.png")), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void keepsScreenOnAndAddsAndRemovesViews() {
		FrameworkWrapper.setKeepScreenOn(true);
		// Screen-on is set on the activity's layout view, not on the window.
		assertTrue(activity.getLayout().getKeepScreenOn());
		FrameworkWrapper.setKeepScreenOn(false);
		assertFalse(activity.getLayout().getKeepScreenOn());

		View view = new View(activity);
		// addView makes the layout the view's parent, and removeView detaches it again.
		FrameworkWrapper.addView(view);
		assertSame(activity.getLayout(), view.getParent());
		FrameworkWrapper.removeView(view);
		assertNull(view.getParent());
	}

	@Test
	public void vibratesOnlyWithPermissionAndVibrator() {
		ShadowVibrator vibrator = shadowOf(activity.getSystemService(Vibrator.class));
		// Both static fields are cleared so that the permission state set next decides what
		// isVibraSupported answers.
		ReflectionHelpers.setStaticField(FrameworkWrapper.class, "hasCheckedVibraSupport", false);
		ReflectionHelpers.setStaticField(FrameworkWrapper.class, "isVibraSupported", false);
		shadowOf(activity.getApplication()).denyPermissions("android.permission.VIBRATE");
		assertFalse(FrameworkWrapper.isVibraSupported());
		// Without the VIBRATE permission, vibrate does nothing.
		FrameworkWrapper.vibrate(0.25f);
		assertFalse(vibrator.isVibrating());

		ReflectionHelpers.setStaticField(FrameworkWrapper.class, "hasCheckedVibraSupport", false);
		shadowOf(activity.getApplication()).grantPermissions("android.permission.VIBRATE");
		assertTrue(FrameworkWrapper.isVibraSupported());
		// The strength is treated as seconds: 0.25 becomes 250 ms.
		FrameworkWrapper.vibrate(0.25f);
		assertTrue(vibrator.isVibrating());
		assertEquals(250, vibrator.getMilliseconds());
	}

	@Test
	public void updateDeviceGalleryAsksTheMediaScanner() {
		FrameworkWrapper.updateDeviceGallery("/sdcard/shot.png");
		Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals("file:///sdcard/shot.png", scan.getDataString());
	}

	@Test
	public void hgAssertThrowsOnlyOnFalse() {
		// A true condition returns quietly. A false one throws a RuntimeException whose message is
		// the given text.
		FrameworkWrapper.hgAssert(true, "fine");
		try {
			FrameworkWrapper.hgAssert(false, "broken");
			fail();
		} catch (RuntimeException e) {
			assertEquals("broken", e.getMessage());
		}
	}
}
