/*
 * Routes multiplayer calls between native code and named backends. create loads a backend class
 * through reflection and stores it in a static map under a manager name. Most later calls look
 * that name up and post the matching backend method to the UI thread, while canRematch,
 * getParticipantStatus and getPendingMatch answer at once on the caller's thread. The
 * createAvatar, createMultiplayerParticipant, createTurnbasedMatch and fireOn methods go the other
 * way: they pack their arguments into string arrays and hand them to NativeMessageHandler, with
 * the stored callback object and an ordinal from CallbackMethods, so configure should run before
 * any of them.
 */
package com.hg.framework;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

public class MultiplayerManager {

	/**
	 * Handle passed as the first argument of every native callback; it stays 0 until configure is
	 * called, so callbacks fired earlier carry 0.
	 */
	private static int sCallbackObject = 0;
	/**
	 * Backends keyed by manager name, filled by create and emptied by dispose; lookups happen on
	 * the caller's thread, not on the UI thread.
	 */
	private static HashMap<String, MultiplayerBackend> sBackends;
	
	/**
	 * Each constant's ordinal is the method id sent to native code, from CALLBACK_LOGIN_SUCCESS at
	 * 0 to CALLBACK_CREATE_AVATAR at 26, so inserting, removing or reordering constants changes
	 * the ids the native side receives.
	 */
	private enum CallbackMethods {
		CALLBACK_LOGIN_SUCCESS,
		CALLBACK_LOGIN_FAILURE,
		CALLBACK_LOGOUT_SUCCESS,
		CALLBACK_CLOSE_UI,
		CALLBACK_START_TURNBASED_GAME_SUCCESS,
		CALLBACK_START_TURNBASED_GAME_FAILURE,
		CALLBACK_REQUEST_RESUMABLE_MATCHES_SUCCESS,
		CALLBACK_REQUEST_RESUMABLE_MATCHES_FAILURE,
		CALLBACK_SEND_TURNDATA_SUCCESS,
		CALLBACK_SEND_TURNDATA_FAILURE,
		CALLBACK_RESUME_MATCH_SUCCESS,
		CALLBACK_RESUME_MATCH_FAILURE,
		CALLBACK_REQUEST_REMATCH_SUCCESS,
		CALLBACK_REQUEST_REMATCH_FAILURE,
		CALLBACK_FINISH_MATCH_SUCCESS,
		CALLBACK_FINISH_MATCH_FAILURE,
		CALLBACK_LEAVE_MATCH_SUCCESS,
		CALLBACK_LEAVE_MATCH_FAILURE,
		CALLBACK_CANCEL_MATCH_SUCCESS,
		CALLBACK_CANCEL_MATCH_FAILURE,
		CALLBACK_MATCH_RECEIVED,
		CALLBACK_MATCH_REMOVED,
		CALLBACK_INVITATION_RECEIVED,
		CALLBACK_INVITATION_REMOVED,
		CALLBACK_CREATE_TURNBASED_GAME,
		CALLBACK_CREATE_MULTIPLAYER_PARTICIPANT,
		CALLBACK_CREATE_AVATAR
	};

	static {
		sBackends = new HashMap<String, MultiplayerBackend>();
	}
	
	/**
	 * Stores the handle used by all later callbacks; calling it again changes the value for every
	 * manager name at once.
	 */
	public static void configure(int callbackObject) {
		sCallbackObject = callbackObject;
	}
	
	/**
	 * Returns true only when reflection produced an instance. A name that is already registered
	 * has its earlier backend replaced in the map, and that earlier backend's dispose is not
	 * called.
	 */
	public static boolean create(String name, String impl, HashMap<String, String> args) {
		MultiplayerBackend backend = createBackend(name, impl, args);
		boolean success = false;
		
		// On any caught reflective failure createBackend has already printed the stack trace and
		// returned null, so the map is left unchanged.
		if(backend != null) {
			sBackends.put(name, backend);
			success = true;
		}
		
		return success;
	}
	
	/**
	 * Runs directly on the caller's thread rather than being posted; an unknown manager name
	 * yields false.
	 */
	public static boolean canRematch(String multiplayerManagerName, String matchId) {
		MultiplayerBackend backend = sBackends.get(multiplayerManagerName);
		return backend != null ? backend.canRematch(matchId) : false;
	}
	
	/**
	 * Like the other void operations below, this looks the backend up immediately but runs the
	 * backend call later on the UI thread, so it returns before the backend acts and reports no
	 * outcome here; an unknown name is ignored silently.
	 */
	public static void cancelTurnBasedGame(String multiplayerManagerName, final String matchId) {
		final MultiplayerBackend backend = sBackends.get(multiplayerManagerName);
		if(backend != null) {
			// Activity.runOnUiThread runs the Runnable at once when already on the UI thread and
			// otherwise queues it, so calls made from one background thread reach the backend in
			// the order they were made.
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.cancelTurnBasedGame(matchId);
				}
			});
		}
	}
	
	public static void checkGames(String multiplayerManagerName) {
		final MultiplayerBackend backend = sBackends.get(multiplayerManagerName);
		if(backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.checkGames();
				}
			});
		}
	}
	
	/**
	 * The player id is the only string parameter, and the image bytes follow it.
	 */
	public static void createAvatar(String multiplayerManagerName, String playerId, byte[] data) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_CREATE_AVATAR.ordinal(), multiplayerManagerName,  new String[]{playerId }, data);
	}
	
	/**
	 * Loads impl by fully qualified class name and calls its public constructor taking (String,
	 * HashMap), passing the manager name and args. Each of the six caught reflective exceptions,
	 * including one thrown inside the constructor and wrapped in InvocationTargetException, is
	 * printed and leaves the result null.
	 */
	private static MultiplayerBackend createBackend(String name, String impl, HashMap<String, String> args) {
		MultiplayerBackend result = null;
		Class<?> clazz;
		Constructor<?> constructor;
		
		try {
			clazz = Class.forName(impl);

			// getConstructor matches the exact parameter types, so a class whose constructor takes
			// Map or another supertype of HashMap is not found and NoSuchMethodException is caught
			// below.
			constructor = clazz.getConstructor(new Class[] {String.class, HashMap.class });
			
			// The cast is not covered by the catch clauses: a class that loads but is not a
			// MultiplayerBackend raises ClassCastException out of create.
			result = (MultiplayerBackend)constructor.newInstance(name, args);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static void createMultiplayerParticipant(String multiplayerManagerName, String matchId, String playerId, String participantId, String displayName, String avatarUrl) {
		// Sends five strings in the order matchId, playerId, participantId, displayName,
		// avatarUrl; the native side reads them by position.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_CREATE_MULTIPLAYER_PARTICIPANT.ordinal(), multiplayerManagerName, new String[]{matchId, playerId, participantId, displayName, avatarUrl });
	}
	
	/**
	 * Packs the match into one string array: id, current player, status ordinal, reset flag as "1" or "0",
	 * then the participant ids. With two participants the array has length 6, and the ids sit at
	 * indexes 4 and 5.
	 */
	public static void createTurnbasedMatch(String name, String id, String[] participantIds, int currentPlayer, MultiplayerTypes.MultiplayerMatchStatus status, byte[] data, boolean resetMatch) {
		String params[] = new String[participantIds.length + 4];
		params[0] = id;
		params[1] = String.valueOf(currentPlayer);
		// The status travels as its ordinal, so the constant order of MultiplayerMatchStatus is
		// part of what the native side decodes.
		params[2] = String.valueOf(status.ordinal());
		params[3] = resetMatch ? "1": "0";
		for(int i = 0; i < participantIds.length; i++) {
			params[i + 4] = participantIds[i];
		}
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_CREATE_TURNBASED_GAME.ordinal(), name, params, data);
	}
	
	public static void dispose(String multiplayerManagerName) {
		// Removed on the caller's thread before the UI-thread dispose runs, so lookups right after
		// this already miss, while Runnables posted earlier keep their own reference and still
		// reach the backend.
		final MultiplayerBackend backend = sBackends.remove(multiplayerManagerName);
		
		if(backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.dispose();
				}
			});
		}
	}
	
	/**
	 * overallResults must hold at least as many entries as participantIds, and each entry must be a
	 * valid MultiplayerMatchResult ordinal. Otherwise building the list throws on the caller's
	 * thread, even when the manager name is unknown.
	 */
	public static void finishTurnBasedGame(String multiplayerManagerName, final String matchId, final byte[] data, final String[] participantIds, final int[] overallResults) {
		final MultiplayerBackend backend = sBackends.get(multiplayerManagerName);
		
		// Ranks come from array position: participantIds {"a","b"} give "a" rank 1 and "b" rank 2,
		// each paired with the overallResults entry at the same index.
		int size = participantIds.length;
		// The list is built before posting and captured by the Runnable, which never reads the two
		// arrays; data is passed on uncopied, so changes made to it before the Runnable runs reach
		// the backend.
		final ArrayList<MultiplayerParticipantResult> results = new ArrayList<MultiplayerParticipantResult>(size);
		for(int i = 0; i < size; ++i) {
			results.add(new MultiplayerParticipantResult(participantIds[i], overallResults[i], i + 1));
		}
		if(backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.finishTurnBasedGame(matchId, data, results);
				}
			});
		}
	}
	
	/**
	 * The fireOn methods below each send one callback without consulting sBackends, so they fire
	 * even for a name never created or already disposed; those with an id wrap it in a one-element
	 * array, and those with no payload pass no array.
	 */
	public static void fireOnCancelMatchFailure(String multiplayerManagerName, String matchId) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_CANCEL_MATCH_FAILURE.ordinal(), multiplayerManagerName, new String[]{matchId });
	}
	
	public static void fireOnCancelMatchSuccess(String multiplayerManagerName, String matchId) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_CANCEL_MATCH_SUCCESS.ordinal(), multiplayerManagerName, new String[]{matchId });
	}
	
	public static void fireOnCloseUI(String multiplayerManagerName) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_CLOSE_UI.ordinal(), multiplayerManagerName);
	}
	
	public static void fireOnFinishMatchFailure(String multiplayerManagerName, String matchId) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FINISH_MATCH_FAILURE.ordinal(), multiplayerManagerName, new String[]{matchId });
	}
	
	public static void fireOnFinishMatchSuccess(String multiplayerManagerName, String matchId) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_FINISH_MATCH_SUCCESS.ordinal(), multiplayerManagerName, new String[]{matchId });
	}
	
	public static void fireOnInvitationReceived(String multiplayerManagerName, String invitationId) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_INVITATION_RECEIVED.ordinal(), multiplayerManagerName, new String[]{invitationId });
	}
	
	public static void fireOnInvitationRemoved(String multiplayerManagerName, String invitationId) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_INVITATION_REMOVED.ordinal(), multiplayerManagerName, new String[]{invitationId });
	}
	
	public static void fireOnLeaveMatchFailure(String multiplayerManagerName, String matchId) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_LEAVE_MATCH_FAILURE.ordinal(), multiplayerManagerName, new String[]{matchId });
	}
	
	public static void fireOnLeaveMatchSuccess(String multiplayerManagerName, String matchId) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_LEAVE_MATCH_SUCCESS.ordinal(), multiplayerManagerName, new String[]{matchId });
	}
	
	public static void fireOnLoginFailure(String multiplayerManagerName) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_LOGIN_FAILURE.ordinal(), multiplayerManagerName);
	}
	
	public static void fireOnLoginSuccess(String multiplayerManagerName, String multiplayerParticipantId) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_LOGIN_SUCCESS.ordinal(), multiplayerManagerName, new String[]{multiplayerParticipantId });
	}
	
	public static void fireOnLogoutSuccess(String multiplayerManagerName) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_LOGOUT_SUCCESS.ordinal(), multiplayerManagerName);
	}
	
	public static void fireOnMatchReceived(String multiplayerManagerName, String matchId) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_MATCH_RECEIVED.ordinal(), multiplayerManagerName, new String[]{matchId });
	}
	
	public static void fireOnMatchRemoved(String multiplayerManagerName, String matchId) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_MATCH_REMOVED.ordinal(), multiplayerManagerName, new String[]{matchId });
	}
	
	public static void fireOnRequestRematchFailure(String multiplayerManagerName, String matchId) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_REQUEST_REMATCH_FAILURE.ordinal(), multiplayerManagerName, new String[]{matchId });
	}
	
	public static void fireOnRequestRematchSuccess(String multiplayerManagerName, String matchId) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_REQUEST_REMATCH_SUCCESS.ordinal(), multiplayerManagerName, new String[]{matchId });
	}
	
	public static void fireOnRequestResumableMatchesFailure(String multiplayerManagerName) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_REQUEST_RESUMABLE_MATCHES_FAILURE.ordinal(), multiplayerManagerName);
	}
	
	public static void fireOnRequestResumableMatchesSuccess(String multiplayerManagerName, int size) {
		// The count travels as decimal text, so a count of 3 arrives as the one-element array
		// {"3"}.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_REQUEST_RESUMABLE_MATCHES_SUCCESS.ordinal(), multiplayerManagerName, new String[]{String.valueOf(size) });
	}
	
	public static void fireOnResumeMatchFailure(String multiplayerManagerName, boolean uiCancelled) {
		// The boolean is encoded as "1" for true and "0" for false, the same encoding
		// fireOnStartTurnbasedGameFailure and createTurnbasedMatch use.
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_RESUME_MATCH_FAILURE.ordinal(), multiplayerManagerName, new String[]{uiCancelled ? "1" : "0" });
	}
	
	public static void fireOnResumeMatchSuccess(String multiplayerManagerName, String matchId) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_RESUME_MATCH_SUCCESS.ordinal(), multiplayerManagerName, new String[]{matchId });
	}
	
	public static void fireOnSendTurndataFailure(String multiplayerManagerName, String matchId) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_SEND_TURNDATA_FAILURE.ordinal(), multiplayerManagerName, new String[]{matchId });
	}
	
	public static void fireOnSendTurndataSuccess(String multiplayerManagerName, String matchId) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_SEND_TURNDATA_SUCCESS.ordinal(), multiplayerManagerName, new String[]{matchId });
	}
	
	public static void fireOnStartTurnbasedGameFailure(String multiplayerManagerName, boolean uiCancelled) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_START_TURNBASED_GAME_FAILURE.ordinal(), multiplayerManagerName, new String[]{uiCancelled ? "1" : "0" });
	}
	
	public static void fireOnStartTurnbasedGameSuccess(String multiplayerManagerName, String matchId) {
		NativeMessageHandler.fireNativeCallback(sCallbackObject, CallbackMethods.CALLBACK_START_TURNBASED_GAME_SUCCESS.ordinal(), multiplayerManagerName, new String[]{matchId });
	}
	
	/**
	 * Synchronous; returns the backend's state as an ordinal, or the PARTICIPANT_STATUS_UNKNOWN
	 * ordinal when the name is not registered, so an unknown manager and a backend reporting
	 * unknown look the same to the caller.
	 */
	public static int getParticipantStatus(String multiplayerManagerName, String matchId, String userId) {
		MultiplayerBackend backend = sBackends.get(multiplayerManagerName);
		return backend != null ? backend.getParticipantStatus(matchId, userId).ordinal()  : MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_UNKNOWN.ordinal();
	}
	
	/**
	 * Synchronous; null means either no backend under that name or a null returned by the backend
	 * itself.
	 */
	public static String getPendingMatch(String multiplayerManagerName) {
		MultiplayerBackend backend = sBackends.get(multiplayerManagerName);
		return backend != null ? backend.getPendingMatch()  : null;
	}
	
	/**
	 * create only constructs the backend; its init happens here, posted to the UI thread, and only
	 * when the name is already registered.
	 */
	public static void init(String multiplayerManagerName) {
		final MultiplayerBackend backend = sBackends.get(multiplayerManagerName);
		if(backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.init();
				}
			});
		}
	}
	
	public static void leaveTurnBasedGame(String multiplayerManagerName, final String matchId) {
		final MultiplayerBackend backend = sBackends.get(multiplayerManagerName);
		if(backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.leaveTurnBasedGame(matchId);
				}
			});
		}
	}
	
	public static void login(String multiplayerManagerName) {
		final MultiplayerBackend backend = sBackends.get(multiplayerManagerName);
		if(backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.login();
				}
			});
		}
	}
	
	public static void logout(String multiplayerManagerName) {
		final MultiplayerBackend backend = sBackends.get(multiplayerManagerName);
		if(backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.logout();
				}
			});
		}
	}
	
	/**
	 * The arguments are captured as final locals so the Runnable can still read them after this
	 * method has returned.
	 */
	public static void requestAvatar(String multiplayerManagerName, final String playerId, final String imageUrl, final boolean loadFallbackAvatar) {
		final MultiplayerBackend backend = sBackends.get(multiplayerManagerName);
		if(backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.requestAvatar(playerId, imageUrl, loadFallbackAvatar);
				}
			});
		}
	}
	
	public static void requestRematch(String multiplayerManagerName, final String matchId) {
		final MultiplayerBackend backend = sBackends.get(multiplayerManagerName);
		if(backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.requestRematch(matchId);
				}
			});
		}
	}
	
	public static void requestResumableMatches(String multiplayerManagerName) {
		final MultiplayerBackend backend = sBackends.get(multiplayerManagerName);
		if(backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.requestResumableMatches();
				}
			});
		}
	}
	
	/**
	 * The data array is handed over without a copy, so the backend sees its contents as they are
	 * when the Runnable runs, not as they were at this call.
	 */
	public static void sendTurnData(String multiplayerManagerName, final String matchId, final String participantId, final byte[] data) {
		final MultiplayerBackend backend = sBackends.get(multiplayerManagerName);
		if(backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.sendTurnData(matchId, participantId, data);
				}
			});
		}
	}
	
	/**
	 * The five match settings, including the long exclusiveBitMask, reach the backend unchanged on
	 * the UI thread.
	 */
	public static void startTurnBasedGame(String multiplayerManagerName, final boolean autoMatch, final int minPlayers, final int maxPlayers, final long exclusiveBitMask, final int variant) {
		final MultiplayerBackend backend = sBackends.get(multiplayerManagerName);
		if(backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.startTurnBasedGame(autoMatch, minPlayers, maxPlayers, exclusiveBitMask, variant);
				}
			});
		}
	}
}
