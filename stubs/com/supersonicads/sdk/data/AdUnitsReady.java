package com.supersonicads.sdk.data;

/**
 * Stand-in for the Supersonic SDK's answer to a rewarded video init: the number of
 * video campaigns, their credits in all and the first campaign's credits, as text.
 */
public class AdUnitsReady {

	private final String mNumOfAdUnits;
	private final String mTotalNumberCredits;
	private final String mFirstCampaignCredits;

	/** The answer for the credits of each campaign, in the network's order. */
	public AdUnitsReady(int[] campaignCredits) {
		int total = 0;
		for (int credits : campaignCredits) {
			total += credits;
		}
		mNumOfAdUnits = String.valueOf(campaignCredits.length);
		mTotalNumberCredits = String.valueOf(total);
		mFirstCampaignCredits = String.valueOf(campaignCredits.length > 0 ? campaignCredits[0] : 0);
	}

	public String getNumOfAdUnits() {
		return mNumOfAdUnits;
	}

	public String getTotalNumberCredits() {
		return mTotalNumberCredits;
	}

	public String getFirstCampaignCredits() {
		return mFirstCampaignCredits;
	}
}
