package com.hg.framework;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.common.images.ImageManager.OnImageLoadedListener;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.turnbased.LoadMatchesResponse;
import com.google.android.gms.games.multiplayer.turnbased.OnTurnBasedMatchUpdateReceivedListener;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchBuffer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatchConfig;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.CancelMatchResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.InitiateMatchResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.LeaveMatchResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.LoadMatchesResult;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer.UpdateMatchResult;
import com.google.games.GameHelper;
import com.hg.framework.MultiplayerTypes.MultiplayerMatchResult;
import com.hg.framework.MultiplayerTypes.MultiplayerMatchStatus;
import com.hg.framework.MultiplayerTypes.MultiplayerParticipantState;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Backend for the multiplayer subsystem running on Google Play Services.
 *
 */
public class MultiplayerBackendGooglePlay implements GameHelper.GameHelperListener, IActivityResultListener, MultiplayerBackend {
	/**
	 * Tag for this class for debug output. 
	 */
	public static final String LOG_TAG = "MultiplayerBackend-GooglePlay";
	/**
	 * Backend key for the "enable debug logs" setting.
	 */
	private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "googleplay.debug.logs";

	/**
	 * The Game Helper to use.
	 */
	private GameHelper mGameHelper = null;
	/**
	 * Event code for the "select players" event. 
	 */
	private int activityResultSelectPlayers = 0;
	/**
	 * Event code for the "resume game" event. 
	 */
	private int activityResultCheckGames = 0;
	/**
	 * Bitmask randomization vector for the next match. 
	 */
	private Vector<Long> pendingBitmask = new Vector<Long>();
	/**
	 * Match variant mode to start the next match in.
	 */
	private Vector<Integer> pendingVariant = new Vector<Integer>();
	/**
	 * This instance's listener for handling invitations. 
	 */
	private OnInvitationReceivedListener invitationListener;
	/**
	 * This instance's listener for handling turnbased matches. 
	 */
	private OnTurnBasedMatchUpdateReceivedListener matchUpdateListener;
	/**
	 * Flag tracking whether the listeners are registered. 
	 */
	public boolean listenersRegistered = false;
	/**
	 * The backend key for this module instance.
	 */
	private final String mModuleIdentifier;
	/**
	 * The known matches by match ID.
	 */
	private HashMap<String, TurnBasedMatch> knownMatches = new HashMap<String, TurnBasedMatch>();
	/**
	 * Keeps track of current listeners to avoid objects being garbage collected.
	 */
	private ArrayList<Object> listeners = new ArrayList<Object>();
	/**
	 * Flag to enable debug logging. 
	 */
	private final boolean mEnableDebugLogs;

	// ##########################################################################
	public static String MATCH_VARIANT = "internal_match_variant";

	// ##########################################################################
	/**
	 * Class for handling the loading result of profile images. 
	 */
	private class LoadAvatarListener implements OnImageLoadedListener {
		/**
		 * The key of the service module this callback is for.
		 */
		private String moduleIdentifier;
		/**
		 * The player for whom the image was requested.
		 */
		private String playerIdentifier;
		/**
		 * Flag indicating whether a fallback image should be loaded if 
		 * the requested image could not be loaded.
		 */
		private boolean loadFallbackAvatar;

		/**
		 * Constructor.
		 * @param moduleIdentifier The key of the service module this callback is for.
		 * @param playerIdentifier The player for whom the image was requested.
		 * @param loadFallbackAvatar Flag indicating whether a fallback image should be loaded if 
		 * the requested image could not be loaded.
		 */
		public LoadAvatarListener(String moduleIdentifier, String playerIdentifier, boolean loadFallbackAvatar) {
			this.moduleIdentifier = moduleIdentifier;
			this.playerIdentifier = playerIdentifier;
			this.loadFallbackAvatar = loadFallbackAvatar;
		}

		@Override
		public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
			if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + moduleIdentifier + "): onImageLoaded(" + uri + ", " + drawable + ", " + isRequestedDrawable + ")"); 

			// Convert the image to a byte array
	        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
	        // A null drawable, or a failed compression, leads to a null avatar. Every path calls
	        // createAvatar exactly once.
	        BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
	        // isRequestedDrawable tells whether the requested image itself was loaded. Otherwise the drawable
	        // is only used when loadFallbackAvatar is set. PNG is lossless, so the quality value
	        // 100 has no effect.
	        if (bmpDrawable != null && (isRequestedDrawable || loadFallbackAvatar) && bmpDrawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, byteStream)) {
	        	MultiplayerManager.createAvatar(moduleIdentifier, playerIdentifier, byteStream.toByteArray());	        	
	        } else {
	        	MultiplayerManager.createAvatar(moduleIdentifier, playerIdentifier, null);	        	
	        }

	        // Remove this listener from the list so that it can be garbage-collected
	        listeners.remove(this);
		}
	}

	// ##########################################################################
	/**
	 * Constructor.
	 * @param moduleIdentifier The module key of the module this backend belongs to.
	 * @param backendSettings Multiplayer settings for the game.
	 */
	public MultiplayerBackendGooglePlay(String moduleIdentifier, HashMap<String, String> backendSettings) {
		this.mModuleIdentifier = moduleIdentifier;
		
		// Fill settings with default values if a value is not given
		mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, backendSettings, false);
	}

	// ##########################################################################
	/**
	 * Creates a native representation of a match.
	 * @param match The match to create a native representation of.
	 * @param resetMatch Flag indicating whether to reset the match to the initial state.
	 */
	private void createNativeMatch(TurnBasedMatch match, boolean resetMatch) {
		if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): createNativeMatch(" + match.getMatchId() + ", " + resetMatch + ")");

		String[] participantIdentifiers;
		ArrayList<Participant> participants = match.getParticipants();

		// Stays 0 when no participant is pending (for example a finished match), so index 0 is
		// then reported as the current player.
		int currentPlayer = 0;
		participantIdentifiers = new String[participants.size()];

		String pendingPlayer = match.getPendingParticipantId();

		for (int i = 0; i < participants.size(); i++) {
			Participant cur = participants.get(i);
			createNativePlayer(cur, match);
			participantIdentifiers[i] = cur.getParticipantId();
			// The current player is the index of the pending participant in getParticipants(), and
			// is used as an index into participantIdentifiers.
			if (cur.getParticipantId().equals(pendingPlayer)) currentPlayer = i;
		}
		MultiplayerMatchStatus status = mapMatchStatus(match.getStatus(), match.getTurnStatus());

		// Create the native representation
		MultiplayerManager.createTurnbasedMatch(mModuleIdentifier, match.getMatchId(), participantIdentifiers, currentPlayer, status, resetMatch ? match.getPreviousMatchData() : match.getData(), resetMatch);
	}

	// ##########################################################################
	/**
	 * Create a native representation of a google player.
	 * @param player The player to create a native representation for.
	 * @return The local identifier created for the player.
	 */
	private String createNativePlayer(Player player, String participantId, String matchId) {		
		String localIdentifier = null;
		// Returns null for a null player, so the caller can fall back to participant data.
		if (player != null) {
			localIdentifier = player.getPlayerId();
			String playerName = player.getDisplayName();
			// Stays empty when the player has no icon URI.
			String avatar = "";
			if (player.getIconImageUri() != null) avatar = player.getIconImageUri().toString();
			if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): createNativePlayer(" + localIdentifier + ", " + participantId + ") - playerName: '" + playerName + "'"); 
			MultiplayerManager.createMultiplayerParticipant(mModuleIdentifier, matchId, localIdentifier, participantId,  playerName, avatar);
		}
		return localIdentifier;
	}

	private String createNativePlayer(Participant participant, TurnBasedMatch match) {		
		String localIdentifier = null;
		if (participant != null) {
			// Stays empty when no match is given, for example for invitations.
			String matchId = "";
			if (match != null) matchId = match.getMatchId();
			localIdentifier = createNativePlayer(participant.getPlayer(), participant.getParticipantId(), matchId);
			if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): createNativePlayer(" + participant.getParticipantId() + ", " + matchId + ") - playerIdentifier: '" + localIdentifier + "'"); 
			if (localIdentifier == null) {
				// A participant with no visible Player (for example an open auto-match slot) gets
				// a local ID made of match ID plus participant ID. For match "M1" and participant
				// "p_2" this gives "M1p_2". Other methods remove the match ID again with replace
				// to get back the Play Games participant ID "p_2".
				localIdentifier = matchId + participant.getParticipantId();
				String playerName = participant.getDisplayName();
				String avatar = "";
				if (participant.getIconImageUri() != null) avatar = participant.getIconImageUri().toString();
				if (mEnableDebugLogs) {
					Log.i(LOG_TAG, " - playerIdentifier: '" + localIdentifier + "'"); 
					Log.i(LOG_TAG, " - playerName: '" + playerName + "'"); 
				}
				MultiplayerManager.createMultiplayerParticipant(mModuleIdentifier, matchId, localIdentifier, participant.getParticipantId(),  playerName, avatar);
			}
		}
		return localIdentifier;
	}

	// ##########################################################################
	/**
	 * Returns the current activity.
	 * @return The current activity.
	 */
	private Activity getActivity() {
		return FrameworkWrapper.getActivity();
	}

	// ##########################################################################
	private String getNextParticipant(String localMatchIdentifier) {
		String result = null;

		// Work out the participant following the local player
		TurnBasedMatch match = knownMatches.get(localMatchIdentifier);
		if (match != null) {
			ArrayList<String> ids = match.getParticipantIds();
			int nextIndex = -1;
			String currentId = null;

			// Work out the local player
			for (Participant p : match.getParticipants()) {
				// Only participants with a visible Player can match the signed-in player's ID.
				// Anonymous participants never match here.
				if (p.getPlayer() != null && p.getPlayer().getPlayerId().equals(Games.Players.getCurrentPlayerId(mGameHelper.getApiClient()))) {
					currentId = p.getParticipantId();
					break;
				}
			}

			// Find out the next participant ID 
			for (int i = 0; i < ids.size(); i++) {
				if (ids.get(i).equals(currentId)) nextIndex = i + 1;
			}
			// Worked example: with ids [a, b, c] and the local player at c, nextIndex is 3. With
			// no open auto-match slots it wraps to 0 and returns "a". Otherwise it becomes -1 and
			// the result is null, which hands the turn to an auto-match slot. If the local player
			// is not found, nextIndex stays -1 and the result is also null.
			if (nextIndex >= ids.size()) {
				// Past the last participant: wrap around to the first one,
				// unless there are auto-match slots still open
				if (match.getAvailableAutoMatchSlots() == 0) {
					nextIndex = 0;	
				} else {
					nextIndex = -1;
				}
			}
			if (nextIndex != -1) result = ids.get(nextIndex);
		}
		return result;
	}

	// ##########################################################################
	/**
	 * Check whether we are logged in to Google Play.
	 * @return Flag indicating whether we are logged in to Google Play.
	 */
	private boolean isAuthorized() {
		// The null checks come before isSignedIn. The result is false before init() and while
		// signed out.
		return mGameHelper != null && mGameHelper.getApiClient() != null && mGameHelper.isSignedIn();
	}

	// ##########################################################################
	// Maps a GooglePlay match status to a MultiplayerMatchStatus
	private MultiplayerMatchStatus mapMatchStatus(int matchStatus, int turnStatus) {
		// Active matches map only MY_TURN and THEIR_TURN. Any other turn status (for example
		// invited) falls through to UNKNOWN.
		if (matchStatus == TurnBasedMatch.MATCH_STATUS_ACTIVE) {
			if (turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) return MultiplayerMatchStatus.MATCH_STATUS_MY_TURN;
			if (turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_THEIR_TURN) return MultiplayerMatchStatus.MATCH_STATUS_THEIR_TURN;
		} else if (matchStatus == TurnBasedMatch.MATCH_STATUS_CANCELED) {
			return MultiplayerMatchStatus.MATCH_STATUS_CANCELED;
		} else if (matchStatus == TurnBasedMatch.MATCH_STATUS_COMPLETE) {
			// A completed match in which it is still the local player's turn is reported as
			// MY_TURN, not COMPLETE.
			if (turnStatus == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) return MultiplayerMatchStatus.MATCH_STATUS_MY_TURN;
			return MultiplayerMatchStatus.MATCH_STATUS_COMPLETE;
		} else if (matchStatus == TurnBasedMatch.MATCH_STATUS_EXPIRED) {
		   return MultiplayerMatchStatus.MATCH_STATUS_EXPIRED;
		} else if (matchStatus == TurnBasedMatch.MATCH_STATUS_AUTO_MATCHING) {
			return MultiplayerMatchStatus.MATCH_STATUS_THEIR_TURN;
		}
		return MultiplayerMatchStatus.MATCH_STATUS_UNKNOWN;
	}

	// ##########################################################################
	private int mapParticipantResult(MultiplayerMatchResult result) {
		// Any other result maps to MATCH_RESULT_NONE.
		int resultEnum = ParticipantResult.MATCH_RESULT_NONE;
		switch (result) {
		case MATCH_RESULT_LOSS:
			resultEnum = ParticipantResult.MATCH_RESULT_LOSS;
			break;
		case MATCH_RESULT_TIE:
			resultEnum = ParticipantResult.MATCH_RESULT_TIE;
			break;
		case MATCH_RESULT_WIN:
			resultEnum = ParticipantResult.MATCH_RESULT_WIN;
			break;
		default:
			break;
		}
		return resultEnum;
	}

	// ##########################################################################
	private MultiplayerParticipantState mapParticipantStatus(int status) {
		MultiplayerParticipantState result;
		switch (status) {
		case Participant.STATUS_DECLINED:
			result = MultiplayerParticipantState.PARTICIPANT_STATUS_DECLINED;
			break;
		case Participant.STATUS_FINISHED:
			result = MultiplayerParticipantState.PARTICIPANT_STATUS_FINISHED;
			break;
		case Participant.STATUS_INVITED:
			result = MultiplayerParticipantState.PARTICIPANT_STATUS_INVITED;
			break;
		case Participant.STATUS_JOINED:
			result = MultiplayerParticipantState.PARTICIPANT_STATUS_JOINED;
			break;
		case Participant.STATUS_LEFT:
			result = MultiplayerParticipantState.PARTICIPANT_STATUS_LEFT;
			break;
		case Participant.STATUS_NOT_INVITED_YET:
			result = MultiplayerParticipantState.PARTICIPANT_STATUS_NOT_INVITED_YET;
			break;
		case Participant.STATUS_UNRESPONSIVE:
			result = MultiplayerParticipantState.PARTICIPANT_STATUS_UNRESPONSIVE;
			break;
		default:
			result = MultiplayerParticipantState.PARTICIPANT_STATUS_UNKNOWN;
			break;
		}
		return result;
	}

	// ##########################################################################
	// Inherited method(s)
	// ##########################################################################
	// MultiplayerBackend
	// ##########################################################################
	@Override
	public boolean canRematch(String matchId) {
		if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): canRematch(" + matchId + ")"); 
		boolean result = false;
		TurnBasedMatch match = knownMatches.get(matchId);
		// Returns false for matches this backend has not stored.
		if (match != null) {
			result = match.canRematch();
		}
		return result;
	}

	// ##########################################################################
	@Override
	public void cancelTurnBasedGame(final String localMatchIdentifier) {
		if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): cancelTurnBasedGame(" + mModuleIdentifier + ", " + localMatchIdentifier + ")"); 

		// A null or empty match ID fails immediately, without calling the service.
		if (!isAuthorized() || localMatchIdentifier == null || localMatchIdentifier.length() <= 0) {
			// Fire event to notify that there was an error cancelling the match
			MultiplayerManager.fireOnCancelMatchFailure(mModuleIdentifier, localMatchIdentifier);			
		} else {
			PendingResult<CancelMatchResult> pendingResult = Games.TurnBasedMultiplayer.cancelMatch(mGameHelper.getApiClient(), localMatchIdentifier);
			pendingResult.setResultCallback(new ResultCallback<TurnBasedMultiplayer.CancelMatchResult>() {
				@Override
				public void onResult(CancelMatchResult cancelResult) {
					int statusCode = cancelResult.getStatus().getStatusCode();
					String matchId = cancelResult.getMatchId();
					if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchCanceled(" + statusCode + ", " + matchId + ")"); 
					if (statusCode == GamesStatusCodes.STATUS_OK) {
						// Fire event to notify that the match was successfully cancelled
						MultiplayerManager.fireOnCancelMatchSuccess(mModuleIdentifier, localMatchIdentifier);
					} else {
						// Fire event to notify that there was an error cancelling the match
						MultiplayerManager.fireOnCancelMatchFailure(mModuleIdentifier, localMatchIdentifier);			
					}
				}
			});
		} 
	}

	// ##########################################################################
	@Override
	public void checkGames() {
		if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): checkGames()"); 
		// When not signed in the inbox is not opened and no event is fired.
		if (isAuthorized()) {
			Intent intent = Games.TurnBasedMultiplayer.getInboxIntent(mGameHelper.getApiClient());
			FrameworkWrapper.getActivity().startActivityForResult(intent, activityResultCheckGames);
		}
	}

	// ##########################################################################
	@Override
	public void dispose() {
		if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): dispose()"); 

		// Play Games listeners are only unregistered while signed in. The request codes and the
		// client attachment are released in every case.
		if (isAuthorized()) {
			Games.Invitations.unregisterInvitationListener(mGameHelper.getApiClient());
			Games.TurnBasedMultiplayer.unregisterMatchUpdateListener(mGameHelper.getApiClient());
		}

		GooglePlayServicesWrapper.getInstance().detachClient(this);
		PluginRegistry.unregisterActivityResultListener(activityResultSelectPlayers);
		PluginRegistry.unregisterActivityResultListener(activityResultCheckGames);
	}

	// ##########################################################################
	@Override
	public void finishTurnBasedGame(final String localMatchIdentifier, byte[] matchData, ArrayList<MultiplayerParticipantResult> results) {
		if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): finishTurnBasedGame(" + mModuleIdentifier + ", " + localMatchIdentifier + ")");

		// Check if we're logged in and have a match identifier
		if (!isAuthorized() || localMatchIdentifier == null || localMatchIdentifier.length() <= 0) {
			MultiplayerManager.fireOnFinishMatchFailure(mModuleIdentifier, localMatchIdentifier);			
		} else {
			// We need to adjust the results array by removing the local 
			// match identifier from the participant identifiers
			TurnBasedMatch match = knownMatches.get(localMatchIdentifier);
			if (match != null) {
				ParticipantResult[] finalResults = null;
				// Results and match data are only sent for an active match. For any other status
				// the data is nulled and the results stay null.
				if (match.getStatus() == TurnBasedMatch.MATCH_STATUS_ACTIVE) {
					if (results != null) {
						finalResults = new ParticipantResult[results.size()];
						for (int i=0; i<results.size(); i++) {
							MultiplayerParticipantResult cur = results.get(i);
							// Local participant IDs may carry the match ID as a prefix (see
							// createNativePlayer), so it is removed before building the
							// ParticipantResult. For example, "M1p_2" becomes "p_2". IDs without
							// the prefix pass through unchanged.
							finalResults[i] = new ParticipantResult(cur.getParticipantId().replace(localMatchIdentifier, ""), mapParticipantResult(cur.getResult()), cur.getRank());
						}
					}
				} else {
					matchData = null;
				}

				// Only counts participants who were actually invited or have joined. With one or
				// fewer, the match is cancelled instead of finished. Both paths report through the
				// finish success and failure events.
				int numParticipants = 0;
				for (Participant cur:match.getParticipants()) {
					if (cur.getStatus() != Participant.STATUS_NOT_INVITED_YET) numParticipants++;
				}

				if (numParticipants > 1) {
					// Finish the game as expected
					PendingResult<UpdateMatchResult> pendingResult = Games.TurnBasedMultiplayer.finishMatch(mGameHelper.getApiClient(), localMatchIdentifier, matchData, finalResults);
					pendingResult.setResultCallback(new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
						@Override
						public void onResult(UpdateMatchResult tbmuResult) {
							int statusCode = tbmuResult.getStatus().getStatusCode();
							TurnBasedMatch match = tbmuResult.getMatch();
							if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchUpdated(" + statusCode + ", " + match + ")"); 
							if (statusCode == GamesStatusCodes.STATUS_OK) {
								if (match != null) createNativeMatch(match, false);
								// Fire event to notify that the match was successfully finished
								MultiplayerManager.fireOnFinishMatchSuccess(mModuleIdentifier, localMatchIdentifier);
							} else {
								// Fire event to notify that there was an error finishing the match
								MultiplayerManager.fireOnFinishMatchFailure(mModuleIdentifier, localMatchIdentifier);
							}
						}
					});				
				} else {
					// No other participants, so we cancel the match
					PendingResult<CancelMatchResult> pendingResult = Games.TurnBasedMultiplayer.cancelMatch(mGameHelper.getApiClient(), localMatchIdentifier);
					pendingResult.setResultCallback(new ResultCallback<TurnBasedMultiplayer.CancelMatchResult>() {
						@Override
						public void onResult(CancelMatchResult cancelResult) {
							int statusCode = cancelResult.getStatus().getStatusCode();
							String matchId = cancelResult.getMatchId();
							if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchUpdated(" + statusCode + ", " + matchId + ")"); 
							if (statusCode == GamesStatusCodes.STATUS_OK) {
								// Fire event to notify that the match was successfully finished
								MultiplayerManager.fireOnFinishMatchSuccess(mModuleIdentifier, localMatchIdentifier);
							} else {
								// Fire event to notify that there was an error finishing the match
								MultiplayerManager.fireOnFinishMatchFailure(mModuleIdentifier, localMatchIdentifier);			
							}
						}
					});
				}
			} else {
				MultiplayerManager.fireOnFinishMatchFailure(mModuleIdentifier, localMatchIdentifier);
			}
		}
	}

	// ##########################################################################
	/**
	 * Fetches the status of the player with the given ID.
	 * @param localMatchIdentifier The local match identifier.
	 * @param localPlayerIdentifier The local player identifier.
	 */
	@Override
	public MultiplayerParticipantState getParticipantStatus(String localMatchIdentifier, String localPlayerIdentifier) {
		// Stays UNKNOWN when either the match or the participant is not known.
		MultiplayerParticipantState result = MultiplayerParticipantState.PARTICIPANT_STATUS_UNKNOWN;
		TurnBasedMatch match = knownMatches.get(localMatchIdentifier);
		if (match != null) {
			// Removes the match ID prefix from the local player ID to get the Play Games
			// participant ID. For example, "M1p_2" looks up "p_2".
			Participant player = match.getParticipant(localPlayerIdentifier.replace(localMatchIdentifier, ""));
			if (player != null) {
				result = mapParticipantStatus(player.getStatus());
			}
		}
		return result;
	}

	// ##########################################################################
	@Override
	public String getPendingMatch() {
		String result = null;
		if (isAuthorized()) {
			TurnBasedMatch tbMatch = mGameHelper.getTurnBasedMatch();
			if (tbMatch != null) {
				knownMatches.put(tbMatch.getMatchId(), tbMatch);
				// A match handed over by the helper that has previous data is treated as a rematch
				// and built from that previous data.
				createNativeMatch(tbMatch, tbMatch.getPreviousMatchData() != null);
				result = tbMatch.getMatchId();
			}
		}
		return result;
	}

	// ##########################################################################
	@Override
	public void init() {
		if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): init()");
		// Two separate request codes let onActivityResult tell the player selection UI from the
		// inbox UI.
		activityResultSelectPlayers = PluginRegistry.registerActivityResultListener(this);
		activityResultCheckGames = PluginRegistry.registerActivityResultListener(this);
		mGameHelper = GooglePlayServicesWrapper.getInstance().attachClient(this);
	}

	// ##########################################################################
	@Override
	public void leaveTurnBasedGame(final String localMatchIdentifier) {
		if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): leaveTurnBasedGame(" + mModuleIdentifier + ", " + localMatchIdentifier + ")"); 

		// Check if we're logged in and have a match identifier
		if (!isAuthorized() || localMatchIdentifier == null || localMatchIdentifier.length() <= 0) {
			// Fire event to notify that there was an error leaving the match
			MultiplayerManager.fireOnLeaveMatchFailure(mModuleIdentifier, localMatchIdentifier);			
		} else {
			// Check if we're at turn
			PendingResult<LeaveMatchResult> pendingResult = null; 
			TurnBasedMatch match = knownMatches.get(localMatchIdentifier);
			// When it is the local player's turn, the turn must be handed on while leaving, so
			// leaveMatchDuringTurn gets the next participant. That next participant may be null,
			// meaning an auto-match slot. A match not in knownMatches is left with plain
			// leaveMatch.
			if (match != null && match.getTurnStatus() == TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN) {
				pendingResult = Games.TurnBasedMultiplayer.leaveMatchDuringTurn(mGameHelper.getApiClient(), localMatchIdentifier, getNextParticipant(localMatchIdentifier));
			} else {
				pendingResult = Games.TurnBasedMultiplayer.leaveMatch(mGameHelper.getApiClient(), localMatchIdentifier);
			}
			pendingResult.setResultCallback(new ResultCallback<TurnBasedMultiplayer.LeaveMatchResult>() {
				@Override
				public void onResult(final LeaveMatchResult tbleResult) {
					int statusCode = tbleResult.getStatus().getStatusCode();
					TurnBasedMatch match = tbleResult.getMatch();
					if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchLeft(" + statusCode + ", " + match + ")"); 
					if (statusCode == GamesStatusCodes.STATUS_OK) {
						// Fire event to notify that the match was successfully left
						MultiplayerManager.fireOnLeaveMatchSuccess(mModuleIdentifier, localMatchIdentifier);
					} else {
						// Fire event to notify that there was an error leaving the match
						MultiplayerManager.fireOnLeaveMatchFailure(mModuleIdentifier, localMatchIdentifier);
					}
				}
			}); 
		}
	}

	// ##########################################################################
	@Override
	public void login() {
		if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): login()");
		// Before init() there is no helper, so login fails immediately.
		if (mGameHelper != null) {
			mGameHelper.beginUserInitiatedSignIn();
		} else {
			MultiplayerManager.fireOnLoginFailure(mModuleIdentifier);
		}
	}

	// ##########################################################################
	@Override
	public void logout() {
		if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): logout()");
		if (mGameHelper != null) {
			mGameHelper.signOut();
		}
		// Logout is reported as successful whether or not a helper exists.
		MultiplayerManager.fireOnLogoutSuccess(mModuleIdentifier);
	}

	// ##########################################################################
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")"); 

		// Determine Bitmask and variant for the next match
		long randBitmask = 0;
		int matchVariant = -1;
		// Every select-players result, whatever its outcome, takes the oldest queued entry, so
		// launches and results pair up in FIFO order. An empty queue gives bitmask 0 and variant -1.
		if (requestCode == activityResultSelectPlayers) {
			if (pendingBitmask.size() == 0) {
				randBitmask = 0;	
			} else {
				randBitmask = pendingBitmask.remove(0);
			}

			if (pendingVariant.size() == 0) {
				matchVariant = -1;	
			} else {
				matchVariant = pendingVariant.remove(0);
			}
		}

		// Reconnect-required is checked before the request codes, so it is handled the same way
		// for both UIs. In that case no start or resume event is fired.
		if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
			mGameHelper.checkForSignOut(resultCode);
		} else if (requestCode == activityResultSelectPlayers) {
			// The boolean passed to the failure event is true only for a non-OK result code. It is
			// false for missing data or a failed match creation.
			if (resultCode != Activity.RESULT_OK) {
				// Fire event to notify that there was an error selecting the players or we were cancelled
				MultiplayerManager.fireOnStartTurnbasedGameFailure(mModuleIdentifier, true);
			} else if (data == null) {
				// Fire event to notify that there was an error retrieving the data intent
				MultiplayerManager.fireOnStartTurnbasedGameFailure(mModuleIdentifier, false);			
			} else {
				// Get the invitees and other data
				final ArrayList<String> invitees = data.getStringArrayListExtra("players");
				final int minAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
				final int maxAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);

				// Auto-match criteria
				Bundle autoMatchCriteria = null;
				// Auto-match criteria are only built when at least one auto-match player was
				// requested. A null criteria bundle means the match has invited players only.
				if (minAutoMatchPlayers > 0) {
					autoMatchCriteria = RoomConfig.createAutoMatchCriteria(minAutoMatchPlayers, maxAutoMatchPlayers, randBitmask);
				}

				// Create a TurnBasedMatchConfig
				TurnBasedMatchConfig.Builder builder = TurnBasedMatchConfig.builder();
				builder.addInvitedPlayers(invitees);
				builder.setAutoMatchCriteria(autoMatchCriteria);
				builder.setVariant(matchVariant);
				TurnBasedMatchConfig tbmc = builder.build();

				// Kick the match off
				PendingResult<InitiateMatchResult> pendingResult = Games.TurnBasedMultiplayer.createMatch(mGameHelper.getApiClient(), tbmc);
				pendingResult.setResultCallback(new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
					@Override
					public void onResult(InitiateMatchResult initiateResult) {
						int statusCode = initiateResult.getStatus().getStatusCode();
						TurnBasedMatch match = initiateResult.getMatch();
						if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchInitiated(" + statusCode + ", " + match + ")"); 
						if (match != null && statusCode == GamesStatusCodes.STATUS_OK) {
							// The match is stored before the native match is created, so later
							// calls by ID can resolve it.
							knownMatches.put(match.getMatchId(), match);
							createNativeMatch(match, false);

							// Fire event to notify that the game was successfully started
							MultiplayerManager.fireOnStartTurnbasedGameSuccess(mModuleIdentifier, match.getMatchId());
						} else {
							// Fire event to notify that there was an error starting the game
							MultiplayerManager.fireOnStartTurnbasedGameFailure(mModuleIdentifier, false);
						}
					}
				});
			}
		} else if (requestCode == activityResultCheckGames) {
			// Same convention as the player selection: true only for a non-OK result code, false
			// when the intent or the match is missing.
			if (resultCode != Activity.RESULT_OK) {
				MultiplayerManager.fireOnResumeMatchFailure(mModuleIdentifier, true);
			} else if (data == null) {
				MultiplayerManager.fireOnResumeMatchFailure(mModuleIdentifier, false);			
			} else {
				TurnBasedMatch match = data.getParcelableExtra(Multiplayer.EXTRA_TURN_BASED_MATCH);

				if (match != null) {
					// The match is stored by its ID before any event fires, so later calls by ID
					// can find it.
					knownMatches.put(match.getMatchId(), match);

					MultiplayerMatchStatus status = mapMatchStatus(match.getStatus(), match.getTurnStatus());
					if (status != MultiplayerMatchStatus.MATCH_STATUS_UNKNOWN) {
						// Expired matches are resumed as they are. A match with no current data
						// but with previous data is a fresh rematch. It is built from the previous
						// data and reported through the rematch event instead of the resume event.
						if (status == MultiplayerMatchStatus.MATCH_STATUS_EXPIRED) {
							createNativeMatch(match, false);
							MultiplayerManager.fireOnResumeMatchSuccess(mModuleIdentifier, match.getMatchId());
						} else if (match.getData() == null && match.getPreviousMatchData() != null){
							// No data, but we have previous data -> Rematch
							createNativeMatch(match, true);
							MultiplayerManager.fireOnRequestRematchSuccess(mModuleIdentifier, match.getMatchId());
						} else {
							createNativeMatch(match, false);
							MultiplayerManager.fireOnResumeMatchSuccess(mModuleIdentifier, match.getMatchId());
						}
					}
				} else {
					MultiplayerManager.fireOnResumeMatchFailure(mModuleIdentifier, false);
				}
			}
		}
	}

	// ##########################################################################
	// GameHelperListener 
	// ##########################################################################
	@Override
	public void onClosedUI() {
		MultiplayerManager.fireOnCloseUI(mModuleIdentifier);
	}

	// ##########################################################################
	@Override
	public void onPlayServicesWillStop() {
	}

	// ##########################################################################
	@Override
	public void onSignInFailed() {
		if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onSignInFailed()"); 
		// Fire event to notify that the login failed
		MultiplayerManager.fireOnLoginFailure(mModuleIdentifier);
	}

	// ##########################################################################
	@Override
	public void onSignInSucceeded(GameHelper helper) {
		if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onSignInSucceeded()"); 

		if (isAuthorized()) {
			// The guard makes sure the listeners are registered only once, even if sign-in
			// succeeds again.
			if (listenersRegistered == false) {
				// Register match update and invitation listeners
				matchUpdateListener = new OnTurnBasedMatchUpdateReceivedListener() {
					@Override
					public void onTurnBasedMatchReceived(TurnBasedMatch match) {
						if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchReceived(" + match + ")"); 
						if (match != null) {
							knownMatches.put(match.getMatchId(), match);
							createNativeMatch(match, false);	
							MultiplayerManager.fireOnMatchReceived(mModuleIdentifier, match.getMatchId());
						}
					}

					@Override
					public void onTurnBasedMatchRemoved(String removedMatchId) {
						if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchRemoved(" + removedMatchId + ")"); 
						MultiplayerManager.fireOnMatchRemoved(mModuleIdentifier, removedMatchId);
					}
				};
				Games.TurnBasedMultiplayer.registerMatchUpdateListener(helper.getApiClient(), matchUpdateListener);

				invitationListener = new OnInvitationReceivedListener() {
					@Override
					public void onInvitationReceived(Invitation invitation) {
						if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onInvitationReceived(" + invitation + ")"); 
						if (invitation.getInviter() != null) {
							// Invitations carry no match, so the inviter is created with an empty
							// match ID. An anonymous inviter therefore gets the plain participant
							// ID as its local ID.
							String inviterIdentifier = createNativePlayer(invitation.getInviter(), null);
							// No event is fired when no local ID could be created.
							if (inviterIdentifier != null) {
								MultiplayerManager.fireOnInvitationReceived(mModuleIdentifier, inviterIdentifier);
							}
						}
					}

					@Override
					public void onInvitationRemoved(String invitationId) {
						if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onInvitationRemoved(" + invitationId + ")"); 
						MultiplayerManager.fireOnInvitationRemoved(mModuleIdentifier, invitationId);
					}
				};
				Games.Invitations.registerInvitationListener(helper.getApiClient(), invitationListener);
				listenersRegistered = true;
			}

			// Create the native representation of the local player
			Player localPlayer = Games.Players.getCurrentPlayer(helper.getApiClient());
			// Sign-in only counts as successful once the current player can be read. Otherwise
			// login failure is reported.
			if (localPlayer != null) {
				// The local player is registered with an empty participant ID and match ID, so it
				// is not tied to any match.
				createNativePlayer(localPlayer, "", "");

				// Fire event to notify that the login has been successful
				MultiplayerManager.fireOnLoginSuccess(mModuleIdentifier, localPlayer.getPlayerId());
			} else {
				// Fire event to notify that the login failed
				MultiplayerManager.fireOnLoginFailure(mModuleIdentifier);
			}
		} else {
			// Fire event to notify that the login failed
			MultiplayerManager.fireOnLoginFailure(mModuleIdentifier);
		}		
	}

	// ##########################################################################
	@Override
	public void onSignOut() {
		MultiplayerManager.fireOnLogoutSuccess(mModuleIdentifier);
	}

	// ##########################################################################
	// MultiplayerBackend
	// ##########################################################################
	@Override
	public void requestAvatar(final String playerIdentifier, final String avatarUrl, final boolean loadFallbackAvatar) {
		if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): requestAvatar(" + playerIdentifier + "," + avatarUrl + ")"); 

		// Load the image on the UI thread
		final Activity activity = FrameworkWrapper.getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The listener is held in listeners from here until onImageLoaded removes it.
				LoadAvatarListener loadAvatarListener = new LoadAvatarListener(mModuleIdentifier, playerIdentifier, loadFallbackAvatar);
		        listeners.add(loadAvatarListener);
		        // The list add and the image load both run on the UI thread.
		        ImageManager.create(activity).loadImage(loadAvatarListener, Uri.parse(avatarUrl));
			}
		});
	}

	// ##########################################################################
	@Override
	public void requestRematch(final String matchIdentifier) {
		if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): requestRematch(" + matchIdentifier + ")"); 

		if (isAuthorized()) {
			PendingResult<InitiateMatchResult> pendingResult = Games.TurnBasedMultiplayer.rematch(mGameHelper.getApiClient(), matchIdentifier);	
			pendingResult.setResultCallback(new ResultCallback<TurnBasedMultiplayer.InitiateMatchResult>() {
				@Override
				public void onResult(InitiateMatchResult initiateResult) {
					int statusCode = initiateResult.getStatus().getStatusCode();
					TurnBasedMatch match = initiateResult.getMatch();
					if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchInitiated(" + statusCode + ", " + match + ")"); 

					if (match != null && statusCode == GamesStatusCodes.STATUS_OK) {
						knownMatches.put(match.getMatchId(), match);
						// The rematch is created with resetMatch set, so the native side starts
						// from the previous match data.
						createNativeMatch(match, true);
						// Fire event to notify that the game was requested successfully
						MultiplayerManager.fireOnRequestRematchSuccess(mModuleIdentifier, match.getMatchId());
					} else {
						// Fire event to notify that the game was requested unsuccessfully
						MultiplayerManager.fireOnRequestRematchFailure(mModuleIdentifier, matchIdentifier);			
					}
				}
			});
		} else {
			// Fire event to notify that the game was requested unsuccessfully
			MultiplayerManager.fireOnRequestRematchFailure(mModuleIdentifier, matchIdentifier);			
		}
	}

	// ##########################################################################
	@Override
	public void requestResumableMatches() {
		if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): requestTurnbasedMatches()"); 

		if (isAuthorized()) {
			// Loads only matches where it is the local player's turn and invitations.
			PendingResult<LoadMatchesResult> pendingResult = Games.TurnBasedMultiplayer.loadMatchesByStatus(mGameHelper.getApiClient(), new int[] { TurnBasedMatch.MATCH_TURN_STATUS_MY_TURN, TurnBasedMatch.MATCH_TURN_STATUS_INVITED } );
			pendingResult.setResultCallback(new ResultCallback<TurnBasedMultiplayer.LoadMatchesResult>() {
				@Override
				public void onResult(LoadMatchesResult loadResult) {
					int statusCode = loadResult.getStatus().getStatusCode();
					LoadMatchesResponse matchesResponse = loadResult.getMatches();
					if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchesLoaded(" + statusCode + ", " + matchesResponse + ")"); 
					if (statusCode != GamesStatusCodes.STATUS_OK) {
						// Fire event to report that there was an error retrieving the resumable matches
						MultiplayerManager.fireOnRequestResumableMatchesFailure(mModuleIdentifier);
						listeners.remove(this);
					} else {
						InvitationBuffer invitations = matchesResponse.getInvitations();
						int inviteCount = invitations.getCount();
						// The invitation buffer is only used for its count, so it is closed right
						// away. Invitations are not stored or created natively.
						invitations.close();

						TurnBasedMatchBuffer myTurnMatches = matchesResponse.getMyTurnMatches();
						// The reported count includes invitations, but only the my-turn matches
						// are stored and created below.
						int resumableCount = inviteCount+myTurnMatches.getCount();
						int myTurnCount = myTurnMatches.getCount();
						for (int i=0; i<myTurnCount; i++) {
							TurnBasedMatch cur = myTurnMatches.get(i);
							if (cur != null) {
								if (mEnableDebugLogs) {
									Log.i(LOG_TAG, " - got match " + i + ":");
									Log.i(LOG_TAG, "   - match.id: " + cur.getMatchId());
									ArrayList<Participant> participants = cur.getParticipants();
									for (Participant p:participants) {	
										Log.i(LOG_TAG, "   - match.participant.id: " + p.getParticipantId());
										Log.i(LOG_TAG, "   - match.participant.status: " + p.getStatus());
									}
								}

								// The entries are read from this buffer, so a frozen copy is kept.
								knownMatches.put(cur.getMatchId(), cur.freeze());
								createNativeMatch(cur, false);	
							}
						}
						// Closed only after the loop, since the entries are read from this buffer.
						myTurnMatches.close();

						// Get any pending new matches
						getPendingMatch();

						// Fire event to report the number of resumable matches
						MultiplayerManager.fireOnRequestResumableMatchesSuccess(mModuleIdentifier, resumableCount);
					}
				}
			});
		} else {
			// Fire event to report that there was an error retrieving turn-based games
			MultiplayerManager.fireOnRequestResumableMatchesFailure(mModuleIdentifier);
		}
	}

	// ##########################################################################
	@Override
	public void sendTurnData(final String localMatchIdentifier, String localParticipantId, byte[] data) {
		if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): sendTurnData(" + localMatchIdentifier + ", " + localParticipantId + ", " + data.length + ")"); 

		if (!isAuthorized()) {
			MultiplayerManager.fireOnSendTurndataFailure(mModuleIdentifier, localMatchIdentifier);
		} else {
			TurnBasedMatch tbMatch = knownMatches.get(localMatchIdentifier);
			if (tbMatch != null) {
				// Turns are only sent for matches this backend has stored. An unknown match ID
				// fails right away.
				if (tbMatch.getStatus() == TurnBasedMatch.MATCH_STATUS_ACTIVE) {
					String nextParticipant = null;
					if (localParticipantId == null || localParticipantId.length() == 0) {
						nextParticipant = getNextParticipant(localMatchIdentifier);
					} else {
						// An explicit recipient has the match ID prefix removed, as elsewhere. A
						// null or empty ID lets getNextParticipant pick the recipient instead.
						nextParticipant = localParticipantId.replace(localMatchIdentifier, "");
					}
					try {
						PendingResult<UpdateMatchResult> pendingResult = Games.TurnBasedMultiplayer.takeTurn(mGameHelper.getApiClient(), localMatchIdentifier, data, nextParticipant);
						pendingResult.setResultCallback(new ResultCallback<TurnBasedMultiplayer.UpdateMatchResult>() {
							@Override
							public void onResult(UpdateMatchResult res) {
								int statusCode = res.getStatus().getStatusCode();
								TurnBasedMatch match = res.getMatch();
								if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): onTurnBasedMatchUpdated(" + statusCode + ", " + match + ")"); 
								// A deferred operation counts as success: Play Games has queued
								// the turn and will send it once the network is back.
								if (statusCode == GamesStatusCodes.STATUS_OK || statusCode == GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_DEFERRED) {
									if (match != null) createNativeMatch(match, false);
									// Fire event to notify that the turn was successfully sent
									MultiplayerManager.fireOnSendTurndataSuccess(mModuleIdentifier, localMatchIdentifier);
								} else {
									// Fire event to notify that there was an error sending the turn
									MultiplayerManager.fireOnSendTurndataFailure(mModuleIdentifier, localMatchIdentifier);
								}
							}
						});	
					} catch (Exception e) {
						// Fire event to indicate that sending the turn data failed
						MultiplayerManager.fireOnSendTurndataFailure(mModuleIdentifier, localMatchIdentifier);			
					}
				} else {
					// A match that is no longer active gets no turn. It is passed to
					// finishTurnBasedGame with no data or results, which then reports through the
					// finish events rather than the send-turn events.
					finishTurnBasedGame(localMatchIdentifier, null, null);
				}
			} else {
				MultiplayerManager.fireOnSendTurndataFailure(mModuleIdentifier, localMatchIdentifier);
			}
		}
	}

	// ##########################################################################
	/**
	 * Start a new turn-based game. 
	 */
	@Override
	public void startTurnBasedGame(boolean requestAutomatch, int minAutomatchPlayers, int maxAutomatchPlayers, long randomizationVector, int selectableVariant) {
		if (mEnableDebugLogs) Log.i(LOG_TAG, "MultiplayerBackendGooglePlay(" + mModuleIdentifier + "): startTurnBasedGame()"); 

		// Check if we're logged in and we have what we need to start a game
		if (isAuthorized()) {
			// The bitmask and variant are queued rather than used directly, because the selection
			// result only arrives later in onActivityResult. Each call adds exactly one bitmask
			// and one variant, so both queues stay the same length.
			pendingBitmask.add(Long.valueOf(randomizationVector));
			// Variant 0 is stored as -1, which is the Play Games default variant. That is the same
			// value onActivityResult uses when the queue is empty.
			if (selectableVariant == 0) {
				pendingVariant.add(Integer.valueOf(-1));
			} else {
				pendingVariant.add(Integer.valueOf(selectableVariant));
			}
			// Open the standard player selection UI
			Intent intent = Games.TurnBasedMultiplayer.getSelectOpponentsIntent(mGameHelper.getApiClient(), minAutomatchPlayers, maxAutomatchPlayers, requestAutomatch);
			getActivity().startActivityForResult(intent, activityResultSelectPlayers);
		} else {
			// Fire event to notify that there was an error starting the game
			MultiplayerManager.fireOnStartTurnbasedGameFailure(mModuleIdentifier, false);
		}
	}
}
