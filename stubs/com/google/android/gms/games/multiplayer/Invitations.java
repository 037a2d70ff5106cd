package com.google.android.gms.games.multiplayer;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Player;

import java.util.ArrayList;

/**
 * Stand-in for Games.Invitations of Google Play games: the invitations other players
 * of the in-memory game service send to the signed-in player, as the test or example plays them.
 */
public class Invitations {

	private final ArrayList<Invitation> mInvitations = new ArrayList<Invitation>();
	private OnInvitationReceivedListener mListener = null;
	/** The client the listener was registered with: it is told only while that client is connected. */
	private GoogleApiClient mListenerClient = null;
	private int mNextId = 1;

	public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
		mListener = listener;
		mListenerClient = client;
	}

	public void unregisterInvitationListener(GoogleApiClient client) {
		mListener = null;
	}

	/** The open invitations, for loading matches by status. */
	public ArrayList<Invitation> getInvitations() {
		return new ArrayList<Invitation>(mInvitations);
	}

	/** Stand-in only: the player invites the signed-in player; returns the invitation's id. */
	public String receiveInvitation(Player inviter) {
		Invitation invitation = new Invitation("invitation_" + mNextId++, new Participant("p_1", inviter, Participant.STATUS_JOINED));
		mInvitations.add(invitation);
		if (mListener != null && mListenerClient.isConnected()) {
			mListener.onInvitationReceived(invitation);
		}
		return invitation.getInvitationId();
	}

	/** Stand-in only: the inviter withdraws the invitation. */
	public void removeInvitation(String invitationId) {
		for (Invitation invitation : mInvitations) {
			if (invitation.getInvitationId().equals(invitationId)) {
				mInvitations.remove(invitation);
				if (mListener != null && mListenerClient.isConnected()) {
					mListener.onInvitationRemoved(invitationId);
				}
				return;
			}
		}
	}
}
