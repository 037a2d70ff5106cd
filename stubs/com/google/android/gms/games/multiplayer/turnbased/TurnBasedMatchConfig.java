package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig of Google
 * Play games: whom a new match invites and how many it auto-matches.
 */
public class TurnBasedMatchConfig {

	private final ArrayList<String> mInvitedPlayerIds;
	private final Bundle mAutoMatchCriteria;
	private final int mVariant;

	private TurnBasedMatchConfig(Builder builder) {
		mInvitedPlayerIds = new ArrayList<String>(builder.mInvitedPlayerIds);
		mAutoMatchCriteria = builder.mAutoMatchCriteria;
		mVariant = builder.mVariant;
	}

	public static Builder builder() {
		return new Builder();
	}

	public ArrayList<String> getInvitedPlayerIds() {
		return mInvitedPlayerIds;
	}

	public int getVariant() {
		return mVariant;
	}

	/** null: no auto-match players. */
	public Bundle getAutoMatchCriteria() {
		return mAutoMatchCriteria;
	}

	public static class Builder {
		private final ArrayList<String> mInvitedPlayerIds = new ArrayList<String>();
		private Bundle mAutoMatchCriteria = null;
		private int mVariant = -1;

		public Builder addInvitedPlayers(ArrayList<String> playerIds) {
			mInvitedPlayerIds.addAll(playerIds);
			return this;
		}

		public Builder setAutoMatchCriteria(Bundle criteria) {
			mAutoMatchCriteria = criteria;
			return this;
		}

		/**
		 * This stub takes any variant. Google Play games rejects values other than the default,
		 * -1, or 1 to 1023 with an IllegalArgumentException.
		 */
		public Builder setVariant(int variant) {
			mVariant = variant;
			return this;
		}

		public TurnBasedMatchConfig build() {
			return new TurnBasedMatchConfig(this);
		}
	}
}
