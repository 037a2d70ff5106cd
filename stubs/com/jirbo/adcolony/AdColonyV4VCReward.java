package com.jirbo.adcolony;

/**
 * Stand-in for the AdColony SDK's AdColonyV4VCReward (com.jirbo.adcolony): what a
 * finished V4VC video paid, as its zone's settings say.
 */
public class AdColonyV4VCReward {

	private final boolean mSuccess;
	private final String mName;
	private final int mAmount;

	AdColonyV4VCReward(boolean success, String name, int amount) {
		mSuccess = success;
		mName = name;
		mAmount = amount;
	}

	public boolean success() {
		return mSuccess;
	}

	public String name() {
		return mName;
	}

	public int amount() {
		return mAmount;
	}
}
