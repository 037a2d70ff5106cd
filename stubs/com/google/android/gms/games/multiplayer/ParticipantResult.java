package com.google.android.gms.games.multiplayer;

/**
 * Stand-in for com.google.android.gms.games.multiplayer.ParticipantResult of Google Play games:
 * one participant's result in a finished match.
 */
public class ParticipantResult {
	public static final int MATCH_RESULT_WIN = 0;
	public static final int MATCH_RESULT_LOSS = 1;
	public static final int MATCH_RESULT_TIE = 2;
	public static final int MATCH_RESULT_NONE = 3;

	private final String mParticipantId;
	private final int mResult;
	private final int mPlacing;

	public ParticipantResult(String participantId, int result, int placing) {
		mParticipantId = participantId;
		mResult = result;
		mPlacing = placing;
	}
}
