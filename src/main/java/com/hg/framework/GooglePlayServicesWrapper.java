package com.hg.framework;

import android.content.Intent;

import com.google.games.GameHelper;

import java.util.ArrayList;

/**
 * The one Google Play games sign-in that the Google Play backends (multiplayer, social gaming)
 * share. The first attached client creates the {@link GameHelper}; every attached client gets its
 * events. The helper follows the activity's start and stop through {@link PluginRegistry}, and
 * the results of the Google Play screens started with {@link #getUnusedResultCode()} go to it.
 * The helper is stopped and dropped when the last client detaches.
 */
public class GooglePlayServicesWrapper implements GameHelper.GameHelperListener, IActivityLifecycleListener, IActivityResultListener {

	private static GooglePlayServicesWrapper sInstance = null;

	/**
	 * The shared helper. null while no client is attached.
	 */
	private GameHelper mGameHelper = null;
	/**
	 * The attached clients, in the order they attached.
	 */
	private ArrayList<GameHelper.GameHelperListener> mClients = new ArrayList<GameHelper.GameHelperListener>();

	public static GooglePlayServicesWrapper getInstance() {
		if(sInstance == null) {
			sInstance = new GooglePlayServicesWrapper();
		}
		return sInstance;
	}

	/**
	 * Adds the listener to the clients (once) and returns the shared helper, creating it for the
	 * first client. Has to be called on the UI thread.
	 */
	public GameHelper attachClient(GameHelper.GameHelperListener listener) {
		if(mGameHelper == null) {
			mGameHelper = new GameHelper(FrameworkWrapper.getActivity());
			mGameHelper.setup(this);
			PluginRegistry.registerActivityLifecycleListener(this);
		}
		if(!mClients.contains(listener)) {
			mClients.add(listener);
		}
		return mGameHelper;
	}

	/**
	 * Removes the listener. When no client is left the helper is stopped and dropped, so a later
	 * attachClient starts with a new one.
	 */
	public void detachClient(GameHelper.GameHelperListener listener) {
		mClients.remove(listener);
		if(mClients.isEmpty() && mGameHelper != null) {
			PluginRegistry.unregisterActivityLifecycleListener(this);
			mGameHelper.onStop();
			mGameHelper = null;
		}
	}

	/**
	 * Returns a request code no other listener uses, for starting one Google Play screen. Its result
	 * goes to the helper, and the code is released.
	 */
	public int getUnusedResultCode() {
		return PluginRegistry.registerActivityResultListener(this);
	}

	// ##########################################################################
	// IActivityResultListener
	// ##########################################################################
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		PluginRegistry.unregisterActivityResultListener(requestCode);
		if(mGameHelper != null) {
			mGameHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	// ##########################################################################
	// IActivityLifecycleListener
	// ##########################################################################
	@Override
	public void onCreate() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onStart() {
		mGameHelper.onStart(FrameworkWrapper.getActivity());
	}

	@Override
	public void onStop() {
		mGameHelper.onStop();
	}

	// ##########################################################################
	// GameHelperListener: each event goes to every attached client. The list is copied first, as
	// a client may detach while it handles the event.
	// ##########################################################################
	@Override
	public void onClosedUI() {
		for(GameHelper.GameHelperListener client : new ArrayList<GameHelper.GameHelperListener>(mClients)) {
			client.onClosedUI();
		}
	}

	@Override
	public void onPlayServicesWillStop() {
		for(GameHelper.GameHelperListener client : new ArrayList<GameHelper.GameHelperListener>(mClients)) {
			client.onPlayServicesWillStop();
		}
	}

	@Override
	public void onSignInFailed() {
		for(GameHelper.GameHelperListener client : new ArrayList<GameHelper.GameHelperListener>(mClients)) {
			client.onSignInFailed();
		}
	}

	@Override
	public void onSignInSucceeded(GameHelper helper) {
		for(GameHelper.GameHelperListener client : new ArrayList<GameHelper.GameHelperListener>(mClients)) {
			client.onSignInSucceeded(helper);
		}
	}

	@Override
	public void onSignOut() {
		for(GameHelper.GameHelperListener client : new ArrayList<GameHelper.GameHelperListener>(mClients)) {
			client.onSignOut();
		}
	}
}
