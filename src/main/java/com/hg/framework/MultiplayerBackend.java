package com.hg.framework;

import java.util.ArrayList;

/**
 * A turn-based multiplayer service behind {@link MultiplayerManager}. The manager creates it by
 * reflection with a public (String moduleIdentifier, HashMap properties) constructor and calls
 * every method but the queries (canRematch, getParticipantStatus, getPendingMatch) on the UI
 * thread. Results go back through the manager's fire* and create* methods.
 */
public interface MultiplayerBackend {

	public boolean canRematch(String matchId);

	public void cancelTurnBasedGame(String matchId);

	public void checkGames();

	public void dispose();

	public void finishTurnBasedGame(String matchId, byte[] data, ArrayList<MultiplayerParticipantResult> results);

	public MultiplayerTypes.MultiplayerParticipantState getParticipantStatus(String matchId, String participantId);

	public String getPendingMatch();

	public void init();

	public void leaveTurnBasedGame(String matchId);

	public void login();

	public void logout();

	public void requestAvatar(String playerId, String imageUrl, boolean loadFallbackAvatar);

	public void requestRematch(String matchId);

	public void requestResumableMatches();

	public void sendTurnData(String matchId, String participantId, byte[] data);

	public void startTurnBasedGame(boolean autoMatch, int minPlayers, int maxPlayers, long exclusiveBitMask, int variant);
}
