package com.jirbo.adcolony;

/**
 * Stand-in for the AdColony SDK's AdColonyAdListener (com.jirbo.adcolony): it hears an
 * ad's video start and its attempt finish (played, or declined in the confirmation dialog).
 */
public interface AdColonyAdListener {

	public void onAdColonyAdAttemptFinished(AdColonyAd ad);

	public void onAdColonyAdStarted(AdColonyAd ad);
}
