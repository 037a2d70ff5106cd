package com.hg.framework;

/**
 * The values the multiplayer backends and the engine share. They cross to and from the engine as
 * ordinals, so inserting, removing or reordering constants changes what the engine reads.
 */
public class MultiplayerTypes {

	/**
	 * The outcome of a finished match for one participant. The engine passes one ordinal per
	 * participant to finishTurnBasedGame.
	 */
	public enum MultiplayerMatchResult {
		MATCH_RESULT_WIN,
		MATCH_RESULT_LOSS,
		MATCH_RESULT_TIE,
		/** No result, for example for a participant who left the match. */
		MATCH_RESULT_NONE
	}

	/**
	 * The state of a match as the local player sees it, sent with every match created natively.
	 */
	public enum MultiplayerMatchStatus {
		MATCH_STATUS_MY_TURN,
		MATCH_STATUS_THEIR_TURN,
		MATCH_STATUS_CANCELED,
		MATCH_STATUS_COMPLETE,
		MATCH_STATUS_EXPIRED,
		MATCH_STATUS_UNKNOWN
	}

	/**
	 * The state of one participant within a match, as getParticipantStatus gives it.
	 */
	public enum MultiplayerParticipantState {
		PARTICIPANT_STATUS_NOT_INVITED_YET,
		PARTICIPANT_STATUS_INVITED,
		PARTICIPANT_STATUS_JOINED,
		PARTICIPANT_STATUS_DECLINED,
		PARTICIPANT_STATUS_LEFT,
		PARTICIPANT_STATUS_FINISHED,
		PARTICIPANT_STATUS_UNRESPONSIVE,
		PARTICIPANT_STATUS_UNKNOWN
	}
}
