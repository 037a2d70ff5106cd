package com.supersonicads.sdk.listeners;

import com.supersonicads.sdk.data.AdUnitsReady;

/**
 * Stand-in for the Supersonic SDK's rewarded video listener: the answers to
 * initRewardedVideo and showRewardedVideo.
 */
public interface OnRewardedVideoListener {

	public void onRVInitSuccess(AdUnitsReady adUnitsReady);

	public void onRVInitFail(String description);

	public void onRVNoMoreOffers();

	public void onRVGeneric(String name, String value);

	public void onRVAdCredited(int credits);

	public void onRVAdClosed();
}
