package com.google.android.gms.games;

import android.net.Uri;

/**
 * Stand-in for com.google.android.gms.games.Player of Google Play games: a player
 * as the in-memory game service knows it.
 */
public class Player {

	private final String mPlayerId;
	private final String mDisplayName;
	private final Uri mIconImageUri;

	public Player(String playerId, String displayName, Uri iconImageUri) {
		mPlayerId = playerId;
		mDisplayName = displayName;
		mIconImageUri = iconImageUri;
	}

	public String getPlayerId() {
		return mPlayerId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public Uri getIconImageUri() {
		return mIconImageUri;
	}

	@Override
	public String toString() {
		return mPlayerId + " (" + mDisplayName + ")";
	}
}
