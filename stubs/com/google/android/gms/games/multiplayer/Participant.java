package com.google.android.gms.games.multiplayer;

import android.net.Uri;

import com.google.android.gms.games.Player;

/**
 * Stand-in for com.google.android.gms.games.multiplayer.Participant of Google Play games:
 * a player's place in a match of the in-memory game service.
 */
public class Participant {
	public static final int STATUS_NOT_INVITED_YET = 0;
	public static final int STATUS_INVITED = 1;
	public static final int STATUS_JOINED = 2;
	public static final int STATUS_DECLINED = 3;
	public static final int STATUS_LEFT = 4;
	public static final int STATUS_FINISHED = 5;
	public static final int STATUS_UNRESPONSIVE = 6;

	private final String mParticipantId;
	private final Player mPlayer;
	private int mStatus;

	public Participant(String participantId, Player player, int status) {
		mParticipantId = participantId;
		mPlayer = player;
		mStatus = status;
	}

	public String getParticipantId() {
		return mParticipantId;
	}

	public Player getPlayer() {
		return mPlayer;
	}

	public String getDisplayName() {
		return mPlayer.getDisplayName();
	}

	public Uri getIconImageUri() {
		return mPlayer.getIconImageUri();
	}

	public int getStatus() {
		return mStatus;
	}

	/** Stand-in only: the game service moves the participant on. */
	public void setStatus(int status) {
		mStatus = status;
	}
}
