package com.sponsorpay.publisher.mbe;

import android.content.Intent;

/**
 * Stand-in for the Sponsorpay SDK's video (Mobile BrandEngage) request listener:
 * receives the answer to a request for a video offer.
 */
public interface SPBrandEngageRequestListener {

	public void onSPBrandEngageOffersAvailable(Intent spBrandEngageActivity);

	public void onSPBrandEngageOffersNotAvailable();

	public void onSPBrandEngageError(String errorMessage);
}
