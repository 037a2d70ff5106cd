package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;

import java.util.ArrayList;

/**
 * Stand-in for com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch of Google Play
 * games: a match kept by the in-memory game service, seen by the signed-in player
 * (the local participant). The service hands out the match itself, so it always shows the latest
 * state. It parcels as its id and unparcels as the service's match of that id.
 */
public class TurnBasedMatch implements Parcelable {
	public static final int MATCH_STATUS_AUTO_MATCHING = 0;
	public static final int MATCH_STATUS_ACTIVE = 1;
	public static final int MATCH_STATUS_COMPLETE = 2;
	public static final int MATCH_STATUS_EXPIRED = 3;
	public static final int MATCH_STATUS_CANCELED = 4;

	public static final int MATCH_TURN_STATUS_INVITED = 0;
	public static final int MATCH_TURN_STATUS_MY_TURN = 1;
	public static final int MATCH_TURN_STATUS_THEIR_TURN = 2;
	public static final int MATCH_TURN_STATUS_COMPLETE = 3;

	private final String mMatchId;
	private final ArrayList<Participant> mParticipants;
	private final String mLocalParticipantId;
	private final byte[] mPreviousMatchData;
	private int mAvailableAutoMatchSlots;
	private int mStatus = MATCH_STATUS_ACTIVE;
	private String mPendingParticipantId;
	private byte[] mData = null;
	private ParticipantResult[] mResults = null;
	private String mRematchId = null;
	TurnBasedMatchConfig mConfig = null;

	/** A new match; it is the local participant's turn. */
	TurnBasedMatch(String matchId, ArrayList<Participant> participants, String localParticipantId, int availableAutoMatchSlots, byte[] previousMatchData) {
		mMatchId = matchId;
		mParticipants = participants;
		mLocalParticipantId = localParticipantId;
		mAvailableAutoMatchSlots = availableAutoMatchSlots;
		mPreviousMatchData = previousMatchData;
		mPendingParticipantId = localParticipantId;
	}

	public String getMatchId() {
		return mMatchId;
	}

	/** Stand-in only: the config the match was created with; null for a rematch. */
	public TurnBasedMatchConfig getConfig() {
		return mConfig;
	}

	/** A copy that outlives its buffer; the service's match is no buffer entry, so it is the match itself. */
	public TurnBasedMatch freeze() {
		return this;
	}

	public ArrayList<Participant> getParticipants() {
		return new ArrayList<Participant>(mParticipants);
	}

	public ArrayList<String> getParticipantIds() {
		ArrayList<String> ids = new ArrayList<String>();
		for (Participant participant : mParticipants) {
			ids.add(participant.getParticipantId());
		}
		return ids;
	}

	/** The participant with this id, or null. */
	public Participant getParticipant(String participantId) {
		for (Participant participant : mParticipants) {
			if (participant.getParticipantId().equals(participantId)) {
				return participant;
			}
		}
		return null;
	}

	/** Whose turn it is; null: an auto-match player's, or nobody's. */
	public String getPendingParticipantId() {
		return mPendingParticipantId;
	}

	public int getStatus() {
		return mStatus;
	}

	/** The turn as the local participant sees it; a finished match waits for each participant to finish it too. */
	public int getTurnStatus() {
		int localStatus = getParticipant(mLocalParticipantId).getStatus();
		if (localStatus == Participant.STATUS_INVITED) {
			return MATCH_TURN_STATUS_INVITED;
		} else if (mStatus == MATCH_STATUS_COMPLETE && localStatus != Participant.STATUS_FINISHED) {
			return MATCH_TURN_STATUS_MY_TURN;
		} else if (mStatus != MATCH_STATUS_ACTIVE && mStatus != MATCH_STATUS_AUTO_MATCHING) {
			return MATCH_TURN_STATUS_COMPLETE;
		}
		return mLocalParticipantId.equals(mPendingParticipantId) ? MATCH_TURN_STATUS_MY_TURN : MATCH_TURN_STATUS_THEIR_TURN;
	}

	public byte[] getData() {
		return mData;
	}

	/** The data of the match this one is a rematch of, else null. */
	public byte[] getPreviousMatchData() {
		return mPreviousMatchData;
	}

	public int getAvailableAutoMatchSlots() {
		return mAvailableAutoMatchSlots;
	}

	/** A finished match can be played again, once. */
	public boolean canRematch() {
		return mStatus == MATCH_STATUS_COMPLETE && mRematchId == null;
	}

	String getLocalParticipantId() {
		return mLocalParticipantId;
	}

	/** Hands the turn on with the match's data. Inviting happens with the first turn. */
	void takeTurn(byte[] data, String pendingParticipantId) {
		mData = data;
		mPendingParticipantId = pendingParticipantId;
		for (Participant participant : mParticipants) {
			if (participant.getStatus() == Participant.STATUS_NOT_INVITED_YET) {
				participant.setStatus(Participant.STATUS_INVITED);
			}
		}
		if (pendingParticipantId == null && mAvailableAutoMatchSlots > 0) {
			mStatus = MATCH_STATUS_AUTO_MATCHING;
		}
	}

	/** The local participant finishes the match. Data null keeps the last turn's data. */
	void finish(byte[] data, ParticipantResult[] results) {
		if (data != null) {
			mData = data;
		}
		mResults = results;
		mStatus = MATCH_STATUS_COMPLETE;
		mPendingParticipantId = null;
		getParticipant(mLocalParticipantId).setStatus(Participant.STATUS_FINISHED);
	}

	void setStatus(int status) {
		mStatus = status;
	}

	void setRematchId(String rematchId) {
		mRematchId = rematchId;
	}

	@Override
	public String toString() {
		return mMatchId + " status=" + mStatus + " turn=" + mPendingParticipantId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mMatchId);
	}

	public static final Parcelable.Creator<TurnBasedMatch> CREATOR = new Parcelable.Creator<TurnBasedMatch>() {
		@Override
		public TurnBasedMatch createFromParcel(Parcel source) {
			return Games.TurnBasedMultiplayer.getMatch(source.readString());
		}

		@Override
		public TurnBasedMatch[] newArray(int size) {
			return new TurnBasedMatch[size];
		}
	};
}
