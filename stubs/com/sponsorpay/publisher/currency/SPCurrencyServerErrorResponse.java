package com.sponsorpay.publisher.currency;

/**
 * Stand-in for the Sponsorpay SDK's currency server error: why the server gave no
 * coins.
 */
public class SPCurrencyServerErrorResponse {

	private final String mErrorMessage;

	public SPCurrencyServerErrorResponse(String errorMessage) {
		mErrorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}
}
