package com.hg.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.hg.android.cocos2dx.Application;
import com.hg.framework.FrameworkWrapper;
import com.hg.framework.InterstitialManager;
import com.hg.rewards.RewardServer;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SPOfferActivity;
import com.supersonicads.sdk.SSAPublisher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;

/**
 * The engine's part for rewarded videos and virtual currency: for Sponsorpay and for Supersonic,
 * a rewarded video through InterstitialManager, then the offer wall and the currency polling
 * through VirtualCurrencyManager. Supersonic's rewards come from the reward server stand-in on
 * this machine. Each callback is printed as "engine: ..." (interstitial callback object 1,
 * currency callback object 2).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleCurrency {

	private ActivityController<Application> mController;

	private static HashMap<String, String> settings(String... keysAndValues) {
		HashMap<String, String> settings = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			settings.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return settings;
	}

	/** Waits on the main thread, while answers from other threads (the reward server's) come in. */
	private static void idle(int seconds) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** VirtualCurrencyManager is package-private: JNI reaches it all the same, here reflection does. */
	private static void currency(String method, Object... args) throws Exception {
		for (Method m : Class.forName("com.hg.framework.VirtualCurrencyManager").getMethods()) {
			if (m.getName().equals(method)) {
				System.out.println("game: VirtualCurrencyManager." + method);
				m.setAccessible(true);
				m.invoke(null, args);
			}
		}
	}

	/** Android's part: runs the Sponsorpay screen the game started, presses its one button and hands back its result. */
	private void completeScreen() {
		Application app = mController.get();
		ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		Activity screen = Robolectric.buildActivity(SPOfferActivity.class, started.intent).setup().get();
		((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0).performClick();
		System.out.println("user: completed the offer on the screen");
		shadowOf(app).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	@Test
	public void sponsorpay() throws Exception {
		mController = Robolectric.buildActivity(Application.class).setup();
		SponsorPay.videoOfferCoins = 2.5;
		SponsorPay.offerWallCoins = 10;
		HashMap<String, String> settings = settings("sponsorpay.application.identifier", "12345",
				"sponsorpay.security.token", "secret", "sponsorpay.currency.name", "gems");

		System.out.println("game: Sponsorpay rewarded video");
		InterstitialManager.configure(1);
		InterstitialManager.create("video", "com.hg.framework.InterstitialBackendSponsorpay", settings);
		InterstitialManager.init("video");
		InterstitialManager.requestInterstitial("video");
		idle(0);
		InterstitialManager.showInterstitial("video");
		completeScreen();
		idle(0);

		System.out.println("game: Sponsorpay offer wall and currency");
		currency("configure", 2);
		currency("create", "wall", "com.hg.framework.VirtualCurrencyBackendSponsorpay", settings);
		currency("init", "wall");
		currency("requestOffers", "wall");
		completeScreen();
		idle(1);
		System.out.println("network: credits 7 more gems; the next poll comes 30 s after the last round");
		SponsorPay.credit(SponsorPay.start("12345", FrameworkWrapper.getUniqueInstallationID(), "secret", mController.get()), 7);
		idle(30);
		currency("dispose", "wall");
		InterstitialManager.dispose("video");
		idle(0);
	}

	@Test
	public void supersonic() throws Exception {
		RewardServer server = new RewardServer();
		System.setProperty("supersonic.reward.server", server.address());
		System.out.println("reward server: " + server.address());
		mController = Robolectric.buildActivity(Application.class).setup();
		String user = FrameworkWrapper.getUniqueInstallationID();
		SSAPublisher.campaigns.put("abc123", new int[] {15, 5});

		System.out.println("game: Supersonic rewarded video");
		InterstitialManager.configure(1);
		InterstitialManager.create("video", "com.hg.framework.InterstitialBackendSupersonic",
				settings("supersonic.application.identifier", "abc123", "supersonic.application.name", "demo"));
		InterstitialManager.init("video");
		InterstitialManager.requestInterstitial("video");
		idle(0);
		InterstitialManager.showInterstitial("video");
		System.out.println("network: credits the game's reward server with 15 coins for the video");
		server.credit(user, "demo", 15);
		idle(1);

		// its own name at the reward server: the manager polls the video first, which would claim the same ledger
		System.out.println("game: Supersonic offer wall");
		currency("configure", 2);
		currency("create", "wall", "com.hg.framework.VirtualCurrencyBackendSupersonic",
				settings("supersonic.application.identifier", "abc123", "supersonic.application.name", "demo-wall"));
		currency("init", "wall");
		currency("requestOffers", "wall");
		System.out.println("user: completes an offer on the wall and leaves it; the network credits 40 coins");
		server.credit(user, "demo-wall", 40);
		mController.pause().resume();
		idle(1);
		currency("dispose", "wall");
		InterstitialManager.dispose("video");
		idle(0);
		server.stop();
		System.clearProperty("supersonic.reward.server");
	}
}
