package com.google.android.gms.games.multiplayer.turnbased;

import com.google.android.gms.games.multiplayer.InvitationBuffer;

/**
 * Stand-in for com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse of Google
 * Play games: the invitations and the matches waiting for the signed-in player.
 */
public class LoadMatchesResponse {

	private final InvitationBuffer mInvitations;
	private final TurnBasedMatchBuffer mMyTurnMatches;

	public LoadMatchesResponse(InvitationBuffer invitations, TurnBasedMatchBuffer myTurnMatches) {
		mInvitations = invitations;
		mMyTurnMatches = myTurnMatches;
	}

	public InvitationBuffer getInvitations() {
		return mInvitations;
	}

	public TurnBasedMatchBuffer getMyTurnMatches() {
		return mMyTurnMatches;
	}
}
