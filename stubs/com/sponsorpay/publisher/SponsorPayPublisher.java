package com.sponsorpay.publisher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPVirtualCurrencyConnector;
import com.sponsorpay.publisher.mbe.SPBrandEngageClient;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;

import java.util.HashMap;

/**
 * Stand-in for the Sponsorpay SDK's publisher calls: video and offer wall intents,
 * and the request for new coins. The extra parameters and transaction ids are taken and not used.
 */
public class SponsorPayPublisher {

	/**
	 * Asks for a video offer; the request listener gets the video screen's intent or no offer, and
	 * the currency listener the coins the completed video brings. False when the network does not
	 * know the credentials token.
	 */
	public static boolean getIntentForMBEActivity(String credentialsToken, Activity activity, SPBrandEngageRequestListener listener, String currencyName, HashMap<String, String> parameters, SPCurrencyServerListener currencyListener) {
		return SPBrandEngageClient.INSTANCE.requestOffers(credentialsToken, activity, listener, currencyName, currencyListener);
	}

	/** The intent of the offer wall screen, which shows the network's wall offer to the user. */
	public static Intent getIntentForOfferWallActivity(String credentialsToken, Context context, boolean shouldStayOpen, String currencyName, HashMap<String, String> parameters) {
		return SPOfferActivity.intent(context, credentialsToken, SponsorPay.offerWallCoins, currencyName, false, shouldStayOpen);
	}

	/** Asks the currency server for the coins credited to the user since its last answer. */
	public static void requestNewCoins(String credentialsToken, Context context, SPCurrencyServerListener listener, String transactionId, HashMap<String, String> parameters, String currencyId) {
		SPVirtualCurrencyConnector.requestNewCoins(credentialsToken, context, listener);
	}
}
