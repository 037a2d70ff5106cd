package com.google.android.gms.games.multiplayer.turnbased;

import com.google.android.gms.games.GamesBuffer;

import java.util.List;

/**
 * Stand-in for com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer of Google
 * Play games.
 */
public class TurnBasedMatchBuffer extends GamesBuffer<TurnBasedMatch> {

	/**
	 * Built from a plain list, unlike Google Play games, whose buffer wraps a DataHolder.
	 */
	public TurnBasedMatchBuffer(List<TurnBasedMatch> matches) {
		super(matches);
	}
}
