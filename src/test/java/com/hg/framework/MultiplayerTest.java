/*
 * Runs the turn-based multiplayer calls of MultiplayerManager, with the Google Play backend,
 * against the in-memory Games classes, and reads the results back as native callbacks. Each test
 * resets Games, sets the device account and a rival, then creates and initialises module "mp";
 * login() signs in. Screens the backend starts for a result are answered through the shadow
 * activity. Callbacks are read with last, count and lastData, keyed by the ordinal constants.
 * Participant "p_1" is the signed-in player and "p_2" the rival, and the engine may address
 * participants with the match id in front.
 */
package com.hg.framework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.android.gms.host.ImageLoaderHost;
import com.hg.android.cocos2dx.Application;
import com.hg.engine.NativeEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** The multiplayer calls, engine call to native callback, against the in-memory games stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerTest {
	// MultiplayerManager.CallbackMethods ordinals, as the engine reads them
	static final int LOGIN_SUCCESS = 0, LOGIN_FAILURE = 1, LOGOUT = 2, CLOSE_UI = 3, START_SUCCESS = 4, START_FAILURE = 5,
		RESUMABLE_SUCCESS = 6, RESUMABLE_FAILURE = 7, SEND_SUCCESS = 8, SEND_FAILURE = 9, RESUME_SUCCESS = 10,
		RESUME_FAILURE = 11, REMATCH_SUCCESS = 12, REMATCH_FAILURE = 13, FINISH_SUCCESS = 14, FINISH_FAILURE = 15,
		LEAVE_SUCCESS = 16, LEAVE_FAILURE = 17, CANCEL_SUCCESS = 18, CANCEL_FAILURE = 19, MATCH_RECEIVED = 20,
		MATCH_REMOVED = 21, INVITATION_RECEIVED = 22, INVITATION_REMOVED = 23, CREATE_GAME = 24, CREATE_PARTICIPANT = 25,
		CREATE_AVATAR = 26;
	/**
	 * The module name every manager call uses.
	 */
	static final String NAME = "mp";
	/**
	 * ME becomes the device account and RIVAL a known player; their avatar URIs reappear in
	 * participant callbacks.
	 */
	static final Player ME = new Player("me", "Me", Uri.parse("content://avatars/me"));
	static final Player RIVAL = new Player("rival", "Rival", Uri.parse("content://avatars/rival"));

	ActivityController<Application> controller;
	ShadowActivity activity;

	@Before
	public void setUp() {
		NativeEngine.calls.clear();
		// Games holds static state, so it is reset and the players are set before the activity and
		// backend are built.
		Games.reset();
		Games.Players.setDeviceAccount(ME);
		Games.Players.addPlayer(RIVAL);
		controller = Robolectric.buildActivity(Application.class).setup();
		activity = shadowOf(controller.get());
		MultiplayerManager.configure(7);
		assertTrue(MultiplayerManager.create(NAME, MultiplayerBackendGooglePlay.class.getName(), new HashMap<String, String>()));
		MultiplayerManager.init(NAME);
	}

	@After
	public void tearDown() {
		// Idling after dispose runs whatever the backend posted, so nothing is left for the next
		// test.
		MultiplayerManager.dispose(NAME);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The args of the last callback of the method; fails when there is none. */
	static String[] last(int method) {
		// Searches from the newest call backwards. Null args become an empty array so callers can
		// compare them with assertArrayEquals.
		for (int i = NativeEngine.calls.size() - 1; i >= 0; i--) {
			NativeEngine.Call call = NativeEngine.calls.get(i);
			if (call.callbackMethod == method) {
				assertEquals(7, call.callbackObject);
				return call.args == null ? new String[0] : call.args;
			}
		}
		fail("no callback " + method + " in " + NativeEngine.calls);
		return null;
	}

	static int count(int method) {
		int n = 0;
		for (NativeEngine.Call call : NativeEngine.calls) {
			n += call.callbackMethod == method ? 1 : 0;
		}
		return n;
	}

	/**
	 * Returns null when there is no such call, instead of failing as last does.
	 */
	static byte[] lastData(int method) {
		for (int i = NativeEngine.calls.size() - 1; i >= 0; i--) {
			if (NativeEngine.calls.get(i).callbackMethod == method) return NativeEngine.calls.get(i).data;
		}
		return null;
	}

	static void login() {
		MultiplayerManager.login(NAME);
		idle();
	}

	/** Plays the screen the backend started: answers it with the result. */
	void answer(String action, int resultCode, Intent data) {
		// peek checks the action without using up the started intent; get then removes it, and the
		// result is delivered for that intent.
		Intent started = activity.peekNextStartedActivityForResult().intent;
		assertEquals(action, started.getAction());
		activity.receiveResult(activity.getNextStartedActivityForResult().intent, resultCode, data);
		idle();
	}

	/** Starts a match against the rival through the select-players screen; its id. */
	String startMatch() {
		// The select-opponents screen is answered with "rival" in the "players" list.
		// START_SUCCESS carries the new match id first.
		MultiplayerManager.startTurnBasedGame(NAME, false, 1, 1, 0L, 0);
		answer(TurnBasedMultiplayer.ACTION_SELECT_OPPONENTS, Activity.RESULT_OK, new Intent().putStringArrayListExtra("players", new ArrayList<String>(Arrays.asList("rival"))));
		return last(START_SUCCESS)[0];
	}

	/** A match where I took a turn and the rival answered, so it is my turn again. */
	String playedMatch() {
		String id = startMatch();
		// My turn goes to the rival first, and the rival's turn from "p_2" then makes it my turn
		// again.
		MultiplayerManager.sendTurnData(NAME, id, "", new byte[] {1});
		idle();
		Games.TurnBasedMultiplayer.receiveTurn(id, "p_2", new byte[] {2});
		return id;
	}

	static TurnBasedMatch match(String id) {
		return Games.TurnBasedMultiplayer.getMatch(id);
	}

	static int participantStatus(String id, String participant) {
		return MultiplayerManager.getParticipantStatus(NAME, id, participant);
	}

	@Test
	public void loginAndLogout() {
		login();
		// The signed-in player is reported with an empty match id and an empty participant id.
		assertArrayEquals(new String[] {"me"}, last(LOGIN_SUCCESS));
		assertArrayEquals(new String[] {"", "me", "", "Me", "content://avatars/me"}, last(CREATE_PARTICIPANT));
		MultiplayerManager.logout(NAME);
		last(LOGOUT);
		// signed out, the listeners stay registered and are told nothing
		Games.Invitations.receiveInvitation(RIVAL);
		assertEquals(0, count(INVITATION_RECEIVED));
		// After logout, requests fail even though the module is still initialised.
		MultiplayerManager.requestResumableMatches(NAME);
		last(RESUMABLE_FAILURE);
	}

	@Test
	public void loginFailsWithoutAccountOrInit() {
		// With no account, login fails. A module that is created but never initialised also fails
		// login, which brings the count to 2.
		Games.Players.setDeviceAccount(null);
		login();
		assertEquals(1, count(LOGIN_FAILURE));
		MultiplayerManager.create("other", MultiplayerBackendGooglePlay.class.getName(), new HashMap<String, String>());
		MultiplayerManager.login("other");
		assertEquals(2, count(LOGIN_FAILURE));
		MultiplayerManager.dispose("other");
	}

	@Test
	public void signInFollowsTheActivity() {
		login();
		// Stopping the activity signs out, so requests fail. Starting it again signs in once more,
		// which gives a second LOGIN_SUCCESS.
		controller.pause().stop();
		MultiplayerManager.requestResumableMatches(NAME);
		last(RESUMABLE_FAILURE);
		controller.restart().start().resume();
		idle();
		assertEquals(2, count(LOGIN_SUCCESS));
	}

	@Test
	public void notSignedInEachActionFails() {
		MultiplayerManager.startTurnBasedGame(NAME, true, 1, 1, 0L, 0);
		// START_FAILURE carries "0" when signed out; every action on a match fails with that match
		// id as its argument.
		assertArrayEquals(new String[] {"0"}, last(START_FAILURE));
		MultiplayerManager.sendTurnData(NAME, "m", "", new byte[0]);
		MultiplayerManager.finishTurnBasedGame(NAME, "m", null, new String[0], new int[0]);
		MultiplayerManager.leaveTurnBasedGame(NAME, "m");
		MultiplayerManager.cancelTurnBasedGame(NAME, "m");
		MultiplayerManager.requestRematch(NAME, "m");
		for (int failure : new int[] {SEND_FAILURE, FINISH_FAILURE, LEAVE_FAILURE, CANCEL_FAILURE, REMATCH_FAILURE}) {
			assertArrayEquals(new String[] {"m"}, last(failure));
		}
		MultiplayerManager.checkGames(NAME);
		assertNull(activity.getNextStartedActivityForResult());
		assertNull(MultiplayerManager.getPendingMatch(NAME));
	}

	@Test
	public void startTurnBasedGame() {
		login();
		String id = startMatch();
		assertArrayEquals(new String[] {id, "0", "0", "0", "p_1", "p_2"}, last(CREATE_GAME));
		// The rival's participant callback carries the match id, player id, participant id,
		// display name and avatar URI.
		assertArrayEquals(new String[] {id, "rival", "p_2", "Rival", "content://avatars/rival"}, last(CREATE_PARTICIPANT));

		// a cancelled start's bitmask and variant do not reach the next match
		MultiplayerManager.startTurnBasedGame(NAME, true, 1, 1, 0x11L, 4);
		// Cancelling the screen reports START_FAILURE with "1", unlike the "0" given for a refused
		// start.
		answer(TurnBasedMultiplayer.ACTION_SELECT_OPPONENTS, Activity.RESULT_CANCELED, null);
		assertArrayEquals(new String[] {"1"}, last(START_FAILURE));
		MultiplayerManager.startTurnBasedGame(NAME, true, 1, 1, 0x22L, 6);
		// The second start uses automatch only. Its config shows variant 6 and bitmask 0x22, so
		// nothing from the cancelled start was kept.
		answer(TurnBasedMultiplayer.ACTION_SELECT_OPPONENTS, Activity.RESULT_OK, new Intent().putStringArrayListExtra("players", new ArrayList<String>())
			.putExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 1).putExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 1));
		TurnBasedMatchConfig config = match(last(START_SUCCESS)[0]).getConfig();
		assertEquals(6, config.getVariant());
		assertEquals(0x22L, config.getAutoMatchCriteria().getLong(RoomConfig.EXTRA_EXCLUSIVE_BIT_MASK));
		MultiplayerManager.startTurnBasedGame(NAME, false, 0, 0, 0L, 0);
		// Choosing a player the games service does not know makes the start fail with "0".
		answer(TurnBasedMultiplayer.ACTION_SELECT_OPPONENTS, Activity.RESULT_OK, new Intent().putStringArrayListExtra("players", new ArrayList<String>(Arrays.asList("stranger"))));
		assertArrayEquals(new String[] {"0"}, last(START_FAILURE));
	}

	@Test
	public void sendTurnDataAndMatchReceived() {
		login();
		String id = startMatch();
		MultiplayerManager.sendTurnData(NAME, id, "", new byte[] {1});
		idle();
		assertArrayEquals(new String[] {id}, last(SEND_SUCCESS));
		assertArrayEquals(new String[] {id, "1", "1", "0", "p_1", "p_2"}, last(CREATE_GAME));
		// After my turn the rival is still invited. The status lookup takes the participant id
		// with the match id in front.
		assertEquals(MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_INVITED.ordinal(), participantStatus(id, id + "p_2"));
		// A second send while it is the rival's turn fails.
		MultiplayerManager.sendTurnData(NAME, id, "", new byte[] {1});
		idle();
		last(SEND_FAILURE);

		Games.TurnBasedMultiplayer.receiveTurn(id, "p_2", new byte[] {2});
		assertArrayEquals(new String[] {id}, last(MATCH_RECEIVED));
		// The rival's turn data reaches the engine as the data of the CREATE_GAME call that comes
		// with MATCH_RECEIVED.
		assertArrayEquals(new byte[] {2}, lastData(CREATE_GAME));
		// an explicit participant (with the match id before it, as the engine knows it)
		MultiplayerManager.sendTurnData(NAME, id, id + "p_2", new byte[] {3});
		idle();
		assertEquals(2, count(SEND_SUCCESS));
		assertEquals("p_2", match(id).getPendingParticipantId());

		// a new backend knows the match from its update alone
		MultiplayerManager.dispose(NAME);
		MultiplayerManager.create(NAME, MultiplayerBackendGooglePlay.class.getName(), new HashMap<String, String>());
		MultiplayerManager.init(NAME);
		login();
		// The rival's turn after the new login hands the turn back, so the new backend can send;
		// this gives three successes in total.
		Games.TurnBasedMultiplayer.receiveTurn(id, "p_2", new byte[] {4});
		MultiplayerManager.sendTurnData(NAME, id, "", new byte[] {5});
		idle();
		assertEquals(3, count(SEND_SUCCESS));
	}

	@Test
	public void finishTurnBasedGame() {
		login();
		String alone = startMatch();
		// Finishing a match in which no turn was taken leaves it in the cancelled status.
		MultiplayerManager.finishTurnBasedGame(NAME, alone, null, new String[0], new int[0]);
		idle();
		assertArrayEquals(new String[] {alone}, last(FINISH_SUCCESS));
		assertEquals(TurnBasedMatch.MATCH_STATUS_CANCELED, match(alone).getStatus());

		String id = playedMatch();
		// Result ids are accepted both bare and with the match id in front. After finishing, my
		// own participant reports FINISHED.
		MultiplayerManager.finishTurnBasedGame(NAME, id, new byte[] {9}, new String[] {"p_1", id + "p_2"}, new int[] {0, 1});
		idle();
		assertArrayEquals(new String[] {id}, last(FINISH_SUCCESS));
		assertArrayEquals(new String[] {id, "0", "3", "0", "p_1", "p_2"}, last(CREATE_GAME));
		assertEquals(MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_FINISHED.ordinal(), participantStatus(id, "p_1"));
		// A match that is already finished cannot be finished again, and an unknown id fails with
		// that id.
		MultiplayerManager.finishTurnBasedGame(NAME, id, null, new String[0], new int[0]);
		idle();
		last(FINISH_FAILURE);
		MultiplayerManager.finishTurnBasedGame(NAME, "unknown", null, new String[0], new int[0]);
		idle();
		assertArrayEquals(new String[] {"unknown"}, last(FINISH_FAILURE));
	}

	@Test
	public void leaveTurnBasedGame() {
		login();
		String myTurn = startMatch();
		// Leaving during my turn passes the turn to "p_2" and marks me as LEFT.
		MultiplayerManager.leaveTurnBasedGame(NAME, myTurn);
		idle();
		assertArrayEquals(new String[] {myTurn}, last(LEAVE_SUCCESS));
		assertEquals("p_2", match(myTurn).getPendingParticipantId());
		assertEquals(MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_LEFT.ordinal(), participantStatus(myTurn, "p_1"));

		String theirTurn = startMatch();
		// With no idle between them, the send and the leave run in order, so this leave happens
		// during the rival's turn.
		MultiplayerManager.sendTurnData(NAME, theirTurn, "", new byte[] {1});
		MultiplayerManager.leaveTurnBasedGame(NAME, theirTurn);
		idle();
		assertArrayEquals(new String[] {theirTurn}, last(LEAVE_SUCCESS));
		MultiplayerManager.leaveTurnBasedGame(NAME, "unknown");
		idle();
		assertArrayEquals(new String[] {"unknown"}, last(LEAVE_FAILURE));
	}

	@Test
	public void cancelTurnBasedGame() {
		login();
		String id = startMatch();
		MultiplayerManager.cancelTurnBasedGame(NAME, id);
		idle();
		assertArrayEquals(new String[] {id}, last(CANCEL_SUCCESS));
		assertEquals(TurnBasedMatch.MATCH_STATUS_CANCELED, match(id).getStatus());
		// A match that is already cancelled cannot be cancelled again.
		MultiplayerManager.cancelTurnBasedGame(NAME, id);
		idle();
		assertArrayEquals(new String[] {id}, last(CANCEL_FAILURE));
	}

	@Test
	public void requestRematchAndCanRematch() {
		login();
		String id = playedMatch();
		// A rematch is possible only after the match is finished, and only once.
		assertFalse(MultiplayerManager.canRematch(NAME, id));
		MultiplayerManager.finishTurnBasedGame(NAME, id, new byte[] {9}, new String[0], new int[0]);
		idle();
		assertTrue(MultiplayerManager.canRematch(NAME, id));
		MultiplayerManager.requestRematch(NAME, id);
		idle();
		String rematch = last(REMATCH_SUCCESS)[0];
		// The rematch's CREATE_GAME carries the data given when the old match was finished.
		assertArrayEquals(new String[] {rematch, "0", "0", "1", "p_1", "p_2"}, last(CREATE_GAME));
		assertArrayEquals(new byte[] {9}, lastData(CREATE_GAME));
		assertFalse(MultiplayerManager.canRematch(NAME, id));
		MultiplayerManager.requestRematch(NAME, id);
		idle();
		assertArrayEquals(new String[] {id}, last(REMATCH_FAILURE));
	}

	@Test
	public void requestResumableMatches() {
		login();
		String mine = playedMatch();
		String theirs = startMatch();
		MultiplayerManager.sendTurnData(NAME, theirs, "", new byte[] {1});
		Games.Invitations.receiveInvitation(RIVAL);
		idle();
		NativeEngine.calls.clear();
		// Only the match waiting on my turn is sent as CREATE_GAME. The match waiting on the rival
		// and the invitation are not, although the callback's argument is "2".
		MultiplayerManager.requestResumableMatches(NAME);
		idle();
		assertArrayEquals(new String[] {"2"}, last(RESUMABLE_SUCCESS));
		assertEquals(1, count(CREATE_GAME));
		assertEquals(mine, last(CREATE_GAME)[0]);
	}

	@Test
	public void checkGamesResumesOrRematches() {
		login();
		String id = playedMatch();
		MultiplayerManager.checkGames(NAME);
		// A match picked in the inbox resumes with RESUME_SUCCESS. A rematch picked there comes
		// back as REMATCH_SUCCESS instead.
		answer(TurnBasedMultiplayer.ACTION_SHOW_INBOX, Activity.RESULT_OK, new Intent().putExtra(Multiplayer.EXTRA_TURN_BASED_MATCH, match(id)));
		assertArrayEquals(new String[] {id}, last(RESUME_SUCCESS));

		MultiplayerManager.finishTurnBasedGame(NAME, id, new byte[] {9}, new String[0], new int[0]);
		MultiplayerManager.requestRematch(NAME, id);
		idle();
		String rematch = last(REMATCH_SUCCESS)[0];
		NativeEngine.calls.clear();
		MultiplayerManager.checkGames(NAME);
		answer(TurnBasedMultiplayer.ACTION_SHOW_INBOX, Activity.RESULT_OK, new Intent().putExtra(Multiplayer.EXTRA_TURN_BASED_MATCH, match(rematch)));
		assertArrayEquals(new String[] {rematch}, last(REMATCH_SUCCESS));
		assertEquals("1", last(CREATE_GAME)[3]);

		MultiplayerManager.checkGames(NAME);
		// Cancelling the inbox reports RESUME_FAILURE with "1". A reconnect-required result logs
		// out instead and adds no RESUME_FAILURE, so the count stays 1.
		answer(TurnBasedMultiplayer.ACTION_SHOW_INBOX, Activity.RESULT_CANCELED, null);
		assertArrayEquals(new String[] {"1"}, last(RESUME_FAILURE));
		MultiplayerManager.checkGames(NAME);
		answer(TurnBasedMultiplayer.ACTION_SHOW_INBOX, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
		last(LOGOUT);
		assertEquals(1, count(RESUME_FAILURE));
	}

	@Test
	public void getPendingMatch() {
		login();
		String id = startMatch();
		assertNull(MultiplayerManager.getPendingMatch(NAME));
		MultiplayerManager.logout(NAME);
		// The match is opened from a notification while signed out. After login, getPendingMatch
		// returns it and sends its CREATE_GAME during that same call.
		Games.TurnBasedMultiplayer.openFromNotification(id);
		login();
		NativeEngine.calls.clear();
		assertEquals(id, MultiplayerManager.getPendingMatch(NAME));
		assertEquals(id, last(CREATE_GAME)[0]);
		// A match the backend does not know reports UNKNOWN status.
		assertEquals(MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_UNKNOWN.ordinal(), participantStatus("unknown", "p_1"));
	}

	@Test
	public void requestAvatar() throws Exception {
		// Only the rival's image is placed in the host. Both requests are then polled for, up to
		// 1000 times at 10 ms. Only the rival's avatar comes back with non-empty data.
		ImageLoaderHost host = ImageLoaderHost.register(controller.get());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		host.putImage(RIVAL.getIconImageUri(), png.toByteArray());
		MultiplayerManager.requestAvatar(NAME, "rival", RIVAL.getIconImageUri().toString(), false);
		MultiplayerManager.requestAvatar(NAME, "me", ME.getIconImageUri().toString(), true);
		for (int i = 0; i < 1000 && count(CREATE_AVATAR) < 2; i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(2, count(CREATE_AVATAR));
		for (NativeEngine.Call call : NativeEngine.calls) {
			assertEquals(NAME, call.identifier);
			assertEquals(call.args[0].equals("rival"), call.data != null && call.data.length > 0);
		}
	}

	@Test
	public void matchAndInvitationReceivedAndRemoved() {
		login();
		String id = startMatch();
		// An invitation reports the inviter's id and a participant with an empty match id and
		// "p_1". Removing the invitation, and then the match, each report the removed id.
		String invitation = Games.Invitations.receiveInvitation(RIVAL);
		assertArrayEquals(new String[] {"rival"}, last(INVITATION_RECEIVED));
		assertArrayEquals(new String[] {"", "rival", "p_1", "Rival", "content://avatars/rival"}, last(CREATE_PARTICIPANT));
		Games.Invitations.removeInvitation(invitation);
		assertArrayEquals(new String[] {invitation}, last(INVITATION_REMOVED));
		Games.TurnBasedMultiplayer.removeMatch(id);
		assertArrayEquals(new String[] {id}, last(MATCH_REMOVED));
	}

	@Test
	public void dispose() {
		login();
		// After dispose, invitations reach no one and a login under the same name gives no second
		// success.
		MultiplayerManager.dispose(NAME);
		idle();
		Games.Invitations.receiveInvitation(RIVAL);
		MultiplayerManager.login(NAME);
		idle();
		assertEquals(0, count(INVITATION_RECEIVED));
		assertEquals(1, count(LOGIN_SUCCESS));
		// a new backend gets a new sign-in
		MultiplayerManager.create(NAME, MultiplayerBackendGooglePlay.class.getName(), new HashMap<String, String>());
		MultiplayerManager.init(NAME);
		// A new backend starts signed out, so its first request fails.
		MultiplayerManager.requestResumableMatches(NAME);
		last(RESUMABLE_FAILURE);
	}
}
