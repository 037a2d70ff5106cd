package com.sponsorpay.publisher.currency;

/**
 * Stand-in for the Sponsorpay SDK's successful currency server answer: the coins
 * credited to the user since the last answer.
 */
public class SPCurrencyServerSuccessfulResponse {

	private final double mDeltaOfCoins;

	public SPCurrencyServerSuccessfulResponse(double deltaOfCoins) {
		mDeltaOfCoins = deltaOfCoins;
	}

	public double getDeltaOfCoins() {
		return mDeltaOfCoins;
	}
}
