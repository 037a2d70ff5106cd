package com.hg.framework;

/**
 * A user of {@link SupersonicManager}'s currency polling. The manager asks the reward server for
 * the listener's user and application and hands it the coins it could claim.
 */
public interface SupersonicCurrencyUpdateListener {

	public String getApplicationName();

	public String getUserIdentifier();

	/** The coins claimed from the reward server, 0 when there were none or the claim failed. */
	public void onReceivedCurrency(int amount);
}
