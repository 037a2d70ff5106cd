package com.hg.framework;

/**
 * A billing platform behind {@link BillingManager}. The manager creates it by reflection with a
 * public (String moduleIdentifier, HashMap properties) constructor and calls every method on the
 * UI thread. Results go back through the manager's fire* methods.
 */
public interface BillingBackend {

	public void dispose();

	public void init();

	public void isBillingSupported();

	public void requestItemInformation();

	public void requestPurchase(String itemId);

	public void requestRestoreTransactions();
}
