package com.jirbo.adcolony;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Stand-in for the AdColony SDK's AdColonyV4VCAd (com.jirbo.adcolony): a video of a
 * V4VC zone that pays the zone's reward when it has played. Asked to, it first lets the user
 * confirm watching it, and afterwards tells the user the reward, each in a dialog.
 */
public class AdColonyV4VCAd extends AdColonyAd {

	private boolean mConfirmationDialog;
	private boolean mResultsDialog;

	public AdColonyV4VCAd(String zoneId) {
		super(zoneId);
	}

	public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
		mListener = listener;
		return this;
	}

	public AdColonyV4VCAd withConfirmationDialog() {
		mConfirmationDialog = true;
		return this;
	}

	public AdColonyV4VCAd withResultsDialog() {
		mResultsDialog = true;
		return this;
	}

	public int getRewardAmount() {
		return AdColony.zone(mZoneId).rewardAmount;
	}

	@Override
	public void show() {
		if (!mConfirmationDialog || !isReady()) {
			super.show();
			return;
		}
		AdColony.Zone zone = AdColony.zone(mZoneId);
		new AlertDialog.Builder(AdColony.sActivity)
			.setMessage("Watch a video to earn " + zone.rewardAmount + " " + zone.rewardName + "?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AdColonyV4VCAd.super.show();
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancel();
				}
			})
			.setCancelable(false)
			.show();
	}

	void rewarded(AdColonyV4VCReward reward) {
		if (mResultsDialog) {
			new AlertDialog.Builder(AdColony.sActivity)
				.setMessage("You earned " + reward.amount() + " " + reward.name() + ".")
				.setPositiveButton("OK", null)
				.show();
		}
	}
}
