package com.google.android.gms.games.multiplayer;

import com.google.android.gms.games.GamesBuffer;

import java.util.List;

/**
 * Stand-in for com.google.android.gms.games.multiplayer.InvitationBuffer of Google Play games.
 */
public class InvitationBuffer extends GamesBuffer<Invitation> {

	public InvitationBuffer(List<Invitation> invitations) {
		super(invitations);
	}
}
