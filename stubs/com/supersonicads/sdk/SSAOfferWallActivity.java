package com.supersonicads.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the Supersonic SDK's offer wall screen: it shows whose wall it is
 * until the user leaves it, which closes it, tells the publisher and resumes the app.
 */
public class SSAOfferWallActivity extends Activity {

	static final String EXTRA_TITLE = "com.supersonicads.sdk.title";
	/** The publisher that showed the wall, told when it closes. */
	static SSAPublisher sPublisher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(getIntent().getStringExtra(EXTRA_TITLE));
		setContentView(text);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (sPublisher != null) {
			sPublisher.offerWallClosed();
			sPublisher = null;
		}
	}
}
