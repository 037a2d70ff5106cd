package com.sponsorpay.publisher.currency;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.sponsorpay.SponsorPay;

/**
 * Stand-in for the Sponsorpay SDK's virtual currency server connection: it answers
 * a request for new coins from the network's accounts in {@link SponsorPay}, on the main thread
 * as a network answer would come.
 */
public class SPVirtualCurrencyConnector {

	private static boolean sShowToastNotification = true;

	/** Whether the SDK shows a toast of its own when new coins come in. */
	public static void shouldShowToastNotification(boolean showToastNotification) {
		sShowToastNotification = showToastNotification;
	}

	/**
	 * Answers the coins credited to the user of the credentials token since the last answer, or
	 * a server error when the network does not know the token.
	 */
	public static void requestNewCoins(final String credentialsToken, final Context context, final SPCurrencyServerListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (SponsorPay.currencyServerDown) {
					listener.onSPCurrencyServerError(new SPCurrencyServerErrorResponse("Currency server unreachable"));
					return;
				}
				SponsorPay.Account account = SponsorPay.account(credentialsToken);
				if (account == null) {
					listener.onSPCurrencyServerError(new SPCurrencyServerErrorResponse("Unknown credentials: " + credentialsToken));
					return;
				}
				double delta = account.credited - account.answered;
				account.answered = account.credited;
				if (sShowToastNotification && delta > 0) {
					Toast.makeText(context, "You received " + delta + " coins", Toast.LENGTH_SHORT).show();
				}
				listener.onSPCurrencyDeltaReceived(new SPCurrencyServerSuccessfulResponse(delta));
			}
		});
	}
}
