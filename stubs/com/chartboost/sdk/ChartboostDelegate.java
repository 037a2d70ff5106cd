package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

/**
 * Stand-in for the Chartboost SDK's delegate (com.chartboost.sdk): the interstitial
 * callbacks {@link Chartboost} makes, each doing nothing until a subclass overrides it.
 */
public abstract class ChartboostDelegate {

	public void didCacheInterstitial(String location) {
	}

	public void didClickInterstitial(String location) {
	}

	public void didDismissInterstitial(String location) {
	}

	public void didDisplayInterstitial(String location) {
	}

	public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
	}
}
