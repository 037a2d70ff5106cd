/*
 * Adapts a Supersonic rewarded-video publisher to the framework's interstitial backend contract,
 * and reports every outcome through InterstitialManager's static fire methods. init resets the
 * flags and builds the publisher. The SDK then answers through the OnRewardedVideoListener
 * callbacks, which move mInitState and record whether offers with a positive first-campaign credit
 * exist. A request made before that answer is held in mHasPendingRequest, then replayed or failed
 * once the init result arrives. After an ad closes, a currency update is asked of
 * SupersonicManager, and the earned amount reaches the host through onReceivedCurrency.
 */
package com.hg.framework;

import android.util.Log;

import com.supersonicads.sdk.SSAPublisher;
import com.supersonicads.sdk.data.AdUnitsReady;
import com.supersonicads.sdk.listeners.OnRewardedVideoListener;

import java.util.HashMap;

public class InterstitialBackendSupersonic implements InterstitialBackend, SupersonicCurrencyUpdateListener, OnRewardedVideoListener {

	private static final String LOG_TAG = "InterstitialBackend-Supersonic";
	
	/**
	 * Property keys read from the constructor's properties map; both debug switches default to
	 * false when absent, the two identifiers to null.
	 */
	public static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "supersonic.debug.logs";
	public static final String BACKEND_KEY_ENABLE_TESTMODE = "supersonic.debug.testmode";
	private static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "supersonic.application.identifier";
	private static final String BACKEND_KEY_APPLICATION_NAME = "supersonic.application.name";
	
	private final String mModuleIdentifier;
	private final boolean mEnableDebugLogs;
	private final String mApplicationIdentifier;
	private final String mApplicationName;
	private final boolean mEnableTestMode;
	private SSAPublisher mAdsAgent;
	/**
	 * Stays null until init runs, so requestInterstitialAd must not be reached before init;
	 * initAdAgent and the SDK callbacks are the only writers.
	 */
	private InitState mInitState;
	/**
	 * Set when a request arrives while init is running or triggers a retry, and cleared by
	 * whichever init callback resolves it, so each held request is answered once.
	 */
	private boolean mHasPendingRequest;
	/**
	 * Volatile because InterstitialManager calls isInterstitialReady on the caller's thread, while
	 * these flags are written on the UI thread.
	 */
	private volatile boolean mHasOffersReady;
	private volatile boolean mHasInterstitialRequested;
	/**
	 * Positive only while mHasOffersReady is true, and reported with the rewarded-received
	 * callback.
	 */
	private int mFirstAdCredits;
	
	private static enum InitState {
		INIT_NOT_STARTED,
		INIT_IN_PROGRESS,
		INIT_INVALID_DATA,
		INIT_FAILED,
		INIT_SUCCESS,
	}
	
	/**
	 * The publisher is not created here but in init. The constructor throws only when the
	 * application id, the application name and the user id are all missing.
	 * InterstitialManager.createBackend receives that throw wrapped in an
	 * InvocationTargetException, so create returns false and registers nothing.
	 */
	public InterstitialBackendSupersonic(final String moduleId, final HashMap<String, String> properties) {
		mModuleIdentifier 			= moduleId;
		mEnableDebugLogs 			= FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, properties, false);
		mApplicationIdentifier 	= FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, properties, null);
		mApplicationName			= FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_NAME, properties, null);
		mEnableTestMode			= FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_TESTMODE, properties, false);
		
		if ((mApplicationIdentifier == null) && (mApplicationName == null) && (getUserIdentifier().length() == 0)) {
			Log.e(LOG_TAG, LOG_TAG + "(" + mModuleIdentifier + "): init()");
			Log.e(LOG_TAG, "    ERROR initializing the plugin");
			if (mApplicationIdentifier == null) {
				Log.e(LOG_TAG, "    Missing application identifier, use " + BACKEND_KEY_APPLICATION_IDENTIFIER + " to specifiy a correct identifier");
			}
			if (mApplicationName == null) {
				Log.e(LOG_TAG, "    Missing application name, use " + BACKEND_KEY_APPLICATION_NAME + " to specifiy a correct identifier");
			}
			if (getUserIdentifier().length() == 0) {
				Log.e(LOG_TAG, "    Missing user identifier, there was an error creating or retrieving the user identifier");
			}
			throw new IllegalArgumentException("Failed to create " + LOG_TAG + " module: " + mModuleIdentifier);
		}
	}
	
	/**
	 * Releases any earlier publisher before creating the next, so this backend holds at most one
	 * in SupersonicManager. Any exception leaves mAdsAgent null and the state INIT_INVALID_DATA,
	 * and later requests then fail at once.
	 */
	private void initAdAgent() {
		try {
			if (mAdsAgent != null) {
				SupersonicManager.sharedInstance().releasePublisher();
				mAdsAgent = null;
			}
			mAdsAgent = SupersonicManager.sharedInstance().createPublisher();
			HashMap<String, String> rewardedVideoData = null;
			// Test mode passes demoCampaigns=1 as extra init data; otherwise the map stays null.
			if (mEnableTestMode) {
				rewardedVideoData = new HashMap<String, String>();
				rewardedVideoData.put("demoCampaigns", "1");
			}
			// The state is set before initRewardedVideo, so an init callback delivered during that
			// call is not overwritten afterwards.
			mInitState = InitState.INIT_IN_PROGRESS;
			mAdsAgent.initRewardedVideo(mApplicationIdentifier, getUserIdentifier(), rewardedVideoData, this);
			SupersonicManager.sharedInstance().registerCurrencyUpdateListener(this);
			if (mEnableDebugLogs) {
				SupersonicManager.sharedInstance().enableDebugLogs();
			}
		} catch (Exception e) {
			mAdsAgent = null;
			mInitState = InitState.INIT_INVALID_DATA;			
		}
	}
	
	/**
	 * Example: after onRVInitSuccess with 2 ad units and 5 first-campaign credits, the
	 * INIT_SUCCESS branch fires rewarded-received with 5; with 0 units it fires a failure.
	 * INIT_NOT_STARTED and INIT_INVALID_DATA fall to the default branch and fail.
	 */
	private void requestInterstitialAd() {
		switch (mInitState) {
			case INIT_SUCCESS:
				if ((mAdsAgent != null) && (mHasOffersReady) && (mFirstAdCredits > 0)) {
					InterstitialManager.fireOnRewardedInterstitialReceived(mModuleIdentifier, mFirstAdCredits);
				} else {
					InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
				}
				break;
			case INIT_IN_PROGRESS:
				mHasPendingRequest = true;
				break;
			// With a live publisher, a failed init is retried and the request is held. initAdAgent
			// moves the state back to INIT_IN_PROGRESS, so the next init callback answers it.
			case INIT_FAILED:
				mHasPendingRequest = true;
				if (mAdsAgent != null) {
					initAdAgent();
				} else {
					InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
				}
				break;
			default:
				InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
				break;
		}
	}
	
	@Override
	public void dispose() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): dispose()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		if (mAdsAgent != null) {
			SupersonicManager.sharedInstance().releasePublisher();
			// A disposed backend is no longer polled, so it claims no coins for a module that is gone.
			SupersonicManager.sharedInstance().unregisterCurrencyUpdateListener(this);
		}
	}

	@Override
	public String getApplicationName() {
		if (mEnableDebugLogs && !FrameworkWrapper.isRunningOnMainThread()) {		
			Log.w(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): getApplicationName()");
			Log.w(LOG_TAG, "    WARNING: Method should be called on the main UI thread");
		}
		return mApplicationName;
	}

	@Override
	public String getUserIdentifier() {		
		if (mEnableDebugLogs && !FrameworkWrapper.isRunningOnMainThread()) {		
			Log.w(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): getUserIdentifier()");
			Log.w(LOG_TAG, "    WARNING: Method should be called on the main UI thread");
		}
		// Test mode uses a fixed user id; otherwise the installation id is used, whose emptiness
		// the constructor checks.
		return mEnableTestMode ? "DemoStudio" : FrameworkWrapper.getUniqueInstallationID();
	}

	@Override
	public void init() {
		// Every flag is reset before initAdAgent, because the SDK callbacks that follow write
		// them; a second init therefore starts from a clean state.
		mInitState = InitState.INIT_NOT_STARTED;
		mHasPendingRequest = false;
		mHasOffersReady = false;
		mHasInterstitialRequested = false;
		mFirstAdCredits = 0;
		initAdAgent();
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): init()");
			Log.i(LOG_TAG, "    Application ID: " + mApplicationIdentifier);
			Log.i(LOG_TAG, "    Application Name: " + mApplicationName);
			Log.i(LOG_TAG, "    User ID: " + getUserIdentifier());
			Log.i(LOG_TAG, "    TestMode: " + mEnableTestMode);
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
	}

	@Override
	public boolean isInterstitialReady() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): isInterstitialReady()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// Needs both available offers and a request that showInterstitial has not yet used.
		return mHasOffersReady && mHasInterstitialRequested;
	}

	@Override
	public void onRVAdClosed() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): onRVAdClosed()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// Dismissal is reported first; the reward follows later through onReceivedCurrency, once
		// SupersonicManager answers the currency update.
		InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
		SupersonicManager.sharedInstance().requestCurrencyUpdate();
	}

	@Override
	public void onRVAdCredited(int credits) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): onRVAdCredited()");
			Log.i(LOG_TAG, "    Credits: " + credits);
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// The credits argument is only logged; the amount reported to the host comes from the
		// currency update.
		SupersonicManager.sharedInstance().requestCurrencyUpdate();
	}

	@Override
	public void onRVGeneric(String arg0, String arg1) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): onRVGeneric()");
			Log.i(LOG_TAG, "    Arg0: " + arg0);
			Log.i(LOG_TAG, "    Arg1: " + arg1);
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
	}

	@Override
	public void onRVInitFail(String description) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): onRVInitFail()");
			Log.i(LOG_TAG, "    Description: " + description);
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// The held request is failed here rather than retried; a retry happens only when a later
		// request meets INIT_FAILED.
		mInitState = InitState.INIT_FAILED;
		mHasOffersReady = false;
		mFirstAdCredits = 0;
		if (mHasPendingRequest) {
			mHasPendingRequest = false;
			InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
		}
	}

	@Override
	public void onRVInitSuccess(AdUnitsReady ready) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): onRVInitSuccess()");
			Log.i(LOG_TAG, "    Available Ads: " + ready.getNumOfAdUnits());
			Log.i(LOG_TAG, "    Total Credits: " + ready.getTotalNumberCredits());		
			Log.i(LOG_TAG, "    TFirst Ad Credits: " + ready.getFirstCampaignCredits());
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// Success is recorded even with no offers, so later requests fail at once instead of
		// waiting.
		mInitState = InitState.INIT_SUCCESS;
		int availableAds;
		try {
			// Ad count and credits arrive as strings; an unparsable value counts as 0.
			availableAds = Integer.parseInt(ready.getNumOfAdUnits());
		} catch (NumberFormatException e) {
			availableAds = 0;
		}
		int firstCredits = 0;
		try {
			firstCredits = Integer.parseInt(ready.getFirstCampaignCredits());
		} catch (NumberFormatException e) {
			// Ignore, means that the conversion failed so we assume we don't have the first credit's value
		}
		// Example: "3" ads and "10" credits give mFirstAdCredits 10; "3" and "abc" give 0 and no
		// offers.
		if ((availableAds > 0) && (firstCredits > 0)) {
			mHasOffersReady = true;
			mFirstAdCredits = firstCredits;
		} else {
			mHasOffersReady = false;
			mFirstAdCredits = 0;
		}		
		// Cleared before the replay, so requestInterstitialAd, now in INIT_SUCCESS, answers the
		// held request once.
		if (mHasPendingRequest) {
			mHasPendingRequest = false;
			requestInterstitialAd();
		}
	}

	@Override
	public void onRVNoMoreOffers() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): onRVNoMoreOffers()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// Treated as a successful init with nothing to show, so a held request replays and
		// receives a failure.
		mInitState = InitState.INIT_SUCCESS;
		mHasOffersReady = false;
		mFirstAdCredits = 0;
		if (mHasPendingRequest) {
			mHasPendingRequest = false;
			requestInterstitialAd();
		}
	}

	@Override
	public void onReceivedCurrency(int amount) {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): onReceivedCurrency()");
			Log.i(LOG_TAG, "    Amount: " + amount);
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// Zero or negative amounts are dropped; fireOnRewardedInterstitialFinished repeats the
		// same check.
		if (amount > 0) {
			InterstitialManager.fireOnRewardedInterstitialFinished(mModuleIdentifier, amount);
		}
	}

	@Override
	public void requestInterstitial() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): requestInterstitial()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// Without a publisher (init not run, or initAdAgent failed), the request fails at once and
		// the requested flag stays unset.
		if (mAdsAgent == null) {
			InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
		} else {
			mHasInterstitialRequested = true;
			requestInterstitialAd();
		}
	}

	@Override
	public void showInterstitial() {
		if (mEnableDebugLogs) {
			Log.i(LOG_TAG, "InterstitialBackendSuperSonic(" + mModuleIdentifier + "): showInterstitial()");
			Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
		}
		// The flag is cleared on both paths, so each request allows one show; without a request,
		// the host gets a dismissal in place of an ad.
		if ((mAdsAgent != null) && mHasInterstitialRequested) {
			mHasInterstitialRequested = false;
			mAdsAgent.showRewardedVideo();
		} else {
			mHasInterstitialRequested = false;
			InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);			
		}
	}

}
