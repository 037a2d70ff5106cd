package com.google.android.gms.games.multiplayer.turnbased;

/**
 * Stand-in for the match update listener of Google Play games.
 */
public interface OnTurnBasedMatchUpdateReceivedListener {
	void onTurnBasedMatchReceived(TurnBasedMatch match);

	void onTurnBasedMatchRemoved(String matchId);
}
