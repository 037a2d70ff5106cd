package com.google.android.gms.games.multiplayer.turnbased;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesResult;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in for Games.TurnBasedMultiplayer of Google Play games: the turn-based part
 * of the in-memory game service. It keeps the matches it creates, takes turns, finishes, leaves,
 * cancels and rematches them, and answers loads by turn status. Each answer arrives through a real
 * PendingResult on the main looper. The other players' side is played by the test or example with
 * the members marked "stand-in only".
 */
public class TurnBasedMultiplayer {
	public static final String ACTION_SELECT_OPPONENTS = "com.google.android.gms.games.SELECT_OPPONENTS";
	public static final String ACTION_SHOW_INBOX = "com.google.android.gms.games.SHOW_MULTIPLAYER_INBOX";
	public static final String EXTRA_AUTOMATCH = "automatch";

	private final HashMap<String, TurnBasedMatch> mMatches = new HashMap<String, TurnBasedMatch>();
	private OnTurnBasedMatchUpdateReceivedListener mListener = null;
	/** The client the listener was registered with: it is told only while that client is connected. */
	private GoogleApiClient mListenerClient = null;
	private String mNotifiedMatchId = null;
	private int mNextId = 1;

	/** The answer to a request that changes or creates a match. */
	public static class UpdateMatchResult extends GamesResult {
		private final TurnBasedMatch mMatch;

		UpdateMatchResult(int statusCode, TurnBasedMatch match) {
			super(statusCode);
			mMatch = match;
		}

		public TurnBasedMatch getMatch() {
			return mMatch;
		}
	}

	public static class InitiateMatchResult extends UpdateMatchResult {
		InitiateMatchResult(int statusCode, TurnBasedMatch match) {
			super(statusCode, match);
		}
	}

	public static class LeaveMatchResult extends UpdateMatchResult {
		LeaveMatchResult(int statusCode, TurnBasedMatch match) {
			super(statusCode, match);
		}
	}

	public static class CancelMatchResult extends GamesResult {
		private final String mMatchId;

		CancelMatchResult(int statusCode, String matchId) {
			super(statusCode);
			mMatchId = matchId;
		}

		public String getMatchId() {
			return mMatchId;
		}
	}

	public static class LoadMatchesResult extends GamesResult {
		private final LoadMatchesResponse mMatches;

		LoadMatchesResult(int statusCode, LoadMatchesResponse matches) {
			super(statusCode);
			mMatches = matches;
		}

		public LoadMatchesResponse getMatches() {
			return mMatches;
		}
	}

	public void registerMatchUpdateListener(GoogleApiClient client, OnTurnBasedMatchUpdateReceivedListener listener) {
		mListener = listener;
		mListenerClient = client;
	}

	public void unregisterMatchUpdateListener(GoogleApiClient client) {
		mListener = null;
	}

	/** The screen where the player picks opponents; it answers with the extra "players" and the auto-match extras. */
	public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutomatch) {
		return new Intent(ACTION_SELECT_OPPONENTS)
			.putExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, minPlayers)
			.putExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, maxPlayers)
			.putExtra(EXTRA_AUTOMATCH, allowAutomatch);
	}

	/** The screen of the player's matches; it answers with the picked match as Multiplayer.EXTRA_TURN_BASED_MATCH. */
	public Intent getInboxIntent(GoogleApiClient client) {
		return new Intent(ACTION_SHOW_INBOX);
	}

	/** The signed-in player creates a match with the invited players (who must be known) and open auto-match slots. */
	public PendingResult<InitiateMatchResult> createMatch(GoogleApiClient client, TurnBasedMatchConfig config) {
		Player player = Games.Players.getCurrentPlayer(client);
		if (player == null) {
			return PendingResults.immediatePendingResult(new InitiateMatchResult(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, null));
		}
		ArrayList<Player> players = new ArrayList<Player>();
		players.add(player);
		for (String playerId : config.getInvitedPlayerIds()) {
			Player invited = Games.Players.findPlayer(playerId);
			if (invited == null) {
				return PendingResults.immediatePendingResult(new InitiateMatchResult(GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE, null));
			}
			players.add(invited);
		}
		Bundle criteria = config.getAutoMatchCriteria();
		int slots = criteria != null ? criteria.getInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS) : 0;
		TurnBasedMatch match = newMatch(players, slots, null);
		match.mConfig = config;
		return PendingResults.immediatePendingResult(new InitiateMatchResult(GamesStatusCodes.STATUS_OK, match));
	}

	/** A new match of the same players, starting from the finished match's data. */
	public PendingResult<InitiateMatchResult> rematch(GoogleApiClient client, String matchId) {
		TurnBasedMatch match = mMatches.get(matchId);
		int statusCode = check(client, match);
		if (statusCode == GamesStatusCodes.STATUS_OK && !match.canRematch()) {
			statusCode = GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_MATCH_STATE;
		}
		if (statusCode != GamesStatusCodes.STATUS_OK) {
			return PendingResults.immediatePendingResult(new InitiateMatchResult(statusCode, null));
		}
		ArrayList<Player> players = new ArrayList<Player>();
		players.add(match.getParticipant(match.getLocalParticipantId()).getPlayer());
		for (Participant participant : match.getParticipants()) {
			if (!participant.getParticipantId().equals(match.getLocalParticipantId())) {
				players.add(participant.getPlayer());
			}
		}
		TurnBasedMatch rematch = newMatch(players, 0, match.getData());
		match.setRematchId(rematch.getMatchId());
		return PendingResults.immediatePendingResult(new InitiateMatchResult(GamesStatusCodes.STATUS_OK, rematch));
	}

	/** The signed-in player's turn: the data and the turn go to the given participant (null: an auto-match player). */
	public PendingResult<UpdateMatchResult> takeTurn(GoogleApiClient client, String matchId, byte[] data, String pendingParticipantId) {
		TurnBasedMatch match = mMatches.get(matchId);
		int statusCode = checkTurn(client, match, pendingParticipantId);
		if (statusCode == GamesStatusCodes.STATUS_OK) {
			match.takeTurn(data, pendingParticipantId);
		}
		return PendingResults.immediatePendingResult(new UpdateMatchResult(statusCode, match));
	}

	/** The signed-in player finishes the match on its turn (or confirms another player's finish). */
	public PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId, byte[] data, ParticipantResult... results) {
		TurnBasedMatch match = mMatches.get(matchId);
		int statusCode = check(client, match);
		if (statusCode == GamesStatusCodes.STATUS_OK && match.getTurnStatus() != TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) {
			statusCode = GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_MATCH_STATE;
		}
		if (statusCode == GamesStatusCodes.STATUS_OK) {
			match.finish(data, results);
		}
		return PendingResults.immediatePendingResult(new UpdateMatchResult(statusCode, match));
	}

	/** The signed-in player leaves a running match while it is not its turn. */
	public PendingResult<LeaveMatchResult> leaveMatch(GoogleApiClient client, String matchId) {
		TurnBasedMatch match = mMatches.get(matchId);
		int statusCode = check(client, match);
		if (statusCode == GamesStatusCodes.STATUS_OK && (!isRunning(match) || match.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN)) {
			statusCode = GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_MATCH_STATE;
		}
		if (statusCode == GamesStatusCodes.STATUS_OK) {
			match.getParticipant(match.getLocalParticipantId()).setStatus(Participant.STATUS_LEFT);
		}
		return PendingResults.immediatePendingResult(new LeaveMatchResult(statusCode, match));
	}

	/** The signed-in player leaves the match on its turn, handing the turn to the given participant. */
	public PendingResult<LeaveMatchResult> leaveMatchDuringTurn(GoogleApiClient client, String matchId, String pendingParticipantId) {
		TurnBasedMatch match = mMatches.get(matchId);
		int statusCode = checkTurn(client, match, pendingParticipantId);
		if (statusCode == GamesStatusCodes.STATUS_OK) {
			match.takeTurn(match.getData(), pendingParticipantId);
			match.getParticipant(match.getLocalParticipantId()).setStatus(Participant.STATUS_LEFT);
		}
		return PendingResults.immediatePendingResult(new LeaveMatchResult(statusCode, match));
	}

	/** Ends a running match for every participant. */
	public PendingResult<CancelMatchResult> cancelMatch(GoogleApiClient client, String matchId) {
		TurnBasedMatch match = mMatches.get(matchId);
		int statusCode = check(client, match);
		if (statusCode == GamesStatusCodes.STATUS_OK && !isRunning(match)) {
			statusCode = GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_MATCH_STATE;
		}
		if (statusCode == GamesStatusCodes.STATUS_OK) {
			match.setStatus(TurnBasedMatch.MATCH_STATUS_CANCELED);
		}
		return PendingResults.immediatePendingResult(new CancelMatchResult(statusCode, matchId));
	}

	/** The open invitations and the matches whose turn status is one of those asked for (invited, my turn). */
	public PendingResult<LoadMatchesResult> loadMatchesByStatus(GoogleApiClient client, int[] turnStatuses) {
		if (!client.isConnected()) {
			return PendingResults.immediatePendingResult(new LoadMatchesResult(GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED, null));
		}
		ArrayList<Invitation> invitations = new ArrayList<Invitation>();
		ArrayList<TurnBasedMatch> myTurn = new ArrayList<TurnBasedMatch>();
		for (int turnStatus : turnStatuses) {
			if (turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_INVITED) {
				invitations = Games.Invitations.getInvitations();
			} else if (turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) {
				for (TurnBasedMatch match : mMatches.values()) {
					if (match.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) {
						myTurn.add(match);
					}
				}
			}
		}
		LoadMatchesResponse response = new LoadMatchesResponse(new InvitationBuffer(invitations), new TurnBasedMatchBuffer(myTurn));
		return PendingResults.immediatePendingResult(new LoadMatchesResult(GamesStatusCodes.STATUS_OK, response));
	}

	/** Stand-in only: the match of this id, or null (what the inbox screen shows). */
	public TurnBasedMatch getMatch(String matchId) {
		return mMatches.get(matchId);
	}

	/** Stand-in only: the participant, whose turn it is, plays it and hands the turn to the signed-in player. */
	public void receiveTurn(String matchId, String participantId, byte[] data) {
		TurnBasedMatch match = mMatches.get(matchId);
		if (!participantId.equals(match.getPendingParticipantId())) {
			throw new IllegalStateException("not the turn of " + participantId + " in " + match);
		}
		match.getParticipant(participantId).setStatus(Participant.STATUS_JOINED);
		match.takeTurn(data, match.getLocalParticipantId());
		if (mListener != null && mListenerClient.isConnected()) {
			mListener.onTurnBasedMatchReceived(match);
		}
	}

	/** Stand-in only: the match is gone from the service (removed by another player or expired away). */
	public void removeMatch(String matchId) {
		if (mMatches.remove(matchId) != null && mListener != null && mListenerClient.isConnected()) {
			mListener.onTurnBasedMatchRemoved(matchId);
		}
	}

	/** Stand-in only: the player opened the app from this match's notification; the next sign-in hands it over. */
	public void openFromNotification(String matchId) {
		mNotifiedMatchId = matchId;
	}

	/** The connection hint of a sign-in: the match the app was opened for, once. */
	public Bundle takeConnectionHint() {
		if (mNotifiedMatchId == null) {
			return null;
		}
		Bundle hint = new Bundle();
		hint.putParcelable(Multiplayer.EXTRA_TURN_BASED_MATCH, mMatches.get(mNotifiedMatchId));
		mNotifiedMatchId = null;
		return hint;
	}

	/** A match of the players (the signed-in player first, whose turn it is), the others not invited before the first turn. */
	private TurnBasedMatch newMatch(ArrayList<Player> players, int autoMatchSlots, byte[] previousMatchData) {
		ArrayList<Participant> participants = new ArrayList<Participant>();
		for (Player player : players) {
			participants.add(new Participant("p_" + (participants.size() + 1), player, participants.isEmpty() ? Participant.STATUS_JOINED : Participant.STATUS_NOT_INVITED_YET));
		}
		TurnBasedMatch match = new TurnBasedMatch("match_" + mNextId++, participants, "p_1", autoMatchSlots, previousMatchData);
		mMatches.put(match.getMatchId(), match);
		return match;
	}

	/** STATUS_OK when the client is connected and the match exists. */
	private int check(GoogleApiClient client, TurnBasedMatch match) {
		if (!client.isConnected()) {
			return GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED;
		}
		return match != null ? GamesStatusCodes.STATUS_OK : GamesStatusCodes.STATUS_MATCH_NOT_FOUND;
	}

	private boolean isRunning(TurnBasedMatch match) {
		return match.getStatus() == TurnBasedMatch.MATCH_STATUS_ACTIVE || match.getStatus() == TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING;
	}

	/** As check, and it is the player's turn in an active match, handed to a participant of it or to auto-match (null). */
	private int checkTurn(GoogleApiClient client, TurnBasedMatch match, String pendingParticipantId) {
		int statusCode = check(client, match);
		if (statusCode == GamesStatusCodes.STATUS_OK && (match.getStatus() != TurnBasedMatch.MATCH_STATUS_ACTIVE || match.getTurnStatus() != TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN)) {
			statusCode = GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_MATCH_STATE;
		} else if (statusCode == GamesStatusCodes.STATUS_OK && pendingParticipantId != null && match.getParticipant(pendingParticipantId) == null) {
			statusCode = GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE;
		}
		return statusCode;
	}
}
