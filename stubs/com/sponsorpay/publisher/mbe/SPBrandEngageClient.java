package com.sponsorpay.publisher.mbe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SPOfferActivity;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPVirtualCurrencyConnector;

/**
 * Stand-in for the Sponsorpay SDK's video (Mobile BrandEngage) client. A request is
 * answered on the main thread from the network's video offer in {@link SponsorPay}: an intent for
 * the video screen, or no offer. When a video is completed it asks the currency server for the
 * new coins on behalf of the listener the request named.
 */
public enum SPBrandEngageClient {
	INSTANCE;

	private boolean mShowRewardsNotification = true;
	private SPCurrencyServerListener mCurrencyListener;

	/** Whether the SDK shows a notification of its own when a video is rewarded. */
	public void setShowRewardsNotification(boolean showRewardsNotification) {
		mShowRewardsNotification = showRewardsNotification;
	}

	/** Asks for a video offer; false when the network does not know the credentials token. */
	public boolean requestOffers(String credentialsToken, Activity activity, final SPBrandEngageRequestListener listener, String currencyName, SPCurrencyServerListener currencyListener) {
		if (SponsorPay.account(credentialsToken) == null) {
			return false;
		}
		mCurrencyListener = currencyListener;
		final Intent intent = (SponsorPay.videoOfferCoins > 0) ? SPOfferActivity.intent(activity, credentialsToken, SponsorPay.videoOfferCoins, currencyName, true, false) : null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (intent != null) {
					listener.onSPBrandEngageOffersAvailable(intent);
				} else {
					listener.onSPBrandEngageOffersNotAvailable();
				}
			}
		});
		return true;
	}

	/** Called by the video screen when its video is completed and credited. */
	public void onVideoCompleted(Context context, String credentialsToken, double coins) {
		if (mShowRewardsNotification) {
			Toast.makeText(context, "Video rewarded with " + coins + " coins", Toast.LENGTH_SHORT).show();
		}
		if (mCurrencyListener != null) {
			SPVirtualCurrencyConnector.requestNewCoins(credentialsToken, context, mCurrencyListener);
		}
	}
}
