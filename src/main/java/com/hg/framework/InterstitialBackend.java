package com.hg.framework;

/**
 * An interstitial ad network behind {@link InterstitialManager}. The manager creates it by
 * reflection with a public (String moduleIdentifier, HashMap properties) constructor and calls
 * every method but isInterstitialReady on the UI thread. Results go back through the manager's
 * fire* methods.
 */
public interface InterstitialBackend {

	public void dispose();

	public void init();

	public boolean isInterstitialReady();

	public void requestInterstitial();

	public void showInterstitial();
}
