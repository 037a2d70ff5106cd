package com.sponsorpay.publisher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.mbe.SPBrandEngageClient;

/**
 * Stand-in for the Sponsorpay SDK's video and offer wall screens: one button that
 * completes the offer (or plays the video to its end), credits its coins to the user and closes
 * with RESULT_OK; leaving it otherwise gives RESULT_CANCELED. An offer wall asked to stay open
 * stays until the user leaves it.
 */
public class SPOfferActivity extends Activity {

	private static final String EXTRA_CREDENTIALS = "com.sponsorpay.credentials";
	private static final String EXTRA_COINS = "com.sponsorpay.coins";
	private static final String EXTRA_CURRENCY = "com.sponsorpay.currency";
	private static final String EXTRA_VIDEO = "com.sponsorpay.video";
	private static final String EXTRA_STAY_OPEN = "com.sponsorpay.stayopen";

	public static Intent intent(Context context, String credentialsToken, double coins, String currencyName, boolean video, boolean stayOpen) {
		return new Intent(context, SPOfferActivity.class).putExtra(EXTRA_CREDENTIALS, credentialsToken).putExtra(EXTRA_COINS, coins)
				.putExtra(EXTRA_CURRENCY, currencyName == null ? "coins" : currencyName).putExtra(EXTRA_VIDEO, video).putExtra(EXTRA_STAY_OPEN, stayOpen);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		final double coins = intent.getDoubleExtra(EXTRA_COINS, 0);
		final boolean video = intent.getBooleanExtra(EXTRA_VIDEO, false);
		final Button button = new Button(this);
		button.setText(coins <= 0 ? "No offers" : (video ? "Watch the video for " : "Complete the offer for ") + coins + " " + intent.getStringExtra(EXTRA_CURRENCY));
		button.setEnabled(coins > 0);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String credentialsToken = intent.getStringExtra(EXTRA_CREDENTIALS);
				SponsorPay.credit(credentialsToken, coins);
				if (video) {
					SPBrandEngageClient.INSTANCE.onVideoCompleted(SPOfferActivity.this, credentialsToken, coins);
				}
				setResult(RESULT_OK);
				button.setEnabled(false);
				if (!intent.getBooleanExtra(EXTRA_STAY_OPEN, false)) {
					finish();
				}
			}
		});
		setContentView(button);
		setResult(RESULT_CANCELED);
	}
}
