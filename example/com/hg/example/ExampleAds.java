package com.hg.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.hg.android.cocos2dx.Application;
import com.hg.engine.NativeEngine;
import com.hg.framework.AdManager;
import com.hg.framework.shared.AdBorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/**
 * Does the engine's part for the banner ads: creates an AdMob banner with a border, an offline banner and the
 * remove-ad button, requests an ad from the real ads SDK (offline here, so it fails after about 10 s and the
 * offline banner shows), asks the size, hides and shows it, plays the remove-ad button's animation and disposes
 * it. Each native callback is printed by the engine stand-in as "engine: ...".
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleAds {
	private static void print(String call, Object result) {
		System.out.println("example: " + call + " -> " + result);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void run() throws Exception {
		NativeEngine.calls.clear();
		Application app = Robolectric.buildActivity(Application.class).setup().get();
		AdManager.configure(7);

		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("admob.tablet.id", "ca-app-pub-3940256099942544/6300978111");
		print("create with a tablet id only on a phone screen", AdManager.create("banner", "com.hg.framework.AdBackendAdmob", properties));
		properties.put("admob.banner.id", "ca-app-pub-3940256099942544/6300978111");
		properties.put("admob.anchor", "bottom|center");
		properties.put("admob.border.enabled", "true");
		properties.put("admob.border.size", "10");
		properties.put("admob.border.colorARGB", "FF202080");
		properties.put("admob.offlinebanner.url", "http://offline.example/");
		print("create with a phone id", AdManager.create("banner", "com.hg.framework.AdBackendAdmob", properties));
		print("getAdWidth", AdManager.getAdWidth("banner"));
		print("getAdHeight", AdManager.getAdHeight("banner"));

		AdManager.init("banner");
		idle();
		AdBorder border = (AdBorder)app.getLayout().getChildAt(0);
		print("init: border on the layout, visible", border.isVisible());

		AdManager.requestAd("banner");
		idle();
		print("requestAd: border visible", border.isVisible());
		long start = System.currentTimeMillis();
		while (NativeEngine.calls.isEmpty() && System.currentTimeMillis() - start < 30000) {
			Thread.sleep(200);
			idle();
		}
		print("requestAd: answer after ms", System.currentTimeMillis() - start);
		print("offline banner shown", border.getChildAt(1).getVisibility() == View.VISIBLE);

		AdManager.setAdVisibility("banner", false);
		idle();
		print("setAdVisibility(false): border visible", border.isVisible());
		AdManager.setAdVisibility("banner", true);
		idle();
		print("setAdVisibility(true): border visible", border.isVisible());

		View removeAdButton = border.getChildAt(2);
		removeAdButton.performClick();
		print("user pressed the remove-ad button", "");
		AdManager.startRemoveAdButtonAnimation("banner");
		idle();
		print("startRemoveAdButtonAnimation: animating, enabled", (removeAdButton.getAnimation() != null) + ", " + removeAdButton.isEnabled());
		AdManager.stopRemoveAdButtonAnimation("banner", true);
		idle();
		print("stopRemoveAdButtonAnimation(true): animating, enabled", (removeAdButton.getAnimation() != null) + ", " + removeAdButton.isEnabled());

		AdManager.dispose("banner");
		idle();
		print("dispose: views on the layout", app.getLayout().getChildCount());
		print("dispose: getAdHeight", AdManager.getAdHeight("banner"));
	}
}
