/*
 * Plays the engine's side of MultiplayerManager and SocialGamingManager against in-memory Google
 * Play games classes. The device player and a rival are registered, and an image host is given the
 * rival's avatar. A turn-based match is then run through start, turns, inbox, finish, rematch,
 * leave and cancel, followed by achievements and a social request. Each Google Play screen the
 * backends start is answered through answer(), which hands a result back to the activity and idles
 * the main looper. Values such as match ids are taken from recorded NativeEngine.calls entries
 * with lastArgs(), so each step depends on the callbacks of the steps before it.
 */
package com.hg.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.host.ImageLoaderHost;
import com.hg.android.cocos2dx.Application;
import com.hg.engine.NativeEngine;
import com.hg.framework.MultiplayerManager;
import com.hg.framework.SocialGamingManager;
import com.hg.framework.SocialGamingRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The engine's part for Google Play games: it signs in to the in-memory game service of the
 * stand-in, plays a turn-based match against another player (whose side, and the Google Play
 * screens, it plays too), reads and advances the achievements, sends a social request, and prints
 * each native callback that comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGames {
	/**
	 * The shadow of the Application activity, set at the start of run() and used by answer() to
	 * take started screens and hand back their results.
	 */
	private ShadowActivity mActivity;

	@Test
	public void run() throws Exception {
		Application app = Robolectric.buildActivity(Application.class).setup().get();
		mActivity = shadowOf(app);
		// Two players with avatar URIs; the first becomes the device account, the second is only
		// added as another player.
		Player me = new Player("player_1", "Alice", Uri.parse("content://avatars/alice"));
		Player rival = new Player("player_2", "Bob", Uri.parse("content://avatars/bob"));
		Games.Players.setDeviceAccount(me);
		Games.Players.addPlayer(rival);
		// the Google Play services app answers image requests; it has Bob's avatar
		ImageLoaderHost host = ImageLoaderHost.register(app);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8x8 ARGB bitmap compressed to PNG gives the host real image bytes to return for the
		// rival's avatar URI; the device player's URI gets none.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		host.putImage(rival.getIconImageUri(), png.toByteArray());

		System.out.println("== multiplayer (callback methods are MultiplayerManager.CallbackMethods ordinals)");
		MultiplayerManager.configure(1);
		MultiplayerManager.create("gpg", "com.hg.framework.MultiplayerBackendGooglePlay", new HashMap<String, String>());
		MultiplayerManager.init("gpg");
		MultiplayerManager.login("gpg");
		idle();

		System.out.println("-- start a match: Alice picks Bob in the select-players screen");
		MultiplayerManager.startTurnBasedGame("gpg", false, 1, 1, 0L, 0);
		// The result intent lists "player_2" under "players", which the select-players screen
		// returns as the chosen opponent.
		answer(Activity.RESULT_OK, new Intent().putStringArrayListExtra("players", new ArrayList<String>(Arrays.asList("player_2"))));
		// The new match's id is read from the first argument of the latest multiplayer callback
		// with method ordinal 4.
		String matchId = lastArgs(4)[0];
		System.out.println("-- Alice sends her turn, Bob answers");
		MultiplayerManager.sendTurnData("gpg", matchId, "", "move a".getBytes());
		idle();
		// The rival's turn is injected directly into the in-memory match, as participant "p_2".
		Games.TurnBasedMultiplayer.receiveTurn(matchId, "p_2", "move b".getBytes());
		System.out.println("-- resumable matches, participant status of Bob: "
				+ MultiplayerManager.getParticipantStatus("gpg", matchId, "p_2"));
		MultiplayerManager.requestResumableMatches("gpg");
		idle();
		System.out.println("-- Alice opens the match from the inbox");
		MultiplayerManager.checkGames("gpg");
		answer(Activity.RESULT_OK, new Intent().putExtra(Multiplayer.EXTRA_TURN_BASED_MATCH, Games.TurnBasedMultiplayer.getMatch(matchId)));
		System.out.println("-- Alice wins and finishes");
		// The participant ids and the ints are parallel arrays: "p_1" pairs with 0 and "p_2" with
		// 1.
		MultiplayerManager.finishTurnBasedGame("gpg", matchId, "won".getBytes(), new String[] {"p_1", "p_2"}, new int[] {0, 1});
		idle();
		System.out.println("-- can rematch: " + MultiplayerManager.canRematch("gpg", matchId) + "; rematch");
		MultiplayerManager.requestRematch("gpg", matchId);
		idle();
		System.out.println("-- can rematch again: " + MultiplayerManager.canRematch("gpg", matchId));
		// The rematch's id comes from the latest callback with method ordinal 12, the one
		// requestRematch produced.
		String rematchId = lastArgs(12)[0];
		System.out.println("-- Alice leaves the rematch on her turn, then a new match is cancelled");
		MultiplayerManager.leaveTurnBasedGame("gpg", rematchId);
		idle();
		MultiplayerManager.startTurnBasedGame("gpg", false, 1, 1, 0L, 0);
		answer(Activity.RESULT_OK, new Intent().putStringArrayListExtra("players", new ArrayList<String>(Arrays.asList("player_2"))));
		// A second match is started the same way, and its id, again from method 4, is cancelled at
		// once.
		MultiplayerManager.cancelTurnBasedGame("gpg", lastArgs(4)[0]);
		idle();
		System.out.println("-- Bob invites Alice and takes it back; the match is removed");
		String invitation = Games.Invitations.receiveInvitation(rival);
		Games.Invitations.removeInvitation(invitation);
		Games.TurnBasedMultiplayer.removeMatch(matchId);
		System.out.println("-- avatars of Bob and of Alice (the host has none for her)");
		MultiplayerManager.requestAvatar("gpg", "player_2", rival.getIconImageUri().toString(), false);
		MultiplayerManager.requestAvatar("gpg", "player_1", me.getIconImageUri().toString(), true);
		// Avatar answers arrive from another thread, so this waits in 10 ms steps, up to 200
		// rounds, until two method-26 callbacks are recorded, idling so posted work runs.
		for (int i = 0; i < 200 && count(26) < 2; i++) {
			Thread.sleep(10);
			idle();
		}

		System.out.println("== achievements (callback object 2, methods are SocialGamingManager.CallbackMethods ordinals)");
		// the game's achievements, as the Google Play console holds them
		Games.Achievements.define(new Achievement("CgkIfirstwin", "First win", Achievement.TYPE_STANDARD, 0));
		Games.Achievements.define(new Achievement("CgkIcoins", "100 coins", Achievement.TYPE_INCREMENTAL, 100));
		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("googleplay.map.achievement.first_win", "CgkIfirstwin");
		properties.put("googleplay.map.achievement.coins", "CgkIcoins");
		SocialGamingManager.configure(2);
		SocialGamingManager.create("gpgs", "com.hg.framework.SocialGamingBackendGooglePlay", properties);
		SocialGamingManager.init("gpgs");
		SocialGamingManager.requestAchievements("gpgs");
		idle();
		System.out.println("-- 40 coins, then 30 (ignored: lower), then 100; unlock first_win");
		SocialGamingManager.setAchievementProgress("gpgs", "coins", 40, 100);
		SocialGamingManager.setAchievementProgress("gpgs", "coins", 30, 100);
		SocialGamingManager.setAchievementProgress("gpgs", "coins", 100, 100);
		SocialGamingManager.unlockAchievement("gpgs", "first_win");
		idle();
		System.out.println("-- the console now: coins " + Games.Achievements.get("CgkIcoins").getCurrentSteps()
				+ " steps, first win " + (Games.Achievements.get("CgkIfirstwin").getState() == Achievement.STATE_UNLOCKED ? "unlocked" : "locked"));
		System.out.println("-- show the achievements screen and close it (multiplayer hears the close)");
		SocialGamingManager.showAchievements("gpgs");
		// The achievements screen is closed by answering RESULT_CANCELED with no data.
		answer(Activity.RESULT_CANCELED, null);
		System.out.println("-- a social request reaches the engine");
		// Builds a gift request carrying the bytes of "5 coins" and hands it to the engine through
		// createNativeRequest.
		new SocialGamingRequest("gpgs", "request_1", "player_2", "player_1", SocialGamingRequest.RequestType.GIFT, "5 coins".getBytes(), false).createNativeRequest();
		SocialGamingManager.dispose("gpgs");

		System.out.println("== Alice logs out; a start now fails; dispose");
		MultiplayerManager.logout("gpg");
		// Starting after logout shows how a start attempt is answered without a signed-in player.
		MultiplayerManager.startTurnBasedGame("gpg", false, 1, 1, 0L, 0);
		MultiplayerManager.dispose("gpg");
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the Google Play screen the backend started: answers it. */
	private void answer(int resultCode, Intent data) {
		// Takes the next activity started for a result, prints its action and returns the given
		// result to the activity, then idles so the backend's handling of it runs.
		Intent screen = mActivity.getNextStartedActivityForResult().intent;
		System.out.println("screen: " + screen.getAction() + " answers " + resultCode);
		mActivity.receiveResult(screen, resultCode, data);
		idle();
	}

	/** The args of the last multiplayer callback (callback object 1) of the method. */
	private static String[] lastArgs(int method) {
		// Scans from the newest entry backwards so the latest matching callback wins, and returns
		// null when no multiplayer callback with that method was recorded.
		for (int i = NativeEngine.calls.size() - 1; i >= 0; i--) {
			if (NativeEngine.calls.get(i).callbackObject == 1 && NativeEngine.calls.get(i).callbackMethod == method) {
				return NativeEngine.calls.get(i).args;
			}
		}
		return null;
	}

	/**
	 * Counts every recorded callback on callback object 1 with the given method ordinal; run()
	 * uses it to wait for both avatar answers.
	 */
	private static int count(int method) {
		int n = 0;
		for (NativeEngine.Call call : NativeEngine.calls) {
			n += call.callbackObject == 1 && call.callbackMethod == method ? 1 : 0;
		}
		return n;
	}
}
