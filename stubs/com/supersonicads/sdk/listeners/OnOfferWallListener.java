package com.supersonicads.sdk.listeners;

/**
 * Stand-in for the Supersonic SDK's offer wall listener: the answers to
 * showOfferWall.
 */
public interface OnOfferWallListener {

	public void onOWShowSuccess();

	public void onOWShowFail(String description);

	public void onOWGeneric(String name, String value);

	/** Returns whether the app took the credits. */
	public boolean onOWAdCredited(int credits, int totalCredits, boolean totalCreditsFlag);

	public void onGetOWCreditsFailed(String description);

	public void onOWAdClosed();
}
