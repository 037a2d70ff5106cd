package com.hg.framework;

/**
 * The errors a purchase can end in, named after the response codes of {@link BillingAPI}. The
 * native side receives the ordinal (USER_CANCELED is "0", ITEM_NOT_OWNED is "6").
 */
public enum BillingError {

	USER_CANCELED,

	BILLING_UNAVAILABLE,

	ITEM_UNAVAILABLE,

	DEVELOPER_ERROR,

	ERROR,

	ITEM_ALREADY_OWNED,

	ITEM_NOT_OWNED;

	/**
	 * Returns the error for a billing response code; a code with no error of its own is ERROR.
	 */
	public static BillingError fromResponseCode(int responseCode) {
		switch (responseCode) {
		case BillingAPI.BILLING_RESPONSE_RESULT_USER_CANCELED:
			return USER_CANCELED;
		case BillingAPI.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
			return BILLING_UNAVAILABLE;
		case BillingAPI.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
			return ITEM_UNAVAILABLE;
		case BillingAPI.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
			return DEVELOPER_ERROR;
		case BillingAPI.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
			return ITEM_ALREADY_OWNED;
		case BillingAPI.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
			return ITEM_NOT_OWNED;
		default:
			return ERROR;
		}
	}
}
