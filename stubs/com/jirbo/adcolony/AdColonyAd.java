package com.jirbo.adcolony;

/**
 * Stand-in for the AdColony SDK's AdColonyAd (com.jirbo.adcolony): one video of a
 * zone. It is ready while its zone is available and it has not been shown; {@link AdColony} plays
 * it.
 */
public class AdColonyAd {

	final String mZoneId;
	AdColonyAdListener mListener;
	private boolean mShown;
	private boolean mCanceled;

	AdColonyAd(String zoneId) {
		mZoneId = zoneId;
	}

	public boolean isReady() {
		return !mShown && AdColony.isZoneAvailable(mZoneId);
	}

	/** The views the zone has left. */
	public int getAvailableViews() {
		return AdColony.zone(mZoneId).views;
	}

	public boolean shown() {
		return mShown;
	}

	/** The stand-in's user watches every video to its end. */
	public boolean skipped() {
		return false;
	}

	public boolean canceled() {
		return mCanceled;
	}

	/** Plays the video; an ad that is not ready only finishes its attempt. */
	public void show() {
		if (isReady()) {
			mShown = true;
			AdColony.play(this);
		} else {
			attemptFinished();
		}
	}

	void cancel() {
		mCanceled = true;
		attemptFinished();
	}

	void attemptFinished() {
		if (mListener != null) {
			mListener.onAdColonyAdAttemptFinished(this);
		}
	}
}
