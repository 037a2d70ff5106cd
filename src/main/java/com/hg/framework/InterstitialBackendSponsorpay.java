/*
 * Adapts SponsorPay brand-engage video offers to the interstitial backend contract and reports
 * earned virtual currency as rewarded-interstitial completions. The constructor reads the
 * application identifier, security token and debug flag, throwing if either credential is absent.
 * init registers for activity results to obtain a request code and starts the SDK, keeping the
 * returned credentials. requestInterstitial asks the SDK for an offer intent; the availability
 * callbacks store or clear it, and a stored intent is what counts as ready. showInterstitial
 * launches that intent for a result, onActivityResult with the same code reports the dismissal,
 * and the currency callback reports the coin delta.
 */
package com.hg.framework;

import android.content.Intent;
import android.util.Log;

import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerListener;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccessfulResponse;
import com.sponsorpay.publisher.mbe.SPBrandEngageClient;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;

import java.util.HashMap;

public class InterstitialBackendSponsorpay implements IActivityResultListener, InterstitialBackend, SPCurrencyServerListener, SPBrandEngageRequestListener {

    // Backend keys
    private static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "sponsorpay.application.identifier";
    private static final String BACKEND_KEY_SECURITY_TOKEN = "sponsorpay.security.token";
    private static final String BACKEND_KEY_ENABLE_DEBUG_LOGS = "sponsorpay.debug.logs";

    private static final String LOG_TAG = "IntersititialBackend-Sponsorpay";

    private final String mModuleIdentifier;

    private final boolean mEnableDebugLogs;

    private final String mApplicationIdentifier;
    private final String mApplicationSecret;

    /**
     * Assigned by PluginRegistry in init; it tags the launched offer so onActivityResult can
     * recognise its return, and it is handed back in dispose.
     */
    private int mInterstitialRequestCode;
    /**
     * Non-null exactly while an offer is ready to show; volatile so a write from an SDK callback
     * is visible to whichever thread checks or shows it.
     */
    private volatile Intent mInterstitialIntent;

    /**
     * True from a successful offer request until one of the availability or error callbacks
     * answers it; while true, further requests are ignored.
     */
    private boolean mHasPendingRequest;

    /**
     * Set by SponsorPay.start in init; while it is null, requestInterstitial fails every request
     * as invalid.
     */
    private String mCredentials;

    public InterstitialBackendSponsorpay(String moduleIdentifier, HashMap<String, String> moduleConfiguration) {
        mModuleIdentifier = moduleIdentifier;

        mEnableDebugLogs = FrameworkWrapper.getBooleanProperty(BACKEND_KEY_ENABLE_DEBUG_LOGS, moduleConfiguration, false);
        mApplicationIdentifier = FrameworkWrapper.getStringProperty(BACKEND_KEY_APPLICATION_IDENTIFIER, moduleConfiguration, null);
        mApplicationSecret = FrameworkWrapper.getStringProperty(BACKEND_KEY_SECURITY_TOKEN, moduleConfiguration, null);

        if (mApplicationIdentifier == null || mApplicationSecret == null) {
            Log.i(LOG_TAG, "InterstitialBackend-Sponsorpay(" + mModuleIdentifier + "): init()");
            Log.i(LOG_TAG, "    ERROR initializing the plugin");

            if (mApplicationIdentifier == null) {
                Log.i(LOG_TAG, "    Missing application identifier, use " + BACKEND_KEY_APPLICATION_IDENTIFIER + " to specifiy a correct identifier");
            }

            if (mApplicationSecret == null) {
                Log.i(LOG_TAG, "    Missing security token, use " + BACKEND_KEY_SECURITY_TOKEN + " to specifiy a correct token");
            }

            // Construction fails fast with each missing key logged, so init is never reached
            // without credentials.
            throw new IllegalArgumentException("Failed to create InterstitialBackend-Sponsorpay module: " + mModuleIdentifier);
        }
    }

    @Override
    public void dispose() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Sponsorpay(" + mModuleIdentifier + "): dispose()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        // Releases the request code obtained in init, so later activity results are no longer
        // routed here.
        PluginRegistry.unregisterActivityResultListener(mInterstitialRequestCode);
    }

    @Override
    public void init() {
        // Registered before anything can be shown, because showInterstitial launches the offer
        // with this code.
        mInterstitialRequestCode = PluginRegistry.registerActivityResultListener(this);

        // The unique installation ID serves as user ID; the security token is passed for signed callbacks
        mCredentials = SponsorPay.start(mApplicationIdentifier, FrameworkWrapper.getUniqueInstallationID(), mApplicationSecret, FrameworkWrapper.getActivity());
        
        // Rewards are reported through InterstitialManager instead of the SDK's own notification.
        SPBrandEngageClient.INSTANCE.setShowRewardsNotification(false);

        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Sponsorpay(" + mModuleIdentifier + "): init()");
            Log.i(LOG_TAG, "    Application ID: " + mApplicationIdentifier);
            Log.i(LOG_TAG, "    Credentials: " + mCredentials);
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
    }

    @Override
    public boolean isInterstitialReady() {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Sponsorpay(" + mModuleIdentifier + "): isInterstitialReady()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        return (mInterstitialIntent != null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results carrying other request codes belong to other listeners and are ignored.
        if (requestCode == mInterstitialRequestCode) {
            if (mEnableDebugLogs) {
                Log.i(LOG_TAG, "InterstitialBackend-Sponsorpay(" + mModuleIdentifier + "): onActivityResult()");
                Log.i(LOG_TAG, "    RequestCode: " + requestCode);
                Log.i(LOG_TAG, "    ResultCode: " + resultCode);
                Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
            }

            // Every result code, cancellation included, is treated as a dismissal; rewards arrive
            // separately through the currency callback.
            InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
        }
    }

    @Override
    public void onSPBrandEngageError(String message) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Sponsorpay(" + mModuleIdentifier + "): onSPBrandEngageError()");
            Log.i(LOG_TAG, "    Error: " + message);
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        // Any error discards the stored offer, so a later show dismisses at once instead of
        // launching a stale intent.
        mInterstitialIntent = null;

        if (mHasPendingRequest) {
            mHasPendingRequest = false;

            InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL);
        }
    }

    @Override
    public void onSPBrandEngageOffersAvailable(Intent intent) {
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Sponsorpay(" + mModuleIdentifier + "): onSPBrandEngageOffersAvailable()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        // Stored even when no request is pending, so a later requestInterstitial is answered
        // immediately from this intent.
        mInterstitialIntent = intent;

        if (mHasPendingRequest) {
            mHasPendingRequest = false;

            InterstitialManager.fireOnInterstitialReceived(mModuleIdentifier);
        }

    }

    @Override
    public void onSPBrandEngageOffersNotAvailable() {

        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Sponsorpay(" + mModuleIdentifier + "): onSPBrandEngageOffersNotAvailable()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        // As with an error, a missing offer clears readiness and answers a pending request with
        // no-fill.
        mInterstitialIntent = null;

        if (mHasPendingRequest) {
            mHasPendingRequest = false;

            InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL);
        }

    }

    @Override
    public void onSPCurrencyDeltaReceived(SPCurrencyServerSuccessfulResponse response) {

        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Sponsorpay(" + mModuleIdentifier + "): onSPCurrencyDeltaReceived()");
            Log.i(LOG_TAG, "    Coins: " + response.getDeltaOfCoins());
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        // Fractional deltas are rounded up: 2.3 becomes 3, 0.0 stays 0 and -1.5 becomes -1.
        int coins = (int) Math.ceil(response.getDeltaOfCoins());
        // The manager is notified for every delta received, including a delta of zero.
        InterstitialManager.fireOnRewardedInterstitialFinished(mModuleIdentifier, coins);

    }

    @Override
    public void onSPCurrencyServerError(SPCurrencyServerErrorResponse response) {
        
        // Currency server errors are only logged; no event reaches the manager.
        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Sponsorpay(" + mModuleIdentifier + "): onSPCurrencyServerError()");
            Log.i(LOG_TAG, "    Response: " + response.getErrorMessage());
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        
    }

    @Override
    public void requestInterstitial() {

        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Sponsorpay(" + mModuleIdentifier + "): requestInterstitial()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }
        
        // A null credential means init has not run or the SDK start returned none, so the request
        // is rejected as invalid rather than no-fill.
        if (mCredentials == null) {
            InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier,
                    InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_INVALID_REQUEST);
        } else if (!mHasPendingRequest) {
            if (mInterstitialIntent != null) {
                InterstitialManager.fireOnInterstitialReceived(mModuleIdentifier);
            } else if (!SponsorPayPublisher.getIntentForMBEActivity(mCredentials, FrameworkWrapper.getActivity(), this, null, null, this)) {
                InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialManager.InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL);
            } else {
                // Left pending until onSPBrandEngageOffersAvailable,
                // onSPBrandEngageOffersNotAvailable or onSPBrandEngageError answers it.
                mHasPendingRequest = true;
            }
        }

    }

    @Override
    public void showInterstitial() {

        if (mEnableDebugLogs) {
            Log.i(LOG_TAG, "InterstitialBackend-Sponsorpay(" + mModuleIdentifier + "): showInterstitial()");
            Log.i(LOG_TAG, "    Thread: " + FrameworkWrapper.getThreadInfo());
        }

        if (mInterstitialIntent != null) {
            // Launched with the registered request code so that its return is routed to
            // onActivityResult above.
            FrameworkWrapper.getActivity().startActivityForResult(mInterstitialIntent, mInterstitialRequestCode);
            // Cleared so the intent is used once; a second show without a new request only fires a
            // dismissal.
            mInterstitialIntent = null;
        } else {
            // With no stored offer, a dismissal is fired immediately so the caller's flow
            // continues as if the ad had closed.
            InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
        }

    }

}
