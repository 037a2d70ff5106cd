/*
 * Drives one Robolectric test through the framework calls the engine makes. It builds the
 * Application activity, registers a lifecycle listener that prints each event, and calls
 * FrameworkWrapper, SoundBackendSoundPool and AudioPlayerWithMediaPlayer in turn, printing each
 * result with an "example:" prefix. Robolectric shadows play the device: memory, permission,
 * alarms, notifications, started activities and broadcasts are set or read through shadowOf. Work
 * posted to the main looper runs only when idle() flushes it. Callbacks into the engine are
 * counted through the shared NativeEngine.calls list. The listener is registered before setup(),
 * and the controller is paused, stopped and destroyed at the very end.
 */
package com.hg.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;

import com.hg.android.cocos2dx.Application;
import com.hg.engine.NativeEngine;
import com.hg.framework.AudioPlayerWithMediaPlayer;
import com.hg.framework.FrameworkWrapper;
import com.hg.framework.IActivityLifecycleListener;
import com.hg.framework.PluginRegistry;
import com.hg.framework.SoundBackendSoundPool;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

/**
 * Does the engine's part for the core calls: starts the activity, calls FrameworkWrapper, PluginRegistry and the
 * audio backends as the C++ engine would, on input made here, and prints what comes back. Each native callback is
 * printed by the engine stand-in as "engine: ...".
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * Prints one line in the form "example: call -> result"; the result goes through string
	 * concatenation, so a null result prints as "null".
	 */
	private static void print(String call, Object result) {
		System.out.println("example: " + call + " -> " + result);
	}

	/**
	 * Runs the tasks already queued on the Robolectric main looper, so work the framework posted
	 * there, such as a dialog click handler, takes effect before the next check.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls every 10 ms until NativeEngine.calls holds at least count entries or 1500 rounds
	 * (about 15 s) pass. On timeout it returns without error, and the caller reads the list as it
	 * stands.
	 */
	private static void awaitCallback(int count) throws InterruptedException {
		for (int i = 0; i < 1500 && NativeEngine.calls.size() < count; i++) {
			Thread.sleep(10);
		}
	}

	@Test
	public void run() throws Exception {
		// NativeEngine.calls is static and shared, so clearing it first makes the later size
		// comparisons and the final count cover only this run.
		NativeEngine.calls.clear();
		// buildActivity only makes the controller; the activity is created later by setup(), after
		// the listener below is in place.
		ActivityController<Application> controller = Robolectric.buildActivity(Application.class);
		// The anonymous listener just prints each lifecycle event name, so the order of printed
		// events shows which lifecycle steps setup() and the final pause/stop/destroy chain
		// dispatched.
		PluginRegistry.registerActivityLifecycleListener(new IActivityLifecycleListener() {
			public void onCreate() { print("plugin", "onCreate"); }
			public void onDestroy() { print("plugin", "onDestroy"); }
			public void onPause() { print("plugin", "onPause"); }
			public void onRestart() { print("plugin", "onRestart"); }
			public void onResume() { print("plugin", "onResume"); }
			public void onStart() { print("plugin", "onStart"); }
			public void onStop() { print("plugin", "onStop"); }
		});
		// setup() moves the activity through creation to the resumed, visible state and returns
		// the activity instance used for every shadow lookup below.
		Application app = controller.setup().get();
		// the host's part: a device with 2 GB of memory that grants the VIBRATE permission the manifest asks for
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 2048 * 1024 * 1024 = 2,147,483,648 bytes, one more than Integer.MAX_VALUE, so the L on
		// the first factor is needed to keep the product in long arithmetic instead of overflowing
		// int.
		memory.totalMem = 2048L * 1024 * 1024;
		shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
		shadowOf(app.getApplication()).grantPermissions("android.permission.VIBRATE");

		print("getDeviceName / getVendorName", FrameworkWrapper.getDeviceName() + " / " + FrameworkWrapper.getVendorName());
		print("getCurrentLocale", FrameworkWrapper.getCurrentLocale());
		print("getDisplayDensity", FrameworkWrapper.getDisplayDensity());
		print("getDisplayMetrics", FrameworkWrapper.getDisplayMetrics());
		print("getMemorySize", FrameworkWrapper.getMemorySize());
		print("getSDKVersion", FrameworkWrapper.getSDKVersion());
		print("getPackageName / getVersionNumber", FrameworkWrapper.getPackageName() + " / " + FrameworkWrapper.getVersionNumber());
		print("getExternalStorageDirectory", FrameworkWrapper.getExternalStorageDirectory());
		print("getThreadInfo", FrameworkWrapper.getThreadInfo() + ", main thread: " + FrameworkWrapper.isRunningOnMainThread());
		// Opens the same beep.wav asset that the SoundPool and MediaPlayer sections load later,
		// and prints the descriptor's length in bytes.
		print("openAssetFileDescriptor(beep.wav) length", FrameworkWrapper.openAssetFileDescriptor("beep.wav").getLength());
		// The same millisecond timestamp goes to the short and the long formatter, so the two
		// printed lines differ only in format.
		print("formatTimestampToLocalizedDate(1306014660000)", FrameworkWrapper.formatTimestampToLocalizedDate(1306014660000L));
		print("formatTimestampToLocalizedDateLong(1306014660000)", FrameworkWrapper.formatTimestampToLocalizedDateLong(1306014660000L));
		// Every value is stored as a string and read back through a typed getter. The last two
		// getters ask for the key "missing", which the map lacks, so they show the default
		// argument coming back.
		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("count", "3");
		properties.put("ratio", "0.75");
		properties.put("enabled", "true");
		print("get*Property", FrameworkWrapper.getIntegerProperty("count", properties, 0) + " "
			+ FrameworkWrapper.getFloatProperty("ratio", properties, 0f) + " "
			+ FrameworkWrapper.getBooleanProperty("enabled", properties, false) + " "
			+ FrameworkWrapper.getLongProperty("missing", properties, -1L) + " "
			+ FrameworkWrapper.getStringProperty("missing", properties, "default"));
		print("getUniqueInstallationID", FrameworkWrapper.getUniqueInstallationID());
		print("getRandomUUID", FrameworkWrapper.getRandomUUID());

		FrameworkWrapper.displaySystemDialog(11, 0, "Quit", "Leave the game?", "Yes", "No");
		// Clicks the negative ("No") button of the most recent AlertDialog; the following idle()
		// runs whatever the click posted to the main looper.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		print("displaySystemDialog, 'No' pressed", "callback above");

		// Port 0 lets the system pick a free port, which is read back through getAddress() to
		// build the URL; a backlog of 0 asks for the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The /score handler answers 200 with the 9-byte body "best=1200". Passing the exact
		// length to sendResponseHeaders gives the client a fixed-length body.
		server.createContext("/score", exchange -> {
			byte[] body = "best=1200".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/score";
		// Remembering the size first places this request's callback at index before, whatever
		// callbacks came earlier in the run.
		int before = NativeEngine.calls.size();
		FrameworkWrapper.httpGetRequest(12, 0, url);
		awaitCallback(before + 1);
		// The callback's data bytes hold the response body; they are decoded as UTF-8 to match how
		// the handler encoded them.
		print("httpGetRequest(" + url + ") body", new String(NativeEngine.calls.get(before).data, "UTF-8"));
		// With the server stopped, the second request cannot connect; awaitCallback(before + 2)
		// waits for the callback reporting that outcome.
		server.stop(0);
		FrameworkWrapper.httpGetRequest(12, 0, url);
		awaitCallback(before + 2);
		print("httpGetRequest after the server stopped", "callback above");

		FrameworkWrapper.openURL("http://example.com/news");
		idle();
		// The label records that no browser is installed under Robolectric; the check reads
		// whether the latest AlertDialog is showing after idling.
		print("openURL (no browser here)", "WebView dialog showing: " + ShadowAlertDialog.getLatestAlertDialog().isShowing());
		FrameworkWrapper.openRateMe(null);
		// getNextStartedActivity takes the intent openRateMe started off the shadow's queue; its
		// data string is the URI it opens.
		print("openRateMe", shadowOf(app).getNextStartedActivity().getDataString());

		FrameworkWrapper.scheduleNotification("Energy", "Your energy is full", null, null, false, 3600);
		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		// The shadow lists alarms but never fires them, so the next alarm's PendingIntent is sent
		// by hand below.
		print("scheduleNotification, alarms set", shadowOf(alarms).getScheduledAlarms().size());
		// send() delivers the PendingIntent at once; idle() lets the resulting work post the
		// notification, which is then read as the first of all notifications.
		shadowOf(alarms).getNextScheduledAlarm().operation.send();
		idle();
		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		print("alarm fired, notification shown", notification.extras.getString(Notification.EXTRA_TEXT));
		FrameworkWrapper.removeAllNotifications();
		print("removeAllNotifications, alarms / notifications left", shadowOf(alarms).getScheduledAlarms().size()
			+ " / " + shadowOf(app.getSystemService(NotificationManager.class)).size());

		FrameworkWrapper.share(13, 0, "My score", "I scored 1200 points", null);
		// share starts its chooser for a result; receiveResult below returns RESULT_OK to the
		// activity, closing the first share before the second begins.
		Intent chooser = shadowOf(app).getNextStartedActivityForResult().intent;
		print("share text, chooser started", chooser.getAction());
		shadowOf(app).receiveResult(chooser, Activity.RESULT_OK, null);
		// A 4-byte file in the app's files directory serves as the file to share;
		// try-with-resources closes the stream before share reads the path.
		File screenshot = new File(app.getFilesDir(), "screenshot.png");
		try (FileOutputStream out = new FileOutputStream(screenshot)) {
			out.write(new byte[] {1, 2, 3, 4});
		}
		FrameworkWrapper.share(13, 0, null, "Look", screenshot.getPath());
		chooser = shadowOf(app).getNextStartedActivityForResult().intent;
		// The chooser wraps the actual SEND intent in EXTRA_INTENT, and that inner intent's
		// EXTRA_STREAM is the URI made for the file.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		print("share file, stream", send.getParcelableExtra(Intent.EXTRA_STREAM));
		shadowOf(app).receiveResult(chooser, Activity.RESULT_CANCELED, null);

		FrameworkWrapper.setKeepScreenOn(true);
		View view = new View(app);
		FrameworkWrapper.addView(view);
		// Prints the root layout's keep-screen-on flag and child count, so removeView's effect
		// shows as a change in the count.
		print("setKeepScreenOn(true), addView: keep on / views", app.getLayout().getKeepScreenOn() + " / " + app.getLayout().getChildCount());
		FrameworkWrapper.removeView(view);
		print("removeView: views", app.getLayout().getChildCount());
		print("isVibraSupported", FrameworkWrapper.isVibraSupported());
		FrameworkWrapper.vibrate(0.25f);
		print("vibrate(0.25), milliseconds", shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
		FrameworkWrapper.updateDeviceGallery(screenshot.getPath());
		List<Intent> broadcasts = shadowOf(app.getApplication()).getBroadcastIntents();
		// The last entry of the shadow's broadcast list is the one updateDeviceGallery just sent.
		print("updateDeviceGallery, broadcast", broadcasts.get(broadcasts.size() - 1));
		// The catch keeps a failed assertion from ending the test, and prints the exception in its
		// place.
		try {
			FrameworkWrapper.hgAssert(false, "level data missing");
		} catch (RuntimeException e) {
			print("hgAssert(false)", e);
		}

		// createSoundPool returns an int handle that every later SoundPool call takes. The result
		// for missing.wav is printed beside the real sound id for comparison.
		int pool = SoundBackendSoundPool.createSoundPool(4);
		int sound = SoundBackendSoundPool.loadFromAsset("beep.wav", pool);
		print("SoundPool: pool / beep.wav / missing.wav", pool + " / " + sound + " / " + SoundBackendSoundPool.loadFromAsset("missing.wav", pool));
		print("SoundPool play", SoundBackendSoundPool.play(pool, 1, sound, 1f, 1f));
		// The sound is unloaded from its pool before the pool itself is deleted.
		SoundBackendSoundPool.unload(pool, sound);
		SoundBackendSoundPool.deleteSoundPool(pool);

		// Every MediaPlayer source now reports a 1500 ms duration and no preparation delay, the
		// two MediaInfo arguments.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1500, 0));
		int music = AudioPlayerWithMediaPlayer.load("beep.wav");
		print("music play", AudioPlayerWithMediaPlayer.play(77L, music, false, 1f, 1f));
		print("music duration", AudioPlayerWithMediaPlayer.getDuration(music));
		// Advancing the main looper 2 s, past the 1500 ms duration, lets playback reach its end
		// before release.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AudioPlayerWithMediaPlayer.release(music);

		// Finishing the lifecycle lets the listener print onPause, onStop and onDestroy before the
		// total callback count is printed.
		controller.pause().stop().destroy();
		print("native callbacks received", NativeEngine.calls.size());
	}
}
