package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import com.google.android.gms.games.multiplayer.Multiplayer;

/**
 * Stand-in for com.google.android.gms.games.multiplayer.realtime.RoomConfig of Google Play games:
 * only the auto-match criteria the turn-based matches take too.
 */
public class RoomConfig {
	public static final String EXTRA_EXCLUSIVE_BIT_MASK = "exclusive_bit_mask";

	public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
		Bundle criteria = new Bundle();
		criteria.putInt(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, minAutoMatchPlayers);
		criteria.putInt(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, maxAutoMatchPlayers);
		criteria.putLong(EXTRA_EXCLUSIVE_BIT_MASK, exclusiveBitMask);
		return criteria;
	}
}
