package com.chartboost.sdk.Model;

/**
 * Stand-in for the Chartboost SDK's errors (com.chartboost.sdk): why the stand-in
 * {@link com.chartboost.sdk.Chartboost} could not load an interstitial.
 */
public class CBError {

	public static enum CBImpressionError {
		/** No session: startWithAppId was not called, or onDestroy ended it. */
		SESSION_NOT_STARTED
	}
}
