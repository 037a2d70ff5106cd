package com.hg.framework;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.hg.engine.NativeEngine;

import java.time.Duration;
import java.util.HashMap;

/** The engine's side in the tests: the callbacks it received as short text (currency tests), its waits and its module settings. */
class TestEngine {

	/**
	 * Forgets the calls (SmokeTest counts from none) and gives the interstitial callbacks object 1
	 * and the currency callbacks object 2, to tell them apart.
	 */
	static void reset() {
		NativeEngine.calls.clear();
		InterstitialManager.configure(1);
		VirtualCurrencyManager.configure(2);
	}

	/** One callback as {@link #take} writes it: method name, identifier and arguments. */
	static String call(Enum<?> method, String identifier, Object... args) {
		StringBuilder text = new StringBuilder(method.name()).append(' ').append(identifier);
		for (Object arg : args) {
			text.append(' ').append(arg instanceof Enum ? ((Enum<?>) arg).ordinal() : arg);
		}
		return text.append(';').toString();
	}

	/** The callbacks received since the last take, then forgets them. */
	static String take() {
		StringBuilder text = new StringBuilder();
		synchronized (NativeEngine.calls) {
			for (NativeEngine.Call call : NativeEngine.calls) {
				Enum<?>[] methods = (call.callbackObject == 1) ? InterstitialManager.CallbackMethods.values() : VirtualCurrencyManager.CallbackMethods.values();
				text.append(call(methods[call.callbackMethod], call.identifier, (Object[]) (call.args == null ? new String[0] : call.args)));
			}
			NativeEngine.calls.clear();
		}
		return text.toString();
	}

	/** Lets the main looper run what is due within the given seconds. */
	static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** A module's settings from keys and values in turn. */
	static HashMap<String, String> settings(String... keysAndValues) {
		HashMap<String, String> settings = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			settings.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return settings;
	}
}
