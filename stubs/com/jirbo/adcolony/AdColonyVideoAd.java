package com.jirbo.adcolony;

/**
 * Stand-in for the AdColony SDK's AdColonyVideoAd (com.jirbo.adcolony): a video of a
 * zone that pays no reward.
 */
public class AdColonyVideoAd extends AdColonyAd {

	public AdColonyVideoAd(String zoneId) {
		super(zoneId);
	}

	public AdColonyVideoAd withListener(AdColonyAdListener listener) {
		mListener = listener;
		return this;
	}
}
