package com.hg.framework;

import android.app.Activity;
import android.os.Handler;

import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccessfulResponse;

import java.util.ArrayList;

/**
 * Polls currency for each registered listener in turn. After the last one answers it waits with a
 * growing delay, then starts over at the first.
 */
public class SponsorpayManager implements SPCurrencyServerListener {
	/* debug logs */
	private boolean mEnableDebugLogs;
	// list of objects conforming to the SponsorpayCurrencyUpdateListener protocol
	private ArrayList<SponsorpayCurrencyUpdateListener> mCurrencyListeners = new ArrayList<SponsorpayCurrencyUpdateListener>();
	// handler used to delay server requests
	private Handler mCurrencyHandler = null;
	// listener that currently tries to update the currency
	private SponsorpayCurrencyUpdateListener mCurrentCurrencyListener = null;
	// delay after which the next try to update is started
	private int mCurrencyTimeout = 0;

	// **** Constants Declaration
	private static final String LOG_TAG = "SponsorpayManager";
	private static SponsorpayManager sSharedInstance;
	private Runnable currencyRunner = new Runnable() {
		@Override
		public void run() {
			Activity activity = FrameworkWrapper.getActivity();
			if (mCurrentCurrencyListener != null) {
				SponsorPayPublisher.requestNewCoins(mCurrentCurrencyListener.getCredentials(), activity.getApplicationContext(), SponsorpayManager.this, null, null, null);
			}
		}
	};

	public static SponsorpayManager sharedInstance() {
		if (sSharedInstance == null) {
			sSharedInstance = new SponsorpayManager();
		}
		return sSharedInstance;
	}

	/**
	 * Backoff step in seconds: 0 gives 30, 30 gives 60, 60 gives 120, and any other value gives
	 * 300, so waits settle at five minutes.
	 */
	private int updateTimer(int timer) {
		// increase the timeout
		int timeout;
		switch (timer) {
		case 0:
			timeout = 30;
			break;
		case 30:
			timeout = 60;
			break;
		case 60:
			timeout = 120;
			break;
		default:
			timeout = 300;
			break;
		}
		// return timeout
		return timeout;
	}

	public void enableDebugLogs() {
		mEnableDebugLogs = true;
	}

	// **** Callback of SPCurrencyServerListener
	@Override
	public void onSPCurrencyDeltaReceived(SPCurrencyServerSuccessfulResponse response) {
		// find current listener index
		int listenerIndex = mCurrencyListeners.indexOf(mCurrentCurrencyListener);
		// If the current listener was unregistered meanwhile, nothing more is scheduled and
		// polling stops until requestCurrencyUpdate runs again.
		if (listenerIndex >= 0) {
			// inform current listener through callback
			mCurrentCurrencyListener.onSPCurrencyDeltaReceived(response);
			// update current listener
			if ((listenerIndex + 1) < mCurrencyListeners.size()) {
				// if there are more listeners, request to the next listener
				mCurrentCurrencyListener = mCurrencyListeners.get(listenerIndex + 1);
				// The next listener is asked at once on this thread; only the wrap-around to the
				// first listener is delayed.
				currencyRunner.run();
			} else {
				// reset listener and restart requests
				mCurrentCurrencyListener = mCurrencyListeners.get(0);
				mCurrencyTimeout = updateTimer(mCurrencyTimeout);
				// Seconds to milliseconds, e.g. after the first full round 30 * 1000 = 30000 ms.
				mCurrencyHandler.postDelayed(currencyRunner, mCurrencyTimeout * 1000);
			}
		}
	}

	// **** Callback of SPCurrencyServerListener
	@Override
	public void onSPCurrencyServerError(SPCurrencyServerErrorResponse response) {
		// find current listener index
		int listenerIndex = mCurrencyListeners.indexOf(mCurrentCurrencyListener);
		// Unlike the delta callback, the rotation goes on even if the current listener is gone:
		// index -1 makes the next pick the first listener. With no listener left it stops.
		if (listenerIndex >= 0) {
			// inform current listener through callback
			mCurrentCurrencyListener.onSPCurrencyServerError(response);
		}
		// update current listener
		if ((listenerIndex + 1) < mCurrencyListeners.size()) {
			// if there are more listeners, request to the next listener
			mCurrentCurrencyListener = mCurrencyListeners.get(listenerIndex + 1);
			currencyRunner.run();
		} else if (mCurrencyListeners.size() > 0) {
			// reset listener and restart requests
			mCurrentCurrencyListener = mCurrencyListeners.get(0);
			mCurrencyTimeout = updateTimer(mCurrencyTimeout);
			mCurrencyHandler.postDelayed(currencyRunner, mCurrencyTimeout * 1000);
		}
	}

	public void registerCurrencyUpdateListener(SponsorpayCurrencyUpdateListener listener) {
		if (!mCurrencyListeners.contains(listener)) {
			mCurrencyListeners.add(listener);
		}
	}

	/**
	 * Starts the periodic currency update requests, beginning with the first registered listener.
	 */
	public void requestCurrencyUpdate() {
		// Needs at least one registered listener; get(0) throws on an empty list.
		mCurrentCurrencyListener = mCurrencyListeners.get(0);
		final Activity activity = FrameworkWrapper.getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// start request with small delay
				if (mCurrencyHandler == null) {
					mCurrencyHandler = new Handler();
				}
				mCurrencyHandler.removeCallbacks(currencyRunner);
				// Removing pending posts and resetting the backoff makes a repeated call restart
				// the cycle instead of adding a second one.
				mCurrencyTimeout = 0;
				mCurrencyHandler.postDelayed(currencyRunner, 1000);
			}
		});
	}

	public void unregisterCurrencyUpdateListener(SponsorpayCurrencyUpdateListener listener) {
		mCurrencyListeners.remove(listener);
		// are there listeners?
		if (mCurrencyListeners.size() == 0) {
			// Pending posts are cancelled only once the last listener is gone.
			if (mCurrencyHandler != null) {
				// cancel request
				mCurrencyHandler.removeCallbacks(currencyRunner);
			}
		}

	}
}
