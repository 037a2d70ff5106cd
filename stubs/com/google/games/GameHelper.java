package com.google.games;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMatch;

/**
 * Stand-in for the Google Play games sign-in helper com.google.games.GameHelper. It signs in
 * through a {@link GamesClient} to the in-memory game service of this
 * stand-in, and tells its one listener. Only the members the project calls.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/** The events of the helper. */
	public interface GameHelperListener {
		void onClosedUI();

		void onPlayServicesWillStop();

		void onSignInFailed();

		void onSignInSucceeded(GameHelper helper);

		void onSignOut();
	}

	private final GamesClient mClient;
	private GameHelperListener mListener;
	/** Set by a sign-in the player asked for, cleared by signing out: a start then signs in again. */
	private boolean mConnectOnStart = false;
	/** The match the app was opened for, handed over at sign-in. */
	private TurnBasedMatch mTurnBasedMatch = null;

	public GameHelper(Activity activity) {
		mClient = new GamesClient(activity);
		mClient.registerConnectionCallbacks(this);
		mClient.registerConnectionFailedListener(this);
	}

	public void setup(GameHelperListener listener) {
		mListener = listener;
	}

	public GoogleApiClient getApiClient() {
		return mClient;
	}

	public boolean isSignedIn() {
		return mClient.isConnected();
	}

	public TurnBasedMatch getTurnBasedMatch() {
		return mTurnBasedMatch;
	}

	public void beginUserInitiatedSignIn() {
		mConnectOnStart = true;
		if (mClient.isConnected()) {
			mListener.onSignInSucceeded(this);
		} else {
			mClient.connect();
		}
	}

	/** Signs out at the player's wish; the caller reports it. */
	public void signOut() {
		mConnectOnStart = false;
		mTurnBasedMatch = null;
		mClient.disconnect();
	}

	/** A Google Play screen answered that the player signed out there: sign out and tell. */
	public void checkForSignOut(int resultCode) {
		if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED && mClient.isConnected()) {
			signOut();
			mListener.onSignOut();
		}
	}

	/** The result of a Google Play screen: the screen has closed, or the player signed out in it. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
			checkForSignOut(resultCode);
		} else {
			mListener.onClosedUI();
		}
	}

	public void onStart(Activity activity) {
		if (mConnectOnStart && !mClient.isConnected()) {
			mClient.connect();
		}
	}

	public void onStop() {
		if (mClient.isConnected()) {
			mListener.onPlayServicesWillStop();
			mClient.disconnect();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		if (connectionHint != null) {
			mTurnBasedMatch = connectionHint.getParcelable(Multiplayer.EXTRA_TURN_BASED_MATCH);
		}
		mListener.onSignInSucceeded(this);
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		mListener.onSignInFailed();
	}
}
