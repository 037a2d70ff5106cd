package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

/**
 * Stand-in for the entry point of Google Play games. These are the parts of a small in-memory
 * service on this device that the project calls,
 * answering through the real PendingResult of play-services-basement on the main looper.
 */
public final class Games {
	public static Players Players = new Players();
	public static TurnBasedMultiplayer TurnBasedMultiplayer = new TurnBasedMultiplayer();
	public static Invitations Invitations = new Invitations();
	public static Achievements Achievements = new Achievements();

	/** Stand-in only: forget every account, player, match, invitation and achievement. */
	public static void reset() {
		Players = new Players();
		TurnBasedMultiplayer = new TurnBasedMultiplayer();
		Invitations = new Invitations();
		Achievements = new Achievements();
	}
}
