package com.hg.framework;

import com.sponsorpay.publisher.currency.SPCurrencyServerListener;

/**
 * A user of {@link SponsorpayManager}'s currency polling. The manager asks the currency server
 * with the listener's credentials and forwards the server's answer to it.
 */
public interface SponsorpayCurrencyUpdateListener extends SPCurrencyServerListener {

	/** The credentials token SponsorPay.start gave, or null while there is none. */
	public String getCredentials();
}
