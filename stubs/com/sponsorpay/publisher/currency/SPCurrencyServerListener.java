package com.sponsorpay.publisher.currency;

/**
 * Stand-in for the Sponsorpay SDK's currency server listener: receives the answer to
 * a request for new coins.
 */
public interface SPCurrencyServerListener {

	public void onSPCurrencyDeltaReceived(SPCurrencyServerSuccessfulResponse response);

	public void onSPCurrencyServerError(SPCurrencyServerErrorResponse response);
}
