package com.hg.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.hg.android.cocos2dx.Application;
import com.hg.framework.FrameworkWrapper;
import com.hg.framework.InterstitialManager;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SPOfferActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;

/**
 * The engine's part for Sponsorpay: a rewarded video through InterstitialManager, then the offer
 * wall and the currency polling through VirtualCurrencyManager. Each callback is printed as
 * "engine: ..." (interstitial callback object 1, currency callback object 2).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleSponsorpay {

	private Application mApp;

	/** Android's part: runs the screen the game started, presses its one button and hands back its result. */
	private void watchScreen() {
		ShadowActivity.IntentForResult started = shadowOf(mApp).getNextStartedActivityForResult();
		Activity screen = Robolectric.buildActivity(SPOfferActivity.class, started.intent).setup().get();
		((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).performClick();
		System.out.println("user: completed the offer on the screen");
		shadowOf(mApp).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private static void wait(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** VirtualCurrencyManager is package-private: JNI reaches it all the same, here reflection does. */
	private static void currency(String method, Object... args) throws Exception {
		Class<?> manager = Class.forName("com.hg.framework.VirtualCurrencyManager");
		for (Method m : manager.getMethods()) {
			if (m.getName().equals(method)) {
				System.out.println("game: VirtualCurrencyManager." + method);
				m.setAccessible(true);
				m.invoke(null, args);
			}
		}
	}

	@Test
	public void run() throws Exception {
		mApp = Robolectric.buildActivity(Application.class).setup().get();
		SponsorPay.videoOfferCoins = 2.5;
		SponsorPay.offerWallCoins = 10;
		HashMap<String, String> settings = new HashMap<String, String>();
		settings.put("sponsorpay.application.identifier", "12345");
		settings.put("sponsorpay.security.token", "secret");
		settings.put("sponsorpay.currency.name", "gems");

		System.out.println("game: rewarded video");
		InterstitialManager.configure(1);
		InterstitialManager.create("video", "com.hg.framework.InterstitialBackendSponsorpay", settings);
		InterstitialManager.init("video");
		InterstitialManager.requestInterstitial("video");
		wait(0);
		InterstitialManager.showInterstitial("video");
		watchScreen();
		wait(0);

		System.out.println("game: offer wall and currency");
		currency("configure", 2);
		currency("create", "wall", "com.hg.framework.VirtualCurrencyBackendSponsorpay", settings);
		currency("init", "wall");
		currency("requestOffers", "wall");
		watchScreen();
		wait(1);
		System.out.println("network: credits 7 more gems; the next poll comes 30 s after the last round");
		SponsorPay.credit(SponsorPay.start("12345", FrameworkWrapper.getUniqueInstallationID(), "secret", mApp), 7);
		wait(30);
		currency("dispose", "wall");
		InterstitialManager.dispose("video");
		wait(0);
	}
}
