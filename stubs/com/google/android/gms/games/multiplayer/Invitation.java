package com.google.android.gms.games.multiplayer;

/**
 * Stand-in for com.google.android.gms.games.multiplayer.Invitation of Google Play games:
 * another player's invitation to the signed-in player.
 */
public class Invitation {

	private final String mInvitationId;
	private final Participant mInviter;

	public Invitation(String invitationId, Participant inviter) {
		mInvitationId = invitationId;
		mInviter = inviter;
	}

	public String getInvitationId() {
		return mInvitationId;
	}

	public Participant getInviter() {
		return mInviter;
	}

	@Override
	public String toString() {
		return mInvitationId + " from " + mInviter.getPlayer();
	}
}
