package com.jirbo.adcolony;

/**
 * Stand-in for the AdColony SDK's AdColonyAdAvailabilityListener (com.jirbo.adcolony):
 * it tells whether a zone has a video to show.
 */
public interface AdColonyAdAvailabilityListener {

	public void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
