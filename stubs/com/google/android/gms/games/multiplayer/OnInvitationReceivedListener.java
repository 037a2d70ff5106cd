package com.google.android.gms.games.multiplayer;

/**
 * Stand-in for the invitation listener of Google Play games.
 */
public interface OnInvitationReceivedListener {
	void onInvitationReceived(Invitation invitation);

	void onInvitationRemoved(String invitationId);
}
