/*
 * Connection state lives in two flags: connect sets the connecting flag and posts one check to the
 * main looper, and that check clears it and, if Games.Players holds a device account, marks the
 * client connected and passes each registered callback the hint taken from
 * Games.TurnBasedMultiplayer; otherwise each failure listener gets SIGN_IN_REQUIRED.
 */
package com.google.android.gms.games;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in (not Google's API): the connection of the games stand-in, a real {@link GoogleApiClient}
 * of play-services-basement. It connects, on the main looper, when the device has an account
 * (see {@link Players#setDeviceAccount}), and hands over the match the app was opened for as the
 * connection hint; without an account the connection fails with SIGN_IN_REQUIRED.
 */
public class GamesClient extends GoogleApiClient {

	private final Context mContext;
	private final Handler mHandler;
	private final ArrayList<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
	private final ArrayList<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();
	private boolean mConnected = false;
	private boolean mConnecting = false;

	public GamesClient(Context context) {
		mContext = context;
		mHandler = new Handler(context.getMainLooper());
	}

	@Override
	public void connect() {
		if (mConnected || mConnecting) {
			return;
		}
		mConnecting = true;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mConnecting = false;
				if (Games.Players.getDeviceAccount() != null) {
					mConnected = true;
					for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(mCallbacks)) {
						callbacks.onConnected(Games.TurnBasedMultiplayer.takeConnectionHint());
					}
				} else {
					for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(mFailedListeners)) {
						listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
					}
				}
			}
		});
	}

	@Override
	public void disconnect() {
		mConnected = false;
	}

	@Override
	public void reconnect() {
		disconnect();
		connect();
	}

	@Override
	public boolean isConnected() {
		return mConnected;
	}

	@Override
	public boolean isConnecting() {
		return mConnecting;
	}

	@Override
	public boolean hasConnectedApi(Api<?> api) {
		return mConnected;
	}

	@Override
	public ConnectionResult getConnectionResult(Api<?> api) {
		return new ConnectionResult(mConnected ? ConnectionResult.SUCCESS : ConnectionResult.SIGN_IN_REQUIRED);
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	@Override
	public Looper getLooper() {
		return mHandler.getLooper();
	}

	@Override
	public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
		mCallbacks.add(callbacks);
	}

	@Override
	public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) {
		return mCallbacks.contains(callbacks);
	}

	@Override
	public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
		mCallbacks.remove(callbacks);
	}

	@Override
	public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
		mFailedListeners.add(listener);
	}

	@Override
	public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
		return mFailedListeners.contains(listener);
	}

	@Override
	public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
		mFailedListeners.remove(listener);
	}

	// Not used by the project: no blocking connection, default account or auto-management here.
	@Override
	public ConnectionResult blockingConnect() {
		// Both blockingConnect overloads throw in this stub, whereas GoogleApiClient's blocks the
		// caller until the connection succeeds or fails.
		throw new UnsupportedOperationException();
	}

	@Override
	public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
		throw new UnsupportedOperationException();
	}

	@Override
	public PendingResult<Status> clearDefaultAccountAndReconnect() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void stopAutoManage(FragmentActivity activity) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
		writer.println(prefix + "GamesClient connected=" + mConnected);
	}
}
