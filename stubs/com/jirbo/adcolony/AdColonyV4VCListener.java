package com.jirbo.adcolony;

/**
 * Stand-in for the AdColony SDK's AdColonyV4VCListener (com.jirbo.adcolony):
 * it hears the reward a finished V4VC video pays.
 */
public interface AdColonyV4VCListener {

	public void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
