package com.google.android.gms.games;

/**
 * Stand-in for the status codes of Google Play games: those the project reads and
 * those the in-memory game service answers.
 */
public final class GamesStatusCodes {
	public static final int STATUS_OK = 0;
	public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;
	/** No network, and nothing cached to answer with. */
	public static final int STATUS_NETWORK_ERROR_NO_DATA = 4;
	public static final int STATUS_NETWORK_ERROR_OPERATION_DEFERRED = 5;
	/** A participant the service does not know or who cannot take part. */
	public static final int STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE = 6502;
	/** The match is in no state for this action (not the player's turn, already over, ...). */
	public static final int STATUS_MATCH_ERROR_INVALID_MATCH_STATE = 6504;
	public static final int STATUS_MATCH_NOT_FOUND = 6506;
}
