package com.hg.framework;

/**
 * A virtual currency network behind {@link VirtualCurrencyManager}. The manager creates it by
 * reflection with a public (String moduleIdentifier, HashMap backendData) constructor and calls
 * these methods on the UI thread. Results go back through the manager's fire* methods.
 */
public interface VirtualCurrencyBackend {

	public void dispose();

	public void init();

	public void requestCurrencyUpdate();

	public void requestOffers();
}
