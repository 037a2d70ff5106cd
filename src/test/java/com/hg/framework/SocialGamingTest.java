/*
 * Drives SocialGamingManager's Google Play backend and checks two things: the callbacks
 * NativeEngine records and the achievement state left in Games. setUp defines three achievements,
 * maps two of them to game names and creates both modules. signIn logs in and idles the main
 * looper so the sign-in completes. events() picks out the social gaming callbacks and clears the
 * recorded calls, so each assertion sees only what happened since the last one.
 */
package com.hg.framework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.hg.android.cocos2dx.Application;
import com.hg.engine.NativeEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The achievement calls and social requests, engine call to native callback, against the games
 * stand-in. The player signs in through the multiplayer backend, which shares the sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialGamingTest {
	// SocialGamingManager.CallbackMethods ordinals: 0 received, 1 submitted, 2 unlocked, 3 create achievement, 4 request
	ShadowActivity activity;

	@Before
	public void setUp() {
		NativeEngine.calls.clear();
		// Games keeps static state; the reset keeps an earlier test's players, achievements and
		// offline mode out.
		Games.reset();
		Games.Players.setDeviceAccount(new Player("me", "Me", Uri.parse("content://avatars/me")));
		Games.Achievements.define(new Achievement("CgkI_first", "First win", Achievement.TYPE_STANDARD, 0));
		Games.Achievements.define(new Achievement("CgkI_coins", "Ten coins", Achievement.TYPE_INCREMENTAL, 10));
		// Left out of the mapping below, so callbacks name it by its Google id, as in "3
		// CgkI_plain,0,1,0".
		Games.Achievements.define(new Achievement("CgkI_plain", "Unmapped", Achievement.TYPE_STANDARD, 0));
		activity = shadowOf(Robolectric.buildActivity(Application.class).setup().get());
		HashMap<String, String> properties = new HashMap<String, String>();
		// Callbacks report a mapped achievement by the game's name, here "first_win", not by its
		// Google id.
		properties.put("googleplay.map.achievement.first_win", "CgkI_first");
		// text may come before the prefix
		properties.put("mygame.googleplay.map.achievement.coins", "CgkI_coins");
		// 8 is the callback object events() filters on; the multiplayer module's 7 keeps its
		// callbacks out of those lists.
		SocialGamingManager.configure(8);
		assertTrue(SocialGamingManager.create("sg", SocialGamingBackendGooglePlay.class.getName(), properties));
		SocialGamingManager.init("sg");
		MultiplayerManager.configure(7);
		MultiplayerManager.create("mp", MultiplayerBackendGooglePlay.class.getName(), new HashMap<String, String>());
		MultiplayerManager.init("mp");
	}

	@After
	public void tearDown() {
		SocialGamingManager.dispose("sg");
		MultiplayerManager.dispose("mp");
		// Runs tasks the disposed modules still had posted, so they cannot reach the next test.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void signIn() {
		MultiplayerManager.login("mp");
		idle();
		// Drops the sign-in's own callbacks, so each test starts from an empty list.
		NativeEngine.calls.clear();
	}

	/** The social gaming callbacks so far, as "method args", and forgets them. */
	static List<String> events() {
		List<String> events = new ArrayList<String>();
		for (NativeEngine.Call call : NativeEngine.calls) {
			if (call.callbackObject == 8) {
				assertEquals("sg", call.identifier);
				// trim() drops the trailing space when a callback has no args, so a bare received
				// callback reads "0".
				events.add((call.callbackMethod + " " + (call.args == null ? "" : String.join(",", call.args))).trim());
			}
		}
		NativeEngine.calls.clear();
		return events;
	}

	static int state(String googleId) {
		return Games.Achievements.get(googleId).getState();
	}

	@Test
	public void requestAchievementsLoadsOnceAndAnswersTheWaitingCalls() {
		signIn();
		SocialGamingManager.requestAchievements("sg");
		SocialGamingManager.requestAchievements("sg");
		// The load runs on the main looper, so nothing is answered before idle().
		assertEquals(Arrays.asList(), events());
		idle();
		// Each create entry reads name, current steps, total steps and an unlocked 0 or 1; for
		// example "coins,0,10,0" is 0 of 10, locked. A final "0" closes the list, and both waiting
		// calls share this one list.
		List<String> all = Arrays.asList("3 first_win,0,1,0", "3 coins,0,10,0", "3 CgkI_plain,0,1,0", "0");
		assertEquals(all, events());
		// loaded: answered at once, from the cache
		SocialGamingManager.requestAchievements("sg");
		assertEquals(all, events());
	}

	@Test
	public void requestAchievementsAfterAFailedOrReplacedLoad() {
		signIn();
		List<String> all = Arrays.asList("3 first_win,0,1,0", "3 coins,0,10,0", "3 CgkI_plain,0,1,0", "0");
		// a failed load: the next call loads again, and answers the waiting one too
		Games.Achievements.setOffline(true);
		SocialGamingManager.requestAchievements("sg");
		idle();
		// A failed load gives no callback at all, not even the received one.
		assertEquals(Arrays.asList(), events());
		Games.Achievements.setOffline(false);
		SocialGamingManager.requestAchievements("sg");
		idle();
		assertEquals(all, events());
		// signed in again while a load is out: only the new load fills the cache
		MultiplayerManager.login("mp");
		SocialGamingManager.requestAchievements("sg");
		MultiplayerManager.login("mp");
		SocialGamingManager.requestAchievements("sg");
		idle();
		// Two logins each started a load, yet the list arrives only once.
		assertEquals(all, events());
		SocialGamingManager.requestAchievements("sg");
		// Answered without idle(), so the newest load did fill the cache.
		assertEquals(all, events());
	}

	@Test
	public void setAchievementProgress() {
		signIn();
		SocialGamingManager.setAchievementProgress("sg", "first_win", 1, 2);
		idle();
		// A standard achievement at 1 of 2 is submitted but stays revealed.
		assertEquals(Arrays.asList("1 first_win"), events());
		assertEquals(Achievement.STATE_REVEALED, state("CgkI_first"));
		SocialGamingManager.setAchievementProgress("sg", "first_win", 2, 2);
		SocialGamingManager.setAchievementProgress("sg", "first_win", 2, 2);
		// The first full call submits and unlocks; the repeat only submits, since the achievement
		// is already unlocked.
		assertEquals(Arrays.asList("1 first_win", "2 first_win", "1 first_win"), events());
		assertEquals(Achievement.STATE_UNLOCKED, state("CgkI_first"));

		SocialGamingManager.setAchievementProgress("sg", "coins", 4, 10);
		SocialGamingManager.setAchievementProgress("sg", "coins", 3, 10);
		// The lower 3 of 10 does not take the steps back from 4.
		assertEquals(4, Games.Achievements.get("CgkI_coins").getCurrentSteps());
		SocialGamingManager.setAchievementProgress("sg", "coins", 10, 10);
		SocialGamingManager.setAchievementProgress("sg", "unknown", 1, 1);
		// "unknown" maps to nothing and gives no callback; the three "1 coins" come from the calls
		// with 4, 3 and 10, and only 10 of 10 unlocks.
		assertEquals(Arrays.asList("1 coins", "1 coins", "1 coins", "2 coins"), events());
		assertEquals(Achievement.STATE_UNLOCKED, state("CgkI_coins"));
		SocialGamingManager.requestAchievements("sg");
		// first_win now shows 1 of 1 and coins 10 of 10, both unlocked; the unmapped one is
		// untouched.
		assertEquals(Arrays.asList("3 first_win,1,1,1", "3 coins,10,10,1", "3 CgkI_plain,0,1,0", "0"), events());
	}

	@Test
	public void unlockAchievement() {
		signIn();
		SocialGamingManager.unlockAchievement("sg", "CgkI_plain");
		idle();
		// An unmapped achievement can be addressed by its Google id and is reported by it:
		// submitted, then unlocked.
		assertEquals(Arrays.asList("1 CgkI_plain", "2 CgkI_plain"), events());
		assertEquals(Achievement.STATE_UNLOCKED, state("CgkI_plain"));
	}

	@Test
	public void showAchievementsAndSignOutInIt() {
		signIn();
		SocialGamingManager.showAchievements("sg");
		// The screen is started for a result, which receiveResult below hands back.
		assertEquals(Achievements.ACTION_SHOW_ACHIEVEMENTS, activity.peekNextStartedActivityForResult().intent.getAction());
		activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// A cancelled screen is reported with the multiplayer close-UI method, as the first
		// recorded call.
		assertEquals(MultiplayerTest.CLOSE_UI, NativeEngine.calls.get(0).callbackMethod);
		SocialGamingManager.showAchievements("sg");
		// RESULT_RECONNECT_REQUIRED from the screen signs the player out, reported with the logout
		// method.
		activity.receiveResult(activity.getNextStartedActivityForResult().intent, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
		assertEquals(MultiplayerTest.LOGOUT, NativeEngine.calls.get(1).callbackMethod);
		// signed out: no more screens, no answers
		SocialGamingManager.showAchievements("sg");
		idle();
		assertNull(activity.getNextStartedActivityForResult());
		assertEquals(Arrays.asList(), events());
	}

	@Test
	public void notSignedInCallsAreDropped() {
		SocialGamingManager.unlockAchievement("sg", "first_win");
		SocialGamingManager.requestAchievements("sg");
		idle();
		assertEquals(Arrays.asList(), events());
		// The unlock never reached Games, so the achievement stays revealed.
		assertEquals(Achievement.STATE_REVEALED, state("CgkI_first"));
	}

	@Test
	public void createNativeRequest() {
		// Needs no sign-in; the payload goes out as the call's data array.
		new SocialGamingRequest("sg", "request_1", "alice", "bob", SocialGamingRequest.RequestType.GIFT, new byte[] {5, 6}, true).createNativeRequest();
		assertArrayEquals(new byte[] {5, 6}, NativeEngine.calls.get(0).data);
		// The args are the three strings in order, then the request type and the final flag as
		// numbers.
		assertEquals(Arrays.asList("4 request_1,alice,bob,1,1"), events());
	}
}
