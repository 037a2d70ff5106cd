package com.google.android.gms.games.multiplayer;

/**
 * Stand-in for the extras of the Google Play games multiplayer screens.
 */
public final class Multiplayer {
	public static final String EXTRA_MIN_AUTOMATCH_PLAYERS = "min_automatch_players";
	public static final String EXTRA_MAX_AUTOMATCH_PLAYERS = "max_automatch_players";
	public static final String EXTRA_TURN_BASED_MATCH = "turn_based_match";
}
