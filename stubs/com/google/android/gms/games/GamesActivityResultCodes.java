package com.google.android.gms.games;

/**
 * Stand-in for the result codes of the Google Play games screens.
 */
public final class GamesActivityResultCodes {
	/** The player signed out in the screen: the client has to connect again. */
	public static final int RESULT_RECONNECT_REQUIRED = 10001;
}
