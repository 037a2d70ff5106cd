/*
 * Immutable record of one participant's outcome in a finished match: id, result and rank.
 */
package com.hg.framework;

public class MultiplayerParticipantResult {
	private final String mParticipantId;
	private final MultiplayerTypes.MultiplayerMatchResult mResult;
	private final int mRank;
	
	public MultiplayerParticipantResult(String participantId, int result, int rank) {
		mParticipantId = participantId;
		// Converts the int by ordinal; an out-of-range value throws
		// ArrayIndexOutOfBoundsException.
		mResult = MultiplayerTypes.MultiplayerMatchResult.values()[result];
		mRank = rank;
	}
	
	public String getParticipantId() {
		return mParticipantId;
	}
	
	public int getRank() {
		return mRank;
	}
	
	public MultiplayerTypes.MultiplayerMatchResult getResult() {
		return mResult;
	}

}
