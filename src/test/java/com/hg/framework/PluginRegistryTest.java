/*
 * Checks that PluginRegistry passes the activity's lifecycle callbacks, activity results and input
 * events to the listeners registered at the time, in registration order. Each Listener appends
 * "name:event" to events. Each test compares the joined list with one expected sequence, so
 * delivery and order are checked together. The registry is reached through static calls, so every
 * Listener built is also kept in listeners for tearDown.
 */
package com.hg.framework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.hg.android.cocos2dx.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginRegistryTest {
	private final List<String> events = new ArrayList<String>();
	private final List<Listener> listeners = new ArrayList<Listener>();

	private class Listener implements IActivityLifecycleListener, IActivityResultListener, IInputListener {
		private final String name;

		Listener(String name) {
			this.name = name;
			// Kept at construction, so tearDown can unregister a listener even when the test never
			// did.
			listeners.add(this);
		}

		private void log(String event) {
			events.add(name + ":" + event);
		}

		public void onCreate() { log("create"); }
		public void onDestroy() { log("destroy"); }
		public void onPause() { log("pause"); }
		public void onRestart() { log("restart"); }
		public void onResume() { log("resume"); }
		public void onStart() { log("start"); }
		public void onStop() { log("stop"); }
		public void onActivityResult(int requestCode, int resultCode, Intent data) { log("result " + requestCode + " " + resultCode); }
		public void onGenerericMotionEvent(MotionEvent event) { log("motion"); }
		public void onKeyDown(int keyCode, KeyEvent event) { log("down " + keyCode); }
		public void onKeyUp(int keyCode, KeyEvent event) { log("up " + keyCode); }
	}

	@After
	public void tearDown() {
		// Removes what a test left registered in the static registry, so an old listener does not
		// log the next test's callbacks.
		for (Listener listener : listeners) {
			PluginRegistry.unregisterActivityLifecycleListener(listener);
			PluginRegistry.unregisterInputListener(listener);
		}
	}

	@Test
	public void lifecycleReachesTheListenersInOrder() {
		Listener a = new Listener("a");
		Listener b = new Listener("b");
		PluginRegistry.registerActivityLifecycleListener(a);
		PluginRegistry.registerActivityLifecycleListener(b);
		// Registering a a second time must not deliver twice: the expected sequence holds one "a:"
		// entry per callback.
		PluginRegistry.registerActivityLifecycleListener(a);
		// setup() drives create, start and resume, which give the first six entries.
		ActivityController<Application> controller = Robolectric.buildActivity(Application.class).setup();
		// Robolectric's restart() runs onRestart and then onStart, so "restart" is followed by a
		// second "start".
		controller.pause().stop().restart().resume();
		// One unregister removes a, although it was registered twice; from here on only b's
		// entries appear.
		PluginRegistry.unregisterActivityLifecycleListener(a);
		controller.pause().stop().destroy();
		assertEquals("a:create,b:create,a:start,b:start,a:resume,b:resume,a:pause,b:pause,a:stop,b:stop,"
			+ "a:restart,b:restart,a:start,b:start,a:resume,b:resume,b:pause,b:stop,b:destroy", String.join(",", events));
	}

	@Test
	public void activityResultsAndInputReachTheirListeners() {
		Application activity = Robolectric.buildActivity(Application.class).setup().get();
		Listener a = new Listener("a");
		Listener b = new Listener("b");
		int codeA = PluginRegistry.registerActivityResultListener(a);
		int codeB = PluginRegistry.registerActivityResultListener(b);
		// null is refused with 0, while a and b got codes that route to different listeners.
		assertEquals(0, PluginRegistry.registerActivityResultListener(null));
		// Results arrive in the order sent, b's first; RESULT_OK is logged as -1 and
		// RESULT_CANCELED as 0.
		shadowOf(activity).callOnActivityResult(codeB, Activity.RESULT_OK, null);
		shadowOf(activity).callOnActivityResult(codeA, Activity.RESULT_CANCELED, null);
		PluginRegistry.unregisterActivityResultListener(codeA);
		// With its code unregistered, this result reaches no one and adds no entry.
		shadowOf(activity).callOnActivityResult(codeA, Activity.RESULT_OK, null);

		PluginRegistry.registerInputListener(a);
		PluginRegistry.registerInputListener(b);
		// KEYCODE_A is 29, the number in "down 29" and "up 29".
		activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		PluginRegistry.unregisterInputListener(a);
		// Sent after a left, so only "b:motion" is expected.
		activity.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 1, 2, 0));
		assertEquals("b:result " + codeB + " -1,a:result " + codeA + " 0,a:down 29,b:down 29,a:up 29,b:up 29,b:motion",
			String.join(",", events));
	}
}
